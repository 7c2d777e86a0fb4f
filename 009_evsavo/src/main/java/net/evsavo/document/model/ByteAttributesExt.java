/*
 * Empty subclass of ByteAttributes; it adds nothing and inherits the nullable Byte value and
 * enabled flag.
 */
package net.evsavo.document.model;

public class ByteAttributesExt extends ByteAttributes {
}
