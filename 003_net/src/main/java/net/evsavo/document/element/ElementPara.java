package net.evsavo.document.element;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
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
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AttributeIterator;
import net.evsavo.util.xml.XmlElement;

/**
 * A paragraph element.
 */
public class ElementPara extends ElementLine implements ElementContainer, PageLinks {

    /**
     * The bullet for this line, similar to a ParaSubList entry but actual.
     */
    private String bullet;

    /**
     * The X position of the bullet.
     */
    private int bulletX;

    /**
     * The list group/index this paragraph in so we can get the correct level group from the
     * header.  -1 implies off.
     */
    private ListIndexProperty listIndex;

    /**
     * The level (within sub-group) for the list.
     */
    private IntProperty listLevel;

    /**
     * The outline level.
     */
    private IntProperty outlineLevel;

    /**
     * The rectangle this fills on the immediate parent.
     */
    private RectangleInt rect;

    /**
     * Set if this is a completly collapsed para - no contents and 0 height and no base tags (<ins>, </del>, <obj>, etc).
     */
    private boolean collapsed;

    /**
     * The number lines this para has.
     */
    private int numLines;

    /**
     * Page number this is on AFTER it gets layed out (base 1).
     */
    private int pageNum;

    /**
     * Set if the style has already been applied.
     */
    private boolean styleApplied;

    /**
     * The RTF first indent.
     */
    private int rtfFirstIndent;

    /**
     * The RTF left indent.
     */
    private int rtfLeftIndent;

    /**
     * User extended paragraph properties.
     */
    private XmlElementProperty pPr;

    /**
     * User extended end of paragraph run properties.
     */
    private XmlElementProperty endParaRPr;

    /**
     * The paragraph properties.
     */
    private ElementParaProps props;

    private ElementList body;

    /**
     * The paragraph that was split before this one in building the page breaks.
     */
    private ElementPara previousPage;

    /**
     * The paragraph that will be after this after building the page breaks - will be after split.
     */
    private ElementPara nextPage;

    public ElementPara(Document model) {
        this(model.getHeader());
    }

    public ElementPara(DocHeader header) {
        body = new ElementList();
        append(header);
        if (header.getParaProps() != null)
            assign(header.getParaProps(), Property.MODE_INIT_DEST_UNSET);
    }

    public ElementPara(ElementPara ele, boolean dupProps) {
        super(ele);
        // These must exist before assign(ele), because assign(ele) calls assign on listIndex,
        // listLevel and outlineLevel in place.
        listIndex = new ListIndexProperty(-1);
        listLevel = new IntProperty(-1);
        outlineLevel = new IntProperty(-1);
        bullet = "*";
        numLines = 1;
        pageNum = 1;
        body = new ElementList();
        rect = new RectangleInt();
        // With dupProps false, the two paragraphs share one props object, so a change to either is
        // seen by both.
        if (dupProps)
            props = new ElementParaProps(ele.props);
        else
            props = ele.props;
        // Replaces the bullet, line count, page number and flags set above, and gives this
        // paragraph its own copy of ele's rect.
        assign(ele);
    }

    public ElementPara(ElementParaProps parent) {
        // The given props are used as-is, not copied. bullet stays null and numLines stays 0 here,
        // unlike the other constructors.
        body = new ElementList();
        props = parent;
        rect = new RectangleInt();
        listIndex = new ListIndexProperty(-1);
        listLevel = new IntProperty(-1);
        outlineLevel = new IntProperty(-1);
        pageNum = 1;
    }

    public ElementPara(ElementPara ele, int propsMode, int depth) {
        super(ele);
        bullet = ele.bullet;
        bulletX = ele.bulletX;
        this.listIndex = new ListIndexProperty(ele.listIndex);
        this.listLevel = new IntProperty(ele.listLevel);
        this.outlineLevel = new IntProperty(ele.outlineLevel);
        rect = new RectangleInt(ele.rect);
        collapsed = ele.collapsed;
        numLines = ele.numLines;
        pageNum = ele.pageNum;
        styleApplied = ele.styleApplied;
        this.rtfFirstIndent = ele.rtfFirstIndent;
        this.rtfLeftIndent = ele.rtfLeftIndent;
        if (ele.pPr != null)
            pPr = new XmlElementProperty(ele.pPr);
        if (ele.endParaRPr != null)
            endParaRPr = new XmlElementProperty(ele.endParaRPr);

        // Mode 0 gives fresh header-based props, 1 shares ele's props, and 3 copies them. Any
        // other value leaves props null.
        switch (propsMode) {
            case 0:
                props = new ElementParaProps(ele.props.getHeader());
                break;
            case 1:
                props = ele.props;
                break;
            case 3:
                props = new ElementParaProps(ele.props);
                break;
            default:
                break;
        }
        // The body is copied to the given depth and is never shared with ele.
        body = copyBody(ele.body, depth);

    }

    @Override
    public ElementPara duplicate(int propsMode, int depth) {
        return new ElementPara(this, propsMode, depth);
    }

    @Override
    public ElementPara getPreviousPage() {
        return previousPage;
    }

    @Override
    public void setPreviousPage(Element previousPage) {
        // The argument must be an ElementPara, or the cast throws ClassCastException.
        this.previousPage = (ElementPara) previousPage;
    }

    @Override
    public ElementPara getNextPage() {
        return nextPage;
    }

    @Override
    public void setNextPage(Element nextPage) {
        // The argument must be an ElementPara, or the cast throws ClassCastException.
        this.nextPage = (ElementPara) nextPage;
    }

    /**
     * Resets the layout state.
     */
    @Override
    public void resetLayout() {
        super.resetLayout();
        rect.zero();
        numLines = 1;
    }

    /**
     * This needs to be consistant with equals().
     *
     * @see #equals(Object)
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal paragraphs hash alike.
        return super.hashCode() ^ listIndex.hashCode() ^ props.hashCode();
    }

    /**
     * props and rect must be created before reset(), which calls props.reset() and rect.zero()
     * through resetLayout().
     */
    private void append(DocHeader header) {
        body = new ElementList();
        props = new ElementParaProps(header);
        rect = new RectangleInt();
        reset();
    }

    /**
     * Recalculate the rect size from the contents.
     * It only adjusts the Y and height if allHeight==false.
     */
    public void recalcRect(boolean allHeight) {
        // Computes the content bounds; with allHeight false only Y and height are taken from them,
        // so X and width stay as they were.
        RectangleInt sizingRect = body.computeBounds(this, 0, false);
        if (allHeight)
            rect = sizingRect;
        else {
            rect.y = sizingRect.y;
            rect.height = sizingRect.height;
        }
    }

    /**
     * Resets all fields.
     */
    public void reset() {
        // Zeroes rect and resets layout state in the superclass before the other fields are
        // restored.
        resetLayout();
        props.reset();
        listIndex = new ListIndexProperty(-1);
        listLevel = new IntProperty(-1);
        outlineLevel = new IntProperty(-1);
        rtfLeftIndent = 0;
        rtfFirstIndent = 0;
        bullet = "*";
        bulletX = 0;
        numLines = 1;
        pageNum = 1;
        styleApplied = false;
        collapsed = false;
    }

    /**
     * Creates the extended property holders on first use, so getPPr and getEndParaRPr never return
     * null.
     */
    private void assign() {
        if (pPr == null)
            pPr = new XmlElementProperty("a:pPr");
        if (endParaRPr == null)
            endParaRPr = new XmlElementProperty("a:endParaRPr");
    }

    @SuppressWarnings({"ParameterHidesMemberVariable"})
    public void assign(ElementPara ele) {
        copyLayoutFrom(ele);
        assign(ele, Property.MODE_ASSIGN);
        this.bullet = ele.bullet;
        this.bulletX = ele.bulletX;
        this.numLines = ele.numLines;
        this.pageNum = ele.pageNum;
        this.styleApplied = ele.styleApplied;
        this.collapsed = ele.collapsed;
        this.rtfFirstIndent = ele.rtfFirstIndent;
        this.rtfLeftIndent = ele.rtfLeftIndent;
        // Copied so the two paragraphs never share one rectangle.
        rect = new RectangleInt(ele.rect);
    }

    /**
     * Applies mode-based assignment to props and the list and outline properties. The extended XML
     * properties are created only when the source has them.
     */
    public void assign(ElementPara pe, int mode) {
        this.props.assign(pe.props, mode);
        this.listIndex.assign(pe.listIndex, mode);
        this.listLevel.assign(pe.listLevel, mode);
        this.outlineLevel.assign(pe.outlineLevel, mode);
        if (pe.pPr != null) {
            assign();
            pPr.assign(pe.pPr, mode);
        }
        if (pe.endParaRPr != null) {
            assign();
            endParaRPr.assign(pe.endParaRPr, mode);
        }
    }

    /**
     * Checks everything that can affect layout.
     */
    @Override
    public boolean equals(Object obj) {
        ElementPara ele;

        if (!(obj instanceof ElementPara))
            return false;
        ele = (ElementPara) obj;
        if (!super.equals(obj))
            return false;
        if (!props.equals(ele.props))
            return false;
        // The list level counts only when this paragraph's list index is set, and the outline
        // level only when this one's outline level is set.
        if (ele.listIndex.getValue() != listIndex.getValue())
            return false;
        if (listIndex.isSet() && (ele.listLevel.getValue() != listLevel.getValue()))
            return false;
        if (outlineLevel.isSet() && (ele.outlineLevel.getValue() != outlineLevel.getValue()))
            return false;
        if (ele.numLines != numLines)
            return false;
        if (!rect.equals(ele.rect))
            return false;
        return true;
    }

    /**
     * Returns the type of Element.
     */
    @Override
    public int getType() {
        return TYPE_PARA;
    }

    /**
     * returns the width of the region this will be formatted into for a line.
     *
     * @param section the curent section this will be a part of.
     * @param colIndex the column of the section this fits in.
     * @param table optional - set if this is in a table.
     * @param row optional - the table row this is a part of.
     * @param cell optional - the table cell this is in.
     * @param firstLine true if formatting the first line of this paragraph
     * @return the width of the line
     */
    public int getLineWidth(ElementSection section, int colIndex, ElementTable table, ElementRow row, ElementCell cell, boolean firstLine) {
        int lineWidth;

        // Outside a table the width is the section text width, or a column's width when the
        // section has columns. colIndex is clamped to the last column: index 3 with 2 columns uses
        // column 1.
        if (cell == null) {
            if (!section.getColumns().isColumns())
                lineWidth = section.getTextWidth();
            else
                lineWidth = section.getColumns().getColumn(Math.min(colIndex, section.getColumns().getNumColumns() - 1)).getWidth();
        } else if (cell.getProps().getTextDirection().isVertical()) {
            RectangleInt rect;

            DebugTrace.traceIf(cell.isFirstVertMerged() && (cell.getRect() != null));
            DebugTrace.traceIf(!cell.isFirstVertMerged() || (cell.getRect() == null));
            // The first cell of a vertical merge keeps its own rectangle; any other cell asks the
            // table for the cell's text area.
            if (cell.isFirstVertMerged() && (cell.getRect() != null))
                rect = cell.getRect();
            else
                rect = table.getCellRect(table.rowToInd(row), row.cellToInd(cell), ElementTable.RECT_AREA.TEXT);
            lineWidth = rect.height;
        } else {
            // Horizontal cells use the cell width in twips, less left and right padding and any
            // non-nil left and right borders.
            lineWidth = cell.getProps().getWidth().getWidthTwips();
            lineWidth -= cell.getProps().getPadding().getLeft(); 
            lineWidth -= cell.getProps().getPadding().getRight();
            if (!cell.getProps().getBorder().getLeft().isNil())
                lineWidth -= cell.getProps().getBorder().getLeft().getTrueWidth();
            if (!cell.getProps().getBorder().getRight().isNil())
                lineWidth -= cell.getProps().getBorder().getRight().getTrueWidth();
        }

        // subtract the paragraph's indents.
        lineWidth -= props.getIndent().getLineIndentWidth(firstLine);

        return lineWidth;
    }

    /**
     * Set user extended properties.
     */
    public void setPPr(XmlElement ele) {
        assign();
        pPr.setValue(ele);
    }

    public XmlElementProperty getPPr() {
        assign();
        return pPr;
    }

    /**
     * Set user extended properties.
     */
    public void setEndParaRPr(XmlElement ele) {
        assign();
        endParaRPr.setValue(ele);
    }

    public XmlElementProperty getEndParaRPr() {
        assign();
        return endParaRPr;
    }

    public ElementParaProps getProps() {
        return props;
    }

    /**
     * Replaces the properties with a copy of them.
     */
    public void dupProps() {
        props = new ElementParaProps(props);
    }

    /**
     * Returns the list group/index this paragraph in so we can get the correct level group from the
     * header.  -1 implies not part of a list.
     */
    public ListIndexProperty getListIndex() {
        return listIndex;
    }

    /**
     * Returns true if this is part of a list.
     */
    public boolean isList() {
        // In a list only when the property is not off and its value is not -1.
        return !listIndex.isOff() && (listIndex.getValue() != -1);
    }

    /**
     * The level (within sub-group) for the list.
     */
    public IntProperty getListLevel() {
        return listLevel;
    }

    /**
     * The outline level.  -1 is off.
     */
    public IntProperty getOutlineLevel() {
        return outlineLevel;
    }

    /**
     * Finds and returns the actual left indentation for this line.  This takes into account lists and style.
     */
    public int getActualLeftIndent() {
        // Precedence: the paragraph's own left indent, then the list level's indent, then the
        // style chain followed through basedOn. The result is 0 if none sets it.
        if (getProps().getIndent().getLeft().isSet())
            return getProps().getIndent().getLeft().getValue();
        DocHeader bh = getProps().getHeader();
        if (getListIndex().getValue() != -1) {
            ParaSubList sub = bh.getSubListByIndex(getListIndex().getValue(), getListLevel().getValue());
            if (sub.getIndent().getLeft().isSet())
                return sub.getIndent().getLeft().getValue();
            DebugTrace.traceIf((sub.getStyle() != null) && (sub.getStyle().length() > 0));
        }
        String style = null;
        if (getProps().getStyle().isSet())
            style = getProps().getStyle().getValue();
        // The walk ends when a style name is not found in the header or basedOn gives null.
        while (style != null) {
            ParaStyle sty = bh.getStyle(style);
            if (sty == null)
                break;
            if (sty.getPara().getProps().getIndent().getLeft().isSet())
                return sty.getPara().getProps().getIndent().getLeft().getValue();
            style = sty.getBasedOn().getValue();
        }
        return 0;
    }

    /**
     * Finds and returns the actual first line indentation for this line.  This takes into account lists and style.
     */
    public int getActualFirstIndent() {
        // Same precedence as getActualLeftIndent: paragraph, then list level, then style chain,
        // defaulting to 0.
        if (getProps().getIndent().getFirst().isSet())
            return getProps().getIndent().getFirst().getValue();
        DocHeader bh = getProps().getHeader();
        if (getListIndex().getValue() != -1) {
            ParaSubList sub = bh.getSubListByIndex(getListIndex().getValue(), getListLevel().getValue());
            if (sub.getIndent().getFirst().isSet())
                return sub.getIndent().getFirst().getValue();
            DebugTrace.traceIf((sub.getStyle() != null) && (sub.getStyle().length() > 0));
        }
        String style = null;
        if (getProps().getStyle().isSet())
            style = getProps().getStyle().getValue();
        while (style != null) {
            ParaStyle sty = bh.getStyle(style);
            if (sty == null)
                break;
            if (sty.getPara().getProps().getIndent().getFirst().isSet())
                return sty.getPara().getProps().getIndent().getFirst().getValue();
            style = sty.getBasedOn().getValue();
        }
        return 0;
    }

    /**
     * Finds and returns the actual start of the line for the first content (non bullet or number) for this line.
     * Without a list this is the same as getLineStart().  The returned position here
     * is where the text typed goes (eg after a tab), not where any bullet goes.
     *
     * @param curX the X offset of the start of the bullet.
     * @param bulletWidth the width of the bullet.
     */
    public int getActualLineStart(int curX, int bulletWidth) {
        int startOfLine, firstIndent, leftMargin, nextTabPos;
        ParaSubList curSub;
        int bulletTab;

        firstIndent = getActualFirstIndent();
        leftMargin = getActualLeftIndent();
        DocHeader bh = getProps().getHeader();
        // not a list - just the next tab after the first line indent.
        if (getListIndex().getValue() == -1)
            return getProps().getTabs().getNextTab(getProps().getIndent().getFirst().getValue() + curX).getPosition();
        curSub = bh.getSubListByIndex(getListIndex().getValue(), getListLevel().getValue());

        // compute x pos after bullet - then compute after tab, ect.
        startOfLine = firstIndent + curX + 10;  // Magic fudge factor since numbering hangs over
        // Suffix 1 (space) puts text right after the bullet: 370 plus a bulletWidth of 200 gives
        // 570. Any other nonzero suffix puts text at startOfLine. Only suffix 0 goes on to the tab
        // search.
        if (curSub.getSuffix().getValue() != 0) {
            // Skip tabs - it is nothing (0) or space (1).
            if (curSub.getSuffix().getValue() == 1)
                return startOfLine + bulletWidth;
            return startOfLine;
        }

        // Integer.MIN_VALUE marks "no list tab". A list tab cleared by the paragraph's tabs falls
        // back to this.
        bulletTab = Integer.MIN_VALUE;
        // find next tab - only if one set
        if (getProps().getTabs().hasSetTabs())
            nextTabPos = getProps().getTabs().getNextTab(startOfLine).getPosition();
        else
            nextTabPos = Integer.MAX_VALUE;

        // a tab set on the list itself is used for the text.
        if (curSub.getTab().isSet())
            bulletTab = curSub.getTab().getTab(0).getPosition();
        if (getProps().getTabs().isTabCleared(bulletTab))
            bulletTab = Integer.MIN_VALUE;

        // a weird case - if this is out past the left margin and is a dot tab - assume there is no other tabs (eg -switch).
        TabAttributes altTab = getProps().getTabs().getNextTabInTable(leftMargin);
        // justTab holds when the list tab lies before the left margin and either no paragraph tabs
        // are set or the first table tab is also before the margin.
        boolean justTab = (bulletTab < leftMargin) && (!getProps().getTabs().hasSetTabs()
                || ((altTab != null) && (altTab.getPosition() < leftMargin)));

        // A hanging indent (first indent and text start both before the left margin) lets the left
        // margin act as the tab stop. Example: first indent 360, curX 0, left 720, no tabs set, no
        // list tab: startOfLine 370, justTab is true, result 720.
        if ((bh.getUseIndentAsNumberingTabStop().getValue() || justTab)
                && (firstIndent < leftMargin) && (startOfLine < leftMargin))
            nextTabPos = Math.min(nextTabPos, leftMargin);
        // The list's own tab counts only if it lies past where the bullet starts. The
        // Integer.MIN_VALUE sentinel never passes this test.
        if (startOfLine < bulletTab)
            nextTabPos = Math.min(nextTabPos, bulletTab);

        // set after next tab (so next tab set is used for text, not bullet).
        if (nextTabPos == Integer.MAX_VALUE)
            nextTabPos = getProps().getTabs().getNextTab(startOfLine).getPosition();

        return nextTabPos;
    }

    /**
     * Finds and returns the start of the line for this line - the next tab after the first line indent.
     *
     * @param curX the X offset of the start of the bullet.
     */
    public int getLineStart(int curX) {
        return getProps().getTabs().getNextTab(getProps().getIndent().getFirst().getValue() + curX).getPosition();
    }

    public RectangleInt getRect() {
        return rect;
    }

    /**
     * Set if this is a completly collapsed para - no contents and 0 height and no base tags (<ins>, </del>, <obj>, etc)
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * The number lines this para has.
     */
    public int getNumLines() {
        return numLines;
    }

    public void setNumLines(int numLines) {
        this.numLines = numLines;
    }

    /**
     * Page number this is on AFTER it gets laid out (base 1).
     */
    public int getPageNum() {
        return pageNum;
    }

    @Override
    public void stripSoftElements() {
        // Strips the body's elements through stripAll on the body list.
        body.stripAll();
    }

    public void setResult(ElementField.FieldData fieldData, ElementChar elem) {
        // The page number becomes the field's page restart value.
        pageNum = fieldData.getPageRestart();
    }

    /**
     * Set if the style has already been applied.
     */
    public boolean isStyleApplied() {
        return styleApplied;
    }

    public void setStyleApplied(boolean applied) {
        styleApplied = applied;
    }

    /**
     * The bullet for this line, similar to a ParaSubList entry but actual.
     */
    public String getBullet() {
        return bullet;
    }

    @SuppressWarnings({"ParameterHidesMemberVariable"})
    public void setBullet(String bullet) {
        this.bullet = (bullet);
    }

    /**
     * The X position of the bullet.
     */
    public int getBulletX() {
        return bulletX;
    }

    public void setBulletX(int bulletX) {
        this.bulletX = bulletX;
    }

    public boolean matchingBorders(ElementPara para) {
        return getProps().getBorder().getBottom().equals(para.getProps().getBorder().getBottom())
                && getProps().getBorder().getLeft().equals(para.getProps().getBorder().getLeft())
                && getProps().getBorder().getRight().equals(para.getProps().getBorder().getRight())
                && getProps().getBorder().getTop().equals(para.getProps().getBorder().getTop());
    }

    /**
     * The RTF first indent.
     */
    public int getRtfFirstIndent() {
        return rtfFirstIndent;
    }

    public void setRtfFirstIndent(int rtfFirstIndent) {
        this.rtfFirstIndent = rtfFirstIndent;
    }

    /**
     * The RTF left indent.
     */
    public int getRtfLeftIndent() {
        return rtfLeftIndent;
    }

    public void setRtfLeftIndent(int rtfLeftIndent) {
        this.rtfLeftIndent = rtfLeftIndent;
    }

    /**
     * Returns a debug description of this paragraph.
     */
    @Override
    public String toString() {
        // The line count is left out of the text when it is 0.
        StringBuffer sb = new StringBuffer("para:" + getReferenceId() + props.toString()
                + (listIndex.isSet() ? (",list:" + listIndex.getValue() + "." + listLevel.getValue()) : "")
                + (outlineLevel.isSet() ? (",outline: " + outlineLevel.getValue()) : "")
                + ((numLines != 0) ? (",nLines:" + numLines) : ""));
        sb.append(",rect[").append(rect.toString()).append(']');
        return sb.toString();
    }

    /**
     * Converts to HTML that is simple format (no style or lists).
     */
    public String simpleHTML() {
        StringBuilder str = new StringBuilder();

        str.append("<p>");
        // Only text elements and tags contribute. Tag text is entity-encoded, and every other
        // element is left out.
        DocumentElementIterator it = new DocumentElementIterator(body);
        while (it.hasNext()) {
            Element ele = it.next();
            if (ele instanceof ElementText)
                str.append(AttributeIterator.escape(((ElementText) ele).getText(), true));
            else if (ele instanceof BaseTag)
                str.append(AttributeIterator.escape(((BaseTag) ele).safeToText(), true));
        }
        str.append("</p>");

        return str.toString();
    }

    /**
     * Returns the body - a list of elements - that this element holds.
     *
     * @return the list of contained elements.
     */
    @Override
    public ElementList getElementBody() {
        return body;
    }

    /**
     * A body holding one element counts as empty only when that element is an ElementChar.
     */
    public boolean isEmpty() {
        if ((body == null) || (body.size() == 0))
            return true;
        if (body.size() > 1)
            return false;
        return body.getFirstElement() instanceof ElementChar;
    }

    /**
     * Returns true if it is empty or just characters and Import tags.
     */
    public boolean isEmptyOrImports() {
        // Import start and end markers are ignored. At most one ElementChar is allowed, and any
        // other element makes this false.
        if ((body == null) || (body.size() == 0))
            return true;
        boolean hasChars = false;
        for (Element ele : (Iterable<Element>) body) {
            if ((ele instanceof ElementImportStart) || (ele instanceof ElementImportEnd))
                continue;
            if (ele instanceof ElementChar) {
                if (hasChars) {
                    DebugTrace.trace();
                    return false;
                }

                hasChars = true;
                continue;
            }
            DebugTrace.trace(); //if hit, I am not keeping state correctly - SOMETHING is generating this
            return false;
        }
        return true;
    }

    /**
     * Creates and returns the closing paired ElementPsuedoEnd element.
     *
     * @return the ElementPsuedoEnd for this.
     */
    @Override
    public Element createElementEnd() {
        return new ElementParaEnd(this);
    }

    /**
     * Returns true if this can change depending on program state (eg page totals) - false if layed out data will always
     * be the same.
     */
    public boolean isDynamic() {
        return false;  // paragraphs are never dynamic.
    }

    /**
     * Return all text in this paragraph in a simple form (no font, etc).
     *
     * @return text for this paragraph
     */
    public String getAllText() {
        StringBuilder str = new StringBuilder();

        // Same walk as simpleHTML but without the <p> wrapper.
        DocumentElementIterator it = new DocumentElementIterator(body);
        while (it.hasNext()) {
            Element ele = it.next();
            if (ele instanceof ElementText)
                str.append(((ElementText) ele).getText());
            else if (ele instanceof BaseTag)
                str.append(AttributeIterator.escape(((BaseTag) ele).safeToText(), true));
        }

        return str.toString();
    }

}
