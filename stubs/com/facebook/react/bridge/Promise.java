package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** Stand-in for React Native's Promise: the answer of a native method to its JavaScript caller. */
public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, String message);

  void reject(Throwable throwable);
}
