/*
 * Writes a document model out as RTF text. The constructor first gathers the colors used by the
 * body, the default section's headers, the styles, the list levels and the page borders into the
 * header's color list. It then writes the preamble, the font, color, style and list tables, the
 * default section's headers and footers, and the page setup. After that, the handler callbacks
 * append body content element by element, and finish closes the outer group. The callbacks share
 * some state to keep braces balanced and to write only formatting differences: the open character
 * group, the paragraph awaiting its \par, the paragraph's base run, per-table TablePos records and
 * the field stack.
 */
package net.evsavo.format.rtf;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBodyHolder;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementFieldIndexEntry;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListLevel;
import net.evsavo.document.ListOverride;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Shading;
import net.evsavo.document.Style;
import net.evsavo.document.TabStop;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.PageSplitter;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.LocaleParser;
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessRtfAPI;

import org.apache.log4j.Logger;

/**
 * Constructs the RTF output document
 */
public class RtfOutputBuilder extends OutputBuilder {

    /**
     * Buffered writer over the caller's stream, using the platform default charset; text passed
     * through escapeText or writeEscaped reaches it as ASCII control words.
     */
    private Writer out;
    private DocumentBody document;
    /**
     * Section whose settings are in effect; it starts as the default section, each handleSection
     * replaces it, and it is handed to PageSplitter when headers are written.
     */
    private ElementSection currentSection;
    /**
     * Copy of the last paragraph opened by writeParagraph; in bidirectional documents
     * writeCharChanges compares a run's direction against it.
     */
    private ElementPara currentPara;
    /**
     * Formatting of the run being written; writeParagraph resets it to defaultChar with the
     * paragraph's direction, handleChar and handleField overwrite it, and its font picks the
     * codepage used to escape text, links and bookmarks.
     */
    private ElementChar currentChar;
    /**
     * Set by writeParagraph; endParagraph writes the \par and clears it, while cell ends,
     * textboxes, nested table ends and page breaks clear it without writing one because the
     * paragraph is ended another way.
     */
    private ElementPara pendingPara;        // paragraph still waiting for its \par
    /**
     * Document default character formatting, the baseline for stylesheet entries, paragraph base
     * runs and the reset after every \pard.
     */
    private ElementChar defaultChar;
    /**
     * Last element passed to endElement; handleHeaderEnd reads its type code to decide whether a
     * closing \par is needed.
     */
    private Element currentElement;
    /**
     * We always start a group for characters if a group is not already open.
     * We keep that group open until we see a different element and then close it.
     * So if multiple chars in a row, we do not start a new group every time, and if no chars, we open then close.
     */
    private boolean groupOpen;
    /**
     * One FieldStack per open field, innermost last; handleField pushes and handleFieldEnd pops in
     * a finally block, so the nesting stays matched even when a write fails.
     */
    private ArrayList fieldStack = new ArrayList();
    /**
     * Set by handleBreak after writing \page; handleElement consumes it and restates the paragraph
     * and base run formatting.
     */
    private boolean pageBreakPending;
    /**
     * Set after handleSection re-opens the paragraph; the next handlePara then drops pendingPara
     * so that paragraph gets no \par, unless text arrives first, since handleText clears this
     * flag.
     */
    private boolean sectionPending;
    /**
     * When true, handleUnknown copies an unknown element's raw text into the output.
     */
    private boolean copyAllTags = false;
    /**
     * When true, bitmap pictures also get a \nonshppict metafile copy after the shape picture.
     */
    private boolean extraPict = false;
    /**
     * Set by handleTableEnd; acceptElement uses it once to re-mark the enclosing cell's text as
     * table text and then clears it.
     */
    private boolean tableEnded = false;

    /**
     * Set when a paragraph is started; the next character element then becomes the base formatting.
     */
    private boolean charsPending;
    /**
     * Base character formatting of the open paragraph, written outside any group by the first
     * handleChar after writeParagraph; run groups and the text before \par only state their
     * differences from it. Its emboss, engrave, subscript and superscript are cleared so those
     * effects are turned on inside each run group instead.
     */
    private ElementChar pendingChar;
    /**
     * Page and section position used when a field computes its result; handleSection and
     * handleBreak move it forward.
     */
    private ElementField.FieldData fieldData;

    /**
     * Limits the over-63-columns warning in handleTable to one per builder.
     */
    private boolean warnedColumns;

    /**
     * Resolution passed to the image converter for both axes; the default.image.dpi property
     * replaces 96 when it is set and not empty.
     */
    private int imageDpi = 96;

    /**
     * Logger for warnings such as oversized tables.
     */
    private static Logger log = Logger.getLogger(RtfOutputBuilder.class);

    /**
     * Scratch buffer for row, cell and border control words. writeBorder only appends to it, so
     * every caller of writeBorder must write the buffer out and reset its length afterwards, as
     * writePageBorders, writeParaFormat, writeRowProps and writeCellDef do.
     */
    private StringBuffer propBuffer = new StringBuffer();

    /**
     * Names of headers in output document. In order of the section header index.
     */
    static final String[] headerNames = { "header", "headerf", "headerr", "headerl",
            "footer", "footerf", "footerr", "footerl"
    };

    /**
     * Lowercase digits indexed by a 4-bit value, used by writeHex.
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };


    // image formats RTF can embed: png, emf, jpeg, wmf
    private static final int supportedFormats[] = {
            1,
            8,
            2,
            6
    };

    /**
     * Constructs RTF document.
     *
     * @param body     document to process
     * @param input    stream to write the output to
     * @param provider report settings
     * @throws java.io.IOException    if output cannot be written
     * @throws FormatException if is malformed annotated document
     */
    public RtfOutputBuilder(DocumentBody body, OutputStream input, ProcessRtfAPI provider) throws IOException, FormatException {

        // build list of colors
        HashMap list = new HashMap();
        // Colors must be gathered before any output, because addColors fills the header's color
        // list that \colortbl is written from and that the later \cf, \highlight and border color
        // indexes refer to. The map serves as a set: every value is null and duplicate colors
        // collapse onto one key.
        collectColors(body.getBody(), list);
        // Only header and footer slots that report isFirst are walked; these are the same eight
        // slots that the header output loop below writes.
        for (int ind = 0; ind < 8; ind++) {
            HeaderFooter ci = body.getHeader().getDefaultSection().getHeader(ind);
            if (ci.isFirst())
                collectColors(ci.getBody(), list);
        }
        // Every style contributes its character colors; style type 3, which the stylesheet writes
        // as a table style (\ts), also contributes cell border and shading colors.
        for (Iterator iterator = body.getHeader().getStyles().iterator(); iterator.hasNext(); ) {
            Style fi = (Style) iterator.next();
            collectCharColors(fi.getChr(), list);
            if (fi.getStyleType() == 3)
                collectCellColors(fi.getCellProps(), list);
        }
       for (Iterator iterator = body.getHeader().getLists().iterator(); iterator.hasNext(); ) {
            ListDefinition bi = (ListDefinition) iterator.next();
            for (Iterator iterator1 = bi.sublistValues().iterator(); iterator1.hasNext(); ) {
                ListLevel ji = (ListLevel) iterator1.next();
                collectCharColors(ji.getChr(), list);
            }
        }
        // Page border colors of the default section are added only for legit borders, matching
        // what writePageBorders will write.
        if (body.getHeader().getDefaultSection().getPageBrdrLeft().isLegit())
            collectBorderColor(body.getHeader().getDefaultSection().getPageBrdrLeft(), list);
        if (body.getHeader().getDefaultSection().getPageBrdrTop().isLegit())
            collectBorderColor(body.getHeader().getDefaultSection().getPageBrdrTop(), list);
        if (body.getHeader().getDefaultSection().getPageBrdrRight().isLegit())
            collectBorderColor(body.getHeader().getDefaultSection().getPageBrdrRight(), list);
        if (body.getHeader().getDefaultSection().getPageBrdrBottom().isLegit())
            collectBorderColor(body.getHeader().getDefaultSection().getPageBrdrBottom(), list);
        body.getHeader().addColors(list);

        // A missing or empty property keeps the 96 dpi default; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        final String imDpi = LocaleUtil.getProperty("default.image.dpi");
        if (imDpi != null && imDpi.length() > 0)
            imageDpi = Integer.parseInt(imDpi);

        out = new BufferedWriter(new OutputStreamWriter(input));
        document = body;
        // Debug mode sets the inherited skipElements flag; the two option flags control
        // unknown-tag copying and extra picture copies.
        skipElements = provider.isDebugMode();
        copyAllTags = provider.isCopyAllTags();
        extraPict = provider.isExtraPict();
        // Initial body state: the default section, an empty paragraph, default formatting as both
        // the run and the paragraph base, no paragraph awaiting \par and no character group open.
        currentSection = document.getHeader().getDefaultSection();
        currentPara = new ElementPara(document);
        defaultChar = new ElementChar(document.getHeader());
        pendingChar = new ElementChar(document.getHeader());
        currentChar = new ElementChar(defaultChar);
        pendingPara = null;
        currentElement = null;
        groupOpen = false;
        charsPending = false;
        warnedColumns = false;
        fieldData = new ElementField.FieldData(document.getHeader());
        out.write("{\\rtf1" + (document.getHeader().getCharacterSet() == 0 ? "\\ansi" : "") + "\\ansicpg" + document.getHeader().getCodepage() + "\\deff" + document.getHeader().getFontInfo(document.getHeader().getDefaultChar().getFont(3).getValue()).getNum() + "\\uc0" +
                "\\deflang" + LocaleParser.toLanguageId(document.getHeader().getDefaultChar().getLocale(0).getValue()) +
                "\\deflangfe" + LocaleParser.toLanguageId(document.getHeader().getDefaultChar().getLocale(2).getValue())
        );
        out.write("\r\n");
        // Document page setup in twips from the default section; gutter and start page are written
        // only when they differ from 0 and 1, and each flag only when it is on.
        out.write("\\margt" + document.getHeader().getDefaultSection().getMarginTop().getValue());
        out.write("\\margb" + document.getHeader().getDefaultSection().getMarginBottom().getValue());
        out.write("\\margl" + document.getHeader().getDefaultSection().getMarginLeft().getValue());
        out.write("\\margr" + document.getHeader().getDefaultSection().getMarginRight().getValue());
        out.write("\\headery" + document.getHeader().getDefaultSection().getMarginHeader().getValue());
        out.write("\\footery" + document.getHeader().getDefaultSection().getMarginFooter().getValue());
        out.write("\\deftab" + document.getHeader().getDefaultTab());
        out.write("\\paperw" + document.getHeader().getDefaultSection().getPaperWidth().getValue());
        out.write("\\paperh" + document.getHeader().getDefaultSection().getPaperHeight().getValue());
        if (document.getHeader().getDefaultSection().getGutterWidth().getValue() != 0)
            out.write("\\gutter" + document.getHeader().getDefaultSection().getGutterWidth().getValue());
        if (document.getHeader().getDefaultSection().getPageStartNum().getValue() != 1)
            out.write("\\pgnstart" + document.getHeader().getDefaultSection().getPageStartNum().getValue());
        if (document.getHeader().isFacingPages())
            out.write("\\facingp");
        if (document.getHeader().getDefaultSection().getTitlePage().getValue())
            out.write("\\titlepg");
        if (document.getHeader().getDefaultSection().getGutterRight().getValue())
            out.write("\\rtlgutter");
        if (document.getHeader().getDefaultSection().getGutterParallel().getValue())
            out.write("\\gutterprl");
        if (document.getHeader().isMirrorMargins())
            out.write("\\margmirror");
        if (document.getHeader().getDefaultSection().getLandscape().getValue())
            out.write("\\lndscpsxn");
        if (document.getHeader().isWidowControl())
            out.write("\\widowctrl");
        if (document.getHeader().isRevisions())
            out.write("\\revisions");
        if (document.getHeader().isFormProtected())
            out.write("\\formprot");
        if (document.getHeader().isFormShading())
            out.write("\\formshade");
        out.write("\r\n");
        if (!document.getHeader().getFonts().isEmpty()) {
            out.write("{\\fonttbl");
            for (Iterator iterator = document.getHeader().getFonts().iterator(); iterator.hasNext(); ) {
                FontInfo fi = (FontInfo) iterator.next();
                out.write("{\\f" + fi.getNum());
                out.write("\\f" + fi.getFamilyName());
                out.write("\\fcharset" + fi.getCharset() +
                        "\\fprq" + fi.getPitch() +
                        (fi.getPanose().length() > 0 ? "{\\*\\panose " + fi.getPanose() + "}" : " "));
                writeEscaped(fi.getDisplayName());
                if (fi.getAltName().length() > 0) {
                    out.write("{\\*\\falt ");
                    writeEscaped(fi.getAltName());
                    out.write('}');
                }
                out.write(";}");
                if (iterator.hasNext())
                    out.write("\r\n");
            }
            out.write("}\r\n");
        }
        // The empty entry right after \colortbl is the automatic color, so the first real color
        // gets index 1.
        if (!document.getHeader().getColors().isEmpty()) {
            out.write("{\\colortbl;");
            for (Iterator iterator = document.getHeader().getColors().iterator(); iterator.hasNext(); ) {
                RgbColor rgb = (RgbColor) iterator.next();
                out.write("\\red" + rgb.getRed() + "\\green" + rgb.getGreen() + "\\blue" + rgb.getBlue() + ";");
                if (iterator.hasNext())
                    out.write("\r\n");
            }
            out.write("}\r\n");
        }

        // Stylesheet: type 1 is a paragraph style (\s, omitted for number 0), type 2 a character
        // style (\*\cs) and type 3 a table style (\*\ts with its row properties); any other type
        // is skipped entirely.
        if (!document.getHeader().getStyles().isEmpty()) {
            // output stylesheet
            out.write("{\\stylesheet");
            for (Iterator iterator = document.getHeader().getStyles().iterator(); iterator.hasNext(); ) {
                Style fi = (Style) iterator.next();
                boolean writeStyle = true;
                switch (fi.getStyleType()) {
                    case 1:
                        out.write("{" + (fi.getNum() == 0 ? "" : ("\\s" + fi.getNum())));
                        break;
                    case 2:
                        out.write("{\\*\\cs" + fi.getNum());
                        break;
                    case 3:
                        out.write("{\\*\\ts" + fi.getNum() + "\\tsrowd");
                        writeRowProps(fi.getRowProps(), fi.getTableProps());
                        break;
                    default:
                        writeStyle = false;
                        break;
                }
                if (!writeStyle)
                    continue;
                ElementPara para = fi.getPara();
                ElementChar ec = fi.getChr();
                // \sbasedon and \slink are written only when the referenced style exists in the
                // header.
                if (fi.getBasedOn() != null && document.getHeader().getStyle(fi.getBasedOn()) != null)
                    out.write("\\sbasedon" + document.getHeader().getStyle(fi.getBasedOn()).getNum());
                if (fi.getLinkStyle() != null && document.getHeader().getStyle(fi.getLinkStyle()) != null)
                    out.write("\\slink" + document.getHeader().getStyle(fi.getLinkStyle()).getNum());
                // Paragraph formatting is written in full; character formatting is written as
                // differences from the document default, with size and font forced and effects
                // included.
                writeParaFormat(para);
                writeCharChanges(ec, defaultChar, true, true, true);
                // The space ends the last control word before the style name, and ';}' ends the
                // entry.
                out.write(' ' + fi.getName() + ";}");
                if (iterator.hasNext())
                    out.write("\r\n");
            }
            out.write("}\r\n");
        }

        // List table: each definition gets its template id, a type marker (2 hybrid, 0 simple) and
        // one \listlevel per level; the override table that paragraphs reference through \ls
        // follows it.
        if (!document.getHeader().getLists().isEmpty()) {
            // output listtable
            out.write("{\\*\\listtable");
            for (Iterator iterator = document.getHeader().getLists().iterator(); iterator.hasNext(); ) {
                ListDefinition bi = (ListDefinition) iterator.next();
                out.write("{\\list\\listtemplateid" + bi.getTemplateId());
                if (bi.getListType() == 2)
                    out.write("\\listhybrid");
                else if (bi.getListType() == 0)
                    out.write("\\listsimple");
                out.write("\r\n");
                for (Iterator iterator1 = bi.sublistValues().iterator(); iterator1.hasNext(); ) {
                    ListLevel ji = (ListLevel) iterator1.next();
                    // \leveljcn maps alignment 'c' to 1, 'r' to 2 and anything else to 0.
                    out.write("{\\listlevel\\levelnfcn" + ji.getNumType() +
                            "\\leveljcn" + (ji.getAlign() == 'c' ? 1 : (ji.getAlign() == 'r' ? 2 : 0)) +
                            "\\levelfollow" + ji.getFollow() +
                            "\\levelstartat" + ji.getStartAt() +
                            "{\\leveltext");
                    // Per-level template ids are written only for hybrid lists and only when set
                    // to a value other than -1.
                    if (bi.getListType() == 2 && ji.getTemplateId() != -1)
                        out.write("\\leveltemplateid" + ji.getTemplateId());
                    // levelText gives the length-prefixed level text and levelNumbers the 1-based
                    // offsets of the number placeholders inside it.
                    out.write(levelText(ji) + ";}" +
                            "{\\levelnumbers" + levelNumbers(ji.getNumPos()) + ";}");
                    if (ji.getStyle() != null)
                        out.write("\\s" + document.getHeader().getStyle(ji.getStyle()).getNum());
                    writeCharProps(ji.getChr());
                    // Indents are written as \fi relative to \li: first indent 360 with left
                    // indent 720 gives \fi-360\li720 plus the level's tab, while a level where
                    // both tested values are zero writes no indent.
                    if (ji.getFirstIndent().getValue() - ji.getLeftIndent().getValue() != 0 ||
                            ji.getLeftIndent().getValue() != 0)
                        out.write("\\fi" + (ji.getFirstIndent().getValue() - ji.getLeftIndent().getValue()) +
                                "\\li" + ji.getLeftIndent().getValue() +
                                "\\tx" + ji.getTab().getValue());
                    out.write('}');
                    out.write("\r\n");
                }
                out.write("{\\listname " + bi.getName() + ";}\\listid" + bi.getId() + '}');
                out.write("\r\n");
            }
            // The override table is written only together with a non-empty list table.
            out.write('}');
            out.write("{\\*\\listoverridetable");
            for (Iterator iterator = document.getHeader().getListOverrides().iterator(); iterator.hasNext(); ) {
                ListOverride di = (ListOverride) iterator.next();
                out.write("\r\n{\\listoverride\\listid" + di.getId() + "\\listoverridecount" + di.getCount() + "\\ls" + di.getIndex() + '}');
            }
            out.write('}');
            out.write("\r\n");
        }

        // output headers here if they exist
        boolean firstHeader = false;
        // Each present default-section header or footer gets its own group named from headerNames,
        // and its body is run through PageSplitter with this builder, so the same handlers write
        // it. The first one written also carries a page number restart when numbering does not
        // start at 1.
        for (int ind = 0; ind < 8; ind++) {
            HeaderFooter ci = document.getHeader().getDefaultSection().getHeader(ind);
            if (ci.isFirst()) {
                if (!firstHeader) {
                    firstHeader = true;
                    int pnum = document.getHeader().getDefaultSection().getPageStartNum().getValue();
                    if (pnum != 1)
                        out.write("\\pgnrestart\\pgnstarts" + pnum);
                }
                out.write("{\\" + headerNames[ind] + ' ');
                new PageSplitter(ci.getBody(), this, currentSection).splitElements();
                // When the body does not end with a type 6 element, the last run's differences and
                // a \par are added to end the final line.
                if (((Element) ci.getBody().getLast()).getTypeCode() != 6) {
                    writeCharChanges(currentChar, pendingChar, false, false, false);
                    out.write("\\par");
                }
                out.write("}\r\n");
                // Run and paragraph state are reset after each header so its formatting does not
                // carry into the next header or the body.
                closeGroup();
                currentPara = new ElementPara(document);
                currentChar = new ElementChar(defaultChar);
                pendingPara = null;
            }
        }

        // Property report.embed.info: when absent, an ignorable group with version, runtime, Java
        // and OS details and the company is written; 'off' writes nothing; any other value is
        // written inside its own {\* } group.
        final String winProp = LocaleUtil.getProperty("report.embed.info");
        if (winProp == null)
            out.write("{\\*\\windwardreports \\ver " + ProcessReport.getVersion() +
                    (SystemWrapper.isJSharp() ? " (.net)" : " (java)") +
                    "\\jvm " + System.getProperty("java.specification.version") +
                    "\\os " + System.getProperty("os.name") +
                    "\\osver " + System.getProperty("os.version") +
                    "\\user " + ProcessReport.getCompany() + "}\r\n");
        else if (!winProp.equals("off"))
            out.write("{\\*" + winProp + "}\r\n");

        // Print bin settings are preceded by \sectd, and each one is written only when set.
        if (document.getHeader().getDefaultSection().getPrintBinFirstPage().isSet() || document.getHeader().getDefaultSection().getPrintBinPages().isSet()) {
            out.write("\\sectd");
            if (document.getHeader().getDefaultSection().getPrintBinFirstPage().isSet())
                out.write("\\binfsxn" + document.getHeader().getDefaultSection().getPrintBinFirstPage().getValue());
            if (document.getHeader().getDefaultSection().getPrintBinPages().isSet())
                out.write("\\binsxn" + document.getHeader().getDefaultSection().getPrintBinPages().getValue());
        }
        // When the default section has columns, a line break follows the column words and page
        // borders are not written here; otherwise writePageBorders runs.
        writeColumns(document.getHeader().getDefaultSection());
        if (document.getHeader().getDefaultSection().isColumns())
            out.write("\r\n");
        else
        writePageBorders(document.getHeader().getDefaultSection());
        // Starts the body with a 12-point size, since \fs counts half-points.
        out.write("\\fs24\r\n");
    }

    private void writeEscaped(String str) throws IOException {
        for (int ind = 0; ind < str.length(); ind++) {
            char c = str.charAt(ind);
            if (c < 128)
                out.write(c);
            else {
                int iChar = LocaleParser.toCodepageChar(c, document.getHeader().getCodepage());
                if (iChar == 0)
                    out.write("\\u" + Integer.toString((short) c) + ' ');
                else if (iChar < 128)
                    out.write((char) iChar);
                else {
                    if (iChar > 0xff)
                        out.write("\\'" + Integer.toHexString(iChar >> 8));
                    out.write("\\'" + Integer.toHexString(iChar & 0xff));
                }
            }
        }
    }

    /**
     * Puts all the colors used in the list of elements into the list.
     *
     * @param list     element list
     * @param colorMap list of colors. Modifies.
     */
    private void collectColors(LinkedList list, Map colorMap) {
        // Walks the element list with DocIterator and records colors from paragraph borders and
        // shading, character runs and cell properties, recursing into the header and footer bodies
        // of each section and into field bodies; other element types add nothing.
        for (DocIterator l = new DocIterator((LinkedList) list, null); l.hasNext();) {
            Element element = (Element) l.next();
            if (element instanceof ElementPara) {
                ElementPara ep = (ElementPara) element;
                collectBorderColor(ep.getProps().getLeftBorder(), colorMap);
                collectBorderColor(ep.getProps().getTopBorder(), colorMap);
                collectBorderColor(ep.getProps().getRightBorder(), colorMap);
                collectBorderColor(ep.getProps().getBottomBorder(), colorMap);
                collectShadingColors(ep.getProps().getBackground(), colorMap);
            } else if (element instanceof ElementChar) {
                collectCharColors((ElementChar) element, colorMap);
            } else if (element instanceof ElementCell) {
                collectCellColors(((ElementCell) element).getProps(), colorMap);
            } else if (element instanceof ElementSection) {
                ElementSection ci = (ElementSection) element;
                for (int ind = 0; ind < 8; ind++) {
                    HeaderFooter ci2 = ci.getHeader(ind);
                    if (ci2.isFirst())
                        collectColors(ci2.getBody(), colorMap);
                }
        }   else if (element instanceof ElementField)
                collectColors(((ElementField) element).getElementBody(), colorMap);
        }
    }

    /**
     * Records the four cell border colors and the cell shading colors.
     */
    private void collectCellColors(ElementCellProps cp, Map colorMap) {
        collectBorderColor(cp.getLeftBorder(), colorMap);
        collectBorderColor(cp.getTopBorder(), colorMap);
        collectBorderColor(cp.getRightBorder(), colorMap);
        collectBorderColor(cp.getBottomBorder(), colorMap);
        collectShadingColors(cp.getBackground(), colorMap);
    }

    /**
     * Adds a run's highlight, text and underline colors, but only those that are explicitly set.
     */
    private void collectCharColors(ElementChar ec, Map colorMap) {
        if (ec.getBackColor().isSet())
            colorMap.put(ec.getBackColor().getValue(), null);
        if (ec.getForeColor().isSet())
            colorMap.put(ec.getForeColor().getValue(), null);
        if (ec.getUnderColor().isSet())
            colorMap.put(ec.getUnderColor().getValue(), null);
    }

    /**
     * Adds shading back and fill colors for legit shading, each only when that color is in use.
     */
    private void collectShadingColors(Shading shade, Map colorMap) {
        if (shade.isLegit() && shade.getBackColor().isUseColor())
            colorMap.put(shade.getBackColor(), null);
        if (shade.isLegit() && shade.getFillColor().isUseColor())
            colorMap.put(shade.getFillColor(), null);
    }

    /**
     * Adds a border's color only for a legit border whose color is in use, the same test
     * writeBorder applies before writing \brdrcf.
     */
    private void collectBorderColor(Border b, Map colorMap) {
        if (b.isLegit() && b.getColor().isUseColor())
            colorMap.put(b.getColor(), null);
    }

    private String levelText(ListLevel ji) {
        String bt = ji.getBulletText(false);
        int[] np = ji.getNumPos();
        StringBuffer ret = new StringBuffer("\\'");
        boolean unicode = false;
        int cnt = 0;
        for (int ind = 0; ind < bt.length(); ind++) {
            int num = -1;
            // num maps the placeholder's index in np to an absolute level, counting back from this
            // level; with three placeholders on level 2 they become 0, 1 and 2.
            for (int i2 = 0; i2 < np.length; i2 ++)
                if (np[i2] == ind) {
                    num = i2 + ji.getLevel() + 1 - np.length;
                    break;
                }
            if (num != -1) {
                ret.append("\\'0").append(Integer.toString(num));
            } else if (bt.charAt(ind) <= 127) {
                if (unicode) {
                    ret.append(' ');
                    unicode = false;
                }
                ret.append(bt.charAt(ind));
            } else {
                ret.append("\\u");
                ret.append(Integer.toString((short) bt.charAt(ind)));
                unicode = true;
            }
            cnt++;
        }
        // The count is inserted after the leading \' once all characters have been counted; counts
        // of 15 or less get a leading zero, so counts up to 255 are always two hex digits.
        ret.insert(2, Integer.toHexString(cnt));
        if (cnt <= 15)
            ret.insert(2, '0');

        return ret.toString();
    }

    /**
     * Lists the placeholder positions as \'hh bytes holding each position plus one, padded to two
     * hex digits; positions of -1 are skipped, and a null or empty array gives an empty string.
     * Positions {0, 2} give \'01\'03.
     */
    private String levelNumbers(int[] posi) {
        if (posi == null || posi.length == 0)
            return "";
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < posi.length; ind++)
            if (posi[ind] != -1)
                buf.append("\\'").append((posi[ind] < 15 ? "0" : "")).append(Integer.toHexString(posi[ind] + 1));
            
        return buf.toString();
    }

    /**
     * Runs for each element after the base class's handling and manages the character group. Text,
     * tabs and body holders share one group opened by the first of them; any other element closes
     * it. Eoln and break elements whose break value is not 1 return before that step, so they
     * neither open nor close the group.
     */
    public void handleElement(Element element) throws IOException, FormatException {
        super.handleElement(element);

        // A pending page break requires the formatting to be restated. A paragraph element does
        // that with its own \pard, so only the old \par is dropped. Any other element re-opens the
        // current paragraph at the table depth (one less for a table element, -1 outside tables)
        // and writes the base run again.
        if (pageBreakPending) {
            // we need to issue a page break now.
            pageBreakPending = false;
            if (element instanceof ElementPara) {
                pendingPara = null;     // so we don't call par twice
            } else {
                int tableDepth = !hasTable() ? -1 : (element instanceof ElementTable ? getCurrentTable().getLevel() - 1 : getCurrentTable().getLevel() );
                writeParagraph(currentPara, tableDepth, false);     // fix current paragraph since we're about to change ElementChar base
                // pendingChar is written as differences from the default with size and font
                // forced, then it becomes the current run so later groups start from it.
                writeCharChanges(pendingChar, defaultChar, true, true, false);
                currentChar.assign(pendingChar);
            }
        }

        if (element instanceof ElementEoln)
            if (((ElementEoln) element).getBreak() != 1)
                return;
        if (element instanceof ElementBreak)
            if (((ElementBreak) element).getBreak() != 1)
                return;

        // The new group states the run's differences from the paragraph base with size forced; a
        // trailing space ends the control words only when something was written.
        if (element instanceof ElementText || element instanceof ElementTab || element instanceof ElementBodyHolder) {
            if (groupOpen)
                return;
            out.write("{");
            if (writeCharChanges(currentChar, pendingChar, true, false, true))       // always write the size
                out.write(" ");
            groupOpen = true;
            return;
        }

        closeGroup();
    }

    /**
     * Starts an RTF section with \sect\sectd, the break kind (0 none, 1 page, 2 even, 3 odd),
     * columns, title page and bins. Page size, margins and gutter follow only where they differ
     * from the default section. The current paragraph is then re-opened in the new section, even
     * if collapsed, and sectionPending keeps it from getting an extra \par.
     */
    public void handleSection(ElementSection element) throws IOException {
        boolean sectPge = element.isPageBreakOutput();

        currentSection = element;
        // fieldData enters the section and advances a page when the section break is output as a
        // page break, keeping page-based field results in step.
        fieldData.enterSection(element, -1);
        if (sectPge)
            fieldData.advance();
        out.write("\r\n\\sect\\sectd");
        switch (element.getPageBreak()) {
            case 0:
                out.write("\\sbknone");
                break;
            case 1:
                out.write("\\sbkpage");
                break;
            case 2:
                out.write("\\sbkeven");
                break;
            case 3:
                out.write("\\sbkodd");
                break;
            default:
                break;
        }

        writeColumns(element);
        if (element.getTitlePage().getValue())
            out.write("\\titlepg");
        if (element.getPrintBinFirstPage().isSet())
            out.write("\\binfsxn" + element.getPrintBinFirstPage().getValue());
        if (element.getPrintBinPages().isSet())
            out.write("\\binsxn" + element.getPrintBinPages().getValue());

        // just look at differences from default section
        ElementSection defaultSection = document.getHeader().getDefaultSection();
        if (element.getPaperWidth().getValue() != defaultSection.getPaperWidth().getValue())
            out.write("\\pgwsxn" + element.getPaperWidth().getValue());
        if (element.getPaperHeight().getValue() != defaultSection.getPaperHeight().getValue())
            out.write("\\pghsxn" + element.getPaperHeight().getValue());
        if (element.getMarginTop().getValue() != defaultSection.getMarginTop().getValue())
            out.write("\\margtsxn" + element.getMarginTop().getValue());
        if (element.getMarginLeft().getValue() != defaultSection.getMarginLeft().getValue())
            out.write("\\marglsxn" + element.getMarginLeft().getValue());
        if (element.getMarginRight().getValue() != defaultSection.getMarginRight().getValue())
            out.write("\\margrsxn" + element.getMarginRight().getValue());
        if (element.getMarginBottom().getValue() != defaultSection.getMarginBottom().getValue())
            out.write("\\margbsxn" + element.getMarginBottom().getValue());
        if (element.getGutterWidth().getValue() != defaultSection.getGutterWidth().getValue())
            out.write("\\guttersxn" + element.getGutterWidth().getValue());

        // landscape is only written when the default section is not landscape
        if (element.getLandscape().getValue() && !defaultSection.getLandscape().getValue())
            out.write("\\lndscpsxn");

        // Header and footer distances are omitted only when they equal both the default section's
        // value and 720 twips: 720 in both is omitted, but 1000 in both is written.
        if (element.getMarginHeader().getValue() != defaultSection.getMarginHeader().getValue() ||
                element.getMarginHeader().getValue() != 720)  //  720 twips is the default
            out.write("\\headery" + element.getMarginHeader().getValue());
        if (element.getMarginFooter().getValue() != defaultSection.getMarginFooter().getValue() ||
                element.getMarginFooter().getValue() != 720)
            out.write("\\footery" + element.getMarginFooter().getValue());

        // Page numbering restarts only when the section asks for it, using the section's own start
        // number.
        if (element.getPageRestart().getValue())
            out.write("\\pgnrestart\\pgnstarts" + element.getPageStartNum().getValue());

        writePageBorders(element);
        writeParagraph(currentPara, -1, true);
        out.write("\r\n");
        sectionPending = true;
    }

    /**
     * Writes page borders only when at least one side is legit: \pgbrdropt32 comes first, then
     * writeBorder collects each side into propBuffer, which is written out and reset.
     */
    private void writePageBorders(ElementSection section) throws IOException {
        if (!section.getPageBrdrLeft().isLegit() && !section.getPageBrdrTop().isLegit() && !section.getPageBrdrRight().isLegit() && !section.getPageBrdrBottom().isLegit())
            return;
        out.write("\\pgbrdropt32");
        writeBorder("pgbrdrt", section.getPageBrdrTop());
        writeBorder("pgbrdrl", section.getPageBrdrLeft());
        writeBorder("pgbrdrb", section.getPageBrdrBottom());
        writeBorder("pgbrdrr", section.getPageBrdrRight());
        out.write(propBuffer.toString());
        propBuffer.setLength(0);
        out.write("\r\n");
    }

    /**
     * For a section with columns, writes the count and the first column's spacing. Unequal columns
     * also list each width, with spacing after every column but the last, so three columns give
     * \colno1 and \colno2 with \colw and \colsr, and \colno3 with \colw only.
     */
    private void writeColumns(ElementSection section) throws IOException {
        if (section.isColumns()) {
            out.write("\\cols" + section.getNumColumns() + "\\colsx" + section.getColumns()[0].getSpace());
            if (!section.isColumnsEqual()) {
                for (int ind = 0; ind < section.getColumns().length - 1; ind++)
                    out.write("\\colno" + (ind + 1) + "\\colw" + section.getColumns()[ind].getWidth() +
                            "\\colsr" + section.getColumns()[ind].getSpace());
                out.write("\\colno" + section.getColumns().length + "\\colw" + section.getColumns()[section.getColumns().length - 1].getWidth());
            }
        }
    }

    /**
     * Opens a header or footer destination, using the element's slot index into headerNames;
     * handleHeaderEnd closes it.
     */
    public void handleHeader(ElementHeader element) throws IOException {
        out.write("{\\" + headerNames[element.getHeaderInd()] + ' ');
    }

    /**
     * Adds a final \par before the closing brace unless the last ended element had type code 6 or
     * 17; the run's differences from the paragraph base come first so the paragraph mark keeps the
     * run formatting.
     */
    public void handleHeaderEnd(ElementHeaderEnd element) throws IOException {
        switch (currentElement.getTypeCode()) {
            case 6:
            case 17:
                break;
            default:
                writeCharChanges(currentChar, pendingChar, false, false, false);
                out.write("\\par");
                break;
        }
        out.write("}\r\n");
    }

    /**
     * Gives the table its own TablePos state and ends any open paragraph before the first row.
     * Tables wider than 63 columns log one warning per builder, and the output itself is not
     * changed.
     */
    public void handleTable(ElementTable element) throws IOException {
        if (!warnedColumns && element.getProps().getCellWidths().length > 63) {
            warnedColumns = true;
            log.warn("table sized[" + element.getProps().getCellWidths().length + "," + element.getNumRows() +
                    "] is over 63 columns. Word cannot read a document with tables over 63 columns wide");
        }
        setCurrentValue(new TablePos());
        endParagraph();
    }

    /**
     * Records the end so that acceptElement can re-mark the enclosing cell. At depth 2 the row
     * definition is written in child mode, which takes its row index from the TablePos at
     * getTableDepth() - 2. A paragraph is then re-opened at level 1; it is ended later by a cell
     * mark, so pendingPara is cleared.
     */
    public void handleTableEnd(ElementTableEnd element) throws IOException {
        tableEnded = true;
        DebugTrap.checkIf(getTableDepth() > 2);         // more than two nested levels are not expected
        if (getTableDepth() == 2) {
            writeRowDef(getTable(getTableDepth() - 1), getRow(getTableDepth() - 1), true);      // final def for nested table
            writeParagraph(currentPara, getTableDepth() - 1, false);
            pendingPara = null;     // we wrote it here so can't issue it again
        }
    }
    
    /**
     * Re-marks the cell's text as table text at the given level. It searches the cell body from
     * the end for the last type 6 element, a paragraph, and rewrites it with writeParagraph,
     * forcing collapsed ones; if there is no paragraph, it writes only \intbl\itap.
     */
    private void writeInTable(LinkedList start, int level) throws IOException {
        // rewrite the last paragraph of the cell if there is one
        ListIterator iter = start.listIterator(start.size());
        while (iter.hasPrevious()) {
            Element childb = (Element) iter.previous();
            if (childb.getTypeCode() == 6) {
                writeParagraph((ElementPara) childb, level, true);
                return;
            }
        }
        // if we didn't find it, just put in the table marker
        out.write("\\intbl\\itap" + level + ' ');
    }

    /**
     * Starts a row; rowIndex becomes the 1-based row number, and writeRowDef subtracts one for
     * \irow. Top-level rows start with first false, so their first paragraph or cell end writes
     * the row definition. Nested rows start with first true and get their definition only inside
     * \nesttableprops at the row end.
     */
    public void handleRow(ElementRow element) throws IOException {
        ((TablePos) getCurrentValue()).first = getCurrentTable().getLevel() != 1;
        ((TablePos) getCurrentValue()).rowIndex++;
    }

    /**
     * Ends a row with its definition repeated: level 1 uses a plain group ending in \row, and
     * nested levels use a \nesttableprops group, \nestrow and a \nonesttables paragraph for
     * readers without nested tables. Both end with \pard so the next content starts with fresh
     * paragraph properties.
     */
    public void handleRowEnd(ElementRowEnd element) throws IOException {
        if (getCurrentTable().getLevel() == 1)
            out.write("\r\n{");
        else
            out.write("\r\n{{\\*\\nesttableprops");
        writeRowDef(getCurrentTable(), element.getRow(), false);
        if (getCurrentTable().getLevel() == 1)
            out.write("\\row}\\pard\r\n");
        else {
            out.write("\\nestrow}{\\nonesttables\\par}}\\pard\r\n");
        }
    }

    /**
     * Marks the cell as having no paragraph opened yet; writeParagraph sets cellOpen when it opens
     * one at this table level.
     */
    public void handleCell(ElementCell element) throws IOException {
        ((TablePos) getCurrentValue()).cellOpen = false;
    }

    /**
     * Before the cell mark, writes the row definition if the row has none yet and, when no
     * paragraph was opened in the cell, re-marks its contents as table text. Level 1 ends with
     * \cell and deeper levels with \nestcell and a \nonesttables paragraph. The cell mark ends the
     * paragraph, so pendingPara is cleared to avoid a second \par.
     */
    public void handleCellEnd(ElementCellEnd element) throws IOException {
        if (hasTable()) {
            if (!((TablePos) getCurrentValue()).first)
                writeRowDef(getCurrentTable(), getCurrentRow(), false);
            if (!((TablePos) getCurrentValue()).cellOpen)
                writeInTable(getCurrentCell().getBody(), getCurrentTable().getLevel());
        }

        if (getCurrentTable().getLevel() == 1)
            out.write("\\cell\r\n");
        else {
            out.write("\\nestcell{\\nonesttables\\par}\r\n");
        }

        pendingPara = null;     // we wrote it here so can't issue it again
    }

    /**
     * Opens a field after closing the character group. Index entries are written whole as hidden
     * \xe groups and return early. Other fields first compute their result with setResult, then
     * write \field with \*\fldinst holding the escaped command and an open \fldrslt that
     * handleFieldEnd closes.
     */
    public void handleField(ElementField element) throws IOException {
        fieldStack.add(new FieldStack(element));
        closeGroup();

        //  If is new character formatting (i.e. element has character element first), then we have to
        //  put all that in the same group the field is in.
        if (element.getElementBody().size() > 0 && element.getElementBody().getFirst() instanceof ElementChar) {
            // When the field's first child formatting differs from the current run, it is adopted
            // and an extra group is opened around the whole field; the stack entry records that
            // this group must be closed.
            ElementChar ec = (ElementChar) element.getElementBody().getFirst();
            if (!ec.equals(currentChar)) {
                currentChar.assign(ec);
                out.write("{");
                if (writeCharChanges(currentChar, pendingChar, false, false, true))
                    out.write(" ");
                ((FieldStack) fieldStack.get(fieldStack.size() - 1)).groupOpened = true;
                groupOpen = true;
            }
        }

        // Index entry: the word, an optional \: sub-entry, the \bxe and \ixe flags and optional
        // \txe reference text, escaped in the current font's codepage, all inside a hidden group.
        if (element instanceof ElementFieldIndexEntry) {
            ElementFieldIndexEntry fie = (ElementFieldIndexEntry) element;
            int codepage = document.getHeader().getFontInfo(currentChar.getFont(3).getValue()).getCodepage();
            StringBuffer sb = new StringBuffer("{\\v\\xe{" + escapeText(codepage, fie.getWord()));
            if (fie.isSubEntry())
                sb.append("\\:" + escapeText(codepage, fie.getSubEntry()));
            if (fie.isBold())
                sb.append("\\bxe");
            if (fie.isItalic())
                sb.append("\\ixe");
            sb.append('}');
            if (fie.getReferenceText() != null)
                sb.append("{\\txe " + escapeText(codepage, fie.getReferenceText()) + "}");
            sb.append('}');
            out.write(sb.toString());
            return;
        }
        element.setResult(fieldData, currentChar);
        String cmd = escapeText(document.getHeader().getFontInfo(currentChar.getFont(3).getValue()).getCodepage(), element.getCommand());
        out.write("{\\field{\\*\\fldinst " + cmd + " }{\\fldrslt ");
        // While a character group is open, a matching group is also opened inside the result; at
        // field end, closeGroup closes this inner group and the stack entry's flag closes the
        // outer one.
        if (groupOpen)
            out.write("{");
    }

    /**
     * Closes in the reverse order of handleField: the inner group via closeGroup, then the outer
     * formatting group if the field opened one, then \fldrslt and \field. Index entries were
     * complete when opened, so only closeGroup runs for them. A table of contents field is
     * followed by \pard\plain. The stack entry is popped in finally on every path.
     */
    public void handleFieldEnd(ElementFieldEnd element) throws IOException {
        try {
            closeGroup();
            if (element.getField() instanceof ElementFieldIndexEntry)
                return;
            if (((FieldStack) fieldStack.get(fieldStack.size() - 1)).groupOpened)
                out.write("}");
            out.write("}}");

            if (element.getField() instanceof ElementFieldTOC)
                out.write("\\pard\\plain");
            out.write("\r\n");
        } finally {
            fieldStack.remove(fieldStack.size() - 1);
        }
    }

    /**
     * The first run after writeParagraph (charsPending) sets the paragraph base. Its differences
     * from defaultChar are written outside any group, with size and font forced and effects left
     * out, and it is copied into pendingChar with its four effects cleared. Each run then opens a
     * group with its differences from that base, effects included.
     */
    public void handleChar(ElementChar element) throws IOException {
        if (charsPending) {
            writeCharChanges(element, defaultChar, true, true, false);
            pendingChar.assign(element);
            pendingChar.getEmboss().setValue(false);
            pendingChar.getEngrave().setValue(false);
            pendingChar.getSubscript().setValue(false);
            pendingChar.getSuperscript().setValue(false);
            charsPending = false;
        }

        currentChar.assign(element);
        out.write("{");
        if (writeCharChanges(currentChar, pendingChar, false, false, true))
            out.write(" ");
        groupOpen = true;
    }

    /**
     * Writes the closing brace for the open character group and clears the flag; it does nothing
     * when no group is open, so callers can call it unconditionally.
     */
    private void closeGroup() throws IOException {
        if (!groupOpen)
            return;
        out.write("}");
        groupOpen = false;
    }

    /**
     * Writes the control words that lead from base to cur and returns whether any were written, so
     * callers know to add a delimiting space. isSize and isFont force \fs and \f; isEffect enables
     * subscript, superscript, emboss and engrave, which are only ever turned on. A direction
     * change, or in bidirectional documents a run whose direction differs from the paragraph,
     * writes \ltrch or \rtlch and restates every direction-specific property.
     */
    private boolean writeCharChanges(ElementChar cur, ElementChar base, boolean isSize, boolean isFont, boolean isEffect) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (cur.getStyle() != null && !cur.getStyle().equals(base.getStyle()))
            sb.append("\\cs" + document.getHeader().getStyle(cur.getStyle()).getNum());

        //  We also write all character formatting if the direction switches.
        boolean switched = false;
        if (cur.getLtr().getValue() != base.getLtr().getValue() || (document.getHeader().isBidi() && cur.getLtr().getValue() != currentPara.getLtr().getValue())) {
            sb.append(cur.getLtr().getValue() ? "\\ltrch" : "\\rtlch");
            switched = true;
        }

        // Left-to-right runs use index 0 of bold, italic, size and locale and the font for the
        // run's charset; right-to-left runs use index 1 for all of these, font included.
        if (cur.getLtr().getValue()) {
            if (switched || cur.getBold(0).getValue() != base.getBold(0).getValue())
                sb.append(cur.getBold(0).getValue() ? "\\b" : "\\b0");
            if (switched || cur.getItalic(0).getValue() != base.getItalic(0).getValue())
                sb.append(cur.getItalic(0).getValue() ? "\\i" : "\\i0");
            if (switched || isFont || !cur.getFont(cur.getCharset().getValue()).getValue().equals(base.getFont(base.getCharset().getValue()).getValue()))
                sb.append("\\f" + document.getHeader().getFontInfo(cur.getFont(cur.getCharset().getValue()).getValue()).getNum());
            if (switched || isSize || cur.getFontSize(0).getValue() != base.getFontSize(0).getValue())
                sb.append("\\fs" + cur.getFontSize(0).getValue());
            if (switched || (cur.getLocale(0).getValue() != null && !cur.getLocale(0).getValue().equals(base.getLocale(0).getValue())))
                sb.append("\\lang" + LocaleParser.toLanguageId(cur.getLocale(0).getValue()));
        } else {
            if (switched || cur.getBold(1).getValue() != base.getBold(1).getValue())
                sb.append(cur.getBold(1).getValue() ? "\\b" : "\\b0");
            if (switched || cur.getItalic(1).getValue() != base.getItalic(1).getValue())
                sb.append(cur.getItalic(1).getValue() ? "\\i" : "\\i0");
            if (switched || isFont || !cur.getFont(1).getValue().equals(base.getFont(1).getValue()))
                sb.append("\\f" + document.getHeader().getFontInfo(cur.getFont(1).getValue()).getNum());
            if (switched || isSize || cur.getFontSize(1).getValue() != base.getFontSize(1).getValue())
                sb.append("\\fs" + cur.getFontSize(1).getValue());
            if (switched || (cur.getLocale(1).getValue() != null && !cur.getLocale(1).getValue().equals(base.getLocale(1).getValue())))
                sb.append("\\lang" + LocaleParser.toLanguageId(cur.getLocale(1).getValue()));

        }

        // These properties apply to both directions; locale index 2 is written as \langfe.
        if (cur.getHidden().getValue() != base.getHidden().getValue())
            sb.append(cur.getHidden().getValue() ? "\\v" : "\\v0");

        if (cur.getLocale(2).getValue() != null && !cur.getLocale(2).getValue().equals(base.getLocale(2).getValue()))
            sb.append("\\langfe" + LocaleParser.toLanguageId(cur.getLocale(2).getValue()));

        // Color differences are written as indexes from getColorIndex into the color table
        // assembled in the constructor.
        if (!cur.getBackColor().getValue().equals(base.getBackColor().getValue()))
            sb.append("\\highlight" + document.getHeader().getColorIndex(cur.getBackColor().getValue()));

        if (!cur.getForeColor().getValue().equals(base.getForeColor().getValue()))
            sb.append("\\cf" + document.getHeader().getColorIndex(cur.getForeColor().getValue()));

        if (cur.getScale().getValue() != base.getScale().getValue())
            sb.append("\\charscalex" + cur.getScale().getValue());

        if (cur.getSubHalfPoints().getValue() != base.getSubHalfPoints().getValue())
            sb.append("\\dn" + cur.getSubHalfPoints().getValue());

        if (cur.getSuperHalfPoints().getValue() != base.getSuperHalfPoints().getValue())
            sb.append("\\up" + cur.getSuperHalfPoints().getValue());

        if (!cur.getUnderColor().getValue().equals(base.getUnderColor().getValue()))
            sb.append("\\ulc" + document.getHeader().getColorIndex(cur.getUnderColor().getValue()));

        if (cur.getAllCaps().getValue() != base.getAllCaps().getValue())
            sb.append(cur.getAllCaps().getValue() ? "\\caps" : "\\caps0");

        if (cur.getSmallCaps().getValue() != base.getSmallCaps().getValue())
            sb.append(cur.getSmallCaps().getValue() ? "\\scaps" : "\\scaps0");

        if (cur.getShadow().getValue() != base.getShadow().getValue())
            sb.append(cur.getShadow().getValue() ? "\\shadow" : "\\shadow0");

        if (cur.getOutline().getValue() != base.getOutline().getValue())
            sb.append(cur.getOutline().getValue() ? "\\outl" : "\\outl0");

        // The base's strike style is switched off before the new one is switched on, so going from
        // 1 to 2 writes \strike0\striked1, and going to 0 writes only the off word.
        if (cur.getStrikeThrough().getValue() != base.getStrikeThrough().getValue()) {
            switch (base.getStrikeThrough().getValue()) {        // turn off old first, then new
                case 1:
                    sb.append("\\strike0");
                    break;
                case 2:
                    sb.append("\\striked0");
                    break;
            }

            switch (cur.getStrikeThrough().getValue()) {
                case 1:
                    sb.append("\\strike");
                    break;
                case 2:
                    sb.append("\\striked1");
                    break;
            }
        }

        if (cur.getUnderline().getValue() != base.getUnderline().getValue()) {
            switch (cur.getUnderline().getValue()) {
                case 0:
                    sb.append("\\ul0");
                    break;
                case 1:
                    sb.append("\\ul");
                    break;
                case 2:
                    sb.append("\\uldb");
                    break;
                case 3:
                    sb.append("\\ulw");
                    break;
                case 4:
                    sb.append("\\ulth");
                    break;
            }
        }

        if (isEffect) {
            if (cur.getSubscript().getValue() && cur.getSubscript().getValue() != base.getSubscript().getValue())
                sb.append("\\sub");

            if (cur.getSuperscript().getValue() && cur.getSuperscript().getValue() != base.getSuperscript().getValue())
                sb.append("\\super");

            if (cur.getEmboss().getValue() && cur.getEmboss().getValue() != base.getEmboss().getValue())
                sb.append("\\embo");

            if (cur.getEngrave().getValue() && cur.getEngrave().getValue() != base.getEngrave().getValue())
                sb.append("\\impr");
        }

        if (sb.length() > 0) {
            out.write(sb.toString());
            return true;
        }
        return false;
    }

    /**
     * Writes every explicitly set character property in absolute form, with no base to compare
     * against; the list table uses it for level formatting. The font from getFont(3) is written
     * whenever the header knows it, and getFont(1) adds \af when set. Returns whether anything was
     * written.
     */
    private boolean writeCharProps(ElementChar ec) throws IOException {
        StringBuffer sb = new StringBuffer();
        if (ec.getStyle() != null)
            sb.append("\\cs" + document.getHeader().getStyle(ec.getStyle()).getNum());
        if (ec.getBold(0).isSet())
            sb.append(ec.getBold(0).getValue() ? "\\b" : "\\b0");
        if (ec.getItalic(0).isSet())
            sb.append(ec.getItalic(0).getValue() ? "\\i" : "\\i0");
        if (ec.getHidden().isSet())
            sb.append(ec.getHidden().getValue() ? "\\v" : "\\v0");
        FontInfo fi = document.getHeader().getFontInfo(ec.getFont(3).getValue());
        DebugTrap.checkIf(fi == null);
        if (fi != null)
            sb.append("\\f" + fi.getNum());
        if (ec.getFont(1).isSet()) {
            fi = document.getHeader().getFontInfo(ec.getFont(1).getValue());
            if (fi != null)
                sb.append("\\af" + fi.getNum());
        }
        if (ec.getFontSize(0).isSet())
            sb.append("\\fs" + ec.getFontSize(0).getValue());
        if (ec.getFontSize(1).isSet()) {
            DebugTrap.check();
            sb.append("\\afs" + ec.getFontSize(1).getValue());
        }
        if (ec.getLocale(0).isSet())
            sb.append("\\lang" + LocaleParser.toLanguageId(ec.getLocale(0).getValue()));
        if (ec.getLocale(2).isSet())
            sb.append("\\langfe" + LocaleParser.toLanguageId(ec.getLocale(2).getValue()));
        if (ec.getLtr().isSet())
            sb.append(ec.getLtr().getValue() ? "\\ltrch" : "\\rtlch");
        DebugTrap.checkIf(ec.getBackColor().isSet());
        if (ec.getBackColor().isSet())
            sb.append("\\highlight" + document.getHeader().getColorIndex(ec.getBackColor().getValue()));
        if (ec.getForeColor().isSet())
            sb.append("\\cf" + document.getHeader().getColorIndex(ec.getForeColor().getValue()));
        if (ec.getScale().isSet())
            sb.append("\\charscalex" + ec.getScale().getValue());
        if (ec.getUnderColor().isSet())
            sb.append("\\ulc" + document.getHeader().getColorIndex(ec.getUnderColor().getValue()));
        if (ec.getAllCaps().isSet())
            sb.append(ec.getAllCaps().getValue() ? "\\caps" : "\\caps0");
        if (ec.getSmallCaps().isSet())
            sb.append(ec.getSmallCaps().getValue() ? "\\scaps" : "\\scaps0");
        if (ec.getShadow().isSet())
            sb.append(ec.getShadow().getValue() ? "\\shadow" : "\\shadow0");
        if (ec.getOutline().isSet())
            sb.append(ec.getOutline().getValue() ? "\\outl" : "\\outl0");
        // Strike value 0 switches off both single and double strike, since nothing here records
        // which one was on.
        if (ec.getStrikeThrough().isSet()) {
            switch (ec.getStrikeThrough().getValue()) {
                case 0:
                    // turn off both kinds of strike through
                    sb.append("\\strike0\\striked0");
                    break;
                case 1:
                    sb.append("\\strike");
                    break;
                case 2:
                    sb.append("\\striked1");
                    break;
            }
        }
        if (ec.getUnderline().isSet()) {
            switch (ec.getUnderline().getValue()) {
                case 0:
                    sb.append("\\ul0");
                    break;
                case 1:
                    sb.append("\\ul");
                    break;
                case 2:
                    sb.append("\\uldb");
                    break;
                case 3:
                    sb.append("\\ulw");
                    break;
                case 4:
                    sb.append("\\ulth");
                    break;
            }
        }

        if (sb.length() > 0) {
            out.write(sb.toString());
            return true;
        }
        return false;
    }

    /**
     * Ends the previous paragraph, then opens this one unless it is collapsed. Inside a table, the
     * row definition is written first if the row has none yet, and the paragraph is marked with
     * the current table level; outside tables, level -1 adds no table marks.
     */
    public void handlePara(ElementPara element, ElementChar childEC) throws IOException {
        if (sectionPending) {
            // the section already started a paragraph, so there is none to end here
            sectionPending = false;
            pendingPara = null;
        }

        endParagraph();
        if (element.isCollapsed())
            return;

        if (hasTable()) {
            if (!((TablePos) getCurrentValue()).first)
                writeRowDef(getCurrentTable(), getCurrentRow(), false);
        }

        writeParagraph(element,  hasTable() ? getCurrentTable().getLevel() : -1, false);
    }

    /**
     * Writes the \par for a paragraph opened by writeParagraph, stating the run's differences from
     * the paragraph base first so the mark has the last run's formatting. It does nothing when no
     * paragraph is pending, so calling it twice writes only one \par.
     */
    void endParagraph() throws IOException {
        if (pendingPara == null)
            return;
        writeCharChanges(currentChar, pendingChar, false, false, false);
        out.write("\\par\r\n");
        pendingPara = null;
    }

    /**
     * Opens a paragraph: \pard\plain clears earlier properties, and style, formatting, table marks
     * and list membership follow. A positive tabLevel marks that table's cell as open, and \itap
     * is added only above level 1, which \intbl implies. The run state is then reset, charsPending
     * lets the next handleChar set the base run, and the paragraph becomes pending so that
     * endParagraph writes its \par.
     */
    void writeParagraph(ElementPara ep, int tabLevel, boolean ignoreCollapsed) throws IOException {
        // We ignore collapsed paragraphs unless forced.
        if (!ignoreCollapsed && ep.isCollapsed())
            return;
        if (tabLevel > 0)
            ((TablePos) getTableValue(tabLevel - 1)).cellOpen = true;
        out.write("\\pard\\plain");
        if (ep.getProps().getStyle().getValue() != null && ep.getProps().getStyle().getValue().length() > 0)
            out.write("\\s" + document.getHeader().getStyle(ep.getProps().getStyle().getValue()).getNum());
        writeParaFormat(ep);
        charsPending = true;

        if (tabLevel > 0 && hasTable()) {
            out.write("\\intbl");
            if (tabLevel != 1)
                out.write("\\itap" + tabLevel);
        }

        //  Write list info as the last paragraph formatting.
        if (ep.getListIndex().getValue() != -1)
            out.write("\\ls" + ep.getListIndex().getValue() + "\\ilvl" + ep.getListLevel().getValue());

        // Reset the current character to the default so overrides for this paragraph will work.
        currentChar.assign(defaultChar);
        // The run takes the paragraph's direction, so runs that match it do not trigger the
        // direction switch in writeCharChanges.
        currentChar.getLtr().setValue(ep.getLtr().getValue());
        // The space ends the last control word before any text.
        out.write(" ");

        currentPara.assign(ep);
        pendingPara = ep;
    }

    /**
     * Writes paragraph properties without \pard, for both body paragraphs and stylesheet entries,
     * and returns true in every case. Indents are given as \fi relative to \li. Borders are
     * collected in propBuffer and flushed here.
     */
    private boolean writeParaFormat(ElementPara ep) throws IOException {
        // direction is only written for bidirectional documents
        if (document.getHeader().isBidi())
            out.write(ep.getLtr().getValue() ? "\\ltrpar" : "\\rtlpar");

        switch (ep.getProps().getAlignment().getValue()) {
            case 'c':
                out.write("\\qc");
                break;
            case 'j':
                out.write("\\qj");
                break;
            case 'l':
                out.write("\\ql");
                break;
            case 'r':
                out.write("\\qr");
                break;
        }

        // Right-to-left paragraphs swap the left and right indents.
        int leftIndent = ep.getActualLeftIndent();
        // Left-to-right example: actual first indent 360, left indent 720 and right indent 0 give
        // \fi-360\li720\ri0; right-to-left paragraphs put the right indent in \li and the left one
        // in \ri.
        if (ep.getLtr().getValue()) {
            out.write("\\fi" + (ep.getActualFirstIndent() - leftIndent) +
                    "\\li" + leftIndent);
            out.write("\\ri" + ep.getProps().getRightIndent().getValue());
        } else {
            out.write("\\fi" + (ep.getActualFirstIndent() - leftIndent) +
                    "\\li" + ep.getProps().getRightIndent().getValue());
            out.write("\\ri" + leftIndent);
        }

        out.write(ep.getProps().getWidows().getValue() ?
                "\\widctlpar" :
                "\\nowidctlpar");       //  always write this
        if (ep.getProps().getKeepTogether().getValue())
            out.write("\\keep");
        if (ep.getProps().getKeepWithNext().getValue())
            out.write("\\keepn");
        if (ep.getProps().getPageBreakBefore().getValue())
            out.write("\\pagebb");

        // Space before and after are omitted when zero.
        if (ep.getProps().getSpaceBefore().getValue() != 0)
            out.write("\\sb" + ep.getProps().getSpaceBefore().getValue());

        // Line spacing by rule: -1 writes \sl with the value negated, which is exact spacing; 0
        // writes \slmult1 with the value unless it is 240, which is single spacing and is skipped;
        // 1 writes the value unchanged. A zero value writes nothing.
        if (ep.getProps().getSpaceBetween().getValue() != 0) {
            switch (ep.getProps().getSpaceRule().getValue()) {
                case -1:
                    out.write("\\sl" + (-ep.getProps().getSpaceBetween().getValue()));
                    break;
                case 0:
                    if (ep.getProps().getSpaceBetween().getValue() == 240)
                        break;
                    out.write("\\slmult1");
                    out.write("\\sl" + ep.getProps().getSpaceBetween().getValue());
                    break;
                case 1:
                    out.write("\\sl" + ep.getProps().getSpaceBetween().getValue());
                    break;
            }
        }

        if (ep.getProps().getSpaceAfter().getValue() != 0)
            out.write("\\sa" + ep.getProps().getSpaceAfter().getValue());

        // Outline level -1 means none and is not written.
        if (ep.getOutlineLevel().getValue() != -1)
            out.write("\\outlinelevel" + ep.getOutlineLevel().getValue());

        writeBorder("brdrt", ep.getProps().getTopBorder());
        writeBorder("brdrl", ep.getProps().getLeftBorder());
        writeBorder("brdrb", ep.getProps().getBottomBorder());
        writeBorder("brdrr", ep.getProps().getRightBorder());
        out.write(propBuffer.toString());
        propBuffer.setLength(0);

        // Shading percentage, pattern (1 to 12 mapped to the \bg words, other values none) and the
        // pattern colors follow the borders.
        if (ep.getProps().getBackground().getShadingPercent() != 0)
            out.write("\\shading" + ep.getProps().getBackground().getShadingPercent());

        switch (ep.getProps().getBackground().getBackPattern()) {
            case 1:
                out.write("\\bghoriz");
                break;
            case 2:
                out.write("\\bgvert");
                break;
            case 3:
                out.write("\\bgfdiag");
                break;
            case 4:
                out.write("\\bgbdiag");
                break;
            case 5:
                out.write("\\bgcross");
                break;
            case 6:
                out.write("\\bgdcross");
                break;
            case 7:
                out.write("\\bgdkhoriz");
                break;
            case 8:
                out.write("\\bgdkvert");
                break;
            case 9:
                out.write("\\bgdkfdiag");
                break;
            case 10:
                out.write("\\bgdkbdiag");
                break;
            case 11:
                out.write("\\bgdkcross");
                break;
            case 12:
                out.write("\\bgdkdcross");
                break;
        }

        if (ep.getProps().getBackground().getFillColor().isUseColor())
            out.write("\\cfpat" + document.getHeader().getColorIndex(ep.getProps().getBackground().getFillColor()));
        if (ep.getProps().getBackground().getBackColor().isUseColor())
            out.write("\\cbpat" + document.getHeader().getColorIndex(ep.getProps().getBackground().getBackColor()));

        // If there is a list with a tab position that is not the left indent, write that tab too
        if (ep.getListIndex().getValue() != -1) {
            // The level's tab is skipped when it equals the left indent or when the paragraph
            // clears that position.
            ListLevel ji = document.getHeader().getListLevel(ep.getListIndex().getValue(), ep.getListLevel().getValue());
            if (ji != null && ji.getTab().isSet()) {
                int tabPos = ji.getTab().getValue();
                if (tabPos != leftIndent && !ep.getProps().isTabCleared(tabPos))
                    out.write("\\tx" + tabPos);
            }
        }

        // Tab stops include those inherited from styles. Align 'x' marks a cleared tab and is
        // skipped, left tabs write no alignment word, and each stop ends with \tx and its
        // position.
        for (Iterator iterator = ep.getProps().getAllTabsIncludingStyles().iterator(); iterator.hasNext();) {
            TabStop hi = (TabStop) iterator.next();
            if (hi.getAlign() == 'x')
                continue;       // cleared tab
            switch (hi.getAlign()) {
                case 'c':
                    out.write("\\tqc");
                    break;
                case 'r':
                    out.write("\\tqr");
                    break;
            }

            switch (hi.getLeader()) {
                case '-':
                    out.write("\\tlhyph");
                    break;
                case '.':
                    out.write("\\tldot");
                    break;
                case '_':
                    out.write("\\tlul");
                    break;
            }

            out.write("\\tx" + hi.getPosition());

        }

        // In bidirectional documents, the character direction follows the paragraph.
        if (document.getHeader().isBidi()) {
            out.write(ep.getLtr().getValue() ? "\\ltrch" : "\\rtlch");
        }
        return true;
    }

    /**
     * Writes \trowd with the row's index, gap, left edge, height, alignment and optional absolute
     * position, then the row properties and one definition per cell. It sets first on the current
     * TablePos, so the definition is not written again before the row ends. In child mode, the
     * index comes from the TablePos at getTableDepth() - 2.
     */
    private void writeRowDef(ElementTable table, ElementRow row, boolean child) throws IOException {
        ((TablePos) getCurrentValue()).first = true;
        int rownum;
        if (!child)
            rownum = ((TablePos) getCurrentValue()).rowIndex - 1;
        else
            rownum = ((TablePos) getTableValue(getTableDepth() - 2)).rowIndex - 1;
        // \trleft subtracts the left padding and twice the cell spacing from the row start: left
        // margin 0, 0 twips before, padding 108 and spacing 0 give \trleft-108.
        out.write("\\trowd\\irow" + rownum + "\\irowband" + rownum + (table.getProps().getLtr() ? "" : "\\rtlrow") +  // don't write default for this
                "\\trgaph" + table.getProps().getPadLeft().getValue() +
                "\\trleft" + ((table.getProps().getLeftMargin().getValue() + row.getProps().getTwipsBefore()) -  // subtract out padding and spacing
                            table.getProps().getPadLeft().getValue() - table.getProps().getCellSpacing().getValue() * 2));
        // Row height is written only when nonzero.
        if (row.getProps().getHeight().getValue() != 0)
            out.write("\\trrh" + row.getProps().getHeight().getValue());
        // The alignment letter is appended to \trq, so 'c' gives \trqc; '*' writes no alignment.
        if (table.getProps().getAlignment().getValue() != '*')
            out.write("\\trq" + table.getProps().getAlignment().getValue());
        // Absolutely positioned tables: vertical anchor 1 is the page and 4 the paragraph,
        // otherwise the margin; horizontal anchor 1 is the page and 2 the column, otherwise the
        // margin. The position and any nonzero text distances follow.
        if (table.isAbsPositioned()) {
            switch (table.getPosFromY()) {
                case 1:
                    out.write("\\tpvpg");
                    break;
                case 4:
                    out.write("\\tpvpara");
                    break;
                default:
                    out.write("\\tpvmrg");
                    break;
            }

            switch (table.getPosFromX()) {
                case 1:
                    out.write("\\tphpg");
                    break;
                case 2:
                    out.write("\\tphcol");
                    break;
                default:
                    out.write("\\tphmrg");
                    break;
            }

            out.write("\\tposx" + table.getLeft() +
                    "\\tposy" + table.getTop());

            if (table.getPadLeft() != 0)
                out.write("\\tdfrmtxtLeft" + table.getPadLeft());
            if (table.getPadTop() != 0)
                out.write("\\tdfrmtxtTop" + table.getPadTop());
            if (table.getPadRight() != 0)
                out.write("\\tdfrmtxtRight" + table.getPadRight());
            if (table.getPadBottom() != 0)
                out.write("\\tdfrmtxtBottom" + table.getPadBottom());
        }

        writeRowProps(row.getProps(), table.getProps());

        // now we write cell definitions
        int cellx = table.getProps().getLeftMargin().getValue() + row.getProps().getTwipsBefore();
        int sep = table.getProps().getCellSpacing().getValue();
        for (int ind = 0; ind < row.getNumCells(); ind++) {
            ElementCell element = row.getCell(ind);
            // inner cells lose twice the spacing, the first and last cells three times
            writeCellDef(cellx, element, (!element.isFirstCell() && !element.isLastCell() ? 2 * sep : 3 * sep));
            cellx += element.getProps().getWidth();
        }
    }

    /**
     * Appends width type, widths before and after, header, keep and autofit flags, cell spacing,
     * padding and the table borders to propBuffer, then writes it out. It is also used for table
     * styles in the stylesheet. Width is given only for width types above 1, and cell spacing,
     * when set, is written for all four sides with unit type 3 (twips).
     */
    private void writeRowProps(ElementRowProps rp, ElementTableProps tableProps) throws IOException {
        propBuffer.append("\\trftsWidth" + rp.getWidthType());
        if (rp.getWidthType() > 1)
            propBuffer.append("\\trwWidth" + rp.getWidth());
        // Widths before and after the row are written only when positive.
        if (rp.getTwipsBefore() > 0)
            propBuffer.append("\\trftsWidthB3\\trwWidthB" + rp.getTwipsBefore());
        if (rp.getTwipsAfter() > 0)
            propBuffer.append("\\trftsWidthA3\\trwWidthA" + rp.getTwipsAfter());
        if (rp.getIsHeader().getValue())
            propBuffer.append("\\trhdr");
        if (rp.getKeepTogether().getValue())
            propBuffer.append("\\trkeep");
        if (rp.getKeepWithNext().getValue())
            propBuffer.append("\\trkeepfollow");
        if (tableProps.getIsAutoFit().getValue())
            propBuffer.append("\\trautofit1");
        if (tableProps.getCellSpacing().isSet()) {
            String spac = Integer.toString(tableProps.getCellSpacing().getValue());
            propBuffer.append("\\trspdl" + spac + "\\trspdt" + spac + "\\trspdb" + spac + "\\trspdr" + spac);
            propBuffer.append("\\trspdfl3\\trspdft3\\trspdfb3\\trspdfr3");
        }
        // Left and right padding are always written with their unit words; top and bottom only
        // when nonzero.
        propBuffer.append("\\trpaddl" + tableProps.getPadLeft().getValue());
        propBuffer.append("\\trpaddr" + tableProps.getPadRight().getValue());
        if (tableProps.getPadTop().getValue() != 0)
            propBuffer.append("\\trpaddt" + tableProps.getPadTop().getValue());
        if (tableProps.getPadBottom().getValue() != 0)
            propBuffer.append("\\trpaddb" + tableProps.getPadBottom().getValue());
        propBuffer.append("\\trpaddfl3" );
        propBuffer.append("\\trpaddfr3" );
        if (tableProps.getPadTop().getValue() != 0)
            propBuffer.append("\\trpaddft3" );
        if (tableProps.getPadBottom().getValue() != 0)
            propBuffer.append("\\trpaddfb3" );
        propBuffer.append("\r\n");

        writeBorder("trbrdrt", tableProps.getTopBorder());
        writeBorder("trbrdrl", tableProps.getLeftBorder());
        writeBorder("trbrdrr", tableProps.getRightBorder());
        propBuffer.append("\r\n");
        writeBorder("trbrdrb", tableProps.getBottomBorder());
        writeBorder("trbrdrh", tableProps.getHorzBorder());
        writeBorder("trbrdrv", tableProps.getVertBorder());
        propBuffer.append("\r\n");

        out.write(propBuffer.toString());
        propBuffer.setLength(0);
    }
    
    /**
     * Appends one cell definition and writes it out: \clvmgf for a cell with cells merged below
     * it, \clvmrg for a cell merged into a parent, then vertical alignment, borders, shading, text
     * direction, width and padding. It ends with \cellx at left plus the cell width; cellPad
     * reduces only \clwWidth.
     */
    private void writeCellDef(int left, ElementCell cts, int cellPad) throws IOException {
        // if vertically merged, write merged
        if (cts.getNumVertMerged() > 0)
            propBuffer.append("\\clvmgf");
        if (cts.getVertMergeParent() != null)
            propBuffer.append("\\clvmrg");
        switch(cts.getProps().getVerticalAlignment().getValue()) {
            case 'b':
                propBuffer.append("\\clvertalb");
                break;
            case 'c':
                propBuffer.append("\\clvertalc");
                break;
            case 't':
                propBuffer.append("\\clvertalt");
                break;
        }

        writeBorder("clbrdrt", cts.getProps().getTopBorder());
        writeBorder("clbrdrl", cts.getProps().getLeftBorder());
        writeBorder("clbrdrr", cts.getProps().getRightBorder());
        writeBorder("clbrdrb", cts.getProps().getBottomBorder());

        if (cts.getProps().getBackground().getShadingPercent() != 0)
            propBuffer.append("\\clshdng" + cts.getProps().getBackground().getShadingPercent());

        switch (cts.getProps().getBackground().getBackPattern()) {
            case 1:
                propBuffer.append("\\clbghoriz");
                break;
            case 2:
                propBuffer.append("\\clbgvert");
                break;
            case 3:
                propBuffer.append("\\clbgfdiag");
                break;
            case 4:
                propBuffer.append("\\clbgbdiag");
                break;
            case 5:
                propBuffer.append("\\clbgcross");
                break;
            case 6:
                propBuffer.append("\\clbgdcross");
                break;
            case 7:
                propBuffer.append("\\clbgdkhoriz");
                break;
            case 8:
                propBuffer.append("\\clbgdkvert");
                break;
            case 9:
                propBuffer.append("\\clbgdkfdiag");
                break;
            case 10:
                propBuffer.append("\\clbgdkbdiag");
                break;
            case 11:
                propBuffer.append("\\clbgdkcross");
                break;
            case 12:
                propBuffer.append("\\clbgdkdcross");
                break;
        }

        // Shading colors are written only when in use and not automatic.
        if (cts.getProps().getBackground().getFillColor().isUseColor() && !cts.getProps().getBackground().getFillColor().isAuto()) {
            propBuffer.append("\\clcfpat").append(document.getHeader().getColorIndex(cts.getProps().getBackground().getFillColor()));
        }
        if (cts.getProps().getBackground().getBackColor().isUseColor() && !cts.getProps().getBackground().getBackColor().isAuto()) {
            propBuffer.append("\\clcbpat").append(document.getHeader().getColorIndex(cts.getProps().getBackground().getBackColor()));
        }

        //  Translate text direction to RTF values.
        if (cts.getProps().getTextDirection().isSet()) {
            switch(cts.getProps().getTextDirection().getValue()) {
                case 0:
                    propBuffer.append("\\cltxlrtb");
                    break;
                case 1:
                    propBuffer.append("\\cltxbtlr");
                    break;
                case 2:
                    propBuffer.append("\\cltxlrtbv");
                    break;
                case 3:
                case 4:
                    propBuffer.append("\\cltxtbrl");
                    break;
                case 5:
                    propBuffer.append("\\cltxtbrlv");
                    break;
                default:
                    AssertException._assert(false);
                    propBuffer.append("\\cltxlrtb");
                    break;
            }
        }
        else
            propBuffer.append("\\cltxlrtb");

        // the width does not include the cell padding
        propBuffer.append("\\clftsWidth" + cts.getProps().getWidthType() + "\\clwWidth" + (cts.getProps().getWidth() - cellPad));

        if (cts.getProps().getPadLeft().isSet())
            propBuffer.append("\\clpadt" + cts.getProps().getPadLeft().getValue());
        if (cts.getProps().getPadTop().isSet())
            propBuffer.append("\\clpadl" + cts.getProps().getPadTop().getValue());
        if (cts.getProps().getPadRight().isSet())
            propBuffer.append("\\clpadr" + cts.getProps().getPadRight().getValue());
        if (cts.getProps().getPadBottom().isSet())
            propBuffer.append("\\clpadb" + cts.getProps().getPadBottom().getValue());
        if (cts.getProps().getPadLeft().isSet())
            propBuffer.append("\\clpadft3" );
        if (cts.getProps().getPadTop().isSet())
            propBuffer.append("\\clpadfl3" );
        if (cts.getProps().getPadRight().isSet())
            propBuffer.append("\\clpadfr3" );
        if (cts.getProps().getPadBottom().isSet())
            propBuffer.append("\\clpadfb3" );

        propBuffer.append("\\cellx").append(cts.getProps().getWidth() + left);
        propBuffer.append("\r\n");

        out.write(propBuffer.toString());
        propBuffer.setLength(0);
    }

    /**
     * Appends one border to propBuffer: the position word, then the style. Non-legit borders and
     * unlisted types append nothing, and type 0 appends \brdrnone and stops. Otherwise shadow,
     * spacing and color follow when present, and \brdrw comes last. The caller writes the buffer
     * out.
     */
    private void writeBorder(String borderStr, Border border) {
        if (!border.isLegit())
            return;
        switch (border.getType()) {
            case 0:
                propBuffer.append('\\' + borderStr + "\\brdrnone");
                return;
            case 1:
                propBuffer.append('\\' + borderStr + "\\brdrs");
                break;
            case 2:
                propBuffer.append('\\' + borderStr + "\\brdrth");
                break;
            case 4:
                propBuffer.append('\\' + borderStr + "\\brdrdb");
                break;
            case 5:
                propBuffer.append('\\' + borderStr + "\\brdrhair");
                break;
            case 6:
                propBuffer.append('\\' + borderStr + "\\brdrinset");
                break;
            case 7:
                propBuffer.append('\\' + borderStr + "\\brdroutset");
                break;
            case 8:
                propBuffer.append('\\' + borderStr + "\\brdrtriple");
                break;
            case 9:
                propBuffer.append('\\' + borderStr + "\\brdrdot");
                break;
            case 10:
                propBuffer.append('\\' + borderStr + "\\brdrdashsm");
                break;
            case 11:
                propBuffer.append('\\' + borderStr + "\\brdrdash");
                break;
            default:
                return;
        }
        if (border.isShadowed())
            propBuffer.append("\\brdrsh");
        if (border.getSpacing() > 0)
            propBuffer.append("\\brsp").append(border.getSpacing());
        if (border.getColor().isUseColor())
            propBuffer.append("\\brdrcf").append(document.getHeader().getColorIndex(border.getColor()));

        propBuffer.append("\\brdrw").append(border.getWidth());     // must be last
    }

    /**
     * Only break value 1 is written, as \line.
     */
    public void handleEoln(ElementEoln element) throws IOException {
        if (element.getBreak() == 1)
            out.write("\\line ");
    }

    /**
     * The stored image is converted to one of supportedFormats at imageDpi, and the resulting
     * format picks the blip word (1 png, 2 jpeg, 6 metafile, 8 emf). Inline pictures (wrap 0) go
     * in a \*\shppict group for bitmaps or a plain group for metafiles; wrapped ones go in a shape
     * whose pib property holds the picture. On every path, the closing braces written after the
     * data balance the groups opened here.
     */
    public void handlePict(ElementPict element) throws IOException {
        // convert the image to a format RTF can embed
        FullImage fi = ImageHandler.bitmapToBitmap(document.getHeader().getImage(element.getImageIndex()).getData(), element.getBitmapType(), supportedFormats,
                    imageDpi, imageDpi, element.getDisplayWidth(), element.getDisplayHeight());
        int skipAmount = 0;
        // Metafile data beginning with these four bytes has a 22-byte header that is skipped when
        // the data is written.
        if (fi.getFormat() == 6) {
            // skip the placeable metafile header
            if (fi.getData()[0] == (byte) 0xd7 && fi.getData()[1] == (byte) 0xcd &&
                fi.getData()[2] == (byte) 0xc6 && fi.getData()[3] == (byte) 0x9a) {
                skipAmount = 22;
            }
        }

        // isBmp is true for every format except 8 and 6, which means png and jpeg here.
        final boolean isBmp = fi.getFormat() != 8 && fi.getFormat() != 6;
        //  Picture header. (if element.getWrap() is not 0, there is a shape wrapper around it).
        if (element.getWrap() == 0) {
            if (isBmp)
                out.write("\r\n{\\*\\shppict{\\pict");
            else
                out.write("\r\n{{\\pict");
        } else {
            DebugTrap.checkIf(fi.getFormat() == 6);
            out.write("\r\n{\\shp{\\*\\shpinst\\shpleft" + element.getLeft() +
                "\\shptop" + element.getTop() + "\\shpright" + (element.getLeft() + element.getDisplayWidth()) +
                "\\shpbottom" + (element.getTop() + element.getDisplayHeight() ) + "\\shpfhdr0\\shpbxcolumn\\shpbxignore" +
                "\\shpbypara\\shpbyignore\\shpwr" + element.getWrap() + "\\shpwrk0" +
                "\\shpfblwtxt" + (element.getBehindDoc().getValue() ? "1" : "0") +
                "\\shpz" + Integer.toString(document.getHeader().getShapeZ(element.getZlevel(), element.getBehindDoc().getValue(), 1)) +
                "\r\n" +
                "{\\sp{\\sn shapeType}{\\sv 75}}{\\sp{\\sn fFlipH}{\\sv 0}}{\\sp{\\sn fFlipV}{\\sv 0}}" +
                "{\\sp{\\sn fBehindDocument}{\\sv " + (element.getBehindDoc().getValue() ? "1" : "0") + "}}" +
                "\r\n" +
                "{\\sp{\\sn pib}{\\sv{\\pict");
        }

        StringBuffer hdr = new StringBuffer();
        hdr.append("\\picscalex" + element.getScaleX() + "\\picscaley" + element.getScaleY());
        hdr.append("\\piccropl" + element.getCropLeft() +
                "\\piccropr" + element.getCropRight() +
                "\\piccropt" + element.getCropTop() +
                "\\piccropb" + element.getCropBottom());

        // Bitmaps give their pixel size scaled back to 100 percent, so 200 pixels at scale 50 give
        // \picw400; metafiles use the displayed size times METAFILE_PIC_FACTOR divided by the
        // scale. Scales must be nonzero for these divisions.
        if (isBmp) {
            hdr.append("\\picw" + (element.getPixelWidth() * 100 / element.getScaleX()) +
                    "\\pich" + (element.getPixelHeight() * 100 / element.getScaleY()));
        } else {
            // metafiles must have this be the size the picture is displayed in
            final float METAFILE_PIC_FACTOR = 176.38889f;
            hdr.append("\\picw" + (int) ((element.getDisplayWidth() * METAFILE_PIC_FACTOR) / element.getScaleX()) +
                    "\\pich" + (int) ((element.getDisplayHeight() * METAFILE_PIC_FACTOR) / element.getScaleY()));
        }
        // Goal sizes are the displayed size at 100 percent plus the crop on both sides, so display
        // width 1440 at scale 100 with no crop gives \picwgoal1440.
        int plusGoal = element.getDisplayWidth() * 100 / element.getScaleX();
        int plusHeight = element.getDisplayHeight() * 100 / element.getScaleY();
        hdr.append("\\picwgoal" + (plusGoal + element.getCropLeft() + element.getCropRight()) +
            "\\pichgoal" + (plusHeight + element.getCropTop() + element.getCropBottom()));
        out.write(hdr.toString());

        //  Write image type.
        switch(fi.getFormat()) {
            case 1:
                out.write("\\pngblip");
                break;
            case 2:
                out.write("\\jpegblip");
                break;
            case 6:
                out.write("\\wmetafile8\\blipupi72");
                break;
            case 8:
                out.write("\\emfblip");
                break;
        }
        out.write("\r\n");

        writeHex(fi.getData(), skipAmount);

        // Wrap distances convert twips to EMUs by multiplying by 635, which is 914400 / 1440, the
        // same ratio twipsToEmus uses without its rounding.
        if (element.getWrap() != 0) {
            out.write("}}}\r\n{\\sp{\\sn dxWrapDistLeft}{\\sv " + (element.getPadLeft() * 635) + "}}" +
                "{\\sp{\\sn dyWrapDistTop}{\\sv " + (element.getPadTop() * 635) + "}}" +
                "{\\sp{\\sn dxWrapDistRight}{\\sv " + (element.getPadRight() * 635) + "}}" +
                "{\\sp{\\sn dyWrapDistBottom}{\\sv " + (element.getPadBottom() * 635) + "}}" );
        }

        // Position anchors are written only when they differ from 2 (horizontal) and 4 (vertical).
        if (element.getPosFromX() != 2)
            out.write("{\\sp{\\sn posrelh}{\\sv " + element.getPosFromX() + "}}");
        if (element.getPosFromY() != 4)
            out.write("{\\sp{\\sn posrelv}{\\sv " + element.getPosFromY() + "}}");

        switch(element.getAlignHorizontal()) {
            case 'c':
                out.write("{\\sp{\\sn posh}{\\sv 2}}");
                break;
            case 'l':
                DebugTrap.check();
                out.write("{\\sp{\\sn posh}{\\sv 1}}");
                break;
            case 'r':
                out.write("{\\sp{\\sn posh}{\\sv 3}}");
                break;
        }

        switch(element.getAlignVertical()) {
            case 'b':
                DebugTrap.check();
                break;
            case 'c':
                out.write("{\\sp{\\sn posv}{\\sv 2}}");
                break;
            case 't':
                DebugTrap.check();
                break;
        }

        if (element.getZlevel() != 0) {
            out.write("{\\sp{\\sn dhgt}{\\sv " + Integer.toString(element.getZlevel()) + "}}");
        }

        out.write("}}");

        //  If chosen in the options and the image is a bitmap, write a metafile copy not wrapped in a shape
        //  for readers that do not support shapes.
        if (extraPict && isBmp) {
            out.write("\r\n{\\nonshppict{\\pict");
            out.write(hdr.toString());
            out.write("\\wmetafile8\\blipupi72" + "\r\n");

            // The metafile copy is built from the converted image at the goal size, and its first
            // 22 bytes are skipped as for other metafiles.
            writeHex(ImageHandler.bitmapToWmf(fi, (plusGoal), plusHeight), 22);

            out.write("}}");
        }

        out.write("\r\n");
    }

    /**
     * Writes the bytes from skipAmount onward as lowercase hex, two digits per byte, with a line
     * break after every 64 bytes. Masking with 0xf undoes sign extension: byte 0xAB is -85 as an
     * int, shifts to 0xFFFFFFFA and masks to 'a', then 'b'.
     */
    private void writeHex(byte[] data, int skipAmount) throws IOException {
        int cnt = 0;
        for (int ind = skipAmount; ind < data.length; ind++) {
            if (cnt != 0 && cnt % 64 == 0)
                out.write("\r\n");
            out.write(HEX_DIGITS[((int) data[ind] >> 4) & 0xf]);
            out.write(HEX_DIGITS[((int) data[ind]) & 0xf]);
            cnt++;
        }
    }

    /**
     * Opens a text box shape (shape type 202) with position, z-order, fill, line, wrap distance
     * and alignment properties, then opens \shptxt for the contents. The pending paragraph is
     * dropped so its \par is not written inside the shape, and groupOpen is cleared so the first
     * text inside opens its own group.
     */
    public void handleTextbox(ElementTextbox textbox) throws IOException {
        // drop the pending paragraph so it is not ended inside the shape
        pendingPara = null;
        out.write("\r\n{\\shp{\\*\\shpinst\\shpleft" + textbox.getLeft() +
                "\\shptop" + textbox.getTop() + "\\shpright" + (textbox.getLeft() + textbox.getDisplayWidth()) +
                "\\shpbottom" + (textbox.getTop() + textbox.getDisplayHeight() ) + "\\shpfhdr0\\shpbxcolumn\\shpbxignore" +
                "\\shpbypara\\shpbyignore\\shpwr" + textbox.getWrap() + "\\shpwrk0" +
                "\\shpfblwtxt" + "0" +
                "\\shpz" + Integer.toString(document.getHeader().getShapeZ(textbox.getZlevel(), false, 1))
                + "\r\n" +
                "{\\sp{\\sn shapeType}{\\sv 202}}{\\sp{\\sn fFlipH}{\\sv 0}}{\\sp{\\sn fFlipV}{\\sv 0}}" +
                "\r\n");

        // inset only written when set
        if (textbox.getInsetLeft().isSet())
            out.write("{\\sp{\\sn dxTextLeft}{\\sv " + twipsToEmus(textbox.getInsetLeft().getValue()) + "}}");

        // Colors are packed as red + green * 256 + blue * 65536, so pure red gives 255 and pure
        // blue 16711680. Without a legit background or border, the shape is marked unfilled or
        // without a line.
        if (textbox.getBackground().isLegit()) {
            RgbColor fill = textbox.getBackground().getBackColor();
            out.write("{\\sp{\\sn fillColor}{\\sv " + Integer.toString(fill.getRed() + (fill.getGreen() << 8) + (fill.getBlue() << 16)) + "}}");
        } else
            out.write("{\\sp{\\sn fFilled}{\\sv 0}}");

        if (textbox.getBorder().isLegit()) {
            RgbColor fill = textbox.getBorder().getColor();
            out.write("{\\sp{\\sn lineColor}{\\sv " + Integer.toString(fill.getRed() + (fill.getGreen() << 8) + (fill.getBlue() << 16)) + "}}");
            out.write("{\\sp{\\sn lineWidth}{\\sv " + twipsToEmus(textbox.getBorder().getWidth()) + "}}\r\n");
            out.write("{\\sp{\\sn fLine}{\\sv 1}}");
        } else
            out.write("{\\sp{\\sn fLine}{\\sv 0}}");

        // Wrap distances are written only for wrapping text boxes and only for nonzero sides.
        if (textbox.getWrap() != 0) {
            if (textbox.getPadLeft() != 0)
                out.write("{\\sp{\\sn dxWrapDistLeft}{\\sv " + twipsToEmus(textbox.getPadLeft()) + "}}");
            if (textbox.getPadTop() != 0)
                out.write("{\\sp{\\sn dyWrapDistTop}{\\sv " + twipsToEmus(textbox.getPadTop()) + "}}");
            if (textbox.getPadRight() != 0)
                out.write("{\\sp{\\sn dxWrapDistRight}{\\sv " + twipsToEmus(textbox.getPadRight()) + "}}");
            if (textbox.getPadBottom() != 0)
                out.write("{\\sp{\\sn dyWrapDistBottom}{\\sv " + twipsToEmus(textbox.getPadBottom()) + "}}");
        }

        if (textbox.getPosFromX() != 2)
            out.write("{\\sp{\\sn posrelh}{\\sv " + textbox.getPosFromX() + "}}");
        if (textbox.getPosFromY() != 4)
            out.write("{\\sp{\\sn posrelv}{\\sv " + textbox.getPosFromY() + "}}");

        // Alignment is not written for wrap type 3.
        if (textbox.getWrap() != 3) {
            switch (textbox.getAlignHorizontal()) {
                case 'c':
                    out.write("{\\sp{\\sn posh}{\\sv 2}}");
                    break;
                case 'l':
                    out.write("{\\sp{\\sn posh}{\\sv 1}}");
                    break;
                case 'r':
                    DebugTrap.check();
                    out.write("{\\sp{\\sn posh}{\\sv 3}}");
                    break;
            }

            switch (textbox.getAlignVertical()) {
                case 'b':
                    DebugTrap.check();
                    break;
                case 'c':
                    out.write("{\\sp{\\sn posv}{\\sv 2}}");
                    break;
                case 't':
                    DebugTrap.check();
                    break;
            }
        }

        if (textbox.getZlevel() != 0) {
            out.write("{\\sp{\\sn dhgt}{\\sv " + Integer.toString(textbox.getZlevel()) + "}}");
        }

        out.write("\r\n{\\shptxt ");
        groupOpen = false;
    }

    /**
     * Converts twips to EMUs at 914400 per 1440 twips, rounding half up: 1 twip gives 635 and 1440
     * gives 914400. For negative sizes the cast truncates toward zero, so -1 gives -634.
     */
    public static String twipsToEmus(int size) {
        // twips to EMUs, rounded
        return "" + (int) ((size * 914400.0) / 1440.0 + 0.5);
    }

    /**
     * The three braces close the \shptxt, \*\shpinst and \shp groups opened by handleTextbox;
     * groupOpen is then set, so the next closeGroup writes one more closing brace.
     */
    public void handleTextboxEnd(ElementTextboxEnd element) throws IOException {
        out.write("}}}\r\n");       // close group and close shape
        groupOpen = true;
    }

    /**
     * Break value 1 is a page break: \page is written, and pageBreakPending makes handleElement
     * restate the paragraph. fieldData advances for every break element, whatever its value.
     */
    public void handleBreak(ElementBreak element) throws IOException {
        if (element.getBreak() == 1) {
            out.write("\\page\r\n");
            pageBreakPending = true;
        }
        fieldData.advance();    
    }

    /**
     * handleElement keeps tabs in the same character group as the text around them.
     */
    public void handleTab(ElementTab element) throws IOException {
        out.write("\\tab ");
    }

    /**
     * Text clears sectionPending, so the paragraph re-opened by a section will get its \par; the
     * codepage comes from the current run's font.
     */
    public void handleText(ElementText tt) throws IOException {
        sectionPending = false;
        int codepage = document.getHeader().getFontInfo(currentChar.getFont(3).getValue()).getCodepage();
        out.write(escapeText(codepage, tt.getBuffer().toString()));
    }

    private String escapeText(int codepage, String text) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        boolean unicode = false;
        for (int ind = 0; ind < text.length(); ind++) {
            switch (text.charAt(ind)) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '{':
                    sb.append("\\{");
                    break;
                case '}':
                    sb.append("\\}");
                    break;
                // No-break space, soft hyphen and non-breaking hyphen map to \~, \- and \_.
                case (char) (short) 0xa0:
                    sb.append("\\~");
                    break;
                case (char) (short) 0xad:
                    sb.append("\\-");
                    break;
                case (char) (short) 0x2002:
                    sb.append("\\enspace ");
                    break;
                case (char) (short) 0x2003:
                    sb.append("\\emspace ");
                    break;
                case (char) (short) 0x2009:
                    sb.append("\\qmspace ");
                    break;
                case (char) (short) 0x2011:
                    sb.append("\\_");
                    break;
                case (char) (short) 0x2013:
                    sb.append("\\endash ");
                    break;
                case (char) (short) 0x2014:
                    sb.append("\\emdash ");
                    break;
                case (char) (short) 0x2018:
                    sb.append("\\lquote ");
                    break;
                case (char) (short) 0x2019:
                    sb.append("\\rquote ");
                    break;
                case (char) (short) 0x201c:
                    sb.append("\\ldblquote ");
                    break;
                case (char) (short) 0x201d:
                    sb.append("\\rdblquote ");
                    break;
                case (char) (short) 0x2022:
                    sb.append("\\bullet ");
                    break;
                default:
                    if (text.charAt(ind) <= 127) {
                        sb.append(text.charAt(ind));
                        break;
                    }
                    // Written as unicode followed by the code page bytes as the fallback.
                    String uni = "\\u" + Integer.toString((short) text.charAt(ind));
                    if (codepage == 0) {
                        if (unicode) {
                            sb.append("\\uc0 ");
                            unicode = false;
                        }
                        sb.append(uni + ' ');
                        break;
                    }
                    int digit = LocaleParser.toCodepageChar(text.charAt(ind), codepage);
                    if (digit != 0 && digit != '?') {          // '?' means no real value
                        if (digit <= 0xff)
                            sb.append("\\uc1" + uni + "\\'" + Integer.toHexString(digit));
                        else
                            sb.append("\\uc2" + uni + "\\'" + Integer.toHexString(digit >> 8) +
                                    "\\'" + Integer.toHexString(digit & 0xff));
                        unicode = true;
                        break;
                    }
                    // Unmapped characters up to 0xFF are written as a single \'hh byte; the value
                    // is above 0x7F here, so it always has two hex digits.
                    int value = (short) text.charAt(ind) & 0xffff;
                    if (value <= 0xff) {
                        sb.append("\\'" + Integer.toHexString(value));
                        break;
                    }
                    if (unicode) {
                        sb.append("\\uc0 ");
                        unicode = false;
                    }
                    sb.append(uni + ' ');
                    break;
            }
        }
        if (unicode)
            sb.append("\\uc0 ");        // reset the fallback byte count
        return sb.toString();
    }

    /**
     * Copies the raw text unescaped, followed by a line break, only when copyAllTags is set.
     */
    public void handleUnknown(ElementUnknown uu) throws IOException {
        if (copyAllTags)
            out.write(uu.getText() + "\r\n");
    }

    public void handleLink(ElementLink link) throws IOException {
        // Link targets are escaped in the code page of the current run's font, like bookmark
        // names, and their quotes as \" within the instruction.
        String url = escapeText(markCodepage(), link.getUrl()).replace("\"", "\\\\\"");
        // Link type 0 gives a plain target, and any other type adds the \l switch, written as \\l
        // because the backslash must itself be escaped. The \fldrslt and inner groups stay open
        // until handleLinkEnd writes three closing braces.
        if (link.getLinkType() == 0)
            out.write("{\\field{\\*\\fldinst { HYPERLINK \"" + url + "\" }}{\\fldrslt {");
        else
            out.write("{\\field{\\*\\fldinst { HYPERLINK \\\\l \"" + url + "\" }}{\\fldrslt {");
    }

    /**
     * Codepage of the current run's font, used to escape link targets and bookmark names.
     */
    private int markCodepage() {
        return document.getHeader().getFontInfo(currentChar.getFont(3).getValue()).getCodepage();
    }

    public void handleLinkEnd(ElementLinkEnd element) throws IOException {
        out.write("}}}");
    }

    /**
     * Bookmark starts and ends are ignorable destinations carrying the escaped name; the end takes
     * its name from the matching mark element.
     */
    public void handleMark(ElementMark element) throws IOException {
        out.write("{\\*\\bkmkstart " + escapeText(markCodepage(), element.getName()) + "}");
    }

    public void handleMarkEnd(ElementMarkEnd element) throws IOException {
        out.write("{\\*\\bkmkend " + escapeText(markCodepage(), element.getMark().getName()) + "}");
    }

    /**
     * The escape text is written as-is, with no escaping.
     */
    public void handleEscape(ElementEscape element) throws IOException {
        out.write(element.getEscape());
    }

    /**
     * Remembers the last ended element for handleHeaderEnd once the base class has done its part.
     */
    public void endElement(Element element) {
        super.endElement(element);
        currentElement = element;
    }

    /**
     * Ends the document: asserts that no table is open, closes any open character group, and
     * writes the last \par and the brace that closes the outer \rtf1 group, then flushes. The
     * caller's stream is flushed but left open.
     */
    public void finish() throws IOException, FormatException {
        AssertException._assert(!hasTable());
        if (groupOpen)
            out.write("}");
        out.write("\\par}\r\n");
        out.flush();
    }

    /**
     * Right after a table ends inside an enclosing table, the enclosing cell's text is re-marked
     * as table text unless the next element has type 15 or 6; type 6 is a paragraph, which writes
     * its own table marks. The flag is cleared either way, and every element is accepted.
     */
    public boolean acceptElement(Element next) throws IOException, FormatException {
        if (tableEnded && hasTable()) {
            // make sure it is out for either para or cell
            if (next.getTypeCode() != 15 && next.getTypeCode() != 6)
                writeInTable(getCurrentCell().getBody(), getCurrentTable().getLevel());
            tableEnded = false;
        }
       return true;
    }

    /**
     * Per-table state stored with setCurrentValue: first is true once the current row's definition
     * has been written, or when a nested row defers it to the row end; cellOpen is true once a
     * paragraph is open in the current cell; rowIndex counts rows started, 1-based after
     * handleRow.
     */
    private static class TablePos {
        private boolean first = false;
        private boolean cellOpen = false;
        private int rowIndex = 0;
    }

    /**
     * Entry on fieldStack for one open field; groupOpened records that handleField opened an extra
     * formatting group, which handleFieldEnd must close.
     */
    private class FieldStack {
        public ElementBodyHolder field;
        public boolean groupOpened;

        public FieldStack(ElementBodyHolder field) {
            this.field = field;
            groupOpened = false;
        }
    }
}
