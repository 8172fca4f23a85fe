/*
 * Runs when the scheduled job fires: it calls TrainingSync2's uploadTrainingsWhenOnline, then
 * reports the job finished without asking for a reschedule.
 */
package horse.schvung.equilab.network.jobScheduler

import android.app.job.JobParameters
import android.app.job.JobService

import app.lannetro.TrainingSync2

class JobScheduleService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        TrainingSync2().uploadTrainingsWhenOnline()
        jobFinished(params, false)
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return true
    }
}
