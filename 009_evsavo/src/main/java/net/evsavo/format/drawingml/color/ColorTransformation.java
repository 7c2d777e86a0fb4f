/*
 * Holds the DrawingML color adjustment child elements (luminance, saturation, hue, RGB channels,
 * alpha, gamma and related ones), bound by JAXB as XmlValueProperty objects. The constructor gives
 * every field an empty property, so callers can call isSet without null checks. Only a subset of
 * the fields takes part in isSet and assign. Alpha is private and is read through a getter that
 * rescales it.
 */
package net.evsavo.format.drawingml.color;

import javax.xml.bind.annotation.XmlElement;

import net.evsavo.document.xml.XmlValueProperty;

public class ColorTransformation
{
    @XmlElement(name = "lumMod")
    public XmlValueProperty lumMod;
    @XmlElement(name = "lumOff")
    public XmlValueProperty lumOff;
    @XmlElement(name = "tint")
    public XmlValueProperty tint;
    @XmlElement(name = "shade")
    public XmlValueProperty shade;
    @XmlElement(name = "comp")
    public XmlValueProperty comp;
    @XmlElement(name = "inv")
    public XmlValueProperty inv;
    @XmlElement(name = "gray")
    public XmlValueProperty gray;
    /**
     * Raw alpha as read from XML or set by setAlpha, in units where 100000 maps to 255. It is read
     * back only through getAlpha, which rescales it.
     */
    @XmlElement(name = "alpha")
    private XmlValueProperty.XmlIntProperty m_alpha;
    @XmlElement(name = "alphaOff")
    public XmlValueProperty alphaOff;
    @XmlElement(name = "alphaMod")
    public XmlValueProperty alphaMod;
    @XmlElement(name = "hue")
    public XmlValueProperty hue;
    @XmlElement(name = "hueOff")
    public XmlValueProperty hueOff;
    @XmlElement(name = "hueMod")
    public XmlValueProperty hueMod;
    @XmlElement(name = "sat")
    public XmlValueProperty sat;
    @XmlElement(name = "satOff")
    public XmlValueProperty satOff;
    @XmlElement(name = "satMod")
    public XmlValueProperty satMod;
    @XmlElement(name = "lum")
    public XmlValueProperty lum;
    @XmlElement(name = "red")
    public XmlValueProperty red;
    @XmlElement(name = "redOff")
    public XmlValueProperty redOff;
    @XmlElement(name = "redMod")
    public XmlValueProperty redMod;
    @XmlElement(name = "green")
    public XmlValueProperty green;
    @XmlElement(name = "greenOff")
    public XmlValueProperty greenOff;
    @XmlElement(name = "greenMod")
    public XmlValueProperty greenMod;
    @XmlElement(name = "blue")
    public XmlValueProperty blue;
    @XmlElement(name = "blueOff")
    public XmlValueProperty blueOff;
    @XmlElement(name = "blueMod")
    public XmlValueProperty blueMod;
    @XmlElement(name = "gamma")
    public XmlValueProperty gamma;
    @XmlElement(name = "invGamma")
    public XmlValueProperty invGamma;

    /**
     * Every field starts as an empty property, so none is null after construction.
     */
    public ColorTransformation()
    {
        super();
        this.lumMod = new XmlValueProperty();
        this.lumOff = new XmlValueProperty();
        this.tint = new XmlValueProperty();
        this.shade = new XmlValueProperty();
        this.comp = new XmlValueProperty();
        this.inv = new XmlValueProperty();
        this.gray = new XmlValueProperty();
        this.m_alpha = new XmlValueProperty.XmlIntProperty();
        this.alphaOff = new XmlValueProperty();
        this.alphaMod = new XmlValueProperty();
        this.hue = new XmlValueProperty();
        this.hueOff = new XmlValueProperty();
        this.hueMod = new XmlValueProperty();
        this.sat = new XmlValueProperty();
        this.satOff = new XmlValueProperty();
        this.satMod = new XmlValueProperty();
        this.lum = new XmlValueProperty();
        this.red = new XmlValueProperty();
        this.redOff = new XmlValueProperty();
        this.redMod = new XmlValueProperty();
        this.green = new XmlValueProperty();
        this.greenOff = new XmlValueProperty();
        this.greenMod = new XmlValueProperty();
        this.blue = new XmlValueProperty();
        this.blueOff = new XmlValueProperty();
        this.blueMod = new XmlValueProperty();
        this.gamma = new XmlValueProperty();
        this.invGamma = new XmlValueProperty();
    }

    /**
     * True only when lumMod, lumOff, tint, shade, satMod or alpha holds a value. Hue, gamma, the
     * RGB channels and the other adjustments are ignored here.
     */
    public boolean isSet()
    {
        return (this.lumMod.isSet() || this.lumOff.isSet() || this.tint.isSet() || this.shade.isSet()
                || this.satMod.isSet() || this.m_alpha.isSet());
    }

    public XmlValueProperty.XmlIntProperty getAlpha()
    {
        // Returns a new property on each call, left unset when no alpha was read, so callers
        // cannot change the stored alpha through it.
        XmlValueProperty.XmlIntProperty alpha = new XmlValueProperty.XmlIntProperty();
        if (this.m_alpha.isSet())
        {
            // Maps 0..100000 onto 0..255 with integer division. For example, 50000 * 255 / 100000
            // = 127, since 127.5 is truncated. For inputs up to 100000 the product stays within
            // int range.
            alpha.setValue(m_alpha.getValue() * 255 / 100000);
        }
        return alpha;
    }

    /**
     * Stores the value unscaled, in the XML units, so 100000 becomes 255 once read through
     * getAlpha.
     */
    public void setAlpha(int value)
    {
        m_alpha.setValue(value);
    }

    /**
     * Copies only lumMod, lumOff, tint, shade, lum, alpha and satMod from the placeholder. All
     * other adjustments on this object keep their current values.
     */
    public void assign(ColorTransformation placeholder)
    {
        this.lumMod.assign(placeholder.lumMod);
        this.lumOff.assign(placeholder.lumOff);
        this.tint.assign(placeholder.tint);
        this.shade.assign(placeholder.shade);
        this.lum.assign(placeholder.lum);
        this.m_alpha.assign(placeholder.m_alpha);
        this.satMod.assign(placeholder.satMod);
    }
}
