/*
 * Starts a screen share through enableScreenShare on the IO dispatcher and reports the outcome in
 * the status text, replacing that text either way.
 */
package com.dorvolix.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startScreenShare(activity: ComponentActivity, grantedIntent: Intent, liveKitRoom: MutableState<Room?>, joinStatus: MutableState<String>, screenShareActive: MutableState<Boolean>) {
    runCatching {
        check(withContext(Dispatchers.IO) {
            // A null result (no room) or false counts as a failure, as an exception does.
            enableScreenShare(activity, grantedIntent, liveKitRoom)
        } == true) { "未能开启" }
        // screenShareActive is not written on success; this function only ever sets it to false,
        // and only on failure.
        joinStatus.value = "我正在共享屏幕"
    }.onFailure { error ->
        if (error is CancellationException) throw error
        screenShareActive.value = false
        joinStatus.value = "屏幕共享失败：" + (error.message ?: error)
    }
}
