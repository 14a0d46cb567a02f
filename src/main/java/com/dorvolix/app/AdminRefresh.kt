/*
 * Suspending wrapper that hands the session, user list and status text states straight to
 * refreshAdminUsers.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState

suspend fun adminRefresh(authSession: MutableState<AuthSession?>, adminUsers: MutableState<List<UserRecord>>, adminStatusText: MutableState<String>) {
    refreshAdminUsers(authSession, adminUsers, adminStatusText)
}
