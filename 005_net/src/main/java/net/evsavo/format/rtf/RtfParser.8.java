package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentParser;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtil;

public class RtfParser implements DocumentParser {

    private static Map _assert = null;

    private static class TablePos {
        /**
         * A new table always starts with one empty row and both counters at zero, so getLastRow()
         * has a row to return before any row token arrives.
         */
        TablePos(ElementTable source) {
            if (source != null)
                table = new ElementTable(source, false);
            else
                table = new ElementTable();
            table.getProps().getPadding().getLeft().setValueNoDirty(0);
            table.getProps().getPadding().getRight().setValueNoDirty(0);
            table.addRow(new ElementRow());
            addRow = 0;
            addCell = 0;
        }

        ElementTable getTable() { return table; }

        ElementRow getLastRow2() { return table.getLastRow(); }

        /**
         * Grows the last row if needed, so the returned cell always exists.
         */
        ElementCell getCurrentCell() {
            ensureCells(addCell);
            return table.getLastRow().getCell(addCell); }

        void nextCell() { addCell++; }

        int getCellIndex() { return addCell; }

        /**
         * Uses addRow rather than addCell as the position, so it walks the same last row
         * independently of getCurrentCell().
         */
        ElementCell getRowCell() {
            ensureCells(addRow);
            return table.getLastRow().getCell(addRow); }

        private void ensureCells(int cell) {
            ElementRow row = getLastRow2();
            // Grows the last row until index cell exists. Example: with 2 cells and cell == 4,
            // cells 2, 3 and 4 are appended in order.
            while (cell >= row.getNumCells()) {
                // add a new cell - copied from the previous row if it has one at this position, else a blank one
                ElementCell cellNew;
                // The row being filled is always the last row, so the row above it is at index
                // getNumRows() - 2. A cell is copied from there only if that row has a cell at the
                // same position.
                if ((getTable().getNumRows() > 1) && (getTable().getRow(getTable().getNumRows() - 2).getNumCells() > cell)) {
                    Checks.check();
                    cellNew = new ElementCell(getTable().getRow(getTable().getNumRows() - 2).getCell(cell), false, false);
                    add(cellNew);
                } else {
                    // Only blank cells get zero left and right padding here; cells copied from the
                    // row above keep that row's padding.
                    cellNew = new ElementCell();
                    cellNew.getProps().getPadding().getLeft().setValueNoDirty(0);
                    cellNew.getProps().getPadding().getRight().setValueNoDirty(0);
                }
                row.addCell(cellNew);
            }
        }

        void resetRow() { addRow = 0; }

        void nextRow() { addRow++; }

        private ElementTable table; // the current table
        private int addCell; // relative cell position in the row being filled
        private int addRow; // relative row position in the row being filled
    }

    private static class CmdHandlers {
        /**
         * With this constructor the handler is always a new RtfFlagDestination built with false.
         */
        CmdHandlers(RtfParser r, int code_, TablePos tablePos_) {
            code = code_;
            handler = new RtfFlagDestination(r, false);
            tablePos = tablePos_;
        }

        /**
         * With this constructor tablePos is always null.
         */
        CmdHandlers(int code_, RtfDestination handler_) {
            code = code_;
            handler = handler_;
            tablePos = null;
        }

        int code;
        RtfDestination handler;
        TablePos tablePos;
    }

    private static class State {
        /**
         * Parameters are stored in order: the third goes to enabled, the fourth to adjust and the
         * fifth to para.
         */
        State(int fontCollectionIndex_, int codepage_, boolean white_, ElementChar adjustFromRtf_, ElementPara addAfterRead_) {
            fontCollectionIndex = fontCollectionIndex_;
            codepage = codepage_;
            enabled = white_;
            adjust = adjustFromRtf_;
            para = addAfterRead_;
        }

        int fontCollectionIndex;
        int codepage;
        boolean enabled;
        ElementChar adjust;
        ElementPara para;
    }

    private interface RtfControl {
        void apply(RtfParser r, RtfToken token) throws IOException, RtfException;
    }

    private static class RtfRtfControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The only parameter value accepted is 1.
            AssertException._assert(r1.param == 1);
        }
    }

    private static class RtfUnicodeLengthControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The same parameter sets the tokenizer's skip count and is also kept in
            // fontCollection.
            r.addFont.setSkipCount(r1.param);
            r.fontCollection = r1.param;
        }
    }

    private static class RtfCharsDbcsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addFont.setPutBytes(true);
        }
    }

    private static class RtfCharsSbcsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addFont.setPutBytes(false);
        }
    }

    private static class RtfCharsetControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The charset is always set to 0; the token's parameter is not used.
            r.add.getHeader().setCharset(0);
        }
    }

    private static class RtfCodepageControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The codepage is stored both in the document header and in the parser, so later text
            // decoding and the saved header agree.
            r.add.getHeader().setCodepage(r1.param);
            r.setCodepage2(r1.param);
        }
    }

    private static class RtfDefFontControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.get = r1.param;
        }
    }

    private static class RtfDefLangControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The language is set both on the header's character properties and on adjustFromRtf,
            // so the two defaults match.
            r.add.getHeader().getCharProps().getLang().getLatin().setValue(LocaleUtil.fromLcid(r1.param));
            r.adjustFromRtf.getLang().getLatin().setValue(LocaleUtil.fromLcid(r1.param));
            r.getNumCells();
        }
    }

    private static class RtfBidiDefLangControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().getCharProps().getLang().getBidi().setValue(LocaleUtil.fromLcid(r1.param));
            r.adjustFromRtf.getLang().getBidi().setValue(LocaleUtil.fromLcid(r1.param));
            r.getNumCells();
        }
    }

    private static class RtfDefLangFeControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().getCharProps().getLang().getEastAsia().setValue(LocaleUtil.fromLcid(r1.param));
            r.adjustFromRtf.getLang().getEastAsia().setValue(LocaleUtil.fromLcid(r1.param));
            r.getNumCells();
        }
    }

    private static class RtfDefTabControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setDefTab(r1.param);
        }
    }

    private static class RtfRtlDocControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            Checks.check();
            r.add.getHeader().getCharProps().getLtr().setValue(false);
        }
    }

    private static class RtfLtrDocControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            Checks.check();
            r.add.getHeader().getCharProps().getLtr().setValue(true);
        }
    }

    private static class RtfSectionControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.get();
            r.getCodepage();
            // The new section is built from the current one before its columns are reset, so the
            // other section settings carry over into the new section.
            r.assign = new ElementSection(r.assign, false);
            r.assign.getColumns().reset();
            r.addCommand(r.assign);
            // Column count and column width go back to -1, and spacing goes back to 720, the same
            // values the fields start with.
            r.bodyGetLast = r.bodyRemoveLast = -1;
            r.clear = 720;
            r.convertToParaBodies = false;
            r.getBasedOn(false);
        }
    }

    private static class RtfSectionDefaultControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // if we have not changed anything, skip this
            if (r.assign == r.getHeader4().getSection())
                return;

            if (r.addBody())
                return;
            // The section is overwritten from the header's section, and columns, page restart and
            // page break are then set after that copy so they are not taken from it.
            r.assign.assign(r.getHeader4().getSection(), false);
            r.assign.getColumns().reset();
            r.assign.getPageRestart().setValue(false);
            r.assign.setPageBreak(1);
        }
    }

    private static class RtfSectionBreakNoneControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(0);
        }
    }

    private static class RtfSectionBreakPageControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(1);
        }
    }

    private static class RtfSectionBreakEvenControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(2);
        }
    }

    private static class RtfSectionBreakOddControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.setPageBreak(3);
        }
    }

    private static class RtfPrinterBinFirstControl implements RtfControl {
        @Override
        public void apply(RtfParser a, RtfToken b) throws IOException, RtfException {
            a.assign.getPrintBinFirstPage().setValue(b.param);
        }
    }

    private static class RtfPrinterBinControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPrintBinPages().setValue(r1.param);
        }
    }

    private static class RtfSectColOnControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // A column is added only when the parameter is above 1, using the pending width in
            // bodyRemoveLast and the spacing in clear.
            if (r1.param > 1)
                r.assign.getColumns().addColumn(r.bodyRemoveLast, r.clear);
            // Resets the pending width and spacing so the next column does not inherit them. After
            // this the width is 0, while a section start leaves it at -1.
            r.bodyRemoveLast = 0;
            r.clear = 720;
        }
    }

    private static class RtfSectColNumControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.bodyGetLast = r1.param;
        }
    }

    private static class RtfSectColSpaceControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.clear = r1.param;
        }
    }

    private static class RtfSectColWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.bodyRemoveLast = r1.param;
        }
    }

    private static class RtfPageRestartOffControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPageRestart().setValue(false);
        }
    }

    private static class RtfPageRestartOnControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPageRestart().setValue(true);
        }
    }

    private static class RtfMarginBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginBottom().setValue(r1.param);
        }
    }

    private static class RtfMarginLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginLeft().setValue(r1.param);
        }
    }

    private static class RtfMarginRightControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginRight().setValue(r1.param);
        }
    }

    private static class RtfMarginTopControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getMarginTop().setValue(r1.param);
        }
    }

    private static class RtfPaperWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPaperWidth().setValue(r1.param);
        }
    }

    private static class RtfPaperHeightControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPaperHeight().setValue(r1.param);
        }
    }

    private static class RtfGutterControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getGutterWidth().setValue(r1.param);
        }
    }

    private static class RtfPageStartNumControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getPageStartNum().setValue(r1.param);
        }
    }

    private static class RtfFacingPagesControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setFacingPages(true);
        }
    }

    private static class RtfTitlePageControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getTitlePage().setValue(true);
        }
    }

    private static class RtfRightGutterControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getGutterRight().setValue(true);
        }
    }

    private static class RtfParallelGutterControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getGutterParallel().setValue(true);
        }
    }

    private static class RtfMirrorMarginsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setMirrorMargins(true);
        }
    }

    private static class RtfLandscapeControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getLandscape().setValue(true);
        }
    }

    private static class RtfFormProtectedControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.assign.getFormProt().setValue(true);
        }
    }

    private static class RtfFormShadedControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setFormshade(true);
        }
    }

    private static class RtfWidowsDocControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setWidows(true);
        }
    }

    private static class RtfRevisionsControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.add.getHeader().setTrackRevisions(true);
        }
    }

    private static class RtfDocVarControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The lowest bit of getAscii chooses the destination: when it is clear, a flag
            // destination is used, and when it is set, a pair destination is used.
            if ((r.getAscii & 1) == 0)
                r.addCommand(new RtfFlagDestination(r, true));
            else
                r.addCommand(new RtfPairDestination(r));
        }
    }

    private static class RtfFontTableControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // The handler is pushed first, then escape interpretation is switched off on the
            // tokenizer for the text that follows.
            r.addCommand(new FontTableHandler(r));
            r.addFont.setInterpretEscapes(false);
        }
    }

    private static class RtfFontBidiControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(1);
        }
    }

    private static class RtfFontCharsetControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setCharset(r1.param);
            // Only charsets 0 and 1 take the document header's codepage; for any other charset the
            // font's codepage is left as it is.
            if (r1.param == 0 || r1.param == 1)
                r.getFontSize().setCodepage(r.add.getHeader().getCodepage());
        }
    }

    private static class RtfFontDecorControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(2);
        }
    }

    private static class RtfFontModernControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(3);
        }
    }

    private static class RtfFontNilControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(8);
        }
    }

    private static class RtfFontPitchControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setPitch(r1.param);
        }
    }

    private static class RtfFontRomanControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(6);
        }
    }

    private static class RtfFontScriptControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // This handler and RtfFontScriptnControl both set family 5.
            r.getFontSize().setFamily(5);
        }
    }

    private static class RtfFontScriptnControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(5);
        }
    }

    private static class RtfFontSwissControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(4);
        }
    }

    private static class RtfFontTechControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSize().setFamily(7);
        }
    }

    private static class RtfFontPanoseControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // Reads the next token straight from the tokenizer, so the panose text is consumed
            // here and never reaches the normal dispatch.
            RtfToken tok = r.addFont.next();
            r.getFontSize().setPanose(tok.text);
        }
    }

    private static class RtfListOverrideTableControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addCommand(new RtfListIndexDestination(r));
        }
    }

    private static class RtfListOverControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSizeByRegion().setLegit();
        }
    }

    private static class RtfListOverCountControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.getFontSizeByRegion().setCount(r1.param);
        }
    }

    private static class RtfListTableControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            r.addCommand(new RtfListDestination(r));
        }
    }

    private static class RtfLevelFollowControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            ParaSubList list = r.getHeader();
            // A null list is skipped, so this level setting is dropped when there is no current
            // list.
            if (list != null)
                list.getSuffix().setValue(r1.param);
        }
    }

    private static class RtfLevelJustifyControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            // Only 0, 1 and 2 change the justification; any other value leaves it unchanged.
            switch (r1.param) {
                case 0:
                    // left
                    r.getHeader().getJustify().setValue('l');
                    break;
                case 1:
                    // center
                    r.getHeader().getJustify().setValue('c');
                    break;
                case 2:
                    // right
                    r.getHeader().getJustify().setValue('r');
                    break;
                default:
                    break;
            }
        }
    }

    private static class RtfLevelNumTypeControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            ParaSubList list = r.getHeader();
            if (list != null)
                list.getNumFmt().setRtfNumType(r1.param);
        }
    }

    private static class RtfLevelNumbersControl implements RtfControl {
        @Override
        public void apply(RtfParser r, RtfToken r1) throws IOException, RtfException {
            boolean oldInterpretEscapes = r.addFont.isInterpretEscapes();
            // Escapes are forced on only for the single token read below, whatever the font-table
            // handler had set.
            r.addFont.setInterpretEscapes(true);
            RtfToken tok = r.addFont.next();
            // bytes: each 4-character group holds a hex byte at offset 2, stored 0-based
            if (tok.type == 1) {
                ParaSubList list = r.getHeader();
                if (list != null) {
                    int[] nums = new int[tok.text.length() / 4];
                    int idx = 0;
                    for (int pos = 2; pos < tok.text.length(); pos += 4, idx++)
                        nums[idx] = Integer.parseInt(tok.text.substring(pos, pos + 2), 16) - 1;
                    list.setNumbers(nums);
                }
            }
            else if (tok.type == 3)
                r.getColumns();
            // Restores the escape mode saved at 640 on both branches, so tokens read after this
            // control are tokenized as they were before it.
            r.addFont.setInterpretEscapes(oldInterpretEscapes);
        }
    }

    private String getBidi;
    /**
     * 720 is the same value the section and column handlers reset to.
     */
    private int clear = 720;
    private Document add;
    private int fontCollection;
    private int getAscii;
    private ElementSection assign;
    private RtfTokenizer addFont;
    private int get = 0;
    private ArrayList getBasedOn;
    private ElementDeque addColumn;
    private ElementChar adjustFromRtf;
    /**
     * -1 is the value RtfSectionControl resets this to at each section start.
     */
    private int bodyGetLast = -1;
    public int dpi = 96;
    private ElementDeque addBody;
    /**
     * -1 is the value set at each section start; RtfSectColOnControl sets it to 0 after each
     * column.
     */
    private int bodyRemoveLast = -1;
    private boolean getCell = false;
    ArrayList items = new ArrayList<>();
    private boolean convertToParaBodies = false;

}
