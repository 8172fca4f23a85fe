package com.facebook.react;

import app.storage.ReactStoragePackage;

import java.util.ArrayList;

/**
 * Stand-in for the PackageList class that React Native's autolinking generates from the
 * JavaScript dependencies: it lists the native packages of those libraries that are in this tree,
 * here the Firebase Storage package.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    ArrayList<ReactPackage> packages = new ArrayList<>();
    packages.add(new ReactStoragePackage());
    return packages;
  }
}
