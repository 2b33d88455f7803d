/*
 * Reads the options table out of Lua source and turns its entries into Option records. parse()
 * finds the first brace after "local options" and runs a recursive-descent reader whose methods
 * share one cursor, position, each leaving it just past what it consumed. Tables become ordered
 * maps keyed by field name or 1-based index, numbers become Double, booleans the strings true and
 * false, and unreadable tokens null. parse() then keeps each entry table that has a string key and
 * is not hidden.
 */
package com.calritra.neroxis.generator.bar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts the "local options" block from a BAR mod's ModOptions.lua. This handles the
 * declarative subset those tables use - literals, comments, string concatenation, and the
 * common string escapes. Anything it cannot read yields fewer options.
 */
final class ModOptions {

    /** One option declared by the mod. */
    record Option(String key, String name, String description, String type, String def,
                  String section, double min, double max, double step, Map<String, String> items) {
    }

    private final String text;
    private int position;

    private ModOptions(String text) {
        this.text = text;
    }

    static List<Option> parse(String lua) {
        List<Option> options = new ArrayList<>();
        // Without the marker or a following brace the result is an empty list.
        int assignment = lua.indexOf("local options");
        int brace = assignment < 0 ? -1 : lua.indexOf('{', assignment);
        if (brace < 0) {
            return options;
        }
        ModOptions parser = new ModOptions(lua);
        parser.position = brace;
        Object table;
        try {
            table = parser.value();
        } catch (RuntimeException unexpected) {
            return options; // unreadable table: no options
        }
        if (table instanceof Map<?, ?> entries) {
            for (Object entry : entries.values()) {
                // An entry needs a string key; hidden is compared with the string true because
                // single() keeps booleans as strings, so hidden = true drops the entry.
                if (entry instanceof Map<?, ?> fields && fields.get("key") instanceof String key
                        && !"true".equals(fields.get("hidden"))) {
                    Map<String, String> items = new LinkedHashMap<>();
                    // Items may be tables with key and name, labelled by their name, or bare
                    // strings used as both key and label; a repeated key keeps its first position
                    // but takes the later label.
                    if (fields.get("items") instanceof Map<?, ?> list) {
                        for (Object item : list.values()) {
                            if (item instanceof Map<?, ?> itemFields && itemFields.get("key") instanceof String itemKey) {
                                items.put(itemKey, text(itemFields.get("name"), itemKey));
                            } else if (item instanceof String plain) {
                                items.put(plain, plain);
                            }
                        }
                    }
                    // Missing fields take defaults: the key as name, type string, empty texts, and
                    // range 0 to 1000000 in steps of 1; min, max and step count only when numeric.
                    options.add(new Option(key, text(fields.get("name"), key),
                            text(fields.get("desc"), ""), text(fields.get("type"), "string"),
                            text(fields.get("def"), ""), text(fields.get("section"), ""),
                            number(fields.get("min"), 0), number(fields.get("max"), 1_000_000),
                            number(fields.get("step"), 1), items));
                }
            }
        }
        return options;
    }

    private static String text(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        // Whole numbers print without a fraction, so a default of 5 reads "5" rather than "5.0",
        // while 2.5 stays "2.5".
        if (value instanceof Double number) {
            return number == Math.rint(number) ? String.valueOf(number.longValue()) : String.valueOf(number);
        }
        return String.valueOf(value);
    }

    private static double number(Object value, double fallback) {
        return value instanceof Double number ? number : fallback;
    }

    private void skipSpace() {
        while (position < text.length()) {
            char ch = text.charAt(position);
            if (Character.isWhitespace(ch)) {
                position++;
            } else if (text.startsWith("--[[", position)) {
                int end = text.indexOf("]]", position);
                position = end < 0 ? text.length() : end + 2;
            } else if (text.startsWith("--", position)) {
                int end = text.indexOf('\n', position);
                position = end < 0 ? text.length() : end;
            } else {
                return;
            }
        }
    }

    private Object value() {
        skipSpace();
        Object result = single();
        skipSpace();
        // Each operand is rendered with text(), so 'v' .. 2 gives "v2" and a null operand adds
        // nothing.
        while (text.startsWith("..", position)) { // string concatenation: "a" .. "b"
            position += 2;
            Object next = single();
            result = text(result, "") + text(next, "");
            skipSpace();
        }
        return result;
    }

    private Object single() {
        skipSpace();
        if (position >= text.length()) {
            throw new IllegalStateException("unexpected end");
        }
        char ch = text.charAt(position);
        if (ch == '{') {
            return table();
        }
        if (ch == '"' || ch == '\'') {
            return quoted(ch);
        }
        // A long bracket string is taken verbatim up to ]], or to the end of the text when
        // unclosed.
        if (text.startsWith("[[", position)) {
            int end = text.indexOf("]]", position);
            String content = text.substring(position + 2, end < 0 ? text.length() : end);
            position = end < 0 ? text.length() : end + 2;
            return content;
        }
        int start = position;
        // A bare token stops at -- after its first character, so 5--note reads as 5 and the
        // trailing comment is left for skipSpace().
        while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
                || "._-+".indexOf(text.charAt(position)) >= 0)
                && !(text.charAt(position) == '-' && position > start && text.startsWith("--", position))) {
            position++;
        }
        String token = text.substring(start, position);
        // An empty token means a character no branch accepts; stepping over it keeps the caller's
        // loop making progress.
        if (token.isEmpty()) {
            position++;
            return null; // not a declarative value: skipped, parsing continues
        }
        if (token.equals("true") || token.equals("false")) {
            return token;
        }
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    private String quoted(char quote) {
        StringBuilder result = new StringBuilder();
        position++;
        while (position < text.length() && text.charAt(position) != quote) {
            char ch = text.charAt(position++);
            if (ch != '\\' || position >= text.length()) {
                result.append(ch);
                continue;
            }
            char escape = text.charAt(position++);
            // A decimal escape reads at most three digits and adds nothing to the result: \1234
            // consumes 123 and leaves 4 as a plain character.
            if (Character.isDigit(escape)) {
                int value = escape - '0';
                while (position < text.length() && Character.isDigit(text.charAt(position)) && value < 100) {
                    value = value * 10 + (text.charAt(position++) - '0');
                }
                if (value == 255) { // drop up to three decimal escapes that follow \255
                    for (int skipped = 0; skipped < 3 && position < text.length() && text.charAt(position) == '\\'; skipped++) {
                        position++;
                        while (position < text.length() && Character.isDigit(text.charAt(position))) {
                            position++;
                        }
                    }
                }
            } else if (escape == 'n') {
                // \n becomes a space; any other escaped character, including a quote or backslash,
                // is kept as itself.
                result.append(' ');
            } else {
                result.append(escape);
            }
        }
        position++;
        return result.toString();
    }

    private Map<Object, Object> table() {
        Map<Object, Object> table = new LinkedHashMap<>();
        position++;
        int index = 1;
        while (true) {
            skipSpace();
            if (position >= text.length()) {
                // Running out of text inside a table throws, which parse() catches and answers
                // with no options.
                throw new IllegalStateException("unclosed table");
            }
            if (text.charAt(position) == '}') {
                position++;
                return table;
            }
            if (text.charAt(position) == ',' || text.charAt(position) == ';') {
                position++;
                continue;
            }
            int keyStart = position;
            String named = null;
            while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
                    || text.charAt(position) == '_')) {
                position++;
            }
            // A name followed by a single = is a named field; anything else, including a
            // comparison ==, rewinds to keyStart and is read as a positional value.
            if (position > keyStart) {
                int nameEnd = position;
                skipSpace();
                if (position < text.length() && text.charAt(position) == '='
                        && !text.startsWith("==", position)) {
                    named = text.substring(keyStart, nameEnd);
                    position++;
                }
            }
            if (named != null) {
                table.put(named, value());
            } else {
                position = keyStart;
                // Positional entries get indexes 1, 2, 3 counting only unnamed values; a repeated
                // name overwrites the earlier value in place.
                table.put(index++, value());
            }
        }
    }
}
