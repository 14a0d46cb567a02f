// Stand-in for the LiveKit Android SDK's Room (see io.livekit.android.LiveKit). The media server is replaced by
// Room.Server: the rooms of this process that joined the same room name see each other, their tracks and data.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

class Room internal constructor(internal val context: Context) {
    /** Room name -> the rooms connected to it; also the lock of every participant's state. */
    internal object Server {
        val rooms = HashMap<String, MutableList<Room>>()
    }

    private val eventBus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    private var roomName: String? = null

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = eventBus.asSharedFlow()
    }
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(Server) { remotes.toMap() }
    var screenShareTrackCaptureDefaults = LocalVideoTrackOptions(isScreencast = true)
    var screenShareTrackPublishDefaults = VideoTrackPublishDefaults()

    /** Joins the room named in [token] (`video.room`) as its `sub`, shown as its `name`. */
    suspend fun connect(url: String, token: String) {
        // The url is never used here, unlike the LiveKit SDK, which opens its connection to the
        // server at that address; in this stub the room is chosen only from the token's decoded
        // payload.
        val claims = try {
            val parts = token.split(".")
            require(parts.size == 3) { "invalid access token" }
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (error: Exception) {
            eventBus.tryEmit(RoomEvent.FailedToConnect(this, error))
            throw error
        }
        val name = claims.getJSONObject("video").getString("room")
        synchronized(Server) {
            check(roomName == null) { "already connected" }
            localParticipant.sid = Participant.Sid("PA_" + UUID.randomUUID().toString().take(12))
            localParticipant.identity = Participant.Identity(claims.getString("sub"))
            localParticipant.name = claims.optString("name").ifEmpty { null }
            val members = Server.rooms.getOrPut(name) { mutableListOf() }
            for (other in members) {
                remotes[other.localParticipant.identity!!] = other.localParticipant.seenBy()
                val me = localParticipant.seenBy()
                other.remotes[localParticipant.identity!!] = me
                other.eventBus.tryEmit(RoomEvent.ParticipantConnected(other, me))
            }
            members += this
            roomName = name
        }
    }

    /** Leaves the room: the others see this participant and its tracks go. */
    fun disconnect() {
        synchronized(Server) {
            val name = roomName ?: return
            val identity = localParticipant.identity!!
            for (other in peers()) {
                val me = other.remotes.remove(identity) ?: continue
                for (publication in me.publications.values) {
                    other.eventBus.tryEmit(RoomEvent.TrackUnpublished(other, publication, me))
                }
                other.eventBus.tryEmit(RoomEvent.ParticipantDisconnected(other, me))
            }
            Server.rooms[name]?.let { members ->
                members -= this
                if (members.isEmpty()) Server.rooms -= name
            }
            remotes.clear()
            localParticipant.publications.clear()
            roomName = null
        }
        eventBus.tryEmit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    /**
     * This only disconnects, so the same room can connect again, whereas the LiveKit SDK's release
     * also frees the room's resources and leaves the room unusable afterwards.
     */
    fun release() = disconnect()

    /** No EGL context to share in the stand-in: the renderer needs no setup. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = Unit

    internal fun publish(publication: TrackPublication) = synchronized(Server) {
        localParticipant.publications[publication.sid] = publication
        val identity = localParticipant.identity ?: return@synchronized
        for (other in peers()) {
            val me = other.remotes[identity] ?: continue
            val received = publication.receivedCopy()
            me.publications[received.sid] = received
            other.eventBus.tryEmit(RoomEvent.TrackPublished(other, received, me))
            received.track?.let { other.eventBus.tryEmit(RoomEvent.TrackSubscribed(other, it, received, me)) }
        }
    }

    internal fun unpublish(publication: TrackPublication) = synchronized(Server) {
        localParticipant.publications -= publication.sid
        val identity = localParticipant.identity ?: return@synchronized
        for (other in peers()) {
            val me = other.remotes[identity] ?: continue
            val received = me.publications.remove(publication.sid) ?: continue
            other.eventBus.tryEmit(RoomEvent.TrackUnpublished(other, received, me))
        }
    }

    internal fun sendData(data: ByteArray, topic: String?): Result<Unit> = synchronized(Server) {
        if (roomName == null) {
            return Result.failure(IllegalStateException("not connected to a room"))
        }
        val identity = localParticipant.identity!!
        for (other in peers()) {
            other.eventBus.tryEmit(RoomEvent.DataReceived(other, data.copyOf(), other.remotes[identity], topic))
        }
        Result.success(Unit)
    }

    private fun peers(): List<Room> = Server.rooms[roomName].orEmpty().filter { it !== this }

    /** This participant as the other rooms see it, with its published tracks. */
    private fun LocalParticipant.seenBy(): RemoteParticipant =
        RemoteParticipant(sid, identity, name).also { remote ->
            for (publication in publications.values) {
                remote.publications[publication.sid] = publication.receivedCopy()
            }
        }

    private fun TrackPublication.receivedCopy() =
        TrackPublication(sid, name, source, if (track is VideoTrack) VideoTrack() else track)
}
