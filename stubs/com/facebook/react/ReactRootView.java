package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Stand-in for React Native's ReactRootView. The JavaScript bundle is not in this tree, so the view
 * shows the name of the JavaScript component it would run and the properties it was given.
 */
public class ReactRootView extends FrameLayout {
  private final TextView mLabel;
  private @Nullable String mModuleName;
  private @Nullable Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
    mLabel = new TextView(context);
    addView(mLabel);
  }

  public void startReactApplication(
      ReactInstanceManager reactInstanceManager, String moduleName, @Nullable Bundle initialProperties) {
    mModuleName = moduleName;
    setAppProperties(initialProperties);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    startReactApplication(reactInstanceManager, moduleName, null);
  }

  public void unmountReactApplication() {
    mModuleName = null;
    setAppProperties(null);
  }

  public @Nullable Bundle getAppProperties() {
    return mAppProperties;
  }

  public void setAppProperties(@Nullable Bundle appProperties) {
    mAppProperties = appProperties;
    StringBuilder text = new StringBuilder(mModuleName == null ? "" : mModuleName);
    if (mModuleName != null && appProperties != null) {
      for (String key : appProperties.keySet()) {
        text.append('\n').append(key).append(": ").append(appProperties.get(key));
      }
    }
    mLabel.setText(text);
  }
}
