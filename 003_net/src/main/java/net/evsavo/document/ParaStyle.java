package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

/**
 * A Style is a type of paragraph - it has its own paragraph and character properties which are applied to a
 * paragraph which uses the style for any required values not defined in the paragraph itself.<br/>
 * Little more than a structure to contain the data.
 */
public class ParaStyle implements Serializable, Comparable {

    /** This is a paragraph (not a table) */
    public final static int PARAGRAPH = 1;
    /** This is a character style (and does not apply for non-character items) */
    public final static int CHARACTER = 2;
    /** This is a table style */
    public final static int TABLE = 3;
    /** This is a list style */
    public final static int LIST = 4;

    /**
     * The name of the style.
     */
    private String name;

    /**
     * The ID of the style. If empty, the name is used as the id.
     */
    private String id;

    /**
     * The number of the style.
     */
    private int num;

    /**
     * The PARAGRAPH, CHARACTER, TABLE or LIST type of this style.
     */
    private int styleType;

    /**
     * The style this one is based on.
     */
    private StringProperty basedOn;

    /**
     * The style linked to this one.
     */
    private StringProperty linkStyle;

    /**
     * All the paragraph properties for a paragraph using this style.
     */
    private ElementPara para;

    /**
     * All the character properties for a paragraph using this style.
     */
    private ElementChar chr;

    /** Table properties (for a table) */
    private ElementTableProps tableProps;
    /** Row properties (for a table) */
    private ElementRowProps rowProps;
    /** Cell properties (for a table) */
    private ElementCellProps cellProps;

    /**
     * If this style was actually filled in (true) or it is a dummy object (false).
     */
    private boolean legit;

    /**
     * If this style is the defaultStyle - true.
     */
    private boolean defaultStyle;

    /**
     * If this style is used.
     */
    private boolean used;

    /**
     * Any table style properties (for a table).
     */
    private TableStyles tblStyles;

    /**
     * The locked property of this style.
     */
    private BoolProperty locked;

    /**
     * Constructor - a basic empty paragraph.
     */
    public ParaStyle(Document d) {
        // Both constructors build the same defaults and differ only in what the paragraph is built
        // from. The style is not legit until setName, setNum or setLegit is called.
        name = "";
        id = "";
        num = 0;
        styleType = PARAGRAPH;
        basedOn = new StringProperty();
        linkStyle = new StringProperty();
        para = new ElementPara(d);
        // Built after para because the character element is created from the paragraph.
        chr = new ElementChar(para);

        legit = false;
        defaultStyle = false;
        used = false;
        // The table property objects exist only for a TABLE style, and tblStyles stays null until
        // setTblStyles.
        tableProps = null;
        rowProps = null;
        cellProps = null;
        locked = new BoolProperty();
    }

    /**
     * Constructor - a basic empty paragraph.
     */
    public ParaStyle(DocHeader docHdr) {
        name = "";
        id = "";
        num = 0;
        styleType = PARAGRAPH;
        basedOn = new StringProperty();
        linkStyle = new StringProperty();
        para = new ElementPara(docHdr);
        chr = new ElementChar(para);

        legit = false;
        defaultStyle = false;
        used = false;
        tableProps = null;
        rowProps = null;
        cellProps = null;
        locked = new BoolProperty();
    }

    /**
     * Constructor for a duplicate ParaStyle.
     *
     * @param orgStyle the original paragraph style.
     */
    public ParaStyle(ParaStyle orgStyle) {

        this.name = orgStyle.name;
        this.id = orgStyle.id;
        this.num = orgStyle.num;
        this.styleType = orgStyle.styleType;
        // The properties, para and chr are new instances built from the original's, so setting
        // them on the copy leaves the original as it was.
        this.basedOn = new StringProperty(orgStyle.basedOn);
        this.linkStyle = new StringProperty(orgStyle.linkStyle);
        this.para = new ElementPara(orgStyle.para, true);
        this.chr = new ElementChar(orgStyle.chr);

        this.legit = orgStyle.legit;
        this.defaultStyle = orgStyle.defaultStyle;
        this.used = orgStyle.used;
        // setStyleType creates the three table property objects together, so tableProps alone
        // decides whether all three are copied.
        if (orgStyle.tableProps == null) {
            this.tableProps = null;
            this.rowProps = null;
            this.cellProps = null;
        }
        else {
            this.tableProps = new ElementTableProps(orgStyle.tableProps, Property.MODE_ASSIGN);
            this.rowProps = new ElementRowProps(orgStyle.rowProps);
            this.cellProps = new ElementCellProps(orgStyle.cellProps);
        }

        // the TableStyles object is shared with the original.
        this.tblStyles = orgStyle.tblStyles;

        // Unlike tblStyles, the locked property is a new object, so the copy can be locked or
        // unlocked on its own.
        this.locked = new BoolProperty(orgStyle.locked);
    }

    /**
     * Set the name of the style.
     *
     * @param name New name for the style.
     */
    public void setName(String name) {
        this.name = name;
        // Naming a style marks it as filled in, and so does setNum. setId does not.
        legit = true;
    }

    /**
     * Get the name of the style.
     *
     * @return Name of the style.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the ID of the style - if no id is set it is the same as getName.
     *
     * @return ID of the style.
     */
    public String getId() {
        // An empty id falls back to the name. equals compares the stored id, not this result.
        if(id.length() == 0)
            return name;
        
        return id;
    }

    /**
     * Set the ID of the style.
     * 
     * @param id new ID of the style
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set the number of the style.
     *
     * @param num New number for the style.
     */
    public void setNum(int num) {
        this.num = num;
        legit = true;
    }

    /**
     * Get the number of the style.
     *
     * @return number of the style.
     */
    public int getNum() {
        return num;
    }

    /**
     * The PARAGRAPH, CHARACTER, TABLE or LIST type of this style.
     *
     * @return PARAGRAPH, CHARACTER, TABLE or LIST.
     */
    public int getStyleType() {
        return styleType;
    }

    /**
     * Sets the type of style - the PARAGRAPH, CHARACTER, TABLE or LIST.
     * A TABLE style gets new table, row and cell properties.
     * 
     * @param type type of style - (PARAGRAPH, CHARACTER,
     * TABLE or LIST)
     */
    public void setStyleType(int type) {
        styleType = type;
        // Only TABLE creates the table properties. Calling it again with TABLE replaces them with
        // fresh ones and drops earlier values. Switching to another type keeps any that already
        // exist.
        if (type == TABLE) {
            tableProps = new ElementTableProps();
            rowProps = new ElementRowProps();
            cellProps = new ElementCellProps(false);
        }
    }

    /**
     * The style this one is based on.
     *
     * @return basedOn the style this one is based on.
     */
    public StringProperty getBasedOn() {
        return basedOn;
    }

    /**
     * The style linked to this one.
     *
     * @return the style linked to this one.
     */
    public StringProperty getLinkStyle() {
        return linkStyle;
    }

    /**
     * All the character properties for a paragraph using this style.
     *
     * @return Character properties for a paragraph using this style.
     */
    public ElementChar getChar() {
        return chr;
    }

    /**
     * All the paragraph properties for a paragraph using this style.
     *
     * @return Paragraph properties for a paragraph using this style.
     */
    public ElementPara getPara() {
        return para;
    }

    /**
     * Get the table properties (for a table).
     *
     * @return Table properties (for a table).
     */
    public ElementTableProps getTableProps() {
        return tableProps;
    }

    /**
     * Get the row properties (for a table).
     *
     * @return Row properties (for a table).
     */
    public ElementRowProps getRowProps() {
        return rowProps;
    }

    /**
     * Get the cell properties (for a table).
     *
     * @return Cell properties (for a table).
     */
    public ElementCellProps getCellProps() {
        return cellProps;
    }

    /**
     * Sets that this object is legit - ie not a dummy.
     */
    public void setLegit() {
        this.legit = true;
    }

    /**
     * If this object is legit - ie not a dummy.
     *
     * @return true if legit; false otherwise.
     */
    public boolean isLegit() {
        return this.legit;
    }

    /**
     * If this style is the default style.
     *
     * @return true if defaultStyle; false otherwise.
     */
    public boolean isDefaultStyle() {
        return this.defaultStyle;
    }

    /**
     * Sets if this style is the default style.
     *
     * @param defaultStyle If it is the default style or not.
     */
    public void setDefaultStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    /**
     * Get the heading level if this is a styled paragraph (Heading1, Heading2, etc.). Title returns 1 also.
     *
     * @return The number after "heading" (1 for Title) or -1 if this is not a heading style.
     */
    public int getHeadingLevel() {
        // Some results: "TITLE" gives 1, "Heading 2" gives 2 because the rest is trimmed, "Heading
        // 10" gives 10, and "heading" alone or "HeadingX" gives -1.
        if (name.compareToIgnoreCase("title") == 0)
            return 1;
        else if (name.length() > 7 && name.substring(0, 7).compareToIgnoreCase("heading") == 0) {
            try {
                return Integer.parseInt(name.substring(7).trim());
            }
            catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Sets whether this style is actually used in the output document.
     *
     * @param used If this style is used in the output document.
     */
    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * If this style is actually used.
     *
     * @return true if this object is used; false otherwise.
     */
    public boolean isUsed() {
        return this.used;
    }
    /**
     * Any table style properties (for a table).
     */
    public TableStyles getTblStyles() {
        return this.tblStyles;
    }

    /**
     * Any table style properties (for a table).
     */
    public void setTblStyles(TableStyles tblStyles) {
        this.tblStyles = tblStyles;
    }

    /**
     * This returns the live property, so changes made through it apply to this style.
     */
    public BoolProperty getLocked() {
        return this.locked;
    }

    /**
     * Tests if another object is equal to this.
     *
     * @param o Object to check if the same.
     *
     * @return true is they are the same.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ParaStyle that = (ParaStyle) o;

        // num, legit, used, tblStyles and locked are not compared. hashCode leaves out the same
        // fields, so equal styles hash alike.
        if (defaultStyle != that.defaultStyle)
            return false;
        if (styleType != that.styleType)
            return false;
        if (basedOn != null ? !basedOn.equals(that.basedOn) : that.basedOn != null)
            return false;
        if (cellProps != null ? !cellProps.equals(that.cellProps) : that.cellProps != null)
            return false;
        if (!chr.equals(that.chr))
            return false;
        if (!id.equals(that.id))
            return false;
        if (linkStyle != null ? !linkStyle.equals(that.linkStyle) : that.linkStyle != null)
            return false;
        if (!name.equals(that.name))
            return false;
        if (!para.equals(that.para))
            return false;
        if (rowProps != null ? !rowProps.equals(that.rowProps) : that.rowProps != null)
            return false;
        if (tableProps != null ? !tableProps.equals(that.tableProps) : that.tableProps != null)
            return false;

        return true;
    }

    /**
     * Return a hashcode for this object.
     *
     * @return hashcode for this object.
     */
    public int hashCode() {
        int result;
        result = name.hashCode();
        result = 31 * result + id.hashCode();
        result = 31 * result + styleType;
        result = 31 * result + (basedOn != null ? basedOn.hashCode() : 0);
        result = 31 * result + (linkStyle != null ? linkStyle.hashCode() : 0);
        result = 31 * result + para.hashCode();
        result = 31 * result + chr.hashCode();
        result = 31 * result + (tableProps != null ? tableProps.hashCode() : 0);
        result = 31 * result + (rowProps != null ? rowProps.hashCode() : 0);
        result = 31 * result + (cellProps != null ? cellProps.hashCode() : 0);
        result = 31 * result + (defaultStyle ? 1 : 0);
        return result;
    }

    /**
     * Return a human readable form of this object.
     *
     * @return  a string representation of this object.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("Style{").append(num).append(',').append(name).append(',');
        // Throws for a style type other than the four constants, because setStyleType accepts any
        // int.
        str.append(append(styleType));
        str.append(',');
        // Relies on the table properties being present, which setStyleType(TABLE) or the copy
        // constructor ensures. Character styles leave the paragraph out.
        if (styleType == TABLE)
            str.append("TABLE[").append(tableProps.toString()).append(',').append(rowProps.toString()).append(',').append(cellProps.toString()).append("],");
        if (styleType != CHARACTER)
            str.append(para.toString()).append(',');
        str.append(chr.toString());
        return str.toString();
    }

   /**
     * Compares its two objects for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     *
     * @param obj the other Style.
     * @return a negative integer, zero, or a positive integer as this object
     *      is less than, equal to, or greater than the specified object.
     */
    public int compareTo(final Object obj) {
        // Orders by style number alone, a field equals ignores, so 0 here does not mean the styles
        // are equal.
        return this.num - ((ParaStyle) obj).num;
    }

    /**
     * Return the description of the style type.
     * @param styleType the style type constant
     * @return the corresponding name
     */
    private static String append(int styleType) {
        switch (styleType) {
            case PARAGRAPH:
                return "paragraph";
            case CHARACTER:
                return "character";
            case TABLE:
                return "table";
            case LIST:
                return "list";
            default:
                throw new RuntimeException("unknown type"); // should never happen
        }
    }

}
