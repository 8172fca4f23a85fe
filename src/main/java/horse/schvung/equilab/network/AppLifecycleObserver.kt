package horse.schvung.equilab.network

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.facebook.react.bridge.Arguments
import horse.schvung.equilab.models.UserUpdater
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppLifecycleObserver: LifecycleObserver {
    /**
     * With ProcessLifecycleOwner, ON_START fires when the app as a whole comes to the foreground,
     * not for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        CoroutineScope(Dispatchers.Default).launch {
            //Record the app open for the user
            UserUpdater().updateAppOpen()
            //Track the app opened analytics event
            SegmentAnalyticsEvent.AppOpened.trackEvent()
            //Notify React that the app came to the foreground
            val params = Arguments.createMap()
            params.putString("platform", "android")
            // Nothing is sent if the module is not yet assigned; the React context may still be
            // null while it is being created in the background.
            App.communicatorModule?.sendEvent(
                App.instance.reactNativeHost.reactInstanceManager?.currentReactContext,
                "onAppEnterForeground",
                params
            )
        }

    }
}
