/*
 * Checks the text helpers in Util and the comma list converter that feeds the list options.
 */
package cloud.tormevex.ninjas.heaphunter.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void windowKeepsHalfTheSizeEachSideOfTheMatchOrTheStart() {
        // "abc" starts at index 10 and the size is 6, so 3 characters are kept on each side:
        // "789", the match, then "def".
        assertEquals("789abcdef", Util.window("0123456789abcdefghij", "abc", 6));
        // The window is cut at the ends of the string, so text shorter than it comes back whole.
        assertEquals("xabcx", Util.window("xabcx", "abc", 10));
        // With no match the window is taken from the start: the first 4 characters.
        assertEquals("0123", Util.window("0123456789", "zz", 4));
        assertEquals("01", Util.window("01", null, 4));
    }

    @Test
    public void padLeftAddsSpacesAndEscapeNewlinesKeepsOneLine() {
        assertEquals("   x", Util.padLeft("x", 3));
        assertEquals("x", Util.padLeft("x", 0));
        assertEquals("a\\nb", Util.escapeNewlines("a\nb"));
    }

    @Test
    public void csvSplitsOnCommasAndGivesNothingForEmpty() {
        CsvStringListConverter converter = new CsvStringListConverter();
        // Each part is trimmed, so spaces around commas are dropped.
        assertArrayEquals(new String[] { "a", "b", "c" }, converter.convert("a, b ,c"));
        // Both empty and null give an empty array rather than one empty element.
        assertArrayEquals(new String[0], converter.convert(""));
        assertArrayEquals(new String[0], converter.convert(null));
    }
}
