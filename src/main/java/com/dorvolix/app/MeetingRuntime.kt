/*
 * Process-wide holder that publishes the current floating-meeting snapshot as a StateFlow and
 * keeps three optional action callbacks. Callers push state with update and reset everything with
 * clear.
 */
package com.dorvolix.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MeetingRuntime {
    private val _snapshot = MutableStateFlow(FloatingMeetingSnapshot())

    val snapshot: StateFlow<FloatingMeetingSnapshot> = _snapshot.asStateFlow()

    @Volatile
    var onStopScreenShare: (() -> Unit)? = null

    @Volatile
    var onLeaveMeeting: (() -> Unit)? = null

    @Volatile
    var onDisableOverlay: (() -> Unit)? = null

    /**
     * Each call replaces all three callbacks, so an omitted one becomes null rather than keeping
     * its earlier value.
     */
    fun update(
        snapshot: FloatingMeetingSnapshot,
        onStopScreenShare: (() -> Unit)? = null,
        onLeaveMeeting: (() -> Unit)? = null,
        onDisableOverlay: (() -> Unit)? = null
    ) {
        _snapshot.value = snapshot
        this.onStopScreenShare = onStopScreenShare
        this.onLeaveMeeting = onLeaveMeeting
        this.onDisableOverlay = onDisableOverlay
    }

    fun clear() {
        _snapshot.value = FloatingMeetingSnapshot()
        onStopScreenShare = null
        onLeaveMeeting = null
        onDisableOverlay = null
    }
}
