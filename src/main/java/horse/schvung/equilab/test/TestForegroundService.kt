/*
 * Runs as a foreground service that prints, every 500 ms, how long it has been alive and the held
 * state of its wake lock field. onCreate posts the notification through startForeground and
 * schedules the first status log on the main looper. Each logStatus run schedules the next one, so
 * the loop lasts until onDestroy removes every pending callback. onBind returns a plain local
 * binder, and onStartCommand asks for sticky restarts.
 */
package horse.schvung.equilab.test

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import notification.ForegroundNotifier as ForegroundNotification
import org.joda.time.DateTime

class TestForegroundService : Service(){

    inner class LocalBinder : Binder()

    private var wakeLock: PowerManager.WakeLock? = null

    private val binder = LocalBinder()
    private val notificationId = 6919

    // moment the service was created
    private val clock = DateTime()

    private val handler = Handler(Looper.getMainLooper())
    private val statusLogDelayMillis = 500L

    /**
     * Posts one delayed run to the main thread; logStatus calls this again, so the log repeats
     * until the handler's callbacks are removed.
     */
    private fun scheduleStatusLog() {
        handler.postDelayed({ logStatus(this) }, statusLogDelayMillis)
    }

    companion object {
        private fun logStatus(it: TestForegroundService) {
            // Seconds use integer division, while minutes divide those whole seconds by 60.0, so
            // 90,500 ms elapsed logs 90 seconds and 1.5 min.
            val millisInAppRunning = DateTime().millis - it.clock.millis
            val secondsInAppRunning = millisInAppRunning / 1000
            val minutesInAppRunning = secondsInAppRunning / 60.0
            println("Still alive seconds: ${secondsInAppRunning} " +
                    " and min: ${minutesInAppRunning}" +
                    " and wakelock is held ${it.wakeLock?.isHeld}")

            it.scheduleStatusLog()
        }
    }


    override fun onBind(intent: Intent?): IBinder? {
        return binder

    }

    override fun onCreate() {
        super.onCreate()

        val builder = ForegroundNotification(this, 5555312)

        // Android requires a started foreground service to call startForeground with a
        // notification soon after it starts.
        startForeground(notificationId, builder.buildNotification())

        scheduleStatusLog()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("Still alive seconds:" +
                " and wakelock is held ${wakeLock?.isHeld}")
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again, possibly with a null intent.
        return START_STICKY

    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, which ends the status log loop.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }


}
