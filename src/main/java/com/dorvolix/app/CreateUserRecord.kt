/*
 * Creates an account on the backend with the caller's session token, passing username, password
 * and role unchanged; errors from NetworkClient reach the caller uncaught.
 */
package com.dorvolix.app

suspend fun createUserRecord(session: AuthSession, username: String, password: String, displayName: String, role: String): UserRecord {
    // A blank display name, such as "  ", is sent as the username.
    return NetworkClient.createUser(
        authToken = session.token,
        username = username,
        password = password,
        displayName = displayName.ifBlank { username },
        role = role
    )
}
