/*
 * Concrete holder for one boxed Byte, unrelated to ByteBase by inheritance.
 */
package net.evsavo.document.model;

public class ByteHolder {
    public Byte byteValue;
}
