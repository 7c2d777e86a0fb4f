package net.evsavo.document.element;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.XmlElementProperty;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.util.xml.XmlElement;

/**
 * A para.
 */
public class ElementPara extends ElementLine implements ElementContainer, PageLinks {
    /**
     * Bullet text.
     */
    private String bullet;
    /**
     * Location of the bullet.
     */
    private int bulletX;
    /**
     * The list index property of this element. -1 if not a list.
     */
    private ListIndexProperty listIndex;
    /**
     * The list level property of this element. -1 if not set.
     */
    private IntProperty listLevel;
    /**
     * outline level. -1 if not set.
     */
    private IntProperty outlineLevel;
    /**
     * Bounding rectangle of this para.
     */
    private RectangleInt rect;
    /**
     * true if the para is collapsed.
     */
    private boolean collapsed;
    /**
     * the number of lines in the para.
     */
    private int numLines;
    /**
     * the result page num from the field data passed to setResult.
     */
    private int pageNum = 1;
    /**
     * space between the end of the bottom line and the para border.
     */
    private int betweenLineSpaceAfterPara = 0;
    /**
     * Set to true if the element has had the style applied.
     */
    private boolean styleApplied = false;
    /**
     * This is used for RTF files, to store away the left and first indent values.
     */
    private int rtfLeftIndent, rtfFirstIndent;
    /**
     * Any attributes for the paragraph not managed by this class. pPr may be null until requested.
     */
    private XmlElementProperty pPr;
    /**
     * Any attributes for the end of paragraph run not managed by this class. endParaRPr may be null
     * until requested.
     */
    private XmlElementProperty endParaRPr;
    /**
     * The ElemParaProps of this object.
     */
    private ElementParaProps props;
    /**
     * The body of this object.
     */
    private ElementList body;
    /**
     * The versions of this para on the previous and next page.
     */
    private ElementPara previousPage, nextPage;

    /**
     * Creates an ElementPara in context.
     *
     * @param document the document whose header is used
     */
    public ElementPara(Document document) {
        // Delegates to the header constructor, so the para gets that document's default para
        // properties.
        this(document.getHeader());
    }

    /**
     * Creates an ElementPara in context.
     *
     * @param header DocHeader
     */
    public ElementPara(DocHeader header) {
        body = new ElementList();
        // Creates body, props and rect and resets every value. Props must exist before the
        // defaults are assigned below.
        append(header);
        // Takes the header's default para properties, if any. The mask 30 is passed unchanged to
        // each property's assign.
        if (header.getParaProps() != null)
            assign(header.getParaProps(), 30);
    }

    /**
     * Copy constructor.
     *
     * @param para ElementPara
     */
    public ElementPara(ElementPara para, boolean newBmk) {
        super(para);

        super.assign(para);
        // Gives this copy its own empty body and rect. The body of the source para is never copied
        // here.
        append(null);
        // With newBmk false, the props object is shared with the source para. Call dupProps()
        // before changing it.
        if (newBmk)
            props = new ElementParaProps(para.props);
        else
            props = para.props;
        // Copies the values over the defaults that append set. rect becomes a new copy, not a
        // shared one.
        assign(para);
    }

    public ElementPara(ElementPara content, int bookmarks, int field) {
        super(content);

        bullet = content.bullet;
        bulletX = content.bulletX;
        // The property objects are copied, not shared, so later changes to this para leave the
        // source untouched.
        listIndex = new ListIndexProperty(content.listIndex);
        listLevel = new IntProperty(content.listLevel);
        outlineLevel = new IntProperty(content.outlineLevel);
        rect = new RectangleInt(content.rect);
        collapsed = content.collapsed;
        numLines = content.numLines;
        pageNum = content.pageNum;
        betweenLineSpaceAfterPara = content.betweenLineSpaceAfterPara;
        styleApplied = content.styleApplied;

        rtfFirstIndent = content.rtfFirstIndent;
        rtfLeftIndent = content.rtfLeftIndent;

        if (content.pPr != null)
            pPr = new XmlElementProperty(content.pPr);
        if (content.endParaRPr != null)
            endParaRPr = new XmlElementProperty(content.endParaRPr);

        // Case 0 gives fresh props on the same header, case 1 shares the source's props instance,
        // and case 3 makes an independent copy.
        switch (bookmarks) {
            case 0:
                props = new ElementParaProps(content.props.getHeader());
                break;
            case 1:
                props = content.props;
                break;
            case 3:
                props = new ElementParaProps(content.props);
                break;
        }

        // The field argument is used only for copying the body.
        body = copyBody(content.body, field);
    }

    @Override
    public ElementPara duplicate(int bmCopy, int fieldCopy) {
        return new ElementPara(this, bmCopy, fieldCopy);
    }

    @Override
    public Element dup(boolean newBmk) {
        return new ElementPara(this, newBmk);
    }

    /**
     * Get the previous version of this para on the same or previous page.
     *
     * @return previous Element
     */
    @Override
    public ElementPara getPreviousPage() {
        return previousPage;
    }

    /**
     * Set the previous version of this para on the same or previous page.
     *
     * @param next Element
     */
    @Override
    public void setPreviousPage(Element next) {
        // Casts, so passing an Element that is not an ElementPara throws ClassCastException. null
        // is accepted.
        previousPage = (ElementPara) next;
    }

    /**
     * Get the next version of this para on the same or next page.
     *
     * @return next Element
     */
    @Override
    public ElementPara getNextPage() {
        return nextPage;
    }

    /**
     * Set the next version of this para on the same or next page.
     *
     * @param next Element
     */
    @Override
    public void setNextPage(Element next) {
        nextPage = (ElementPara) next;
    }

    /**
     * Reset this object to pre-layout state.
     */
    @Override
    public void resetLayout() {
        super.resetLayout();
        rect.zero();
        // One line is the starting count before layout fills in the real number.
        numLines = 1;
    }

    /**
     * The standard hashCode() function.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        return super.hashCode() ^ listIndex.hashCode() ^ props.hashCode();
    }

    /*
     * Create a new body, props and rect, then reset all values.
     */
    private void append(DocHeader header) {
        // reset() below needs props and rect to be non-null, so they are created first.
        body = new ElementList();
        props = new ElementParaProps(header);
        rect = new RectangleInt();
        reset();
    }

    public void recalcRect(boolean replaceRect) {
        // When replaceRect is false, the old x and width are kept and only the vertical extent
        // comes from the body.
        RectangleInt rect1 = body.computeBounds(this, 0, false);
        if (replaceRect)
            rect = rect1;
        else {
            rect.y = rect1.y;
            rect.height = rect1.height;
        }
    }

    /*
     * Resets the layout, the props and all values to their defaults.
     */
    public void reset() {
        // This already zeroes rect and sets numLines to 1. The later assignments to those fields
        // repeat that.
        resetLayout();
        props.reset();
        // -1 marks "not a list" and "level not set". isList() and the indent lookups test for it.
        listIndex = new ListIndexProperty(-1);
        listLevel = new IntProperty(-1);
        outlineLevel = new IntProperty(-1);
        rtfLeftIndent = rtfFirstIndent = 0;
        bullet = "*";
        bulletX = 0;
        numLines = 1;
        pageNum = 1;
        betweenLineSpaceAfterPara = 0;
        styleApplied = false;
        rect.zero();
        collapsed = false;
    }

    /*
     * Create pPr and endParaRPr if they do not exist yet.
     */
    private void assign()
    {
        // Creates pPr and endParaRPr together, so after any caller both are non-null.
        if (pPr == null)
            pPr = new XmlElementProperty("a:pPr");
        if (endParaRPr == null)
            endParaRPr = new XmlElementProperty("a:endParaRPr");
    }

    /**
     * Copies the properties and values of the given para into this one. The body is not copied.
     *
     * @param para ElementPara to copy from.
     */
    public void assign(ElementPara para) {
        super.assign(para);
        assign(para, 47);
        bullet = para.bullet;
        bulletX = para.bulletX;
        numLines = para.numLines;
        pageNum = para.pageNum;
        betweenLineSpaceAfterPara = para.betweenLineSpaceAfterPara;
        styleApplied = para.styleApplied;
        collapsed = para.collapsed;
        rtfFirstIndent = para.rtfFirstIndent;
        rtfLeftIndent = para.rtfLeftIndent;

        // A new rectangle, so later layout of this para does not move the source's rect.
        rect = new RectangleInt(para.rect);
    }

    public void assign(ElementPara peer, int mask) {
        // Assigns into the existing property objects, so this para keeps its own instances.
        props.assign(peer.props, mask);
        listIndex.assign(peer.listIndex, mask);
        listLevel.assign(peer.listLevel, mask);
        outlineLevel.assign(peer.outlineLevel, mask);

        // Creates the XML properties only when the peer has one. Otherwise they can stay null.
        if (peer.pPr != null) {
            assign();
            pPr.assign(peer.pPr, mask);
        }

        if (peer.endParaRPr != null) {
            assign();
            endParaRPr.assign(peer.endParaRPr, mask);
        }
    }

    /**
     * Compare the two object to see if the are the same.
     *
     * @return true if the objects are equivalent.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementPara))
            return false;
        ElementPara cast = (ElementPara) obj;

        if (!super.equals(obj))
            return false;
        if (!props.equals(cast.props))
            return false;

        // listLevel counts only when this para's listIndex is set, and outlineLevel only when this
        // para's outlineLevel is set.
        if (cast.listIndex.getValue() != listIndex.getValue())
            return false;
        if (listIndex.isSet() && cast.listLevel.getValue() != listLevel.getValue())
            return false;
        if (outlineLevel.isSet() && cast.outlineLevel.getValue() != outlineLevel.getValue())
            return false;
        if (cast.numLines != numLines)
            return false;
        if (!rect.equals(cast.rect))
            return false;

        return true;
    }

    /*
     * Return the type of the element.
     */
    @Override
    public int getType() {
        return 6;
    }

    public int getLineWidth(ElementSection sect, int nLines, ElementTable table, ElementRow row, ElementCell cell, boolean firstLine) {
        int lineWidth;

        if (cell == null) {
            if (!sect.getColumns().isColumns())
                lineWidth = sect.getTextWidth();
            else {
                // Clamps the line number to the last column. With 3 columns and nLines 5, column 2
                // is used.
                int colInd = Math.min(nLines, (sect.getColumns().getNumColumns() - 1));
                lineWidth = sect.getColumns().getColumn(colInd).getWidth();
            }
        } else if (cell.getProps().getTextDirection().isVertical()) {
            Checks.assertTrue(cell.isFirstVertMerged() && cell.getRect() != null);
            Checks.assertTrue(!cell.isFirstVertMerged() || cell.getRect() == null);
            // In a vertical text cell, lines run along the cell's height, so the height serves as
            // the line width.
            RectangleInt rect = (cell.isFirstVertMerged() && cell.getRect() != null ? cell.getRect() :
                    table.getCellRect(table.rowToInd(row), row.cellToInd(cell), ElementTable.RECT_AREA.TEXT));
            lineWidth = rect.height;
        } else {
            // Cell width less its padding and any non-nil side borders. For example, 2880 - 108 -
            // 108 = 2664, before borders.
            lineWidth = cell.getProps().getWidth().getWidthTwips() - cell.getProps().getPadding().getLeft().getValue() - cell.getProps().getPadding().getRight().getValue();
            if (!cell.getProps().getBorder().getLeft().isNil())
                lineWidth -= cell.getProps().getBorder().getLeft().getTrueWidth();
            if (!cell.getProps().getBorder().getRight().isNil())
                lineWidth -= cell.getProps().getBorder().getRight().getTrueWidth();
        }

        // The indent for the first line or for later lines is subtracted last, whatever the
        // container.
        return lineWidth - props.getIndent().getLineIndentWidth(firstLine);
    }

    /**
     * Set pPr from the given element.
     *
     * @param xml XmlElement
     */
    public void setPPr(XmlElement xml) {
        assign();
        pPr.setValue(xml);
    }

    /**
     * Get pPr. This will always be non-null.
     *
     * @return pPr
     */
    public XmlElementProperty getPPr() {
        assign();
        return pPr;
    }

    /**
     * Set endParaRPr from the given element.
     *
     * @param xml XmlElement
     */
    public void setEndParaRPr(XmlElement xml) {
        assign();
        endParaRPr.setValue(xml);
    }

    /**
     * Get endParaRPr. This will always be non-null.
     *
     * @return endParaRPr
     */
    public XmlElementProperty getEndParaRPr() {
        assign();
        return endParaRPr;
    }

    /**
     * Return the props member value.
     *
     * @return the properties.
     */
    public ElementParaProps getProps() {
        return props;
    }

    /**
     * Make sure props in referencing a different objet (that it is not shared with another paragraph).
     */
    public void dupProps() {
        // Replaces a props object that may be shared, for example after the copy constructor with
        // newBmk false.
        props = new ElementParaProps(props);
    }

    /**
     * Return the listIndex member value. It will be -1 if not a list.
     *
     * @return the index.
     */
    public ListIndexProperty getListIndex() {
        return listIndex;
    }

    public boolean isList() {
        // A list index that is off, or one of -1, both mean the para is not in a list.
        return (listIndex.isOff() || listIndex.getValue() == -1 ? false : true);
    }

    /**
     * Return the listLevel member value.
     *
     * @return the level.
     */
    public IntProperty getListLevel() {
        return listLevel;
    }

    /**
     * Return the outlineLevel member value.
     *
     * @return the level.
     */
    public IntProperty getOutlineLevel() {
        return outlineLevel;
    }

    /*
     * Calculate and return the actual left indent value to use on this para. This solves the problem
     * that the base properties of the object may not have the left indent set and it could be
     * set in an style object.
     */
    public int getActualLeftIndent() {
        // The order of lookup is the para's own indent, then the list level's indent, then each
        // style up the basedOn chain. 0 is used if none is set.
        if (getProps().getIndent().getLeft().isSet())
            return getProps().getIndent().getLeft().getValue();

        DocHeader header = getProps().getHeader();

        if (getListIndex().getValue() != -1) {
            // props are a list, get list indent
            ParaSubList list = header.getSubListByIndex(getListIndex().getValue(), getListLevel().getValue());
            if (list.getIndent().getLeft().isSet())
                return list.getIndent().getLeft().getValue();
            Checks.assertTrue(list.getStyle() != null && list.getStyle().length() > 0);      // otherwise list has no indent and no style...
        }

        String styleId = (getProps().getStyle().isSet() ? getProps().getStyle().getValue() : null);
        // The walk stops at a style that is not found or at a null basedOn value.
        while (styleId != null) {
            // walk up the style tree until we find one with a left indent.
            ParaStyle style = header.getStyle(styleId);
            if (style == null)
                break;
            if (style.getPara().getProps().getIndent().getLeft().isSet())
                return style.getPara().getProps().getIndent().getLeft().getValue();
            styleId = style.getBasedOn().getValue();       // no, check it's parent style
        }

        return 0;
    }

    /*
     * Calculate and return the actual first indent value to use on this para. This solves the problem
     * that the base properties of the object may not have the indent set and it could be
     * set in an style object.
     */
    public int getActualFirstIndent() {
        // This checks whether the first value of the indent is set. The style walk below uses the
        // same test.
        if (getProps().getIndent().getFirst().isSet())
            return getProps().getIndent().getFirst().getValue();

        DocHeader header = getProps().getHeader();

        if (getListIndex().getValue() != -1) {
            // props are a list, get list indent
            ParaSubList list = header.getSubListByIndex(getListIndex().getValue(), getListLevel().getValue());
            if (list.getIndent().getFirst().isSet())
                return list.getIndent().getFirst().getValue();
            Checks.assertTrue(list.getStyle() != null && list.getStyle().length() > 0);      // otherwise list has no indent and no style...
        }

        String styleId = (getProps().getStyle().isSet() ? getProps().getStyle().getValue() : null);
        while (styleId != null) {
            // walk up the style tree until we find one with an indent.
            ParaStyle style = header.getStyle(styleId);
            if (style == null)
                break;
            if (style.getPara().getProps().getIndent().getFirst().isSet())
                return style.getPara().getProps().getIndent().getFirst().getValue();
            styleId = style.getBasedOn().getValue();       // no, check it's parent style
        }

        return 0;
    }

    /**
     * Calculate and return the left edge of the text for the first line of the para. Note that this either fetches
     * it from the doc, or calculates it as we do for MS Word.
     *
     * @param nLine offset added to the first indent.
     */
    public int getActualLineStart(int nLine, int lineWidth) {
        int indentFirst = getActualFirstIndent();
        int indentLeft = getActualLeftIndent();

        DocHeader header = getProps().getHeader();
        // A para that is not a list starts at the next tab after its own first indent plus nLine.
        if (getListIndex().getValue() == -1) {
            TabAttributes ta = getProps().getTabs().getNextTab(getProps().getIndent().getFirst().getValue() + nLine);
            return ta.getPosition();
        }

        // props are a list, text always starts after bullet
        ParaSubList list = header.getSubListByIndex(getListIndex().getValue(), getListLevel().getValue());

        // Text starts 10 past the first indent plus nLine. With indentFirst -360 and nLine 0, text
        // is -350.
        int text = indentFirst + nLine + 10;
        // Suffix 0 means a tab follows the number. The next tab stop that applies decides where
        // text starts.
        if (list.getSuffix().getValue() == 0) {
            // note that not having any tabs is the same as a tab at the 0 point. Use max int as
            // the "tab location"
            int itab = (!getProps().getTabs().hasSetTabs() ? Integer.MAX_VALUE : getProps().getTabs().getNextTab(text).getPosition());
            // Integer.MIN_VALUE stands for "no list tab". It makes text < ltab false and ltab <
            // indentLeft true.
            int ltab = (list.getTab().isSet() ? list.getTab().getTab(0).getPosition() : Integer.MIN_VALUE);
            if (getProps().getTabs().isTabCleared(ltab))
                ltab = Integer.MIN_VALUE;
            TabAttributes ta = getProps().getTabs().getNextTabInTable(indentLeft);
            // The list tab is ignored, and the hanging indent acts as the tab, when the list tab
            // lies before the left indent and the para has no tabs of its own, or the next tab
            // from the left indent lies before it.
            boolean followList = (ltab < indentLeft && (!getProps().getTabs().hasSetTabs() || (ta != null && ta.getPosition() < indentLeft) ? true : false));
            // With indentFirst -360, indentLeft 720 and no tabs, itab becomes min(MAX_VALUE, 720)
            // = 720.
            if ((header.getUseIndentAsNumberingTabStop().getValue() || followList) && indentFirst < indentLeft && text < indentLeft)
                itab = Math.min(itab, indentLeft);
            if (text < ltab)
                itab = Math.min(itab, ltab);
            // No tab from any source was found, so the para's tab settings give the next default
            // stop after the text start.
            if (itab == Integer.MAX_VALUE) {
                // there were no tabs - see if there are likely tabs:
                TabAttributes ta2 = getProps().getTabs().getNextTab(text);
                itab = ta2.getPosition();
            }
            return itab;
        }
        // Suffix 1 adds lineWidth to the text start. Any other suffix value starts the text right
        // after the number.
        if (list.getSuffix().getValue() == 1)
            return text + lineWidth;
        // no suffix
        return text;
    }

    /*
     * Calculate and return the left edge of the text for the first line of the para.
     */
    public int getLineStart(int nLine) {
        TabAttributes ta = getProps().getTabs().getNextTab(getProps().getIndent().getFirst().getValue() + nLine);
        return ta.getPosition();
    }

    /**
     * Return the rect member value.
     *
     * @return the value.
     */
    public RectangleInt getRect() {
        return rect;
    }

    /**
     * Return the collapsed member value.
     *
     * @return the value.
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Set the collapsed member value.
     *
     * @param collapsed
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Return the numLines member value.
     *
     * @return the value.
     */
    public int getNumLines() {
        return numLines;
    }

    /**
     * Set the numLines member value.
     *
     * @param numLines
     */
    public void setNumLines(int numLines) {
        this.numLines = numLines;
    }

    /**
     * Return the pageNum member value.
     *
     * @return the value.
     */
    public int getPageNum() {
        return pageNum;
    }

    /*
     * Strip soft elements from the body of this object.
     */
    @Override
    public void stripSoftElements() {
        body.stripBreaks();
    }

    /**
     * Stores the page number from the field result.
     *
     * @param fdata the field data holding the page number.
     * @param ch    ElementChar (not used).
     */
    public void setResult(ElementField.FieldData fdata, ElementChar ch) {
        // Only the page restart number is kept. ch is ignored.
        pageNum = fdata.getPageRestart();
    }

    /**
     * Space between the end of the bottom line and the para border.
     *
     * @return the value.
     */
    public int getBetweenLineSpaceAfterPara() {
        return betweenLineSpaceAfterPara;
    }

    /**
     * Set the space between the end of the bottom line and the para border.
     *
     * @param betweenLineSpaceAfterPara value to set.
     */
    public void setBetweenLineSpaceAfterPara(int betweenLineSpaceAfterPara) {
        this.betweenLineSpaceAfterPara = betweenLineSpaceAfterPara;
    }

    /**
     * Return the styleApplied member value.
     *
     * @return the value.
     */
    public boolean isStyleApplied() {
        return styleApplied;
    }

    /**
     * Set the styleApplied member value.
     *
     * @param styleApplied
     */
    public void setStyleApplied(boolean styleApplied) {
        this.styleApplied = styleApplied;
    }

    /**
     * Return the bullet value.
     *
     * @return the value.
     */
    public String getBullet() {
        return bullet;
    }

    /**
     * Set the bullet value.
     *
     * @param bullet value to set.
     */
    public void setBullet(String bullet) {
        this.bullet = bullet;
    }

    /**
     * Return the bulletX value - the location for the bullet text.
     *
     * @return the value.
     */
    public int getBulletX() {
        return bulletX;
    }

    /**
     * Set the bulletX value.
     *
     * @param bulletX value to set.
     */
    public void setBulletX(int bulletX) {
        this.bulletX = bulletX;
    }

    /**
     * Return true if this para has the same top/bot/left/right border as the given para.
     *
     * @param para ElementPara
     * @return true if all four borders are the same.
     */
    public boolean matchingBorders(ElementPara para) {
        if (!getProps().getBorder().getBottom().equals(para.getProps().getBorder().getBottom()) ||
                !getProps().getBorder().getLeft().equals(para.getProps().getBorder().getLeft()) ||
                !getProps().getBorder().getRight().equals(para.getProps().getBorder().getRight()) ||
                !getProps().getBorder().getTop().equals(para.getProps().getBorder().getTop()))
            return false;
        return true;
    }

    /**
     * This is used for RTF files, to store away the first indent value.
     *
     * @return the value.
     */
    public int getRtfFirstIndent() {
        return rtfFirstIndent;
    }

    /**
     * This is used for RTF files, to store away the first indent value.
     *
     * @param rtfFirstIndent value to set.
     */
    public void setRtfFirstIndent(int rtfFirstIndent) {
        this.rtfFirstIndent = rtfFirstIndent;
    }

    /**
     * This is used for RTF files, to store away the left indent value.
     *
     * @return the value.
     */
    public int getRtfLeftIndent() {
        return rtfLeftIndent;
    }

    /**
     * This is used for RTF files, to store away the left indent value.
     *
     * @param rtfLeftIndent value to set.
     */
    public void setRtfLeftIndent(int rtfLeftIndent) {
        this.rtfLeftIndent = rtfLeftIndent;
    }

    /**
     * Returns a string representation of this object useful for debugging: the prefix (tag)
     * followed by the properties of this object and its rect.
     *
     * @return string representation of object.
     */
    @Override
    public String toString() {
        // A numLines of 0 is left out of the output. The list part appears only when a list index
        // is set.
        StringBuffer text = new StringBuffer("para:" + hashCode() + props.toString() +
                (!listIndex.isSet() ? "" : ",list:" + listIndex.getValue() + "." + listLevel.getValue()) +
                (!outlineLevel.isSet() ? "" : ",outline: " + outlineLevel.getValue()) +
                ((numLines == 0) ? "" : ",nLines:" + numLines));
        text.append(",rect[" + rect.toString() + ']');
        return text.toString();
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    public boolean isEmpty() {
        // A para whose only element is a single ElementChar also counts as empty.
        if (body == null || body.size() == 0)
            return true;
        if (body.size() > 1)
            return false;
        return (body.getHead() instanceof ElementChar);
    }

    /**
     * Create an end for this element.
     *
     * @return ElementParaEnd
     */
    @Override
    public Element createElementEnd() {
        return new ElementParaEnd(this);
    }

    public boolean isDynamic() {
        return false;
    }

}
