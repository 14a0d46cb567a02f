// Stand-in for the LiveKit Android SDK's participants (see io.livekit.android.LiveKit).
package io.livekit.android.room.participant

import android.app.NotificationManager
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.util.UUID

open class Participant(var sid: Sid, identity: Identity? = null) {
    var identity: Identity? = identity
        internal set
    var name: String? = null
        internal set
    internal val publications = LinkedHashMap<String, TrackPublication>()

    val trackPublications: Map<String, TrackPublication>
        get() = synchronized(Room.Server) { publications.toMap() }

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }

    fun getTrackPublicationByName(name: String): TrackPublication? =
        trackPublications.values.firstOrNull { it.name == name }

    @JvmInline
    value class Identity(val value: String)

    @JvmInline
    value class Sid(val value: String)
}

class RemoteParticipant(sid: Sid, identity: Identity?, name: String?) : Participant(sid, identity) {
    init {
        this.name = name
    }
}

class LocalParticipant internal constructor(private val room: Room) : Participant(Sid("")) {
    private var screenShareNotificationId: Int? = null

    /** Publishes the microphone track on first use; afterwards mutes or unmutes it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        // This always returns true, while the SDK's result tells whether the track could be
        // enabled.
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        if (publication != null) {
            // Only this local flag changes: the copies other rooms hold keep muted false and they
            // get no event, whereas the SDK informs the other participants.
            publication.muted = !enabled
        } else if (enabled) {
            room.publish(TrackPublication(newTrackSid(), "microphone", Track.Source.MICROPHONE, Track()))
        }
        return true
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        val publication = getTrackPublication(Track.Source.SCREEN_SHARE)
        val notificationManager = room.context.getSystemService(NotificationManager::class.java)
        if (!enabled) {
            publication?.let { room.unpublish(it) }
            screenShareNotificationId?.let { notificationManager?.cancel(it) }
            screenShareNotificationId = null
            return true
        }
        if (publication != null) {
            return true
        }
        requireNotNull(screenCaptureParams) { "screenCaptureParams must be set to enable screen share" }
        // The capture runs as a foreground service on a device: its notification is posted here.
        screenCaptureParams.notification?.let { notification ->
            val id = screenCaptureParams.notificationId ?: DEFAULT_SCREEN_SHARE_NOTIFICATION_ID
            notificationManager?.notify(id, notification)
            screenShareNotificationId = id
        }
        room.publish(TrackPublication(newTrackSid(), "screen", Track.Source.SCREEN_SHARE, VideoTrack()))
        return true
    }

    /** Sends [data] to every other participant of the room. */
    suspend fun publishData(data: ByteArray, topic: String? = null): Result<Unit> = room.sendData(data, topic)

    private fun newTrackSid() = "TR_" + UUID.randomUUID().toString().take(12)

    private companion object {
        const val DEFAULT_SCREEN_SHARE_NOTIFICATION_ID = 1
    }
}

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
)
