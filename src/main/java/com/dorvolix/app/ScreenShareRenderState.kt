/*
 * Pairs a screen-share video track with its publication SID; both may be null.
 */
package com.dorvolix.app

import io.livekit.android.room.track.VideoTrack

internal data class ScreenShareRenderState(
    val track: VideoTrack? = null,
    val publicationSid: String? = null
)
