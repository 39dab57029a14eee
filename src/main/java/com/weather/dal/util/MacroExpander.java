package com.weather.dal.util;

import android.net.Uri;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Replaces each delimiter+NAME+delimiter token of the target (e.g. %%NAME%%) whose NAME is in
 * getMap() with its Func's value. Tokens not in the map, and tokens whose Func gives null, are
 * left as they are, so a later pass can fill them. Values are URL-encoded, keeping '%' (already
 * encoded values pass unchanged) and '/'.
 */
public abstract class MacroExpander {
    private final String target;
    private final String delimiter;
    private final String defaultValue;

    /**
     * A macro's value; null leaves the macro in place.
     */
    public interface Func {
        public String value();
    }

    /**
     * A fixed value. A null value gives the expander's default value.
     */
    public class SetTo implements Func {
        private final String value;
        private final boolean enabled;

        public SetTo(String value) {
            this(true, value);
        }

        /**
         * When not enabled the macro is left in place.
         */
        public SetTo(boolean enabled, String value) {
            this.enabled = enabled;
            this.value = value;
        }

        public SetTo(boolean condition, String whenTrue, String whenFalse) {
            this(true, condition ? whenTrue : whenFalse);
        }

        @Override
        public String value() {
            if (!enabled) {
                return null;
            }
            return (value == null) ? defaultValue : value;
        }
    }

    public MacroExpander(String target, String delimiter, String defaultValue) {
        this.target = target;
        this.delimiter = delimiter;
        this.defaultValue = defaultValue;
    }

    public abstract ImmutableMap<String, Func> getMap();

    public String expand() {
        String result = target;
        for (Map.Entry<String, Func> entry : getMap().entrySet()) {
            String value = entry.getValue().value();
            if (value != null) {
                result = result.replace(delimiter + entry.getKey() + delimiter, Uri.encode(value, "%/"));
            }
        }
        return result;
    }
}
