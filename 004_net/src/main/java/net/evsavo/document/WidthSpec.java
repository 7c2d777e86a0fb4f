package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.util.AssertException;

/**
 * Represents a width.
 */
public abstract class WidthSpec implements Serializable
    {
    private static final long serialVersionUID = 1;

    protected int widthUnits;
    protected int width;
    protected int trueWidth;    // true width, in twips.
    

    protected WidthSpec()
        {
        // Defaults to twips with width 0.
        widthUnits = 3;
        width = 0;
        trueWidth = 0;
        }

    /** Assign all the values from the specified object. */
    public void copyFrom(WidthSpec t)
        {
        widthUnits = t.widthUnits;
        width = t.width;
        trueWidth = t.trueWidth;
        }

    /** Does nothing by default. */
    public void onCopy(WidthSpec t)
        {
        }

    /**
     * Set the units that the width is specified in<br>
     * <code>0</code> use the cell; the width size is ignored when comparing<br>
     * <code>1</code> automatic<br>
     * <code>2</code> width is measured in percent, i.e. 50%=2500<br>
     * <code>3</code> width is measured in twips (1/20 points)
     */
    public void setWidthUnits(int u)
        {
        AssertException._assert((0 <= u) && (u <= 3));
        widthUnits = u;
        }

    /** Get the units that the width is specified in. See setWidthUnits for definitions of the values. */
    public int getWidthUnits()
        {
        return widthUnits;
        }

    /** Set the width. What the width represents is specified by <code>UNITS</code>. */
    public void setWidth(int w)
        {
        width = w;
        }

    /** Get the width. What the width represents is specified by <code>UNITS</code>. */
    public int getWidth()
        {
        return width;
        }

    /** Get the effective width (i.e. the width used when drawing): the true width, or the set width if no true width is known. */
    public int getEffectiveWidth()
        {
        // A trueWidth of 0 means unknown, and the stored width is returned in its own units. For
        // example, a percent width of 2500 returns 2500 fiftieths of a percent, not twips.
        if (trueWidth == 0)
            return width;
        return trueWidth;
        }

    /** Set the true width, in twips, determined by calculating the widths of the cells. The set width is the
        width specified in the document.
        @param trueWidth true width, in twips (1/20 of a point), or 0 if not specified.
    */
    public void setTrueWidth(int trueWidth)
        {
        this.trueWidth = trueWidth;
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof WidthSpec)) return false;

        final WidthSpec t = (WidthSpec) o;

        if (t.widthUnits != widthUnits) return false;
        // With units 0 the width is ignored. trueWidth is never compared.
        if ((widthUnits != 0) && (t.width != width)) return false;

        return true;
        }

    public int hashCode()
        {

        return (widthUnits == 0) ? 0 : widthUnits ^ width;
        }

    public String toString()
        {
        switch (widthUnits)
            {
            case 1:
                return "AUTO(" + trueWidth + ")";
            case 2:
                // Percent is stored in fiftieths and rounded half up to whole percent: 2500 gives
                // 50, 2524 gives 50, 2525 gives 51.
                return "" + ((width + 25) / 50) + "%(" + trueWidth + ")";
            case 3:
                return "" + width + "twips(" + trueWidth + ")";
            case 0:
                return "USE_CELL(" + trueWidth + ")";
            default:
                return "UNKNOWN";
            }
        }
    }
