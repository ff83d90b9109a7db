/*
 * Gives constant-time lookup of a character's position in a fixed character array, for character
 * codes from 32 to 255. The constructor builds a dense table that covers only the span of codes
 * the array uses, and idx and contains read from that table. One shared instance is built for each
 * ArrayConstant array, and of hands it back by array identity. The static helpers do the same
 * lookup by linear scan, without building a table.
 */
package shz.core.structure;

import java.util.Arrays;

import shz.core.constant.ArrayConstant;

public final class CharIndex {
    public final char[] chars;
    /**
     * offset is the smallest (code - 32) in chars and len is the width of the span up to the
     * largest. indexes[k] holds the position of the character with code k + 32 + offset, or -1
     * where chars lacks that code.
     */
    private final int len, indexes[], offset;

    private CharIndex(char[] chars) {
        // min starts above every legal value and max below, so the first character sets both;
        // codes outside 32..255 throw before any table is built.
        int min = 224, max = -1;
        for (char c : chars) {
            int idx = c - 32;
            if (idx < 0 || idx > 223) throw new UnsupportedOperationException();
            if (min > idx) min = idx;
            if (max < idx) max = idx;
        }
        this.chars = chars;
        this.len = max - min + 1;
        this.indexes = new int[len];
        Arrays.fill(indexes, -1);
        this.offset = min;
        // Example: for {'a','c'} the codes minus 32 are 65 and 67, so offset is 65, len is 3 and
        // indexes is [0, -1, 1]. A repeated character keeps its last position.
        for (int i = 0; i < chars.length; i++)
            indexes[chars[i] - 32 - min] = i;
    }

    public static final CharIndex
            C2 = new CharIndex(ArrayConstant.CHAR_ARRAY_2),
            C8 = new CharIndex(ArrayConstant.CHAR_ARRAY_8),
            C10 = new CharIndex(ArrayConstant.CHAR_ARRAY_10),
            C16 = new CharIndex(ArrayConstant.CHAR_ARRAY_16),
            C62 = new CharIndex(ArrayConstant.CHAR_ARRAY_62),
            C94 = new CharIndex(ArrayConstant.CHAR_ARRAY_94),
            UPPERCASE = new CharIndex(ArrayConstant.CHAR_UPPERCASE),
            LOWERCASE = new CharIndex(ArrayConstant.CHAR_LOWERCASE),
            SYMBOL = new CharIndex(ArrayConstant.CHAR_SYMBOL),
            IP_V4 = new CharIndex(ArrayConstant.CHAR_IP_V4),
            IP_V6 = new CharIndex(ArrayConstant.CHAR_IP_V6),
            DOMAIN = new CharIndex(ArrayConstant.CHAR_DOMAIN),
            SIMPLE_URL = new CharIndex(ArrayConstant.CHAR_SIMPLE_URL),
            UID = new CharIndex(ArrayConstant.CHAR_UID),
            DIGIT_LOWERCASE = new CharIndex(ArrayConstant.CHAR_DIGIT_LOWERCASE),
            DIGIT_UPPERCASE = new CharIndex(ArrayConstant.CHAR_DIGIT_UPPERCASE),
            DIGIT_ALPHABET = new CharIndex(ArrayConstant.CHAR_DIGIT_ALPHABET),
            UID_ALPHABET = new CharIndex(ArrayConstant.CHAR_UID_ALPHABET);

    /**
     * Arrays are matched by reference, so an array with equal content that is not the constant
     * object itself gets a new instance. A null or empty array throws NullPointerException.
     */
    public static CharIndex of(final char[] chars) {
        if (chars == null || chars.length == 0) throw new NullPointerException();
        if (chars == ArrayConstant.CHAR_ARRAY_2) return C2;
        if (chars == ArrayConstant.CHAR_ARRAY_8) return C8;
        if (chars == ArrayConstant.CHAR_ARRAY_10) return C10;
        if (chars == ArrayConstant.CHAR_ARRAY_16) return C16;
        if (chars == ArrayConstant.CHAR_ARRAY_62) return C62;
        if (chars == ArrayConstant.CHAR_ARRAY_94) return C94;
        if (chars == ArrayConstant.CHAR_UPPERCASE) return UPPERCASE;
        if (chars == ArrayConstant.CHAR_LOWERCASE) return LOWERCASE;
        if (chars == ArrayConstant.CHAR_SYMBOL) return SYMBOL;
        if (chars == ArrayConstant.CHAR_IP_V4) return IP_V4;
        if (chars == ArrayConstant.CHAR_IP_V6) return IP_V6;
        if (chars == ArrayConstant.CHAR_DOMAIN) return DOMAIN;
        if (chars == ArrayConstant.CHAR_SIMPLE_URL) return SIMPLE_URL;
        if (chars == ArrayConstant.CHAR_UID) return UID;
        if (chars == ArrayConstant.CHAR_DIGIT_LOWERCASE) return DIGIT_LOWERCASE;
        if (chars == ArrayConstant.CHAR_DIGIT_UPPERCASE) return DIGIT_UPPERCASE;
        if (chars == ArrayConstant.CHAR_DIGIT_ALPHABET) return DIGIT_ALPHABET;
        if (chars == ArrayConstant.CHAR_UID_ALPHABET) return UID_ALPHABET;
        return new CharIndex(chars);
    }

    /**
     * Codes below the span, above it, or inside it but absent all yield -1 rather than throwing.
     */
    public int idx(final char c) {
        final int idx = c - 32 - offset;
        return idx >= 0 && idx < len ? indexes[idx] : -1;
    }

    public boolean contains(final char c) {
        final int idx = c - 32 - offset;
        return idx >= 0 && idx < len && indexes[idx] != -1;
    }

    /**
     * Returns the first matching position, so for duplicates this can differ from the instance
     * idx, which keeps the last.
     */
    public static int idx(final char c, final char[] chars) {
        for (int len = chars.length, i = 0; i < len; i++)
            if (chars[i] == c) return i;
        return -1;
    }

    public static boolean contains(final char c, final char[] chars) {
        return idx(c, chars) != -1;
    }
}
