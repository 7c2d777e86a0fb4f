package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.util.AssertException;

/**
 * A Style holds the paragraph and character properties of a named style, plus the table, row and cell
 * properties when it is a table style.
 */
public class Style implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;
    private String name;                    // get/setName.
    private String id;                      // get/setId.
    private int num;                        // get/setNum.
    private int styleType;                  // get/setStyleType (1 paragraph, 2 character, 3 table, 4 list).
    private String basedOn;                 // get/setBasedOn - may be null.
    private String linkStyle;               // get/setLinkStyle - may be null.

    private ElementPara para;               // get/getPara - modifications on this will modify this style.
    private ElementChar chr;                // get/getChr - modifications on this will modify this style.
    private ElementTableProps tableProps;   // get/getTableProps - modifications on this will modify this style.
    private ElementRowProps rowProps;       // get/getRowProps - modifications on this will modify this style.
    private ElementCellProps cellProps;     // get/getCellProps - modifications on this will modify this style.

    private boolean legit;                  // get/markLegit/isLegit - true if this is a real sytle.
    private boolean defaultStyle;           // is marked as the default style
    private boolean used;                   // is used in the current document

    /**
     * A new style starts as a paragraph style with no table, row or cell properties, and stays not
     * legit until setName or setNum is called. The character properties are built on top of this
     * style's own paragraph properties.
     */
    public Style(SubDocument celldoc)
	{
        name = "";
        id = "";
        num = 0;
        styleType = 1;
        basedOn = null;
        linkStyle = null;
        para = new ElementPara(celldoc);
        chr = new ElementChar(para);
        legit = false;
        defaultStyle = false;
        used = false;
        tableProps = null;
        rowProps = null;
        cellProps = null;
	}

    public Style(DocumentSettings doc)
	{
        name = "";
        id = "";
        num = 0;
        styleType = 1;
        basedOn = null;
        linkStyle = null;
        para = new ElementPara(doc);
        chr = new ElementChar(para);
        legit = false;
        defaultStyle = false;
        used = false;
        tableProps = null;
        rowProps = null;
        cellProps = null;
	}

    /**
     * Paragraph and character properties are rebuilt from the source's, not shared with it. The
     * table, row and cell properties are copied only when the source has table properties; in that
     * case its row and cell properties must also be non-null.
     */
    public Style(Style copy)
	{
        name = copy.name;
        id = copy.id;
        num = copy.num;
        styleType = copy.styleType;
        basedOn = copy.basedOn;
        linkStyle = copy.linkStyle;
        para = new ElementPara(copy.para, true);
        chr = new ElementChar(copy.chr);
        legit = copy.legit;
        defaultStyle = copy.defaultStyle;
        used = copy.used;
        if (copy.tableProps == null)
        {
            tableProps = null;
            rowProps = null;
            cellProps = null;
        }
        else
        {
            tableProps = new ElementTableProps(copy.tableProps, 47);
            rowProps = new ElementRowProps(copy.rowProps);
            cellProps = new ElementCellProps(copy.cellProps);
        }
	}

	/**
	 * Sets the name of the style.
	 *
	 * @param name The name of the style.
	 */
    public void setName(String name)
	{
		this.name = name;
        // Naming a style marks it as a real style. setId does not do this, but setNum does.
        legit = true;
	}

	/**
	 * Gets the name of the style.
	 *
	 * @return The name of the style.
	 */
    public String getName()
	{
		return this.name;
	}

	/**
	 * Gets the internal id for the style. If no id is set (empty), the name is returned instead.
	 *
	 * @return The internal id for the style, or the name if the id is empty.
	 */
    public String getEffectiveId()
    {
        // The id starts as "" and falls back to the name while it stays empty. Setting it to null
        // makes this call throw.
        if (this.id.length() == 0)
            return name;
        return this.id;
    }

	/**
	 * Sets the internal id for the style.
     *
	 * @param id The internal id for the style.
	 */
    public void setId(String id)
    {
        this.id = id;
    }

	/**
	 * Sets the sequence index of the style.
	 *
	 * @param num The sequence index of the style.
	 */
    public void setNum(int num)
	{
		this.num = num;
        legit = true;
	}

	/**
	 * Gets the sequence index of the style.
	 *
	 * @return The sequence index of the style.
	 */
    public int getNum()
	{
		return this.num;
	}

	/**
	 * Gets the type of the style (1 paragraph, 2 character, 3 table, 4 list).
	 *
	 * @return The type of the style.
	 */
    public int getStyleType()
	{
		return styleType;
	}

	/**
	 * Sets the type of the style (1 paragraph, 2 character, 3 table, 4 list). A table style gets new
	 * table, row and cell properties.
	 *
	 * @param styleType The type of the style.
	 */
    public void setStyleType(int styleType)
	{
		this.styleType = styleType;
        // Only type 3 creates table, row and cell properties, and any existing ones are replaced
        // by fresh ones. Setting a table style to type 3 again discards edits made through
        // getTableProps, getRowProps and getCellProps. Changing to another type keeps whatever was
        // there.
        if (styleType == 3)
		{
			tableProps = new ElementTableProps();
			rowProps = new ElementRowProps();
			cellProps = new ElementCellProps();
		}
	}

	/**
	 * Gets the name of the style this one is based on (may be null).
	 *
	 * @return Name of the parent style (null if none).
	 */
    public String getBasedOn()
	{
		return this.basedOn;
	}

	/**
	 * Sets the name of the style this one is based on (may be null).
	 *
	 * @param basedOn Name of the parent style (null if none).
	 */
    public void setBasedOn(String basedOn)
	{
		this.basedOn = basedOn;
	}

	/**
	 * Gets the name of the style this one is linked to (may be null).
	 *
	 * @return Name of the linked style (null if none).
	 */
    public String getLinkStyle()
	{
		return this.linkStyle;
	}

	/**
	 * Sets the name of the style this one is linked to (may be null).
	 *
	 * @param linkStyle Name of the linked style (null if none).
	 */
    public void setLinkStyle(String linkStyle)
	{
		this.linkStyle = linkStyle;
	}

	/**
	 * Gets the ElementChar for this style. Modifications to it update this style.
	 *
	 * @return The ElementChar for this style.
	 */
    public ElementChar getChr()
	{
		return chr;
	}

	/**
	 * Gets the ElementPara for this style. Modifications to it update this style.
	 *
	 * @return The ElementPara for this style.
	 */
    public ElementPara getPara()
	{
		return para;
	}

	/**
	 * Gets the ElementTableProps for this style. Modifications to it update this style
	 * (null unless this is a table style).
	 *
	 * @return The ElementTableProps for this style.
	 */
    public ElementTableProps getTableProps()
	{
		return tableProps;
	}

	/**
	 * Gets the ElementRowProps for this style. Modifications to it update this style (null unless this is a table style).
	 *
	 * @return The ElementRowProps for this style.
	 */
    public ElementRowProps getRowProps()
	{
		return rowProps;
	}

	/**
	 * Gets the ElementCellProps for this style. Modifications to it update this style (null unless this is a table style).
	 *
	 * @return The ElementCellProps for this style.
	 */
    public ElementCellProps getCellProps()
	{
		return cellProps;
	}

	/**
	 * This defines that this object is an actual style in the document (vs one 'created' by us for storage).
	 */
    public void markLegit()
	{
		legit = true;
	}

	/**
	 * Returns true if this object is an actual style in the document (vs one 'created' by us for storage).
	 *
	 * @return True if it is a legit style.
	 */
    public boolean isLegit()
	{
		return this.legit;
	}

	/**
	 * Determines if this is the default style.
	 *
	 * @return True if the default.
	 */
    public boolean isDefaultStyle()
	{
		return defaultStyle;
	}

	/**
	 * Sets if this is the default style.
	 *
	 * @param defaultStyle True if the default.
	 */
    public void setDefaultStyle(boolean defaultStyle)
	{
		this.defaultStyle = defaultStyle;
	}

	/**
	 * If this is a heading style, gets the heading level, otherwise -1.
	 *
	 * @return Heading level, 1 if title, -1 if not a heading.
	 */
    public int getHeadingLevel()
	{
        // "Title" in any case gives 1. A name must be longer than 7 characters and start with
        // "heading" in any case. For example "Heading 2" gives 2, while "Heading" alone gives -1.
        if (name.compareToIgnoreCase("title") == 0)
            return 1;
        if ((name.length() <= 7) || (name.substring(0, 7).compareToIgnoreCase("heading") != 0))
			return -1;

        try {
            // trim allows a space between "heading" and the digits. The digits are returned as-is,
            // so "Heading 12" gives 12.
            return Integer.parseInt(name.substring(7).trim());
        } catch (NumberFormatException e) {
            // A non-numeric suffix, as in "Headings", trips the assertion and, if that returns, is
            // reported as not a heading.
            AssertException._assert(false);
            return -1;
        }
	}

    /**
     * Sets if this style has actually been used in the document.
     *
     * @param used True if used in the document.
     */
    public void setUsed(boolean used)
    {
        this.used = used;
    }

    /**
     * Determined if this style has actually been used in the document.
     *
     * @return True if used in the document, false if not.
     */
    public boolean isUsed()
    {
        return used;
    }

    public String toString()
    {
        // The table part is written only for type 3 and expects its table properties to be
        // non-null. The paragraph part is left out for character styles. A type outside 1-4 makes
        // typeName throw, so toString throws for it too.
        return "Style{" + num + "," + name + "," + typeName(styleType) + "," +
                (styleType != 3 ? ""
                        : "TABLE[" + tableProps.toString() + "," + rowProps.toString() + "," + cellProps.toString() + "],") +
                (styleType == 2 ? "" : para.toString() + ",") + chr.toString() + "";
    }

	/**
	 * Allows Styles to be sorted by our sequence number.
	 *
	 * @param o The value being compared.
	 * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 */
    public int compareTo(Object o)
	{
		// Sorts ascending by num; styles with the same num compare as equal. Passing anything but
		// a Style throws ClassCastException.
		return num - ((Style) o).num;
	}

    private static String typeName(int type)
    {
        switch (type)
        {
            case 1:
                return "paragraph";
            case 2:
                return "character";
            case 3:
                return "table";
            case 4:
                return "list";
        }
        // Every type other than 1 to 4 is rejected with an exception rather than given a name.
        throw new RuntimeException("unknown type");
    }
}
