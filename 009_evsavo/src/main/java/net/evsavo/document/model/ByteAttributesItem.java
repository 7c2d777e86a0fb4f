/*
 * Concrete subclass of AbstractByteAttributes that adds no members and inherits the Byte value and
 * enabled flag.
 */
package net.evsavo.document.model;

public class ByteAttributesItem extends AbstractByteAttributes {
}
