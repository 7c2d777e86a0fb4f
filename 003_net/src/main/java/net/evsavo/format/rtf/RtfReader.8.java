package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.DequeList;
import net.evsavo.document.Document;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;
import net.evsavo.util.LanguageCodes;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Loads an RTF template into a Document. Each control word goes to an RtfControl that updates the
 * current section, font, list level or document header.
 */
public class RtfReader implements TemplateLoader {

    private static Map assertions = null;

    /**
     * A report error object.
     */
    private ProcessReport report;

    /**
     * The document we are reading the RTF data into.
     */
    private Document document;

    /**
     * The column list for this document.
     */
    private DequeList columnList;

    /**
     * Used as the token source: next() reads from it, and raw escapes, double-byte mode and the
     * Unicode length are set on it.
     */
    private ElementTable2 fontTable;

    /**
     * Used to hold the current character spec - the results of font, bold, italic, etc. tags as we only get
     * that when we actually read characters.
     */
    private ElementChar charElement;

    private ElementRow currentRow;

    /**
     * The most recent parsed section. It is the one currently being filled in and the one any tags we read
     * at the document level apply to.
     */
    private ElementSection currentSection;

    /**
     * Columns are defined in a weird way in RTF. First we might see columns, then we see column width
     * and col space for each column. To handle this we keep these local variables.
     */
    private int columnCount = -1;
    private int columnWidth = -1;
    /**
     * 720 is the column space used whenever none has been given; each new section and each added
     * column reset to it.
     */
    private int columnSpace = 720;

    // True if we need to delete the table cell.
    private boolean deleteCells = false;

    /**
     * Mirrors the length passed to fontTable by the Unicode length tag.
     */
    private int unicodeLength;

    // the current default font (set by deffontNN control word).
    private int defaultFont = 0;

    // the docvar flags.
    private int docVarFlags;

    //  A list of all logically-ordered items. For example, they may be going from
    //  right to left.
    private ArrayList bidiList;

    public int dpi = 96;


    ArrayList items = new ArrayList();

    private boolean cellOpen = false;


    /**
     * handler called for each command control word in the document.
     */
    private interface RtfControl {
        /**
         * Called once per control word. token.value holds the numeric parameter the handlers read.
         */
        void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException;
    }
    private static class RtfLevelStartAtControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // A null list level means the tag is ignored.
            ParaSubList header = rtf.getListLevel();
            if (header != null)
                header.getStartAt().setValue(token.value);
        }
    }
    private static class RtfLevelNumbersControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            RtfToken rt;
            boolean saveCodes = rtf.fontTable.isRawEscapes();

            // Raw-escape mode keeps the escapes in the next token's text so the loop below can
            // parse them. The earlier mode is saved first and put back at the end, so later tokens
            // are read as before.
            rtf.fontTable.setRawEscapes(true);
            rt = rtf.fontTable.next();
            // Only a type 1 token is parsed as level numbers. A type 3 token goes to handleTag so
            // it is not swallowed, and any other type is dropped.
            if (rt.type == 1) {
                ParaSubList header = rtf.getListLevel();
                if (header != null) {
                    // each level number is written as an escaped hex byte
                    int[] numbers = new int[rt.text.length() / 4];
                    int n = 0;
                    // Each entry takes four characters: a two-character prefix, then two hex
                    // digits. A 12-character text holds three entries, with digits at positions 2,
                    // 6 and 10. Digits "01" become 0, because the minus one makes the numbers
                    // zero-based.
                    for (int pos = 2; pos < rt.text.length(); pos += 4)
                        numbers[n++] = Integer.parseInt(rt.text.substring(pos, pos + 2), 16) - 1;
                    header.setNumbers(numbers);
                }
            }
            else if (rt.type == 3)
                rtf.handleTag();
            rtf.fontTable.setRawEscapes(saveCodes);
        }
    }
    private static class RtfLevelNumTypeControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            ParaSubList header = rtf.getListLevel();
            if (header != null)
                header.getNumFmt().setRtfNumType(token.value);
        }
    }
    private static class RtfLevelJustifyControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Values 0, 1 and 2 map to 'l', 'c' and 'r'; any other value leaves the justification
            // as it was.
            switch (token.value) {
                case 0:
                    rtf.getListLevel().getJustify().setValue('l');
                    break;
                case 1:
                    rtf.getListLevel().getJustify().setValue('c');
                    break;
                case 2:
                    rtf.getListLevel().getJustify().setValue('r');
                    break;
            }
        }
    }
    private static class RtfLevelFollowControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            ParaSubList header = rtf.getListLevel();
            if (header != null)
                header.getSuffix().setValue(token.value);
        }
    }
    private static class RtfListTableControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.addHandler(new ListGroup(rtf));
        }
    }
    private static class RtfListOverCountControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getListIndex().setCount(token.value);
        }
    }
    private static class RtfListOverControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getListIndex().setLegit();
        }
    }
    private static class RtfListOverrideTableControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.addHandler(new ListOverrideGroup(rtf));
        }
    }
    private static class RtfFontPanoseControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The panose data is the text of the token that follows the tag.
            RtfToken rt = rtf.fontTable.next();
            rtf.getCurrentFont().setPanose(rt.text);
        }
    }
    private static class RtfFontTechControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(7);
        }
    }
    private static class RtfFontSwissControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(4);
        }
    }
    private static class RtfFontScriptnControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(5);
        }
    }
    /**
     * Sets the same family value as RtfFontScriptnControl.
     */
    private static class RtfFontScriptControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(5);
        }
    }
    private static class RtfFontRomanControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(6);
        }
    }
    private static class RtfFontPitchControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setPitch(token.value);
        }
    }
    private static class RtfFontNilControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(8);
        }
    }
    private static class RtfFontModernControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(3);
        }
    }
    private static class RtfFontDecorControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(2);
        }
    }
    private static class RtfFontCharsetControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setCharset(token.value);
            // charsets 0 and 1 use the document codepage.
            if (token.value == 0 || token.value == 1)
                rtf.getCurrentFont().setCodepage(rtf.document.getHeader().getCodepage());
        }
    }
    private static class RtfFontBidiControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCurrentFont().setFamily(1);
        }
    }
    private static class RtfFontTableControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.addHandler(new FontTableGroup(rtf));
            // Raw escapes are switched off so the font table's text is decoded.
            rtf.fontTable.setRawEscapes(false);
        }
    }
    private static class RtfDocVarControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Document variables are read through DocVarGroup only when bit 0x01 of docVarFlags is
            // set; otherwise the group goes to RtfDefaultHandler.
            if ((rtf.docVarFlags & 0x01) == 0)
                rtf.addHandler(new RtfDefaultHandler(rtf, true));
            else
                rtf.addHandler(new DocVarGroup(rtf));
        }
    }
    private static class RtfRevisionsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setTrackRevisions(true);
        }
    }
    private static class RtfWidowsDocControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setWidows(true);
        }
    }
    private static class RtfFormShadedControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setFormshade(true);
        }
    }
    private static class RtfFormProtectedControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getFormProt().setValue(true);
        }
    }
    private static class RtfLandscapeControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getLandscape().setValue(true);
        }
    }
    private static class RtfMirrorMarginsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setMirrorMargins(true);
        }
    }
    private static class RtfParallelGutterControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getGutterParallel().setValue(true);
        }
    }
    private static class RtfRightGutterControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getGutterRight().setValue(true);
        }
    }
    private static class RtfTitlePageControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getTitlePage().setValue(true);
        }
    }
    private static class RtfFacingPagesControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setFacingPages(true);
        }
    }
    private static class RtfPageStartNumControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPageStartNum().setValue(token.value);
        }
    }
    private static class RtfGutterControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getGutterWidth().setValue(token.value);
        }
    }
    private static class RtfPaperHeightControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPaperHeight().setValue(token.value);
        }
    }
    private static class RtfPaperWidthControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPaperWidth().setValue(token.value);
        }
    }
    private static class RtfMarginTopControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getMarginTop().setValue(token.value);
        }
    }
    private static class RtfMarginRightControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getMarginRight().setValue(token.value);
        }
    }
    private static class RtfMarginLeftControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getMarginLeft().setValue(token.value);
        }
    }
    private static class RtfMarginBottomControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getMarginBottom().setValue(token.value);
        }
    }
    private static class RtfPageRestartOnControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPageRestart().setValue(true);
        }
    }
    private static class RtfPageRestartOffControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPageRestart().setValue(false);
        }
    }
    private static class RtfSectColWidthControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.columnWidth = token.value;
        }
    }
    private static class RtfSectColSpaceControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.columnSpace = token.value;
        }
    }
    private static class RtfSectColNumControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.columnCount = token.value;
        }
    }
    private static class RtfSectColOnControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Only a value above 1 adds a column, built from the width and space gathered from
            // earlier tags. Afterwards width falls back to 0 and space to 720, so a column with no
            // width tag of its own gets width 0.
            if (token.value > 1)
                rtf.currentSection.getColumns().addColumn(rtf.columnWidth, rtf.columnSpace);
            rtf.columnWidth = 0;
            rtf.columnSpace = 720;
        }
    }
    private static class RtfPrinterBinControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPrintBinPages().setValue(token.value);
        }
    }
    private static class RtfPrinterBinFirstControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.getPrintBinFirstPage().setValue(token.value);
        }
    }
    private static class RtfSectionBreakOddControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.setPageBreak(3);
        }
    }
    private static class RtfSectionBreakEvenControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.setPageBreak(2);
        }
    }
    private static class RtfSectionBreakPageControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.setPageBreak(1);
        }
    }
    private static class RtfSectionBreakNoneControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.currentSection.setPageBreak(0);
        }
    }
    private static class RtfSectionDefaultControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {

            // if still in the document's default section, go away.
            if (rtf.currentSection == rtf.getDocHeader().getSection())
                return;

            // Inside a table this tag is ignored and the section keeps its properties.
            if (rtf.isInTable())
                return;

            // reset to the document's default section properties.
            rtf.currentSection.assign(rtf.getDocHeader().getSection(), false);
            rtf.currentSection.getColumns().reset();
            rtf.currentSection.getPageRestart().setValue(false);
            rtf.currentSection.setPageBreak(1);
        }
    }

    private static class RtfSectionControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The open paragraph and section are closed before the new section is made, so their
            // content stays with the old one.
            rtf.endParagraph();
            rtf.endSection();

            // The new section is added to the document right after it is created, before any of
            // its own tags are read.
            rtf.currentSection = new ElementSection(rtf.currentSection, false);      // create new section based on last one
            // Columns are not inherited from the previous section; they are rebuilt from this
            // section's own column tags.
            rtf.currentSection.getColumns().reset();
            rtf.addElement(rtf.currentSection);
            // -1 marks the column count and width as not yet given for the new section. Space
            // returns to 720, the value the field starts with.
            rtf.columnCount = rtf.columnWidth = -1;
            rtf.columnSpace = 720;
            rtf.deleteCells = false;
            rtf.setBasedOnPrevious(false);
        }
    }
    private static class RtfLtrDocControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            DebugTrace.trace();
            rtf.document.getHeader().getCharProps().getLtr().setValue(true);
        }
    }
    private static class RtfRtlDocControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            DebugTrace.trace();
            rtf.document.getHeader().getCharProps().getLtr().setValue(false);
        }
    }
    private static class RtfDefTabControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setDefTab(token.value);
        }
    }
    private static class RtfDefLangFeControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Both the header default and the current character spec are set, so text read from
            // here on uses the new language as well as the document default. updateLanguage
            // follows the change.
            rtf.document.getHeader().getCharProps().getLang().getEastAsia().setValue(LanguageCodes.fromLcid(token.value));
            rtf.charElement.getLang().getEastAsia().setValue(LanguageCodes.fromLcid(token.value));
            rtf.updateLanguage();
        }
    }
    private static class RtfBidiDefLangControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().getCharProps().getLang().getBidi().setValue(LanguageCodes.fromLcid(token.value));
            rtf.charElement.getLang().getBidi().setValue(LanguageCodes.fromLcid(token.value));
            rtf.updateLanguage();
        }
    }
    private static class RtfDefLangControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().getCharProps().getLang().getLatin().setValue(LanguageCodes.fromLcid(token.value));
            rtf.charElement.getLang().getLatin().setValue(LanguageCodes.fromLcid(token.value));
            rtf.updateLanguage();
        }
    }
    private static class RtfDefFontControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.defaultFont = token.value;
        }
    }
    private static class RtfCodepageControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The header codepage set here is what the font charset handler copies into fonts with
            // charset 0 or 1.
            rtf.document.getHeader().setCodepage(token.value);
            rtf.setFontCollection(token.value);
        }
    }
    private static class RtfCharsetControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.document.getHeader().setCharset(0);
        }
    }
    private static class RtfCharsSbcsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.fontTable.setDoubleByte(false);
        }
    }
    private static class RtfCharsDbcsControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            rtf.fontTable.setDoubleByte(true);
        }
    }
    private static class RtfUnicodeLengthControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // The length is kept in both the token source and unicodeLength; the two must change
            // together.
            rtf.fontTable.setUnicodeLength(token.value);
            rtf.unicodeLength = token.value;
        }
    }
    private static class RtfRtfControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken token) throws IOException, RtfException {
            // Only a value of 1 is accepted for this tag.
            AssertException._assert(token.value == 1);
        }
    }

    /**
     * A handler with its index and, for table handlers, its table position.
     */
    private static class CmdHandlers {
        int index;
        DocumentBuilder handler;
        TablePos pos;

        CmdHandlers(int i, DocumentBuilder h) {
            this.index = i;
            this.handler = h;
            this.pos = null;
        }

        /**
         * The table form always gets a new RtfDefaultHandler built with false and keeps the table
         * position; the other form has no position.
         */
        CmdHandlers(RtfReader outer, int i, TablePos pos) {
            this.index = i;
            this.handler = new RtfDefaultHandler(outer, false);
            this.pos = pos;
        }
    }

    /**
     * Saved reader state.
     */
    private static class State {
        int fontSize;
        int codepage;
        boolean inTable;
        ElementChar charState;
        ElementPara paraState;

        State(int fontSize, int codepage, boolean inTable, ElementChar charState, ElementPara paraState) {
            this.fontSize = fontSize;
            this.codepage = codepage;
            this.inTable = inTable;
            this.charState = charState;
            this.paraState = paraState;
        }
    }

    /**
     * Tracks a table being built and the current cell and row indexes within it.
     */
    private static class TablePos {
        private ElementTable table;
        private int cellIndex;
        private int rowIndex;

        TablePos(ElementTable existingTable) {
            // A copy of an existing table is made with ElementTable(existingTable, 3, 0).
            if (existingTable != null)
                table = new ElementTable(existingTable, 3, 0);
            else
                table = new ElementTable();
            // Both paths zero the left and right padding without marking it dirty. They then add
            // one empty row, so getLastRow always has a row to work on.
            table.getProps().getPadding().getLeft().setValueNoDirty(0);
            table.getProps().getPadding().getRight().setValueNoDirty(0);
            table.addRow(new ElementRow());
            rowIndex = 0;
            cellIndex = 0;
        }

        ElementTable getTable() {
            return table;
        }

        ElementRow getLastRow2() {
            return table.getLastRow();
        }

        ElementCell getCurrentCell() {
            // Missing cells are created first, so the index never runs past the end of the last
            // row.
            ensureCell(cellIndex);
            return table.getLastRow().getCell(cellIndex);
        }

        void nextCell() {
            ++cellIndex;
        }

        int getCellIndex() {
            return cellIndex;
        }

        ElementCell getRowCell() {
            // rowIndex is used as the cell index in the last row, and cells are added up to it.
            ensureCell(rowIndex);
            return table.getLastRow().getCell(rowIndex);
        }

        // adds cells to the last row until it has a cell at index, copying from the row above where it can.
        private void ensureCell(int index) {
            ElementRow row = getLastRow2();
            // One cell is added per pass, so lower missing indexes are filled too. A row with one
            // cell asked for index 3 gains cells 1, 2 and 3.
            while (index >= row.getNumCells()) {
                ElementCell ec;
                // The row above is the second-to-last one; with 3 rows it is row 1. Its cell is
                // copied only when that row has a cell at this index.
                if (getTable().getNumRows() > 1 && getTable().getRow(getTable().getNumRows() - 2).getNumCells() > index) {
                    DebugTrace.trace();
                    ec = new ElementCell(getTable().getRow(getTable().getNumRows() - 2).getCell(index), false, false);
                    prepareCopiedCell(ec);
                }
                else {
                    // A new cell gets zero left and right padding, matching the table set up in
                    // the constructor.
                    ec = new ElementCell();
                    ec.getProps().getPadding().getLeft().setValueNoDirty(0);
                    ec.getProps().getPadding().getRight().setValueNoDirty(0);
                }
                row.addCell(ec);
            }
        }

        /**
         * These only move counters. Nothing is checked here, because cells are created on demand
         * when read.
         */
        void resetRow() {
            rowIndex = 0;
        }

        void nextRow() {
            ++rowIndex;
        }
    }
}
