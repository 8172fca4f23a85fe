/*
 * A class here, not React Native's interface, and it lacks putNull and merge.
 */
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** Stand-in for React Native's WritableMap: a ReadableMap that native code fills. */
public class WritableMap extends ReadableMap {
  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  public void putString(String key, @Nullable String value) {
    mValues.put(key, value);
  }

  public void putMap(String key, @Nullable ReadableMap value) {
    mValues.put(key, value);
  }

  public void putArray(String key, @Nullable ReadableArray value) {
    mValues.put(key, value);
  }
}
