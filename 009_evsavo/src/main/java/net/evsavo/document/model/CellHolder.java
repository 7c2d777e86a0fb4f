/*
 * Element holder whose only added field references one ElementCell.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.table.ElementCell;

public class CellHolder extends ElementHolderBase {
    public ElementCell cell;
}
