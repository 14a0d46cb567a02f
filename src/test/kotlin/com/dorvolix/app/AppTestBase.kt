/*
 * Base for Robolectric UI tests of MainActivity. Each test gets a fresh meeting backend on a free
 * loopback port, and its address reaches the app through a system property. Helpers find Compose
 * nodes by their visible text or seed data through direct API calls as the admin. Extra LiveKit
 * rooms connected by the helpers are released after the test.
 */
package com.dorvolix.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorvolix.backend.MeetingBackend
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs MainActivity against a fresh backend stand-in; the admin is admin / admin123. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val backend = MeetingBackend("admin", "admin123")
    private val otherRooms = mutableListOf<Room>()

    @Before
    fun startBackend() {
        // This runs after the compose rule has launched the activity, so the address only reaches
        // code that reads the property afterwards.
        System.setProperty("dorvolix.apiBaseUrl", backend.start())
    }

    @After
    fun stopBackend() {
        otherRooms.forEach { it.release() }
        rule.activityRule.scenario.close()
        backend.stop()
    }

    fun waitFor(text: String, substring: Boolean = false) {
        // Polls for up to 10 seconds for at least one node whose text equals the given one, or
        // contains it when substring is true; waitForNo waits for none.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitForNo(text: String, substring: Boolean = false) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }
    }

    fun click(text: String) {
        // onNode requires exactly one match. Excluding dialog descendants keeps a label that an
        // open dialog repeats, such as the login or join button, from making the match ambiguous.
        rule.onNode(hasText(text) and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
    }

    fun clickInDialog(text: String) {
        rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    }

    fun type(label: String, value: String) {
        // The field is found by its label text; performTextInput appends to whatever the field
        // already holds.
        rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)
    }

    /** Creates a meeting on the backend as the admin, as the quick meeting does. */
    fun createRoom(roomName: String) {
        NetworkClient.createRoom(NetworkClient.login("admin", "admin123").token, roomName)
    }

    fun logIn(account: String, password: String) {
        click("登录")
        type("账号", account)
        type("密码", password)
        clickInDialog("登录")
    }

    fun createUser(username: String, password: String, role: String = "user") {
        // Each call logs in again for a new token, independent of the session shown on screen.
        val token = NetworkClient.login("admin", "admin123").token
        NetworkClient.createUser(token, username, password, username, role)
    }

    /** A second participant of [roomName], joined with a backend join token. */
    fun otherParticipant(roomName: String, name: String): Room {
        val join = NetworkClient.requestJoinToken(roomName, name)
        val room = LiveKit.create(rule.activity)
        // Blocks the test thread until connect returns; the room is kept so it can be released
        // after the test.
        runBlocking { room.connect(join.url, join.token) }
        otherRooms += room
        return room
    }

    /** Joins [roomName] (made on the backend first) through the start screen's join dialog. */
    fun joinAsGuest(roomName: String, nickname: String) {
        createRoom(roomName)
        click("加入会议")
        type("会议号", roomName)
        type("昵称", nickname)
        clickInDialog("加入会议")
        waitFor("会议号：$roomName")
    }
}
