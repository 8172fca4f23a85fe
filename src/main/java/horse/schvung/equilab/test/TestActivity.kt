/*
 * On creation, takes a partial wake lock with a timeout and then both binds to and starts
 * TestForegroundService. The nested connection ignores its connect and disconnect callbacks, so
 * the binding never passes the service's binder to the activity.
 */
package horse.schvung.equilab.test

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import androidx.appcompat.app.AppCompatActivity
import horse.schvung.equilab.network.App

class TestActivity : AppCompatActivity(){

    private val serviceConnection = TestServiceConnection()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // A partial wake lock keeps the CPU running while the screen may be off; the timeout below
        // works out to 50,400,000 ms.
        val wakeLock: PowerManager.WakeLock? = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "training_wake_lock_tag")
        // keeps the CPU awake for up to 14 hours
        wakeLock?.acquire(14*60*60*1000L)


        val serviceIntent = Intent(App.instance, TestForegroundService::class.java)
        // Flags of 0 leave out BIND_AUTO_CREATE, so binding alone does not create the service; the
        // startService call that follows does.
        bindService(
            serviceIntent,
            serviceConnection,
            0
        )
        startService(serviceIntent)


    }
    /**
     * Both callbacks are empty, so the binder handed over on connect is dropped.
     */
    class TestServiceConnection : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
        }
    }

}
