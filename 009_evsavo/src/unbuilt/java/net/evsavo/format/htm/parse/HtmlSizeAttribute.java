/*
 * Size attribute that turns its value into half points when it is built. If that conversion
 * throws, it falls back in steps until a number is stored.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.env.W_2;

class HtmlSizeAttribute
    extends HtmlTagAttribute
{
    private double sizeHalfPts;

    public HtmlSizeAttribute(String value, HtmlTag tag)
    {
        super("size", value, tag);

        //  falls back to size "3", then to 20 half points
        try
        {
            this.sizeHalfPts = M_2.F(value);
        }
        catch (HtmlParseException e)
        {
            try
            {
                this.sizeHalfPts = M_2.I("3");
            }
            catch (HtmlParseException e2)
            {
                W_2.I();
                // This fixed value lets construction finish whenever both conversions throw
                // HtmlParseException.
                this.sizeHalfPts = 20.0;
            }
        }
    }

    /**
     * Returns the value fixed during construction, which is never recomputed.
     */
    public double getSizeInHalfPts()
    {
        return this.sizeHalfPts;
    }
}
