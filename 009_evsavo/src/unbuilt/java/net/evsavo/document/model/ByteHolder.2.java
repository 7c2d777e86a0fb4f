/*
 * Mutable box around one nullable Byte value.
 */
package net.evsavo.document.model;

public class ByteHolder {
  public Byte value;
}
