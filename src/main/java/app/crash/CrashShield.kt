/*
 * Records each object whose code has thrown and, once enable has set the flag, hands the throwable
 * to the SDK's exception analyzer and saves it as crash-shield instrument data when automatic
 * app-event logging is on. report then calls postCrash, which would post a Runnable to the main
 * looper that rethrows the cause wrapped in a RuntimeException. Because isEnabled returns false,
 * postCrash never posts anything, so reported crashes are only recorded.
 */
package app.crash

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

object CrashShield {
    @JvmField
    var enabled = false

    // Objects whose code has thrown; held weakly so they can still be garbage collected.
    @JvmField
    val reportedObjects: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    // Rethrowing reported crashes on the main thread is always switched off.
    @JvmStatic
    fun isEnabled(): Boolean = false

    @JvmStatic
    fun isShielded(self: Any) = reportedObjects.contains(self)

    @JvmStatic
    fun postCrash(cause: Throwable) {
        if (isEnabled()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    if (isShielded(this)) {
                        return
                    }
                    try {
                        throw RuntimeException(cause)
                    } catch (t: Throwable) {
                        report(t, this)
                    }
                }
            })
        }
    }

    @JvmStatic
    fun report(t: Throwable, self: Any) {
        if (enabled) {
            // Adding self to the weak set is what makes isShielded true for it; the entry
            // disappears once self is garbage collected.
            reportedObjects.add(self)
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                ExceptionAnalyzer.execute(t)
                InstrumentData.Builder.build(t, InstrumentData.Type.CrashShield).save()
            }
            postCrash(t)
        }
    }
}
