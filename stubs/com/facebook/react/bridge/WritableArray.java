package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** Stand-in for React Native's WritableArray: a ReadableArray that native code fills. */
public class WritableArray extends ReadableArray {
  public void pushString(@Nullable String value) {
    mValues.add(value);
  }

  public void pushMap(@Nullable ReadableMap value) {
    mValues.add(value);
  }
}
