/*
 * Adapts a task success callback: on success it passes the result, together with all the values
 * captured at construction, to HorseRowLoader.Binder.Callbacks.onRowLoaded.
 */
package app.lannetro

import android.app.Activity
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.jvm.internal.o0

class ChallengeSuccessListener (private val callback: o0, private val listener: HorseListAdapter.HorseListAdapterValue, private val string: String, private val typeIndex: Boolean,
                                private val activity: Activity, private val adapter: HorseListAdapter, private val key: Int) : OnSuccessListener<Any?> {

    override fun onSuccess(o: Any?) {
        HorseRowLoader.Binder.Callbacks.onRowLoaded(callback, listener, string, typeIndex, activity, adapter, key, o)
    }

}
