package io.invertase.firebase.storage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Stand-in for React Native Firebase's storage module, the native side of Firebase Storage for
 * JavaScript. Only JavaScript calls its methods, and no JavaScript runs here.
 */
public class ReactNativeFirebaseStorageModule extends ReactContextBaseJavaModule {
  public ReactNativeFirebaseStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "ReactNativeFirebaseStorageModule";
  }
}
