/*
 * Checks that StringSplitter.split cuts on a literal delimiter of any length, keeps empty pieces
 * between delimiters, and returns an empty array for empty input.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class StringSplitterTest {

    @Test
    void splitsOnALiteralDelimiterKeepingEmptyPieces() {
        assertArrayEquals(new String[] {"a", "", "b"}, StringSplitter.split("a,,b", ","));
        assertArrayEquals(new String[] {"", "a."}, StringSplitter.split("||a.", "||"));
        assertArrayEquals(new String[0], StringSplitter.split("", ","));
    }
}
