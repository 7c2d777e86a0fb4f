/*
 * Two sides, LEFT and RIGHT, with an array-copy helper and a by-name lookup that rejects unknown
 * names.
 */
package net.evsavo.report.data.foreach;

public
enum Side {
  LEFT,
  RIGHT,
  ;

  public static Side[] copyValues() {
    return values().clone();
  }

  public static Side fromName(String name) {
    return Enum.valueOf(Side.class, name);
  }
}
