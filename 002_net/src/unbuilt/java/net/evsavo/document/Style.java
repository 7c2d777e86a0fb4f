/*
 * Describes one named style through its identity (name, id and number), its type, the style it is
 * based on or linked to, and the property objects that carry its formatting. These are paragraph
 * and character properties for every style, plus table, row and cell properties for table styles.
 * As typeName shows, type 1 is paragraph, 2 is character, 3 is table and 4 is list; only
 * setStyleType(3) creates the table property objects. A style becomes legit once it is given a
 * name or a number, or is marked directly. Styles sort by number through compareTo.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * A paragraph, character, table or list style.
 */
public class Style implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String id;
    private int num;
    private int styleType;
    private String basedOn;
    private String linkStyle;
    private ElementPara paraProps;
    private ElementChar charProps;
    private ElementTableProps tableProps;
    private ElementRowProps rowProps;
    private ElementCellProps cellProps;
    /**
     * Set by setName, setNum or markLegit, and never cleared anywhere in this class.
     */
    private boolean legit;
    private boolean defaultStyle;
    private boolean used; // true if this style is actually used by the document
    private TableStyles tblStyles;

    public Style(SubDocument owner) {
        name = "";
        id = "";
        num = 0;
        styleType = 1;
        basedOn = null;
        linkStyle = null;
        // The character properties are built on the paragraph properties just created, so this
        // order must hold; the other constructor follows the same order.
        paraProps = new ElementPara(owner);
        charProps = new ElementChar(paraProps);
        legit = false;
        defaultStyle = false;
        used = false;
        tableProps = null;
        rowProps = null;
        cellProps = null;
    }

    public Style(DocumentSettings dset) {
        name = "";
        id = "";
        num = 0;
        styleType = 1;
        basedOn = null;
        linkStyle = null;
        paraProps = new ElementPara(dset);
        charProps = new ElementChar(paraProps);
        legit = false;
        defaultStyle = false;
        used = false;
        tableProps = null;
        rowProps = null;
        cellProps = null;
    }

    public Style(Style ss) {
        name = ss.name;
        id = ss.id;
        num = ss.num;
        styleType = ss.styleType;
        basedOn = ss.basedOn;
        linkStyle = ss.linkStyle;
        // The property objects are copied, while tblStyles below is the same object shared with
        // the source.
        paraProps = new ElementPara(ss.paraProps, true);
        charProps = new ElementChar(ss.charProps);
        legit = ss.legit;
        defaultStyle = ss.defaultStyle;
        used = ss.used;
        // Row and cell properties are copied only when table properties exist, so the source must
        // have all three set together, as setStyleType does.
        if (ss.tableProps == null) {
            tableProps = null;
            rowProps = null;
            cellProps = null;
        } else {
            tableProps = new ElementTableProps(ss.tableProps, 0x2F);
            rowProps = new ElementRowProps(ss.rowProps);
            cellProps = new ElementCellProps(ss.cellProps);
        }
        tblStyles = ss.tblStyles;
    }

    public void setName(String name) {
        this.name = name;
        legit = true; // if it has a name, it's legit
    }

    public String getName() {
        return name;
    }

    public String getStyleId() {
        // Falls back to the name when no id was set; for example, a style named Normal with an
        // empty id reports Normal.
        return (id.length() == 0 ? name : id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNum(int num) {
        this.num = num;
        legit = true; // if it has a number, it's legit
    }

    public int getNum() {
        return num;
    }

    public int getStyleType() {
        return styleType;
    }

    public void setStyleType(int type) {
        styleType = type;
        // table styles carry table, row and cell properties
        if (type == 3) {
            tableProps = new ElementTableProps();
            rowProps = new ElementRowProps();
            cellProps = new ElementCellProps();
        }
    }

    public String getBasedOn() {
        return basedOn;
    }

    public void setBasedOn(String basedOn) {
        this.basedOn = basedOn;
    }

    public String getLinkStyle() {
        return linkStyle;
    }

    public void setLinkStyle(String linkStyle) {
        this.linkStyle = linkStyle;
    }

    public ElementChar getCharProps() {
        return charProps;
    }

    public ElementPara getParaProps() {
        return paraProps;
    }

    public ElementTableProps getTableProps() {
        return tableProps;
    }

    public ElementRowProps getRowProps() {
        return rowProps;
    }

    public ElementCellProps getCellProps() {
        return cellProps;
    }

    public void markLegit() {
        legit = true;
    }

    public boolean isLegit() {
        return legit;
    }

    /**
     * Returns true if this is a default style.
     */
    public boolean isDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Sets whether this is a default style.
     */
    public void setDefaultStyle(boolean defaultstyle) {
        this.defaultStyle = defaultstyle;
    }

    /**
     * @return -1 if this style is not a heading, else the heading level
     */
    public int getHeadingLevel() {
        // For example, "Title" gives 1, "Heading 2" parses " 2" trimmed to 2, "Headings" gives -1,
        // and plain "Heading", at only seven characters, gives -1.
        if (name.compareToIgnoreCase("title") == 0)
            return 1;

        if (name.length() > 7 && name.substring(0, 7).compareToIgnoreCase("heading") == 0) {
            try {
                return Integer.parseInt(name.substring(7).trim());
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }

        return -1;
    }

    public void setUsed(boolean used1) {
        used = used1;
    }

    public boolean isUsed() {
        return used;
    }

    /**
     * @return TableStyles, or null if there are none
     */
    public TableStyles getTblStyles() {
        return tblStyles;
    }

    public void setTblStyles(TableStyles tblStyles) {
        this.tblStyles = tblStyles;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Style{");
        buf.append(num).append(',');
        buf.append(name).append(',');
        buf.append(typeName(styleType)).append(',');
        // Table styles need their table, row and cell properties set before this append runs;
        // character styles leave out the paragraph properties.
        if (styleType == 3)
            buf.append("TABLE[").append(tableProps.toString()).append(",").append(rowProps.toString()).append(",").append(cellProps.toString()).append("],");
        if (styleType != 2)
            buf.append(paraProps.toString()).append(',');
        buf.append(charProps.toString());
        return buf.toString();
    }

    public int compareTo(Object other) {
        // Sorts in ascending order of num; the argument must be a Style.
        return num - ((Style) other).num;
    }

    private static String typeName(int type) {
        switch (type) {
            case 1:
                return "paragraph";
            case 2:
                return "character";
            case 3:
                return "table";
            case 4:
                return "list";
            default:
                // Any type outside 1 to 4 makes toString throw.
                throw new RuntimeException("unknown type");
        }
    }

}
