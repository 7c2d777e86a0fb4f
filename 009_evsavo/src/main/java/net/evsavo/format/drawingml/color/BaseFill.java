/*
 * Holds the color choice of a DrawingML fill. getColorTransform checks the scheme color first,
 * then sRGB, then system color, and returns a plain BaseColor when none is present.
 * replacePlaceholderColor writes a scheme color into the fill, and by that order the scheme color
 * then wins over any sRGB or system color already set.
 */
package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlElement;

import net.evsavo.chart.ModifiedColorProperty;
import net.evsavo.document.xml.BaseXmlProperty;

public class BaseFill extends BaseXmlProperty
{
    @XmlElement(name = "schemeClr")
    private BaseColor.SchemeColor schemeClr;
    @XmlElement(name = "srgbClr")
    protected BaseColor.SrgbColor srgbClr;
    @XmlElement(name = "prstClr")
    private BaseColor.SrgbColor prstClr;
    @XmlElement(name = "sysClr")
    private BaseColor.SystemColor sysClr;

    public ModifiedColorProperty getColor()
    {
        return getColorTransform().getColor();
    }

    public BaseColor getColorTransform()
    {
        if (schemeClr != null)
        {
            return schemeClr;
        }
        else
        {
            if (srgbClr != null)
            {
                return srgbClr;
            }
            else if (sysClr != null)
            {
                return sysClr;
            }

            // A fresh BaseColor carries only empty adjustments, so getColor never dereferences a
            // null object on this path.
            return new BaseColor();
        }
    }

    public BaseColor.SchemeColor getSchemeColor()
    {
        return this.schemeClr;
    }

    public void replacePlaceholderColor(BaseColor.SchemeColor placeholder)
    {
        if (this.schemeClr == null)
        {
            this.schemeClr = new BaseColor.SchemeColor();
        }
        this.schemeClr.assign(placeholder);
    }

    /**
     * Black with a stored alpha of 0, which getAlpha scales to 0 out of 255.
     */
    public static SolidFill createTransparentFill()
    {
        BaseColor.SrgbColor trans = new BaseColor.SrgbColor();
        trans.setSrgbValue("000000");
        trans.setAlpha(0);
        SolidFill fill = new SolidFill();
        fill.srgbClr = trans;
        return fill;
    }
}
