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
import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.format.ArchiveReader;
import net.evsavo.util.AssertException;
import java.util.Arrays;
import java.util.StringTokenizer;
import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.DocHeader;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImageInfo;
import xmlloader.RelIdsResolver;
import java.io.File;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.xlsx.WorksheetReader;
import net.evsavo.util.FileUtils;
import net.evsavo.util.StringUtil;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.util.LocaleUtil;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementFallback;
import java.util.HashSet;
import java.util.Set;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;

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
        packageReader = opc;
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
                padding = false;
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

    private static int defaultFontSize;
    private static Map elementMap;
    private static Map attributeMap;
    private Map valueMap = new HashMap<>();
    private Map nameMap = new HashMap<>();
    private static Map typeMap;
    private static Map codeMap;
    private static Map keyMap;
    private static Map kindMap;
    private static Map modeMap;
    private static Map tagMap;
    private static Map formatMap;
    private static Map optionMap;
    private static Map flagMap;
    private static Map tokenMap;
    private static Map labelMap;
    private static Map entryMap;
    private static Map symbolMap;
    private static Map aliasMap;
    private static Map settingMap;
    private static Map propertyMap;
    private static Map indexMap;
    private static Map lookupMap;
    private static Map translationMap;
    private ElementSection currentSection;
    private boolean needSection;
    private ParaListIndex currentListIndex;
    private ParaList currentList;
    private ParaSubList currentSubList;
    private int listIndexNumber=-1;
    private FootnoteProperty footnoteProps;
    private int tableDepth=0;
    private Map pictureIndexes;
    private BaseTag currentTag;
    private boolean stateFlag;
    private int counter;
    private String inheritedStyle;
    private Map tagsByGuid;
    private ArchiveReader archive;
    private static Logger log = Logger.getLogger(WordMLReader.class);
    public void loadThemePictures(Theme theme) {
        if (theme == null)
            return;

        if (theme.getRelsFile() == null)
            return;

        for (Relationship relationship : (Collection<Relationship>) theme.getRelsFile().values()) {
            if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                importPicture(relationship.getTarget());
            else
                Trap.trap();
        }
    }
    private void importPicture(String href) {
        // Parse the file path.
        int index = href.lastIndexOf("../");
        if (index != -1)
            href = href.substring(index + 3);
        href = "word/" + href;

        // Pictures are keyed by the resolved archive path, so each entry is read and added to the
        // header only once.
        if (pictureIndexes.containsKey(href))
            return;

        byte[] data = archive.readEntry(href);
        int nIndex = document.getHeader().addPicture(href, getPictureType(href), data);
        pictureIndexes.put(href, nIndex);
    }
    /**
     * picture type code for the file extension of the path.
     */
    private int getPictureType(String href) {
        // With no '.' in the path, lastIndexOf gives -1 and the whole path is taken as the
        // extension. Matching is case-sensitive, so "PNG" falls through to 0.
        String ext = href.substring(href.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return 2;
        if (ext.equals("png"))
            return 1;
        if (ext.equals("tiff") || ext.equals("tif"))
            return 3;
        if (ext.equals("gif"))
            return 5;
        if (ext.equals("bmp"))
            return 4;
        return 0;
    }
    private void selectSubList(int index) {
        ParaSubCollection collection = listIndexNumber == -1 ? currentList : currentListIndex;
        // Sublists must be created in order. An index equal to the current count appends a new
        // one, and a larger index fails the assertion. When listIndexNumber is -1 the collection
        // is currentList, otherwise currentListIndex.
        if (collection.getNumSublist() <= index) {
            AssertException._assert(collection.getNumSublist() == index);
            currentSubList = new ParaSubList(document.getHeader(), index);
            collection.addSublist(currentSubList);
        } else {
            Trap.trap();
            currentSubList = collection.getSublist(index);
        }
    }
    /**
     * merges the properties of the named style and its base styles into the given style.
     */
    private void mergeBaseStyles(ParaStyle ps, String styleName) {
        if (styleName == null)
            return;
        ParaStyle stBase = document.getHeader().getStyle(styleName);
        if (stBase == null)
            return;
        // The base chain is merged first, so the deepest base is assigned before each style
        // derived from it. A missing style name or an unknown style ends the chain.
        mergeBaseStyles(ps, stBase.getBasedOn().getValue());
        ps.getPara().assign(stBase.getPara(), 22);
        ps.getChar().assign(stBase.getChar(), 22);
        if ((ps.getTableProps() != null) && (stBase.getTableProps() != null))
            ps.getTableProps().assign(stBase.getTableProps(), 22);
        if ((ps.getRowProps() != null) && (stBase.getRowProps() != null))
            ps.getRowProps().assign(stBase.getRowProps(), 22);
        if ((ps.getCellProps() != null) && (stBase.getCellProps() != null))
            ps.getCellProps().assign(stBase.getCellProps(), 22);
        return;
    }
    /**
     * fills in an unset font size of the current style from the document defaults.
     *
     * @param nRegion the font region.
     */
    private void fixFontSize(int nRegion) {
        if (!currentStyle.getChar().getFontSizeByRegion(nRegion).isSet()) {
            if (document.getHeader().getCharProps().getFontSizeByRegion(nRegion).isSet())
                currentStyle.getChar().getFontSizeByRegion(nRegion).setValue(
                        document.getHeader().getCharProps().getFontSizeByRegion(nRegion).getValue());
            else
                currentStyle.getChar().getFontSizeByRegion(nRegion).setValue(20);
        }
    }
    /**
     * resolves the list level and indents of the current paragraph from its list.
     */
    private static void resolveListIndent(WordMLReader reader) {
        // While styles are being read, the only fix is to default the list level to 0 when a list
        // index is set.
        if (reader.currentStyle != null) {
            if (reader.currentStyle.getPara().getListIndex().isSet() && !reader.currentStyle.getPara().getListLevel().isSet())
                reader.currentStyle.getPara().getListLevel().setValue(0);
            return;
        }

        int listIndex = reader.currentStatus().para.getListIndex().getValue();
        int listLevel = reader.currentStatus().para.getListLevel().getValue();
        // A paragraph missing the list index is taken out of list handling; a missing level comes
        // from the style chain, else 0.
        if (listIndex == -1) {
            reader.currentStatus().para.getListIndex().setOff(true);
            reader.currentStatus().para.getListLevel().setValueNoDirty(-1);
            return; // no list val anywhere - ignore.
        }

        ParaStyle psBase = reader.document.getHeader().getStyle(reader.currentStatus().para.getProps().getStyle().getValue());
        while ((psBase != null) && ((listIndex == -1) || (listLevel == -1))) {
            if (listIndex == -1)
                listIndex = psBase.getPara().getListIndex().getValue();
            if (listLevel == -1)
                listLevel = psBase.getPara().getListLevel().getValue();
            psBase = reader.document.getHeader().getStyle(psBase.getBasedOn().getValue());
        }

        if (listLevel == -1) {
            listLevel = 0;
            reader.currentStatus().para.getListLevel().setValue(0);
        }

        ParaSubList sub2 = reader.document.getHeader().getSubListByIndex(listIndex, listLevel);
        // The paragraph takes its left and first-line indents from the sublist at this index and
        // level.
        reader.currentStatus().para.getProps().getIndent().getLeft().setValueNoDirty(sub2.getIndent().getLeft().getValue());
        reader.currentStatus().para.getProps().getIndent().getFirst().setValueNoDirty(sub2.getIndent().getFirst().getValue());
        if (sub2.getStyle() != null)
            reader.buildParaProps(sub2.getStyle(), reader.currentStatus().para.getProps().getStyle().getValue(), reader.currentStatus().para);
    }
    private void endCharProps(boolean fromPPR) {
        if (!fromPPR) {
            // Outside paragraph properties, unchanged character properties reuse the last run's
            // object instead of adding a duplicate run to the body.
            if (currentStatus().currentChar.equals(currentStatus().lastChar)) {
                currentStatus().currentChar = currentStatus().lastChar;
                return;
            }
        }

        Element xar = topElement();
        // Under an element of type 3 the properties are merged into the last run rather than
        // appended as a new element.
        if ((xar != null) && (xar.getType() == 3)) {
            currentStatus().lastChar.assign(currentStatus().currentChar, 47);
            currentStatus().currentChar = currentStatus().lastChar;
            return;
        }

        currentStatus().body.add(currentStatus().currentChar);

        currentStatus().lastChar = currentStatus().currentChar;
    }
    private void readFonts(OfficeMLReader.OfficeMLAttributes atts) {
        // get fonts from theme
        readThemeFont(atts, "w:asciiTheme", 0, currentStatus().currentChar);
        readThemeFont(atts, "w:hAnsiTheme", 1, currentStatus().currentChar);
        readThemeFont(atts, "w:eastAsiaTheme", 3, currentStatus().currentChar);
        readThemeFont(atts, "w:cstheme", 2, currentStatus().currentChar);

        // get fonts named directly
        readFont(atts, "w:ascii", 0);
        // "w:latin", "w:h-ansi" and "w:fareast" are alternate names for the preceding slot. When
        // both names are present, the later one in this list wins.
        readFont(atts, "w:latin", 0);
        readFont(atts, "w:hAnsi", 1);
        readFont(atts, "w:h-ansi", 1);
        readFont(atts, "w:eastAsia", 3);
        readFont(atts, "w:fareast", 3);
        readFont(atts, "w:cs", 2);

        String strProp = atts.getValue("w:hint");
        // Only "default", "eastAsia" and "cs" change the hint. Any other value leaves it as it
        // was.
        if (strProp != null) {
            if (strProp.equals("default")) {
                currentStatus().currentChar.getFont().getHint().setValue(0);
            } else if (strProp.equals("eastAsia")) {
                currentStatus().currentChar.getFont().getHint().setValue(3);
            } else if (strProp.equals("cs")) {
                currentStatus().currentChar.getFont().getHint().setValue(2);
            }
        }

        if (currentStatus().currentChar.getFont().getAscii().isSet()) {
            if (!currentStatus().currentChar.getFont().getAscii().isSet()) {
                currentStatus().currentChar.getFont().getAscii().setValue(currentStatus().currentChar.getFont().getAscii().getValue());
            }
            if (!currentStatus().currentChar.getFont().gethAnsi().isSet()) {
                currentStatus().currentChar.getFont().gethAnsi().setValue(currentStatus().currentChar.getFont().getAscii().getValue());
            }
        } else if (!currentStatus().currentChar.getFont().getAscii().isSet()) {
            if (currentStatus().currentChar.getFont().getAscii().isSet()) {
                currentStatus().currentChar.getFont().getAscii().setValue(currentStatus().currentChar.getFont().getAscii().getValue());
            } else if (currentStatus().currentChar.getFont().gethAnsi().isSet()) {
                currentStatus().currentChar.getFont().getAscii().setValue(currentStatus().currentChar.getFont().gethAnsi().getValue());
            }
        }
    }
    /**
     * The value's suffix picks the theme region (Ascii 0, HAnsi 1, EastAsia 3, Bidi 2) and the
     * attribute picks the slot, so the two indexes are computed separately. A value starting with
     * "major" reads the major theme font and anything else reads the minor one. The language comes
     * from the character's lang for that script.
     */
    private void readThemeFont(OfficeMLAttributes atts, String strVal, int nFont, ElementChar add) {
        String strFontCurrRaw = atts.getValue(strVal);
        if ((strFontCurrRaw == null) || (strFontCurrRaw.length() == 0))
            return;

        int nRegion = 0;
        if (strFontCurrRaw.endsWith("Ascii")) {
            nRegion += 0;
        } else if (strFontCurrRaw.endsWith("HAnsi")) {
            nRegion += 1;
        } else if (strFontCurrRaw.endsWith("EastAsia")) {
            nRegion += 3;
        } else if (strFontCurrRaw.endsWith("Bidi")) {
            nRegion += 2;
        } else {
            AssertException._assert(false);
        }

        Locale lang = null;
        if (strVal.equals("w:asciiTheme")) {
            add.getFont().getAsciiTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getLatin().getValue();
        } else if (strVal.equals("w:hAnsiTheme")) {
            add.getFont().gethAnsiTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getLatin().getValue();
        } else if (strVal.equals("w:eastAsiaTheme")) {
            add.getFont().getEastAsiaTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getEastAsia().getValue();
        } else if (strVal.equals("w:cstheme")) {
            add.getFont().getCsTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getBidi().getValue();
        } else {
            AssertException._assert(false);
        }

        String strFont;
        if (strFontCurrRaw.startsWith("major"))
            strFont = getDocument().getHeader().getTheme().getFontMajor(nRegion, lang);
        else
            strFont = getDocument().getHeader().getTheme().getFontMinor(nRegion, lang);

        // The theme has no font for this region and language, so the slot is left unchanged.
        if (strFont == null)
            return;

        FontAttributes fonta = document.getHeader().getFont(strFont);
        if (fonta == null)
            fonta = importFont(this, strFont);
        currentStatus().currentChar.getFont().getFont(nFont).setValueNoDirty(fonta.getName());
    }
    private void readFont(OfficeMLAttributes atts, String curr, int nFont) {
        String strFontCurrRaw = atts.getValue(curr);
        if ((strFontCurrRaw == null) || (strFontCurrRaw.length() == 0)) {
            return;
        }

        FontAttributes fonta = document.getHeader().getFont(strFontCurrRaw);
        if (fonta == null)
            fonta = importFont(this, strFontCurrRaw);
        currentStatus().currentChar.getFont().getFont(nFont).setValue(fonta.getName());
    }
    /**
     * reads the Evsavo tag metadata collected while parsing.
     */
    private void readTagMetadata() throws TinyException, UnsupportedEncodingException {
        if ((contentStack != null) && (contentStack.size() > 0)) {
            // The metadata arrives in chunks. They are joined in order before decoding because
            // only the whole string carries the header.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < contentStack.size(); i++)
                sb.append((String) contentStack.get(i));
            contentStack.clear();
            // Clearing and nulling the buffers makes a second call a no-op.
            contentStack = null;

            byte[] ab = decompressMetadata(sb.toString());
            Iterator iter = XmlParser.parse(new ByteArrayInputStream(ab)).selectNodes("/tags/tag").iterator();
            while (iter.hasNext()) {
                XmlNode bol = (XmlNode) iter.next();

                // With a duplicate guid, the later tag replaces the earlier one.
                tagsByGuid.put(bol.getAttribute("guid"), bol.getText());
            }
        }

        if ((items != null) && (items.size() > 0)) {
            StringBuilder xml = new StringBuilder();
            for (String item : (ArrayList<String>) items)
                xml.append(item);
            items.clear();
            items = null;
            document.getHeader().setAutoTagData(xml.toString());
        }
    }
    /**
     * Decodes data formatted as a "&lt;prefix:length&gt;" header followed by base64 encoded, deflated data.
     * 
     * @param compressedString The compressed string.
     * @return the decompressed data.
     */
    public static byte[] decompressMetadata(String compressedString) {
        final char startString = '<';
        final char endString = '>';
        final char startLength = ':';
        int begin = compressedString.indexOf(endString);
        int lengthBegin = compressedString.indexOf(startLength);
        // The header must start with '<' and close with '>' within the first 19 characters, and
        // its first ':' must come before that '>'. For "<wr:2048>eJz..." begin is 8, lengthBegin
        // is 3 and nLen parses "2048". An empty string throws StringIndexOutOfBoundsException
        // here, and a non-numeric length throws NumberFormatException on the parse below.
        if ((compressedString.charAt(0) != startString) || (begin == -1) || (begin > 18) || (lengthBegin == -1) || (lengthBegin > begin))
            throw new RuntimeException(
                    "Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        int nLen = Integer.parseInt(compressedString.substring(lengthBegin + 1, begin));
        // now we decompress the data
        byte[] compressedBuffer = Base64Encoder.decode(compressedString.substring(begin + 1).getBytes());
        // deflate expands its input by at most a factor of 1032
        if ((nLen < 0) || (nLen > (long) compressedBuffer.length * 1032L))
            throw new RuntimeException(
                    "Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.");
        try {
            Inflater decompresser = new Inflater();
            decompresser.setInput(compressedBuffer);
            // The result is always exactly nLen bytes, the length declared in the header, however
            // much inflate produces.
            byte[] result = new byte[nLen];
            decompresser.inflate(result);
            decompresser.end();
            return result;
        } catch (DataFormatException dfe) {
            throw new RuntimeException(
                    "Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.",
                    dfe);
        }
    }
    private void addDefaultStyles() {
        // basic styles
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }
    private void addDefaultStyle(String strDefaultStyle, int nStyleType) {
        // A default style is created only when the header has none of this type. Only type 1 gets
        // the default font size.
        if (getDocument().getHeader().getDefStyle(nStyleType) == null) {
            ParaStyle ps = new ParaStyle(getDocument());
            Trap.trap();
            ps.setName(strDefaultStyle);
            ps.setStyleType(nStyleType);
            ps.setDefaultStyle(true);
            ps.setLegit();
            if (nStyleType == 1) {
                ps.getChar().getFontSize().setValueNoDirty(defaultFontSize);
                ps.getChar().getFontSizeCs().setValueNoDirty(defaultFontSize);
            }

            // make sure the document's default font is known to the header
            String fontUsedByTopDefaultStyle = document.getHeader().getCharProps().getFont().getAscii().getValue();
            // Ensures the document's default ascii font is registered in the header before the
            // style is added.
            if (document.getHeader().getFont(fontUsedByTopDefaultStyle) == null) {
                importFont(this, fontUsedByTopDefaultStyle);
            }

            getDocument().getHeader().addStyle(ps);
        }
    }
    private void applyParaStyle() {
        currentStatus().para.setStyleApplied(true);
        // first add in the style
        String currStyName = currentStatus().para.getProps().getStyle().getValue();
        buildParaProps(null, currStyName, currentStatus().para);

        // now build the character properties for the style
        ElementChar ec = buildCharProps(currStyName);

        // set our default and copied chars to the full results.
        if (currentStatus().currentChar != null)
            currentStatus().currentChar.assign(ec, 22);
        currentStatus().baseChar.assign(ec, 22);
        currentStatus().lastChar.assign(ec, 22);
    }
    private ElementChar buildCharProps(String currStyleName) {
        ElementChar ec = new ElementChar(document.getHeader());
        // get doc's default
        ec.assign(document.getHeader().getCharProps(), 71);

        // apply table style if set
        if ((tableDepth > 0) && (currentStatus().table.getProps().getStyle().isSet()))
            applyStyleChar(ec, document.getHeader().getStyle(currentStatus().table.getProps().getStyle().getValue()), 0);

        int listIndex = currentStatus().para.getListIndex().getValue();
        int listLevel = currentStatus().para.getListLevel().getValue();
        if ((listIndex != -1) && (listLevel != -1)) {
            ParaSubList ps = document.getHeader().getSubListByIndex(listIndex, listLevel);
            if ((ps != null) && (ps.getStyle() != null) && (ps.getStyle().length() > 0))
                applyStyleChar(ec, document.getHeader().getStyle(ps.getStyle()), 0);
        }

        ParaStyle ps;
        if ((currStyleName != null) && (currStyleName.length() > 0))
            ps = document.getHeader().getStyle(currStyleName);
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyStyleChar(ec, ps, 0);

        // set our default and copied chars to the full results.
        if (currentStatus().currentChar != null)
            currentStatus().currentChar.assign(ec, 22);
        currentStatus().baseChar.assign(ec, 22);
        currentStatus().lastChar.assign(ec, 22);
        return ec;
    }
    private void applyStyleChar(ElementChar ec, ParaStyle ps, int nDepth) {
        // The depth cap stops a basedOn cycle from recursing forever. A style based on itself is
        // skipped below.
        if (nDepth > 10)
            return; // circular in Word!

        String strBasedOnStyle = ps.getBasedOn().getValue();
        // The base is applied before the style itself, so the derived style's values take
        // precedence.
        if ((strBasedOnStyle != null) && (strBasedOnStyle.length() > 0) && (!strBasedOnStyle.equals(ps.getId())) && document.getHeader().getStyle(strBasedOnStyle) != null)
            applyStyleChar(ec, document.getHeader().getStyle(strBasedOnStyle), nDepth + 1);

        ec.assign(ps.getChar(), 71);
    }
    /**
     * take base and append new style attributes to it.
     */
    private void buildParaProps(String strListStyle, String currStyle, ElementPara para) {
        ElementPara pProps = new ElementPara(document.getHeader());
        pProps.assign(document.getHeader().getParaProps(), 39);

        // apply table style if set
        if ((tableDepth > 0) && (currentStatus().table.getProps().getStyle().isSet()))
            applyStylePara(pProps, document.getHeader().getStyle(currentStatus().table.getProps().getStyle().getValue()), 0);

        // Insert style - based on the list index & level or strListStyle if we have one.
        ParaStyle ps = null;
        // An explicit list style name takes precedence over looking up the style through the
        // paragraph's list index and level.
        if ((strListStyle != null) && (strListStyle.length() > 0))
            ps = document.getHeader().getStyle(strListStyle);
        else if (currentStatus().para != null) {
            int listIndex = currentStatus().para.getListIndex().getValue();
            int listLevel = currentStatus().para.getListLevel().getValue();
            if ((listIndex != -1) && (listLevel != -1)) {
                ParaSubList ps2 = document.getHeader().getSubListByIndex(listIndex, listLevel);
                if ((ps2.getStyle() != null) && (ps2.getStyle().length() > 0))
                    ps = document.getHeader().getStyle(ps2.getStyle());
            }
        }
        if (ps != null)
            applyStylePara(pProps, ps, 0);
        // The paragraph's own style, or the type 1 default style when it has none, is applied last
        // so it overrides the table and list styles.
        if ((currStyle != null) && (currStyle.length() > 0))
            ps = document.getHeader().getStyle(currStyle);
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyStylePara(pProps, ps, 0);

        // okay, now apply to final result
        para.assign(pProps, 22);
    }
    private void applyStylePara(ElementPara para, ParaStyle ps, int nDepth) {
        if (nDepth > 10)
            return; // circular in Word!

        String strBasedOnStyle = ps.getBasedOn().getValue();
        if ((strBasedOnStyle != null) && (strBasedOnStyle.length() > 0) && (!strBasedOnStyle.equals(ps.getId())) && document.getHeader().getStyle(strBasedOnStyle) != null)
            applyStylePara(para, document.getHeader().getStyle(strBasedOnStyle), nDepth + 1);

        para.assign(ps.getPara(), 71);
    }
    /**
     * starts a pending section when no table, block, paragraph state or sdt state is still open.
     */
    private void startSection() {
        if (needSection) {
            // The section is inserted only when no table, block, pending paragraph state or nested
            // sdt is open. Otherwise needSection stays true and the next call tries again.
            boolean okay = (tableDepth == 0) && (currentBlock() == null);
            if (okay) {
                for (int n = 0; n < paraStack.size(); n++) {
                    if (paraStatusAt(n).pendingCount != 0) {
                        Trap.trap();
                        okay = false;
                        break;
                    }
                }
            }
            if (okay) {
                for (int n = 0; n < sdtStack.size(); n++) {
                    if (sdtStatusAt(n).nestCount != 0) {
                        Trap.trap();
                        okay = false;
                        break;
                    }
                }
            }

            if (okay) {
                currentSection = new ElementSection(document.getHeader());
                currentStatus().body.add(currentSection);
                // Footnote properties read from here on belong to the new section.
                footnoteProps = currentSection.getFootnotes();
                needSection = false;
            }
        }
    }
    private void startNewPara() {
        ElementPara myPara = new ElementPara(document.getHeader());
        startPara(myPara);
    }
    private void startPara(ElementPara para) {
        currentStatus().para = para;
        // The inherited style applies only to paragraphs that set no style of their own.
        if ((inheritedStyle != null) && !para.getProps().getStyle().isSet())
            currentStatus().para.getProps().getStyle().setValueNoDirty(inheritedStyle);
        currentStatus().body.add(currentStatus().para);
        saveStatus(currentStatus());
        // The body is redirected into the paragraph only after saveStatus, so later elements land
        // inside the paragraph.
        currentStatus().body = currentStatus().para.getElementBody();

        // An empty paragraph, or one not ending in a run, gets a fresh base run. A copy of that
        // base is what is added to the body and edited. Otherwise the trailing run is reused as
        // both base and current.
        if ((para.getElementBody().size() == 0) || !(para.getElementBody().getLast() instanceof ElementChar)) {
            currentStatus().baseChar = currentStatus().currentChar = new ElementChar(document.getHeader());
            currentStatus().currentChar = new ElementChar(currentStatus().baseChar);
            currentStatus().body.add(currentStatus().currentChar);
        } else
            currentStatus().baseChar = currentStatus().currentChar = (ElementChar) para.getElementBody().getLast();

        currentStatus().lastChar = currentStatus().currentChar;
    }
    private void flushPerms() {
        // Pending perms are appended to the body in their original order and then discarded.
        if (currentStatus().perms.size() > 0) {
            for (ElementPerm oof : (ArrayList<ElementPerm>) currentStatus().perms)
                currentStatus().body.add(oof);
            currentStatus().perms.clear();
        }
    }
    /**
     * pick the most apprpriate font for parsing out this char node (EG, EN...)
     *
     * @param ch   to parse
     * @param font the character properties holding the fonts
     * @return the character (EN, EA, CS) we should use.
     */
    public static int resolveFontIndex(String ch, ElementChar font) {
        int fontindex;
        // left-to-right text with a Times New Roman East Asian font and matching ascii/hAnsi fonts uses the ascii font
        if (font.getLtr().getValue() && (font.getFont().getEastAsia().getValue() != null)
                && font.getFont().getEastAsia().getValue().equals("Times New Roman")
                && (font.getFont().getAscii().getValue() != null) && (font.getFont().gethAnsi().getValue() != null)
                && font.getFont().getAscii().getValue().equals(font.getFont().gethAnsi().getValue()))
            fontindex = 0;
        else
            fontindex = net.evsavo.util.FontSelector.select(ch, !font.getCs().getValue() && font.getLtr().getValue(),
                    font.getFont().getHint().getValue(), "EN-US", "CP1252");
        // Fallback order: the chosen slot if it names a font, then ascii, then hAnsi. When none of
        // these name a font, the chosen slot is still returned.
        if ((font.getFont().getFont(fontindex).getValue() != null) && (font.getFont().getFont(fontindex).getValue().length() > 0))
            return fontindex;
        if ((font.getFont().getAscii().getValue() != null) && (font.getFont().getAscii().getValue().length() > 0))
            return 0;
        if ((font.getFont().gethAnsi().getValue() != null) && (font.getFont().gethAnsi().getValue().length() > 0))
            return 1;
        return fontindex;
    }

    private static Map highlightMap;
    private static Map importFontMap;
    private static Map colorMap;
    private static Map borderMap;
    private static Map justifyMap;
    private static Map underlineMap;
    private static Map fieldMap;
    private static Map numberFormatMap;
    private static Map tabAlignMap;
    private static Map tabLeaderMap;
    private static Map styleMap;
    private static Map wrapMap;
    private static Map vertAlignMap;
    private static Map sectionTypeMap;
    private static Map effectMap;
    private static Map emphasisMap;
    private static Map lineRuleMap;
    private static Map mergeMap;
    private static Map themeFontMap;
    private int layoutMode;
    private int nestLevel = 0;
    private List blockList;
    private Map relationMap;
    private boolean inTextbox;
    private List stackVarList;
    protected int readMode;
    private LinkedList pendingMargin;
    private boolean skipContent;
    private XmlSaxHandler saxHandler;
    /**
     * Defaults to 96 pixels per inch.
     */
    private int pixelsPerInch = 96;
    private Map imageMap = new HashMap<>();
    private Map bookmarkMap = new HashMap<>();
    private Map styleIdMap = new HashMap<>();
    private static String[] knownStyleKeys;
    private static String[] knownTagNames;
    /**
     * Find the images referenced in the given VML or DrawingML markup.
     * @param vml markup to search.
     * @throws UnsupportedEncodingException
     * @throws TinyException
     */
    private List parseImageRelations(String vml) throws UnsupportedEncodingException, TinyException {
        // The markup is parsed from its UTF-8 bytes.
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(vml.getBytes("UTF8")));
        List ret = new ArrayList();
        // VML images are referenced through r:id on v:imagedata, and DrawingML images through
        // r:embed on a:blip. Both kinds go into one list, VML first. Missing or empty ids are
        // skipped, and a repeated id is registered and listed again.
        XmlNodeList nl = doc.selectNodesNs("v", "urn:schemas-microsoft-com:vml", "//v:imagedata");
        if (nl != null) {
            for (Iterator it = nl.iterator(); it.hasNext(); ) {
                XmlElement2 node = (XmlElement2) it.next();
                String id = node.getAttributeValueNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if ((id != null) && (id.length() != 0)) {
                    registerImage(id);
                    // Each DrawingImage takes the current block's image index as it stands just
                    // after registerImage.
                    ret.add(new ElementDrawing.DrawingImage(id, currentBlock().element.getImageIndex()));
                }
            }
        }

        // drawing in drawing uses a:blip such as:
        //       <pic:blipFill>
        //        <a:blip xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" r:embed="rId4"
        //                cstate="print"/>
        //        <a:stretch>
        //          <a:fillRect/>
        //        </a:stretch>
        //      </pic:blipFill>
        nl = doc.selectNodesNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
        if (nl != null) {
            for (Iterator it = nl.iterator(); it.hasNext(); ) {
                XmlElement2 node = (XmlElement2) it.next();
                String id = node.getAttributeValueNs("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if ((id != null) && (id.length() != 0)) {
                    registerImage(id);
                    ret.add(new ElementDrawing.DrawingImage(id, currentBlock().element.getImageIndex()));
                }
            }
        }

        return ret;
    }
    /**
     * Apply a "style" element attribute (that would come from a VML) to the given ElementPict.
     * @param pict pict to apply the style to.
     * @param styleAttribute style attribute.
     */
    private void applyVmlStyle(ElementBlock pict, String styleAttribute) {
        StringTokenizer st = new StringTokenizer(styleAttribute);
        while (st.hasMoreTokens()) {
            // nextToken(";") switches the tokenizer's delimiters to ';' for this and all later
            // calls, so the style is split into "key:value" pairs rather than on whitespace.
            String prop = st.nextToken(";");
            int i = prop.indexOf(':');
            String key = prop.substring(0, i);
            String value = prop.substring(i + 1);
            if (key.equals("left"))
                pict.getLeft().setValue(parseDimension(value));
            else if (key.equals("top")) {
                Checks.trap();
                pict.getTop().setValue(parseDimension(value));
            } else if (key.equals("width")) {
                pict.getWidth().setValue(Math.max(parseDimension(value), 1)); // 'thin' line will have a width=0
            } else if (key.equals("height")) {
                pict.getHeight().setValue(Math.max(parseDimension(value), 1)); // 'thin' line will have a height=0
            } else if (key.equals("position"))
                pict.getPosition().setDocxPosition(value);
            else if (key.equals("mso-position-horizontal-relative"))
                pict.getPositionHorizontalRelative().setDocxPositionRelative(value);
            else if (key.equals("mso-position-vertical-relative"))
                pict.getPositionVerticalRelative().setDocxPositionRelative(value);
            else if (key.equals("mso-position-horizontal"))
                pict.getPositionHorizontal().setDocxJustify(value);
            else if (key.equals("mso-position-vertical"))
                pict.getPositionVertical().setDocxVertAlign(value);
            else if (key.equals("mso-wrap-distance-left"))
                pict.getPadding().getLeft().setValue(parseDimension(value));
            else if (key.equals("mso-wrap-distance-top"))
                pict.getPadding().getTop().setValue(parseDimension(value));
            else if (key.equals("mso-wrap-distance-right"))
                pict.getPadding().getRight().setValue(parseDimension(value));
            else if (key.equals("mso-wrap-distance-bottom"))
                pict.getPadding().getBottom().setValue(parseDimension(value));
            else if (key.equals("margin-left"))
                pict.getMargin().getLeft().setValue(parseDimension(value));
            else if (key.equals("margin-top"))
                pict.getMargin().getTop().setValue(parseDimension(value));
            else if (key.equals("margin-right")) {
                Checks.trap();
                pict.getMargin().getRight().setValue(parseDimension(value));
            } else if (key.equals("margin-bottom")) {
                Checks.trap();
                pict.getMargin().getBottom().setValue(parseDimension(value));
            } else if (key.equals("z-index")) {
                int i1 = Integer.parseInt(value);
                // A negative z-index sets behind-doc only on an ElementPict. The signed value is
                // still stored as the z-index for every block.
                if (i1 < 0  &&  pict instanceof ElementPict)
                    ((ElementPict)pict).getBehindDoc().setValue(true);
                pict.getzIndex().setValue (i1);

            } else if (key.equals("v-text-anchor")) {
                if (pict instanceof ElementTextbox)
                    ((ElementTextbox)pict).getTextAnchor().setDocxAnchor(value);

            } else if (key.equals("visibility"))
                pict.getVisible().setValue(!value.toLowerCase().equals("hidden"));

            else if (key.equals("mso-wrap-style"))
                pict.getWrap().setDocxWrap(value);

            else if (key.equals("mso-width-percent"))
                pict.getWidthPercent().setValue(Integer.parseInt(value));

            else if (key.equals("mso-height-percent"))
                pict.getHeightPercent().setValue(Integer.parseInt(value));

            else if (key.equals("mso-width-relative"))
                pict.getWidthRelative().setDocxWidthRelative(value);

            else if (key.equals("mso-height-relative"))
                pict.getHeightRelative().setDocxHeightRelative(value);

            else if (key.equals("mso-left-percent"))
                pict.getLeftPercent().setValue(Integer.parseInt(value));

            else if (key.equals("mso-top-percent"))
                pict.getTopPercent().setValue(Integer.parseInt(value));

            else if (Checks.isEnabled()) {
                boolean rec = false;
                for (String knownStyleKey : knownStyleKeys) {
                    String k = knownStyleKey;
                    if (k.equals(key)) {
                        rec = true;
                        break;
                    }
                }
                Checks.trap(!rec);
            }
        }

        // This runs after the loop, so in layout mode 7 it overrides any mso-wrap-style read above
        // whenever the position value is still 0.
        if ((layoutMode == 7)  &&  (pict.getPosition().getValue() == 0)  &&  (pict.getWrap().getValue() != 105))
            pict.getWrap().setValue((byte)105);
    }
    /**
     * Create an ElementPermStart object for a perm-start element.
     *
     * @param attr    element attributes.
     * @param seqId sequence ID
     * @return ElementPermStart object.
     */
    private static ElementPermStart newPermStart(OfficeMLAttributes attr, int seqId) {
        ElementPermStart perm = new ElementPermStart(seqId);

        // Attributes that are absent or empty leave the matching property unset. colFirst and
        // colLast must be integers, otherwise parseInt throws.
        String colFirst = attr.getValue("w:colFirst");
        if (colFirst != null  &&  colFirst.length() > 0)
            perm.getColFirst().setValue(Integer.parseInt(colFirst));

        String colLast = attr.getValue("w:colLast");
        if (colLast != null  &&  colLast.length() > 0)
            perm.getColLast().setValue(Integer.parseInt(colLast));

        String ed = attr.getValue("w:ed");
        if (ed != null  &&  ed.length() > 0)
            perm.getEd().setValue(ed);

        String edGrp = attr.getValue("w:edGrp");
        if (edGrp != null  &&  edGrp.length() > 0)
            perm.getEdGrp().setValue(edGrp);


        String id = attr.getValue("w:id");
        if (id != null  &&  id.length() > 0)
            perm.getId().setValue(id);

        return perm;
    }
    /**
     * Create an ElementPermEnd object for a perm-end element.
     *
     * @param attr    element attributes.
     * @param seqId sequence ID
     * @return ElementPermEnd object.
     */
    private static ElementPermEnd newPermEnd(OfficeMLAttributes attr, int seqId) {
        ElementPermEnd perm = new ElementPermEnd(seqId);

        String id = attr.getValue("w:id");
        if (id != null  &&  id.length() > 0)
            perm.getId().setValue(id);

        return perm;
    }
    /**
     * Given a text representation of text direction, set it into the TextDirection.
     * @param td text direction target
     * @param v DOCX string representation of direction
     */
    private static void setTextDirection(TextDirection td, String v) {
        // The match is exact and case-sensitive. Any other value fails the assertion and leaves td
        // unchanged.
        if (v.equals("btLr"))
            td.setDirection(1);
        else if (v.equals("lrTb"))
            td.setDirection(0);
        else if (v.equals("lrTbV"))
            td.setDirection(2);
        else if (v.equals("tbLrV"))
            td.setDirection(3);
        else if (v.equals("tbRl"))
            td.setDirection(4);
        else if (v.equals("tbRlV"))
            td.setDirection(5);
        else
            AssertException._assert(false);
    }
    /** Last element of the current paragraph, or null if it has none. */
    private Element topContent() {
        // Returns null for a paragraph with no children, rather than letting getLast() be called
        // on an empty list.
        if (currentPara().children.size() == 0)
            return null;
        return currentPara().children.getLast();
    }
    /**
     * Locate a font in the import font array (creating it if needed), then return it.
     *
     * @param reader reader holding the document.
     * @param name name of font in question.
     * @return        import font.
     */
    private static FontAttributes resolveFont(WordMLReader reader, String name) {
        FontAttributes attr = new FontAttributes();
        attr.setName(name);
        // The charset defaults to 0 and is overridden only for Symbol and MS Mincho.
        attr.setCharset(0);

        if (name.equals("Times New Roman")) {
            attr.setFamily(6);
            attr.setPitch(2);
        } else if (name.equals("Arial")) {
            attr.setFamily(4);
            attr.setPitch(2);
        } else if (name.equals("Courier New")) {
            attr.setFamily(3);
            attr.setPitch(1);
        } else if (name.equals("Symbol")) {
            attr.setFamily(7);
            attr.setPitch(2);
            attr.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            attr.setFamily(3);
            attr.setPitch(1);
            attr.setCharset(128);
        } else {
            // to cover cases such as: <w:rFonts w:ascii="Calibri" w:hAnsi="Calibri" w:cs="Arial"/>
            attr.setFamily(4);
            attr.setPitch(2);
        }
        // The caller receives the font returned by addImportFont, not the attr built here.
        return reader.document.getHeader().addImportFont(attr);
    }
    /**
     * Figure out how to apply this background.
     * @param att object with attributes.
     * @param b background element for storing it.
     * @param forBorder not used.
     */
    private void applyBackground(OfficeMLAttributes att, Background b, boolean forBorder) {
        String s = att.getValue("w:color");
        if ((s != null) && (s.length() > 0))
            b.getColorPattern().setValue(s);

        s = att.getValue("w:themeColor");
        // w:themeShade and w:themeTint are read only when w:themeColor is present. On their own
        // they are ignored.
        if (s != null) {
            b.getColorPattern().getThemeColor().setValue(s);
            s = att.getValue("w:themeShade");
            if (s != null) {
                Checks.trap();
                b.getColorPattern().setDocxThemeShade(s);
            }
            s = att.getValue("w:themeTint");
            if (s != null)
                b.getColorPattern().setDocxThemeTint(s);
        }

        String fill = att.getValue("w:fill");
        // A fill of "auto" becomes auto white. Any other non-null fill, even an empty one, is
        // stored as given.
        if (fill != null) {
            if (fill.equals("auto"))
                b.getColorBackground().setAuto(RgbColor.WHITE);
            else
                b.getColorBackground().setValue(fill);
        }

        s = att.getValue("w:themeFill");
        if (s != null) {
            b.getColorBackground().getThemeColor().setValue(s);
            s = att.getValue("w:themeFillShade");
            if (s != null)
                b.getColorBackground().setDocxThemeShade(s);
            s = att.getValue("w:themeFillTint");
            if (s != null)
                b.getColorBackground().setDocxThemeTint(s);
        }

        // The colour is calculated only after every plain and theme colour attribute has been
        // stored, and before the shading pattern is applied.
        b.calculateColor(document.getHeader().getTheme());

        s = att.getValue("w:val");
        if (s != null) {
            applyShadingPattern(b, s);
            // This runs after applyShadingPattern so it has the last word. "clear" with fill
            // "auto" ends with zero shading and back pattern -1.
            if (s.equals("clear")  &&  (fill != null)  &&  fill.equals("auto")) {
                b.setShadingPercent(0);
                b.setBackPattern(-1);
            }
        }
    }
    /**
     * Figure out how to apply this background.
     * @param att object with attributes.
     * @param b background element for storing it.
     */
    private void applyBackgroundFill(OfficeMLAttributes att, Background b) {
        applyBackground (att, b, true);
    }
    /**
     * Apply the given shading pattern (from WordML text) to the background..
     * @param b target background object.
     * @param pattern shading pattern.
     */
    private void applyShadingPattern(Background b, String pattern) {
        b.getVal().setValue(pattern);

        if (pattern.equals("clear")  ||  pattern.equals("nil"))
            b.setShadingPercent(0);
        else if (pattern.equals("solid"))
            b.setShadingPercent(10000);
        else if (pattern.equals("horz-stripe")  ||  pattern.equals("horzStripe"))
            b.setBackPattern(7);
        else if (pattern.equals("vert-stripe")  ||  pattern.equals("vertStripe"))
            b.setBackPattern(8);
        else if (pattern.equals("reverse-diag-stripe")  ||  pattern.equals("reverseDiagStripe"))
            b.setBackPattern(9);
        else if (pattern.equals("diag-stripe")  ||  pattern.equals("diagStripe"))
            b.setBackPattern(10);
        else if (pattern.equals("horz-cross")  ||  pattern.equals("horzCross"))
            b.setBackPattern(11);
        else if (pattern.equals("diag-cross")  ||  pattern.equals("diagCross"))
            b.setBackPattern(12);
        else if (pattern.equals("thin-horz-stripe")  ||  pattern.equals("thinHorzStripe"))
            b.setBackPattern(1);
        else if (pattern.equals("thin-vert-stripe")  ||  pattern.equals("thinVertStripe"))
            b.setBackPattern(2);
        else if (pattern.equals("thin-reverse-diag-stripe")  ||  pattern.equals("thinReverseDiagStripe"))
            b.setBackPattern(3);
        else if (pattern.equals("thin-diag-stripe")  ||  pattern.equals("thinDiagStripe"))
            b.setBackPattern(4);
        else if (pattern.equals("thin-horz-cross")  ||  pattern.equals("thinHorzCross"))
            b.setBackPattern(5);
        else if (pattern.equals("thin-diag-cross")  ||  pattern.equals("thinDiagCross"))
            b.setBackPattern(6);
        else if (pattern.startsWith("pct-"))
            b.setShadingPercent(Integer.parseInt(pattern.substring(4)) * 100);
        else if (pattern.startsWith("pct"))
            b.setShadingPercent(Integer.parseInt(pattern.substring(3)) * 100);
        else
            AssertException._assert(false);
    }
    /**
     * Tag name at the given index of the open tag list.
     * @param i index into the open tag list.
     * @return tag name.
     */
    public String tagNameAt(int i) {
        return (String)tagNames.get(i);
    }
    /**
     * Apply border attributes to the given border.
     * @param att object with attributes.
     * @param b border to apply the data to.
     */
    private void applyBorder(OfficeMLAttributes att, Border b) {
        String val = att.getValue("w:val");
        // w:val must be present, because it is dereferenced before any null check.
        if (val.equals("none")) {
            // This can be for <w:tcBorders><w:left w:val="none"/> in which case we keep it as a tcBorder so we can distinguish between
            // things this says to erase (val==none) and things it says to leave alone (val==nil). If it is tcPr but NOT a tcBorders, case:
            // <w:tcPr><w:tcW w:w="3129" w:type="dxa"/><w:tcBorders><w:top w:val="nil"/><w:left w:val="nil"/><w:bottom w:val="nil"/><w:right w:val="nil"/></w:tcBorders>
            // then they really do mean no border, not that everything leave alone.
            String name = tagNameAt(tagNames.size() - 3);
            String parentName = ((StackVars)varStack.get(varStack.size() - 3)).name;
            // Under w:tcPr, "none" is kept as given with type 0, and the method returns before
            // reset(). That way "erase this border" stays distinct from "nil", and nothing else on
            // the border is touched.
            if (name.equals("w:tcPr")) {
                AssertException._assert(parentName.equals("w:tcPr"));
                b.setType(0);
                b.getVal().setValue(val);
                return;
            }

            AssertException._assert(!parentName.equals("w:tcPr"));
            // Anywhere else "none" is treated exactly like "nil", so it falls through to reset()
            // and ends with type 12.
            val = "nil";
        }

        b.reset();
        b.getVal().setValue(val);

        String s = att.getValue("w:color");
        if (s != null) {
            if (s.equals("auto"))
                b.getColor().setAuto(RgbColor.BLACK);
            else
                b.getColor().setValue(s);
        }

        s = att.getValue("w:themeColor");
        if (s != null) {
            b.getColor().getThemeColor().setValue(s);
            s = att.getValue("w:themeShade");
            if (s != null)
                b.getColor().setDocxThemeShade(s);
            s = att.getValue("w:themeTint");
            if (s != null)
                b.getColor().setDocxThemeTint(s);
        }

        b.calculateColor(document.getHeader().getTheme());

        s = att.getValue("w:sz");
        if (s != null)
            b.setWidth(Integer.parseInt(s) * 20 / 8);
        else
            b.setWidth(0);

        s = att.getValue("w:space");
        if (s != null)
            b.setSpace(Integer.parseInt(s) * 20);

        s = att.getValue("w:frame");
        if (s != null) {
            Checks.trap();
            b.setFrame(parseOnOff (s));
        }

        s = att.getValue("w:shadow");
        if (s != null)
            b.setShadow(parseOnOff (s));

        // The type is chosen from val after the "none" rewrite. Any value not listed here,
        // including "single", gets type 1.
        if (val.equals("nil"))
            b.setType(12);
        else if (val.equals("thick"))
            b.setType(2);
        else if (val.equals("double"))
            b.setType(4);
        else if (val.equals("dotted"))
            b.setType(9);
        else if (val.equals("dashed"))
            b.setType(11);
        else if (val.equals("triple"))
            b.setType(8);
        else if (val.equals("outset"))
            b.setType(7);
        else if (val.equals("inset"))
            b.setType(6);
        else
            b.setType(1);
    }
    /**
     * Given string, return char alignment code.
     * @param val text alignment.
     * @return  char alignment code.
     */
    private static char alignmentCode(String val) {
        // The match is case-sensitive. Anything else, including "top", maps to 't'.
        if (val.equals("center"))
            return 'c';

        if (val.equals("bottom"))
            return 'b';

        if (val.equals("both"))
            return 'j';

        return 't';
    }
    /**
     * Create the given field for the given text, apply settings to any fields already created.
     * @param qsave true means we need a save value.
     * @param save  character properties for any fields (aka, text between save and separate).
     * @param field  associated field text.
     */
    private void handleFieldResult(boolean qsave, ElementChar save, String field) throws WordMLException, TinyException {
        // when there is a field within a field with no result and paragraph that ended in that paragraph, there may
        // be paragraphs on the stack for it... ignore them (this occurs if field in header for example).
        while ((paraStack.size() > 1)  &&  (currentPara().fieldStart == null))
            popPara();
        // The field text, the parent child list and the paragraph's start char props are captured
        // before popPara(). After the pop, currentPara() refers to the enclosing paragraph.
        String text = currentField().text.toString();
        net.evsavo.document.ElementList parent = currentPara().children;
        ElementChar paraCharProps = currentPara().startChar;

        popPara();

        popField();

        // A blank result is dropped only after both the paragraph and the field have been popped,
        // so the stacks stay balanced either way.
        if (text.trim().length() == 0) // don't add blank field
            return;

        // this may create more than one element if there was extra text before the field result.
        Element[] elements = ElementField.factory(document.getHeader(), save, qsave, field, text, parent);
        if (elements.length == 1  &&  (elements[0] instanceof ElementFieldTOC  ||  elements[0] instanceof ElementFieldIndex)) {
            // To match WordML and Word, if a TOC or Index field's result is multiple paragraphs and/or has a section break, we need to
            // make a type and apply most properties of the first resulting paragraph to the current paragraph, then remove it.
            ElementField top = (ElementField)elements[0];
            ElementPara tempTop;
            // The last paragraph of the TOC or index body supplies the properties that are later
            // applied to the current paragraph. It is removed from the body first so that it does
            // not appear twice.
            if ((top.getElementBody().size() > 0)  &&  (top.getElementBody().getLast() instanceof ElementPara))
                tempTop = (ElementPara)top.getElementBody().removeLast();
            else {
                Checks.trap();
                tempTop = currentPara().para.duplicate(3, 0);
            }

            List preSections = new ArrayList();
            // Sections at the start and end of the body are peeled off, keeping their order, so
            // they can be placed before and after the field in the parent instead of inside it.
            while ((top.getElementBody().size() > 0)  &&  (top.getElementBody().getFirst() instanceof ElementSection))
                preSections.add((ElementSection)top.getElementBody().removeFirst());
            List postSections = new ArrayList();
            while (top.getElementBody().getLast() instanceof ElementSection)
                postSections.add(0, (ElementSection)top.getElementBody().removeLast());

            if (top.getElementBody().size() > 0) {
                Element topBody = top.getElementBody().getFirst();
                if (!(topBody instanceof ElementPara)) {
                    Element el = paraAt(1).children.size() == 0 ? null : paraAt(1).children.getLast();
                    ElementPara topPara = el instanceof ElementPara ? (ElementPara)el : null;
                    // If the enclosing paragraph's last child is a paragraph with fewer than two
                    // body elements, it is taken out and reused as the field body's first
                    // paragraph.
                    if ((topPara != null)  &&  (topPara.getElementBody().size() < 2)) {
                        paraAt(1).children.removeLast();
                    } else {
                        Checks.trap();
                        if (topPara != null) {
                            Checks.trap();
                            topPara = topPara.duplicate(3, 0);
                        } else {
                            Checks.trap();
                            if (topBody instanceof ElementPara) {
                                Checks.trap();
                                topPara = (ElementPara)topBody.duplicate(3, 0);
                            } else {
                                Checks.trap();
                            }
                        }
                    }

                    // Move the leading non-paragraph elements of the field body into that paragraph.
                    if (topPara != null) {
                        // Leading non-paragraph elements are moved into that paragraph so that the
                        // field body starts with a paragraph.
                        while ((top.getElementBody().size() > 0)  &&  !(top.getElementBody().getFirst() instanceof ElementPara))  {
                            Element cel = top.getElementBody().removeFirst();
                            topPara.getElementBody().append(cel);
                        }

                        top.getElementBody().insert(0, topPara);
                    } else {
                        Checks.trap();
                    }
                }
            }

            // This pop makes the field, its sections and tempTop's properties land in the
            // enclosing paragraph.
            popPara();

            // The order here matters: pre-sections, then the field, then post-sections, which
            // rebuilds the original sequence.
            currentPara().children.addAll(preSections);
            currentPara().children.append(top);
            currentPara().children.addAll(postSections);
            // tempTop is finished before its properties are assigned. After that, the paragraph is
            // marked as not using defaults, and paraProps is synced with the assigned properties.
            finishParagraph(tempTop);
            currentPara().para.assign(tempTop);
            currentPara().usesDefaults = false;
            applyParaDefaults(colorMap);
            currentPara().paraProps.set(currentPara().para.getProps());
        } else {
            // Each paragraph or table element in the result closes the current paragraph. Any
            // other element is appended to the current paragraph's children.
            for (Element e : Arrays.asList(elements)) {
                if ((e instanceof ElementPara)  ||  (e instanceof ElementTable)) {
                    Checks.trap(e instanceof ElementTable);
                    popPara();
                    finishParagraph((ElementPara)e);
                    currentPara().usesDefaults = false;

                    currentPara().paraProps.set(currentPara().para.getProps());
                } else
                    currentPara().children.append(e);
            }
        }

        // if field result char props substitute, add it. (Will be used on next char, if any.)
        if ((paraCharProps != null)  &&  !paraCharProps.equals(currentPara().charProps)) {
            currentPara().charProps = new ElementChar(currentPara().charProps);
            addImportFont(true);
        }
    }

    private static Map whiteMap;
    private static Map assertMap;
    private static Map clearMap;
    private static Map sectionMap;
    private static Map decodeMap;
    private static Map duplicateMap;
    private static Map equalsMap;
    private static Map asciiMap;
    private static Map behindDocMap;
    private static Map bidiMap;
    private static Map bodyMap;
    private static Map bottomMap;
    private static Map causeMap;
    private static Map cellPropsMap;
    private static Map charMap;
    private static Map charPropsMap;
    private static Map colFirstMap;
    private static Map colLastMap;
    private static Map csMap;
    private ElementSection section;
    private boolean sectionRead;
    private Map imageIndexes;
    private Map embedIndexes;
    private int lineNumber;
    private boolean modeFlag;
    private OpcPackageReader packageReader;
    private static String[] stringTable;
    /**
     * Resolves the relationship target under "word/". A picture whose path is already in
     * imageIndexes reuses its index. Otherwise its bytes are read, the extension is matched to the
     * content, and the picture is added to the document header.
     */
    private void loadImage(String theID) {
        String path = packageReader.getRelationship((Object) theID).getTarget();
        path = "word/" + path;
        if (imageIndexes.containsKey(path)) {
            int index = (Integer) imageIndexes.get(path);
            this.currentBlock().image.setImageIndex(index);
            this.currentBlock().image.set_rId(theID);
            this.currentBlock().image.setLegit(true);
        } else {
            byte[] bits = packageReader.getPartContents(path);
            String newPath = ImageHandler.ensureCorrectExtension(path, bits);
            int type = HtmlImage.stringToTypeNoError(newPath);
            int index = document.getHeader().addPicture(newPath, type, bits);
            // The index is stored under the extension-corrected path, which may differ from the
            // path looked up above.
            imageIndexes.put(newPath, index);
            this.currentBlock().image.setImageIndex(index);
            this.currentBlock().image.set_rId(theID);
            this.currentBlock().image.setLegit(true);
        }
    }
    /**
     * A target containing ':' is kept as it is. Any other target is resolved under "word/". Each
     * path is added to the header once, and later references reuse its index.
     */
    private void loadEmbed(String theId) {
        Relationship rel = packageReader.getRelationship((Object) theId);
        String path = rel.getTarget();
        if (path.indexOf(':') == -1) {
            path = "word/" + path;
        }
        if (embedIndexes.containsKey(path)) {
            int index = (Integer) embedIndexes.get(path);
            this.currentBlock().embed.setEmbedIndex(index);
            this.currentBlock().embed.set_rIdObject(theId);
        } else {
            byte[] bits = packageReader.getPartContents(path);
            int index = document.getHeader().addEmbed(path, bits, rel);
            embedIndexes.put(path, index);
            this.currentBlock().embed.setEmbedIndex(index);
            this.currentBlock().embed.set_rIdObject(theId);
        }
    }
    /**
     * Converts a length with a unit suffix into twips, and the cast truncates toward zero. "12pt"
     * gives 240, "0.5in" gives 720 and "10mm" gives 566. A bare "0" is the only unitless value
     * accepted. Any other suffix, or a bare number, reaches the assertion below. A malformed
     * number before the suffix makes Float.parseFloat throw NumberFormatException.
     */
    private static int parseTwips(String col) {
        if (col.equals("0"))
            return 0;
        if (col.endsWith("pt")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 2));
            return (int) (f * 20f);
        }
        if (col.endsWith("f")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 1));
            // Divides rather than multiplies, so "66.75f" gives 2.
            return (int) (f / 33.375f);
        }
        if (col.endsWith("in")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 2));
            return (int) (f * 1440f);
        }
        if (col.endsWith("mm")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 2));
            return (int) (f * 56.692917f);
        }
        AssertException._assert(false);
        return 0; // compiler needs us to return something
    }
    /**
     * A missing or empty value counts as on, so an element written with no w:val switches its
     * property on. Matching ignores case. Only "on", "1" and "true" are on; every other value is
     * off.
     */
    private static boolean parseOnOff(String val) {
        if ((val == null) || (val.length() == 0))
            return true;
        val = val.toLowerCase();
        return val.equals("on") || val.equals("1") || val.equals("true");
    }
    private static class formProtControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // form protection
            tg.section.getFormProt().setValue( parseOnOff(atts.getValue("w:val")));
        }
    }
    private static class sect_textDirectionControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // text direction
            setTextDirection(tg.section.getTextDirection(), atts.getValue("w:val"));
        }
    }
    private static class lnNumTypeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) throws WordMLException {  // line numbering
            // The element's content is captured as a fragment from here until handleEnd, which
            // stores it as the line-numbering value. An IOException is rethrown with the current
            // path and line number.
            try {
            	tg.saxHandler.startFragment();
            } catch (IOException e) {
                throw (new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber));
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) throws TinyException, WordMLException {
            try {
                // Must pair with the startFragment call made for the same element.
                String type = tg.saxHandler.endFragment();
                tg.section.getLnNumType().setValue(type);
            } catch (IOException e) {
                throw (new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber));
            }
        }
    }
    private static class sect_bidiControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // is bidirectional
            tg.section.getBidi().setValue( parseOnOff(atts.getValue("w:val")));
        }
    }
    private static class paperSrcControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // paper source
            String sVal = atts.getValue("w:first");
            if (sVal != null) {
                tg.section.getPrintBinFirstPage().setValue(Integer.parseInt(sVal));
            }

            sVal = atts.getValue("w:other");
            if (sVal != null) {
                tg.section.getPrintBinPages().setValue(Integer.parseInt(sVal));
            }
        }
    }
    private static class titlePgControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // title page
            String sVal = atts.getValue("w:val");
            // Like parseOnOff, a missing w:val turns the title page on.
            if (sVal == null)
                tg.section.getTitlePage().setValue(true);
            else
                tg.section.getTitlePage().setValue(parseOnOff(sVal));
        }
    }
    private static class pgNumTypeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page number type
            String sVal = atts.getValue("w:start");
            // A start number turns on page-number restart. Without one, restart is explicitly
            // turned off, overriding any earlier value.
            if (sVal != null) {
                tg.section.getPageRestart().setValue(true);
                tg.section.getPageStartNum().setValue(Integer.parseInt(sVal));
            } else
                tg.section.getPageRestart().setValue(false);
        }
    }
    private static class pgBordersControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page borders
            tg.applyMap(borderMap);
        }
    }
    private static class pgMarControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page margins
            // All seven margin attributes are required. Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric value.
            String sVal = atts.getValue("w:top");
            int top = Integer.parseInt(sVal);
            tg.section.getMarginTop().setValue(top);

            sVal = atts.getValue("w:right");
            int right = Integer.parseInt(sVal);
            tg.section.getMarginRight().setValue(right);

            sVal = atts.getValue("w:bottom");
            int bottom = Integer.parseInt(sVal);
            tg.section.getMarginBottom().setValue(bottom);

            sVal = atts.getValue("w:left");
            int left = Integer.parseInt(sVal);
            tg.section.getMarginLeft().setValue(left);

            sVal = atts.getValue("w:header");
            int header = Integer.parseInt(sVal);
            tg.section.getMarginHeader().setValue(header);

            sVal = atts.getValue("w:footer");
            int footer = Integer.parseInt(sVal);
            tg.section.getMarginFooter().setValue(footer);

            sVal = atts.getValue("w:gutter");
            int gutter = Integer.parseInt(sVal);
            tg.section.getGutterWidth().setValue(gutter);
        }
    }
    private static class pgSzControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page size
            // w:w and w:h are required. w:orient changes the landscape flag only when present and
            // non-empty, and any value other than "landscape" clears it.
            String sVal = atts.getValue("w:w");
            int width = Integer.parseInt(sVal);
            tg.section.getPaperWidth().setValue(width);

            sVal = atts.getValue("w:h");
            int height = Integer.parseInt(sVal);
            tg.section.getPaperHeight().setValue(height);

            sVal = atts.getValue("w:orient");
            if ((sVal != null) && (sVal.length() > 0)) {
                tg.section.getLandscape().setValue(sVal.equals("landscape"));
            }
        }
    }
    private static class typeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // type
            String val = atts.getValue("w:val");
            // Both the hyphenated and camel-case spellings are accepted. The break codes are 0 for
            // continuous, 1 for next page, 2 for even page, 3 for odd page and 4 for next column.
            // Any other value, or none, fails.
            if (val.equals("next-page") || val.equals("nextPage"))
                tg.section.setPageBreak(1);
            else if (val.equals("next-column") || val.equals("nextColumn"))
                tg.section.setPageBreak(4);
            else if (val.equals("continuous"))
                tg.section.setPageBreak(0);
            else if (val.equals("evenPage") || val.equals("even-page"))
                tg.section.setPageBreak(2);
            else if (val.equals("oddPage") || val.equals("odd-page"))
                tg.section.setPageBreak(3);
            else
                AssertException._assert(false);
        }
    }
    private static class ftrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // footer
            // Pending content is flushed and the header state is closed before the element list is
            // cleared. This keeps what was collected before the footer from being dropped. w:type
            // is required, because equals on a missing value throws NullPointerException.
            tg.flushContent();
            tg.closeHeaderParts();
            tg.endHeaderStatus();
            tg.elements.clear();
            String type = atts.getValue("w:type");
            // "first" maps to 5 whatever the facing-pages setting. Without facing pages every
            // other type maps to 4. With facing pages, "even" maps to 7, "odd" to 6 and anything
            // else to 4.
            if (type.equals("first"))
                tg.currentStackVars().headerType = 5;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentStackVars().headerType = 4;
            else if (type.equals("even")) {
                tg.currentStackVars().headerType = 7;
            } else if (type.equals("odd")) {
                tg.currentStackVars().headerType = 6;
            } else
                tg.currentStackVars().headerType = 4;

            tg.currentStackVars().pageHeader = new PageHeader();
            tg.currentStackVars().body = tg.currentStackVars().pageHeader.getBody();
            tg.currentStackVars().textType = 1;
            tg.applyMap(duplicateMap);
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) {
            // Stores the footer built since the start tag under the chosen kind, then unwinds the
            // header state pushed for it. The restore must come before the pop.
            tg.section.setHeader(tg.currentStackVars().headerType, tg.currentStackVars().pageHeader);
            tg.clearFooterState();
            tg.restoreHeaderState();
            tg.popHeaderState();
        }
    }
    private static class hdrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // header
            // Same sequence as the footer, so nothing collected before the header is dropped when
            // the element list is cleared. w:type is required.
            tg.flushContent();
            tg.closeHeaderParts();
            tg.endHeaderStatus();
            tg.elements.clear();
            String type = atts.getValue("w:type");
            // "first" maps to 1 whatever the facing-pages setting. Without facing pages every
            // other type maps to 0. With facing pages, "even" maps to 3, "odd" to 2 and anything
            // else to 0.
            if (type.equals("first"))
                tg.currentStackVars().headerType = 1;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentStackVars().headerType = 0;
            else if (type.equals("even")) {
                tg.currentStackVars().headerType = 3;
            } else if (type.equals("odd")) {
                tg.currentStackVars().headerType = 2;
            } else
                tg.currentStackVars().headerType = 0;

            tg.currentStackVars().pageHeader = new PageHeader();
            tg.currentStackVars().body = tg.currentStackVars().pageHeader.getBody();
            tg.currentStackVars().textType = 1;
            tg.applyMap(duplicateMap);
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) {
            // Stores the header built since the start tag under the chosen kind, then unwinds the
            // pushed header state in the same order as for footers.
            tg.section.setHeader(tg.currentStackVars().headerType, tg.currentStackVars().pageHeader);
            tg.clearFooterState();
            tg.restoreHeaderState();
            tg.popHeaderState();
        }
    }
    private static class footerReferenceControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // footer reference
            // The starting kind is 6 with facing pages and 4 without. With facing pages, an
            // unlisted type keeps 6, but "default" trips the check. w:type is required.
            int kind = tg.getDocument().getHeader().isFacingPages() ? 6 : 4;
            String type = atts.getValue("w:type");
            if (type.equals("first")) {
                kind = 5;
            } else if (type.equals("even")) {
                kind = 7;
            } else if (type.equals("odd")) {
                kind = 6;
            } else if (!tg.getDocument().getHeader().isFacingPages())
                kind = 4;
            else
                Checks.check(!type.equals("default"));

            String theId = atts.getValue("r:id");
            // A reference with no r:id leaves the section's footers unchanged.
            if (theId == null)
                return;

            // The part for this id is expected to be read already as a PageHeader. Any other part
            // type fails the cast.
            PageHeader pgHdr = (PageHeader) tg.packageReader.getPart((Object) theId);
            tg.section.setHeader(kind, pgHdr);
        }
    }
    private static class headerReferenceControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // header reference
            // The starting kind is 2 with facing pages and 0 without. With facing pages, an
            // unlisted type keeps 2, but "default" trips the check. w:type is required.
            int kind = tg.getDocument().getHeader().isFacingPages() ? 2 : 0;
            String type = atts.getValue("w:type");
            if (type.equals("first"))
                kind = 1;
            else if (type.equals("even")) {
                kind = 3;
            } else if (type.equals("odd")) {
                kind = 2;
            } else if (!tg.getDocument().getHeader().isFacingPages())
                kind = 0;
            else
                Checks.check(!type.equals("default"));

            String theId = atts.getValue("r:id");
            // A reference with no r:id leaves the section's headers unchanged.
            if (theId == null)
                return;

            PageHeader pgHdr = (PageHeader) tg.packageReader.getPart((Object) theId);
            tg.section.setHeader(kind, pgHdr);
        }
    }
    private static class colControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // col
            String sVal = atts.getValue("w:space");
            // A missing spacing means 0, but w:w is required.
            int space = (sVal == null) ? 0 : Integer.parseInt(sVal);

            sVal = atts.getValue("w:w");
            int width = Integer.parseInt(sVal);
            tg.section.getColumns().addColumn(width, space);
        }
    }
    private static class colsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // cols
            // Each attribute is optional. Only those present change the section's column settings.
            String sVal = atts.getValue("w:equalWidth");
            if (sVal != null) {
                tg.section.getColumns().getEqualWidths().setValue( parseOnOff(sVal));
            }

            sVal = atts.getValue("w:num");
            if (sVal != null) {
                tg.section.getColumns().getNum().setValue(Integer.parseInt(sVal));
            }

            sVal = atts.getValue("w:sep");
            if (sVal != null) {
                tg.section.getColumns().getSep().setValue( parseOnOff(sVal));
            }

            sVal = atts.getValue("w:space");
            if (sVal != null) {
                tg.section.getColumns().getSpace().setValue(Integer.parseInt(sVal));
            }

            tg.applyMap(decodeMap);
        }
    }
    private static class sectPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // section properties
        	// The section stays on the style stack for the whole element, so nested handlers that
        	// peek at the stack see it rather than a table style. handleEnd pops it, so start and
        	// end must stay paired.
        	tg.section = (tg.currentSection != null) ? tg.currentSection : tg.bodySection;
        	tg.currentStackVars().styleStack.push(tg.section);
        	tg.applyMap(sectionMap);
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) {
            // Runs only when no column widths were set and w:num asks for more columns than were
            // read. The widths are then calculated across the text width, which is the paper width
            // minus the left and right margins. For example, 12240 - 1440 - 1440 = 9360.
            if ((!tg.section.getColumns().isColumns()) && (tg.section.getColumns().getNum().getValue() > tg.section.getColumns().getNumColumns())) {
                tg.section.getColumns().calculateColumns(tg.section.getPaperWidth().getValue() - tg.section.getMarginLeft().getValue() - tg.section.getMarginRight().getValue());
            }
            tg.sectionRead = true;
            tg.currentStackVars().styleStack.pop();
        }
    }
    private static class textDirectionControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // text direction
            setTextDirection(tg.currentStackVars().cellProps.getTextDirection(), atts.getValue("w:val"));
        }
    }
    private static class textFlow extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // text flow
            String val = atts.getValue("w:val");
            // Accepts only the five listed flows. Any other value fails the assertion, and a
            // missing w:val throws NullPointerException.
            if (val.equals("bt-lr"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(1);
            else if (val.equals("lr-tb"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(0);
            else if (val.equals("lr-tb-v"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(2);
            else if (val.equals("tb-rl"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(4);
            else if (val.equals("tb-rl-v"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(5);
            else
                AssertException._assert(false);
        }
    }
    private static class vAlignControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // vertical align
            // Inside a table style, this writes to the style's cell properties. Otherwise it
            // writes to the current cell's properties.
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getVerticalAlignment().setValue(parseVerticalAlign(atts.getValue("w:val")));
            else
                tg.currentStackVars().cellProps.getVerticalAlignment().setValue(parseVerticalAlign(atts.getValue("w:val")));
        }
    }
    private static class tc_shdControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // w:shd
            // Inside a table style, the shading goes to the table style's background. Otherwise it
            // goes to the current cell's background.
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.readStyleShading(atts, tg.tableStyle.getBackground());
            else
                tg.readShading(atts, tg.currentStackVars().cellProps.getBackground(), false);
        }
    }
    private static class tcBordersControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // borders
            tg.applyMap(borderMap);
        }
    }
    private static class vmergeControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // vmerge
            String val = atts.getValue("w:val");
            // "restart" (1) begins a vertically merged run. Any other value, or none, continues
            // one (-1).
            boolean restart = ((val != null) && val.equals("restart"));
            tg.currentStackVars().cell.setNumVertMerged(restart ? 1 : -1);
        }
    }
    private static class gridSpanControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // grid span
            String val = atts.getValue("w:val");
            // w:val is required and gives the number of grid columns spanned.
            tg.currentStackVars().cell.setNumHorzMerge(Integer.parseInt(val));
        }
    }
    private static class tc_bottomControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // bottom
            String w = atts.getValue("w:w");
            // A missing width means zero padding. The same rule applies to the right, top and left
            // margins below.
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getBottom().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getBottom().setValue(width);
        }
    }
    private static class tc_rightControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // right
            String w = atts.getValue("w:w");
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getRight().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getRight().setValue(width);
        }
    }
    private static class tc_topControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // top
            String w = atts.getValue("w:w");
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getTop().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getTop().setValue(width);
        }
    }
    private static class tc_leftControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // left
            String w = atts.getValue("w:w");
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getLeft().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getLeft().setValue(width);
        }
    }
    private static class tcFitTextControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // fit text
            tg.currentStackVars().cellProps.getFitText().setValue(parseOnOff(atts.getValue("w:val")));
        }
    }
    private static class noWrapControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {
        }
    }
    private static class tcMarControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // tc mar
            tg.applyMap(csMap);
        }
    }

    /** Tag handlers within the table borders. */
    private static Map borderStyles;
    private static Map paraControls;
    private static Map tagControls;
    private static Map sectionControls;
    private static Map styleControls;
    /** Tag handlers within the row override table properties. */
    private static Map tblPrExChildControls;
    /** Tag handlers within the table cell margins. */
    private static Map tblCellMarChildControls;
    /** Tag handlers within the table grid. */
    private static Map tblGridChildControls;
    /** Tag handlers within a row. */
    private static Map trChildControls;
    /** Tag handlers within the row properties. */
    private static Map trPrChildControls;
    /** Tag handlers within a cell. */
    private static Map tcChildControls;
    /** Tag handlers within the cell properties. */
    private static Map tcPrChildControls;
    /** Tag handlers within the cell properties of a table style. */
    private static Map tbstyleTcPrChildControls;
    private int level = 0;
    private Map ltr;
    private static String[] rightNames;
    /** Table columns. */
    private static class gridColControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:w");
            rdr.getParaStatus().table.getProps().addGridCol(Integer.parseInt(s));
        }
    }
    /** Table cells. */
    private static class tcControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tcChildControls);
    
        	ElementCell cell = new ElementCell();

        	// Cell properties start from the table style's cell properties, before any border or
        	// padding is applied. The values from the override or table below are then written on
        	// top.
        	if (rdr.getParaStatus().table.getProps().getStyle().isSet() == true) {
	   			ParaStyle style = rdr.document.getHeader().getStyle(rdr.getParaStatus().table.getProps().getStyle().getValue());
	   			if (style.getCellProps() != null)
	   				cell.getProps().assign(style.getCellProps(), 143);
        	}

            // Borders and padding come from the row's tblPrEx override when one exists, or from
            // the table's properties otherwise. trControl.handleEnd makes the same choice for the
            // last cell's right border.
            ElementTableProps override = rdr.getParaStatus().row.getProps().getOverride();
            if (override == null)
            	override = rdr.getParaStatus().table.getProps();
            // When no inner vertical border is set, only the first cell gets a left border and no
            // cell gets a right border here. The right edge of the last cell is set later, in
            // trControl.handleEnd.
            if (override.getBorder().getVertical().isNil() == false) {
                // A row has no cells yet when its first cell is built, so a count under 1 marks
                // the leftmost cell. It takes the outer left border, and every other cell takes
                // the inner vertical border. This test depends on addCell running further down;
                // moving addCell above this block would give the first cell the inner border.
                cell.getProps().getBorder().getLeft().assign((rdr.getParaStatus().row.getNumCells() < 1 ? override.getBorder().getLeft() : override.getBorder().getVertical()), 143);
                cell.getProps().getBorder().getRight().assign(override.getBorder().getVertical(), 143);
            }
            else if ((rdr.getParaStatus().row.getNumCells() < 1) && (override.getBorder().getLeft().isNil() == false))
                cell.getProps().getBorder().getLeft().assign(override.getBorder().getLeft(), 143);

            if (override.getBorder().getHorizontal().isNil() == false) {
                // The current row was added to the table in trControl before any of its cells, so
                // the first row sees a row count of 1, not 0. That is why the test is "<= 1". The
                // first row's top edge gets the table's top border; later rows get the inner
                // horizontal border.
                cell.getProps().getBorder().getTop().assign((rdr.getParaStatus().table.getNumRows() <= 1 ? override.getBorder().getTop() : override.getBorder().getHorizontal()), 143);
                cell.getProps().getBorder().getBottom().assign(override.getBorder().getHorizontal(), 143);
            }
            else if ((rdr.getParaStatus().table.getNumRows() <= 1) && (override.getBorder().getTop().isNil() == false))
                cell.getProps().getBorder().getTop().assign(override.getBorder().getTop(), 143);
        	// A new tracker starts with no borders marked as set. trControl.handleEnd reads it to
        	// decide whether the last cell's right border is still to be filled.
        	cell.setVisitorData(new CellBordersSet());
        	
        	
        	// the cell starts with the padding of the override (or table) properties
        	cell.getProps().getPadding().getLeft().setValueNoDirty(override.getPadding().getLeft().getValue());
        	cell.getProps().getPadding().getTop().setValueNoDirty(override.getPadding().getTop().getValue());
        	cell.getProps().getPadding().getRight().setValueNoDirty(override.getPadding().getRight().getValue());
        	cell.getProps().getPadding().getBottom().setValueNoDirty( override.getPadding().getBottom().getValue());

            rdr.getParaStatus().row.addCell(cell);
            rdr.getParaStatus().cell = cell;

            // When the state is not 3, the cell's body becomes the place new content goes. When it
            // is 3, the body is left unchanged and the sdt depth is set to 3 instead. handleEnd
            // checks that depth to decide whether to close the cell body.
            if (rdr.getParaStatus().state != 3) {

					rdr.setParaStatus(rdr.getParaStatus());
                
                rdr.getParaStatus().body = cell.getBody();
            }
            else
                rdr.getSdtStatus().depth = 3;

            rdr.getParaStatus().state = 2;
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
            ElementList body = rdr.getParaStatus().body;

            // A cell that only continues a vertical merge may hold at most its merge paragraph and
            // that paragraph's character. Anything larger fails the assertion, and the body is
            // cleared so the merged cell adds no content.
            if (rdr.getParaStatus().cell.getNumVertMerged() == -1) {
            	// cell is just the vertical merge, a null, good too. If we have more, something weird is going on
            	AssertException._assert(rdr.getParaStatus().body.size() <= 2);
            	body.clear(); 
            }

            // if an empty cell it ends with a table followed by a paragraph - a phantom paragraph! And the paragraph has no length
            if ((body.size() >= 3) && (body.getTail() instanceof ElementChar) && (body.get(body.size()-2) instanceof ElementPara) && 
            		(body.get(body.size()-3) instanceof ElementTable)) {
            	body.removeTail();  // last one is the character for the paragraph
            	body.removeTail();
            }

            // This is only closed when applyAttributes replaced the body, that is, when the body is
            // still the cell's. The first cell of a content control set the depth to 3 instead; a
            // later cell in the same control did replace it.
            if (body == rdr.getParaStatus().cell.getBody())
                rdr.closeCellBody();
        }
    }
    /** The styles for the cells. */
    private static class tcPrControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tcPrChildControls);

        	// Inside a style definition, cell properties are written to the style. Otherwise they
        	// go to the cell currently being read. Child handlers such as tcWControl write through
        	// cellProps, so it must be set before they run.
        	if (rdr.currentStyle != null)
        		rdr.getParaStatus().cellProps = rdr.currentStyle.getCellProps();
        	else
        		rdr.getParaStatus().cellProps = rdr.getParaStatus().cell.getProps();
        	// Each push here is matched by the pop in handleEnd. An unbalanced tcPr would leave
        	// the wrong properties on top of the stack.
        	rdr.getParaStatus().propsStack.push(rdr.getParaStatus().cellProps);
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
        	rdr.getParaStatus().cellProps = null;
        	rdr.getParaStatus().propsStack.pop();
        }
    }
    /** The styles for the cells. */
    private static class tblStyles_tcPrControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	// Only the child handlers are switched here. cellProps is not assigned, so children
        	// that write through it depend on it having been set elsewhere.
        	rdr.applyStyle(tcPrChildControls);
        }

    }
    /** Background pattern and color for the cells. */
    private static class tbstyle_shdControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            // This writes to the current style's cell background, so currentStyle must be non-null
            // here.
            rdr.readStyleShading(attributes, rdr.currentStyle.getCellProps().getBackground());
        }
    }
    /** Width of a table cell. */
    private static class tcWControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().cellProps.getWidth().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            // When w:w is absent, the width is 0.
            int w = (s == null ? 0 : Integer.parseInt(s));
            rdr.getParaStatus().cellProps.getWidth().getWidth().setValue(w);
        }
    }
    /** Right-to-left table. */
    private static class bidiVisualControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            // w:bidiVisual turns on right-to-left, so the value is stored inverted as LTR. A
            // "true" value gives LTR false.
            rdr.getParaStatus().tableProps.getLtr().setValue(!toBoolean(s));
        }
    }
    /** A row. */
    private static class trControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(trChildControls);
            // The row is created and added to the table before its children are read. That way
            // cells see it both as paraStatus.row and in the table's row count.
            rdr.getParaStatus().row = new ElementRow();

            if (rdr.getParaStatus().table.getProps().getStyle().isSet() == true) {
            	ParaStyle style = rdr.document.getHeader().getStyle(rdr.getParaStatus().table.getProps().getStyle().getValue());
                if (style.getRowProps() != null)
                    rdr.getParaStatus().row.getProps().assign(style.getRowProps(), 143);
            }

            rdr.getParaStatus().table.addRow(rdr.getParaStatus().row);
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
            // fixup right border
            ElementCell cell = rdr.getParaStatus().row.getLastCell();
            // Only a cell built by tcControl carries a CellBordersSet. A null tracker leaves the
            // right border as it is.
            CellBordersSet visitorData = (CellBordersSet) cell.getVisitorData();
            if ((visitorData != null) && (visitorData.isLeftSet() == false)) {
	            ElementTableProps override = rdr.getParaStatus().row.getProps().getOverride();
	            if (override == null)
	            	override = rdr.getParaStatus().table.getProps();
	            // When the right border is still open, the last cell takes the outer right border
	            // of the override or table.
	            cell.getProps().getBorder().getRight().assign(override.getBorder().getRight(), 30);
            }

            // Clearing the row means row-level handlers have no row to write to after </w:tr>.
            rdr.getParaStatus().row = null;
        }
    }
    /** The override style (applies only to one row) - we duplicate style but create override variables. */
    private static class tblPrExControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(tblPrExChildControls);
            // The override starts as a copy of the table's properties. tableProps is then pointed
            // at the override, so the table-level child handlers write to this row only and leave
            // the table unchanged.
            rdr.getParaStatus().row.getProps().createOverride(rdr.getParaStatus().table.getProps());
            rdr.getParaStatus().tableProps = rdr.getParaStatus().row.getProps().getOverride();
            // Each push here is matched by the pop in handleEnd.
            rdr.getParaStatus().propsStack.push(rdr.getParaStatus().tableProps);
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
            rdr.getParaStatus().tableProps = null;
            rdr.getParaStatus().propsStack.pop();
        }
    }
    /** The styles for the rows. */
    private static class trPrControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(trPrChildControls);
            // Row properties go to the style while a style definition is being read, and to the
            // current row otherwise. The row handlers that follow write through rowProps.
            if (rdr.currentStyle != null)
	            rdr.getParaStatus().rowProps = rdr.currentStyle.getRowProps();
            else
            	rdr.getParaStatus().rowProps = rdr.getParaStatus().row.getProps();
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
        	rdr.getParaStatus().rowProps = null;
        }
    }
    /** Cant split between rows? If set, rows are kept on one page. */
    private static class cantSplitControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            rdr.getParaStatus().rowProps.getKeepTogether().setValue(toBoolean(s));
        }
    }
    /** Width after the last cell of a row. */
    private static class wAfterControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            // w:w must be present and an integer, or Integer.parseInt throws
            // NumberFormatException. The same holds for the other w:w and w:val reads parsed
            // without a null check.
            rdr.getParaStatus().rowProps.setTwipsAfter(Integer.parseInt(attributes.getValue("w:w")));
        }
    }
    /** Width before the first cell of a row. */
    private static class wBeforeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.setTwipsBefore(Integer.parseInt(attributes.getValue("w:w")));
        }
    }
    /** Grid columns after the last cell of a row. */
    private static class gridAfterControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.setCellsAfter(Integer.parseInt(attributes.getValue("w:val")));
        }
    }
    /** Grid columns before the first cell of a row. */
    private static class gridBeforeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.setCellsBefore(Integer.parseInt(attributes.getValue("w:val")));
        }
    }
    /** Row height. */
    private static class trHeightControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String val = attributes.getValue("w:val");
            // A missing w:val is stored as 0, which means automatic height.
            if (val == null)
                rdr.getParaStatus().rowProps.getHeight().setValue(0);
            
            else {
                // height of row in twips. positive = min height, negative = exact height (no allow for bigger), 0 = dont care/auto
                int h = Integer.parseInt(val);

                // Both spellings of the rule attribute are read. The hyphenated one is tried
                // first, and the camelCase one is used when it is missing or empty.
                String hrl = attributes.getValue("w:h-rule");
                if ((hrl == null) || (hrl.length() == 0))
                	hrl = attributes.getValue("w:hRule");

                // Example: w:val="400" with rule "exact" is stored as -400, and rule "auto" stores
                // 0. Any other rule, or no rule, keeps +400 as a minimum height.
                if (hrl != null) {
                    if (hrl.equals("exact"))
                        h = -h;
                    else if (hrl.equals("auto"))
                        h = 0;
                }
                Checks.check(h == 0);
                rdr.getParaStatus().rowProps.getHeight().setValue(h);
            }
        }
    }
    /** Cell spacing. */
    private static class row_tblCellSpacingControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().rowProps.getCellSpacing().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            rdr.getParaStatus().rowProps.getCellSpacing().getWidth().setValue(Integer.parseInt(s));
        }
    }
    /** Row alignment. */
    private static class row_jcControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {//<tr>.<trPr>.<jc w:val="center" />
            String val = attributes.getValue("w:val");
            rdr.getParaStatus().rowProps.getAlignment().setDocxJustify(val);
        }
    }
    /** Header row? */
    private static class tblHeaderControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            rdr.getParaStatus().row.getIsHeader().setValue(toBoolean(s));
        }
    }
    /** The table. */
    private static class tbl_topControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            // A tag without w:w sets this padding side to 0 rather than leaving it unchanged. The
            // same applies to the other three sides.
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getTop().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getTop().setValue(Integer.parseInt(w));
        }
    }
    /** The table. */
    private static class tbl_leftControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getLeft().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getLeft().setValue(Integer.parseInt(w));
        }
    }
    /** The table. */
    private static class tbl_bottomControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getBottom().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getBottom().setValue(Integer.parseInt(w));
        }
    }
    /** The table. */
    private static class tbl_rightControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String w = attributes.getValue("w:w");
            if (w == null)
                rdr.getParaStatus().tableProps.getPadding().getRight().setValue(0);
            else
	            rdr.getParaStatus().tableProps.getPadding().getRight().setValue(Integer.parseInt(w));
        }
    }
    /** The table. */
    private static class tblLayoutControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:type");
            // With no w:type the table is not auto-fit. "fixed" or "Fixed" also turn auto-fit off,
            // and any other value turns it on.
            if (s == null)
                rdr.getParaStatus().tableProps.getIsAutoFit().setValue(false);
            else
                rdr.getParaStatus().tableProps.getIsAutoFit().setValue(!(s.equals("Fixed") || s.equals("fixed"))); // may be fixed or Fixed
        }
    }
    /** The table. */
    private static class tblCellMarControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.applyStyle(tblCellMarChildControls);
        }
    }
    /** The table. */
    private static class tblStyleRowBandSizeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	// Row band size, column band size and tbstyle tcPr share one TableStyles per reader.
        	// Whichever tag comes first creates it and attaches it to currentStyle, so
        	// currentStyle must be non-null then.
        	if (rdr.tableStyles == null) {
        		rdr.tableStyles = new TableStyles();
    			rdr.currentStyle.setTblStyles(rdr.tableStyles);
        	}

            rdr.tableStyles.horzBandSize = Integer.parseInt(attributes.getValue("w:val"), 10);
        }
    }
    /** The table. */
    private static class tblStyleColBandSizeControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	if (rdr.tableStyles == null) {
        		rdr.tableStyles = new TableStyles();
    			rdr.currentStyle.setTblStyles(rdr.tableStyles);
        	}

            rdr.tableStyles.vertBandSize = Integer.parseInt(attributes.getValue("w:val"), 10);
        }
    }
    /** The table. */
    private static class tblLookControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	boolean firstRow = false, lastRow = false, firstCol = false, lastCol = false, noHBand = false, noVBand = false;
            
        	// first pass bit mask
        	String s = attributes.getValue("w:val");
        	if (s != null) {
        		// w:val is a hex mask. Example: "04A0" is 0x4A0, which sets firstRow (0x20),
        		// firstCol (0x80) and noVBand (0x400). lastRow, lastCol and noHBand stay false.
        		int val = Integer.parseInt(s, 16);
        		firstRow = (val & 32) > 0;
        		lastRow = (val & 64) > 0;
        		firstCol = (val & 0x80) > 0;
        		lastCol = (val & 0x10) > 0;
        		noHBand = (val & 0x200) > 0;
        		noVBand = (val & 0x400) > 0;
        	}

            // Atributes: firstRow='true' lastRow='true' firstColumn='true' lastColumn='true' noHBand='true' noVBand='true'
        	s = attributes.getValue("w:firstRow");
        	if (s != null)
        		firstRow = parseOnOff(s);
        	
        	s = attributes.getValue("w:lastRow");
        	if (s != null)
        		lastRow = parseOnOff(s);
        	
        	s = attributes.getValue("w:firstColumn");
        	if (s != null)
        		firstCol = parseOnOff(s);
        	
        	s = attributes.getValue("w:lastColumn");
        	if (s != null)
        		lastCol = parseOnOff(s);
        	
        	s = attributes.getValue("w:noHBand");
        	if (s != null)
        		noHBand = parseOnOff(s);
        	
        	s = attributes.getValue("w:noVBand");
        	if (s != null)
        		noVBand = parseOnOff(s);

        	// Both bands in each direction follow one flag, so noVBand turns off band1Vert and
        	// band2Vert together.
        	rdr.getParaStatus().tableProps.getTblStyleProps().band1Vert = !noVBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().band2Vert = !noVBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().band1Horz = !noHBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().band2Horz = !noHBand; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().firstCol = firstCol; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().lastCol = lastCol; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().firstRow = firstRow; 
        	rdr.getParaStatus().tableProps.getTblStyleProps().lastRow = lastRow; 
        }
    }
    /** The table. */
    private static class tblWControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getWidth().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            int w = (s == null ? 0 : Integer.parseInt(s));
            rdr.getParaStatus().tableProps.getWidth().getWidth().setValue(w);
        }
    }
    /** The table. */
    private static class tbl_shdControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.readShading(attributes, rdr.getParaStatus().tableProps.getBackground(), false);
        }
    }
    /** The table. */
    private static class tbl_jcControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getAlignment().setDocxJustify(attributes.getValue("w:val"));
        }
    }
    /** The table. */
    private static class tblCellSpacingControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getCellSpacing().setDocxType(attributes.getValue("w:type"));

            String s = attributes.getValue("w:w");
            rdr.getParaStatus().tableProps.getCellSpacing().getWidth().setValue(Integer.parseInt(s));
        }
    }
    /** The table. */
    private static class tblIndControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            rdr.getParaStatus().tableProps.getLeftMargin().setDocxType(attributes.getValue("w:type"));
            String s = attributes.getValue("w:w");
            // The type is always recorded, but the indent width is only changed when w:w is
            // present.
            if (s != null)
                rdr.getParaStatus().tableProps.getLeftMargin().getWidth().setValue(Integer.parseInt(s));
        }
    }
    /** The table. */
    private static class tblOverlapControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            String s = attributes.getValue("w:val");
            // Overlap is allowed for any value except "never". w:val must be present.
            rdr.getParaStatus().tableProps.getOverlap().setValue(!s.equals("never"));
        }
    }
    /** The table. */
    private static class tblBordersControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
            // This only switches to the border tag handlers. Those handlers read and apply the
            // individual borders.
            rdr.applyStyle(borderStyles);
        }
    }
    /** The table. */
    private static class tbstyle_tcprControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tbstyleTcPrChildControls);

        	// The TableStyles is created after the handlers are switched, but before any child tag
        	// is read. This ensures children find it already attached to currentStyle.
        	if (rdr.tableStyles == null) {
        		rdr.tableStyles = new TableStyles();
        		rdr.currentStyle.setTblStyles(rdr.tableStyles);
        	}
        }

        @Override
        void handleEnd(WordMLReader rdr, String tagName)
        {
        	rdr.getParaStatus().cellProps = null;
        }
    }
    /**
     * The grid of the table.
     */
    private static class tblGridControl extends WordMLControl
    {
        @Override
        void applyAttributes(WordMLReader rdr, String tagName, OfficeMLAttributes attributes)
        {
        	rdr.applyStyle(tblGridChildControls);
        }
    }
    /**
     * Tracks which borders of a cell have been set.
     */
    private static class CellBordersSet
    {
    	private boolean leftSet = false;
        private boolean bottomSet = false;
		/**
		 * Only leftSet is read in this file, by trControl.handleEnd. The flags are set while
		 * borders are read.
		 */
		public void setLeftSet()
        {
			leftSet = true;
        }
		public void setBottom()
        {
			bottomSet = true;
        }
		public boolean isLeftSet()
        {
			return leftSet;
        }
		public boolean isBottom()
        {
			return bottomSet;
        }

        private CellBordersSet() {
            leftSet = false;
        }
    }

    private static Map blockHandlers;
    private static Map assertHandlers;
    private static Map addHandlers;
    private static Map txbxContentHandlers;
    private static Map assignHandlers;
    private static Map fldCharHandlers;
    private static Map fldSimpleHandlers;
    private static Map equalsHandlers;
    private static Map factoryHandlers;
    private static Map getHandlers;
    private static Map getBottomHandlers;
    private static Map tblHandlers;
    private static Map tblPrHandlers;
    private static Map tblStylePrHandlers;
    private TableStyle currentTableStyle;
    private ByteArrayOutputStream binaryBuffer;
    private boolean enabled;
    private ParaListIndex listIndex;
    private int count = 0;
    private LinkedList stack;
    private boolean pending;
    private int dpi = 96;
    private Map idMap = new HashMap<>();
    private static String[] sides;
    private static class tblpPrControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.currentParaStatus().table.setAbsPositioned(true);
            // Distances and positions must be integer strings, otherwise Integer.parseInt throws
            // NumberFormatException.
            String leftFromText = atts.getValue("w:leftFromText");
            if (leftFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getLeft().setValue(Integer.parseInt(leftFromText));
            String topFromText = atts.getValue("w:topFromText");
            if (topFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getTop().setValue(Integer.parseInt(topFromText));
            String rightFromText = atts.getValue("w:rightFromText");
            if (rightFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getRight().setValue(Integer.parseInt(rightFromText));
            String bottomFromText = atts.getValue("w:bottomFromText");
            if (bottomFromText != null)
                reader.currentParaStatus().table.getProps().getPadding().getBottom().setValue(Integer.parseInt(bottomFromText));

            String horzAnchor = atts.getValue("w:horzAnchor");
            // Without an anchor attribute, the relative position falls back to (byte) 2. The same
            // applies to the vertical anchor.
            if (horzAnchor != null)
                reader.currentParaStatus().table.getPositionHorizontalRelative().setDocxPositionRelative(horzAnchor);
            else
                reader.currentParaStatus().table.getPositionHorizontalRelative().setValue((byte) 2);
            String vertAnchor = atts.getValue("w:vertAnchor");
            if (vertAnchor != null)
                reader.currentParaStatus().table.getPositionVerticalRelative().setDocxPositionRelative(vertAnchor);
            else
                reader.currentParaStatus().table.getPositionVerticalRelative().setValue((byte) 2);

            String tblpX = atts.getValue("w:tblpX");
            if (tblpX != null)
                reader.currentParaStatus().table.getLeft().setValue(Integer.parseInt(tblpX));
            String tblpY = atts.getValue("w:tblpY");
            if (tblpY != null)
                reader.currentParaStatus().table.getTop().setValue(Integer.parseInt(tblpY));

            // An unsupported horizontal spec traps and is not applied. An unsupported vertical
            // spec, below, is skipped without a trap.
            String tblpXSpec = atts.getValue("w:tblpXSpec");
            if (tblpXSpec != null) {
                if (!tblpXSpec.equals("left") && !tblpXSpec.equals("center") && !tblpXSpec.equals("right"))
                    Checks.trap();
                else
                    reader.currentParaStatus().table.getPositionHorizontal().setDocxJustify(tblpXSpec);
            }
            String tblpYSpec = atts.getValue("w:tblpYSpec");
            if (tblpYSpec != null && (tblpYSpec.equals("top") || tblpYSpec.equals("center") || tblpYSpec.equals("bottom")))
                reader.currentParaStatus().table.getPositionVertical().setDocxVertAlign(tblpYSpec);
        }
    }
    private static class tblStyleControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            String styleName = atts.getValue("w:val");
            ParaStyle style = reader.document.getHeader().getStyle(styleName);
            // An unknown style name is ignored. Props are copied only while a tblPr has set
            // tableProps.
            if (style != null && reader.currentParaStatus().tableProps != null) {
                if (style.getTableProps() != null)
                    reader.currentParaStatus().tableProps.assign(style.getTableProps(), 22);
                reader.currentParaStatus().tableProps.getStyle().setValue(style.getId());
            }
        }
    }
    private static class tblStylePrControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            // The TableStyles set is created on first use and attached to the current paragraph
            // style. reader.paraStyle must therefore be set whenever a tblStylePr appears.
            if (reader.tableStyles == null) {
                reader.tableStyles = new TableStyles();
                reader.paraStyle.setTblStyles(reader.tableStyles);
            }
            reader.currentTableStyle = new TableStyle(atts.getValue("w:type"));
            reader.currentParaStatus().propStack.push(reader.currentTableStyle);
            reader.pushHandlers(tblStylePrHandlers);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().propStack.pop();
            // The table style is stored under its w:type name only at the end, after its child
            // elements have filled it.
            reader.tableStyles.setTableStyle(reader.currentTableStyle.name, reader.currentTableStyle);
            reader.currentTableStyle = null;
        }
    }
    private static class tblPrControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.pushHandlers(tblPrHandlers);
            // inside a style definition the props belong to the style, else to the current table
            if (reader.paraStyle != null)
                reader.currentParaStatus().tableProps = reader.paraStyle.getTableProps();
            else
                reader.currentParaStatus().tableProps = reader.currentParaStatus().table.getProps();
            // Auto fit is switched on before any child element of tblPr is read.
            reader.currentParaStatus().tableProps.getIsAutoFit().setValue(true);
            reader.currentParaStatus().propStack.push(reader.currentParaStatus().tableProps);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            // tableProps is read from the top before the pop, so after this element ends it still
            // points at the props this element filled. tblControl.handleEnd reads them and then
            // resets the field to null. The cast requires the top of the stack to be an
            // ElementTableProps.
            reader.currentParaStatus().tableProps = (ElementTableProps) reader.currentParaStatus().propStack.peek();
            reader.currentParaStatus().propStack.pop();
        }
    }
    private static class tblControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.pushHandlers(tblHandlers);
            // The enclosing status is saved first. The fields set below belong to the table's own
            // status.
            reader.pushParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().rowIndex = 0;
            // Inside a table there is no flat element list, because content goes into cells. The
            // bookmark handlers check for this null.
            reader.currentParaStatus().elementList = null;
            reader.currentParaStatus().table = new ElementTable();
            // Level is the nesting depth. A top-level table gets 1, and a table inside one of its
            // cells gets 2.
            reader.currentParaStatus().table.setLevel(++reader.height);
            reader.currentParaStatus().propStack.push(reader.currentParaStatus().table.getProps());
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().propStack.pop();
            ElementTable table = reader.currentParaStatus().table;
            // A table with no rows is never added to the enclosing list; its status and height
            // still end.
            if (table.getNumRows() == 0) {
                reader.popParaStatus();
                reader.height--;
                return;
            }

            // a table directly following a table with the same style is merged into the previous one
            boolean addTable = true;
            // Merge this table into the previous one only when neither is absolutely positioned
            // and their styles match: both have no style, or both have the same style name.
            // paraStatusAt(1) is the status saved by pushParaStatus in applyAttributes, which
            // holds the list the table would be added to.
            if (!table.isAbsPositioned() && reader.paraStatusAt(1).elementList.size() > 0) {
                Element element = reader.paraStatusAt(1).elementList.getTail();
                if (element instanceof ElementTable) {
                    ElementTable previous = (ElementTable) element;
                    if (!previous.isAbsPositioned() && (table.getProps().getStyle().getValue() == null
                            && previous.getProps().getStyle().getValue() == null || table.getProps().getStyle().getValue()
                            != null
                            && table.getProps().getStyle().getValue().equals(previous.getProps().getStyle().getValue()))) {
                        for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++)
                            previous.addRow(table.getRow(rowNum));
                        // The merged table keeps the previous table's grid columns and appends
                        // only the columns past its own count. With 3 previous columns and 5 new
                        // ones, columns 3 and 4 are copied.
                        Checks.trap(previous.getProps().getGridCols().size() < table.getProps().getGridCols().size());
                        for (int col = previous.getProps().getGridCols().size(); col
                                < table.getProps().getGridCols().size(); col++)
                            previous.getProps().getGridCols().add(table.getProps().getGridCols().get(col));
                        // From here on, table is the merged table, so the border pass and
                        // normalize run over all of its rows. addTable stays false because
                        // previous is already in the list.
                        table = reader.currentParaStatus().table = previous;
                        addTable = false;
                    }
                }
            }

            // cells of the last row without their own bottom border take the row's (or table's) bottom border
            for (int rowNum = 0; rowNum < table.getNumRows(); rowNum++) {
                ElementRow row = table.getRow(rowNum);
                boolean lastRow = rowNum >= table.getNumRows() - 1;
                for (int cellNum = 0; cellNum < row.getNumCells(); cellNum++) {
                    ElementCell cell = row.getCell(cellNum);
                    CellBordersSet bordersSet = (CellBordersSet) cell.getVisitorData();
                    if (bordersSet != null) {
                        if (lastRow && !bordersSet.isBottom()) {
                            ElementTableProps override = row.getProps().getOverride();
                            if (override == null)
                                override = reader.currentParaStatus().table.getProps();
                            cell.getProps().getBorder().getBottom().assign(override.getBorder().getBottom(), 30);
                        }
                        // Clearing the marker stops a later merge from applying the last-row rule
                        // again to a row that is no longer last.
                        cell.setVisitorData(null);
                    }
                }
            }

            table.normalize();
            if (reader.currentParaStatus().tableProps != null) {
                TableStyleProps props = new TableStyleProps(reader.currentParaStatus().tableProps.getTblStyleProps());
                reader.currentParaStatus().tableProps.setTblStyleProps(props);
            }
            reader.currentParaStatus().tableProps = null;
            // The status is popped before the table is added, so the table goes into the enclosing
            // list and not the one used while reading rows. height is lowered to match the
            // increment in applyAttributes.
            reader.popParaStatus();
            if (addTable)
                reader.currentParaStatus().elementList.addLinked(table);
            reader.height--;
        }
    }
    private static class hlinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementLink elem;
            String dest = atts.getValue("w:dest");
            String bookmark = atts.getValue("w:bookmark");
            // dest takes precedence over bookmark, and an empty string counts as absent. Every
            // link started here is closed by the ElementLinkEnd added in handleEnd.
            if (dest != null && dest.length() > 0)
                elem = new ElementLink(dest, 0);
            else if (bookmark != null && bookmark.length() > 0) {
                elem = new ElementLink(atts.getValue("w:bookmark"), 1);
            } else {
                AssertException._assert(false);
                elem = new ElementLink("http://localhost", 0); // just add something
            }
            reader.currentParaStatus().elementList.addLinked(elem);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().elementList.addLinked(new ElementLinkEnd());
        }
    }
    private static class hyperlinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementLink elem = null;
            String anchor = atts.getValue("w:anchor");
            // An internal anchor takes precedence over an external relationship. If neither gives
            // a target, a "#" link is added so that handleEnd still has a start to close.
            if (anchor != null) {
                elem = new ElementLink(anchor, 1);
            } else {
                String rId = atts.getValue("r:id");
                if (rId != null) {
                    String url = reader.opcReader.getRelationship((Object) rId).getTarget();
                    if (url != null)
                        elem = new ElementLink(url, rId);
                }
                if (elem == null)
                    elem = new ElementLink("#", 0);
            }
            reader.currentParaStatus().elementList.addLinked(elem);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) {
            reader.currentParaStatus().elementList.addLinked(new ElementLinkEnd());
        }
    }
    private static class bookmarkStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementMark mark = new ElementMark(atts.getValue("w:name"));
            if (mark.getName().equals("_GoBack"))
                return; // do not put this mark into the doc

            // ignore a _Toc mark that directly follows another mark
            if (mark.getName().startsWith("_Toc"))
                if (reader.currentParaStatus().elementList != null)
                    if (reader.currentParaStatus().elementList.size() > 0)
                        if (reader.currentParaStatus().elementList.getTail() instanceof ElementMark)
                            return;

            // if we are in the middle of a table, we do not have a current elements
            ElementList elements = reader.currentParaStatus().elementList;
            if (elements == null)
                return;
            // A pair is recorded only for marks that were actually added to a list. An end whose
            // start was skipped therefore finds no pair and is ignored. w:id must be an integer
            // string.
            int id = Integer.parseInt(atts.getValue("w:id"));
            MarkPair pair = new MarkPair(mark, id);
            reader.elements.add(pair);
            elements.addLinked(mark);
        }
    }
    private static class bookmarkEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            int id = Integer.parseInt(atts.getValue("w:id"));
            // Only the first open pair with this id is closed and removed, so a repeated end for
            // the same id adds nothing.
            for (int i = 0; i < reader.elements.size(); i++) {
                MarkPair pair = (MarkPair) reader.elements.get(i);
                if (pair.bookmarkId != id)
                    continue;

                ElementList elements = reader.currentParaStatus().elementList;
                if (elements != null)
                    elements.addLinked(new ElementMarkEnd(pair.mark));
                // note - if end is on a different level (table), just drop it

                reader.elements.remove(i);
                break;
            }
        }
    }
    /**
     * An open bookmark: the mark added to the document and the id that its end element will carry.
     * It stays in reader.elements until matched.
     */
    private static class MarkPair {
        public ElementMark mark;

        public int bookmarkId;

        public MarkPair(ElementMark mark, int id) {
            this.mark = mark;
            bookmarkId = id;
        }
    }
    private static class annotationControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            String type = atts.getValue("w:type");
            // Start and end are matched by aml:id, the same way w:id is used by bookmarkStart and
            // bookmarkEnd. An end with no open start is ignored.
            if (type.equals("Word.Bookmark.Start")) {
                ElementMark mark = new ElementMark(atts.getValue("w:name"));
                int id = Integer.parseInt(atts.getValue("aml:id"));
                MarkPair pair = new MarkPair(mark, id);
                reader.elements.add(pair);
                reader.currentParaStatus().elementList.addLinked(mark);
                return;
            }

            if (type.equals("Word.Bookmark.End")) {
                int id = Integer.parseInt(atts.getValue("aml:id"));
                for (int i = 0; i < reader.elements.size(); i++) {
                    MarkPair pair = (MarkPair) reader.elements.get(i);
                    if (pair.bookmarkId == id) {
                        reader.currentParaStatus().elementList.addLinked(new ElementMarkEnd(pair.mark));
                        reader.elements.remove(i);
                        return;
                    }
                }
                return;
            }
        }
    }
    private static class fldSimpleControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            reader.setFieldStatus(reader.currentFieldStatus());
            reader.pushParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().fieldStatus = reader.currentFieldStatus();
            reader.currentFieldStatus().text = new StringBuffer(atts.getValue("w:instr"));
            reader.currentParaStatus().elementList = new ElementList();
            // Depth 1 marks a simple field whose instruction comes whole from w:instr. fldChar
            // uses depths 2 and 3.
            reader.currentFieldStatus().depth = 1;

            reader.pushHandlers(fldSimpleHandlers);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) throws WordMLException, TinyException {
            reader.endField(true, reader.currentParaStatus().charProps, null);
        }
    }
    private static class fldCharControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) throws WordMLException,
                                                                                        TinyException {
            String type = atts.getValue("w:fldCharType");
            // A complex field runs as begin, instruction text, an optional separate, the result,
            // then end. Depth is 2 while the instruction is read and 3 after separate.
            if (type.equals("begin")) {
                reader.setFieldStatus(reader.currentFieldStatus());
                reader.pushParaStatus(reader.currentParaStatus());
                reader.currentParaStatus().fieldStatus = reader.currentFieldStatus();
                reader.currentFieldStatus().text = new StringBuffer();
                reader.currentParaStatus().elementList = new ElementList();
                reader.currentFieldStatus().depth = 2;
                reader.currentFieldStatus().element = null;
            } else if (type.equals("separate")) {
                AssertException._assert(reader.currentFieldStatus().depth == 2);
                // Elements collected between begin and separate are discarded, so the list holds
                // only the result runs.
                reader.currentParaStatus().elementList.clear();
                reader.currentFieldStatus().depth = 3;
            } else if (type.equals("end")) {
                AssertException._assert(reader.currentFieldStatus().depth == 2 || reader.currentFieldStatus().depth == 3);

                reader.endField(false, reader.currentFieldStatus().element, reader.currentFieldStatus().name);
            } else
                AssertException._assert(false);

            // The handler set is pushed for every fldCharType, including end.
            reader.pushHandlers(fldCharHandlers);
        }
    }
    private static class ffDataControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts)
            throws TinyException, WordMLException {
            try {
                // The ffData subtree is captured as a raw fragment, and at its end the fragment is
                // stored as the field name.
                reader.saxHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getCurrentPath(), reader.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader reader, String path) throws TinyException, WordMLException {
            try {
                reader.currentFieldStatus().name = reader.saxHandler.endFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getCurrentPath(), reader.lineNumber);
            }
        }
    }
    private static class instrTextControl extends WordMLControl {
        // attrs  : null
        // content: text
        @Override
        void applyText(WordMLReader reader, String path, String textContent) {
            // Character properties are taken from the first instruction chunk only, and later
            // chunks are just appended. For fldSimple the text is never empty here, so no element
            // is created.
            if (reader.currentFieldStatus().text.length() == 0) {
                reader.currentFieldStatus().element = new ElementChar();
                reader.currentFieldStatus().element.assign(reader.currentParaStatus().charProps, 47);
            }
            reader.currentFieldStatus().text.append(textContent);
        }
    }
    private static class txbxContentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) throws WordMLException {
            // The text box body becomes the current list until the element ends, when the saved
            // status is restored.
            reader.pushParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().elementList = reader.currentBlockItem().textbox.getElementBody();
            reader.pushHandlers(txbxContentHandlers);
        }

        @Override
        void handleEnd(WordMLReader reader, String path) throws TinyException, WordMLException {
            reader.popParaStatus();
        }
    }
    private static class wrapControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            String type = atts.getValue("type");
            if (type != null)
                reader.currentBlockItem().block.getWrap().setDocxWrap(type);
            else
                reader.currentBlockItem().block.getWrap().setValue((byte) 115);
        }
    }
    private static class body_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 0);
            ElementList elements = reader.currentParaStatus().elementList;
            AssertException._assert(elements == null || elements.size() == 0);
            // The start is held in pendingElements because no paragraph list exists yet at body
            // level.
            reader.currentParaStatus().pendingElements.add(start);
        }
    }
    private static class p_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementPermStart start = createPermStart(atts, 1);
            reader.currentParaStatus().elementList.addLinked(start);
        }
    }
    private static class tbl_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 2);
            reader.currentParaStatus().pendingElements.add(start);
        }
    }
    private static class tr_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 3);

            reader.currentParaStatus().pendingElements.add(start);
        }
    }
    private static class tc_permStartControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermStart start = createPermStart(atts, 4);
            ElementList elements = reader.currentParaStatus().elementList;
            // The start is attached directly once the cell has content, otherwise it is held in
            // pendingElements.
            if ((elements != null) && (elements.size() != 0))
                elements.addLinked(start);
            else
                reader.currentParaStatus().pendingElements.add(start);
        }
    }
    private static class body_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementPermEnd end = createPermEnd(atts, 0);
            ElementList elements = reader.currentParaStatus().elementList;
            // A body-level end is put inside the last paragraph. Otherwise it waits in
            // pendingElements.
            if (elements.getTail() instanceof ElementPara) {
                ((ElementPara) elements.getTail()).getElementBody().addLinked(end);
            } else {
                AssertException._assert(false);
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }
    private static class p_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            ElementPermEnd end = createPermEnd(atts, 1);
            ElementList elements = reader.currentParaStatus().elementList;
            AssertException._assert(elements != null && elements.size() >= 2);
            elements.addLinked(end);
        }
    }
    private static class tbl_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermEnd end = createPermEnd(atts, 2);
            // The end goes into the last cell of the last row when one exists. Otherwise it waits
            // in pendingElements.
            if (reader.currentParaStatus().table.getNumRows() > 0 && (reader.currentParaStatus().table.getLastRow().getNumCells() > 0))
                reader.currentParaStatus().table.getLastRow().getLastCell().addBody(end);
            else {
                Checks.trap();
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }
    private static class tr_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermEnd end = createPermEnd(atts, 3);
            if (reader.currentParaStatus().row.getNumCells() > 0) {
                Checks.trap();
                reader.currentParaStatus().row.getLastCell().addBody(end);
            } else {
                Checks.trap();
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }
    private static class tc_permEndControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader reader, String path, OfficeMLAttributes atts) {
            Checks.trap();
            ElementPermEnd end = createPermEnd(atts, 4);
            ElementList elements = reader.currentParaStatus().elementList;
            if ((elements != null) && (elements.size() != 0))
                elements.addLinked(end);
            else {
                AssertException._assert(false);
                reader.currentParaStatus().pendingElements.add(end);
            }
        }
    }

	private static int lastId;
	private static Map rowControls;
	private static Map cellControls;
	private static Map listControls;
	private static Map fontControls;
	private static Map footnoteControls;
	private static Map headerControls;
	/** What kind of content we are reading. */
	private int contentKind;
	private int nestingLevel = 0;
	/** Indexes to the images in the doc, indexed by their name. */
	private Map imageIndexByName;
	/** Name of the image we are currently loading. */
	private String pendingName;
	/** Data stream when we are reading binary data. */
	private ByteArrayOutputStream dataStream;
	private Map mediaByName;
	/** If true we are skipping an element. */
	private boolean skipping;
	private LinkedList nestedItems;
	private boolean hasPadding;
	private XmlSaxHandler xmlHandler;
	private int defaultDpi = 96;
	private Map horizontalRelativeMap = new HashMap<>();
	private Map verticalRelativeMap = new HashMap<>();
	private static class textboxControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			String id = attrs.getValue("id");
			if (id != null && id.length() > 0)
				tg.currentBlockItem().textbox.getId().setValue(id);

			String inset = attrs.getValue("inset");
			if (inset != null && inset.length() > 0)
			{
				StringTokenizer st = new StringTokenizer(inset);
				// Inset is left, top, right, bottom. The first nextToken(",") switches the
				// tokenizer to comma separators for the rest, and missing trailing values leave
				// those sides unchanged; e.g. "0.1in,0.05in" sets only left and top.
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getLeft().setValue(parseLength(st.nextToken(",")));
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getTop().setValue(parseLength(st.nextToken(",")));
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getRight().setValue(parseLength(st.nextToken(",")));
				if (st.hasMoreTokens()) tg.currentBlockItem().textbox.getInset().getBottom().setValue(parseLength(st.nextToken(",")));
			}

			String insetmode = attrs.getValue("insetmode");
			if (insetmode != null && insetmode.length() > 0)
			{
				Checks.trap();
				if (insetmode.equals("auto"))
					tg.currentBlockItem().textbox.getInsetModeAuto().setValue(true);
				else if (insetmode.equals("custom"))
					tg.currentBlockItem().textbox.getInsetModeAuto().setValue(false);
				else
				{
					Checks.trap(); // unknown value -- ignore for now
				}
			}

			String style = attrs.getValue("style");
			if (style != null)
			{
				// The general style is applied first; the loop below then reads the textbox-only
				// keys from the same string.
				tg.applyStyle(tg.currentBlockItem().textbox, style);
				for (StringTokenizer st = new StringTokenizer(style); st.hasMoreTokens();)
				{
					// Each ';'-separated entry is split at its first colon into key and value.
					String pair = st.nextToken(";");
					int ix = pair.indexOf(':');
					String key = pair.substring(0, ix);
					String value = pair.substring(++ix);
					if (key.equals("mso-fit-shape-to-text"))
						tg.currentBlockItem().textbox.getFitShapeToText().setValue(parseFlag(value) || value.equals("t"));
					else if (key.equals("mso-next-textbox"))
						tg.currentBlockItem().textbox.getNextTextbox().setValue(value);
					else if (key.equals("v-text-anchor"))
						tg.currentBlockItem().textbox.getTextAnchor().setDocxAnchor(value);
					else if (key.equals("layout-flow"))
						tg.currentBlockItem().textbox.getLayoutFlow().setDocxLayoutFlow(value);
					else if (Checks.isDebug())
					{
						// Debug builds only: trap on a style key that is neither handled here nor
						// listed in knownStyleKeys.
						boolean found = false;
						for (String key2 : knownStyleKeys)
							if (key2.equals(key))
							{
								found = true;
								break;
							}
						Checks.trapIf(!found);
					}
				}
			}

			tg.applyMap(textboxControls);
		}

	}
	private static class strokeControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			String color = attrs.getValue("color");
			if (color != null && color.length() > 0)
			{
				Checks.trap();
				tg.currentBlockItem().block.getBorder().getColor().setValue(color);
			}

			String dash = attrs.getValue("dashstyle");
			if (dash != null && dash.length() > 0)
			{
				// Order matters: a value such as "dashdot" contains both words and is matched as
				// dash. Values matching none of these leave the border type unchanged.
				if (dash.equals("solid"))
					tg.currentBlockItem().block.getBorder().setType(1);
				else if (dash.contains("dash"))
					tg.currentBlockItem().block.getBorder().setType(11);
				else if (dash.contains("dot"))
					tg.currentBlockItem().block.getBorder().setType(9);
			}

		}
	}
	private static class imagedataControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			// For content kind 7 the image is looked up by its src name in imageIndexByName, which
			// binData fills when it ends. The binData element must therefore come first; a src with
			// none, such as a linked image, sets no index.
			if (tg.contentKind == 7)
			{
				String rid = attrs.getValue("src");
				tg.pendingName = rid;
				Integer pi2 = (Integer) tg.imageIndexByName.get(rid);
				if (pi2 != null)
					tg.currentBlockItem().pict.setImageIndex(pi2);
			}
			else
			{
				String rid = attrs.getValue("r:id");
				// Without r:id the picture is marked not legit and title and crop are skipped.
				if (rid == null || rid.length() == 0)
				{
					if (tg.currentBlockItem().pict != null)
						tg.currentBlockItem().pict.setLegit(false);
					return;
				}
				tg.loadImage(rid);
			}

			String val = attrs.getValue("o:title");
			if (val != null && val.length() > 0)
			{
				tg.currentBlockItem().pict.setName(val);
			}

			val = attrs.getValue("croptop");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getTop().setValue(parseLength(val));

			val = attrs.getValue("cropleft");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getLeft().setValue(parseLength(val));

			val = attrs.getValue("cropright");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getRight().setValue(parseLength(val));

			val = attrs.getValue("cropbottom");
			if (val != null)
				tg.currentBlockItem().pict.getCrop().getBottom().setValue(parseLength(val));
		}

	}
	private static class shapeControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs)
		{
			String val = attrs.getValue("alt");
			if (val != null && val.length() > 0)
				if (val.startsWith("<wr:") || val.startsWith("</wr:"))
				try
				{
					tg.currentBlockItem().pict.setTag(BaseTag.factory(val, 0, true));
				}
				catch (TagException e)
				{
					// ignore errors -- probably tried to parse a tag we did not know
				}

			val = attrs.getValue("type");
			if (val == null)
                return;

            // Only t75 (picture) and t202 (textbox) shapes get the attributes below; any other
            // type returns here.
            if (val.equals("#_x0000_t75"))
				tg.currentBlockItem().pict.setLegit(true);
			else if (val.equals("#_x0000_t202"))        // Standard shape type textbox
			{
				// The picture becomes a textbox, and pict is cleared so pictControl adds the
				// textbox through the block branch.
				tg.currentBlockItem().block = tg.currentBlockItem().textbox = new ElementTextbox(tg.currentBlockItem().pict);
				tg.currentBlockItem().pict = null;
				tg.currentBlockItem().block.getBorder().setWidthNoDirty(20);
			}
			else
                return;

			if (tg.currentBlockItem().textbox != null)
			{
				val = attrs.getValue("id");
				if (val != null)
					tg.currentBlockItem().textbox.getId().setValue(val);
			}

			val = attrs.getValue("stroked");
			if (val != null && val.equals("f"))
				tg.currentBlockItem().block.getBorder().setTypeNoDirty(12);

			val = attrs.getValue("filled");
			if (val != null && val.equals("f"))
				tg.currentBlockItem().block.getBackground().setBackPatternNoDirty(-1);

			val = attrs.getValue("strokecolor");
			if (val != null && val.length() > 0)
				tg.currentBlockItem().block.getBorder().getColor().setValue(val);

			val = attrs.getValue("strokeweight");
			if (val != null && val.length() > 0)
				tg.currentBlockItem().block.getBorder().setWidth(parseLength(val));
			// Recomputed after stroke color and weight are read so the theme is applied to the
			// final values.
			tg.currentBlockItem().block.getBorder().calculateColor(tg.getTheme3());

			val = attrs.getValue("fillcolor");
			if (val != null && val.length() > 0)
			{
				tg.currentBlockItem().block.getBackground().getColorBackground().setValue(val);
				tg.currentBlockItem().block.getBackground().setBackPattern(0);
			}
			// Same for the background, after fillcolor.
			tg.currentBlockItem().block.getBackground().calculateColor(tg.getTheme3());

			// Both relative positions are reset before applyStyle so that a position given in the
			// style overrides them.
			tg.currentBlockItem().block.getPositionHorizontalRelative().setValueNoDirty((byte) 0);
			tg.currentBlockItem().block.getPositionVerticalRelative().setValueNoDirty((byte) 0);

			tg.applyStyle(tg.currentBlockItem().block, attrs.getValue("style"));

			val = attrs.getValue("o:gfxdata");
			if (val != null && val.length() > 0)
				tg.currentBlockItem().block.getGfxdata().setValue(val);

			tg.applyMap(shapeControls);
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws WordMLException
		{
			// Size and scale are only computed for real pictures; a shape converted to a textbox
			// stops here.
			if (!(tg.currentBlockItem().block instanceof ElementPict))
				return;
			if (!tg.currentBlockItem().pict.isLegit())
				return;

			if (tg.currentBlockItem().block.getWrap().getValue() == 110)
			{
				tg.currentBlockItem().block.getPadding().getLeft().setValueNoDirty(0);
				tg.currentBlockItem().block.getPadding().getRight().setValueNoDirty(0);
			}

			try
			{
				DocHeader.PictData pd = tg.document.getHeader().getPicture(tg.currentBlockItem().pict.getImageIndex());
				if (pd.getBitmapType() == 9 || pd.getBitmapType() == 7)
				{
					// For bitmap types 9 and 7 the pixel size comes from the block size at 1440
					// units per inch, rounded by adding 720. E.g. width 2880 at 96 dpi gives
					// (2880*96+720)/1440 = 192 px.
					tg.currentBlockItem().pict.setPixelWidth((tg.currentBlockItem().block.getWidth().getValue() * tg.defaultDpi + 720) / 1440);
					tg.currentBlockItem().pict.setPixelHeight((tg.currentBlockItem().block.getHeight().getValue() * tg.defaultDpi + 720) / 1440);
				}
				else
				{
					ImageInfo bmp = ImageHandler.readBitmapHeader(pd.getData(), pd.getBitmapType(), tg.defaultDpi, tg.defaultDpi);
					tg.currentBlockItem().pict.setPixelWidth(bmp.getSizeX());
					tg.currentBlockItem().pict.setPixelHeight(bmp.getSizeY());

					// Scale percentage = uncropped size (block plus crops) times 100 times image
					// dpi over pixel size times 1440 (72*20). E.g. 1440 wide, no crop, 96 dpi, 96
					// px gives 100. A dpi of -1 falls back to defaultDpi, and the result is kept
					// at least 1.
					int scale = ((tg.currentBlockItem().block.getWidth().getValue() + tg.currentBlockItem().pict.getCrop().getLeft().getValue() + tg.currentBlockItem().pict.getCrop().getRight().getValue()) * 100 * (bmp.getDpiX() == -1 ? tg.defaultDpi : bmp.getDpiX())) / (bmp.getSizeX() * 72 * 20);
					tg.currentBlockItem().pict.getxScale().setValueNoDirty(Math.max(scale, 1));
					scale = ((tg.currentBlockItem().block.getHeight().getValue() + tg.currentBlockItem().pict.getCrop().getTop().getValue() + tg.currentBlockItem().pict.getCrop().getBottom().getValue()) * 100 * (bmp.getDpiY() == -1 ? tg.defaultDpi : bmp.getDpiY())) / (bmp.getSizeY() * 72 * 20);
					tg.currentBlockItem().pict.getyScale().setValueNoDirty(Math.max(scale, 1));
				}
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}
	}
	/** This Element handler handles binData. */
	private static class binDataControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			tg.pendingName = attrs.getValue("w:name");

			// Base64 text arrives in one or more chunks through applyText and is decoded only in
			// handleEnd.
			tg.dataStream = new ByteArrayOutputStream();
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws WordMLException
		{
			try
			{
				// The image type is derived from the name; the name maps to the new index so a
				// later imagedata src can find it.
				int pi = tg.document.getHeader().addPicture(tg.pendingName, HtmlImage.stringToTypeNoError(tg.pendingName), Base64Encoder.decode(tg.dataStream.toByteArray()));

				tg.currentBlockItem().pict.setImageIndex(pi);

				tg.dataStream.close();
				tg.dataStream = null;
				tg.imageIndexByName.put(tg.pendingName, pi);
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}

		@Override
		void applyText(WordMLReader tg, String name, String text) throws WordMLException
		{
			try
			{
				tg.dataStream.write(text.getBytes());
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}
	}
	/** This handler handles pict. */
	private static class pictControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			BlockItem bi = tg.newBlockItem();
			bi.block = bi.pict = new ElementPict();
			tg.applyMap(pictControls);
			try
			{
				tg.xmlHandler.startCapture();
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws WordMLException
		{
			// Cleared only when endCapture consumes the capture below; otherwise finally cancels
			// it, including on the skipping return.
			boolean disableCapture = true;
			try
			{
				if (tg.skipping)
				{
					tg.endBlock();
					return;
				}

				// Precedence: a legit picture, then a non-picture block such as a converted
				// textbox, then for content kind 8 the captured XML as a drawing. Otherwise
				// nothing is added.
				if (tg.currentBlockItem().pict != null && tg.currentBlockItem().pict.isLegit())
					tg.currentParaStatus().container.addElement(tg.currentBlockItem().pict);
				else if (tg.currentBlockItem().block != null && !(tg.currentBlockItem().block instanceof ElementPict))
					tg.currentParaStatus().container.addElement(tg.currentBlockItem().block);
				else if (tg.contentKind == 8)
				{
					try
					{
						disableCapture = false;
						String sxml = tg.xmlHandler.endCapture();
						List media = tg.readMedia(sxml);
						ElementDrawing ed = new ElementDrawing();
						ed.setXmlDrawing(sxml);
						ed.addAllMedia(media);
						tg.currentParaStatus().container.addElement(ed);
					}
					catch (IOException e)
					{
						throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
					}
					catch (TinyException e)
					{
						throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
					}
				}

				tg.endBlock();

				tg.pendingName = null;
			}
			finally
			{
				try
				{
					if (disableCapture)
						tg.xmlHandler.cancelCapture();
				}
				catch (IOException e)
				{
					throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
				}
			}
		}
	}
	/** This Element handler handles OLE Object. */
	private static class OLEObjectControl extends WordMLControl
	{
		@Override
		void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws TinyException, WordMLException
		{
			String id = attrs.getValue("r:id");
			if (id != null && id.length() > 0)
			{
				tg.currentBlockItem().object.set_rIdObject(id);
				tg.loadObjectProps(id);
			}
			String val = attrs.getValue("ProgID");
			// ProgID is set even when absent, so the name may be null.
			tg.currentBlockItem().object.setName(val);
		}
	}
	/** This handler handles objects embedded in the doc. */
	private static class objectControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs) throws WordMLException
		{
			BlockItem bi = tg.newBlockItem();
			ElementObject obj = new ElementObject(tg.contentKind);
			bi.pict = bi.block = bi.object = obj;
			tg.applyMap(objectControls);
			try
			{
				tg.xmlHandler.startCapture();
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws TinyException, WordMLException
		{
			try
			{
				ElementObject obj = tg.currentBlockItem().object;
				try
				{
					// No r:id was found by the OLEObject child, so the captured XML is dropped and
					// a picture built from the object is added instead.
					if (obj.get_rIdObject() == null)
					{
						tg.xmlHandler.cancelCapture();
						log.warn("Embedded OLE Object " + obj.getName() + " has no embedded file. Replacing with picture of last rendering.");
						ElementPict pict = new ElementPict(obj);
						tg.currentParaStatus().container.addElement(pict);
						return;
					}

					obj.setXmlObject(tg.xmlHandler.endCapture());
				}
				catch (IOException e)
				{
					throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
				}
				tg.currentParaStatus().container.addElement(obj);
			}
			finally
			{
				// Runs even on an exception so the block item is always ended.
				tg.endBlock();
				tg.pendingName = null;
			}
		}
	}
	/** This Element handler handles srcRect. */
	private static class srcRectControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs)
		{
			/** Rectangle describing the source rect. The values are specified as percentage fixed-point values with a 1000 factor. For example, a value of 10,000 is a source rectangle that starts at 1% of the nominal shape's total height or width, and a value of 25,000 is a source rectangle that starts at 2.5%. */
			int l = 0;
			int r = 0;
			int t = 0;
			int b = 0;
			String val = attrs.getValue("l");
			if (val != null)
				l = Integer.parseInt(val);
			val = attrs.getValue("r");
			if (val != null)
				r = Integer.parseInt(val);
			val = attrs.getValue("t");
			if (val != null)
				t = Integer.parseInt(val);
			val = attrs.getValue("b");
			if (val != null)
				b = Integer.parseInt(val);
			if (l == 0 && t == 0 && r == 0 && b == 0)
                return;

			// Scales the cropped block size back to the full image size. E.g. width 7200 with l =
			// r = 25000 keeps half the width, so xfactor is 14400 and each side's crop is
			// 25000*14400/100000 = 3600.
			float xfactor = tg.currentBlockItem().block.getWidth().getValue() / (1f - l / 100000f - r / 100000f);
			// Truncated to a whole unit before computing the crops.
			xfactor = (int) xfactor;
			float yfactor = tg.currentBlockItem().block.getHeight().getValue() / (1f - t / 100000f - b / 100000f);
			yfactor = (int) yfactor;

			if (l != 0)
				tg.currentBlockItem().pict.getCrop().getLeft().setValue((int) (l * xfactor / 100000f + 0.5f));
			if (r != 0)
				tg.currentBlockItem().pict.getCrop().getRight().setValue((int) (r * xfactor / 100000f + 0.5f));
			if (t != 0)
				tg.currentBlockItem().pict.getCrop().getTop().setValue((int) (t * yfactor / 100000f + 0.5f));
			if (b != 0)
				tg.currentBlockItem().pict.getCrop().getBottom().setValue((int) (b * yfactor / 100000f + 0.5f));
		}

	}
	/** This Element handler handles a:blip. */
	private static class blipControl extends WordMLControl
	{
		@Override
		public void applyAttributes(WordMLReader tg, String name, OfficeMLAttributes attrs)
		{
			String val = attrs.getValue("r:embed");
			if (val != null)
				tg.loadImage(val);
		}

		@Override
		void handleEnd(WordMLReader tg, String name) throws TinyException, WordMLException
		{
			// Same sizing as the shape handler's handleEnd, except the scales here are set with
			// setValue rather than setValueNoDirty.
			if (!tg.currentBlockItem().pict.isLegit())
				return;

			try
			{
				DocHeader.PictData pd = tg.document.getHeader().getPicture(tg.currentBlockItem().pict.getImageIndex());
				if (pd.getBitmapType() == 9 || pd.getBitmapType() == 7)
				{
					tg.currentBlockItem().pict.setPixelWidth((tg.currentBlockItem().block.getWidth().getValue() * tg.defaultDpi + 720) / 1440);
					tg.currentBlockItem().pict.setPixelHeight((tg.currentBlockItem().block.getHeight().getValue() * tg.defaultDpi + 720) / 1440);
				}
				else
				{
					ImageInfo bmp = ImageHandler.readBitmapHeader(tg.document.getHeader().getPicture(tg.currentBlockItem().pict.getImageIndex()).getData(), pd.getBitmapType(), tg.defaultDpi, tg.defaultDpi);
					tg.currentBlockItem().pict.setPixelWidth(bmp.getSizeX());
					tg.currentBlockItem().pict.setPixelHeight(bmp.getSizeY());

					int scale = ((tg.currentBlockItem().block.getWidth().getValue() + tg.currentBlockItem().pict.getCrop().getLeft().getValue() + tg.currentBlockItem().pict.getCrop().getRight().getValue()) * 100 * (bmp.getDpiX() == -1 ? tg.defaultDpi : bmp.getDpiX())) / (bmp.getSizeX() * 72 * 20);
					tg.currentBlockItem().pict.getxScale().setValue(Math.max(scale, 1));
					scale = ((tg.currentBlockItem().block.getHeight().getValue() + tg.currentBlockItem().pict.getCrop().getTop().getValue() + tg.currentBlockItem().pict.getCrop().getBottom().getValue()) * 100 * (bmp.getDpiY() == -1 ? tg.defaultDpi : bmp.getDpiY())) / (bmp.getSizeY() * 72 * 20);
					tg.currentBlockItem().pict.getyScale().setValue(Math.max(scale, 1));
				}
			}
			catch (IOException e)
			{
				throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
			}
		}
	}

    private static Map rootControls;
    private static Map positionHControls;
    private static Map positionVControls;
    private static Map graphicDataControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private Map picIdByPath;
    private String shapeName;
    private boolean active;
    protected ArrayList pendingItems;
    protected ArrayList savedItems;
    private boolean started;
    private XmlSaxHandler fragmentHandler;
    private static String[] tokens;
    private static class spPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                tg.fragmentHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String nsUri) throws TinyException, WordMLException {
            try {
                tg.getBlockItem().pict.getSpPr().setValue(tg.fragmentHandler.endFragment());
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }
    }
    private static class blipFillControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(blipFillControls);
        }
    }
    private static class cNvPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.shapeName = attributes.getValue("name");
            tg.getBlockItem().pict.setName(tg.shapeName);
        }
    } // cNvPrControl
    private static class nvPicPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(nvPicPrControls);
        }
    } // nvPicPrControl
    private static class picControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(picControls);
        }
    } // picControl
    private static class chartDgmRelIdsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws TinyException {
            RelIdsResolver resolver = new RelIdsResolver(tg.opcReader);
            resolver.addRelId(attributes.getValue("r:dm"), tg.document.getHeader(), true);
            resolver.addRelId(attributes.getValue("r:lo"), tg.document.getHeader(), true);
            resolver.addRelId(attributes.getValue("r:qs"), tg.document.getHeader(), true);
            resolver.addRelId(attributes.getValue("r:cs"), tg.document.getHeader(), true);
            tg.getBlockItem().drawing = resolver.getDrawing();
        }
    } // chartDgmRelIdsControl
    // is it a Bitmap or an Office 2007 chart?
    private static class chartControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws WordMLException {
            boolean found = false;
            // if tag, promote to active block
            try {
                found = (null != BaseTag.factory(tg.shapeName, 0, true));
            } catch (TagException e) {
            }
            if (found) {
                tg.getBlockItem().block = tg.getBlockItem().chart = new ElementChart(tg.getBlockItem().pict);
                String id = attributes.getValue("r:id");

                String chartPath = "word/" + tg.opcReader.getRelationship((Object) id).getTarget();

                // get the chart xml
                try {
                    byte[] contents = tg.opcReader.getPartContents(chartPath);
                    if ((null == contents) || (contents.length == 0)) // missing chart??
                        tg.getBlockItem().chart.setChartXmlString(null);
                    else {
                        tg.getBlockItem().chart.setChartXmlString(new String(contents, "UTF8"));

                        // read chart rels
                        String chartRelPath = FileUtils.toBackslashes(chartPath);
                        int pos = chartRelPath.lastIndexOf('\\');
                        chartRelPath = chartRelPath.substring(0, pos) + "\\_rels" + chartRelPath.substring(pos)
                                + ".rels";
                        byte[] chartRelsPart = tg.opcReader.getPartContents(chartRelPath);
                        if (null != chartRelsPart) {
                            tg.document.getHeader().addChartRelFile(chartRelPath, chartRelsPart);

                            // put it in as part of the chart element and process the references in it
                            tg.getBlockItem().chart.setChartRelsPart(new String(chartRelsPart, "UTF8"));
                            XmlDocument xmlRels;
                            try {
                                xmlRels = XmlDocument.parse(new ByteArrayInputStream(chartRelsPart));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, tg.getCurrentPath(),
                                        tg.lineNumber);
                            }
                            XmlNodeList aNodes = xmlRels.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
                            for (Iterator iter = aNodes.iterator(); iter.hasNext(); ) {
                                XmlElement2 node = (XmlElement2) iter.next();
                                String target = node.getAttributeByName("Target");
                                String relType = node.getAttributeByName("Type");
                                if (null == target)
                                    continue;
                                String targetPath = FileUtils.joinPath("word/charts/", target);
                                byte[] aFile = tg.opcReader.getPartContents(targetPath);

                                if (target.startsWith("colors") || target.startsWith("style"))
                                    tg.getBlockItem().chart.addReferencedFile(targetPath, aFile);
                                else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(relType)) {
                                    int drawingId = tg.document.getHeader().addChartDrawing(aFile);
                                    tg.getBlockItem().chart.addReferencedDrawing(drawingId);
                                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(relType)) {
                                    String aFileName = ImageHandler.ensureCorrectExtension(targetPath, aFile);
                                    aFileName = "word/" + aFileName.substring(3);
                                    int picInd;
                                    if (tg.picIdByPath.containsKey(aFileName))
                                        picInd = ((Integer) tg.picIdByPath.get(aFileName)).intValue();
                                    else {
                                        picInd = tg.document.getHeader().addPicture(aFileName, HtmlImage.stringToTypeNoError(targetPath),
                                                aFile);
                                        tg.picIdByPath.put(aFileName, new Integer(picInd));
                                    }
                                    tg.getBlockItem().chart.addReferencedPic(picInd, node.getAttributeByName("Id"));
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                }
            } else {
                tg.getBlockItem().block = tg.getBlockItem().chartNative = new ElementChartNative(tg.getBlockItem().pict, tg.document);
                String id = attributes.getValue("r:id");

                String chartPath = "word/" + tg.opcReader.getRelationship((Object) id).getTarget();

                // get the chart xml
                byte[] contents = tg.opcReader.getPartContents(chartPath);
                try {
                    if (null != contents && contents.length > 0) {
                        String sXml = new String(contents, "UTF8");
                        tg.getBlockItem().chartNative.setChartXmlString(sXml);
                        tg.getBlockItem().chartNative.setAxisTitles();

                        // read chart rels
                        String chartRelPath = FileUtils.toBackslashes(chartPath);
                        int pos = chartRelPath.lastIndexOf('\\');
                        chartRelPath = chartRelPath.substring(0, pos) + "\\_rels" + chartRelPath.substring(pos)
                                + ".rels";
                        byte[] chartRelsPart = tg.opcReader.getPartContents(chartRelPath);
                        if (null != chartRelsPart) {
                            tg.document.getHeader().addChartRelFile(chartRelPath, chartRelsPart);

                            // put it in as part of the chart element and process the references in it
                            tg.getBlockItem().chartNative.setChartRelsPart(new String(chartRelsPart, "UTF8"));
                            XmlDocument xmlRels;
                            try {
                                xmlRels = XmlDocument.parse(new ByteArrayInputStream(chartRelsPart));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, tg.getCurrentPath(),
                                        tg.lineNumber);
                            }
                            XmlNodeList aNodes = xmlRels.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship");
                            boolean bHasOle = false;
                            boolean bHasXlsx = false;
                            for (Iterator iter = aNodes.iterator(); iter.hasNext(); ) {
                                XmlElement2 node = (XmlElement2) iter.next();
                                String target = node.getAttributeByName("Target");
                                String relType = node.getAttributeByName("Type");

                                // remembered for the error message when no xlsx data is found
                                if (relType.endsWith("/oleObject"))
                                    bHasOle = true;

                                if (StringUtil.endsWithIgnoreCase(target, ".xlsx")) {
                                    byte[] aFile;
                                    boolean useTmpFile = false;
                                    if ((FileUtils.pathKind(target) == 1) && (!new File(target).exists())) {
                                        useTmpFile = true;
                                        target = FileUtils.joinPath("word/charts/", target);
                                        aFile = tg.opcReader.getPartContents(target);
                                    } else {
                                        Checks.assertTrue(!target.startsWith("file"));
                                        InputStream in = FileUtils.openStream(target);
                                        aFile = FileUtils.readAll(in);
                                        in.close();
                                    }
                                    tg.getBlockItem().chartNative.setExcelFile(target, aFile, useTmpFile);
                                    // note: the xlsx itself is a package (zip file)
                                    OpcPackageReader xlsxOpcReader = new OpcPackageReader(9, new ByteArrayInputStream(aFile));
                                    WorksheetReader xlsxReader = new WorksheetReader(xlsxOpcReader, 0);
                                    xlsxOpcReader.convert(xlsxReader);
                                    Document xlsWorkbook = xlsxReader.getDocument();
                                    tg.getBlockItem().chartNative.setExcelFile(target, xlsWorkbook);
                                    bHasXlsx = true;
                                } else if (null != target) {
                                    String targetPath = FileUtils.joinPath("word/charts/", target);
                                    byte[] aFile = tg.opcReader.getPartContents(targetPath);

                                    if (target.startsWith("colors") || target.startsWith("style"))
                                        tg.getBlockItem().chartNative.addReferencedFile(targetPath, aFile);
                                    else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(relType)) {
                                        int drawingId = tg.document.getHeader().addChartDrawing(aFile);
                                        tg.getBlockItem().chartNative.addReferencedDrawing(drawingId);
                                    } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(relType)) {
                                        String aFileName = ImageHandler.ensureCorrectExtension(targetPath, aFile);
                                        aFileName = "word/" + aFileName.substring(3);
                                        int picInd;
                                        if (tg.picIdByPath.containsKey(aFileName))
                                            picInd = ((Integer) tg.picIdByPath.get(aFileName)).intValue();
                                        else {
                                            picInd = tg.document.getHeader().addPicture(aFileName, HtmlImage.stringToTypeNoError(targetPath),
                                                    aFile);
                                            tg.picIdByPath.put(aFileName, new Integer(picInd));
                                        }
                                        tg.getBlockItem().chartNative.addReferencedPic(picInd, node.getAttributeByName("Id"));
                                    }
                                }
                            }

                            if (!bHasXlsx) {
                                String msg = "Embedded XLSX data not found for native chart.";
                                if (bHasOle)
                                    msg += " OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.";
                                throw new WordMLException(new TemplateParseException(msg),
                                        2, tg.getCurrentPath(), tg.lineNumber);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                } catch (TinyException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                } catch (IOException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                }
            }
        }
    } // chartControl
    private static class graphicDataControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(graphicDataControls);
        }
    } // graphicDataControl
    private static class graphicControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.applyHandlers(graphicControls);
        }
    } // graphicControl
    private static class bitmap_docPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) throws WordMLException {

            // if this is a tag, artificially promote to active object/block
            String name = attributes.getValue("descr");
            if (null == name) {
                name = attributes.getValue("name");
                if (null == name)
                    name = "Image" + (1 + tg.getDocument().getHeader().getNumPictures());
            }
            tg.shapeName = name;
            tg.getBlockItem().pict.setName(tg.shapeName);

            // if tag, promote to active block
            BaseTag tag;
            if (name.startsWith("<wr:") || name.startsWith("</wr:")) {
                try {
                    tag = BaseTag.factory(name, 0, true);
                    tg.getBlockItem().pict.setTag(tag);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
                }
            }
        }
    } // bitmap_docPrControl
    private static class wrapTopAndBottomControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 98);
        }
    } // wrapTopAndBottomControl
    private static class wrapTightControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 116);
        }
    } // wrapTightControl
    private static class wrapThroughControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 104);
        }
    } // wrapThroughControl
    private static class wrapSquareControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 115);
        }
    } // wrapSquareControl
    private static class wrapNoneControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getWrap().setValue((byte) 110);
        }
    } // wrapNoneControl
    private static class extentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            // sizes never drop below 1
            tg.getBlockItem().block.getWidth().setValue(Math.max(parseLength(attributes.getValue("cx")), 1));
            tg.getBlockItem().block.getHeight().setValue(Math.max(parseLength(attributes.getValue("cy")), 1));
        }
    } // extentControl
    private static class effectExtentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            String sValue = attributes.getValue("l");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getLeft().setValue(parseLength(sValue));
            sValue = attributes.getValue("t");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getTop().setValue(parseLength(sValue));
            sValue = attributes.getValue("r");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getRight().setValue(parseLength(sValue));
            sValue = attributes.getValue("b");
            if (null != sValue)
                tg.getBlockItem().pict.getEffectExtent().getBottom().setValue(parseLength(sValue));
        }
    } // effectExtentControl
    private static class positionV_posOffsetControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            tg.getBlockItem().block.getTop().setValue(parseLength(value));
        }
    } // positionV_posOffsetControl
    private static class positionV_alignControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            tg.getBlockItem().block.getPositionVertical().setDocxVertAlign(value);
        }
    } // positionV_alignControl
    private static class positionVControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getPositionVerticalRelative().setDocxPositionV(attributes.getValue("relativeFrom"));

            tg.applyHandlers(positionVControls);
        }
    } // positionVControl
    private static class positionH_alignControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            if (value.equals("left") || value.equals("center") || value.equals("right"))
                tg.getBlockItem().block.getPositionHorizontal().setDocxJustify(value);
            else
                Checks.fail(); // bad value here!!!
        }
    } // positionH_alignControl
    private static class positionH_posOffsetControl extends WordMLControl {
        @Override
        void applyText(WordMLReader tg, String nsUri, String value) throws WordMLException {
            tg.getBlockItem().block.getLeft().setValue(parseLength(value));
        }
    } // positionH_posOffsetControl
    private static class positionHControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            tg.getBlockItem().block.getPositionHorizontalRelative().setDocxPositionH(attributes.getValue("relativeFrom"));

            tg.applyHandlers(positionHControls);
        }
    } // positionHControl
    private static class anchorControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            String sValue = attributes.getValue("allowOverlap");
            if (sValue != null)
                tg.getBlockItem().block.getAllowOverlap().setValue(toBoolean(sValue));
            sValue = attributes.getValue("behindDoc");
            if (sValue != null)
                ((ElementPict) tg.getBlockItem().block).getBehindDoc().setValue(toBoolean(sValue));
            sValue = attributes.getValue("hidden");
            if (sValue != null)
                tg.getBlockItem().block.getVisible().setValue(!toBoolean(sValue));
            sValue = attributes.getValue("relativeHeight");
            if (sValue != null)
                tg.getBlockItem().block.getzIndex().setValue(Integer.parseInt(sValue));
            sValue = attributes.getValue("distL");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getLeft().setValue(parseLength(sValue));
            sValue = attributes.getValue("distR");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getRight().setValue(parseLength(sValue));
            sValue = attributes.getValue("distT");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getTop().setValue(parseLength(sValue));
            sValue = attributes.getValue("distB");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getBottom().setValue(parseLength(sValue));
            sValue = attributes.getValue("layoutInCell");
            if (sValue != null)
                tg.getBlockItem().block.getLayoutInCell().setValue(toBoolean(sValue));

            tg.applyHandlers(anchorControls);
        }
    } // anchorControl
    private static class inlineControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String nsUri, OfficeMLAttributes attributes) {
            String sValue = attributes.getValue("distL");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getLeft().setValue(parseLength(sValue));
            sValue = attributes.getValue("distR");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getRight().setValue(parseLength(sValue));
            sValue = attributes.getValue("distT");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getTop().setValue(parseLength(sValue));
            sValue = attributes.getValue("distB");
            if (sValue != null)
                tg.getBlockItem().block.getPadding().getBottom().setValue(parseLength(sValue));

            tg.applyHandlers(inlineControls);
        }
    } // inlineControl

    private static int nextId;
    /**
     * Handle a w:t
     */
    private static class tControl extends WordMLControl {

        private tControl() {
        }

        @Override
        void applyText(WordMLReader tg, String uri, String ch) {
            // a w:sym may already have set the character
            if (!tg.getParaStatus().keepChar && !tg.getParaStatus().currentChar.equals(tg.getParaStatus().styleChar)) {
                tg.getParaStatus().currentChar = new ElementChar(tg.getParaStatus().styleChar);
                tg.getParaStatus().currentChar.getLtr().setValue(true);
                Element el = tg.getLastElement();
                // If the list already ends in an element of type 3, that ElementChar takes the new
                // properties and is reused instead of stacking a second char with nothing between
                // them. It then becomes both the current and the last char.
                if (el != null && el.getType() == 3) {
                    ((ElementChar) el).assign(tg.getParaStatus().currentChar, 47);
                    tg.getParaStatus().currentChar = (ElementChar) el;
                    tg.getParaStatus().lastChar = (ElementChar) el;
                } else
                    tg.getParaStatus().drawing.addLinked(tg.getParaStatus().currentChar);
                tg.getParaStatus().lastChar = tg.getParaStatus().currentChar;
            }

            int charset;
            Element el = tg.getLastElement();
            ElementChar next = tg.getParaStatus().currentChar;
            // The charset is resolved for each chunk of text against the current char, and it
            // decides whether this text can join the previous text element.
            charset = resolveFontIndex(ch, next);
            if (el != null && el.getType() == 9) {
                // With the same charset the text is appended, so consecutive w:t pieces in one
                // charset form a single ElementText.
                if (charset == next.getCharset())
                    ((ElementText) el).append(ch);
                else {
                    // With a different charset, a duplicate of the current char carrying the new
                    // charset is linked before the text and becomes both the current and the last
                    // char. Each text element therefore follows a char of its own charset.
                    ElementChar nch = next.duplicate(1, 1);
                    nch.setCharset(charset);
                    tg.getParaStatus().drawing.addLinked(nch);
                    tg.getParaStatus().lastChar = tg.getParaStatus().currentChar = nch;
                    tg.getParaStatus().drawing.addLinked(new ElementText(ch));
                }
            } else {
                tg.getParaStatus().drawing.addLinked(new ElementText(ch));
                // With no text to join, the new text's charset is written onto the current char
                // itself.
                next.setCharset(charset);
            }

        }

    }
    /**
     * Handle a w:p
     */
    private static class pControl extends WordMLControl {

        private pControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.beginParagraph();

            tg.getParaStatus().hadRun = false; // no run seen yet

            tg.applyHandlers(tg.paraHandlers);
            // The paragraph is begun before its handlers run, and its props are pushed after them.
            // handleEnd pops them only when nothing is pending.
            tg.getParaStatus().propsStack.push(tg.getParaStatus().para.getProps());
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) {
            // if the style didn't show up yet and somebody is looking there...
            if (!tg.getParaStatus().para.isStyleApplied())
                tg.applyPendingStyle();

            // While collapseMarks is set, every paragraph ended here is marked collapsed.
            if (tg.collapseMarks && tg.getParaStatus().para != null)
                tg.getParaStatus().para.setCollapsed(true);

            // without a run, the trailing char takes the paragraph mark's run properties.
            if (tg.getParaStatus().hadRun || tg.getParaStatus().drawing.size() < 1 || !(tg.getParaStatus().drawing.getHead() instanceof ElementChar))
                ;
            else
                ((ElementChar) tg.getParaStatus().drawing.getHead()).assign(tg.getParaStatus().para.getProps().getrPr(), 47);

            // With a pending item the props stay on propsStack and the paragraph is not closed
            // here. finishElement below runs either way.
            if (tg.getParaStatus().pending == null) {
                tg.getParaStatus().propsStack.pop();
                tg.closeParagraph();
            }

            tg.finishElement();

            // reset all
            tg.getParaStatus().para = null;
            // The char references are cleared so nothing from this paragraph carries into the next
            // w:p.
            tg.getParaStatus().styleChar = tg.getParaStatus().lastChar = tg.getParaStatus().currentChar = null;
        }

    }
    /**
     * Handle a w:continuationSeparator
     */
    private static class continuationSeparatorControl extends WordMLControl {

        private continuationSeparatorControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(4));
        }


    }
    /**
     * Handle a w:separator
     */
    private static class separatorControl extends WordMLControl {

        private separatorControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(3));
        }

    }
    private static Map documentHandlers;
    private static Map stylesHandlers;
    private static Map styleHandlers;
    private static Map fontsHandlers;
    private static Map fontHandlers;
    private static Map bodyHandlers;
    private static Map sdtHandlers;
    private static Map sdtPrHandlers;
    private static Map sdtContentHandlers;
    private static Map paraHandlers;
    private static Map runHandlers;
    private static Map tableHandlers;
    private static Map rowHandlers;
    private static Map drawingHandlers;
    private static Map cellHandlers;
    private static Map paraPropsHandlers;
    private static Map runPropsHandlers;
    private static Map sectPrHandlers;
    private static Map listsHandlers;
    private static Map listHandlers;
    private static Map footnotesHandlers;
    private static Map settingsHandlers;
    private static Map headerHandlers;
    private static Map themeHandlers;
    private int readState;
    private boolean collapseMarks;
    public ArrayList results;
    private String chartTagText;
    // tag read from the w:tag of the current w:sdt
    private BaseTag sdtTag;
    // w:sdtPr xml of each open w:sdt
    private List sdtPrXml = new ArrayList<>();
    // w:sdtEndPr xml of each open w:sdt
    private List sdtEndPrXml = new ArrayList<>();
    private Map tagValues;
    private XmlSaxHandler reader;
    private static class brControl extends WordMLControl {

        private brControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            String val = attributes.getValue("w:type");
            // A missing w:type, or either spelling of text wrapping, gives a line end. A w:clear
            // value other than all, none, left or right leaves the clear setting as constructed.
            if (val == null || val.equals("textWrapping") || val.equals("text-wrapping")) {
                ElementEoln eoln = new ElementEoln(1);
                val = attributes.getValue("w:clear");
                if (val != null) {
                    if (val.equals("all"))
                        eoln.setClear(1);
                    else if (val.equals("none"))
                        eoln.setClear(0);
                    else if (val.equals("left"))
                        eoln.setClear(2);
                    else if (val.equals("right"))
                        eoln.setClear(3);
                }
                tg.getParaStatus().drawing.addLinked(eoln);
            } else if (val.equals("page")) {
                // A page break is added only at nesting level 0 with no open block item. Inside a
                // block item it is dropped.
                if (tg.nestLevel > 0 || tg.currentBlockItem() != null)
                    Checks.check(tg.nestLevel == 0);
                else
                    tg.getParaStatus().drawing.addLinked(new ElementBreak(1));
            } else if (val.equals("column"))
                tg.getParaStatus().drawing.addLinked(new ElementBreak(6));
            else
                Checks.fail();
        }

    }
    /**
     * Handle a tab in a run
     */
    private static class r_tabControl extends WordMLControl {

        private r_tabControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementTab());
        }

    }
    /**
     * Handle a w:footnoteRef
     */
    private static class footnoteRefControl extends WordMLControl {

        private footnoteRefControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // The reference points at the footnote most recently added to the header, so at least
            // one must exist while its body is read.
            ElementFootnote footnote = tg.document.getHeader().getFootnoteByIndex(tg.document.getHeader().getNumFootnotes() - 1);
            tg.getParaStatus().drawing.addLinked(new ElementFootnoteRef(footnote.getId()));
        }

    }
    /**
     * Handle a w:footnoteReference
     */
    private static class footnoteReferenceControl extends WordMLControl {

        private footnoteReferenceControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // w:id must be a decimal integer; parseInt throws NumberFormatException on a missing
            // or non-numeric value.
            ElementFootnoteReference ref = new ElementFootnoteReference(Integer.parseInt(attributes.getValue("w:id")));
            String val = attributes.getValue("w:customMarkFollows");
            // An empty w:customMarkFollows is ignored rather than parsed.
            if (val != null && val.length() > 0)
                ref.getCustomMarkFollow().setValue(parseOnOff(val));
            tg.getParaStatus().drawing.addLinked(ref);
        }

    }
    /**
     * Handle a w:ptab
     */
    private static class ptabControl extends WordMLControl {

        private ptabControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            ElementTab tab = new ElementTab();
            tab.setAbsolute(true);
            // TabAttributes only converts the docx leader and alignment names into the values set
            // on the tab.
            TabAttributes attr = new TabAttributes();
            String val = attributes.getValue("w:leader");
            if (val != null) {
                attr.setDocxLeader(val);
                tab.setLeader(attr.getLeader());
            }
            val = attributes.getValue("w:alignment");
            if (val != null) {
                attr.setDocxTabStop(val);
                tab.setAlignment(attr.getTabStop());
            }
            val = attributes.getValue("w:relativeTo");
            if (val.equals("margin"))
                tab.setRelativeTo('m');
            else if (val.equals("indent"))
                tab.setRelativeTo('i');
            tg.getParaStatus().drawing.addLinked(tab);
        }

    }
    /**
     * Handle a w:sym
     */
    private static class symControl extends WordMLControl {

        private symControl() {
        }

        @Override
        void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            boolean ltr = tg.getParaStatus().currentChar.getLtr().getValue();
            tg.getParaStatus().currentChar = new ElementChar(tg.getParaStatus().currentChar);
            tg.getParaStatus().currentChar.getLtr().setValue(ltr);
            // keepChar stops a following w:t in this run from replacing the char set up for the
            // symbol.
            tg.getParaStatus().keepChar = true;

            // font named on the w:sym, else a font based on that name
            String name = attributes.getValue("w:font");
            FontAttributes attr = tg.document.getHeader().getFont(name);
            // findFont is relied on to return a font when the header has none of that name.
            if (attr == null)
                attr = findFont(tg, name);
            tg.getParaStatus().currentChar.getFont().gethAnsi().setValue(attr.getName());
            tg.registerFont(false);

            // w:char is hexadecimal: "F0A7" parses to 61607 and becomes one char, and the cast
            // keeps only the low 16 bits. A missing w:char makes parseInt throw
            // NumberFormatException.
            String ch = String.valueOf((char) Integer.parseInt(attributes.getValue("w:char"), 16));
            tg.getParaStatus().drawing.addLinked(new ElementText(ch));
            // The charset is resolved only after the symbol's font name is on the char.
            tg.getParaStatus().currentChar.setCharset(WordMLReader.resolveFontIndex(ch, tg.getParaStatus().currentChar));
        }

    }
    private static class softHyphenControl extends WordMLControl {

        private softHyphenControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(1));
        }

    }
    /**
     * Handle a w:noBreakHyphen
     */
    private static class noBreakHyphenControl extends WordMLControl {

        private noBreakHyphenControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.getParaStatus().drawing.addLinked(new ElementSymbol(2));
        }

    }
    /**
     * Handle a w:background
     */
    private static class backgroundControl extends WordMLControl {

        private backgroundControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            String val = attributes.getValue("w:color");
            // An empty w:color leaves the background color as it was.
            if (val != null && val.length() > 0)
                tg.getDocument().getHeader().getBackground().getColorBackground().setValue(val);
            val = attributes.getValue("w:themeColor");
            if (val != null) {
                tg.getDocument().getHeader().getBackground().getColorBackground().getThemeColor().setValue(val);
                // Shade and tint are read only together with w:themeColor. The color is
                // recalculated from the header theme once all three are in place.
                val = attributes.getValue("w:themeShade");
                if (val != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeShade(val);
                val = attributes.getValue("w:themeTint");
                if (val != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeTint(val);
                tg.getDocument().getHeader().getBackground().calculateColor(tg.document.getHeader().getTheme());
            }

        }

    }
    /**
     * Handle a w:body
     */
    private static class bodyControl extends WordMLControl {

        private bodyControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // In read state 7, flushEastAsia runs before the body's handlers are installed.
            if (tg.readState == 7)
                tg.flushEastAsia();
            tg.applyHandlers(tg.bodyHandlers);
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) {
            // Theme images are imported only after the whole body has been read.
            tg.importThemeImages(tg.document.getHeader().getTheme());
        }

    }
    /**
     * Handle a w:sdtContent
     */
    private static class sdtContentControl extends WordMLControl {

        private sdtContentControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            tg.applyHandlers(tg.sdtContentHandlers);
        }

    }
    /**
     * Handle a w:sdt
     */
    private static class sdtControl extends WordMLControl {

        private sdtControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            tg.applyHandlers(tg.sdtHandlers);

            // Null placeholders are pushed here and overwritten by w:sdtPr and w:sdtEndPr when
            // they appear; handleEnd removes them, so nested w:sdt elements each keep their own
            // xml.
            tg.sdtPrXml.add(null);
            tg.sdtEndPrXml.add(null);
            tg.setSdtStatus(tg.getSdtStatus());
            tg.setParaStatus(tg.getParaStatus());
            // A fresh list collects this control's content apart from the surrounding paragraph or
            // body.
            tg.getParaStatus().drawing = new ElementList();

            // Depth 2 marks a w:sdt opened with no paragraph in progress, depth 1 one inside a
            // paragraph. handleEnd unwraps a leading paragraph only for depths 2 and 3.
            tg.getSdtStatus().depth = tg.getParaStatus().para == null ? 2 : 1;
            tg.getParaStatus().mode = 3;
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
            ElementPara paraHead = null;
            switch (tg.getSdtStatus().depth) {
                case 2:
                case 3:
                    // Only at depth 2 or 3: when the collected content starts with a paragraph,
                    // that paragraph is taken out and every body element after its first is moved
                    // back to the front of the list, tail first, so their order is kept. With a
                    // body of [a, b, c], c and then b are prepended, giving [b, c, ...] in the
                    // list while the paragraph keeps only [a].
                    if (tg.getParaStatus().drawing.size() >= 1 && tg.getParaStatus().drawing.get(0) instanceof ElementPara) {
                        paraHead = (ElementPara) tg.getParaStatus().drawing.removeHead();
                        while (paraHead.getElementBody().size() > 1) {
                            Element el = paraHead.getElementBody().removeTail();
                            tg.getParaStatus().drawing.prependElement(el);
                        }
                    }
                    break;
            }

            ElementContentControlBase el;
            // Both branches remove the last slot of sdtPrXml and sdtEndPrXml, so the two lists
            // keep exactly one entry per open w:sdt. A w:sdt without w:sdtPr or w:sdtEndPr passes
            // null here.
            if (tg.sdtTag == null)// non-custom tag
                el = ElementContentControl.factory(2, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1), (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1), tg.getParaStatus().drawing);
            else
            {
                el = new ElementContentControlTag(2, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1), (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1));
                ((ElementContentControlTag) el).setTag(tg.sdtTag);
            }
            int depth = tg.getSdtStatus().depth;
            ElementRow row = tg.getSdtStatus().depth == 3 ? tg.getParaStatus().row : null;

            tg.closeParagraph();
            tg.clearPending();

            // Placement uses the depth read before closeParagraph and clearPending ran. At depth 2
            // the paragraph taken off the head is put back and the control becomes the last
            // element of its body; any other depth except 3 adds the control to the list directly.
            switch (depth) {
                case 2:
                    // put our block into the para head.
                    if (paraHead == null) {
                        Checks.fail();
                        tg.getParaStatus().drawing.addLinked(el);
                    } else {
                        tg.getParaStatus().drawing.addLinked(paraHead);
                        paraHead.getElementBody().addLinked(el);
                    }
                    break;
                case 3:
                    if (paraHead == null) {
                        Checks.fail();
                        row.getLastCell().addBody(el);
                    } else {
                        Checks.fail();
                        row.getLastCell().getBody().addLinked(paraHead);
                        paraHead.getElementBody().addLinked(el);
                    }
                    break;
                default:
                    tg.getParaStatus().drawing.addLinked(el);
                    break;
            }

            // Cleared so the next w:sdt is built as a non-custom control unless it carries its own
            // wr: tag.
            tg.sdtTag = null;
            tg.finishElement();
        }

    }
    /**
     * Handle a w:sdtPr
     */
    private static class sdtPrControl extends WordMLControl {

        private sdtPrControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                // startFragment comes first so the w:sdtPr xml is captured; handleEnd stores it in
                // the slot of the innermost open w:sdt.
                tg.reader.startFragment();
                tg.applyHandlers(tg.sdtPrHandlers);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
            try {
                tg.sdtPrXml.set(tg.sdtPrXml.size() - 1, tg.reader.endFragment());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }
    /**
     * Handle a w:sdtEndPr
     */
    private static class sdtEndPrControl extends WordMLControl {

        private sdtEndPrControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                // Unlike w:sdtPr, no handlers are installed here; the w:sdtEndPr xml is only
                // captured.
                tg.reader.startFragment();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws TinyException, WordMLException {
            try {
                tg.sdtEndPrXml.set(tg.sdtEndPrXml.size() - 1, tg.reader.endFragment());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }
    /**
     * Handle a w:tag
     */
    private static class tagControl extends WordMLControl {

        private tagControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            // decode the wr: tag, and keep it.
            String val = attributes.getValue("w:val");
            if (val == null)
                return;
            // The value is trimmed before the lookup in tagValues. Only an entry shaped like a wr:
            // element, starting with "<wr:" or "</wr:" and ending with ">", becomes sdtTag;
            // anything else leaves the w:sdt untagged.
            val = val.trim();
            String wrVal = (String) tg.tagValues.get(val);
            if (wrVal == null || !(wrVal.startsWith("<wr:") || wrVal.startsWith("</wr:")) || !wrVal.endsWith(">"))
                return;

            try {
                tg.sdtTag = BaseTag.factory(wrVal, 0, false);
            } catch (TagException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }
    /**
     * Handle a w:drawing
     */
    private static class drawingControl extends WordMLControl {

        private drawingControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) throws WordMLException {
            try {
                // The fragment started here captures the w:drawing xml. Every branch of handleEnd
                // must end it or discard it.
                tg.reader.startFragment();
                // There is one BlockItem per open w:drawing. block and pict start as the same
                // placeholder ElementPict, and the drawing handlers may set chart, chartNative or
                // drawing instead.
                BlockItem item = tg.pushBlockItem();
                item.block = item.pict = new ElementPict();  // we aren't sure what type of graphic it is yet
                tg.applyHandlers(tg.drawingHandlers);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String uri) throws WordMLException, TinyException {
            try {
                // Branch order decides the kind: chart first, then chartNative, then a generic
                // drawing, and otherwise the placeholder picture.
                if (tg.currentBlockItem().chart != null) {
                    String str = tg.reader.endFragment();
                    BaseTag tag = BaseTag.factory(tg.chartTagText, 0, true);
                    // The fragment is ended before the tag is parsed, so a null tag drops the
                    // chart but still closes the fragment.
                    if (tag != null) {
                        // mark the w14 and wp14 namespaces as ignorable.
                        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(str.getBytes("UTF8")));
                        XmlElement2 eleDrawing = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                        if (eleDrawing != null) {
                            // newns lists the declared prefixes; with both xmlns:w14 and
                            // xmlns:wp14 present it becomes "w14 wp14". With neither, no
                            // mc:Ignorable is added and the fragment text is kept as read rather
                            // than re-serialized.
                            String newns = "";
                            if (eleDrawing.hasAttribute("xmlns:w14"))
                                newns += "w14 ";
                            if (eleDrawing.hasAttribute("xmlns:wp14"))
                                newns += "wp14 ";
                            newns = newns.trim();
                            if (newns.length() > 0) {
                                final String NS_MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";
                                eleDrawing.addAttributeNs("mc:Ignorable", NS_MC, newns);
                                str = doc.toPrettyXml();
                            }
                        }
                        tg.currentBlockItem().chart.setDocxDrawingElement(str);
                        // The chart's width and height are copied onto the tag's attributes as
                        // decimal strings.
                        tag.getAttributes().put("width", Integer.toString(tg.currentBlockItem().chart.getWidth().getValue()));
                        tag.getAttributes().put("height", Integer.toString(tg.currentBlockItem().chart.getHeight().getValue()));
                        tg.currentBlockItem().chart.setTag(tag);
                        tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().chart);
                    }
                } else if (tg.currentBlockItem().chartNative != null) {
                    ElementChartNative native_ = tg.currentBlockItem().chartNative;
                    String str = tg.reader.endFragment();
                    // mark the w14 and wp14 namespaces as ignorable.
                    XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(str.getBytes("UTF8")));
                    XmlElement2 eleDrawing = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                    if (eleDrawing != null) {
                        String newns = "";
                        if (eleDrawing.hasAttribute("xmlns:w14"))
                            newns += "w14 ";
                        if (eleDrawing.hasAttribute("xmlns:wp14"))
                            newns += "wp14 ";
                        newns = newns.trim();
                        if (newns.length() > 0) {
                            final String NS_MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";
                            eleDrawing.addAttributeNs("mc:Ignorable", NS_MC, newns);
                            str = doc.toPrettyXml();
                        }
                    }
                    native_.setDocxDrawingElement(str);
                    tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().chartNative);
                } else if (tg.currentBlockItem().drawing != null) {
                    String str = tg.reader.endFragment();
                    tg.currentBlockItem().drawing.setXmlDrawing(str);
                    tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().drawing);
                } else {
                    // No special graphic was found, so the xml is not kept. The placeholder
                    // picture is added only when isLegit() is true.
                    tg.reader.discardFragment(); // throw it away
                    if (tg.currentBlockItem().pict.isLegit())
                        tg.getParaStatus().drawing.addLinked(tg.currentBlockItem().block);
                }
                // Popped last, after every use of currentBlockItem in this method.
                tg.popBlockItem();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            } catch (TagException ex) {
                throw new WordMLException(ex, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

    }
    /**
     * Handle a w:r
     */
    private static class rControl extends WordMLControl {

        private rControl() {
        }

        @Override
        public void applyAttributes(WordMLReader tg, String uri, OfficeMLAttributes attributes) {
            // if the style didn't show up yet and somebody is looking there...
            if (!tg.getParaStatus().para.isStyleApplied())
                tg.applyPendingStyle();
            tg.prepareRun();
            tg.applyHandlers(tg.runHandlers);
            tg.getParaStatus().keepChar = false; // next text will hit new char
            // pControl.handleEnd reads hadRun and, when it is set, does not give the trailing char
            // the paragraph mark's run properties.
            tg.getParaStatus().hadRun = true; // the paragraph has a run
        }

    }

    private static Map WHITE;
    private static Map add;
    private static Map addAll;
    private static Map addImportFont;
    private static Map addPicture;
    private static Map addStyle;
    private static Map addSublist;
    private static Map append;
    private static Map calculateColor;
    private static Map clear;
    private static Map equals;
    private static Map get;
    private static Map getBidi;
    private static Map getColLast;
    private static Map getColor;
    private static Map getCs;
    private int getEastAsia;
    private ElementSection getElementBody;
    private ParaSubList getFontSizeByRegion;
    private FootnoteProperty getHeader;
    private List getLang = new ArrayList<>();
    private boolean getLatin;
    private int getListByIndex;
    private Map getLtr;
    private OpcPackageReader getPara;
    private XmlSaxHandler getPosition;
    private static class footnoteControl extends WordMLControl {
        private footnoteControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.resetFootnoteProperty();
            rg.resetSection();
            rg.resetParagraph();
            rg.elements.clear();
            ElementFootnote footnote = new ElementFootnote(Integer.parseInt(attrs.getValue("w:id")));
            footnote.setDocxType(attrs.getValue("w:type"));
            rg.document.getHeader().addFootnote(footnote);
            rg.getParaStatus().body = footnote.getElementBody();
            rg.getParaStatus().mode = 4;
            rg.pushControls(addImportFont);
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            rg.finishParagraph();
            rg.finishSection();
            rg.popControls();
        }
    }
    private static class footnote_posControl extends WordMLControl {
        private footnote_posControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.getHeader.setDocxPos(attrs.getValue("w:val"));
        }
    }
    private static class footnote_numStartControl extends WordMLControl {
        private footnote_numStartControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            Checks.trap();
            rg.getHeader.getNumStart().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }
    private static class footnote_numRestartControl extends WordMLControl {
        private footnote_numRestartControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.getHeader.setDocxNumRestart(attrs.getValue("w:val"));
        }
    }
    private static class footnote_numFmtControl extends WordMLControl {
        private footnote_numFmtControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.getHeader.getNumFmt().setDocxNumType(attrs.getValue("w:val"));
        }
    }
    private static class footnote_footnoteControl extends WordMLControl {
        private footnote_footnoteControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String id = attrs.getValue("w:id");
            if ((id == null) || (id.length() == 0)) {
                Checks.trap();
                rg.getHeader.addFootnote(0);
            }
            else
                rg.getHeader.addFootnote(Integer.parseInt(id));
        }
    }
    private static class footnotePrControl extends WordMLControl {
        private footnotePrControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            if (rg.getEastAsia != 7)
                rg.pushControls(addPicture);
        }
    }
    private static class noColumnBalanceControl extends WordMLControl {
        private noColumnBalanceControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val == null)
                rg.document.getHeader().getNoColumnBalance().setValue(true);
            else
                rg.document.getHeader().getNoColumnBalance().setValue(!val.equals("off"));
        }
    }
    private static class doNotUseIndentAsNumberingTabStopControl extends WordMLControl {
        private doNotUseIndentAsNumberingTabStopControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val == null)
                rg.document.getHeader().getUseIndentAsNumberingTabStop().setValue(false);
            else
                rg.document.getHeader().getUseIndentAsNumberingTabStop().setValue(val.equals("off"));
        }
    }
    private static class docVarControl extends WordMLControl {
        private docVarControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String varName = attrs.getValue("w:name");
            if (varName.startsWith("WR_TAGS")) {
                String val = attrs.getValue("w:val");
                int i = Integer.parseInt(varName.substring(7));
                while (i >= rg.contentStack.size())
                    rg.contentStack.add("");
                rg.contentStack.set(i, val);
                return;
            }
            if (!varName.startsWith("WR_DATA"))
                return;
            if ((rg.flags & 1) == 0)
                return;
            String val = attrs.getValue("w:val");
            if (val.length() == 0)
                return;
            if (varName.equals("WR_DATA")) {
                rg.items.add(val);
                return;
            }
            int i = Integer.parseInt(varName.substring(7));
            while (i >= rg.items.size())
                rg.items.add("");
            rg.items.set(i, val);
        }
    }
    private static class clrSchemeMappingControl extends WordMLControl {
        private clrSchemeMappingControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            for (int i = 0; i < attrs.getCount(); i++) {
                String name1 = addThemeOverride(attrs.getNameAt(i));
                String name2 = addThemeOverride(attrs.getValueAt(i));
                if (name1.equals(name2))
                    continue;
                rg.document.getHeader().getTheme().addThemeOverride(name1, name2);
            }
        }

        /*
         Replaces any namespace prefix of the name with "a:".
        */
        private static String addThemeOverride(final String docxName) {
            int ix = docxName.indexOf(':');
            String legacy = (ix == -1) ? docxName : docxName.substring(ix + 1);
            return "a:" + legacy;
        }

    }
    private static class docVarsControl extends WordMLControl {
        private docVarsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.pushControls(addStyle);
        }
    }
    private static class compatControl extends WordMLControl {
        private compatControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.pushControls(addSublist);
        }
    }
    private static class doNotHyphenateCaps extends WordMLControl {
        private doNotHyphenateCaps() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateNoCaps().setValue((val == null) || getColLast(val));
        }
    }
    private static class hyphenationZone extends WordMLControl {
        private hyphenationZone() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateZone().setValue(Integer.parseInt(val));
        }
    }
    private static class consecutiveHyphenLimit extends WordMLControl {
        private consecutiveHyphenLimit() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateConsecutiveLines().setValue(Integer.parseInt(val));
        }
    }
    private static class autoHyphenation extends WordMLControl {
        private autoHyphenation() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateAutomatic().setValue((val == null) || getColLast(val));
        }
    }
    private static class evenAndOddHeadersControl extends WordMLControl {
        private evenAndOddHeadersControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String type = attrs.getValue("w:val");
            if (type == null)
                rg.document.getHeader().setFacingPages(true);
            else
                rg.document.getHeader().setFacingPages(getColLast(type));
        }
    }
    private static class documentProtectionControl extends WordMLControl {
        private documentProtectionControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws WordMLException {
            try {
                rg.getPosition.startFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, rg.getCurrentPath(), rg.getListByIndex);
            }
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            try {
                String val = rg.getPosition.endFragment();
                rg.document.getHeader().getDocumentProtection().setValue(val);
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, rg.getCurrentPath(), rg.getListByIndex);
            }
        }
    }
    private static class defaultTabStopControl extends WordMLControl {
        private defaultTabStopControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            int tab = Integer.parseInt(attrs.getValue("w:val"));
            rg.document.getHeader().setDefTab(tab);
        }
    }
    private static class trackRevisionsControl extends WordMLControl {
        private trackRevisionsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.document.getHeader().setTrackRevisions(true);
        }
    }
    private static class mirrorMarginsControl extends WordMLControl {
        private mirrorMarginsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.document.getHeader().setMirrorMargins(getColLast(val));
            else
                rg.document.getHeader().setMirrorMargins(true);
        }
    }
    private static class displayBackgroundShapeControl extends WordMLControl {
        private displayBackgroundShapeControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.document.getHeader().getDisplayBackground().setValue(getColLast(val));
            else
                rg.document.getHeader().getDisplayBackground().setValue(true);
        }
    }
    private static class attachedTemplateControl extends WordMLControl {
        private attachedTemplateControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.document.getHeader().getMasterTemplate().setValue(val);
            else {
                String objPr = attrs.getValue("r:id");
                if ((objPr == null) || (objPr.length() == 0))
                    return;
                String relpath = OfficeMLReader.getRelationshipsPath(rg.getPara.getPartPath());
                Map<String, Relationship> mapId = rg.getPara.loadRelationships(relpath);
                Relationship rel = mapId.get(objPr);
                if ((rel != null) && rel.isExternal())
                    rg.document.getHeader().getMasterTemplate().setValue(rel.getTarget());
            }
        }
    }
    private static class docPrControl extends WordMLControl {
        private docPrControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.pushControls(addAll);
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            try {
                rg.append();
            }
            catch (UnsupportedEncodingException e) {
                throw new TinyException(e);
            }
        }
    }
    private static class langControl extends WordMLControl {
        private langControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.getParaStatus().font.getLang().getLatin().setValue(LocaleUtil.parse(val));
            val = attrs.getValue("w:fareast");
            if (val != null)
                rg.getParaStatus().font.getLang().getEastAsia().setValue(LocaleUtil.parse(val));
            val = attrs.getValue("w:eastAsia");
            if (val != null)
                rg.getParaStatus().font.getLang().getEastAsia().setValue(LocaleUtil.parse(val));
            val = attrs.getValue("w:bidi");
            if (val != null)
                rg.getParaStatus().font.getLang().getBidi().setValue(LocaleUtil.parse(val));
        }
    }
    private static class csControl extends WordMLControl {
        private csControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            Checks.check(val != null);
            if (val != null)
                rg.getParaStatus().font.getCs().setValue(getColLast(val));
            else
                rg.getParaStatus().font.getCs().setValue(true);
        }
    }
    private static class rtlControl extends WordMLControl {
        private rtlControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.getParaStatus().font.getLtr().setValue(val.equals("off") || val.equals("false") || val.equals("0"));
            else
                rg.getParaStatus().font.getLtr().setValue(false);
        }
    }
    private static class vertAlignControl extends WordMLControl {
        private vertAlignControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String type = attrs.getValue("w:val");
            if ((type == null) || type.equals("baseline"))
                rg.getParaStatus().font.getVertAlign().setValue(0);
            else if (type.equals("superscript"))
                rg.getParaStatus().font.getVertAlign().setValue(1);
            else if (type.equals("subscript"))
                rg.getParaStatus().font.getVertAlign().setValue(2);
        }
    }
    private static class char_shdControl extends WordMLControl {
        private char_shdControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            if (rg.getParaStatus().font.getBackColor().isSet())
                return;
            String backColor = attrs.getValue("w:fill");
            if (backColor == null) {
                Checks.trap();
                String pattern = attrs.getValue("w:val");
                if (pattern.equals("nil") || pattern.equals("clear")) {
                    rg.getParaStatus().font.getBackColor().setNull();
                    return;
                }
                else {
                    Checks.trap();
                    rg.getParaStatus().font.getBackColor().setValue(new RgbColor(0, 0, 0));
                }
            }
            else if (backColor.equals("auto"))
                rg.getParaStatus().font.getBackColor().setAuto(RgbColor.WHITE);
            else
                rg.getParaStatus().font.getBackColor().setValue(backColor);
            String foreColor = attrs.getValue("w:themeColor");
            if (foreColor != null) {
                Checks.trap();
                rg.getParaStatus().font.getForeColor().getThemeColor().setValue(foreColor);
                String val = attrs.getValue("w:themeTint");
                if (val != null) {
                    Checks.trap();
                    rg.getParaStatus().font.getForeColor().setDocxThemeTint(val);
                }
                val = attrs.getValue("w:themeShade");
                if (val != null) {
                    Checks.trap();
                    rg.getParaStatus().font.getForeColor().setDocxThemeShade(val);
                }
            }
            backColor = attrs.getValue("w:themeFill");
            if (backColor != null) {
                rg.getParaStatus().font.getBackColor().getThemeColor().setValue(backColor);
                String val = attrs.getValue("w:themeFillTint");
                if (val != null) {
                    Checks.trap();
                    rg.getParaStatus().font.getBackColor().setDocxThemeTint(val);
                }
                val = attrs.getValue("w:themeFillShade");
                if (val != null)
                    rg.getParaStatus().font.getBackColor().setDocxThemeShade(val);
            }
        }
    }
    private static class uControl extends WordMLControl {
        private uControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String type = attrs.getValue("w:val");
            if (type == null) {
                rg.getParaStatus().font.getUnderline().getType().setValue(0);
                return;
            }
            rg.getParaStatus().font.getUnderline().getVal().setValue(type);
            if (type.equals("none"))
                rg.getParaStatus().font.getUnderline().getType().setValue(0);
            else if (type.equals("double"))
                rg.getParaStatus().font.getUnderline().getType().setValue(2);
            else if (type.equals("words"))
                rg.getParaStatus().font.getUnderline().getType().setValue(3);
            else if (type.equals("thick"))
                rg.getParaStatus().font.getUnderline().getType().setValue(4);
            else
                rg.getParaStatus().font.getUnderline().getType().setValue(1);
            String strColor = attrs.getValue("w:color");
            if (strColor == null)
                return;
            rg.getParaStatus().font.getUnderline().getColor().setValue(strColor);
            strColor = attrs.getValue("w:themeColor");
            if (strColor != null)
                rg.getParaStatus().font.getUnderline().getColor().getThemeColor().setValue(strColor);
            strColor = attrs.getValue("w:themeShade");
            if (strColor != null)
                rg.getParaStatus().font.getUnderline().getColor().setDocxThemeShade(strColor);
            strColor = attrs.getValue("w:themeTint");
            if (strColor != null)
                rg.getParaStatus().font.getUnderline().getColor().setDocxThemeTint(strColor);
            rg.getParaStatus().font.getUnderline().getColor().calculateColor(rg.document.getHeader().getTheme());
        }
    }
    private static class rPr_spacingControl extends WordMLControl {
        private rPr_spacingControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getSpacing().setValue(Integer.parseInt(val));
        }
    }
    private static class kernControl extends WordMLControl {
        private kernControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getKern().setValue(Integer.parseInt(val));
        }
    }
    private static class fitTextControl extends WordMLControl {
        private fitTextControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            Checks.trap();
            String val = attrs.getValue("w:id");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getFitText().setId(val);
            val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getFitText().setVal(Integer.parseInt(val));
        }
    }
    private static class bdrControl extends WordMLControl {
        private bdrControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            try {
                rg.getPosition.startFragment();
            }
            catch (IOException e) {
                throw new TinyException(e);
            }
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            try {
                String borderText = rg.getPosition.endFragment();
                rg.getParaStatus().font.getBdr().setValue(borderText);
            }
            catch (IOException e) {
                throw new TinyException(e);
            }
        }
    }
    private static class highlightControl extends WordMLControl {
        private highlightControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String color = attrs.getValue("w:val");
            if (color != null)
                rg.getParaStatus().font.getBackColor().setValue(color);
            else
                Checks.trap();
        }
    }
    private static class szcsControl extends WordMLControl {
        private szcsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            float hp = Float.parseFloat(attrs.getValue("w:val"));
            rg.getParaStatus().font.getFontSizeByRegion(2).setValue((int) (hp + 0.5));
        }
    }
    private static class szControl extends WordMLControl {
        private szControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            float hp = Float.parseFloat(attrs.getValue("w:val"));
            rg.getParaStatus().font.getFontSizeByRegion(0).setValue((int) (hp + 0.5));
            rg.getParaStatus().font.getFontSizeByRegion(3).setValue((int) (hp + 0.5));
        }
    }
    private static class positionControl extends WordMLControl {
        private positionControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            int pos = Integer.parseInt(attrs.getValue("w:val"));
            rg.getParaStatus().font.getPosition().setValue(pos);
        }
    }

    private static Map paragraphHandlers;
    private static Map paraPropHandlers;
    private static Map charAtHandlers;
    private static Map sectionHandlers;
    private static Map footnoteHandlers;
    private static Map pictureHandlers;
    private static Map fieldHandlers;
    private static Map defStyleHandlers;
    private int eastAsia;
    private TableStyle edGrp;
    private ParaStyle fontStyle;
    private ParaSubList fontSizeRegion;
    private BaseTag baseTag;
    private boolean stopped;
    protected ArrayList processedItems;
    private Map cache;
    private LinkedList statusStack;
    private OpcPackageReader para;
    private ElementAlternateContent property;
    private static String[] rightValues;
    /**
     * Indentation
     */
    private static class indControl extends WordMLControl {

        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            // hanging and first line indent may not both be given
            AssertException._assert(attrs.getAttribute("w:hanging") == null || attrs.getAttribute("w:first-line") == null);
            AssertException._assert(attrs.getAttribute("w:hanging") == null || attrs.getAttribute("w:firstLine") == null);

            String leftS, rightS, hangS, firstS;
            // Integer.MIN_VALUE marks an attribute as absent, so a real value equal to
            // Integer.MIN_VALUE would be treated as missing.
            int left = Integer.MIN_VALUE;
            int hang = Integer.MIN_VALUE;
            int first = Integer.MIN_VALUE;

            // get the integer attributes that are present
            if ((leftS = attrs.getAttribute("w:left")) != null)
                left = Integer.parseInt(leftS);
            // The right indent is applied directly and does not affect the left or first-line
            // calculation below.
            if ((rightS = attrs.getAttribute("w:right")) != null)
                tg.currentStatus().paragraph.getProps().getIndent().getRight().setValue(Integer.parseInt(rightS));
            if ((hangS = attrs.getAttribute("w:hanging")) != null)
                hang = Integer.parseInt(hangS);
            // When eastAsia is 7 the hyphenated "w:first-line" name is read, otherwise
            // "w:firstLine".
            if ((firstS = ((tg.eastAsia == 7) ? attrs.getAttribute("w:first-line") : attrs.getAttribute("w:firstLine"))) != null)
                first = Integer.parseInt(firstS);

            // This runs after parsing, so it catches both values being present under whichever
            // spelling was read.
            AssertException._assert(hang == Integer.MIN_VALUE || first == Integer.MIN_VALUE); // having both is ambiguous

            // no left given - use the current left indent
            if (left == Integer.MIN_VALUE)
                left = tg.currentStatus().paragraph.getProps().getIndent().getLeft().getValue();

            // The first-line value is stored as an absolute position, not as an offset from left,
            // so every branch below sets First before overwriting Left.
            if (hang == Integer.MIN_VALUE && first == Integer.MIN_VALUE) {
                // no changes to the first line indentation
                int _first = tg.currentStatus().paragraph.getProps().getIndent().getFirst().getValue() -
                        tg.currentStatus().paragraph.getProps().getIndent().getLeft().getValue();

                // The old first-line offset is kept while left moves. Example: first 720, left 360
                // gives an offset of 360; a new left of 1440 gives first 1800.
                tg.currentStatus().paragraph.getProps().getIndent().getFirst().setValue(left + _first);
                tg.currentStatus().paragraph.getProps().getIndent().getLeft().setValue(left);
            } else if (hang != Integer.MIN_VALUE) {
                // first line indent determined by a hanging indent
                tg.currentStatus().paragraph.getProps().getIndent().getFirst().setValue(left - hang);
                tg.currentStatus().paragraph.getProps().getIndent().getLeft().setValue(left);
            } else {
                // first line indent determined by a specific value
                tg.currentStatus().paragraph.getProps().getIndent().getFirst().setValue(left + first);
                tg.currentStatus().paragraph.getProps().getIndent().getLeft().setValue(left);
            }
        }
    }
    /**
     * Justification of paragraph text
     */
    private static class para_jcControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getProps().getAlignment().setDocxJustify(val);
            // The swap must run after setDocxJustify. In a bidi paragraph 'l' and 'r' are
            // mirrored, and other alignments are left as set.
            if (tg.currentStatus().paragraph.getProps().getBidi().getValue()) {
                if (tg.currentStatus().paragraph.getProps().getAlignment().getValue() == 'l')
                    tg.currentStatus().paragraph.getProps().getAlignment().setValue('r');
                else if (tg.currentStatus().paragraph.getProps().getAlignment().getValue() == 'r')
                    tg.currentStatus().paragraph.getProps().getAlignment().setValue('l');
            }
        }
    }
    /**
     * Outline level of the paragraph.
     */
    private static class outlineLvlControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getOutlineLevel().setValue(Integer.parseInt(val));
        }
    }
    /**
     * Specifies how tightly text boxes wrap around the lines of the paragraph.
     */
    private static class textboxTightWrapControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null)
                return;

            // Unknown values leave the current setting unchanged, as does a missing w:val.
            if (val.equals("none"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(0);
            else if (val.equals("allLines"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(1);
            else if (val.equals("firstAndLastLine"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(2);
            else if (val.equals("firstLineOnly"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(3);
            else if (val.equals("lastLineOnly"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(4);
        }
    }
    /**
     * Specifies the vertical positioning style of text in a paragraph.
     * (AUTO, BASELINE, BOTTOM, CENTER, TOP)
     */
    private static class textAlignmentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null)
                return;

            // Unknown values leave the current setting unchanged, as does a missing w:val.
            if (val.equals("auto"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(0);
            else if (val.equals("baseline"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(1);
            else if (val.equals("bottom"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(2);
            else if (val.equals("center"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(3);
            else if (val.equals("top"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(4);
        }
    }
    /**
     * Specifies whether the left and right margins for the paragraph's should be
     * mirrored on odd and even pages. The right indent becomes the inside indent
     * and the left indent becomes the outside indent, just like they are drawn
     * in the document.
     */
    private static class mirrorIndentsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getProps().getMirrorIndents().setValue(isOn(val));
        }
    }
    /**
     * Specifies whether spacing above and below this paragraph is ignored if the previous and
     * next paragraph have the same paragraph style and the style specify spacing attributes
     */
    private static class contextualSpacingControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getProps().getContextualSpacing().setValue(isOn(val));
        }
    }
    /**
     * Bold
     */
    private static class bControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getBoldByRegion(0).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getBoldByRegion(0).setValue(true);
            // Region 3 always follows region 0, so this copy must come after region 0 is set. bcs
            // changes only region 2.
            tg.currentStatus().charProps.getBoldByRegion(3).setValue(tg.currentStatus().charProps.getBoldByRegion(0).getValue());
        }
    }
    /**
     * Complex script bold
     */
    private static class bcsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getBoldByRegion(2).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getBoldByRegion(2).setValue(true);
        }
    }
    /**
     * Italic
     */
    private static class iControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getItalicByRegion(0).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getItalicByRegion(0).setValue(true);
            // Region 3 always follows region 0, so this copy must come after region 0 is set. ics
            // changes only region 2.
            tg.currentStatus().charProps.getItalicByRegion(3).setValue(tg.currentStatus().charProps.getItalicByRegion(0).getValue());
        }
    }
    /**
     * Complex script italic
     */
    private static class icsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getItalicByRegion(2).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getItalicByRegion(2).setValue(true);
        }
    }
    /**
     * All caps
     */
    private static class capsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getAllCaps().setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getAllCaps().setValue(true);
        }
    }
    /**
     * Small caps
     */
    private static class smallCapsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getSmallCaps().setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getSmallCaps().setValue(true);
        }
    }
    /**
     * Strikeout
     */
    private static class strikeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            boolean strike = isOn(attrs.getAttribute("w:val"));
            // Strike and double strike share one value: 1 is single, 2 is double and 0 is none.
            if (strike) {
                tg.currentStatus().charProps.getStrikeThrough().setValue(1);
            } else if (tg.currentStatus().charProps.getStrikeThrough().getValue() == 1)
                // only clear a single strikeout, not a double one
                tg.currentStatus().charProps.getStrikeThrough().setValue(0);
        }
    }
    /**
     * Double strikeout
     */
    private static class dstrikeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // A missing w:val counts as on. Only "off", "false" and "0" turn double strikeout off.
            boolean strike = !(val != null && (val.equals("off") || val.equals("false") || val.equals("0")));

            if (strike) {
                tg.currentStatus().charProps.getStrikeThrough().setValue(2);
            } else if (tg.currentStatus().charProps.getStrikeThrough().getValue() == 2)
                // only clear a double strikeout, not a single one
                tg.currentStatus().charProps.getStrikeThrough().setValue(0);
        }
    }
    /**
     * Shadowed text
     */
    private static class shadowControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getShadow().setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getShadow().setValue(true);
        }
    }
    /**
     * Outlined text
     */
    private static class outlineControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getOutline().setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getOutline().setValue(true);
        }
    }
    /**
     * Emboss on text.
     */
    private static class embossControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getEmboss().setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getEmboss().setValue(true);
        }
    }
    /**
     * Imprint or Engraved style
     */
    private static class imprintControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getEngrave().setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
            else
                tg.currentStatus().charProps.getEngrave().setValue(true);
        }
    }
    /**
     * Vanish hidden style.
     */
    private static class vanishControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String hidden = attrs.getAttribute("w:val");
            tg.currentStatus().charProps.getHidden().setValue(isOn(hidden));
        }
    }
    /**
     * Specifies the color that shall be applied to all text in this run. This color does not contain any shading formatting.
     */
    private static class colorControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String c = attrs.getAttribute("w:val");
            tg.currentStatus().charProps.getForeColor().getRgbProperty().setValue(c);

            // Empty theme attributes are ignored, so an existing theme color, tint or shade is
            // kept.
            String themeColor = attrs.getAttribute("w:themeColor");
            if (themeColor != null && themeColor.length() > 0)
                tg.currentStatus().charProps.getForeColor().getThemeColor().setValue(themeColor);
            String themeTint = attrs.getAttribute("w:themeTint");
            if (themeTint != null && themeTint.length() > 0)
                tg.currentStatus().charProps.getForeColor().setDocxThemeTint(themeTint);
            String themeShade = attrs.getAttribute("w:themeShade");
            if (themeShade != null && themeShade.length() > 0)
                tg.currentStatus().charProps.getForeColor().setDocxThemeShade(themeShade);
            // This must come after the tint and shade are stored, so the resolved color includes
            // them.
            tg.currentStatus().charProps.getForeColor().calculateColor(tg.document.getHeader().getTheme());
        }
    }
    /**
     * Scales the width of the text in a run. The size, specified in percent, shall scale the width
     * of the text during display. A value of 200% shall double the width of the text,
     * while a value of 50% shall reduce its width by one half.
     */
    private static class wControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");

            int i = Integer.parseInt(val);
            tg.currentStatus().charProps.getScale().setValue(i);
        }
    }
    /**
     * Fonts (used for display).
     */
    private static class wxfontControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String fontName = attrs.getAttribute("wx:val");
            // A missing or empty wx:val traps and leaves the font unchanged.
            if (fontName == null || fontName.length() == 0) {
                Checks.trap();
                return;
            }
            FontAttributes fa = tg.document.getHeader().getFont(fontName);
            if (fa == null)
                fa = resolveFont(tg, fontName);
            // An ascii font that is already set is kept. wx:font only fills it in when it is
            // unset.
            if (!tg.currentStatus().charProps.getFont().getAscii().isSet())
                tg.currentStatus().charProps.getFont().getAscii().setValue(fa.getName());
        }
    }
    /**
     * Fonts (used for display).
     */
    private static class rFontsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            // applied when the rPr ends
            tg.currentStatus().pendingAttributes = attrs;
        }
    }
    /**
     * Style (character)
     */
    private static class rStyleControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String stylePath = attrs.getAttribute("w:val");
            ParaStyle ps = tg.document.getHeader().getStyle(stylePath);
            if (ps != null) {
                // The style's character properties are copied before its id is recorded, and an
                // unknown style name changes nothing.
                tg.currentStatus().charProps.assign(ps.getChar(), 23);
                tg.currentStatus().charProps.getStyle().setValue(ps.getId());
            }
        }
    }
    /**
     * Run properties (character)
     */
    private static class rPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            // The branches are checked in priority order: paragraph-mark char style, then
            // font-size region, then footnotes, then a normal run.
            if (tg.fontStyle != null) {
                // Setting a char style on the paragraph mark
                if (tg.currentStatus().owner.getOwner() instanceof TableStyle)
                    tg.currentStatus().charProps = tg.edGrp.rPr;
                else
                    tg.currentStatus().charProps = tg.fontStyle.getChar();
            } else if (tg.fontSizeRegion != null) {
                // Child property tags then write into the region's own character properties.
                tg.currentStatus().charProps = tg.fontSizeRegion.getChar();
            } else if (tg.footnotes) {
                // footnotes default properties to the default properties of the entire document.
                tg.currentStatus().charProps = tg.getDocument().getHeader().getCharProps();
            } else {
                // A fresh ElementChar is created only when charPropsInit is false. Otherwise the
                // existing one is overlaid with the style.
                if (!tg.currentStatus().charPropsInit)
                    tg.currentStatus().charProps = new ElementChar();
                // based on current style
                ParaStyle ps = tg.document.getHeader().getStyle(tg.currentStatus().paragraph.getProps().getStyle().getValue());
                // The lookup falls back from the paragraph's style to default style 1, and then to
                // the header's character properties.
                if (ps == null)
                    ps = tg.document.getHeader().getDefStyle(1);
                if (ps == null)
                    tg.currentStatus().charProps.assign(tg.document.getHeader().getCharProps(), 30);
                else
                    tg.currentStatus().charProps.assign(ps.getChar(), 30);
                // Every normal run starts left-to-right. ltrApplied records that this default was
                // set here.
                tg.currentStatus().charProps.getLtr().setValue(true);
                tg.currentStatus().ltrApplied = true;
            }

            // so now it is time to deal with the remaining properties!
            tg.switchState(WordMLReader.addHandlers);
        }

        @Override
        void handleEnd(WordMLReader tg, String s) {
            // Fonts are applied last so they see every other property of the rPr. The pending
            // value is cleared so it is not reused by a later rPr.
            if (tg.currentStatus().pendingAttributes != null) {
                tg.applyFonts(tg.currentStatus().pendingAttributes);
                tg.currentStatus().pendingAttributes = null;
            }
            // If underline is set, we need to catch this and apply color if not applied.
            if (tg.currentStatus().charProps.getUnderline().isSet() && !tg.currentStatus().charProps.getUnderline().getColor().isSet())
                tg.currentStatus().charProps.getUnderline().getColor().setValueNoDirty(tg.currentStatus().charProps.getForeColor().getRgbColor());

            // Style and region properties are detached here, and footnote runs keep the header's
            // properties. Only normal runs without charPropsInit are applied.
            if (tg.fontStyle != null || tg.fontSizeRegion != null)
                tg.currentStatus().charProps = null;
            else if (tg.footnotes)
                return;
            else {
                if (!tg.currentStatus().charPropsInit) {
                    tg.applyCharProps(false);
                }
            }
        }
    }
    /**
     * Fallback of alternate content
     */
    private static class FallbackControl extends WordMLControl {

        @Override
        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws WordMLException {
            try {
                ElementFallback fallback = tg.property.addFallback();
                // The current status is pushed before elementBody is redirected, so the fallback
                // content goes into the fallback body rather than the enclosing one.
                tg.pushStatus(tg.currentStatus());
                tg.currentStatus().elementBody = fallback.getElementBody();
                tg.switchState(WordMLReader.charAtHandlers);
                // Starting fallback XML
                tg.saxHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {
            try {
                // Pending content is flushed before the fragment ends, so the body is complete
                // when the XML is stored.
                tg.flushContent();
                String fragment = tg.saxHandler.endFragment();
                tg.property.getFallback().setXml(fragment);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }
    }
    /**
     * Choice of alternate content
     */
    private static class ChoiceControl extends WordMLControl {

        @Override
        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws WordMLException {
            try {
                ElementChoice choice = tg.property.addChoice();
                String requires = attrs.getAttribute("Requires");
                if (requires != null)
                    choice.setChoiceRequires(requires);
                // Only a recognized choice is parsed into its element body. Any other choice is
                // still captured, but only as raw XML.
                if (choice.isRecognizedChoice()) {
                    tg.pushStatus(tg.currentStatus());
                    tg.currentStatus().elementBody = choice.getElementBody();
                    tg.switchState(WordMLReader.charAtHandlers);
                }
                // Starting Choice XML
                tg.saxHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {
            try {
                // The flush only happens when applyAttributes pushed a status for this choice, so
                // the two conditions must stay the same.
                if (tg.property.getChoice().isRecognizedChoice())
                    tg.flushContent();
                String fragment = tg.saxHandler.endFragment();
                tg.property.getChoice().setXml(fragment);
                // keep the relationships of the hyperlinks in the choice XML
                for (Iterator i = XmlDocument.parse(new ByteArrayInputStream(fragment.getBytes("UTF8")))
                        .selectNodesNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:hyperlink")
                        .iterator(); i.hasNext(); ) {
                    XmlElement2 e = (XmlElement2) i.next();
                    String rel = e.getAttributeValueNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                    // Hyperlinks with no id, and relationships with no target, are skipped.
                    if (rel == null || rel.length() == 0)
                        continue;
                    Relationship relationship = tg.para.getRelationship((Object) rel);
                    String url = relationship.getTarget();
                    if (url == null)
                        continue;
                    tg.property.getChoice().addId(rel, new ElementChoice.Relationship(relationship.getType(), url));
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber);
            }
        }
    }
    private static class AlternateContentControl extends WordMLControl {

        @Override
        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws WordMLException {
            // Each AlternateContent starts a new holder, and the Choice and Fallback handlers add
            // to it through tg.property.
            tg.property = new ElementAlternateContent();
            tg.switchState(WordMLReader.defStyleHandlers);
        }

        @Override
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {
            // The finished holder is added to the current body and the field is cleared, so a
            // later Choice or Fallback cannot reach it.
            tg.currentStatus().elementBody.addElement(tg.property);
            tg.property = null;
        }
    }

    private static String[] nameTable = null;
    /**
     * These maps are static, so every reader instance shares them. Each is handed to applyStyleMap
     * when its element opens.
     */
    private static Map stylesMap, docDefaultsMap, styleDefaultsMap;
    private static Map pPrMap;
    private static Map numPrMap;
    private static Map listPrMap;
    private static Map pBdrMap;
    private static Map tabsMap;
    static private Map documentMap;
    static private Map paraMap;
    private Map listIdMap = new HashMap(); // list id -> list index
    private Map styleListLevels = new HashMap(); // style id -> list level that links to it
    private static Map runMap;
    private static Map rPrMap;
    private static Map tableMap;
    private static Map tblPrMap;
    private static Map trMap;
    private static Map tcMap;
    private static Map tcPrMap;
    private static Map sectPrMap;
    private static Map numberingMap;
    private static Map abstractNumMap;
    private static Map lvlMap;
    private static Map fontsMap;
    private static Map footnotesMap;
    private static Map settingsMap;
    private static Map drawingMap;
    private Map activeControls;
    private WordMLControl parentControl;
    private boolean inDocDefaults; // true while reading the docDefaults element
    private boolean readerFlag;
    private int listNumber;
    private ParaSubList currentLevel; // the list level being read
    private int listCount;
    private static class spacingControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Before, after and line values are stored as the raw integers from the attributes.
            String str = attrs.getValue("w:before");
            if (str != null)
                reader.getParaStatus().paraProps.getProps().getSpacing().getBefore().setValue(Integer.parseInt(str));
            str = attrs.getValue("w:after");
            if (str != null)
                reader.getParaStatus().paraProps.getProps().getSpacing().getAfter().setValue(Integer.parseInt(str));

            // The line rule is read only when w:line is present. Without a recognised rule
            // attribute, the previous rule is kept.
            str = attrs.getValue("w:line");
            if (str != null) {
                int line = Integer.parseInt(str);
                reader.getParaStatus().paraProps.getProps().getSpacing().getLine().setValue(line);
                // Two attribute spellings are accepted, each with its own value spelling.
                // w:line-rule with "at-least" is checked first, then w:lineRule with "atLeast".
                // Rule codes: exact -1, at least 1, anything else 0.
                str = attrs.getValue("w:line-rule");
                if (str != null) {
                    if (str.equals("exact"))
                        reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(-1);
                    else if (str.equals("at-least"))
                        reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(1);
                    else
                        reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(0);
                } else {
                    str = attrs.getValue("w:lineRule");
                    if (str != null) {
                        if (str.equals("exact"))
                            reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(-1);
                        else if (str.equals("atLeast"))
                            reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(1);
                        else
                            reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(0);
                    }
                }
            }
        }
    }
    private static class bidiControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Bidi also sets alignment: right when on, left when off. This replaces any alignment
            // already set on these properties.
            boolean b = isOn(attrs.getValue("w:val") );
            reader.getParaStatus().paraProps.getProps().getBidi().setValue(b);
            reader.getParaStatus().paraProps.getProps().getAlignment().setValue(b ? 'r' : 'l');

        }
    }
    private static class tabs_tabControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            TabAttributes tab = new TabAttributes();

            String type = attrs.getValue("w:val");
            if (type != null)
                tab.setDocxTabStop(type);

            String ldr = attrs.getValue("w:leader");
            if (ldr != null)
                tab.setDocxLeader(ldr);

            // w:pos is required. parseInt throws NumberFormatException when it is absent.
            tab.setPosition(Integer.parseInt(attrs.getValue("w:pos")));

            // Each tab element appends a stop to the paragraph's tab list.
            reader.getParaStatus().paraProps.getProps().getTabs().addTab(tab);
        }
    }
    private static class tabsControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( tabsMap );
        }
    }
    private static class para_shdControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Properties that already have a background keep it. Shading is applied only while
            // none is set.
            if (reader.getParaStatus().paraProps.getProps().getBackground().isSet())
                return;
            reader.applyShading(attrs, reader.getParaStatus().paraProps.getProps().getBackground(), false);
        }
    }
    private static class insideVControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // The top of propsStack must implement BorderProvider. The enclosing style, pPr or
            // cell element is expected to have pushed it.
            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getVertical());
        }
    }
    private static class insideHControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getHorizontal());
        }
    }
    private static class bdr_betweenControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // The border between paragraphs is written to whichever properties sit on top of
            // propsStack.
            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getBetween());
        }
    }
    private static class bdr_rightControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            BorderProvider props = (BorderProvider) reader.getParaStatus().propsStack.peek();
            reader.applyBorder(attrs, props.getBorder().getRight());
            // The cell's CellBordersSet is marked only when the stack top is the cell's own
            // properties. It is not marked when the stack top is, for example, a paragraph inside
            // the cell, or when the cell has no visitor data.
            if (reader.getParaStatus().cell != null && reader.getParaStatus().cell.getProps() == props) {
                CellBordersSet bset = (CellBordersSet) reader.getParaStatus().cell.getVisitorData();
                if (bset != null)
                    bset.setLeftSet();
            }
        }
    }
    private static class bdr_bottomControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            BorderProvider props = (BorderProvider) reader.getParaStatus().propsStack.peek();
            reader.applyBorder(attrs, props.getBorder().getBottom());
            // The cell's CellBordersSet is marked only when the border went onto the cell's own
            // properties and the cell carries such visitor data.
            if (reader.getParaStatus().cell != null && reader.getParaStatus().cell.getProps() == props) {
                CellBordersSet bset = (CellBordersSet) reader.getParaStatus().cell.getVisitorData();
                if (bset != null)
                    bset.setBottom();
            }
        }
    }
    private static class bdr_leftControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getLeft());
        }
    }
    private static class bdr_topControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getTop());
        }
    }
    private static class pBdrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyStyleMap( pBdrMap );
        }
    }
    private static class ilfoControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // Integer.parseInt throws NumberFormatException when w:val is missing or not a number.
            int listIndex = Integer.parseInt(attrs.getValue("w:val"));

            // A list id of 0 switches numbering off for the paragraph. An id missing from
            // listIdMap leaves the list index untouched.
            if (listIndex == 0)
                reader.getParaStatus().paraProps.getListIndex().setOff(true);
            else {
                // listIndex is boxed to Integer, so listIdMap must be keyed by Integer for the
                // lookup to match.
                Integer num = (Integer) reader.listIdMap.get(listIndex);
                if (num != null)
                    reader.getParaStatus().paraProps.getListIndex().setValue(num);
            }
        }
    }
    private static class ilvlControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.getParaStatus().paraProps.getListLevel().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }
    private static class listPrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyStyleMap( listPrMap );
        }

        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        {
            // Numbering is finished at the closing tag, once both the ilfo and ilvl children have
            // been read.
            finishNumbering(reader);
        }
    }
    private static class numPrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyStyleMap( numPrMap );
        }

        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        {
            // Numbering is finished at the closing tag, once both the ilfo and ilvl children have
            // been read.
            finishNumbering(reader);
        }
    }
    private static class widowControlControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" switch it off, so any other value,
            // including "false", turns widow control on.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getWidows().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getWidows().setValue(!on.equals("off") && !on.equals("0"));
        }
    }
    private static class pageBreakBeforeControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" turn page break before off.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getPageBreakBefore().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getPageBreakBefore().setValue(!on.equals("off") && !on.equals("0"));
        }
    }
    private static class keepLinesControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" turn keep lines together off.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getKeepTogether().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getKeepTogether().setValue(!on.equals("off") && !on.equals("0"));
        }
    }
    private static class keepNextControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" turn keep with next off.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getKeepWithNext().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getKeepWithNext().setValue(!on.equals("off") && !on.equals("0"));
        }
    }
    private static class pStyleControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            ParaStyle style = reader.document.getHeader().getStyle(attrs.getValue("w:val"));
            // Inside a style definition, the referenced style's paragraph and character properties
            // are copied straight in. In body text, only the style id is recorded, and
            // applyParaStyle does the rest.
            if (reader.currentStyle != null) {
                reader.getParaStatus().paraProps.assign(style.getPara());
                reader.getParaStatus().paraProps.getProps().getStyle().setValue(style.getId());

                if (reader.getParaStatus().charProps != null)
                    reader.getParaStatus().charProps.assign(style.getChar(), 47);
                if (reader.currentStyle == null) {
                    reader.getParaStatus().runProps.assign(style.getChar(), 47);
                    reader.getParaStatus().defaultRunProps.assign(style.getChar(), 47);
                }
            } else {
                reader.getParaStatus().paraProps.getProps().getStyle().setValue(style.getId());
                reader.applyParaStyle();
            }
        }
    }
    private static class pPrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Decides where paragraph properties go: into the style being defined, into the
            // document defaults inside docDefaults, or otherwise into the paragraph already in the
            // status.
            if (reader.currentStyle != null)
                reader.getParaStatus().paraProps = reader.currentStyle.getPara();
            else if (reader.inDocDefaults)
                reader.getParaStatus().paraProps = reader.document.getHeader().getParaProps();
            reader.applyStyleMap( pPrMap );
            reader.getParaStatus().inParaProps = true;
            // Run properties nested in pPr belong to the paragraph's own rPr, so charProps is
            // redirected there. The previous target is kept in savedCharProps, which must be read
            // before charProps is overwritten. Because it is a single field, pPr elements cannot
            // nest.
            reader.getParaStatus().savedCharProps = reader.getParaStatus().charProps;
            reader.getParaStatus().charProps = reader.getParaStatus().paraProps.getProps().getrPr();
            // Border controls read the top of propsStack, so the paragraph properties stay on it
            // until handleEnd pops them.
            reader.getParaStatus().propsStack.push(reader.getParaStatus().paraProps.getProps());
        }

        void handleEnd(WordMLReader reader, String name) {
            // paragraph control is gone
            if (reader.currentStyle != null)
                reader.getParaStatus().paraProps = null;
            reader.getParaStatus().inParaProps = false;
            // Restores the run-property target captured in applyAttributes and pops the entry
            // pushed there. Both steps must mirror that method.
            reader.getParaStatus().charProps = reader.getParaStatus().savedCharProps;
            reader.getParaStatus().propsStack.pop();
        }
    }
    private static class style_nameControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String on = attrs.getValue("w:val");
            // Valid only inside a style element, where currentStyle is set.
            reader.currentStyle.setName(on);
        }
    }
    private static class lockedControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Valid only inside a style element, where currentStyle is set.
            reader.currentStyle.getLocked().setValue(isOn(attrs.getValue("w:val")));
        }
    }
    private static class linkControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String on = attrs.getValue("w:val");
            // Valid only inside a style element. The linked style id is stored as given.
            reader.currentStyle.getLinkStyle().setValue(on);
        }
    }
    static private class basedOnControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String on = attrs.getValue("w:val");
            // Valid only inside a style element. The id is resolved later, when the styles element
            // closes.
            reader.currentStyle.getBasedOn().setValue(on);
        }
    }
    private static class styleControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Table styles read for an earlier style element must not leak into this one.
            reader.tableStyles = null;

            // The style is registered first under the id returned by addImportStyle, then looked
            // up by that id. Its id is replaced with w:styleId below.
            String styleId = reader.document.getHeader().addImportStyle( new ParaStyle( reader.document ) );
            reader.currentStyle = reader.document.getHeader().getStyle(styleId);
            String styleType = attrs.getValue("w:type");
            // Type codes: paragraph 1, character 2, table 3, list or numbering 4. The default flag
            // is only read when w:type is present.
            if (styleType != null) {
                if (styleType.equals("paragraph"))
                    reader.currentStyle.setStyleType(1);
                else if (styleType.equals("character"))
                    reader.currentStyle.setStyleType(2);
                else if (styleType.equals("table"))
                    reader.currentStyle.setStyleType(3);
                else if (styleType.equals("list") || styleType.equals("numbering"))
                    reader.currentStyle.setStyleType(4);
                else
                    Checks.unexpected();
                String isDef = attrs.getValue("w:default");
                // An empty w:default does not mark the style as the default.
                if (isDef != null && isDef.length() > 0 && isOn(isDef))
                    reader.currentStyle.setDefaultStyle(true);
            }
            reader.currentStyle.setId(attrs.getValue("w:styleId"));
            reader.currentStyle.getPara().getProps().getStyle().setValue(reader.currentStyle.getId());
            // Pushing the style's paragraph properties lets border controls inside the style
            // definition write to this style. handleEnd pops them.
            reader.applyStyleMap( styleDefaultsMap );
            reader.getParaStatus().propsStack.push(reader.currentStyle.getPara().getProps());
        }

        void handleEnd(WordMLReader reader, String name) {
            // A paragraph style with no basedOn gets the document default character and paragraph
            // properties. This applies only to type 1 styles.
            if (reader.currentStyle.getBasedOn().getValue() == null && reader.currentStyle.getStyleType() == 1) {
                reader.currentStyle.getChar().assign(reader.document.getHeader().getCharProps(), 22);
                reader.currentStyle.getPara().assign(reader.document.getHeader().getParaProps(), 22);
                reader.copyDefaults(0);
                reader.copyDefaults(2);
            }

            // A bidi paragraph setting in a table style makes its table properties right-to-left.
            // This is done without marking them dirty.
            if (reader.currentStyle.getTableProps() != null && reader.currentStyle.getPara().getProps().getBidi().getValue())
                reader.currentStyle.getTableProps().getLtr().setValueNoDirty(false);

            // All per-style state is cleared, and the stack entry pushed in applyAttributes is
            // popped. Until this point, name, locked, link and basedOn controls may rely on
            // currentStyle.
            reader.currentStyle = null;
            reader.getParaStatus().paraProps = null;
            reader.getParaStatus().charProps = null;
            reader.getParaStatus().propsStack.pop();
        }
    }
    private static class pPrDefaultControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( styleDefaultsMap );
        }
    }
    private static class rPrDefaultControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( styleDefaultsMap );
        }
    }
    private static class docDefaultsControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // While this flag is set, pPr writes into the header's default paragraph properties.
            reader.inDocDefaults = true;
            reader.applyStyleMap( docDefaultsMap );
        }

        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        {
            // Clearing the targets stops later elements from writing into the document defaults.
            reader.inDocDefaults = false;
            reader.getParaStatus().charProps = null;
            reader.getParaStatus().paraProps = null;
        }

    }
    private static class stylesControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        @Override
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( stylesMap );
        }

        void handleEnd(WordMLReader reader, String name) {
            // Pass one links each numbering level to the style that named it in lvl pStyle. It
            // also marks that style's list as an outline when the style carries a list index.
            for (Object o: reader.styleListLevels.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                ParaStyle style = reader.document.getHeader().getStyle((String) entry.getKey());
                if (style == null)
                    continue;
                ((ParaSubList) entry.getValue()).setStyle(style.getId());
                if (style.getPara().getListIndex().isSet()) {
                    ParaList list = reader.document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
                    if (list != null)
                        list.setOutline(true);
                }
            }
            // styles without a list inherit the list of the nearest based-on style that has one
            for (Object o: reader.document.getHeader().styleCollection()) {
                ParaStyle style = (ParaStyle) o;
                ParaStyle original = style;
                Set visited = new HashSet();
                visited.add(style);
                while (!style.getPara().getListIndex().isSet() && style.getBasedOn().getValue() != null) {
                    style = reader.document.getHeader().getStyle(style.getBasedOn().getValue());
                    if (style == null || !visited.add(style))
                        break;
                    if (!style.getPara().getListIndex().isSet())
                        continue;

                    original.getPara().getListIndex().setValue(style.getPara().getListIndex().getValue());
                    break;
                }

            }

            // This pass runs after list indices have been copied down the basedOn chains, so
            // resolveBasedOn sees every style with its inherited list index already in place.
            for (Object o: reader.document.getHeader().styleCollection()) {
                reader.resolveBasedOn((ParaStyle) o, ((ParaStyle) o).getBasedOn().getValue());
            }
        }
    }
    private static class lvlJcControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // currentLevel must have been set by the enclosing level element.
            reader.currentLevel.getJustify().setDocxJustify(attrs.getValue("w:val"));
        }
    }
    private static class lvlTextControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String docxTxt = attrs.getValue("w:val");
            if (docxTxt == null)
                docxTxt = "";

            StringBuilder text = new StringBuilder();
            ArrayList nums = new ArrayList();

            // Each "%N" placeholder is copied into the bullet text as its digit, and its position
            // is recorded at slot N-1 of nums. For example, "%1.%2." gives the text "1.2." and
            // nums [0, 2]. Slots for levels that never appear stay -1, so "%3)" gives [-1, -1, 0].
            for (int loop=0; loop < docxTxt.length(); loop++) {

                // A '%' that is the last character is kept as a literal '%'. A '%' followed by a
                // non-digit keeps only the following character.
                if (docxTxt.charAt(loop) == '%' && loop != (docxTxt.length() - 1)) {
                    char ch = docxTxt.charAt(++loop);
                    if (!Character.isDigit(ch))
                        text.append(ch); // probably an error in DocX file, we have % not followed by a number
                    else {
                        int indx = ch - '1';
                        while (nums.size() <= indx)
                            nums.add(-1);
                        nums.set(indx, text.length());
                        text.append(ch);
                    }
                }
                else
                    text.append(docxTxt.charAt(loop));
            }

            int[] numsA = new int[nums.size()];
            for (int loop=0; loop<numsA.length; loop++)
                numsA[loop] = (Integer) nums.get(loop);

            // The bullet text holds the level digits in place of the placeholders. setNumbers
            // gives their positions in that text.
            reader.currentLevel.setBullet(text.toString());
            reader.currentLevel.setNumbers(numsA);
        }
    }
    private static class lvlRestartControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // currentLevel must be set, and w:val must be numeric.
            reader.currentLevel.getLvlRestart().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }
    private static class lvlpStyleControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            String styleName = attrs.getValue("w:val");
            // The level is tied to its style only when the styles element closes. A later level
            // naming the same style replaces the earlier one.
            reader.styleListLevels.put(styleName, reader.currentLevel);
        }
    }
    private static class nfcControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // The numeric format code is stored as the level's number type. A non-numeric w:val
            // throws.
            reader.currentLevel.getNumFmt().setRtfNumType(Integer.parseInt(attrs.getValue("w:val")));
        }
    }
    private static class startControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // currentLevel must be set, and w:val must be numeric.
            reader.currentLevel.getStartAt().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }

    private static Map documentPropsMap;
    private static Map fontMap;
	private static Map numMap;
    private static Map listsMap;
    private static Map listPicBulletMap;
    private static Map listDefMap;
    private static Map listMap;
    private static Map lvlOverrideMap;
    private static Map addAllMap;
    private static Map addImportFontMap;
    private static Map assignMap;
    private static Map getMap;
    private static Map getBasedOnMap;
    private static Map getCharMap;
    private static Map getCharPropsMap;
    private Map listDefIds = new HashMap();
    private Map listIds = new HashMap();
    private boolean firstFlag;
    private FontAttributes majorFont;
    private ParaList paraList;
    private WordMLControl control;
    /**
     * -1 outside a level override; set from w:ilvl while one is open.
     */
    private int csLevel = -1;
    private FootnoteProperty footnote;
    private ParaSubList paraSubList;
	private BaseTag indent;
    /** True if we are in <w:lists> */
    private boolean inLists;
    private String listStyle;
    private static class suffControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            String s = attMap.getValue("w:val");
            // tab is 0, space 1 and nothing 2. Any other value leaves the suffix unchanged.
            if(s.equals("tab"))
                p.paraSubList.getSuffix().setValue(0);
            else
            if(s.equals("nothing"))
                p.paraSubList.getSuffix().setValue(2);
            else
            if(s.equals("space"))
                p.paraSubList.getSuffix().setValue(1);
        }

        private suffControl()
        {
            super();
        }
    }
    private static class isLglControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraSubList.isLegal().setValue(true);
        }

        private isLglControl()
        {
            super();
        }
    }
    private static class numFmtControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraSubList.getNumFmt().setDocxNumType(attMap.getValue("w:val"));
        }

        private numFmtControl()
        {
            super();
        }
    }
    private static class lvlControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // setListLevel must leave paraSubList non-null, since the lines below write through
            // it. A missing or non-numeric w:ilvl throws NumberFormatException.
            int index = Integer.parseInt(attMap.getValue("w:ilvl"));
            p.setListLevel(index);
            p.pushHandlers(WordMLReader.lvlMap);
            p.paraSubList.getNumFmt().setValue(2);
            // Default tab for the level is the header's next tab stop after 0; it can be replaced
            // in handleEnd.
            p.paraSubList.getTab().setSingleTab(p.document.getHeader().getParaProps().getProps().getTabs().getNextTab(0));
            // The level's paragraph properties are read into a scratch paragraph whose props are
            // pushed on the stack, so paragraph-property handlers for this level write there.
            // handleEnd copies the needed values out and pops it.
            p.getParaStatus().charDefault = p.paraSubList.getChar();
            p.getParaStatus().paragraph = new net.evsavo.document.element.ElementPara(p.document.getHeader());
            p.getParaStatus().stack.pushFirst(p.getParaStatus().paragraph.getProps());
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            // Indents are copied from the scratch paragraph before it is cleared further down;
            // reordering these lines after that would dereference null.
            p.paraSubList.getIndent().getFirst().assign(p.getParaStatus().paragraph.getProps().getIndent().getFirst(), 47);
            p.paraSubList.getIndent().getLeft().assign(p.getParaStatus().paragraph.getProps().getIndent().getLeft(), 47);
            // If the level declared its own tabs, the last one replaces the default tab set when
            // the level began. Otherwise the header's first tab after 0 stays.
            if(p.getParaStatus().paragraph.getProps().getTabs().hasSetTabs())
                p.paraSubList.getTab().setSingleTab(p.getParaStatus().paragraph.getProps().getTabs().getTab(p.getParaStatus().paragraph.getProps().getTabs().getNumTabs() - 1));
            p.paraSubList = null;
            p.getParaStatus().paragraph = null;
            // Matches the pushFirst made when the level started, keeping the property stack
            // balanced.
            p.getParaStatus().stack.popFirst();
        }

        private lvlControl()
        {
            super();
        }
    }
    private static class listStyleLinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraList.getListStyle().setValue(attMap.getValue("w:val"));
        }

        private listStyleLinkControl()
        {
            super();
        }
    }
    private static class styleLinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraList.getStyleLink().setValue(attMap.getValue("w:val"));
        }

        private styleLinkControl()
        {
            super();
        }
    }
    private static class list_nameControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraList.setName(attMap.getValue("w:val"));
        }

        private list_nameControl()
        {
            super();
        }
    }
    private static class tmplControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // The hex id is parsed as a long and then cast, so an eight-digit value above 7FFFFFFF
            // wraps to a negative int instead of throwing; "FFFFFFFF" becomes -1. More than eight
            // hex digits keep only the low 32 bits.
            p.paraList.setTemplateId((int) Long.parseLong(attMap.getValue("w:val"), 16));
        }

        private tmplControl()
        {
            super();
        }
    }
    private static class pltControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            String s = attMap.getValue("w:val");
            // Both capitalizations are accepted. Any other value leaves the list type unchanged.
            if(s.equals("SingleLevel") || s.equals("singleLevel"))
                p.paraList.setListType(0);
            else
            if(s.equals("Multilevel") || s.equals("multilevel"))
                p.paraList.setListType(1);
            else
            if(s.equals("HybridMultilevel") || s.equals("hybridMultilevel"))
                p.paraList.setListType(2);
        }

        private pltControl()
        {
            super();
        }
    }
    private static class startOverrideControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int start = Integer.parseInt(attMap.getValue("w:val"));
            // Uses the level set by the enclosing lvlOverride; outside one it is -1.
            p.listIndex.setStartOverride(p.csLevel, start);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
            throws TinyException, WordMLException
        {
            p.paraSubList = null;
        }

        private startOverrideControl()
        {
            super();
        }
    }
    private static class lvlOverrideControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.lvlOverrideMap);
            // csLevel names the level the override's child elements apply to; -1 means no override
            // is open.
            p.csLevel = Integer.parseInt(attMap.getValue("w:ilvl"));
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
            throws TinyException, WordMLException
        {
            p.csLevel = -1;
        }

        private lvlOverrideControl()
        {
            super();
        }
    }
    private static class ilstControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int id = Integer.parseInt(attMap.getValue("w:val"));
            // The list definition must already have been read, so its id is in listDefIds. An
            // unknown id gives null here and intValue throws NullPointerException.
            Integer ldid = (Integer)p.listDefIds.get(id);
            p.listIndex.setId(ldid.intValue());
            p.listIndex.setLegit();
        }

        private ilstControl()
        {
            super();
        }
    }
    private static class listControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listMap);
            p.listIndex = new ParaListIndex();
            int index = Integer.parseInt(attMap.getValue("w:ilfo"));
            p.listIndex.setIndex(index);
            // listIds maps the document's list number to the header's index. A repeated number
            // overwrites the earlier mapping.
            int li = p.document.getHeader().addImportListIndex(p.listIndex, false);
            p.listIds.put(index, li);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            p.listIndex = null;
        }

        private listControl()
        {
            super();
        }
    }
    private static class listDefControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listDefMap);
            p.paraList = new ParaList();
            int id = Integer.parseInt(attMap.getValue("w:listDefId"));
            p.paraList.setId(id);
            // Later handlers write to the list the header holds at index li, not necessarily to
            // the object built above.
            int li = p.document.getHeader().addImportList(p.paraList, false);
            p.listDefIds.put(id, li);
            p.paraList = p.document.getHeader().getList(li);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            // Marked legit only when the definition element ends, after all its child elements
            // have been applied.
            p.paraList.setLegit();
            p.paraList = null;
        }

        private listDefControl()
        {
            super();
        }
    }
    private static class listPicBulletControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listPicBulletMap);
        }

        private listPicBulletControl()
        {
            super();
        }
    }
    private static class listsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // Set for the whole lists element and cleared in handleEnd.
            p.inLists = true;
            p.pushHandlers(WordMLReader.listsMap);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
            throws TinyException, WordMLException
        {
            p.inLists = false;
        }

        private listsControl()
        {
            super();
        }
    }
    private static class abstractNumIdControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int id = Integer.parseInt(attMap.getValue("w:val"));
            // The abstract numbering must already have been read, so its id is in listDefIds. An
            // unknown id gives null and intValue throws NullPointerException.
            Integer ldid = (Integer)p.listDefIds.get(id);
            p.listIndex.setId(ldid.intValue());
            p.listIndex.setLegit();
        }

        private abstractNumIdControl()
        {
            super();
        }
    }
    private static class numControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listMap);
            p.listIndex = new ParaListIndex();
            int index = Integer.parseInt(attMap.getValue("w:numId"));
            p.listIndex.setIndex(index);
            int li = p.document.getHeader().addImportListIndex(p.listIndex, false);
            // listIds maps the document's numId to the header's index. A repeated numId overwrites
            // the earlier mapping.
            p.listIds.put(index, li);
            p.pushHandlers(WordMLReader.numMap);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            p.listIndex = null;
        }

        private numControl()
        {
            super();
        }
    }
    private static class abstractNumControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listDefMap);
            p.paraList = new ParaList();
            int id = Integer.parseInt(attMap.getValue("w:abstractNumId"));
            p.paraList.setId(id);
            int li = p.document.getHeader().addImportList(p.paraList, false);
            p.listDefIds.put(id, li);
            // Later handlers write to the list the header holds at index li.
            p.paraList = p.document.getHeader().getList(li);
        }

        private abstractNumControl()
        {
            super();
        }
    }
    private static class pitchControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            String s = attMap.getValue("w:val");
            // fixed is 1, variable 2 and default 0. Any other value trips the assertion.
            if(s.equals("fixed"))
                p.majorFont.setPitch(1);
            else
            if(s.equals("variable"))
                p.majorFont.setPitch(2);
            else
            if(s.equals("default"))
                p.majorFont.setPitch(0);
            else
                AssertException._assert(false);
        }

        private pitchControl()
        {
            super();
        }
    }
    private static class familyControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // The value is lowercased first, so matching ignores case. An unknown family trips the
            // assertion.
            String s = attMap.getValue("w:val").toLowerCase();
            if(s.equals("decorative"))
                p.majorFont.setFamily(2);
            else
            if(s.equals("modern"))
                p.majorFont.setFamily(3);
            else
            if(s.equals("roman"))
                p.majorFont.setFamily(6);
            else
            if(s.equals("script"))
                p.majorFont.setFamily(5);
            else
            if(s.equals("swiss"))
                p.majorFont.setFamily(4);
            else
            if(s.equals("nil"))
                p.majorFont.setFamily(7);
            else
            if(s.equals("auto"))
                p.majorFont.setFamily(8);
            else
                AssertException._assert(false);
        }

        private familyControl()
        {
            super();
        }
    }
    private static class charsetControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // The charset is hex text, so "CC" gives 204. A value above 7FFFFFFF or not in hex
            // throws NumberFormatException.
            p.majorFont.setCharset(Integer.parseInt(attMap.getValue("w:val"), 16));
        }

        private charsetControl()
        {
            super();
        }
    }
    private static class panoseControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.majorFont.setPanose(attMap.getValue("w:val"));
        }

        private panoseControl()
        {
            super();
        }
    }
    private static class altNameControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.majorFont.setAltName(attMap.getValue("w:val"));
        }

        private altNameControl()
        {
            super();
        }
    }
    private static class fontControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            FontAttributes font = new FontAttributes();
            font.setName(attMap.getValue("w:name"));
            // majorFont is the font the header returns, so pitch, family, charset and the other
            // child handlers write to that entry. It is cleared at the end of the element.
            p.majorFont = p.document.getHeader().addImportFont(font);
            p.pushHandlers(WordMLReader.fontMap);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            p.majorFont = null;
        }

        private fontControl()
        {
            super();
        }
    }
    private static class defaultFontsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int i = 0;
            do
            {
                // Walks the attributes by index and stops at the count, so an element with no
                // attributes sets nothing.
                if(i >= attMap.getCount())
                    break;
                String name = attMap.getName(i);
                String value = attMap.getValueAt(i);
                // Font slots are ascii 0, hAnsi 1, cs 2 and eastAsia 3. The hint values below use
                // the same numbering.
                if(name.equals("w:ascii"))
                {
                    setDefaultFont(p, value, 0);
                    setDefaultFont(p, value, 0);
                } else
                if(name.equals("w:h-ansi") || name.equals("w:hAnsi"))
                    setDefaultFont(p, value, 1);
                else
                if(name.equals("w:fareast") || name.equals("w:eastAsia"))
                    setDefaultFont(p, value, 3);
                else
                if(name.equals("w:cs"))
                    setDefaultFont(p, value, 2);
                else
                if(name.equals("w:hint"))
                {
                        Checks.mark();
                    String hint = attMap.getValueAt(i);
                    if(hint.equals("ansi"))
                        p.document.getHeader().getCharProps().getFont().getHint().setValue(0);
                    else
                    if(hint.equals("eastAsia"))
                        p.document.getHeader().getCharProps().getFont().getHint().setValue(3);
                    else
                    if(hint.equals("cs"))
                        p.document.getHeader().getCharProps().getFont().getHint().setValue(2);
                    else
                        AssertException._assert(false);
                } else
                {
                        // Any attribute not listed above trips the assertion.
                        AssertException._assert(false);
                }
                i++;
            } while(true);
        }

        private void setDefaultFont(WordMLReader p, String value, int type)
        {
            // A null or empty name leaves the default font slot unchanged.
            if(value == null || value.length() == 0)
            {
                return;
            }
            FontAttributes font = p.document.getHeader().getFont(value);
            if(font != null)
                p.document.getHeader().getCharProps().getFont().getFont(type).setValue(value);
            else
            {
                // A font the header doesn't have yet is imported first, so the slot always names a
                // font in the header.
                WordMLReader.importFont(p, value);
                p.document.getHeader().getCharProps().getFont().getFont(type).setValue(value);
            }
        }

        private defaultFontsControl()
        {
            super();
        }
    }
    private static class fontsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.fontsMap);
        }

        private fontsControl()
        {
            super();
        }
    }
    private static class TitleControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Text may arrive in several pieces for one element, so each piece is appended to the
            // title collected so far.
            p.document.getHeader().setTitle(p.document.getHeader().getTitle() + text);
        }

        private TitleControl()
        {
            super();
        }
    }
    private static class SubjectControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for one subject is joined.
            p.document.getHeader().setSubject(p.document.getHeader().getSubject() + text);
        }

        private SubjectControl()
        {
            super();
        }
    }
    private static class KeywordsControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for the keywords is joined.
            p.document.getHeader().setKeywords(p.document.getHeader().getKeywords() + text);
        }

        private KeywordsControl()
        {
            super();
        }
    }
    private static class DescriptionControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for the description is joined.
            p.document.getHeader().setDescription(p.document.getHeader().getDescription() + text);
        }

        private DescriptionControl()
        {
            super();
        }
    }
    private static class AuthorControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for the author is joined.
            p.document.getHeader().setAuthor(p.document.getHeader().getAuthor() + text);
        }

        private AuthorControl()
        {
            super();
        }
    }
    private static class DocumentPropertiesControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.documentPropsMap);
        }

        private DocumentPropertiesControl()
        {
            super();
        }
    }
    private static class AppVersionControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            try
            {
                // Only the integer part is kept, so "11.5" gives 11. Text that is not a number is
                // ignored and the version is left unchanged.
                float vers = Float.parseFloat(text);
                p.document.getHeader().setTemplateOfficeVersion((int) vers);
            }
            catch(NumberFormatException e)
            {
                    Checks.mark();
            }
        }

        private AppVersionControl()
        {
            super();
        }
    }
    /** Information about the current paragraph being parsed. */
    private static class ParaStatus {

        private ElementPara paragraph;

        private boolean pending;

        private ElementChar currentChar;

        private ElementChar lastChar;

        private ElementChar prevChar;

        /** Default values for characters in this paragraph. */
        private ElementChar charDefault;

        private boolean flag;

        private ElementList list;

        private ElementTable table;

        private ElementRow row;

        private ElementCell cell;

        private ElementTableProps tableProps;

        private ElementRowProps rowProps;

        private ElementCellProps cellProps;

        private int depth;

        private FieldStatus field;

        private ArrayList marks;

        private OfficeMLReader.OfficeMLAttributes attributes;

        /** Paragraph properties pushed while parsing. */
        private ElementDeque stack;

        private boolean emptyPara;

        private int listLevel;

        private PageHeader header;

        /**
         * listLevel -1 means the paragraph is not in a list. The stack and marks list start empty
         * rather than null.
         */
        private ParaStatus()
        {
            paragraph = null;
            pending = false;
            charDefault = null;
            prevChar = null;
            lastChar = null;
            cell = row = table = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            emptyPara = false;
            list = null;
            listLevel = -1;
            header = null;
            stack = new ElementDeque();
            depth = 0;
            field = null;
            marks = new ArrayList();
        }

        /**
         * Copies a status for a nested context. The property stack is copied into a new deque, so
         * pushes and pops on the copy leave the original's stack alone. The marks list is shared
         * by reference, so marks added through either status show in both. currentChar and field
         * are not copied and start as null.
         */
        private ParaStatus(ParaStatus p)
        {
            paragraph = p.paragraph;
            pending = p.pending;
            lastChar = p.lastChar;
            prevChar = p.prevChar;
            charDefault = p.charDefault;
            list = p.list;
            table = p.table;
            row = p.row;
            cell = p.cell;
            tableProps = p.tableProps;
            rowProps = p.rowProps;
            cellProps = p.cellProps;
            emptyPara = p.emptyPara;
            listLevel = p.listLevel;
            header = p.header;
            stack = new ElementDeque();
            stack.addAll(p.stack);
            depth = p.depth;
            marks = p.marks;
        }

    }
}
