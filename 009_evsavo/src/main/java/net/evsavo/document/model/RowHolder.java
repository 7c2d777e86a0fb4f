/*
 * Element holder whose single added field references an ElementRow.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.table.ElementRow;

public class RowHolder extends ElementHolderBase {
    public ElementRow row;
}
