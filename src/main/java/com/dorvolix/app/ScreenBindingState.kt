/*
 * Mutable holder pairing a renderer with its bound video track and publication sid.
 */
package com.dorvolix.app

import io.livekit.android.room.track.VideoTrack

internal class ScreenBindingState {
    var renderer: ScreenShareTextureRenderer? = null
    var boundTrack: VideoTrack? = null
    var boundPublicationSid: String? = null
}
