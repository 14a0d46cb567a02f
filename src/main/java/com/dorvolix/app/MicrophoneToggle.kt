/*
 * Flips the local microphone of the current LiveKit room and mirrors the outcome in Compose state.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleMicrophone(
    liveKitRoom: MutableState<Room?>,
    micEnabled: MutableState<Boolean>,
    joinStatus: MutableState<String>,
) {
    // With no room connected, the call does nothing and micEnabled keeps its value.
    val room = liveKitRoom.value ?: return
    val nextEnabled = !micEnabled.value
    runCatching {
        withContext(Dispatchers.IO) {
            // A false return from setMicrophoneEnabled is turned into an exception by check, so it
            // is reported like any other failure.
            check(room.localParticipant.setMicrophoneEnabled(nextEnabled)) { "未能切换" }
        }
    }.onSuccess {
        // micEnabled changes only on success, so it keeps the last state the room accepted.
        micEnabled.value = nextEnabled
    }.onFailure { err ->
        if (err is CancellationException) throw err
        // Cancellation is rethrown above, so a cancelled scope is not reported as a failed toggle.
        // Other errors leave micEnabled unchanged and show the error message, or the error itself
        // when it has no message.
        joinStatus.value = "麦克风切换失败：" + (err.message ?: err)
    }
}
