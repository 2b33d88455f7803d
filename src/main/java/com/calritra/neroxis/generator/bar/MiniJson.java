package com.calritra.neroxis.generator.bar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader for the web lists and the game's files. An object becomes a Map with String
 * keys in the order of the text, an array a List, every number a Double (whole numbers too),
 * true/false a Boolean, a string a String and null null. Text that is not exactly one JSON value,
 * with only white space around it, throws IllegalArgumentException.
 */
final class MiniJson {

    private final String text;

    private int at;

    private MiniJson(String text) {
        this.text = text;
    }

    static Object parse(String json) {
        MiniJson reader = new MiniJson(json);
        Object value = reader.value();
        reader.space();
        if (reader.at < json.length()) {
            throw reader.error("text after the value");
        }
        return value;
    }

    // Nesting recurses once per level, so only the depth of the text uses the stack, not its
    // length.
    private Object value() {
        space();
        if (at >= text.length()) {
            throw error("a value is missing");
        }
        char c = text.charAt(at);
        switch (c) {
            case '{' -> {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (next('}')) {
                    return map;
                }
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') {
                        throw error("a name in quotes is missing");
                    }
                    String name = string();
                    if (!next(':')) {
                        throw error("':' is missing");
                    }
                    map.put(name, value());
                } while (next(','));
                if (!next('}')) {
                    throw error("',' or '}' is missing");
                }
                return map;
            }
            case '[' -> {
                at++;
                List<Object> list = new ArrayList<>();
                if (next(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (next(','));
                if (!next(']')) {
                    throw error("',' or ']' is missing");
                }
                return list;
            }
            case '"' -> {
                return string();
            }
            default -> {
                if (text.startsWith("true", at)) {
                    at += 4;
                    return Boolean.TRUE;
                }
                if (text.startsWith("false", at)) {
                    at += 5;
                    return Boolean.FALSE;
                }
                if (text.startsWith("null", at)) {
                    at += 4;
                    return null;
                }
                return number();
            }
        }
    }

    private String string() {
        at++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (at >= text.length()) {
                throw error("the string is not closed");
            }
            char c = text.charAt(at++);
            if (c == '"') {
                return out.toString();
            }
            if (c < ' ') {
                throw error("a control character in a string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (at >= text.length()) {
                throw error("the string is not closed");
            }
            char escaped = text.charAt(at++);
            switch (escaped) {
                case '"', '\\', '/' -> out.append(escaped);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    // A surrogate pair comes as two \\u escapes in a row, so appending each half
                    // as it is read gives the pair.
                    if (at + 4 > text.length() || !text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) {
                        throw error("a bad \\u escape");
                    }
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                }
                default -> throw error("a bad escape");
            }
        }
    }

    private Double number() {
        int start = at;
        take('-');
        // A leading zero stands alone: 01 is not a number.
        if (!take('0') && !digits()) {
            throw error("an unexpected character");
        }
        if (take('.') && !digits()) {
            throw error("digits are missing after '.'");
        }
        if (take('e') || take('E')) {
            if (!take('+')) {
                take('-');
            }
            if (!digits()) {
                throw error("digits are missing in the exponent");
            }
        }
        return Double.valueOf(text.substring(start, at));
    }

    private boolean digits() {
        int start = at;
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') {
            at++;
        }
        return at > start;
    }

    // Skips white space, then takes the character if it is the one wanted.
    private boolean next(char wanted) {
        space();
        return take(wanted);
    }

    private boolean take(char wanted) {
        if (at < text.length() && text.charAt(at) == wanted) {
            at++;
            return true;
        }
        return false;
    }

    private void space() {
        while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
            at++;
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at character " + at);
    }
}
