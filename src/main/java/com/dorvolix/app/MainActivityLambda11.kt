/*
 * Packages a coroutine scope and seven Compose states as a no-argument callback, so that a UI
 * event can run mainActivityAction11 with them.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityLambda11(
    private val scope: CoroutineScope,
    private val state1: MutableState<com.dorvolix.app.MeetingReservation?>,
    private val state2: MutableState<List<com.dorvolix.app.ChatMessage>>,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<Boolean>,
    private val state5: MutableState<androidx.compose.ui.unit.IntOffset>,
    private val state6: MutableState<Int?>,
    private val state7: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Each call passes the same captured scope and state holders in constructor order, so writes
     * made through them are seen by any Compose code reading those states.
     */
    override fun invoke() = mainActivityAction11(
            scope,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            state7,
        )
}
