/*
 * Tests CharIndex, which maps characters to their position in a fixed set, and StringDigit, which
 * treats strings as numbers in a given base. StringDigit supports increment, comparison, addition,
 * subtraction and conversion to and from long.
 */
package shz.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StructureTest {
    @Test
    public void charIndex() {
        // In C16, a sits at index 10, with f also in the set.
        assertEquals(10, CharIndex.C16.idx('a'));
        assertTrue(CharIndex.C16.contains('f'));
        // 在字符集范围内但不在集合中
        assertEquals(-1, CharIndex.C16.idx('G'));
        assertFalse(CharIndex.C16.contains('G'));
        assertEquals(-1, CharIndex.C16.idx('~'));
        CharIndex own = CharIndex.of(new char[]{'x', 'a'});
        assertEquals(0, own.idx('x'));
        assertEquals(1, own.idx('a'));
        assertFalse(own.contains('b'));
        // Both 31 and 256 must be rejected; if no exception is thrown, the AssertionError carries
        // the char code.
        for (char c : new char[]{31, 256}) {
            try {
                CharIndex.of(new char[]{'a', c});
                throw new AssertionError((int) c);
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void stringDigit() {
        StringDigit d = StringDigit.C10;
        assertEquals("200", d.increment("199"));
        assertEquals("100", d.increment("99"));
        assertEquals("99", d.decrement("100"));
        // z is C62's last digit, so adding one carries to 10.
        assertEquals("10", StringDigit.C62.increment("z"));
        // Comparison is numeric, so 12 ranks above 9 although it sorts lower as text; empty and
        // null compare equal.
        assertTrue(d.compare("12", "9") > 0);
        assertTrue(d.compare("12", "13") < 0);
        assertEquals(0, d.compare("", null));
        assertTrue(d.gt("13", "12") && d.ge("12", "12") && d.lt("11", "12") && d.le("12", "12"));
        assertFalse(d.gt("12", "12") || d.lt("12", "12"));
        assertEquals("1000", d.plus("999", "1"));
        assertEquals("1000", d.plus("1", "999"));
        assertEquals("999", d.minus("1000", "1"));
        // minus gives the absolute difference, 8 - 5 = 3, rather than a negative value.
        assertEquals("3", d.minus("5", "8"));
        assertEquals("0", d.minus("7", "7"));
        assertEquals("100", StringDigit.C2.plus("11", "1"));
        assertEquals(123, d.toLong("123"));
        assertEquals(10, StringDigit.C2.toLong("1010"));
        assertEquals("1010", StringDigit.C2.fromLong(10));
        // zz in base 62 is 61 * 62 + 61 = 3843.
        assertEquals(3843, StringDigit.C62.toLong("zz"));
        assertEquals("zz", StringDigit.C62.fromLong(3843));
        assertEquals("10", StringDigit.C62.fromLong(62));
        assertEquals("7", d.fromLong(7));
    }
}
