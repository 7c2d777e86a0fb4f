/*
 * Text properties plus a StringBuffer, whose methods are synchronized, unlike StringBuilder's.
 */
package net.evsavo.document.model;

public class BufferTextProps extends TextPropsBase {
    public StringBuffer buffer;
}
