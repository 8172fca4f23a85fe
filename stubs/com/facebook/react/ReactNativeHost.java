package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: holds the application's one ReactInstanceManager,
 * made on first use from the packages that the subclass lists.
 */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private @Nullable ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected abstract String getJSMainModuleName();

  protected abstract @Nullable String getBundleAssetName();
}
