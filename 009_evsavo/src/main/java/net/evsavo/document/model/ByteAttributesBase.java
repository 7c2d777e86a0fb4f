/*
 * Concrete subclass of AbstractByteAttributes that adds no members, making the inherited Byte
 * value and enabled flag instantiable.
 */
package net.evsavo.document.model;

public class ByteAttributesBase extends AbstractByteAttributes {
}
