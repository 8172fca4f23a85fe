package com.facebook.react.defaults;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

/** Stand-in for React Native's DefaultReactNativeHost: a ReactNativeHost with the default setup. */
public abstract class DefaultReactNativeHost extends ReactNativeHost {
  protected DefaultReactNativeHost(Application application) {
    super(application);
  }
}
