package net.evsavo.document.model;

/**
 * Model data that the EdgeProperty(EdgeData) constructor reads. Fields start null; a null field gives EdgeProperty's default.
 */
public class EdgeData {
  public Integer bottom;
  public Integer left;
  public Integer right;
  public Integer top;
}
