package com.facebook.react.uimanager;

/** Stand-in for React Native's PointerEvents: which of a view and its children take touches. */
public enum PointerEvents {
  NONE,
  BOX_NONE,
  BOX_ONLY,
  AUTO,
}
