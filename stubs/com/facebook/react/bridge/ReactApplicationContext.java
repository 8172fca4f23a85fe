package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for React Native's ReactApplicationContext: a ReactContext on the application context.
 * Made from an activity, it takes that activity as its current one.
 */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
    if (context instanceof Activity) {
      onHostResume((Activity) context);
    }
  }
}
