package com.facebook.react.modules.core;

/** Stand-in for React Native's DefaultHardwareBackBtnHandler: takes the back presses that JavaScript leaves. */
public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
