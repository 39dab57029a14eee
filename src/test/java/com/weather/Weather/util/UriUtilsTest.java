/*
 * Checks that UriUtils.removeField drops a named field both from semicolon-separated ad paths and
 * from ampersand query strings, so two ad URLs that differ only in u and ord reduce to the same
 * key.
 */
package com.weather.Weather.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UriUtilsTest {

    @Test
    public void adRequestsDifferingOnlyInUserAndOrderCompareEqual() {
        String a = "http://adconfig.example/mobile/ad/wx;sz=320x50;menu=1;u=30301;ord=123?";
        String b = "http://adconfig.example/mobile/ad/wx;sz=320x50;menu=1;u=10001;ord=987?";
        String key = UriUtils.removeField(UriUtils.removeField(a, "u"), "ord");
        assertEquals("http://adconfig.example/mobile/ad/wx;sz=320x50;menu=1?", key);
        assertEquals(key, UriUtils.removeField(UriUtils.removeField(b, "u"), "ord"));
        // Removing the first query parameter, "u=1", leaves "b=2" right after the "?" with no
        // stray ampersand.
        assertEquals("http://x.example/a?b=2", UriUtils.removeField("http://x.example/a?u=1&b=2", "u"));
    }
}
