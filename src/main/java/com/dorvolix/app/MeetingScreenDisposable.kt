/*
 * Tears down meeting screen resources when the owning DisposableEffect leaves composition. It
 * first clears the preview binding and destroys its renderer, then resets the screen-share states
 * through clearScreenShareState. screenShareActive is captured when this object is built, so
 * dispose uses that value, not any later one.
 */
package com.dorvolix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MeetingScreenDisposable(
    private val previewBindingState: ScreenBindingState,
    private val screenShareActive: Boolean,
    private val screenShareRenderState: MutableState<VideoRenderer?>,
    private val screenShareSourceKind: MutableState<ScreenShareSourceKind?>,
    private val screenShareStatus: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        clearBinding(previewBindingState, destroyRenderer = true)
        clearScreenShareState(
            screenShareActive = screenShareActive,
            screenShareRenderState = screenShareRenderState,
            screenShareSourceKind = screenShareSourceKind,
            previewBindingState = previewBindingState,
            screenShareStatus = screenShareStatus,
        )
    }
}
