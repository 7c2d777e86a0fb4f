/*
 * Turns the visited report document into a PresentationML zip package. Each slide part is buffered
 * in memory as elements arrive, and the whole package is written only in endDocument. The visit
 * methods share cursor state: the open slide, the current text body and paragraph, the run
 * formatting last seen, an open hyperlink id, and a TableState per top-level table kept as the
 * table's user object. Text goes into a text body created on demand, and adding any other shape
 * ends that body, so later text starts a new shape. endDocument must come last, because it closes
 * the final slide and then writes every part.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.wordml.WordMLOutputBuilder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.NumberFormatProperty;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.ZipWriter;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.OpenXmlOutputBuilder;
import net.evsavo.format.OverrideContentType;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.util.FullImage;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.util.xml.XmlElement2;
import net.evsavo.util.xml.XmlElementWriter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessReportAPI;

/**
 * Writes PowerPoint (.pptx) output. Holds the namespace declarations that the parts of a
 * presentation package put on their root elements.
 * <p>
 * Each section of the document (a slide of a pptx template) becomes a slide. Text boxes become
 * text shapes at their position, top level tables become table frames, pictures become picture
 * shapes; text outside any of them goes in a text shape over the slide's margins. The package has
 * the template's own slide masters, layouts and themes (one plain master, layout and theme when the
 * template is no presentation). Headers, footers, footnotes and lists are not written.
 */
public class PptxOutputBuilder extends OpenXmlOutputBuilder {
    /**
     * Public declarations that declare() turns into namespace bindings on a root element; the
     * prefix after "xmlns:" names the binding.
     */
    public static final XmlAttribute2 XMLNS_A = new XmlAttribute2("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
    public static final XmlAttribute2 XMLNS_R = new XmlAttribute2("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    public static final XmlAttribute2 XMLNS_P = new XmlAttribute2("xmlns:p", "http://schemas.openxmlformats.org/presentationml/2006/main");
    public static final XmlAttribute2 XMLNS_MC = new XmlAttribute2("xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
    public static final XmlAttribute2 XMLNS_P14 = new XmlAttribute2("xmlns:p14", "http://schemas.microsoft.com/office/powerpoint/2010/main");
    public static final XmlAttribute2 XMLNS_A14 = new XmlAttribute2("xmlns:a14", "http://schemas.microsoft.com/office/drawing/2010/main");

    /**
     * Relationship types are this base plus a short name, for example REL + "slide" or REL +
     * "image".
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
    /**
     * Content types are this prefix plus a suffix, for example CT + "presentationml.slide+xml".
     */
    private static final String CT = "application/vnd.openxmlformats-officedocument.";
    private static final String NS_C = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    /**
     * Only the parts built as strings (the plain master, layout and theme) get this declaration
     * prepended; parts built through XmlDocumentWriter do not use it.
     */
    private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n";
    /** EMU per twip. */
    private static final long EMU = 635L;

    /**
     * Used only in endDocument, where a ZipWriter wraps it; the stream is finished and flushed
     * there but never closed.
     */
    private final OutputStream output;

    /** Slide parts written so far, the open one last. */
    private final List slides = new ArrayList();
    /**
     * The open slide, or null from closeSlide until the next openSlide; a closed Slide stays in
     * slides until endDocument copies out its bytes.
     */
    private Slide slide;
    /**
     * Starts as the header's section and supplies the margins for the margin text shape and for
     * tables that are not positioned, and the filename that picks the slide layout.
     */
    private ElementSection currentSection;
    /**
     * Set only once, on the first openSlide; its paper size becomes the presentation's slide size.
     */
    private ElementSection firstSection;

    /** The text body being written (of a text shape or a table cell), or null. */
    private XmlElementWriter txBody;
    /**
     * Tells closeTextBody and visitCellEnd whether an empty a:p must still be added before the
     * body is left.
     */
    private boolean txBodyHasPara;
    /** The open paragraph, or null. */
    private XmlElementWriter para;
    /**
     * Properties that startPara turns into a:pPr; visitParaEnd clears them, so text arriving after
     * a paragraph ends gets a bare a:p.
     */
    private ElementPara paraProps;
    /**
     * Formatting applied to every run until the next visitChar or visitParaChar; it starts as the
     * header's defaults so runs before any character element still have properties.
     */
    private ElementChar runChar;
    /** Relationship id of the open hyperlink, or null. */
    private String linkRelId;
    /** The text box being written, or null. */
    private ElementTextbox textbox;
    /** Pictures met inside a table, written once the table ends. */
    private final List pendingPictures = new ArrayList();
    /**
     * Field state that visitSection enters and visitBreak advances; visitField computes results
     * from it.
     */
    private ElementField.FieldData fieldData;
    /**
     * Counts nesting, so a header inside a header keeps elements rejected until the outer one
     * ends.
     */
    private int headerDepth = 0;
    /**
     * The number last used in a media/imageN name; it only grows, so every picture gets its own
     * name.
     */
    private int imageCount = 0;

    /** One slide part. */
    private static class Slide {
        /**
         * One-based number fixed at creation as slides.size() + 1; it names ppt/slides/slideN.xml
         * and its rels part.
         */
        final int num;
        /**
         * The writer fills this buffer, and endDocument reads it only after closeSlide has closed
         * the writer.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final XmlDocumentWriter writer;
        XmlElementWriter root;
        XmlElementWriter spTree;
        /** String[] {id, type, target, target mode or null} */
        final List rels = new ArrayList();
        /**
         * Starts at 2 because writeGroupProps gives the shape tree's group id 1; each shape takes
         * the next id.
         */
        int nextShapeId = 2;

        Slide(int num) {
            this.num = num;
            this.writer = XmlWriterFactory.createWriter(bytes, false);
        }

        /**
         * Ids follow insertion order. openSlide adds the layout first, so the layout is always
         * rId1, and a following hyperlink and image become rId2 and rId3. An external target gets
         * TargetMode External.
         */
        String addRel(String type, String target, boolean external) {
            String id = "rId" + (rels.size() + 1);
            rels.add(new String[]{id, REL + type, target, external ? "External" : null});
            return id;
        }
    }

    /** Per table state, kept as the table's user object. */
    private static class TableState {
        XmlElementWriter tbl;
        XmlElementWriter tr;
        XmlElementWriter tc;
        /**
         * Number of grid columns, which is the number of cells every row must reach.
         */
        int numColumns;
        /**
         * Grid columns filled in the current row, with spans counted in full; visitRowEnd pads
         * from here up to numColumns.
         */
        int columnsInRow;
    }

    /**
     * @param doc the report document.
     * @param out where the presentation is written.
     * @param process the report options.
     */
    public PptxOutputBuilder(Document doc, OutputStream out, ProcessReportAPI process) {
        super((ProcessReport) process, doc, "ppt", "ppt/charts");
        // docHeader must be set before the next three lines, which read the section, field state
        // and default run formatting from it.
        this.docHeader = doc.getHeader();
        this.output = out;
        this.currentSection = docHeader.getSection();
        this.fieldData = new ElementField.FieldData(docHeader);
        this.runChar = new ElementChar(docHeader);
    }

    /**
     * Strips "xmlns:" and binds the rest to the URI, so XMLNS_A binds prefix a.
     */
    private static void declare(XmlElementWriter element, XmlAttribute2 ns) throws TinyException {
        element.addNamedChild(ns.getName().substring("xmlns:".length()), ns.getValue());
    }

    /** Headers, footers and footnotes are not written. */
    @Override
    public boolean acceptsElement(Element e) throws IOException, OutputLimitationException {
        // Both the start and the end of a header are rejected, and the depth count below keeps
        // everything between them out. Otherwise an element is accepted only when the depth is 0
        // and the context state is 0.
        if (e instanceof ElementHeader) {
            headerDepth++;
            return false;
        } else if (e instanceof ElementHeaderEnd) {
            headerDepth--;
            return false;
        }
        return headerDepth == 0 && getContext().getState() == 0;
    }

    // ---- slides and shapes

    @Override
    public void visitSection(ElementSection section) throws IOException, OutputLimitationException, TinyException {
        // Every section gets its own slide, even an empty one. Closing the previous slide first
        // also ends its text body, so no text crosses slides.
        fieldData.enterSection(section, -1);
        currentSection = section;
        if (slide != null)
            closeSlide();
        openSlide();
    }

    private void openSlide() throws TinyException {
        // Only the first slide records its section, which makes that section's paper size the size
        // of the whole presentation.
        if (firstSection == null)
            firstSection = currentSection;
        slide = new Slide(slides.size() + 1);
        slides.add(slide);
        // templateLayout reads currentSection, so the section must be set before this call; being
        // the first rel, the layout is rId1.
        slide.addRel("slideLayout", templateLayout(), false);
        slide.root = slide.writer.addChild("p:sld");
        declare(slide.root, XMLNS_A);
        declare(slide.root, XMLNS_R);
        declare(slide.root, XMLNS_P);
        slide.spTree = slide.root.addChild("p:cSld").addChild("p:spTree");
        writeGroupProps(slide.spTree);
    }

    /**
     * The group transform is all zeros, and the group's cNvPr id 1 is why shape ids start at 2.
     */
    private static void writeGroupProps(XmlElementWriter spTree) throws TinyException {
        XmlElementWriter nv = spTree.addChild("p:nvGrpSpPr");
        XmlElementWriter cNvPr = nv.addChild("p:cNvPr");
        cNvPr.setAttribute("id", "1");
        cNvPr.setAttribute("name", "");
        nv.addChild("p:cNvGrpSpPr");
        nv.addChild("p:nvPr");
        XmlElementWriter xfrm = spTree.addChild("p:grpSpPr").addChild("a:xfrm");
        writePoint(xfrm.addChild("a:off"), "x", "y", 0, 0);
        writePoint(xfrm.addChild("a:ext"), "cx", "cy", 0, 0);
        writePoint(xfrm.addChild("a:chOff"), "x", "y", 0, 0);
        writePoint(xfrm.addChild("a:chExt"), "cx", "cy", 0, 0);
    }

    private static void writePoint(XmlElementWriter el, String xName, String yName, long x, long y) throws TinyException {
        el.setAttribute(xName, Long.toString(x));
        el.setAttribute(yName, Long.toString(y));
    }

    private void closeSlide() throws IOException, TinyException {
        // The text body is closed first so an empty one still gets its paragraph, and a:clrMapOvr
        // is added after a:cSld because that is its place under p:sld.
        closeTextBody();
        slide.root.addChild("p:clrMapOvr").addChild("a:masterClrMapping");
        slide.writer.close();
        // Clearing slide makes the next text or shape open a new slide through currentSlide.
        slide = null;
    }

    /**
     * Opens a slide lazily, so content met before any section still lands on a slide.
     */
    private Slide currentSlide() throws TinyException {
        if (slide == null)
            openSlide();
        return slide;
    }

    /** Starts a shape in the slide's shape tree, ending the open text body. */
    private XmlElementWriter addShape(String tag) throws TinyException {
        // Ending the text body means text after a shape goes into a new shape. For example, text,
        // then a picture, then text gives two text shapes around the picture.
        closeTextBody();
        return currentSlide().spTree.addChild(tag);
    }

    private void closeTextBody() throws TinyException {
        // a text body needs a paragraph
        if (txBody != null && !txBodyHasPara)
            txBody.addChild("a:p");
        // para is cleared as well, so ensurePara must build a new paragraph in a new body.
        txBody = null;
        para = null;
    }

    /** Starts a text shape over the given twips rectangle and makes its text body current. */
    private void startTextShape(int left, int top, int width, int height, ElementTextbox box) throws TinyException {
        XmlElementWriter sp = addShape("p:sp");
        // Takes the slide's next free id and advances it; the name reuses the id, for example
        // "TextBox 3".
        int id = slide.nextShapeId++;
        XmlElementWriter nv = sp.addChild("p:nvSpPr");
        XmlElementWriter cNvPr = nv.addChild("p:cNvPr");
        cNvPr.setAttribute("id", Integer.toString(id));
        cNvPr.setAttribute("name", "TextBox " + id);
        nv.addChild("p:cNvSpPr").setAttribute("txBox", "1");
        nv.addChild("p:nvPr");
        XmlElementWriter spPr = sp.addChild("p:spPr");
        writeXfrm(spPr.addChild("a:xfrm"), left, top, width, height);
        XmlElementWriter geom = spPr.addChild("a:prstGeom");
        geom.setAttribute("prst", "rect");
        geom.addChild("a:avLst");
        // Only a text box brings a fill and a border; the margin-sized shape gets neither.
        if (box != null) {
            Background back = box.getBackground();
            if (back != null && back.isSet())
                writeFill(spPr, back.getColorBackground());
            writeLine(spPr, "a:ln", box.getBorder());
        }
        // The body becomes current, and txBodyHasPara starts false so that an empty box still
        // receives its a:p when closed.
        txBody = sp.addChild("p:txBody");
        txBodyHasPara = false;
        XmlElementWriter bodyPr = txBody.addChild("a:bodyPr");
        bodyPr.setAttribute("wrap", "square");
        if (box != null) {
            // Insets go from twips to EMU at 635 each, for example 144 twips (a tenth of an inch)
            // becomes 91440.
            bodyPr.setAttribute("lIns", Long.toString(box.getInset().getLeft() * EMU));
            bodyPr.setAttribute("tIns", Long.toString(box.getInset().getTop() * EMU));
            bodyPr.setAttribute("rIns", Long.toString(box.getInset().getRight() * EMU));
            bodyPr.setAttribute("bIns", Long.toString(box.getInset().getBottom() * EMU));
            // Any anchor value besides 1 and 2 anchors the text at the top.
            switch (box.getTextAnchor().getValue()) {
                case 1: bodyPr.setAttribute("anchor", "ctr"); break;
                case 2: bodyPr.setAttribute("anchor", "b"); break;
                default: bodyPr.setAttribute("anchor", "t"); break;
            }
        }
        txBody.addChild("a:lstStyle");
    }

    /**
     * A twip is 635 EMU (914400 EMU per inch over 1440 twips), and the extent is kept at least 1
     * twip, so a width of 0 gives cx 635 instead of an empty shape.
     */
    private static void writeXfrm(XmlElementWriter xfrm, int left, int top, int width, int height) throws TinyException {
        writePoint(xfrm.addChild("a:off"), "x", "y", left * EMU, top * EMU);
        writePoint(xfrm.addChild("a:ext"), "cx", "cy", Math.max(width, 1) * EMU, Math.max(height, 1) * EMU);
    }

    /** Makes sure there is a text body to write into: the text box's, or one over the slide's margins. */
    private void ensureTxBody() throws TinyException {
        // Reuses the current body. Otherwise it recreates the open text box's shape at the box's
        // rectangle, so text that follows a picture inside a box stays in the box's place, or else
        // it adds a shape over the section's margins.
        if (txBody != null)
            return;
        if (textbox != null)
            startTextShape(textbox.getLeft().getValue(), textbox.getTop().getValue(),
                    textbox.getWidth().getValue(), textbox.getHeight().getValue(), textbox);
        else
            startTextShape(currentSection.getMarginLeft().getValue(), currentSection.getMarginTop().getValue(),
                    currentSection.getTextWidth(), currentSection.getTextHeight(), null);
    }

    @Override
    public void visitTextbox(ElementTextbox box) throws IOException, TinyException {
        // a text box in a table cell writes its text into the cell
        if (hasTable())
            return;
        // textbox is kept so ensureTxBody can rebuild the box's shape if a shape added inside the
        // box ends its body.
        textbox = box;
        startTextShape(box.getLeft().getValue(), box.getTop().getValue(), box.getWidth().getValue(), box.getHeight().getValue(), box);
    }

    @Override
    public void visitTextboxEnd(ElementTextboxEnd end) throws IOException {
        // textbox is null when visitTextbox skipped the box, so its end is skipped too.
        if (hasTable() || textbox == null)
            return;
        try {
            // Closing adds an empty paragraph to a box without text; clearing textbox then sends
            // later text to the margin shape.
            closeTextBody();
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
        textbox = null;
    }

    // ---- paragraphs and runs

    @Override
    public void visitParaChar(ElementPara par, ElementChar ch) throws IOException, TinyException {
        // Cleared before the collapsed check, so the next run always starts a new a:p rather than
        // continuing the previous paragraph.
        para = null;
        if (par.isCollapsed())
            return;
        // Kept even when no paragraph is started below, so the first run's lazy startPara still
        // writes these properties.
        paraProps = par;
        if (ch != null)
            runChar = ch;
        // outside text boxes and tables the text shape over the slide's margins starts with the
        // first text, so an empty paragraph there (a slide's first) adds no shape
        if (txBody == null && textbox == null && !hasTable())
            return;
        // Inside a box or table the paragraph starts at once, so empty paragraphs keep their space
        // there.
        startPara();
    }

    private void startPara() throws TinyException {
        // May create a whole text shape when no body is current.
        ensureTxBody();
        para = txBody.addChild("a:p");
        txBodyHasPara = true;
        // Without properties (after visitParaEnd) the paragraph is a bare a:p.
        if (paraProps == null)
            return;
        XmlElementWriter pPr = para.addChild("a:pPr");
        int left = paraProps.getActualLeftIndent();
        // marL is the left indent and indent is the first line relative to it. For example, a left
        // indent of 720 and an actual first indent of 360 give marL 457200 and indent -228600, a
        // hanging line.
        int first = paraProps.getActualFirstIndent() - left;
        if (left != 0)
            pPr.setAttribute("marL", Long.toString(left * EMU));
        if (first != 0)
            pPr.setAttribute("indent", Long.toString(first * EMU));
        // 'd' and 'j' both justify; any other value leaves algn out.
        switch (paraProps.getProps().getAlignment().getValue()) {
            case 'c': pPr.setAttribute("algn", "ctr"); break;
            case 'r': pPr.setAttribute("algn", "r"); break;
            case 'd':
            case 'j': pPr.setAttribute("algn", "just"); break;
            case 'l': pPr.setAttribute("algn", "l"); break;
        }
        if (paraProps.getProps().getBidi().getValue())
            pPr.setAttribute("rtl", "1");
        // The sign is dropped, so negative and positive line values are written the same way. As a
        // worked case, 360 with rule 0 gives spcPct 150000, and 280 with any other rule gives
        // spcPts 1400.
        int line = Math.abs(paraProps.getProps().getSpacing().getLine().getValue());
        if (line != 0) {
            XmlElementWriter lnSpc = pPr.addChild("a:lnSpc");
            // rule 0 is a multiple of 240 (single spacing), the others a height in twips
            if (paraProps.getProps().getSpacing().getLineRule().getValue() == 0)
                lnSpc.addChild("a:spcPct").setAttribute("val", Integer.toString(line * 100000 / 240));
            else
                lnSpc.addChild("a:spcPts").setAttribute("val", Integer.toString(line * 5));
        }
        // twips to hundredths of a point
        int before = paraProps.getProps().getSpacing().getBefore().getValue();
        // Only positive spacing is written; 120 twips becomes spcPts 600 (6 points), at 5
        // hundredths of a point per twip.
        if (before > 0)
            pPr.addChild("a:spcBef").addChild("a:spcPts").setAttribute("val", Integer.toString(before * 5));
        int after = paraProps.getProps().getSpacing().getAfter().getValue();
        if (after > 0)
            pPr.addChild("a:spcAft").addChild("a:spcPts").setAttribute("val", Integer.toString(after * 5));
        // a list paragraph's bullet in its font, or its level's number
        ParaSubList sub = paraProps.getListIndex().getValue() == -1 ? null
                : docHeader.getSubListByIndex(paraProps.getListIndex().getValue(), paraProps.getListLevel().getValue());
        // A paragraph with list index -1, no sublist, or an empty bullet text gets no bullet
        // properties.
        if (sub == null || sub.getBullet(false).length() == 0)
            return;
        String text = sub.getBullet(false);
        if (sub.isNumbers()) {
            String type;
            switch (sub.getNumFmt().getValue()) {
                case NumberFormatProperty.FORMAT_LOWER_LETTER: type = "alphaLc"; break;
                case NumberFormatProperty.FORMAT_UPPER_LETTER: type = "alphaUc"; break;
                case NumberFormatProperty.FORMAT_LOWER_ROMAN: type = "romanLc"; break;
                case NumberFormatProperty.FORMAT_UPPER_ROMAN: type = "romanUc"; break;
                default: type = "arabic"; break;
            }
            XmlElementWriter num = pPr.addChild("a:buAutoNum");
            // The suffix comes from the bullet text: no ')' gives Period, ')' without '(' gives
            // ParenR, and both give ParenBoth. So "1)" gives arabicParenR, "(a)" with lower
            // letters gives alphaLcParenBoth, and a text with '(' alone gives Period.
            num.setAttribute("type", type + (text.indexOf(')') == -1 ? "Period" : text.indexOf('(') == -1 ? "ParenR" : "ParenBoth"));
            // Start values of 1 or below are left out.
            if (sub.getStartAt().getValue() > 1)
                num.setAttribute("startAt", Integer.toString(sub.getStartAt().getValue()));
        } else {
            // The bullet font goes through fontName, so a key that resolves to nothing writes no
            // a:buFont.
            String font = fontName(sub.getChar().getFont().getAscii().getValue());
            if (font != null)
                pPr.addChild("a:buFont").setAttribute("typeface", font);
            pPr.addChild("a:buChar").setAttribute("char", text);
        }
    }

    private void ensurePara() throws TinyException {
        // A cleared body (after a shape or a cell end) also forces a new paragraph, since the old
        // para belonged to it.
        if (para == null || txBody == null)
            startPara();
    }

    @Override
    public void visitParaEnd(ElementParaEnd end) throws IOException {
        // Ends only the paragraph; the text body stays open for the next paragraph.
        para = null;
        paraProps = null;
    }

    @Override
    public void visitChar(ElementChar ec) throws IOException {
        // Applies from the next run on; runs already written keep their properties.
        runChar = ec;
    }

    /**
     * Every run, a:br included, carries a:rPr built from runChar at the moment of writing.
     */
    private XmlElementWriter startRun(String tag) throws TinyException {
        ensurePara();
        XmlElementWriter run = para.addChild(tag);
        writeRunProps(run.addChild("a:rPr"));
        return run;
    }

    private void writeRunProps(XmlElementWriter rPr) throws TinyException {
        ElementChar ec = runChar;
        // half points to hundredths of a point
        int size = ec.getFontSizeByRegion(0).getValue() * 50;
        // Half points times 50 give hundredths of a point, so 24 becomes sz 1200 (12 pt). Sizes
        // below 100 (under one point, such as an unset 0) are left out, and larger ones are capped
        // at 400000.
        if (size >= 100)
            rPr.setAttribute("sz", Integer.toString(Math.min(size, 400000)));
        if (ec.getBoldByRegion(0).getValue())
            rPr.setAttribute("b", "1");
        if (ec.getItalicByRegion(0).getValue())
            rPr.setAttribute("i", "1");
        // Underline types other than 1 to 4 write no u attribute.
        switch (ec.getUnderline().getType().getValue()) {
            case 1: rPr.setAttribute("u", "sng"); break;
            case 2: rPr.setAttribute("u", "dbl"); break;
            case 3: rPr.setAttribute("u", "words"); break;
            case 4: rPr.setAttribute("u", "heavy"); break;
        }
        if (ec.getStrikeThrough().getValue() == 1)
            rPr.setAttribute("strike", "sngStrike");
        else if (ec.getStrikeThrough().getValue() == 2)
            rPr.setAttribute("strike", "dblStrike");
        if (ec.getAllCaps().getValue())
            rPr.setAttribute("cap", "all");
        else if (ec.getSmallCaps().getValue())
            rPr.setAttribute("cap", "small");
        // baseline is in thousandths of a percent, so 30000 raises the text by 30% and -25000
        // lowers it by 25%.
        if (ec.getVertAlign().getValue() == 1)
            rPr.setAttribute("baseline", "30000");
        else if (ec.getVertAlign().getValue() == 2)
            rPr.setAttribute("baseline", "-25000");
        // The fill and highlight are written only for set, non-auto colors, because hexColor
        // returns null otherwise.
        writeFill(rPr, ec.getForeColor());
        String back = hexColor(ec.getBackColor());
        if (back != null)
            rPr.addChild("a:highlight").addChild("a:srgbClr").setAttribute("val", back);
        // The ascii font maps to a:latin and the complex-script font to a:cs, each only when
        // fontName finds a name.
        String latin = fontName(ec.getFont().getAscii().getValue());
        if (latin != null)
            rPr.addChild("a:latin").setAttribute("typeface", latin);
        String cs = fontName(ec.getFont().getCs().getValue());
        if (cs != null)
            rPr.addChild("a:cs").setAttribute("typeface", cs);
        // Every run written while a link is open carries its click, so the whole link text is
        // clickable.
        if (linkRelId != null)
            rPr.addChild("a:hlinkClick").setAttribute("r:id", linkRelId);
    }

    /**
     * A key found in the header's font table gives that font's name, and an unknown key is written
     * as it stands. A null or empty key yields null, so no font element is written.
     */
    private String fontName(String key) {
        if (key == null || key.length() == 0)
            return null;
        FontAttributes fa = docHeader.getFont(key);
        return (fa != null && fa.getName() != null) ? fa.getName() : key;
    }

    /** RRGGBB of a set color that is not "auto", else null. */
    private static String hexColor(ColorProperty color) {
        // Returns null for unset or auto colors, so callers write nothing and the inherited color
        // shows.
        if (color == null || !color.isSet() || color.getRgbProperty().isAuto())
            return null;
        return hex2(color.getRed()) + hex2(color.getGreen()) + hex2(color.getBlue());
    }

    private static String hex2(int value) {
        // The value is masked to its low byte, uppercased and padded, so 10 gives "0A" and 255
        // gives "FF".
        String s = Integer.toHexString(value & 0xff).toUpperCase();
        return s.length() == 1 ? "0" + s : s;
    }

    private static void writeFill(XmlElementWriter parent, ColorProperty color) throws TinyException {
        String hex = hexColor(color);
        // Nothing is added for a null hex, so no empty a:solidFill is written.
        if (hex != null)
            parent.addChild("a:solidFill").addChild("a:srgbClr").setAttribute("val", hex);
    }

    private static void writeLine(XmlElementWriter parent, String tag, Border border) throws TinyException {
        // A null or nil border writes nothing, while types 0 and 12 write an explicit a:noFill
        // line.
        if (border == null || border.isNil())
            return;
        XmlElementWriter ln = parent.addChild(tag);
        if (border.getType() == 0 || border.getType() == 12) {
            ln.addChild("a:noFill");
            return;
        }
        // The width goes from twips to EMU, a missing color falls back to black, and types other
        // than 9, 10 and 11 stay solid.
        ln.setAttribute("w", Long.toString(border.getWidth() * EMU));
        String hex = hexColor(border.getColor());
        ln.addChild("a:solidFill").addChild("a:srgbClr").setAttribute("val", hex == null ? "000000" : hex);
        switch (border.getType()) {
            case 9: ln.addChild("a:prstDash").setAttribute("val", "sysDot"); break;
            case 10: ln.addChild("a:prstDash").setAttribute("val", "sysDash"); break;
            case 11: ln.addChild("a:prstDash").setAttribute("val", "dash"); break;
        }
    }

    /** Drops the characters XML cannot hold. */
    private static String xmlText(String text) {
        StringBuffer buf = new StringBuffer(text.length());
        for (int ii = 0; ii < text.length(); ii++) {
            char ch = text.charAt(ii);
            // Control characters below 0x20 are dropped, line feeds and carriage returns included;
            // tabs stay.
            if ((ch >= 0x20 || ch == '\t') && ch != 0xfffe && ch != 0xffff)
                buf.append(ch);
        }
        return buf.toString();
    }

    private void writeText(String text) throws TinyException {
        // Each call makes a separate run with the current formatting, so adjacent text is not
        // merged.
        startRun("a:r").addChild("a:t").setText2(xmlText(text));
    }

    @Override
    public void visitDisplay(ElementDisplay disp) throws IOException {
        String text = disp.getText();
        // Null or empty text is skipped, so no empty runs are written.
        if (text == null || text.length() == 0)
            return;
        try {
            writeText(text);
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void visitTab(ElementTab tab) throws IOException, TinyException {
        // A tab is written as a one-character text run.
        writeText("\t");
    }

    @Override
    public void visitEoln(ElementEoln eoln) throws IOException, TinyException {
        // Only hard breaks become a:br; any other kind writes nothing.
        if (eoln.getBreak() == ElementEoln.HARD)
            startRun("a:br");
    }

    @Override
    public void visitBreak(ElementBreak brk) throws IOException, TinyException {
        // Only the field state advances; no slide or shape changes at a break.
        fieldData.advance(false);
    }

    @Override
    public void visitField(ElementField field) throws IOException, TinyException {
        // the field's result follows as its body
        field.setResult(fieldData, runChar);
    }

    /**
     * The hyperlink rel is added to the current slide, opening one if needed, and its id marks
     * every run until visitLinkEnd.
     */
    @Override
    public void visitLink(ElementLink link) throws IOException, TinyException {
        // links to a bookmark have no place on a slide
        if (link.getLinkType() != 1)
            linkRelId = currentSlide().addRel("hyperlink", link.getUrl(), true);
    }

    @Override
    public void visitLinkEnd(ElementLinkEnd end) throws IOException {
        // Runs after the link end carry no click.
        linkRelId = null;
    }

    // ---- pictures

    @Override
    public void visitPict(ElementPict pict) throws IOException, TinyException {
        // a picture cannot stand in a table frame: it follows the table
        if (hasTable())
            pendingPictures.add(pict);
        else
            writePicture(pict);
    }

    /**
     * A chart filled as a chart (its part rebuilt from the data) goes on the slide as a chart
     * frame at its place, pointing at its part, which endDocument writes; any other chart is
     * drawn as a picture.
     */
    @Override
    public void visitChart(ElementChart chart) throws IOException, OutputLimitationException, TinyException {
        // A chart without part XML goes to the superclass; one with part XML goes through
        // visitPict, so inside a table it also waits for the table's end.
        if (chart.getPartXml() == null)
            super.visitChart(chart);
        else
            visitPict(chart);
    }

    private void writeChart(ElementChart chart) throws TinyException {
        // The chart is added first, so its file number is chartIndex plus its position. For
        // example, with chartIndex 1 the first chart gets chart1.xml and the second chart2.xml.
        charts.add(chart);
        String relId = currentSlide().addRel("chart", "../charts/chart" + (chartIndex + charts.size() - 1) + ".xml", false);
        // The chart keeps the slide's rel id, which is what the c:chart reference below points to.
        chart.setChartRelId(relId);
        XmlElementWriter frame = addShape("p:graphicFrame");
        int id = slide.nextShapeId++;
        XmlElementWriter nv = frame.addChild("p:nvGraphicFramePr");
        XmlElementWriter cNvPr = nv.addChild("p:cNvPr");
        cNvPr.setAttribute("id", Integer.toString(id));
        cNvPr.setAttribute("name", "Chart " + id);
        nv.addChild("p:cNvGraphicFramePr");
        nv.addChild("p:nvPr");
        writeXfrm(frame.addChild("p:xfrm"), chart.getLeft().getValue(), chart.getTop().getValue(), chart.getWidth().getValue(), chart.getHeight().getValue());
        XmlElementWriter ref = frame.addChild("a:graphic").addChild("a:graphicData").setAttribute("uri", NS_C).addChild("c:chart");
        // The c namespace is declared on c:chart itself because the slide root declares only a, r
        // and p.
        ref.addNamedChild("c", NS_C);
        ref.setAttribute("r:id", relId);
    }

    private void writePicture(ElementPict pict) throws IOException, TinyException {
        if (pict instanceof ElementChart && ((ElementChart) pict).getPartXml() != null) {
            writeChart((ElementChart) pict);
            return;
        }
        // A picture that cannot be converted adds nothing: no media file, relationship or shape.
        FullImage image = convertPicture(pict);
        if (image == null)
            return;
        int width = pict.getWidth().getValue();
        int height = pict.getHeight().getValue();
        String ext = mediaExtension(image);
        // past the names of the template's pictures, which its masters and layouts keep
        imageCount++;
        // Skips numbers the template already uses, so with image1 and image2 in the template the
        // first new picture becomes image3.
        while (docHeader.indexOfPicture("image" + imageCount) != -1)
            imageCount++;
        String name = "media/image" + imageCount + "." + ext;
        addMedia(name, image);

        // addShape comes before addRel because it opens a slide when none is open, so slide is not
        // null afterwards.
        XmlElementWriter pic = addShape("p:pic");
        String relId = slide.addRel("image", "../" + name, false);
        int id = slide.nextShapeId++;
        XmlElementWriter nv = pic.addChild("p:nvPicPr");
        XmlElementWriter cNvPr = nv.addChild("p:cNvPr");
        cNvPr.setAttribute("id", Integer.toString(id));
        cNvPr.setAttribute("name", "Picture " + id);
        // noChangeAspect locks the picture's proportions for later editing; the size written is
        // the picture's own.
        nv.addChild("p:cNvPicPr").addChild("a:picLocks").setAttribute("noChangeAspect", "1");
        nv.addChild("p:nvPr");
        XmlElementWriter fill = pic.addChild("p:blipFill");
        fill.addChild("a:blip").setAttribute("r:embed", relId);
        // The image stretches to fill the frame given by the picture's width and height.
        fill.addChild("a:stretch").addChild("a:fillRect");
        XmlElementWriter spPr = pic.addChild("p:spPr");
        writeXfrm(spPr.addChild("a:xfrm"), pict.getLeft().getValue(), pict.getTop().getValue(), width, height);
        XmlElementWriter geom = spPr.addChild("a:prstGeom");
        geom.setAttribute("prst", "rect");
        geom.addChild("a:avLst");
    }

    // ---- tables

    @Override
    public void visitTable(ElementTable table) throws IOException, TinyException {
        // a nested table writes its text into the enclosing cell
        if (tableDepth() > 1)
            return;
        TableState ts = new TableState();
        // Stored as the table's user object so the row and cell visits reach it through
        // currentUserObject.
        setUserObject(ts);
        int[] widths = WordMLOutputBuilder.gridWidths(table);
        // a slide's table keeps its template's grid, as a text box keeps its size
        List template = table.getProps().getGridCols();
        // The template grid replaces the computed widths only when the column counts match; a
        // 3-column template against 4 computed columns keeps the computed widths.
        for (int ii = 0; template != null && template.size() == widths.length && ii < widths.length; ii++)
            widths[ii] = ((Integer) template.get(ii)).intValue();
        ts.numColumns = widths.length;
        int width = 0;
        for (int ii = 0; ii < ts.numColumns; ii++)
            width += widths[ii];
        // The frame height is the sum of the row heights, with empty heights defaulting as in
        // rowHeight.
        int height = 0;
        for (int ii = 0; ii < table.getNumRows(); ii++)
            height += rowHeight(table.getRow(ii));

        // Adding the frame ends any open text body, so text before the table stays in its own
        // shape.
        XmlElementWriter frame = addShape("p:graphicFrame");
        int id = slide.nextShapeId++;
        XmlElementWriter nv = frame.addChild("p:nvGraphicFramePr");
        XmlElementWriter cNvPr = nv.addChild("p:cNvPr");
        cNvPr.setAttribute("id", Integer.toString(id));
        cNvPr.setAttribute("name", "Table " + id);
        nv.addChild("p:cNvGraphicFramePr").addChild("a:graphicFrameLocks").setAttribute("noGrp", "1");
        nv.addChild("p:nvPr");
        // A table that is not positioned sits at the section's top-left margin.
        int left = table.isAbsPositioned() ? table.getXPos() : currentSection.getMarginLeft().getValue();
        int top = table.isAbsPositioned() ? table.getYPos() : currentSection.getMarginTop().getValue();
        XmlElementWriter xfrm = frame.addChild("p:xfrm");
        writePoint(xfrm.addChild("a:off"), "x", "y", left * EMU, top * EMU);
        writePoint(xfrm.addChild("a:ext"), "cx", "cy", width * EMU, height * EMU);
        XmlElementWriter data = frame.addChild("a:graphic").addChild("a:graphicData");
        data.setAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/table");
        ts.tbl = data.addChild("a:tbl");
        // The table properties stay empty, so the table gets no style.
        ts.tbl.addChild("a:tblPr");
        XmlElementWriter grid = ts.tbl.addChild("a:tblGrid");
        // Each grid column's width goes from twips to EMU.
        for (int ii = 0; ii < ts.numColumns; ii++)
            grid.addChild("a:gridCol").setAttribute("w", Long.toString(widths[ii] * EMU));
    }

    /** Row height in twips; a row without one gets PowerPoint's default height (370840 EMU). */
    private static int rowHeight(ElementRow row) {
        // The sign of the height is dropped, and 0 becomes 584 twips, which at 635 EMU per twip is
        // 370840 EMU.
        int height = Math.abs(row.getProps().getHeight().getValue());
        return height > 0 ? height : 584;
    }

    @Override
    public void visitTableEnd(ElementTableEnd end) throws IOException {
        // Only the top-level table's end acts; nested tables were never opened as frames.
        if (tableDepth() > 1)
            return;
        // The last cell's body is cleared, so text after the table starts a new margin shape.
        txBody = null;
        para = null;
        try {
            // Pictures met inside the table are placed now, after the table frame, in the order
            // they arrived.
            for (int ii = 0; ii < pendingPictures.size(); ii++)
                writePicture((ElementPict) pendingPictures.get(ii));
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
        pendingPictures.clear();
    }

    @Override
    public void visitRow(ElementRow row) throws IOException, TinyException {
        if (tableDepth() > 1)
            return;
        // Each row's height is written in EMU from rowHeight, and the column count restarts at 0.
        TableState ts = (TableState) currentUserObject();
        ts.tr = ts.tbl.addChild("a:tr");
        ts.tr.setAttribute("h", Long.toString(rowHeight(row) * EMU));
        ts.columnsInRow = 0;
    }

    @Override
    public void visitRowEnd(ElementRowEnd end) throws IOException, TinyException {
        if (tableDepth() > 1)
            return;
        // For example, a row with 2 one-column cells in a 4-column grid gets 2 empty cells here.
        TableState ts = (TableState) currentUserObject();
        // every grid column needs a cell
        for (; ts.columnsInRow < ts.numColumns; ts.columnsInRow++)
            emptyCell(ts, false);
    }

    /** Adds a cell with an empty paragraph; merged is for a cell that a horizontal merge covers. */
    private void emptyCell(TableState ts, boolean merged) throws TinyException {
        // Every cell, even an empty one, needs a body with a paragraph and a:tcPr, in that order.
        XmlElementWriter tc = ts.tr.addChild("a:tc");
        if (merged)
            tc.setAttribute("hMerge", "1");
        XmlElementWriter body = tc.addChild("a:txBody");
        body.addChild("a:bodyPr");
        body.addChild("a:lstStyle");
        body.addChild("a:p");
        tc.addChild("a:tcPr");
    }

    @Override
    public void visitCell(ElementCell cell) throws IOException, TinyException {
        if (tableDepth() > 1)
            return;
        TableState ts = (TableState) currentUserObject();
        // A cell spanning columns gets gridSpan. A cell continuing a vertical merge gets vMerge,
        // and the top cell of such a merge gets rowSpan.
        ts.tc = ts.tr.addChild("a:tc");
        if (cell.getNumHorzMerge() > 1)
            ts.tc.setAttribute("gridSpan", Integer.toString(cell.getNumHorzMerge()));
        if (cell.getVertMergeParent() != null)
            ts.tc.setAttribute("vMerge", "1");
        else if (cell.getNumVertMerged() > 1)
            ts.tc.setAttribute("rowSpan", Integer.toString(cell.getNumVertMerged()));
        // Text now goes into the cell; clearing para stops a paragraph from the previous cell from
        // being reused.
        txBody = ts.tc.addChild("a:txBody");
        txBodyHasPara = false;
        para = null;
        txBody.addChild("a:bodyPr");
        txBody.addChild("a:lstStyle");
    }

    @Override
    public void visitCellEnd(ElementCellEnd end) throws IOException, TinyException {
        if (tableDepth() > 1)
            return;
        TableState ts = (TableState) currentUserObject();
        // A cell with no text still gets its paragraph before its body is left.
        if (txBody != null && !txBodyHasPara)
            txBody.addChild("a:p");
        txBody = null;
        para = null;

        ElementCell cell = currentCell();
        // a:tcPr follows a:txBody, which was written when the cell opened.
        XmlElementWriter tcPr = ts.tc.addChild("a:tcPr");
        // a slide's cell keeps its template's margins (those it leaves out stay PowerPoint's default)
        XmlElement template = cell.getTcPr();
        // The padding order (left, right, top, bottom) matches the margin names, so index ii pairs
        // each value with its attribute.
        int[] padding = {cell.getProps().getPadding().getLeft(), cell.getProps().getPadding().getRight(),
                cell.getProps().getPadding().getTop(), cell.getProps().getPadding().getBottom()};
        String[] margins = {"marL", "marR", "marT", "marB"};
        for (int ii = 0; ii < margins.length; ii++)
            if (template == null)
                tcPr.setAttribute(margins[ii], Long.toString(padding[ii] * EMU));
            else if (template.getAttribute(margins[ii]) != null)
                tcPr.setAttribute(margins[ii], template.getAttribute(margins[ii]).getValue());
        // Other vertical alignment values leave the anchor unset.
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 'c': tcPr.setAttribute("anchor", "ctr"); break;
            case 'b': tcPr.setAttribute("anchor", "b"); break;
            case 't': tcPr.setAttribute("anchor", "t"); break;
        }
        // Each border is written through writeLine, so a nil side adds nothing.
        writeLine(tcPr, "a:lnL", cell.getProps().getBorder().getLeft());
        writeLine(tcPr, "a:lnR", cell.getProps().getBorder().getRight());
        writeLine(tcPr, "a:lnT", cell.getProps().getBorder().getTop());
        writeLine(tcPr, "a:lnB", cell.getProps().getBorder().getBottom());
        Background back = cell.getProps().getBackground();
        if (back != null && back.isSet())
            writeFill(tcPr, back.getColorBackground());

        // the cells a horizontal merge covers follow it
        int span = Math.max(cell.getNumHorzMerge(), 1);
        // For example, a cell spanning 3 columns adds 3 to the count and then 2 hMerge cells,
        // keeping every row at the grid width.
        ts.columnsInRow += span;
        for (int ii = 1; ii < span; ii++)
            emptyCell(ts, true);
    }

    // ---- output

    @Override
    public void endDocument() throws IOException, OutputLimitationException, TinyException {
        // A document that opened no slide still gets one empty slide, and an open slide is closed
        // before its bytes are read.
        if (slide == null && slides.isEmpty())
            openSlide();
        if (slide != null)
            closeSlide();

        // All content type overrides are added before writeContentTypesPart below.
        ZipWriter zip = packageWriter = new ZipWriter(output);
        prepareCharts();
        writeChartData();
        registerImageTypes();
        contentTypes.add(new OverrideContentType("/ppt/presentation.xml", CT + "presentationml.presentation.main+xml"));
        // the template's own masters, layouts and themes, else one plain master, layout and theme
        Presentation template = docHeader.getPresentation();
        // These are model entries {name, element, rels, type} followed by picture entries {name,
        // bytes}, or none for a plain package.
        List parts = templateParts(template);
        List masters = new ArrayList();
        // This stays the theme target unless a part matches the template's own theme filename.
        String theme = "theme/theme1.xml";
        for (int ii = 0; ii < parts.size(); ii++) {
            Object[] part = (Object[]) parts.get(ii);
            // Only the four-item model entries carry a content type; picture entries have two
            // items.
            if (part.length > 2)
                contentTypes.add(new OverrideContentType("/ppt/" + part[0], CT + part[3]));
            if (((String) part[0]).startsWith("slideMasters/"))
                masters.add(part[0]);
            else if (((String) part[0]).equals("theme/" + template.getTheme().getFilename()))
                theme = (String) part[0];
        }
        // Without template parts, the plain master, layout and theme written at the end get their
        // overrides here.
        if (parts.isEmpty()) {
            masters.add("slideMasters/slideMaster1.xml");
            contentTypes.add(new OverrideContentType("/ppt/slideMasters/slideMaster1.xml", CT + "presentationml.slideMaster+xml"));
            contentTypes.add(new OverrideContentType("/ppt/slideLayouts/slideLayout1.xml", CT + "presentationml.slideLayout+xml"));
            contentTypes.add(new OverrideContentType("/ppt/theme/theme1.xml", CT + "theme+xml"));
        }
        for (int ii = 1; ii <= slides.size(); ii++)
            contentTypes.add(new OverrideContentType("/ppt/slides/slide" + ii + ".xml", CT + "presentationml.slide+xml"));
        writeContentTypesPart();
        writePackageRels("ppt/presentation.xml");

        // presentation: master, theme, then the slides
        List presRels = new ArrayList();
        // Masters take rId1 to rIdN, the theme rIdN+1, and slides follow, so with one master the
        // theme is rId2 and the first slide rId3.
        for (int ii = 0; ii < masters.size(); ii++)
            presRels.add(new String[]{"rId" + (ii + 1), REL + "slideMaster", (String) masters.get(ii), null});
        presRels.add(new String[]{"rId" + (masters.size() + 1), REL + "theme", theme, null});
        ByteArrayOutputStream presBytes = new ByteArrayOutputStream();
        XmlDocumentWriter pw = XmlWriterFactory.createWriter(presBytes, false);
        XmlElementWriter pres = pw.addChild("p:presentation");
        declare(pres, XMLNS_A);
        declare(pres, XMLNS_R);
        declare(pres, XMLNS_P);
        // a master's id is above those of all the layouts
        long masterId = 2147483648L;
        // The master id starts above the highest layout id. For example, layouts up to 2147483659
        // put the first master at 2147483660. Further masters take the following numbers, and the
        // default 2147483648 is the lowest id the format allows.
        for (int ii = 0; !parts.isEmpty() && ii < template.getSlideMasters().size(); ii++)
            for (XmlElement2 layoutId : template.getSlideMasters().get(ii).getSldLayoutIdLst().getChildren())
                masterId = Math.max(masterId, Long.parseLong(layoutId.getAttribute("id").getValue()) + 1);
        XmlElementWriter masterIds = pres.addChild("p:sldMasterIdLst");
        for (int ii = 0; ii < masters.size(); ii++) {
            XmlElementWriter id = masterIds.addChild("p:sldMasterId");
            id.setAttribute("id", Long.toString(masterId + ii));
            id.setAttribute("r:id", "rId" + (ii + 1));
        }
        XmlElementWriter idList = pres.addChild("p:sldIdLst");
        for (int ii = 0; ii < slides.size(); ii++) {
            // The first slide follows the masters and the theme, so its id is masters.size() + 2.
            String relId = "rId" + (ii + masters.size() + 2);
            presRels.add(new String[]{relId, REL + "slide", "slides/slide" + (ii + 1) + ".xml", null});
            XmlElementWriter sldId = idList.addChild("p:sldId");
            // Slide ids start at 256, the lowest the format allows.
            sldId.setAttribute("id", Integer.toString(256 + ii));
            sldId.setAttribute("r:id", relId);
        }
        // the slide size must lie between 1 and 56 inches
        ElementSection size = firstSection != null ? firstSection : currentSection;
        // The paper size goes to EMU and is clamped between 914400 (1 inch) and 51206400 (56
        // inches). For example, an 8.5-inch paper width of 12240 twips gives 7772400.
        writePoint(pres.addChild("p:sldSz"), "cx", "cy",
                Math.max(914400, Math.min(51206400, size.getPaperWidth().getValue() * EMU)),
                Math.max(914400, Math.min(51206400, size.getPaperHeight().getValue() * EMU)));
        // The notes page is a fixed 7.5 by 10 inches.
        writePoint(pres.addChild("p:notesSz"), "cx", "cy", 6858000, 9144000);
        // the plainest default text style: a reader takes its first level's size and left margin
        pres.addChild("p:defaultTextStyle").addChild("a:lvl1pPr").setAttribute("marL", "0").addChild("a:defRPr").setAttribute("sz", "1800");
        // The writer is closed before its bytes are taken, so the buffer holds the whole part.
        pw.close();
        zip.writeEntry("ppt/presentation.xml", presBytes.toByteArray());
        zip.writeEntry("ppt/_rels/presentation.xml.rels", rels((String[][]) presRels.toArray(new String[0][])));

        for (int ii = 0; ii < slides.size(); ii++) {
            Slide s = (Slide) slides.get(ii);
            // Each slide's buffered XML and its rels are written under its number.
            zip.writeEntry("ppt/slides/slide" + s.num + ".xml", s.bytes.toByteArray());
            zip.writeEntry("ppt/slides/_rels/slide" + s.num + ".xml.rels", rels((String[][]) s.rels.toArray(new String[0][])));
        }
        writeChartParts();
        writeChartRelations();
        writeMedia();

        // Picture entries are copied as bytes. Model entries are serialized through writeElement,
        // and a non-empty rels part goes under _rels beside the model, so
        // slideMasters/slideMaster1.xml gets slideMasters/_rels/slideMaster1.xml.rels.
        for (int ii = 0; ii < parts.size(); ii++) {
            Object[] part = (Object[]) parts.get(ii);
            if (part.length == 2) {
                zip.writeEntry("ppt/" + part[0], (byte[]) part[1]);
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            XmlDocumentWriter writer = XmlWriterFactory.createWriter(bytes, false);
            XmlElement2 element = (XmlElement2) part[1];
            try {
                writeElement(writer.addChild(element.getTagName()), element);
                writer.close();
            } catch (TinyException e) {
                throw new IOException(e.getMessage(), e);
            }
            zip.writeEntry("ppt/" + part[0], bytes.toByteArray());
            List entries = new ArrayList();
            for (Relationship rel : (Relationships) part[2])
                entries.add(new String[]{rel.getId(), rel.getType(), rel.getTarget(), rel.getTargetMode() == Relationship.MODE_EXTERNAL ? "External" : null});
            // A model with no relationships gets no rels part.
            if (!entries.isEmpty())
                zip.writeEntry("ppt/" + ((String) part[0]).replaceFirst("/", "/_rels/") + ".rels", rels((String[][]) entries.toArray(new String[0][])));
        }
        // With template parts the package is complete here; the stream is flushed but left open.
        if (!parts.isEmpty()) {
            zip.finish();
            output.flush();
            return;
        }
        // Namespace declarations shared by the plain master and layout, built from the same
        // constants the slides use.
        String ns = " " + XMLNS_A.getName() + "=\"" + XMLNS_A.getValue() + "\" " + XMLNS_R.getName() + "=\"" + XMLNS_R.getValue()
                + "\" " + XMLNS_P.getName() + "=\"" + XMLNS_P.getValue() + "\"";
        // The same empty group as writeGroupProps writes.
        String spTree = "<p:spTree><p:nvGrpSpPr><p:cNvPr id=\"1\" name=\"\"/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr>"
                + "<p:grpSpPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/><a:chOff x=\"0\" y=\"0\"/><a:chExt cx=\"0\" cy=\"0\"/></a:xfrm></p:grpSpPr></p:spTree>";
        // The plain master points at its layout through rId1 and maps every scheme color to
        // itself, with bg1 and tx1 on lt1 and dk1.
        writeEntry(zip, "ppt/slideMasters/slideMaster1.xml", XML_DECL + "<p:sldMaster" + ns + "><p:cSld>"
                + "<p:bg><p:bgRef idx=\"1001\"><a:schemeClr val=\"bg1\"/></p:bgRef></p:bg>" + spTree + "</p:cSld>"
                + "<p:clrMap bg1=\"lt1\" tx1=\"dk1\" bg2=\"lt2\" tx2=\"dk2\" accent1=\"accent1\" accent2=\"accent2\" accent3=\"accent3\""
                + " accent4=\"accent4\" accent5=\"accent5\" accent6=\"accent6\" hlink=\"hlink\" folHlink=\"folHlink\"/>"
                + "<p:sldLayoutIdLst><p:sldLayoutId id=\"2147483649\" r:id=\"rId1\"/></p:sldLayoutIdLst></p:sldMaster>");
        // These ids must match the master's r:id for its layout; rId2 links the theme.
        zip.writeEntry("ppt/slideMasters/_rels/slideMaster1.xml.rels", rels(new String[][]{
                {"rId1", REL + "slideLayout", "../slideLayouts/slideLayout1.xml", null},
                {"rId2", REL + "theme", "../theme/theme1.xml", null}}));
        // A single blank layout is the target every slide falls back to in templateLayout.
        writeEntry(zip, "ppt/slideLayouts/slideLayout1.xml", XML_DECL + "<p:sldLayout" + ns + " type=\"blank\" preserve=\"1\">"
                + "<p:cSld name=\"Blank\">" + spTree + "</p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sldLayout>");
        zip.writeEntry("ppt/slideLayouts/_rels/slideLayout1.xml.rels", rels(new String[][]{
                {"rId1", REL + "slideMaster", "../slideMasters/slideMaster1.xml", null}}));
        writeEntry(zip, "ppt/theme/theme1.xml", theme());
        zip.finish();
        output.flush();
    }

    /**
     * The template's slide masters, layouts and themes as their models write them, each as
     * {part name, element, relationships, content type}, and the pictures they name (such as a
     * master's logo) as {part name, bytes}; none when the template has no theme (it is no
     * PowerPoint template).
     */
    private List templateParts(Presentation template) {
        List parts = new ArrayList();
        // A missing template, or one with no themes or no masters, gives no parts, so endDocument
        // writes the plain set.
        if (template == null || template.getThemes().isEmpty() || template.getSlideMasters().isEmpty())
            return parts;
        // Masters come first, then layouts, then themes; endDocument relies only on the name
        // prefixes.
        for (SlideMaster master : template.getSlideMasters())
            parts.add(new Object[]{"slideMasters/" + master.getName(), master.buildMaster(), master.getRelationships(), "presentationml.slideMaster+xml"});
        for (SlideLayout layout : template.getSlideLayouts())
            parts.add(new Object[]{"slideLayouts/" + layout.getName(), layout.buildNode(), layout.getRelationships(), "presentationml.slideLayout+xml"});
        for (PptxTheme theme : template.getThemes())
            parts.add(new Object[]{"theme/" + theme.getFilename(), theme.toElement(),
                    theme.getRels() != null ? theme.getRels() : new Relationships(), "theme+xml"});
        List media = new ArrayList();
        // The bound is fixed before the loop, so picture entries appended during it are not
        // scanned.
        for (int ii = 0, models = parts.size(); ii < models; ii++)
            for (Relationship rel : (Relationships) ((Object[]) parts.get(ii))[2]) {
                // the parser keeps a picture under its file name without the extension
                String name = rel.getTarget().substring(rel.getTarget().lastIndexOf("../") + 3);
                String file = name.substring(name.lastIndexOf('/') + 1);
                // The lookup uses the file name without its extension, so image3.png is looked up
                // as image3.
                int picture = docHeader.indexOfPicture(file.substring(0, Math.max(file.lastIndexOf('.'), 0)));
                // Only image relationships whose picture the header holds are added, and each only
                // once, even when several parts name it.
                if (rel.getType().equals(Relationship.TYPE_IMAGE) && picture != -1 && !media.contains(name)) {
                    media.add(name);
                    // The extension is lowercased, so PNG and png register once.
                    imageExtensions.putIfAbsent(file.substring(file.lastIndexOf('.') + 1).toLowerCase(), null);
                    parts.add(new Object[]{name, docHeader.getPicture(picture).getData()});
                }
            }
        return parts;
    }

    /** Writes a model's element: its attributes (namespaces declared), then its text or its children. */
    private static void writeElement(XmlElementWriter out, XmlElement2 element) throws TinyException {
        // A model's "xmlns:" attributes become namespace bindings, and all other attributes are
        // copied as they are.
        for (XmlAttribute2 attr : element.getAttributes())
            if (attr.getName().startsWith("xmlns:"))
                declare(out, attr);
            else
                out.setAttribute(attr.getName(), attr.getValue());
        // Text and children exclude each other here: an element with text writes no children.
        if (element.getText() != null)
            out.setText2(element.getText());
        else
            for (XmlElement2 child : element.getChildren())
                writeElement(out.addChild(child.getTagName()), child);
    }

    /** The slide layout of the template's slide that the open slide comes from, else the plain one. */
    private String templateLayout() {
        Presentation template = docHeader.getPresentation();
        // Only a template with themes is searched, for the slide whose filename matches the open
        // section's.
        SlideNode from = template == null || template.getThemes().isEmpty() ? null : template.findSlideByFilename(currentSection.getFilename().getValue());
        // Returns the target of the first slideLayout relationship, for example
        // ../slideLayouts/slideLayout2.xml; without one the plain layout is used.
        for (Iterator it = from == null || from.getRelationships() == null ? null : from.getRelationships().iterator(); it != null && it.hasNext(); ) {
            Relationship rel = (Relationship) it.next();
            if (rel.getType().equals(REL + "slideLayout"))
                return rel.getTarget();
        }
        return "../slideLayouts/slideLayout1.xml";
    }

    /** A plain theme: the Office colors, Calibri, and solid fills and lines. */
    private static String theme() {
        StringBuffer buf = new StringBuffer(XML_DECL);
        buf.append("<a:theme ").append(XMLNS_A.getName()).append("=\"").append(XMLNS_A.getValue()).append("\" name=\"Office Theme\">");
        buf.append("<a:themeElements><a:clrScheme name=\"Office\">");
        buf.append("<a:dk1><a:sysClr val=\"windowText\" lastClr=\"000000\"/></a:dk1>");
        buf.append("<a:lt1><a:sysClr val=\"window\" lastClr=\"FFFFFF\"/></a:lt1>");
        // Each pair is a scheme slot and its RGB value, written as an srgbClr child of that slot.
        String[][] colors = {{"dk2", "1F497D"}, {"lt2", "EEECE1"}, {"accent1", "4F81BD"}, {"accent2", "C0504D"},
                {"accent3", "9BBB59"}, {"accent4", "8064A2"}, {"accent5", "4BACC6"}, {"accent6", "F79646"},
                {"hlink", "0000FF"}, {"folHlink", "800080"}};
        for (int ii = 0; ii < colors.length; ii++)
            buf.append("<a:").append(colors[ii][0]).append("><a:srgbClr val=\"").append(colors[ii][1]).append("\"/></a:")
                    .append(colors[ii][0]).append('>');
        buf.append("</a:clrScheme><a:fontScheme name=\"Office\">");
        buf.append("<a:majorFont><a:latin typeface=\"Calibri\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:majorFont>");
        buf.append("<a:minorFont><a:latin typeface=\"Calibri\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:minorFont>");
        buf.append("</a:fontScheme><a:fmtScheme name=\"Office\">");
        String fill = "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>";
        buf.append("<a:fillStyleLst>").append(fill).append(fill).append(fill).append("</a:fillStyleLst><a:lnStyleLst>");
        // Line widths of 9525, 19050 and 28575 EMU, which are 0.75, 1.5 and 2.25 points.
        for (int ii = 1; ii <= 3; ii++)
            buf.append("<a:ln w=\"").append(9525 * ii).append("\">").append(fill).append("</a:ln>");
        buf.append("</a:lnStyleLst><a:effectStyleLst>");
        for (int ii = 0; ii < 3; ii++)
            buf.append("<a:effectStyle><a:effectLst/></a:effectStyle>");
        buf.append("</a:effectStyleLst><a:bgFillStyleLst>").append(fill).append(fill).append(fill).append("</a:bgFillStyleLst>");
        buf.append("</a:fmtScheme></a:themeElements><a:objectDefaults/><a:extraClrSchemeLst/></a:theme>");
        return buf.toString();
    }

    /** A relationships part: each entry {id, type, target, target mode or null}. */
    private static byte[] rels(String[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlDocumentWriter rw = XmlWriterFactory.createWriter(bytes, false);
        try {
            XmlElementWriter root = rw.addChild("Relationships");
            // The relationships namespace is bound as the default, without a prefix.
            root.addNamedChild("", "http://schemas.openxmlformats.org/package/2006/relationships");
            for (int ii = 0; ii < entries.length; ii++) {
                XmlElementWriter r = root.addChild("Relationship");
                r.setAttribute("Id", entries[ii][0]);
                r.setAttribute("Type", entries[ii][1]);
                r.setAttribute("Target", entries[ii][2]);
                if (entries[ii][3] != null)
                    r.setAttribute("TargetMode", entries[ii][3]);
            }
            rw.close();
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    private static void writeEntry(ZipWriter zip, String name, String text) throws IOException {
        // Parts built as strings are encoded as UTF-8, matching the declaration in XML_DECL.
        zip.writeEntry(name, text.getBytes("UTF-8"));
    }
}
