/*
 * Registers one periodic background job with the platform JobScheduler that runs
 * JobScheduleService every twelve hours, only while the device is idle, charging and online.
 */
package horse.schvung.equilab.network.jobScheduler

import android.app.job.JobInfo
import android.app.job.JobInfo.NETWORK_TYPE_ANY
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import horse.schvung.equilab.network.App

class JobScheduleManager {

    private val jobId = 15
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms; the L suffix makes it the Long that
     * setPeriodic takes.
     */
    private val intervalMillis = 12 * 60 * 60 * 1000L

    fun scheduleJob() {
        val jobScheduler = App.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancelAll()
        jobScheduler.schedule(
            JobInfo.Builder(
                jobId, ComponentName(App.getInstance(), JobScheduleService::class.java)
            )
                .setRequiresDeviceIdle(true)
                .setRequiredNetworkType(NETWORK_TYPE_ANY)
                .setRequiresCharging(true)
                .setPeriodic(intervalMillis)
                .build()
        )
    }
}
