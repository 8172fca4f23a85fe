package com.facebook.react

/**
 * Stand-in for React Native's ReactApplication (com.facebook.react): the application that owns the
 * [ReactNativeHost]. React Native is a host framework whose JavaScript bundle is not in this tree.
 */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}
