package com.dorvolix.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun screenShareLauncherCoroutine(activity: ComponentActivity, grantedIntent: Intent, liveKitRoom: MutableState<Room?>, joinStatus: MutableState<String>, screenShareActive: MutableState<Boolean>) {
    runCatching {
        withContext(Dispatchers.IO) {
            // The returned result is not checked; only an exception counts as failure.
            startScreenShareCoroutine(activity, grantedIntent, liveKitRoom)
        }
        joinStatus.value = "我正在共享屏幕"
    }.onFailure { error ->
        screenShareActive.value = false
        joinStatus.value = "屏幕共享失败：" + (error.message ?: error)
    }
}
