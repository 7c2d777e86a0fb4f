/*
 * Empty subclass of ByteAttributes that inherits the nullable Byte value and enabled flag
 * unchanged.
 */
package net.evsavo.document.model;

public class ByteAttributesSimple extends ByteAttributes {
}
