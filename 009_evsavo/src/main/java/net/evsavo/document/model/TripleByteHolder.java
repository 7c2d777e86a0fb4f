/*
 * Boxed red, green and blue Bytes; Java bytes are signed, ranging from -128 to 127.
 */
package net.evsavo.document.model;

public class TripleByteHolder {
    public Byte red;
    public Byte green;
    public Byte blue;
}
