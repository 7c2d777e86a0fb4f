/*
 * Holds a cell format's id references, hidden and locked flags, quote prefix, alignment and
 * protection. All of them are nullable objects, so a member that was never set shows up as null.
 */
package net.evsavo.document.fields;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.CellProtectionProperty;

/**
 * Snapshot of the members of a CellFormat; a null member is not taken over.
 */
public class CellFormatFields {
    public IntProperty fontId;
    public IntProperty fillId;
    public IntProperty numFormatId;
    public IntProperty borderId;
    public IntProperty xfId;
    public BoolProperty hidden;
    public BoolProperty locked;
    public CellAlignmentProperty alignment;
    public BoolProperty quotePrefix;
    public CellProtectionProperty protection;
}
