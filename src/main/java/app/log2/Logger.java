/*
 * Routes log calls to a logger picked at call time: findLogger walks outward through the enclosing
 * LogScope chain, takes the innermost scope that is itself a Logger, and falls back to the global
 * current logger. ConsoleLogger prints tagged lines to standard output, PlainLogger inherits that
 * output unchanged, and NullLogger discards everything. The static block registers an
 * InstanceProvider for each of the three classes, and resetTask uses those registrations to
 * rebuild and install a fresh global logger.
 */
package app.log2;

import app.log.DefaultLogger;
import app.task.ResetTask;
import app.text.Texts;

public abstract class Logger extends LogScope {

	/**
	 * Volatile, so a logger installed by setCurrent in one thread is seen by later findLogger
	 * calls in other threads.
	 */
	public static volatile Logger current = new DefaultLogger();

	/**
	 * Taken once, at class initialization, from the starting logger; setCurrent does not change
	 * it, and it is the type handed to resetTask.
	 */
	public static final Class<? extends Logger> currentType = current.getClass();

	public static Logger setCurrent(Logger r) {
		current = r;
		return r;
	}

	public static final Class<? extends NullLogger> nullType = new NullLogger().getClass();

	/**
	 * Overrides all three output methods with empty bodies, so every message routed here is
	 * dropped.
	 */
	public static final class NullLogger extends ConsoleLogger {

		@Override
		public void error(Throwable t, CharSequence message) {
		}

		@Override
		public void warn(CharSequence message) {
		}

		@Override
		public void info(CharSequence message) {
		}

	}

	public static final Class<? extends ConsoleLogger> consoleType = new ConsoleLogger().getClass();

	public static class ConsoleLogger extends Logger {

		@Override
		public void error(Throwable t, CharSequence message) {
			System.out.print("[error] ");
			if (t != null) {
				System.out.print(t.getClass().getName());
				System.out.print(" - ");

			}
			// The caller's message wins, then the throwable's own message, then empty text;
			// error(ioException, null) prints the exception class name, " - ", its message, then
			// the stack trace.
			String s = message != null ? message.toString() : t != null ? t.getMessage() : "";
			System.out.println(s);
			if (t != null) {
				t.printStackTrace();
			}
		}

		@Override
		public void warn(CharSequence message) {
			System.out.print("[warning] ");
			System.out.println(message);
		}

		@Override
		public void info(CharSequence message) {
			System.out.print("[info] ");
			System.out.println(message);
		}
	}

	public static class PlainLogger extends ConsoleLogger {
	}

	public static final Class<? extends PlainLogger> plainType = new PlainLogger().getClass();

	/**
	 * Passes no message, so the chosen logger must derive its text from the throwable.
	 */
	public static void logError(Throwable t) {
		Logger l = findLogger();
		l.error(t, null);
	}

	public static void logWarning(CharSequence message) {
		Logger l = findLogger();
		l.warn(message);
	}

	public static void logInfo(String message) {
		Logger l = findLogger();
		l.infoText(message);
	}

	public static void logWarningText(String message) {
		Logger l = findLogger();
		l.warnText(message);
	}

	// Innermost enclosing Logger scope, or the global logger if there is none.
	public static Logger findLogger() {
		LogScope s = top();
		// The first Logger found outward from the innermost scope wins, so a nested logger scope
		// shadows both outer ones and the global logger.
		while (s != null) {
			if (s instanceof Logger)
				return (Logger) s;
			s = s.parent();
		}
		return current;
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

	/**
	 * Final, so subclasses only supply warn and info; the text is passed through Texts.wrap before
	 * dispatch.
	 */
	public final void warnText(String message) {
		warn(Texts.wrap(message));
	}

	public final void infoText(String message) {
		info(Texts.wrap(message));
	}

	public abstract void info(CharSequence message);

	public abstract void warn(CharSequence message);

	public abstract void error(Throwable t, CharSequence message);

	public static final ResetTask resetTask = new ResetTask(currentType) {

		@Override
		public void reset() {
			// Looks up the provider registered for this task's type and installs the object it
			// yields as the global logger.
			Class<? extends Logger> t = (Class<? extends Logger>) getType();
			Logger s = (Logger) InstanceProvider.getInstance(t).object();
			setCurrent(s);
		}

	};

	static {
		// These registrations give resetTask a provider to find for each of the three logger
		// classes.
		InstanceProvider.setInstance(new InstanceProvider() {

			@Override
			public Object create() {
				return new PlainLogger();
			}
		}, PlainLogger.class);
		InstanceProvider.setInstance(new InstanceProvider() {

			@Override
			public Object create() {
				return new NullLogger();
			};
		}, NullLogger.class);
		InstanceProvider.setInstance(new InstanceProvider() {

			@Override
			public Object create() {
				return new ConsoleLogger();
			};
		}, ConsoleLogger.class);
	}

}
