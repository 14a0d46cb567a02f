/*
 * Meeting state handed to the floating overlay; all defaults together describe no active meeting.
 */
package com.dorvolix.app

data class FloatingMeetingSnapshot(
    val meetingActive: Boolean = false,
    val overlayEnabled: Boolean = false,
    val roomNumber: String = "",
    val nickname: String = "",
    val micEnabled: Boolean = false,
    val screenShareActive: Boolean = false,
)
