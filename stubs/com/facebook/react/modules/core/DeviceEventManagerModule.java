package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

/** Stand-in for React Native's DeviceEventManagerModule, for its event emitter. */
public final class DeviceEventManagerModule {
  /** Sends an event to JavaScript; see ReactContext.emittedEvents for where the events go here. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
