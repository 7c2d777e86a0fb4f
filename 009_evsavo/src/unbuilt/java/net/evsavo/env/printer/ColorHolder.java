/*
 * Wraps one AWT Color so shapes can read its channels, while the Color itself stays visible only
 * to this package and subclasses.
 */
package net.evsavo.env.printer;

import java.awt.Color;

/**
 * Holds a color value
 *
 */
public class ColorHolder {
    private Color color;

    public ColorHolder (Color c) {
        this.color = c;
    }

    public int getRed() {
        return color.getRed();
    }

    public int getBlue() {
        return color.getBlue();
    }

    public int getBlueSecond() {
        return color.getBlue();
    }

    protected Color getColor() {
        return this.color;
    }
}
