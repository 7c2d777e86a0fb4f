/*
 * Extends StringPropertyValues with one more string, inheriting value and enabled.
 */
package net.evsavo.document.model;

public class StringPropertyExtra extends StringPropertyValues {
  public String extra;
}
