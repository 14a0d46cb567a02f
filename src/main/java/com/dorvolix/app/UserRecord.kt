/*
 * Immutable user record in which only the creation time may be absent.
 */
package com.dorvolix.app

data class UserRecord(
    val username: String,
    val displayName: String,
    val role: String,
    val createdAt: String? = null
)
