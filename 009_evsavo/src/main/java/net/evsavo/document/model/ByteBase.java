/*
 * Abstract base holding one boxed Byte that subclasses inherit directly.
 */
package net.evsavo.document.model;

public abstract class ByteBase {
    public Byte byteValue;
}
