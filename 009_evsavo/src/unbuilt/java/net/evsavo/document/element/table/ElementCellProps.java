package net.evsavo.document.element.table;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IPropParent;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.CacheBoolean;
import net.evsavo.document.element.CacheInteger;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.model.TableCellProps;
import net.evsavo.util.AssertException;

/**
 * Holds the properties for a table cell.
 */
public class ElementCellProps extends ElementProps implements IBorderProps {
    /**
     * the horizontal alignment. * is the default.
     */
    private HorzAlignProperty alignment;

    /**
     * the vertical alignment. Defaults to top, or to bottom for Excel.
     */
    private VertAlignProperty vertAlignment;

    /**
     * the cell padding, in twips.
     */
    private EdgeProperty padding;

    /**
     * the borders for each side.
     */
    private BorderProperty border;

    /**
     * the cell background color.
     */
    private Background background;

    /**
     * the text direction.
     */
    private TextDirection textDirection;

    /**
     * if text is wrapped or not.
     */
    private Boolean wrapText;

    /** the number of columns this cell spans. */
    private Integer colSpan;

    /** the number of rows this cell spans. */
    private Integer rowSpan;

    /**
     * Shrink text (if the text is larger than will fit, text size is reduced to fit)
     */
    private Boolean fitText;


    /** cached resolved values. */
    private HorzAlignProperty cachedAlignment;
    private VertAlignProperty cachedVertAlignment;
    private EdgeProperty cachedPadding;
    private BorderProperty cachedBorder;
    private Background cachedBackground;
    private TextDirection cachedTextDirection;
    /**
     * Boolean and int results are wrapped in CacheBoolean and CacheInteger. That way null still
     * means "not resolved yet", and a resolved false or 0 is kept.
     */
    private CacheBoolean cachedWrapText;
    private CacheInteger cachedColSpan;
    private CacheInteger cachedRowSpan;
    private CacheBoolean cachedFitText;

    /** the element this ElementProps is for. element or parent should be set but not both. */
    protected Element element;

    /**
     * the default horizontal alignment (if no inherited value is set).
     */
    private static final HorzAlignProperty DEFAULT_ALIGNMENT = new HorzAlignProperty('*');

    /**
     * the default vertical alignment (if no inherited value is set).
     */
    private static final VertAlignProperty DEFAULT_VERT_ALIGNMENT_TOP = new VertAlignProperty('t');

    /**
     * the default vertical alignment (if no inherited value is set) for Excel.
     */
    private static final VertAlignProperty DEFAULT_VERT_ALIGNMENT_BOTTOM = new VertAlignProperty('b');

    /**
     * the default cell padding, in twips.
     */
    private static final EdgeProperty DEFAULT_PADDING = new EdgeProperty(108, 0, 108, 0);

    /**
     * Holds all 16 combinations of the four ProcessBorder flags, built once in the static block.
     * getEffectiveBorder looks one up by borderIndex and never allocates one.
     */
    private static BorderProperty.ProcessBorder[] PROCESS_BORDERS = new BorderProperty.ProcessBorder[16]; // indexed by borderIndex, 2**4 values

    static {
        // Each loop variable stands for one flag. Together the loops fill every index from 0 to 15
        // exactly once.
        for (int outer = 0; outer <= 1; outer++) {
            for (int inner = 0; inner <= 1; inner++) {
                for (int vert = 0; vert <= 1; vert++) {
                    for (int later = 0; later <= 1; later++)
                        PROCESS_BORDERS[borderIndex(outer == 1, inner == 1, vert == 1, later == 1)] =
                                new BorderProperty.ProcessBorder(outer == 1, inner == 1, vert == 1, later == 1);
                }
            }
        }
    }

    /**
     * Used when there is no cell position to work from (no cell, or table properties): all four
     * flags are set.
     */
    private static BorderProperty.ProcessBorder DEFAULT_BORDER = new BorderProperty.ProcessBorder(true, true, true, true);

    /**
     * Boxed default for the span lookups, so an unset span resolves to 0.
     */
    private static final Integer ZERO = 0;

    /**
     * Packs four flags into a 4-bit index, with a as bit 0 and d as bit 3. Example: a and c true
     * gives 1 + 4 = 5.
     */
    private static int borderIndex(boolean a, boolean b, boolean c, boolean d) {
        return (a ? 1 : 0) + (b ? 2 : 0) + (c ? 4 : 0) + (d ? 8 : 0);
    }


    /**
     * create a ElementCellProps.
     *
     * @param element the parent collection.
     */
    public ElementCellProps(Element element) {
        // Element-backed properties. parent stays null, so getHeader searches the element's
        // ancestors.
        this.element = element;
    }

    /**
     * create a ElementCellProps.
     *
     * @param parent the parent properties collection. Note this can <b>NOT</b> be an Element or an ElementProps, those require a
     *               element.
     */
    public ElementCellProps(IPropParent parent) {
        // Elements and ElementProps must go through the element constructor instead.
        AssertException._assert(!(parent instanceof Element) && !(parent instanceof ElementProps));
        this.parent = parent;
    }

    /**
     * create a new ElementCellProps as a copy of the provided one.
     *
     * @param toCopy the properties to duplicate.
     * @param element the parent collection.
     */
    public ElementCellProps(Element element, ElementCellProps toCopy) {
        super(toCopy);
        this.element = element;
        // After this the fields refer to the same property objects as toCopy.
        copyFrom(toCopy);
    }

    /**
     * create a new ElementCellProps as a copy of the provided one.
     *
     * @param toCopy the properties to duplicate.
     * @param parent the parent properties collection. Note this can <b>NOT</b> be an Element or an ElementProps, those require a element.
     */
    public ElementCellProps(IPropParent parent, ElementCellProps toCopy) {
        super(toCopy);
        AssertException._assert(!(parent instanceof Element) && !(parent instanceof ElementProps));
        this.parent = parent;
        copyFrom(toCopy);
    }

    /**
     * copy the properties from the provided props onto this one.
     *
     * @param fromProps the props to copy from.
     */
    public void copyFrom(ElementCellProps fromProps) {
        // The base class copies into this instance's existing dimensions object.
        super.copyFrom(fromProps);
        alignment = fromProps.alignment;
        vertAlignment = fromProps.vertAlignment;
        padding = fromProps.padding;
        wrapText = fromProps.wrapText;
        colSpan = fromProps.colSpan;
        rowSpan = fromProps.rowSpan;
        background = fromProps.background;
        border = fromProps.border;
        textDirection = fromProps.textDirection;
        fitText = fromProps.fitText;
        // The caches were computed from the old values and must be dropped.
        onChanged(); // ensure any values derived from these are updated
    }

    /**
     * Get the actual horizontal alignment that should be used.
     * Based on the inheritedProps properties as well.
     *
     * @return the effective alignment.
     */
    public HorzAlignProperty getEffectiveAlignment() {
        // The cache stays valid until setAlignment or onChanged runs. A change further up the
        // chain is not seen here until onChanged is called on this object.
        if (cachedAlignment != null) return cachedAlignment;

        // The reader yields a value only for ElementCellProps levels; every other level yields
        // null. If no level sets one, DEFAULT_ALIGNMENT is used.
        return cachedAlignment = (HorzAlignProperty)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).alignment;
                return null;
            }
        }, DEFAULT_ALIGNMENT);
    }

    /**
     * Get the horizontal alignment if set directly on this cell (not inherited).
     *
     * @return the horizontal alignment (may be null).
     */
    public HorzAlignProperty getAlignment() {
        return alignment;
    }

    /**
     * Set the horizontal alignment.
     *
     * @param value the horizontal alignment.
     */
    public void setAlignment(final HorzAlignProperty value) {
        alignment = value;
        cachedAlignment = null;  // clear any cached value
    }

    /**
     * Get the actual vertical alignment that should be used.
     * Based on the inheritedProps properties as well.
     *
     * @return the effective alignment. Defaults to top, or bottom for Excel.
     */
    public VertAlignProperty getEffectiveVertAlignment() {
        if (cachedVertAlignment != null) return cachedVertAlignment;

        // The default depends on the header: bottom for an Excel document, top otherwise or when
        // no header can be reached yet.
        VertAlignProperty def = DEFAULT_VERT_ALIGNMENT_TOP;
        DocHeader pHeader = getHeader();
        if (pHeader != null && pHeader.isExcel())
            def = DEFAULT_VERT_ALIGNMENT_BOTTOM;
        // The cached value includes the default chosen above. If the header only becomes reachable
        // later, the earlier default is kept until the cache is cleared.
        return cachedVertAlignment = (VertAlignProperty)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).vertAlignment;
                return null;
            }
        }, def);
    }

    /**
     * Get the vertical alignment if set directly on this cell (not inherited).
     *
     * @return the vertical alignment (may be null).
     */
    public VertAlignProperty getVertAlignment() {
        return vertAlignment;
    }

    /**
     * Set the vertical alignment.
     *
     * @param value the vertical alignment.
     */
    public void setVertAlignment(final VertAlignProperty value) {
        vertAlignment = value;
        cachedVertAlignment = null;  // clear any cached value
    }

    /**
     * get the actual cell padding. Based on the inheritedProps properties as well.
     *
     * @return the effective padding.
     */
    public EdgeProperty getEffectivePadding() {
        if (cachedPadding != null) return cachedPadding;

        // Padding uses EdgeProperty.CHAINER instead of the default processor and passes false for
        // loopThroughUnique, unlike the two-argument overload.
        return cachedPadding = (EdgeProperty)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).padding;
                return null;
            }
        }, DEFAULT_PADDING, EdgeProperty.CHAINER, false);
    }

    /**
     * get the cell padding (null will result in inheritedProps properties used).
     *
     * @return the padding.
     */
    public EdgeProperty getPadding() {
        return padding;
    }

    /**
     * set the cell padding.
     *
     * @param value the padding.
     */
    public void setPadding(final EdgeProperty value) {
        padding = value;
        cachedPadding = null;  // clear any cached value
    }

    /**
     * Set the different padding values. If padding is already set, the given values are laid over it.
     *
     * @param left   the left padding (twips) to set.
     * @param right  the right padding (twips) to set.
     * @param top    the top padding (twips) to set.
     * @param bottom the bottom padding (twips) to set.
     */
    public void setPaddingValues(final Integer left, final Integer right, final Integer top, final Integer bottom) {
        // The first call creates the padding. Later calls lay the new values over the existing
        // padding instead of replacing it.
        if (padding == null)
            padding = new EdgeProperty(left, right, top, bottom);
        else
            padding = padding.overlay(left, right, top, bottom);
        cachedPadding = null;  // clear any cached value
    }

    /**
     * Get the cell background color. Based on the inheritedProps properties as well.
     *
     * @return the background color. If unspecified at all levels, uses Background.DEFAULT.
     */
    @Override
    public Background getEffectiveBackground() {
        if (cachedBackground != null) return cachedBackground;

        return cachedBackground = (Background)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).background;
                return null;
            }
        }, Background.DEFAULT);
    }

    /**
     * get the cell background color (null will result in inheritedProps properties used).
     *
     * @return the background color.
     */
    public Background getBackground() {
        return background;
    }

    /**
     * set the cell background.
     *
     * @param value the background color.
     */
    public void setBackground(final Background value) {
        background = value;
        cachedBackground = null;  // clear any cached value
    }

    /**
     * get the actual cell border (for each side). Based on the inheritedProps properties as well.
     *
     * @return the effective border.
     */
    @Override
    public BorderProperty getEffectiveBorder() {
        if (cachedBorder != null) return cachedBorder;

        // Two paths: without a cell, or for ElementTableProps, the all-flags DEFAULT_BORDER
        // processor is used. Otherwise the processor depends on where the row sits in the table.
        net.evsavo.document.element.table.ElementCell cell = getCell();
        if (cell == null || this instanceof ElementTableProps) {
            return cachedBorder = (BorderProperty)resolveProperty(new PropertyElement() {
                    @Override
                    public Object readFrom(IPropParent props) {
                        if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).border;
                        return null;
                    }
                }, BorderProperty.DEFAULT, DEFAULT_BORDER, false);
        }
        else {
            // This path needs the cell to have a row, and the row to have a parent table.
            net.evsavo.document.element.table.ElementRow row = cell.getRow();
            net.evsavo.document.element.table.ElementTable tbl = row.getParentTable();
            // The second flag is true for the first row and the fourth for the last row. Example:
            // in a one-row table, row index 0 is both first and last, so bits 2 and 8 are both
            // set.
            BorderProperty.ProcessBorder pb = PROCESS_BORDERS[borderIndex(cell.isFitText(), row.getRowIndex()==0, cell.isNoWrap(), row.getRowIndex() == tbl.getRowCount()-1)];
            return cachedBorder = (BorderProperty)resolveProperty(new PropertyElement() {
                @Override
                public Object readFrom(IPropParent props) {
                    if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).border;
                    // At a row level the table's own border is read through the row's table
                    // properties. Only this path lets a table border reach the cell.
                    if (props instanceof ElementRowProps && ((ElementRowProps)props).getTableProps() != null) return ((ElementRowProps)props).getTableProps().getBorder();
                    return null;
                }
            }, BorderProperty.DEFAULT, pb, false);
        }
    }

    /**
     * get the cell border for each side, if set here (null will result in inheritedProps properties used).
     *
     * @return the border.
     */
    public BorderProperty getBorder() {
        return border;
    }

    /**
     * set the cell border (on any side), if set here.
     *
     * @param value the border.
     */
    public void setBorder(final BorderProperty value) {
        border = value;
        cachedBorder = null;  // clear any cached value
    }

    /**
     * Set the cell border (on all sides). The interior and diagonal borders are passed as null.
     *
     * @param left   the border for the left side.
     * @param right  the border for the right side.
     * @param top    the border for the top side.
     * @param bottom the border for the bottom side.
     */
    public void setBorderSides(final Border left, final Border right, final Border top, final Border bottom) {
        // Interior and diagonal sides are passed as null.
        setBorderValues(left, right, top, bottom, null, null, null);
    }

    /**
     * Set the cell border for each side. If a border is already set, the given values are laid over it.
     *
     * @param left         the left border.
     * @param right        the right border.
     * @param top          the top border.
     * @param bottom       the bottom border.
     * @param hInterior    the interior vertical borders.
     * @param vInterior    the interior horizontal borders.
     * @param diagonal     the diagonal border.
     */
    @Override
    public void setBorderValues(final Border left, final Border right, final Border top, final Border bottom,
                                            final Border hInterior, final Border vInterior, final Border diagonal) {
        // As with padding, the first call creates the border and later calls overlay it.
        if (border == null)
            border = new BorderProperty(left, right, top, bottom, hInterior, vInterior, diagonal);
        else
            border = border.overlay(left, right, top, bottom, hInterior, vInterior, diagonal);
        cachedBorder = null;  // clear any cached value
    }

    /**
     * Get the text direction. Based on the inheritedProps properties as well.
     *
     * @return the text direction. If unspecified at all levels, uses TextDirection.DEFAULT.
     */
    public TextDirection getEffectiveTextDirection() {
        if (cachedTextDirection != null) return cachedTextDirection;

        return cachedTextDirection = (TextDirection)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).textDirection;
                return null;
            }
        }, TextDirection.DEFAULT);
    }

    /**
     * get the text direction (null will result in inheritedProps properties used).
     *
     * @return the text direction.
     */
    public TextDirection getTextDirection() {
        return textDirection;
    }

    /**
     * set the text direction.
     *
     * @param value the text direction.
     */
    public void setTextDirection(final TextDirection value) {
        textDirection = value;
        cachedTextDirection = null;  // clear any cached value
    }

    /**
     * indicates if text is wrapped or not. Based on the inheritedProps
     * properties as well. The default is on, except for Excel.
     *
     * @return the wrapping state.
     */
    public boolean isWrapText() {
        if (cachedWrapText != null) return cachedWrapText.getValue();

        DocHeader pHeader = getHeader();
        // Wrapping defaults to true unless the header marks the document as Excel. With no header
        // reachable, text wraps.
        Boolean def = pHeader == null || !pHeader.isExcel();
        Boolean rc = (Boolean)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).wrapText;
                return null;
            }
        }, def);

        // Wrapping the result keeps a resolved false from looking like "not cached".
        cachedWrapText = new CacheBoolean(rc);
        return rc;
    }

    /**
     * get an indicator if text is wrapped or not (null will result in inheritedProps properties used).
     *
     * @return the wrapping state.
     */
    public Boolean getWrapText() {
        return wrapText;
    }

    /**
     * set an indicator if text is wrapped or not.
     *
     * @param value the wrapping state.
     */
    public void setWrapText(final Boolean value) {
        wrapText = value;
        cachedWrapText = null;  // clear any cached value
    }

    /**
     * get the number of columns this cell spans. Based
     * on the inheritedProps properties as well. Default is 0.
     *
     * @return the number of columns this cell spans.
     */
    public int getEffectiveColSpan() {
        if (cachedColSpan != null) return cachedColSpan.getValue();

        // Resolves to 0 when no level sets a span, so an unspanned cell reports 0, not 1.
        Integer rc = (Integer)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).colSpan;
                return null;
            }
        }, ZERO);

        cachedColSpan = new CacheInteger(rc);
        return rc;
    }

    /**
     * get the number of columns this cell spans.
     *
     * @return the number of columns this cell spans.
     */
    public Integer getColSpan() {
        return colSpan;
    }

    /**
     * set the number of columns this cell spans.
     *
     * @param value the number of columns this cell spans.
     */
    public void setColSpan(final Integer value) {
        colSpan = value;
        cachedColSpan = null;  // clear any cached value
    }

    /**
     * get the number of rows this cell spans. Based
     * on the inheritedProps properties as well. Default is 0.
     *
     * @return the number of rows this cell spans.
     */
    public int getEffectiveRowSpan() {
        if (cachedRowSpan != null) return cachedRowSpan.getValue();

        // Resolves to 0 when no level sets a span, the same as the column span.
        Integer rc = (Integer)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).rowSpan;
                return null;
            }
        }, ZERO);

        cachedRowSpan = new CacheInteger(rc);
        return rc;
    }

    /**
     * get the number of rows this cell spans.
     *
     * @return the number of rows this cell spans.
     */
    public Integer getRowSpan() {
        return rowSpan;
    }

    /**
     * set the number of rows this cell spans.
     *
     * @param value the number of rows this cell spans.
     */
    public void setRowSpan(final Integer value) {
        rowSpan = value;
        cachedRowSpan = null;  // clear any cached value
    }

    /**
     * Shrink text if it is larger than will fit. Based on the inheritedProps properties as well. Default is false.
     *
     * @return true to shrink text or not.
     */
    public boolean isFitText() {
        if (cachedFitText != null) return cachedFitText.getValue();

        Boolean rc = (Boolean)resolveProperty(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent props) {
                if (props instanceof net.evsavo.document.element.table.ElementCellProps) return ((net.evsavo.document.element.table.ElementCellProps)props).fitText;
                return null;
            }
        }, Boolean.FALSE);

        // A resolved false is cached as well, so the chain is not walked again.
        cachedFitText = new CacheBoolean(rc);

        return rc;
    }

    /**
     * Shrink text if it is larger than will fit (if the text is larger than will fit, text size is reduced to fit).
     *
     * @return true to shrink text, false to leave text if overflow, null for inherit.
     */
    public Boolean getFitText() {
        return fitText;
    }

    /**
     * set whther text should be shrunk to fit the cell (if larger than will fit).
     *
     * @param value the shrink setting.
     */
    public void setFitText(final Boolean value) {
        fitText = value;
        cachedFitText = null;  // clear any cached value
    }

    /**
     * Find a property of cell through the property chain, using the default processor.
     *
     * @param e                  indicates the property to get.
     * @param GlobalDefault      the global default (if all levels have null).
     *
     * @return the resolved property value.
     */
    private Object resolveProperty(PropertyElement e, Object GlobalDefault) {
        return resolveProperty(e, GlobalDefault, PropertyChaining.defaultProcessor, true);
    }

    /**
     * The two-argument overload passes the default processor with loopThroughUnique true. Padding
     * and border call this directly with false.
     */
    public Object resolveProperty(PropertyElement e, Object GlobalDefault, PropertyChaining.ProcessProperty defaultProcessor, boolean loopThroughUnique) {
        return PropertyChaining.resolveProperty(this, 5, e, GlobalDefault, defaultProcessor, loopThroughUnique);
    }

    /**
     * get the header. could be null if call it too early.
     *
     * @return the header.
     */
    @Override
    public DocHeader getHeader() {
        // Lookup order: the enclosing Document's header, then the enclosing ElementSection's
        // header, then the parent's. It returns null when neither element nor parent leads to one,
        // for example during construction.
        if (element != null) {
            Document doc = (Document)element.getParentOfType(0);
            if (doc != null) return doc.getHeader();

            ElementSection docProps = (ElementSection)element.getParentOfType(20);
            if (docProps != null) return docProps.getDocHeader();
        }

        if (parent == null) return null;
        return parent.getHeader();
    }

    /**
     * Get the style name. Cells have none.
     *
     * @return null.
     */
    @Override
    public String getName2() {
        return null;
    }

    /**
     * indicates if inline.
     *
     * @return false.
     */
    @Override
    public boolean isInline() {
        return false;
    }

    /**
     * for paragraph results, returns the paragraph substitution list. For cells returns null.
     *
     * @return the substitution list.
     */
    @Override
    public ParaSubList getParaSubList() {
        return null;
    }

    /**
     * for paragraph, returns the paragraph. For other elements, returns null.
     *
     * @return the paragraph.
     */
    @Override
    public ElementPara getPara() {
        return null;
    }

    /**
     * returns the table the element is in, or null.
     *
     * @return the table.
     */
    @Override
    public ElementTable getTable() {
        if (element != null)
            return ((ElementTable)element.getParentOfType(15));
        return null;
    }

    /**
     * returns the row the element is in, or null.
     *
     * @return the row.
     */
    @Override
    public ElementRow getRow() {
        if (element != null)
            return ((ElementRow)element.getParentOfType(16));
        return null;
   }

    /**
     * returns the cell these properties are for.
     *
     * @return the cell.
     */
    @Override
    public ElementCell getCell() {
        // This is null for properties built from an IPropParent, since only the element
        // constructors set element.
        return ((ElementCell)element);
    }


    /**
     * Only the declared cell fields and the base dimensions are compared. Caches, element and
     * parent are ignored, and instances of different classes are never equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final ElementCellProps that = (ElementCellProps)o;

        if (alignment != null ? !alignment.equals(that.alignment) : that.alignment != null) return false;
        if (vertAlignment != null ? !vertAlignment.equals(that.vertAlignment) : that.vertAlignment != null) return false;
        if (padding != null ? !padding.equals(that.padding) : that.padding != null) return false;
        if (border != null ? !border.equals(that.border) : that.border != null) return false;
        if (background != null ? !background.equals(that.background) : that.background != null) return false;
        if (textDirection != null ? !textDirection.equals(that.textDirection) : that.textDirection != null) return false;
        if (wrapText != null ? !wrapText.equals(that.wrapText) : that.wrapText != null) return false;
        if (colSpan != null ? !colSpan.equals(that.colSpan) : that.colSpan != null) return false;
        if (rowSpan != null ? !rowSpan.equals(that.rowSpan) : that.rowSpan != null) return false;
        if (fitText != null ? !fitText.equals(that.fitText) : that.fitText != null) return false;

        return true;
    }

    /**
     * Hashes the same fields that equals compares, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (vertAlignment != null ? vertAlignment.hashCode() : 0);
        result = 31 * result + (padding != null ? padding.hashCode() : 0);
        result = 31 * result + (border != null ? border.hashCode() : 0);
        result = 31 * result + (background != null ? background.hashCode() : 0);
        result = 31 * result + (textDirection != null ? textDirection.hashCode() : 0);
        result = 31 * result + (wrapText != null ? wrapText.hashCode() : 0);
        result = 31 * result + (colSpan != null ? colSpan.hashCode() : 0);
        result = 31 * result + (rowSpan != null ? rowSpan.hashCode() : 0);
        result = 31 * result + (fitText != null ? fitText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ElementCellProps{" +
                "alignment=" + alignment +
                ", vertAlignment=" + vertAlignment +
                ", padding=" + padding +
                ", border=" + border +
                ", background=" + background +
                ", textDirection=" + textDirection +
                ", wrapText=" + wrapText +
                '}';
    }

    /**
     * For all unset properties, sets them to the inherited value.
     *
     * @param inherited what to inherit.
     */
    public void inheritUnset(ElementCellProps inherited) {
        // An unset field takes the inherited effective value only when it differs from this
        // object's own effective value. When they match, the field stays null and keeps inheriting
        // through the chain.
        if (alignment == null && !getEffectiveAlignment().equals(inherited.getEffectiveAlignment()))
            alignment = inherited.getEffectiveAlignment();
        if (background == null && !getEffectiveBackground().equals(inherited.getEffectiveBackground()))
            background = inherited.getEffectiveBackground();
        if (border == null && !getEffectiveBorder().equals(inherited.getEffectiveBorder()))
            border = inherited.getEffectiveBorder();
        if (rowSpan == null && getEffectiveRowSpan() != inherited.getEffectiveRowSpan())
            rowSpan = inherited.getEffectiveRowSpan();
        if (fitText == null && isFitText() != inherited.isFitText())
            fitText = inherited.isFitText();
        if (colSpan == null && getEffectiveColSpan() != inherited.getEffectiveColSpan())
            colSpan = inherited.getEffectiveColSpan();
        if (padding == null && !getEffectivePadding().equals(inherited.getEffectivePadding()))
            padding = inherited.getEffectivePadding();
        if (textDirection == null && !getEffectiveTextDirection().equals(inherited.getEffectiveTextDirection()))
            textDirection = inherited.getEffectiveTextDirection();
        if (vertAlignment == null && !getEffectiveVertAlignment().equals(inherited.getEffectiveVertAlignment()))
            vertAlignment = inherited.getEffectiveVertAlignment();
        if (wrapText == null && isWrapText() != inherited.isWrapText())
            wrapText = inherited.isWrapText();

        // The getEffective and is calls above filled caches from the old state, so they are
        // cleared here.
        onChanged(); // ensure any values derived from these are updated
    }


    /**
     * called when this object changed (some setting) to clear any cached values.
     */
    @Override
    public void onChanged() {
        // The base class is notified before this class clears its own caches.
        super.onChanged();
        cachedAlignment = null;
        cachedVertAlignment = null;
        cachedPadding = null;
        cachedBorder = null;
        cachedBackground = null;
        cachedTextDirection = null;
        cachedWrapText = null;
        cachedColSpan = null;
        cachedRowSpan = null;
        cachedFitText = null;
    }

    public void scale(double scale) {
        // Only widths of type 'd' (twips) are scaled. The border is scaled whatever the width
        // type.
        if (dimensions != null && dimensions.getType() != null && dimensions.getType().charValue() == 'd') {
            TableWidthProperty nProps = dimensions;
            // nProps is the same object as dimensions, so the width is changed in place.
            nProps.setTwipsAndWidth(Element.scaleWidth(dimensions.getWidth().intValue(), scale));
        }
        if (border != null)
            border = border.scale(scale);
        cachedBorder = null;  // clear any cached value
    }

    /**
     * Only the non-null model fields are taken, and the rest stay null so they inherit. Neither
     * element nor parent is set here, so getHeader returns null until one is.
     */
    public ElementCellProps(TableCellProps base) {
        super(base);

        if (base.horzAlign != null)
            this.alignment = base.horzAlign;
        if (base.vertAlign != null)
            this.vertAlignment = base.vertAlign;
        if (base.drawing != null)
            this.padding = base.drawing;
        if (base.border != null)
            this.border = base.border;
        if (base.background != null)
            this.background = base.background;
        if (base.textDirection != null)
            this.textDirection = base.textDirection;
        if (base.wrap != null)
            this.wrapText = base.wrap;
        if (base.marginTop != null)
            this.colSpan = base.marginTop;
        if (base.marginBottom != null)
            this.rowSpan = base.marginBottom;
        if (base.fitToCell != null)
            this.fitText = base.fitToCell;
    }
}
