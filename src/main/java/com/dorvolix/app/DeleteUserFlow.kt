/*
 * Deletes a user by username on the server with the current session token, then reloads the admin
 * list, reporting progress, success or failure through the admin status text.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteUserFlow(
    user: UserRecord,
    authSession: MutableState<AuthSession?>,
    adminStatusText: MutableState<String>,
    adminUsers: MutableState<List<UserRecord>>,
) {
    // With no signed-in session it returns at once and leaves the status text unchanged.
    val session = authSession.value ?: return
    adminStatusText.value = "正在删除用户..."
    runCatching {
        withContext(Dispatchers.IO) {
            NetworkClient.deleteUser(session.token, user.username)
        }
        adminStatusText.value = "已删除用户：${user.displayName}"
        refreshAdminUsers(authSession, adminUsers, adminStatusText)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        adminStatusText.value = "删除失败：${error.message ?: error}"
    }
}
