/*
 * Follows a ride saved while offline until a scheduled job uploads it. The save puts the ride in
 * the local TrainingRepository and not in Firestore. The next app start schedules a periodic job
 * that needs charging and an idle device. The test then runs JobScheduleService.onStartJob itself
 * while online and waits until Firestore has the ride and the local store no longer does.
 */
package horse.schvung.equilab.network.jobScheduler

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import app.lannetro.TrainingRepository
import app.lannetro.launchMain
import app.lannetro.startedActivities
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.AfterTrainingActivity
import horse.schvung.equilab.duringTraining.afterRide
import horse.schvung.equilab.duringTraining.endRide
import horse.schvung.equilab.duringTraining.network
import horse.schvung.equilab.duringTraining.poll
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import training.Training

@RunWith(RobolectricTestRunner::class)
class JobScheduleServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * endRide runs after each test so the ride's state does not carry into the next one.
     */
    @After fun end() = endRide()

    @Test
    fun aRideSavedOfflineIsUploadedByTheJobThatTheStartSchedules() {
        network(online = false)
        val screen = afterRide()
        val id = AfterTrainingActivity.getDataTraining(screen)!!.id
        screen.findViewById<View>(R.id.save_button).performClick()
        startedActivities(app)
        // While offline, the saved ride is the only one kept locally, and Firestore has no
        // document for it.
        assertEquals(listOf(id), TrainingRepository().getAllTrainings().map { it.id })
        assertFalse(Training.documentRef(id).get().result.exists())

        // the next start schedules the job (offline, nothing is uploaded yet)
        launchMain()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // singleOrNull gives null for zero or several pending jobs, so poll keeps trying until
        // exactly one is scheduled.
        val job = poll { scheduler.allPendingJobs.singleOrNull() }!!
        assertEquals(JobScheduleService::class.java.name, job.service.className)
        // The job is periodic and waits for both charging and device idle, so the test runs it by
        // hand below.
        assertTrue(job.isPeriodic && job.isRequireCharging && job.isRequireDeviceIdle)
        assertFalse(Training.documentRef(id).get().result.exists())

        // the system runs the job once the phone is online
        network(online = true)
        // The parameters are built by hand and carry only the scheduled job's id, with every other
        // field empty or null.
        val params = JobParameters(null, "", job.id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // On Android, a true result from onStartJob means the work goes on in the background,
        // which is why the upload is polled for afterwards.
        assertTrue(Robolectric.buildService(JobScheduleService::class.java).create().get().onStartJob(params))
        // takeIf turns false into null so poll keeps waiting, and comparing with true also fails
        // the test when poll gives null.
        assertTrue(poll { Training.documentRef(id).get().result.exists().takeIf { it } } == true)
        // Once uploaded, the ride must be gone from the local store.
        assertFalse(id in TrainingRepository().getAllTrainings().map { it.id })
    }
}
