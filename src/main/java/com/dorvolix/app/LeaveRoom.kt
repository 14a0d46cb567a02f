/*
 * Shuts down the current LiveKit room in place; nothing here sets the MutableState to null, so
 * afterwards it still holds the released Room.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

suspend fun leaveRoom(liveKitRoom: MutableState<Room?>) {
    // Tracks are turned off while still connected, then disconnect, then release; a null room
    // skips every step.
    liveKitRoom.value?.localParticipant?.setScreenShareEnabled(false)
    liveKitRoom.value?.localParticipant?.setMicrophoneEnabled(false)
    liveKitRoom.value?.disconnect()
    liveKitRoom.value?.release()
}
