/*
 * Builds the foreground-service notification for screen capture and asks the room's local
 * participant to publish a screen share from the capture consent Intent.
 */
package com.dorvolix.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

/**
 * Returns null when no room is set, otherwise the result of setScreenShareEnabled.
 */
suspend fun enableScreenShare(activity: ComponentActivity, grantedIntent: Intent, liveKitRoom: MutableState<Room?>): Boolean? {
    // Ongoing, alert-once, low-priority notification on the screen-capture channel, used for the
    // capture foreground service.
    val foregroundService = NotificationCompat.Builder(activity.applicationContext, SCREEN_CAPTURE_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_screen_share)
        .setContentTitle("云会通正在共享屏幕")
        .setContentText("点击停止即可结束共享")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
    // The notification is built even when no room is set; the null-safe chain then returns null
    // without starting capture. grantedIntent is passed on unchanged, together with the
    // notification id and the notification.
    return liveKitRoom.value?.localParticipant?.setScreenShareEnabled(true, ScreenCaptureParams(grantedIntent, SCREEN_CAPTURE_NOTIFICATION_ID, foregroundService))
}
