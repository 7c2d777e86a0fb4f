/*
 * Two column-matching modes, with an array-copy helper and a name lookup that throws on unknown
 * names.
 */
package net.evsavo.report.data.foreach;

public
enum ColumnMode {
  FIRST_COLUMN,
  ANY_COLUMN,
  ;

  public static ColumnMode[] copyValues() {
    return values().clone();
  }

  public static ColumnMode fromName(String name) {
    return Enum.valueOf(ColumnMode.class, name);
  }
}
