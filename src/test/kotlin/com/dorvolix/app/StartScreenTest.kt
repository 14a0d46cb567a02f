/*
 * UI tests of the logged-out start screen: its status, both dialogs, guest joining, and how the
 * join dialog treats a blank nickname and a blank room number.
 */
package com.dorvolix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartScreenTest : AppTestBase() {
    @Test
    fun startScreenShowsStatusAndBothActions() {
        rule.onNodeWithText("未登录，可直接加入会议，登录后可使用快速会议").assertIsDisplayed()
        click("登录")
        rule.onNodeWithText("密码").assertIsDisplayed()
        clickInDialog("取消")
        click("加入会议")
        rule.onNodeWithText("会议号").assertIsDisplayed()
    }

    @Test
    fun guestJoinsThroughTheDialog() {
        joinAsGuest("8001", "小王")
        rule.onNodeWithText("小王").assertIsDisplayed()
    }

    @Test
    fun guestWithBlankNicknameIsVisitor() {
        createRoom("8002")
        click("加入会议")
        type("会议号", "8002")
        clickInDialog("加入会议")
        waitFor("会议号：8002")
        // A blank nickname shows in the meeting as the default guest name.
        rule.onNodeWithText("访客").assertIsDisplayed()
    }

    @Test
    fun blankRoomNumberIsRejected() {
        click("加入会议")
        type("昵称", "小王")
        clickInDialog("加入会议")
        // A blank room number gets the enter-room-number prompt instead of a meeting.
        waitFor("请先输入会议号")
    }
}
