/*
 * Holds the five border sides, including the diagonal, as nullable public references.
 */
package net.evsavo.document.fields;

import net.evsavo.document.Border;

/**
 * Snapshot of the sides of a BorderSet; a null side is not taken over.
 */
public class BorderSetFields {
    public Border left;
    public Border top;
    public Border right;
    public Border bottom;
    public Border diagonal;
}
