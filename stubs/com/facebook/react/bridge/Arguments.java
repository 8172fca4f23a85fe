/*
 * Builds the bridge maps and arrays as plain Java objects, not native-backed ones, and wrap keeps
 * each number as the object given, where React Native's Arguments turns floats, longs, bytes and
 * shorts into doubles.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's Arguments: makes the bridge's maps and arrays and converts them from
 * and to plain maps, lists and bundles. Nested maps, lists and bundles become nested bridge maps and
 * arrays; numbers go into a bundle as doubles, as JavaScript numbers do.
 */
public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  public static WritableMap makeNativeMap(@Nullable Map<String, ?> map) {
    WritableMap result = new WritableMap();
    if (map != null) {
      for (Map.Entry<String, ?> entry : map.entrySet()) {
        result.mValues.put(entry.getKey(), wrap(entry.getValue()));
      }
    }
    return result;
  }

  public static WritableArray makeNativeArray(@Nullable List<?> list) {
    WritableArray result = new WritableArray();
    if (list != null) {
      for (Object value : list) {
        result.mValues.add(wrap(value));
      }
    }
    return result;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableMap result = new WritableMap();
    for (String key : bundle.keySet()) {
      result.mValues.put(key, wrap(bundle.get(key)));
    }
    return result;
  }

  public static Bundle toBundle(@Nullable ReadableMap map) {
    if (map == null) {
      return null;
    }
    Bundle bundle = new Bundle();
    for (Map.Entry<String, Object> entry : map.mValues.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number) {
        bundle.putDouble(key, ((Number) value).doubleValue());
      } else if (value instanceof ReadableMap) {
        bundle.putBundle(key, toBundle((ReadableMap) value));
      } else if (value instanceof ReadableArray) {
        bundle.putSerializable(key, ((ReadableArray) value).toArrayList());
      } else {
        bundle.putString(key, (String) value);
      }
    }
    return bundle;
  }

  @SuppressWarnings("unchecked")
  private static Object wrap(Object value) {
    if (value instanceof Bundle) {
      return fromBundle((Bundle) value);
    } else if (value instanceof Map) {
      return makeNativeMap((Map<String, ?>) value);
    } else if (value instanceof List) {
      return makeNativeArray((List<?>) value);
    }
    return value instanceof Object[] ? makeNativeArray(Arrays.asList((Object[]) value)) : value;
  }
}
