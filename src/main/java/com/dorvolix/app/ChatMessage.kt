/*
 * One chat line: sender, text, timestamp, and whether this device sent it.
 */
package com.dorvolix.app

data class ChatMessage(
    val sender: String,
    val text: String,
    val timestampMillis: Long,
    val isLocal: Boolean,
)
