/*
 * Checks that MiniJson.parse returns objects as maps with their keys in text order, every number
 * as a Double, and decoded strings, and that malformed text throws IllegalArgumentException.
 */
package com.calritra.neroxis.generator.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MiniJsonTest {

    @Test
    void readsValuesInTheFormsTheLauncherRelyOn() {
        Map<?, ?> map = (Map<?, ?>) MiniJson.parse(" {\"max\": 16, \"time\": -1.5e3, \"locked\": true,"
                + " \"teamId\": null, \"title\": \"a\\\"\\u00e9\\ud83d\\ude00\\n\", \"players\": [1, [], {}]} ");
        assertEquals(List.of("max", "time", "locked", "teamId", "title", "players"), List.copyOf(map.keySet()));
        // Integers come back as doubles: 16 gives 16.0, and -1.5e3 gives -1500.0.
        assertEquals(16.0, map.get("max"));
        assertEquals(-1500.0, map.get("time"));
        assertEquals(Boolean.TRUE, map.get("locked"));
        assertTrue(map.containsKey("teamId"));
        assertNull(map.get("teamId"));
        assertEquals("a\"\u00e9\ud83d\ude00\n", map.get("title"));
        assertEquals(List.of(1.0, List.of(), Map.of()), map.get("players"));
    }

    @Test
    void badTextThrowsIllegalArgumentException() {
        // These cases include an empty input, trailing commas, trailing text, a leading zero
        // ("01") and a number missing its fraction digits ("1.").
        for (String bad : new String[] {"", "[1,]", "{\"a\" 1}", "{\"a\": 1,}", "[1] x", "\"open", "01", "[tru]",
                "\"\\x\"", "\"\\u12\"", "1.", "-"}) {
            assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(bad), bad);
        }
    }
}
