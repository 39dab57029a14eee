package com.weather.dal.cache;

import java.util.Arrays;

/**
 * A cache key made of several parts; equal when all parts are equal.
 */
public final class SimpleKey {
    private final Object[] parts;

    public SimpleKey(Object... parts) {
        this.parts = parts;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof SimpleKey) && Arrays.equals(parts, ((SimpleKey) other).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }
}
