/*
 * Groups an RgbColor with a ColorMap and boxed visible and fixed flags.
 */
package net.evsavo.document.model;

import net.evsavo.document.ColorMap;
import net.evsavo.document.RgbColor;

public class ColorHolder {
    public RgbColor rgbColor;
    public Boolean visible;
    public Boolean fixed;
    public ColorMap colorMap;
}
