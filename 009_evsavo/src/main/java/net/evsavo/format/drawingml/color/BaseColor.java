/*
 * Resolves a DrawingML color element into a ModifiedColorProperty. The base getColor turns the
 * inherited lumMod, lumOff, satMod, shade and tint adjustments into a property cached on the
 * instance, then reapplies this transformation to it. Each nested subclass is bound by JAXB to one
 * color element. It calls the base method first and then attaches its own base color: an AWT
 * system color, a color read from a Java system property, a hex RGB string or a theme scheme name.
 */
package net.evsavo.format.drawingml.color;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.chart.ModifiedColorProperty;

import org.apache.log4j.Logger;

/**
 * Base class defining shared resolving code for DrawingML colors.
 */
public class BaseColor extends ColorTransformation
{
    public static Logger log = Logger.getLogger(BaseColor.class);

    /**
     * Built on the first getColor call, then replaced by the result of each later call's
     * withTransformation.
     */
    private ModifiedColorProperty color; // cached

    public ModifiedColorProperty getColor()
    {
        // Unset adjustments are passed as null. The five arguments are read only on the first
        // call, because later calls skip this block.
        if (color == null)
        {
            color = new ModifiedColorProperty(
                    (lumMod.isSet() ? Integer.valueOf(lumMod.getValue()) : null),
                    (lumOff.isSet() ? Integer.valueOf(lumOff.getValue()) : null),
                    (satMod.isSet() ? Integer.valueOf(satMod.getValue()) : null),
                    (shade.isSet() ? Integer.valueOf(shade.getValue()) : null),
                    (tint.isSet() ? tint.getValue() : null)
            );
        }
        // Runs on every call, not only right after creation, and overwrites the cache. A subclass
        // adding its RGB or scheme value therefore works on the freshly transformed property.
        color = color.withTransformation(this);
        return color;
    }

    @XmlRootElement(name = "sysClr")
    public static class SystemColor extends BaseColor
    {
        @XmlAttribute(name = "val")
        public String systemColorName;

        /**
         * Maps DrawingML system color names to AWT desktop colors. The static block fills it once,
         * and afterwards it is only read.
         */
        private static final Map<String, Color> colorMap = new HashMap<String, Color>();

        static
        {
            colorMap.put("scrollBar", java.awt.SystemColor.scrollbar);
            colorMap.put("background", java.awt.SystemColor.desktop);
            colorMap.put("activeCaption", java.awt.SystemColor.activeCaption);
            colorMap.put("inactiveCaption", java.awt.SystemColor.inactiveCaption);
            colorMap.put("menu", java.awt.SystemColor.menu);
            colorMap.put("window", java.awt.SystemColor.window);
            colorMap.put("windowFrame", java.awt.SystemColor.windowBorder);
            colorMap.put("menuText", java.awt.SystemColor.menuText);
            colorMap.put("windowText", java.awt.SystemColor.windowText);
            colorMap.put("captionText", java.awt.SystemColor.activeCaptionText);
            colorMap.put("activeBorder", java.awt.SystemColor.activeCaptionBorder);
            colorMap.put("inactiveBorder", java.awt.SystemColor.inactiveCaptionBorder);
            colorMap.put("highlight", java.awt.SystemColor.textHighlight);
            colorMap.put("highlightText", java.awt.SystemColor.textHighlightText);
            colorMap.put("btnFace", java.awt.SystemColor.control);
            colorMap.put("btnShadow", java.awt.SystemColor.controlShadow);
            colorMap.put("grayText", java.awt.SystemColor.textInactiveText);
            colorMap.put("btnText", java.awt.SystemColor.controlText);
            colorMap.put("inactiveCaptionText", java.awt.SystemColor.inactiveCaptionText);
            colorMap.put("btnHighlight", java.awt.SystemColor.controlLtHighlight);
            colorMap.put("3dDkShadow", java.awt.SystemColor.controlDkShadow);
            colorMap.put("3dLight", java.awt.SystemColor.controlHighlight);
            colorMap.put("infoText", java.awt.SystemColor.infoText);
            colorMap.put("infoBk", java.awt.SystemColor.info);
        }

        @Override
        public ModifiedColorProperty getColor()
        {
            ModifiedColorProperty baseColor = super.getColor();

            // An unknown or null name falls to the else branch, which logs a warning and uses the
            // hex value 000000.
            if (colorMap.containsKey(systemColorName))
            {
                return baseColor.withRgb(colorMap.get(systemColorName));
            }
            else
            {
                log.warn("No system color for the value " + systemColorName + ". Using 000000 instead.");
                return baseColor.withRgbHex("000000");
            }
        }
    }


    /**
     * Preset color resolved through Color.getColor().
     */
    @XmlRootElement(name = "prstClr")
    public static class PresetColor extends BaseColor
    {
        @XmlAttribute(name = "val")
        private String presetColorName;

        public String getPresetColorName()
        {
            return presetColorName;
        }

        @Override
        public ModifiedColorProperty getColor()
        {
            ModifiedColorProperty baseColor = super.getColor();

            // Color.getColor looks up a Java system property with the preset's name and decodes it
            // as an integer RGB. It returns null when no such property exists.
            return baseColor.withRgb(Color.getColor(presetColorName));
        }
    }


    @XmlRootElement(name = "srgbClr")
    public static class SrgbColor extends BaseColor
    {
        @XmlAttribute(name = "val")
        public String srgbValColor;

        @Override
        public ModifiedColorProperty getColor()
        {
            ModifiedColorProperty baseColor = super.getColor();

            // The val attribute's hex string is passed to withRgbHex as read, for example FF0000.
            return baseColor.withRgbHex(srgbValColor);
        }

        public String getSrgbValue()
        {
            return srgbValColor;
        }

        public void setSrgbValue(String hexColor)
        {
            this.srgbValColor = hexColor;
        }
    }


    @XmlRootElement(name = "schemeClr")
    public static class SchemeColor extends BaseColor
    {
        @XmlAttribute(name = "val")
        public String themeName;

        @Override
        public ModifiedColorProperty getColor()
        {
            ModifiedColorProperty baseColor = super.getColor();

            return baseColor.withSchemeColor(themeName);
        }

        /**
         * Copies the adjustments that ColorTransformation.assign handles, then the theme name, so
         * this object mirrors the placeholder's scheme color.
         */
        public void assign(BaseColor.SchemeColor schemeColor)
        {
            super.assign(schemeColor);
            themeName = schemeColor.themeName;
        }
    }

}
