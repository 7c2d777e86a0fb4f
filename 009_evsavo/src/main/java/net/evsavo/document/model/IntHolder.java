/*
 * Mutable box around one nullable Integer, so a value can be shared and replaced through one
 * reference.
 */
package net.evsavo.document.model;

public class IntHolder {
  public Integer value;
}
