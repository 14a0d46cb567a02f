/*
 * Draws the logged-out start screen and the two dialogs it opens, login and join meeting. All
 * three only show what they are given and report taps through callbacks. The dialogs keep the
 * typed text in remembered local state and hand it over only when the confirm button is pressed.
 * Nothing here validates input, so blank or untrimmed values reach the callbacks as typed.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The start screen while nobody is logged in: the status comes from the caller, both actions too.
 */
@Composable
fun LoginScreen(
    status: String,
    onLogin: () -> Unit,
    onJoin: () -> Unit,
) {
    // A full-screen column on a three-colour diagonal gradient, with its children centred
    // vertically but aligned to the start edge.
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
        Text(text = status, color = Color(0xFFD5E4FF), fontSize = 16.sp)
        Spacer(modifier = Modifier.height(24.dp))
        // The buttons sit 12 dp apart; only the login button gets its own shape and colours, and
        // the join button keeps the Material defaults.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = onLogin,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF32A16A), contentColor = Color.White),
            ) {
                Text("登录")
            }
            Button(onClick = onJoin) {
                Text("加入会议")
            }
        }
    }
}

/**
 * Asks for account and password. The caller's error text appears under the fields only when it is
 * not blank, so the caller hides it by passing an empty string.
 */
@Composable
fun LoginDialog(
    error: String,
    onDismiss: () -> Unit,
    onLogin: (String, String) -> Unit,
) {
    // Because they are held in remember, the typed values survive recomposition while the dialog
    // stays shown, but they start empty each time the dialog enters composition again.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onLogin(account, password) }) { Text("登录") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("登录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = account,
                    onValueChange = { account = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                if (error.isNotBlank()) {
                    Text(error, color = Color(0xFFD64545), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        },
    )
}

/**
 * Asks for room number and nickname, pre-filled from the caller. Like the login dialog, it passes
 * both strings unchanged to onJoin and leaves closing to the caller.
 */
@Composable
fun JoinMeetingDialog(
    initialRoomNumber: String,
    initialNickname: String,
    onDismiss: () -> Unit,
    onJoin: (String, String) -> Unit,
) {
    // The initial values are read only when the dialog first enters composition; later changes to
    // the parameters do not overwrite what the user has typed.
    var roomNumber by remember { mutableStateOf(initialRoomNumber) }
    var nickname by remember { mutableStateOf(initialNickname) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onJoin(roomNumber, nickname) }) { Text("加入会议") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("加入会议") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = roomNumber,
                    onValueChange = { roomNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("会议号") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = nickname,
                    onValueChange = { nickname = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("昵称") },
                    singleLine = true,
                )
            }
        },
    )
}
