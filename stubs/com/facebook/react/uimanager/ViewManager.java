package com.facebook.react.uimanager;

/** Stand-in for React Native's ViewManager: makes the native views that JavaScript lays out. */
public abstract class ViewManager<T, C> {}
