/*
 * Extends SizedProps with a StringBuilder buffer, a flag and a separate text string. StringBuilder
 * is not synchronized, so one buffer must not be shared across threads without outside locking.
 */
package net.evsavo.document.model;

public class TextBufferProps extends SizedProps {
  public StringBuilder buffer;
  public Boolean flag;
  public String text;
}
