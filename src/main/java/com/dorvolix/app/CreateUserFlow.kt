/*
 * Creates a user on the server through NetworkClient, then closes the create dialog and reloads
 * the admin user list. On any error the dialog stays open, and the message is written both to the
 * dialog error and to the admin status text.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createUserFlow(
    username: String,
    createUserDialogError: MutableState<String>,
    adminStatusText: MutableState<String>,
    session: AuthSession,
    password: String,
    displayName: String,
    role: String,
    showCreateUserDialog: MutableState<Boolean>,
    authSession: MutableState<AuthSession?>,
    adminUsers: MutableState<List<UserRecord>>,
) {
    // Clears an error left from an earlier attempt so it does not stay visible during this one.
    createUserDialogError.value = ""
    adminStatusText.value = "正在创建用户..."
    runCatching {
        // The network call runs on the IO dispatcher, and the state writes after it resume on the
        // caller's context.
        withContext(Dispatchers.IO) {
            NetworkClient.createUser(session.token, username, password, displayName, role)
        }
        showCreateUserDialog.value = false
        adminStatusText.value = "用户创建成功：$username"
        // An exception thrown while refreshing also lands in onFailure below, even though the user
        // was already created.
        refreshAdminUsers(authSession, adminUsers, adminStatusText)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        createUserDialogError.value = error.message ?: "创建失败"
        adminStatusText.value = "创建失败：${error.message ?: error}"
    }
}
