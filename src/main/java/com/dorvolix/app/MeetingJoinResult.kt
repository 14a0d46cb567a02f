/*
 * Plain holder for what the join-token call returns to callers.
 */
package com.dorvolix.app

data class MeetingJoinResult(
    val url: String,
    val token: String,
    val roomName: String,
    val identity: String
)
