/*
 * Declares a configuration source that reports whether it is enabled, its settings and a scale
 * factor. It also has a run step whose default version does no work.
 */
package app.bridge;

import kotlin.Unit;

import app.settings.Settings;

import kotlin.coroutines.Continuation;

public interface Config {
    Boolean isEnabled();

    Settings getSettings();

    Double getScale();

    Object run(Continuation frag);

    // Default implementation of run, which does nothing
    public abstract static class Defaults {
        /**
         * Both arguments are ignored. Returning Unit.INSTANCE at once means the call finishes
         * without suspending.
         */
        public static Object run(Config config, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }
}
