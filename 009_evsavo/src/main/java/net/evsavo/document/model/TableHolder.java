/*
 * Subclass of ElementHolderBase that adds one ElementTable reference.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.table.ElementTable;

public class TableHolder extends ElementHolderBase {
  public ElementTable table;
}
