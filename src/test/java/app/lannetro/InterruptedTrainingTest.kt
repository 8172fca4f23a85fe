package app.lannetro

import android.os.Looper
import app.training2.TrainingManager
import horse.schvung.equilab.duringTraining.AfterTrainingActivity
import horse.schvung.equilab.duringTraining.recordRide
import horse.schvung.equilab.duringTraining.endRide
import horse.schvung.equilab.network.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterruptedTrainingTest {
    @After fun end() = endRide()

    @Test
    fun aRideCutOffByTheSystemOpensAtTheNextStartWithWhatWasRecorded() {
        recordRide(seconds = 10)
        val trainingId = TrainingManager.trainingId
        // the system ends the app's process mid-ride: what was only in memory is gone, files and settings stay
        App.instance.clearTrainingState()
        TrainingManager.state = null

        val started = launchMain()
        assertEquals(AfterTrainingActivity::class.java.name, started.first().component?.className)
        assertEquals(trainingId, started.first().getStringExtra("trainingId"))
        assertEquals(true, started.first().getBooleanExtra("Interrupted_training", false))

        val screen = Robolectric.buildActivity(AfterTrainingActivity::class.java, started.first()).setup().get()
        var recorded: training.Training? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            recorded = AfterTrainingActivity.getDataTraining(screen) ?: run { Thread.sleep(50); null }
            if (recorded != null) break
        }
        assertNotNull("recorded training read back", recorded)
        // what the writers had flushed when the process ended is all there is; its figures depend on that timing
        assertEquals(trainingId, recorded!!.id)
    }
}
