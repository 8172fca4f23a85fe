package com.facebook.react;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * Stand-in for React Native's ReactActivityDelegate: when the activity names a main component, it
 * shows a root view for that component as the activity's content.
 */
public class ReactActivityDelegate {
  private final Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  void onCreate() {
    if (mMainComponentName != null) {
      ReactRootView rootView = createRootView();
      rootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), mMainComponentName, null);
      mActivity.setContentView(rootView);
    }
  }

  void onResume() {
    getReactNativeHost().getReactInstanceManager().onHostResume(mActivity);
  }
}
