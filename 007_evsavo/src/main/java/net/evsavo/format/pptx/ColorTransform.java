/*
 * Holds a fill and a background colour and resolves them against a placeholder colour.
 * applyPlaceholderColor passes each one through resolveColor with a node: fillColor uses bgNode
 * and bgColor uses phNode. Where the node's val is phClr, the placeholder colour is adjusted and
 * returned as RGB; otherwise the stored colour is kept.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.HSLColor;
import net.evsavo.document.RgbColor;
import net.evsavo.util.xml.XmlElement2;

public class ColorTransform {
    public XmlElement2 fillNode;
    public XmlElement2 bgNode;
    public XmlElement2 phNode;

    private RgbColor fillColor;

    public void setFillColor(RgbColor color) {
        fillColor = new RgbColor(color);
    }

    public RgbColor getFillColor() {
        return fillColor;
    }

    private RgbColor bgColor;

    public void setBgColor(RgbColor color) {
        bgColor = new RgbColor(color);
    }

    public RgbColor getBgColor() {
        return bgColor;
    }

    public void applyPlaceholderColor(RgbColor phColor) {
        fillColor = resolveColor(phColor, bgNode, fillColor);
        bgColor = resolveColor(phColor, phNode, bgColor);
    }

    /**
     * The steps run in a fixed order: shade, then tint, then satMod. Each step is applied only
     * when that descendant exists.
     */
    private static RgbColor resolveColor(RgbColor phColor, XmlElement2 ndColor, RgbColor color) {
        if (ndColor.hasAttribute("val") && ndColor.getAttribute("val").getValue().equals("phClr")) {
            HSLColor phColorHSL = new HSLColor(phColor);
            if (ndColor.hasDescendant("a:shade")) {
                String shade = ndColor.getDescendantAttribute("a:shade", "val").getValue();
                // DrawingML percentages count 100000 as 100%, so a val of 75000 calls
                // darken(0.75).
                phColorHSL.darken(Integer.parseInt(shade) / 100000.0);
            }
            if (ndColor.hasDescendant("a:tint")) {
                String tint = ndColor.getDescendantAttribute("a:tint", "val").getValue();
                phColorHSL.lighten(Integer.parseInt(tint) / 100000.0);
            }
            if (ndColor.hasDescendant("a:satMod")) {
                String satMod = ndColor.getDescendantAttribute("a:satMod", "val").getValue();
                // Unlike shade and tint, satMod is passed undivided, so 350000 stays 350000.
                phColorHSL.clampSaturation(Integer.parseInt(satMod));
            }
            return phColorHSL.toRgb();
        } else
            return color;
    }
}
