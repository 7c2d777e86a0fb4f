package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;

import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;

/**
 * Cursor holding all positioning state used while laying out a story.
 */
class LayoutCursor {
    //the layout engine this cursor works for.
    protected LayoutContext engine;
    //tab attributes in use on this line.
    TabAttributes tabAttributes;
    //current tab element on this line.
    ElementTab tabElement;
    //index of the current tab on this line.
    int tabIndex;
    //first paragraph on this line or cursor; may be same as tailPara.
    ElementPara headPara;
    //current paragraph on this line or cursor; may be null.
    ElementPara tailPara;
    //first line on this line or cursor; may be same as tailLine.
    ElementLine headLine;
    //last line on this line or cursor.
    ElementLine tailLine;
    //last character of the line or cursor; may be null if no characters on line or cursor
    ElementChar lastChar;
    //true if this was "broken" - ie, it was the continuation of the same line.
    boolean wasBroken;
    //to support rows within tables;
    ElementRow currentRow;
    //stack of the enclosing elements (textboxes, shapes) being laid out.
    Stack<Element> elementStack;
    //line index within section; reset to 0 for a new section.
    int lineIndex;
    //array of column widths as accumulated.
    int[] columnWidths;
    //true if we need to layout the tail element. We often know the top before we know what it is.
    boolean needsLayout;
    //true if this fits the declared width.
    boolean fitsWidth;
    //true if this is our first line of the document, header, etc.
    boolean firstLine;
    //true if at end of section.
    boolean atEnd;
    //true if we had a break element just before this line.
    boolean hasBreak;
    //which type of break we have. Only valid if hasBreak=true
    BreakType breakType;

    //line (not para) positioning & limit
    int startPos;
    int endPos;
    int curPos;
    //the current position within the section
    int sectionX;
    int sectionY;
    //the farthest down the page we can go (inclusive so +1 if trying to be processed when here)
    int limit;
    //count of indents, within a table
    int indentCount;
    //1 means top level paragraph (may be in a table), 2 means we are in a table, 3 means we are in a table in a table etc.
    int nestLevel;

    /**
     * Creates a cursor positioned at the top of the passed section.
     *
     * @param engine  Layout engine this cursor works for.
     * @param section Current section.
     * @throws IOException If there is an error loading a needed file.
     * @throws OutputLimitationException
     *                     If restricted feature used.
     */
    LayoutCursor(LayoutContext engine, ElementSection section) throws IOException, OutputLimitationException {

        this.engine = engine;

        firstLine = true;
        needsLayout = true;
        fitsWidth = true;
        elementStack = new Stack<Element>();
        if (section.getLinkInfo().hasColumns())
            columnWidths = new int[section.getLinkInfo().getColumnCount()];

        // Both coordinates start at the top margin for the current header count.
        sectionX = sectionY = section.getTopMargin(section.getHeaderCount());
        // The limit is the page height minus the bottom margin; for example, 15840 - 1440 gives
        // 14400.
        limit = section.getPageHeight().getValue() - section.getBottomMargin(section.getHeaderCount());
    }

    /**
     * Copy constructor;
     *
     * @param src source LayoutCursor
     */
    public LayoutCursor(LayoutCursor src) {
        elementStack = new Stack<Element>();
        copyFrom(src);
    }

    void copyFrom(LayoutCursor src) {
        engine = src.engine;
        tabAttributes = src.tabAttributes;
        tabElement = src.tabElement;
        tabIndex = src.tabIndex;
        headPara = src.headPara;
        tailPara = src.tailPara;
        headLine = src.headLine;
        tailLine = src.tailLine;
        lastChar = src.lastChar;
        // The receiver's stack is emptied first, so the copy holds the same elements in the same
        // order, but pushes on it leave the source's stack unchanged.
        elementStack.clear();
        elementStack.addAll(src.elementStack);
        wasBroken = src.wasBroken;
        lineIndex = src.lineIndex;
        needsLayout = src.needsLayout;
        fitsWidth = src.fitsWidth;
        firstLine = src.firstLine;
        breakType = src.breakType;
        atEnd = src.atEnd;
        hasBreak = src.hasBreak;
        startPos = src.startPos;
        endPos = src.endPos;
        curPos = src.curPos;
        sectionX = src.sectionX;
        sectionY = src.sectionY;
        limit = src.limit;
        indentCount = src.indentCount;
        nestLevel = src.nestLevel;
        currentRow = src.currentRow;
        // Column widths are copied element by element, so a nested cursor can accumulate widths
        // without changing its parent. If the source has no array, this cursor keeps whatever
        // array it already had.
        if (src.columnWidths != null) {
            columnWidths = new int[src.columnWidths.length];
            System.arraycopy(src.columnWidths, 0, columnWidths, 0, src.columnWidths.length);
        }
    }

    /**
     * Indicate that the section will/needs to break no matter what.
     */
    void resetToLimit() {
        // Setting both coordinates one past the inclusive limit makes every canFit check fail,
        // which forces a break; for example, a limit of 14400 gives 14401.
        sectionX = sectionY = limit + 1;
    }

    void setBreakType(BreakType breakType) {
        this.breakType = breakType;
    }

    /**
     * Reset this to a new line.
     *
     * @param indent If true, the line causes an indent.
     */
    void resetLine(boolean indent) {
        tabAttributes = null;
        tabElement = null;
        tabIndex = 0;
        if (indent)
            indentCount++;
        // nestLevel rises on every new line, whether or not it indents; reset() puts it back to 1.
        ++nestLevel;
    }

    /**
     * Update this based on srcCursor, advancing the line by one.
     */
    void advanceLine(LayoutContext2 doc, LayoutCursor srcCursor) throws IOException, OutputLimitationException {
        ++lineIndex;
        sectionX = sectionY = srcCursor.sectionX;
        curPos = startPos = doc.section.getLeftMargin(engine.getFieldData().getPageNumber()) + doc.section.getLinkInfo().getColumnLeft(lineIndex);

        if (headLine instanceof ElementPara) {
            if ((srcCursor.headPara == null) || (srcCursor.headPara.getPrevious() == null)) {
                if (srcCursor.headPara != null && srcCursor.headPara.getProps().startsWithTab()) {
                    curPos += measureTab(srcCursor.headPara);
                } else
                    curPos += (headPara != null) ? headPara.getProps().getIndent().getFirstLine() : 0;
            } else {
                Diagnostics.trace();
                curPos += (headPara != null) ? headPara.getProps().getIndent().getLeft().intValue() : 0;
            }
        } else
            curPos += (tailPara != null) ? tailPara.getProps().getIndent().getLeft().intValue() : 0;

        endPos = startPos + doc.section.getLinkInfo().getColumn(lineIndex).getWidth();
        needsLayout = true;
    }

    void restoreFrom(LayoutContext2 doc, LayoutCursor srcCursor) {
        copyFrom(srcCursor);
        // After the full copy, the line index restarts at 0 and the line is marked for layout
        // again.
        lineIndex = 0;
        needsLayout = true;
    }

    /**
     * Reset this for a new section - call whenever we switch section.
     */
    void startSection(LayoutContext2 doc) throws IOException, OutputLimitationException {
        setBreakType(BreakType.EMPTY_LINE);
        hasBreak = false;
        atEnd = false;
        needsLayout = true;
        firstLine = true;
        fitsWidth = true;
        // Line bounds and the limit are reset first; the vertical position is then set to the top
        // margin of the new section.
        resetSection(doc);

        sectionX = sectionY = doc.currentSection.getTopMargin(doc.currentSection.getHeaderCount());
        wasBroken = false;
    }

    /**
     * Reset this to the limits of the currentSection.
     */
    void resetSection(LayoutContext2 doc) throws IOException, OutputLimitationException {
        if (columnWidths != null)
            Arrays.fill(columnWidths, 0);
        lineIndex = 0;
        wasBroken = false;
        needsLayout = true;
        layoutLine(doc, true);
        limit = doc.currentSection.getPageHeight().getValue() - doc.currentSection.getBottomMargin(doc.currentSection.getHeaderCount());
    }

    void updateLimit(LayoutContext2 doc) {
        limit = doc.currentSection.getPageHeight().getValue() - doc.currentSection.getBottomMargin(doc.currentSection.getHeaderCount());
    }

    int remainingWidth(LayoutContext2 doc) {
        return doc.currentSection.getPageHeight().getValue() - doc.currentSection.getBottomMargin(doc.currentSection.getHeaderCount());
    }

    /**
     * Reset this cursor so it can be used for a new section.
     */
    void reset() {
        setBreakType(BreakType.EMPTY_LINE);
        hasBreak = false;
        atEnd = false;
        indentCount = 0;
        nestLevel = 1;
        tabAttributes = null;
        tabElement = null;
        tabIndex = 0;
    }

    /**
     * Keep track of indents for proper table logic.
     *
     * @param indent If true, count an indent.
     */
    void countIndent(boolean indent) {
        if (indent)
            ++indentCount;
    }

    /**
     * This will calculate the left and right position of the current line.
     * Within a textbox or shape its bounds are used, else the section margins and columns.
     *
     * @param doc      Story being laid out.
     * @param linkTail If true, also set the start position for the tail paragraph.
     */
    void layoutLine(LayoutContext2 doc, boolean linkTail) throws IOException, OutputLimitationException {
        // Only the innermost enclosing textbox or shape sets the bounds. Returning early skips the
        // section margins and the tail-paragraph indent.
        Element ePara = elementStack.empty() ? null : elementStack.peek();
        if (ePara instanceof ElementTextbox) {
            ElementTextbox tb = (ElementTextbox)ePara;
            EdgeProperty e = tb.getInsets();
            curPos = startPos = tb.getX() + e.getLeft();
            // The usable width is the box width minus both insets. For example, x=1000, left inset
            // 100, width 3000 and right inset 100 give start 1100 and end 3900.
            endPos = startPos + tb.getExtent().getWidth() - e.getLeft() - e.getRight();
            return;
        } else if (ePara instanceof ElementShape) {
            ElementShape shape = (ElementShape)ePara;
            curPos = startPos = shape.getX();
            endPos = startPos + shape.getExtent().getWidth();
            return;
        } else if (ePara instanceof ElementGroupShape) {
            ElementGroupShape group = (ElementGroupShape)ePara;
            curPos = startPos = group.getX();
            endPos = startPos + group.getExtent().getWidth();
            return;
        }

        // Column positions are used only when the engine depth is -1; otherwise the line spans the
        // full page margins.
        if (doc.section.getLinkInfo().hasColumns() && engine.getDepth() == -1) {
            curPos = startPos = doc.section.getLeftMargin(engine.getFieldData().getPageNumber()) + doc.section.getLinkInfo().getColumnLeft(lineIndex);
            endPos = startPos + doc.section.getLinkInfo().getColumn(lineIndex).getWidth();
        } else {
            curPos = startPos = doc.section.getLeftMargin(engine.getFieldData().getPageNumber());
            endPos = doc.section.getPageWidth().getValue() - doc.section.getRightMargin(engine.getFieldData().getPageNumber());
        }

        // When the tail paragraph is also the head line, this is its first line, so setParaStart
        // applies the first-line indent or tab offset instead of the left indent.
        if (linkTail && tailPara != null) {
            if (tailPara != headLine)
                curPos += tailPara.getProps().getIndent().getLeft().intValue();
            else {
                setParaStart(null, tailPara);
            }
        }
    }

    /**
     * Restoring from a full copy cursor.
     *
     * @param doc             Story being laid out.
     * @param properties      True to merge properties such as line & line position, tab list, etc.
     * @param sectionPosition True to update section position & widths etc.
     * @param src             Source cursor being merged into us.
     */
    void mergeFrom(LayoutContext2 doc, boolean properties, boolean sectionPosition, LayoutCursor src) {
        if (properties) {
            startPos = src.startPos;
            endPos = src.endPos;
            curPos = src.curPos;
            lineIndex = src.lineIndex;
            wasBroken = src.wasBroken;

            tabAttributes = src.tabAttributes;
            tabElement = src.tabElement;
            tabIndex = src.tabIndex;
        }
        if (sectionPosition) {
            sectionX = src.sectionX;
            sectionY = src.sectionY;
            if (doc.section.getLinkInfo().hasColumns())
                System.arraycopy(src.columnWidths, 0, columnWidths, 0, src.columnWidths.length);
            limit = src.limit;
            // These flags are only ever cleared by a merge, never set back to true, so one nested
            // cursor that fails the width or is already laid out marks the parent for good.
            if (!src.fitsWidth)
                fitsWidth = false;
            if (!src.needsLayout)
                needsLayout = false;
        }
    }

    // Returns the start offset of a tab-aligned paragraph, computed from the width of its text.
    int measureTab(ElementPara tabPara) throws IOException, OutputLimitationException {
        ParaSubList sl = tabPara.getProps().getParaSubList();

        ElementChar ec = tabPara.getProps().getFirstChar();
        FontProperty f = ec.getFontProperty();
        int fps = ec.getFontSize();
        String str = tabPara.getText();
        int tt = 0;
        // The style code is 0 for plain, 1 for bold, 2 for italic and 3 for bold italic.
        if (ec.isBold())
            tt = 1;
        if (ec.isItalic())
            tt += 2;

        FontAttributes fi = engine.getHeader().getFont(f.getAscii());
        float prevLen = engine.getMetrics().getTextWidth(fi.getResolvedName(), ((float)fps) / 2, fi.getFamily(), tt, str, true);
        // Right alignment contributes no width and no minimum. For other alignments the measured
        // text width is multiplied by 20; for example, 36.5 becomes 730, and centering halves that
        // to 365.
        int w = sl.getAlignment().getCode() == 'r' ? 0 : (int)(prevLen * 20.0);
        int tabMin = sl.getAlignment().getCode() == 'r' ? 0 : (int)(engine.getMetrics().getTextWidth(fi.getResolvedName(), ((float)fps) / 2, fi.getFamily(), tt, "_", true) * 20.0);
        if (sl.getAlignment().getCode() == 'c') {
            w = w / 2;
            tabMin = tabMin / 2;
        }
        return tabPara.getProps().getTabIndent(w, tabMin);
    }

    /**
     * Set the position of the left edge of the first line for this paragraph.
     *
     * @param doc      Iterator over the document; not used.
     * @param tailPara Paragraph of the line being adjusted.
     */
    void setParaStart(DocIterator doc, ElementPara tailPara) throws IOException, OutputLimitationException {

        // Any paragraph that has a previous element uses the left indent. A first paragraph uses
        // the first-line indent, unless it starts with a tab, in which case the tab offset is
        // measured from its text.
        if (tailPara.getPrevious() != null)
            curPos = startPos + tailPara.getProps().getIndent().getLeft().intValue();
        else if (!tailPara.getProps().startsWithTab())
            curPos = startPos + tailPara.getProps().getIndent().getFirstLine();
        else
            curPos = startPos + measureTab(tailPara);
    }


    LayoutCursor copyCursor(boolean tabs) throws IOException, OutputLimitationException {
        LayoutCursor nc = new LayoutCursor(this);
        if (!tabs) {
            // Without tabs, the copy starts the line with no tab stops, no tab element and tab
            // index 0.
            nc.tabAttributes = null;
            nc.tabElement = null;
            nc.tabIndex = 0;
        }
        return nc;
    }

    /**
     * Do what ever is needed to start a cell - set the width, etc.
     *
     * @param table Table holding the cell.
     * @param row   Index of the row holding this cell.
     * @param erow  Row holding this cell.
     * @param cell  Cell to start laying out.
     * @param nCol  Column in row of this cell (0 based); -1 for the last cell of the row.
     */
    void layoutCell(ElementTable table, int row, ElementRow erow, ElementCell cell, int nCol) {

        // -1 selects the last cell; for example, a row of 4 cells gives index 3.
        if (nCol == -1)
            nCol = erow.getCellCount() - 1;
        RectangleInt r = table.getCellRect(row, nCol, ElementTable.RECT_AREA.TEXT);
        if (!cell.getProps().getTextFlow().isVertical()) {
            curPos = startPos = r.x;
            endPos = r.getRight();
        } else {
            curPos = startPos = r.x;
            // Vertical text flow lifts both the height limit and the right edge to
            // Integer.MAX_VALUE, so neither forces a break. This limit reaches the parent cursor
            // if the cursor is popped with sectionPosition true.
            limit = Integer.MAX_VALUE;
            endPos = Integer.MAX_VALUE;
        }
    }

    static enum BreakType {EMPTY_LINE, CAN_BREAK, NOT_BREAK}
}
