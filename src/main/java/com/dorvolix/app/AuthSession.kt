/*
 * Holds a logged-in user's token, username, display name and role.
 */
package com.dorvolix.app

data class AuthSession(
    val token: String,
    val username: String,
    val displayName: String,
    val role: String,
)
