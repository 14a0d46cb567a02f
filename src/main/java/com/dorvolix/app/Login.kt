/*
 * Logs in through NetworkClient and writes the result into the screen's Compose states. Success
 * stores the session, copies the display name into the nickname, closes the login dialog and
 * clears the admin and error texts, then refreshes or empties the user list. Failure touches only
 * the dialog error and the status, so an open dialog stays open.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun login(loginDialogError: MutableState<String>, joinStatus: MutableState<String>, account: String, normalizedPassword: String, authSession: MutableState<AuthSession?>, nick: MutableState<String>, showLoginDialog: MutableState<Boolean>, showAdminPanel: MutableState<Boolean>, adminStatusText: MutableState<String>, createUserDialogError: MutableState<String>, adminUsers: MutableState<List<UserRecord>>) {
    // The previous error is cleared before the request, so a retry does not show the old failure
    // while it waits.
    loginDialogError.value = ""
    joinStatus.value = "正在登录..."
    try {
        // The network call runs on the IO dispatcher; the state writes below run back on the
        // caller's context.
        val session = withContext(Dispatchers.IO) {
            NetworkClient.login(account, normalizedPassword)
        }
        authSession.value = session
        nick.value = session.displayName
        showLoginDialog.value = false
        showAdminPanel.value = false
        adminStatusText.value = ""
        createUserDialogError.value = ""
        joinStatus.value = "登录成功：${session.displayName}"
        loginDialogError.value = ""
        // Any role other than exactly "user" loads the admin user list; plain users get it cleared
        // so an earlier admin's list is not kept.
        if (session.role != "user") {
            refreshAdminUsers(authSession, adminUsers, adminStatusText)
        } else {
            adminUsers.value = emptyList()
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so that a cancelled scope stops here and is never shown as a
        // failed login.
        if (e is CancellationException) throw e
        // The exception's own message is shown when it has one; only an exception without a
        // message gets the fixed wrong-credentials text.
        loginDialogError.value = e.message ?: "账号或密码错误"
        joinStatus.value = "登录失败"
    }
}
