package net.evsavo.document.element.table;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.element.CacheBoolean;
import net.evsavo.document.element.CacheInteger;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.model.TableProps;
import net.evsavo.util.AssertException;

/**
 * Properties for the row.
 *
 */
public class ElementRowProps extends ElementProps implements IPropParent {

    /**
     * A null field means unset. Getters that go through lookupProperty then fall back to parent
     * props and finally to a default, so null is not the same as an explicit false or 0.
     */
    private Boolean keepTogether;
    private Boolean keepWithNext;
    private Integer height; // twips
    private Boolean header;
    private HorzAlignProperty align;
    private Integer minHeight; // twips
    private ElementTableProps tableProps;
    /**
     * These four are plain ints and cannot be unset. Their getters return them as stored, they
     * skip the lookup chain, and 0 is the default.
     */
    private int cellsBefore;   // not inherited
    private int twipsBefore;   // not inherited
    private int cellsAfter;    // not inherited
    private int twipsAfter;    // not inherited
    private Integer cellSpacing;

    /**
     * Null when the props are owned by a parent instead of a row.
     */
    private ElementRow row; // if part of row
    private static final HorzAlignProperty DEFAULT_ALIGN = new HorzAlignProperty('*');

    /**
     * Props owned by a row. getHeader and getTable navigate upward from this row.
     */
    public ElementRowProps(ElementRow row) {
        this.row = row;
        init();
    }

    /**
     * Props owned by a non-element parent. The assertion rejects elements and other element props
     * in the parent slot. row stays null, so only the parent is consulted.
     */
    public ElementRowProps(IPropParent parent) {
        AssertException._assert(!(parent instanceof Element) && !(parent instanceof ElementProps));
        this.parent = parent;
        init();
    }

    /**
     * copyFrom runs after init and ends in onChanged, so no cached lookup from before the copy
     * survives.
     */
    public ElementRowProps(ElementRow row, ElementRowProps other) {
        super(other);
        this.row = row;
        init();
        copyFrom(other);
    }

    public ElementRowProps(IPropParent parent, ElementRowProps other) {
        super(other);
        AssertException._assert(!(parent instanceof Element) && !(parent instanceof ElementProps));
        this.parent = parent;
        init();
        copyFrom(other);
    }


    /**
     * Initialize the basics.
     */
    private void init() {
        dimensions.setDefaultUnit('u');
    }

    /**
     * Copy properties from the old element.
     *
     * @param old the old element to copy properties from. Must not be null.
     */
    public void copyFrom(ElementRowProps old) {
        super.copyFrom(old);
        keepTogether = old.keepTogether;
        keepWithNext = old.keepWithNext;
        align = old.align;
        height = old.height;
        header = old.header;
        minHeight = old.minHeight;
        // tableProps is assigned by reference, so both props share one ElementTableProps.
        // setTableProps stores a copy instead.
        tableProps = old.tableProps;
        cellsBefore = old.cellsBefore;
        twipsBefore = old.twipsBefore;
        cellsAfter = old.cellsAfter;
        twipsAfter = old.twipsAfter;
        cellSpacing = old.cellSpacing;
        // Clears every cache, because values resolved before the copy may now differ.
        onChanged();
    }

    /**
     * Get whether the row must be kept together on the page.
     *
     * @return whether the row must be kept together
     */
    public boolean getKeepTogether() {
        // The cache holds the resolved value, including an inherited one. onChanged and
        // setKeepTogetherFlag clear it, so any other write to keepTogether must clear it too.
        if (keepTogetherCache != null)
            return keepTogetherCache.getValue();
        // Only ElementRowProps levels answer. Any other level returns null, meaning not set there.
        // False applies when nothing in the chain sets the flag.
        Boolean value = (Boolean) lookupProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent propParent) {
                if (propParent instanceof ElementRowProps)
                    return ((ElementRowProps) propParent).keepTogether;
                return null;
            }
        }, Boolean.FALSE);
        keepTogetherCache = new CacheBoolean(value);
        return value;
    }

    /**
     * Get whether the row must be kept on the same page as the next.
     *
     * @return whether the row must be kept with the next
     */
    public boolean getKeepWithNext() {
        if (keepWithNextCache != null)
            return keepWithNextCache.getValue();
        Boolean value = (Boolean) lookupProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent propParent) {
                if (propParent instanceof ElementRowProps)
                    return ((ElementRowProps) propParent).keepWithNext;
                return null;
            }
        }, Boolean.FALSE);
        keepWithNextCache = new CacheBoolean(value);
        return value;
    }

    /**
     * Get the row height to use for this row. 0 = default.
     *
     * @return the row height to use for this row
     */
    public int getHeight() {
        // Height is not inherited and not cached. Unset reads as 0 here, while getHeightValue
        // keeps null apart from 0.
        return (height == null ? 0 : height);
    }

    /**
     * Get the row height to use for this row. null = default.
     *
     * @return the row height to use for this row
     */
    public Integer getHeightValue() {
        return height;
    }

    /**
     * Set the row height to use for this row. null = default.
     *
     * @param height the row height to use for this row
     */
    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * Get whether the row is a header which is repeated on all pages.
     *
     * @return whether the row is a header
     */
    public boolean getHeader2() {
        // Resolved through the chain because an unset header flag can inherit. The default is
        // false.
        if (headerCache != null)
            return headerCache.getValue();
        Boolean value = (Boolean) lookupProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent propParent) {
                if (propParent instanceof ElementRowProps)
                    return ((ElementRowProps) propParent).header;
                return null;
            }
        }, Boolean.FALSE);
        headerCache = new CacheBoolean(value);
        return value;
    }

    /**
     * Set whether the row is a header which is repeated on all pages.
     *
     * @param value the header flag
     */
    public void setHeader(boolean value) {
        // True is always stored. False is stored only over an existing value. Example: header is
        // null, setHeader(false) leaves it null, and getHeader2 can still return true from a
        // parent level.
        if (value)
            this.header = true;
        else if (this.header != null)
            this.header = false; // must set flag since we do inherit in a row
        // Only headerCache depends on header, so only it is cleared.
        headerCache = null;
    }

    /**
     * Get the horizontal alignment.
     *
     * @return the horizontal alignment
     */
    public HorzAlignProperty getAlign() {
        // The resolved object is cached directly. A null cache means not yet resolved.
        if (alignCache != null)
            return alignCache;
        return alignCache = (HorzAlignProperty) lookupProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent propParent) {
                if (propParent instanceof ElementRowProps)
                    return ((ElementRowProps) propParent).align;
                return null;
            }
        }, DEFAULT_ALIGN);
    }

    /**
     * Get twips before - extra space in the left before the start of the cell - add to cellSpacing if there is
     * any. Default = 0.
     *
     * @return extra space in the left before the start of the cell
     */
    public int getTwipsBefore() {
        return twipsBefore;
    }

    /**
     * Set twips before - extra space in the left before the start of the cell -
     * add to cellSpacing if there is any. Must be >= 0.
     *
     * @param twips extra space in the left before the start of the cell - add to cellSpacing if there is any
     */
    public void setTwipsBefore(int twips) {
        AssertException._assert(twips >= 0);
        this.twipsBefore = twips;
    }

    /**
     * Get twips after - extra space after the end of the last cell - add to cellSpacing if there is
     * any. Default = 0.
     *
     * @return extra space after the end of the last cell
     */
    public int getTwipsAfter() {
        return twipsAfter;
    }

    /**
     * Set twips after - extra space after the end of the last cell -
     * add to cellSpacing if there is any. Default = 0.
     *
     * @param twips extra space after the end of the last cell - add to cellSpacing if there is any
     */
    public void setTwipsAfter(int twips) {
        // Twips after is not inherited, so nothing needs to be invalidated.
        this.twipsAfter = twips;
    }

    /**
     * Get the number cellsBefore cells to skip before row starts. 0 = default.
     *
     * @return the number cellsBefore cells to skip before row starts
     */
    public int getCellsBefore() {
        return cellsBefore;
    }

    /**
     * Set the number cellsBefore cells to skip before row starts. 0 = default.
     *
     * @param cells the number cellsBefore cells to skip before row starts
     */
    public void setCellsBefore(int cells) {
        this.cellsBefore = cells;
    }

    /**
     * Get the number of cells to skip after the last cell. 0 = default.
     *
     * @return the number of cells to skip after the last cell
     */
    public int getCellsAfter() {
        return cellsAfter;
    }

    /**
     * Set the number of cells to skip after the last cell. 0 = default.
     *
     * @param cells the number of cells to skip after the last cell
     */
    public void setCellsAfter(int cells) {
        this.cellsAfter = cells;
    }

    /**
     * Get the minimum row height.
     *
     * @return the minimum row height
     */
    public Integer getMinHeight() {
        return minHeight;
    }

    /**
     * Set the minimum row height.
     *
     * @param twips the minimum row height
     */
    public void setMinHeight(Integer twips) {
        this.minHeight = twips;
    }

    /**
     * Get default cell spacing measured in twips. 0 means no cell spacing.
     *
     * @return default cell spacing measured in twips
     */
    public int getCellSpacing() {
        // Resolved like the other inherited flags. 0 applies when no level sets cellSpacing.
        if (cellSpacingCache != null)
            return cellSpacingCache.getValue();
        Integer value = (Integer) lookupProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent propParent) {
                if (propParent instanceof ElementRowProps)
                    return ((ElementRowProps) propParent).cellSpacing;
                return null;
            }
        }, 0);
        cellSpacingCache = new CacheInteger(value);
        return value;
    }

    /**
     * Get the table props for this row.
     *
     * @return the table props
     */
    public ElementTableProps getTableProps() {
        return tableProps;
    }


    /**
     * Set the table props for this row. A copy of the given props is stored.
     *
     * @param tableProps the table props
     */
    public void setTableProps(ElementTableProps tableProps) {
        // The copy is built against this row, which is null for parent-owned props.
        this.tableProps = new ElementTableProps(row, tableProps);
    }

    /**
     * Get the header (from the Document or ElementSection) that this is a part of. Can be null.
     *
     * @return the header that this is a part of
     */
    @Override
    public DocHeader getHeader() {
        if (row != null) {
            // A Document ancestor wins over a section. The parent's header is used only when the
            // row has neither, or when there is no row.
            Document doc = (Document) row.getParentOfType(0);
            if (doc != null)
                return doc.getHeader();
            ElementSection section = (ElementSection) row.getParentOfType(20);
            if (section != null)
                return section.getDocHeader();
        }
        return (parent == null ? null : parent.getHeader());
    }
    /**
     * Lookup the desired property in self (used only as an unset guide), and in related/parent objects as necessary.
     *
     * @param access the object used to access the desired property
     * @param defaultValue     the default value to return if the value is unset without a parent (or parent doesn't
     *                 have one either). If this is passed us, we don't call the processor to process.
     *                 This should be the same instance of each time (no unique properties).
     * @return the value fetched from the table unioned with parent if necessary
     */
    private Object lookupProperty(PropertyElement access, final Object defaultValue) {
        // mustFind is true, so a property set nowhere yields the default, possibly processed, and
        // the unboxing getters receive a value instead of null.
        return resolveProperty(access, defaultValue, PropertyChaining.defaultProcessor, true);
    }

    /**
     * Lookup the desired property in self (used only as an unset guide), and in related/parent objects as necessary.
     * Uses override for USE_PARENT, and optional defaultProcessor when we reach the unset defaultValue.
     *
     * @param access     the object used to access the desired property
     * @param defaultValue         the default value to return if the value is unset without a parent (or parent doesn't
     *                     have one either). If this is passed us, we don't call the processor to process.
     *                     This should be the same instance of each time (no unique properties).
     * @param processor    if not null, processor to call on defaultValue to provide real one if no value found and we
     *                     must return defaultValue. Not used if we have non-default defaultValue.
     * @param mustFind     if false and we finish up with null, we will return null. If true and we are unable
     *                     to find a non-unset value, we will return either the processed value or the defaultValue for
     *                     this level (un-processed).
     * @return the value fetched from the table unioned with parent if necessary
     */
    public Object resolveProperty(PropertyElement access, final Object defaultValue, PropertyChaining.ProcessProperty processor, boolean mustFind) {
        return PropertyChaining.resolveProperty(this, 4, access, defaultValue, processor, mustFind);
    }

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public ParaSubList getParaSubList() {
        return null;
    }

    @Override
    public ElementPara getPara() {
        return null;
    }

    @Override
    public ElementTable getTable() {
        return (row != null ? (ElementTable) row.getParentOfType(15) : null);
    }

    @Override
    public ElementRow getRow() {
        return row;
    }

    @Override
    public ElementCell getCell() {
        return null;
    }

    @Override
    public void onChanged() {
        // Every cache in this class is cleared here. A newly cached property must be added to this
        // list.
        super.onChanged();
        keepTogetherCache = null;
        keepWithNextCache = null;
        headerCache = null;
        alignCache = null;
        cellSpacingCache = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ElementRowProps that = (ElementRowProps) o;

        // row and tableProps are not compared, so props with different table props can still be
        // equal.
        if (cellsBefore != that.cellsBefore) return false;
        if (twipsBefore != that.twipsBefore) return false;
        if (cellsAfter != that.cellsAfter) return false;
        if (twipsAfter != that.twipsAfter) return false;
        if (keepTogether != null ? !keepTogether.equals(that.keepTogether) : that.keepTogether != null) return false;
        if (keepWithNext != null ? !keepWithNext.equals(that.keepWithNext) : that.keepWithNext != null) return false;
        if (height != null ? !height.equals(that.height) : that.height != null) return false;
        if (header != null ? !header.equals(that.header) : that.header != null) return false;
        if (align != null ? !align.equals(that.align) : that.align != null) return false;
        if (minHeight != null ? !minHeight.equals(that.minHeight) : that.minHeight != null) return false;
        if (cellSpacing != null ? !cellSpacing.equals(that.cellSpacing) : that.cellSpacing != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals. Keep the two in step so equal props hash alike.
        int result = super.hashCode();
        result = 31 * result + (keepTogether != null ? keepTogether.hashCode() : 0);
        result = 31 * result + (keepWithNext != null ? keepWithNext.hashCode() : 0);
        result = 31 * result + (height != null ? height.hashCode() : 0);
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (align != null ? align.hashCode() : 0);
        result = 31 * result + (minHeight != null ? minHeight.hashCode() : 0);
        result = 31 * result + cellsBefore;
        result = 31 * result + twipsBefore;
        result = 31 * result + cellsAfter;
        result = 31 * result + twipsAfter;
        result = 31 * result + (cellSpacing != null ? cellSpacing.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ElementRowProps{" +
                "keepTogether=" + keepTogether +
                ", keepWithNext=" + keepWithNext +
                ", height=" + height +
                ", header=" + header +
                ", align=" + align +
                ", cellsBefore=" + cellsBefore +
                ", twipsBefore=" + twipsBefore +
                ", cellsAfter=" + cellsAfter +
                ", twipsAfter=" + twipsAfter +
                ", cellSpacing=" + cellSpacing +
                '}';
    }

    @Override
    public boolean hasUnit() {
        // Only nullable fields and tableProps count. Props that set only the four int fields
        // report no unit.
        return (keepTogether != null ||
                keepWithNext != null ||
                height != null ||
                header != null ||
                align != null ||
                minHeight != null ||
                cellSpacing != null ||
                (tableProps != null && tableProps.hasUnit()));
    }

    /**
     * Update the current null values with possibly shared values from the supplied unit. This is a more specific
     * inheritUnset when we know who will be using the properties and can be more picky.
     *
     * @param props the props to fill in any missing values from
     */
    public void fillFrom(ElementRowProps props) {
        // A field is filled only when it is unset here and the value resolved here differs from
        // the one in props. If the inherited value already matches, the field stays null and keeps
        // following the chain. Example: align is null and both sides resolve to the same
        // alignment, so nothing is stored.
        if (align == null && !getAlign().equals(props.getAlign()))
            align = props.getAlign();
        if (cellSpacing == null && getCellSpacing() != props.getCellSpacing())
            cellSpacing = props.getCellSpacing();
        if (keepTogether == null && getKeepTogether() != props.getKeepTogether())
            keepTogether = props.getKeepTogether();
        if (keepWithNext == null && getKeepWithNext() != props.getKeepWithNext())
            keepWithNext = props.getKeepWithNext();
        // The comparisons above filled caches with pre-fill values, so they must be cleared.
        onChanged();
    }



    ///////////////////////////////////////////////////////////////////////
    // everything below is to support the Serialization of these objects
    ///////////////////////////////////////////////////////////////////////


    /**
     * Copy properties from model-related version of the row props.
     *
     * @param props the model properties to copy properties from. Must not be null.
     */
    public ElementRowProps(TableProps props) {
        // Each field is taken only when set in the model. Unset ones stay null, or 0 for the int
        // fields.
        super(props);
        if (props.autoFit != null)
            keepTogether = props.autoFit;
        if (props.bidi != null)
            keepWithNext = props.bidi;
        if (props.cellSpacing != null)
            height = props.cellSpacing;
        if (props.horzAlign != null)
            align = props.horzAlign;
        if (props.indent != null)
            minHeight = props.indent;
        if (props.width != null)
            cellsBefore = props.width;
        if (props.columnCount != null)
            twipsBefore = props.columnCount;
        if (props.rowCount != null)
            cellsAfter = props.rowCount;
        if (props.leftPad != null)
            twipsAfter = props.leftPad;
        if (props.rightPad != null)
            cellSpacing = props.rightPad;
        if (props.tableProps != null)
            tableProps = new ElementTableProps(this, props.tableProps);
    }

    /**
     * Get value of keepTogether.
     *
     * @return value of keepTogether.
     */
    public Boolean getKeepTogetherFlag() {
        return keepTogether;
    }

    /**
     * Update value of keepTogether.
     *
     * @param v Value to assign to keepTogether.
     */
    public void setKeepTogetherFlag(Boolean v) {
        // These setters clear only their own cache. Unlike copyFrom and fillFrom, they do not call
        // onChanged.
        this.keepTogether = v;
        this.keepTogetherCache = null;
    }

    /**
     * Get value of keepWithNext.
     *
     * @return value of keepWithNext.
     */
    public Boolean getKeepWithNextFlag() {
        return keepWithNext;
    }

    /**
     * Update value of keepWithNext.
     *
     * @param v Value to assign to keepWithNext.
     */
    public void setKeepWithNextFlag(Boolean v) {
        this.keepWithNext = v;
        this.keepWithNextCache = null;
    }

    /**
     * Get value of header.
     *
     * @return value of header.
     */
    public Boolean getHeaderFlag() {
        return header;
    }

    /**
     * Update value of header.
     *
     * @param v Value to assign to header.
     */
    public void setHeaderFlag(Boolean v) {
        this.header = v;
        this.headerCache = null;
    }

    /**
     * Get value of align.
     *
     * @return value of align.
     */
    public HorzAlignProperty getAlignProperty() {
        return align;
    }

    /**
     * Update value of align.
     *
     * @param v Value to assign to align.
     */
    public void setAlignProperty(HorzAlignProperty v) {
        this.align = v;
        this.alignCache = null;
    }

    /**
     * Get value of cellSpacing.
     *
     * @return value of cellSpacing.
     */
    public Integer getCellSpacingFlag() {
        return cellSpacing;
    }

    /**
     * Update value of cellSpacing.
     *
     * @param v Value to assign to cellSpacing.
     */
    public void setCellSpacingFlag(Integer v) {
        this.cellSpacing = v;
        this.cellSpacingCache = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Caches - some properties are inherited and the lookup times add up
    ////////////////////////////////////////////////////////////////////////////

    private CacheBoolean keepTogetherCache;
    private CacheBoolean keepWithNextCache;
    private CacheBoolean headerCache;
    /**
     * The align cache holds the resolved object. The others wrap primitives, so a resolved false
     * or 0 is distinct from not cached.
     */
    private HorzAlignProperty alignCache;
    private CacheInteger cellSpacingCache;
}
