package com.weather.Weather.util;

/**
 * Writes the stack of an uncaught exception to twc.err (see DebugUtil, attached to bug reports
 * from Settings), then hands the exception on to the handler that was installed before.
 */
public final class TWCUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mPrevious;

	private TWCUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		mPrevious = previous;
	}

	/**
	 * Installs a new handler as the default one and returns it.
	 */
	public static Thread.UncaughtExceptionHandler getInstanceAndRegister() {
		TWCUncaughtExceptionHandler handler = new TWCUncaughtExceptionHandler(
				Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(handler);
		return handler;
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			DebugUtil.dumpTextErrorData(thread, throwable);
		} finally {
			if (mPrevious != null) {
				mPrevious.uncaughtException(thread, throwable);
			}
		}
	}
}
