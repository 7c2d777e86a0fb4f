/*
 * A plain holder with one public, mutable list; nothing here checks or copies it, and it starts
 * null.
 */
package net.evsavo.document.data;

import java.util.List;

import net.evsavo.document.element.excel.ColumnInfo;

/**
 * Model data that the ColumnList(FieldSet) constructor reads: the column ranges, in order. The
 * constructor copies entries when it is set and leaves the list's ranges unset otherwise.
 */
public class FieldSet {
    public List<ColumnInfo> entries;
}
