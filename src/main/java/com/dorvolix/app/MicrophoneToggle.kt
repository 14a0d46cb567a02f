package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleMicrophone(
    liveKitRoom: MutableState<Room?>,
    micEnabled: MutableState<Boolean>,
    joinStatus: MutableState<String>,
) {
    // Does nothing without a room.
    val room = liveKitRoom.value ?: return
    val nextEnabled = !micEnabled.value
    runCatching {
        withContext(Dispatchers.IO) {
            room.localParticipant.setMicrophoneEnabled(nextEnabled)
        }
    }.onSuccess {
        // Flipped only after the call succeeds, so a failure keeps the previous state.
        micEnabled.value = nextEnabled
    }.onFailure { err ->
        joinStatus.value = "麦克风切换失败：" + (err.message ?: err)
    }
}
