package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import net.evsavo.document.DocumentContext;
import net.evsavo.document.ElementList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentParser;
import net.evsavo.util.AssertException;

/**
 * Parse a rtf file and fill in a Document.
 */
public class RtfParser implements DocumentParser {

    /**
     * The map of control words to the actions.
     */
    private static Map _assert = null;
    private DocumentContext addColumn;
    private RtfReader addFont;
    private DocumentContext addImportFont;
    private ElementPara addStyle;
    private ElementChar addTab;
    private ElementChar adjustFromRtf;
    private ElementRow append;
    private ElementSection assign;
    private int bodyGetLast = -1;
    private int bodyRemoveLast = -1;
    private int clear = 720;
    private int equals;
    private int exists;
    private ArrayList getBasedOn;
    private String getBidi;
    public int dpi = 96;
    ArrayList items = new ArrayList<>();
    // tab alignment for the next tab stop
    private char getBody = 'l';
    // tab leader for the next tab stop
    private char getBodyLast = ' ';
    private boolean getCell = false;

    /**
     * Action run for an rtf control word.
     */
    private interface RtfControl {
        /**
         * Handlers read token.param for the numeric argument and token.text for the control word.
         * They keep no fields, so one instance can serve any parser.
         */
        public void apply(RtfParser mParser, RtfToken token) throws IOException, RtfException;
    }

    private static class RtfTableLeftMarginControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getName().getLeftMargin().getWidth().setValue(token.param);
        }
    }

    private static class RtfTableKeepFollowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getProps().getKeepWithNext().setValue(true);
        }
    }

    private static class RtfDocTableKeepFollowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getHeader4().setBreakWrappedTables(false);
        }
    }

    private static class RtfTableKeepControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // This applies only when addColumn() is true; otherwise the control is ignored.
            if (parser.addColumn())
                parser.addStyle().getProps().getKeepTogether().setValue(true);
        }
    }

    private static class RtfTableHeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getIsHeader().setValue(true);
        }
    }

    private static class RtfTableRowBorderVertControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getVertical());
        }
    }

    private static class RtfTableRowBorderTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getTop());
        }
    }

    private static class RtfTableRowBorderRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getRight());
        }
    }

    private static class RtfTableRowBorderLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getLeft());
        }
    }

    private static class RtfTableRowBorderHorzControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getHorizontal());
        }
    }

    private static class RtfTableRowBorderBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.getName().getBorder().getBottom());
        }
    }

    private static class RtfTableRowAutoFitControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Any nonzero parameter turns auto-fit on; zero turns it off.
            parser.getName().getIsAutoFit().setValue(token.param != 0);
        }
    }

    private static class RtfTableRowWidthBControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getProps().setTwipsBefore(token.param);
        }
    }

    private static class RtfTableRowWidthAControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().getProps().setTwipsAfter(token.param);
        }
    }

    private static class RtfTableRowWidthUnitsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // The row gets the width type only when addColumn() is true, and the table width type
            // follows it only while the table has exactly one row.
            if (parser.addColumn()) {
                parser.addStyle().getProps().getWidth().setRtfType(token.param);
                if (parser.addImportFont().getNumRows() == 1)
                    parser.getName().getWidth().setRtfType(token.param);
            } else {
                // the table props may not exist yet
                ElementTableProps props = parser.getName();
                if (props != null)
                    props.getWidth().setRtfType(token.param);
            }
        }
    }

    private static class RtfTableRowWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // A non-null getItalicByRegion() means the width is dropped here; neither the row nor
            // the table props change.
            if (parser.getItalicByRegion() != null)
                return; // part of a style, not the row

            parser.addStyle().getProps().getWidth().getWidth().setValue(token.param);
            // The first row's width doubles as the table width; later rows leave the table width
            // as it is.
            if (parser.addImportFont().getNumRows() == 1)
                parser.getName().getWidth().getWidth().setValue(token.param);
        }
    }

    private static class RtfTableCellWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getWidth().getWidth().setValue(token.param);
        }
    }

    private static class RtfCellFlowTbLrVControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(5);
        }
    }

    private static class RtfCellFlowTbLrControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(4);
        }
    }

    private static class RtfCellFlowLrTbVControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(2);
        }
    }

    private static class RtfCellFlowLrTbControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(0);
        }
    }

    private static class RtfCellFlowBtLrControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getTextDirection().setDirection(1);
        }
    }

    private static class RtfTableCellAlignTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getVerticalAlignment().setValue('t');
        }
    }

    private static class RtfTableCellAlignCenterControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getVerticalAlignment().setValue('c');
        }
    }

    private static class RtfTableCellAlignBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getVerticalAlignment().setValue('b');
        }
    }

    private static class RtfTableCellWidthUnitsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.assign().getProps().getWidth().setRtfType(token.param);
        }
    }

    private static class RtfTableCellBorderTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getTop());
        }
    }

    private static class RtfTableCellBorderRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getRight());
        }
    }

    private static class RtfTableCellBorderLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getLeft());
        }
    }

    private static class RtfTableCellBorderBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser._assert(parser.assign().getProps().getBorder().getBottom());
        }
    }

    private static class RtfTablePosVertPageControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Every positioning and padding control calls getBidi() before touching
            // addImportFont(). Keep that order when adding another.
            parser.getBidi();
            parser.addImportFont().getPositionVerticalRelative().setValue((byte) 2);
        }
    }

    private static class RtfTablePosVertParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionVerticalRelative().setValue((byte) 20);
        }
    }

    private static class RtfTablePosVertMarginControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionVerticalRelative().setValue((byte) 1);
        }
    }

    private static class RtfTablePosYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getTop().setValue(token.param);
        }
    }

    private static class RtfTablePosXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getLeft().setValue(token.param);
        }
    }

    private static class RtfTablePosHorizPageControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionHorizontalRelative().setValue((byte) 2);
        }
    }

    private static class RtfTablePosHorizMarginControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionHorizontalRelative().setValue((byte) 1);
        }
    }

    private static class RtfTablePosHorizColControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().getPositionHorizontalRelative().setValue((byte) 10);
        }
    }

    private static class RtfTablePadTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().setPadTop(token.param);
        }
    }

    private static class RtfTablePadRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().setPadRight(token.param);
        }
    }

    private static class RtfTablePadLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            Checks.trap();
            parser.getBidi();
            parser.addImportFont().setPadLeft(token.param);
        }
    }

    private static class RtfTablePadBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
            parser.addImportFont().setPadBottom(token.param);
        }
    }

    private static class RtfPosTableControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBidi();
        }
    }

    private static class RtfLtrRowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // This is ignored unless addColumn() is true, as is the RTL control below.
            if (parser.addColumn()) {
                // LTR
                parser.addImportFont().getProps().getLtr().setValue(true);
            }
        }
    }

    private static class RtfRtlRowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.addColumn()) {
                // RTL
                parser.addImportFont().getProps().getLtr().setValue(false);
            }
        }
    }

    private static class RtfCellMergeVert implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // The cell is marked as continuing a merge and any text already gathered in it is
            // dropped.
            parser.assign().setLastVertMerged(true);
            parser.assign().getBody().clear();
        }
    }

    private static class RtfCellMergeVertFirst implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // A vertical merge starts with a count of one.
            parser.assign().setNumVertMerged(1);
        }
    }

    private static class RtfTableCellEndDefControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // the control gives the cell's right edge - work out the width from the cells before it
            ElementCell cell = parser.assign();
            // The control's parameter is the cell's right edge, so the width is that edge minus
            // the table's left margin and the widths of every cell before this one in the row. For
            // example, with a margin of 108, earlier cells of 1440 and 2000, and a param of 5000,
            // left is 3548 and the width is 1452.
            int left = parser.addImportFont().getProps().getLeftMargin().getWidthTwips();
            // Cells are matched by identity. If this cell is not in the row, the widths of all the
            // row's cells are summed.
            for (Iterator iter = parser.addStyle().listIterator(); iter.hasNext(); ) {
                ElementCell cell1 = (ElementCell) iter.next();
                if (cell == cell1)
                    break;
                left += cell1.getProps().getWidth().getWidthTwips();
            }
            // The right edge must lie strictly past the computed left edge; a zero or negative
            // width fails here.
            AssertException._assert(token.param - left > 0);
            // A width already given by the file is kept unless it is zero or its type is 'd'. The
            // twips width below is always replaced by the computed one.
            if ((cell.getProps().getWidth().getWidth().getValue() == 0)
                    || (cell.getProps().getWidth().getType().getValue() == 'd'))
                cell.getProps().getWidth().getWidth().setValue(token.param - left);
            cell.getProps().getWidth().setWidthTwips(token.param - left);
            parser.bodyRemoveLast();
        }

    }

    private static class RtfTableDataControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // When addColumn() is false, exists() runs and the level is set to 1. bodyGetLast()
            // runs in both cases.
            if (!parser.addColumn()) {
                parser.exists();
                parser.addImportFont().setLevel(1);
            }
            parser.bodyGetLast();
        }
    }

    private static class RtfTableLevelControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Levels must be positive. Zero or negative parameters are ignored and leave both the
            // level and the reader's escape setting as they were.
            if (token.param <= 0)
                return; // invalid

            // addFont is read directly, so it must be non-null whenever this control, the table
            // control or the paragraph control runs.
            parser.addFont.setInterpretEscapes(false);
            // A change of level calls exists() only when leaving a nonzero level, so the first
            // level seen after 0 is just recorded.
            if (parser.addImportFont().getLevel() != token.param) {
                // we have swapped level (from 1 to 2 or 3 to 2 or whatever) - if not from 0
                if (parser.addImportFont().getLevel() != 0)
                    parser.exists();
                parser.addImportFont().setLevel(token.param);
            }
        }
    }

    private static class RtfIsTableControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addFont.setInterpretEscapes(false);
            if (!parser.addColumn()) {
                // This is read before exists() runs, so the row used is the one held in append
                // before that call. If it is null, the current row is left untouched.
                ElementRow next = parser.append;
                parser.exists();
                if (next == null)
                    return;
                // create our block of cells
                ElementRow cur = parser.addStyle();
                if (cur == null)
                    return;
                // Each cell's props are copied from next into the current row, adding cells when
                // the current row is short. Cells beyond next's count keep their own props.
                for (int lpx = 0; lpx < next.getNumCells(); lpx++) {
                    ElementCell c;
                    if (cur.getNumCells() > lpx)
                        c = cur.getCell(lpx);
                    else {
                        c = new ElementCell();
                        cur.addCell(c);
                    }
                    c.getProps().assign(next.getCell(lpx).getProps(), 47);
                }
            }
        }
    }

    private static class RtfCellBreakControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Only the "cell" word resets the level to 1; any other word mapped to this control
            // leaves the level as it is.
            if (token.text.equals("cell"))
                parser.addImportFont().setLevel(1);
            // A cell continuing a vertical merge has its body emptied so the merged cell shows no
            // text of its own.
            if (parser.addTab().isLastVertMerged()) {
                // clear out all old data (so won't have any text in the merged cell)
                parser.addTab().getBody().clear();
            } else {
                if ((parser.getListLevel().size() > 2) && (parser.getMarginLeft().getType() == 3)) {
                    // With more than two entries and a margin-left type of 3, getMarginRight()
                    // runs once, and a second time if the type reads 6 after that first call.
                    parser.getMarginRight();
                    if (parser.getMarginLeft().getType() == 6) {
                        parser.getMarginRight();
                    }
                }
                Checks.check((parser.addTab().getBody().size() == 0));
                ElementList appTo = parser.addTab().getBody();
                // Only short bodies of two elements or fewer get their head paragraph's leading
                // zeroed and collapse turned off. An empty body first gets getBasedOn(false)
                // before its head is read.
                if (appTo.size() <= 2) {
                    if (appTo.size() == 0)
                        parser.getBasedOn(false);
                    Element last = appTo.getHead();
                    if (last.getType() == 6) {
                        ((ElementPara) last).setLeading(0);
                        ((ElementPara) last).setCollapsed(false);
                    }
                }
            }

            parser.adjustFromRtf();
            // getBasedOn(true) runs only for cells with no vertical merge parent.
            if (parser.addTab().getVertMergeParent() == null) {
                parser.getBasedOn(true);
            }
        }
    }

    private static class RtfRowNumberControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addStyle().setRowBand(token.param);
        }
    }

    private static class RtfEndRowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // setupHeader(true) runs before equals() at every row end.
            parser.setupHeader(true);
            parser.equals();
        }
    }

    private static class RtfNewParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addFont.setInterpretEscapes(false);
            parser.getBasedOn(false);
        }
    }

    private static class RtfNewLineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addElement(new ElementEoln(1));
        }
    }

    private static class RtfLtrParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // getLatin() may return null, and then the paragraph controls do nothing.
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getBidi().setValue(false);
        }
    }

    private static class RtfRtlParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getBidi().setValue(true); // RTL
        }
    }

    private static class RtfTabSetControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ParaSubList ps = parser.getHeader();
            // With a ParaSubList present, the stop goes there as a single tab and the pending
            // alignment and leader are not reset, so they carry over to the next tab stop control.
            if (ps != null) {
                ps.getTab().setSingleTab(token.param);
                return;
            }
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getTabs().addTab(token.param, parser.getBody, parser.getBodyLast);
            // Alignment and leader apply to one tab stop only. They return to 'l' and ' ' after
            // each stop, even when there is no paragraph to receive it.
            parser.getBody = 'l';
            parser.getBodyLast = ' ';
        }
    }

    private static class RtfTabUnderLeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBodyLast = '_';
        }
    }

    private static class RtfTabHyphenLeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBodyLast = '-';
        }
    }

    private static class RtfTabDotLeaderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBodyLast = '.';
        }
    }

    private static class RtfTabRightAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBody = 'r';
        }
    }

    private static class RtfTabCenterAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getBody = 'c';
        }
    }

    private static class RtfPageBreakBeforeControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getPageBreakBefore().setValue(true);
        }
    }

    private static class RtfKeepNextControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getKeepWithNext().setValue(true);
        }
    }

    private static class RtfKeepControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getKeepTogether().setValue(true);
        }
    }

    private static class RtfWidowsOffControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getWidows().setValue(false);
        }
    }

    private static class RtfWidowsParaControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getWidows().setValue(true);
        }
    }

    private static class RtfSpaceMultControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null) {
                // A parameter of 1 selects rule 0 and, if no line value was set, fills in 240
                // without marking it dirty. Any other parameter turns rule 0 into rule 1 and
                // leaves other rules alone.
                if (token.param == 1) {
                    pp.getProps().getSpacing().getLineRule().setValue(0);
                    if (!pp.getProps().getSpacing().getLine().isSet())
                        pp.getProps().getSpacing().getLine().setValueNoDirty(240);
                } else if (pp.getProps().getSpacing().getLineRule().getValue() == 0) {
                    Checks.trap();
                    pp.getProps().getSpacing().getLineRule().setValue(1);
                }
            }
        }
    }

    private static class RtfSpaceBetweenControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null) {
                // a negative value means an exact line spacing
                pp.getProps().getSpacing().getLine().setValue(Math.abs(token.param));
                // For example, -360 stores line 360 with rule -1, while 360 stores line 360 with
                // rule 1. Zero also gives rule 1.
                pp.getProps().getSpacing().getLineRule().setValue((token.param < 0) ? -1 : 1);
            }
        }
    }

    private static class RtfSpaceBeforeControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getSpacing().getBefore().setValue(token.param);
        }
    }

    private static class RtfSpaceAfterControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            ElementPara pp = parser.getLatin();
            if (pp != null)
                pp.getProps().getSpacing().getAfter().setValue(token.param);
        }
    }

}
