/*
 * Turns off screen sharing for the held room's local participant, returning null when no room is
 * held.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

private suspend fun stopScreenShareRoom(liveKitRoom: MutableState<Room?>): Boolean? {
    return liveKitRoom.value?.localParticipant?.setScreenShareEnabled(false)
}
