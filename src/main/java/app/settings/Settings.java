package app.settings;

/**
 * The settings a bridge Config hands out; callers only pass it on.
 */
public interface Settings {
}
