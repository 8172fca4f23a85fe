package com.facebook.react.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/** Stand-in for React Native's JSStackTrace: writes a JavaScript stack as text. */
public class JSStackTrace {
  /** The title, then one line a frame: methodName@file, then :lineNumber and :column where given. */
  public static String format(String title, ReadableArray stack) {
    StringBuilder text = new StringBuilder(title).append(", stack:");
    for (int i = 0; i < stack.size(); i++) {
      ReadableMap frame = stack.getMap(i);
      text.append('\n').append(frame.getString("methodName")).append('@').append(frame.getString("file"));
      for (String key : new String[] {"lineNumber", "column"}) {
        if (frame.hasKey(key) && !frame.isNull(key)) {
          text.append(':').append(frame.getInt(key));
        }
      }
    }
    return text.toString();
  }
}
