package com.facebook.react.uimanager;

/** Stand-in for React Native's ReactPointerEventsView: a view with its own pointer events. */
public interface ReactPointerEventsView {
  PointerEvents getPointerEvents();
}
