package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for React Native's ReadableMap: the map that the bridge carries, kept in a plain map.
 * Numbers are read as the type asked for.
 */
public class ReadableMap {
  final HashMap<String, Object> mValues = new HashMap<>();

  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  public boolean isNull(String name) {
    return mValues.get(name) == null;
  }

  public boolean getBoolean(String name) {
    return (Boolean) mValues.get(name);
  }

  public double getDouble(String name) {
    return ((Number) mValues.get(name)).doubleValue();
  }

  public int getInt(String name) {
    return ((Number) mValues.get(name)).intValue();
  }

  public @Nullable String getString(String name) {
    return (String) mValues.get(name);
  }

  public @Nullable ReadableMap getMap(String name) {
    return (ReadableMap) mValues.get(name);
  }

  public @Nullable ReadableArray getArray(String name) {
    return (ReadableArray) mValues.get(name);
  }

  /** The values as plain maps and lists. */
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      map.put(entry.getKey(), ReadableArray.plain(entry.getValue()));
    }
    return map;
  }
}
