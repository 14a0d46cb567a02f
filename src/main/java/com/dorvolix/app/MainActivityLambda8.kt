/*
 * Acts as a handler for an ActivityResult and forwards the result to mainActivityAction8 together
 * with a scope, the hosting activity and three states.
 */
package com.dorvolix.app

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MainActivityLambda8(
    private val scope: CoroutineScope,
    private val state1: MutableState<String>,
    private val state2: MutableState<Boolean>,
    private val activity: ComponentActivity,
    private val state4: MutableState<Boolean>,
) : Function1<ActivityResult, Unit> {
    /**
     * The result is passed last. The activity reference stays held for as long as this handler
     * object lives.
     */
    override fun invoke(p1: ActivityResult) = mainActivityAction8(
            scope,
            state1,
            state2,
            activity,
            state4,
            p1,
        )
}
