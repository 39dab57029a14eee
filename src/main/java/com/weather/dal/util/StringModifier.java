package com.weather.dal.util;

/**
 * One step of a text transformation, applied in sequence by its users.
 */
public interface StringModifier {
    public String modify(String original);
}
