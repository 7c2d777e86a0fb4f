/*
 * Extends SizedProps with an optional count and enabled flag.
 */
package net.evsavo.document.model;

public class SizedCountProps extends SizedProps {
  public Integer count;
  public Boolean enabled;
}
