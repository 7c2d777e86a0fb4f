package net.evsavo.document.element;

import net.evsavo.document.model.ParaBase;

/**
 * A line of paragraph.
 *
 */
public abstract class ElementLine extends Element
    {
    /** Ascent of the line (above the baseline). */
    private int ascent;
    /** Number of points to leave above this line. */
    private int spaceBefore;
    /** Descent of the line (at or below the baseline). */
    private int descent;
    /** Extra space on the line after ascent and descent space. */
    private int leading;
      /** Indentation of lines. */
    private int indent;
    /** Width of line. */
    private int width;
    /** Right indentation of lines. */
    private int rightIndent;
    /** Line-spacing property. */
    private int lineSpacing;
    /** Width of the whitespace characters on the line. */
    private int spaceWidth;

    /***
     * Create an empty line.
     */
    public ElementLine()
        {
        // All nine metrics start at zero, so getTotalHeight and getNaturalHeight of a fresh line
        // are both 0.
        ascent = 0;
        spaceBefore = 0;
        descent = 0;
        leading = 0;
        indent = 0;
        width = 0;
        rightIndent = 0;
        lineSpacing = 0;
        spaceWidth = 0;
        }

    /***
     *  Create a copy.
     */
    protected ElementLine(ElementLine src)
        {
        super(src);
        // Only the nine line metrics are copied here; base Element state comes from super(src).
        copyLayoutFrom(src);
        }

    /**
     * Copies every line metric, including indent and lineSpacing, but nothing held by Element
     * itself. src must not be null.
     */
    public void copyLayoutFrom(ElementLine src)
        {
        ascent = src.ascent;
        spaceBefore = src.spaceBefore;
        descent = src.descent;
        leading = src.leading;
        indent = src.indent;
        width = src.width;
        rightIndent = src.rightIndent;
        lineSpacing = src.lineSpacing;
        spaceWidth = src.spaceWidth;
        }

    /***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param testObj object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object testObj)
        {
        ElementLine ln;

        // Appearance equality covers ascent, spaceBefore, descent, leading, width and rightIndent.
        // indent, lineSpacing and base Element state are not compared.
        if (!(testObj instanceof ElementLine))
             return false;
        ln = (ElementLine) testObj;

        // Test simple properties
        if (ln.ascent != ascent)
            return false;
        if (ln.spaceBefore != spaceBefore)
            return false;
        if (ln.descent != descent)
            return false;
        if (ln.leading != leading)
            return false;
        if (ln.width != width)
             return false;
        if (ln.rightIndent != rightIndent)
             return false;
        return true;
        }

    /***
     * Compute a hashcode from Element's contents.
     * @return Hash code for content */
    public int hashCode()
        {
        // XOR of fields that equals compares, so lines that are equal hash alike. XOR ignores
        // order: ascent 3 with descent 5 hashes the same as ascent 5 with descent 3.
        return ascent ^ descent ^ leading ^ width ^ rightIndent;
        }

    /***
     * Reset layout information (position, sizes). */
    public void resetLayout()
        {
        // Every line metric is cleared after the base layout reset.
        super.resetLayout();
        width = 0;
        rightIndent = 0;
        ascent = 0;
        spaceBefore = 0;
        descent = 0;
        leading = 0;
        indent = 0;
        width = 0;
        rightIndent = 0;
        lineSpacing = 0;
        spaceWidth = 0;
        }

    /**
     * Width of whitespace characters.
     * @return Width of whitespace characters.
     */
    public int getSpaceWidth()
        {
        return spaceWidth;
        }

    /**
     * Width of whitespace characters.
     * @param spaceWidth Whitespace width.
     */
    public void setSpaceWidth(int spaceWidth)
        {
        this.spaceWidth = spaceWidth;
        }

    public void setAscent(int value)
        {
        ascent = value;
        }

    public int getAscent()
        {
        return ascent;
        }

    /** Number of points to leave above this line. */
    public int getSpaceBefore()
        {
        return spaceBefore;
        }

    public void setSpaceBefore(int value)
        {
        spaceBefore = value;
        }

    /**
     * spaceBefore is not added to the ascent. It only raises the top of the line when it is
     * larger. Example: ascent 12 and spaceBefore 18 give 18.
     */
    public int getMaxAscent()
        {
        return Math.max(ascent, spaceBefore);
        }

    public void setDescent(int value)
        {
        descent = value;
        }

    public int getDescent()
        {
        return descent;
        }

    public void setLeading(int value)
        {
        leading = value;
        }

    public int getLeading()
        {
        return leading;
        }


    public int getIndent()
        {
        return indent;
        }

    public void setIndent(int value)
        {
        indent = value;
        }

    public void setWidth(int value)
        {
        width = value;
        }

    /***
     * Return the width of the line.
     * @return width of the line */
    public int getWidth()
        {
        return width;
        }

    public int getRightIndent()
        {
        return rightIndent;
        }

    public void setRightIndent(int value)
        {
        rightIndent = value;
        }

    public int getTotalHeight()
        {
        // Uses getMaxAscent. Example: ascent 12, spaceBefore 18, descent 4 and leading 2 give 18 +
        // 4 + 2 = 24.
        return getMaxAscent() + descent + leading;
        }

    public int getNaturalHeight()
        {
        // Ignores spaceBefore. The same example gives 12 + 4 + 2 = 18.
        return ascent + descent + leading;
        }

    /** Line-spacing property. */
    public int getLineSpacing()
        {
        return lineSpacing;
        }

    /** Line-spacing property. */
    public void setLineSpacing(int value)
        {
        lineSpacing = value;
        }

    public void scale(ElementSection sect, double scaleFactor)
        {
        super.scale(sect, scaleFactor);
        setIndent(scaleX(sect, getIndent(), scaleFactor));
        }

    /**
     * Convert element to string.
     */
    public String toString()
        {
        return "as:" + ascent + ",de:" + descent +
                    ",ld:" + leading + ",wid:" + width;
        }

    /**
	 * create from a base object.
	 */
	public ElementLine(ParaBase src)
		{
		super();
		// A null source field leaves that metric at its default of 0.
		if (src.ascent != null) ascent = src.ascent;
		if (src.spaceBefore != null) spaceBefore = src.spaceBefore;
		if (src.descent != null) descent = src.descent;
		if (src.leading != null) leading = src.leading;
		if (src.indent != null) indent = src.indent;
		if (src.width != null) width = src.width;
		if (src.rightIndent != null) rightIndent = src.rightIndent;
		if (src.lineSpacing != null) lineSpacing = src.lineSpacing;
		}

    } // end ElementLine class
