/*
 * Renders the in-meeting screen with Jetpack Compose: a header, a screen-share preview area, two
 * rows of controls, and member and chat cards that open over them. An effect keyed on the LiveKit
 * Room builds the member list, then collects room events: participant events rebuild the list and
 * track events call refreshScreenShare. refreshScreenShare picks the local share first, otherwise
 * the first remote share in sorted participant order, and stores it in screenShareRenderState. A
 * texture renderer made by AndroidView is set up in attachRenderer, and bindScreenShare moves it
 * between tracks, recording what it is bound to in ScreenBindingState. Mic, share,
 * floating-window, chat and leave actions are only forwarded to the caller's callbacks.
 */
package com.dorvolix.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import livekit.org.webrtc.RendererCommon

@Composable
fun MeetingScreen(
    roomNumber: String,
    nickname: String,
    micEnabled: Boolean,
    screenShareActive: Boolean,
    floatingWindowEnabled: Boolean,
    chatMessages: List<ChatMessage>,
    room: Room?,
    onToggleMic: () -> Unit,
    onStartScreenShare: () -> Unit,
    onStopScreenShare: () -> Unit,
    onToggleFloatingWindow: () -> Unit,
    onSendChat: (String) -> Unit,
    onLeave: () -> Unit,
) {
    val background = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF07101E),
            Color(0xFF0B1730),
            Color(0xFF122547),
        )
    )
    // Panel colours are shared by the main card and by both overlay cards, which use the same
    // colour at 0.98 alpha.
    val panelColor = Color(0xFF111A31)
    val panelBorder = Color.White.copy(alpha = 0.08f)
    val accentBlue = Color(0xFF4E7DFF)
    val accentBlueDark = Color(0xFF2F4FB8)
    val accentRed = Color(0xFFE35A5A)
    val idleButtonColor = Color(0xFF273149)

    // This text is shown to the user and is also read as state. isRemoteSharing,
    // refreshScreenShare and the first-frame callback all test its prefix, so the literal texts
    // set below must keep matching prefixes.
    var screenShareStatus by remember { mutableStateOf("等待屏幕共享...") }
    // The room-event effect outlives a recomposition, so it reads the flag through this.
    val currentScreenShareActive by rememberUpdatedState(screenShareActive)
    var memberNames by remember { mutableStateOf<List<String>>(emptyList()) }
    var showMembers by remember { mutableStateOf(false) }
    var showChat by remember { mutableStateOf(false) }
    var chatDraft by remember { mutableStateOf("") }
    // Decides what the preview area does. NONE shows the placeholder. LOCAL keeps the renderer
    // unbound, so the user's own share is not drawn. REMOTE binds the chosen remote track.
    var screenShareSourceKind by remember { mutableStateOf(ScreenShareSourceKind.NONE) }
    // Holds the track and publication sid chosen by refreshScreenShare. The keyed LaunchedEffect
    // further down rebinds whenever either value changes.
    var screenShareRenderState by remember { mutableStateOf(ScreenShareRenderState()) }
    // A remembered plain holder, not Compose state. Writing its renderer, boundTrack or
    // boundPublicationSid causes no recomposition. It records what the renderer is actually
    // attached to.
    val previewBindingState = remember { ScreenBindingState() }
    val memberScrollState = rememberScrollState()
    val chatScrollState = rememberScrollState()

    val memberCount = memberNames.size
    // Derived from the status text, not from screenShareSourceKind. It stays true after the
    // first-frame suffix is appended, because only the prefix is checked.
    val isRemoteSharing = screenShareStatus.startsWith("已接到远端屏幕共享")
    // The first matching case wins. A local share gives the local label even if the status text
    // still carries the remote prefix. With no source found but screenShareActive true, the
    // generic sharing label is shown.
    val screenShareLabel = when {
        screenShareSourceKind == ScreenShareSourceKind.LOCAL -> "您正在屏幕共享"
        isRemoteSharing -> "远端共享中"
        screenShareActive -> "正在共享"
        else -> "等待共享"
    }
    // The caller's screenShareActive flag takes precedence over a remote share. The same colour
    // also fills the start/stop share button.
    val screenShareColor = when {
        screenShareActive -> accentBlue
        isRemoteSharing -> Color(0xFF2D8CFF)
        else -> Color(0xFF23304A)
    }

    // Detaches the first-frame callback and the renderer from the bound track. With
    // releaseRenderer false, the renderer is kept and its last image is cleared so it can be
    // reused. With true, it is released and forgotten. The bound track and sid are always reset,
    // so the next bindScreenShare treats any track as new.
    fun clearBinding(releaseRenderer: Boolean = false) {
        previewBindingState.renderer?.let { previewRenderer ->
            previewRenderer.onFirstFrameRenderedCallback = null
            previewBindingState.boundTrack?.removeRenderer(previewRenderer)
            if (!releaseRenderer) {
                previewRenderer.clearImage()
            }
            if (releaseRenderer) {
                previewRenderer.release()
            }
        }
        previewBindingState.boundTrack = null
        previewBindingState.boundPublicationSid = null
        if (releaseRenderer) {
            previewBindingState.renderer = null
        }
    }

    // Does nothing until attachRenderer has stored a renderer. A null track only unbinds and keeps
    // the renderer.
    fun bindScreenShare(track: VideoTrack?, publicationSid: String?) {
        val targetRenderer = previewBindingState.renderer ?: return
        if (track == null) {
            clearBinding(releaseRenderer = false)
            return
        }

        // The track is compared by identity and the sid by equality. attachRenderer runs on every
        // AndroidView update, so without this check the renderer would be added to the same track
        // again on each recomposition.
        if (previewBindingState.boundTrack !== track ||
            previewBindingState.boundPublicationSid != publicationSid
        ) {
            // Removing the renderer from the previous track first keeps it fed by a single track.
            // Clearing the old callback stops a stale first-frame handler from firing for the new
            // track.
            previewBindingState.boundTrack?.removeRenderer(targetRenderer)
            targetRenderer.onFirstFrameRenderedCallback = null
            track.addRenderer(targetRenderer)
            previewBindingState.boundTrack = track
            previewBindingState.boundPublicationSid = publicationSid

            // Only remote shares get a first-frame callback. Its sole effect is to mark the status
            // text once a frame has actually been drawn.
            if (screenShareSourceKind == ScreenShareSourceKind.REMOTE) {
                var firstFrameRendered = false
                // The callback checks that the sid it was created for is still bound and the
                // source is still REMOTE, so a frame arriving after a switch changes nothing. The
                // local flag and the self-removal make it fire at most once.
                targetRenderer.onFirstFrameRenderedCallback = {
                    if (!firstFrameRendered &&
                        previewBindingState.boundPublicationSid == publicationSid &&
                        screenShareSourceKind == ScreenShareSourceKind.REMOTE
                    ) {
                        firstFrameRendered = true
                        // substringBefore drops any earlier suffix before the new one is appended.
                        // For example, "已接到远端屏幕共享：A（已出图）" becomes "已接到远端屏幕共享：A（已出图）" again rather
                        // than doubling the suffix. A text without "（" is kept whole.
                        screenShareStatus = screenShareStatus.substringBefore("（") + "（已出图）"
                        targetRenderer.onFirstFrameRenderedCallback = null
                    }
                }
            }
        }
    }

    // Called from the AndroidView update block. The one-time setup runs only when a different
    // renderer instance arrives; any previous renderer is detached from its track and released
    // first. Binding then follows the current source on every call.
    fun attachRenderer(targetRenderer: ScreenShareTextureRenderer) {
        if (previewBindingState.renderer !== targetRenderer) {
            previewBindingState.renderer?.let { oldRenderer ->
                previewBindingState.boundTrack?.removeRenderer(oldRenderer)
                oldRenderer.release()
            }
            previewBindingState.renderer = targetRenderer
            // If room is null this initialisation step is skipped, but the other settings below
            // still apply.
            room?.initVideoRenderer(targetRenderer)
            targetRenderer.setEnableHardwareScaler(false)
            targetRenderer.setMirror(false)
            // Any exception from setScalingType is discarded, and the renderer keeps whatever
            // scaling it already had.
            runCatching {
                targetRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            }
        }

        if (screenShareSourceKind == ScreenShareSourceKind.LOCAL) {
            clearBinding(releaseRenderer = false)
        } else {
            bindScreenShare(
                track = screenShareRenderState.track,
                publicationSid = screenShareRenderState.publicationSid,
            )
        }
    }

    // The single rebinding path used by refreshScreenShare, clearScreenShareState and the keyed
    // effect. A local share is never bound to the preview; any other state binds the stored track,
    // which may be null and then just unbinds.
    fun applyScreenShareBindings() {
        if (screenShareSourceKind == ScreenShareSourceKind.LOCAL) {
            clearBinding(releaseRenderer = false)
            return
        }
        bindScreenShare(
            track = screenShareRenderState.track,
            publicationSid = screenShareRenderState.publicationSid,
        )
    }

    // Tries three cases in a fixed order: local share, first remote share, then none. Each case
    // sets the source kind, then the render state and status, and only then rebinds, because
    // applyScreenShareBindings reads the source kind to decide what to do.
    fun refreshScreenShare(targetRoom: Room) {
        var selectedTrack: VideoTrack? = null

        // Falls back to a lookup by the name "screen". The source check below still requires
        // SCREEN_SHARE, so a publication with that name but another source is ignored.
        val localPublication = targetRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE)
            ?: targetRoom.localParticipant.getTrackPublicationByName("screen")
        if (localPublication?.source == Track.Source.SCREEN_SHARE) {
            selectedTrack = localPublication.track as? VideoTrack
            screenShareSourceKind = ScreenShareSourceKind.LOCAL
            // If the publication has no VideoTrack yet, the previous track is kept while the sid
            // is updated. A later refresh fills in the track once it exists.
            screenShareRenderState = screenShareRenderState.copy(
                track = selectedTrack ?: screenShareRenderState.track,
                publicationSid = localPublication.sid,
            )
            screenShareStatus = "您正在屏幕共享"
            applyScreenShareBindings()
            return
        }

        // Participants are sorted by identity, then sid, then name, so the chosen share is stable
        // when several people share at once. For example, with identities "b" and "a" both
        // sharing, "a" wins. The display name uses a different fallback order: name first, then
        // identity.
        val remotePublication = targetRoom.remoteParticipants.values
            .sortedWith(
                compareBy<RemoteParticipant> { participant ->
                    participant.identity?.value ?: participant.sid?.value ?: participant.name ?: "未命名"
                }
            )
            .asSequence()
            .mapNotNull { participant ->
                val participantName = participant.name ?: participant.identity?.value ?: "未命名"
                // Only the first SCREEN_SHARE publication of each participant is considered. The
                // sequence stops at the first participant that has one.
                participant.trackPublications.values
                    .firstOrNull { it.source == Track.Source.SCREEN_SHARE }
                    ?.let { publication -> publication to participantName }
            }
            .firstOrNull()
        if (remotePublication != null) {
            val (publication, participantName) = remotePublication
            selectedTrack = publication.track as? VideoTrack
            screenShareSourceKind = ScreenShareSourceKind.REMOTE
            screenShareRenderState = screenShareRenderState.copy(
                track = selectedTrack ?: screenShareRenderState.track,
                publicationSid = publication.sid,
            )
            screenShareStatus = "已接到远端屏幕共享：$participantName"
            applyScreenShareBindings()
            return
        }

        // No share was found. The preview is unbound, and the status follows the caller's flag
        // read through currentScreenShareActive. When inactive, the status shows the waiting text.
        // When active, a status that already has the remote prefix is kept, and any other status
        // is set to the local-share text.
        screenShareSourceKind = ScreenShareSourceKind.NONE
        applyScreenShareBindings()
        if (!currentScreenShareActive) {
            screenShareStatus = "等待屏幕共享..."
        } else if (!screenShareStatus.startsWith("已接到远端屏幕共享")) {
            screenShareStatus = "您正在屏幕共享"
        }
    }

    // Drops the current share; with a sid only if it is the one being shown
    fun clearScreenShareState(publicationSid: String? = null) {
        // Resetting the render state to its defaults changes the keys of the rebind effect, so
        // that effect also runs. The status is reset only when the caller reports no active local
        // share.
        if (publicationSid == null || publicationSid == screenShareRenderState.publicationSid) {
            screenShareSourceKind = ScreenShareSourceKind.NONE
            screenShareRenderState = ScreenShareRenderState()
            applyScreenShareBindings()
            if (!currentScreenShareActive) {
                screenShareStatus = "等待屏幕共享..."
            }
        }
    }

    // The local entry comes first, with its name falling back to identity and then to the nickname
    // parameter. Remote entries use the same sort key as refreshScreenShare. For example, local
    // "Ann" plus remote "Bob" gives ["我：Ann", "对方：Bob"]. The member count is 0 only until a room
    // has been processed.
    fun buildMemberNames(targetRoom: Room) {
        val localName = targetRoom.localParticipant.name
            ?: targetRoom.localParticipant.identity?.value
            ?: nickname
        val remoteNames = targetRoom.remoteParticipants.values
            .sortedWith(
                compareBy<RemoteParticipant> { participant ->
                    participant.identity?.value ?: participant.sid?.value ?: participant.name ?: "未命名"
                }
            )
            .map { participant ->
                "对方：${participant.name ?: participant.identity?.value ?: "未命名"}"
            }
        memberNames = listOf("我：$localName") + remoteNames
    }

    // Enabled only while an overlay is open. If both are open, the chat closes first, one overlay
    // per back press.
    BackHandler(enabled = showMembers || showChat) {
        when {
            showChat -> showChat = false
            showMembers -> showMembers = false
        }
    }

    // Build member names and follow room events
    LaunchedEffect(room) {
        // With no room the effect ends and nothing is collected. Because the effect is keyed on
        // room, a new Room cancels this collector and starts a fresh one.
        val targetRoom = room ?: return@LaunchedEffect

        // Initial build
        buildMemberNames(targetRoom)
        // Runs before collection starts, so shares that already exist are shown without waiting
        // for an event.
        refreshScreenShare(targetRoom)

        // Collect room events
        targetRoom.events.collect { event ->
            when (event) {
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                is RoomEvent.ParticipantNameChanged -> buildMemberNames(targetRoom)
                is RoomEvent.TrackPublished,
                is RoomEvent.TrackSubscribed -> refreshScreenShare(targetRoom)
                is RoomEvent.TrackUnpublished -> {
                    // An unpublished screen share clears the preview only if it is the one being
                    // shown. The refresh that follows then picks any share that remains.
                    if (event.publication.source == Track.Source.SCREEN_SHARE) {
                        clearScreenShareState(event.publication.sid)
                    }
                    refreshScreenShare(targetRoom)
                }
                else -> {}
            }
        }
    }

    // Refresh the share source whenever the room changes
    LaunchedEffect(room) {
        room?.let {
            refreshScreenShare(it)
        }
    }

    // Keyed on the message count and the chat visibility, so the list scrolls to the bottom when a
    // message arrives or the chat opens. maxValue is read when the effect starts, and failures of
    // the animation are discarded.
    LaunchedEffect(chatMessages.size, showChat) {
        if (showChat) {
            runCatching {
                chatScrollState.animateScrollTo(chatScrollState.maxValue)
            }
        }
    }

    // Rebind whenever the shown screen-share track changes
    LaunchedEffect(
        screenShareRenderState.track,
        screenShareRenderState.publicationSid,
    ) {
        // Also runs once when the screen first enters composition. At that point no renderer
        // exists yet, so bindScreenShare returns early.
        applyScreenShareBindings()
    }

    // Runs when room changes or the screen leaves composition. It releases the renderer entirely,
    // then clears share state with no sid, which clears it unconditionally.
    DisposableEffect(room) {
        onDispose {
            clearBinding(releaseRenderer = true)
            clearScreenShareState()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
    ) {
        // Card container
        Card(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = panelColor),
            border = BorderStroke(1.dp, panelBorder),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Header with room number and nickname
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("会议号：$roomNumber", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(nickname, color = Color(0xFFC6D7F2), fontSize = 14.sp)
                }
                Spacer(modifier = Modifier.height(10.dp))

                // Screen share container
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xFF050506))
                        .border(1.dp, panelBorder, RoundedCornerShape(24.dp)),
                ) {
                    // The placeholder and its start button appear only when no share source is
                    // known. Any other state mounts the renderer view with the mic button and
                    // status text laid over it.
                    if (screenShareSourceKind == ScreenShareSourceKind.NONE) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("屏幕预览区域", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                "这里会显示本地共享或我当前可见的远端共享",
                                color = Color(0xFFA0A0A5),
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(18.dp))
                            MeetingActionButton(
                                text = "开始共享",
                                containerColor = accentBlue,
                                modifier = Modifier.fillMaxWidth(0.7f),
                                onClick = onStartScreenShare
                            )
                        }
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // factory creates the renderer once while this view is present. update
                            // runs after creation and again when state it reads changes, which
                            // routes each change of source or track through attachRenderer.
                            AndroidView(
                                factory = { viewContext -> ScreenShareTextureRenderer(viewContext) },
                                update = { renderer -> attachRenderer(renderer) },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(10.dp),
                            )
                            Column(
                                modifier = Modifier.align(Alignment.TopCenter),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // This overlay mic button and the one in the bottom bar both call
                                // onToggleMic and show the same label, which depends on
                                // micEnabled.
                                Button(
                                    onClick = onToggleMic,
                                    modifier = Modifier
                                        .padding(top = 14.dp)
                                        .height(52.dp)
                                        .widthIn(min = 104.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (micEnabled) accentBlue else idleButtonColor,
                                        contentColor = Color.White
                                    ),
                                ) {
                                    Text(if (micEnabled) "静音" else "开启麦克风")
                                }
                                Text(
                                    text = screenShareStatus,
                                    color = Color(0xFFB9B9BE),
                                    fontSize = 12.sp,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Bottom bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Mic and floating-window toggles; their labels and colours come only from the
                    // flags passed in by the caller.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        MeetingActionButton(
                            text = if (micEnabled) "静音" else "开启麦克风",
                            containerColor = if (micEnabled) accentBlue else idleButtonColor,
                            modifier = Modifier.widthIn(min = 118.dp),
                            onClick = onToggleMic,
                        )
                        MeetingActionButton(
                            text = if (floatingWindowEnabled) "关闭浮窗" else "开启浮窗",
                            containerColor = if (floatingWindowEnabled) accentBlueDark else idleButtonColor,
                            modifier = Modifier.widthIn(min = 118.dp),
                            onClick = onToggleFloatingWindow,
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = screenShareLabel,
                        color = screenShareColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Opens the member card; the count is the size of memberNames, which includes
                    // the local entry.
                    MeetingActionButton(
                        text = "成员 $memberCount",
                        containerColor = accentBlueDark,
                        modifier = Modifier.widthIn(min = 110.dp),
                        onClick = { showMembers = true },
                    )
                    MeetingActionButton(
                        text = if (showChat) "关闭聊天" else "文字聊天",
                        containerColor = accentBlueDark,
                        modifier = Modifier.widthIn(min = 132.dp),
                        onClick = { showChat = !showChat },
                    )
                    // Both the label and the callback are chosen from screenShareActive, so a
                    // share shown only because of a remote participant still offers "开始共享".
                    MeetingActionButton(
                        text = if (screenShareActive) "停止共享" else "开始共享",
                        containerColor = screenShareColor,
                        modifier = Modifier.widthIn(min = 116.dp),
                        onClick = if (screenShareActive) onStopScreenShare else onStartScreenShare,
                    )
                    MeetingActionButton(
                        text = "离开会议",
                        containerColor = accentRed,
                        modifier = Modifier.widthIn(min = 116.dp),
                        onClick = onLeave,
                    )
                }
            }
        }

        // The member card overlays the bottom of the screen, with its height capped at 360dp and a
        // scrolling list inside.
        if (showMembers) {
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(14.dp)
                    .fillMaxWidth()
                    .heightIn(max = 360.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = panelColor.copy(alpha = 0.98f)),
                border = BorderStroke(1.dp, panelBorder),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("会议成员", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        MiniActionButton("关闭", accentBlueDark, onClick = { showMembers = false })
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(memberScrollState),
                    ) {
                        if (memberNames.isEmpty()) {
                            Text("暂无成员", color = Color(0xFFC6D7F2))
                        } else {
                            memberNames.forEachIndexed { index, member ->
                                Text(member, color = Color(0xFFEAF2FF), fontSize = 15.sp)
                                // Dividers go only between entries, never after the last one.
                                if (index != memberNames.lastIndex) {
                                    Spacer(modifier = Modifier.height(6.dp))
                                    HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                                    Spacer(modifier = Modifier.height(6.dp))
                                }
                            }
                        }
                    }
                }
            }
        }

        // The chat card has a fixed 420dp height. The message list takes the space left by the
        // header and input row, and it scrolls.
        if (showChat) {
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(14.dp)
                    .fillMaxWidth()
                    .height(420.dp),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = panelColor.copy(alpha = 0.98f)),
                border = BorderStroke(1.dp, panelBorder),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("文字聊天", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        MiniActionButton("关闭", accentBlueDark, onClick = { showChat = false })
                    }

                    HorizontalDivider(color = Color.White.copy(alpha = 0.1f))

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(chatScrollState),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (chatMessages.isEmpty()) {
                            Text("还没有聊天消息", color = Color(0xFFC6D7F2), fontSize = 14.sp)
                        } else {
                            chatMessages.forEach { message ->
                                ChatMessageBubble(
                                    message = message,
                                    timeText = formatChatTime(message.timestampMillis),
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        val inputContainerColor = Color(0xFF18253C)
                        val placeholderColor = Color(0xFFB7C7E6)
                        OutlinedTextField(
                            value = chatDraft,
                            onValueChange = { chatDraft = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("输入消息...") },
                            maxLines = 4,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                disabledTextColor = Color.White.copy(alpha = 0.5f),
                                focusedContainerColor = inputContainerColor,
                                unfocusedContainerColor = inputContainerColor,
                                disabledContainerColor = inputContainerColor.copy(alpha = 0.75f),
                                cursorColor = accentBlue,
                                focusedBorderColor = accentBlue,
                                unfocusedBorderColor = Color.White.copy(alpha = 0.18f),
                                disabledBorderColor = Color.White.copy(alpha = 0.1f),
                                focusedPlaceholderColor = placeholderColor,
                                unfocusedPlaceholderColor = placeholderColor.copy(alpha = 0.85f),
                            ),
                        )
                        // The draft is trimmed and blank text is ignored. It is cleared only after
                        // onSendChat has been called, so a rejected or empty message leaves the
                        // field as it was.
                        Button(
                            onClick = {
                                val text = chatDraft.trim()
                                if (text.isNotBlank()) {
                                    onSendChat(text)
                                    chatDraft = ""
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accentBlue, contentColor = Color.White),
                        ) {
                            Text("发送")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one chat message as a rounded bubble. Local messages are aligned to the end in blue, and
 * others to the start in a dark colour, under a sender and time header.
 */
@Composable
private fun ChatMessageBubble(
    message: ChatMessage,
    timeText: String,
) {
    val bubbleColor = if (message.isLocal) Color(0xFF2F4FB8) else Color(0xFF1E2A42)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (message.isLocal) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = bubbleColor,
            contentColor = Color.White,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "${message.sender} · $timeText",
                    color = Color(0xFFC6D7F2),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = message.text,
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * A shared action button with a fixed 54dp height. Sizing passed in through the caller's modifier
 * is applied before that height.
 */
@Composable
internal fun MeetingActionButton(
    text: String,
    containerColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(54.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White
        ),
    ) {
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A small 40dp button; the 999dp corner radius exceeds half its height, giving a fully rounded
 * pill shape.
 */
@Composable
private fun MiniActionButton(
    text: String,
    containerColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White
        ),
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Formats a millisecond timestamp as a 24-hour "HH:mm" time in the default time zone, using a new
 * formatter on each call. Any exception yields "--:--".
 */
private fun formatChatTime(timestampMillis: Long): String {
    return runCatching {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestampMillis))
    }.getOrDefault("--:--")
}
