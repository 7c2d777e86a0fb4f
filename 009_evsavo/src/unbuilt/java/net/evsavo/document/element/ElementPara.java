package net.evsavo.document.element;

import java.util.Iterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.XmlElementProperty;
import net.evsavo.document.model.ParaProps;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.xml.Element2;
import net.evsavo.util.AttributeIterator;

import org.apache.log4j.Logger;

/***
 * Paragraph.  Contains paragraph properties.
 */
public class ElementPara extends ElementLine implements IElementBody, IElementPageBreak
    {
    private static final Logger LOG = Logger.getLogger(ElementPara.class);

    /** Style ID for paragraph.  "*" if default. */
    private String styleId;
    /** What page the paragraph is on. */
    private int pageIndex;
    /** Bounds for paragraph. */
    private RectangleInt bounds;
    /** Keep-together flag. */
    private boolean keepTogether;
    /** Number of lines in paragraph. */
    private int lineCount;
    /** Nested level of the field we are in. */
    private int fieldLevel;
    /** Generic "Flag" property. */
    private boolean flagged;
    /** Properties of the a:pPr element. */
    private XmlElementProperty paraProps;
    /** Properties of the a:endParaRPr element. */
    private XmlElementProperty endParaProps;
    /** Paragraph properties. */
    private ElementParaProps props;
    /** all Element items for this paragraph. */
    private ListBody body;
    /** Previous page-break paragraph, or null. */
    private ElementPara previous;
    /** Next page-break paragraph, or null. */
    private ElementPara next2;

    /***
     * Create an empty paragraph.
     */
    public ElementPara()
        {
        init();
        }

    /***
     *  Create a copy.
     */
    public ElementPara(ElementPara src)
        {
        super(src);
        // styleId, lineCount, fieldLevel and bounds are all overwritten by copyParaFrom below. The
        // body starts empty, and the source's elements are not copied into it.
        styleId = "*";
        lineCount = 1;
        fieldLevel = 1;
        body = new ListBody(src.body.size(), this);
        bounds = new RectangleInt();
        // props must exist before copyParaFrom runs, because copyProps copies into it.
        props = new ElementParaProps(this, src.props);
        copyParaFrom(src);
        }

    /**
     * Create empty paragraph with given properties.
     */
    public ElementPara(ElementParaProps _props)
        {
        init();
        props = new ElementParaProps(this, _props);
        fieldLevel = 1;
        }

    /***
     *  Create a copy.  Set new references to parent and copy all properties.
     */
    public ElementPara(ElementPara para, int options, int goodContent)
        {
        // This copies only the line metrics; the paragraph fields follow.
        super(para);

        styleId = para.styleId;
        pageIndex = para.pageIndex;
        // A new rectangle, so later changes to either paragraph's bounds stay separate.
        bounds = new RectangleInt(para.bounds);
        keepTogether = para.keepTogether;
        lineCount = para.lineCount;
        fieldLevel = para.fieldLevel;
        flagged = para.flagged;

        // copy the a:pPr and a:endParaRPr properties
        if (para.paraProps != null)
            this.paraProps = new XmlElementProperty(para.paraProps);
        if (para.endParaProps != null)
            endParaProps = new XmlElementProperty(para.endParaProps);

        // either set paragraph properties appropriately, or reset to style defaults
        switch(options)
            {
            // options 0 resets properties to style defaults, and 1 or 3 copy the source's
            // properties. Any other value leaves props unset.
            case 0:
                props = new ElementParaProps(this);
                break;

            case 1:
            case 3:
                props = new ElementParaProps(this, para.props);
                break;
            }

        // The body is rebuilt with this paragraph as owner. goodContent controls how sub-elements
        // are copied.
        body = copyBody(this, para.body, goodContent);
        }

    /***
     * Create a duplicate copy of this Element.
     * @param options how properties are copied
     * @param goodContent how existing sub-elements will be duplicated
     * @return duplicate object */
    public ElementPara copyAt(int options, int goodContent)
        {
        return new ElementPara(this, options, goodContent);
        }

    /**
     * Return the previous page break paragraph, or null. */
    public ElementPara getPrevious()
        {
        return previous;
        }

    /** Set this paragraph's reference to the previous page paragraph. */
    @Override
    public void setPreviousPageBreak(Element previous)
        {
        // Only ElementPara values are accepted; any other Element throws ClassCastException.
        // Passing null clears the link.
        this.previous = (ElementPara) previous;
        }

    /**
     * Return the next page break paragraph, or null. */
    public ElementPara getNext2()
        {
        return next2;
        }

    /** Set this paragraph's reference to the next page paragraph. */
    @Override
    public void setNextPageBreak(Element next2)
        {
        // Same rule as setPreviousPageBreak: only ElementPara or null.
        this.next2 = (ElementPara) next2;
        }

    /***
     * Reset layout information (position, sizes). */
    public void resetLayout()
        {
        super.resetLayout();
        // Zeroed in place, so every holder of this bounds object sees the reset. lineCount goes
        // back to 1, not 0.
        bounds.zero();
        lineCount = 1;
        }

    /***
     * Compute a hashcode from Element's contents.
     * @return Hash code for content */
    public int hashCode()
        {
        // Uses line metrics and props only. lineCount and bounds are left out, even though equals
        // compares them, so equal paragraphs still hash alike.
        return super.hashCode() ^ props.hashCode();
        }

    /**
     * Initialize paragraph with zero or default values.
     */
    private void init()
        {
        body = new ListBody(this);
        props = new ElementParaProps(this);
        // bounds must exist before resetDefaults, because resetLayout zeroes it in place.
        bounds = new RectangleInt();
        resetDefaults();
        }

    /***
     * Recompute the bounds rect for the paragraph from its body.
     * @param hardSet if true then replace the bounds, else only update the vertical position and height.
     */
    public void refreshBounds(boolean hardSet)
        {
        RectangleInt tmp;

        tmp = body.computeBounds(this, 0, false);

        // A hard set replaces the bounds object. Otherwise only y and height change, and x and
        // width keep their old values.
        if (hardSet)
            bounds = tmp;
         else
            {
            bounds.y = tmp.y;
            bounds.height = tmp.height;
            }
        }

    /**
     * Clear any hard-set/cached formatting.
     */
    public void resetDefaults()
        {
        // Layout is cleared first, then props and the paragraph fields are reset: pageIndex to 0,
        // lineCount and fieldLevel to 1.
        resetLayout();

        props = new ElementParaProps(this);
        styleId = "*";
        pageIndex = 0;
        lineCount = 1;
        fieldLevel = 1;
        flagged = false;
        keepTogether = false;
        }

    private void ensureProperties()
        {
        // Creates whichever record is missing, so after this call neither is null.
        if (paraProps == null)
                paraProps = new XmlElementProperty("a:pPr");
        if (endParaProps == null)
                endParaProps = new XmlElementProperty("a:endParaRPr");
        }

    /**
     * Copy everything except the body.
     */
    public void copyParaFrom(ElementPara srcPara)
        {
        // Everything except the body is copied; the body is left untouched.
        super.copyLayoutFrom(srcPara);
        copyProps(srcPara, 47);
        styleId = srcPara.styleId;
        pageIndex = srcPara.pageIndex;
        lineCount = srcPara.lineCount;
        fieldLevel = srcPara.fieldLevel;
        flagged = srcPara.flagged;
        keepTogether = srcPara.keepTogether;
        // A fresh rectangle that is not shared with the source.
        bounds = new RectangleInt(srcPara.bounds);
        }

    /*** copy the paragraph properties and both the pPr and endParaRPr records. */
    public void copyProps(ElementPara srcPara, int mode)
        {
        // Properties are always copied. The XML records are copied only when the source has them,
        // and a missing source record leaves ours unchanged.
        props.copyFrom(srcPara.props);

        if (srcPara.paraProps != null)
            {
            // ensureProperties creates both records, so copying one can leave the other as a new,
            // empty record.
            ensureProperties();
            paraProps.assignWithMode(srcPara.paraProps, mode);
            }

        if (srcPara.endParaProps != null)
            {
            ensureProperties();
            endParaProps.assignWithMode(srcPara.endParaProps, mode);
            }
        }

    /***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param o object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object o)
        {
        ElementPara obj;

        // Equality covers line metrics (via super), props, lineCount and bounds. styleId,
        // pageIndex and body content take no part.
        if (!(o instanceof ElementPara))
             return false;
        obj = (ElementPara) o;

        // test parent info
        if (!super.equals(o))
            return false;
        if (!props.equals(obj.props))
            return false;
        if (obj.lineCount != lineCount)
            return false;
        if (!bounds.equals(obj.bounds))
            return false;
        return true;
        }

    /**
     * Return type for element.
     * @return type constant
     */
    public int getType()
        {
        return 6;
        }

    /**
     * Return available width for lines inside the paragraph.
     * @param section the section the paragraph is in.
     * @param index line index in paragraph (0 based).
     * @param table the table that the paragraph is in, or null if it isn't.
     * @param row the row that the paragraph is in (associated with table), or null if it isn't.
     * @param cellIn null if not in a cell, or cell paragraph is in.
     */
    public int computeAvailableWidth(ElementSection section, int index, ElementTable table, ElementRow row, ElementCell cellIn, boolean floatingText)
        {
        // Outside a cell, the width comes from the section: its text width, or, when link info has
        // entries, the entry for this line index clamped to the last entry. Example: with three
        // entries, index 5 uses entry 2.
        int avail;

        // compute the available space based on the paragraphs section physical position and size
        if (cellIn == null)
           avail = !section.getLinkInfo().hasEntries() ? section.getTextWidth() : section.getLinkInfo().getEntry(Math.min(index, section.getLinkInfo().getEntryCount() - 1)).getWidth();
         else
           {
           // vertical text: use the height of the cell's text area
           if (cellIn.getProps().getTextDirection().isVertical())
               {
               Diagnostics.trapIf(cellIn.isRowSpanStart() && cellIn.getContentBounds() != null);
               Diagnostics.trapIf(!cellIn.isRowSpanStart() || cellIn.getContentBounds() == null);
               // A row-span start with stored content bounds uses those bounds. Otherwise the
               // cell's text rectangle is computed from the table, so table and row must be
               // non-null here.
               RectangleInt contentBounds = (cellIn.isRowSpanStart() && cellIn.getContentBounds() != null) ? cellIn.getContentBounds() : table.getCellRect(table.indexOfRow(row), row.indexOfCell(cellIn), ElementTable.RECT_AREA.TEXT);
                // Vertical text runs along the cell's height, so height is the available length.
                avail = contentBounds.height;
               }
           else
               {
               // available width for a tables cell is the width of the cell - contained paddings - contained borders
               avail = cellIn.getProps().getCellWidth().getValue()
                      - cellIn.getProps().getPadding().getLeft()
                      - cellIn.getProps().getPadding().getRight();

               // Borders set to none take no space. Example: cell width 1000, padding 50 and 50, a
               // left border of 10 and no right border give 890.
               if (!cellIn.getProps().getBorders().getLeft().isNone())
                   avail -= cellIn.getProps().getBorders().getLeft().getWidth();
                if (!cellIn.getProps().getBorders().getRight().isNone())
                    avail -= cellIn.getProps().getBorders().getRight().getWidth();
               }
            }

        // The paragraph indent is subtracted in every case, so the result can be zero or negative.
        avail -= props.getIndent().getTotal(floatingText);

        return avail;
        }

    /**
     * Apply pPr element.
     */
    public void applyPProps(Element2 elem)
        {
        ensureProperties();
        // Replaces the pPr element, creating both records first if needed.
        paraProps.setElement(elem);
        }

    /**
     * Return the pPr element properties.
     */
    public XmlElementProperty getPProps()
        {
        // Never returns null; the record is created on first use.
        ensureProperties();
        return paraProps;
        }

    /**
     * Apply endParaRPr element.
     */
    public void applyEndParaProps(Element2 elem)
        {
        ensureProperties();
        endParaProps.setElement(elem);
        }

    /**
     * Return the endParaRPr element properties.
     */
    public XmlElementProperty getEndParaProps()
        {
        ensureProperties();
        return endParaProps;
        }


    /**
     * Access to the paragraph properties.
     */
    public ElementParaProps getProps()
        {
        return props;
        }

// =======================================
//   Layout methods
// =======================================

    /***
     * Return the width of a line in the paragraph at the given location.
     * @param location offset added to the left indent.
     * @return width of this line.
     */
    public int lineWidthAt(int location)
        {
        // The width is the position of the tab stop that getTabAfter returns for the left indent
        // plus location. Example: a left indent of 720 and a location of 100 ask for the stop
        // after 820.
        return getProps().getTabsValue().getTabAfter(getProps().getIndent().getLeft() + location).getPosition();
        }

    /**
     * Bounds of paragraph.  */
    public RectangleInt getBounds()
        {
        return bounds;
        }

    /** Keep-together flag. */
    public boolean isKeepTogether()
        {
        return keepTogether;
        }

    /** Keep-together flag. */
    public void setKeepTogether(boolean val)
        {
        keepTogether = val;
        }

	/** Number of lines in paragraph. */
	public int getLineCount() {
		return lineCount;
	}

    /** Number of lines in paragraph. */
    public void setLineCount(int val) {
        lineCount = val;
    }

    /** Nesting field-level that element is in. */
	public int getFieldLevel() {
		return fieldLevel;
	}

	/** Strip any non-persistent body Elements. */
	public void stripSoftElements() 	{
	    body.stripAll();
	}

    /**
     * Set the field level from the field this paragraph belongs to.
     * @param field Field we belong to.
     * @param endChar Character at end of field.
     */
    public void applyField(ElementField.FieldData field, ElementChar endChar)
        {
        // Only the field's current value is used; endChar is ignored.
        fieldLevel = field.getCurrentValue();
        }

    /** Generic "Flag" property. */
    public boolean isFlagged()
        {
        return flagged;
        }

    /** Generic "Flag" property. */
    public void setFlagged(boolean val)
        {
        flagged = val;
        }

    /** Style ID for paragraph.  "*" if default. */
    public String getStyleId()
        {
        return styleId;
        }

    /** Style ID for paragraph.  "*" if default. */
    public void setStyleId(String val)
        {
        styleId = val;
        }

    /** What page the paragraph is on. */
    public int getPageIndex()
        {
        return pageIndex;
        }

    /** What page the paragraph is on. */
    public void setPageIndex(int val)
        {
        pageIndex = val;
        }

    public boolean hasSameFormatting(ElementPara other)
        {
        if (!getProps().getBorders().getBottom().equals(other.getProps().getBorders().getBottom()))
            return false;
        if (!getProps().getBorders().getLeft().equals(other.getProps().getBorders().getLeft()))
            return false;
        if (!getProps().getBorders().getRight().equals(other.getProps().getBorders().getRight()))
            return false;
        if (!getProps().getBorders().getTop().equals(other.getProps().getBorders().getTop()))
            return false;
        return true;
        }
    /**
     * Convert element to string.
     */
    public String toString()
        {
        // A lineCount of 0 is left out of the text.
        StringBuffer buf = new StringBuffer("para:" + getReferenceId() + props.toString() +
                (lineCount != 0 ? ",nLines:" + lineCount : ""));

        if (bounds != null)
            buf.append(",rect[").append(bounds.toString()).append(']');

        return buf.toString();
        }

    public String toXmlString()
        {
        StringBuilder b = new StringBuilder();

        b.append("<p>");

        // Only text, line breaks and tags produce output; other elements are dropped. Text and tag
        // text are escaped.
        for (DocIterator it = new DocIterator(body); it.hasNext();)
            {
            Element o = it.nextElement();
            if (o instanceof ElementText)
                b.append(AttributeIterator.escape(((ElementText) o).getText(), true));
            else if (o instanceof ElementEoln)
                b.append("<br/>");
            else if (o instanceof BaseTag)
                b.append(AttributeIterator.escape(((BaseTag) o).safeToText(), true));
            }

        b.append("</p>");

        return b.toString();
        }

    /***
     * Return list of Element objects.
     */
    @Override
    public ListBody getListBody()
        {
        return body;
        }

    /**
     * Test if the paragraph is empty (only has a char or is completely empty).
     * @return true if this para is empty (only a paragraph mark).
     */
    public boolean isEmptyPara()
        {
        // A missing or empty body, or a body holding only one ElementChar, counts as empty.
        if ((body == null) || (body.size() == 0))
            return true;

        if (body.size() > 1)
            return false;

        return body.first() instanceof ElementChar;
        }

    /**
     * Check if the paragraph only contains a single paragraph mark (import markers aside).
     *
     * @return true if the paragraph has no other content.
     */
    public boolean isTextOnly()
        {
        if ((body == null) || (body.size() == 0))
            return true;

        int c = 0;
        for (Iterator it = body.iterator(); it.hasNext();)
            {
            Element e = (Element) it.next();
            // Import markers do not count as content.
            if ((e instanceof ElementImportStart) || (e instanceof ElementImportEnd))
                continue;

            if (e instanceof ElementChar)
                {
                c += 1;
                // A second ElementChar means the paragraph holds more than a paragraph mark.
                if (c > 1)
                    {
                    Diagnostics.trap();
                    return false;
                    }
                continue;
                }

            // Any element other than a char or an import marker means the paragraph is not
            // text-only.
            Diagnostics.trap();
            return false;
            }

        return true;
        }

    /**
     * Merge the paragraph properties of the given element into this one.
     * @param origCopy original element.
     */
    public void setDiffAsExplicit(Element origCopy)
        {
        // origCopy must be an ElementPara, or the cast throws ClassCastException.
        getProps().mergeFrom(((ElementPara) origCopy).getProps());
        }

    /**
     * Get the implied closing element.
     * @return the implied closing element.
     */
    @Override
    public Element getElement()
        {
        // Each call returns a new end element that points back to this paragraph.
        return new ElementParaEnd(this);
        }

    @Override
    public boolean hasContent()
        {
        return false;
        }

	/**
	 * @return the text of this element.
	 */
	public String getPlainText() {
		StringBuilder b = new StringBuilder();

        // This is the same walk as toXmlString, except that line breaks add nothing.
        for (DocIterator it = new DocIterator(body); it.hasNext();)
            {
            Element o = it.nextElement();
            if (o instanceof ElementText)
                b.append(((ElementText) o).getText());
            else if (o instanceof BaseTag)
                b.append(AttributeIterator.escape(((BaseTag) o).safeToText(), true));
            }

		return b.toString();
	}

    @Override
	public String queryableName() {
		return "paras";
	}

    /***
     * The parent document is attempting to clear any cached information.  Clear caches.
     */
    public void clearCache()
        {
        props.clearCaches();
        }

    public void scale(ElementSection sect, double scaleFactor)
        {
        super.scale(sect, scaleFactor);
        // bounds is scaled in place.
        scaleRect(sect, bounds, scaleFactor);
        pageIndex = scaleX(sect, pageIndex, scaleFactor);
        props.scale(scaleFactor);
        }

    /**
     * create an ElementPara based on ParaProps.
     */
    public ElementPara(ParaProps src)
        {
        super(src);
        body = new ListBody(this);
        // When the source has no props, default properties bound to this paragraph are used.
        props = (src.paraProps != null) ? new ElementParaProps(this, src.paraProps) : new ElementParaProps(this);

        // When a source value is null, the defaults match resetDefaults: styleId "*", lineCount
        // and fieldLevel 1, flagged false and a new empty bounds. pageIndex and keepTogether stay
        // 0 and false.
        if (src.styleName != null) styleId = src.styleName; else styleId = "*";
        if (src.leftBorder != null) paraProps = src.leftBorder; else paraProps = null;
        if (src.rightBorder != null) endParaProps = src.rightBorder; else endParaProps = null;
        if (src.indentLeft != null) lineCount = src.indentLeft; else lineCount = 1;
        if (src.indentRight != null) fieldLevel = src.indentRight; else fieldLevel = 1;
        if (src.frame != null) bounds = src.frame; else bounds = new RectangleInt();
        if (src.keepLines != null) flagged = src.keepLines; else flagged = false;
        if (src.level != null) pageIndex = src.level;
        if (src.keepNext != null) keepTogether = src.keepNext;
        // previous and next2 are taken by reference.
        if (src.first != null) previous = src.first;
        if (src.last != null) next2 = src.last;
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    public Element duplicate(int options, int goodContent)
        {
        return copyAt(options, goodContent);
        }

    /**
     * Return the next page break paragraph, or null.
     */
    @Override
    public Element getNextPageBreak()
        {
        // Returns the same value as getNext2, which is null when there is no next page-break
        // paragraph.
        return getNext2();
        }

    /**
     * Return the previous page break paragraph, or null.     */
    @Override
    public Element getPreviousPageBreak()
        {
        return getPrevious();
        }

    }
