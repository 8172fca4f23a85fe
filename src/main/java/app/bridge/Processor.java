/*
 * Declares one continuation-based step that takes a map and two callbacks.
 */
package app.bridge;

import java.util.Map;

import app.callback.Callback2;

import kotlin.coroutines.Continuation;

public interface Processor {
    Object process(Map map, Callback2 callback, Callback2 secondCallback, Continuation continuation);
}
