/*
 * Adapts a one-argument Boolean callback into a call to mainActivityAction26, along with a
 * captured scope and five Boolean states.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityLambda26(
    private val scope: CoroutineScope,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<Boolean>,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<Boolean>,
    private val state5: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    /**
     * The incoming Boolean is passed last, after the scope and the states.
     */
    override fun invoke(p1: Boolean) = mainActivityAction26(scope, state1, state2, state3, state4, state5, p1)
}
