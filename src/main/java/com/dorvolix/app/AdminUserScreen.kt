/*
 * Renders the user administration UI in Compose: an admin screen with the current account, a
 * status line, refresh and create actions, and a card per user, plus a separate dialog for
 * creating a user. All data and actions come from the caller as values and callbacks. The only
 * state kept here is which user awaits delete confirmation, and the create dialog's form fields.
 * Each row's delete button depends on two checks: the caller's permission flag and a fixed rule
 * comparing the logged-in role with the target's role. Role strings are turned into Chinese labels
 * by one shared helper.
 */
package com.dorvolix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Displays the users it is given and loads nothing itself. Refresh, create and delete only call
 * back to the caller, so the list and status text change only when the caller passes new values.
 */
@Composable
fun AdminUserScreen(
    currentUser: AuthSession?,
    users: List<UserRecord>,
    statusText: String,
    canCreateUsers: Boolean,
    canDeleteUsers: Boolean,
    canManageUsers: Boolean,
    onBackToMeetings: () -> Unit,
    onRefresh: () -> Unit,
    onOpenCreateUser: () -> Unit,
    onDeleteUser: (UserRecord) -> Unit,
) {
    val scrollState = rememberScrollState()
    // Null means no confirmation dialog is open. A row's delete click sets it, and confirm, cancel
    // or dismiss clears it. Because it uses remember rather than rememberSaveable, an open
    // confirmation is lost if the screen leaves composition.
    var pendingDeleteUser by remember { mutableStateOf<UserRecord?>(null) }

    // Padding comes before verticalScroll, so the 20dp inset stays fixed while the content scrolls
    // inside it. The background is applied first, so it also fills the padded area.
    Column(
        modifier = Modifier
            .background(Color(0xFF08101F))
            .padding(20.dp)
            .verticalScroll(scrollState),
    ) {
        Text(
            text = "用户管理",
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "超级管理员可创建和删除用户，子管理员可创建用户并删除普通用户",
            color = Color(0xFFD5E4FF),
            fontSize = 14.sp,
        )

        Spacer(Modifier.height(18.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101A31)),
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("当前账号", color = Color(0xFF9EC4FF), fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // The name falls back from displayName to username to "-". roleLabel(null) yields
                // the regular-user label, so with no session this shows "-  普通用户".
                Text(
                    text = "${currentUser?.displayName ?: currentUser?.username ?: "-"}  ${roleLabel(currentUser?.role)}",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = onBackToMeetings,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4E7DFF), contentColor = Color.White),
                ) { Text("返回应用") }
                Spacer(Modifier.height(12.dp))
                // A blank status is replaced by a single space, so the Text keeps one line of
                // height and the buttons below don't shift when a status appears or clears.
                Text(
                    text = statusText.ifBlank { " " },
                    color = Color(0xFFC6D7F2),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onRefresh,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF24314A), contentColor = Color.White),
                    ) { Text("刷新列表") }
                    // Refresh is always offered; the create button appears only when the caller
                    // grants canCreateUsers.
                    if (canCreateUsers) {
                        Button(
                            onClick = onOpenCreateUser,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF32A16A), contentColor = Color.White),
                        ) { Text("创建用户") }
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.10f)),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("用户列表", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))

                // An empty list shows a placeholder line instead of rows.
                if (users.isEmpty()) {
                    Text("当前没有用户", color = Color(0xFFD5E4FF), fontSize = 14.sp)
                } else {
                    // Each row's click lambda captures its own record, so the dialog later acts on
                    // exactly the row that was tapped. A spacer follows every row, including the
                    // last.
                    users.forEach { record ->
                        UserRow(
                            currentUsername = currentUser?.username,
                            currentUserRole = currentUser?.role,
                            record = record,
                            canDeleteUsers = canDeleteUsers,
                            onDeleteClick = { pendingDeleteUser = record },
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }

    if (pendingDeleteUser != null) {
        // Drawn outside the scrolling Column, so it overlays the screen. Confirm passes the
        // pending record to onDeleteUser before clearing the state; removing the user from the
        // list is left to the caller.
        AlertDialog(
            onDismissRequest = { pendingDeleteUser = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeleteUser?.let(onDeleteUser)
                        pendingDeleteUser = null
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteUser = null }) { Text("取消") }
            },
            title = { Text("删除用户") },
            text = {
                val target = pendingDeleteUser
                Text("确定删除 ${target?.displayName ?: target?.username ?: "这个用户"} 吗？", color = Color(0xFF3E4B63))
            },
        )
    }
}

/**
 * Shows one user's name, handle, role and creation time. Below that it adds either a
 * current-account tag or a delete button, never both.
 */
@Composable
private fun UserRow(
    currentUsername: String?,
    currentUserRole: String?,
    record: UserRecord,
    canDeleteUsers: Boolean,
    onDeleteClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF121D35)),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    Text(record.displayName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text("@${record.username}", color = Color(0xFF9EC4FF), fontSize = 13.sp)
                }
                Text(roleLabel(record.role), color = Color(0xFF4E7DFF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(10.dp))
            // A null createdAt is shown as "未知", and any other value is printed as it is.
            Text("创建时间：${record.createdAt ?: "未知"}", color = Color(0xFFC6D7F2), fontSize = 12.sp)

            // The branches are checked in order, so the row matching the logged-in username always
            // gets the tag and never a delete button. If currentUsername is null, no row matches
            // it. If neither branch applies, the card ends after the creation time.
            when {
                record.username == currentUsername -> {
                    Spacer(Modifier.height(10.dp))
                    Text("当前登录账号", color = Color(0xFF32A16A), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // The caller's flag and the role rule must both allow deletion. For example, a
                // manager viewing another manager's row gets false from canDeleteTarget, so no
                // button is shown even with canDeleteUsers true.
                canDeleteUsers && canDeleteTarget(currentUserRole, record.role) -> {
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = onDeleteClick,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD64545), contentColor = Color.White),
                    ) { Text("删除用户") }
                }
            }
        }
    }
}

/**
 * Uses exact, case-sensitive string matches. For "admin", any target that isn't "admin" qualifies,
 * including a null role. For "manager", only a target role of exactly "user" qualifies. Any other
 * current role, or null, can delete no one.
 */
private fun canDeleteTarget(currentUserRole: String?, targetRole: String?): Boolean {
    return when (currentUserRole) {
        "admin" -> targetRole != "admin"
        "manager" -> targetRole == "user"
        else -> false
    }
}

/**
 * Collects username, display name, password and role, and passes them to onConfirm in that order.
 * The dialog never closes itself: whether it stays open and what error it shows are up to the
 * caller, through onDismiss and errorText.
 */
@Composable
fun CreateUserDialog(
    errorText: String,
    allowRoleSelection: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, String) -> Unit,
) {
    // The form fields are held with remember, so they start fresh each time the dialog enters
    // composition. The display name may be submitted empty.
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Defaults to "user". When role selection is hidden, this value is submitted unchanged.
    var role by remember { mutableStateOf("user") }

    // Confirm is enabled only when the trimmed username is non-blank and the raw password has at
    // least 6 characters. The username and display name are trimmed before the callback, but the
    // password is not, so "  ab  " is sent as "ab" while spaces in a password count toward its
    // length.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(username.trim(), displayName.trim(), password, role) },
                enabled = username.trim().isNotBlank() && password.length >= 6,
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("创建用户") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // This sentence is shown whether or not role selection is allowed.
                Text("超级管理员可以创建普通用户和子管理员。", color = Color(0xFF3E4B63), fontSize = 14.sp)
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("显示名称（可选）") },
                    singleLine = true,
                )
                // PasswordVisualTransformation only masks what is displayed; the state keeps the
                // typed text as entered.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The button matching the current role is highlighted, and tapping one switches
                // the role string sent on confirm.
                if (allowRoleSelection) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("账号类型", color = Color(0xFF3E4B63), fontSize = 14.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Button(
                                onClick = { role = "user" },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (role == "user") Color(0xFF4E7DFF) else Color(0xFF24314A),
                                    contentColor = Color.White,
                                ),
                            ) { Text("普通用户") }
                            Button(
                                onClick = { role = "manager" },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (role == "manager") Color(0xFF4E7DFF) else Color(0xFF24314A),
                                    contentColor = Color.White,
                                ),
                            ) { Text("子管理员") }
                        }
                    }
                } else {
                    Text("子管理员只能创建普通用户。", color = Color(0xFF3E4B63), fontSize = 14.sp)
                }
                // The caller supplies errorText, and it is shown only when it has non-whitespace
                // content.
                if (errorText.isNotBlank()) {
                    Text(errorText, color = Color(0xFFD64545), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        },
    )
}

/**
 * Anything other than "admin" or "manager", including null or an unknown string, is labelled as a
 * regular user.
 */
private fun roleLabel(role: String?): String = when (role) {
    "admin" -> "超级管理员"
    "manager" -> "子管理员"
    else -> "普通用户"
}
