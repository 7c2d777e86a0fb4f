/*
 * Resolves phClr placeholder colors against a base color. applyColor takes the base color and
 * handles attributeElement and then descendentElement the same way: it converts the color to HSL,
 * adjusts it by any a:shade, a:tint and a:satMod found under that element, and writes the result
 * into the matching stored color. The stored colors must be set through their setters first,
 * because the result is written into them with setValue.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.HslColor;
import net.evsavo.document.RgbColor;
import net.evsavo.util.xml.XmlElement2;

/**
 * Resolves "phClr" placeholder colors of two elements against a given color.
 */
public class ColorTransformHelper {
    public XmlElement2 nodeElement;
    /**
     * applyColor reads attributes from these two elements without a null check, so both must be
     * assigned before it is called.
     */
    public XmlElement2 attributeElement;
    public XmlElement2 descendentElement;

    private RgbColor containsAttribute;
    private RgbColor containsDescendent;


    public ColorTransformHelper ()
    {
    }


    /**
     * Stores a new RgbColor built from value rather than value itself, so applyColor later writes
     * into this helper's own object.
     */
    public void setContainsAttribute(RgbColor value) {
        containsAttribute = new RgbColor(value);
    }

    public RgbColor getContainsAttribute() { return containsAttribute; }

    public void setContainsDescendent(RgbColor value) {
        containsDescendent = new RgbColor(value);
    }

    public RgbColor getContainsDescendent() { return containsDescendent; }


    public void applyColor(RgbColor color)
    {
        containsAttribute(color, attributeElement, containsAttribute);
        containsAttribute(color, descendentElement, containsDescendent);
    }


    /**
     * Does nothing unless parent has a val attribute equal to phClr. Shade and tint values are
     * divided by 100000.0, so an a:shade val of 50000 becomes 0.5. The satMod value is passed on
     * as read.
     */
    private static void containsAttribute (RgbColor color, XmlElement2 parent, RgbColor property)
    {
        // If the node contains a val attribute, get the value.
        if (parent.hasAttribute("val"))
        {
            String val = parent.getAttribute("val").getValue();
            if (val.equals("phClr")) {
                HslColor hsl = new HslColor(color);
                // Check for shade child.
                if (parent.hasDescendant("a:shade"))
                    hsl.dimLightness(Integer.parseInt(parent.getDescendantAttribute("a:shade", "val").getValue()) / 100000.0);
                // Check for tint child.
                if (parent.hasDescendant("a:tint"))
                    hsl.tint(Integer.parseInt(parent.getDescendantAttribute("a:tint", "val").getValue()) / 100000.0);
                // Check for satMod child.
                if (parent.hasDescendant("a:satMod"))
                    hsl.clampScaleSaturation(Integer.parseInt(parent.getDescendantAttribute("a:satMod", "val").getValue()));

                property.setValue(hsl.toRgbColor());
            }
        }
    }

}
