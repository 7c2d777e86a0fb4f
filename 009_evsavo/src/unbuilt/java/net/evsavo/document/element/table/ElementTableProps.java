package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.IPropParent;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.CacheBoolean;
import net.evsavo.document.element.CacheInteger;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.model.TablePropsData;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * Properties for the table.
 */
public class ElementTableProps extends ElementCellProps
{

    /**
     * A null field means unset and is resolved through the property chain. See resolveProperty.
     */
    private Integer leftMargin; // twips
    private Boolean autoFit;
    private Integer cellSpacing; // twips
    private EdgeProperty borders; // twips
    private String style;
    private ArrayList<StringProperty> cellProps;
    /**
     * styleProps and ltr are public and uncached, so direct writes need no invalidation.
     */
    public TableStyleProps styleProps;
    private ArrayList<TableStyleProps> tableStyles;
    public Boolean ltr;
    private Boolean overlap;
    /**
     * initLists creates this and the other lists in every constructor. The model constructor then
     * assigns them from the model where the model sets them.
     */
    private ArrayList<Integer> columnTwips; // twips
    private ArrayList<Integer> columnBreaks;
    private int[] splitPoints;

    private static final EdgeProperty DEFAULT_BORDERS = new EdgeProperty(0, 0, 0, 0);

    /**
     * Creates a new ElementTableProps object.
     *
     * @param element
     */
    public ElementTableProps(Element element)
    {
        super(element);
        this.element = element;
        initLists();
    }

    /**
     * Creates a new ElementTableProps object.
     *
     * @param parent
     */
    public ElementTableProps(IPropParent parent)
    {
        super(parent);
        AssertException._assert(!(parent instanceof Element) && !(parent instanceof ElementProps));
        this.parent = parent;
        initLists();
    }

    /**
     * Creates a new ElementTableProps object.
     *
     * @param element
     * @param other
     */
    public ElementTableProps(Element element, ElementTableProps other)
    {
        // initLists runs first, then copyFrom replaces the lists and ends with onChanged.
        super(element, other);
        this.element = element;
        initLists();
        copyFrom(other);
    }

    /**
     * Creates a new ElementTableProps object.
     *
     * @param parent
     * @param other
     */
    public ElementTableProps(IPropParent parent, ElementTableProps other)
    {
        super(parent, other);
        AssertException._assert(!(parent instanceof Element) && !(parent instanceof ElementProps));
        this.parent = parent;
        initLists();
        copyFrom(other);
    }

    /**
     * Every list starts as an empty instance so add and size calls work before any data arrives.
     * splitPoints stays null, meaning not set.
     */
    private void initLists()
    {
        columnTwips = new ArrayList<Integer>();
        columnBreaks = new ArrayList<Integer>();
        cellProps = new ArrayList<StringProperty>();
        tableStyles = new ArrayList<TableStyleProps>();
        splitPoints = null;
    }

    /**
     * Copy properties from the old element.
     *
     * @param old the old element to copy properties from. Must not be null.
     */
    public void copyFrom(ElementTableProps old)
    {
        super.copyFrom(old);
        leftMargin = old.leftMargin;
        cellSpacing = old.cellSpacing;
        styleProps = old.styleProps;
        // Column widths and breaks are copied, so splitAt and removeColumn on one props leave the
        // other intact. cellProps, tableStyles, styleProps, borders and splitPoints are shared
        // with old.
        columnTwips = new ArrayList<Integer>(old.columnTwips);
        columnBreaks = new ArrayList<Integer>(old.columnBreaks);
        cellProps = old.cellProps;
        tableStyles = old.tableStyles;
        autoFit = old.autoFit;
        borders = old.borders;
        overlap = old.overlap;
        style = old.style;
        ltr = old.ltr;
        splitPoints = old.splitPoints;
        onChanged();
    }


    /**
     * Get whether text can autofit into cells. Default = true.
     *
     * @return whether text can autofit into cells.
     */
    public boolean getAutoFit()
    {
        if (autoFitCache != null)
        {
            return autoFitCache.getValue();
        }
        // Only ElementTableProps levels answer. True applies when no level sets autoFit.
        Boolean value = (Boolean) resolveProperty(new PropertyElement()
        {
            @Override
            public Object readFrom(IPropParent propParent)
            {
                if (propParent instanceof ElementTableProps)
                {
                    return ((ElementTableProps) propParent).autoFit;
                }
                return null;
            }
        }, Boolean.valueOf(true));
        autoFitCache = new CacheBoolean(value);
        return value;
    }

    /**
     * Set whether text can autofit -into cells. Default = true.
     *
     * @param autoFit whether text can autofit into cells. Default = true.
     */
    public void setAutoFit(boolean autoFit)
    {
        this.autoFit = autoFit;
        // Clears only autoFitCache. The other caches do not read autoFit.
        autoFitCache = null;
    }

    /**
     * Get default cell spacing measured in twips. 0 means no cell spacing.
     *
     * @return default cell spacing measured in twips
     */
    public int getCellSpacing()
    {
        if (cellSpacingCache != null)
            return cellSpacingCache.getValue();
        Integer value = (Integer) resolveProperty(new PropertyElement()
        {
            @Override
            public Object readFrom(IPropParent propParent)
            {
                if (propParent instanceof ElementTableProps)
                    return ((ElementTableProps) propParent).cellSpacing;
                return null;
            }
        }, 0);
        cellSpacingCache = new CacheInteger(value);
        return value;
    }


    /**
     * Get amount of indent from left margin. 0 = default.
     *
     * @return the left margin
     */
    public int getLeftMargin()
    {
        if (leftMarginCache != null)
            return leftMarginCache.getValue();
        // Resolved like the other inherited values. 0 applies when no level sets a left margin.
        Integer value = (Integer) resolveProperty(new PropertyElement()
        {
            @Override
            public Object readFrom(IPropParent propParent)
            {
                if (propParent instanceof ElementTableProps)
                    return ((ElementTableProps) propParent).leftMargin;
                return null;
            }
        }, 0);
        leftMarginCache = new CacheInteger(value);
        return value;
    }

    /**
     * Get whether floating cells (textboxes) can overlap the table contents. Default = true.
     *
     * @return whether floating cells can overlap the table
     */
    public boolean getOverlap()
    {
        if (overlapCache != null)
            return overlapCache.getValue();
        Boolean value = (Boolean) resolveProperty(new PropertyElement()
        {
            @Override
            public Object readFrom(IPropParent propParent)
            {
                if (propParent instanceof ElementTableProps)
                    return ((ElementTableProps) propParent).overlap;
                return null;
            }
        }, Boolean.valueOf(true));
        overlapCache = new CacheBoolean(value);
        return value;
    }

    /**
     * Get list of twips for each column.
     *
     * @return the column twips
     */
    public List<Integer> getColumnTwips()
    {
        return columnTwips;
    }

    /**
     * Set the column twips.
     *
     * @param columnTwips the column twips
     */
    public void setColumnTwips(List<Integer> columnTwips)
    {
        // The caller's list is stored, not copied. The cast requires an ArrayList, and any other
        // List type throws ClassCastException.
        this.columnTwips = (ArrayList<Integer>) columnTwips;
    }

    /**
     * Add a column's twips.
     *
     * @param columnTwips a column's twips
     */
    public void addColumnTwips(int columnTwips)
    {
        this.columnTwips.add(columnTwips);
    }

    /**
     * Get the column breaks.
     *
     * @return the column breaks
     */
    public List<Integer> getColumnBreaks()
    {
        return columnBreaks;
    }

    /**
     * Set the column breaks. A copy of the given list is stored.
     *
     * @param columnBreaks the column breaks
     */
    public void setColumnBreaks(ArrayList<Integer> columnBreaks)
    {
        Diagnostics.check();
        this.columnBreaks = new ArrayList<Integer>(columnBreaks);
    }

    /**
     * Remove a column from the table.
     *
     * @param column 0=first
     */
    public void removeColumn(int column)
    {
        // Each list is trimmed only if it is long enough, since the two lists can differ in
        // length. An index past the end is ignored. Example: with 3 widths and 2 breaks,
        // removeColumn(2) removes only the width.
        if (columnTwips.size() > column)
            columnTwips.remove(column);
        if (columnBreaks.size() > column)
            columnBreaks.remove(column);
    }

    /**
     * Get the table style props.
     *
     * @return the table style props
     */
    public TableStyleProps getStyleProps()
    {
        return styleProps;
    }

    /**
     * Add the next cells unit string props.
     *
     * @param cellProps the cellProps
     */
    public void addCellProps(StringProperty cellProps)
    {
        this.cellProps.add(cellProps);
    }

    /**
     * Get the indexed cell's unit string props.
     *
     * @param index the cell index
     * @return the indexed cell's unit string props, null if the index is past the end
     */
    public StringProperty getCellProps(int index)
    {
        // Only the upper bound is checked. index must be >= 0, or ArrayList.get throws.
        return ((index < cellProps.size()) ? cellProps.get(index) : null);
    }

    /**
     * Add the next cells style props.
     *
     * @param styleProps the styleProps
     */
    public void addTableStyle(TableStyleProps styleProps)
    {
        this.tableStyles.add(styleProps);
    }

    /**
     * Get the indexed cell's style props.
     *
     * @param index the cell index
     * @return the indexed cell's style props, null if the index is past the end
     */
    public TableStyleProps getTableStyle(int index)
    {
        return ((index < tableStyles.size()) ? tableStyles.get(index) : null);
    }

    /**
     * Set the style props per cell.
     *
     * @param index       the cell index to set
     * @param styleProps the style props
     */
    public void setTableStyle(int index, TableStyleProps styleProps)
    {
        // Unlike getTableStyle, this needs index < size and does not grow the list. ArrayList.set
        // throws otherwise.
        this.tableStyles.set(index, styleProps);
    }

    /**
     * Get the split points for this table. null means not set.
     *
     * @return the split points for this table
     */
    public int[] getSplitPoints()
    {
        return splitPoints;
    }

    /**
     * Set the split points for this table. null means not set.
     *
     * @param splitPoints the split points for this table
     */
    public void setSplitPoints(int[] splitPoints)
    {
        // The array is stored as given, not copied.
        this.splitPoints = splitPoints;
    }

    /**
     * Get the borders.
     *
     * @return the borders
     */
    public EdgeProperty getBorders()
    {
        if (bordersCache != null)
            return bordersCache;
        // Uses EdgeProperty.CHAINER with mustFind false, so the result may be null. A null result
        // is not held by the cache and is resolved again on each call.
        return bordersCache = (EdgeProperty) resolveProperty(new PropertyElement()
        {
            @Override
            public Object readFrom(IPropParent propParent)
            {
                if (propParent instanceof ElementTableProps)
                    return ((ElementTableProps) propParent).borders;
                return null;
            }
        }, DEFAULT_BORDERS, EdgeProperty.CHAINER, false);
    }


    /**
     * Set the borders for all sides.
     *
     * @param left   the left border width (twips)
     * @param top    the top border width (twips)
     * @param right  the right border width (twips)
     * @param bottom the bottom border width (twips)
     */
    public void setBorders(Integer left, Integer top, Integer right, Integer bottom)
    {
        // When borders already exist, the new widths go through overlay instead of replacing the
        // object.
        if (borders == null)
            borders = new EdgeProperty(left, top, right, bottom);
        else
            borders = borders.overlay(left, top, right, bottom);
        bordersCache = null;
    }


    /**
     * Create a copy of these props and move the column twips and column breaks from 'start' up to
     * 'start + size' into it.
     *
     * @param start the start index to split (0 = first column)
     * @param size  the number of columns to take
     * @return the new props
     */
    public ElementTableProps splitAt(int start, int size)
    {
        ElementTableProps splitProps = new ElementTableProps(element, this);
        int end = Math.min(columnTwips.size(), start + size);
        Diagnostics.check(end > 0 && start < end);
        Diagnostics.check(end > 0 && start >= end);
        // Each pass removes at start, because the following columns shift down after every
        // removal. Example: with widths [10,20,30,40], splitAt(1,2) removes 20 and 30 from this
        // props, leaving [10,40], and appends them to the copy.
        for (int i = start; i < end; ++i)
            splitProps.addColumnTwips(columnTwips.remove(start));
        // end is clamped again to the breaks list's own size, so a shorter list moves fewer
        // entries.
        end = Math.min(columnBreaks.size(), start + size);
        Diagnostics.check(end > 0 && start < end);
        Diagnostics.check(end > 0 && start >= end);
        for (int i = start; i < end; ++i)
            splitProps.columnBreaks.add(columnBreaks.remove(start));
        return splitProps;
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
    private Object resolveProperty(PropertyElement access, final Object defaultValue)
    {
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
    @Override
    public Object resolveProperty(PropertyElement access, final Object defaultValue, PropertyChaining.ProcessProperty processor, boolean mustFind) {
        return PropertyChaining.resolveProperty(this, 3, access, defaultValue, processor, mustFind);
    }

    /**
     * Get the header (from the Document or ElementSection) that this is a part of. Can be null.
     *
     * @return the header that this is a part of
     */
    @Override
    public DocHeader getHeader()
    {
        if (element != null)
        {
            // A Document ancestor wins over a section. The parent's header is used only when the
            // element has neither, or when there is no element.
            Document doc = (Document) element.getParentOfType(0);
            if (doc != null)
                return doc.getHeader();
            ElementSection section = (ElementSection) element.getParentOfType(20);
            if (section != null)
                return section.getDocHeader();
        }
        return (parent == null ? null : parent.getHeader());
    }

    /**
     * Get the name of the style of the table. null means no style.
     *
     * @return the style name
     */
    @Override
    public String getName2()
    {
        return style;
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        // onChanged clears every cache in this class and in the base class.
        this.style = style;
        onChanged();
    }

    @Override
    public ElementPara getPara()
    {
        return null;
    }

    @Override
    public ElementTable getTable()
    {
        // Only props owned by an ElementTable return a table. Props owned by any other element
        // return null.
        return (element instanceof ElementTable ? (ElementTable) element : null);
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

    /**
     * Clear the cached values when something in us changes.
     */
    @Override
    public void onChanged()
    {
        // Base caches are cleared first, then this class's. A newly cached property must be added
        // here.
        super.onChanged();
        leftMarginCache = null;
        autoFitCache = null;
        cellSpacingCache = null;
        bordersCache = null;
        overlapCache = null;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ElementTableProps that = (ElementTableProps) o;

        if (leftMargin != null ? !leftMargin.equals(that.leftMargin) : that.leftMargin != null) return false;
        if (autoFit != null ? !autoFit.equals(that.autoFit) : that.autoFit != null) return false;
        if (borders != null ? !borders.equals(that.borders) : that.borders != null) return false;
        if (cellSpacing != null ? !cellSpacing.equals(that.cellSpacing) : that.cellSpacing != null) return false;
        if (style != null ? !style.equals(that.style) : that.style != null) return false;
        if (ltr != null ? !ltr.equals(that.ltr) : that.ltr != null) return false;
        if (overlap != null ? !overlap.equals(that.overlap) : that.overlap != null) return false;
        // Columns compare by content and order. cellProps, tableStyles, styleProps and splitPoints
        // are not compared.
        if (!columnTwips.equals(that.columnTwips)) return false;
        if (!this.columnBreaks.equals(that.columnBreaks)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (leftMargin != null ? leftMargin.hashCode() : 0);
        result = 31 * result + (autoFit != null ? autoFit.hashCode() : 0);
        result = 31 * result + (borders != null ? borders.hashCode() : 0);
        result = 31 * result + (cellSpacing != null ? cellSpacing.hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (ltr != null ? ltr.hashCode() : 0);
        result = 31 * result + (overlap != null ? overlap.hashCode() : 0);
        result = 31 * result + columnTwips.hashCode();
        result = 31 * result + columnBreaks.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "ElementTableProps{" +
                "leftMargin=" + leftMargin +
                ", autoFit=" + autoFit +
                ", cellSpacing=" + cellSpacing +
                ", style='" + style + '\'' +
                ", ltr=" + ltr +
                ", overlap=" + overlap +
                ", columnBreaks=" + columnBreaks +
                '}';
    }

    /**
     * Update the current null values with possibly shared values from the supplied unit. This is a more specific
     * inheritUnset when we know who will be using the properties and can be more picky.
     *
     * @param props the props to fill in any missing values from
     */
    public void fillFrom(ElementTableProps props)
    {
        // Base-class values are inherited first. The fields below are then filled only when unset
        // here and resolved differently in props, so matching inherited values stay null.
        super.inheritUnset(props);
        if (autoFit == null && getAutoFit() != props.getAutoFit())
            autoFit = props.getAutoFit();
        if (borders == null && !getBorders().equals(props.getBorders()))
            borders = props.getBorders();
        if (cellSpacing == null && getCellSpacing() != props.getCellSpacing())
            cellSpacing = props.getCellSpacing();
        if (leftMargin == null && getLeftMargin() != props.getLeftMargin())
            leftMargin = props.getLeftMargin();
        if (overlap == null && getOverlap() != props.getOverlap())
            overlap = props.getOverlap();
        // Clears caches that the comparisons above filled with pre-fill values.
        onChanged();
    }

    ///////////////////////////////////////////////////////////////////////
    // everything below is to support the Serialization of these objects
    ///////////////////////////////////////////////////////////////////////


    /**
     * Copy properties from model-related version of the table props.
     *
     * @param props the model properties to copy properties from. Must not be null.
     */
    public ElementTableProps(TablePropsData props)
    {
        // Only fields set in the model are taken. List and array fields are used as given, not
        // copied.
        super(props);
        initLists();
        if (props.leftMargin != null)
            leftMargin = props.leftMargin; // twips
        if (props.autoFit != null)
            autoFit = props.autoFit;
        if (props.cellSpacing != null)
            cellSpacing = props.cellSpacing; // twips
        if (props.borders != null)
            borders = props.borders; // twips
        if (props.style != null)
            style = props.style;
        if (props.cellProps != null)
            cellProps = props.cellProps;
        if (props.styleProps != null)
            styleProps = props.styleProps;
        if (props.tableStyles != null)
            tableStyles = props.tableStyles;
        if (props.ltr != null)
            ltr = props.ltr;
        if (props.overlap != null)
            overlap = props.overlap;
        if (props.columnTwips != null)
            columnTwips = props.columnTwips;
        if (props.columnBreaks != null)
            columnBreaks = props.columnBreaks;
        if (props.splitPoints != null)
            splitPoints = props.splitPoints;
    }

    /**
     * Get left margin value.
     *
     * @return leftMargin.
     */
    public Integer getLeftMarginValue()
    {
        return leftMargin;
    }

    /**
     * Update left margin value.
     *
     * @param v Value to assign to leftMargin.
     */
    public void setLeftMargin(Integer v)
    {
        this.leftMargin = v;
        // These setters clear only their own cache, not the base-class caches.
        this.leftMarginCache = null;
    }

    /**
     * Get value of autoFit.
     *
     * @return value of autoFit.
     */
    public Boolean getAutoFitValue()
    {
        return autoFit;
    }

    /**
     * Update value of autoFit.
     *
     * @param v Value to assign to autoFit.
     */
    public void setAutoFitValue(Boolean v)
    {
        this.autoFit = v;
        this.autoFitCache = null;
    }

    /**
     * Get value of cellSpacing.
     *
     * @return value of cellSpacing.
     */
    public Integer getCellSpacingValue()
    {
        return cellSpacing;
    }

    /**
     * Update value of cellSpacing.
     *
     * @param v Value to assign to cellSpacing.
     */
    public void setCellSpacingValue(Integer v)
    {
        this.cellSpacing = v;
        this.cellSpacingCache = null;
    }

    /**
     * Get value of borders.
     *
     * @return value of borders.
     */
    public EdgeProperty getBordersValue()
    {
        return borders;
    }

    /**
     * Update value of borders.
     *
     * @param v Value to assign to borders.
     */
    public void setBordersValue(EdgeProperty v)
    {
        this.borders = v;
        this.bordersCache = null;
    }

    /**
     * Get value of overlap.
     *
     * @return value of overlap.
     */
    public Boolean getOverlapValue()
    {
        return overlap;
    }

    /**
     * Update value of overlap.
     *
     * @param v Value to assign to overlap.
     */
    public void setOverlapValue(Boolean v)
    {
        this.overlap = v;
        this.overlapCache = null;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Caches - some properties are inherited and the lookup times add up
    ////////////////////////////////////////////////////////////////////////////

    private CacheInteger leftMarginCache;
    private CacheBoolean autoFitCache;
    private CacheInteger cellSpacingCache;
    private EdgeProperty bordersCache;
    private CacheBoolean overlapCache;

}
