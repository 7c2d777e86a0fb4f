/*
 * Identifies a colour by a ColorProperty, a numeric index or a name; any of the three may be set
 * or left null.
 */
package net.evsavo.document.model;

import net.evsavo.document.ColorProperty;

public class ColorSpec {
  public ColorProperty color;
  public Integer index;
  public String name;
}
