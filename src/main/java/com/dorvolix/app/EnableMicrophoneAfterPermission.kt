/*
 * Enables the room's microphone through enableMicrophone on the IO dispatcher and mirrors the
 * outcome into the microphone flag and the join status text, both written back on the caller's
 * context.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun enableMicrophoneAfterPermission(room: Room, micEnabled: MutableState<Boolean>, joinStatus: MutableState<String>) {
    // Any exception from enabling, or a false result, is shown in joinStatus; a cancellation propagates.
    runCatching {
        // check turns a false result into an IllegalStateException carrying the short failure
        // text, so it reaches onFailure like a thrown error and ends up after the failure prefix.
        check(withContext(Dispatchers.IO) {
            enableMicrophone(room)
        }) { "未能开启" }
    }.onSuccess {
        micEnabled.value = true
        // Blank status shows the message alone; otherwise it is appended after a Chinese comma.
        joinStatus.value = if (joinStatus.value.isBlank()) "麦克风已开启" else joinStatus.value + "，麦克风已开启"
    }.onFailure { error ->
        if (error is CancellationException) throw error
        micEnabled.value = false
        // Replaces the whole status, using the exception itself when its message is null.
        joinStatus.value = "麦克风开启失败：" + (error.message ?: error)
    }
}
