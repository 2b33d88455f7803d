package com.calritra.neroxis.generator.bar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeybindEditorTest {

    private static final String CATALOG = "[{\"id\": \"attack\", \"section\": \"Orders\"},"
            + " {\"id\": \"stop\", \"section\": \"Orders\"}, {\"id\": \"select_all\", \"section\": \"Selection\"}]";
    private static final String DEFAULTS = "{\"A\": \"attack\", \"S\": \"stop\", \"ctrl+a\": \"select_all\"}";

    @Test
    void aChangedKeyIsSavedAndShownByTheNextEditor(@TempDir Path data) throws Exception {
        KeybindEditor editor = new KeybindEditor(null, data, CATALOG, DEFAULTS, null, null);
        editor.bind("Ctrl+A", "stop");
        editor.bind("S", null);
        editor.save();
        // Only the keys that differ from the defaults are written; null is a key that does nothing.
        Map<String, Object> written = new LinkedHashMap<>();
        written.put("S", null);
        written.put("Ctrl+A", "stop");
        assertEquals(written, MiniJson.parse(Files.readString(data.resolve(KeybindEditor.USER_FILE))));

        KeybindEditor again = new KeybindEditor(null, data, CATALOG, DEFAULTS, null, null);
        assertEquals("stop", again.action("Ctrl+A"));
        assertNull(again.action("S"));
        assertEquals("attack", again.action("A"));
        // A key put back to its default leaves the file.
        again.bind("Ctrl+A", "select_all");
        again.save();
        written.remove("Ctrl+A");
        assertEquals(written, MiniJson.parse(Files.readString(data.resolve(KeybindEditor.USER_FILE))));
    }

    @Test
    void notAvailableWithoutUsableGameFiles() {
        assertTrue(KeybindEditor.available(CATALOG, DEFAULTS));
        assertFalse(KeybindEditor.available(null, DEFAULTS));
        assertFalse(KeybindEditor.available(CATALOG, null));
        assertFalse(KeybindEditor.available("{\"attack\": \"Orders\"}", DEFAULTS));
        assertFalse(KeybindEditor.available(CATALOG, "{\"A\": \"attack\""));
    }
}
