/*
 * Four plain constants with no fields or behaviour of their own.
 */
package net.evsavo.util.text;

/**
 * How line breaks in text that a tag writes are handled.
 */
public enum TextMode {
    IGNORE, LINEBREAK, PARAGRAPH, TRIM
}
