package com.weather.Weather.util;

import android.util.Log;

public final class LogUtils {

    private static final boolean LOG_ENABLED = true;
    private static final String APP_TAG = "TWC";
    /**
     * Example results: tag "TWC:com.x.Foo.bar:42", message "bar:42".
     */
    private static final String TAG_FORMAT_METHOD = "%s:%s.%s:%d";
    private static final String FORMAT_METHOD_NAME = "%s:%d";

    /**
     * get the current stack trace element from Thread's stack trace.
     * 
     * @return Current {@link StackTraceElement}
     */
    private static StackTraceElement getCurrentStackTraceElement() {
        // The fixed index 4 depends on the exact call depth from the public logging method down to
        // here. Adding or removing a method in between changes which frame is reported.
        return Thread.currentThread().getStackTrace()[4];
    }

    /**
     * Gets methodName:lineNumber from {@link StackTraceElement}
     * 
     * @return String representation of {@link StackTraceElement}
     */
    private static String getMethodName(final StackTraceElement caller) {
        return String.format(FORMAT_METHOD_NAME, caller.getMethodName(), caller.getLineNumber());
    }

    /**
     * Gets TAG with ClassName.MethodName:lineNumber
     * {@link StackTraceElement}
     * 
     * @return TAG String representation of {@link StackTraceElement}
     */
    private static String getMethodTag(final StackTraceElement caller) {
        return String.format(TAG_FORMAT_METHOD, APP_TAG, caller.getClassName(), caller.getMethodName(),
                caller.getLineNumber());
    }

    /**
     * Method trace
     */
    public static void trace() {
        Log.d(getMethodTag(getCurrentStackTraceElement()), getMethodName(getCurrentStackTraceElement()));
    }

    /**
     * Trace the calls at error level
     */
    public static void traceStack() {
        traceStack(APP_TAG, Log.ERROR);
    }

    /**
     * Trace the calls
     */
    public static void traceStack(final String tag, final int level) {
        final StackTraceElement[] callerStackTrace = Thread.currentThread().getStackTrace();
        int start = 3;
        while (LogUtils.class.getName().equals(callerStackTrace[start].getClassName())) {
            start++;
        }
        final String newTag = tag == null ? getMethodTag(callerStackTrace[start]) : tag;
        // This array is captured directly in traceStack, so its depth differs from the one
        // getCurrentStackTraceElement sees.
        Log.println(level, newTag, callerStackTrace[start].toString()); // there are other offsets, starting
                                                                    // from other Thread.currentStackTrace() calls
        // Log stack calls
        final StringBuilder sb = new StringBuilder();
        String prevFileName = null;
        // Frames after the caller's frame are printed as one chain. Consecutive frames from the same
        // file print the file name once, e.g. "Foo.a:10->.b:20->Bar.c:5->".
        for (int i = start + 1; i < callerStackTrace.length; i++) {
            final String currFileName = callerStackTrace[i].getFileName();
            final int iPeriod = currFileName.indexOf(".java");
            final String reducedFileName = iPeriod < 0 ? currFileName : currFileName.substring(0, iPeriod);
            if (prevFileName == null || !prevFileName.equals(reducedFileName)) {
                sb.append(reducedFileName);
            }
            prevFileName = reducedFileName;
            sb.append(".").append(callerStackTrace[i].getMethodName()).append(":").append(callerStackTrace[i].getLineNumber()).append("->");
        }
        Log.println(level, newTag, sb.toString());
    }

}
