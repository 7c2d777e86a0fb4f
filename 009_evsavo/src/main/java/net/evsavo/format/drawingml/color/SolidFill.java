/*
 * A fill with one color, built from the XML solidFill element or from an RGB hex string or
 * integer.
 */
package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "solidFill")
public class SolidFill extends BaseFill
{
    public SolidFill()
    {
    }

    public SolidFill(String srgbColor)
    {
        BaseColor.SrgbColor color = new BaseColor.SrgbColor();
        color.srgbValColor = srgbColor;
        this.srgbClr = color;
    }

    @Override
    public boolean isSet()
    {
        return getColor() != null;
    }

    public static SolidFill createFromRgbInt(int color)
    {
        // Masks off the top byte. For example, 0xFF336699 gives #336699 and -1 gives #FFFFFF.
        String hex = String.format("#%06X", (0xFFFFFF & color));
        return new SolidFill(hex);
    }
}
