/*
 * Delivers a React Native event through the UI manager's event dispatcher.
 */
package app.gesture

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.Event

fun ReactContext.sendEvent(event: Event<*>) {
    try {
            // A missing module makes !! throw NullPointerException, which is rethrown with a
            // message naming the gesture handler.
            val uiManager = getNativeModule(UIManagerModule::class.java)!!
            uiManager.eventDispatcher.dispatchEvent(event)
        } catch (exception: NullPointerException) {
            throw Exception(
                "Couldn't get an instance of UIManagerModule. Gesture Handler is unable to send an event.",
                exception)
        }
    }
