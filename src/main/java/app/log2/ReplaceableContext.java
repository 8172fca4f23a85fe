/*
 * Holds a global context that nested LogScope entries can shadow; findCurrent resolves the
 * innermost enclosing context or the global one. Entering a new context scope first checks whether
 * the nearest enclosing context, or the global one when none encloses it, permits replacement, and
 * fails if it does not.
 */
package app.log2;

import app.task.ResetTask;

public abstract class ReplaceableContext extends LogScope {

	public static volatile ReplaceableContext current = new DefaultContext();

	public static ReplaceableContext setCurrent(ReplaceableContext r) {
		current = r;
		return r;
	}

	public static ReplaceableContext findCurrent() {
		LogScope s = top();
		while (s != null) {
			if (s instanceof ReplaceableContext)
				return (ReplaceableContext) s;
			s = s.parent();
		}
		return current;
	}

	/**
	 * Built with the class of the starting global context, DefaultContext, which is also the key
	 * the static block registers.
	 */
	public static final ResetTask resetTask = new ResetTask(current.getClass()) {

		@Override
		public void reset() {
			Class<? extends ReplaceableContext> t = (Class<? extends ReplaceableContext>) getType();
			// Rebuilds a context through the registered provider and makes it the new global
			// context.
			ReplaceableContext s = (ReplaceableContext) InstanceProvider.getInstance(t).object();
			setCurrent(s);
		}

	};

	public static class DefaultContext extends ReplaceableContext {

	}

	static {
		InstanceProvider.setInstance(new InstanceProvider() {

			@Override
			public Object create() {
				return new DefaultContext();
			}
		}, current.getClass());
	}

	public ReplaceableContext() {
	}

	public boolean isReplaceable() {
		return true;
	}

	public boolean allowsTask(ResetTask s) {
		return true;
	}

	// Refuses entry when the enclosing (or global) context may not be replaced.
	@Override
	public final void onEnter() {
		ReplaceableContext c = current;
		LogScope s = parent();
		// The search starts at parent(), so the entering context's own isReplaceable answer plays
		// no part; only an outer context, or the global one, can block it.
		while (s != null) {
			if (s instanceof ReplaceableContext) {
				c = (ReplaceableContext) s;
				break;
			}
			s = s.parent();
		}
		if (!c.isReplaceable())
			throw new SecurityException("Current Security Context not Replaceable");
	}

	@Override
	public final void onExit() {
	}

}
