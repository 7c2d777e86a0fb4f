/*
 * Four plain constants with no fields or behaviour of their own.
 */
package net.evsavo.report.data.foreach;

/**
 * How a forEach group in a table expands: whole rows, a block of rows, columns, or the old (legacy) way.
 */
public enum GroupType {
    ROW, ROW_BLOCK, COLUMN, LEGACY
}
