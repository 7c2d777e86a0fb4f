/*
 * Four independent nullable Byte slots. Nothing enforces order or range beyond Java's byte range
 * of -128 to 127.
 */
package net.evsavo.document.model;

public class ByteQuad {
  public Byte first;
  public Byte second;
  public Byte third;
  public Byte fourth;
}
