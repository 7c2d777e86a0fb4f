package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.model.DocMetaProps;
import net.evsavo.env.Diagnostics;

/**
 * The text style for a part of the document.
 */
public class ParaStyle implements Serializable, Comparable, IPropParent
{

    /**
     * Indicates paragraph style.
     */
    public final static int STYLE_PARAGRAPH = 1;

    /**
     * Indicates character style.
     */
    public final static int STYLE_CHARACTER = 2;

    /**
     * Indicates table style.
     */
    public final static int STYLE_TABLE = 3;

    /**
     * Indicates list style.
     */
    public final static int STYLE_LIST = 4;

    /**
     * The style id; the name it is called by in the document; internal name.
     */
    private String name;

    /**
     * The user visible style name; when empty the internal name is used.
     */
    private String displayName;

    /**
     * The presentation order in the document.
     */
    private int order;

    /**
     * The type of the style. One of ParaStyle.STYLE_PARAGRAPH, ParaStyle.STYLE_CHARACTER,
     * ParaStyle.STYLE_TABLE or ParaStyle.STYLE_LIST.
     */
    protected int type;

    /**
     * The name of the next style; that is, the style to use for the next paragraph.
     */
    private String nextStyleName;

    /**
     * The name of the base style.
     */
    private String basedOnName;

    /**
     * Paragraph properties associated with this style.
     */
    private ElementParaProps paraProps;

    /**
     * Character properties associated with this style.
     */
    private ElementChar charProps;

    /**
     * True if this style was user defined in the document.
     */
    private boolean userDefined;

    /**
     * True if this style is set to automatically update.
     */
    private boolean autoUpdate;

    /**
     * The outlined flag.
     */
    private Boolean outlined;

    private DocHeader docHeader;

    /**
     * Creates a new ParaStyle, which requires a reference to the entire document.
     *
     * @param document - the content document
     * @param name     - the display name of the style
     */
    protected ParaStyle(Document document, String name, int type)
    {
        // The name argument becomes the display name, and the internal name starts empty. The
        // document must be non-null because its header is read below.
        this.displayName = name;
        this.name = "";
        order = 0;
        paraProps = new ElementParaProps(this);
        charProps = new ElementChar(this);
        userDefined = false;
        autoUpdate = false;
        this.type = type;
        this.docHeader = document.getHeader();
    }

    /**
     * Creates a new ParaStyle, without a reference to the entire document.
     */
    protected ParaStyle(DocHeader docHeader, int type)
    {
        this.name = "";
        displayName = "";
        order = 0;
        paraProps = new ElementParaProps(this);
        charProps = new ElementChar(this);
        userDefined = false;
        autoUpdate = false;
        this.type = type;
        this.docHeader = docHeader;
    }

    /**
     * The copy constructor can not be used for creating both table and paragraph styles.
     * Use <code>copyStyleToHeader(DocHeader, ParaStyle)</code> instead.
     */
    protected ParaStyle(DocHeader docHeader, ParaStyle copy)
    {
        // The property objects are copied with this style as their parent. The header comes from
        // the argument, not from the copied style.
        nextStyleName = copy.nextStyleName;
        userDefined = copy.userDefined;
        displayName = copy.displayName;
        basedOnName = copy.basedOnName;
        outlined = copy.outlined;
        name = copy.name;
        order = copy.order;
        paraProps = new ElementParaProps(this, copy.paraProps);
        charProps = new ElementChar(this, copy.charProps);
        type = copy.type;
        autoUpdate = copy.autoUpdate;
        this.docHeader = docHeader;
    }

    /**
     * Create a new style with the specified parent, type and name.
     *
     * @param document the parent document
     * @param name     the name of the style
     * @param type     the type of the style
     */
    public static ParaStyle create(Document document, String name, int type)
    {
        // specialized object for table type
        if (type == STYLE_TABLE) {
            // Table styles always get the TableStyle subclass. Other type values are not checked
            // here, and an unknown one only fails later in toString.
            return new TableStyle(document, name);
        } else {
            return new ParaStyle(document, name, type);
        }
    }

    /**
     * Create a new style with the specified parent and type.
     *
     * @param docHeader the parent document header or null
     * @param type      the type of the style
     */
    public static ParaStyle createStyleForHeader(DocHeader docHeader, int type)
    {
        // specialized object for table type
        if (type == STYLE_TABLE) {
            return new TableStyle(docHeader);
        } else {
            return new ParaStyle(docHeader, type);
        }
    }

    /**
     * Copy the argument style to the specified parent.
     *
     * @param docHeader the parent document header or null
     * @param copy      the copy of the style
     */
    public static ParaStyle copyStyleToHeader(DocHeader docHeader, ParaStyle copy)
    {
        // specialized object for table type
        if (copy.getType() == STYLE_TABLE) {
            // A style with table type that is not a TableStyle instance is converted through the
            // other TableStyle constructor.
            if (copy instanceof TableStyle) {
                return new TableStyle(docHeader, (TableStyle) copy);
            } else {
                return new TableStyle(docHeader, copy);
            }
        } else {
            return new ParaStyle(docHeader, copy);
        }
    }

    /**
     * Changes the type of the style. Argument object may be modified.
     *
     * @param paraStyle the style object
     * @param type      the new type
     * @return new style object or the argument returned after modification
     */
    public static ParaStyle withType(ParaStyle paraStyle, int type) {
        // When the type is unchanged, the argument is returned as it is.
        if (paraStyle.type == type) {
            Diagnostics.trap();
            return paraStyle;
        }

        boolean oldIsTableStyle = paraStyle.type == STYLE_TABLE;
        boolean newIsTableStyle = type == STYLE_TABLE;

        if (oldIsTableStyle == newIsTableStyle) {

            // When switching between non-table types, the same object is modified and returned, so
            // every holder of it sees the new type.
            paraStyle.type = type;
            return paraStyle;

        } else if (!newIsTableStyle) {

            // Below, the type is set on the argument before copying, so both the argument and the
            // new ParaStyle carry the new type.
            Diagnostics.trap();

            // convert TableStyle back to ParaStyle
            paraStyle.type = type;
            return new ParaStyle(paraStyle.docHeader, paraStyle);

        } else {

            // convert ParaStyle to TableStyle
            return new TableStyle(paraStyle.docHeader, paraStyle);
        }
    }

    /**
     * Set the internal name for this style.  This is the style name used in the document.
     *
     * @param name the name for this style.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Return the internal name for this style.
     *
     * @return the internal name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the display name for this style.  This may differ from the internal name.
     *
     * @return the display name for this style
     */
    public String getDisplayName()
    {
        // displayName must be non-null here; the model constructor sets it empty when modifier is
        // absent. An empty display name falls back to the internal name.
        if (displayName.length() == 0)
            return name;
        return displayName;
    }

    /**
     * Set the display name for this style.  This default to the internal name.
     *
     * @param displayName the display name
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }


    /**
     * Set the order of occurance in a list of styles.
     *
     * @param order the order of occurance
     */
    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * Return the order of occurance in a list of styles.
     *
     * @return the order of occurance
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * Return the type of this style.
     *
     * @return the style type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the name of the next style. That is, the style to use after the current style.
     *
     * @return the name of the next style
     */
    public String getNextStyleName()
    {
        return nextStyleName;
    }

    /**
     * Set the name of the next style. That is, the style to use after the current style.
     *
     * @param nextStyle - the name of the next style
     */
    public void setNextStyleName(String nextStyle)
    {
        nextStyleName = nextStyle;
    }

    /**
     * Returns the name of the base style.
     *
     * @return the name of the base style
     */
    public String getBasedOnName()
    {
        return basedOnName;
    }

    /**
     * Set the name of the base style.
     *
     * @param basedOnStyle - the name of the base style
     */
    public void setBasedOnName(String basedOnStyle)
    {
        basedOnName = basedOnStyle;
    }

    /**
     * Returns the structure holding character properties.
     *
     * @return the structure holding character properties
     */
    public ElementChar getCharProps()
    {
        return charProps;
    }

    /**
     * Returns the structure holding paragraph properties.
     *
     * @return the structure holding paragraph properties
     */
    public ElementParaProps getParaProps()
    {
        return paraProps;
    }

    /**
     * Returns true if this style was user defined in the document, as opposed to being a built-in style.
     *
     * @return true if this style was user defined
     */
    public boolean isUserDefined()
    {
        return userDefined;
    }

    /**
     * Set the userDefined flag for this ParaStyle.
     *
     * @param val - the value for the flag.
     */
    public void setUserDefined(boolean val)
    {
        userDefined = val;
    }

    /**
     * Returns -1 if not a heading; otherwise its level.
     *
     * @return the integer
     */
    public int getHeadingLevel()
    {
        // "Title" counts as level 1. For "Heading", the text after the first 7 characters is
        // parsed, so "Heading 2" gives 2 and "heading3" gives 3. A bare "Heading" is not longer
        // than 7 characters, so it gives -1.
        if (name.compareToIgnoreCase("title") == 0)
            return 1;
        if ((name.length() > 7) && (name.substring(0, 7).compareToIgnoreCase("heading") == 0))
        {
            try
            {
                return Integer.parseInt(name.substring(7).trim());
            }
            catch (NumberFormatException nfe)
            {
                // will be thrown if "Heading 12X" (for example) ... but such styles should be ignored for processing.
                return -1;
            }

        }
        return -1;
    }

    /**
     * Set true if the style should be updated whenever one of the elements to which it is
     * applied is changed.
     *
     * @param autoUpdate the value of autoUpdate
     */
    public void setAutoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Returns true if the style should be updated whenever one of the elements to which it is
     * applied is changed.
     *
     * @return value of autoUpdate
     */
    public boolean isAutoUpdate()
    {
        return autoUpdate;
    }

    /**
     * Return the outlined flag.
     *
     * @return the outlined flag
     */
    public Boolean getOutlined()
    {
        return outlined;
    }

    /**
     * Set the outlined flag.
     *
     * @param outlined - the outlined flag
     */
    public void setOutlined(Boolean outlined)
    {
        this.outlined = outlined;
    }

    public DocHeader getDocHeader()
    {
        return docHeader;
    }

    public void setDocHeader(DocHeader docHeader)
    {
        this.docHeader = docHeader;
    }

    /**
     * Returns the same field as getDocHeader.
     */
    @Override
    public DocHeader getHeader()
    {
        return docHeader;
    }

    @Override
    public String getParentName()
    {
        // The parent name is the internal name, not the display name.
        return name;
    }

    @Override
    public boolean isInline()
    {
        // A style is never inline and has no paragraph, table, row, cell or sub-list, so the
        // lookups below all return null.
        return false;
    }

    @Override
    public ParaSubList getParaSubList()
    {
        return null;
    }

    @Override
    public ElementPara getPara()
    {
        return null;
    }

    @Override
    public ElementTable getTable()
    {
        return null;
    }

    @Override
    public ElementRow getRow()
    {
        return null;
    }

    @Override
    public ElementCell getCell()
    {
        return null;
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Classes are compared exactly, so a TableStyle never equals a plain ParaStyle with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;

        final ParaStyle paraStyle = (ParaStyle) o;

        // order, autoUpdate, outlined and docHeader are left out. hashCode uses exactly the fields
        // compared here, so the two stay consistent.
        if (userDefined != paraStyle.userDefined) return false;
        if (type != paraStyle.type) return false;
        if (nextStyleName != null ? !nextStyleName.equals(paraStyle.nextStyleName) : paraStyle.nextStyleName != null)
            return false;
        if (!charProps.equals(paraStyle.charProps)) return false;
        if (!displayName.equals(paraStyle.displayName)) return false;
        if (basedOnName != null ? !basedOnName.equals(paraStyle.basedOnName) : paraStyle.basedOnName != null)
            return false;
        if (!name.equals(paraStyle.name)) return false;
        if (!paraProps.equals(paraStyle.paraProps)) return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        result = name.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + type;
        result = 31 * result + (nextStyleName != null ? nextStyleName.hashCode() : 0);
        result = 31 * result + (basedOnName != null ? basedOnName.hashCode() : 0);
        result = 31 * result + paraProps.hashCode();
        result = 31 * result + charProps.hashCode();
        result = 31 * result + (userDefined ? 1 : 0);
        return result;
    }


    public String toString()
    {
        // Character styles omit the paragraph properties. typeName throws for any type outside 1
        // to 4, so toString fails on such a style.
        return "Style{" + order + "," + name + "," + typeName(type) + "," +
                (type == STYLE_CHARACTER ? "" : (paraProps.toString() + ",")) +
                charProps.toString();
    }


    public int compareTo(Object o)
    {
        // Orders by presentation order only. A non-ParaStyle argument throws ClassCastException.
        return this.order - ((ParaStyle) o).order;
    }

    private static String typeName(int type)
    {
        switch (type)
        {
            case STYLE_PARAGRAPH:
                return "paragraph";
            case STYLE_CHARACTER:
                return "character";
            case STYLE_TABLE:
                return "table";
            case STYLE_LIST:
                return "list";
            default:
                throw new RuntimeException("unknown type");
        }
    }

    /**
     * Creates a ParaStyle from a stored model.
     *
     * @param model - the stored model
     */
    public ParaStyle(DocMetaProps model)
    {
        // The model fields are reused under other names, such as creator for name, pages for type
        // and readOnly for userDefined. Unset names become empty; other unset fields keep Java
        // defaults, such as type 0, which typeName rejects.
        this.name = (model.creator != null) ? model.creator : "";
        this.displayName = (model.modifier != null) ? model.modifier : "";
        if (model.revision != null)
            this.order = model.revision;
        if (model.pages != null)
            this.type = model.pages;
        if (model.keywords != null)
            this.nextStyleName = model.keywords;
        if (model.subject != null)
            this.basedOnName = model.subject;
        if (model.readOnly != null)
            this.userDefined = model.readOnly;
        if (model.hidden != null)
            this.autoUpdate = model.hidden;
        if (model.template != null)
            this.outlined = model.template;
        if (model.docHeader != null)
            this.docHeader = model.docHeader;
        // Property objects are always created, empty when the model has none, so neither getter
        // returns null after this constructor.
        paraProps = (model.paraProps != null) ? new ElementParaProps(this, model.paraProps) : new ElementParaProps(this);
        charProps = (model.charProps != null) ? new ElementChar(this, model.charProps) : new ElementChar(this);
    }

}
