/*
 * Holds the layout cursor for one story: x and y position, text edges, vertical limits, column
 * index and heights, tab and justification state, and the paragraph, line and character in
 * progress. LayoutContext keeps these states on a stack: copyState clones the top one for nested
 * constructs, and mergeFrom folds chosen parts of a popped copy back. startSection, beginPage and
 * setMargins rebuild page and column geometry from the context's section and base section.
 * hasRoomFor and fitsHeight test heights against bottomY.
 */
package layout2;

import java.io.IOException;
import java.util.Arrays;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;

/**
 * All mutable text layout state: positions, margins, column state,
 * current element references, text state machine, and state save/restore.
 */
class TextLayoutState {

    /**
     * Supplies the page number that setMargins checks, list and font data for bullets, and text
     * metrics.
     */
    protected ReportContext report;

    /**
     * Tab and justification state; reset, clearState and copyState(false) set it back to null,
     * null, 0 and 'l'.
     */
    TabAttributes tabs;
    ElementTab tab;
    int tabPos;
    char justify;
    /**
     * copyFrom copies these element references as they are, so stacked states share the same
     * element objects.
     */
    ElementPara currentPara;
    ElementPara firstPara;
    ElementLine line;
    ElementLine lastLine;
    ElementChar ch;
    ElementTextbox textbox;
    boolean pageBreakPending;
    int columnIndex;
    /**
     * One entry per section column; stays null if the section had no columns at construction.
     */
    int[] columnHeights;
    TEXT_STATE textState;
    boolean lineStart;
    boolean pageStart;
    boolean firstInStory;
    boolean hasLine;

    /**
     * Absolute x coordinates of the left and right text edges; marginRight is an edge, not a
     * width.
     */
    int marginLeft;
    int marginRight;
    int pageNumber;
    int sectionIndex;
    int xPos;
    int yPos;
    /**
     * startY is the top of the usable area and bottomY the limit items must stay above; yOffset is
     * added to heights in both room tests.
     */
    int startY;
    int bottomY;
    int yOffset;
    int lineBottom;

    enum TEXT_STATE {EMPTY_LINE, CAN_BREAK, NOT_BREAK}

    TextLayoutState(ReportContext report, ElementSection section) throws IOException, OutputLimitationException {
        justify = 'l';
        firstInStory = true;
        lineStart = true;
        pageStart = true;
        this.report = report;

        if (section.getColumns().isColumns())
            columnHeights = new int[section.getColumns().getNumColumns()];

        startY = section.getTrueTopMargin(section.getNumPages());
        yPos = startY;
        // Example: paper 15840 with a true bottom margin of 1440 gives bottomY 14400.
        bottomY = section.getPaperHeight().getValue() - section.getTrueBottomMargin(section.getNumPages());
        yOffset = 0;
    }

    public TextLayoutState(TextLayoutState o) {
        copyFrom(o);
    }

    /**
     * Gives columnHeights its own array so a pushed state can track columns without changing the
     * one below; a source without heights leaves this array untouched.
     */
    void copyFrom(TextLayoutState o) {
        this.report = o.report;

        tabs = o.tabs;
        tab = o.tab;
        tabPos = o.tabPos;
        justify = o.justify;
        currentPara = o.currentPara;
        firstPara = o.firstPara;
        line = o.line;
        lastLine = o.lastLine;
        ch = o.ch;
        textbox = o.textbox;
        pageBreakPending = o.pageBreakPending;
        columnIndex = o.columnIndex;
        lineStart = o.lineStart;
        pageStart = o.pageStart;
        firstInStory = o.firstInStory;
        textState = o.textState;
        hasLine = o.hasLine;
        marginLeft = o.marginLeft;
        marginRight = o.marginRight;
        xPos = o.xPos;
        yPos = o.yPos;
        startY = o.startY;
        bottomY = o.bottomY;
        yOffset = o.yOffset;
        lineBottom = o.lineBottom;
        pageNumber = o.pageNumber;
        sectionIndex = o.sectionIndex;

        if (o.columnHeights != null) {
            columnHeights = new int[o.columnHeights.length];
            System.arraycopy(o.columnHeights, 0, columnHeights, 0, o.columnHeights.length);
        }
    }

    /**
     * The item must end strictly above bottomY: yPos 14000, height 300, yOffset 0 and bottomY
     * 14400 give 14300, which fits, while height 400 reaches 14400 and fails. A startY at or past
     * bottomY fails every test.
     */
    boolean hasRoomFor(int itemHeight) {
        int tntativePos = itemHeight + yOffset;
        return (startY < bottomY) && ((yPos + tntativePos) < bottomY);
    }

    /**
     * Ignores yPos; the caller's delta is the base: height 300 with delta 14000 fits under 14400.
     */
    boolean fitsHeight(int itemHeight, int delta) {
        return ((itemHeight + (delta + yOffset)) < bottomY);
    }

    /**
     * Putting startY past bottomY makes hasRoomFor false for every height until startSection sets
     * startY again.
     */
    void markPageFull() {
        startY = bottomY + 1;
        yPos = startY;
    }

    void setTextState(TEXT_STATE state) {
        textState = state;
    }

    /**
     * sectionIndex advances on every call, pageNumber only when newPage is set.
     */
    void reset(boolean newPage) {
        tabs = null;
        tab = null;
        tabPos = 0;
        justify = 'l';
        if (newPage)
            ++pageNumber;
        ++sectionIndex;
    }

    /**
     * Moves to the next column, taking y from o and x from the column's left edge plus an indent.
     * For a paragraph line, this state's left indent is used if o's paragraph continues from a
     * previous page, o's bullet indent if it is a list item, else this state's first-line indent.
     * Other lines get firstPara's left indent.
     */
    void enterColumn(LayoutContext ctx, TextLayoutState o) throws IOException, OutputLimitationException {
        ++columnIndex;
        yPos = o.yPos;
        marginLeft = ctx.section.getMarginLeft().getValue() + ctx.section.getColumns().getColumnLeft(columnIndex);
        xPos = marginLeft;
        if (line instanceof ElementPara) {
            if ((o.currentPara != null) && (o.currentPara.getPreviousPage() != null)) {
                DebugTrace.trace();
                if (currentPara != null)
                    xPos += currentPara.getProps().getIndent().getLeft().getValue();
            } else if ((o.currentPara != null) && (o.currentPara.getListIndex().getValue() != -1))
                xPos += bulletIndent(o.currentPara);

            else if (currentPara != null)
                xPos += currentPara.getProps().getIndent().getFirst().getValue();

        } else if (firstPara != null)
            xPos += firstPara.getProps().getIndent().getLeft().getValue();
        marginRight = marginLeft + ctx.section.getColumns().getColumn(columnIndex).getWidth();
        lineStart = true;
    }

    /**
     * beginPage sets columns, margins and bottomY first; then the cursor goes to the base
     * section's true top margin with no offset.
     */
    void startSection(LayoutContext ctx) throws IOException, OutputLimitationException {
        setTextState(TEXT_STATE.EMPTY_LINE);
        hasLine = false;
        lineStart = true;
        firstInStory = true;
        pageStart = true;
        beginPage(ctx);
        startY = ctx.baseSection.getTrueTopMargin(ctx.baseSection.getNumPages());
        yPos = startY;
        yOffset = 0;
    }

    /**
     * Leaves yPos and startY untouched, so a continuous section keeps its vertical position while
     * columns and margins restart.
     */
    void beginPage(LayoutContext ctx) throws IOException, OutputLimitationException {
        if (columnHeights != null)
            Arrays.fill(columnHeights, 0);
        columnIndex = 0;
        setMargins(ctx, true);
        bottomY = ctx.baseSection.getPaperHeight().getValue() - ctx.baseSection.getTrueBottomMargin(ctx.baseSection.getNumPages());
    }

    void updateBottom(LayoutContext ctx) {
        bottomY = ctx.baseSection.getPaperHeight().getValue() - ctx.baseSection.getTrueBottomMargin(ctx.baseSection.getNumPages());
    }

    void clearState() {
        setTextState(TEXT_STATE.EMPTY_LINE);
        hasLine = false;
        pageNumber = 0;
        sectionIndex = 1;
        tabs = null;
        tab = null;
        tabPos = 0;
        justify = 'l';
    }

    void incrementPage(boolean newPage) {
        if (newPage)
            ++pageNumber;
    }

    /**
     * Precedence is textbox, then columns, then full width. Example: textbox x 1000, insets 100
     * each and width 3000 give edges 1100 and 3900.
     */
    void setMargins(LayoutContext ctx, boolean withIndent) throws IOException, OutputLimitationException {
        if (textbox != null) {
            marginLeft = textbox.getXPos() + textbox.getInset().getLeft();
            xPos = marginLeft;
            marginRight = marginLeft + textbox.getWidth().getValue() - textbox.getInset().getLeft() -
                    textbox.getInset().getRight();
            return;
        }
        // columns apply only outside headers/footers
        if (ctx.section.getColumns().isColumns() && report.getPageNum() == -1) {
            marginLeft = ctx.section.getMarginLeft().getValue() + ctx.section.getColumns().getColumnLeft(columnIndex);
            xPos = marginLeft;
            marginRight = marginLeft + ctx.section.getColumns().getColumn(columnIndex).getWidth();
        } else {
            marginLeft = ctx.section.getMarginLeft().getValue();
            xPos = marginLeft;
            marginRight = ctx.section.getPaperWidth().getValue() - ctx.section.getMarginRight().getValue();
        }
        // A paragraph begun on an earlier line gets its left indent; one on the current line goes
        // through setParaIndent.
        if (!withIndent || (firstPara == null))
            return;
        if (firstPara != line) {
            xPos += firstPara.getProps().getIndent().getLeft().getValue();
            return;
        }
        setParaIndent(null, firstPara);
    }

    void setCellBounds(ElementTable table, int rowIndex, ElementRow row, ElementCell cell, int cellIndex) {
        // -1 selects the last cell: a row of 4 cells uses index 3.
        if (cellIndex == -1)
            cellIndex = row.getNumCells() - 1;
        RectangleInt r = table.getCellRect(rowIndex, cellIndex, ElementTable.RECT_AREA.TEXT);
        if (!cell.getProps().getTextDirection().isVertical()) {
            marginLeft = r.x;
            xPos = marginLeft;
            marginRight = r.getRight();
            return;
        }
        // Vertical text keeps the cell's left edge but lifts the right and bottom limits.
        marginLeft = r.x;
        xPos = marginLeft;
        bottomY = Integer.MAX_VALUE;
        marginRight = Integer.MAX_VALUE;
    }

    /**
     * Builds a character from the list level's bullet character with the paragraph's run
     * properties and direction, measures the paragraph's bullet string in that font, and has the
     * paragraph turn before and after widths into a line start.
     */
    int bulletIndent(ElementPara para) throws IOException, OutputLimitationException {
        int listInd = para.getListIndex().getValue();
        int level = para.getListLevel().getValue();
        ParaSubList subList = report.getHeader().getSubListByIndex(listInd, level);

        ElementChar ch = new ElementChar(subList.getChar());
        ch.assign(para.getProps().getrPr(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
        ch.getLtr().setValue(!para.getProps().getBidi().getValue());
        String tab = para.getBullet();

        // Style bits: 1 bold, 2 italic, 3 both.
        int style = 0;
        if (ch.getBold().getValue())
            style |= 1;
        if (ch.getItalic().getValue())
            style |= 2;
        FontAttributes fa = report.getHeader().getFont(ch.getFont().getAscii().getValue());

        float bulletWidth = report.getTextMetrics().measureWidth(fa.getName(), ch.getFontSizeByRegion(0).getValue() / 2.0f,
                fa.getFamily(), style, tab, true);
        int before;
        int after;

        // Right-aligned bullets add nothing. Otherwise widths are scaled by 20 and centred bullets
        // halve both: bullet 6.5 and underscore 5 give 130 and 100, or 65 and 50 centred.
        if (subList.getJustify().getValue() == 'r') {
            before = 0;
            after = 0;
        } else {
            // points to twips
            before = (int) (bulletWidth * 20.0);
            after = (int) (report.getTextMetrics().measureWidth(fa.getName(), ch.getFontSizeByRegion(0).getValue() / 2.0f,
                    fa.getFamily(), style, "_", true) * 20.0);
            if (subList.getJustify().getValue() == 'c') {
                before /= 2;
                after /= 2;
            }
        }

        return para.getActualLineStart(before, after);
    }

    void setParaIndent(DocumentElementIterator it, ElementPara para) throws IOException, OutputLimitationException {
        // Same three-way choice as enterColumn, but measured from marginLeft and replacing xPos.
        if (para.getPreviousPage() != null)
            xPos = marginLeft + para.getProps().getIndent().getLeft().getValue();
        else if (para.getListIndex().getValue() != -1)
            xPos = marginLeft + bulletIndent(para);
        else
            xPos = marginLeft + para.getProps().getIndent().getFirst().getValue();
    }

    /**
     * Save the current state of the parser - LayoutContext.popState restores values.
     *
     * @param single False to reset tabs and justification in the copy.
     * @return A copy of the current state (with reset values for tabs and justification
     *         if single is false).
     */
    TextLayoutState copyState(boolean single) throws IOException, OutputLimitationException {
        TextLayoutState o = new TextLayoutState(this);
        // Outside single constructs the copy starts with cleared tabs and justification.
        if (!single) {
            o.tabs = null;
            o.tab = null;
            o.tabPos = 0;
            o.justify = 'l';
        }
        return o;
    }

    /**
     * The state is stacked to allow for multi-line constructs such as tables. This
     * restores a state that we pushed onto the stack.
     *
     * @param restorePosition If true, take the X position, tabs and justification from o.
     * @param retainVertical  If true, take the vertical position, column heights and the
     *                        page/line start flags from o.
     * @param o               State to restore.
     */
    void mergeFrom(LayoutContext ctx, boolean restorePosition, boolean retainVertical, TextLayoutState o) {
        // Copies x and tab state only; margins stay as they are.
        if (restorePosition) {
            xPos = o.xPos;

            tabs = o.tabs;
            tab = o.tab;
            tabPos = o.tabPos;
            justify = o.justify;
        }
        // Start flags only go from true to false: a popped state that has left page or line start
        // clears the flag, but never sets it. Column heights are copied only when the current
        // section has columns.
        if (retainVertical) {
            yPos = o.yPos;
            startY = o.startY;
            if (ctx.section.getColumns().isColumns())
                System.arraycopy(o.columnHeights, 0, columnHeights, 0, o.columnHeights.length);
            bottomY = o.bottomY;

            yOffset = o.yOffset;
            if (!o.pageStart)
                pageStart = false;
            if (!o.lineStart)
                lineStart = false;
        }
    }
}
