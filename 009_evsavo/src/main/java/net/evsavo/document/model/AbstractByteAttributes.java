/*
 * Abstract subtype of ByteAttributes that adds no members. It cannot be instantiated itself, but
 * its subclasses inherit the nullable Byte value and enabled flag.
 */
package net.evsavo.document.model;

public abstract class AbstractByteAttributes extends ByteAttributes {
}
