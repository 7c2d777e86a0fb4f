/*
 * Parses a width value written as Npx, N% or a bare N, and records which form it had. Pixel
 * values, with or without px, are stored as twips at 20 per pixel and tagged WIDTH_PIXELS.
 * Percentages are stored unchanged and tagged WIDTH_PERCENT. Each getter throws HtmlParseException
 * unless the tag matches, so callers should check getWidthType first.
 */
package net.evsavo.format.htm;

import net.evsavo.util.TextUtils;

class WidthAttribute extends Attribute2 {
    private static final String WIDTH_PIXELS = "width_twips";
    private static final String WIDTH_PERCENT = "width_percent";

    /**
     * Only the field chosen by widthType is meaningful; the other one stays 0.
     */
    private int widthTwips;
    private int widthPercent;
    private String widthType;

    public WidthAttribute(String name, HtmlTag container) throws HtmlParseException
    {
        super("width", name, container);

        if (isPixelWidth(name))
        {
            // Drops the last two characters, so "50px" gives "50" and 50 * 20 = 1000 twips.
            String byPx = name.substring(0, name.length() - 2);

            try
            {
                widthTwips = Integer.parseInt(byPx) * 20;
                widthType = WIDTH_PIXELS;
            }
            catch (NumberFormatException nfex)
            {
                throw new HtmlParseException("Invalid width attribute: " + byPx + ". px " +
                    "values must be in the form Npx where N is a non-negative integer.");
            }
        }
        else if (isPercentWidth(name))
        {
            // Drops the trailing %, so "75%" gives a widthPercent of 75.
            String byPercent = name.substring(0, name.length() - 1);

            try
            {
                widthPercent = Integer.parseInt(byPercent);
                widthType = WIDTH_PERCENT;
            }
            catch (NumberFormatException nfex)
            {
                throw new HtmlParseException("Invalid width attribute: " + byPercent + ". Percent " +
                    "values must be in the form N% where N is a non-negative integer.");
            }
        }
        else if (TextUtils.isNumeric(name))
        {
            // A bare number counts as pixels, so "10" gives 200 twips.
            widthTwips = Integer.parseInt(name) * 20;
            widthType = WIDTH_PIXELS;
        }
        else
        {
            throw new HtmlParseException("Invalid width attribute: " + name + ". Value must be in the form" +
                " Npx, N%, or N, where N is a non-negative integer.");
        }
    }

    private boolean isPixelWidth(String value)
    {
        if (value == null)
            return false;

        // Requires at least one character before the px suffix.
        if (value.length() < 3)
            return false;

        if (!value.endsWith("px"))
            return false;

        return TextUtils.isNumeric(value.substring(0, value.indexOf("px")));
    }

    private boolean isPercentWidth(String value)
    {
        if (value == null)
            return false;

        if (value.length() < 2)
            return false;

        if (!value.endsWith("%"))
            return false;

        return TextUtils.isNumeric(value.substring(0, value.indexOf("%")));
    }

    public int getWidthTwips2() throws HtmlParseException
    {
        // widthType only ever holds one of the two constants, so this reference comparison matches
        // the tag set by the constructor.
        if (widthType != WIDTH_PIXELS)
            throw new HtmlParseException("Cannot call getWidthTwips() when width " +
                "type is not WIDTH_TWIPS.");

        return widthTwips;
    }

    public int getWidthPercent() throws HtmlParseException
    {
        if (widthType != WIDTH_PERCENT)
            throw new HtmlParseException("Cannot call getWidthPeTwrcentips() when width " +
                "type is not WIDTH_PERCENT.");

        return widthPercent;
    }

    public String getWidthType()
    {
        // The constructor either sets a type or throws, so this never returns null on a
        // constructed object.
        return widthType;
    }
}
