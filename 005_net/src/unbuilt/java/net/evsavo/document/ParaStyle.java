package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

/**
 * The information about a style.
 */
public class ParaStyle implements Serializable, Comparable {

    /**
     * the type of styles.
     */
    public static final int PARAGRAPH = 1, CHARACTER = 2, TABLE = 3, LIST = 4;

    /**
     * The name of the style. Spaces and case are significant.
     */
    private String name = "";

    /**
     * The (optional) internal name of the style (to save the translation)..
     */
    private String id = "";

    /**
     * The unique number identifying this style (in the DocHeader).
     */
    private int num = 0;

    /**
     * The type of style.
     */
    private int styleType = PARAGRAPH;

    /**
     * The style (if any) this style is based on.
     */
    private StringProperty basedOn = new StringProperty();

    /**
     * Some styles are "linked" together such that both a paragraph and a character style exist.
     * This is that ID.
     */
    private StringProperty linkStyle = new StringProperty();

    /**
     * The collection of all the paragraph properties.
     */
    private ElementPara para;

    /**
     * The character properties associated with these paragraph properties.
     */
    private ElementChar chr;

    /**
     * Table (shared) properties. Only created for table styles.
     */
    private ElementTableProps tableProps;

    /**
     * Row properties. Only created for table styles.
     */
    private ElementRowProps rowProps;

    /**
     * Cell properties. Only created for table styles.
     */
    private ElementCellProps cellProps;

    /**
     * The (alleged) table styles (if any). If null, there are none.
     */
    private TableStyles tblStyles;

    /**
     * If true, this style is legit (it (should) appear in the standard template OR in "ourStyles").
     */
    private boolean legit;

    /**
     * If true, this is the default (for it's style type).
     */
    private boolean defaultStyle;

    /**
     * True if this style is used (be it for a paragraph, a user-change, or an autonumber) - only
     * set in rare cases.
     */
    private boolean used;
    
    /**
     * If true, then the style is, supposedly, write protected.
     */
    private BoolProperty locked;

    /**
     * The collection of all the paragraph properties.
     *
     * @param dh the header (all new styles are assumed to be going into it).
     */
    public ParaStyle(Document dh) {
        locked = new BoolProperty();
        para = new ElementPara(dh);
        // The character properties are built from the paragraph properties, not from the header
        // directly.
        chr = new ElementChar(para);
        basedOn = new StringProperty();
        linkStyle = new StringProperty();
        tableProps = null;
        rowProps = null;
        cellProps = null;
        // A new style has no table properties and is not legit, default or used until a setter
        // says so.
        legit = defaultStyle = used = false;
    }

    /**
     * The collection of all the paragraph properties.
     *
     * @param dh the header (all new styles are assumed to be going into it).
     */
    public ParaStyle(DocHeader dh) {
        // Same starting state as the Document constructor; only the header type differs.
        locked = new BoolProperty();
        para = new ElementPara(dh);
        chr = new ElementChar(para);
        basedOn = new StringProperty();
        linkStyle = new StringProperty();
        tableProps = null;
        rowProps = null;
        cellProps = null;
        legit = defaultStyle = used = false;
    }

    /**
     * Copy a style.
     *
     * @param ps the style to copy
     */
    public ParaStyle(ParaStyle ps) {
        name = ps.name;
        id = ps.id;
        num = ps.num;
        styleType = ps.styleType;
        basedOn = new StringProperty(ps.basedOn);
        linkStyle = new StringProperty(ps.linkStyle);
        para = new ElementPara(ps.para, true);
        chr = new ElementChar(ps.chr);
        legit = ps.legit;
        defaultStyle = ps.defaultStyle;
        used = ps.used;
        // rowProps and cellProps are copied only alongside tableProps, relying on all three being
        // null together or created together.
        if (ps.tableProps == null) {
            tableProps = null;
            rowProps = null;
            cellProps = null;
        } else {
            tableProps = new ElementTableProps(ps.tableProps, Property.MODE_ASSIGN);
            rowProps = new ElementRowProps(ps.rowProps);
            cellProps = new ElementCellProps(ps.cellProps);
        }
        // The table styles are shared with ps rather than duplicated, so a change made through
        // either style is seen by both.
        tblStyles = ps.tblStyles;
        locked = new BoolProperty(ps.locked);
    }

    /**
     * Set the name of this style.
     *
     * @param name (possibly) the string
     */
    public void setName(String name) {
        this.name = name;
        // Naming a style marks it legit, as setNum and setLegit also do.
        legit = true;
    }

    /**
     * Returns the name of this style.
     *
     * @return (possibly) the name of this style.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the string ID of this style.
     *
     * @return the string ID of this style.
     */
    public String getId() {
        // An empty id falls back to the name, e.g. id "" with name "Normal" returns "Normal".
        if (id.length() == 0)
            return name;
        return id;
    }

    /**
     * Set the string ID of this style.
     *
     * @param id the string
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set the unique number identifying this style (in the DocHeader).
     *
     * @param num (possible) the unique number identifying this style (in the DocHeader).
     */
    public void setNum(int num) {
        this.num = num;
        // Giving a style its number also marks it legit.
        legit = true;
    }

    /**
     * Get the unique number identifying this style (in the DocHeader).
     *
     * @return (possible) the unique number identifying this style (in the DocHeader).
     */
    public int getNum() {
        return num;
    }

    /**
     * Returns the type of style.
     *
     * @return the type.
     */
    public int getStyleType() {
        return styleType;
    }

    /**
     * Sets the type of style.
     *
     * @param styleType the desired type.
     */
    public void setStyleType(int styleType) {
        this.styleType = styleType;
        // Choosing TABLE always replaces any existing table, row and cell properties with new
        // empty ones. Switching to another type leaves them in place.
        if (styleType == TABLE) {
            tableProps = new ElementTableProps();
            rowProps = new ElementRowProps();
            cellProps = new ElementCellProps();
        }
    }

    /**
     * Get the style this style is based on.
     *
     * @return the StringProperty holding the IDs of the style.
     */
    public StringProperty getBasedOn() {
        return basedOn;
    }

    /**
     * Get the "linked" style (if any).
     *
     * @return the style (if any).
     */
    public StringProperty getLinkStyle() {
        return linkStyle;
    }

    /**
     * Get the character properties.
     *
     * @return the character properties.
     */
    public ElementChar getChar() {
        return chr;
    }

    /**
     * Get the paragraph properties.
     *
     * @return the paragraph properties.
     */
    public ElementPara getPara() {
        return para;
    }

    /**
     * Get table (shared) properties.
     *
     * @return the table properties, or null if this is not a table style.
     */
    public ElementTableProps getTableProps() {
        return tableProps;
    }

    /**
     * Get row properties.
     *
     * @return the row properties, or null if this is not a table style.
     */
    public ElementRowProps getRowProps() {
        return rowProps;
    }

    /**
     * Get cell properties.
     *
     * @return the cell properties, or null if this is not a table style.
     */
    public ElementCellProps getCellProps() {
        return cellProps;
    }

    /**
     * If true, the style is legit (it appears in the standard template OR in "ourStyles").
     */
    public void setLegit() {
        legit = true;
    }

    /**
     * Returns true if it is legit (it appears in the standard template OR in "ourStyles").
     *
     * @return true if it is legit.
     */
    public boolean isLegit() {
        return legit;
    }

    /**
     * Returns true if it is the default style for it's type..
     *
     * @return true if it is the default.
     */
    public boolean isDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Set it to the default style for it's type.
     *
     * @param defaultStyle true to make default.
     */
    public void setDefaultStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    /**
     * If we should treat this as a heading level and the level if such (Title is level 1,
     * Heading1 is level 1 etc). Unless the style name is "Title" or "Heading" followed by an
     * integer, this is ignored.
     *
     * @return the level - -1 if not Title or Heading#
     */
    public int getHeadingLevel() {
        // Only the whole name "title", in any case, gives level 1; "Title 2" does not.
        if (0 == name.compareToIgnoreCase("title"))
            return 1;
        // Needs more than seven characters, so a bare "Heading" returns -1. The prefix match
        // ignores case, so "heading 3" and "HEADING3" both give 3, while "HeadingX" fails to parse
        // and falls through to -1.
        if ((name.length() > 7) && (0 == name.substring(0, 7).compareToIgnoreCase("heading"))) {
            try {
                // Everything after the first seven characters is trimmed before parsing, e.g.
                // "Heading 2" parses " 2" as 2.
                return Integer.parseInt(name.substring(7).trim());
            } catch (NumberFormatException e) {
                // ignore it - must be a different style
            }
        }
        return -1;
    }

    /**
     * If true, this style is considered used.
     *
     * @param used to indicate used
     */
    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Returns true if this style is considered used. This is only set during some filters and
     * is rarely used.
     *
     * @return true if this style is considered used.
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * Get the (alleged) table styles (if any). If null, there are none.
     *
     * @return the (alleged) table styles or null.
     */
    public TableStyles getTblStyles() {
        return tblStyles;
    }

    /**
     * Set the (alleged) table styles (if any). If null, there are none.
     *
     * @param ts (possibly) the table styles
     */
    public void setTblStyles(TableStyles ts) {
        tblStyles = ts;
    }
    
    
    /**
     * Get the lock state on the style (write protected or other).
     *
     * @return the lock state.
     */
    public BoolProperty getLocked() {
        return locked;
    }

    /**
     * Returns true if the two are equal.
     *
     * @param o the object (not necessarily a ParaStyle).
     * @return true if they are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a ParaStyle.
        if (o == null || getClass() != o.getClass()) return false;
        
        ParaStyle ps = (ParaStyle) o;
        // Keep the fields compared here in step with hashCode. num, legit, used, locked and
        // tblStyles take no part in either.
        if (defaultStyle != ps.defaultStyle) return false;
        if (styleType != ps.styleType) return false;
        
        if (basedOn != null ? !basedOn.equals(ps.basedOn) : ps.basedOn != null) return false;
        if (cellProps != null ? !cellProps.equals(ps.cellProps) : ps.cellProps != null)
            return false;
        if (!chr.equals(ps.chr)) return false;
        if (!id.equals(ps.id)) return false;
        if (linkStyle != null ? !linkStyle.equals(ps.linkStyle) : ps.linkStyle != null)
            return false;
        if (!name.equals(ps.name)) return false;
        if (!para.equals(ps.para)) return false;
        if (rowProps != null ? !rowProps.equals(ps.rowProps) : ps.rowProps != null)
            return false;
        if (tableProps != null ? !tableProps.equals(ps.tableProps) : ps.tableProps != null)
            return false;
        
        return true;
    }

    /**
     * Returns the hash for the object.
     *
     * @return the hash.
     */
    public int hashCode() {
        // Uses the same fields as equals, so equal styles hash alike.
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
     * Returns the string of this object.
     *
     * @return the string
     */
    public String toString() {
        // The TABLE branch dereferences tableProps, rowProps and cellProps, which
        // setStyleType(TABLE) creates together. Character styles leave out the paragraph part.
        // append throws for a styleType outside PARAGRAPH..LIST, so this does too.
        return "Style{" + num + "," + name + "," + append(styleType) + "," + ((styleType != TABLE) ? "" : "TABLE[" + tableProps.toString() + "," + rowProps.toString() + "," + cellProps.toString() + "],") + ((styleType == CHARACTER) ? "" : para.toString() + ",") + chr.toString();
    }

    private static String append(int type) {
        switch (type) {
        case PARAGRAPH:
            return "paragraph";
        case CHARACTER:
            return "character";
        case TABLE:
            return "table";
        case LIST:
            return "list";
        default:
            // Reached by any value other than PARAGRAPH, CHARACTER, TABLE and LIST.
            throw new RuntimeException("unknown type");
        }
    }

    /**
     * Compare this object to another for order.
     *
     * @param o the other object.
     * @return 0=equal, negative = this is less than o.
     */
    public int compareTo(Object o) {
        // Orders by num alone, which equals ignores. o must be a ParaStyle or the cast throws
        // ClassCastException.
        return num - ((ParaStyle) o).num;
    }

}
