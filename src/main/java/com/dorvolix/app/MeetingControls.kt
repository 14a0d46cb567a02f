/*
 * Renders the meeting control bar: three equal-width buttons for microphone, screen share and
 * chat, then a share label and a status line. Mic and share state arrive as plain values, and
 * changes leave only through callbacks, so the caller owns that state and must recompose with new
 * values. The chat and member panel flags are shared MutableState objects that this code flips
 * directly. All button colors are passed in by the caller.
 */
package com.dorvolix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MeetingControls(
    micEnabled: Boolean,
    screenShareActive: Boolean,
    screenShareLabel: String,
    chatPanelState: MutableState<Boolean>,
    memberPanelState: MutableState<Boolean>,
    onToggleMic: () -> Unit,
    onStartScreenShare: () -> Unit,
    onStopScreenShare: () -> Unit,
    accentBlue: Color,
    accentBlueDark: Color,
    mutedButton: Color,
    dangerRed: Color,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label and color show what a tap will do: with the mic on it reads "静音" in
            // mutedButton; with it off, "开麦" in accentBlue.
            MeetingActionButton(
                text = if (micEnabled) "静音" else "开麦",
                containerColor = if (micEnabled) mutedButton else accentBlue,
                modifier = Modifier.weight(1f),
                onClick = onToggleMic,
            )
            // One button drives both start and stop by branching on screenShareActive from the
            // latest composition, so the caller must update that flag after each callback or the
            // same action repeats.
            MeetingActionButton(
                text = if (screenShareActive) "停止共享" else "屏幕共享",
                containerColor = if (screenShareActive) dangerRed else accentBlue,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (screenShareActive) {
                        onStopScreenShare()
                    } else {
                        onStartScreenShare()
                    }
                },
            )
            // Closing chat leaves the member panel as it is; only opening chat changes it.
            MeetingActionButton(
                text = if (chatPanelState.value) "收起聊天" else "聊天",
                containerColor = accentBlueDark,
                modifier = Modifier.weight(1f),
                onClick = {
                    chatPanelState.value = !chatPanelState.value
                    // Opening the chat panel closes the member panel
                    if (chatPanelState.value) {
                        memberPanelState.value = false
                    }
                },
            )
        }
        // Long labels are cut at two lines with an ellipsis, so the bar's height stays bounded.
        Text(
            text = screenShareLabel,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Both flags are shown as 开 or 关; for example, mic on and share off gives 麦克风=开，共享=关.
        Text(
            text = "状态：麦克风=${if (micEnabled) "开" else "关"}，共享=${if (screenShareActive) "开" else "关"}",
            color = Color(0xFF9EC4FF),
            fontSize = 13.sp,
        )
    }
}
