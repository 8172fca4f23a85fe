package app.callback;

/**
 * A callback that a bridge Processor takes; callers only pass it on.
 */
public interface Callback2 {
}
