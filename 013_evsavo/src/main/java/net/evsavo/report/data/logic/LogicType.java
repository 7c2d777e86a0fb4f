/*
 * Three plain constants with no fields or behaviour of their own.
 */
package net.evsavo.report.data.logic;

/**
 * How a logic group (if/switch in a table) is laid out: inline content, a block of cells, or whole rows.
 */
public enum LogicType {
    CONTENT, BLOCK, ROW
}
