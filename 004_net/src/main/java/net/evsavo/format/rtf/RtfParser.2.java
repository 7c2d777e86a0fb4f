package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtils;

/**
 * This processes and generates the document model objects from the tokens passed to it via the lexer.  It contains the
 * parsing and handling logic.
 */
public class RtfParser implements TemplateLoader {

    private static Map controlMap = null;
    private LinkedList stack;
    private ElementChar defaultChar;
    private int groupLevel;
    public int dpi = 96;
    ArrayList elements = new ArrayList<>();
    private boolean parsed = false;

    private static class RtfFontRomanControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(6);
        }
    }

    private static class RtfFontPitchControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setPitch(token.param);
        }
    }

    private static class RtfFontNilControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(8);
        }
    }

    private static class RtfFontModernControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(3);
        }
    }

    private static class RtfFontDecorControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(2);
        }
    }

    private static class RtfFontCharsetControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setCharset(token.param);
            // Charset values 0 and 1 make the font take the codepage from the document header. Any
            // other charset leaves the font's codepage as it was.
            if (token.param == 0 || token.param == 1)
                p.fontEntry.setCodepage(p.docCur.getHeader().getCodepage());
        }
    }

    private static class RtfFontBidiControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontEntry.setFamily(1);
        }
    }

    private static class RtfFontTableControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // Font table entries go to a FieldHandler2. The lexer stops keeping escapes while that
            // handler is on the stack.
            p.pushHandler(new FieldHandler2(p));
            p.lexer.setKeepEscapes(false);
        }
    }

    private static class RtfDocVarControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // When the low bit of userMode is clear, the group goes to a FlagHandler built with
            // true. Only when that bit is set is a PropertyHandler pushed.
            if ((p.userMode & 1) == 0) {
                p.pushHandler(new FlagHandler(p, true));
                return;
            }
            p.pushHandler(new PropertyHandler(p));
        }
    }

    private static class RtfRevisionsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setTrackRevisions(true);
        }
    }

    private static class RtfWidowsDocControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setWidowsOn(true);
        }
    }

    private static class RtfFormShadedControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setFormShaded(true);
        }
    }

    private static class RtfFormProtectedControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setFormProtected(true);
        }
    }

    private static class RtfLandscapeControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getLandscape().setValue(true);
        }
    }

    private static class RtfMirrorMarginsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setMirrorMargins(true);
        }
    }

    private static class RtfParallelGutterControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getGutterParallel().setValue(true);
        }
    }

    private static class RtfRightGutterControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getGutterRight().setValue(true);
        }
    }

    private static class RtfTitlePageControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getTitlePage().setValue(true);
        }
    }

    private static class RtfFacingPagesControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setFacingPages(true);
        }
    }

    private static class RtfPageStartNumControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPageStartNum().setValue(token.param);
        }
    }

    private static class RtfGutterControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getGutterWidth().setValue(token.param);
        }
    }

    private static class RtfPaperHeightControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPaperHeight().setValue(token.param);
        }
    }

    private static class RtfPaperWidthControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPaperWidth().setValue(token.param);
        }
    }

    private static class RtfMarginTopControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginTop().setValue(token.param);
        }
    }

    private static class RtfMarginRightControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginRight().setValue(token.param);
        }
    }

    private static class RtfMarginLeftControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginLeft().setValue(token.param);
        }
    }

    private static class RtfMarginBottomControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getMarginBottom().setValue(token.param);
        }
    }

    private static class RtfPageRestartOnControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPageRestart().setValue(true);
        }
    }

    private static class RtfPageRestartOffControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPageRestart().setValue(false);
        }
    }

    private static class RtfSectColWidthControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.sectColWidth = token.param;
        }
    }

    private static class RtfSectColSpaceControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.sectColSpace = token.param;
        }
    }

    private static class RtfSectColNumControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.sectColNum = token.param;
        }
    }

    private static class RtfSectColOnControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // A column is added only for a parameter above 1. Either way the pending width and
            // spacing are reset afterwards, so they never carry over to the next column.
            if (token.param > 1)
                p.currentSection.addColumn(p.sectColWidth, p.sectColSpace);
            p.sectColWidth = 0;
            p.sectColSpace = 720;
        }
    }

    private static class RtfPrinterBinControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPrintBinPages().setValue(token.param);
        }
    }

    private static class RtfPrinterBinFirstControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.getPrintBinFirstPage().setValue(token.param);
        }
    }

    private static class RtfSectionBreakOddControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(3);
        }
    }

    private static class RtfSectionBreakEvenControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(2);
        }
    }

    private static class RtfSectionBreakPageControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(1);
        }
    }

    private static class RtfSectionBreakNoneControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.currentSection.setPageBreak(0);
        }
    }

    private static class RtfSectionDefaultControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // This never changes the document context's own section, so the defaults that are
            // copied from stay untouched.
            if (p.currentSection == p.getDocumentContext().getSection())
                return;
            // Once the section body has started, section defaults are ignored for the rest of this
            // section.
            if (p.sectionBodyStarted)
                return;

            // reset all section defaults.
            p.currentSection.assign(p.getDocumentContext().getSection(), false);
            p.currentSection.removeAllColumns();
            p.currentSection.getPageRestart().setValue(false);
            p.currentSection.setPageBreak(1);
        }
    }

    private static class RtfSectionControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The open paragraph and section must be closed before currentSection is replaced.
            // Otherwise they would be closed against the new section.
            p.endParagraph();
            p.endSection();
            // The new section starts as a copy of the previous one. Columns are cleared because
            // they are added again from the column controls.
            p.currentSection = new ElementSection(p.currentSection, false);
            p.currentSection.removeAllColumns();
            p.addElement(p.currentSection);
            // Column number and width start at -1 and column spacing at 720. These are the same
            // spacing value RtfSectColOnControl restores after each column.
            p.sectColNum = p.sectColWidth = -1;
            p.sectColSpace = 720;
            p.sectionDefault = false;
            // Clearing the started flag lets RtfSectionDefaultControl apply again to the new
            // section.
            p.setSectionStarted(false);
        }
    }

    private static class RtfLtrDocControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            DebugTrap.check();
            p.docCur.getHeader().getCharProps().getLtr().setValue(true);
        }
    }

    private static class RtfRtlDocControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            DebugTrap.check();
            p.docCur.getHeader().getCharProps().getLtr().setValue(false);
        }
    }

    private static class RtfDefTabControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.docCur.getHeader().setDefaultTab(token.param);
        }
    }

    private static class RtfDefLangFeControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The same locale goes into the header's character properties and the current format.
            // Only after both are set is the codepage recomputed from the languages.
            p.docCur.getHeader().getCharProps().setLocale(2, LocaleUtils.fromLcid(token.param));
            p.formatCur.setLocale(2, LocaleUtils.fromLcid(token.param));
            p.TranslateLangsToCodepage();
        }
    }

    private static class RtfBidiDefLangControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // Locale slot 1 is written in both places before the codepage is recomputed, as for
            // the other default language controls.
            p.docCur.getHeader().getCharProps().setLocale(1, LocaleUtils.fromLcid(token.param));
            p.formatCur.setLocale(1, LocaleUtils.fromLcid(token.param));
            p.TranslateLangsToCodepage();
        }
    }

    private static class RtfDefLangControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // Locale slot 0 is written in both places before the codepage is recomputed, as for
            // the other default language controls.
            p.docCur.getHeader().getCharProps().setLocale(0, LocaleUtils.fromLcid(token.param));
            p.formatCur.setLocale(0, LocaleUtils.fromLcid(token.param));
            p.TranslateLangsToCodepage();
        }
    }

    private static class RtfDefFontControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.fontCur = token.param;
        }
    }

    private static class RtfCodepageControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The codepage is stored in the header and also set on the parser. Font charsets 0 and
            // 1 later read it back from the header.
            p.docCur.getHeader().setCodepage(token.param);
            p.setCodepage(token.param);
        }
    }

    private static class RtfCharsetControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // default to ANSI.
            p.docCur.getHeader().setCharset(0);
        }
    }

    private static class RtfCharsSbcsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.lexer.setUseCodePage(false);
        }
    }

    private static class RtfCharsDbcsControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            p.lexer.setUseCodePage(true);
        }
    }

    private static class RtfUnicodeLengthControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The lexer's skip count and the parser's unicodeLength are set together.
            // unicodeLength is one of the values kept in State.
            p.lexer.setSkipCount(token.param);
            p.unicodeLength = token.param;
        }
    }

    private static class RtfRtfControl implements RtfControl {
        public void apply(RtfParser p, RtfToken token) throws IOException, RtfException {
            // The RTF control word must carry version parameter 1. Any other value fails the
            // assertion.
            AssertException._assert(token.param == 1);
        }
    }

    private interface RtfControl {
        void apply(RtfParser p, RtfToken token) throws IOException, RtfException;
    }

    /**
     * Either holds a given handler, or holds a table position together with a FlagHandler built
     * with false. tablePos is null only in the first case.
     */
    private static class CmdHandlers {
        int command;
        RtfHandler handler;
        TablePos tablePos;

        CmdHandlers(int command, RtfHandler handler) {
            this.command = command;
            this.handler = handler;
            this.tablePos = null;
        }

        CmdHandlers(RtfParser p, int command, TablePos tablePos) {
            this.command = command;
            this.handler = new FlagHandler(p, false);
            this.tablePos = tablePos;
        }
    }

    /**
     * Holds the unicode skip length, codepage, codepage flag and character and paragraph formats
     * as a group.
     */
    private static class State {
        int unicodeLength;
        int codepage;
        boolean useCodePage;
        ElementChar charFormat;
        ElementPara paraFormat;

        State(int unicodeLength, int codepage, boolean useCodePage, ElementChar charFormat, ElementPara paraFormat) {
            this.unicodeLength = unicodeLength;
            this.codepage = codepage;
            this.useCodePage = useCodePage;
            this.charFormat = charFormat;
            this.paraFormat = paraFormat;
        }
    }

    /**
     * Tracks the table being built and two separate indexes into its last row. One index is for
     * cell content and one is for cell definitions.
     */
    private static class TablePos {
        private ElementTable table;
        private int cellIndex;
        private int cellDefIndex;

        TablePos(ElementTable table) {
            if (table != null) {
                // A given table is used only as the source for a new ElementTable, which is what
                // gets built. Left and right padding on the new table are always set to 0.
                this.table = new ElementTable(table, false);
            } else {
                this.table = new ElementTable();
            }
            this.table.getProps().getPadLeft().setValueNoDirty(0);
            this.table.getProps().getPadRight().setValueNoDirty(0);
            // One empty row is added at once, so getRow and getLastRow always have a row to
            // return.
            this.table.addRow(new ElementRow());
            cellDefIndex = 0;
            cellIndex = 0;
        }

        ElementTable getTable() {
            return table;
        }

        ElementRow getRow() {
            return table.getLastRow();
        }

        ElementCell getCell() {
            // Cells are created on demand, so the index may run ahead of the row's cell count.
            ensureCells(cellIndex);
            return table.getLastRow().getCell(cellIndex);
        }

        void nextCell() {
            // This moves only the content index. The definition index is advanced separately by
            // nextCellDef.
            cellIndex++;
        }

        int getCellIndex() {
            return cellIndex;
        }

        ElementCell getCellDef() {
            // Definitions are read from the same last row as content, but through their own index.
            ensureCells(cellDefIndex);
            return table.getLastRow().getCell(cellDefIndex);
        }

        // adds cells to the last row until index exists, copying the cell above when the previous row has one.
        private void ensureCells(int index) {
            ElementRow row = getRow();
            while (index >= row.getNumCells()) {
                ElementCell cell;
                // Only the row directly above the last row is checked, and only when the table has
                // at least two rows.
                if (getTable().getNumRows() > 1 && getTable().getRow(getTable().getNumRows() - 2).getNumCells() > index) {
                    DebugTrap.check();
                    cell = new ElementCell(getTable().getRow(getTable().getNumRows() - 2).getCell(index), false, false);
                    RtfParser.prepareCell(cell);
                } else {
                    cell = new ElementCell();
                    cell.getProps().getPadLeft().setValueNoDirty(0);
                    cell.getProps().getPadRight().setValueNoDirty(0);
                }
                row.addCell(cell);
            }
        }

        void resetCellDef() {
            // This resets only the definition index. The content index keeps its place.
            cellDefIndex = 0;
        }

        void nextCellDef() {
            cellDefIndex++;
        }
    }
}
