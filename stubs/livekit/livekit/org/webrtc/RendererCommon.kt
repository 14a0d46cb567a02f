// Stand-in for the WebRTC types of the LiveKit Android SDK (see io.livekit.android.LiveKit).
package livekit.org.webrtc

class RendererCommon {
    enum class ScalingType {
        SCALE_ASPECT_FIT,
    }
}

/**
 * Unlike WebRTC's VideoFrame, this holds no pixel buffer or rotation.
 */
class VideoFrame(val timestampNs: Long)

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
