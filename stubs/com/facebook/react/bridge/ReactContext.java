package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactContext. It is active once an instance manager has given it
 * its native modules. No JavaScript runs here, so the events emitted to JavaScript are kept, in
 * order, in {@link #emittedEvents}.
 */
public class ReactContext extends ContextWrapper {
  public final List<Pair<String, Object>> emittedEvents = new ArrayList<>();
  private final RCTDeviceEventEmitter mEmitter = (eventName, data) -> emittedEvents.add(Pair.create(eventName, data));
  private @Nullable List<NativeModule> mNativeModules;
  private @Nullable WeakReference<Activity> mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(List<NativeModule> nativeModules) {
    mNativeModules = nativeModules;
  }

  public boolean hasActiveCatalystInstance() {
    return mNativeModules != null;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mEmitter);
  }

  public @Nullable <T> T getNativeModule(Class<T> nativeModuleInterface) {
    if (mNativeModules != null) {
      for (NativeModule module : mNativeModules) {
        if (nativeModuleInterface.isInstance(module)) {
          return nativeModuleInterface.cast(module);
        }
      }
    }
    return null;
  }

  public void onHostResume(@Nullable Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  public @Nullable Activity getCurrentActivity() {
    return mCurrentActivity == null ? null : mCurrentActivity.get();
  }
}
