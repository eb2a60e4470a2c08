// Stand-in for Minecraft's TagParser: reads SNBT text (as Tag.toString writes it) back into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    /** The compound the whole text spells; throws IllegalArgumentException on anything else. */
    public static CompoundTag parseCompoundFully(String text) {
        // Malformed text ends in an unchecked IllegalArgumentException here, whereas the game's
        // parseCompoundFully throws CommandSyntaxException, a checked exception its callers must
        // catch.
        TagParser p = new TagParser(text);
        p.skipSpace();
        p.expect('{');
        CompoundTag tag = p.readCompoundBody();
        p.skipSpace();
        if (p.pos != text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + s);
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    // after '{'
    private CompoundTag readCompoundBody() {
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            pos++;
            return tag;
        }
        do {
            skipSpace();
            String key = readString();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
        } while (consumeComma());
        expect('}');
        return tag;
    }

    private boolean consumeComma() {
        if (peek(',')) {
            pos++;
            return true;
        }
        return false;
    }

    private Tag readValue() {
        skipSpace();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') {
            pos++;
            return readCompoundBody();
        }
        if (c == '[') {
            pos++;
            return readListOrArray();
        }
        if (c == '"' || c == '\'') return StringTag.valueOf(readString());
        String token = readString();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private static Tag typed(String t) {
        try {
            if (FLOAT.matcher(t).matches()) return FloatTag.valueOf(Float.parseFloat(t.substring(0, t.length() - 1)));
            if (BYTE.matcher(t).matches()) return ByteTag.valueOf(Byte.parseByte(t.substring(0, t.length() - 1)));
            if (LONG.matcher(t).matches()) return LongTag.valueOf(Long.parseLong(t.substring(0, t.length() - 1)));
            if (SHORT.matcher(t).matches()) return ShortTag.valueOf(Short.parseShort(t.substring(0, t.length() - 1)));
            if (INT.matcher(t).matches()) return IntTag.valueOf(Integer.parseInt(t));
            if (DOUBLE.matcher(t).matches()) return DoubleTag.valueOf(Double.parseDouble(t.substring(0, t.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(t).matches()) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // out of range: read as text, like the game
        }
        if (t.equalsIgnoreCase("true")) return ByteTag.valueOf(true);
        if (t.equalsIgnoreCase("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(t);
    }

    // after '['
    private Tag readListOrArray() {
        skipSpace();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Number> values = new ArrayList<>();
            if (!peek(']')) {
                do {
                    Tag v = readValue();
                    values.add(v.asNumber().orElseThrow(() -> error("Expected a number in array")));
                } while (consumeComma());
            }
            expect(']');
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[values.size()];
                    for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
                    yield new ByteArrayTag(a);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        if (!peek(']')) {
            do {
                list.add(readValue());
            } while (consumeComma());
        }
        expect(']');
        return list;
    }

    // a quoted string, or an unquoted run of [0-9A-Za-z_+.-]
    private String readString() {
        skipSpace();
        if (pos >= s.length()) return "";
        char q = s.charAt(pos);
        StringBuilder b = new StringBuilder();
        if (q == '"' || q == '\'') {
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) {
                    b.append(s.charAt(pos++));
                } else if (c == q) {
                    return b.toString();
                } else {
                    b.append(c);
                }
            }
            throw error("Unclosed quoted string");
        }
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (!(Character.isLetterOrDigit(c) && c < 128 || c == '_' || c == '-' || c == '.' || c == '+')) break;
            b.append(c);
            pos++;
        }
        return b.toString();
    }
}
