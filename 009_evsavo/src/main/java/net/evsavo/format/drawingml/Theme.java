package net.evsavo.format.drawingml;

import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;

    /**
     * Represents a theme part in a WordprocessingML file.
     */
    public class Theme implements Parsable
    {
        private ColorScheme colorScheme = new ColorScheme();

        /**
         * Parses the given XML and returns a Theme instance.
         * @param XML The XML to parse.
         * @return The parsed Theme instance.
         */
        public static Theme parse(String XML) throws TinyException
        {
            // The constructor is private, so parse is the only way to get a Theme.
            Theme theme = new Theme();
            Parser p = new Parser();
            p.parse(XML, theme);
            return theme;
        }

        private Theme()
        {
        }
        
        /**
         * Gets the ColorScheme for this theme.
         * @return the ColorScheme for this theme.
         */
        public ColorScheme getColorScheme()
        {
            return colorScheme;
        }
        
        @Override
        public Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            // Every element other than clrScheme returns this, so the whole tree is searched for
            // the color scheme.
            if (qualifiedName.uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main") &&
                qualifiedName.localName.equals("clrScheme"))
                return colorScheme;
            else
                return this;
        }

        /**
        * Represents a ColorSchemeColor in a theme.
        */
        public static class ColorSchemeColor implements Parsable
        {
        	private String value;

            /**
            * Initializes a new instance of this class.
            */
            public ColorSchemeColor()
            {
                // Defaults to "000000", so a scheme slot missing from the theme reads as black.
                value = "000000";
            }

            /**
            * Gets the hexadecimal value for this ColorSchemeColor.
            * @return The hexadecimal value for this ColorSchemeColor.
            */
            public String getValue()
            {
            	return value;
            }

            /**
            * Gets the value for this ColorSchemeColor as a hexadecimal literal.
            * @return The value for this ColorSchemeColor as a hexadecimal literal.
            */
            public String getHexValue()
            {
                return "0x" + value;
            }

            /**
            * Gets the value for this ColorSchemeColor as an int.
            * @return The value for this ColorSchemeColor as an int.
            */
            public int getIntValue()
            {
                // The "0x" prefix makes Integer.decode read hexadecimal; for example, "FF0000"
                // gives 16711680. Text that is not hexadecimal throws NumberFormatException.
                return (int)Integer.decode(getHexValue());
            }

            @Override
            public Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
            {
                // Only an srgbClr child sets the value; any other color form leaves it unchanged.
                // Returning this for every child keeps nested elements routed here.
                if (qualifiedName.uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main") &&
                    qualifiedName.localName.equals("srgbClr"))
                    value = subElement.getAttributeValue("val");

                return this;
            }
        }

        /**
        * Represents a ColorScheme in a theme.
        */
        public static class ColorScheme implements Parsable
        {
            /**
             * Only these twelve slot names are stored; other children of clrScheme fall through to
             * the scheme itself.
             */
            private static final String[] KNOWN_COLORS = new String[] { "dk1", "lt1", "dk2", "lt2", "accent1", "accent2",
                "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink" };

           	private HashMap colors;

            /**
            * Initializes a new instance of this class.
            */
            public ColorScheme()
            {
                // Every known slot is filled up front, so getColor returns a color for these names
                // even when the theme omits them.
                colors = new HashMap(KNOWN_COLORS.length);

                for (int i = 0; i < KNOWN_COLORS.length; i++)
                {
                    colors.put(KNOWN_COLORS[i], new ColorSchemeColor());
                }
            }

            /**
            * Gets the ColorSchemeColor corresponding to the given name.
            * @param name The name whose corresponding color to obtain.
            * @return The ColorSchemeColor corresponding to the given name.
            * @throws RuntimeException If no color exists with the given name.
            */
            public ColorSchemeColor getColor(String name)
            {
                if (!containsColor(name))
                    throw new RuntimeException("Color scheme does not contain color '" + name + "'");

                return (ColorSchemeColor)colors.get(name);
            }

            @Override
            public Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
            {
                // The local name must match a slot name exactly, including case.
                if (qualifiedName.uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main") &&
                    containsColor(qualifiedName.localName))
                    return (ColorSchemeColor)colors.get(qualifiedName.localName);
                else
                    return this;
            }

            private boolean containsColor(String name)
            {
            	return colors.containsKey(name);
            }
        }


    }
