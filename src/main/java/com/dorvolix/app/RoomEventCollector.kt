/*
 * Collects LiveKit room events and reflects them in shared Compose state. Losing the connection
 * clears the meeting state, and chat data from other participants is added to the chat list.
 * FailedToConnect and Disconnected reset the same six states and set joinStatus. Both leave
 * liveKitRoom null, which makes toggleMicrophone do nothing. Incoming data is filtered by topic
 * and type before it becomes a ChatMessage.
 */
package com.dorvolix.app

import androidx.compose.runtime.MutableState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class RoomEventCollector(
    private val scope: CoroutineScope,
    private val joinStatus: MutableState<String>,
    private val inMeeting: MutableState<Boolean>,
    private val screenShareActive: MutableState<Boolean>,
    private val micEnabled: MutableState<Boolean>,
    private val floatingWindowEnabled: MutableState<Boolean>,
    private val chatMessages: MutableState<List<ChatMessage>>,
    private val liveKitRoom: MutableState<Room?>,
) : FlowCollector<RoomEvent> {

    override suspend fun emit(value: RoomEvent) {
        when (val event = value) {
            is RoomEvent.FailedToConnect -> {
                // The error message is shown when present; otherwise the error object itself is
                // appended.
                joinStatus.value = "连接失败：" + (event.error.message ?: event.error)
                inMeeting.value = false
                screenShareActive.value = false
                micEnabled.value = false
                floatingWindowEnabled.value = false
                chatMessages.value = emptyList()
                // Clearing the room means later readers of liveKitRoom see no room after a failed
                // connect.
                liveKitRoom.value = null
            }

            is RoomEvent.Disconnected -> {
                joinStatus.value = "已断开：" + event.reason
                inMeeting.value = false
                screenShareActive.value = false
                micEnabled.value = false
                floatingWindowEnabled.value = false
                chatMessages.value = emptyList()
                liveKitRoom.value = null
            }

            is RoomEvent.DataReceived -> {
                // Data on other topics is ignored, so other uses of the data channel never reach
                // the chat list.
                if (event.topic != CHAT_DATA_TOPIC) return
                // Payloads that do not parse as a JSON object are dropped instead of throwing out
                // of the collector.
                val payload = runCatching { JSONObject(event.data.decodeToString()) }.getOrNull() ?: return
                // Objects that lack the expected type value are dropped, even if they carry text.
                if (payload.optString("type") != CHAT_DATA_TYPE) return

                val text = payload.optString("text").trim()
                // Text is trimmed first, so whitespace-only messages are dropped as well.
                if (text.isBlank()) return

                // Sender is the participant's name, then its identity, then the name in the payload.
                val sender = event.participant?.name?.takeIf { it.isNotBlank() }
                    ?: event.participant?.identity?.value?.takeIf { it.isNotBlank() }
                    ?: payload.optString("sender").takeIf { it.isNotBlank() }
                    ?: "对方"
                // A missing or non-numeric timestamp falls back to the local time of receipt.
                val timestamp = payload.optLong("timestamp", System.currentTimeMillis())
                // isLocal is false because these messages came from the room, not from this
                // device.
                appendChatMessage(
                    chatMessages,
                    ChatMessage(sender = sender, text = text, timestampMillis = timestamp, isLocal = false),
                )
            }

            else -> {}
        }
    }
}
