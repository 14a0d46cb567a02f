/*
 * Begins joining a meeting by passing every state holder, launcher and input it receives on to
 * enterMeeting, adding two fixed status texts of its own.
 */
package com.dorvolix.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/**
 * The MutableState arguments are the caller's own holders, so any values enterMeeting writes into
 * them show up directly in the caller's state, while roomNumber and nickname are plain strings.
 */
suspend fun meetingEntry(pendingJoin: MutableState<Boolean>, activity: ComponentActivity, audioPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, joinStatus: MutableState<String>, chatMessages: MutableState<List<ChatMessage>>, room: MutableState<String>, nick: MutableState<String>, joinedToken: MutableState<String>, liveKitRoom: MutableState<Room?>, inMeeting: MutableState<Boolean>, micEnabled: MutableState<Boolean>, pendingMicrophoneEnable: MutableState<Boolean>, roomNumber: String, nickname: String) {
    // The two fixed texts read roughly "Requesting meeting ticket..." as fetchingMessage and
    // "Joined the meeting, microphone on" as enabledMessage.
    enterMeeting(
        pendingJoin = pendingJoin,
        activity = activity,
        audioPermissionLauncher = audioPermissionLauncher,
        joinStatus = joinStatus,
        chatMessages = chatMessages,
        room = room,
        nick = nick,
        joinedToken = joinedToken,
        liveKitRoom = liveKitRoom,
        inMeeting = inMeeting,
        micEnabled = micEnabled,
        pendingMicrophoneEnable = pendingMicrophoneEnable,
        roomNumber = roomNumber,
        nickname = nickname,
        fetchingMessage = "正在请求会议票据...",
        enabledMessage = "已加入会议，麦克风已开启"
    )
}
