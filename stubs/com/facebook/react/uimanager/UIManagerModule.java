package com.facebook.react.uimanager;

import com.facebook.react.uimanager.events.EventDispatcher;

/** Stand-in for React Native's UIManagerModule, for its event dispatcher. */
public class UIManagerModule {
  private final EventDispatcher mEventDispatcher = new EventDispatcher();

  public EventDispatcher getEventDispatcher() {
    return mEventDispatcher;
  }
}
