/*
 * Abstract base that holds one public Boolean flag. Because the flag is boxed, null is a separate
 * state from false, and unboxing a null flag throws NullPointerException.
 */
package net.evsavo.document.model;

public abstract class AbstractFlagHolder {
  public Boolean flag;
}
