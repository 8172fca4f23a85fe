/*
 * Checks that picking a long-distance unit on the value converter screen changes the unit
 * `DistanceLongUnit.chosen()` returns, its label and its conversion from metres. Switching back to
 * metric must also send the new unit to the watch through `WatchConnected.SENT`. The outer test
 * signs in a new user, seeds `DataCache` with that user, and runs `chooseUnits` with real spinner
 * selection turned on.
 */
package horse.schvung.equilab.settings

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.network.DataCache
import launcher.WatchConnected
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SettingsValueConverterActivityTest {
    @Test fun choosingMilesChangesHowDistancesAreShown() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("units-${UUID.randomUUID()}@example.com", "secret1").result.user!!.uid
        // The settings screen is given the new user through the cache, without a round trip to
        // Firestore.
        DataCache.getInstance().saveUserData(UserData(id = uid))
        // a spinner that selects as a phone's does, laying out the chosen row
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The system property is cleared in `finally`, so later tests in the same JVM get the
        // default spinner behaviour even when an assertion here fails.
        try {
            chooseUnits()
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }

    private fun chooseUnits() {
        val activity = Robolectric.buildActivity(SettingsValueConverterActivity::class.java).setup().get()

        // Selecting by ordinal assumes the spinner rows are in the same order as the enum
        // constants.
        activity.binding.distanceSpinner.setSelection(DistanceLongUnit.IMPERIAL.ordinal)
        // Lets the selection callback and any work it posts run before the chosen unit is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertEquals(DistanceLongUnit.IMPERIAL, DistanceLongUnit.chosen())
        assertEquals("mi", DistanceLongUnit.chosen().abbrLabel().lowercase().take(2))
        // 1609.344 metres is exactly one mile, so `convert` takes metres and gives miles once
        // imperial is chosen.
        assertEquals(1.0, DistanceLongUnit.chosen().convert(1609.344), 1e-9)

        // Emptying the list first makes `last()` the message caused by this selection alone.
        WatchConnected.SENT.clear()
        activity.binding.distanceSpinner.setSelection(DistanceLongUnit.METRIC.ordinal)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(DistanceLongUnit.METRIC, DistanceLongUnit.chosen())
        // the watch learns the new unit
        assertEquals(listOf(WatchConnected.WATCH, "/EquilabWear/distance", DistanceLongUnit.METRIC.reactId()),
            WatchConnected.SENT.last().toList())
        // Back on metric, 1000 metres converts to 1.0, that is, kilometres.
        assertEquals(1.0, DistanceLongUnit.chosen().convert(1000.0), 1e-9)
    }
}
