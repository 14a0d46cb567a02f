/*
 * Gives chat sending a suspend entry point that hands the room, status, nickname, session, chat
 * list and message text straight to sendChatMessage.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

internal suspend fun sendChatMessageAction(
    liveKitRoom: MutableState<Room?>,
    joinStatus: MutableState<String>,
    nick: MutableState<String>,
    authSession: MutableState<AuthSession?>,
    chatMessages: MutableState<List<ChatMessage>>,
    message: String,
) {
    // Nothing is validated or changed before the call. The arguments go across in the same order
    // as the parameters.
    sendChatMessage(
        liveKitRoom,
        joinStatus,
        nick,
        authSession,
        chatMessages,
        message,
    )
}
