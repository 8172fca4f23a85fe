package com.facebook.react.bridge;

/** Stand-in for React Native's NativeModule: a native module, known to JavaScript by its name. */
public interface NativeModule {
  String getName();
}
