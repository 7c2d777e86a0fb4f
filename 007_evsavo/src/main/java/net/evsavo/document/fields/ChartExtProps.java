/*
 * Adds a primitive flag. Unlike the inherited fields, it cannot be null, so it is always taken
 * over.
 */
package net.evsavo.document.fields;

/**
 * Snapshot of the fields of a chart element with its extension flag.
 */
public class ChartExtProps extends ChartProps {
    public boolean chartExtEnabled;
}
