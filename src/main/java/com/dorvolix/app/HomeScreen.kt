/*
 * Shows a home screen where the user types a room number and a nickname, then starts a quick
 * meeting or joins an existing one. The screen holds only these two text values and passes every
 * action to the caller's callbacks. Both values are trimmed before they reach onQuickMeeting or
 * onJoinMeeting. A user-management button appears only when canManageUsers is true. statusText is
 * shown as given, so the caller updates feedback by recomposing with a new string.
 */
package com.dorvolix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Does no validation of its own. Deciding whether an empty room number or nickname is acceptable
 * is left entirely to the callbacks.
 */
@Composable
fun HomeScreen(
    statusText: String,
    defaultNickname: String,
    canManageUsers: Boolean,
    onQuickMeeting: (String) -> Unit,
    onJoinMeeting: (String, String) -> Unit,
    onManageUsers: () -> Unit,
) {
    // Remembered without a key, so whatever the user typed survives recompositions and changes to
    // any of the parameters.
    var roomNumber by remember { mutableStateOf("") }
    // Keyed on defaultNickname. If the caller passes a different default, remember drops the
    // user's edits and restarts from the new default. If the same default arrives again, the
    // edited text is kept.
    var nickname by remember(defaultNickname) { mutableStateOf(defaultNickname) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF0B1020),
                        Color(0xFF13213C),
                        Color(0xFF1B355E),
                    ),
                ),
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "云会通",
            color = Color.White,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "你的自建安卓会议软件",
            color = Color(0xFFD5E4FF),
            fontSize = 16.sp,
        )
        Spacer(modifier = Modifier.height(24.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White.copy(alpha = 0.12f),
            ),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = roomNumber,
                    onValueChange = { roomNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("会议号") },
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("昵称") },
                )
                Spacer(modifier = Modifier.height(16.dp))

                // When this is false, the trailing spacer is skipped as well. The gap above the
                // action row is then only the 16 dp spacer, not 16 plus 12.
                if (canManageUsers) {
                    Button(
                        onClick = onManageUsers,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF32A16A),
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("注册/管理用户")
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Passes only the nickname. Whatever is in the room number field is ignored
                    // for a quick meeting.
                    Button(
                        onClick = { onQuickMeeting(nickname.trim()) },
                    ) {
                        Text("快速会议")
                    }
                    Button(
                        onClick = { onJoinMeeting(roomNumber.trim(), nickname.trim()) },
                    ) {
                        Text("加入会议")
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(18.dp))
        // Rendered even when empty, so the surrounding spacers still reserve their height and the
        // layout does not shift as the status changes.
        Text(text = statusText, color = Color.White)
        Spacer(modifier = Modifier.height(28.dp))
        Text(
            text = "会议内功能：音视频、静音、开关摄像头、屏幕共享",
            color = Color(0xFFC6D7F2),
            fontSize = 14.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "提示：快速会议会自动生成会议号；加入会议需要输入已有会议号",
            color = Color(0xFF9EC4FF),
            fontSize = 13.sp,
        )
    }
}
