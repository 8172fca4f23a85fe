package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader (com.facebook.soloader), which loads React Native's native libraries on a
 * device. Those libraries are not in this build, and the served SoLoader 0.10.5 cannot start on
 * the JVM (it needs Android's BaseDexClassLoader), so there is nothing to set up.
 */
public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {}
}
