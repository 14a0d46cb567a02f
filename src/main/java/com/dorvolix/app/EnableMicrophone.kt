/*
 * Turns on the local participant's microphone in a LiveKit room.
 */
package com.dorvolix.app

import io.livekit.android.room.Room

/**
 * Suspends until done, returning setMicrophoneEnabled's Boolean result unchanged.
 */
suspend fun enableMicrophone(room: Room): Boolean = room.localParticipant.setMicrophoneEnabled(true)
