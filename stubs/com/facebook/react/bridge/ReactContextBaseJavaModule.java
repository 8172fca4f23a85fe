/*
 * Holds a module's context and current activity, without BaseJavaModule's initialize and
 * invalidate hooks.
 */
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.Map;

/** Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  protected final @Nullable Activity getCurrentActivity() {
    return mReactApplicationContext.getCurrentActivity();
  }

  public @Nullable Map<String, Object> getConstants() {
    return null;
  }
}
