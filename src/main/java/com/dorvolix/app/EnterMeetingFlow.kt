/*
 * Joins a meeting by handing every argument, by name, to enterMeeting, and adds a fixed status
 * text and a fixed success text for that call to use. The MutableState arguments are Compose state
 * holders, so whatever enterMeeting writes into them is seen by the UI that reads them.
 */
package com.dorvolix.app

import androidx.activity.ComponentActivity
import io.livekit.android.room.Room

/**
 * Takes the room number and nickname as plain strings, apart from the room and nick state holders
 * that are also passed.
 */
internal suspend fun enterMeetingFlow(
    pendingJoin: androidx.compose.runtime.MutableState<Boolean>,
    activity: ComponentActivity,
    audioPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    joinStatus: androidx.compose.runtime.MutableState<String>,
    chatMessages: androidx.compose.runtime.MutableState<List<ChatMessage>>,
    room: androidx.compose.runtime.MutableState<String>,
    nick: androidx.compose.runtime.MutableState<String>,
    joinedToken: androidx.compose.runtime.MutableState<String?>,
    liveKitRoom: androidx.compose.runtime.MutableState<Room?>,
    inMeeting: androidx.compose.runtime.MutableState<Boolean>,
    micEnabled: androidx.compose.runtime.MutableState<Boolean>,
    pendingMicrophoneEnable: androidx.compose.runtime.MutableState<Boolean>,
    roomNumber: String,
    nickname: String,
) {
    // Arguments go by name because several share a type, such as the four MutableState<Boolean>
    // flags and the two plain strings, so swapping their positions would still compile and
    // silently mix them up.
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
        statusText = "正在请求会议票据...",
        successText = "已加入会议，麦克风已开启",
    )
}
