package com.dorvolix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.livekit.android.LiveKit

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both setup calls run before setContent, so the composed UI starts after they finish.
        LiveKit.init(applicationContext)
        ensureScreenCaptureChannel(applicationContext)
        setContent {
            DorvolixApp()
        }
    }
}
