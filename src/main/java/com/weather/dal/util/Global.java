package com.weather.dal.util;

import android.content.Context;

/**
 * Process-wide state of the data layer: the context given to TwcAccessLayer.initialize.
 */
public final class Global {
    private static Context context;

    private Global() {
    }

    /**
     * Null until TwcAccessLayer.initialize has run.
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context value) {
        context = value;
    }

    /**
     * True only for exactly five characters that are all digits.
     */
    public static boolean isZipCode(String string) {
        if (string.length() != 5) {
            return false;
        }
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isDigit(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
