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
suspend fun startScreenShareCoroutine(activity: ComponentActivity, grantedIntent: Intent, liveKitRoom: MutableState<Room?>): Boolean? {
    val isOngoing = true
    // Ongoing, alert-once, low-priority notification on the "livekit_screen_capture" channel, used
    // for the capture foreground service.
    val foregroundService = NotificationCompat.Builder(activity.applicationContext, "livekit_screen_capture").setSmallIcon(R.drawable.ic_stat_screen_share).setContentTitle("云会通正在共享屏幕").setContentText("点击停止即可结束共享").setOngoing(isOngoing).setOnlyAlertOnce(isOngoing).setCategory("service").setPriority(-1).build()
    // 2345 is the id of the screen-capture foreground notification
    return liveKitRoom.value?.localParticipant?.setScreenShareEnabled(isOngoing, ScreenCaptureParams(grantedIntent, 2345, foregroundService))
}
