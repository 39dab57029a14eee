/*
 * Checks that MacroExpander fills only the macros its map knows, found between "%%" delimiters,
 * and leaves unknown ones such as RAND in place for a later pass. The anonymous subclass supplies
 * the map, and the third constructor argument, "nl", is what the ZIP macro's null value turns
 * into.
 */
package com.weather.dal.util;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacroExpanderTest {

    @Test
    public void knownMacrosAreFilledAndOthersLeftForALaterPass() {
        MacroExpander expander = new MacroExpander("http://a.example/%%SECTION%%;loc=%%CURRENT_LOC%%;from=%%FROM%%;"
                + "ord=%%DFP RANDOM NUMBER%%;zip=%%ZIP%%;o=%%ORIENTATION%%;r=%%RAND%%", "%%", "nl") {
            @Override
            public ImmutableMap<String, Func> getMap() {
                return ImmutableMap.<String, Func>builder()
                        .put("SECTION", new SetTo("weather/rightnow"))
                        .put("CURRENT_LOC", new SetTo("Atlanta, GA"))
                        .put("FROM", new SetTo("Right%20Now"))
                        .put("DFP RANDOM NUMBER", new SetTo(false, "123"))
                        .put("ZIP", new SetTo(null))
                        .put("ORIENTATION", new SetTo(false, "Landscape", "Portrait"))
                        .build();
            }
        };
        // The expected string shows how each entry comes out. CURRENT_LOC's comma and space are
        // percent-encoded, FROM's already-encoded value is kept as is, ZIP's null becomes "nl",
        // DFP RANDOM NUMBER stays as written, and ORIENTATION yields its second value, "Portrait".
        assertEquals("http://a.example/weather/rightnow;loc=Atlanta%2C%20GA;from=Right%20Now;"
                + "ord=%%DFP RANDOM NUMBER%%;zip=nl;o=Portrait;r=%%RAND%%", expander.expand());
    }
}
