// Stand-in for the LiveKit Android SDK's video view (see io.livekit.android.LiveKit): it draws nothing and
// reports its first frame.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    private var firstFrameRendered = false
    private var hardwareScaler = false
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT

    fun setEnableHardwareScaler(enabled: Boolean) {
        hardwareScaler = enabled
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun clearImage() {
        firstFrameRendered = false
    }

    fun release() {
        firstFrameRendered = false
    }

    /**
     * Nothing is drawn here, unlike the SDK's renderer, which shows every frame it receives.
     */
    override fun onFrame(frame: VideoFrame) {
        if (!firstFrameRendered) {
            firstFrameRendered = true
            onFirstFrameRendered()
        }
    }

    open fun onFirstFrameRendered() = Unit
}
