/*
 * Turns a Document's elements into RTF text as the OutputBuilder that receives them. The
 * constructor collects every color into the header's color table, then writes the prologue, the
 * font, color, style and list tables, each existing header/footer (through a nested ElementWriter
 * that is given this builder) and the first section's settings. handleElement and the visit
 * methods then write the body, and endDocument closes the outer group and flushes. Run and
 * paragraph state sits in a stack of BodyState objects so header bodies can nest without
 * disturbing the body, per-table status sits in a TablePos user object, and row, cell and border
 * keywords sit in the shared pending buffer until they are written.
 */
package net.evsavo.format.rtf;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.document.Property;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ElementWriter;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtils;
import net.evsavo.env.CharsetHelper;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessRtfAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/** Writes a document as RTF to an OutputStream.
 */
public class RtfWriter extends OutputBuilder {

    /** Output the RTF is written to. */
    private Writer writer;
    /** Current document that we are generating. */
    private Document document;
    /** Current section the body writer is in. */
    private ElementSection currentSection;
    /** If true, copy all XML tags into RTF mode (other than ones we are ignoring on purpose). */
    private boolean copyAllTags = false;
    /** If true, images that are not metafiles are also written as a WMF in a \nonshppict group. */
    private boolean extraPict = false;
    /** Current field data for the body -- used to determine PAGE, numpages, etc. */
    private ElementField.FieldData fieldData;
    /** True once the warning about tables with more than 63 columns has been logged. */
    private boolean warnedWide;
    /** DPI to render images at (96dpi default). */
    private int imageDpi = 96;
    /** Logger. */
    private static Logger LOG = Logger.getLogger(RtfWriter.class);

    /** Row, cell and border keywords collected before they are written. */
    private  StringBuffer pending = new StringBuffer();

    /** BodyState stack. */
    private ArrayList bodyStates = new ArrayList();

    /** BodyState for one level. This is needed since the headers/footers have body states nested in the middle of
     *  one another. */
    private class BodyState {
        /** Char props at the start of a paragraph. */
        private ElementChar paraChar = new ElementChar(document.getHeader());
        /** Last para mark sent to output. */
        private ElementPara para = new ElementPara(document);
        /** Last char defined in output (text and objects). */
        private ElementChar runChar = new ElementChar(paraChar);
        /** Last para sent to output or null if one isn't pending. */
        private ElementPara openPara = null;
        /** Last element. */
        private Element lastElement = null;
        /** True if we have an open group ({) in output that has to be closed (}) before writing any new info. */
        private boolean groupOpen = false;

        /** Current list of field structures -- it is a stack {@link FieldStack}. */
        private ArrayList fieldStack = new ArrayList();

        /** A page break was processed and we did not reset the state yet. */
        private boolean pendingBreak = false;

        /** A section break was processed and we did not reset the state yet. */
        private boolean sectionPending = false;

        /** Char changes have not gone out yet for a new paragraph. */
        private boolean charPending = false;

        /** Char props applied for the current paragraph, without emboss, engrave and vertical alignment. */
        private ElementChar defaultChar;

        /**
         * One of these is built for the main body and one for each header/footer body. Its field
         * initializers read document.getHeader() from the outer class, so the document field must
         * already be set when pushBodyState runs.
         */
        private BodyState() {
            defaultChar = new ElementChar(document.getHeader());
        }
    }

    /**
     * Returns the top of the bodyStates stack. The constructor pushes the body's state before
     * anything reads it, and each push for a header or footer is matched by a pop, so the body
     * state stays at the bottom. On an empty stack this would throw IndexOutOfBoundsException.
     */
    private BodyState currentState() {
        return (BodyState)bodyStates.get(bodyStates.size() - 1);
    }

    /**
     * A fresh state gives a header or footer body a clean run group, pending paragraph and field
     * stack, and the enclosing state is untouched until popBodyState removes it.
     */
    private void pushBodyState() {
        bodyStates.add(new BodyState());
    }

    private void popBodyState() {
        bodyStates.remove(bodyStates.size() - 1);
    }

    /**
     * The table helpers from here on read or change the TablePos that visitTable stores as the
     * current table's user object. They are only valid while a table is open, and the cast fails
     * if some other object is stored there.
     */
    private boolean isNested() {
        TablePos ti = (TablePos)this.currentUserObject();
        return ti.nested;
    }

    private void setNested(boolean val) {
        TablePos ti = (TablePos)this.currentUserObject();
        ti.nested = val;
    }

    private boolean hasCellContent() {
        TablePos ti = (TablePos)this.currentUserObject();
        return ti.cellContent;
    }

    private void setCellContent(boolean val) {
        TablePos ti = (TablePos)this.currentUserObject();
        ti.cellContent = val;
    }

    /**
     * Unlike the other helpers, this one addresses a table by its zero-based depth. startPara
     * passes its one-based nesting level minus one, so level 1 marks the outermost table's current
     * cell.
     */
    private void setCellContentAt(int level, boolean val) {
        TablePos ti = (TablePos)this.userObjectAt(level);
        ti.cellContent = val;
    }

    /**
     * visitRow counts rows here so that writeRow can derive the zero-based \irow index as rowCount
     * - 1.
     */
    private void incrementRowCount() {
        TablePos ti = (TablePos)this.currentUserObject();
        ti.rowCount++;
    }

    private int getRowCount() {
        TablePos ti = (TablePos)this.currentUserObject();
        return ti.rowCount;
    }

    /**
     * Per-table status, created fresh in visitTable. nested is true once the current row's
     * definition (\trowd ... \cellx) has been written, or when the row belongs to a nested table,
     * whose definition is left to visitRowEnd.
     */
    private static class TablePos {
        /** True if the row definition does not (or no longer) need to be written before the cell content. */
        private boolean nested = false;
        /** If true, we have content in the current cell (in the current table). */
        private boolean cellContent = false;
        /** Number of rows started in this table. */
        private int rowCount = 0;

        TablePos() { }
    }

    /** Writes the RTF header (font, color, style and list tables, headers/footers and section settings).
     *
     *  @param document Document data for this document - header.
     *  @param output Output stream to write RTF to.
     *  @param api API properties.
     *
     *  @throws java.io.IOException If I/O error writing output.
     *  @throws net.evsavo.env.OutputLimitationException if output limits are exceeded.
     *  @throws net.evsavo.env.xml.TinyException if not able.
     */
    public RtfWriter(Document document, OutputStream output, ProcessRtfAPI api)
                        throws IOException, OutputLimitationException, TinyException {
        // prop is reused further down for the image DPI property and the embed-info property.
        String prop = null;
        Map map = new HashMap();

        // Colors are collected before anything is written, because the color table must be
        // complete before any \cf, \highlight or \brdrcf number is emitted. Sources are the body,
        // the first-flagged page headers, every style's char and table-cell props, every list
        // level's char props and the section's page borders. Each color becomes a key of the map,
        // with a null value.
        collectColors(document.getBody(), map);
        // Eight header/footer slots are scanned, one for each entry of HEADER_NAMES.
        for (int ii = 0; ii < 8; ii++) {
            PageHeader ph = document.getHeader().getSection().getHeader(ii);
            if (ph.isFirst())
                collectColors(ph.getBody(), map);
        }
        for (ParaStyle style : (Collection<ParaStyle>) document.getHeader().styleValues()) {
            collectCharColors(style.getChar(), map);
            // Only style type 3 contributes cell border and background colors; the stylesheet
            // writes that type as a \ts table style.
            if (style.getStyleType() == 3)
                collectCellColors(style.getCellProps(), map);
        }
        for (ParaList list : (Collection<ParaList>) document.getHeader().listValues()) {
            for (ParaSubList sub : (Collection<ParaSubList>) list.sublistValues()) {
                collectCharColors(sub.getChar(), map);
            }
        }
        if (!document.getHeader().getSection().getBorder().getLeft().isNil())
            collectBorderColor(document.getHeader().getSection().getBorder().getLeft(), map);
        if (!document.getHeader().getSection().getBorder().getTop().isNil())
            collectBorderColor(document.getHeader().getSection().getBorder().getTop(), map);
        if (!document.getHeader().getSection().getBorder().getRight().isNil())
            collectBorderColor(document.getHeader().getSection().getBorder().getRight(), map);
        if (!document.getHeader().getSection().getBorder().getBottom().isNil())
            collectBorderColor(document.getHeader().getSection().getBorder().getBottom(), map);
        // The header keeps this map as its color table. colorValues writes it out below, and
        // getColor supplies the numbers that are appended to the color keywords.
        document.getHeader().setColorTable(map);

        // A missing or empty default.image.dpi property keeps 96. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        if ((prop = EvsavoReports.getProperty("default.image.dpi")) != null && prop.length() > 0)
            imageDpi = Integer.parseInt(prop);

        // With no charset argument, OutputStreamWriter encodes with the platform default.
        // BufferedWriter gathers the many small writes, and endDocument flushes it.
        this.writer = new BufferedWriter(new OutputStreamWriter(output));
        this.document = document;
        this.copyAllTags = api.isCopyAllTags();
        this.extraPict = api.isExtraPict();
        this.currentSection = this.document.getHeader().getSection();
        // The main body's state is pushed only after document has been assigned, because
        // BodyState's field initializers read document.getHeader().
        pushBodyState();
        warnedWide = false;

        // fieldData tracks page numbering for the body. visitSection and visitBreak advance it,
        // and visitField reads it when setting a field's result.
        fieldData = new ElementField.FieldData(this.document.getHeader());

        writer.write("{\\rtf1" + ((this.document.getHeader().getCharset() == 0) ? "\\ansi" : "") +
                        "\\ansicpg" + this.document.getHeader().getCodepage() + "\\deff" +
                        this.document.getHeader().getFont(this.document.getHeader().getCharProps().
                            getFont().getAscii().getValue()).getNum() + "\\uc0" +
                        "\\deflang" + LocaleUtils.toLcid(this.document.getHeader().getCharProps().getLang().getLatin().getValue()) +
                        "\\deflangfe" + LocaleUtils.toLcid(this.document.getHeader().getCharProps().getLang().getEastAsia().getValue()) + "\r\n");

        // Document-level margins and header/footer distances come from the first section.
        // visitSection writes a later section's values only where they differ from these.
        writer.write("\\margt" + this.document.getHeader().getSection().getMarginTop().getValue());
        writer.write("\\margb" + this.document.getHeader().getSection().getMarginBottom().getValue());
        writer.write("\\margl" + this.document.getHeader().getSection().getMarginLeft().getValue());
        writer.write("\\margr" + this.document.getHeader().getSection().getMarginRight().getValue());
        writer.write("\\headery" + this.document.getHeader().getSection().getMarginHeader().getValue());
        writer.write("\\footery" + this.document.getHeader().getSection().getMarginFooter().getValue());

        writer.write("\\deftab" + this.document.getHeader().getDefTab());
        writer.write("\\paperw" + this.document.getHeader().getSection().getPaperWidth().getValue());
        writer.write("\\paperh" + this.document.getHeader().getSection().getPaperHeight().getValue());
        // The gutter and the starting page number are written only when they differ from 0 and 1
        // respectively.
        if (this.document.getHeader().getSection().getGutterWidth().getValue() != 0)
            writer.write("\\gutter" + this.document.getHeader().getSection().getGutterWidth().getValue());
        if (this.document.getHeader().getSection().getPageStartNum().getValue() != 1)
            writer.write("\\pgnstart" + this.document.getHeader().getSection().getPageStartNum().getValue());

        if (this.document.getHeader().isFacingPages()) writer.write("\\facingp");
        if (this.document.getHeader().getSection().getTitlePage().getValue()) writer.write("\\titlepg");
        if (this.document.getHeader().getSection().getGutterRight().getValue()) writer.write("\\rtlgutter");
        if (this.document.getHeader().getSection().getGutterParallel().getValue()) writer.write("\\gutterprl");
        if (this.document.getHeader().isMirrorMargins()) writer.write("\\margmirror");
        if (this.document.getHeader().getSection().getLandscape().getValue()) writer.write("\\lndscpsxn");
        if (this.document.getHeader().getWidows()) writer.write("\\widowctrl");
        if (this.document.getHeader().isTrackRevisions()) writer.write("\\revisions");
        if (this.document.getHeader().getSection().getFormProt().getValue()) writer.write("\\formprot");
        if (this.document.getHeader().isFormshade()) writer.write("\\formshade");
        writer.write("\r\n");

        // Template metadata is copied when copyMetadata is 2, or when it is 1 and no datasources
        // were applied. In the value-1 case api is cast to ProcessReport, so any other
        // ProcessRtfAPI implementation would fail there with ClassCastException.
        if ((this.document.getHeader().getAutoTagData() != null)
                && ((api.getCopyMetadata() == 2)
                    || ((api.getCopyMetadata() == 1)
                        && !((ProcessReport)api).hasDatasourcesApplied()))) {
            if (this.document.getHeader().getAutoTagData().length() < 64000)
                writer.write("{\\*\\docvar {WR_DATA}{" + this.document.getHeader().getAutoTagData() + "}}\r\n");
            else {
                DebugTrace.trace();
                int chunk = 0;
                // Data of 64000 characters or more is split into numbered docvars. For example,
                // 130000 characters become WR_DATA0 and WR_DATA1 with 64000 each, and WR_DATA2
                // with 2000. The chunk counter advances in the loop header and the offset advances
                // in the body.
                for (int offset = 0; offset < this.document.getHeader().getAutoTagData().length(); chunk++) {
                    DebugTrace.traceIf(chunk > 0);
                    int len = Math.min(64000, this.document.getHeader().getAutoTagData().length() - offset);
                    writer.write("{\\*\\docvar {WR_DATA" + chunk + "}{" +
                            this.document.getHeader().getAutoTagData().substring(offset, offset + len) + "}}\r\n");
                    offset += len;
                }
            }
        }

        // Each font is written as {\fN\f<family>\fcharsetN\fprqN, then an optional panose group
        // (or a space as delimiter), the name, an optional \*\falt alternate name, and ;}. Line
        // breaks go between entries but not after the last one.
        if (!this.document.getHeader().fontSortedCollection().isEmpty()) {
            writer.write("{\\fonttbl");
            for (Iterator i = this.document.getHeader().fontSortedCollection().iterator(); i.hasNext(); ) {
                FontAttributes fa = (FontAttributes)i.next();
                writer.write("{\\f" + fa.getNum());
                writer.write("\\f" + fa.getRtfFamily());
                writer.write("\\fcharset" + fa.getCharset() + "\\fprq" + fa.getPitch() +
                        ((fa.getPanose().length() > 0) ? ("{\\*\\panose " + fa.getPanose() + "}") : " "));
                // Font names go through writeFontText so that non-ASCII characters are encoded in
                // the document codepage.
                writeFontText(fa.getName());
                if (fa.getAltName().length() > 0) {
                    writer.write("{\\*\\falt ");
                    writeFontText(fa.getAltName());
                    writer.write('}');
                }
                writer.write(";}");
                if (i.hasNext())
                    writer.write("\r\n");
            }
            writer.write("}\r\n");
        }

        if (!this.document.getHeader().colorValues().isEmpty()) {
            // The semicolon right after \colortbl is RTF's empty default entry 0, so the first
            // collected color becomes entry 1.
            writer.write("{\\colortbl;");
            for (Iterator i = this.document.getHeader().colorValues().iterator(); i.hasNext(); ) {
                RgbColor rc = (RgbColor)i.next();
                writer.write("\\red" + rc.getRed() + "\\green" + rc.getGreen() + "\\blue" + rc.getBlue() + ";");
                if (i.hasNext())
                    writer.write("\r\n");
            }
            writer.write("}\r\n");
        }

        if (!this.document.getHeader().styleValues().isEmpty()) {
            writer.write("{\\stylesheet");
            for (Iterator i = this.document.getHeader().styleValues().iterator(); i.hasNext(); ) {
                ParaStyle s = (ParaStyle)i.next();
                boolean write = true;
                // Style type 1 is written with \s, which is left out when the style number is 0.
                // Type 2 is written with \*\cs, and type 3 with \*\ts, \tsrowd and the style's row
                // and table props. Any other type is skipped entirely, including its name.
                switch (s.getStyleType()) {
                    case 1:
                        writer.write("{" + ((s.getNum() != 0) ? ("\\s" + s.getNum()) : ""));
                        break;
                    case 2:
                        writer.write("{\\*\\cs" + s.getNum());
                        break;
                    case 3:
                        writer.write("{\\*\\ts" + s.getNum() + "\\tsrowd");
                        writeRowProps(null, s.getRowProps(), s.getTableProps());
                        break;
                    default:
                        write = false;
                        break;
                }
                if (!write)
                    continue;
                ElementPara origPara = null;
                ElementChar origChar = null;

                origPara = s.getPara();
                origChar = s.getChar();
                // \sbasedon and \slink are written only when the referenced style name resolves in
                // the header. A reference that does not resolve is dropped instead of failing.
                if (s.getBasedOn().getValue() != null) {
                    ParaStyle based = this.document.getHeader().getStyle(s.getBasedOn().getValue());
                    if (based != null)
                        writer.write("\\sbasedon" + this.document.getHeader().getStyle(s.getBasedOn().getValue()).getNum());
                }
                if (s.getLinkStyle().getValue() != null) {
                    ParaStyle linked = this.document.getHeader().getStyle(s.getLinkStyle().getValue());
                    if (linked != null)
                        writer.write("\\slink" + this.document.getHeader().getStyle(s.getLinkStyle().getValue()).getNum());
                }
                writeParaProps(origPara);
                // Style char props are written as differences from the initial paraChar, with size
                // and font always written (sizeChanged and fontChanged are true) and effects
                // included.
                writeCharDiff(origChar, this.currentState().paraChar, true, true, true);
                writer.write(' ' + s.getName() + ";}");
                if (i.hasNext())
                    writer.write("\r\n");
            }
            writer.write("}\r\n");
        }

        // list table
        if (!this.document.getHeader().listValues().isEmpty()) {
            writer.write("{\\*\\listtable");
            for (Iterator i = this.document.getHeader().listValues().iterator(); i.hasNext(); ) {
                ParaList a = (ParaList)i.next();

                // List type 2 is written as \listhybrid and type 0 as \listsimple; any other type
                // gets neither keyword.
                writer.write("{\\list\\listtemplateid" + a.getTemplateId());
                if (a.getListType() == 2)
                    writer.write("\\listhybrid");
                else if (a.getListType() == 0)
                    writer.write("\\listsimple");
                writer.write("\r\n");
                for (Iterator j = a.sublistValues().iterator(); j.hasNext(); ) {
                    ParaSubList sub = (ParaSubList)j.next();
                    // Justification 'c' maps to \leveljcn1, 'r' maps to 2, and anything else maps
                    // to 0.
                    int rtfAlign = (sub.getJustify().getValue() == 'c') ? 1 : ((sub.getJustify().getValue() == 'r') ? 2 : 0);
                    writer.write("{\\listlevel\\levelnfcn" + sub.getNumFmt().getRtfNumType() + "\\leveljcn" + rtfAlign +
                            "\\levelfollow" + sub.getSuffix().getValue() + "\\levelstartat" + sub.getStartAt().getValue() + "{\\leveltext");
                    // A per-level template id appears only in hybrid lists, and only when it is
                    // set (not -1).
                    if ((a.getListType() == 2) && (sub.getTemplateId() != -1))
                        writer.write("\\leveltemplateid" + sub.getTemplateId());
                    // The \leveltext body comes from listLevelText and the \levelnumbers offsets
                    // from numbersText, each closed with ;}.
                    writer.write(listLevelText(sub) + ";}" + "{\\levelnumbers" + numbersText(sub.getNumbers()) + ";}");
                    if (sub.getStyle() != null)
                        writer.write("\\s" + this.document.getHeader().getStyle(sub.getStyle()).getNum());
                    writeCharProps(sub.getChar());
                    // \fi is written relative to \li: first 360 and left 720 give \fi-360\li720,
                    // followed by \tx with the level's first tab position. Nothing is written when
                    // both the difference and the left indent are 0.
                    if ((sub.getIndent().getFirst().getValue() - sub.getIndent().getLeft().getValue() != 0)
                            || (sub.getIndent().getLeft().getValue() != 0))
                        writer.write("\\fi" + (sub.getIndent().getFirst().getValue() - sub.getIndent().getLeft().getValue()) +
                                "\\li" + sub.getIndent().getLeft().getValue() + "\\tx" + sub.getTab().getTab(0).getPosition());
                writer.write("}\r\n");
                }
                writer.write("{\\listname " + a.getName() + ";}\\listid" + a.getId() + "}\r\n");
            }
            writer.write("}");
            // The override table is written only inside the lists branch, so a document without
            // lists gets neither table. Each \lsN index that paragraphs reference maps here to a
            // list id.
            writer.write("{\\*\\listoverridetable");
            for (Iterator j = this.document.getHeader().listIndexValues().iterator(); j.hasNext(); ) {
                ParaListIndex li = (ParaListIndex)j.next();
                writer.write("\r\n{\\listoverride\\listid" + li.getId() + "\\listoverridecount" + li.getCount() +
                        "\\ls" + li.getIndex() + '}');
            }
            writer.write("}\r\n");
        }
        // writingHeaders stays set while the header/footer bodies are written, so acceptsElement
        // passes their elements on instead of skipping them.
        writingHeaders = true;
        boolean startPageNumsWritten = false;
        for (int ii = 0; ii < 8; ii++) {
            PageHeader ph = document.getHeader().getSection().getHeader(ii);
            if (ph.exists()) {
                // For a start number other than 1, \pgnrestart\pgnstarts is written once, before
                // the first existing header/footer.
                if (!startPageNumsWritten) {
                    startPageNumsWritten = true;
                    int startNum = document.getHeader().getSection().getPageStartNum().getValue();
                    if (startNum != 1)
                        writer.write("\\pgnrestart\\pgnstarts" + startNum);
                }
                // Each header/footer gets its own BodyState, pushed before it is written and
                // popped after, so its run group and pending paragraph do not leak into the body's
                // state.
                pushBodyState();
                writer.write("{\\" + HEADER_NAMES[ii] + " ");
                ElementWriter ew2 = new ElementWriter(ph.getBody(), this, currentSection);
                ew2.writeBody(true);
                // if the last top-level element is a paragraph, end it
                if (ph.getBody().getLastElement().getType() == Element.TYPE_PARA) {
                    // When the header body ends in a paragraph, that paragraph is still open. The
                    // run's differences from the paragraph default are written and \par ends it
                    // before the destination's closing brace.
                    writeCharDiff(currentState().runChar, currentState().defaultChar, false, false, false);
                    writer.write("\\par");
                }
                writer.write("}\r\n");
                // closeGroup runs after the closing brace and acts on the header's own state,
                // which is popped next.
                closeGroup();
                popBodyState();
            }
        }
        // Header/footer writing is over, so acceptsElement skips header elements in the body
        // again. With no report.embed.info property, a destination group with version, runtime,
        // JVM specification version, OS name and version, and company is written next. The value
        // off writes nothing, and any other value is written as the body of a {\* } group.
        writingHeaders = false;

        // embed generator and environment info unless configured otherwise
        if ((prop = EvsavoReports.getProperty("report.embed.info")) == null)
            writer.write("{\\*\\windwardreports \\ver " + ProcessReport.getVersion() +
                    (SystemWrapper.isJSharp() ? " (.net)" : " (java)") +
                    "\\jvm " + System.getProperty("java.specification.version") +
                    "\\os " + System.getProperty("os.name") +
                    "\\osver " + System.getProperty("os.version") +
                    "\\user " + ProcessReport.getCompany() +
                    "}\r\n");
        else if (!prop.equals("off"))
            writer.write("{\\*" + prop + "}\r\n");

        // Section defaults (\sectd with the title page and the printer bins) are written only when
        // a bin is set.
        if (this.document.getHeader().getSection().getPrintBinFirstPage().isSet() ||
                this.document.getHeader().getSection().getPrintBinPages().isSet()) {
            writer.write("\\sectd");
            if (this.document.getHeader().getSection().getTitlePage().getValue()) writer.write("\\titlepg");
            if (this.document.getHeader().getSection().getPrintBinFirstPage().isSet())
                writer.write("\\binfsxn" + this.document.getHeader().getSection().getPrintBinFirstPage().getValue());
            if (this.document.getHeader().getSection().getPrintBinPages().isSet())
                writer.write("\\binsxn" + this.document.getHeader().getSection().getPrintBinPages().getValue());
        }
        // Page borders are written only when the section has no columns; with columns, only a line
        // break follows.
        writeColumns(this.document.getHeader().getSection());
        if (this.document.getHeader().getSection().getColumns().isColumns())
            writer.write("\r\n");
        else
            writeSectionBorders(this.document.getHeader().getSection());
        // \fs24 is written last and sets the text size, in half-points, for the body that follows.
        writer.write("\\fs24\r\n");
    }

    private void writeFontText(String text) throws IOException {
        for (int ii = 0; ii < text.length(); ii++) {
            char ch = text.charAt(ii);
            if (ch < 128) {
                writer.write(ch);
                continue;
            }
            int val = CharsetHelper.encodeChar(ch, this.document.getHeader().getCodepage());
            if (val == 0) {                       // mapping to the codepage failed - write as unicode
                writer.write("\\u" + Integer.toString((short)ch) + ' ');
                continue;
            }
            if (val < 128) {                      // match up to ANSI
                writer.write((char)val);
                continue;
            }
            if (val > 0xff)
                writer.write("\\'" + Integer.toHexString(val >> 8)); // high byte of two bytes
            writer.write("\\'" + Integer.toHexString(val & 0xff));
        }
    }

    /** Find the colors used in a list of elements and add them to the list of colors used.
     */
    private void collectColors(ElementList el, Map map) {
        // Walks every element of the list, recursing into the bodies of each section's
        // first-flagged headers and into field bodies, and adds each color found as a key of map.
        for (DocumentElementIterator i = new DocumentElementIterator(el); i.hasNext(); ) {
            Element e = i.next();
            if (e instanceof ElementPara) {
                ElementPara pp = (ElementPara)e;

                collectBorderColor(pp.getProps().getBorder().getLeft(), map);
                collectBorderColor(pp.getProps().getBorder().getTop(), map);
                collectBorderColor(pp.getProps().getBorder().getRight(), map);
                collectBorderColor(pp.getProps().getBorder().getBottom(), map);
                collectBackgroundColor(pp.getProps().getBackground(), map);
            }
            else if (e instanceof ElementChar)
                collectCharColors((ElementChar)e, map);
            else if (e instanceof ElementCell)
                collectCellColors(((ElementCell)e).getProps(), map);
            else if (e instanceof ElementSection) {
                ElementSection es = (ElementSection)e;
                for (int ii = 0; ii < 8; ii++) {
                    PageHeader ph = es.getHeader(ii);
                    if (ph.isFirst())
                        collectColors(ph.getBody(), map);
                }
            }
            else if (e instanceof ElementField)
                collectColors(((ElementField)e).getElementBody(), map);
        }
    }

    private void collectCellColors(ElementCellProps ep, Map map) {
        collectBorderColor(ep.getBorder().getLeft(), map);
        collectBorderColor(ep.getBorder().getTop(), map);
        collectBorderColor(ep.getBorder().getRight(), map);
        collectBorderColor(ep.getBorder().getBottom(), map);
        collectBackgroundColor(ep.getBackground(), map);
    }

    /**
     * Highlight, text and underline colors are added only when set, so colors that are not set on
     * this char contribute nothing.
     */
    private void collectCharColors(ElementChar ec, Map map) {
        if (ec.getBackColor().isSet())
            map.put(ec.getBackColor().getRgbColor(), null);
        if (ec.getForeColor().isSet())
            map.put(ec.getForeColor().getRgbColor(), null);
        if (ec.getUnderline().getColor().isSet())
            map.put(ec.getUnderline().getColor().getRgbColor(), null);
    }

    /**
     * Nothing is collected for an unset background, or for one whose pattern is -1, even when its
     * colors are set.
     */
    private void collectBackgroundColor(Background back, Map map) {
        if (!back.isSet() || (back.getBackPattern() == -1))
            return;
        if (back.getColorBackground().isSet())
            map.put(back.getColorBackground().getRgbColor(), null);
        if (back.getColorPattern().isSet())
            map.put(back.getColorPattern().getRgbColor(), null);
    }

    /**
     * Nil borders, and borders without a set color, contribute nothing.
     */
    private void collectBorderColor(Border border, Map map) {
        if (border.isNil() || !border.getColor().isSet())
            return;
        map.put(border.getColor().getRgbColor(), null);
    }

    private String listLevelText(ParaSubList sub) {
        String bullet = sub.getBullet(false);
        int[] nums = sub.getNumbers();
        StringBuffer buff = new StringBuffer("\\'");
        int countAdj = 0;
        boolean unicodeAdded = false;
        for (int ii = 0; ii < bullet.length(); ii++) {
            int num = -1;
            for (int jj = 0; jj < nums.length; jj++) {
                // A position listed in nums is a placeholder, and its level number is jj + level +
                // 1 - nums.length. At level 2 with three placeholders, they refer to levels 0, 1
                // and 2.
                if (nums[jj] == ii) {
                    num = jj + sub.getLevel() + 1 - nums.length;
                    break;
                }
            }
            if (num != -1)
                buff.append("\\'0").append(Integer.toString(num));
            else {
                if (bullet.charAt(ii) <= 0x7f) {          // ASCII characters are written as is
                    if (unicodeAdded) {
                        buff.append(' ');
                        unicodeAdded = false;
                    }
                    buff.append(bullet.charAt(ii));
                }
                else {
                    buff.append("\\u");
                    buff.append(Integer.toString((short)bullet.charAt(ii)));
                    unicodeAdded = true;
                }
            }
            // countAdj counts every template position, placeholders included, which makes it the
            // text length written at the front.
            countAdj++;
        }
        // The hex count goes in after the initial \' (index 2). A count up to 15 gets a leading 0,
        // so 2 becomes 02 while 16 stays 10.
        buff.insert(2, Integer.toHexString(countAdj));
        if (countAdj <= 15)
            buff.insert(2, '0');
        return buff.toString();
    }

    /**
     * Converts zero-based placeholder positions to the one-based \' offsets and skips -1 entries.
     * {0, 2} gives \'01\'03; 14 gives \'0f; 15 gives \'10 with no leading zero. Null or empty
     * input yields an empty string.
     */
    private String numbersText(int[] nums) {
        if ((nums == null) || (nums.length == 0))
            return "";
        StringBuffer buff = new StringBuffer();
        for (int ii = 0; ii < nums.length; ii++) {
            if (nums[ii] != -1)
                buff.append("\\'").append((nums[ii] < 15) ? "0" : "").append(Integer.toHexString(nums[ii] + 1));
        }
        return buff.toString();
    }


    /** Called in response to a new element. Opens a group with the run's char props before text, tabs and
     *  containers and closes the open group before other elements.
     *
     *  @param newElement New element.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void handleElement(Element newElement) throws IOException, OutputLimitationException, TinyException {
        // After a hard page break, visitBreak leaves pendingBreak set. If the next element is not
        // a paragraph, the last paragraph's props are started again with the default char's
        // differences, so content after \page has paragraph formatting. If it is a paragraph,
        // openPara is cleared so flushPara writes no \par for the paragraph before the break.
        super.handleElement(newElement);
        if (currentState().pendingBreak) {
            currentState().pendingBreak = false;
            if (!(newElement instanceof ElementPara)) {
                // The level is -1 outside tables. For a table element it is one less than the
                // current table's level; for anything else it is the current table's level.
                int level = !hasTable() ? -1 :
                                ((newElement instanceof ElementTable) ? currentTable().getLevel() - 1 : currentTable().getLevel());
                startPara(currentState().para, level, false);
                writeCharDiff(currentState().defaultChar, currentState().paraChar, true, true, false);
                currentState().runChar.assign(currentState().defaultChar, Property.MODE_ASSIGN);
            }
            else
                currentState().openPara = null;
        }
        // Soft line ends, and breaks other than a hard page break, write nothing here and leave
        // the run group as it is.
        if (((newElement instanceof ElementEoln) && (((ElementEoln)newElement).getBreak() != ElementEoln.HARD)) ||
                ((newElement instanceof ElementBreak) && (((ElementBreak)newElement).getBreak() != ElementBreak.HARD_PAGE)))
            return;
        // Text, tabs and non-paragraph containers need the run's char props, so a group is opened
        // with the run's differences from the paragraph default unless one is already open. A
        // space follows when keywords were written. Every other element except a paragraph end
        // closes the open group.
        if ((newElement instanceof ElementText) || (newElement instanceof ElementTab) ||
                ((newElement instanceof ElementContainer) && !(newElement instanceof ElementPara))) {
            if (currentState().groupOpen)
                return;
            writer.write("{");
            if (writeCharDiff(currentState().runChar, currentState().defaultChar, true, false, true))
                writer.write(" ");
            currentState().groupOpen = true;
        }
        else if (!(newElement instanceof ElementParaEnd))
            closeGroup();
    }

    /** Called when we encounter a new section of this document.
     *
     *  @param section Section that has started.
     *  @throws IOException if not able to write.
     */
    @Override
    public void visitSection(ElementSection section) throws IOException {
        // After entering the section, fieldData advances once for each page break output for the
        // section (for example, 2 breaks advance it twice), so page fields in the section read the
        // count reached.
        this.writingHeaders = true;
        int breaks = section.getNumPageBreaksOutput();
        this.currentSection = section;
        // advance the page number once for each page break output for this section
        this.fieldData.enterSection(this.currentSection, -1);
        while (breaks-- > 0) {
            this.fieldData.advance(true);
        }
        // \sect ends the previous section and \sectd resets section props, so every property the
        // new section needs is written again after it.
        writer.write("\r\n\\sect\\sectd");
        // Break types 0 to 3 map to none, page, even and odd; other values write no break keyword.
        switch (section.getPageBreak()) {
            case 0:
                writer.write("\\sbknone");
                break;
            case 1:
                writer.write("\\sbkpage");
                break;
            case 2:
                writer.write("\\sbkeven");
                break;
            case 3:
                writer.write("\\sbkodd");
                break;
        }
        this.writeColumns(section);
        if (section.getTitlePage().getValue()) {
            writer.write("\\titlepg");
        }
        if (section.getPrintBinFirstPage().isSet()) {
            writer.write("\\binfsxn" + section.getPrintBinFirstPage().getValue());
        }
        if (section.getPrintBinPages().isSet()) {
            writer.write("\\binsxn" + section.getPrintBinPages().getValue());
        }
        // Paper size, margins and gutter are written only when they differ from the document's
        // first section. Landscape is written only when this section is landscape and the first
        // section is not.
        ElementSection docsec = this.document.getHeader().getSection();
        if (section.getPaperWidth().getValue() != docsec.getPaperWidth().getValue()) {
            writer.write("\\pgwsxn" + section.getPaperWidth().getValue());
        }
        if (section.getPaperHeight().getValue() != docsec.getPaperHeight().getValue()) {
            writer.write("\\pghsxn" + section.getPaperHeight().getValue());
        }
        if (section.getMarginTop().getValue() != docsec.getMarginTop().getValue()) {
            writer.write("\\margtsxn" + section.getMarginTop().getValue());
        }
        if (section.getMarginLeft().getValue() != docsec.getMarginLeft().getValue()) {
            writer.write("\\marglsxn" + section.getMarginLeft().getValue());
        }
        if (section.getMarginRight().getValue() != docsec.getMarginRight().getValue()) {
            writer.write("\\margrsxn" + section.getMarginRight().getValue());
        }
        if (section.getMarginBottom().getValue() != docsec.getMarginBottom().getValue()) {
            writer.write("\\margbsxn" + section.getMarginBottom().getValue());
        }
        if (section.getGutterWidth().getValue() != docsec.getGutterWidth().getValue()) {
            writer.write("\\guttersxn" + section.getGutterWidth().getValue());
        }
        if (section.getLandscape().getValue() && !docsec.getLandscape().getValue()) {
            writer.write("\\lndscpsxn");
        }

        // Header and footer distances are written when they differ from the document's value or
        // from 720. The only case left out is a value of 720 that equals the document's.
        if ((section.getMarginHeader().getValue() != docsec.getMarginHeader().getValue()) ||
                (section.getMarginHeader().getValue() != 720))
            writer.write("\\headery" + section.getMarginHeader().getValue());
        if ((section.getMarginFooter().getValue() != docsec.getMarginFooter().getValue()) ||
                (section.getMarginFooter().getValue() != 720))
            writer.write("\\footery" + section.getMarginFooter().getValue());
        if (section.getPageRestart().getValue())
            writer.write("\\pgnrestart\\pgnstarts" + section.getPageStartNum().getValue());
        writeSectionBorders(section);

        // start the current paragraph again in the new section
        startPara(currentState().para, -1, true);

        writer.write("\r\n");
        // startPara above made the restarted paragraph pending. sectionPending tells visitParaChar
        // to drop that paragraph without writing \par when the next paragraph begins; visitDisplay
        // clears the flag once text is written.
        currentState().sectionPending = true;
    }

    /**
     * Page borders are written only when at least one side is not nil. \pgbrdropt32 comes first,
     * then the sides in top, left, bottom, right order through the pending buffer, which is
     * written and cleared here.
     */
    private void writeSectionBorders(ElementSection section) throws IOException {
        if (!section.getBorder().getLeft().isNil() ||
            !section.getBorder().getTop().isNil() ||
            !section.getBorder().getRight().isNil() ||
            !section.getBorder().getBottom().isNil()) {
        writer.write("\\pgbrdropt32");
        writeBorder("pgbrdrt", section.getBorder().getTop());
        writeBorder("pgbrdrl", section.getBorder().getLeft());
        writeBorder("pgbrdrb", section.getBorder().getBottom());
        writeBorder("pgbrdrr", section.getBorder().getRight());
        writer.write(pending.toString());
        pending.setLength(0);
        writer.write("\r\n");
        }
    }

    /**
     * Writes \cols and \colsx with the first column's space. When the columns are unequal, every
     * column but the last gets \colno (one-based), \colw and \colsr, and the last gets \colno and
     * \colw only; with 3 columns, \colno3 has no \colsr.
     */
    private void writeColumns(ElementSection section) throws IOException {
        if (section.getColumns().isColumns()) {
            writer.write("\\cols" + section.getColumns().getNumColumns() +
                    "\\colsx" + section.getColumns().getColumn(0).getSpace());
            if (!section.getColumns().isColumnsEqual()) {
                for (int ii = 0; ii < section.getColumns().getNumColumns() - 1; ii++) {
                    writer.write("\\colno" + (ii + 1) +
                            "\\colw" + section.getColumns().getColumn(ii).getWidth() +
                            "\\colsr" + section.getColumns().getColumn(ii).getSpace());
                }
                writer.write("\\colno" + (section.getColumns().getNumColumns()) +
                        "\\colw" + section.getColumns().getColumn(section.getColumns().getNumColumns() - 1).getWidth());
            }
        }
    }

    /** Called when we encounter a new header.
     *
     *  @param header Header that has started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitHeader(ElementHeader header) throws IOException {
        // Opens the destination named by the header's slot and gives it its own BodyState, which
        // visitHeaderEnd pops.
        pushBodyState();
        writer.write("{\\" + HEADER_NAMES[header.getHeaderInd()] + " ");
    }

    @Override
    public void visitHeaderEnd(ElementHeaderEnd end) throws IOException {
        // lastElement is set by updateTablePos. When the last element was a paragraph or a table
        // end, no \par is added; for any other element, the run's differences and \par are written
        // before the destination closes.
        switch (currentState().lastElement.getType())
        {
            case Element.TYPE_PARA:
            case Element.TYPE_TABLE_END:
                break;
            default:
                // end the pending paragraph
                writeCharDiff(currentState().runChar, currentState().defaultChar, false, false, false);
                writer.write("\\par");
                break;
        }
        writer.write("}\r\n");
        popBodyState();
    }

    /**
     * Destination names indexed by slot. The constructor's loop and getHeaderInd both use these
     * indexes, with 0 to 3 for headers and 4 to 7 for footers, in the same suffix order.
     */
    static final String HEADER_NAMES[] = {
        "header",
        "headerf",
        "headerr",
        "headerl",
        "footer",
        "footerf",
        "footerr",
        "footerl",
    };

    /** Called when we encounter a new table.
     *
     *  @param table table that has started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitTable(ElementTable table) throws IOException {
        // The warning is logged once per writer, the first time a table has more than 63 columns;
        // the table is still written.
        if (!warnedWide && (table.getNumColumns() > 63)) {
            warnedWide = true;
            LOG.warn("table sized[" + table.getNumColumns() + "," + table.getNumRows()
                    + "] is over 63 columns. Word cannot read a document with tables over 63 columns wide");
        }
        // A new TablePos becomes this table's user object, so row count and cell status start at
        // zero for every table, nested ones included.
        this.setUserObject(new TablePos());
        // Any pending paragraph is ended with \par before the table's rows begin.
        this.flushPara();
    }

    /**
     * Set when a nested table ends. acceptsElement consumes it on the next element that arrives while a
     * table is still open.
     */
    private boolean tableEnded = false;

    @Override
    public void visitTableEnd(ElementTableEnd end) throws IOException {
        // tableEnded is set only when a nested table ends (depth above 1). It tells acceptsElement
        // that the enclosing cell may need a placeholder paragraph.
        tableEnded = this.tableDepth() > 1;
        DebugTrace.traceIf(this.tableDepth() > 2);
        // At depth 2, a nested table has ended inside a top-level cell. The outer row's definition
        // is written from the outer table's row count (nestedOrOrig true), and a paragraph is
        // restarted at level 1 with openPara cleared, so no extra \par follows.
        if (this.tableDepth() == 2) {
            // a nested table ended - write the enclosing row and restart the paragraph in its cell
            writeRow(this.tableAt(this.tableDepth() - 2),
                    this.rowAt(this.tableDepth() - 2), true);
            startPara(currentState().para, this.tableDepth() - 1, false);
            currentState().openPara = null;
        }
    }

    /** Starts the last paragraph of the body in the table, or writes \intbl\itap if there is none.
     */
    private void writeNestedPlaceholder(ElementList body, int level) throws IOException {
        // Walks the cell body backwards to find its last paragraph and starts that paragraph at
        // the given level even if it is collapsed. A body without a paragraph gets a bare
        // \intbl\itapN instead.
        for (ListIterator i = body.listIterator(body.size()); i.hasPrevious(); ) {
            Element e = (Element)i.previous();
            if (e.getType() == Element.TYPE_PARA) {
                startPara((ElementPara)e, level, true);
                return;
            }
        }
        writer.write("\\intbl\\itap" + level + " ");
    }

    /** Called when we encounter a new row.
     *
     *  @param row Row that has started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitRow(ElementRow row) throws IOException {
        // Rows of top-level tables are marked not nested, so their \trowd definition is written by
        // the first paragraph or cell end. Rows of nested tables are marked nested, because
        // visitRowEnd writes their definition.
        this.setNested(this.currentTable().getLevel() != 1);
        this.incrementRowCount();
    }

    @Override
    public void visitRowEnd(ElementRowEnd rowEnd) throws IOException {
        // A level-1 row is wrapped as {definition \row}. A nested row is wrapped as
        // {{\*\nesttableprops definition \nestrow}{\nonesttables\par}}. Both are followed by
        // \pard, so the next paragraph does not carry table props.
        if (currentTable().getLevel() == 1)
            writer.write("\r\n{");
        else
            writer.write("\r\n{{\\*\\nesttableprops");
        writeRow(currentTable(), rowEnd.getRow(), false);
        if (currentTable().getLevel() == 1)
            writer.write("\\row}\\pard\r\n");
        else
            writer.write("\\nestrow}{\\nonesttables\\par}}\\pard\r\n");
    }

    /** Called when we encounter a new cell.
     *
     *  @param cell Cell that has started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitCell(ElementCell cell) throws IOException {
        // Each cell starts without content; startPara sets the flag when it starts a paragraph
        // inside the cell.
        this.setCellContent(false);
    }

    @Override
    public void visitCellEnd(ElementCellEnd cellEnd) throws IOException {
        // If no paragraph has written the row definition yet, it is written now. A cell with no
        // content gets a placeholder paragraph before its cell mark.
        if (this.hasTable()) {
            if (!this.isNested())
                writeRow(currentTable(), currentRow(), false);
            if (!this.hasCellContent()) {
                writeNestedPlaceholder(this.currentCell().getBody(), this.currentTable().getLevel());
            }
        }
        // Top-level cells end with \cell, and nested cells with \nestcell plus a \nonesttables
        // paragraph. openPara is then cleared, so flushPara adds no \par after the cell mark.
        if (this.currentTable().getLevel() == 1)
            writer.write("\\cell\r\n");
        else
            writer.write("\\nestcell{\\nonesttables\\par}\r\n");
        currentState().openPara = null;
    }

    /** Called when we encounter a new field.  If this is an index entry, then only the entry
     *  is written. Otherwise the field result is set and the field instruction is written.
     *
     *  @param field Field that has started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitField(ElementField field) throws IOException {
        // A FieldStack entry is pushed for every field, index entries included; visitFieldEnd pops
        // it in a finally block.
        currentState().fieldStack.add(new FieldStack(field));
        closeGroup();
        // When the field body starts with a char that differs from the current run, the run
        // switches to it and a group is opened with its differences. The entry is marked braced so
        // visitFieldEnd writes the matching brace.
        if ((field.getElementBody().size() > 0) && (field.getElementBody().getFirstElement() instanceof ElementChar)) {
            ElementChar ch = (ElementChar)field.getElementBody().getFirstElement();
            if (!ch.equals(currentState().runChar)) {
                currentState().runChar.assign(ch, Property.MODE_ASSIGN);
                writer.write("{");
                if (writeCharDiff(currentState().runChar, currentState().defaultChar, false, false, true))
                    writer.write(" ");
                ((FieldStack)currentState().fieldStack.get(currentState().fieldStack.size() - 1)).braced = true;
                currentState().groupOpen = true;
            }
        }
        // An index entry is written as a hidden \xe group: the word, an optional \: sub entry, the
        // \bxe and \ixe flags and an optional \txe reference. No field instruction or result is
        // written for it.
        if (field instanceof ElementFieldIndexEntry) {
            ElementFieldIndexEntry index = (ElementFieldIndexEntry)field;
            StringBuffer str = new StringBuffer("{\\v\\xe{" + index.getWord());
            if (index.isSubEntry())
                str.append("\\:").append(index.getSubEntry());
            if (index.isBold())
                str.append("\\bxe");
            if (index.isItalic())
                str.append("\\ixe");
            str.append('}');
            if (index.getReferenceText() != null)
                str.append("{\\txe ").append(index.getReferenceText()).append("}");
            str.append('}');
            writer.write(str.toString());
            return;
        }
        // The field's result, such as a page number, is set from fieldData and the current run
        // char before the instruction is written. The instruction is escaped in the codepage of
        // the run's ASCII font.
        field.setResult(fieldData, currentState().runChar);
        String instr = escapeText(this.document.getHeader().getFont(currentState().runChar.getFont().
                                     getAscii().getValue()).getCodepage(), field.getInstrText());
        writer.write("{\\field{\\*\\fldinst " + instr + " }{\\fldrslt ");
        // If a run group is open (the braced case above), one more brace opens inside \fldrslt;
        // closeGroup in visitFieldEnd writes its closing brace.
        if (currentState().groupOpen)
            writer.write("{");
    }

    @Override
    public void visitFieldEnd(ElementFieldEnd fieldEnd) throws IOException {
        try {
            // Closing writes any open run group's brace, then the braced brace if there is one,
            // then the braces of \fldrslt and \field. An index entry has none of these and returns
            // right after closeGroup. TOC fields are followed by \pard\plain.
            closeGroup();
            if (fieldEnd.getField() instanceof ElementFieldIndexEntry)
                return;
            if (((FieldStack)currentState().fieldStack.get(currentState().fieldStack.size() - 1)).braced)
                writer.write("}");
            writer.write("}}");
            if (fieldEnd.getField() instanceof ElementFieldTOC)
                writer.write("\\pard\\plain");
            writer.write("\r\n");
        }
        finally {
            currentState().fieldStack.remove(currentState().fieldStack.size() - 1);
        }
    }

    /**
     * One entry for each open field in the current BodyState. braced records whether visitField
     * opened an extra group.
     */
    private class FieldStack {
        public ElementContainer field;
        public boolean braced;

        public FieldStack(ElementContainer container) { field = container; braced = false; }
    }

    /** Called when we encounter a char change. Writes the paragraph's char props if they are still pending, then
     *  opens a group with the differences of the new char props.
     *
     *  @param newElement char that has started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitChar(ElementChar newElement) throws IOException {
        // The first char of a paragraph (charPending is set by startPara) writes its differences
        // from paraChar as paragraph-level props, with size and font forced and effects left out,
        // and becomes defaultChar.
        if (currentState().charPending) {
            writeCharDiff(newElement, currentState().paraChar, true, true, false);
            currentState().defaultChar.assign(newElement, Property.MODE_ASSIGN);

            // Emboss, engrave and vertical alignment are cleared in defaultChar, so a run group
            // whose char has them writes them again instead of assuming them from the paragraph.
            currentState().defaultChar.getEmboss().setValue(false);
            currentState().defaultChar.getEngrave().setValue(false);
            currentState().defaultChar.getVertAlign().setValue(0);

            currentState().charPending = false;
        }
        // Each char change opens a new group holding the run's differences from defaultChar,
        // effects included.
        currentState().runChar.assign(newElement, Property.MODE_ASSIGN);
        writer.write("{");
        if (writeCharDiff(currentState().runChar, currentState().defaultChar, false, false, true))
            writer.write(" ");
        currentState().groupOpen = true;
    }

    /**
     * Writes the brace for a run group opened by handleElement, visitChar or visitField, and does
     * nothing when no group is open.
     */
    private void closeGroup() throws IOException {
        if (!currentState().groupOpen)
            return;
        writer.write("}");
        currentState().groupOpen = false;
    }

    /**
     * Compares two char props and writes only the differing keywords. It returns true when
     * anything was written, so the caller can add a space delimiter. sizeChanged and fontChanged
     * force \fs and \f; writeEffects adds subscript or superscript, emboss and engrave.
     */
    private boolean writeCharDiff(ElementChar run, ElementChar para, boolean sizeChanged,
                                  boolean fontChanged, boolean writeEffects) throws IOException {
        StringBuffer buf = new StringBuffer();

        if (run.getStyle().isSet())
            buf.append("\\cs").append(this.document.getHeader().getStyle(
                run.getStyle().getValue()).getNum());
        boolean complexScript = false;
        // A direction change writes \ltrch or \rtlch and sets complexScript, as does, in a bidi
        // document, a run whose ltr value equals the current paragraph's bidi flag. complexScript
        // forces bold, italic, font, size and language to be written in full.
        if ((run.getLtr().getValue() != para.getLtr().getValue()) ||
                (this.document.getHeader().isBidi() && (run.getLtr().getValue() == this.currentState().para.getProps().getBidi().getValue()))) {
            buf.append((run.getLtr().getValue()) ? "\\ltrch" : "\\rtlch");
            complexScript = true;
        }
        // Left-to-right runs compare the region 0 values and the charset-based font name;
        // right-to-left runs compare the region 2 values and the complex-script font.
        if (run.getLtr().getValue()) {
            if (complexScript || (run.getBoldByRegion(0).getValue() !=
                    para.getBoldByRegion(0).getValue()))
                buf.append((run.getBoldByRegion(0).getValue()) ? "\\b" : "\\b0");
            if (complexScript || (run.getItalicByRegion(0).getValue() !=
                    para.getItalicByRegion(0).getValue()))
                buf.append((run.getItalicByRegion(0).getValue()) ? "\\i" : "\\i0");
            if (complexScript || fontChanged || !run.getFontNameByCharset().equals(
                    para.getFontNameByCharset()))
                buf.append("\\f").append(this.document.getHeader().getFont(run.getFontNameByCharset()).getNum());
            if (complexScript || sizeChanged || (run.getFontSizeByRegion(0).getValue() !=
                    para.getFontSizeByRegion(0).getValue()))
                buf.append("\\fs").append(run.getFontSizeByRegion(0).getValue());
            // Outside the complex-script case, language is written only when the run has one that
            // differs from the paragraph's.
            if (complexScript || ((run.getLang().getLatin().getValue() != null) &&
                    !run.getLang().getLatin().getValue().equals(para.getLang().getLatin().getValue())))
                buf.append("\\lang").append(LocaleUtils.toLcid(run.getLang().getLatin().getValue()));
        }
        else {
            if (complexScript || (run.getBoldByRegion(2).getValue() !=
                    para.getBoldByRegion(2).getValue()))
                buf.append((run.getBoldByRegion(2).getValue()) ? "\\b" : "\\b0");
            if (complexScript || (run.getItalicByRegion(2).getValue() !=
                    para.getItalicByRegion(2).getValue()))
                buf.append((run.getItalicByRegion(2).getValue()) ? "\\i" : "\\i0");
            if (complexScript || fontChanged || !run.getFont().getCs().getValue().equals(
                    para.getFont().getCs().getValue()))
                buf.append("\\f").append(this.document.getHeader().getFont(run.getFont().getCs().getValue()).getNum());
            if (complexScript || sizeChanged || (run.getFontSizeByRegion(2).getValue() !=
                    para.getFontSizeByRegion(2).getValue()))
                buf.append("\\fs").append(run.getFontSizeByRegion(2).getValue());
            if (complexScript || ((run.getLang().getBidi().getValue() != null) &&
                    !run.getLang().getBidi().getValue().equals(para.getLang().getBidi().getValue())))
                buf.append("\\lang").append(LocaleUtils.toLcid(run.getLang().getBidi().getValue()));
        }
        if (run.getHidden().getValue() != para.getHidden().getValue())
            buf.append((run.getHidden().getValue()) ? "\\v" : "\\v0");
        if ((run.getLang().getEastAsia().getValue() != null) &&
                !run.getLang().getEastAsia().getValue().equals(para.getLang().getEastAsia().getValue()))
            buf.append("\\langfe").append(LocaleUtils.toLcid(run.getLang().getEastAsia().getValue()));
        // Highlight, color and underline color compare the whole color property. The number
        // appended comes from the header's color table, which the constructor built.
        if (!run.getBackColor().equals(para.getBackColor()))
            buf.append("\\highlight").append(
                    this.document.getHeader().getColor(run.getBackColor().getRgbColor()));
        if (!run.getForeColor().equals(para.getForeColor()))
            buf.append("\\cf").append(this.document.getHeader().getColor(
                    run.getForeColor().getRgbColor()));
        if (run.getScale().getValue() != para.getScale().getValue())
            buf.append("\\charscalex").append(run.getScale().getValue());
        if (!run.getUnderline().getColor().equals(para.getUnderline().getColor()))
            buf.append("\\ulc").append(this.document.getHeader().getColor(
                    run.getUnderline().getColor().getRgbColor()));
        if (run.getAllCaps().getValue() != para.getAllCaps().getValue())
            buf.append((run.getAllCaps().getValue()) ? "\\caps" : "\\caps0");
        if (run.getSmallCaps().getValue() != para.getSmallCaps().getValue())
            buf.append((run.getSmallCaps().getValue()) ? "\\scaps" : "\\scaps0");
        if (run.getShadow().getValue() != para.getShadow().getValue())
            buf.append((run.getShadow().getValue()) ? "\\shadow" : "\\shadow0");
        if (run.getOutline().getValue() != para.getOutline().getValue())
            buf.append((run.getOutline().getValue()) ? "\\outl" : "\\outl0");
        // A strike change first turns off the paragraph's strike type and then turns on the run's.
        // Para 1 with run 2 gives \strike0\striked1; para 2 with run 0 gives only \striked0.
        if (run.getStrikeThrough().getValue() != para.getStrikeThrough().getValue()) {
            switch (para.getStrikeThrough().getValue()) {
                case 1: buf.append("\\strike0"); break;
                case 2: buf.append("\\striked0"); break;
            }
            switch (run.getStrikeThrough().getValue()) {
                case 1: buf.append("\\strike"); break;
                case 2: buf.append("\\striked1"); break;
            }
        }
        // Underline types 0 to 4 map to off, single, double, word and thick; any other value
        // writes nothing, even when it differs.
        if (run.getUnderline().getType().getValue() != para.getUnderline().getType().getValue()) {
            switch (run.getUnderline().getType().getValue()) {
                case 0: buf.append("\\ul0"); break;
                case 1: buf.append("\\ul"); break;
                case 2: buf.append("\\uldb"); break;
                case 3: buf.append("\\ulw"); break;
                case 4: buf.append("\\ulth"); break;
            }
        }
        // Only turning an effect on is written: a run without emboss or engrave writes no off
        // keyword, and vertical alignments other than 1 and 2 write nothing.
        if (writeEffects) {
            if (run.getVertAlign().getValue() != para.getVertAlign().getValue()) {
                if (run.getVertAlign().getValue() == 2)
                    buf.append("\\sub");
                else if (run.getVertAlign().getValue() == 1)
                    buf.append("\\super");
            }
            if (run.getEmboss().getValue() && (run.getEmboss().getValue() != para.getEmboss().getValue()))
                buf.append("\\embo");
            if (run.getEngrave().getValue() && (run.getEngrave().getValue() != para.getEngrave().getValue()))
                buf.append("\\impr");
        }
        // Keywords are gathered in buf and written at once, so the return value shows whether
        // anything was output.
        if (buf.length() > 0) {
            writer.write(buf.toString());
            return true;
        }
        return false;
    }

    /**
     * Writes char props as absolute values rather than as differences, with one keyword for each
     * set property; the constructor uses it for list level char props. \f is written whenever the
     * ASCII font name resolves, whether or not it is set.
     */
    private boolean writeCharProps(ElementChar run) throws IOException {
        StringBuffer buf = new StringBuffer();
        if (run.getStyle().isSet())
            buf.append("\\cs").append(this.document.getHeader().getStyle(run.getStyle().getValue()).getNum());
        if (run.getBoldByRegion(0).isSet())
            buf.append((run.getBoldByRegion(0).getValue()) ? "\\b" : "\\b0");
        if (run.getItalicByRegion(0).isSet())
            buf.append((run.getItalicByRegion(0).getValue()) ? "\\i" : "\\i0");
        if (run.getHidden().isSet())
            buf.append((run.getHidden().getValue()) ? "\\v" : "\\v0");
        FontAttributes font = this.document.getHeader().getFont(run.getFont().getAscii().getValue());
        DebugTrace.traceIf(font == null);
        if (font != null)
            buf.append("\\f").append(font.getNum());
        if (run.getFont().getCs().isSet()) {
            font = this.document.getHeader().getFont(run.getFont().getCs().getValue());
            if (font != null)
                buf.append("\\af").append(font.getNum());
        }
        if (run.getFontSizeByRegion(0).isSet())
            buf.append("\\fs").append(run.getFontSizeByRegion(0).getValue());
        if (run.getFontSizeByRegion(2).isSet())
            buf.append("\\afs").append(run.getFontSizeByRegion(2).getValue());
        if (run.getLang().getLatin().isSet())
            buf.append("\\lang").append(LocaleUtils.toLcid(run.getLang().getLatin().getValue()));
        if (run.getLang().getEastAsia().isSet())
            buf.append("\\langfe").append(LocaleUtils.toLcid(run.getLang().getEastAsia().getValue()));
        if (run.getLtr().isSet())
            buf.append((run.getLtr().getValue()) ? "\\ltrch" : "\\rtlch");
        DebugTrace.traceIf(run.getBackColor().isSet());
        if (run.getBackColor().isSet())
            buf.append("\\highlight").append(
                    this.document.getHeader().getColor(run.getBackColor().getRgbColor()));
        if (run.getForeColor().isSet())
            buf.append("\\cf").append(this.document.getHeader().getColor(
                run.getForeColor().getRgbColor()));
        if (run.getScale().isSet())
            buf.append("\\charscalex").append(run.getScale().getValue());
        if (run.getUnderline().getColor().isSet())
            buf.append("\\ulc").append(this.document.getHeader().getColor(
                    run.getUnderline().getColor().getRgbColor()));
        if (run.getAllCaps().isSet())
            buf.append((run.getAllCaps().getValue()) ? "\\caps" : "\\caps0");
        if (run.getSmallCaps().isSet())
            buf.append((run.getSmallCaps().getValue()) ? "\\scaps" : "\\scaps0");
        if (run.getShadow().isSet())
            buf.append((run.getShadow().getValue()) ? "\\shadow" : "\\shadow0");
        if (run.getOutline().isSet())
            buf.append((run.getOutline().getValue()) ? "\\outl" : "\\outl0");
        // Strike type 0 writes both \strike0 and \striked0, since absolute props have no base to
        // compare with.
        if (run.getStrikeThrough().isSet()) {
            switch (run.getStrikeThrough().getValue()) {
                case 0: buf.append("\\strike0\\striked0"); break;
                case 1: buf.append("\\strike"); break;
                case 2: buf.append("\\striked1"); break;
            }
        }
        if (run.getUnderline().isSet()) {
            switch (run.getUnderline().getType().getValue()) {
                case 0: buf.append("\\ul0"); break;
                case 1: buf.append("\\ul"); break;
                case 2: buf.append("\\uldb"); break;
                case 3: buf.append("\\ulw"); break;
                case 4: buf.append("\\ulth"); break;
            }
        }
        if (buf.length() > 0) {
            writer.write(buf.toString());
            return true;
        }
        return false;
    }

    @Override
    public void visitParaChar(ElementPara par, ElementChar ch) throws IOException {
        // When a section has just started, its restarted paragraph is dropped without \par, and
        // the new paragraph takes its place.
        if (currentState().sectionPending) {
            currentState().sectionPending = false;
            currentState().openPara = null;
        }
        // The previous paragraph is ended first; a collapsed paragraph then writes nothing more.
        flushPara();
        if (par.isCollapsed())
            return;
        // In a top-level row whose definition has not gone out yet, the definition is written
        // before the row's first paragraph.
        if (this.hasTable() && !this.isNested())
            writeRow(currentTable(), currentRow(), false);
        startPara(par, this.hasTable() ? this.currentTable().getLevel() : -1, false);
    }

    /** Adds a paragraph mark, closing the pending paragraph (if any).
     */
    void flushPara() throws IOException {
        // A null openPara means no paragraph is pending, as after a cell end, a nested table's end
        // or a textbox start, so nothing is written.
        if (currentState().openPara == null)
            return;

        // The run's differences from the paragraph default are written before \par, so the
        // paragraph mark carries the last run's formatting.
        writeCharDiff(currentState().runChar, currentState().defaultChar, false, false, false);
        writer.write("\\par\r\n");
        currentState().openPara = null;
    }

    /** Writes the start of a paragraph with its props and makes it the pending paragraph.
     */
    void startPara(ElementPara par, int level, boolean isEmpty) throws IOException {
        // Collapsed paragraphs are skipped unless isEmpty is set; visitSection and
        // writeNestedPlaceholder pass true to force a paragraph start.
        if (!isEmpty && par.isCollapsed())
            return;
        // A level above 0 marks the cell at that table depth as having content, so visitCellEnd
        // adds no placeholder.
        if (level > 0)
            setCellContentAt(level - 1, true);
        // \pard\plain resets paragraph and char props, so everything is written again from par's
        // own props.
        writer.write("\\pard\\plain");
        if ((par.getProps().getStyle().getValue() != null) && (par.getProps().getStyle().getValue().length() > 0))
            writer.write("\\s" + this.document.getHeader().getStyle(par.getProps().getStyle().getValue()).getNum());
        writeParaProps(par);
        currentState().charPending = true;

        // Paragraphs inside a table get \intbl, plus \itapN for nested levels; level 1 needs no
        // \itap.
        if (level > 0) {
            if (this.hasTable()) {
                writer.write("\\intbl");
                if (level != 1)
                    writer.write("\\itap" + level);
            }
        }

        if (par.getListIndex().getValue() != -1)
            writer.write("\\ls" + par.getListIndex().getValue() +
                    "\\ilvl" + par.getListLevel().getValue());
        // The run char starts from paraChar, with its direction set opposite to the paragraph's
        // bidi flag. par is copied into para so that later comparisons, including the bidi check
        // in writeCharDiff, use it.
        currentState().runChar.assign(currentState().paraChar, Property.MODE_ASSIGN);
        currentState().runChar.getLtr().setValue(!par.getProps().getBidi().getValue());
        currentState().para.assign(par);
        currentState().openPara = par;
    }

    /**
     * Writes the paragraph keywords for both startPara and the stylesheet. It always returns true.
     */
    private boolean writeParaProps(ElementPara par) throws IOException {
        if (this.document.getHeader().isBidi())
            writer.write((par.getProps().getBidi().getValue()) ? "\\rtlpar" : "\\ltrpar");
        // 'd' and 'j' both map to \qj. An alignment not listed here writes no keyword.
        switch (par.getProps().getAlignment().getValue()) {
            case 'c': writer.write("\\qc"); break;
            case 'd':
            case 'j': writer.write("\\qj"); break;
            case 'l': writer.write("\\ql"); break;
            case 'r': writer.write("\\qr"); break;
        }
        int left = par.getActualLeftIndent();
        // \fi is the first indent minus the left indent, so first 360 with left 720 gives
        // \fi-360\li720. In right-to-left paragraphs, \li gets the right indent and \ri the left
        // indent.
        if (!par.getProps().getBidi().getValue()) {
            writer.write("\\fi" + (par.getActualFirstIndent() - left) + "\\li" + left);
            writer.write("\\ri" + par.getProps().getIndent().getRight().getValue());
        }
        else {
            writer.write("\\fi" + (par.getActualFirstIndent() - left) + "\\li" + par.getProps().getIndent().getRight().getValue());
            writer.write("\\ri" + left);
        }
        writer.write((par.getProps().getWidows().getValue()) ? "\\widctlpar" : "\\nowidctlpar");
        if (par.getProps().getKeepTogether().getValue())
            writer.write("\\keep");
        if (par.getProps().getKeepWithNext().getValue())
            writer.write("\\keepn");
        if (par.getProps().getPageBreakBefore().getValue())
            writer.write("\\pagebb");
        if (par.getProps().getSpacing().getBefore().getValue() != 0)
            writer.write("\\sb" + par.getProps().getSpacing().getBefore().getValue());
        // Line spacing is written only when it is non-zero. Rule -1 writes the negated value (280
        // gives \sl-280). Rule 0 writes \slmult1 with the value unless the value is 240. Rule 1
        // writes the value as is.
        if (par.getProps().getSpacing().getLine().getValue() != 0) {
            switch (par.getProps().getSpacing().getLineRule().getValue()) {
                case -1:
                    writer.write("\\sl" + -par.getProps().getSpacing().getLine().getValue());
                    break;
                case 0:
                    if (par.getProps().getSpacing().getLine().getValue() != 240) {
                        writer.write("\\slmult1");
                        writer.write("\\sl" + par.getProps().getSpacing().getLine().getValue());
                    }
                    break;
                case 1:
                    writer.write("\\sl" + par.getProps().getSpacing().getLine().getValue());
                    break;
            }
        }
        if (par.getProps().getSpacing().getAfter().getValue() != 0)
            writer.write("\\sa" + par.getProps().getSpacing().getAfter().getValue());
        if (par.getOutlineLevel().getValue() != -1)
            writer.write("\\outlinelevel" + par.getOutlineLevel().getValue());
        writeBorder("brdrt", par.getProps().getBorder().getTop());
        writeBorder("brdrl", par.getProps().getBorder().getLeft());
        writeBorder("brdrb", par.getProps().getBorder().getBottom());
        writeBorder("brdrr", par.getProps().getBorder().getRight());
        // The four borders are gathered in pending, written together, and then pending is cleared
        // for its next user.
        writer.write(pending.toString());
        pending.setLength(0);

        if (par.getProps().getBackground().getShadingPercent() != 0)
            writer.write("\\shading" + par.getProps().getBackground().getShadingPercent());
        switch (par.getProps().getBackground().getBackPattern()) {
            case 1: writer.write("\\bghoriz"); break;
            case 2: writer.write("\\bgvert"); break;
            case 3: writer.write("\\bgfdiag"); break;
            case 4: writer.write("\\bgbdiag"); break;
            case 5: writer.write("\\bgcross"); break;
            case 6: writer.write("\\bgdcross"); break;
            case 7: writer.write("\\bgdkhoriz"); break;
            case 8: writer.write("\\bgdkvert"); break;
            case 9: writer.write("\\bgdkfdiag"); break;
            case 10: writer.write("\\bgdkbdiag"); break;
            case 11: writer.write("\\bgdkcross"); break;
            case 12: writer.write("\\bgdkdcross"); break;
        }
        if (par.getProps().getBackground().getColorPattern().isSet())
            writer.write("\\cfpat" + this.document.getHeader().getColor(par.getProps().getBackground().getColorPattern().getRgbColor()));
        if (par.getProps().getBackground().getColorBackground().isSet())
            writer.write("\\cbpat" + this.document.getHeader().getColor(par.getProps().getBackground().getColorBackground().getRgbColor()));
        // A list paragraph gets the list level's first tab stop, unless the paragraph clears that
        // position.
        if (par.getListIndex().getValue() != -1) {
            ParaSubList sub = this.document.getHeader().getSubListByIndex(par.getListIndex().getValue(), par.getListLevel().getValue());
            if ((sub != null) && sub.getTab().isSet()) {
                int pos = sub.getTab().getTab(0).getPosition();
                if (!par.getProps().getTabs().isTabCleared(pos))
                    writer.write("\\tx" + pos);
            }
        }

        // Tab stops of kind 'x' are skipped. 'c' and 'r' add \tqc and \tqr, the leaders ' and .
        // both become \tldot, and every written stop ends with \tx and its position.
        for (TabAttributes tab : (List<TabAttributes>) par.getProps().getTabs().getAllTabsIncludingStyles()) {
            if (tab.getTabStop() == 'x')
                continue;
            switch (tab.getTabStop()) {
                case 'c': writer.write("\\tqc"); break;
                case 'r': writer.write("\\tqr"); break;
            }
            switch (tab.getLeader()) {
                case '\'':
                case '.': writer.write("\\tldot"); break;
                case '-': writer.write("\\tlhyph"); break;
                case '_': writer.write("\\tlul"); break;
            }
            writer.write("\\tx" + tab.getPosition());
        }
        // In bidi documents the paragraph keywords end with the char direction that matches the
        // paragraph.
        if (this.document.getHeader().isBidi())
            writer.write((par.getProps().getBidi().getValue()) ? "\\rtlch" : "\\ltrch");
        return true;
    }

    /**
     * Writes a full row definition: \trowd with row index, left edge, height, alignment and
     * position, then row props and one cell definition for each cell. setNested(true) marks the
     * current table's row as written, so the definition is not written again for that row.
     */
    private void writeRow(ElementTable table, ElementRow row, boolean nestedOrOrig) throws IOException {
        this.setNested(true);
        // The row index is rowCount - 1, taken from the table one level out when a nested table
        // ends (nestedOrOrig) and from the current table otherwise. The third row gives \irow2.
        int index = nestedOrOrig ?
                ((TablePos)this.userObjectAt(this.tableDepth() - 2)).rowCount - 1 :
                this.getRowCount() - 1;
        // \trleft is the left margin plus the row's space before, less the left padding and twice
        // the cell spacing. Margin 0, before 0, padding 108 and spacing 0 give \trleft-108.
        writer.write("\\trowd\\irow" + index + "\\irowband" + index + ((table.getProps().getLtr().getValue()) ? "" : "\\rtlrow") +
                "\\trgaph" + table.getProps().getPadding().getLeft() + "\\trleft" +
                (table.getProps().getLeftMargin().getWidthTwips() + row.getProps().getTwipsBefore() - table.getProps().getPadding().getLeft() -
                (table.getProps().getCellSpacing().getWidthTwips()) * 2));
        // A height of 0 writes no \trrh.
        if (row.getProps().getHeight().getValue() != 0)
            writer.write("\\trrh" + row.getProps().getHeight().getValue());
        // '*' means no table alignment; any other char is appended directly after \trq.
        if (table.getProps().getAlignment().getValue() != '*')
            writer.write("\\trq" + table.getProps().getAlignment().getValue());
        // Absolutely positioned tables get vertical and horizontal references, then each position
        // as a keyword or value, then the non-zero paddings as \tdfrmtxt distances. Reference
        // values not listed fall back to the margin keywords.
        if (table.isAbsPositioned()) {
            switch (table.getPositionVerticalRelative().getValue()) {
                case 2: writer.write("\\tpvpg"); break;                 // relative to the page vertically
                case 20: writer.write("\\tpvpara"); break;              // relative to the paragraph vertically
                default: writer.write("\\tpvmrg"); break;               // relative to the margin vertically
            }
            switch (table.getPositionHorizontalRelative().getValue()) {
                case 2: writer.write("\\tphpg");  break;                // relative to the page horizontally
                case 10: writer.write("\\tphcol"); break;               // relative to the column horizontally
                default: writer.write("\\tphmrg"); break;               // relative to the margin horizontally
            }
            switch (table.getPositionHorizontal().getValue()) {
                case 'c': writer.write("\\tposxc"); break;
                case 'l': DebugTrace.trace(); writer.write("\\tposxl");  break;
                case 'r': DebugTrace.trace(); writer.write("\\tposxr");  break;
                default: writer.write("\\tposx" + table.getLeft().getValue()); break;
            }
            switch (table.getPositionVertical().getValue()) {
                case 'b': DebugTrace.trace(); writer.write("\\tposyb");  break;
                case 'j': DebugTrace.trace(); writer.write("\\tposyc"); break;
                case 't': writer.write("\\tposyt"); break;
                default: writer.write("\\tposy" + table.getTop().getValue()); break;
            }
            if (table.getProps().getPadding().getLeft() != 0)
                writer.write("\\tdfrmtxtLeft" + table.getProps().getPadding().getLeft());
            if (table.getProps().getPadding().getTop() != 0)
                writer.write("\\tdfrmtxtTop" + table.getProps().getPadding().getTop());
            if (table.getProps().getPadding().getRight() != 0)
                writer.write("\\tdfrmtxtRight" + table.getProps().getPadding().getRight());
            if (table.getProps().getPadding().getBottom() != 0)
                writer.write("\\tdfrmtxtBottom" + table.getProps().getPadding().getBottom());
        }

        writeRowProps(row, row.getProps(), table.getProps());

        // rowx is the left edge of the first cell, and each cell's \cellx is rowx plus its width.
        // Left margin 100 with widths 2000 and 3000 gives \cellx2100 and \cellx5100.
        int rowx = table.getProps().getLeftMargin().getWidthTwips() + row.getProps().getTwipsBefore();
        int separator = table.getProps().getCellSpacing().getWidthTwips();
        for (int ii = 0; ii < row.getNumCells(); ii++) {
            ElementCell cell = row.getCell(ii);
            // Outer cells (first or last) give up three times the cell spacing from their
            // \clwWidth, and inner cells twice; a single-cell row counts as outer.
            writeCell(rowx, cell, (cell.isFirstCell() || cell.isLastCell()) ? (3 * separator) : (2 * separator));
            // the next cell starts at this one's \cellx: an auto ('a') width counts in twips, as there
            rowx += (cell.getProps().getWidth().getType().getValue() == 'a') ? cell.getProps().getWidth().getWidthTwips()
                    : cell.getProps().getWidth().getWidth().getValue();
        }
    }

    /**
     * row is null when a table style is written from the constructor; rp and tp are always
     * dereferenced.
     */
    private void writeRowProps(ElementRow row, ElementRowProps rp, ElementTableProps tp) throws IOException {
        int used = rp.getWidth().getWidthTwips();
        int usedType = rp.getWidth().getRtfType();
        // fall back to the table width if the row has none
        if ((used == 0) || (usedType == 0)) {
            // A row with no width or width type falls back to the table width. A zero table width
            // sets type 1 and writes no \trwWidth, since the width value is written only for types
            // above 1.
            used = tp.getWidth().getWidthTwips();
            if (used == 0)
                usedType = 1;
            else
                usedType = tp.getWidth().getRtfType();
        }

        pending.append("\\trftsWidth").append(usedType);
        if (usedType > 1)
            pending.append("\\trwWidth").append(used);

        // Space before and after the row is written only when positive, always with width type 3.
        if (rp.getTwipsBefore() > 0)
            pending.append("\\trftsWidthB3\\trwWidthB").append(rp.getTwipsBefore());
        if (rp.getTwipsAfter() > 0)
            pending.append("\\trftsWidthA3\\trwWidthA").append(rp.getTwipsAfter());

        if ((row != null) && row.getIsHeader().getValue())
            pending.append("\\trhdr");
        if (rp.getKeepTogether().getValue())
            pending.append("\\trkeep");
        if (rp.getKeepWithNext().getValue())
            pending.append("\\trkeepfollow");
        if (tp.getIsAutoFit().getValue())
            pending.append("\\trautofit1");

        // A set cell spacing writes the same value for all four sides, each with type 3.
        if (tp.getCellSpacing().isSet()) {
            String ss = Integer.toString(tp.getCellSpacing().getWidthTwips());
            pending.append("\\trspdl").append(ss).append("\\trspdt").append(ss);
            pending.append("\\trspdb").append(ss).append("\\trspdr").append(ss);
            pending.append("\\trspdfl3");
            pending.append("\\trspdft3");
            pending.append("\\trspdfb3");
            pending.append("\\trspdfr3");
        }

        // Left and right padding are always written; top and bottom padding only when non-zero,
        // each with its type 3 keyword.
        pending.append("\\trpaddl").append(tp.getPadding().getLeft());
        pending.append("\\trpaddr").append(tp.getPadding().getRight());
        if (tp.getPadding().getTop() != 0)
            pending.append("\\trpaddt").append(tp.getPadding().getTop());
        if (tp.getPadding().getBottom() != 0)
            pending.append("\\trpaddb").append(tp.getPadding().getBottom());
        pending.append("\\trpaddfl3");
        pending.append("\\trpaddfr3");
        if (tp.getPadding().getTop() != 0)
            pending.append("\\trpaddft3");
        if (tp.getPadding().getBottom() != 0)
            pending.append("\\trpaddfb3");
        pending.append("\r\n");
        // Table borders go into pending after the row props, so the single write at the end
        // outputs props and then borders, with line breaks between the groups.
        writeBorder("trbrdrt", tp.getBorder().getTop());
        writeBorder("trbrdrl", tp.getBorder().getLeft());
        writeBorder("trbrdrr", tp.getBorder().getRight());
        pending.append("\r\n");
        writeBorder("trbrdrb", tp.getBorder().getBottom());
        writeBorder("trbrdrh", tp.getBorder().getHorizontal());
        writeBorder("trbrdrv", tp.getBorder().getVertical());
        pending.append("\r\n");
        writer.write(pending.toString());
        pending.setLength(0);
    }

    /**
     * Builds one cell definition in pending and writes it: merge flags, vertical alignment,
     * borders, shading and pattern, text direction, width, padding, and finally \cellx at rowx
     * plus the cell width.
     */
    private void writeCell(int rowx, ElementCell cell, int addedWidth) throws IOException {
        // A cell that others merge into gets \clvmgf, and a cell merged into a parent gets
        // \clvmrg.
        if (cell.getNumVertMerged() > 0)
            pending.append("\\clvmgf");
        if (cell.getVertMergeParent() != null)
            pending.append("\\clvmrg");
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 'b':
                pending.append("\\clvertalb");
                break;
            case 'c':
                pending.append("\\clvertalc");
                break;
            case 't':
                pending.append("\\clvertalt");
                break;
        }

        writeBorder("clbrdrt", cell.getProps().getBorder().getTop());
        writeBorder("clbrdrl", cell.getProps().getBorder().getLeft());
        writeBorder("clbrdrr", cell.getProps().getBorder().getRight());
        writeBorder("clbrdrb", cell.getProps().getBorder().getBottom());

        if (cell.getProps().getBackground().getShadingPercent() != 0)
            pending.append("\\clshdng").append(cell.getProps().getBackground().getShadingPercent());
        switch (cell.getProps().getBackground().getBackPattern()) {
            case 1: pending.append("\\clbghoriz"); break;
            case 2: pending.append("\\clbgvert"); break;
            case 3: pending.append("\\clbgfdiag"); break;
            case 4: pending.append("\\clbgbdiag"); break;
            case 5: pending.append("\\clbgcross"); break;
            case 6: pending.append("\\clbgdcross"); break;
            case 7: pending.append("\\clbgdkhoriz"); break;
            case 8: pending.append("\\clbgdkvert"); break;
            case 9: pending.append("\\clbgdkfdiag"); break;
            case 10: pending.append("\\clbgdkbdiag"); break;
            case 11: pending.append("\\clbgdkcross"); break;
            case 12: pending.append("\\clbgdkdcross"); break;
        }
        // Pattern and background colors are written only when they are set and not auto.
        if (cell.getProps().getBackground().getColorPattern().isSet() &&
                !cell.getProps().getBackground().getColorPattern().getRgbProperty().isAuto())
            pending.append("\\clcfpat").append(this.document.getHeader().getColor(cell.getProps().getBackground().getColorPattern().getRgbColor()));
        if (cell.getProps().getBackground().getColorBackground().isSet() &&
                !cell.getProps().getBackground().getColorBackground().getRgbProperty().isAuto())
            pending.append("\\clcbpat").append(this.document.getHeader().getColor(cell.getProps().getBackground().getColorBackground().getRgbColor()));
        // An unset text direction writes \cltxlrtb. Values 3 and 4 share \cltxtbrl, and an
        // unexpected value asserts and falls back to \cltxlrtb.
        if (!cell.getProps().getTextDirection().isSet())
            pending.append("\\cltxlrtb");
        else {
            switch (cell.getProps().getTextDirection().getWordMLDirection()) {
                case 0:
                    pending.append("\\cltxlrtb");
                    break;
                case 1:
                    pending.append("\\cltxbtlr");
                    break;
                case 2:
                    pending.append("\\cltxlrtbv");
                    break;
                case 3:
                case 4:
                    pending.append("\\cltxtbrl");
                    break;
                case 5:
                    pending.append("\\cltxtbrlv");
                    break;
                default:
                    AssertException._assert(false);
                    pending.append("\\cltxlrtb");
                    break;

            }
        }
        // \clwWidth is the cell width less writeRow's addedWidth: width 2000 with spacing 20 gives
        // 1940 for an outer cell and 1960 for an inner one.
        pending.append("\\clftsWidth").append(cell.getProps().getWidth().getRtfType()).append("\\clwWidth")
                .append(cell.getProps().getWidth().getWidth().getValue() - addedWidth);
        if (cell.getProps().getPadding().hasLeft())
            pending.append("\\clpadt").append(cell.getProps().getPadding().getLeft());
        if (cell.getProps().getPadding().hasTop())
            pending.append("\\clpadl").append(cell.getProps().getPadding().getTop());
        if (cell.getProps().getPadding().hasRight())
            pending.append("\\clpadr").append(cell.getProps().getPadding().getRight());
        if (cell.getProps().getPadding().hasBottom())
            pending.append("\\clpadb").append(cell.getProps().getPadding().getBottom());
        if (cell.getProps().getPadding().hasLeft())
            pending.append("\\clpadft3");
        if (cell.getProps().getPadding().hasTop())
            pending.append("\\clpadfl3");
        if (cell.getProps().getPadding().hasRight())
            pending.append("\\clpadfr3");
        if (cell.getProps().getPadding().hasBottom())
            pending.append("\\clpadfb3");

        // An auto ('a') width uses the twips width for \cellx, which matches how writeRow advances
        // rowx.
        if (cell.getProps().getWidth().getType().getValue() == 'a')
            pending.append("\\cellx").append(cell.getProps().getWidth().getWidthTwips() + rowx);
        else
            pending.append("\\cellx").append(cell.getProps().getWidth().getWidth().getValue() + rowx);
        pending.append("\r\n");
        writer.write(pending.toString());
        pending.setLength(0);
    }

    /** Appends the border keywords to the pending buffer. Nothing is appended for a nil border.
     *
     *  @param prefix Keyword for this border (like 'brdrt').
     *  @param brdr Border to write.
     */
    private void writeBorder(String prefix, Border brdr) {
        // Appends to pending only, and callers write and clear it. A nil border appends nothing.
        if (brdr.isNil())
            return;
        // Types 0 and 12 write \brdrnone with no width or color. Types 1, 2 and 4 to 11 write
        // their style keyword. Type 3 and any other value append nothing at all.
        switch (brdr.getType()) {
            case 0:
            case 12:
                pending.append("\\").append(prefix).append("\\brdrnone");
                return;
            case 1: pending.append("\\").append(prefix).append("\\brdrs"); break;
            case 2: pending.append("\\").append(prefix).append("\\brdrth"); break;
            case 4: pending.append("\\").append(prefix).append("\\brdrdb"); break;
            case 5: pending.append("\\").append(prefix).append("\\brdrhair"); break;
            case 6: pending.append("\\").append(prefix).append("\\brdrinset"); break;
            case 7: pending.append("\\").append(prefix).append("\\brdroutset"); break;
            case 8: pending.append("\\").append(prefix).append("\\brdrtriple"); break;
            case 9: pending.append("\\").append(prefix).append("\\brdrdot"); break;
            case 10: pending.append("\\").append(prefix).append("\\brdrdashsm"); break;
            case 11: pending.append("\\").append(prefix).append("\\brdrdash"); break;
            default: return;
        }
        // After the style keyword come the shadow, the spacing when positive, the color when set,
        // and always the width.
        if (brdr.isShadow())
            pending.append("\\brdrsh");
        if (brdr.getSpace() > 0)
            pending.append("\\brsp").append(brdr.getSpace());
        if (brdr.getColor().isSet())
            pending.append("\\brdrcf").append(this.document.getHeader().getColor(brdr.getColor().getRgbColor()));
        pending.append("\\brdrw").append(brdr.getWidth());
    }

    /** Called when we encounter a new line.
     *
     *  @param eoln Eoln this is.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitEoln(ElementEoln eoln) throws IOException {
        // Soft line ends write nothing here, just as handleElement ignores them.
        if (eoln.getBreak() == ElementEoln.HARD)
            writer.write("\\line ");
    }

    @Override
    public void visitPict(ElementPict pict) throws IOException {
        // The stored picture is converted to one of IMAGE_TYPES at imageDpi, and the converted
        // format chooses the blip keyword below.
        DocHeader.PictData pd = this.document.getHeader().getPicture(pict.getImageIndex());

        FullImage image = ImageHandler.bitmapToBitmap(pd.getData(), pd.getBitmapType(),
            IMAGE_TYPES, imageDpi, imageDpi, pict.getWidth().getValue(), pict.getHeight().getValue());
        int inputOffset = 0;   // skip the 22 byte placeable metafile header
        // When the converted data is format 6 and starts with the four bytes checked here, the
        // first 22 bytes are skipped when writing hex.
        if ((image.getFormat() == 6) && (image.getData()[0] == -41) &&
                (image.getData()[1] == -51) && (image.getData()[2] == -58) && (image.getData()[3] == -102))
            inputOffset = 22;
        // Formats 8 and 6 take the isBitmap path: \picw and \pich come from the display size, and
        // no \nonshppict copy is written.
        boolean isBitmap = ((image.getFormat() == 8) || (image.getFormat() == 6));
        // Wrap 105 writes the picture inline, inside \*\shppict for other formats or a plain group
        // for formats 8 and 6. Any other wrap writes a floating \shp with the shape rectangle,
        // wrap, z-order and behind-document flag, and puts the picture inside its pib property.
        if (pict.getWrap().getValue() == 105) {
            if (!isBitmap)
                writer.write("\r\n{\\*\\shppict{\\pict");
            else
                writer.write("\r\n{{\\pict");
        }
        else {
            DebugTrace.traceIf(image.getFormat() == 6);
            writer.write("\r\n{\\shp{\\*\\shpinst" +
                    "\\shpleft" + pict.getLeft() + "\\shptop" + pict.getTop() +
                    "\\shpright" + (pict.getLeft().getValue() + pict.getWidth().getValue()) +
                    "\\shpbottom" + (pict.getTop().getValue() + pict.getHeight().getValue()) +
                    "\\shpfhdr0\\shpbxcolumn\\shpbxignore" +
                    "\\shpbypara\\shpbyignore\\shpwr" + pict.getWrap() + "\\shpwrk0" +
                    "\\shpfblwtxt" + (pict.getBehindDoc().getValue() ? "1" : "0") +
                    "\\shpz" + Integer.toString(this.document.getHeader().getZorder(
                            pict.getzIndex().getValue(), pict.getBehindDoc().getValue(), 1)) + "\r\n" +
                    "{\\sp{\\sn shapeType}{\\sv 75}}" +
                    "{\\sp{\\sn fFlipH}{\\sv 0}}{\\sp{\\sn fFlipV}{\\sv 0}}" +
                    "{\\sp{\\sn fBehindDocument}{\\sv " + (pict.getBehindDoc().getValue() ? "1" : "0") + "}}\r\n" +
                    "{\\sp{\\sn pib}{\\sv{\\pict");
        }
        StringBuffer buff = new StringBuffer();
        buff.append("\\picscalex").append(pict.getxScale().getValue()).
                append("\\picscaley").append(pict.getyScale().getValue());
        buff.append("\\piccropl").append(pict.getCrop().getLeft()).
                append("\\piccropr").append(pict.getCrop().getRight()).
                append("\\piccropt").append(pict.getCrop().getTop()).
                append("\\piccropb").append(pict.getCrop().getBottom());
        // For formats 8 and 6, \picw multiplies the width value by 176.38889 and divides by the x
        // scale. Otherwise the pixel size is scaled to 100 percent, so 200 pixels at scale 50 give
        // \picw400.
        if (isBitmap)
            buff.append("\\picw").append((int)((pict.getWidth().getValue() * 176.38889F) / pict.getxScale().getValue())).
                    append("\\pich").append((int)((pict.getHeight().getValue() * 176.38889F) / pict.getyScale().getValue()));
        else
            buff.append("\\picw").append((pict.getPixelWidth() * 100) / pict.getxScale().getValue()).
                    append("\\pich").append((pict.getPixelHeight() * 100) / pict.getyScale().getValue());

        // The goal size is the width at 100 percent scale plus the crops: width 720 at scale 50
        // with no crop gives \picwgoal1440.
        int twipsX = (pict.getWidth().getValue() * 100) / pict.getxScale().getValue();
        int twipsY = (pict.getHeight().getValue() * 100) / pict.getyScale().getValue();
        buff.append("\\picwgoal").append(twipsX + pict.getCrop().getLeft() + pict.getCrop().getRight()).
                append("\\pichgoal").append(twipsY + pict.getCrop().getTop() + pict.getCrop().getBottom());

        writer.write(buff.toString());

        // Format 1 is written as PNG, 2 as JPEG, 6 as a WMF with \blipupi72, and 8 as EMF.
        switch (image.getFormat()) {
            case 1: writer.write("\\pngblip"); break;
            case 2: writer.write("\\jpegblip"); break;
            case 6: writer.write("\\wmetafile8\\blipupi72"); break;
            case 8: writer.write("\\emfblip"); break;
        }
        writer.write("\r\n");

        writeHex(image.getData(), inputOffset);

        // Floating pictures close the pict, value and pib groups and add wrap distances, converted
        // at 635 EMUs per twip (144 twips give 91440).
        if (pict.getWrap().getValue() != 105) {
            writer.write("}}}" + "\r\n{\\sp{\\sn dxWrapDistLeft}{\\sv " + (pict.getPadding().getLeft() * 635) + "}}" +
                    "{\\sp{\\sn dyWrapDistTop}{\\sv " + (pict.getPadding().getTop() * 635) + "}}" +
                    "{\\sp{\\sn dxWrapDistRight}{\\sv " + (pict.getPadding().getRight() * 635) + "}}" +
                    "{\\sp{\\sn dyWrapDistBottom}{\\sv " + (pict.getPadding().getBottom() * 635) + "}}");
        }
        // Relative positions 10 and 20 are left out. Other relative values, and the listed
        // alignments, are written as shape properties.
        if (pict.getPositionHorizontalRelative().getValue() != 10)
            writer.write("{\\sp{\\sn posrelh}{\\sv " + pict.getPositionHorizontalRelative().getValue() + "}}");
        if (pict.getPositionVerticalRelative().getValue() != 20)
            writer.write("{\\sp{\\sn posrelv}{\\sv " + pict.getPositionVerticalRelative().getValue() + "}}");
        switch (pict.getPositionHorizontal().getValue()) {
            case 'c': writer.write("{\\sp{\\sn posh}{\\sv 2}}"); break;
            case 'l': writer.write("{\\sp{\\sn posh}{\\sv 1}}"); break;
            case 'r': writer.write("{\\sp{\\sn posh}{\\sv 3}}"); break;
        }
        switch (pict.getPositionVertical().getValue()) {
            case 'c': writer.write("{\\sp{\\sn posv}{\\sv 2}}"); break;
        }
        if (pict.getzIndex().getValue() != 0)
            writer.write("{\\sp{\\sn dhgt}{\\sv " + Integer.toString(pict.getzIndex().getValue()) + "}}");
        writer.write("}}");

        // With extraPict set, pictures of formats other than 8 and 6 are also written as a WMF in
        // \nonshppict. This reuses the same size keywords and skips the first 22 bytes of the
        // converted data.
        if (this.extraPict && !isBitmap) {
            writer.write("\r\n{\\nonshppict{\\pict");
            writer.write(buff.toString());
            writer.write("\\wmetafile8\\blipupi72\r\n");
            writeHex(ImageHandler.bitmapToWmf(image, twipsX, twipsY), 22);
            writer.write("}}");
        }
        writer.write("\r\n");
    }

    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
    };

    /**
     * Writes two lowercase hex digits per byte starting at offset, with a line break after every
     * 64 bytes: 130 bytes give two lines of 128 digits and one of 4. The & 0xf masks remove sign
     * extension, so byte -1 is written as ff.
     */
    private void writeHex(byte[] data, int offset) throws IOException {
        int perLine = 0;
        for (int ii = offset; ii < data.length; ii++) {
            if ((perLine != 0) && ((perLine % 64) == 0))
                writer.write("\r\n");
            writer.write(HEX_DIGITS[(data[ii] >> 4) & 0xf]);
            writer.write(HEX_DIGITS[data[ii] & 0xf]);
            perLine++;
        }
    }

    /**
     * Formats the converter may return, passed by visitPict; they are the four cases its blip
     * switch handles.
     */
    private static final int IMAGE_TYPES[] = {
            1,
            8,
            2,
            6,
    };

    @Override
    public void visitTextbox(ElementTextbox tb) throws IOException {
        // The textbox ends any pending paragraph without writing \par.
        currentState().openPara = null;
        writer.write("\r\n{\\shp{\\*\\shpinst" +
                "\\shpleft" + tb.getLeft() + "\\shptop" + tb.getTop() +
                "\\shpright" + (tb.getLeft().getValue() + tb.getWidth().getValue()) +
                "\\shpbottom" + (tb.getTop().getValue() + tb.getHeight().getValue()) +
                "\\shpfhdr0\\shpbxcolumn\\shpbxignore" +
                "\\shpbypara\\shpbyignore\\shpwr" + tb.getWrap() + "\\shpwrk0" +
                "\\shpfblwtxt0" +
                "\\shpz" + Integer.toString(this.document.getHeader().getZorder(
                        tb.getzIndex().getValue(), false, 1)) + "\r\n" +
                "{\\sp{\\sn shapeType}{\\sv 202}}" +
                "{\\sp{\\sn fFlipH}{\\sv 0}}{\\sp{\\sn fFlipV}{\\sv 0}}\r\n");
            // Of the inset, only the left value is written.
            if (tb.getInset().hasLeft()) writer.write("{\\sp{\\sn dxTextLeft}{\\sv " +
                    toEmu(tb.getInset().getLeft()) + "}}");
        // Fill and line colors are packed as red + green*256 + blue*65536, so pure red gives 255
        // and pure blue 16711680. Without a background the shape is written unfilled; with a nil
        // border it has no line.
        if (tb.getBackground().isSet()) {
            RgbColor color = tb.getBackground().getColorBackground().getRgbColor();
            writer.write("{\\sp{\\sn fillColor}{\\sv " + Integer.toString(color.getRed() + (color.getGreen() << 8) + (color.getBlue() << 16)) + "}}");
        }
        else writer.write("{\\sp{\\sn fFilled}{\\sv 0}}");
        if (!tb.getBorder().isNil()) {
            RgbColor color = tb.getBorder().getColor().getRgbColor();
            writer.write("{\\sp{\\sn lineColor}{\\sv " + Integer.toString(color.getRed() + (color.getGreen() << 8) + (color.getBlue() << 16)) + "}}");
            writer.write("{\\sp{\\sn lineWidth}{\\sv " + toEmu(tb.getBorder().getWidth()) + "}}\r\n");
            writer.write("{\\sp{\\sn fLine}{\\sv 1}}");
        }
        else writer.write("{\\sp{\\sn fLine}{\\sv 0}}");

        // Wrap distances are written only for wraps other than 105, and only when non-zero.
        if (tb.getWrap().getValue() != 105) {
            if (tb.getPadding().getLeft() != 0)
                writer.write("{\\sp{\\sn dxWrapDistLeft}{\\sv " + toEmu(tb.getPadding().getLeft()) + "}}");
            if (tb.getPadding().getTop() != 0)
                writer.write("{\\sp{\\sn dyWrapDistTop}{\\sv " + toEmu(tb.getPadding().getTop()) + "}}");
            if (tb.getPadding().getRight() != 0)
                writer.write("{\\sp{\\sn dxWrapDistRight}{\\sv " + toEmu(tb.getPadding().getRight()) + "}}");
            if (tb.getPadding().getBottom() != 0)
                writer.write("{\\sp{\\sn dyWrapDistBottom}{\\sv " + toEmu(tb.getPadding().getBottom()) + "}}");
        }

        if (tb.getPositionHorizontalRelative().getValue() != 10)
            writer.write("{\\sp{\\sn posrelh}{\\sv " + tb.getPositionHorizontalRelative().getValue() + "}}");
        if (tb.getPositionVerticalRelative().getValue() != 20)
            writer.write("{\\sp{\\sn posrelv}{\\sv " + tb.getPositionVerticalRelative().getValue() + "}}");
        // Horizontal and vertical alignment are written unless the wrap is 110.
        if (tb.getWrap().getValue() != 110) {
            switch (tb.getPositionHorizontal().getValue()) {
                case 'c':
                    writer.write("{\\sp{\\sn posh}{\\sv 2}}"); break;
                case 'l':
                    writer.write("{\\sp{\\sn posh}{\\sv 1}}"); break;
                case 'r':
                    DebugTrace.trace();
                    writer.write("{\\sp{\\sn posh}{\\sv 3}}");break;
            }
            switch (tb.getPositionVertical().getValue()) {
                case 'b':
                    DebugTrace.trace();
                    break;
                case 'c':
                    writer.write("{\\sp{\\sn posv}{\\sv 2}}"); break;
                case 't':
                    DebugTrace.trace();
                    break;
            }
        }
        if (tb.getzIndex().getValue() != 0)
            writer.write("{\\sp{\\sn dhgt}{\\sv " + Integer.toString(tb.getzIndex().getValue()) + "}}");
        // groupOpen is cleared so that text inside the textbox opens its own run groups.
        writer.write("\r\n{\\shptxt ");
        currentState().groupOpen = false;
    }

    /** Converts twips to EMUs, rounded. There are 914,400 EMUs per inch and 1440 twips per inch.
     */
    public static String toEmu(int twips) {
        // Adding 0.5 before truncating rounds to the nearest EMU: 1 twip gives 635, and 720 twips
        // give 457200.
        return "" + ((int)((twips * 914400.0) / 1440.0 + 0.5));
    }

    @Override
    public void visitTextboxEnd(ElementTextboxEnd tbe) throws IOException {
        writer.write("}}}\r\n");
        // After closing the text, instance and shape groups, a group is marked open again, so the
        // next closeGroup writes one brace.
        currentState().groupOpen = true;
    }

    /** Called when we encounter a page/column/etc. break. A page break is written and the next paragraph
     *  is restarted.
     *
     *  @param newElement <code>ElementBreak</code> that just finished.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitBreak(ElementBreak newElement) throws IOException {
        // Only a hard page break writes \page and sets pendingBreak, which makes handleElement
        // restart the paragraph. Every break advances fieldData.
        if (newElement.getBreak() == ElementBreak.HARD_PAGE) {
            writer.write("\\page\r\n");
            currentState().pendingBreak = true;
        }
        this.fieldData.advance(false);
     }

    /** Writes a tab to output.
     *
     *  @param newElement <code>ElementTab</code> that just finished.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitTab(ElementTab newElement) throws IOException {
        // The trailing space separates the keyword from the text that follows.
        writer.write("\\tab ");
    }

    /** Writes the text of an <code>ElementDisplay</code> element to output, escaped for RTF in the codepage of
     *  the current font.
     *
     *  @param newElement <code>ElementDisplay</code> that just finished.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitDisplay(ElementDisplay newElement) throws IOException {
        currentState().sectionPending = false;
        // Text is escaped in the codepage of the run's ASCII font, so a font change alters the
        // escapes used.
        int codePage = this.document.getHeader().getFont(currentState().runChar.getFont().getAscii().getValue()).getCodepage();
        writer.write(escapeText(codePage, newElement.getText()));
    }

    private String escapeText(int codepage, String s) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        boolean afterNonAscii = false;
        for (int ii=0; ii < s.length(); ii++) {
            switch (s.charAt(ii)) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '{':
                    sb.append("\\{");
                    break;
                case '}':
                    sb.append("\\}");
                    break;
                case '\u00A0':
                    sb.append("\\~");   // non-breaking space
                    break;
                case '\u2022':
                    sb.append("\\bullet ");   // 8226 bullet
                    break;
                case '\u2009':
                    sb.append("\\qmspace ");   // 8201 thin space
                    break;
                case '\u2002':
                    sb.append("\\enspace ");   // 8194 en space
                    break;
                case '\u2003':
                    sb.append("\\emspace ");   // 8195 em space
                    break;
                case '\u00AD':
                    sb.append("\\-");   // 173 soft (optional) hyphen
                    break;
                case '\u2011':
                    sb.append("\\_");   // 8209 non-breaking hyphen
                    break;
                case '\u2013':
                    sb.append("\\endash ");   // 8211
                    break;
                case '\u2014':
                    sb.append("\\emdash ");   // 8212
                    break;
                case '\u201c':
                    sb.append("\\ldblquote ");   // 8220
                    break;
                case '\u201d':
                    sb.append("\\rdblquote ");   // 8221
                    break;
                case '\u2018':
                    sb.append("\\lquote ");   // 8216
                    break;
                case '\u2019':
                    sb.append("\\rquote ");   // 8217
                    break;
                default:
                    int val = s.charAt(ii);
                    if (val <= 0x7f)    // normal ASCII
                        sb.append(s.charAt(ii));
                    else {
                        String unicode = "\\u" + Integer.toString((short)s.charAt(ii));
                        if (codepage == 0) {
                            if (afterNonAscii) {                    // cancel out anything from previous insertion
                                sb.append("\\uc0 ");
                                afterNonAscii = false;
                            }
                            sb.append(unicode).append(' ');         // add our unicode
                        } else {
                            val = CharsetHelper.encodeChar(s.charAt(ii), codepage);
                            if ((val == 0) || (val == '?')) {     // if the codepage does not have the char ...
                                val = (short)s.charAt(ii) & 0xffff;
                                if (val <= 255)                    // single byte - write it as hex
                                    sb.append("\\'").append(Integer.toHexString(val));
                                else {
                                    if (afterNonAscii) {                // cancel out anything from previous insertion
                                        sb.append("\\uc0 ");
                                        afterNonAscii = false;
                                    }
                                    sb.append(unicode).append(' ');     // and add our unicode
                                }
                            } else if (val <= 255) {                // single byte codepage match
                                sb.append("\\uc1").append(unicode); // add unicode equivalent (after count change)
                                sb.append("\\'").append(Integer.toHexString(val)); // and the codepage byte
                                afterNonAscii = true;
                            } else {                                // double byte codepage match
                                sb.append("\\uc2").append(unicode); // add unicode equivalent (after count change)
                                sb.append("\\'").append(Integer.toHexString(val >> 8)).append("\\'").append(Integer.toHexString(val & 0xff));
                                afterNonAscii = true;
                            }
                        }
                    }
            }
        }
        if (afterNonAscii)
            sb.append("\\uc0 ");
        return sb.toString();
    }

    @Override
    public void visitUnknown(ElementUnknown unknown) throws IOException {
        // Unknown elements are copied verbatim only when copyAllTags is set and they came from an
        // RTF template.
        DebugTrace.traceIf(this.copyAllTags && (unknown.getTemplateType() != ProcessReport.TEMPLATE_TYPE_RTF));
        if (copyAllTags && (unknown.getTemplateType() == ProcessReport.TEMPLATE_TYPE_RTF))
            writer.write(unknown.getText() + "\r\n");
    }

    /** Called when we encounter a link. Writes the start of a HYPERLINK field.
     *
     *  @param link <code>ElementLink</code> that just started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitLink(ElementLink link) throws IOException {
        // Link type 1 adds the \l switch, so the target is a bookmark in the document. The URL
        // is escaped as text, and its quotes as \" within the instruction.
        String url = escapeText(0, link.getUrl()).replace("\"", "\\\\\"");
        // Either form leaves three groups open (the inner text group, \fldrslt and \field), and
        // visitLinkEnd closes them with its three braces.
        if (link.getLinkType() != 1)
            writer.write("{\\field{\\*\\fldinst { HYPERLINK \"" + url + "\" }}{\\fldrslt {");
        else
            writer.write("{\\field{\\*\\fldinst { HYPERLINK \\\\l \"" + url + "\" }}{\\fldrslt {");
    }

    /** Called at the end of a link. Closes the HYPERLINK field.
     *
     *  @param linkEnd <code>ElementLinkEnd</code> that is the last part of the link.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitLinkEnd(ElementLinkEnd linkEnd) throws IOException {
        writer.write("}}}");
    }

    /** Called when we encounter a mark. Writes the bookmark start.
     *
     *  @param mark <code>ElementMark</code> that just started.
     *
     *  @throws java.io.IOException if not able to write.
     */
    @Override
    public void visitMark(ElementMark mark) throws IOException {
        // The bookmark name is written as it stands. visitMarkEnd closes the bookmark under the
        // name it takes from the same mark.
        writer.write("{\\*\\bkmkstart " + mark.getName() + "}");
    }

    @Override
    public void visitMarkEnd(ElementMarkEnd markEnd) throws IOException {
        writer.write("{\\*\\bkmkend " + markEnd.getMark().getName() + "}");
    }

    @Override
    public void updateTablePos(Element e) {
        super.updateTablePos(e);
        // Records the last element for visitHeaderEnd, which uses it to decide whether a closing
        // \par is needed.
        currentState().lastElement = e;
    }

    @Override
    public void endDocument() throws IOException, OutputLimitationException {
        // Every table must be closed by now. Any open run group is closed, then a final \par and
        // the brace that closes {\rtf1 are written. The writer is flushed but not closed, so the
        // caller's stream stays open.
        AssertException._assert(!this.hasTable());
        if (currentState().groupOpen)
            writer.write("}");
        writer.write("\\par}\r\n");
        writer.flush();
    }

    /** Returns true if the element is to be written. Elements in headers/footers are skipped unless the
     *  headers/footers are being written. */
    @Override
    public boolean acceptsElement(Element e) throws IOException, OutputLimitationException {
        // Outside header writing, header start and end elements are counted in headerDepth and
        // rejected, along with every element between them; the count handles nested headers.
        if (!writingHeaders) {
            if (e instanceof ElementHeader) {
                headerDepth++;
                return false;
            }
            else if (e instanceof ElementHeaderEnd) {
                headerDepth--;
                AssertException._assert(headerDepth >= 0);
                return false;
            }
            else if (headerDepth > 0)
                return false;
        }
        // Context state 1 is rejected outside header writing, and state 2 is rejected in all
        // cases.
        if (!writingHeaders && (this.getContext().getState() == 1))
            return false;

        // After a nested table ends, the next element in the still-open cell that is neither a
        // table nor a paragraph first gets the cell's placeholder paragraph. The flag is cleared
        // in both cases.
        if (tableEnded && this.hasTable()) {            // cell ended with a nested table
            if ((e.getType() != Element.TYPE_TABLE) && (e.getType() != Element.TYPE_PARA))
                writeNestedPlaceholder(this.currentCell().getBody(), this.currentTable().getLevel());
            tableEnded = false;
        }

        return this.getContext().getState() != 2;
    }
    
    /**
     * Set by the constructor while headers are written, and by visitSection. acceptsElement uses
     * it to decide whether header elements pass.
     */
    private boolean writingHeaders;
    /**
     * Nesting depth of the header/footer elements being skipped in the body.
     */
    private int headerDepth;
}
