// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android 2.26.0), which needs native WebRTC and a
// media server that cannot be had here: same names and signatures for what the app calls; rooms are joined
// inside this process (see Room). A device build takes the real SDK instead.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** Nothing to load: there is no native WebRTC in the stand-in. */
    fun init(appContext: Context) = Unit

    /**
     * Unlike the SDK's Room, which reaches a LiveKit server, this Room meets only other Rooms of
     * this process.
     */
    fun create(appContext: Context): Room = Room(appContext.applicationContext)
}
