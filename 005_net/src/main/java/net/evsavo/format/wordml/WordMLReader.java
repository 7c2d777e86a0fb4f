package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Controller for the reading of the .xml file. Converts the .xml into a Document. The .xml can be
 * the normal OfficeMLMain .xml file or the newer .docx .xml file (with the parts appended).
 */
public class WordMLReader extends OfficeMLReader {
    // 24 when word.version is 2000, 2002 or 2003, else 20.
    private static int versionDefault;

    // tag to control maps, one per parse context.
    private static Map wordDocumentControls;
    private static Map documentControls;
    private static Map propertiesControls;
    private static Map coreControls;
    private static Map bodyControls;
    private static Map fontsControls;
    private static Map paragraphControls;
    private static Map numberingControls;
    private static Map paraPropsControls;
    private static Map runControls;
    private static Map runPropsControls;
    private static Map textControls;
    private static Map tableControls;
    private static Map tablePropsControls;
    private static Map tableGridControls;
    private static Map stylesControls;
    private static Map tableRowControls;
    private static Map rowPropsControls;
    private static Map tableCellControls;
    private static Map cellPropsControls;
    private static Map sectionPropsControls;
    private static Map fieldControls;
    private static Map sdtControls;
    private static Map sdtPropsControls;
    private static Map settingsControls;
    private static Map footnotesControls;
    private static Map sdtContentControls;
    private static Map hyperlinkControls;
    private static Map bookmarkControls;
    private static Map pictControls;
    private static Map shapeControls;
    private static Map textboxControls;
    private static Map drawingControls;
    private static Map inlineControls;
    private static Map anchorControls;
    private static Map graphicControls;
    private static Map pictureControls;
    private static Map pageHeaderControls;
    private static Map chartControls;
    private static Map objectControls;
    private static Map alternateContentControls;
    private static Map footnoteEntryControls;
    private static Map footnotePropsControls;
    private static Map endnotePropsControls;
    private static Map fontEntryControls;
    private static Map fontSigControls;
    private static Map styleEntryControls;
    private static Map docDefaultsControls;
    private static Map latentStylesControls;
    private static Map tableStyleControls;
    private static Map abstractNumControls;
    private static Map numControls;
    private static Map levelControls;
    private static Map levelOverrideControls;
    private static Map themeControls;
    private static Map colorSchemeControls;
    private static Map fontSchemeControls;
    private static Map majorFontControls;
    private static Map minorFontControls;
    private static Map compatControls;
    private static Map docVarsControls;
    private static Map bordersControls;
    private static Map shadingControls;
    private static Map framePropsControls;
    private static Map tabsControls;
    private static Map listPropsControls;
    private static Map backgroundControls;

    private boolean left;
    /**
     * qualified name of the element whose control receives the text.
     */
    private String currentStyle;
    /**
     * Reset to null at every start and end tag, so characters() delivers only text that directly
     * follows a start tag with a control. Text after a child element closes is dropped.
     */
    private WordMLControl currentControl;
    private Map imageIndex;
    /**
     * true once the root element of the current part has been read.
     */
    private boolean latin;

    /**
     * One building block.
     */
    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
    }

    /**
     * -1 when nothing is skipped. Otherwise it holds the varStack size at which an unknown element
     * was met.
     */
    private int pendingIndex;

    // the document we are generating
    protected Document document;
    private TableStyle tableStyle;
    private TableStyles tableStyles;
    private int templateFormat;

    private static String[] styleProperties;
    private static String[] flowProperties;
    // body section
    private ElementSection bodySection;

    private boolean first;

    public ArrayList elements;
    private ParaStyle paraStyle;
    private FontAttributes fontMajor;

    private ParaListIndex fontMinor;
    private ParaList fontSizes;
    private int fontSizeCs = -1;
    private ParaSubList fontSizeByRegion;


    private boolean footnotes;
    private FootnoteProperty footnoteProperty;
    private int height = 0;
    // stack of block items we are working on.
    private List blockItems;
    private Map heightRelative;

    private static Logger logger = Logger.getLogger(WordMLReader.class);

    private List langs = new ArrayList();
    private List lastItems = new ArrayList();
    private String hint;

    private ByteArrayOutputStream buffer;

    private BaseTag indentTag;


    static {
        String version = EvsavoReports.getProperty("word.version");
        if (version != null && (version.equals("2000") || version.equals("2002") || version.equals("2003")))
            versionDefault = 24;
        else
            versionDefault = 20;

        styleProperties = new String[]{
                "text-align",
                "mso-fit-shape-to-text",
                "mso-next-textbox",
                "v-text-anchor",
        };

        flowProperties = new String[]{
                "mso-layout-flow-alt",
        };

    }

    /**
     * Add a new BlockItem to blockItems.
     */
    private BlockItem newBlockItem() {
        BlockItem blk = new BlockItem();

        blockItems.add(blk);
        return blk;
    }

    // get current item.
    private BlockItem currentBlockItem() {
        if (blockItems.size() == 0)
            return null;
        return (BlockItem) blockItems.get(blockItems.size() - 1);
    }

    // drop current item.
    private void popBlockItem() {
        // Throws IndexOutOfBoundsException on an empty stack, so every pop must pair with an
        // earlier newBlockItem.
        blockItems.remove(blockItems.size() - 1);
    }

    // one field as we parse it out.
    private static class FieldStatus {
        private int depth;
        private StringBuffer text;
        private ElementChar element;
        private String name;

        private FieldStatus() {
            depth = 0;
        }

        /**
         * The StringBuffer is shared rather than copied, so text appended through either status
         * shows in both.
         */
        private FieldStatus(FieldStatus clone) {
            depth = clone.depth;
            text = clone.text;
            element = clone.element;
            name = clone.name;
        }
    }

    /**
     * all fields we are currently working on.
     */
    private LinkedList fieldStack;

    private void pushField() {
        fieldStack.add(new FieldStatus());
    }

    private void pushField(FieldStatus clone) {
        fieldStack.add(new FieldStatus(clone));
    }

    private void popField() {
        fieldStack.removeLast();
    }

    private FieldStatus peekField() {
        return (FieldStatus) fieldStack.getLast();
    }

    // one sdt as we parse it out.
    private static class SdtStatus {
        private int depth;

        private SdtStatus() {
            depth = 0;
        }

        private SdtStatus(SdtStatus clone) {
            depth = clone.depth;
        }
    }

    /**
     * all sdt we are currently working on.
     */
    private LinkedList sdtStack;

    private void pushSdt() {
        sdtStack.add(new SdtStatus());
    }

    private void pushSdt(SdtStatus clone) {
        sdtStack.add(new SdtStatus(clone));
    }

    private void popSdt() {
        sdtStack.removeLast();
    }

    private SdtStatus peekSdt() {
        return (SdtStatus) sdtStack.getLast();
    }

    private SdtStatus sdtAt(int i) {
        // Counts from the bottom, where 0 is the frame pushed by the constructor.
        return (SdtStatus) sdtStack.get(i);
    }

    /**
     * all para states we are currently working on.
     */
    private LinkedList paraStack;

    private void pushPara() {
        paraStack.add(new ParaStatus());
    }

    private void pushPara(ParaStatus clone) {
        paraStack.add(new ParaStatus(clone));
    }

    private void popPara() {
        paraStack.removeLast();
    }

    private ParaStatus peekPara() {
        return (ParaStatus) paraStack.getLast();
    }

    private ParaStatus paraAt(int i) {
        // Counts from the top, where 0 is the current frame and 1 the one below it.
        return (ParaStatus) paraStack.get(paraStack.size() - 1 - i);
    }

    private List varStack;

    /**
     * Entry for the var stack frame.
     */
    private static class StackVars {
        public String name;
        public Map handlers;

        public StackVars(String text) {
            name = text;
            handlers = null;
        }
    }

    // sets the handlers map for the current activation frame.
    private void setStackVarsMap(Map map) {
        // The last frame belongs to the element just started. A control calling this from
        // applyAttributes therefore sets the map its child elements are looked up in.
        StackVars sv = (StackVars) varStack.get(varStack.size() - 1);
        sv.handlers = map;
    }

    // current parse depth.
    private int depth;

    private String defaultStyleId;

    protected int flags;
    /**
     * created only when bit 1 of flags is set.
     */
    protected ArrayList items;
    protected ArrayList contentStack;
    private Map ltrMap;

    private ArrayList tagNames = new ArrayList();
    // true while reading a header or footer part.
    private boolean padding;
    private OpcPackageReader opcReader;
    private WordMLControl paraPropsControl;
    private XmlSaxHandler position;
    private int positionHorizontal = 96;
    private Map positionHorizontalRelative = new HashMap();
    private Map positionVertical = new HashMap();
    private Map positionVerticalRelative = new HashMap();
    private ElementAlternateContent alternateContent;

    private abstract static class WordMLControl {
        /**
         * All three hooks default to doing nothing, so a control overrides only the ones it needs.
         */
        void handleEnd(WordMLReader reader, String s) throws TinyException, WordMLException {
        }

        void applyAttributes(WordMLReader reader, String s, OfficeMLAttributes attributes) throws TinyException, WordMLException {
        }

        void applyText(WordMLReader reader, String s, String s1) throws WordMLException {
        }
    }

    @Override
    public void setPosition(XmlSaxHandler saxElem) {
        this.position = saxElem;
        // Clearing latin makes the next start tag be handled as the root of a new part.
        latin = false;
    }

    //////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////

    /**
     * @param flags flags for the types of items created (or 0 if not creating any).
     */
    public WordMLReader(int flags) throws WordMLException {
        // With no package reader and format 7, only one w:wordDocument file can be read, and
        // relationship loading is skipped.
        this(null, 7, flags);
    }

    /**
     * @param flags flags for the types of items created (or 0 if not creating any).
     */
    protected WordMLReader(OpcPackageReader opc, int embedType, int flags) throws WordMLException {
        // initialize values
        opcReader = opc;
        templateFormat = embedType;
        // the document we are generating
        this.document = new Document();
        document.getHeader().setTemplateFormat(templateFormat);
        document.getHeader().setWidows(true);
        // body section
        this.bodySection = document.getHeader().getSection();
        this.elements = new ArrayList();

        latin = false;
        left = false;
        varStack = new ArrayList();
        depth = 0;
        pendingIndex = -1;
        currentControl = null;
        // all fields we are currently working on.
        fieldStack = new LinkedList();
        sdtStack = new LinkedList();
        paraStack = new LinkedList();
        // These bottom frames keep peekField, peekSdt and peekPara valid before any tag is read.
        // Header parts push their own frames above them and pop back to them.
        pushField();
        pushSdt();
        pushPara();
        peekPara().body = document.getBody();
        heightRelative = new HashMap();
        imageIndex = new HashMap();

        blockItems = new ArrayList();

        // items list, null unless bit 1 of flags is set.
        this.flags = flags;
        if ((flags & 1) != 0)
            items = new ArrayList();
        contentStack = new ArrayList();

        ltrMap = new HashMap();
        initDefaults();

        // unless they tell us otherwise, we start at 96 dpi
        String dis = EvsavoReports.getProperty("default.image.dpi");
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        if ((dis != null) && (dis.length() > 0))
            this.positionHorizontal = Integer.parseInt(dis);

        if (opcReader != null) {
            Map rels = opcReader.loadRelationships(partPath("word\\document.xml"));
            for (Iterator i = rels.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Relationship rel = (Relationship) entry.getValue(); //note: use entry.getKey() if you want to see the key as well
                if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                    continue;
                // Targets are relative to the word folder. For example, media/image1.png becomes
                // word/media/image1.png.
                String fn = "word/" + rel.getTarget();
                byte[] buf = opcReader.getPartContents(fn);
                // A relationship whose part is absent is skipped without error.
                if (buf == null)
                    continue;

                try {
                    // The extension is corrected from the content first, so the name stored below
                    // is the corrected one.
                    fn = ImageHandler.ensureCorrectExtension(fn, buf);
                } catch (Exception e) {
                    throw new WordMLException(e, 2, "Image: " + fn, depth);
                }

                int index = document.getHeader().addPicture(fn, HtmlImage.stringToTypeNoError(fn), buf);
                // Maps the corrected part name to its picture index in the header.
                heightRelative.put(fn, index);
            }

            // load embedded objects
            for (Iterator i = rels.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Relationship rel = (Relationship) entry.getValue(); //note: use entry.getKey() if you want to see the key as well
                if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/package"))
                    continue;
                String fn = "word/" + rel.getTarget();
                byte[] buf = opcReader.getPartContents(fn);
                if (buf == null)
                    continue;

                Checks.trap();
                int index = document.getHeader().addEmbed(fn, buf, rel);
                // Maps the embedded part name to its embed index in the header.
                imageIndex.put(fn, index);
            }
        }
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void read(InputStream stream) throws WordMLException, IOException {
        try {
            XmlSaxHandler.parse2(stream, this);

            // normalize runs only after the whole stream has parsed.
            document.normalize();
        } catch (TinyException e) {
            // A WordMLException raised inside a control comes back wrapped in a TinyException.
            // Unwrap it so callers see the original.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            throw new WordMLException(e, 2, getCurrentPath(), depth);
        }
    }

    @Override
    public String getCurrentPath() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = varStack.iterator(); it.hasNext(); ) {
            StackVars sv = (StackVars) it.next();
            sb.append(sv.name).append('/');
        }
        // The trailing slash is kept, for example "w:document/w:body/w:p/". The result is empty
        // when no element is open.
        return sb.substring(0, sb.length());
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public Theme getTheme3() {
        return document.getHeader().getTheme();
    }

    @Override
    public void endDocument() throws TinyException {
        // Parsing is finished before the buffer is flushed.
        finishParse();
        try {
            flushBuffer();
        } catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void startElement(String namespace, String localName, String qname, XmlAttributes attr) throws TinyException {
        try {
            // The qname argument is replaced by one built from the namespace and local name, so
            // prefixes are consistent.
            qname = qualifiedName(namespace, localName);

            tagNames.add(qname);
            depth++;
            varStack.add(new StackVars(qname));
            currentControl = null;

            // The first start tag of each part is its root, and it selects the handler map for
            // everything under it.
            if (!latin) {
                handleRootElement(qname);
                return;
            }

            // process it at the proper level (skip over undefined tags)
            if ((pendingIndex != -1) && (varStack.size() >= pendingIndex)) {
                return;
            }

            // Start at the frame below the one just pushed and walk outward to the nearest frame
            // that has a handler map. Only that one map is consulted, and the loop returns either
            // way.
            ListIterator iter = varStack.listIterator(varStack.size() - 1);
            for (; iter.hasPrevious(); ) {
                StackVars sv = (StackVars) iter.previous();
                if (sv.handlers == null)
                    continue;

                currentControl = (WordMLControl) sv.handlers.get(qname);
                if (currentControl == null) {
                    // ignore smart tags and custom XML tags
                    if (qname.equals("w:smartTag") || qname.equals("w:customXml"))
                        return;
                    int index = qname.indexOf(':');
                    if (index <= 0)
                        return;
                    String prefix = qname.substring(0, index);
                    // An unknown w:, o: or v: element has its whole subtree skipped. An unknown
                    // tag with any other prefix is ignored alone, and its children are still
                    // processed.
                    if (prefix.equals("w") || prefix.equals("o") || prefix.equals("v"))
                        pendingIndex = varStack.size();
                    return;
                }

                currentStyle = qname;

                // currentStyle is set before applyAttributes, so a text callback from this element
                // gets its name.
                currentControl.applyAttributes(this, qname, new OfficeMLAttributes(attr));
                return;
            }
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(java.lang.String namespace, java.lang.String localName, java.lang.String qname) throws TinyException {
        try {
            qname = qualifiedName(namespace, localName);

            // No handleEnd runs while skipping. This includes the end tag of the element that
            // started the skip.
            if ((pendingIndex == -1)) {
                ListIterator iter = varStack.listIterator(varStack.size() - 1);
                for (; iter.hasPrevious(); ) {
                    StackVars sv = (StackVars) iter.previous();
                    if (sv.handlers == null)
                        continue;
                    WordMLControl tag = (WordMLControl) sv.handlers.get(qname);
                    if (tag != null)
                        tag.handleEnd(this, qname);
                    // Stop at the nearest frame with handlers even when it has no control for this
                    // tag, mirroring the lookup in startElement.
                    break;
                }
            }
            // The frame is removed only after handleEnd, so a control still sees its own frame as
            // the last one.
            varStack.remove(varStack.size() - 1);
            currentControl = null;

            // In format 12, closing a header or footer root drops the frames pushed for it in
            // handleRootElement.
            if ((templateFormat == 12) && (varStack.size() <= 1) && (qname.equals("w:hdr") || qname.equals("w:ftr"))) {
                popField();
                popSdt();
                popPara();
            }

            // Example: an unknown element met at stack size 4 sets pendingIndex to 4. Its end tag
            // leaves size 3, which is below 4, so skipping ends.
            if (varStack.size() < pendingIndex)
                pendingIndex = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }

        tagNames.remove(tagNames.size() - 1);
    }


    @Override
    public void characters(char[] ch, int offset, int length) throws TinyException {
        try {
            if (currentControl != null)
                currentControl.applyText(this, currentStyle, new String(ch, offset, length));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void ignoreNamespace(String namespace, String qname) throws TinyException {
    }

    @Override
    public void ignoreText(String text) throws TinyException {
    }


    private void handleRootElement(String qname) throws WordMLException, TinyException {
        // Format 7 is a single-file document, and its only accepted root is w:wordDocument.
        if (templateFormat == 7) {
            // file has to start with "<w:wordDocument>"
            if (!qname.equals("w:wordDocument")) {
                throw new WordMLException(1, qname, 1);
            }
            latin = true;
            setStackVarsMap(wordDocumentControls);
            return;
        }

        // The styles part's end work is deferred until the next part's root element starts, rather
        // than running at its closing tag.
        if (paraPropsControl != null) {
            paraPropsControl.handleEnd(this, "w:styles");
            paraPropsControl = null;
        }
        // A header or footer part was read last, so drop the frames it pushed and return to the
        // document's frames.
        if (padding) {
            padding = false;
            popField();
            popSdt();
            popPara();
        }
        if (qname.equals("prop:Properties")) {
            latin = true;
            setStackVarsMap(propertiesControls);
            return;
        }
        if (qname.equals("cp:coreProperties")) {
            latin = true;
            setStackVarsMap(coreControls);
            return;
        }
        if (qname.equals("w:settings")) {
            latin = true;
            // Footnote settings read from this part go into the body section's footnote
            // properties.
            footnoteProperty = document.getHeader().getSection().getFootnotes();
            setStackVarsMap(settingsControls);
            return;
        }
        if (qname.equals("w:fonts")) {
            latin = true;
            setStackVarsMap(fontsControls);
            return;
        }
        if (qname.equals("w:styles")) {
            latin = true;
            setStackVarsMap(stylesControls);
            paraPropsControl = new stylesControl();
            return;
        }
        if (qname.equals("w:numbering")) {
            latin = true;
            setStackVarsMap(numberingControls);
            return;
        }
        if (qname.equals("w:footnotes")) {
            latin = true;
            if (templateFormat != 7)
                setStackVarsMap(footnotesControls);
            return;
        }
        if (qname.equals("w:hdr") || qname.equals("w:ftr")) {
            latin = true;
            pushField();
            pushSdt();
            pushPara();
            // Header content gets its own field, sdt and para frames and its own body, so it never
            // mixes with the main body.
            elements.clear();
            padding = true;
            peekPara().pageHeader = new PageHeader();
            peekPara().body = peekPara().pageHeader.getBody();
            peekPara().kind = 1;

            // opcReader is not null here, because the reader built without a package uses format
            // 7, which returns earlier.
            opcReader.storeHeader(peekPara().pageHeader);
            setStackVarsMap(pageHeaderControls);
            return;
        }
        if (qname.equals("w:document")) {
            // Must run before the body is read, so styles and lists from the parts already read
            // are resolved first.
            completeHeader();
            latin = true;
            setStackVarsMap(documentControls);
            peekPara().body = document.getBody();
            return;
        }

        Checks.trap();

        // Any other part root is rejected with code 2.
        throw new WordMLException(2, qname, 1);
    }

    private void completeHeader() {
        // The header is marked complete before styles are resolved against it.
        document.getHeader().headerComplete(true);
        resolveStyles();

        ParaStyle ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            defaultStyleId = ps.getId();

        for (Iterator it = document.getHeader().listValues().iterator(); it.hasNext(); ) {
            ParaList style = (ParaList) it.next();
            // Only lists that name a list style and have no sublists of their own are filled in.
            if (!style.getListStyle().isSet() || (style.getNumSublist() > 0))
                continue;
            ParaStyle listStyle = document.getHeader().getStyle(style.getListStyle().getValue());
            // The list is taken from the list index in the linked style's paragraph properties,
            // and its settings are copied across.
            ParaList linked = document.getHeader().getListByIndex(listStyle.getPara().getListIndex().getValue());
            style.assignFromStyle(linked);
        }
    }
}
