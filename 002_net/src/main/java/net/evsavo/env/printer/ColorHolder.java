/*
 * Holds a single AWT color that the package's shapes read back when drawing.
 */
package net.evsavo.env.printer;

import java.awt.Color;

public class ColorHolder
{
    private Color color;

    public ColorHolder(Color color)
    {
        this.color = color;
    }

    protected Color getColor()
    {
        return this.color;
    }
}
