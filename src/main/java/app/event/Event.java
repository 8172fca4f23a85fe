package app.event;

import com.facebook.react.bridge.WritableMap;

/**
 * An event for the JavaScript side: its type, and the payload sent with it.
 */
public interface Event {
    WritableMap toWritableMap();

    String getEventType();
}
