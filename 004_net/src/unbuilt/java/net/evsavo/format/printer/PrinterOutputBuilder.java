/*
 * Lays out a parsed document for a printer. OutputBuilder drives the handle* callbacks in document
 * order, and each callback turns an element into drawer objects added to the current PagePrinter.
 * newPage hands that page to the ReportPrinter and starts a fresh one; finish adds the last page
 * and prints the whole document. Text runs become TextRunDrawer objects through addTextRun, and
 * cell and paragraph backgrounds become RectShape drawers. Table, paragraph and page borders go
 * through IterateBorder, which collects segments into one ConnectedLines drawer. Layout state
 * lives in fields that pushTableStack saves as a State and popTableStack restores, and positions
 * are twips divided by 20 where the printer wants points.
 */
package net.evsavo.format.printer;

import pdf.itext.ItextFormatEngine;

import app.print.BaseFontHolder;
import app.print.ConnectedLines;
import app.print.FontUtil;
import app.print.ImageDrawer;
import app.print.ImageHolder;
import app.print.PagePrinter;
import app.print.PrintException;
import app.print.RectShape;
import app.print.ReportPrinter;
import app.print.StyledFont;
import app.print.TextRunDrawer;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementPosition;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListLevel;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Worksheet;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.PageSplitter;
import net.evsavo.util.AssertException;
import net.evsavo.util.CodePageUtil;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessReportInfo;
import net.evsavo.xmlreport.TextMetricsService;
import net.evsavo.xmlreport.LocaleUtil;

/**
 *
 * an OutputBuilder which sends the document to a printer
 */
@SuppressWarnings("unchecked")
public class PrinterOutputBuilder extends OutputBuilder {

    /**
     * A text run kept with its font, style, position and width, so that justification can still
     * move it and change its per-space spacing before draw() renders its decorations. spacing is
     * the extra advance added after each space, in the same units as x and width, where font
     * widths are scaled by 20.
     */
    private class PdfText {
        String fontName;
        ElementLine line;
        ElementChar ec;
        RgbColor color;
        int x;
        int y;
        String text;
        int width;
        float spacing;
        /**
         * When set, draw() shortens an underline by the line's space width, so a trailing space is
         * not underlined.
         */
        public boolean trailingSpace;
        /**
         * Runs with this flag are passed over by both passes of justifyLine: their position and
         * spacing stay as added.
         */
        public boolean skipJustify;

        /**
         * Draws only the strike-through and underline strokes of the run, through
         * onGraphicsRegion, using a width that is rebuilt word by word when spacing is nonzero.
         */
        public void draw() throws IOException {
            int xPos = x;
            int yPos = y;
            StyledFont stylf = createStyledFont(fontName, ec, true);
            stylf.setStyle(color.getRed(), color.getGreen(), color.getBlue());
            int wid = width;

            // Both all-caps and small-caps text is upper-cased before any measuring, so widths
            // match the letters that are shown.
            String txt = ec.getAllCaps().getValue() || ec.getSmallCaps().getValue() ? text.toUpperCase() : text;
            txt = replaceTrailingSpaces(ec, txt);

            // With justification spacing the stored width no longer covers the run, so the loop
            // below walks the words and rebuilds the width into wid.
            if (spacing != 0) {
                // count the spaces, ignoring the trailing ones.
                int numSpaces = 0;
                // Steps back over trailing spaces; both loops stop at index 1, so the first
                // character is never counted. Example: "a b  " skips indexes 4 and 3, then finds
                // one space at index 1, giving numSpaces 1.
                int i;
                for (i = txt.length() - 1; (i > 0) && Character.isSpaceChar(txt.charAt(i)); i--)
                    ;
                for (; i > 0; i--) {
                    if (Character.isSpaceChar(txt.charAt(i)))
                        numSpaces++;
                }
                // Left-to-right text walks x2 rightwards from xPos; right-to-left text starts at
                // the right end, the stored width plus spacing for each counted space, and walks
                // leftwards.
                float x2 = ec.getLtr().getValue() ? xPos : (xPos + width + numSpaces * spacing);

                int last = 0;
                // The displayed font size is halved into the size passed to the base font's width
                // call.
                float fontSize = ((float) ec.getDisplayedFontSize(0)) / 2.0F;
                // Each pass takes one word [start, j) and the run of spaces after it [j, last).
                // Example: "ab  cd" gives start 0, j 2, last 4 on the first pass, then start 4, j
                // 6, last 6.
                while (last < txt.length()) {
                    int start = last;
                    int j;
                    for (j = last; j < txt.length(); j++) {
                        if (Character.isSpaceChar(txt.charAt(j)))
                            break;
                    }
                    for (i = j; i < txt.length(); i++) {
                        if (!Character.isSpaceChar(txt.charAt(i)))
                            break;
                    }
                    last = i;

                    // iText insists on trimming trailing 20h spaces, so fix this...
                    String txt2 = replaceTrailingSpaces(ec, txt.substring(start, last));
                    float cX = stylf.getBaseFont().getWidth(txt2, fontSize);
                    // Font widths are multiplied by 20 to match the twip positions used for x.
                    cX *= 20f;
                    if (!ec.getLtr().getValue())
                        x2 -= cX;
                    if (ec.getLtr().getValue())
                        x2 += cX;
                    // Extra spacing is added only for the spaces after a word, (last - j) of them,
                    // in the text direction.
                    if (last > j) {
                        if (ec.getLtr().getValue())
                            x2 += spacing * (last - j);
                        else
                            x2 -= spacing * (last - j);
                    }
                }
                // wid becomes the distance x2 travelled from xPos, which the strike and underline
                // code below uses as the stroke length.
                wid = (int)(x2 - xPos);
            }

            if (ec.getStrikeThrough().getValue() != 0) {
                // The strike line sits a third of the line's ascent above the baseline; y grows
                // downward here, since underlines add the descent to reach below the text.
                int yStrike = y - line.getAscent() / 3;
                switch (ec.getStrikeThrough().getValue()) {
                    // Value 1 draws one stroke 15 thick; value 2 draws two 15-thick strokes 15
                    // above and 15 below the strike position, 30 apart.
                    case 1:
                        // single strike
                        onGraphicsRegion(xPos, yStrike, xPos + wid, yStrike, 15, ec.getForeColor().getValue());
                        break;
                    case 2:
                        // double strike
                        onGraphicsRegion(xPos, yStrike - 15, xPos + wid, yStrike - 15, 15, ec.getForeColor().getValue());
                        onGraphicsRegion(xPos, yStrike + 15, xPos + wid, yStrike + 15, 15, ec.getForeColor().getValue());
                        break;
                }
            }

            if (ec.getUnderline().getValue() != 0) {
                // trailingSpace is set by endLine on the last drawer of a line, so the underline
                // stops before the final space.
                if (trailingSpace)
                    wid -= line.getSpaceWidth();
                // The underline uses its own colour when one is set, otherwise the text's
                // foreground colour.
                RgbColor uC = ec.getUnderColor().isSet() ? ec.getUnderColor().getValue() : ec.getForeColor().getValue();
                // Nothing is underlined when trimming the trailing space leaves zero or negative
                // width.
                if (wid > 0) {
                    switch (ec.getUnderline().getValue()) {
                        case 1:
                            // single underline
                            onGraphicsRegion(xPos, y + line.getDescent() - 17, xPos + wid, y + line.getDescent() - 17, 17, uC);
                            break;
                        case 2:
                            // double underline
                            onGraphicsRegion(xPos, y + line.getDescent() - 28, xPos + wid, y + line.getDescent() - 28, 9, uC);
                            onGraphicsRegion(xPos, y + line.getDescent() + 1, xPos + wid, y + line.getDescent() + 1, 9, uC);
                            break;
                        case 3:
                            // individual words (not spaces)
                            int widSpace = (int)(((20f * stylf.getBaseFont().getWidth(' ', ((float) ec.getDisplayedFontSize(0)) / 2.0F)) + spacing + 0.5f));
                            int wI = 0;
                            // Leading plain spaces advance xPos by widSpace each; then the text up
                            // to the next plain space is measured and underlined alone. Example: "
                            // ab cd" steps one widSpace, underlines "ab", steps its width plus one
                            // widSpace, and underlines "cd". Right-to-left trailing spaces are
                            // already no-break spaces here and count as word characters.
                            while (wI < txt.length()) {
                                while (wI < txt.length() && txt.charAt(wI) == ' ') {
                                    wI++;
                                    xPos += widSpace;
                                }
                                if (wI >= txt.length())
                                    break;
                                int wI2 = txt.indexOf(' ', wI);
                                if (wI2 == -1)
                                    wI2 = txt.length();
                                int wWid = (int) (20 * stylf.getBaseFont().getWidth(txt.substring(wI, wI2), ((float) ec.getDisplayedFontSize(0)) / 2.0F));
                                onGraphicsRegion(xPos, y + line.getDescent() - 17, xPos + wWid, y + line.getDescent() - 17, 17, uC);
                                xPos += wWid + widSpace;
                                // Skips exactly one space after the word; any further spaces are
                                // consumed by the leading-space loop on the next pass.
                                wI = wI2 + 1;
                            }
                            break;
                        case 4:
                            // Value 4 draws a single stroke 37 thick between 28 and 17 above the
                            // descent line.
                            onGraphicsRegion(xPos, y + line.getDescent() - 28, xPos + wid, y + line.getDescent() - 17, 37, uC);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Records that output has been drawn; newPage sets the flag back to true for the next
            // page.
            appendEnabled = false;
        }
    }

    /**
     * The text runs of the current page, kept so they can still be adjusted (e.g. justified)
     * before they are drawn.
     */
    private static class PdfPage {
        /**
         * PdfText entries in insertion order; endLine, justifyLine and addText walk this list,
         * mostly backwards, to reach the runs of the current line.
         */
        LinkedList items = new LinkedList();

        /**
         * Draws every held run in insertion order; flushBorder calls this after a paragraph frame
         * and then replaces the page, so each run is drawn once and lies above the frame.
         */
        void draw() throws IOException {
            for (Iterator ie = items.iterator(); ie.hasNext();) {
                PdfText sI = (PdfText) ie.next();
                sI.draw();
            }
        }
    }

    /**
     * The document being processed.
     */
    private DocumentBody body = null;

    /**
     * The current page to write items to.
     */
    private PagePrinter pagePrinter;
    
    /**
     * Collects the finished pages: newPage and finish add the current PagePrinter to it, and
     * finish prints it.
     */
    private ReportPrinter printDocument;
    
    /**
     * The last Element object whose style information is current.
     */
    private ElementChar currentChar;

    /**
     * Set to false once text or an image has been drawn; set again on a new page.
     */
    private boolean appendEnabled = true;

    /**
     * The pending amount of 'push' right justification with a line, in twips. This is the total for all characters one the line.
     */
    private int pendingOffset = 0;

    /**
     * Shift that addText applies to later runs on the same line to make room for width changes
     * under the current alignment; endLine always clears it.
     */
    private int columnOffset = 0;
    
    /**
     * The current paragraph, if we know it while processing a paragraph (otherwise null).
     */
    private ElementPara currentPara = null;

    /**
     * The line whose runs are being placed: the paragraph itself for its first line, then each
     * ElementEoln. Held runs are tagged with it so justification can tell which runs belong to one
     * line.
     */
    private ElementLine currentLine = null;

    /**
     * Zero-based index of currentLine within currentPara; compared with getNumLines() - 1 to find
     * the paragraph's last line.
     */
    private int lineIndex = 0;

    /**
     * The current section definition in use. Set via constructor (initial) and via handleSection.
     */
    private ElementSection section;

    /**
     * The current tab in use or null if none.
     */
    private ElementTab currentTab = null;

    /**
     * position of next text item on current line
     */
    private int xPosition;

    /**
     * If set then the text leader is pending. Set when a tab with a leader is seen.
     */
    private boolean leaderPending;

    /**
     * The current ElementMark or null if we don't have one.
     */
    private ElementMark currentMark;
    /**
     * Set to -1 when a mark starts.
     */
    private int markIndex;
    /**
     * Set to -1 when a mark starts.
     */
    private int markPosition;

    /**
     * The list of titles in any TOC
     */
    private String[] tocTitles;

    private int pageCount;

    /**
     * Images with a z-level of zero or more; newPage and finish add them after the page's other
     * drawers.
     */
    private ArrayList pendingImages = new ArrayList();
    
    /**
     * List level of the paragraph being started; set only while handlePara draws the bullet, then
     * cleared.
     */
    private ListLevel currentList = null;

    /**
     * Runs waiting for flushBorder to draw them after a paragraph's background and border.
     */
    private PdfPage page = new PdfPage();

    /**
     * Paragraph with a background or border whose frame flushBorder still has to draw; null once
     * it is drawn.
     */
    private ElementPara borderedPara = null;

    /** width (in twips) added to the current line by alignment; used when justifying. */
    private int cellAdvance = 0;
    
    /**
     * The hyperlink open between handleLink and handleLinkEnd, null outside one.
     */
    private ElementLink currentLink = null;

    /**
     * Font handling mode from ProcessReportInfo; 0 uses only the standard fonts.
     */
    private int fontMode = 0;

    /**
     * The height (in twips) of the current page.
     */
    private int pageHeight = 792 * 20;

    /** the count of type 5 and 6 breaks since the last page break (passed to getLineWidth) */
    private int runIndex = 0;

    /** The implementation of ElementField, and the data it maintains */
    private ElementField.FieldData fieldData;

    /** If false, don't output anything (normally). */
    private boolean outputVisible = true;
    
    /** If true, a page break is pending when the next element is output (or end of document). */
    private boolean breakPending = false;

    /** True until the first worksheet starts; later ones start with a page break. */
    private boolean firstDocument = true;

    /**
     * Measures bullet text width for justifyLine's first-line correction.
     */
    private TextMetricsService textMeasurer = new TextMetricsService();

    /** if true, support Asian languages (set via the "asian.support" config setting). */
    private boolean asianSupport = true;

    /** dpi to use for all images (set via the "default.image.dpi" config setting). */
    private int imageDpi = 96;
    
    /**
     * Snapshot of twelve layout fields, taken when a table level is pushed and written back when
     * it is popped, so content laid out inside that level cannot leave its tab, offsets, paragraph
     * or line tracking behind for the outer content.
     */
    private class State {
        private ElementChar savedChar;
        private boolean savedAppend;
        private int savedPendingOffset;
        private int savedColumnOffset;
        private ElementPara savedPara;
        private ElementLine savedLine;
        private int savedLineIndex;
        private ElementTab savedTab;
        private ListLevel savedList;
        private ElementPara savedBorderedPara;
        private boolean savedBreakPending;
        private int savedRunIndex;

        /**
         * Captures the current values at construction, so it must be created before resetState
         * clears them.
         */
        State() {
            savedChar = currentChar;
            savedAppend = appendEnabled;
            savedPendingOffset = pendingOffset;
            savedColumnOffset = columnOffset;
            savedPara = currentPara;
            savedLine = currentLine;
            savedLineIndex = lineIndex;
            savedTab = currentTab;
            savedList = currentList;
            savedBorderedPara = borderedPara;
            savedBreakPending = breakPending;
            savedRunIndex = runIndex;
        }

        /**
         * Writes each captured value back in one step, undoing whatever the inner level changed.
         */
        void restore() {
            currentChar = savedChar;
            appendEnabled = savedAppend;
            pendingOffset = savedPendingOffset;
            columnOffset = savedColumnOffset;
            currentPara = savedPara;
            currentLine = savedLine;
            lineIndex = savedLineIndex;
            currentTab = savedTab;
            currentList = savedList;
            borderedPara = savedBorderedPara;
            breakPending = savedBreakPending;
            runIndex = savedRunIndex;
        }

    }

    /**
     * Last-in, first-out list of State snapshots, one for each pushTableStack not yet popped.
     */
    private LinkedList stateStack = new LinkedList();

    /**
     * Order matters: the State is captured before resetState, so popTableStack later restores the
     * outer values rather than the cleared ones.
     */
    protected void pushTableStack() {
        super.pushTableStack();
        stateStack.add(new State());
        resetState();
    }

    /**
     * Removes the newest snapshot; each pop must match an earlier push, since removeLast on an
     * empty LinkedList throws NoSuchElementException.
     */
    protected void popTableStack() {
        super.popTableStack();
        State state = (State) stateStack.removeLast();
        state.restore();
    }

    /**
     * Puts line, tab, list and offset state into a fresh-paragraph condition. currentChar becomes
     * a default character built from the document header, so style lookups have a value before the
     * first handleChar. body must already be set, because the header is read from it.
     */
    protected void resetState() {
        currentChar = new ElementChar(new ElementPara(body.getHeader()));
        appendEnabled = true;
        pendingOffset = 0;
        columnOffset = 0;
        currentPara = null;
        lineIndex = 0;
        currentLine = null;
        currentTab = null;
        currentList = null;
        borderedPara = null;
        xPosition = 0;
        leaderPending = false;
        breakPending = false;
        runIndex = 0;
    }
    /**
     * Called for each line drawn for strike-through and underline. Draws nothing here.
     * @param startX starting X position of the line.
     * @param startY starting Y position of the line.
     * @param endX ending X position of the line.
     * @param endY ending Y position of the line.
     * @param lineWidth line width.
     * @param color line color.
     */
    protected void onGraphicsRegion(int startX, int startY, int endX, int endY, int lineWidth, RgbColor color) {
    }

    /**
     * Draws the borders of the given rows of a table.
     * @param table the table.
     * @param rows the rows of the table (ElementRow) to draw the borders of.
     */
    protected void drawTableBorders(ElementTable table, LinkedList rows) {
        // An empty row list draws nothing; getFirst() below would throw NoSuchElementException
        // otherwise.
        if (rows.size() == 0)
            return;

        // outside border, clockwise from the top left corner.
        IterateBorder iC = new IterateBorder();
        // The outer frame is traced as one connected path: across the first row's top borders,
        // down the right edge row by row, back along the last row's bottom borders, and up the
        // left edge.
        ElementRow first = (ElementRow) rows.getFirst();
        int x = first.getRect(0).x;
        // The top line is moved down by half the thickest top border so the stroke centres on the
        // border. Example: row y 1000 with a 20-thick border gives y 1010.
        int y = first.getRect(0).y + first.getMaxTopBorderWidth() / 2;
        int topY = y;
        iC.start(x, y);
        for (int i = 0; i < first.getNumCells(); i++) {
            ElementCell cell = first.getCell(i);
            x += cell.getProps().getCellWidth();
            iC.addSegment(cell.getProps().getTopBorder(), x, y);
        }
        // Space after the row's last cell has no border: a null segment breaks the path, and
        // start() begins again past the gap.
        if (first.getProps().getTwipsAfter() != 0) {
            iC.addSegment(null, x, y);
            x += first.getProps().getTwipsAfter();
            iC.start(x, y);
        }
        // Only the last row's edge is pulled up by half its thickest bottom border; earlier rows
        // end at their full rectangle bottom, so the right edge runs on without breaks between
        // rows.
        int bottomHalf = 0;
        for (Iterator ie = rows.listIterator(); ie.hasNext();) {
            ElementRow row = (ElementRow) ie.next();
            ElementCell cell = row.getCell(row.getNumCells() - 1);
            if (!ie.hasNext())
                bottomHalf = row.getMaxBottomBorderWidth() / 2;
            y = row.getRect(0).y + row.getRect(0).height - bottomHalf;
            // A row with space after it has no cell on the outer right edge, so its stretch is a
            // gap.
            if (row.getProps().getTwipsAfter() == 0)
                iC.addSegment(cell.getProps().getRightBorder(), x, y);
            else
                iC.addSegment(null, x, y);
        }
        ElementRow last = (ElementRow) rows.getLast();
        // Steps back over the last row's trailing space before walking its cells leftwards.
        if (last.getProps().getTwipsAfter() != 0) {
            x -= last.getProps().getTwipsAfter();
            iC.start(x, y);
        }
        // Walks the last row right to left, subtracting each cell width, so x ends at the row's
        // left cell edge.
        for (int i = last.getNumCells() - 1; i >= 0; i--) {
            ElementCell cell = last.getCell(i);
            x -= cell.getProps().getCellWidth();
            iC.addSegment(cell.getProps().getBottomBorder(), x, y);
        }
        // Leading space before the first cell is a gap, and the path restarts at the row's outer
        // left edge.
        if (last.getProps().getTwipsBefore() != 0) {
            iC.addSegment(null, x, y);
            x -= last.getProps().getTwipsBefore();
            iC.start(x, y);
        }
        // Climbs from the last row to the first; each segment ends at that row's top, except the
        // first row, which ends at topY so the path closes where it started.
        for (ListIterator ie = rows.listIterator(rows.size()); ie.hasPrevious();) {
            ElementRow row = (ElementRow) ie.previous();
            int rowY;
            if (!ie.hasPrevious())
                rowY = topY;
            else
                rowY = row.getRect(0).y;
            ElementCell cell = row.getCell(0);
            if (row.getProps().getTwipsBefore() == 0)
                iC.addSegment(cell.getProps().getLeftBorder(), x, rowY);
            else
                iC.addSegment(null, x, rowY);
        }
        iC.end();

        // a zero width border, drawn as a gap.
        Border blank = new Border();
        blank.setWidth(0);
        blank.clear();

        // horizontal lines between the rows.
        Iterator ieRows = rows.listIterator();
        ElementRow row = (ElementRow) ieRows.next();
        while (ieRows.hasNext()) {
            ElementRow prevRow = row;
            row = (ElementRow) ieRows.next();
            IterateBorder bottomLine = new IterateBorder();
            int lineX = prevRow.getRect(0).x;
            int lineY = prevRow.getRect(0).y + prevRow.getRect(0).height - prevRow.getMaxBottomBorderWidth() / 2;
            bottomLine.start(lineX, lineY);
            for (int i = 0; i < prevRow.getNumCells(); i++) {
                ElementCell cell = prevRow.getCell(i);
                lineX += cell.getProps().getCellWidth();
                // A bottom border is drawn only when getNumVertMerged() is zero or less and the
                // cell either has no merge parent or is the last merged cell; otherwise the
                // stretch is blank so no line crosses a merged block.
                if (cell.getNumVertMerged() <= 0 && (cell.getVertMergeParent() == null || cell.isLastVertMerged()))
                    bottomLine.addSegment(cell.getProps().getBottomBorder(), lineX, lineY);
                else
                    bottomLine.addSegment(blank, lineX, lineY);
            }
            bottomLine.end();

            // The rows count as differing when their cell counts or cells-before values differ, or
            // when any pair of cells at the same index has different bottom borders.
            boolean differs = !(prevRow.getNumCells() == row.getNumCells()
                    && prevRow.getProps().getCellsBefore() == row.getProps().getCellsBefore());
            if (!differs) {
                for (int i = 0; i < prevRow.getNumCells(); i++) {
                    if (!prevRow.getCell(i).getProps().getBottomBorder().equals(row.getCell(i).getProps().getBottomBorder())) {
                        differs = true;
                        break;
                    }
                }
            }
            if (!differs)
                continue;

            IterateBorder topLine = new IterateBorder();
            int topX = row.getRect(0).x;
            int topLineY = row.getRect(0).y + row.getMaxTopBorderWidth() / 2;
            topLine.start(topX, topLineY);
            for (int i = 0; i < row.getNumCells(); i++) {
                ElementCell cell = row.getCell(i);
                topX += cell.getProps().getCellWidth();
                // Cells continuing a vertical merge from above get a blank top edge.
                if (cell.getVertMergeParent() != null)
                    topLine.addSegment(blank, topX, topLineY);
                else
                    topLine.addSegment(cell.getProps().getTopBorder(), topX, topLineY);
            }
            topLine.end();
        }

        // vertical lines between the columns.
        int[] cellWidths = table.getProps().getCellWidths();
        ElementRow firstRow = (ElementRow) rows.getFirst();
        int colX = firstRow.getRect(0).x - firstRow.getProps().getTwipsBefore();
        for (int col = 0; col < cellWidths.length - 1; col++) {
            colX += cellWidths[col];
            IterateBorder leftLine = null;
            for (Iterator ie = rows.listIterator(); ie.hasNext();) {
                ElementRow rowI = (ElementRow) ie.next();
                Border border;
                // The boundary just before a row's first cell takes that cell's left border.
                if (col == rowI.getProps().getCellsBefore() - 1) {
                    border = rowI.getCell(0).getProps().getLeftBorder();
                }
                else {
                    // Boundaries inside a row's cells-before area have no cell; any open line ends
                    // so it does not bridge this row.
                    if (col < rowI.getProps().getCellsBefore()) {
                        DebugTrap.check();
                        if (leftLine != null) {
                            leftLine.end();
                            leftLine = null;
                        }
                        continue;
                    }
                    // Counts off horizontally merged widths from the row's first cell until span
                    // reaches zero or below; cellIndex-- leaves the cell that ends there. Example:
                    // with cellsBefore 0 and single-width cells, col 1 gives span 2, 1, 0 and cell
                    // 1. If cell 0 spans two columns, col 0 gives span -1.
                    int span = col - rowI.getProps().getCellsBefore() + 1;
                    int cellIndex = 0;
                    for (; span > 0 && cellIndex < rowI.getNumCells(); span -= rowI.getCell(cellIndex).getNumHorzMerge(), cellIndex++)
                        ;
                    cellIndex--;
                    // A nonzero span means the boundary falls inside a merged cell, so no line is
                    // drawn in this row and any open line ends.
                    if (span != 0) {
                        if (leftLine != null) {
                            leftLine.end();
                            leftLine = null;
                        }
                        continue;
                    }
                    border = rowI.getCell(cellIndex).getProps().getRightBorder();
                }
                // A vertical line starts at the first row that contributes a segment and grows one
                // row at a time, each segment ending half the row's thickest bottom border above
                // its bottom.
                if (leftLine == null) {
                    leftLine = new IterateBorder();
                    leftLine.start(colX, rowI.getRect(0).y + rowI.getMaxTopBorderWidth() / 2);
                }
                leftLine.addSegment(border, colX,
                        rowI.getRect(0).y + rowI.getRect(0).height - rowI.getMaxBottomBorderWidth() / 2);
            }
            if (leftLine != null)
                leftLine.end();

            IterateBorder rightLine = null;
            for (Iterator ie = rows.listIterator(); ie.hasNext();) {
                ElementRow rowI = (ElementRow) ie.next();
                if (col < rowI.getProps().getCellsBefore()) {
                    if (rightLine != null) {
                        rightLine.end();
                        rightLine = null;
                    }
                    continue;
                }
                int span = col - rowI.getProps().getCellsBefore() + 1;
                int cellIndex = 0;
                for (; span > 0 && cellIndex < rowI.getNumCells(); span -= rowI.getCell(cellIndex).getNumHorzMerge(), cellIndex++)
                    ;
                cellIndex--;
                // Only boundaries between two cells of this row qualify; where the next cell's
                // left border equals this cell's right border, the first pass has already drawn
                // it, so the line breaks instead.
                if (span == 0 && cellIndex < rowI.getNumCells() - 1) {
                    ElementCell cell = rowI.getCell(cellIndex);
                    ElementCell next = rowI.getCell(cellIndex + 1);
                    if (cell.getProps().getRightBorder().equals(next.getProps().getLeftBorder())) {
                        if (rightLine != null) {
                            rightLine.end();
                            rightLine = null;
                        }
                        continue;
                    }
                    if (rightLine == null) {
                        rightLine = new IterateBorder();
                        rightLine.start(colX, rowI.getRect(0).y + rowI.getMaxTopBorderWidth() / 2);
                    }
                    rightLine.addSegment(next.getProps().getLeftBorder(), colX,
                            rowI.getRect(0).y + rowI.getRect(0).height - rowI.getMaxBottomBorderWidth() / 2);
                    continue;
                }
                if (rightLine != null) {
                    rightLine.end();
                    rightLine = null;
                }
            }
            if (rightLine != null)
                rightLine.end();
        }
    }

    /**
     * Draws the background and border of the bordered paragraph (if any), then draws the pending text.
     */
    protected void flushBorder() throws IOException {
        // Returns at once when no paragraph is waiting for its frame.
        if (borderedPara == null)
            return;
        // The frame spans from borderedPara's top to currentPara's bottom; when handlePara calls
        // this, both are the same paragraph.
        Rectangle lR = borderedPara.getRect(0);
        Rectangle lR2 = currentPara.getRect(0);
        // The background's fore colour decides whether a fill is added; the fill itself is painted
        // with the back colour.
        if (borderedPara.getProps().getBackground().getForeColor().isUseColor()) {
            RgbColor rc = borderedPara.getProps().getBackground().getBackColor();
            float unused = 0.0F;
            Color c = new Color(rc.getRed(), rc.getGreen(), rc.getBlue());
            // The fill sits inside the top and bottom border widths and extends sideways by each
            // side border's spacing. Example: rect x 1440 and width 7200, with spacing 80 on both
            // sides, gives left 1360 and right 8720.
            float top = lR.y + borderedPara.getProps().getTopBorder().getEffectiveWidth();
            float bottom = lR2.y + lR2.height - borderedPara.getProps().getBottomBorder().getEffectiveWidth();
            float left = lR.x - borderedPara.getProps().getLeftBorder().getSpacing();
            float right = lR.x + lR.width + borderedPara.getProps().getRightBorder().getSpacing();
            RectShape rS = new RectShape(left, top, right - left, bottom - top, c, null, 0.0F);
            try {
                this.pagePrinter.addDrawer(rS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        IterateBorder iC = new IterateBorder();
        // Border strokes are centred on their edges, so each corner is offset by half the
        // effective width, and the left and right edges also move out by their spacing.
        int startX = lR.x - borderedPara.getProps().getLeftBorder().getSpacing() - borderedPara.getProps().getLeftBorder().getEffectiveWidth() / 2;
        int startY = lR.y + borderedPara.getProps().getTopBorder().getEffectiveWidth() / 2;
        int endX = lR2.x + lR2.width + borderedPara.getProps().getRightBorder().getSpacing()
                + borderedPara.getProps().getRightBorder().getEffectiveWidth() / 2;
        int endY = lR2.y + lR2.height - borderedPara.getProps().getBottomBorder().getEffectiveWidth() / 2;
        // Traced clockwise from the top-left corner as four connected segments ending back at the
        // start.
        iC.start(startX, startY);
        iC.addSegment(borderedPara.getProps().getTopBorder(), endX, startY);
        iC.addSegment(borderedPara.getProps().getRightBorder(), endX, endY);
        iC.addSegment(borderedPara.getProps().getBottomBorder(), startX, endY);
        iC.addSegment(borderedPara.getProps().getLeftBorder(), startX, startY);
        iC.end();
        // Cleared before drawing so a later call cannot frame the paragraph twice; the held runs
        // are then drawn over the fill and replaced with an empty page.
        borderedPara = null;
        page.draw();
        page = new PdfPage();
    }

    /**
     * Joins connected horizontal and vertical border segments into lines.
     */
    protected class IterateBorder {
        // These fields are used to remember the last segment added (when we get the next).
        private final int unset = -1;
        /**
         * The previous segment's style values, compared in addSegment to detect a change of width,
         * pattern or colour.
         */
        private int lastWidth = unset;
        private int lastStyleValue = unset;
        private int lastCount = unset;
        private RgbColor lastColor = null;
        /**
         * True after start() or after a line is emitted; while true, a style difference does not
         * count as a change.
         */
        private boolean fresh;
        private int prevStartX = 0;
        private int prevStartY = 0;
        private int segStartX = 0;
        private int segStartY = 0;
        private final int typeNone = 0;
        private final int typeSingle = 1;
        private final int typeDouble = 2;
        /**
         * Direction of the current run: typeSingle when consecutive points share x (vertical),
         * typeDouble when they share y (horizontal).
         */
        private int runType = 0;
        private int runStartX = -1;
        private int runStartY = -1;
        /**
         * Width, dash size and colour given to the next addLine call; -1 marks a value as unset.
         */
        private float lastWidthF = -1.0F;
        private java.awt.Color lineColor = null;
        private boolean patterned = false;
        private float dashSize = -1.0F;
        private float pendingSize = -1.0F;
        private boolean firstCall = true;
        /**
         * Accumulates the whole path; end() hands it to the page printer as a single drawer.
         */
        private ConnectedLines lines = new ConnectedLines();


        /**
         * Moves the pen and resets every tracked position to the given point; must be called
         * before addSegment, since classify compares against segStartX and segStartY.
         */
        void start(int startX, int startY) {
            segStartX = startX;
            prevStartX = startX;
            runStartX = startX;
            segStartY = startY;
            prevStartY = startY;
            runStartY = startY;
            fresh = true;
            firstCall = true;
            lines.moveTo(startX, startY);
        }

        /**
         * find out if a potential segment connects to the current one.
         * @return typeNone, typeSingle or typeDouble depending on whether they do or not.
         */
        private int classify(float nX, float nY) {
            // Same x means a vertical step (typeSingle), same y a horizontal one (typeDouble),
            // neither a diagonal jump (typeNone). x is tested first, so a point equal to the start
            // counts as vertical.
            if (segStartX == nX)
                return typeSingle;
            if (segStartY == nY)
                return typeDouble;
            return typeNone;
        }

        /**
         * Add a border segment based on one border.
         * @param border the border to draw the line segment(s) with.
         * @param startX the start x coordinate.
         * @param startY the start y coordinate.
         */
        void addSegment(Border border, int startX, int startY) {
            // A missing, type-0 or zero-width border is a gap: the tracked positions jump to the
            // point, the pattern state is cleared, and no addLine is issued.
            if ((border == null) || (border.getType() == 0) || (border.getEffectiveWidth() == 0)) {
                segStartX = startX;
                prevStartX = startX;
                segStartY = startY;
                prevStartY = startY;
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
                return;
            }

            // Solid types keep count 32000 and styleValue 0. Types 9, 10 and 11 are patterned with
            // sizes from the effective width: width 15 gives count 15, 60, 60 and styleValue 15,
            // 15, 60.
            int count = 32000;
            int styleValue = 0;
            switch (border.getType()) {
                case 9:
                    count = styleValue = border.getEffectiveWidth();
                    patterned = true;
                    break;
                case 10:
                    count = border.getEffectiveWidth() * 4;
                    styleValue = border.getEffectiveWidth();
                    patterned = true;
                    break;
                case 11:
                    count = styleValue = border.getEffectiveWidth() * 4;
                    patterned = true;
                    break;
                default:
                    break;
            }

            // A change of width, pattern or colour from the previous segment ends the run: the
            // stored starts move to the current segment start and the pattern state is reset.
            if (!fresh && ((border.getEffectiveWidth() != lastWidth) || (styleValue != lastCount) || (count != lastStyleValue) || (lastColor == null) || !border.getColor().equals(lastColor))) {
                // line style changing - treat as a new call.
                prevStartX = segStartX;
                prevStartY = segStartY;
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
            }
            // Records this segment's width and pattern for the next comparison; dashSize ends as
            // styleValue.
            lastWidthF = border.getEffectiveWidth();
            lastStyleValue = count;
            dashSize = count;
            lastCount = styleValue;
            dashSize = styleValue;
            // The AWT colour is rebuilt only when the border colour changes; a null colour is
            // drawn black.
            if ((lastColor == null) || !lastColor.equals(border.getColor())) {
                lastColor = border.getColor();
                if (lastColor == null)
                    lineColor = new Color(0, 0, 0);
                else
                    lineColor = new Color(lastColor.getRed(), lastColor.getGreen(), lastColor.getBlue());
            }

            // The first segment after start() anchors the run at the start point and ends the
            // fresh state.
            if (firstCall) {
                runStartX = prevStartX;
                runStartY = prevStartY;
                fresh = false;
                firstCall = false;
            }
            // The branches below decide whether the point extends the current run or closes it: a
            // point continuing the same vertical or horizontal run only advances the run end,
            // while any other point after a run exists emits a line to it.
            int cType = classify(startX, startY);

            if (cType != typeNone && runStartX == -1) {
                // first entry for RUN.
                segStartX = startX;
                segStartY = startY;
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
                runType = cType;
                return;
            }
            else if (runStartX == startX && runType == typeSingle && cType == typeSingle) {
                // same vertical run - keep going.
                segStartX = startX;
                segStartY = startY;
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
                return;
            }
            else if (runStartY == startY && runType == typeDouble && cType == typeDouble) {
                // same horizontal run - keep going.
                segStartX = startX;
                segStartY = startY;
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
                return;
            }
            else if (runStartX != -1) {
                lines.addLine(startX, startY, lastWidthF, lineColor, patterned, dashSize, pendingSize);
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                patterned = false;
                fresh = true;
                return;
            }
            else if (cType == typeNone) {
				DebugTrap.check();
                runStartX = startX;
                runStartY = startY;
                segStartX = startX;
                segStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
                runType = typeNone;
                return;
            }
            else {
                // first segment. just remember it.
                segStartX = startX;
                segStartY = startY;
                runStartX = startX;
                runStartY = startY;
                pendingSize = -1.0F;
                dashSize = -1.0F;
                lastWidthF = -1.0F;
                patterned = false;
                runType = cType;
                return;
            }
        }

        /** make sure everything is output */
        void end() {
            // The accumulated path is added as one drawer; a failure is printed to standard error
            // and the lines are dropped while layout continues.
            try {
                pagePrinter.addDrawer(lines);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A name counts as Asian when FontUtil reports it available or when it is in asianFonts, so
     * any font FontUtil can supply takes the Identity-H path in createStyledFont.
     */
    private boolean isAsianFont(String baseFontName) {
    	// first check the fonts known to FontUtil
    	if(FontUtil.isFontAvailable(baseFontName)){
    		return true;
    	}
    	for (int i = 0; i < asianFonts.length; i++) {
    		if (asianFonts[i].equals(baseFontName)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Builds the StyledFont for a run. With fontMode 0 it uses the built-in face from
     * resolveFontName and the encoding from encodingFor. Other modes first try FontUtil by display
     * name, with Identity-H for Asian names and then the normal encoding, and fall back to the
     * built-in face when loading fails.
     */
    private StyledFont createStyledFont(String fontName, ElementChar ec, boolean dontSubstituteAsian) throws IOException {

        // The requested name goes through ItextFormatEngine.mapFontName before any header lookup,
        // and both resolveFontName and encodingFor use the mapped name.
        String embedFontName = ItextFormatEngine.mapFontName(fontName);
        String encoding = "";
        BaseFontHolder baseFont;
        String face = resolveFontName(embedFontName, ec);
        String enc = encodingFor(embedFontName);

        // Only charset value 1 selects the second set of bold, italic and size properties; every
        // other value uses set 0.
        int charSet = (ec.getCharset().getValue() == 1) ? 1 : 0;
        int shell = 0;
        if (ec.getBold(charSet).getValue())
            shell |= 0;
        if (ec.getItalic(charSet).getValue())
            shell |= 0;
        // The displayed font size is halved into the size given to the base font.
        float size = ((float) ec.getDisplayedFontSize(charSet)) / 2.0F;
        if (fontMode == 0) {
            // standard fonts.
            try {
                baseFont = BaseFontHolder.createBaseFont(face, enc, false);
            } catch (RuntimeException ex) {
                System.err.println(LocaleUtil.formatMessageWithArg("error.itextException", ex.toString()));
                throw ex;
            }
            return new StyledFont(baseFont, size, shell);
        } else {
            // embedded fonts.
            String nrmName = FontInfo.normalizeName(body.getHeader().getFontInfo(embedFontName).getDisplayName());
            try {
                StyledFont stylF = null;
                try {
                    if (isAsianFont(nrmName)) {
                    	// it doesn't matter what the Asian font Encoding is, we will replace it below, so just use a common one.
                        stylF = FontUtil.loadFont(nrmName, "Identity-H", fontMode == 1, size, shell);
                    }
                } catch (Exception ex) {
                }
                DebugTrap.checkIf((stylF != null) && (stylF.getBaseFont() == null));
                // With dontSubstituteAsian set, a loaded font is accepted only when it has a base
                // font; without it, any non-null result is returned.
                if ((stylF != null) && ((stylF.getBaseFont() != null) || !dontSubstituteAsian)) {
                    return stylF;
                }
                stylF = FontUtil.loadFont(nrmName, enc, fontMode == 1, size, shell);
                DebugTrap.checkIf(stylF == null);
                if ((stylF != null) && ((stylF.getBaseFont() != null) || !dontSubstituteAsian)) {
                    return stylF;
                }
            } catch (Exception ex) {
                // ok.
            }
            baseFont = BaseFontHolder.createBaseFont(face, enc, false);
            return new StyledFont(baseFont, size, shell);
        }
    }

    /**
     * Each visible run goes straight to pagePrinter as a TextRunDrawer, with the page height, the
     * current paragraph, whether a table is open, and the current cell fill. A failure is printed
     * and the run is dropped.
     */
    void addTextRun(String fontName, ElementLine el, ElementChar ec, int x, int y, String text, int width, float spacing, boolean isBullet, float bulletOrient) {
    	RgbColor fillColor = null;
        // fill is the colour handleCell recorded for the current cell, null when the cell has no
        // background.
        if (inTable()) 
	        fillColor = ((TableLevel) currentLevel()).fill;

    	try {
    		this.pagePrinter.addDrawer(new TextRunDrawer(fontName, el, ec, x, y, text, width, spacing, isBullet, bulletOrient, pageHeight, currentPara, inTable(), fillColor));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }
    
    private boolean inTable() {
    	return this.hasTable();
    }
    
    /**
     * The TableLevel installed by handleTable for the innermost open table.
     */
    private Object currentLevel() {
    	return this.getCurrentValue();
    }
    
    private String replaceTrailingSpaces(ElementChar ec, String text) {
        // Only right-to-left runs are changed. Example: "ab  " becomes "ab" followed by two U+00A0
        // characters, keeping the same length.
        if (!ec.getLtr().getValue() && (text.length() > 0) && (text.charAt(text.length() - 1) == ' ')) {
            // iText insists on trimming 20h spaces, so replace a trailing run of 20h with A0h.
            StringBuffer sB = new StringBuffer(text);
            for (int idx = sB.length() - 1; (idx >= 0) && (sB.charAt(idx) == ' '); idx--)
                sB.setCharAt(idx, (char) 0xa0);
            return sB.toString();
        }
        else
            return text;
    }

    /**
     * Per-table state stored as OutputBuilder's current value: rows collects the rows placed on
     * this page for drawTableBorders, and fill holds the current cell's background colour.
     */
    private static class TableLevel {
        LinkedList rows = new LinkedList();
        RgbColor fill = null;
    }

    /**
     * Create a PrinterOutputBuilder to print the specified content document.
     * @param document the document to print.
     * @param output the output stream (not used).
     * @param pri the information about the process, including the printer to print on.
     */
    public PrinterOutputBuilder(DocumentBody document, OutputStream output, ProcessReportInfo pri)
            throws IOException, FormatException {
        // default.image.dpi replaces 96 for both axes when set; a non-numeric value throws
        // NumberFormatException out of the constructor.
        String str = LocaleUtil.getProperty("default.image.dpi");
        if ((str != null) && (str.length() > 0)) {
            imageDpi = Integer.parseInt(str);
        }

        // Only the text "false", in any case, turns Asian support off.
        String strA = LocaleUtil.getPropertyOrDefault("asian.support", "true");
        if ((strA != null) && strA.toLowerCase().equals("false")) { // default is true
            asianSupport = false;
        }

        // body must be assigned before resetState, which builds the default character from body's
        // header.
        body = document;
        section = document.getHeader().getSection();
        currentMark = null;
        resetState();
        // Collects the text elements inside the first TOC field in the body; later TOC fields are
        // ignored because of the break.
        ArrayList arr = new ArrayList();
        for (Iterator ie = document.getBody().iterator(); ie.hasNext();) {
            Element eI = (Element) ie.next();
            if (!(eI instanceof ElementFieldTOC))
                continue;
            ElementFieldTOC eT = (ElementFieldTOC) eI;
            for (Iterator it = eT.getElementBody().iterator(); it.hasNext();) {
                Element eI2 = (Element) it.next();
                if (eI2 instanceof ElementText)
                    arr.add(((ElementText) eI2).getText());
            }
            break;
        }
        tocTitles = (String[]) arr.toArray(new String[0]);
        pageCount = 0;
        // The printer is chosen by name and index from pri; paper size and margins come from the
        // first section in twips and are divided by 20 into points.
        printDocument = new ReportPrinter(pri.getName2(), pri.getIndex());
        pagePrinter = new PagePrinter(printDocument, new Rectangle(0, 0, (int) (document.getHeader().getSection().getPaperWidth().getValue() / 20f), (int) (document.getHeader().getSection().getPaperHeight().getValue() / 20f)), document.getHeader().getSection().getMarginLeft().getValue() / 20f, document.getHeader().getSection().getMarginRight().getValue() / 20f,
        		document.getHeader().getSection().getMarginTop().getValue() / 20f, document.getHeader().getSection().getMarginBottom().getValue() / 20f);
        // The printer's page height in points is multiplied by 20 back into twips for later use.
        this.pageHeight = (int)(this.pagePrinter.getPageHeight() * 20.0);
        this.skipElements = pri.isDebugMode();
        // fontMode 0 selects built-in fonts in createStyledFont and resolveFontName; 1 is passed
        // to FontUtil.loadFont as true.
        this.fontMode = pri.getCount();
        // Field data must exist before drawHeadersAndFooters, which reads its instance and time.
        this.fieldData = new ElementField.FieldData(body.getHeader());
        // The first page's borders, headers and footers are drawn here; later pages get them from
        // newPage.
        drawPageBorders();
        drawHeadersAndFooters();
    }

    protected boolean isNestedTableAllowed() {
        return true;
    }

    /**
     * Names checked by isAsianFont in addition to the fonts FontUtil reports.
     */
    private String[] asianFonts = {
        "HeiseiMin-W3", "HeiseiKakuGo-W5", "KozMinPro-Regular",
        "STSong-Light", "STSongStd-Light",
        "MHei-Medium", "MSung-Light", "MSungStd-Light",
        "HYGoThic-Medium", "HYSMyeongJo-Medium", "HYSMyeongJoStd-Medium"
    };


    /**
     * Alias groups: in embedded-font mode resolveFontName maps any alias, compared without case,
     * to the first name of its group.
     */
    static String[] courierFonts = {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT"};
    static String[] helveticaFonts = {"Helvetica", "Arial", "ArialMT"};
    static String[] timesFonts = {"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"};
    static String[] symbolFonts = {"Symbol"};
    static String[] dingbatFonts = {"ZapfDingbats"};

    static String[][] fontFamilies = {
        courierFonts, helveticaFonts, timesFonts, symbolFonts, dingbatFonts
    };

    /**
     * Each row lists the regular, bold, oblique or italic, and bold-italic face names;
     * resolveFontName picks index 0 to 3 from the character's bold and italic flags.
     */
    static String[] courierStyles = {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
    static String[] helveticaStyles = {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
    static String[] timesStyles = {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};
    static String[][] fontStyles = {
        courierStyles, helveticaStyles, timesStyles
    };

    /**
     * Called when an individual section occurs. This handles changes between sections (orientation, paper size and margins).
     * @param section the section object describing this section.
     */
    public void handleSection(ElementSection section) throws IOException, FormatException {
        // The previous section is kept in si for comparison; this.section is updated before the
        // optional immediate break, so newPage draws the new section's borders, headers and
        // footers, and only changed settings are pushed to the new page.
        ElementSection si = this.section;
        this.section = section;
        this.fieldData.enterSection(section, -1);
        if (section.isPageBreakOutput())
            pageBreak(true);
        // A landscape change sets orientation 0 for landscape and 1 for portrait.
        if (si.getLandscape().getValue() != section.getLandscape().getValue()) {
            if (section.getLandscape().getValue())
            	this.pagePrinter.setOrientation(0);
            else
            	this.pagePrinter.setOrientation(1);
        }
        if ((si.getPaperWidth().getValue() != section.getPaperWidth().getValue()) || (si.getPaperHeight().getValue() != section.getPaperHeight().getValue())) {
        	// A paper size change is applied in points, twips divided by 20.
        	this.pagePrinter.setPaperSize(new Rectangle((int)(section.getPaperWidth().getValue()/20f), (int)(section.getPaperHeight().getValue()/20f)));
        }
        if ((si.getMarginTop().getValue() != section.getMarginTop().getValue()) || (si.getMarginLeft().getValue() != section.getMarginLeft().getValue())
                || (si.getMarginRight().getValue() != section.getMarginRight().getValue()) || (si.getMarginBottom().getValue() != section.getMarginBottom().getValue())) {
        	this.pagePrinter.setMargins(section.getMarginLeft().getValue() / 20f, section.getMarginRight().getValue() / 20f, 
        			section.getMarginTop().getValue() / 20f, section.getMarginBottom().getValue() / 20f);
        }
    }

    /**
     * Called when any header tag is seen. Nothing is output until the header ends.
     * @param header the ElementHeader object describing this beginning header.
     */
    public void handleHeader(ElementHeader header) throws IOException {
        // Until the matching header end, acceptElement drops every element except those with type
        // code 22.
        outputVisible = false;
    }

    /**
     * Called when any header end tag is seen.
     * @param headerEnd the ElementHeaderEnd object describing this end header.
     */
    public void handleHeaderEnd(ElementHeaderEnd headerEnd) throws IOException {
        outputVisible = true;
    }

    /**
     * Called as each element is output.
     * If this method returns false, OutputBuilder drops the element. This call gives this OutputBuilder the chance
     * to start a new page.
     * @param element the Element object describing this report element.
     */
    public boolean acceptElement(Element element) throws IOException, FormatException {
        // The pending flag is cleared before newPage, so the break is taken exactly once and the
        // element lands on the new page.
        if (this.breakPending) {
            // need to do before anything else: image handling needs it.
            this.breakPending = false;
            newPage(true);
        }
        // While a header is open, only elements with type code 22 pass.
        return outputVisible || (element.getTypeCode() == 22);
    }

    /**
     * Picks the header and footer variants for the current page from the field data's instance and
     * time, then lays each out with a PageSplitter that calls back into this builder.
     * pushTableStack and popTableStack around it keep the body's line, tab and table state apart
     * from the header layout.
     */
    private void drawHeadersAndFooters() throws IOException, FormatException {
        int hdi = section.getIndex(this.fieldData.getInstance(), true, this.fieldData.getTime2());
        int ftI = section.getIndex(this.fieldData.getInstance(), false, this.fieldData.getTime2());

        pushTableStack();
        HeaderInfo hi = section.getHeader(hdi);
        if (hi.hasElements()) {
            // Each part starts from a default character built from the body, so its styles do not
            // depend on the last body run.
            currentChar = new ElementChar(new ElementPara(body));
            new PageSplitter(hi.getBody(), this, section).splitElements();
            // Any bordered paragraph and held runs are flushed before the next part starts.
            flushBorder();
        }
        hi = section.getHeader(ftI);
        if (hi.hasElements()) {
            currentChar = new ElementChar(new ElementPara(body));
            new PageSplitter(hi.getBody(), this, section).splitElements();
            flushBorder();
        }
        popTableStack();
    }

    /**
     * Called as each table is output.
     * @param table the ElementTable object describing this report element.
     */
    public void handleTable(ElementTable table) throws IOException {
        // Empty tables get no TableLevel; handleTableEnd skips them with the same test, keeping
        // the two in step.
        if (table.getNumRows() == 0)
            return;                  // ignore empty tables
        setCurrentValue(new TableLevel());
    }

    /**
     * Called as each row is output.
     * @param row the ElementRow being processed.
     */
    public void handleRow(ElementRow row) throws IOException {
        // Rows are collected for border drawing at table end or page end; fill is reset so a
        // background from the previous row does not carry over.
        if (row.getNumCells() == 0)
            return;          // ignore empty rows.
        // handleTable must have installed a TableLevel first.
        AssertException.assertTrue(getCurrentValue() != null);
        ((TableLevel) getCurrentValue()).rows.add(row);
        ((TableLevel) getCurrentValue()).fill = null;
    }

    /**
     * Called as each row is finished.
     * @param rowEnd the ElementRowEnd object describing the end of the row.
     */
    public void handleRowEnd(ElementRowEnd rowEnd) throws IOException {
        if (rowEnd.getRow().getNumCells() == 0)
            return;          // ignore empty rows.
        // Ends the row's last line, justifying it where needed, as a paragraph end would.
        endLine(true, true, false);
    }

    /**
     * Called as each table is finished.
     * @param table the ElementTable object describing this report element.
     */
    public void handleTableEnd(ElementTableEnd table) throws IOException {
        if (table.getTable().getNumRows() == 0)
            return;          // ignore empty tables
        AssertException.assertTrue(getCurrentValue() != null);

        // Draws borders for the rows gathered since the table started or since the last page
        // break, then installs a fresh TableLevel.
        drawTableBorders(table.getTable(), ((TableLevel) getCurrentValue()).rows);
        setCurrentValue(new TableLevel());
    }

    /**
     * Called as each cell is output.
     * @param cell the ElementCell object describing this report element.
     */
    public void handleCell(ElementCell cell) throws IOException {
        // Cells continuing a vertical merge get no fill of their own; the first merged cell fills
        // the whole block.
        if (cell.getVertMergeParent() != null)
            return;          // ignore merged sub-cells.
        RgbColor lfc = cell.getProps().getBackground().getForeColor();
        ((TableLevel) getCurrentValue()).fill = null;
        if (!lfc.isUseColor())
            return;          // no background to fill.

        ElementRow er = getCurrentRow();
        Rectangle lR = er.getRect(0);
        // The fill starts at the row's x plus the cell's column offset from cellToCol, and half
        // the top border below the row top.
        int startX = lR.x + er.cellToCol(cell);
        int width;
        if (!cell.isFirstVertMerged()) {
            // width holds the fill height: the row height less half the top and bottom borders.
            // Example: row height 400 with borders 20 and 10 gives 400 - 10 - 5 = 385.
            width = lR.height - cell.getProps().getTopBorder().getEffectiveWidth() / 2 - cell.getProps().getBottomBorder().getEffectiveWidth() / 2;
        }
        else {
            // if we process the first-vertically-merged-entry, we get called on every row
            // (as the output breaks allow it), but we need to fill the whole block, so
            // handle it in the first (and ignore the remaining rows).
            width = -cell.getProps().getTopBorder().getEffectiveWidth() / 2 - cell.getProps().getBottomBorder().getEffectiveWidth() / 2;
            ElementTable et = getTable();
            int indexRow = getRowIndex();
            // Sums the heights of the merged rows from the current row on, stopping after the
            // first row whose isBreakAfter() is true.
            for (int i = 0; i < cell.getNumVertMerged(); i++) {
                ElementRow erI = et.getRow(indexRow+i);
                width += erI.getRect(0).height;
                if (erI.isBreakAfter())
                    break;
            }
        }
        RgbColor rc = cell.getProps().getBackground().getBackColor();
        Color c = new Color(rc.getRed(), rc.getGreen(), rc.getBlue());
        RectShape rS = new RectShape(startX, lR.y + cell.getProps().getTopBorder().getEffectiveWidth() / 2, cell.getProps().getCellWidth(), width, c, null, -1.0F);
        try {
        	this.pagePrinter.addDrawer(rS);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        ((TableLevel) getCurrentValue()).fill = rc;
    }

    /**
     * Called as each character is output.
     * This only tracks the style information.
     * @param ascii the character
     */
    public void handleChar(ElementChar ascii) throws IOException {
        // don't do output, just update style info.
        currentChar = ascii;
    }

    /**
     * Called as each end of line is output.
     */
    public void handleEoln(ElementEoln eoln) throws IOException {
        // The line is justified unless the eoln's break value is 1, which endLine treats as a last
        // line.
        endLine(true, true, eoln.getBreak() == 1);
        // currentLine becomes the eoln itself, so later runs group under it and justifyLine's
        // first-line test (currentPara == currentLine) is false.
        currentLine = eoln;
        lineIndex++;
        cellAdvance = 0;
        updateIndent();
    }

    /**
     * Resets the pen to the left indent: page left margin plus paragraph indent outside tables,
     * the current cell's x plus the indent inside one. currentPara must be set.
     */
    private void updateIndent() {
        if (!inTable())
            xPosition = section.getMarginLeft().getValue() + currentPara.getProps().getLeftIndent().getValue();
        else {
            ElementRow er = getCurrentRow();
            xPosition = er.getCellRect(getCellIndex()).x + currentPara.getProps().getLeftIndent().getValue();
        }
        // Any tab leader still pending is cancelled at a new line.
        leaderPending = false;
    }

    /**
     * Closes out the current line: marks its last drawer as having a trailing space, shifts held
     * runs for a centre or right tab, justifies when asked, then clears the tab and offsets.
     * updateTabs false skips justification, and lineLast true makes it a last line.
     */
    private void endLine(boolean updateTabs, boolean resetColumnOffset, boolean lineLast) throws IOException {
        // resetColumnOffset gates only the trailing-space marking; the offsets below are always
        // cleared.
        if (resetColumnOffset && (this.pagePrinter.getDrawerCount() > 0)) {
        	// make sure no trailing space is drawn with a underline 
        	TextRunDrawer trD = this.pagePrinter.getLastDrawer();
        	// Only a drawer that belongs to the line being closed is marked.
        	if (trD != null && trD.getLine() == currentLine)
        		trD.setTrailingSpace(true);
        }

        // if tab alignment is right or center, then need to adjust output - otherwise, done.
        if (!(pendingOffset == 0) && (currentTab != null) && ((currentTab.getAlignment() == 'c') || (currentTab.getAlignment() == 'r'))) {
            // A centre tab shifts held runs left by half the pending offset, a right tab by all of
            // it. Example: pendingOffset 600 moves runs 300 for 'c' and 600 for 'r'.
            int xOff = (currentTab.getAlignment() == 'c') ? (pendingOffset / 2) : (pendingOffset);
            for (Iterator ie = page.items.iterator(); ie.hasNext();) {
                PdfText sI = (PdfText) ie.next();
                sI.x -= xOff;
            }
        }
        if (updateTabs && (currentPara != null)) {
            char align;
            // A left-aligned paragraph takes the alignment of an active tab.
            if ((currentPara.getProps().getAlignment().getValue() == 'l') && (currentTab != null))
                align = currentTab.getAlignment();
            else
                align = currentPara.getProps().getAlignment().getValue();
            if ((align == 'j') && !lineLast)
                justifyLine();
        }
        pendingOffset = 0;
        columnOffset = 0;
        currentTab = null;
    }

    /**
     * Spreads the slack of the current line over its spaces by setting each held run's spacing and
     * shifting runs along. Spaces are counted backwards over runs tagged with currentLine,
     * ignoring trailing spaces, and the slack is divided by that count.
     */
    private void justifyLine() throws IOException {
        // not last line - no point if last
        if (lineIndex >= currentPara.getNumLines() - 1)
            return;
        if (page.items.size() == 0)
            return;
        // Nonzero spacing on the newest run means this line was already justified.
        if (((PdfText) page.items.get(page.items.size() - 1)).spacing != 0)
            return;              // already justified.
        // find number of spaces
        int numSpaces = 0;
        boolean lastOne = true;
        // lastX and lastX2 track the left and right edges spanned by the line's runs, used for the
        // slack when a tab is active.
        int lastX = Integer.MAX_VALUE;
        int lastX2 = Integer.MIN_VALUE;
        int prevItem = page.items.size() - 1;
        for (ListIterator ie = page.items.listIterator(page.items.size()); ie.hasPrevious();) {
            PdfText sI = (PdfText) ie.previous();
            if (sI.line != currentLine)
                break;           // not part of this line.
            // keep going to get total width.
            lastX = Math.min(lastX, sI.x);
            lastX2 = Math.max(lastX2, sI.x + sI.width);
            int i = sI.text.length() - 1;
            if (lastOne) {
                // Trailing spaces are skipped from the newest run that has text before index 1;
                // lastOne stays set while the trimmed run has nothing there, so the next earlier
                // run is trimmed too.
                for (; (i > 0) && Character.isSpaceChar(sI.text.charAt(i)); i--)
                    ;
                if (i > 0)
                    lastOne = false;
            }
            for (; i >= 0; i--) {
                if (Character.isSpaceChar(sI.text.charAt(i)))
                    numSpaces++;
            }
            // Index of the earliest run of this line, where the left-to-right pass starts and the
            // right-to-left pass stops.
            prevItem = ie.previousIndex() + 1;
        }
        if (numSpaces == 0)
            return;

        // Full width available to this line from the paragraph, given the break run count and,
        // inside a table, the table, row and mark.
        int totWid = currentPara.getLineWidth(section, runIndex, inTable() ? getTable() : null, inTable() ? getCurrentRow() : null,
                inTable() ? getCurrentMark() : null, (currentPara == currentLine));
        // With a tab, the slack is measured after the tab position relative to the first or left
        // indent. Otherwise it is the line width less the text width, with one trailing space and
        // cellAdvance given back. Example: 9000 - (8200 - 100 - 0) = 900, and over 6 spaces spc is
        // 150.
        if ((currentTab != null) && (lastX != Integer.MAX_VALUE)) {
            // if we have a tab, that is where text is meant to wrap (rather than the right edge).
            int x2 = currentPara.getProps().getFirstIndent().getValue();
            if (currentPara != currentLine)
                x2 = currentPara.getProps().getLeftIndent().getValue();
            totWid = totWid - (currentTab.getPosition() - x2) - (lastX2 - lastX - currentLine.getSpaceWidth()) - cellAdvance;
        }
        else {
            totWid = totWid - (currentLine.getTextWidth() - currentLine.getSpaceWidth() - cellAdvance);
        }

        // if first line, reduce as appropriate - move bullet back onto main left.
        if (currentPara == currentLine) {
            // On a list paragraph's first line, the first indent less the bullet's occupied width
            // is added back to the slack.
            if (currentPara.getListIndex().getValue() != -1) {
                // an actual bullet to reduce.
                ListLevel li = body.getHeader().getListLevel(currentPara.getListIndex().getValue(), currentPara.getListLevel().getValue());
                FontInfo fontInfo = body.getHeader().getFontInfo(li.getChr().getFont(3).getValue());
                int bWidth;
                // Right-aligned bullets count as zero width. Otherwise the bullet is measured at
                // 12 points, halved for centre alignment and scaled by 20; if it ends before the
                // list tab, the width reaches up to the tab, else getLineStart decides.
                if (li.getAlign() == 'r') {
                    bWidth = 0;
                }
                else {
                    float rWid = textMeasurer.measureWidth(FontInfo.normalizeName(fontInfo.getDisplayName()), 12.0F, fontInfo.getFamily(), li.getBulletText(true));
                    if (li.getAlign() == 'c')
                        rWid = rWid / 2F;
                    int bulletX = (int) (rWid * 20.0);
                    int indentDiff;
                    if (currentPara.getLtr().getValue()) {
                        indentDiff = currentPara.getProps().getLeftIndent().getValue() - li.getLeftIndent().getValue();
                    }
                    else {
                        indentDiff = currentPara.getProps().getRightIndent().getValue() - li.getLeftIndent().getValue();
                    }
                    if (li.getFirstIndent().getValue() + indentDiff + bulletX < li.getTab().getValue() + indentDiff) {
                        bWidth = li.getTab().getValue() + indentDiff;
                    }
                    else {
                        bWidth = currentPara.getLineStart(bulletX);
                    }
                }
                totWid += currentPara.getProps().getFirstIndent().getValue() - bWidth;
            }
        }

        // Spacing per space, kept as a float so rounding happens per run: 900 over 6 spaces gives
        // 150.
        float spc = (float) totWid / (float) numSpaces;
        if (!currentPara.getLtr().getValue()) {
            // right-to-left
            boolean lastOneRL = true;
            // Right-to-left: walks from the newest run back, starting one space width to the left,
            // shifting each run by the accumulated offset and adding spc for each of its spaces.
            // It stops after reaching the run at prevItem.
            float rOffset = -currentLine.getSpaceWidth();
            for (ListIterator ie = page.items.listIterator(page.items.size()); ie.hasPrevious();) {
                PdfText sI = (PdfText) ie.previous();
                if (sI.skipJustify)
                    continue;         // skip this one.
                sI.x += ((int)(rOffset + .5f));
                sI.spacing = spc;
                int i = sI.text.length() - 1;
                if (lastOneRL) {
                    for (; (i >= 0) && Character.isSpaceChar(sI.text.charAt(i)); i--)
                        ;
                    lastOneRL = false;
                }
                for (; i >= 0; i--) {
                    if (Character.isSpaceChar(sI.text.charAt(i)))
                        rOffset += spc;
                }
                if (ie.previousIndex() < prevItem)
                    break;         // just outputted the previous item, so done.
            }
        }
        else {
            // left-to-right (easy)
            float offset = 0;
            // Left-to-right: offset gathers spc for each space in earlier runs, so each run moves
            // right by the spacing gained before it, rounded by adding 0.5. Example: spc 150 with
            // two spaces in the first run moves the second run by 300.
            for (ListIterator ie = page.items.listIterator(prevItem); ie.hasNext();) {
                PdfText sI = (PdfText) ie.next();
                if (sI.skipJustify)
                    continue;         // skip this one.
                sI.x += ((int)(offset + .5f));
                sI.spacing = spc;
                for (int i = 0; i < sI.text.length(); i++) {
                    if (Character.isSpaceChar(sI.text.charAt(i)))
                        offset += spc;
                }
            }
        }
    }

    /**
     * Called as each paragraph is output.
     * @param para the ElementPara object describing this report element.
     * @param nextChar the first letter of the paragraph if available, or blank if not available
     */
    public void handlePara(ElementPara para, ElementChar nextChar) throws IOException {
        // Closes the previous paragraph's last line before switching currentLine and currentPara
        // to the new paragraph; justifyLine returns early because that line is the last.
        endLine(true, true, false);
        currentLine = para;
        currentPara = para;
        lineIndex = 0;
        cellAdvance = 0;
        // A paragraph needs a frame when either background colour is in use or any of its four
        // borders has a nonzero type.
        boolean borderFlush = para.getProps().getBackground().getForeColor().isUseColor() || para.getProps().getBackground().getFillColor().isUseColor()
                || (para.getProps().getBottomBorder().getType() != 0) || (para.getProps().getLeftBorder().getType() != 0)
                || (para.getProps().getRightBorder().getType() != 0) || (para.getProps().getTopBorder().getType() != 0);
        if (borderFlush) {
            // Drawn at once from this paragraph's own rectangle, before its runs are added, so
            // later text paints above the fill.
            borderedPara = para;
            flushBorder();
        }
        updateIndent();

        // List paragraphs draw their bullet here as a separate run at getBulletX on the baseline,
        // the rect top plus the ascent. It uses the level's character style resolved against the
        // first character, with the paragraph's direction.
        if (para.getListIndex().getValue() != -1) {
            currentList = body.getHeader().getListLevel(para.getListIndex().getValue(), para.getListLevel().getValue());
            ElementChar ecI2 = currentList.resolveChar(nextChar);
            ecI2.getLtr().setValue(currentPara.getLtr().getValue());
            StyledFont stylF = null;
            stylF = createStyledFont(ecI2.getFont(3).getValue(), ecI2, true);

            // Bullet width is the font width of the bullet text at half the displayed size, scaled
            // by 20.
            int bulletWidth = (int) ((20F * stylF.getBaseFont().getWidth(currentPara.getBullet(), ((float) ecI2.getDisplayedFontSize(0)) / 2.0F)));
            int bulletPos = para.getRect(0).y + para.getAscent();
            float bOrient = 0;
            // Inside a table with a text direction set, the bullet is rotated by (360 - direction)
            // mod 360; direction 90 gives 270.
            if (inTable() && getCurrentMark().getProps().getTextDirection().isSet()) {
                bOrient = (360-getCurrentMark().getProps().getTextDirection().getValue()) % 360;
            	DebugTrap.checkIf(Math.abs(bOrient - (float)0) > .1);
            }
            addTextRun(ecI2.getFont(3).getValue(), currentPara, ecI2, currentPara.getBulletX(), bulletPos, currentPara.getBullet(), bulletWidth, 0, true, bOrient);
            currentList = null;
        }
    }

    /**
     * Maps a document font to a built-in face name: by family (3 Courier, 6 Times-Roman, any other
     * Helvetica), charset 2 to Symbol or ZapfDingbats, aliases in embedded mode, then the bold or
     * italic variant. Last, code pages 932, 936, 949 and 950 override everything with fixed Asian
     * faces when Asian support is on.
     */
    protected String resolveFontName(String fontName, ElementChar ec) {
        FontInfo fontI = body.getHeader().getFontInfo(fontName);
        String nrmName = FontInfo.normalizeName(fontI.getDisplayName());
        String text = "";
        switch (fontI.getFamily()) {
            case 3:
                text = "Courier";
                break;
            case 6:
                text = "Times-Roman";
                break;
            case 4:
                text = "Helvetica";
                break;
            default:
                text = "Helvetica";
                break;
        }
        if (fontI.getCharset() == 2) {
            if (nrmName.compareToIgnoreCase("symbol") == 0)
                text = "Symbol";
            else
                text = "ZapfDingbats";
        }
        // The break leaves only the inner loop, so a name found in a family maps to that family's
        // first entry.
        if (fontMode != 0) {
            // convert names to substitutable names if using embedded fonts.
            for (int i = 0; i < fontFamilies.length; i++) {
                for (int j = 0; j < fontFamilies[i].length; j++) {
                    if (fontFamilies[i][j].compareToIgnoreCase(nrmName) == 0) {
                        text = fontFamilies[i][0];
                        break;
                    }
                }
            }
        }
        // change to bold/italic as needed.
        for (int i = 0; i < 3; i++) {
            if (fontStyles[i][0].compareToIgnoreCase(text) == 0) {
                if (ec.getBold(0).getValue() && ec.getItalic(0).getValue())
                    text = fontStyles[i][3];
                else if (ec.getBold(0).getValue())
                    text = fontStyles[i][1];
                else if (ec.getItalic(0).getValue())
                    text = fontStyles[i][2];
                break;
            }
        }
        if (asianSupport) {
            switch (fontI.getCodepage()) {
                case 932:
                    text = "HeiseiKakuGo-W5";
                    break;
                case 936:
                    text = "STSong-Light";
                    break;
                case 949:
                    text = "HYGoThic-Medium";
                    break;
                case 950:
                    text = "MHei-Medium";
                    break;
                default:
                    // ok.
            }
        }
        return text;
    }

    /**
     * Code pages 0 and 2 use Cp1252. The four Asian code pages use their UCS2 CMaps only with
     * Asian support on, else Cp1252. Any other code page n becomes "Cp" + n, so 1251 gives Cp1251.
     */
    String encodingFor(String fontName) {
        FontInfo fontI = body.getHeader().getFontInfo(fontName);
        int codePage = fontI.getCodepage();
        switch (codePage) {
            case 0:
            case 2:
                return "Cp1252";
            case 932:
                return (asianSupport) ? "UniJIS-UCS2-H" : "Cp1252";
            case 936:
                return (asianSupport) ? "UniGB-UCS2-H" : "Cp1252";
            case 949:
                return (asianSupport) ? "UniKS-UCS2-H" : "Cp1252";
            case 950:
                return (asianSupport) ? "UniCNS-UCS2-H" : "Cp1252";
            default:
                return "Cp" + Integer.toString(codePage);
        }
    }

    /**
     * Text is returned unchanged for any nonzero code page.
     */
    String encodeText(String text, String fontName) throws UnsupportedEncodingException {
        FontInfo fontI = body.getHeader().getFontInfo(fontName);
        int codePage = fontI.getCodepage();
        if (codePage != 0)
            return text;
        // unknown codepage: treat the characters as bytes in codepage 1252.
        DebugTrap.check();
        // Each char's low byte is kept and the bytes are decoded as code page 1252, so a char
        // above 0xFF loses its high byte.
        byte[] b = new byte[text.length()];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) text.charAt(i);
        text = CodePageUtil.decode(b, 0, b.length, 1252);
        return text;
    }

    /**
     * Called as each field (e.g. expression) is output.
     * @param field the ElementField object describing this report element.
     */
    public void handleField(ElementField field) throws IOException {
        // The field computes its result from the shared field data, which newPage advances, and
        // the current character style.
        field.setResult(fieldData, currentChar);
    }

    /**
     * Called as each text section is output. These are sections with the same style.
     * @param text the ElementText object describing this report text element.
     */
    public void handleText(ElementText text) throws IOException {
        // The run's width is the element's own measured width.
        addText(text, text.getText(), text.getWidth());
    }

    /**
     * Places one text run. It resolves alignment, with a tab's alignment overriding a left-aligned
     * paragraph, and positions the run from the element's x plus pendingOffset and columnOffset. A
     * pending tab leader is drawn first, then the run is added and xPosition moves to its end;
     * hidden characters produce nothing.
     */
    private void addText(ElementPosition pos, String txt, int absWid) throws IOException {
        if (currentChar.getHidden().getValue())
            return;

        String text = (currentChar.getAllCaps().getValue() || currentChar.getSmallCaps().getValue()) ? txt.toUpperCase() : txt;
        text = replaceTrailingSpaces(currentChar, text);

        char align;
        if ((currentPara.getProps().getAlignment().getValue() == 'l') && (currentTab != null)) {
            align = currentTab.getAlignment();
        }
        else
            align = currentPara.getProps().getAlignment().getValue();

        FontInfo fontI = body.getHeader().getFontInfo(currentChar.getFont(currentChar.getCharset().getValue()).getValue());
        StyledFont stylF = null;
        // The font is needed only to measure the leader character below.
        stylF = createStyledFont(currentChar.getFont(currentChar.getCharset().getValue()).getValue(), currentChar, true);
        BaseFontHolder bf;
        bf = stylF.getBaseFont();

        int width = absWid;

        int adjWidth = width - absWid;

        // When the run's width differs from its measured width under centre or trailing-edge
        // alignment, earlier runs on this line move left by the difference, half of it for centre.
        if ((adjWidth != 0) && ((align == 'c') || ((currentPara.getLtr().getValue() && (align == 'r')) || (!currentPara.getLtr().getValue() && (align == 'l'))))) {
            int xOff = (align == 'c') ? (adjWidth / 2) : (adjWidth);
            for (ListIterator ie = page.items.listIterator(page.items.size()); ie.hasPrevious();) {
                PdfText sI = (PdfText) ie.previous();
                if (sI.line != currentLine)
                    break;           // not part of this line.
                sI.x -= xOff;
            }
        }

        int baseX = adjWidth;
        int xPos = pos.getXPos() + pendingOffset + columnOffset;
        // Right alignment moves this run left by the difference and centre by half; the column
        // offset carries the change to later runs, and justified lines also add it to cellAdvance
        // except on the last line.
        switch (align) {
            default:
                break;
            case 'r':
                xPos -= baseX;
                if (!currentPara.getLtr().getValue())
                    columnOffset -= adjWidth;
                break;
            case 'l':
        		if (currentPara.getLtr().getValue())
        			columnOffset += adjWidth;
            	break;
            case 'j':
                columnOffset += adjWidth;
                if (lineIndex < currentPara.getNumLines() - 1)
                    cellAdvance += adjWidth;
                break;
            case 'c':
                xPos -= baseX / 2;
                columnOffset += adjWidth / 2;
                break;
        }

        float oP = 0;
        // Inside a table with a text direction set, runs are rotated by (360 - direction) mod 360.
        if (inTable() && getCurrentMark().getProps().getTextDirection().isSet()) {
            oP = (360-getCurrentMark().getProps().getTextDirection().getValue()) % 360;
        }
        

        // Fills the gap from xPosition, the end of the previous text, to this run with copies of
        // the tab's leader character. The count is gap / leader width - 1, and the row starts half
        // a leader width in. Example: gap 2000 and leader width 100 give 19 leaders starting 50
        // past xPosition.
        if (leaderPending && (currentTab != null)) {
            leaderPending = false;

            StringBuffer sb = new StringBuffer();
            sb.append(currentTab.getLeader());
            int baseX2;
            baseX2 = (int) (20F * bf.getWidth(sb.toString(), ((float) currentChar.getDisplayedFontSize(0)) / 2.0F));
            baseX = (xPos - xPosition) / baseX2 - 1;
            if (baseX > 0) {
                while (baseX-- > 1) {
                    sb.append(currentTab.getLeader());
                }
                addTextRun(currentChar.getFont(currentChar.getCharset().getValue()).getValue(), currentLine, currentChar, xPosition + baseX2 / 2, pos.getYPos(), encodeText(sb.toString(), currentChar.getFont(currentChar.getCharset().getValue()).getValue()), baseX2 * baseX, 0f, false, oP);
            }

        }

        addTextRun(currentChar.getFont(currentChar.getCharset().getValue()).getValue(), currentLine, currentChar, xPos, pos.getYPos(), encodeText(txt, currentChar.getFont(3).getValue()), width, 0f, false, oP);

        // The next leader measures its gap from here.
        xPosition = xPos + width;
    }

    /**
     * Called as each hyperlink begin is output
     * @param link the ElementLink object describing this hyperlink start (or placeholder).
     */
    public void handleLink(ElementLink link) throws IOException {
        currentLink = link;
    }

    /**
     * Called as each hyperlink end is output
     * @param linkEnd the ElementLinkEnd object describing this hyperlink end.
     */
    public void handleLinkEnd(ElementLinkEnd linkEnd) throws IOException {
        currentLink = null;
    }
    
    private void finishMark(ElementMark mark) {
    }

    /**
     * Called as each mark (contiguous place in a document where all numbering continues) is output.
     * @param mark the ElementMark object describing this mark of a new document.
     */
    public void handleMark(ElementMark mark) throws IOException {
        // A previous mark is finished only when markIndex has moved off -1; position and index are
        // then reset for the new mark.
        if ((currentMark != null) && (markIndex != -1))
            finishMark(mark);
        currentMark = mark;
        markPosition = -1;
        markIndex = -1;
    }

    /**
     * Called as each mark end is output (if it is not just the start of the next mark)..
     * @param markEnd the ElementMarkEnd object describing the end of a mark.
     */
    public void handleMarkEnd(ElementMarkEnd markEnd) throws IOException {
        // A mark whose index never moved off -1 is left open.
        if (markIndex == -1)
            return;
        finishMark(markEnd.getMark());
        currentMark = null;
    }

    /**
     * Called as each image is output.
     * @param image the ElementPict object describing the image.
     */
    public void handlePict(ElementPict image) throws IOException {
        // Converts the stored picture to a bitmap at imageDpi on both axes, allowing the formats
        // in bitmapTypesA. A format-6 result whose first data value is not the expected one is
        // converted again from bitmapTypesB, which lacks 6.
        FullImage fi = ImageHandler.bitmapToBitmap(body.getHeader().getPicture(image.getImageIndex()).getBytes(), image.getBitmapType(), bitmapTypesA, imageDpi, imageDpi, image.getDisplayWidth(), image.getDisplayHeight());
        if ((fi.getFormat() == 6) && (fi.getData()[0] != 0xFFFFFFD7)) {
            // convert again without allowing format 6.
            fi = ImageHandler.bitmapToBitmap(body.getHeader().getPicture(image.getImageIndex()).getBytes(), image.getBitmapType(), bitmapTypesB, imageDpi, imageDpi, image.getDisplayWidth(), image.getDisplayHeight());
        }
        ImageHolder iiHlp = ImageHolder.fromBitmap(fi.getData(), fi.getFormat());
        // Size and offset are the element's display size and position.
        iiHlp.setSize(image.getDisplayWidth(), image.getDisplayHeight());
        iiHlp.setOffset(image.getXPos(), image.getYPos());
        // Images with z-level 0 or above go to pendingImages and are added after the page's other
        // drawers in newPage or finish; negative levels are added at once, below later text.
        if (image.getZlevel() >= 0) {
        	// defer till page end.
        	pendingImages.add(iiHlp);
            return;
        }
        ImageDrawer iD = new ImageDrawer(iiHlp);
    	try {
			pagePrinter.addDrawer(iD);
		} catch (Exception e) {
			StringWriter sW = new StringWriter();
			e.printStackTrace(new PrintWriter(sW));
			// A drawer failure becomes an IOException carrying the stack trace as text.
			throw new IOException("Error adding final images for printing.\n" + sW.toString());
		}
        appendEnabled = false;
    }

    private static final int[] bitmapTypesA = {1, 4, 5, 2, 3, 6};
    private static final int[] bitmapTypesB = {1, 4, 5, 2, 3};

    /**
     * Called as each break is output.
     * @param eb the ElementBreak object describing the break.
     */
    public void handleBreak(ElementBreak eb) throws IOException, FormatException {
        // Values 1 to 4 schedule a page break, taken by acceptElement before the next element; 5
        // and 6 count runs for getLineWidth; other values are ignored.
        switch (eb.getBreak()) {
            case 1:
            case 2:
            case 3:
            case 4:
                pageBreak(false);
                break;
            case 5:
            case 6:
                runIndex++;
                break;
            default:
                break;
        }
    }

    private void pageBreak(boolean now) throws IOException, FormatException {
        // The current line is ended first, so its runs are justified and aligned on the old page.
        endLine(true, true, false);
        // now starts the new page at once, as section changes need; otherwise the page starts when
        // the next element is accepted.
        if (now)
            newPage(true);
        else
            breakPending = true;
        // Break run counting restarts with each page break.
        runIndex = 0;
    }

    /**
     * Called as each worksheet starts. Every worksheet but the first starts on a new page.
     * @param worksheet the worksheet.
     */
    public void handleWorksheet(Worksheet worksheet) throws IOException, FormatException {
        // The flag is cleared after the first worksheet, so each later worksheet schedules a
        // break.
        if (!firstDocument)
            pageBreak(false);
        firstDocument = false;
    }

    /**
     * Called as each tab is output.
     * @param tab the ElementTab object describing the tab.
     */
    public void handleTab(ElementTab tab) throws IOException {
        // Closes the text before the tab without justifying it or marking a trailing space, then
        // makes the tab current so addText and endLine use its alignment.
        endLine(false, false, false);
        currentTab = tab;
        // A leader other than a space is drawn by the next text run, from xPosition to that run.
        if (tab.getLeader() != ' ')
            leaderPending = true;
    }

    /**
     * Called as each textbox (free-floating text) is output, typically at the end of the document.
     * @param textbox the ElementTextbox object describing the text.
     */
    public void handleTextbox(ElementTextbox textbox) throws IOException {
        // The box corners are converted to points, with y measured up from the page bottom:
        // pageHeight 15840 and yPos 1440 give y 720.
        float x = (float)textbox.getXPos() / 20f;
        float x2 = (float)(textbox.getXPos() + textbox.getDisplayWidth()) / 20f;
        float y = (float)(pageHeight - textbox.getYPos()) / 20f;
        float y2 = (float)(pageHeight - (textbox.getYPos() + textbox.getDisplayHeight())) / 20f;
    }

    /**
     * Called to end the document. Adds the last page and prints the document.
     */
    public void finish() throws IOException, FormatException {
        // Closes the last line, then adds deferred images, draws any pending paragraph frame and
        // held runs, adds the last page and prints.
        endLine(true, true, false);
        for (Iterator<ImageHolder> iii = pendingImages.iterator(); iii.hasNext();) {
            ImageHolder iiHlp = (ImageHolder) iii.next();
            ImageDrawer iD = new ImageDrawer(iiHlp);
        	try {
    			pagePrinter.addDrawer(iD);
    		} catch (Exception e) {
    			StringWriter sW = new StringWriter();
    			e.printStackTrace(new PrintWriter(sW));
    			throw new IOException("Error adding final images for printing.\n" + sW.toString());
    		}
        }
        flushBorder();
        flushImages();
        printDocument.addPage(pagePrinter);
    	try {
			printDocument.print();
		} catch (PrintException e) {
			StringWriter sW = new StringWriter();
			e.printStackTrace(new PrintWriter(sW));
			// A print failure becomes an IOException with the message and the stack trace text.
			throw new IOException("Error printing document.\n" + e.getMessage() + "\n" + sW.toString());
		}
    }

	private void flushImages() throws IOException {
	}

    private void drawPageBorders() {
        // Returns when none of the four page borders is legit.
        if (!section.getPageBrdrLeft().isLegit() && !section.getPageBrdrTop().isLegit()
                && !section.getPageBrdrRight().isLegit() && !section.getPageBrdrBottom().isLegit()) {
            return;          // no page border, so do nothing.
        }

        IterateBorder iC = new IterateBorder();
        // The frame is inset from the paper edges by each border's spacing, in twips: paper width
        // 12240 with right spacing 480 gives endX 11760.
        int startX = section.getPageBrdrLeft().getSpacing();
        int startY = section.getPageBrdrTop().getSpacing();
        int endX = section.getPaperWidth().getValue() - section.getPageBrdrRight().getSpacing();
        int endY = section.getPaperHeight().getValue() - section.getPageBrdrBottom().getSpacing();
        // Traced clockwise from the top-left corner as one closed path.
        iC.start(startX, startY);
        iC.addSegment(section.getPageBrdrTop(), endX, startY);
        iC.addSegment(section.getPageBrdrRight(), endX, endY);
        iC.addSegment(section.getPageBrdrBottom(), startX, endY);
        iC.addSegment(section.getPageBrdrLeft(), startX, startY);
        iC.end();
    }

	private void newPage(boolean resetElements) throws IOException, FormatException {
        // Deferred images go on the old page before anything else is finished, and the list is
        // emptied.
        for (Iterator<ImageHolder> iii = pendingImages.iterator(); iii.hasNext();) {
            ImageHolder iiHlp = (ImageHolder) iii.next();
            ImageDrawer iD = new ImageDrawer(iiHlp);
        	try {
    			pagePrinter.addDrawer(iD);
    		} catch (Exception e) {
    			StringWriter sW = new StringWriter();
    			e.printStackTrace(new PrintWriter(sW));
    			throw new IOException("Error adding final images for printing.\n" + sW.toString());
    		}
        }
        pendingImages.clear();
        flushBorder();
        // Table levels from index 1 up get borders for the rows collected on this page; their row
        // lists are then emptied, so the next page starts its own stretch of each table.
        for (int i = 1; i < getTableDepth(); i++) {
            if (getValueAt(i) == null)
                continue;
            TableLevel tlI = (TableLevel) getValueAt(i);
            if ((tlI.rows != null) && (tlI.rows.size() > 0))
                drawTableBorders(getTableAt(i), tlI.rows);
            tlI.rows = new LinkedList();
        }
        flushImages();
        // The finished page is closed and handed to printDocument before the next page is created.
        pagePrinter.end();
        printDocument.addPage(pagePrinter);
        // The new page is built from printDocument alone, and its height is read back into
        // pageHeight in twips.
        pagePrinter = new PagePrinter(printDocument);
        this.fieldData.advance();
        this.pageHeight = (int)(this.pagePrinter.getPageHeight() * 20.0);
        // resetElements draws the page borders, header and footer on the new page.
        if (resetElements) {
            drawPageBorders();
            drawHeadersAndFooters();
        }
        // Marks the new page as having no output drawn yet.
        appendEnabled = true;
    }
}
