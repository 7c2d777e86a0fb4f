/*
 * Only two constants, LEFT and RIGHT; there is no vertical side.
 */
package net.evsavo.report.data.foreach;

/**
 * The side of a cell on which groups are searched.
 */
public enum Direction {
    LEFT, RIGHT
}
