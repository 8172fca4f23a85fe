/*
 * Carries a storage task event as a body map, an event name, an app name and a task id. It
 * flattens them into one bridge map under the type "storage_event".
 */
package app.storage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import app.event.Event;

public class StorageEvent implements Event {
    public WritableMap body;
    public String eventName;
    public String appName;
    public int taskId;

    public StorageEvent(
        WritableMap body,
        String eventName,
        String appName,
        int taskId
    ) {
        this.body = body;
        this.eventName = eventName;
        this.appName = appName;
        this.taskId = taskId;
    }

    @Override
    public WritableMap toWritableMap() {
        // A new map is built on each call. The body is placed inside it as a nested map under the
        // "body" key.
        WritableMap event = Arguments.createMap();

        event.putInt("taskId", taskId);
        event.putMap("body", body);
        event.putString("appName", appName);
        event.putString("eventName", eventName);

        return event;
    }

    @Override
    public String getEventType() {
        // This fixed type is shared by every storage event, whatever its event name.
        return "storage_event";
    }
}
