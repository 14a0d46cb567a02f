/*
 * UI tests of the logged-in home screen: the quick meeting, joining from the home screen's room
 * field, the backend's error for an unknown room, and the user list, which plain users do not get.
 */
package com.dorvolix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTestBase() {
    @Test
    fun quickMeetingCreatesAndJoinsARoom() {
        logIn("admin", "admin123")
        waitFor("登录成功：admin")
        click("快速会议")
        waitFor("会议号：q", substring = true)
        // Reads the node's text and requires the room name to be q followed by exactly six digits.
        val title = rule.onNode(hasText("会议号：q", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        assertTrue(title, Regex("会议号：q\\d{6}").matches(title))
    }

    @Test
    fun joinFromHomeScreen() {
        logIn("admin", "admin123")
        waitFor("登录成功：admin")
        // The room is made through the API first, because an unknown number fails, as the next
        // test shows.
        createRoom("6001")
        // The home screen has its own room field, so no dialog opens and click hits the home
        // screen's join button.
        type("会议号", "6001")
        click("加入会议")
        waitFor("会议号：6001")
        rule.onNodeWithText("admin").assertIsDisplayed()
    }

    @Test
    fun joiningAnUnknownRoomShowsTheBackendsReason() {
        logIn("admin", "admin123")
        waitFor("登录成功：admin")
        type("会议号", "9999")
        click("加入会议")
        waitFor("加入失败：会议不存在：9999")
    }

    @Test
    fun adminListsEveryUserWithItsRole() {
        logIn("admin", "admin123")
        waitFor("登录成功：admin")
        click("注册/管理用户")
        // The backend starts with the admin only, so the count goes from 1 to 3 after the two API
        // creations and a refresh.
        waitFor("已加载 1 个用户")
        createUser("bob", "secret1", role = "manager")
        createUser("carol", "secret1")
        click("刷新列表")
        waitFor("已加载 3 个用户")
        rule.onNodeWithText("@bob").assertIsDisplayed()
        rule.onNodeWithText("@carol").assertIsDisplayed()
        rule.onNodeWithText("admin  超级管理员").assertIsDisplayed()
        rule.onAllNodes(hasText("超级管理员")).assertCountEquals(1)
        rule.onAllNodes(hasText("子管理员")).assertCountEquals(1)
        rule.onAllNodes(hasText("普通用户")).assertCountEquals(1)
        click("返回应用")
        waitFor("快速会议")
    }

    @Test
    fun plainUserHasNoUserManagement() {
        createUser("alice", "secret1")
        logIn("alice", "secret1")
        waitFor("登录成功：alice")
        rule.onAllNodes(hasText("注册/管理用户")).assertCountEquals(0)
    }
}
