package base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;

import horse.schvung.equilab.ReactCommunicator;

/**
 * Base of the screens that show one React Native component. onCreate makes the root view, which
 * the subclass adds to its layout and starts with the app's instance manager, and a communicator
 * module for the events the subclass sends to React. The screens reach these under several names,
 * so each name below returns the same object.
 */
public class ReactBaseActivity extends ReactActivity {
  protected ReactRootView mReactRootView;
  protected ReactInstanceManager mReactInstanceManager;
  private ReactCommunicator.ReactCommunicatorModule mCommunicatorModule;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mReactRootView = new ReactRootView(this);
    mReactInstanceManager = getReactNativeHost().getReactInstanceManager();
    mCommunicatorModule = new ReactCommunicator().new ReactCommunicatorModule(new ReactApplicationContext(this));
  }

  @Override
  protected void onDestroy() {
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
    }
    super.onDestroy();
  }

  /** Names this screen; subclasses that track it override this. */
  public String getScreenName() {
    return getClass().getSimpleName();
  }

  public ReactRootView getReactRootView() { return mReactRootView; }
  public ReactRootView reactRootView() { return mReactRootView; }
  public ReactRootView createReactRootView() { return mReactRootView; }
  public ReactRootView getReactNativeView() { return mReactRootView; }
  public ReactRootView reactView() { return mReactRootView; }
  public ReactRootView reactInstance() { return mReactRootView; }

  public ReactInstanceManager getReactInstanceManager() { return mReactInstanceManager; }
  public ReactInstanceManager reactInstanceManager() { return mReactInstanceManager; }
  public ReactInstanceManager getInstanceManager() { return mReactInstanceManager; }
  public ReactInstanceManager instanceManager() { return mReactInstanceManager; }
  public ReactInstanceManager getReactInstance() { return mReactInstanceManager; }
  public ReactInstanceManager getReactManager() { return mReactInstanceManager; }
  public ReactInstanceManager getModuleName() { return mReactInstanceManager; }

  public ReactCommunicator.ReactCommunicatorModule getCommunicatorModule() { return mCommunicatorModule; }
  public ReactCommunicator.ReactCommunicatorModule communicatorModule() { return mCommunicatorModule; }
  public ReactCommunicator.ReactCommunicatorModule getReactCommunicatorModule() { return mCommunicatorModule; }
  public ReactCommunicator.ReactCommunicatorModule getReactCommunicator() { return mCommunicatorModule; }
  public ReactCommunicator.ReactCommunicatorModule getReactModule() { return mCommunicatorModule; }
}
