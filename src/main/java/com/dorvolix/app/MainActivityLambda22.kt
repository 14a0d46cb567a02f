/*
 * Wraps ten captured values as a no-argument callback that runs mainActivityAction22 with them.
 * One of those values is a coroutine scope.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are numbered by position. There is no state5 because the scope takes that slot in the
 * argument list of mainActivityAction22.
 */
internal class MainActivityLambda22(
    private val state0: MutableState<com.dorvolix.app.SubscribeMeetingRequest?>,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<String?>,
    private val scope: CoroutineScope,
    private val state6: MutableState<com.dorvolix.app.CreateMeetingForm>,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<Boolean>,
    private val state9: MutableState<String>,
) : Function0<Unit> {
    /**
     * Nothing is computed here. Every call hands over the same state holders, so the action reads
     * and writes live Compose state rather than copies of values.
     */
    override fun invoke() = mainActivityAction22(
            state0,
            state1,
            state2,
            state3,
            state4,
            scope,
            state6,
            state7,
            state8,
            state9,
        )
}
