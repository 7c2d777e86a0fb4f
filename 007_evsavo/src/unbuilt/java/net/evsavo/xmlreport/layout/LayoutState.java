package net.evsavo.xmlreport.layout;

import java.awt.Font;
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
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.Margins;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;

/**
 * Positions and flags for one nesting level of layout. StoryState stacks copies of it, and x/y
 * values are in twips.
 */
class LayoutState {

    protected DocState docState;

    /**
     * Our current position on ONE of the tabs in tabAttributes.
     */
    TabAttributes tabAttributes;
    /**
     * tab entry in the paragraph we are currently working on.
     */
    ElementTab tab;
    /**
     * The number of tabs found so far in this line.
     */
    int tabIndex;
    ElementPara para;            // the paragraph we are currently working in
    ElementPara listPara;        // a paragraph containing list information
    /**
     * element we are currently working in
     */
    ElementLine line;
    ElementLine prevLine;            // previous text line
    ElementChar lastChar;        // the last character we processed
    /**
     * Whether the current line has been started.
     */
    boolean lineStarted;

    /**
     * The row we are currently working in.
     */
    ElementRow row;

    /**
     * A stack of the elements the current text is inside of (e.g. a textbox or shape). If it is empty, we are in the body text of the document.
     */
    Stack<Element> containerStack;

    /**
     * Index of the current column in the section.
     */
    int sectionIndex;

    /**
     * One entry per column, allocated only for multi-column sections and null otherwise. Entries
     * are compared with topY, so they hold y values. restartLayout zeroes them.
     */
    int[] columnWidths;

    /**
     * Will the object we are laying out fit on the page?
     */
    boolean fitsPage;
    /**
     * True if no text has been laid out on the current page.
     */
    boolean pageStart;

    /**
     * Only cleared in a parent by StoryState.popState, and only when the popped state had cleared
     * it and preserveY is true.
     */
    boolean firstInSection;

    /**
     * If true, no tables or paragraphs can be split between pages.
     */
    boolean keepTogether;

    /**
     * We are inside of a table.
     */
    boolean inTable;

    /**
     * What kind of break are we in the middle of?
     */
    static enum LineBreak {
        /**
         * Have an empty line. Cannot break lines, but can do character page breaks.
         */
        EMPTY_LINE,
        /**
         * Can break lines.
         */
        CAN_BREAK,
        /**
         * Should not break lines, but can do character page breaks.
         */
        NOT_BREAK
    };

    LineBreak breakType;

    int leftX;        // left edge of the area where this object can start
    int rightX;        // right position of text inside the left/right margins of the section.
    int textX;

    int topY;			// y position of top of the area this section can be placed in
    int lineY;        // y position of the line where the next text will be inserted
    int bottomY;    // bottom limit that a normal object cannot exceed

    int pageCount;        // how many page breaks we are through
    int sectionCount;        // how many section breaks we are through

    /**
     * Start up a bunch of state to lay out the first page.
     *
     * @param docState     The document state.
     * @param docSection   The section to start with.
     * @throws IOException                 on error
     * @throws OutputLimitationException    on error
     */
    LayoutState(DocState docState, ElementSection docSection) throws IOException, OutputLimitationException {
        this.docState = docState;
        firstInSection = true;
        fitsPage = true;
        pageStart = true;
        containerStack = new Stack<Element>();
        // Stays null for single-column sections, and restoreFrom copies into it only when the
        // section is multi-column.
        if (docSection.getColumns().isMultiColumn())
            columnWidths = new int[docSection.getColumns().getCount()];

        topY = lineY = docSection.getBodyTop(docSection.getPageType());
        bottomY = docSection.getPageHeight().getValue() - docSection.getBottomMargin(docSection.getPageType());
    }

    /**
     * Copy the contents of LayoutState to a new instance and return it. Used for LayoutState caching.
     */
    public LayoutState(LayoutState src) {
        // The stack must exist first, because copyFrom fills it.
        containerStack = new Stack<Element>();
        copyFrom(src);
    }

    /**
     * Copy state from another instance. Used for LayoutState caching.
     */
    void copyFrom(LayoutState src) {
        docState = src.docState;
        tabAttributes = src.tabAttributes;
        tab = src.tab;
        tabIndex = src.tabIndex;
        para = src.para;
        listPara = src.listPara;
        line = src.line;
        prevLine = src.prevLine;
        lastChar = src.lastChar;
        // The copy gets its own stack holding the same elements, so pushes and pops in one do not
        // change the other. Any entries already present are replaced.
        containerStack.clear();
        containerStack.addAll(src.containerStack);
        lineStarted = src.lineStarted;
        sectionIndex = src.sectionIndex;
        fitsPage = src.fitsPage;
        pageStart = src.pageStart;
        firstInSection = src.firstInSection;
        breakType = src.breakType;
        keepTogether = src.keepTogether;
        inTable = src.inTable;
        leftX = src.leftX;
        rightX = src.rightX;
        textX = src.textX;

        topY = src.topY;
        lineY = src.lineY;
        bottomY = src.bottomY;

        pageCount = src.pageCount;
        sectionCount = src.sectionCount;

        row = src.row;

        // A separate array keeps column values independent between copies. When the source has
        // none, the existing array is kept.
        if ( src.columnWidths != null )
        {
            columnWidths = new int[ src.columnWidths.length ];
            System.arraycopy( src.columnWidths, 0, columnWidths, 0, src.columnWidths.length );
        }
    }

    /**
     * Moves it down to the bottom of the area it is in.
     */
    void moveToBottom()
    { topY = lineY = bottomY + 1; }

    void setBreakType(LineBreak textState) {
        breakType = textState;
    }

    /**
     * Reset the tab position and count the break.
     *
     * @param thisPage	If true, we have changed pages so the page count is incremented.
     */
    void newPage(boolean thisPage) {
        // Tab position is per line, so it is dropped at every break.
        tabAttributes = null;
        tab = null;
        tabIndex = 0;

        if (thisPage) {
            pageCount++;
        }

        // sectionCount rises on every call, pageCount only when thisPage is true.
        sectionCount++;
    }

    /**
     * Moves to the next column: sectionIndex must stay below the column count, since the column at
     * that index is read. Top comes from stateSection and left is margin plus column offset.
     */
    void advanceLine(StoryState storyState, LayoutState stateSection) throws IOException, OutputLimitationException {
        sectionIndex++;

        topY = lineY = stateSection.topY;

        // Indent order for a paragraph line: drop cap hanging indent first, then list bullet
        // indent, then plain left indent.
        textX = leftX = storyState.section.getLeftMargin(docState.getPage().getPageIndex()) + storyState.section.getColumns().getOffset(sectionIndex);

        // maintain indent on drop caps even if not on first line
        if (line instanceof ElementPara) {
            if ((stateSection.para != null) && (stateSection.para.getDropCap() != null)) {
                Diagnostics.trap();

                if (para != null)
                    textX += para.getProperties().getIndent().getHanging().intValue();
            }

            // if a list, must come before the non-list logic
            else if ((stateSection.para != null) && stateSection.para.getProperties().isList()) {
                textX += bulletIndent(stateSection.para);
            } else if (para != null)
            {
                textX += para.getProperties().getIndent().getLeft();
            }
        } else if (listPara != null)
            textX += listPara.getProperties().getIndent().getHanging().intValue();

        rightX = leftX + storyState.section.getColumns().getColumn(sectionIndex).getWidth();
        fitsPage = true;
    }

    /**
     * Changing positions in a section where all state changes should be persisted--in other words, this call is
     * commiting to the change. Since we will never again query the earlier state, we can just copy it into our
     * current state rather than creating state objects and stacks.
     *
     * @param stateSection The state to restart from.
     */
    void restartFrom(StoryState storyState, LayoutState stateSection) {
        // Commits to stateSection's values and then returns to the first column.
        copyFrom(stateSection);

        sectionIndex = 0;
        fitsPage = true;
    }

    void startStory(StoryState storyState) throws IOException, OutputLimitationException {
        setBreakType(LineBreak.EMPTY_LINE);
        inTable = false;
        keepTogether = false;
        fitsPage = true;
        firstInSection = true;
        pageStart = true;

        restartLayout(storyState);

        // Set after restartLayout, which leaves y untouched, from pageSection's body top.
        topY = lineY = storyState.pageSection.getBodyTop(storyState.pageSection.getPageType());

        lineStarted = false;
    }

    void restartLayout(StoryState storyState) throws IOException, OutputLimitationException {
        // Values are zeroed but the array is kept, so its length stays that of the section that
        // allocated it.
        if (columnWidths != null)
            Arrays.fill(columnWidths, 0);
        sectionIndex = 0;
        lineStarted = false;
        fitsPage = true;

        setPosition(storyState, true);

        // bottomY is taken from pageSection, not section.
        bottomY = storyState.pageSection.getPageHeight().getValue() - storyState.pageSection.getBottomMargin(storyState.pageSection.getPageType());
    }

    void updateBottom(StoryState storyState) {
        bottomY = storyState.pageSection.getPageHeight().getValue() - storyState.pageSection.getBottomMargin(storyState.pageSection.getPageType());
    }

    /**
     * Same value as updateBottom, returned without storing it.
     */
    int bottomLimit(StoryState storyState) {
        return storyState.pageSection.getPageHeight().getValue() - storyState.pageSection.getBottomMargin(storyState.pageSection.getPageType());
    }

    void clearState() {
        setBreakType(LineBreak.EMPTY_LINE);
        inTable = false;
        keepTogether = false;

        pageCount = 0;
        // Counts start at page 0 and section 1.
        sectionCount = 1;

        tabAttributes = null;
        tab = null;
        tabIndex = 0;
    }

    /**
     * Increments the page count if thisPage is true.
     */
    void countPage(boolean thisPage) {
        if (thisPage) {
            pageCount++;
        }
    }

    void setPosition(StoryState storyState, boolean inPara) throws IOException, OutputLimitationException {
        // The innermost container sets the x limits. Only the top of the stack is examined, and
        // body text uses the section.
        Element o = containerStack.empty() ? null : containerStack.peek();

        // textbox set using the textbox position
        if (o instanceof ElementTextbox) {
            ElementTextbox textboxOn = (ElementTextbox) o;

            Margins inset = textboxOn.getInset();
            textX = leftX = textboxOn.getX() + inset.getLeft();
            // Textbox x 1000, width 3000 and insets 144 give leftX 1144 and rightX 3856.
            rightX = leftX + textboxOn.getExtent().getWidth() - inset.getLeft() - inset.getRight();
            return;
        }

        // shape (such as a text frame inside a WordArt) set using the shape position
        if (o instanceof ElementShape) {
            ElementShape shapeOn = (ElementShape) o;
            textX = leftX = shapeOn.getX();
            rightX = leftX + shapeOn.getExtent().getWidth();
            return;
        }

        // group shape set using the group position
        if (o instanceof ElementGroupShape) {
            ElementGroupShape groupOn = (ElementGroupShape) o;
            textX = leftX = groupOn.getX();
            rightX = leftX + groupOn.getExtent().getWidth();
            return;
        }

        // Columns apply only outside headers (header index -1). A header always spans the full
        // width between margins.
        if (storyState.section.getColumns().isMultiColumn() && (docState.getHeaderIndex() == -1)) {
            textX = leftX = storyState.section.getLeftMargin(docState.getPage().getPageIndex()) + storyState.section.getColumns().getOffset(sectionIndex);
            rightX = leftX + storyState.section.getColumns().getColumn(sectionIndex).getWidth();
        } else {
            textX = leftX = storyState.section.getLeftMargin(docState.getPage().getPageIndex());
            rightX = storyState.section.getPageWidth().getValue() - storyState.section.getRightMargin(docState.getPage().getPageIndex());
        }

        // A continuation line of a list gets only the hanging indent. The list paragraph's own
        // line gets its full start position.
        if (inPara && (listPara != null)) {
            if (listPara != line)
                textX += listPara.getProperties().getIndent().getHanging().intValue();
            else
                setParaPosition(null, listPara);
        }
    }

    /**
     * we need to set a position inside of a cell
     *
     * @param thisTable           the table we are in
     * @param thisTableRowIndex   which row we are in
     * @param thisRow             The row we are working in
     * @param thisCell            The cell we are working in
     * @param thisCellColumnIndex the column index of the cell; if -1, the last cell of the row is used.
     */
    void setCellPosition(ElementTable thisTable, int thisTableRowIndex, ElementRow thisRow, ElementCell thisCell, int thisCellColumnIndex) {
        // -1 selects the row's last cell, e.g. cell 3 of 4.
        if (thisCellColumnIndex == -1)
            thisCellColumnIndex = thisRow.getCellCount() - 1;

        RectangleInt rect = thisTable.getCellRect(thisTableRowIndex, thisCellColumnIndex, ElementTable.RECT_AREA.TEXT);

        // An auto-width cell removes both the right and bottom limits, so its content neither
        // wraps nor breaks at the page. bottomY changes only in this branch.
        if (!thisCell.getCellProperties().getWidth().isAuto()) {
            textX = leftX = rect.x;
            rightX = rect.getRight();
        } else
        {
            textX = leftX = rect.x;
            bottomY = Integer.MAX_VALUE;
            rightX = Integer.MAX_VALUE;
        }
    }

    int bulletIndent(ElementPara para) throws IOException, OutputLimitationException {
        ParaSubList list = para.getProperties().getList();

        // set the list indent and the fonts for the overall paragraph
        ElementChar listChar = para.getProperties().getListChar();
        FontProperty font = listChar.getFont();
        int fontSize = listChar.getFontSize();
        String bullet = para.getBulletText();

        int style = 0;
        if (listChar.isBold())
            style |= Font.BOLD;
        if (listChar.isItalic())
            style |= Font.ITALIC;

        FontAttributes fa = docState.getDocument().getFontAttributes(font.getName());
        // The width call is passed fontSize / 2 and returns points.
        float bulletWidth = docState.getTextMetrics().getStringWidth(fa.getFontName(), (float) fontSize / 2.0f, fa.getFontFamily(), style, bullet, true);
        int spaceTwips;
        int bulletTwips;
        // A right-aligned number adds no width, and a centered one adds half.
        if (list.getNumberFormat().getAlignment() == 'r')
        {
            bulletTwips = 0;
            spaceTwips = 0;
        } else {
            // 9 points gives 180 twips.
            bulletTwips = (int) (bulletWidth * 20.0); // points to twips
            // just put in a space
            float spaceWidth = docState.getTextMetrics().getStringWidth(fa.getFontName(), (float) fontSize / 2.0f, fa.getFontFamily(), style, "_", true);
            spaceTwips = (int) (spaceWidth * 20.0); // points to twips
            if (list.getNumberFormat().getAlignment() == 'c') // centered, so only half is used
            {
                bulletTwips /= 2;
                spaceTwips /= 2;
            }
        }

        return para.getProperties().getListIndent(bulletTwips, spaceTwips);
    }

    /**
     * (re)set textX to the position to start laying out from for a line of the given para, as if we are starting the paragraph fresh.
     *
     * @param li       The character we should consider our position to be.
     * @param thisPara The paragraph we are working on.
     */
    void setParaPosition(DocIterator li, ElementPara thisPara) throws IOException, OutputLimitationException {
        // The drop cap wins over everything, then non-list left indent, then list indent.
        if (thisPara.getDropCap() != null)
            textX = leftX + thisPara.getProperties().getIndent().getHanging().intValue();        // go out from the left margin
        else if (!thisPara.getProperties().isList()) {
            textX = leftX + thisPara.getProperties().getIndent().getLeft();        // go out from the left margin
        } else    // if there is a list, we have the list indent and the text indent
        {
            textX = leftX + bulletIndent(thisPara);
        }
    }

    /**
     * The copy keeps the tab position only when keepPosition is true.
     */
    LayoutState copyState(boolean keepPosition) throws IOException, OutputLimitationException {
        LayoutState stateCopy = new LayoutState(this);

        if (!keepPosition) {
            stateCopy.tabAttributes = null;
            stateCopy.tab = null;
            stateCopy.tabIndex = 0;
        }

        return (stateCopy);
    }

    /**
     * Pop off any nested state caused at this level (keeping the changes in current state).
     *
     * @param preserveX Take the x position from prevState.
     * @param preserveY Take the y position from prevState.
     * @param prevState The nested state being popped.
     */
    void restoreFrom(StoryState storyOn, boolean preserveX, boolean preserveY, LayoutState prevState)
    {
        // preserveX takes horizontal position, column index, line-started and tab state from the
        // popped level.
        if (preserveX) {
            leftX = prevState.leftX;
            rightX = prevState.rightX;
            textX = prevState.textX;
            sectionIndex = prevState.sectionIndex;
            lineStarted = prevState.lineStarted;

            tabAttributes = prevState.tabAttributes;
            tab = prevState.tab;
            tabIndex = prevState.tabIndex;
        }

        if (preserveY) {
            topY = prevState.topY;
            lineY = prevState.lineY;

            if (storyOn.section.getColumns().isMultiColumn() && (prevState.columnWidths != null)) {
                // This array is allocated when missing or shorter than prevState's.
                if ((columnWidths == null) || (columnWidths.length < prevState.columnWidths.length))
                    columnWidths = new int[prevState.columnWidths.length];
                System.arraycopy(prevState.columnWidths, 0, columnWidths, 0, prevState.columnWidths.length);
            }

            bottomY = prevState.bottomY;
        }

        // These flags are only ever turned off here, never back on.
        if (preserveY && !prevState.pageStart)
            pageStart = false;
        if (preserveY && !prevState.fitsPage)
            fitsPage = false;
    }
}
