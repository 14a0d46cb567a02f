package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun audioPermissionLauncher(room: Room, micEnabled: MutableState<Boolean>, joinStatus: MutableState<String>) {
    // Any exception from enabling is caught here and shown in joinStatus instead of propagating.
    runCatching {
        withContext(Dispatchers.IO) {
            enableMicrophone(room)
        }
    }.onSuccess {
        micEnabled.value = true
        // Blank status shows the message alone; otherwise it is appended after a Chinese comma.
        joinStatus.value = if (joinStatus.value.isBlank()) "麦克风已开启" else joinStatus.value + "，麦克风已开启"
    }.onFailure { error ->
        micEnabled.value = false
        // Replaces the whole status, using the exception itself when its message is null.
        joinStatus.value = "麦克风开启失败：" + (error.message ?: error)
    }
}
