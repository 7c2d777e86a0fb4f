/*
 * Concrete base for the byte-attribute types in this package: a nullable Byte value plus a
 * nullable enabled flag. AbstractByteAttributes, ByteAttributesExt and ByteAttributesSimple extend
 * it without adding fields.
 */
package net.evsavo.document.model;

public class ByteAttributes extends AbstractEmptyA {
  public Byte value;
  public Boolean enabled;
}
