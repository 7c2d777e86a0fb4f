/*
 * Subclass of ByteBase that adds no fields or methods, giving the inherited state a separate type.
 */
package net.evsavo.document.model;

public class ByteBaseEntry extends ByteBase {
}
