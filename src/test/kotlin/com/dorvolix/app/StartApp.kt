/*
 * Starts a fresh backend, sets its address, and prints the address with the whole semantics tree
 * of the screen. The rule has launched MainActivity before this body runs, so the property is set
 * only after the app has started.
 */
package com.dorvolix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.dorvolix.backend.MeetingBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: backend stand-in, app pointed at it, MainActivity under Robolectric, its screen printed. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val address = MeetingBackend("admin", "admin123").start()
        System.setProperty("dorvolix.apiBaseUrl", address)
        println("backend stand-in at $address (admin / admin123)")
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
