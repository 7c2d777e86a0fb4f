/*
 * Parses a border value written as X or Xpx into twips, at 20 twips per pixel. Any other form
 * fails with HtmlParseException. The constructor checks the value with isPixelValue, then
 * parsePixels strips the px suffix and parses the digits, and getValue3 returns the stored twips.
 */
package net.evsavo.format.htm;

import net.evsavo.util.TextUtils;

class BorderAttribute extends Attribute2 {

    private int twips;

    public BorderAttribute(String name, HtmlTag container) throws HtmlParseException
    {
        super("border", name, container);

        // For example, both "3px" and "3" give 3 * 20 = 60 twips.
        if (isPixelValue(name))
            twips = parsePixels(name) * 20;
        else
            throw new HtmlParseException("An invalid pixel value was encountered in a border " +
                "attribute. Pixel attributes must be in the form of X or Xpx " +
                "where X is a nonnegative integer.");
    }

    private int parsePixels(String value) throws HtmlParseException
    {
        if (!isPixelValue(value))
            throw new HtmlParseException("An invalid pixel value was encountered in a border " +
                "attribute. Pixel attributes must be in the form of X or Xpx " +
                "where X is a nonnegative integer.");

        // isPixelValue only accepts px as the final two characters. With no px, the whole string
        // is taken as the digits.
        int pixelPart = value.indexOf("px");

        if (pixelPart == -1)
            pixelPart = value.length();

        // Parse as decimal so leading zeros are not read as octal.
        return Integer.parseInt(value.substring(0, pixelPart));
    }

    private boolean isPixelValue(String value) throws HtmlParseException
    {
        if (value == null || value.trim().length() < 1)
            return false;

        String byDigits = value;

        int pixelPart = value.indexOf("px");

        if (pixelPart != -1)
        {
            // Rejects a px that is not at the end, such as "3px5".
            if (pixelPart != value.length() - 2)
                return false;

            byDigits = value.substring(0, pixelPart);
        }

        // Now check that byDigits has only digits.
        if (!TextUtils.isNumeric(byDigits))
            return false;

        return true;
    }

    /**
     * Gets the twips value for this border attribute.
     */
    public int getValue3()
    {
        return twips;
    }
}
