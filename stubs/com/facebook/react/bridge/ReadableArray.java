package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's ReadableArray: the array that the bridge carries, kept in a plain list. */
public class ReadableArray {
  final ArrayList<Object> mValues = new ArrayList<>();

  public int size() {
    return mValues.size();
  }

  public ReadableMap getMap(int index) {
    return (ReadableMap) mValues.get(index);
  }

  /** The values as plain maps and lists. */
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mValues) {
      list.add(plain(value));
    }
    return list;
  }

  static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
  }
}
