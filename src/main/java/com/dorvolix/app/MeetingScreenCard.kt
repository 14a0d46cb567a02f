/*
 * Shows a full-size meeting card: an embedded Android view renders the screen share, and Compose
 * overlays on top of it show room info, the participant count, status chips, a local-sharing
 * notice and a bottom control bar. Data flows one way into the card. attachRenderer installs
 * callbacks on the renderer that write the source kind, render state and status text into
 * caller-owned MutableState holders. MeetingScreenCard reads those holders while composing, so
 * each renderer update redraws the overlays. The member and chat panel flags are kept mutually
 * exclusive: opening either one closes the other. All other actions are delegated to the caller's
 * callbacks.
 */
package com.dorvolix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.room.Room

/**
 * Most inputs are plain values chosen by the caller, such as colours, labels and flags. The
 * MutableState parameters are shared with attachRenderer and the renderer, which write them, and
 * are also toggled directly by the panel buttons here.
 */
@Composable
private fun ColumnScope.MeetingScreenCard(
    previewChipColor: Color,
    isReceivingRemoteShare: Boolean,
    screenShareActive: Boolean,
    previewBindingState: ScreenBindingState,
    room: Room,
    screenShareSourceKind: MutableState<ScreenShareSourceKind?>,
    screenShareRenderState: MutableState<ScreenShareRenderState>,
    screenShareStatus: MutableState<String>,
    roomNumber: String,
    nickname: String,
    accentBlueDark: Color,
    floatingWindowEnabled: Boolean,
    onToggleFloatingWindow: () -> Unit,
    dangerRed: Color,
    onLeave: () -> Unit,
    participantCount: Int,
    showMemberPanel: MutableState<Boolean>,
    showChatPanel: MutableState<Boolean>,
    previewChipText: String,
    onStopScreenShare: () -> Unit,
    screenShareLabel: String,
    micEnabled: Boolean,
    mutedButton: Color,
    accentBlue: Color,
    onToggleMic: () -> Unit,
    onStartScreenShare: () -> Unit,
) {
    // Reading .value during composition subscribes this composable to both holders. When the
    // renderer's sourceListener writes a new value, the card recomposes and the overlays below
    // follow it.
    val renderState = screenShareRenderState.value
    val sourceKind = screenShareSourceKind.value

    Box(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF050814)),
    ) {
        // The factory creates the renderer view and attaches it once. AndroidView then also runs
        // update on that view, so attachRenderer runs at least twice on the same renderer. It must
        // therefore tolerate being repeated, and later update runs hand the current room and
        // binding to the existing view.
        AndroidView(
            factory = { context ->
                ScreenShareTextureRenderer(context).apply {
                    // renderer = this passes the freshly built view itself, so the identity check
                    // in attachRenderer compares against this exact instance.
                    attachRenderer(
                        room = room,
                        screenShareSourceKind = screenShareSourceKind,
                        screenShareRenderState = screenShareRenderState,
                        screenShareStatus = screenShareStatus,
                        binding = previewBindingState,
                        renderer = this,
                    )
                }
            },
            update = { renderer ->
                attachRenderer(
                    room = room,
                    screenShareSourceKind = screenShareSourceKind,
                    screenShareRenderState = screenShareRenderState,
                    screenShareStatus = screenShareStatus,
                    binding = previewBindingState,
                    renderer = renderer,
                )
            },
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
        )

        Surface(
            modifier = androidx.compose.ui.Modifier
                .align(Alignment.TopStart)
                .padding(14.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.Black.copy(alpha = 0.32f),
            contentColor = Color.White,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f)),
        ) {
            Column(
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The top-left panel shows the room number followed by the member's nickname.
                Text("房间 $roomNumber", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text("在线成员", fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // ifBlank also catches whitespace-only names, so both "" and "   " show the
                // unnamed-member placeholder.
                Text(
                    nickname.ifBlank { "未命名成员" },
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Column(
            modifier = androidx.compose.ui.Modifier
                .align(Alignment.TopEnd)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = Color.White.copy(alpha = 0.10f),
                contentColor = Color.White,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.10f)),
            ) {
                // The count is printed as given, with no clamping; a count of 0 renders as "0 人".
                Text(
                    text = "$participantCount 人",
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // This button toggles the member panel. Opening it forces the chat panel closed, but
            // closing it leaves chat untouched. For example, members=false and chat=true become
            // members=true and chat=false after a tap; a second tap gives members=false and
            // chat=false.
            MiniActionButton(
                text = if (showMemberPanel.value) "收起成员" else "成员列表",
                color = accentBlueDark,
                onClick = {
                    val shouldShowMembers = !showMemberPanel.value
                    showMemberPanel.value = shouldShowMembers
                    if (shouldShowMembers) {
                        showChatPanel.value = false
                    }
                },
            )
            // Only the label reflects floatingWindowEnabled here; the flag itself changes only
            // through the caller's onToggleFloatingWindow.
            MiniActionButton(
                text = if (floatingWindowEnabled) "关闭悬浮" else "悬浮窗",
                color = accentBlueDark,
                onClick = onToggleFloatingWindow,
            )
            MiniActionButton(
                text = "退出会议",
                color = dangerRed,
                onClick = onLeave,
            )
        }

        // The top offset of 92dp places this chip under the room-info panel in the same corner.
        // Its colour comes from the caller, drawn at 88% opacity.
        Surface(
            modifier = androidx.compose.ui.Modifier
                .align(Alignment.TopStart)
                .padding(start = 14.dp, top = 92.dp),
            shape = RoundedCornerShape(999.dp),
            color = previewChipColor.copy(alpha = 0.88f),
            contentColor = Color.White,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
        ) {
            Text(
                text = previewChipText,
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The "receiving" badge, a white dot plus a label, appears only while the caller reports
        // an incoming remote share.
        if (isReceivingRemoteShare) {
            Surface(
                modifier = androidx.compose.ui.Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 120.dp, end = 14.dp),
                shape = RoundedCornerShape(999.dp),
                color = Color(0xFF153C8A).copy(alpha = 0.9f),
                contentColor = Color.White,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
            ) {
                Row(
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White),
                    )
                    Text(
                        text = "接收中",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // All three conditions must hold for the hint to show. Any status text other than the
        // exact waiting string hides it, even without a track. For example, track=null, not
        // sharing and status "等待屏幕共享..." show the hint, while the same state with any other status
        // message shows nothing here.
        if (renderState.track == null && !screenShareActive && screenShareStatus.value == "等待屏幕共享...") {
            Text(
                text = "共享开始后，这里会显示对方画面",
                modifier = androidx.compose.ui.Modifier.align(Alignment.Center),
                color = Color(0xFF9BACCB),
                fontSize = 14.sp,
            )
        }

        // When the share source is LOCAL, the card shows a notice and a stop button instead of an
        // echo of the phone's own screen. This is keyed on the renderer-written sourceKind, not on
        // screenShareActive.
        if (sourceKind == ScreenShareSourceKind.LOCAL) {
            Column(
                modifier = androidx.compose.ui.Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "您正在屏幕共享",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "您的手机画面不会在本地回显",
                    color = Color(0xFFB8C6E2),
                    fontSize = 15.sp,
                )
                MiniActionButton(
                    text = "停止共享",
                    color = dangerRed,
                    onClick = onStopScreenShare,
                )
            }
        }

        // The bottom bar holds the mic, screen-share and chat buttons in a translucent strip
        // rounded only at the top.
        Surface(
            modifier = androidx.compose.ui.Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 14.dp)
                .padding(bottom = 12.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            color = Color(0xAA08101E),
            contentColor = Color.White,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
        ) {
            Row(
                modifier = androidx.compose.ui.Modifier
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The colour is inverted relative to the state: mutedButton while the mic is on,
                // and accentBlue to highlight it when off. The label below reads the same
                // micEnabled flag.
                Button(
                    onClick = onToggleMic,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (micEnabled) mutedButton else accentBlue,
                    ),
                    shape = RoundedCornerShape(999.dp),
                ) {
                    Text(if (micEnabled) "麦克风：开" else "麦克风：关")
                }

                // The click target is chosen at composition time. While sharing, the button stops
                // and turns dangerRed; otherwise it starts. Its text comes from the caller's
                // screenShareLabel rather than from this flag.
                Button(
                    onClick = if (screenShareActive) onStopScreenShare else onStartScreenShare,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (screenShareActive) dangerRed else accentBlueDark,
                    ),
                    shape = RoundedCornerShape(999.dp),
                ) {
                    Text(screenShareLabel)
                }

                // The flag is read again after being flipped, so the check sees the new value.
                // Opening chat closes the member panel, which mirrors the member button above.
                Button(
                    onClick = {
                        showChatPanel.value = !showChatPanel.value
                        if (showChatPanel.value) {
                            showMemberPanel.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accentBlueDark),
                    shape = RoundedCornerShape(999.dp),
                ) {
                    Text(if (showChatPanel.value) "收起聊天" else "会议聊天")
                }
            }
        }
    }
}

// Binds the renderer to the room's screen-share track and mirrors its state into the given holders.
private fun attachRenderer(
    room: Room,
    screenShareSourceKind: MutableState<ScreenShareSourceKind?>,
    screenShareRenderState: MutableState<ScreenShareRenderState>,
    screenShareStatus: MutableState<String>,
    binding: ScreenBindingState,
    renderer: ScreenShareTextureRenderer,
) {
    // Each attach replaces any earlier status callback on this renderer. The guard is checked when
    // a message arrives, not at attach time. A message is forwarded only while the binding has a
    // session and still points to this exact renderer (reference equality), so a renderer that has
    // lost the binding cannot overwrite the shared status.
    renderer.onStatusChanged = { message ->
        if (binding.session != null && binding.renderer === renderer) {
            screenShareStatus.value = message
        }
    }
    // The sourceListener writes the source kind first and then a fresh ScreenShareRenderState.
    // Because MeetingScreenCard reads both holders, every listener call drives the overlays and
    // the waiting-hint check.
    renderer.attachToRoom(
        room = room,
        binding = binding,
        sourceListener = { sourceKind, track, sourceLabel ->
            screenShareSourceKind.value = sourceKind
            screenShareRenderState.value = ScreenShareRenderState(
                track = track,
                sourceLabel = sourceLabel,
            )
        },
    )
}
