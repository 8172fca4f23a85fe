package com.facebook.react.uimanager.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's EventDispatcher. No JavaScript runs here, so the events dispatched
 * are kept, in order, in {@link #events}.
 */
public class EventDispatcher {
  public final List<Event<?>> events = new ArrayList<>();

  public void dispatchEvent(Event<?> event) {
    events.add(event);
  }
}
