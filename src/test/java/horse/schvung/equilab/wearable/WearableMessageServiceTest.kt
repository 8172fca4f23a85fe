/*
 * Robolectric test of how the wearable message service answers a watch. Two messages from the
 * watch node arrive, and the replies recorded in WatchConnected.SENT are compared in order. A
 * status request is answered with the chosen speed and distance units, and a userId request with
 * the signed-in user's id.
 */
package horse.schvung.equilab.wearable

import android.os.Looper
import app.lannetro.signInNewUser
import com.google.android.gms.wearable.MessageEvent
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.SpeedUnit
import launcher.WatchConnected
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearableMessageServiceTest {
    /**
     * Builds an incoming message with the given path, empty data and the watch's node id as
     * source.
     */
    private fun message(path: String) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getData() = ByteArray(0)
        override fun getSourceNodeId() = WatchConnected.WATCH
    }

    @Test fun aWatchAskingForTheUserGetsTheUnitsAndTheUserId() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val service = Robolectric.buildService(WearableMessageService::class.java).create().get()
        // SENT is static and outlives each test, so it is emptied before the messages under test.
        WatchConnected.SENT.clear()

        service.onMessageReceived(message("/EquilabWear/status"))
        service.onMessageReceived(message("/EquilabWear/userId"))
        // Runs whatever the service queued on the main looper, so its replies are in SENT before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()

        // SENT holds String arrays, which compare by identity, so each is turned into a list to
        // compare by content.
        assertEquals(listOf(
            listOf(WatchConnected.WATCH, "/EquilabWear/speed", SpeedUnit.chosen().reactId()),
            listOf(WatchConnected.WATCH, "/EquilabWear/distance", DistanceLongUnit.chosen().reactId()),
            listOf(WatchConnected.WATCH, "/EquilabWear/userId", uid),
        ), WatchConnected.SENT.map { it.toList() })
    }
}
