/*
 * Robolectric UI tests of a running meeting: microphone permission and mute, screen-share consent
 * and its notification, remote screen share, chat, the members panel, the floating-window button
 * and leaving. Each test joins a new room number. Where a second side is needed, it connects
 * another LiveKit room through otherParticipant and checks what that room sees.
 */
package com.dorvolix.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeetingTest : AppTestBase() {
    private fun grantMicrophone() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Taps the preview's share button and answers the system's capture consent with [resultCode]. */
    private fun answerShareConsent(resultCode: Int, data: Intent?) {
        // Index 0 is used because more than one clickable node carries this label; the cancel test
        // counts two.
        rule.onAllNodes(hasText("开始共享") and hasClickAction())[0].performClick()
        // The tap must have started an activity for result; receiveResult then answers it with the
        // given code and data, as the consent screen would.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        assertNotNull(consent)
        shadowOf(rule.activity).receiveResult(consent.intent, resultCode, data)
    }

    private fun notificationManager() = rule.activity.getSystemService(NotificationManager::class.java)!!

    @Test
    fun microphoneIsOnAtJoinAndToggles() {
        // Permission is granted before joining, so the microphone is on at once and the button
        // toggles between its mute and enable labels.
        grantMicrophone()
        joinAsGuest("7001", "小王")
        waitFor("静音")
        click("静音")
        waitFor("开启麦克风")
        click("开启麦克风")
        waitFor("静音")
    }

    @Test
    fun microphoneIsAskedForWithoutPermissionAndOnWhenGranted() {
        joinAsGuest("7002", "小王")
        // Without permission, the join requests exactly RECORD_AUDIO. The microphone stays off
        // until the callback, invoked directly here with the recorded request code, reports the
        // permission granted.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        rule.onNodeWithText("开启麦克风").assertIsDisplayed()
        grantMicrophone()
        rule.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        waitFor("静音")
    }

    @Test
    fun screenShareStartsWithConsentAndStops() {
        joinAsGuest("7003", "小王")
        val other = otherParticipant("7003", "小李")
        answerShareConsent(Activity.RESULT_OK, Intent())
        waitFor("停止共享")
        // Waits for a notification with id 2345, then checks its channel and that the other
        // participant sees a screen-share track named screen.
        rule.waitUntil(10_000) { notificationManager().activeNotifications.any { it.id == 2345 } }
        val notification = notificationManager().activeNotifications.first { it.id == 2345 }.notification
        assertEquals("livekit_screen_capture", notification.channelId)
        val sharer = other.remoteParticipants.values.single()
        assertEquals("screen", sharer.getTrackPublication(Track.Source.SCREEN_SHARE)?.name)

        click("停止共享")
        waitForNo("停止共享")
        assertNull(sharer.getTrackPublication(Track.Source.SCREEN_SHARE))
        assertTrue(notificationManager().activeNotifications.none { it.id == 2345 })
    }

    @Test
    fun screenShareConsentCancelledSharesNothing() {
        joinAsGuest("7004", "小王")
        val other = otherParticipant("7004", "小李")
        answerShareConsent(Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        // With the consent cancelled and no data, both share buttons remain and the other side
        // sees no screen-share publication.
        rule.onAllNodes(hasText("开始共享") and hasClickAction()).assertCountEquals(2)
        assertNull(other.remoteParticipants.values.single().getTrackPublication(Track.Source.SCREEN_SHARE))
    }

    @Test
    fun remoteScreenShareShowsInThePreview() {
        joinAsGuest("7005", "小王")
        val other = otherParticipant("7005", "小李")
        runBlocking { other.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(Intent())) }
        // The status first matches on the sharer's name alone, then as the full text with its
        // suffix; unpublishing brings back the placeholder and removes the status.
        waitFor("已接到远端屏幕共享：小李", substring = true)
        waitFor("已接到远端屏幕共享：小李（已出图）")
        runBlocking { other.localParticipant.setScreenShareEnabled(false) }
        waitFor("屏幕预览区域")
        waitForNo("已接到远端屏幕共享", substring = true)
    }

    @Test
    fun chatIsSentAndReceived() {
        joinAsGuest("7006", "小王")
        val other = otherParticipant("7006", "小李")
        // A thread-safe list is used because the collector appends on an IO thread while the test
        // thread reads it.
        val received = CopyOnWriteArrayList<RoomEvent.DataReceived>()
        val collecting = CoroutineScope(Dispatchers.IO)
        // UNDISPATCHED runs the collector up to its first suspension straight away, so it is
        // subscribed before anything is sent.
        collecting.launch(start = CoroutineStart.UNDISPATCHED) {
            other.events.events.collect { if (it is RoomEvent.DataReceived) received += it }
        }
        click("文字聊天")
        click("发送")
        rule.onNodeWithText("还没有聊天消息").assertIsDisplayed()

        rule.onNode(hasSetTextAction()).performTextInput("大家好")
        click("发送")
        waitFor("大家好")
        rule.waitUntil(10_000) { received.isNotEmpty() }
        collecting.cancel()
        // The message arrives as JSON with text and sender fields, the sender being the nickname,
        // on the dorvolix_chat topic.
        val sent = JSONObject(received.single().data.decodeToString())
        assertEquals("大家好", sent.getString("text"))
        assertEquals("小王", sent.getString("sender"))
        assertEquals("dorvolix_chat", received.single().topic)

        val reply = JSONObject().put("type", "chat_message").put("sender", "小李").put("text", "你好")
            .put("timestamp", System.currentTimeMillis())
        val otherTopic = JSONObject(reply.toString()).put("text", "别的频道")
        runBlocking {
            // The other-topic message goes out first, so it has been published by the time the
            // reply shows, and waitForNo then checks that it never appears.
            other.localParticipant.publishData(otherTopic.toString().toByteArray(), topic = "other")
            other.localParticipant.publishData(reply.toString().toByteArray(), topic = "dorvolix_chat")
        }
        waitFor("你好")
        waitFor("小李 · ", substring = true)
        waitForNo("别的频道")
    }

    @Test
    fun membersPanelFollowsJoinsAndLeaves() {
        joinAsGuest("7007", "小王")
        // The members count follows the other room connecting and disconnecting, going from 1 to 2
        // and back.
        waitFor("成员 1")
        val other = otherParticipant("7007", "小李")
        waitFor("成员 2")
        click("成员 2")
        waitFor("我：小王")
        waitFor("对方：小李")
        other.disconnect()
        waitFor("成员 1")
        waitForNo("对方：小李")
    }

    @Test
    fun floatingWindowStaysOff() {
        joinAsGuest("7008", "小王")
        // The button leaves the floating window off here: its label stays, and the shared
        // MeetingRuntime snapshot keeps overlayEnabled false while the meeting and room number are
        // set.
        click("开启浮窗")
        rule.waitForIdle()
        rule.onNodeWithText("开启浮窗").assertIsDisplayed()
        val snapshot = MeetingRuntime.snapshot.value
        assertTrue(snapshot.meetingActive)
        assertFalse(snapshot.overlayEnabled)
        assertEquals("7008", snapshot.roomNumber)
    }

    @Test
    fun leavingReturnsHomeAndTheOthersSeeItGone() {
        logIn("admin", "admin123")
        waitFor("登录成功：admin")
        createRoom("7009")
        type("会议号", "7009")
        click("加入会议")
        waitFor("会议号：7009")
        val other = otherParticipant("7009", "小李")
        // Before leaving, the other room sees exactly one remote participant; afterwards it sees
        // none, and the snapshot no longer marks a meeting as active.
        assertEquals(1, other.remoteParticipants.size)
        click("离开会议")
        waitFor("已退出会议")
        rule.waitForIdle()
        rule.onNodeWithText("已退出会议").assertIsDisplayed()
        rule.onNodeWithText("注册/管理用户").assertIsDisplayed()
        assertTrue(other.remoteParticipants.isEmpty())
        assertEquals(false, MeetingRuntime.snapshot.value.meetingActive)
    }
}
