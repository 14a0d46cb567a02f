// Stand-in for the LiveKit Android SDK's tracks (see io.livekit.android.LiveKit).
package io.livekit.android.room.track

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class Track {
    enum class Source {
        MICROPHONE,
        SCREEN_SHARE,
    }
}

/** Each renderer added gets the track's current frame. */
class VideoTrack : Track() {
    private val sinks = mutableListOf<VideoSink>()

    /**
     * The SDK's tracks pass on frames as capture yields them; here each renderer gets one frame at
     * once and no more.
     */
    fun addRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks += renderer }
        renderer.onFrame(VideoFrame(System.nanoTime()))
    }

    fun removeRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks -= renderer }
    }
}

open class TrackPublication(val sid: String, val name: String, val source: Track.Source, val track: Track?) {
    var muted: Boolean = false
        internal set
}

enum class CameraPosition {
    FRONT,
    BACK,
}

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

enum class ScreenSharePresets(val capture: VideoCaptureParameter, val encoding: VideoEncoding) {
    H720_FPS15(VideoCaptureParameter(1280, 720, 15), VideoEncoding(1_500_000, 15)),
}

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)
