/*
 * Runs the app's single Compose tree and drives a LiveKit meeting from it. onCreate initialises
 * LiveKit and the screen-capture notification channel before setContent, and DorvoLixApp then
 * keeps all UI and meeting state in remembered MutableStates, some of which are passed as objects
 * to top-level helpers that write into them. Joining goes enterMeeting → connectRoom, which
 * fetches a join token through NetworkClient on the IO dispatcher and tries each candidate server
 * URL until one connects. The connected Room is watched by a LaunchedEffect that resets meeting
 * state on disconnect and feeds chat packets into a capped list. Meeting state is mirrored into
 * MeetingRuntime on every relevant change, and the screen shown depends on inMeeting, authSession
 * and showAdminPanel.
 */
package com.dorvolix.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.ScreenSharePresets
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveKit.init has to run before DorvoLixApp calls LiveKit.create, and the channel is
        // registered here so it exists before any screen share starts.
        LiveKit.init(applicationContext)
        ensureScreenCaptureChannel(applicationContext)
        setContent {
            DorvoLixApp()
        }
    }
}

private const val TAG = "DorvoLixApp"
/**
 * Chat packets are matched on both this topic and the JSON "type" field, so sendChatMessage and
 * the DataReceived handler must agree on both values.
 */
internal const val CHAT_DATA_TOPIC = "dorvolix_chat"
internal const val CHAT_DATA_TYPE = "chat_message"
/**
 * Upper bound on the chat list; appendChatMessage drops the oldest entries beyond it.
 */
private const val MAX_CHAT_MESSAGES = 100
internal const val SCREEN_CAPTURE_CHANNEL_ID = "livekit_screen_capture"
internal const val SCREEN_CAPTURE_NOTIFICATION_ID = 2345

private fun buildLiveKitUrlCandidates(rawUrl: String): List<String> {
    // A string that fails to parse, or parses without a host (such as one with no scheme), is
    // returned trimmed as the only candidate.
    val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return listOf(rawUrl.trim())
    val host = uri.host ?: return listOf(rawUrl.trim())
    val scheme = when (uri.scheme?.lowercase(Locale.ROOT)) {
        "http", "ws" -> "ws"
        else -> "wss"
    }
    // URI.port is -1 when the URL has no port, so the suffix is only added for an explicit one.
    val port = if (uri.port > 0) ":${uri.port}" else ""
    return listOf(
        "$scheme://$host$port",
        "ws://$host:7880"
    ).distinct()
}

/**
 * Creates the low-importance screen-capture channel once; below API 26 there are no channels, and
 * an already registered channel makes later calls return early.
 */
fun ensureScreenCaptureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    if (notificationManager.getNotificationChannel(SCREEN_CAPTURE_CHANNEL_ID) != null) {
        return
    }
    val channel = NotificationChannel(
        SCREEN_CAPTURE_CHANNEL_ID,
        "云会通屏幕共享",
        NotificationManager.IMPORTANCE_LOW
    )
    channel.description = "云会通的屏幕共享前台通知"
    channel.setShowBadge(false)
    // Private visibility keeps the notification's content hidden on a secure lock screen.
    channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    notificationManager.createNotificationChannel(channel)
}

/**
 * Applies the H720_FPS15 preset to both capture and publishing of screen-share tracks; connectRoom
 * calls this right after a successful connect, so every room used for a meeting carries these
 * defaults. The first capture argument marks the track as a screencast, and the false publish
 * argument turns simulcast off.
 */
private fun configureScreenShareDefaults(room: Room) {
    room.screenShareTrackCaptureDefaults =
        LocalVideoTrackOptions(
            true,
            null,
            null,
            ScreenSharePresets.H720_FPS15.capture
        )
    room.screenShareTrackPublishDefaults =
        VideoTrackPublishDefaults(
            ScreenSharePresets.H720_FPS15.encoding,
            false
        )
}

/**
 * Loads the admin panel's user list into the given states. With no session it returns silently;
 * for role "user" it clears the list without calling the server. The fetch runs on IO,
 * cancellation is rethrown so the LaunchedEffect that calls this can be cancelled, and any other
 * error only updates the status text, leaving the previous list in place.
 */
suspend fun refreshAdminUsers(
    authSession: MutableState<AuthSession?>,
    adminUsers: MutableState<List<UserRecord>>,
    adminStatusText: MutableState<String>,
) {
    val session = authSession.value ?: return
    if (session.role == "user") {
        adminUsers.value = emptyList()
        adminStatusText.value = "普通用户没有用户管理权限"
        return
    }
    adminStatusText.value = "正在加载用户列表..."
    try {
        val users = withContext(Dispatchers.IO) {
            NetworkClient.fetchUsers(session.token)
        }
        adminUsers.value = users
        adminStatusText.value = if (users.isEmpty()) {
            "当前还没有用户"
        } else {
            "已加载 ${users.size} 个用户"
        }
    } catch (error: Throwable) {
        if (error is CancellationException) {
            throw error
        }
        adminStatusText.value = "加载用户失败：${error.message ?: error.toString()}"
    }
}

/**
 * Builds a new list so the MutableState sees a change; with 100 messages already held, adding one
 * gives 101 and takeLast keeps entries 2 to 101.
 */
fun appendChatMessage(chatMessages: MutableState<List<ChatMessage>>, message: ChatMessage) {
    chatMessages.value = (chatMessages.value + message).takeLast(MAX_CHAT_MESSAGES)
}

/**
 * Root composable holding all app and meeting state. The local suspend functions close over these
 * states and run in scope, which is tied to the composition, so they are cancelled when it leaves.
 */
@Composable
fun DorvoLixApp() {
    // The cast requires a ComponentActivity host, as MainActivity is; the activity supplies system
    // services, the permission check and the application context for LiveKit.
    val activity = LocalContext.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val mediaProjectionManager = activity.getSystemService(MediaProjectionManager::class.java)

    var inMeeting by remember { mutableStateOf(false) }
    var room by remember { mutableStateOf("") }
    val nickState = remember { mutableStateOf("") }
    var nick by nickState
    val joinStatusState = remember { mutableStateOf("未登录，可直接加入会议，登录后可使用快速会议") }
    var joinStatus by joinStatusState
    val micEnabledState = remember { mutableStateOf(false) }
    var micEnabled by micEnabledState
    // Remembers that the mic should be turned on once the permission prompt returns; enterMeeting
    // raises it just before launching the prompt.
    var pendingMicrophoneEnable by remember { mutableStateOf(false) }
    val liveKitRoomState = remember { mutableStateOf<Room?>(null) }
    var liveKitRoom by liveKitRoomState
    val authSessionState = remember { mutableStateOf<AuthSession?>(null) }
    var authSession by authSessionState
    var showJoinDialog by remember { mutableStateOf(false) }
    val showLoginDialogState = remember { mutableStateOf(false) }
    var showLoginDialog by showLoginDialogState
    val loginDialogErrorState = remember { mutableStateOf("") }
    var loginDialogError by loginDialogErrorState
    val showCreateUserDialogState = remember { mutableStateOf(false) }
    var showCreateUserDialog by showCreateUserDialogState
    val createUserDialogErrorState = remember { mutableStateOf("") }
    var createUserDialogError by createUserDialogErrorState
    val showAdminPanelState = remember { mutableStateOf(false) }
    var showAdminPanel by showAdminPanelState
    var floatingWindowEnabled by remember { mutableStateOf(false) }
    val screenShareActiveState = remember { mutableStateOf(false) }
    var screenShareActive by screenShareActiveState
    var joinedToken by remember { mutableStateOf("") }
    val chatMessagesState = remember { mutableStateOf(emptyList<ChatMessage>()) }
    var chatMessages by chatMessagesState
    val adminUsersState = remember { mutableStateOf(emptyList<UserRecord>()) }
    var adminUsers by adminUsersState
    val adminStatusTextState = remember { mutableStateOf("") }
    var adminStatusText by adminStatusTextState

    // Handles the RECORD_AUDIO prompt result. The pending flag is consumed first, so a later grant
    // without a join behind it won't enable the mic. A denial only sets a status message, worded
    // differently when the request came from a join while in a meeting; a grant enables the mic on
    // the current room via enableMicrophoneAfterPermission, and does nothing if no room is
    // connected by then.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val shouldEnable = pendingMicrophoneEnable
        pendingMicrophoneEnable = false
        if (!granted) {
            joinStatus = if (shouldEnable && inMeeting) {
                "已加入会议，但麦克风未授权"
            } else {
                "没有麦克风权限，语音无法开启"
            }
            return@rememberLauncherForActivityResult
        }
        if (!shouldEnable) {
            return@rememberLauncherForActivityResult
        }
        val currentRoom = liveKitRoom ?: return@rememberLauncherForActivityResult
        scope.launch {
            enableMicrophoneAfterPermission(currentRoom, micEnabledState, joinStatusState)
        }
    }

    // Set while a join attempt is running.
    val pendingJoin = remember { mutableStateOf(false) }

    suspend fun connectRoom(roomName: String, nickName: String): Room {
        Log.d(TAG, "requestJoinToken start room=$roomName nickname=$nickName")
        val result = withContext(Dispatchers.IO) {
            NetworkClient.requestJoinToken(roomName, nickName)
        }
        Log.d(TAG, "requestJoinToken success room=${result.roomName} identity=${result.identity} url=${result.url}")
        // room, nick and joinedToken are set before connecting, so they already hold the new
        // values even if every attempt fails.
        room = result.roomName
        nick = nickName
        joinedToken = result.token

        var lastError: Throwable? = null
        buildLiveKitUrlCandidates(result.url).forEachIndexed { index, url ->
            val roomInstance = withContext(Dispatchers.IO) {
                LiveKit.create(activity.applicationContext)
            }
            try {
                Log.d(TAG, "Room.connect start room=${result.roomName} url=$url attempt=${index + 1}")
                withContext(Dispatchers.IO) {
                    roomInstance.connect(url, result.token)
                }
                Log.d(TAG, "Room.connect success room=${result.roomName} url=$url")
                configureScreenShareDefaults(roomInstance)
                return roomInstance
            } catch (error: Throwable) {
                // Cancellation is rethrown so leaving the composition ends the loop instead of
                // being recorded as one more failed URL.
                if (error is CancellationException) {
                    throw error
                }
                lastError = error
                Log.e(TAG, "Room.connect failed room=${result.roomName} url=$url", error)
                withContext(Dispatchers.IO) {
                    // Cleanup errors are swallowed so they can't replace the connect error kept in
                    // lastError.
                    runCatching {
                        roomInstance.disconnect()
                        roomInstance.release()
                    }
                }
            }
        }
        throw lastError ?: IllegalStateException("room connect failed")
    }

    // Shared join path for plain joins and quick meetings: checks the room, normalises the
    // nickname through NetworkClient.createGuestName, clears the chat, connects and switches to
    // the meeting screen, then turns on the mic. pendingJoin stays raised for the whole attempt
    // and is lowered in finally, even on cancellation or an early return.
    suspend fun enterMeeting(
        inputRoom: String,
        inputNick: String,
        connectingStatusText: String,
        successStatusText: String
    ) {
        val normalizedRoom = inputRoom.trim()
        // Blank or whitespace-only input stops here, before any network call.
        if (normalizedRoom.isBlank()) {
            joinStatus = "请先输入会议号"
            return
        }
        val normalizedNick = NetworkClient.createGuestName(inputNick)
        joinStatus = connectingStatusText
        // Messages from an earlier meeting are dropped before the new connection.
        chatMessages = emptyList()
        pendingJoin.value = true

        try {
            val lkRoom = connectRoom(normalizedRoom, normalizedNick)
            // Setting liveKitRoom restarts the room-event LaunchedEffect and, with inMeeting, the
            // MeetingRuntime sync effect.
            liveKitRoom = lkRoom
            joinStatus = successStatusText
            inMeeting = true
            Log.d(TAG, "enterMeeting success room=$normalizedRoom")

            val hasAudioPermission = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            // Without the permission the mic stays off and the prompt is launched; the launcher
            // callback enables it later, and the early return still passes through finally.
            if (!hasAudioPermission) {
                micEnabled = false
                pendingMicrophoneEnable = true
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return
            }

            // A mic failure doesn't undo the join: the user stays in the meeting with micEnabled
            // false and an error status. check turns a false result from setMicrophoneEnabled into
            // an exception, and because runCatching also catches cancellation, onFailure rethrows
            // it by hand.
            runCatching {
                withContext(Dispatchers.IO) {
                    check(lkRoom.localParticipant.setMicrophoneEnabled(true)) { "未能开启" }
                }
            }.onSuccess {
                micEnabled = true
                Log.d(TAG, "microphone enabled room=$normalizedRoom")
            }.onFailure { error ->
                if (error is CancellationException) throw error
                micEnabled = false
                Log.e(TAG, "microphone enable failed room=$normalizedRoom", error)
                joinStatus = "麦克风开启失败：${error.message ?: error}"
            }
        } catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }
            // The error prefix is chosen by which substring the connecting text contains. Example:
            // startQuickMeeting's connecting text contains the first substring and gets the
            // quick-meeting prefix, the join buttons' text contains the second, and any other text
            // falls through to the last branch.
            joinStatus = when {
                connectingStatusText.contains("快速会议") -> "快速会议失败：${error.message ?: error}"
                connectingStatusText.contains("请求会议票据") -> "加入失败：${error.message ?: error}"
                else -> "创建失败：${error.message ?: error}"
            }
            // Resetting these keeps the UI on the entry screens after a failed join.
            liveKitRoom = null
            inMeeting = false
            micEnabled = false
        } finally {
            pendingJoin.value = false
        }
    }

    // Requires a login: generates a room id, creates that room on the server with the session
    // token, then joins it through enterMeeting with quick-meeting texts. enterMeeting handles its
    // own failures, so this catch mostly sees createRoom errors.
    suspend fun startQuickMeeting(inputNick: String) {
        val session = authSession
        if (session == null) {
            joinStatus = "请先登录后再使用快速会议"
            return
        }
        val normalizedNick = NetworkClient.createGuestName(inputNick)
        val quickRoom = NetworkClient.generateQuickRoomId()
        joinStatus = "正在创建快速会议..."

        try {
            withContext(Dispatchers.IO) {
                NetworkClient.createRoom(session.token, quickRoom)
            }
            Log.d(TAG, "createRoom success room=$quickRoom")
            enterMeeting(
                quickRoom,
                normalizedNick,
                "正在加入快速会议...",
                "快速会议已创建，会议号：$quickRoom"
            )
        } catch (error: Throwable) {
            if (error is CancellationException) {
                throw error
            }
            Log.e(TAG, "startQuickMeeting failed room=$quickRoom", error)
            joinStatus = "快速会议失败：${error.message ?: error.toString()}"
        }
    }

    // Sends a trimmed, non-blank message as a JSON packet on the chat topic and appends it to the
    // local list as isLocal only after publishing succeeds.
    suspend fun sendChatMessage(text: String) {
        val roomRef = liveKitRoom
        if (roomRef == null) {
            joinStatus = "未进入会议，无法发送消息"
            return
        }
        val normalizedText = text.trim()
        if (normalizedText.isBlank()) {
            return
        }
        // The sender falls back from the nickname to the logged-in display name, then to a fixed
        // default.
        val sender = nick.ifBlank { authSession?.displayName ?: "我" }
        val payload = JSONObject()
            .put("type", CHAT_DATA_TYPE)
            .put("sender", sender)
            .put("text", normalizedText)
            .put("timestamp", System.currentTimeMillis())
            .toString()

        // publishData returns a Result, so getOrThrow turns its failure into an exception for
        // runCatching; on failure only the status text changes and the message is not listed.
        runCatching {
            withContext(Dispatchers.IO) {
                roomRef.localParticipant.publishData(
                    payload.toByteArray(Charsets.UTF_8),
                    topic = CHAT_DATA_TOPIC
                ).getOrThrow()
            }
        }.onSuccess {
            appendChatMessage(
                chatMessagesState,
                ChatMessage(
                    sender = sender,
                    text = normalizedText,
                    timestampMillis = System.currentTimeMillis(),
                    isLocal = true
                )
            )
        }.onFailure { error ->
            joinStatus = "聊天发送失败：${error.message ?: error.toString()}"
        }
    }

    // Receives the screen-capture consent result. A cancel or missing data clears the share flag;
    // otherwise the flag is set before sharing starts, and startScreenShare runs with the consent
    // Intent only if a room still exists when the coroutine runs.
    val screenShareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val captureData = if (result.resultCode == Activity.RESULT_OK) result.data else null
        if (captureData == null) {
            screenShareActive = false
            joinStatus = "屏幕共享已取消"
            return@rememberLauncherForActivityResult
        }

        screenShareActive = true
        joinStatus = "正在开启屏幕共享..."

        scope.launch {
            val currentRoom = liveKitRoom
            if (currentRoom == null) {
                screenShareActive = false
                joinStatus = "屏幕共享已停止"
                return@launch
            }
            startScreenShare(activity, captureData, liveKitRoomState, joinStatusState, screenShareActiveState)
        }
    }

    // Turns screen sharing off on IO and ignores any error, then clears the flag and sets the
    // status regardless; with no room the call is skipped.
    fun stopScreenShareInternal(message: String = "屏幕共享已停止") {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    liveKitRoom?.localParticipant?.setScreenShareEnabled(false, null) ?: false
                }
            }
            screenShareActive = false
            joinStatus = message
        }
    }

    // Leaves through leaveRoom on IO, ignoring errors, then resets every meeting field, clears the
    // chat and MeetingRuntime and reports the exit.
    fun leaveMeetingInternal() {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    leaveRoom(liveKitRoomState)
                }
            }
            liveKitRoom = null
            micEnabled = false
            screenShareActive = false
            inMeeting = false
            floatingWindowEnabled = false
            chatMessages = emptyList()
            MeetingRuntime.clear()
            joinStatus = "已退出会议"
        }
    }

    // Clears the overlay flag and publishes a snapshot with the meeting still active and the
    // overlay off, passing stop-share, leave and this same function as callbacks, then sets a
    // fixed status message.
    fun disableFloatingWindow() {
        floatingWindowEnabled = false
        MeetingRuntime.update(
            FloatingMeetingSnapshot(
                true,
                false,
                room,
                nick,
                micEnabled,
                screenShareActive
            ),
            { stopScreenShareInternal() },
            { leaveMeetingInternal() },
            { disableFloatingWindow() }
        )
        joinStatus = "当前版本已关闭悬浮窗功能，以提升鸿蒙安装兼容性"
    }

    // When in a meeting with a connected room, publishes a snapshot whose positional arguments are
    // meetingActive, overlayEnabled, roomNumber, nickname, micEnabled and screenShareActive;
    // otherwise clears MeetingRuntime. The default argument reads floatingWindowEnabled at call
    // time.
    fun pushFloatingRuntime(floatingEnabled: Boolean = floatingWindowEnabled) {
        val currentRoom = liveKitRoom
        if (inMeeting && currentRoom != null) {
            MeetingRuntime.update(
                FloatingMeetingSnapshot(
                    true,
                    floatingEnabled,
                    room,
                    nick,
                    micEnabled,
                    screenShareActive
                ),
                { stopScreenShareInternal() },
                { leaveMeetingInternal() },
                { disableFloatingWindow() }
            )
            return
        }
        MeetingRuntime.clear()
    }

    // Keeps the overlay off: sets the flag false, pushes a snapshot with the overlay disabled and
    // reports a status message.
    fun enableFloatingWindow() {
        floatingWindowEnabled = false
        pushFloatingRuntime(false)
        joinStatus = "当前版本暂不提供悬浮窗功能，已优先处理鸿蒙安装兼容性"
    }

    fun toggleFloatingWindow() {
        if (floatingWindowEnabled) {
            disableFloatingWindow()
        } else {
            enableFloatingWindow()
        }
    }

    // Needs a connected room; clears the share flag and opens the system consent screen, whose
    // result reaches screenShareLauncher.
    fun requestScreenShare() {
        if (liveKitRoom == null) {
            joinStatus = "未进入会议，无法共享屏幕"
            return
        }
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        screenShareActive = false
        joinStatus = "等待系统授权屏幕共享..."
        screenShareLauncher.launch(captureIntent)
    }

    // Keyed on liveKitRoom, so each new room gets its own collector and the previous one is
    // cancelled; with no room nothing is collected.
    LaunchedEffect(liveKitRoom) {
        val currentRoom = liveKitRoom ?: return@LaunchedEffect
        currentRoom.events.events.collect { event ->
            when (event) {
                is RoomEvent.FailedToConnect -> {
                    // Both this and Disconnected reset the same meeting state; setting liveKitRoom
                    // to null restarts this effect, which then returns at once.
                    joinStatus = "连接失败：${event.error.message ?: event.error}"
                    inMeeting = false
                    screenShareActive = false
                    floatingWindowEnabled = false
                    micEnabled = false
                    liveKitRoom = null
                    chatMessages = emptyList()
                    MeetingRuntime.clear()
                }

                is RoomEvent.Disconnected -> {
                    joinStatus = "会议已断开"
                    inMeeting = false
                    screenShareActive = false
                    floatingWindowEnabled = false
                    micEnabled = false
                    liveKitRoom = null
                    chatMessages = emptyList()
                    MeetingRuntime.clear()
                }

                is RoomEvent.Reconnecting -> {
                    joinStatus = "网络波动，正在重连..."
                }

                is RoomEvent.Reconnected -> {
                    joinStatus = "会议已恢复"
                }

                is RoomEvent.DataReceived -> {
                    // Packets are kept only with the chat topic, parseable JSON, the chat type and
                    // non-blank text; anything else is dropped silently.
                    if (event.topic != CHAT_DATA_TOPIC) {
                        return@collect
                    }
                    val payload = event.data.toString(Charsets.UTF_8)
                    val json = runCatching { JSONObject(payload) }.getOrNull() ?: return@collect
                    if (json.optString("type") != CHAT_DATA_TYPE) {
                        return@collect
                    }
                    // A blank sender becomes a default name, and a missing timestamp yields 0 from
                    // optLong.
                    val sender = json.optString("sender").ifBlank { "参会者" }
                    val text = json.optString("text").trim()
                    if (text.isBlank()) {
                        return@collect
                    }
                    appendChatMessage(
                        chatMessagesState,
                        ChatMessage(
                            sender = sender,
                            text = text,
                            timestampMillis = json.optLong("timestamp"),
                            isLocal = false
                        )
                    )
                }

                else -> Unit
            }
        }
    }

    // Reloads users when the panel opens or the session token changes; closing the panel cancels a
    // load in progress.
    LaunchedEffect(showAdminPanel, authSession?.token) {
        if (showAdminPanel) {
            refreshAdminUsers(authSessionState, adminUsersState, adminStatusTextState)
        }
    }

    // Any change to these keys pushes a fresh snapshot, keeping MeetingRuntime in step with the
    // composition.
    LaunchedEffect(
        inMeeting,
        liveKitRoom,
        room,
        nick,
        micEnabled,
        screenShareActive,
        floatingWindowEnabled
    ) {
        pushFloatingRuntime()
    }

    // Copied into a val so the null and role checks below can smart-cast it, which the delegated
    // var doesn't allow.
    val currentSession = authSession
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // In a meeting, MeetingScreen always shows; otherwise the admin panel shows when open for
        // a role other than "user", the login screen shows without a session, and the home screen
        // shows in every other case.
        if (!inMeeting) {
            if (showAdminPanel && currentSession != null && currentSession.role != "user") {
                // Of the three positional flags, the first two are true for any role but "user"
                // and the third only for "admin".
                AdminUserScreen(
                    currentSession,
                    adminUsers,
                    adminStatusText,
                    currentSession.role != "user",
                    currentSession.role != "user",
                    currentSession.role == "admin",
                    {
                        showAdminPanel = false
                    },
                    {
                        scope.launch {
                            refreshAdminUsers(authSessionState, adminUsersState, adminStatusTextState)
                        }
                    },
                    {
                        // The old error is cleared before reopening, so a stale message doesn't
                        // reappear.
                        createUserDialogError = ""
                        showCreateUserDialog = true
                    },
                    { user ->
                        scope.launch {
                            deleteUserFlow(user, authSessionState, adminStatusTextState, adminUsersState)
                        }
                    }
                )
            } else if (currentSession == null) {
                LoginScreen(
                    status = joinStatus,
                    onLogin = {
                        loginDialogError = ""
                        showLoginDialog = true
                    },
                    onJoin = {
                        showJoinDialog = true
                    }
                )
            } else {
                HomeScreen(
                    joinStatus,
                    currentSession.displayName,
                    currentSession.role != "user",
                    { nickName ->
                        scope.launch {
                            startQuickMeeting(nickName)
                        }
                    },
                    { meetingId, nickName ->
                        scope.launch {
                            enterMeeting(
                                meetingId,
                                nickName,
                                "正在请求会议票据...",
                                "已加入会议"
                            )
                        }
                    },
                    {
                        showAdminPanel = true
                    }
                )
            }
        } else {
            MeetingScreen(
                room,
                nick,
                micEnabled,
                screenShareActive,
                floatingWindowEnabled,
                chatMessages,
                liveKitRoom,
                {
                    scope.launch {
                        toggleMicrophone(liveKitRoomState, micEnabledState, joinStatusState)
                    }
                },
                {
                    requestScreenShare()
                },
                {
                    stopScreenShareInternal()
                },
                {
                    toggleFloatingWindow()
                },
                { text ->
                    scope.launch {
                        sendChatMessage(text)
                    }
                },
                {
                    leaveMeetingInternal()
                }
            )
        }

        // The dialog opens with empty fields and closes before the join starts; the outcome shows
        // through joinStatus.
        if (showJoinDialog) {
            JoinMeetingDialog(
                "",
                "",
                onDismiss = { showJoinDialog = false },
                onJoin = { meetingId, nickName ->
                    showJoinDialog = false
                    scope.launch {
                        enterMeeting(
                            meetingId,
                            nickName,
                            "正在请求会议票据...",
                            "已加入会议"
                        )
                    }
                }
            )
        }

        if (showLoginDialog) {
            // The password is trimmed, then loses one trailing "." and then one trailing "。"
            // before login, so "abc。" becomes "abc".
            LoginDialog(
                error = loginDialogError,
                onDismiss = {
                    showLoginDialog = false
                    loginDialogError = ""
                },
                onLogin = { account, password ->
                    val normalizedPassword = password
                        .trim()
                        .removeSuffix(".")
                        .removeSuffix("。")
                    scope.launch {
                        login(
                            loginDialogErrorState,
                            joinStatusState,
                            account,
                            normalizedPassword,
                            authSessionState,
                            nickState,
                            showLoginDialogState,
                            showAdminPanelState,
                            adminStatusTextState,
                            createUserDialogErrorState,
                            adminUsersState
                        )
                    }
                }
            )
        }

        // Shown only for a session whose role isn't "user", with role selection offered only to
        // "admin"; createUserFlow gets the session captured in this composition.
        if (showCreateUserDialog && currentSession != null && currentSession.role != "user") {
            CreateUserDialog(
                errorText = createUserDialogError,
                allowRoleSelection = currentSession.role == "admin",
                onDismiss = {
                    showCreateUserDialog = false
                    createUserDialogError = ""
                },
                onConfirm = { username, displayName, password, role ->
                    scope.launch {
                        createUserFlow(
                            username,
                            createUserDialogErrorState,
                            adminStatusTextState,
                            currentSession,
                            password,
                            displayName,
                            role,
                            showCreateUserDialogState,
                            authSessionState,
                            adminUsersState
                        )
                    }
                }
            )
        }
    }
}
