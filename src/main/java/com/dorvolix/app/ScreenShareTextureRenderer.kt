/*
 * A LiveKit texture renderer that reports its first rendered frame through an optional callback.
 */
package com.dorvolix.app

import android.content.Context
import io.livekit.android.renderer.TextureViewRenderer

internal class ScreenShareTextureRenderer(context: Context) : TextureViewRenderer(context) {
    var onFirstFrameRenderedCallback: (() -> Unit)? = null

    override fun onFirstFrameRendered() {
        super.onFirstFrameRendered()
        // Queued with post so the callback runs on the view's UI thread; a null callback is
        // skipped.
        post {
            onFirstFrameRenderedCallback?.invoke()
        }
    }
}
