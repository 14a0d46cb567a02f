/*
 * Starts a quick meeting by handing every argument, by name, to startQuickMeeting. Unlike the
 * enter flow, it takes the auth session state and passes no room number and no status or success
 * texts. Results reach the UI through the Compose MutableState holders it forwards.
 */
package com.dorvolix.app

import androidx.activity.ComponentActivity
import io.livekit.android.room.Room

/**
 * The callers pass state and the activity's audio permission launcher, so this function owns none
 * of the values it forwards.
 */
internal suspend fun startQuickMeetingFlow(
    authSession: androidx.compose.runtime.MutableState<AuthSession?>,
    joinStatus: androidx.compose.runtime.MutableState<String>,
    pendingJoin: androidx.compose.runtime.MutableState<Boolean>,
    activity: ComponentActivity,
    audioPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    chatMessages: androidx.compose.runtime.MutableState<List<ChatMessage>>,
    room: androidx.compose.runtime.MutableState<String>,
    nick: androidx.compose.runtime.MutableState<String>,
    joinedToken: androidx.compose.runtime.MutableState<String?>,
    liveKitRoom: androidx.compose.runtime.MutableState<Room?>,
    inMeeting: androidx.compose.runtime.MutableState<Boolean>,
    micEnabled: androidx.compose.runtime.MutableState<Boolean>,
    pendingMicrophoneEnable: androidx.compose.runtime.MutableState<Boolean>,
    nickname: String,
) {
    // Named arguments keep the same-typed parameters apart, such as the pendingJoin, inMeeting,
    // micEnabled and pendingMicrophoneEnable flags, which a positional call could swap without a
    // compile error.
    startQuickMeeting(
        authSession = authSession,
        joinStatus = joinStatus,
        pendingJoin = pendingJoin,
        activity = activity,
        audioPermissionLauncher = audioPermissionLauncher,
        chatMessages = chatMessages,
        room = room,
        nick = nick,
        joinedToken = joinedToken,
        liveKitRoom = liveKitRoom,
        inMeeting = inMeeting,
        micEnabled = micEnabled,
        pendingMicrophoneEnable = pendingMicrophoneEnable,
        nickname = nickname,
    )
}
