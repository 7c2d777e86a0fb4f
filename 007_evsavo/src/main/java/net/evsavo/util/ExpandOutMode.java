package net.evsavo.util;

/**
 * How the text of an out tag that holds line breaks is expanded (property expand.out.text).
 */
public enum ExpandOutMode {
    /** Each line becomes a paragraph ("paragraph", the default). */
    PARAGRAPH,
    /** Each line break becomes a line break ("newline"). */
    LINEBREAK,
    /** Line breaks are dropped ("ignore"). */
    IGNORE,
    /** Text is trimmed ("trim"). */
    TRIM
}
