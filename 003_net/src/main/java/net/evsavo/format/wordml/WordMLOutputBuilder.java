/*
 * Turns the document's element walk into WordprocessingML through visitor callbacks: each visit
 * adds XML under the current writers, tracked as container (block parent), para and runParent (run
 * parent) and runChar (formatting of the next run). All XML is buffered in Part objects; the main
 * part is opened in the constructor with the lists first, each section is closed by a sectPr in a
 * final paragraph, and headers and footers are written when their section closes, with all writing
 * state saved and restored around them. endDocument must come last: it writes the final section,
 * then either copies the single XML file out or zips the main part, the extra parts, their
 * relationships, charts and media.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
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
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.table.TableWidthProperty;
import net.evsavo.document.element.word.ColumnsProperty;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.ZipWriter;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.ElementWriter;
import net.evsavo.format.OpenXmlOutputBuilder;
import net.evsavo.format.OverrideContentType;
import net.evsavo.util.FullImage;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessReportAPI;

/**
 * Writes the document as WordprocessingML: report type 7 is one Word 2003 XML file (a
 * w:wordDocument), report type 8 a DOCX package (document.xml with its headers, footers and
 * pictures as parts of a zip). Both take the flow of the document: paragraphs, runs with their
 * direct formatting, tabs, breaks, fields, links, bookmarks, tables and pictures, and the page
 * setup of each section, and the lists that paragraphs refer to. Styles, footnotes and floating
 * positions are not written; the text of a text box goes inline.
 */
public class WordMLOutputBuilder extends OpenXmlOutputBuilder {

    /**
     * Namespace URIs bound to the element prefixes; declareNamespaces binds the DOCX or the 2003
     * set on each part root, while NS_C is bound only on each chart reference.
     */
    private static final String NS_W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String NS_W_2003 = "http://schemas.microsoft.com/office/word/2003/wordml";
    private static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String NS_WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    private static final String NS_A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String NS_PIC = "http://schemas.openxmlformats.org/drawingml/2006/picture";
    private static final String NS_C = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    private static final String NS_V = "urn:schemas-microsoft-com:vml";
    private static final String NS_O = "urn:schemas-microsoft-com:office:office";
    private static final String NS_AML = "http://schemas.microsoft.com/aml/2001/core";
    /**
     * Prefix of every relationship type; Part.addRel appends the short type such as image, header
     * or hyperlink.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    /** Header index (0 to 7, as in ElementSection.getHeader) to the reference type; null for none. */
    private static final String[] HEADER_TYPES = {"default", "first", "default", "even", "default", "first", "default", "even"};
    /**
     * Same indexes for Word 2003 XML, which says odd where DOCX says default; indexes 0 to 3 are
     * headers and 4 to 7 footers, as writeHeader takes them.
     */
    private static final String[] HEADER_TYPES_2003 = {"odd", "first", "odd", "even", "odd", "first", "odd", "even"};

    private final OutputStream output;
    /** true for DOCX (type 8), false for Word 2003 XML (type 7). */
    private final boolean docx;

    /** The part being written: the main document, or a header or footer while one is written. */
    private Part part;
    private final Part mainPart;
    /**
     * Parts besides the main one (numbering, headers, footers, settings), each closed before it is
     * added; endDocument zips them in this order.
     */
    private final List parts = new ArrayList();
    /**
     * The w:body element: blocks added straight to it count as section content, and the last
     * sectPr goes here.
     */
    private XmlElementWriter body;
    /** Where paragraphs and tables go: the body, a cell or a header. */
    private XmlElementWriter container;
    /** True when the last block written in the container is a paragraph (a cell must end with one). */
    private boolean containerEndsWithPara;
    /** The open paragraph, or null. */
    private XmlElementWriter para;
    /** Where runs go: the open paragraph or a hyperlink in it. */
    private XmlElementWriter runParent;
    /**
     * Formatting given to every run started from now on; replaced by visitChar and by a
     * paragraph's character props, and reset to a default ElementChar for each header.
     */
    private ElementChar runChar;

    /**
     * The section whose sectPr is still to be written, either when the next section starts or at
     * endDocument.
     */
    private ElementSection currentSection;
    /**
     * Set by startBlock when a block goes straight into the body; decides whether visitSection
     * closes the current section or simply replaces it.
     */
    private boolean sectionHasContent = false;
    /**
     * Field result state, told of each section and each break and handed to each field as it is
     * visited.
     */
    private ElementField.FieldData fieldData;
    /**
     * True while writeHeader walks a header body; acceptsElement then lets header elements
     * through.
     */
    private boolean writingHeaders = false;
    /**
     * Nesting depth of header blocks met in the body walk; everything inside them is refused.
     */
    private int headerDepth = 0;
    /**
     * One counter for both header and footer part names, so header1.xml and footer2.xml never
     * clash.
     */
    private int headerCount = 0;
    /**
     * Pictures written so far; the number names the media file, the 2003 binData and the picture's
     * own id.
     */
    private int imageCount = 0;
    /** Number of the last inline drawing (picture or chart): its docPr id. */
    private int drawingCount = 0;
    private int bookmarkCount = 0;
    /**
     * Bookmark name to the id its first mark was given, so the start and end of one bookmark share
     * an id; ids count up from 0.
     */
    private final Map bookmarkIds = new HashMap();

    /**
     * One XML part of the output with its relationships.
     */
    private static class Part {
        final String name;
        /**
         * The part's XML is buffered here and is complete only after writer.close().
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final XmlDocumentWriter writer;
        final String contentType;
        /** String[] {id, type, target, "External" or null} */
        final List rels = new ArrayList();

        Part(String name, String contentType) {
            this.name = name;
            this.contentType = contentType;
            this.writer = XmlWriterFactory.createWriter(bytes, false);
        }

        /**
         * Ids are numbered per part in order of addition: a part's first relationship is rId1, its
         * third rId3. The fourth slot is filled for external targets such as hyperlinks and
         * becomes TargetMode when written.
         */
        String addRel(String type, String target, boolean external) {
            String id = "rId" + (rels.size() + 1);
            rels.add(new String[]{id, REL + type, target, external ? "External" : null});
            return id;
        }
    }

    /** Per table state, kept as the table's user object. */
    private static class TableState {
        /**
         * The w:tbl and its current w:tr; visitRow replaces tr and visitCell adds cells to it.
         */
        XmlElementWriter tbl;
        XmlElementWriter tr;
        /**
         * Where visitTableEnd sends blocks back to once the table ends.
         */
        XmlElementWriter outerContainer;
        boolean outerEndsWithPara;
    }

    /**
     * @param doc the report document.
     * @param out where the report is written.
     * @param process the report options; its report type picks DOCX (8) or Word 2003 XML (7).
     */
    public WordMLOutputBuilder(Document doc, OutputStream out, ProcessReportAPI process) throws IOException, TinyException {
        super((ProcessReport) process, doc, "word", "word/charts");
        this.docHeader = doc.getHeader();
        this.output = out;
        // Any report type other than 8 gives Word 2003 XML.
        this.docx = process.getReportType() == 8;
        // The first section comes from the document header; later ones replace it as visitSection
        // meets them.
        this.currentSection = docHeader.getSection();
        this.fieldData = new ElementField.FieldData(docHeader);
        // Runs before any paragraph or visitChar take a default ElementChar.
        this.runChar = new ElementChar(docHeader);

        mainPart = new Part("word/document.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");
        part = mainPart;
        XmlElementWriter root;
        if (docx) {
            root = mainPart.writer.addChild("w:document");
            declareNamespaces(root);
        } else {
            // Word 2003 XML carries the mso-application processing instruction that marks the file
            // as a Word document.
            mainPart.writer.withDoctype("mso-application", "progid=\"Word.Document\"");
            root = mainPart.writer.addChild("w:wordDocument");
            declareNamespaces(root);
            root.setAttribute("xml:space", "preserve");
        }
        // Lists are written before the body: in 2003 w:lists sits ahead of w:body, and for DOCX
        // the numbering part and its relationship are made here.
        writeLists(root);
        // even pages take their own headers and footers (in Word 2003 XML, after w:lists)
        if (!docx && docHeader.isFacingPages())
            root.addChild("w:docPr").addChild("w:evenAndOddHeaders");
        // Blocks go to the body until a cell or a header swaps the container.
        body = root.addChild("w:body");
        container = body;
    }

    private void declareNamespaces(XmlElementWriter root) throws TinyException {
        // Binds the prefixes on the given root; every DOCX part root (document, numbering, header,
        // footer) gets the same set.
        if (docx) {
            root.addNamedChild("w", NS_W);
            root.addNamedChild("r", NS_R);
            root.addNamedChild("wp", NS_WP);
            root.addNamedChild("a", NS_A);
            root.addNamedChild("pic", NS_PIC);
        } else {
            root.addNamedChild("w", NS_W_2003);
            root.addNamedChild("v", NS_V);
            root.addNamedChild("o", NS_O);
            root.addNamedChild("aml", NS_AML);
        }
    }

    /**
     * Writes the document's lists, which a paragraph refers to by its list index and level: for
     * DOCX the numbering part (an abstractNum per list, a num per list index), for Word 2003 XML
     * the w:lists of the document (a w:listDef per list, a w:list per list index).
     */
    private void writeLists(XmlElementWriter root) throws IOException, TinyException {
        // Without lists, no numbering part or w:lists is written and no relationship is added.
        if (docHeader.listValues().isEmpty())
            return;
        Part numbering = null;
        XmlElementWriter lists;
        // For DOCX the lists live in their own part, related from the main part.
        if (docx) {
            numbering = new Part("word/numbering.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml");
            lists = numbering.writer.addChild("w:numbering");
            declareNamespaces(lists);
            mainPart.addRel("numbering", "numbering.xml", false);
        } else
            lists = root.addChild("w:lists");
        for (Iterator it = docHeader.listValues().iterator(); it.hasNext(); ) {
            ParaList list = (ParaList) it.next();
            XmlElementWriter def = lists.addChild(docx ? "w:abstractNum" : "w:listDef");
            // The list's id is what each list index names in abstractNumId or w:ilst, so a
            // paragraph reaches its list through its list index: paragraph list index, then index
            // id, then list id.
            def.setAttribute(docx ? "w:abstractNumId" : "w:listDefId", Integer.toString(list.getId()));
            // level n is the list's n-th level, as a paragraph's list level finds it (getSublist)
            for (int level = 0; level < Math.min(9, list.getNumSublist()); level++) {
                ParaSubList sub = list.getSublist(level);
                XmlElementWriter lvl = def.addChild("w:lvl");
                lvl.setAttribute("w:ilvl", Integer.toString(level));
                lvl.addChild("w:start").setAttribute("w:val", Integer.toString(sub.getStartAt().getValue()));
                // a level without numbers is a bullet, whatever its number format
                if (docx)
                    lvl.addChild("w:numFmt").setAttribute("w:val", sub.isNumbers() ? sub.getNumFmt().getDocxNumType() : "bullet");
                else
                    lvl.addChild("w:nfc").setAttribute("w:val", Integer.toString(sub.isNumbers() ? sub.getNumFmt().getRtfNumType() : 23));
                // Tab is the default suffix, so only space or nothing is written; any other suffix
                // value becomes nothing.
                if (sub.getSuffix().getValue() != ParaSubList.SUFFIX_TAB)
                    lvl.addChild("w:suff").setAttribute("w:val", sub.getSuffix().getValue() == ParaSubList.SUFFIX_SPACE ? "space" : "nothing");
                lvl.addChild("w:lvlText").setAttribute("w:val", levelText(sub));
                String jc = jcValue(sub.getJustify().getValue());
                if (jc != null)
                    lvl.addChild("w:lvlJc").setAttribute("w:val", jc);
                // The level's first-line indent is held as an absolute position: left 720 and
                // first 360 give -360, written as w:hanging 360; first 1080 gives w:firstLine 360
                // (w:first-line in 2003).
                int first = sub.getIndent().getFirst().getValue() - sub.getIndent().getLeft().getValue();
                XmlElementWriter ind = lvl.addChild("w:pPr").addChild("w:ind");
                ind.setAttribute("w:left", Integer.toString(sub.getIndent().getLeft().getValue()));
                ind.setAttribute(first >= 0 ? (docx ? "w:firstLine" : "w:first-line") : "w:hanging", Integer.toString(Math.abs(first)));
                // Level run props use the same mapping as runs, so numbers and bullets get their
                // font and size.
                writeRunProps(lvl.addChild("w:rPr"), sub.getChar());
            }
        }
        // Each list index becomes a num or w:list numbered by its index, the value paragraphs
        // write in numId or ilfo.
        for (Iterator it = docHeader.listIndexValues().iterator(); it.hasNext(); ) {
            ParaListIndex index = (ParaListIndex) it.next();
            XmlElementWriter num = lists.addChild(docx ? "w:num" : "w:list");
            num.setAttribute(docx ? "w:numId" : "w:ilfo", Integer.toString(index.getIndex()));
            num.addChild(docx ? "w:abstractNumId" : "w:ilst").setAttribute("w:val", Integer.toString(index.getId()));
        }
        // The numbering part is closed and queued only for DOCX; in 2003 the lists stay in the
        // main part.
        if (numbering != null) {
            numbering.writer.close();
            parts.add(numbering);
        }
    }

    /**
     * A level's text as w:lvlText has it: its bullet, each number position in it replaced by %n,
     * n the (one-based) level whose number goes there, as the RTF writer's \leveltext counts them.
     */
    private static String levelText(ParaSubList sub) {
        String bullet = sub.getBullet(false);
        int[] nums = sub.getNumbers();
        StringBuffer text = new StringBuffer();
        // For nums {0, 2}, getLevel() 1 and a four-character text with dots at positions 1 and 3,
        // position 0 gives num 0+1+1-2 = 0, written %1, and position 2 gives 1, written %2, so the
        // result is %1.%2.; positions not in nums are copied as they are.
        for (int ii = 0; ii < bullet.length(); ii++) {
            int num = -1;
            for (int jj = 0; jj < nums.length && num == -1; jj++)
                if (nums[jj] == ii)
                    num = jj + sub.getLevel() + 1 - nums.length;
            if (num != -1)
                text.append('%').append(num + 1);
            else
                text.append(bullet.charAt(ii));
        }
        return text.toString();
    }

    /** Header and footer blocks of the body walk are skipped: each section writes its own at its end. */
    @Override
    public boolean acceptsElement(Element e) throws IOException, OutputLimitationException {
        // In the body walk header blocks may nest: the depth rises on each ElementHeader and falls
        // on its end, and every element is refused while it is above 0, the markers themselves
        // included.
        if (!writingHeaders) {
            if (e instanceof ElementHeader) {
                headerDepth++;
                return false;
            } else if (e instanceof ElementHeaderEnd) {
                headerDepth--;
                return false;
            } else if (headerDepth > 0)
                return false;
            // Context state 1 is refused only in the body walk; state 2 is refused in both walks.
            if (getContext().getState() == 1)
                return false;
        }
        return getContext().getState() != 2;
    }

    // ---- blocks

    /** Starts a paragraph or table in the container, closing the open paragraph. */
    private XmlElementWriter startBlock(String tag) throws TinyException {
        // Closing the open paragraph is only forgetting it: later runs then need ensurePara or a
        // new paragraph.
        para = null;
        runParent = null;
        XmlElementWriter block = container.addChild(tag);
        // Tracked for cells and headers, which get a closing paragraph when they would otherwise
        // end on a table or hold nothing.
        containerEndsWithPara = tag.equals("w:p");
        // Blocks inside cells or headers leave the flag alone; a table set it when it started in
        // the body.
        if (container == body)
            sectionHasContent = true;
        return block;
    }

    private void ensurePara() throws TinyException {
        // Runs that arrive with no open paragraph (after a table, a cell start or a paragraph end)
        // get a paragraph without properties.
        if (para == null) {
            para = startBlock("w:p");
            runParent = para;
        }
    }

    @Override
    public void visitParaChar(ElementPara par, ElementChar ch) throws IOException, TinyException {
        // The previous paragraph is closed even when this one is collapsed, so a collapsed
        // paragraph writes no w:p here.
        para = null;
        runParent = null;
        if (par.isCollapsed())
            return;
        para = startBlock("w:p");
        runParent = para;
        writeParaProps(para.addChild("w:pPr"), par);
        // A null ch keeps the current run formatting.
        if (ch != null)
            runChar = ch;
    }

    @Override
    public void visitParaEnd(ElementParaEnd end) throws IOException {
        para = null;
        runParent = null;
    }

    /**
     * Children are added in the order of the pPr sequence: keep flags, numbering, borders,
     * shading, tabs, bidi, spacing, indent, jc; keep that order when adding properties.
     */
    private void writeParaProps(XmlElementWriter pPr, ElementPara par) throws TinyException {
        if (par.getProps().getKeepWithNext().getValue())
            pPr.addChild("w:keepNext");
        if (par.getProps().getKeepTogether().getValue())
            pPr.addChild("w:keepLines");
        if (par.getProps().getPageBreakBefore().getValue())
            pPr.addChild("w:pageBreakBefore");
        if (par.getProps().getWidows().getValue())
            pPr.addChild("w:widowControl");
        // A list index of -1 means the paragraph is in no list.
        if (par.getListIndex().getValue() != -1) {
            XmlElementWriter numPr = pPr.addChild(docx ? "w:numPr" : "w:listPr");
            numPr.addChild("w:ilvl").setAttribute("w:val", Integer.toString(par.getListLevel().getValue()));
            numPr.addChild(docx ? "w:numId" : "w:ilfo").setAttribute("w:val", Integer.toString(par.getListIndex().getValue()));
        }
        writeBorders(pPr, "w:pBdr", par.getProps().getBorder(), false);
        writeShading(pPr, par.getProps().getBackground());

        // Tabs include the ones the paragraph gets from its styles; stops of kind x are left out.
        List tabs = par.getProps().getTabs().getAllTabsIncludingStyles();
        XmlElementWriter tabsEl = null;
        for (int ii = 0; ii < tabs.size(); ii++) {
            TabAttributes tab = (TabAttributes) tabs.get(ii);
            if (tab.getTabStop() == 'x')
                continue;
            // w:tabs is only added once a tab is actually written, so a paragraph with no written
            // tabs has none.
            if (tabsEl == null)
                tabsEl = pPr.addChild("w:tabs");
            XmlElementWriter t = tabsEl.addChild("w:tab");
            switch (tab.getTabStop()) {
                case 'c': t.setAttribute("w:val", "center"); break;
                case 'r': t.setAttribute("w:val", "right"); break;
                case 'd': t.setAttribute("w:val", "decimal"); break;
                default: t.setAttribute("w:val", "left"); break;
            }
            switch (tab.getLeader()) {
                // Leaders ' and . both become dot; any other leader value writes no w:leader.
                case '\'':
                case '.': t.setAttribute("w:leader", "dot"); break;
                case '-': t.setAttribute("w:leader", "hyphen"); break;
                case '_': t.setAttribute("w:leader", "underscore"); break;
            }
            t.setAttribute("w:pos", Integer.toString(tab.getPosition()));
        }
        if (par.getProps().getBidi().getValue())
            pPr.addChild("w:bidi");

        // Spacing before and after is always written, even when both are 0.
        XmlElementWriter spacing = pPr.addChild("w:spacing");
        spacing.setAttribute("w:before", Integer.toString(par.getProps().getSpacing().getBefore().getValue()));
        spacing.setAttribute("w:after", Integer.toString(par.getProps().getSpacing().getAfter().getValue()));
        int line = par.getProps().getSpacing().getLine().getValue();
        if (line != 0) {
            // rule -1 is an exact height, 0 a multiple of 240 and 1 a minimum
            String rule = par.getProps().getSpacing().getLineRule().getValue() == -1 ? "exact"
                    : par.getProps().getSpacing().getLineRule().getValue() == 1 ? (docx ? "atLeast" : "at-least") : "auto";
            spacing.setAttribute("w:line", Integer.toString(Math.abs(line)));
            spacing.setAttribute(docx ? "w:lineRule" : "w:line-rule", rule);
        }

        // The first-line indent is absolute here too: left 720 and actual first 0 give -720,
        // written w:hanging 720.
        int left = par.getActualLeftIndent();
        int first = par.getActualFirstIndent() - left;
        XmlElementWriter ind = pPr.addChild("w:ind");
        ind.setAttribute("w:left", Integer.toString(left));
        ind.setAttribute("w:right", Integer.toString(par.getProps().getIndent().getRight().getValue()));
        if (first >= 0)
            ind.setAttribute(docx ? "w:firstLine" : "w:first-line", Integer.toString(first));
        else
            ind.setAttribute("w:hanging", Integer.toString(-first));

        // An alignment jcValue does not know writes no w:jc.
        String jc = jcValue(par.getProps().getAlignment().getValue());
        if (jc != null)
            pPr.addChild("w:jc").setAttribute("w:val", jc);
    }

    /**
     * Maps c to center, r to right, d and j to both, l to left; anything else gives null, which
     * callers take as writing nothing.
     */
    private static String jcValue(char align) {
        switch (align) {
            case 'c': return "center";
            case 'r': return "right";
            case 'd':
            case 'j': return "both";
            case 'l': return "left";
        }
        return null;
    }

    // ---- runs

    @Override
    public void visitChar(ElementChar ec) throws IOException {
        // Only records the formatting; the next run started picks it up.
        runChar = ec;
    }

    /** Adds a run with the current char props to the open paragraph (starting one if needed). */
    private XmlElementWriter startRun() throws TinyException {
        // Each text, tab, break or field piece is a run of its own carrying a full rPr from
        // runChar; runs are never merged.
        ensurePara();
        XmlElementWriter run = runParent.addChild("w:r");
        writeRunProps(run.addChild("w:rPr"), runChar);
        return run;
    }

    /**
     * Children are added in the order of the rPr sequence (fonts, b, i, caps, strike, effects,
     * vanish, color, w, sz, u, shd, vertAlign, rtl); keep that order when adding properties.
     */
    private void writeRunProps(XmlElementWriter rPr, ElementChar ec) throws TinyException {
        // Font keys are turned into names from the header's font table; the hAnsi slot takes the
        // ascii font.
        String ascii = fontName(ec.getFont().getAscii().getValue());
        String cs = fontName(ec.getFont().getCs().getValue());
        if (ascii != null || cs != null) {
            XmlElementWriter fonts = rPr.addChild("w:rFonts");
            if (ascii != null) {
                fonts.setAttribute("w:ascii", ascii);
                fonts.setAttribute(docx ? "w:hAnsi" : "w:h-ansi", ascii);
            }
            if (cs != null)
                fonts.setAttribute("w:cs", cs);
        }
        if (ec.getBoldByRegion(0).getValue())
            rPr.addChild("w:b");
        if (ec.getItalicByRegion(0).getValue())
            rPr.addChild("w:i");
        if (ec.getAllCaps().getValue())
            rPr.addChild("w:caps");
        if (ec.getSmallCaps().getValue())
            rPr.addChild("w:smallCaps");
        // Strike value 1 is single and 2 double; other values write nothing.
        if (ec.getStrikeThrough().getValue() == 1)
            rPr.addChild("w:strike");
        else if (ec.getStrikeThrough().getValue() == 2)
            rPr.addChild("w:dstrike");
        if (ec.getOutline().getValue())
            rPr.addChild("w:outline");
        if (ec.getShadow().getValue())
            rPr.addChild("w:shadow");
        if (ec.getEmboss().getValue())
            rPr.addChild("w:emboss");
        if (ec.getEngrave().getValue())
            rPr.addChild("w:imprint");
        if (ec.getHidden().getValue())
            rPr.addChild("w:vanish");
        String fore = hexColor(ec.getForeColor());
        // a colour the run takes from its style is held unset, as its size is: the run shows it
        // unless it is the default black
        if (!ec.getForeColor().isSet() && ec.getForeColor().getColorAsInt() != 0)
            fore = hex2(ec.getForeColor().getRed()) + hex2(ec.getForeColor().getGreen()) + hex2(ec.getForeColor().getBlue());
        if (fore != null)
            rPr.addChild("w:color").setAttribute("w:val", fore);
        // Horizontal scale in percent; 0 and 100 write nothing.
        int scale = ec.getScale().getValue();
        if (scale > 0 && scale != 100)
            rPr.addChild("w:w").setAttribute("w:val", Integer.toString(scale));
        // sizes are in half points, as WordprocessingML has them
        if (ec.getFontSizeByRegion(0).getValue() > 0)
            rPr.addChild("w:sz").setAttribute("w:val", Integer.toString(ec.getFontSizeByRegion(0).getValue()));
        if (ec.getFontSizeByRegion(2).getValue() > 0)
            rPr.addChild(docx ? "w:szCs" : "w:sz-cs").setAttribute("w:val", Integer.toString(ec.getFontSizeByRegion(2).getValue()));
        // Underline types 1 to 4 are written; any other type, 0 included, writes no w:u.
        String underline = null;
        switch (ec.getUnderline().getType().getValue()) {
            case 1: underline = "single"; break;
            case 2: underline = "double"; break;
            case 3: underline = "words"; break;
            case 4: underline = "thick"; break;
        }
        if (underline != null) {
            XmlElementWriter u = rPr.addChild("w:u");
            u.setAttribute("w:val", underline);
            String ulColor = hexColor(ec.getUnderline().getColor());
            // The underline colour is written for DOCX only.
            if (ulColor != null && docx)
                u.setAttribute("w:color", ulColor);
        }
        // A set background colour becomes clear shading filled with that colour.
        String back = hexColor(ec.getBackColor());
        if (back != null) {
            XmlElementWriter shd = rPr.addChild("w:shd");
            shd.setAttribute("w:val", "clear");
            shd.setAttribute("w:color", "auto");
            shd.setAttribute("w:fill", back);
        }
        if (ec.getVertAlign().getValue() == 1)
            rPr.addChild("w:vertAlign").setAttribute("w:val", "superscript");
        else if (ec.getVertAlign().getValue() == 2)
            rPr.addChild("w:vertAlign").setAttribute("w:val", "subscript");
        // A run not marked left-to-right gets w:rtl.
        if (!ec.getLtr().getValue())
            rPr.addChild("w:rtl");
    }

    private String fontName(String key) {
        // A null or empty key gives no font, so w:rFonts may be left out.
        if (key == null || key.length() == 0)
            return null;
        FontAttributes fa = docHeader.getFont(key);
        // An unknown key, or a font without a name, is written as the key itself.
        return (fa != null && fa.getName() != null) ? fa.getName() : key;
    }

    /** RRGGBB of a set color that is not "auto", else null. */
    private static String hexColor(ColorProperty color) {
        if (color == null || !color.isSet() || color.getRgbProperty().isAuto())
            return null;
        return hex2(color.getRed()) + hex2(color.getGreen()) + hex2(color.getBlue());
    }

    private static String hex2(int value) {
        // Keeps the low byte and pads to two upper-case digits: 10 gives 0A, 255 gives FF.
        String s = Integer.toHexString(value & 0xff).toUpperCase();
        return s.length() == 1 ? "0" + s : s;
    }

    /** Drops the characters XML cannot hold. */
    private static String xmlText(String text) {
        StringBuffer buf = new StringBuffer(text.length());
        for (int ii = 0; ii < text.length(); ii++) {
            char ch = text.charAt(ii);
            // Control characters below space other than tab are dropped, newline and carriage
            // return included, as are U+FFFE and U+FFFF, which XML 1.0 does not allow.
            if (ch >= 0x20 || ch == '\t')
                if (ch != 0xfffe && ch != 0xffff)
                    buf.append(ch);
        }
        return buf.toString();
    }

    private void writeText(XmlElementWriter run, String tag, String text) throws TinyException {
        XmlElementWriter t = run.addChild(tag);
        // DOCX keeps spaces per text element; the 2003 root already set xml:space for the whole
        // file.
        if (docx)
            t.setAttribute("xml:space", "preserve");
        t.setText2(xmlText(text));
    }

    @Override
    public void visitDisplay(ElementDisplay disp) throws IOException {
        String text = disp.getText();
        // Null or empty text starts no run, so it never forces an empty paragraph.
        if (text == null || text.length() == 0)
            return;
        try {
            writeText(startRun(), "w:t", text);
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void visitTab(ElementTab tab) throws IOException, TinyException {
        // A tab is a run of its own holding w:tab.
        startRun().addChild("w:tab");
    }

    @Override
    public void visitEoln(ElementEoln eoln) throws IOException, TinyException {
        // Only hard line ends write w:br; other line ends write nothing.
        if (eoln.getBreak() == ElementEoln.HARD)
            startRun().addChild("w:br");
    }

    @Override
    public void visitBreak(ElementBreak brk) throws IOException, TinyException {
        // 1 is a page break and 3 a column break
        if (brk.getBreak() == ElementBreak.HARD_PAGE)
            startRun().addChild("w:br").setAttribute("w:type", "page");
        else if (brk.getBreak() == ElementBreak.SOFT_CELL)
            startRun().addChild("w:br").setAttribute("w:type", "column");
        // fieldData advances after every break, whether or not a w:br was written.
        fieldData.advance(false);
    }

    @Override
    public void visitField(ElementField field) throws IOException, TinyException {
        // The field's result is set from fieldData and the current formatting before its runs are
        // written.
        field.setResult(fieldData, runChar);
        // A complex field: begin, then the instruction padded with spaces, then separate; the
        // result runs come from the walk between this and visitFieldEnd, which writes end.
        startRun().addChild("w:fldChar").setAttribute("w:fldCharType", "begin");
        writeText(startRun(), "w:instrText", " " + field.getInstrText() + " ");
        startRun().addChild("w:fldChar").setAttribute("w:fldCharType", "separate");
    }

    @Override
    public void visitFieldEnd(ElementFieldEnd end) throws IOException, TinyException {
        startRun().addChild("w:fldChar").setAttribute("w:fldCharType", "end");
    }

    @Override
    public void visitLink(ElementLink link) throws IOException, TinyException {
        // The hyperlink is a child of the paragraph, so one is opened if none is.
        ensurePara();
        XmlElementWriter hl;
        // An external DOCX link becomes a relationship of the part being written, so a link in a
        // header is related from the header part.
        if (docx) {
            hl = para.addChild("w:hyperlink");
            // link type 1 is a bookmark in this document
            if (link.getLinkType() == 1)
                hl.setAttribute("w:anchor", link.getUrl());
            else
                hl.setAttribute("r:id", part.addRel("hyperlink", link.getUrl(), true));
        } else {
            hl = para.addChild("w:hlink");
            hl.setAttribute(link.getLinkType() == 1 ? "w:bookmark" : "w:dest", link.getUrl());
        }
        // Runs go inside the link until visitLinkEnd puts them back in the paragraph.
        runParent = hl;
    }

    @Override
    public void visitLinkEnd(ElementLinkEnd end) throws IOException {
        runParent = para;
    }

    @Override
    public void visitMark(ElementMark mark) throws IOException {
        writeBookmark(mark.getName(), true);
    }

    @Override
    public void visitMarkEnd(ElementMarkEnd end) throws IOException {
        writeBookmark(end.getMark().getName(), false);
    }

    private void writeBookmark(String name, boolean start) throws IOException {
        try {
            // A name seen before reuses its id, which pairs a bookmark's end with its start.
            String id = (String) bookmarkIds.get(name);
            if (id == null) {
                id = Integer.toString(bookmarkCount++);
                bookmarkIds.put(name, id);
            }
            // With no paragraph open the bookmark goes straight into the container, between
            // blocks.
            XmlElementWriter parent = runParent != null ? runParent : container;
            if (docx) {
                XmlElementWriter bm = parent.addChild(start ? "w:bookmarkStart" : "w:bookmarkEnd");
                bm.setAttribute("w:id", id);
                if (start)
                    bm.setAttribute("w:name", name);
            } else {
                XmlElementWriter bm = parent.addChild("aml:annotation");
                bm.setAttribute("aml:id", id);
                bm.setAttribute("w:type", start ? "Word.Bookmark.Start" : "Word.Bookmark.End");
                if (start)
                    bm.setAttribute("w:name", name);
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // ---- pictures

    @Override
    public void visitPict(ElementPict pict) throws IOException, TinyException {
        // A picture that convertPicture cannot give is skipped entirely, with no run written.
        FullImage image = convertPicture(pict);
        if (image == null)
            return;
        // Width and height are in twips.
        int width = pict.getWidth().getValue();
        int height = pict.getHeight().getValue();
        String ext = mediaExtension(image);
        // The number is taken once so the media name, the relationship target and the ids agree.
        int num = ++imageCount;
        XmlElementWriter run = startRun();
        if (docx) {
            String media = "media/image" + num + "." + ext;
            addMedia(media, image);
            // The image relationship belongs to the part being written, so pictures in headers are
            // related from the header part.
            String relId = part.addRel("image", media, false);
            // twips to EMU
            String cx = Long.toString(width * 635L);
            // At 635 EMU per twip, a 1440-twip (one inch) side gives 914400 EMU.
            String cy = Long.toString(height * 635L);
            XmlElementWriter data = startInline(run, "Picture " + num, cx, cy, NS_PIC);
            XmlElementWriter pic = data.addChild("pic:pic");
            XmlElementWriter nv = pic.addChild("pic:nvPicPr");
            XmlElementWriter cNvPr = nv.addChild("pic:cNvPr");
            // The picture's own id is the image number, apart from the docPr id that startInline
            // takes from drawingCount.
            cNvPr.setAttribute("id", Integer.toString(num));
            cNvPr.setAttribute("name", "image" + num + "." + ext);
            nv.addChild("pic:cNvPicPr");
            XmlElementWriter fill = pic.addChild("pic:blipFill");
            fill.addChild("a:blip").setAttribute("r:embed", relId);
            fill.addChild("a:stretch").addChild("a:fillRect");
            XmlElementWriter spPr = pic.addChild("pic:spPr");
            XmlElementWriter xfrm = spPr.addChild("a:xfrm");
            XmlElementWriter off = xfrm.addChild("a:off");
            off.setAttribute("x", "0");
            off.setAttribute("y", "0");
            XmlElementWriter ext2 = xfrm.addChild("a:ext");
            ext2.setAttribute("cx", cx);
            ext2.setAttribute("cy", cy);
            XmlElementWriter geom = spPr.addChild("a:prstGeom");
            geom.setAttribute("prst", "rect");
            geom.addChild("a:avLst");
        } else {
            // In Word 2003 XML the image is embedded as base64 in w:binData and found by its
            // wordml name from v:imagedata.
            String src = "wordml://" + num + "." + ext;
            XmlElementWriter pictEl = run.addChild("w:pict");
            XmlElementWriter bin = pictEl.addChild("w:binData");
            bin.setAttribute("w:name", src);
            bin.setText2(Base64.getEncoder().encodeToString(image.getData()));
            XmlElementWriter shape = pictEl.addChild("v:shape");
            // Each picture gets its own shape id from its number.
            shape.setAttribute("id", "_x0000_i" + (1024 + num));
            shape.setAttribute("type", "#_x0000_t75");
            // twips to points
            shape.setAttribute("style", "width:" + (width / 20f) + "pt;height:" + (height / 20f) + "pt");
            shape.addChild("v:imagedata").setAttribute("src", src);
        }
    }

    /**
     * Starts an inline drawing in the run: its extent (EMU), its name, and its graphic data of the
     * given kind, which is returned.
     */
    private XmlElementWriter startInline(XmlElementWriter run, String name, String cx, String cy, String uri) throws TinyException {
        // No distance from text on any side.
        XmlElementWriter inline = run.addChild("w:drawing").addChild("wp:inline");
        inline.setAttribute("distT", "0");
        inline.setAttribute("distB", "0");
        inline.setAttribute("distL", "0");
        inline.setAttribute("distR", "0");
        XmlElementWriter extent = inline.addChild("wp:extent");
        extent.setAttribute("cx", cx);
        extent.setAttribute("cy", cy);
        XmlElementWriter docPr = inline.addChild("wp:docPr");
        // Pictures and charts share drawingCount, so docPr ids run 1, 2, 3 in order written across
        // the body and headers.
        docPr.setAttribute("id", Integer.toString(++drawingCount));
        docPr.setAttribute("name", name);
        XmlElementWriter data = inline.addChild("a:graphic").addChild("a:graphicData");
        data.setAttribute("uri", uri);
        return data;
    }

    /**
     * A chart filled as a chart (its part rebuilt from the data) goes in a DOCX as one: its drawing
     * in the run (the template's drawing when the template is a DOCX, else an inline drawing of
     * the chart's size), pointing at its part, which endDocument writes; any other chart is drawn
     * as a picture.
     */
    @Override
    public void visitChart(ElementChart chart) throws IOException, OutputLimitationException, TinyException {
        // Word 2003 XML, and charts without a rebuilt part or drawing, take the inherited
        // handling.
        if (!docx || chart.getPartXml() == null || chart.getDrawingXml() == null) {
            super.visitChart(chart);
            return;
        }
        // Adding to charts first makes charts.size() - 1 this chart's position, so with chartIndex
        // 1 the first chart targets charts/chart1.xml and the second charts/chart2.xml.
        charts.add(chart);
        String relId = part.addRel("chart", "charts/chart" + (chartIndex + charts.size() - 1) + ".xml", false);
        chart.setChartRelId(relId);
        // A DOCX template's own drawing XML is copied as it is into a new run.
        if (docHeader.getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_DOCX) {
            startRun().addInnerXml(chart.getDrawingXml());
            return;
        }
        // twips to EMU
        XmlElementWriter ref = startInline(startRun(), "Chart " + charts.size(), Long.toString(chart.getWidth().getValue() * 635L),
                Long.toString(chart.getHeight().getValue() * 635L), NS_C).addChild("c:chart");
        // The chart reference binds the c prefix itself, since NS_C is not declared on the part
        // root.
        ref.addNamedChild("c", NS_C);
        ref.setAttribute("r:id", relId);
    }

    /**
     * A chart of a DOCX template that holds no tag goes in the DOCX as a chart filled as one: its
     * part as update() left it (its values as literals), under the template's drawing, with its
     * rels, its embedded workbook and its style and colors parts.
     */
    @Override
    public void visitChartNative(ElementChartNative chart) throws IOException, OutputLimitationException, TinyException {
        // Copies the native chart into an ElementChart with its part and drawing XML set, so
        // visitChart takes the chart path when writing DOCX.
        ElementChart part = ElementChart.fromPict(chart);
        part.setPartXml(chart.getChartXmlString());
        part.setDrawingXml(chart.getDocxDrawingElement());
        if (chart.getChartRelsPart() != null)
            part.setRelsPart(null, chart.getChartRelsPart());
        if (chart.getExcelFileBytes() != null)
            part.setExcelFile(chart.getExcelFileName(), chart.getExcelFileBytes(), chart.isExcelFileInZipFile());
        // the chart's style and colors parts (the ones WordMLReader keeps), which its rels name
        for (Object f : chart.getReferencedFiles().entrySet()) {
            String name = (String) ((Map.Entry) f).getKey();
            // The content type is chosen by name: a name holding /colors gets colorstyle+xml, any
            // other style+xml.
            part.addReferencedFile(name, "application/vnd.ms-office.chart" + (name.contains("/colors") ? "colorstyle+xml" : "style+xml"), (byte[]) ((Map.Entry) f).getValue());
        }
        visitChart(part);
    }

    // ---- tables

    @Override
    public void visitTable(ElementTable table) throws IOException, TinyException {
        // The state is stored as this table's user object, so rows and cells of nested tables each
        // find their own w:tbl.
        TableState ts = new TableState();
        ts.outerContainer = container;
        ts.outerEndsWithPara = containerEndsWithPara;
        // startBlock closes any open paragraph and, in the body, marks the section as having
        // content.
        ts.tbl = startBlock("w:tbl");
        setUserObject(ts);

        XmlElementWriter tblPr = ts.tbl.addChild("w:tblPr");
        writeWidth(tblPr, "w:tblW", table.getProps().getWidth());
        char align = table.getProps().getAlignment().getValue();
        // Only c, r and l alignments are written for a table.
        if (align == 'c' || align == 'r' || align == 'l')
            tblPr.addChild("w:jc").setAttribute("w:val", jcValue(align));
        // A zero left margin writes no w:tblInd.
        int indent = table.getProps().getLeftMargin().getWidthTwips();
        if (indent != 0) {
            XmlElementWriter ind = tblPr.addChild("w:tblInd");
            ind.setAttribute("w:w", Integer.toString(indent));
            ind.setAttribute("w:type", "dxa");
        }
        writeBorders(tblPr, "w:tblBorders", table.getProps().getBorder(), true);
        // Cell margins are always written, all four sides in twips.
        XmlElementWriter mar = tblPr.addChild("w:tblCellMar");
        writeMargin(mar, "w:top", table.getProps().getPadding().getTop());
        writeMargin(mar, "w:left", table.getProps().getPadding().getLeft());
        writeMargin(mar, "w:bottom", table.getProps().getPadding().getBottom());
        writeMargin(mar, "w:right", table.getProps().getPadding().getRight());

        XmlElementWriter grid = ts.tbl.addChild("w:tblGrid");
        int[] widths = gridWidths(table);
        for (int ii = 0; ii < widths.length; ii++)
            grid.addChild("w:gridCol").setAttribute("w:w", Integer.toString(widths[ii]));
    }

    /**
     * Grid column widths in twips: the table's measured columns, else the cell widths of its
     * widest row; a width not known is an inch.
     */
    public static int[] gridWidths(ElementTable table) {
        // Measured column widths come first.
        int[] widths = new int[table.getNumColumns()];
        for (int ii = 0; ii < widths.length; ii++)
            widths[ii] = table.getColumnAutoWidth(ii).getColumnWidth();
        // Only with no measured columns: each row's cells are split into grid columns by their
        // span and the row with the most columns wins, e.g. a 2880-twip cell spanning 2 and a
        // 1440-twip cell give 1440, 1440, 1440.
        if (widths.length == 0) {
            for (int rr = 0; rr < table.getNumRows(); rr++) {
                ElementRow row = table.getRow(rr);
                List cols = new ArrayList();
                for (int cc = 0; cc < row.getNumCells(); cc++) {
                    ElementCell cell = row.getCell(cc);
                    int span = Math.max(cell.getNumHorzMerge(), 1);
                    for (int ss = 0; ss < span; ss++)
                        cols.add(new Integer(cell.getProps().getWidth().getWidthTwips() / span));
                }
                // A later row with the same column count leaves the earlier row's widths in place.
                if (cols.size() > widths.length) {
                    widths = new int[cols.size()];
                    for (int ii = 0; ii < widths.length; ii++)
                        widths[ii] = ((Integer) cols.get(ii)).intValue();
                }
            }
        }
        // Widths of 0 or below, as from a cell with no width, become 1440.
        for (int ii = 0; ii < widths.length; ii++)
            if (widths[ii] <= 0)
                widths[ii] = 1440;
        return widths;
    }

    private void writeWidth(XmlElementWriter parent, String tag, TableWidthProperty width) throws TinyException {
        // An unset width writes nothing.
        if (!width.isSet())
            return;
        String type = width.getDocxType();
        if (type == null)
            type = "dxa";
        XmlElementWriter w = parent.addChild(tag);
        // dxa widths are written in twips; any other type writes the width's own value.
        w.setAttribute("w:w", Integer.toString(type.equals("dxa") ? width.getWidthTwips() : width.getWidth().getValue()));
        w.setAttribute("w:type", type);
    }

    private static void writeMargin(XmlElementWriter parent, String tag, int twips) throws TinyException {
        XmlElementWriter m = parent.addChild(tag);
        m.setAttribute("w:w", Integer.toString(twips));
        m.setAttribute("w:type", "dxa");
    }

    @Override
    public void visitTableEnd(ElementTableEnd end) throws IOException {
        TableState ts = (TableState) currentUserObject();
        // Returns to the block parent from before the table; the table is then the last block
        // there, so a cell or header holding it gets a closing paragraph.
        container = ts.outerContainer;
        containerEndsWithPara = false;
        para = null;
        runParent = null;
    }

    @Override
    public void visitRow(ElementRow row) throws IOException, TinyException {
        TableState ts = (TableState) currentUserObject();
        ts.tr = ts.tbl.addChild("w:tr");
        XmlElementWriter trPr = ts.tr.addChild("w:trPr");
        // Leading grid columns missing from the row are written as a count and, if set, a width in
        // twips.
        if (row.getProps().getCellsBefore() > 0)
            trPr.addChild("w:gridBefore").setAttribute("w:val", Integer.toString(row.getProps().getCellsBefore()));
        if (row.getProps().getTwipsBefore() > 0) {
            XmlElementWriter wb = trPr.addChild("w:wBefore");
            wb.setAttribute("w:w", Integer.toString(row.getProps().getTwipsBefore()));
            wb.setAttribute("w:type", "dxa");
        }
        if (row.getProps().getKeepTogether().getValue())
            trPr.addChild("w:cantSplit");
        int height = row.getProps().getHeight().getValue();
        if (height != 0) {
            // a negative height is exact, a positive one a minimum
            XmlElementWriter h = trPr.addChild("w:trHeight");
            h.setAttribute("w:val", Integer.toString(Math.abs(height)));
            h.setAttribute(docx ? "w:hRule" : "w:h-rule", height < 0 ? "exact" : (docx ? "atLeast" : "at-least"));
        }
        // Header rows repeat at the top of each page through w:tblHeader.
        if (row.getIsHeader().getValue())
            trPr.addChild("w:tblHeader");
    }

    @Override
    public void visitRowEnd(ElementRowEnd end) throws IOException {
    }

    @Override
    public void visitCell(ElementCell cell) throws IOException, TinyException {
        TableState ts = (TableState) currentUserObject();
        XmlElementWriter tc = ts.tr.addChild("w:tc");
        XmlElementWriter tcPr = tc.addChild("w:tcPr");
        XmlElementWriter w = tcPr.addChild("w:tcW");
        // A width of 0 or below is written as 0 of type auto.
        int width = cell.getProps().getWidth().getWidthTwips();
        w.setAttribute("w:w", Integer.toString(Math.max(width, 0)));
        w.setAttribute("w:type", width > 0 ? "dxa" : "auto");
        if (cell.getNumHorzMerge() > 1)
            tcPr.addChild("w:gridSpan").setAttribute("w:val", Integer.toString(cell.getNumHorzMerge()));
        // A cell merged into one above continues the merge; the first cell of a vertical merge
        // restarts it.
        if (cell.getVertMergeParent() != null)
            tcPr.addChild(docx ? "w:vMerge" : "w:vmerge");
        else if (cell.getNumVertMerged() > 0)
            tcPr.addChild(docx ? "w:vMerge" : "w:vmerge").setAttribute("w:val", "restart");
        writeBorders(tcPr, "w:tcBorders", cell.getProps().getBorder(), false);
        writeShading(tcPr, cell.getProps().getBackground());
        // Other vertical alignments write nothing.
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 'c': tcPr.addChild("w:vAlign").setAttribute("w:val", "center"); break;
            case 'b': tcPr.addChild("w:vAlign").setAttribute("w:val", "bottom"); break;
            case 't': tcPr.addChild("w:vAlign").setAttribute("w:val", "top"); break;
        }
        // Blocks now go into the cell, which starts empty.
        container = tc;
        containerEndsWithPara = false;
        para = null;
        runParent = null;
    }

    @Override
    public void visitCellEnd(ElementCellEnd end) throws IOException, TinyException {
        // a cell must end with a paragraph
        if (!containerEndsWithPara)
            startBlock("w:p");
        // The container stays the cell until the next cell or the table end replaces it.
        para = null;
        runParent = null;
    }

    // ---- borders and shading

    private void writeBorders(XmlElementWriter parent, String tag, BorderProperty borders, boolean inside) throws TinyException {
        // Unset borders write no border element at all.
        if (borders == null || !borders.isSet())
            return;
        XmlElementWriter el = parent.addChild(tag);
        writeBorder(el, "w:top", borders.getTop());
        writeBorder(el, "w:left", borders.getLeft());
        writeBorder(el, "w:bottom", borders.getBottom());
        writeBorder(el, "w:right", borders.getRight());
        // Inside borders are written for tables only.
        if (inside) {
            writeBorder(el, "w:insideH", borders.getHorizontal());
            writeBorder(el, "w:insideV", borders.getVertical());
        }
    }

    private void writeBorder(XmlElementWriter parent, String tag, Border border) throws TinyException {
        if (border == null || border.isNil())
            return;
        String val;
        // Types 0 and 12 write an explicit no-border; types the switch does not list write no
        // element.
        switch (border.getType()) {
            case 0:
            case 12: val = docx ? "nil" : "none"; break;
            case 1:
            case 5: val = "single"; break;
            case 2: val = "thick"; break;
            case 4: val = "double"; break;
            case 6: val = "inset"; break;
            case 7: val = "outset"; break;
            case 8: val = "triple"; break;
            case 9: val = "dotted"; break;
            case 10: val = docx ? "dashSmallGap" : "dash-small-gap"; break;
            case 11: val = "dashed"; break;
            default: return;
        }
        XmlElementWriter b = parent.addChild(tag);
        b.setAttribute("w:val", val);
        // A no-border takes no size, space or colour.
        if (val.equals("nil") || val.equals("none"))
            return;
        // width in twips to eighths of a point
        b.setAttribute("w:sz", Integer.toString(Math.max(2, Math.min(96, border.getWidth() * 2 / 5))));
        // 15 twips of width give 15 * 2 / 5 = 6 eighths, kept between 2 and 96; the space goes
        // from twips to whole points, so 60 gives 3.
        b.setAttribute("w:space", Integer.toString(border.getSpace() / 20));
        String color = hexColor(border.getColor());
        b.setAttribute("w:color", color == null ? "auto" : color);
        if (border.isShadow())
            b.setAttribute("w:shadow", "1");
    }

    private void writeShading(XmlElementWriter parent, Background back) throws TinyException {
        if (back == null || !back.isSet())
            return;
        // A background with no usable colour (unset or auto) writes no w:shd.
        String fill = hexColor(back.getColorBackground());
        if (fill == null)
            return;
        XmlElementWriter shd = parent.addChild("w:shd");
        shd.setAttribute("w:val", "clear");
        shd.setAttribute("w:color", "auto");
        shd.setAttribute("w:fill", fill);
    }

    // ---- sections, headers and footers

    @Override
    public void visitSection(ElementSection section) throws IOException, OutputLimitationException, TinyException {
        // fieldData learns of each section as it starts.
        fieldData.enterSection(section, -1);
        // a section with nothing written yet is replaced rather than ended
        if (sectionHasContent) {
            // A section's properties sit in the pPr of its last paragraph, so the closing section
            // gets an empty paragraph carrying them; the last section's go into the body at
            // endDocument.
            XmlElementWriter p = startBlock("w:p");
            writeSectPr(p.addChild("w:pPr"), currentSection);
            para = null;
            runParent = null;
        }
        currentSection = section;
        // The new section starts empty and only counts as having content once a block goes
        // straight into the body.
        sectionHasContent = false;
    }

    /** Writes the page setup and the headers and footers of a section. */
    private void writeSectPr(XmlElementWriter parent, ElementSection section) throws IOException, OutputLimitationException, TinyException {
        XmlElementWriter sectPr = parent.addChild("w:sectPr");
        // Indexes 0 to 3 are headers and 4 to 7 footers; missing or non-existing ones write
        // nothing.
        for (int ii = 0; ii < 8; ii++) {
            PageHeader ph = section.getHeader(ii);
            if (ph == null || !ph.exists())
                continue;
            // 2 (right pages) and 6 stand in for the both-pages ones only when those are missing
            if ((ii == 2 || ii == 6) && section.getHeader(ii - 2) != null && section.getHeader(ii - 2).exists())
                continue;
            // Header and footer references come first in sectPr, ahead of type and page size.
            writeHeader(sectPr, section, ph, ii);
        }
        String type = null;
        // Page break kinds 0 to 3 map to the section start types; other values write no w:type.
        switch (section.getPageBreak()) {
            case 0: type = "continuous"; break;
            case 1: type = docx ? "nextPage" : "next-page"; break;
            case 2: type = docx ? "evenPage" : "even-page"; break;
            case 3: type = docx ? "oddPage" : "odd-page"; break;
        }
        if (type != null)
            sectPr.addChild("w:type").setAttribute("w:val", type);
        // Page size and margins are in twips.
        XmlElementWriter pgSz = sectPr.addChild("w:pgSz");
        pgSz.setAttribute("w:w", Integer.toString(section.getPaperWidth().getValue()));
        pgSz.setAttribute("w:h", Integer.toString(section.getPaperHeight().getValue()));
        if (section.getLandscape().getValue())
            pgSz.setAttribute("w:orient", "landscape");
        XmlElementWriter pgMar = sectPr.addChild("w:pgMar");
        pgMar.setAttribute("w:top", Integer.toString(section.getMarginTop().getValue()));
        pgMar.setAttribute("w:right", Integer.toString(section.getMarginRight().getValue()));
        pgMar.setAttribute("w:bottom", Integer.toString(section.getMarginBottom().getValue()));
        pgMar.setAttribute("w:left", Integer.toString(section.getMarginLeft().getValue()));
        pgMar.setAttribute("w:header", Integer.toString(section.getMarginHeader().getValue()));
        pgMar.setAttribute("w:footer", Integer.toString(section.getMarginFooter().getValue()));
        pgMar.setAttribute("w:gutter", Integer.toString(section.getGutterWidth().getValue()));
        // Numbering restarts at the section's start number only when restart is set.
        if (section.getPageRestart().getValue())
            sectPr.addChild("w:pgNumType").setAttribute("w:start", Integer.toString(section.getPageStartNum().getValue()));
        ColumnsProperty columns = section.getColumns();
        // The column count comes from the column list when there is one, else from the plain
        // number; 0 or 1 writes no w:cols.
        int numColumns = columns.isColumns() ? columns.getNumColumns() : columns.getNum().getValue();
        if (numColumns > 1) {
            XmlElementWriter cols = sectPr.addChild("w:cols");
            cols.setAttribute("w:num", Integer.toString(numColumns));
            if (columns.getSpace().isSet())
                cols.setAttribute("w:space", Integer.toString(columns.getSpace().getValue()));
            if (columns.getSep().getValue())
                cols.setAttribute("w:sep", docx ? "1" : "on");
            // columns of their own widths, as the template set them (not as the layout worked them out)
            if (columns.isColumns() && !columns.isCalculatedColumns() && !columns.isColumnsEqual()) {
                cols.setAttribute("w:equalWidth", docx ? "0" : "off");
                for (int ii = 0; ii < numColumns; ii++) {
                    XmlElementWriter col = cols.addChild("w:col");
                    col.setAttribute("w:w", Integer.toString(columns.getColumn(ii).getWidth()));
                    col.setAttribute("w:space", Integer.toString(columns.getColumn(ii).getSpace()));
                }
            }
        }
        // The title page flag lets the first-page header and footer (indexes 1 and 5) apply.
        if (section.getTitlePage().getValue())
            sectPr.addChild("w:titlePg");
    }

    /**
     * Writes a header or footer body: for DOCX as a part of its own that the section refers to,
     * for Word 2003 XML inside the section's properties.
     */
    private void writeHeader(XmlElementWriter sectPr, ElementSection section, PageHeader ph, int index) throws IOException, OutputLimitationException, TinyException {
        // Index 4 and above are footers.
        boolean footer = index >= 4;
        // All writing state is saved because this runs in the middle of the body walk, from
        // visitSection or endDocument, and the header's blocks must not land in the body.
        Part savedPart = part;
        XmlElementWriter savedContainer = container;
        boolean savedEnds = containerEndsWithPara;
        XmlElementWriter savedPara = para;
        XmlElementWriter savedRunParent = runParent;
        ElementChar savedChar = runChar;

        Part hdrPart = null;
        if (docx) {
            // headerCount names the parts header1.xml, footer2.xml and so on, one counter for both
            // kinds.
            String name = (footer ? "footer" : "header") + (++headerCount) + ".xml";
            hdrPart = new Part("word/" + name, "application/vnd.openxmlformats-officedocument.wordprocessingml." + (footer ? "footer" : "header") + "+xml");
            XmlElementWriter ref = sectPr.addChild(footer ? "w:footerReference" : "w:headerReference");
            ref.setAttribute("w:type", HEADER_TYPES[index]);
            // The relationship always goes on the main part, as only the document's sectPr refers
            // to headers and footers.
            ref.setAttribute("r:id", mainPart.addRel(footer ? "footer" : "header", name, false));
            container = hdrPart.writer.addChild(footer ? "w:ftr" : "w:hdr");
            declareNamespaces(container);
            // part switches so pictures, hyperlinks and charts inside the header are related from
            // the header part.
            part = hdrPart;
        } else {
            container = sectPr.addChild(footer ? "w:ftr" : "w:hdr");
            // The 2003 header or footer is typed odd, first or even from HEADER_TYPES_2003.
            container.setAttribute("w:type", HEADER_TYPES_2003[index]);
        }
        containerEndsWithPara = false;
        para = null;
        runParent = null;
        // Header runs start from default formatting, not the body's.
        runChar = new ElementChar(docHeader);

        // A fresh table stack keeps the header's table user objects apart from any body table open
        // now.
        pushTableStack();
        writingHeaders = true;
        try {
            // The header body is walked with this same visitor, so every visit method also serves
            // headers and footers.
            new ElementWriter(ph.getBody(), this, section).writeBody(true);
            // As with a cell, a header that ends on a table or holds nothing gets a closing empty
            // paragraph.
            if (!containerEndsWithPara)
                startBlock("w:p");
        } finally {
            // The flag and the table stack are put back even if the walk throws.
            writingHeaders = false;
            popTableStack();
        }
        // Only DOCX header parts are queued; their place in parts is their order in the zip.
        if (hdrPart != null) {
            hdrPart.writer.close();
            parts.add(hdrPart);
        }

        part = savedPart;
        container = savedContainer;
        containerEndsWithPara = savedEnds;
        para = savedPara;
        runParent = savedRunParent;
        runChar = savedChar;
    }

    // ---- output

    @Override
    public void endDocument() throws IOException, OutputLimitationException, TinyException {
        // The last section's properties go straight into w:body, after all blocks.
        para = null;
        runParent = null;
        writeSectPr(body, currentSection);
        // The main part is closed here, so nothing may be written to it afterwards.
        mainPart.writer.close();
        if (!docx) {
            // Word 2003 XML is the single buffered file, copied out as it is.
            mainPart.bytes.writeTo(output);
            output.flush();
            return;
        }

        // even pages take their own headers and footers: the settings part says so
        if (docHeader.isFacingPages()) {
            Part settings = new Part("word/settings.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml");
            XmlElementWriter root = settings.writer.addChild("w:settings");
            root.addNamedChild("w", NS_W);
            root.addChild("w:evenAndOddHeaders");
            settings.writer.close();
            parts.add(settings);
            mainPart.addRel("settings", "settings.xml", false);
        }

        // packageWriter and contentTypes are shared with the inherited chart and media writing,
        // which runs around the part writing.
        packageWriter = new ZipWriter(output);
        prepareCharts();
        writeChartData();
        registerImageTypes();
        // Every buffered part gets an override content type under its absolute name.
        contentTypes.add(new OverrideContentType("/" + mainPart.name, mainPart.contentType));
        for (int ii = 0; ii < parts.size(); ii++)
            contentTypes.add(new OverrideContentType("/" + ((Part) parts.get(ii)).name, ((Part) parts.get(ii)).contentType));
        writeContentTypesPart();
        writePackageRels("word/document.xml");
        writePart(packageWriter, mainPart);
        for (int ii = 0; ii < parts.size(); ii++)
            writePart(packageWriter, (Part) parts.get(ii));
        writeChartParts();
        writeChartRelations();
        writeMedia();
        packageWriter.finish();
        output.flush();
    }

    private static void writePart(ZipWriter zip, Part p) throws IOException {
        // The part is written from its buffer, which must already be closed.
        zip.writeEntry(p.name, p.bytes.toByteArray());
        ByteArrayOutputStream relBytes = new ByteArrayOutputStream();
        XmlDocumentWriter rw = XmlWriterFactory.createWriter(relBytes, false);
        try {
            XmlElementWriter root = rw.addChild("Relationships");
            root.addNamedChild("", "http://schemas.openxmlformats.org/package/2006/relationships");
            // Each rel is {id, type, target, mode}; the TargetMode attribute is left out when the
            // mode is null.
            for (int ii = 0; ii < p.rels.size(); ii++) {
                String[] rel = (String[]) p.rels.get(ii);
                XmlElementWriter r = root.addChild("Relationship");
                r.setAttribute("Id", rel[0]);
                r.setAttribute("Type", rel[1]);
                r.setAttribute("Target", rel[2]);
                if (rel[3] != null)
                    r.setAttribute("TargetMode", rel[3]);
            }
            rw.close();
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
        int slash = p.name.lastIndexOf('/');
        // The rels go beside the part under _rels: word/header1.xml gives
        // word/_rels/header1.xml.rels, and a part with no relationships still gets an empty rels
        // entry.
        zip.writeEntry(p.name.substring(0, slash + 1) + "_rels/" + p.name.substring(slash + 1) + ".rels", relBytes.toByteArray());
    }
}
