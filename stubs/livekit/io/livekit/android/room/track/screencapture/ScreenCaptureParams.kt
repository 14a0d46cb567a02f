// Stand-in for the LiveKit Android SDK's screen capture parameters (see io.livekit.android.LiveKit).
package io.livekit.android.room.track.screencapture

import android.app.Notification
import android.content.Intent

data class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val notificationId: Int? = null,
    val notification: Notification? = null,
)
