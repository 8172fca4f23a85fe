package com.facebook.react.uimanager.events;

/** Stand-in for React Native's Event: a UI event for JavaScript. */
public abstract class Event<T extends Event> {}
