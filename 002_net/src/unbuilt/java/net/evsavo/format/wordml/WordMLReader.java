package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.AttrNode;
import net.evsavo.document.CharacterStyle;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.DocumentPart;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.FontNames;
import net.evsavo.document.FormatInfo;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Check;
import net.evsavo.env.xml.PartParser;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;
import net.evsavo.format.OpcPackage;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ReportSettings;

import org.apache.log4j.Logger;
import java.awt.Point;
import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ClipPathInfo;
import net.evsavo.document.ColorValue;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementText;
import net.evsavo.document.SizeInfo;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.AssertException;
import net.evsavo.document.ElementInfo;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.SectionSize;
import java.util.Arrays;
import net.evsavo.document.ContentInfo;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementTable;
import net.evsavo.document.FrameInfo;
import net.evsavo.document.SectionInfo;
import net.evsavo.document.TableStyleProps;
import java.util.StringTokenizer;
import net.evsavo.document.ElementLink;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImageInfo;
import java.io.ByteArrayInputStream;
import net.evsavo.document.DocumentInfo;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.ChartXmlConverter;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.PathUtil;
import net.evsavo.document.CharProps;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlBase;
import net.evsavo.document.ElementContentControlTag;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementTab;
import net.evsavo.document.Measure;
import net.evsavo.util.CharsetUtil;
import net.evsavo.document.BorderedProperties;
import net.evsavo.document.TableBuilder;
import net.evsavo.document.ListLevel;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.ListInstance;
import net.evsavo.env.Trace;
import net.evsavo.document.AttrList;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.StyleSheet;

/**
 * This class is a SAX-style handler for the Microsoft Word XML namespace.
 * Its main task is to build the <code>ReportDocument</code> tree.
 */
public class WordMLReader implements OfficeDocument {

    static {
        // Only the values 2000, 2002 and 2003 select 24. A missing or other property gives 20.
        String version = ReportSettings.getProperty("word.version");
        if ((version != null) && (version.equals("2000") || version.equals("2002")
            || version.equals("2003"))) {
            compatVersion = 24;
        } else {
            compatVersion = 20;
        }
        defaultImageProperty = new IntProperty(-1);
    }

    private static int compatVersion;

    private static Map wordDocumentControls;

    private static Map documentControls;

    private static Map propertiesControls;

    private static Map corePropsControls;

    private static Map controlMap05;

    private static Map themeControls;

    private static Map controlMap07;

    private static Map controlMap08;

    private static Map controlMap09;

    private static Map controlMap10;

    private static Map controlMap11;

    private static Map controlMap12;

    private static Map controlMap13;

    private static Map controlMap14;

    private static Map controlMap15;

    private static Map controlMap16;

    private static Map controlMap17;

    private static Map controlMap18;

    private static Map controlMap19;

    private static Map controlMap20;

    private static Map fontsControls;

    private static Map controlMap22;

    private static Map numberingControls;

    private static Map controlMap24;

    private static Map controlMap25;

    private static Map controlMap26;

    private static Map controlMap27;

    private static Map controlMap28;

    private static Map controlMap29;

    private static Map controlMap30;

    private static Map stylesControls;

    private static Map controlMap32;

    private static Map controlMap33;

    private static Map controlMap34;

    private static Map controlMap35;

    private static Map controlMap36;

    private static Map controlMap37;

    private static Map controlMap38;

    private static Map controlMap39;

    private static Map settingsControls;

    private static Map controlMap41;

    private static Map controlMap42;

    private static Map controlMap43;

    private static Map controlMap44;

    private static Map controlMap45;

    private static Map controlMap46;

    private static Map controlMap47;

    private static Map controlMap48;

    private static Map controlMap49;

    private static Map controlMap50;

    private static Map headerFooterControls;

    private static Map controlMap52;

    private static Map controlMap53;

    private static Map controlMap54;

    private static Map controlMap55;

    private static Map controlMap56;

    private static Map controlMap57;

    private static Map controlMap58;

    private static Map controlMap59;

    private static Map controlMap60;

    private static Map controlMap61;

    private static Map controlMap62;

    private static Map controlMap63;

    private static Map controlMap64;

    private static Map controlMap65;

    private static Map controlMap66;

    private static Map controlMap67;

    private static Map controlMap68;

    private static Map controlMap69;

    private static Map controlMap70;

    private static Map controlMap71;

    private static Map controlMap72;

    private static Map controlMap73;

    private static Map controlMap74;

    private static Map controlMap75;

    private static Map controlMap76;

    private ReportDocument reportDocument;

    private int documentType;

    private pptTheme themeDocument;

    private boolean inThemePart;

    private PptxAttrProperty shadowedProperty;

    private PptxAttrProperty spacingProperty;

    private PptxAttrProperty styleAppliedProperty;

    private PptxAttrProperty typeProperty;

    private Map valueMap;

    private PptxAttrProperty rootProperty;

    private AttrNode currentNode;

    private LinkedList pendingNodes = new LinkedList();

    private LinkedList tagNameStack = new LinkedList();

    private LinkedList nodeStack = new LinkedList();

    private TableStyles tableStyles;

    private TableStyle tableStyle;

    private ElementSection section;

    private boolean themeFlag;

    private int trimCount;

    private int depth2;

    public ArrayList items;

    private DifferentialStyleBuilder currentStyle2;

    private FontNames currentStyle;

    private CharacterStyle currentCharStyle;

    private ListDefinition currentList;

    private FormatInfo currentFormat;

    private int currentIndex = -1;

    private boolean flagged;

    private int depth = 0;

    private List blockItems;

    private String currentText;

    private ByteArrayOutputStream buffer;

    private Map imageIndexByPath;

    private BaseTag currentTag;

    private List pendingItems = new ArrayList();

    private List footerTypes = new ArrayList();

    private boolean done;

    private boolean autoColorSet;

    private List stackVars;

    private int bufferStart;

    private int bufferLength;

    private WordMLControl activeControl;

    private String activeTagName;

    private String defaultStyleName;

    protected int flags;

    protected ArrayList children;

    protected ArrayList blocks;

    private Map elementStack;

    private LinkedList contextStack;

    private boolean compatMode;

    private OpcPackage documentMap;

    private WordMLControl stylesHandler;

    private PartParser xmlReader;

    private int defaultFontSize = 96;

    private String drawingPrefix = "a";

    private String corePropsPrefix = "cp";

    private String amlPrefix = "aml";

    private String defaultStyleId = "dt";

    private String htmlPrefix = "html";

    private String officePrefix = "o";

    private String relPrefix = "r";

    private String spreadsheetPrefix = "ss";

    private String vmlPrefix = "v";

    private String wordPrefix = "w";

    private String word10Prefix = "w10";

    private Map fontMap = new HashMap();

    private Map colorMap = new HashMap();

    private Map attributeMap = new HashMap();

    private static class BlockItem {
        public ElementBlock block;

        public ElementTextbox textbox;

        public ElementPict pict;

        public ElementChart chart;

        private BlockItem() {
            super();
        }
    }

    private static Logger log = Logger.getLogger(WordMLReader.class);

    private static IntProperty defaultImageProperty;

    private static Map colorTable;

    private BlockItem newBlockItem() {
        BlockItem bi = new BlockItem();
        blockItems.add(bi);
        return bi;
    }

    /**
     * Returns null when no block item is open.
     */
    private BlockItem currentBlockItem() {
        if (blockItems.size() == 0) return null;
        return (BlockItem) blockItems.get(blockItems.size() - 1);
    }

    /**
     * Throws IndexOutOfBoundsException when no block item is open.
     */
    private void removeLastBlockItem() {
        blockItems.remove(blockItems.size() - 1);
    }

    private void pushDocPos() {
        contextStack.add(new DocPos());
    }

    private void pushDocPosCopy(DocPos docpos) {
        contextStack.add(new DocPos(docpos));
    }

    private void popDocPos() {
        contextStack.removeLast();
    }

    /**
     * LinkedList.getLast throws NoSuchElementException when the stack is empty.
     */
    private DocPos currentDocPos() {
        return (DocPos) contextStack.getLast();
    }

    /**
     * Installs the map on the innermost entry, the element just started. Its descendants are
     * dispatched through this map.
     */
    private void setStackControls(Map controlMap) {
        ((StackVars) stackVars.get(stackVars.size() - 1)).controlMap = controlMap;
    }

    public WordMLReader(int flags) {
        this(null, 7, flags);
    }

    protected WordMLReader(OpcPackage documentMap, int type, int flags) {
        this.documentMap = documentMap;
        documentType = type;
        reportDocument = new ReportDocument();
        reportDocument.getSettings().setDocType(type);
        reportDocument.getSettings().setReadMode(true);
        section = reportDocument.getSettings().getSection();
        items = new ArrayList();
        done = false;
        autoColorSet = false;
        stackVars = new ArrayList();
        bufferStart = 0;
        bufferLength = -1;
        activeControl = null;
        contextStack = new LinkedList();
        // The context stack must hold one DocPos before currentDocPos is called. The first one
        // writes into the main body.
        pushDocPos();
        currentDocPos().pendingRuns = reportDocument.getMainBody();
        imageIndexByPath = new HashMap();
        blockItems = new ArrayList();
        valueMap = new HashMap();
        this.flags = flags;
        // The children list exists only when bit 1 of flags is set.
        if ((flags & 1) != 0) children = new ArrayList();
        blocks = new ArrayList();
        elementStack = new HashMap();
        initialize();
        String s = ReportSettings.getProperty("default.image.dpi");
        // A non-empty property overrides the default of 96. A non-numeric value throws
        // NumberFormatException from the constructor.
        if (s != null && s.length() > 0) defaultFontSize = Integer.parseInt(s);
    }

    /**
     * After reset the context and control stacks are empty, so currentDocPos and setStackControls
     * throw until new entries are pushed.
     */
    public void reset() {
        reportDocument.dispose();
        section = null;
        contextStack.clear();
        stackVars.clear();
    }

    public ReportDocument getContext() {
        return reportDocument;
    }

    public void parse(InputStream stream) throws WordMLException, IOException
    {
        try {
            PartParser.parse(stream, this);
        }
        catch (TinyException e) {
            // A WordMLException raised inside a handler reaches the caller unwrapped. Other parser
            // errors are wrapped with code 2, the element path and the start-tag count.
            if (e.getCause() instanceof WordMLException) throw (WordMLException) e.getCause();
            throw new WordMLException(e, 2, getFileName(), bufferStart);
        }
    }

    /**
     * Each name is followed by '/', so a non-empty result ends with '/', e.g.
     * "w:document/w:body/". An empty stack gives "".
     */
    public String getFileName() {
        StringBuffer fileName = new StringBuffer();
        for (int i = 0; i < stackVars.size(); i++) {
            fileName.append(((StackVars) stackVars.get(i)).name).append('/');
        }
        return fileName.substring(0, fileName.length());
    }

    public int getDepth() {
        return bufferStart;
    }

    public void startDocument(PartParser parser) {
        xmlReader = parser;
        done = false;
    }

    public void finish() throws TinyException {
        try {
            finishDocument();
        }
        catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }

    public void startElement(String s, String s1, String s2, XmlAttributes attributes) throws TinyException {
        tagNameStack.add(s2);
        try {
            String transform = getElementName(s2, s1);
            // Counts every start tag and is never decremented here. It serves as the position
            // reported in errors.
            bufferStart++;
            stackVars.add(new StackVars(transform));
            activeControl = null;
            if (!done) {
                handleStartElement(transform, attributes);
            } else {
                if (inThemePart) {
                    // Mirrors the theme element tree so it can be kept with its attributes.
                    PptxAttrProperty property = new PptxAttrProperty(transform, copyAttributes(attributes));
                    nodeStack.add(property);
                    currentNode.add(property);
                    currentNode = property;
                    // An a:blip in the theme means the relationship namespace must be declared.
                    if (currentNode.getTagName().equals("a:blip")) themeDocument.needsRelationshipNs = true;
                }
                // elements inside an unhandled w/o/v/p element are skipped until it ends
                if (bufferLength == -1 || stackVars.size() < bufferLength) {
                    // The iterator starts below the entry just pushed, so the search walks the
                    // ancestors from nearest outward. The first ancestor with a control map
                    // decides, even when that map has no entry for this tag.
                    ListIterator listiterator = stackVars.listIterator(stackVars.size() - 1);
                    boolean found = false;
                    while (listiterator.hasPrevious()) {
                        StackVars stackvars = (StackVars) listiterator.previous();
                        if (stackvars.controlMap != null) {
                            activeControl = (WordMLControl) stackvars.controlMap.get(transform);
                            found = true;
                            break;
                        }
                    }
                    // No ancestor has a control map, so the element is ignored without entering
                    // skip mode and its children are still looked up.
                    if (!found) {
                        return;
                    }
                    if (activeControl != null) {
                        activeTagName = transform;
                        activeControl.apply(this, transform, attributes);
                    } else if (transform.equals("w:smartTag") || transform.equals("w:customXml")) ; else {
                        int index = transform.indexOf(':');
                        if (index > 0) {
                            String styleName = transform.substring(0, index);
                            // Unknown elements with other prefixes are ignored but not skipped, so
                            // their children are still dispatched. Unprefixed names fall through
                            // the same way.
                            if (!styleName.equals("w") && !styleName.equals("o") && !styleName.equals("v") && !styleName.equals("p")) {
                                return;
                            }
                            bufferLength = stackVars.size();
                        }
                    }
                }
            }
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    public void endElement(String s, String s1, String s2) throws TinyException {
        // Restores currentNode to the parent theme element. When the root closes, nodeStack is
        // empty and currentNode is left unchanged.
        if (inThemePart) {
            tagNameStack.remove(tagNameStack.size() - 1);
            nodeStack.remove(nodeStack.size() - 1);
            if (nodeStack.size() != 0) {
                ((AttrNode) nodeStack.getLast()).getTagName();
                currentNode = (PptxAttrProperty) nodeStack.getLast();
            }
        }
        try {
            String transform = getElementName(s2, s1);
            if (bufferLength == -1) {
                // End tags are dispatched only outside skip mode. The search starts at the parent,
                // because the map on the closing element's own entry belongs to its children.
                ListIterator listiterator = stackVars.listIterator(stackVars.size() - 1);
                while (listiterator.hasPrevious()) {
                    StackVars stackvars = (StackVars) listiterator.previous();
                    if (stackvars.controlMap != null) {
                        WordMLControl wordmlControl = (WordMLControl) stackvars.controlMap.get(transform);
                        if (wordmlControl != null) wordmlControl.apply(this, transform);
                        break;
                    }
                }
            }
            stackVars.remove(stackVars.size() - 1);
            activeControl = null;
            // In document type 12, closing the root hdr or ftr element drops the DocPos that was
            // pushed when that part began.
            if (documentType == 12 && stackVars.size() <= 1 && (transform.equals(wordPrefix + ":hdr") || transform.equals(wordPrefix + ":ftr"))) {
                compatMode = false;
                popDocPos();
            }
            // Leave skip mode once the skipped element itself has been removed from the stack.
            if (stackVars.size() < bufferLength) bufferLength = -1;
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    public void characters(char[] chars, int iStart, int len) throws TinyException {
        try {
            // activeControl is cleared on every start and end tag, so only text between a handled
            // start tag and the next tag reaches a control.
            if (activeControl != null) activeControl.apply(this, activeTagName, new String(chars, iStart, len));
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    public void startPrefixMapping(String s, String s1) throws TinyException {
        // Records the prefix the document uses for each known namespace, so later name checks such
        // as drawingPrefix + ":theme" match. Both the 2003 WordML and the OOXML main namespaces
        // set wordPrefix.
        if (s1.equals("http://schemas.openxmlformats.org/drawingml/2006/main")) drawingPrefix = s; else if (s1.equals("http://schemas.microsoft.com/aml/2001/core")) amlPrefix = s; else if (s1.equals("http://schemas.openxmlformats.org/package/2006/metadata/core-properties")) corePropsPrefix = s; else if (s1.equals("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882")) defaultStyleId = s; else if (s1.equals("http://www.w3.org/TR/REC-html40")) htmlPrefix = s; else if (s1.equals("urn:schemas-microsoft-com:office:office")) officePrefix = s; else if (s1.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships")) relPrefix = s; else if (s1.equals("urn:schemas-microsoft-com:office:spreadshee")) spreadsheetPrefix = s; else if (s1.equals("urn:schemas-microsoft-com:vml")) vmlPrefix = s; else if (s1.equals("http://schemas.microsoft.com/office/word/2003/wordml")) wordPrefix = s; else if (s1.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main")) wordPrefix = s; else if (s1.equals("urn:schemas-microsoft-com:office:word")) word10Prefix = s;
    }

    public void endPrefixMapping(String s) throws TinyException {
    }

    private void handleStartElement(String s, XmlAttributes attributes) throws WordMLException, TinyException {
        inThemePart = false;
        // The previous part's root node is kept in pendingNodes before a new tree is started.
        if (currentNode != null) pendingNodes.add(currentNode);
        rootProperty = new PptxAttrProperty(s, copyAttributes(attributes));
        currentNode = rootProperty;
        nodeStack.add(currentNode);
        String s2;
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                s2 = attributes.getValue(i);
                String s3 = getAttributeName(attributes, i);
                // Namespace declarations on the root are also read from its attributes.
                // substring(6) drops "xmlns:", so "xmlns:a" gives "a".
                if (!s3.startsWith("xmlns:")) continue;
                if (s2.equals("http://schemas.openxmlformats.org/drawingml/2006/main")) drawingPrefix = s3.substring(6); else if (s2.equals("http://schemas.microsoft.com/aml/2001/core")) amlPrefix = s3.substring(6); else if (s2.equals("http://schemas.openxmlformats.org/package/2006/metadata/core-properties")) corePropsPrefix = s3.substring(6); else if (s2.equals("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882")) defaultStyleId = s3.substring(6); else if (s2.equals("http://www.w3.org/TR/REC-html40")) htmlPrefix = s3.substring(6); else if (s2.equals("urn:schemas-microsoft-com:office:office")) officePrefix = s3.substring(6); else if (s2.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships")) relPrefix = s3.substring(6); else if (s2.equals("urn:schemas-microsoft-com:office:spreadshee")) spreadsheetPrefix = s3.substring(6); else if (s2.equals("urn:schemas-microsoft-com:vml")) vmlPrefix = s3.substring(6); else if (s2.equals("http://schemas.microsoft.com/office/word/2003/wordml")) wordPrefix = s3.substring(6); else if (s2.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main")) wordPrefix = s3.substring(6); else if (s2.equals("urn:schemas-microsoft-com:office:word")) word10Prefix = s3.substring(6);
            }
        }
        // Type 7 accepts only a w:wordDocument root. documentMap is used only in the other branch,
        // so the public constructor, which passes a null package, never touches it.
        if (documentType == 7) {
            if (!s.equals("w:wordDocument")) throw new WordMLException(1, s, 1);
            done = true;
            Check.isTrue(!vmlPrefix.equals("v"));
            setStackControls(wordDocumentControls);
        } else {
            // The w:styles control runs its end-of-part work when the next part's root starts. It
            // is applied once and then cleared.
            if (stylesHandler != null) {
                stylesHandler.apply(this, "w:styles");
                stylesHandler = null;
            }
            // compatMode marks a header or footer part read earlier. Its DocPos is popped before
            // the new part is set up.
            if (compatMode) {
                compatMode = false;
                popDocPos();
            }
            if (s.equals("Properties")) {
                done = true;
                setStackControls(propertiesControls);
            } else if (s.equals("cp:coreProperties")) {
                done = true;
                setStackControls(corePropsControls);
            } else if (s.equals("w:settings")) {
                done = true;
                setStackControls(settingsControls);
            } else if (s.equals("w:fonts")) {
                done = true;
                setStackControls(fontsControls);
            } else if (s.equals(drawingPrefix + ":theme")) {
                // From here on, startElement copies every theme element into a PptxAttrProperty
                // tree under rootProperty.
                inThemePart = true;
                themeDocument = new pptTheme(reportDocument.getSettings().getTheme());
                theme = themeDocument;
                done = true;
                String themeName = (attributes == null) ? null : attributes.getValue("name");
                if (themeName != null) {
                    reportDocument.getSettings().setThemeName(themeName);
                    themeDocument.themeName = themeName;
                }
                themeDocument.rootNode = rootProperty;
                String partName = documentMap.getCurrentPartName();
                s2 = getRelsPath(partName);
                themeDocument.setRelsMap(documentMap.getRelationships(s2));
                themeDocument.setFilename(getPartFileName(partName));
                setStackControls(themeControls);
            } else if (s.equals("w:styles")) {
                done = true;
                setStackControls(stylesControls);
                stylesHandler = new stylesControl();
            } else if (s.equals("w:numbering")) {
                done = true;
                setStackControls(numberingControls);
            } else if (s.equals("w:hdr") || s.equals("w:ftr")) {
                done = true;
                // Each header or footer gets its own DocPos whose runs go to a new DocumentPart
                // body. The main body stays untouched underneath.
                pushDocPos();
                items.clear();
                compatMode = true;
                currentDocPos().block = new DocumentPart();
                currentDocPos().pendingRuns = currentDocPos().block.getBody();
                currentDocPos().depth = 4;
                documentMap.addPart(currentDocPos().block);
                setStackControls(headerFooterControls);
            } else if (s.equals("w:document")) {
                // Styles and lists must be resolved before the main body replaces the pending-runs
                // target.
                prepareDocument();
                done = true;
                setStackControls(documentControls);
                currentDocPos().pendingRuns = reportDocument.getMainBody();
            } else {
                // Any other root element is rejected with code 2.
                Check.trap();
                throw new WordMLException(2, s, 1);
            }
        }
    }

    private void prepareDocument() {
        reportDocument.getSettings().setBodyStarted(true);
        // Styles are resolved first because lists below are filled from style paragraph
        // properties.
        resolveStyles();
        DifferentialStyleBuilder dxf = reportDocument.getSettings().getDefaultStyle(1);
        if (dxf != null) defaultStyleName = dxf.getName();
        Collection list = reportDocument.getSettings().getLists();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ListDefinition el = (ListDefinition) iterator.next();
            // A list that links to a style and has no sublists of its own takes its definition
            // from the list index of that style.
            if (el.getStyleLink().isSet() && el.getNumSublist() < 1) {
                dxf = reportDocument.getSettings().getStyle(el.getStyleLink().getValue());
                el.assignFromStyle(reportDocument.getSettings().getList(dxf.getParagraphProperties().getListIndex().getValue()));
            }
        }
    }

    /**
     * Handler for one element name. The overloads receive the end tag, text content and start tag;
     * the end-tag and start-tag overloads pass on to endElement and startElement, and each does
     * nothing unless overridden.
     */
    private static class WordMLControl {
        private WordMLControl() {
            super();
        }

        void apply(WordMLReader wordMLReader, String elementStyle) throws TinyException, WordMLException {
            endElement(wordMLReader, elementStyle);
        }

        void startElement(WordMLReader wordMLReader, String name, XmlAttributes attributes) throws WordMLException {
        }

        void endElement(WordMLReader wordMLReader, String name) throws TinyException, WordMLException {
        }

        void apply(WordMLReader wordMLReader, String s, String elementStyle) throws WordMLException {
        }

        void apply(WordMLReader wordMLReader, String s, XmlAttributes attributes) throws WordMLException {
            startElement(wordMLReader, s, attributes);
        }
    }

    /**
     * One entry per open element. A null controlMap means children are looked up in an ancestor's
     * map.
     */
    private static class StackVars {
        public String name;

        public Map controlMap;

        public StackVars(String name) {
            this.name = name;
            controlMap = null;
        }
    }


    private List m_list = new ArrayList<>();
    /**
     * Document root controls.
     */
    private static Map rootControls;
    /**
     * Theme body controls.
     */
    private static Map themeBodyControls;
    /**
     * app controls.
     */
    private static Map appVersionControls;
    /**
     * docProps core controls.
     */
    private static Map coreControls;
    /**
     * docProps core controls for Word 2003 (o: prefix).
     */
    private static Map styleCoreControls;
    /**
     * Theme elements controls.
     */
    private static Map themeElementsControls;
    /**
     * Theme scheme controls.
     */
    private static Map themeSchemeControls;
    /**
     * Theme font controls.
     */
    private static Map themeFontControls;
    /**
     * Theme color controls.
     */
    private static Map themeColorControls;
    /**
     * Theme sysClr/srgbClr choice controls.
     */
    private static Map srgbSysControls;
    /**
     * Same keys as srgbSysControls (a:sysClr and a:srgbClr), held in a separate map.
     */
    private static Map srgbSysControls2;
    /**
     * Accepts both a:sysClr and a:srgbClr despite the name.
     */
    private static Map sysClrControls;
    private static Map sysClrFallbackControls;
    /**
     * Theme srgbClr item controls.
     */
    private static Map srgbControls;
    /**
     * Same single a:srgbClr key as srgbControls, held in a separate map.
     */
    private static Map srgbControls2;
    private static Map srgbControls3;
    /**
     * Theme color modifiers.
     */
    private static Map colorModifierControls;
    /**
     * Theme major font lang controls.
     */
    private static Map majorFontLangControls;
    /**
     * Theme minor font lang controls.
     */
    private static Map minorFontLangControls;
    /**
     * Font table controls.
     */
    private static Map fontControls;
    /**
     * Font item controls.
     */
    private static Map panoseControls;
    /**
     * List Definition Item controls.
     */
    private static Map abstractNumControls;
    /**
     * List Item controls.
     */
    private static Map abstractNumIdControls;
    /**
     * List of lists controls.
     */
    private static Map listControls;
    /**
     * w:pict controls.
     */
    private static Map pictControls;
    /**
     * ilst controls in Word 2003.
     */
    private static Map ilstControls;
    /**
     * Lvl controls.
     */
    private static Map lvlControls;
    /**
     * Level controls.
     */
    private static Map listLevelControls;
    /**
     * Level formatting controls.
     */
    private static Map lvlFormatControls;
    /**
     * Style header controls.
     */
    private static Map styleDefControls;
    /**
     * docDefaults item controls.
     */
    private static Map defaultPropsControls;
    /**
     * Style child controls.
     */
    private static Map styleChildControls;
    /**
     * Style child shd controls.
     */
    private static Map shdControls;
    /**
     * Paragraph style controls.
     */
    private static Map paragraphControls;
    /**
     * Numbering (w:ilvl, w:numId) controls.
     */
    private static Map ilvlIlfoControls;
    /**
     * Numbering (w:ilvl, w:ilfo) controls.
     */
    private static Map ilvlIlfoControls2;
    /**
     * Paragraph border controls.
     */
    private static Map borderControls;
    /**
     * Paragraph tabs controls.
     */
    private static Map tabControls;
    /**
     * Run/table style controls.
     */
    private static Map runControls;
    /**
     * docVars item controls.
     */
    private static Map docVarControls;
    /**
     * Compatibility controls.
     */
    private static Map noTabControls;
    /**
     * Block (p, tbl) controls.
     */
    private static Map blockControls;
    /**
     * Inline block controls.
     */
    private static Map inlineBlockControls;
    /**
     * SdtPr controls.
     */
    private static Map sdtPropControls;
    /**
     * Sdt tags controls.
     */
    private static Map sdtTagControls;
    /**
     * Run controls.
     */
    private static Map runContentControls;
    /**
     * Drawing inline controls.
     */
    private static Map inlineDrawingControls;
    /**
     * Inline graphic controls.
     */
    private static Map inlineGraphicControls;
    /**
     * Anchor controls.
     */
    private static Map anchorControls;
    /**
     * Position controls.
     */
    private static Map positionHControls;
    /**
     * Vertical counterpart of positionHControls: the same tag names mapped to axis-specific
     * controls.
     */
    private static Map positionVControls;
    /**
     * Graphic data controls.
     */
    private static Map graphicDataControls;
    /**
     * Pic object controls.
     */
    private static Map pictureControls;
    /**
     * Accepts pic:nvPicPr and pic:blipFill.
     */
    private static Map pictureFillControls;
    /**
     * Accepts only pic:cNvPr.
     */
    private static Map pictureNvControls;
    /**
     * Accepts a:blip and a:srcRect.
     */
    private static Map blipControls;
    /**
     * Binary data (graphics) control.
     */
    private static Map binaryShapeControls;
    /**
     * Accepts w:binData, v:imagedata, v:textbox and w10:wrap.
     */
    private static Map imageControls;
    /**
     * Accepts only w:txbxContent.
     */
    private static Map textContentControls;
    /**
     * Table controls.
     */
    private static Map tableControls;
    /**
     * Table layout controls.
     */
    private static Map tableLayoutControls;
    /**
     * Table style cell controls.
     */
    private static Map tableCellControls;
    /**
     * Border controls.
     */
    private static Map tableBorderControls;
    /**
     * Grid controls.
     */
    private static Map gridControls;
    /**
     * Row sdt controls.
     */
    private static Map rowSdtControls;
    /**
     * Row controls.
     */
    private static Map rowControls;
    /**
     * Cell controls.
     */
    private static Map cellControls;
    /**
     * Cell properties controls.
     */
    private static Map cellPropControls;
    /**
     * Cell border controls.
     */
    private static Map cellBorderControls;
    /**
     * Section controls.
     */
    private static Map sectionControls;
    /**
     * Section column controls.
     */
    private static Map columnControls;
    /**
     * Block within body controls.
     */
    private static Map bodyBlockControls;
    /**
     * w:r controls.
     */
    private static Map runTagControls;
    private static Map lateControls;
    /**
     * All controls in a single map (convenience). The parsers know what is allowed in which section, so it shouldn't
     * be a problem sharing a group between different sections.
     */
    private static Map allControls;
    /**
     * Builds the static tag-name-to-control tables once; later calls return at the first check.
     * Each map lists the tags accepted in one context, so one tag name can map to different
     * controls in different maps. For example, "w:shd" goes to para_shdControl in
     * paragraphControls, char_shdControl in runControls, tbl_shdControl in tableLayoutControls,
     * tc_shdControl in cellPropControls and tbstyle_shdControl in shdControls.
     */
    private void initControlMaps() {
        synchronized (WordMLReader.class) {
            // The maps are static and shared by every reader. The null check on rootControls is
            // sound only because it runs under the same class lock as the build, so a second
            // caller waits until every map is filled and never sees a partial set.
            if (rootControls != null)
                return;

            getChildren();
            // Keys are literal qualified names including the prefix, e.g. "w:body", so a tag
            // matches only under exactly this prefix.
            rootControls = new HashMap();
            rootControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("w:fonts", new fontsControl());
            rootControls.put("w:lists", new listsControl());
            rootControls.put("w:styles", new stylesControl());
            rootControls.put("w:docPr", new docPrControl());
            rootControls.put("w:body", new bodyControl());

            themeBodyControls = new HashMap();
            // Differs from the w:body entry in rootControls by also accepting w:background. Each
            // map holds its own bodyControl instance.
            themeBodyControls.put("w:body", new bodyControl());
            themeBodyControls.put("w:background", new backgroundControl());

            appVersionControls = new HashMap();
            appVersionControls.put("AppVersion", new AppVersionControl());

            coreControls = new HashMap();
            // coreControls takes dc: names, and styleCoreControls below takes o: names. Both route
            // to the same control classes, e.g. dc:creator and o:Author both use AuthorControl.
            coreControls.put("dc:creator", new AuthorControl());
            coreControls.put("dc:description", new DescriptionControl());
            coreControls.put("dc:keywords", new KeywordsControl());
            coreControls.put("dc:subject", new SubjectControl());
            coreControls.put("dc:title", new TitleControl());
            styleCoreControls = new HashMap();
            styleCoreControls.put("o:Author", new AuthorControl());
            styleCoreControls.put("o:Description", new DescriptionControl());
            styleCoreControls.put("o:Keywords", new KeywordsControl());
            styleCoreControls.put("o:Subject", new SubjectControl());
            styleCoreControls.put("o:Title", new TitleControl());

            // Theme controls
            themeElementsControls = new HashMap();
            themeElementsControls.put("a:themeElements", new themeElementsControl());
            themeSchemeControls = new HashMap();
            themeSchemeControls.put("a:fontScheme", new fontSchemeControl());
            themeSchemeControls.put("a:clrScheme", new clrSchemeControl());
            themeSchemeControls.put("a:fmtScheme", new fmtSchemeControl());
            themeFontControls = new HashMap();
            themeFontControls.put("a:majorFont", new majorFontControl());
            themeFontControls.put("a:minorFont", new minorFontControl());
            themeColorControls = new HashMap();
            themeColorControls.put("a:accent1", new accent1Control());
            themeColorControls.put("a:accent2", new accent2Control());
            themeColorControls.put("a:accent3", new accent3Control());
            themeColorControls.put("a:accent4", new accent4Control());
            themeColorControls.put("a:accent5", new accent5Control());
            themeColorControls.put("a:accent6", new accent6Control());
            themeColorControls.put("a:hlink", new clrScheme_hlinkControl());
            themeColorControls.put("a:folHlink", new folHlinkControl());
            themeColorControls.put("a:dk1", new dk1Control());
            themeColorControls.put("a:dk2", new dk2Control());
            themeColorControls.put("a:lt1", new lt1Control());
            themeColorControls.put("a:lt2", new lt2Control());

            // theme for colors
            srgbControls = new HashMap();
            srgbControls.put("a:srgbClr", new srgbClrControl());
            // srgbControls, srgbControls2 and srgbControls3 have identical keys but separate maps
            // and control instances, so editing one group leaves the others unchanged.
            srgbControls2 = new HashMap();
            srgbControls2.put("a:srgbClr", new srgbClrControl());
            srgbControls3 = new HashMap();
            srgbControls3.put("a:srgbClr", new srgbClrControl());
            // These four groups each accept both a:sysClr and a:srgbClr with their own instances,
            // so a color may be given either as a system color or as an RGB value.
            srgbSysControls = new HashMap();
            srgbSysControls.put("a:sysClr", new sysClrControl());
            srgbSysControls.put("a:srgbClr", new srgbClrControl());
            srgbSysControls2 = new HashMap();
            srgbSysControls2.put("a:sysClr", new sysClrControl());
            srgbSysControls2.put("a:srgbClr", new srgbClrControl());
            sysClrControls = new HashMap();
            sysClrControls.put("a:sysClr", new sysClrControl());
            sysClrControls.put("a:srgbClr", new srgbClrControl());
            sysClrFallbackControls = new HashMap();
            sysClrFallbackControls.put("a:sysClr", new sysClrControl());
            sysClrFallbackControls.put("a:srgbClr", new srgbClrControl());

            // One control per DrawingML color transform; each key is a distinct a: element name.
            colorModifierControls = new HashMap();
            colorModifierControls.put("a:alpha", new alphaControl());
            colorModifierControls.put("a:alphaMod", new alphaModControl());
            colorModifierControls.put("a:alphaOff", new alphaOffControl());
            colorModifierControls.put("a:blue", new blueControl());
            colorModifierControls.put("a:blueMod", new blueModControl());
            colorModifierControls.put("a:blueOff", new blueOffControl());
            colorModifierControls.put("a:comp", new compControl());
            colorModifierControls.put("a:gamma", new gammaControl());
            colorModifierControls.put("a:gray", new grayControl());
            colorModifierControls.put("a:green", new greenControl());
            colorModifierControls.put("a:greenMod", new greenModControl());
            colorModifierControls.put("a:greenOff", new greenOffControl());
            colorModifierControls.put("a:hue", new hueControl());
            colorModifierControls.put("a:hueMod", new hueModControl());
            colorModifierControls.put("a:hueOff", new hueOffControl());
            colorModifierControls.put("a:inv", new invControl());
            colorModifierControls.put("a:invGamma", new invGammaControl());
            colorModifierControls.put("a:lum", new lumControl());
            colorModifierControls.put("a:lumMod", new lumModControl());
            colorModifierControls.put("a:lumOff", new lumOffControl());
            colorModifierControls.put("a:red", new redControl());
            colorModifierControls.put("a:redMod", new redModControl());
            colorModifierControls.put("a:redOff", new redOffControl());
            colorModifierControls.put("a:sat", new satControl());
            colorModifierControls.put("a:satMod", new satModControl());
            colorModifierControls.put("a:satOff", new satOffControl());
            colorModifierControls.put("a:shade", new shadeControl());
            colorModifierControls.put("a:tint", new tintControl());

            majorFontLangControls = new HashMap();
            majorFontLangControls.put("a:latin", new majorFont_latinControl());
            majorFontLangControls.put("a:ea", new majorFont_eaControl());
            majorFontLangControls.put("a:cs", new majorFont_csControl());
            minorFontLangControls = new HashMap();
            minorFontLangControls.put("a:latin", new minorFont_latinControl());
            minorFontLangControls.put("a:ea", new minorFont_eaControl());
            minorFontLangControls.put("a:cs", new minorFont_csControl());

            // Font controls
            fontControls = new HashMap();
            fontControls.put("w:defaultFonts", new defaultFontsControl());
            fontControls.put("w:font", new fontControl());
            panoseControls = new HashMap();
            panoseControls.put("w:panose1", new panoseControl());
            panoseControls.put("w:altName", new altNameControl());
            // w:panose1 and w:panose-1 both go to panoseControl.
            panoseControls.put("w:panose-1", new panoseControl());
            panoseControls.put("w:charset", new charsetControl());
            panoseControls.put("w:family", new familyControl());
            panoseControls.put("w:pitch", new pitchControl());

            // List controls
            abstractNumControls = new HashMap();
            abstractNumControls.put("w:abstractNum", new abstractNumControl());
            abstractNumControls.put("w:num", new numControl());
            abstractNumIdControls = new HashMap();
            abstractNumIdControls.put("w:abstractNumId", new abstractNumIdControl());
            abstractNumIdControls.put("w:lvlOverride", new lvlOverrideControl());
            listControls = new HashMap();
            listControls.put("w:listPicBullet", new listPicBulletControl());
            listControls.put("w:listDef", new listDefControl());
            listControls.put("w:list", new listControl());
            pictControls = new HashMap();
            pictControls.put("w:pict", new pictControl());
            ilstControls = new HashMap();
            ilstControls.put("w:ilst", new ilstControl());
            // w:lvlOverride is accepted in both abstractNumIdControls and ilstControls, each with
            // its own lvlOverrideControl.
            ilstControls.put("w:lvlOverride", new lvlOverrideControl());
            lvlControls = new HashMap();
            lvlControls.put("w:lvl", new lvlControl());
            listLevelControls = new HashMap();
            // w:multiLevelType and w:plt share pltControl. Below, w:listStyleLink and
            // w:numStyleLink share listStyleLinkControl, while w:styleLink has its own control.
            listLevelControls.put("w:multiLevelType", new pltControl());
            listLevelControls.put("w:plt", new pltControl());
            listLevelControls.put("w:tmpl", new tmplControl());
            listLevelControls.put("w:name", new list_nameControl());
            listLevelControls.put("w:styleLink", new styleLinkControl());
            listLevelControls.put("w:listStyleLink", new listStyleLinkControl());
            listLevelControls.put("w:numStyleLink", new listStyleLinkControl());
            // w:lvl appears both here and in lvlControls as separate lvlControl instances.
            listLevelControls.put("w:lvl", new lvlControl());
            lvlFormatControls = new HashMap();
            lvlFormatControls.put("w:numFmt", new numFmtControl());
            lvlFormatControls.put("w:suff", new suffControl());
            lvlFormatControls.put("w:start", new startControl());
            lvlFormatControls.put("w:nfc", new nfcControl());
            lvlFormatControls.put("w:pStyle", new lvlpStyleControl());
            lvlFormatControls.put("w:lvlRestart", new lvlRestartControl());
            lvlFormatControls.put("w:lvlText", new lvlTextControl());
            lvlFormatControls.put("w:lvlJc", new lvlJcControl());
            // List levels accept w:pPr and w:rPr through the same control classes used by styles
            // and paragraphs.
            lvlFormatControls.put("w:pPr", new pPrControl());
            lvlFormatControls.put("w:rPr", new rPrControl());
            // Style controls
            styleDefControls = new HashMap();
            styleDefControls.put("w:style", new styleControl());
            styleDefControls.put("w:docDefaults", new docDefaultsControl());
            defaultPropsControls = new HashMap();
            defaultPropsControls.put("w:rPrDefault", new rPrDefaultControl());
            defaultPropsControls.put("w:pPrDefault", new pPrDefaultControl());
            styleChildControls = new HashMap();
            styleChildControls.put("w:basedOn", new basedOnControl());
            styleChildControls.put("w:link", new linkControl());
            // w:name here goes to style_nameControl, while the same tag in listLevelControls goes
            // to list_nameControl.
            styleChildControls.put("w:name", new style_nameControl());
            styleChildControls.put("w:pPr", new pPrControl());
            styleChildControls.put("w:rPr", new rPrControl());
            styleChildControls.put("w:tblPr", new tblPrControl());
            styleChildControls.put("w:tblStylePr", new tblStylePrControl());
            styleChildControls.put("w:trPr", new trPrControl());
            // w:tcPr maps to three different classes by context: tbstyle_tcprControl in style
            // children, tblStyles_tcPrControl in tableCellControls, and tcPrControl in
            // cellControls.
            styleChildControls.put("w:tcPr", new tbstyle_tcprControl());
            shdControls = new HashMap();
            shdControls.put("w:shd", new tbstyle_shdControl());
            paragraphControls = new HashMap();
            paragraphControls.put("w:pStyle", new pStyleControl());
            paragraphControls.put("w:keepNext", new keepNextControl());
            paragraphControls.put("w:keepLines", new keepLinesControl());
            paragraphControls.put("w:pageBreakBefore", new pageBreakBeforeControl());
            paragraphControls.put("w:widowControl", new widowControlControl());
            paragraphControls.put("w:numPr", new numPrControl());
            paragraphControls.put("w:listPr", new listPrControl());
            paragraphControls.put("w:pBdr", new pBdrControl());
            paragraphControls.put("w:shd", new para_shdControl());
            paragraphControls.put("w:tabs", new tabsControl());
            paragraphControls.put("w:bidi", new bidiControl());
            paragraphControls.put("w:spacing", new spacingControl());
            paragraphControls.put("w:ind", new indControl());
            paragraphControls.put("w:jc", new para_jcControl());
            paragraphControls.put("w:outlineLvl", new outlineLvlControl());
            paragraphControls.put("w:rPr", new rPrControl());
            // w:sectPr is accepted inside paragraph properties as well as at block level in
            // blockControls, both through sectPrControl.
            paragraphControls.put("w:sectPr", new sectPrControl());
            ilvlIlfoControls = new HashMap();
            ilvlIlfoControls.put("w:ilvl", new ilvlControl());
            // This group and ilvlIlfoControls2 differ only in the list-id tag: w:numId here and
            // w:ilfo there, both handled by ilfoControl. Which group is passed decides which
            // spelling is recognised.
            ilvlIlfoControls.put("w:numId", new ilfoControl());
            ilvlIlfoControls2 = new HashMap();
            ilvlIlfoControls2.put("w:ilvl", new ilvlControl());
            ilvlIlfoControls2.put("w:ilfo", new ilfoControl());
            borderControls = new HashMap();
            // These border sides use bdr_* controls. tableBorderControls uses tbl_* and
            // cellBorderControls uses tc_* for the same w:top/w:left/w:bottom/w:right keys.
            borderControls.put("w:top", new bdr_topControl());
            borderControls.put("w:left", new bdr_leftControl());
            borderControls.put("w:bottom", new bdr_bottomControl());
            borderControls.put("w:right", new bdr_rightControl());
            borderControls.put("w:between", new bdr_betweenControl());
            borderControls.put("w:insideH", new insideHControl());
            borderControls.put("w:insideV", new insideVControl());
            tabControls = new HashMap();
            // A w:tab inside w:tabs is a tab stop handled by tabs_tabControl. A w:tab inside a run
            // goes to r_tabControl in runContentControls.
            tabControls.put("w:tab", new tabs_tabControl());
            runControls = new HashMap();
            runControls.put("w:rStyle", new rStyleControl());
            runControls.put("w:rFonts", new rFontsControl());
            runControls.put("wx:font", new wxfontControl());
            runControls.put("w:b", new bControl());
            // The camel-case and hyphenated spellings share one control here and for w:iCs/w:i-cs
            // and w:szCs/w:sz-cs. Either form sets the same run property.
            runControls.put("w:bCs", new bcsControl());
            runControls.put("w:b-cs", new bcsControl());
            runControls.put("w:i", new iControl());
            runControls.put("w:iCs", new icsControl());
            runControls.put("w:i-cs", new icsControl());
            runControls.put("w:caps", new capsControl());
            runControls.put("w:smallCaps", new smallCapsControl());
            runControls.put("w:strike", new strikeControl());
            runControls.put("w:dstrike", new dstrikeControl());
            runControls.put("w:outline", new outlineControl());
            runControls.put("w:shadow", new shadowControl());
            runControls.put("w:emboss", new embossControl());
            runControls.put("w:imprint", new imprintControl());
            // w:hidden and w:vanish share vanishControl and are treated identically.
            runControls.put("w:hidden", new vanishControl());
            runControls.put("w:vanish", new vanishControl());
            runControls.put("w:color", new colorControl());
            runControls.put("w:w", new wControl());
            runControls.put("w:position", new positionControl());
            runControls.put("w:sz", new szControl());
            runControls.put("w:sz-cs", new szcsControl());
            runControls.put("w:szCs", new szcsControl());
            runControls.put("w:highlight", new highlightControl());
            runControls.put("w:u", new uControl());
            runControls.put("w:shd", new char_shdControl());
            runControls.put("w:vertAlign", new vertAlignControl());
            runControls.put("w:rtl", new rtlControl());
            runControls.put("w:cs", new csControl());
            runControls.put("w:lang", new langControl());
            settingsControls = new HashMap();
            settingsControls.put("w:attachedTemplate", new attachedTemplateControl());
            settingsControls.put("w:displayBackgroundShape", new displayBackgroundShapeControl());
            settingsControls.put("w:mirrorMargins", new mirrorMarginsControl());
            settingsControls.put("w:trackRevisions", new trackRevisionsControl());
            settingsControls.put("w:defaultTabStop", new defaultTabStopControl());
            settingsControls.put("w:evenAndOddHeaders", new evenAndOddHeadersControl());
            settingsControls.put("w:compat", new compatControl());
            settingsControls.put("w:docVars", new docVarsControl());
            settingsControls.put("w:clrSchemeMapping", new clrSchemeMappingControl());
            docVarControls = new HashMap();
            docVarControls.put("w:docVar", new docVarControl());
            noTabControls = new HashMap();
            noTabControls.put("w:doNotUseIndentAsNumberingTabStop", new doNotUseIndentAsNumberingTabStopControl());
            noTabControls.put("w:noColumnBalance", new noColumnBalanceControl());

            // Body controls
            blockControls = new HashMap();
            blockControls.put("w:p", new pControl());
            blockControls.put("w:sdt", new sdtControl());
            blockControls.put("aml:annotation", new annotationControl());
            blockControls.put("w:bookmarkStart", new bookmarkStartControl());
            blockControls.put("w:bookmarkEnd", new bookmarkEndControl());
            blockControls.put("w:tbl", new tblControl());
            // Block level also accepts bookmarks, annotations and w:sectPr, unlike
            // bodyBlockControls.
            blockControls.put("w:sectPr", new sectPrControl());
            // Paragraph controls
            inlineBlockControls = new HashMap();
            inlineBlockControls.put("w:pPr", new pPrControl());
            inlineBlockControls.put("w:r", new rControl());
            inlineBlockControls.put("w:sdt", new sdtControl());
            inlineBlockControls.put("w:fldSimple", new fldSimpleControl());
            inlineBlockControls.put("w:hlink", new hlinkControl());
            inlineBlockControls.put("w:hyperlink", new hyperlinkControl());
            inlineBlockControls.put("aml:annotation", new annotationControl());
            inlineBlockControls.put("w:bookmarkStart", new bookmarkStartControl());
            inlineBlockControls.put("w:bookmarkEnd", new bookmarkEndControl());
            // SDT controls
            sdtPropControls = new HashMap();
            sdtPropControls.put("w:sdtPr", new sdtPrControl());
            sdtPropControls.put("w:sdtEndPr", new sdtEndPrControl());
            sdtPropControls.put("w:sdtContent", new sdtContentControl());
            sdtTagControls = new HashMap();
            sdtTagControls.put("w:tag", new tagControl());
            // Run controls
            runContentControls = new HashMap();
            runContentControls.put("w:rPr", new rPrControl());
            runContentControls.put("w:br", new brControl());
            runContentControls.put("w:t", new tControl());
            runContentControls.put("w:sym", new symControl());
            runContentControls.put("w:instrText", new instrTextControl());
            runContentControls.put("w:tab", new r_tabControl());
            runContentControls.put("w:pict", new pictControl());
            runContentControls.put("w:fldChar", new fldCharControl());
            runContentControls.put("w:drawing", new drawingControl());
            // Drawing controls
            inlineDrawingControls = new HashMap();
            inlineDrawingControls.put("wp:inline", new inlineControl());
            inlineDrawingControls.put("wp:anchor", new anchorControl());
            inlineGraphicControls = new HashMap();
            inlineGraphicControls.put("wp:extent", new extentControl());
            // wp:docPr in drawings goes to bitmap_docPrControl, not to docPrControl used for
            // w:docPr in rootControls.
            inlineGraphicControls.put("wp:docPr", new bitmap_docPrControl());
            inlineGraphicControls.put("a:graphic", new graphicControl());
            anchorControls = new HashMap();
            anchorControls.put("wp:positionH", new positionHControl());
            anchorControls.put("wp:positionV", new positionVControl());
            anchorControls.put("wp:extent", new extentControl());
            anchorControls.put("wp:wrapNone", new wrapNoneControl());
            anchorControls.put("wp:wrapSquare", new wrapSquareControl());
            anchorControls.put("wp:wrapThrough", new wrapThroughControl());
            anchorControls.put("wp:wrapTight", new wrapTightControl());
            anchorControls.put("wp:wrapTopAndBottom", new wrapTopAndBottomControl());
            anchorControls.put("wp:docPr", new bitmap_docPrControl());
            anchorControls.put("a:graphic", new graphicControl());
            positionHControls = new HashMap();
            positionHControls.put("wp:posOffset", new positionH_posOffsetControl());
            positionHControls.put("wp:align", new positionH_alignControl());
            positionVControls = new HashMap();
            positionVControls.put("wp:posOffset", new positionV_posOffsetControl());
            positionVControls.put("wp:align", new positionV_alignControl());
            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new graphicDataControl());
            pictureControls = new HashMap();
            pictureControls.put("pic:pic", new picControl());
            // c:chart is accepted as graphic data alongside pic:pic.
            pictureControls.put("c:chart", new chartControl());
            pictureFillControls = new HashMap();
            pictureFillControls.put("pic:nvPicPr", new nvPicPrControl());
            pictureFillControls.put("pic:blipFill", new blipFillControl());
            pictureNvControls = new HashMap();
            pictureNvControls.put("pic:cNvPr", new cNvPrControl());
            blipControls = new HashMap();
            blipControls.put("a:blip", new blipControl());
            blipControls.put("a:srcRect", new srcRectControl());
            // Binary data (graphics) controls
            binaryShapeControls = new HashMap();
            binaryShapeControls.put("w:binData", new binDataControl());
            binaryShapeControls.put("v:shape", new shapeControl());
            imageControls = new HashMap();
            // w:binData appears in both binaryShapeControls and imageControls, each with its own
            // binDataControl.
            imageControls.put("w:binData", new binDataControl());
            imageControls.put("v:imagedata", new imagedataControl());
            imageControls.put("v:textbox", new textboxControl());
            imageControls.put("w10:wrap", new wrapControl());
            // Text box controls
            textContentControls = new HashMap();
            textContentControls.put("w:txbxContent", new txbxContentControl());
            // Table controls
            tableControls = new HashMap();
            tableControls.put("w:tblPr", new tblPrControl());
            tableControls.put("w:tblGrid", new tblGridControl());
            tableControls.put("w:tr", new trControl());
            tableControls.put("w:bookmarkStart", new bookmarkStartControl());
            tableControls.put("w:bookmarkEnd", new bookmarkEndControl());
            tableLayoutControls = new HashMap();
            tableLayoutControls.put("w:tblStyle", new tblStyleControl());
            tableLayoutControls.put("w:tblpPr", new tblpPrControl());
            tableLayoutControls.put("w:tblW", new tblWControl());
            tableLayoutControls.put("w:tblCellSpacing", new tblCellSpacingControl());
            // w:jc goes to tbl_jcControl in table properties, para_jcControl in paragraphControls
            // and row_jcControl in rowControls.
            tableLayoutControls.put("w:jc", new tbl_jcControl());
            tableLayoutControls.put("w:tblInd", new tblIndControl());
            tableLayoutControls.put("w:tblBorders", new tblBordersControl());
            tableLayoutControls.put("w:shd", new tbl_shdControl());
            tableLayoutControls.put("w:tblLayout", new tblLayoutControl());
            tableLayoutControls.put("w:tblCellMar", new tblCellMarControl());
            tableLayoutControls.put("w:tblLook", new tblLookControl());
            tableLayoutControls.put("w:tblStyleRowBandSize", new tblStyleRowBandSizeControl());
            tableLayoutControls.put("w:tblStyleColBandSize", new tblStyleColBandSizeControl());
            tableCellControls = new HashMap();
            tableCellControls.put("w:tcPr", new tblStyles_tcPrControl());
            tableCellControls.put("w:rPr", new rPrControl());
            tableBorderControls = new HashMap();
            tableBorderControls.put("w:top", new tbl_topControl());
            tableBorderControls.put("w:left", new tbl_leftControl());
            tableBorderControls.put("w:bottom", new tbl_bottomControl());
            tableBorderControls.put("w:right", new tbl_rightControl());
            gridControls = new HashMap();
            gridControls.put("w:gridCol", new gridColControl());
            rowSdtControls = new HashMap();
            rowSdtControls.put("w:tblPrEx", new tblPrExControl());
            rowSdtControls.put("w:trPr", new trPrControl());
            rowSdtControls.put("w:tc", new tcControl());
            // Rows accept w:sdt alongside w:tc, and the shared allControls map takes its w:sdt
            // instance from here.
            rowSdtControls.put("w:sdt", new sdtControl());
            rowControls = new HashMap();
            rowControls.put("w:gridBefore", new gridBeforeControl());
            rowControls.put("w:gridAfter", new gridAfterControl());
            rowControls.put("w:wBefore", new wBeforeControl());
            rowControls.put("w:wAfter", new wAfterControl());
            rowControls.put("w:cantSplit", new cantSplitControl());
            rowControls.put("w:trHeight", new trHeightControl());
            rowControls.put("w:tblHeader", new tblHeaderControl());
            rowControls.put("w:jc", new row_jcControl());
            cellControls = new HashMap();
            cellControls.put("w:tcPr", new tcPrControl());
            cellControls.put("w:sdt", new sdtControl());
            cellControls.put("w:bookmarkStart", new bookmarkStartControl());
            cellControls.put("w:bookmarkEnd", new bookmarkEndControl());
            cellControls.put("w:p", new pControl());
            // Cells may contain nested w:tbl elements as well as paragraphs.
            cellControls.put("w:tbl", new tblControl());
            cellPropControls = new HashMap();
            cellPropControls.put("w:tcW", new tcWControl());
            cellPropControls.put("w:shd", new tc_shdControl());
            cellPropControls.put("w:tcMar", new tcMarControl());
            cellPropControls.put("w:gridSpan", new gridSpanControl());
            // both spellings are accepted
            cellPropControls.put("w:vmerge", new vmergeControl());
            cellPropControls.put("w:vMerge", new vmergeControl());
            cellPropControls.put("w:tcBorders", new tcBordersControl());
            cellPropControls.put("w:vAlign", new vAlignControl());
            cellPropControls.put("w:textFlow", new textFlow());
            cellPropControls.put("w:textDirection", new textDirection());
            cellBorderControls = new HashMap();
            cellBorderControls.put("w:top", new tc_topControl());
            cellBorderControls.put("w:left", new tc_leftControl());
            cellBorderControls.put("w:bottom", new tc_bottomControl());
            cellBorderControls.put("w:right", new tc_rightControl());

            // Section controls
            sectionControls = new HashMap();
            sectionControls.put("w:cols", new colsControl());
            sectionControls.put("w:hdr", new hdrControl());
            sectionControls.put("w:ftr", new ftrControl());
            sectionControls.put("w:type", new typeControl());
            sectionControls.put("w:pgSz", new pgSzControl());
            sectionControls.put("w:pgMar", new pgMarControl());
            sectionControls.put("w:pgBorders", new pgBordersControl());
            sectionControls.put("w:pgNumType", new pgNumTypeControl());
            sectionControls.put("w:titlePg", new titlePgControl());
            sectionControls.put("w:paperSrc", new paperSrcControl());
            sectionControls.put("w:headerReference", new headerReferenceControl());
            sectionControls.put("w:footerReference", new footerReferenceControl());
            columnControls = new HashMap();
            columnControls.put("w:col", new colControl());
            // Body controls
            bodyBlockControls = new HashMap();
            // Narrower than blockControls: only w:p, w:tbl and w:sdt are accepted.
            bodyBlockControls.put("w:p", new pControl());
            bodyBlockControls.put("w:tbl", new tblControl());
            bodyBlockControls.put("w:sdt", new sdtControl());
            runTagControls = new HashMap();
            runTagControls.put("w:r", new rControl());

            // map of ALL controls
            allControls = new HashMap();
            // Later putAll calls overwrite earlier keys, so for tags found in several groups the
            // last group wins. "w:sdt" resolves to the instance from rowSdtControls, and
            // "aml:annotation", "w:bookmarkStart" and "w:bookmarkEnd" resolve to the instances
            // from inlineBlockControls. "w:tab" always means the run-level r_tabControl, never the
            // tab-stop control. Context-dependent names such as "w:shd", "w:jc" and "w:top" are
            // not in this map at all.
            allControls.putAll(blockControls);
            allControls.putAll(inlineBlockControls);
            allControls.putAll(runContentControls);
            allControls.putAll(rowSdtControls);
        }
    }
    private static class paperSrcControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":first");
            if(s2 != null)
                og.section.getPrintBinFirstPage().setValue(Integer.parseInt(s2));
            s2 = s1.getValue(og.wordPrefix + ":other");
            if(s2 != null)
                og.section.getPrintBinPages().setValue(Integer.parseInt(s2));
        }
    }
    private static class titlePgControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":val");
            // A bare element with no val counts as on. Any val other than "on" turns the title
            // page off.
            if(s2 == null)
                og.section.getTitlePage().setValue(true);
            else
                og.section.getTitlePage().setValue(s2.equals("on"));
        }
    }
    private static class pgNumTypeControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":start");
            // A start value turns restart on at that number. Without it restart is turned off and
            // the start number is left as it was.
            if(s2 != null)
            {
                og.section.getPageRestart().setValue(true);
                og.section.getPageStartNum().setValue(Integer.parseInt(s2));
            } else
            {
                og.section.getPageRestart().setValue(false);
            }
        }
    }
    private static class pgBordersControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            // Page border children go to their own handler table.
            og.pushControls(pgBordersControls);
        }
    }
    private static class colControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":space");
            // Spacing defaults to 0. Width is required: missing or non-numeric, it throws
            // NumberFormatException.
            int i = s2 == null ? 0 : Integer.parseInt(s2);
            int j = Integer.parseInt(s1.getValue(og.wordPrefix + ":w"));
            og.section.addColumn(j, i);
        }
    }

    private static Map documentTags;
    private static Map bodyTags;
    private static Map sectionTags;
    private static Map paragraphTags;
    private static Map runTags;
    private static Map paragraphPropertyTags;
    private static Map runPropertyTags;
    private static Map tableTags;
    private static Map tablePropertyTags;
    private static Map tableRowTags;
    private static Map tableRowPropertyTags;
    private static Map tableCellTags;
    private static Map tableCellPropertyTags;
    private static Map tableBorderTags;
    private static Map cellBorderTags;
    private static Map paragraphBorderTags;
    private static Map tableGridTags;
    private static Map stylesTags;
    private static Map styleTags;
    private static Map fontsTags;
    private static Map fontTags;
    private static Map listsTags;
    private static Map listDefinitionTags;
    private static Map listLevelTags;
    private static Map listTags;
    private static Map numberingTags;
    private static Map headerTags;
    private static Map footerTags;
    private static Map footnoteTags;
    private static Map endnoteTags;
    private static Map pictureTags;
    private static Map shapeTags;
    private static Map imageDataTags;
    private static Map textBoxTags;
    private static Map fieldTags;
    private static Map hyperlinkTags;
    private static Map bookmarkTags;
    private static Map annotationTags;
    private static Map documentPropertyTags;
    private static Map documentInfoTags;
    private static Map settingsTags;
    private static Map compatibilityTags;
    private static Map smartTagTags;
    private static Map structuredTags;
    private static Map binaryDataTags;
    private static Map ignoredTags;
    private static Map rootTags;
    private pptTheme theme;
    private PptxAttrProperty shadowed;
    private PptxAttrProperty spacing;
    private PptxAttrProperty styleApplied;
    private PptxAttrProperty type;
    private SizeInfo size;
	private ListDefinition contentType;
    private ClipPathInfo clipPath;
    private boolean boldCond;
    private int dpi = 96;
    private String w10Prefix = "w10";
    private Map contentTypes = new HashMap<>();
    private Map charStyles = new HashMap<>();
    private Map clipPaths = new HashMap<>();
    /**
     * Sets the bitmap type of the current block's picture from the extension of currentText.
     */
    private void setPictureBitmapType() {
        // Only the text after the last dot counts, so "chart.v2.png" gives "png"; a name with no
        // dot gets bitmap type 0. currentText must not be null.
        int pos = currentText.lastIndexOf('.');
        if (pos == -1)
            currentBlock().pict.setBitmapType(0);
        else
            currentBlock().pict.setBitmapType(HtmlImage.stringToTypeNoError(currentText.substring(pos + 1)));
    }
    /**
     * Return the last pending element of the current position.
     *
     * @return null if there are none.
     */
    private Element getLastElement() {
        // pendingRuns is a LinkedList, so getLast is a direct read.
        if (currentPos().pendingRuns.size() == 0)
            return null;
        return (Element) currentPos().pendingRuns.getLast();
    }
    /**
     * This goes the other way from normalizeName: it builds the name with the document's own
     * prefix, for looking up attributes as they appear in the file.
     */
    private String wordName(String name) {
        return new StringBuffer().append(wordPrefix).append(":").append(name).toString();
    }
    /**
     * Replaces the document's namespace prefix of an element name with the standard one.
     */
    private String normalizeName(String qName, String localName) {
        // An empty qName falls back to the local name. A name without a prefix, or with a prefix
        // not listed here, is returned unchanged.
        String name = qName.length() > 0 ? qName : localName;
        int colon = name.indexOf(':');
        String prefix;
        String local;
        if (colon == -1) {
            prefix = "";
            local = name;
        } else {
            prefix = name.substring(0, colon);
            local = name.substring(colon + 1);
        }
        // If two of the document's prefixes are the same string, the first match here wins.
        if (prefix.equals(wordPrefix))
            return new StringBuffer().append("w:").append(local).toString();
        if (prefix.equals(officePrefix))
            return new StringBuffer().append("o:").append(local).toString();
        if (prefix.equals(vmlPrefix))
            return new StringBuffer().append("v:").append(local).toString();
        if (prefix.equals(w10Prefix))
            return new StringBuffer().append("w10:").append(local).toString();
        if (prefix.equals(amlPrefix))
            return new StringBuffer().append("aml:").append(local).toString();
        return name;
    }
    /**
     * Returns the name of an attribute with the document's namespace prefix replaced by the standard one.
     */
    private String attributeName(XmlAttributes attrs, int index) {
        String name = attrs.getQName(index);
        // Same mapping as normalizeName, applied to an attribute name.
        if (name.length() == 0)
            name = attrs.getLocalName(index);
        int colon = name.indexOf(':');
        if (colon == -1)
            return name;
        String prefix = name.substring(0, colon);
        String local = name.substring(colon + 1);
        if (prefix.equals(wordPrefix))
            return new StringBuffer().append("w:").append(local).toString();
        if (prefix.equals(officePrefix))
            return new StringBuffer().append("o:").append(local).toString();
        if (prefix.equals(vmlPrefix))
            return new StringBuffer().append("v:").append(local).toString();
        if (prefix.equals(w10Prefix))
            return new StringBuffer().append("w10:").append(local).toString();
        if (prefix.equals(amlPrefix))
            return new StringBuffer().append("aml:").append(local).toString();
        return name;
    }
    /**
     * Adds a font with the given name to the document's style sheet and returns the stored font.
     */
    private static FontNames createFont(WordMLReader reader, String name) {
        FontNames font = new FontNames();
        font.setName(name);
        font.setCharSet(0);
        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharSet(2);
        } else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharSet(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }
        // The font returned is the one the style sheet holds, looked up from the result of
        // addFont, not the local instance.
        return reader.reportDocument.getStyleSheet().getFont(reader.reportDocument.getStyleSheet().addFont(font));
    }
    /**
     * Reads the shading attributes into the background.
     *
     * @param skipAutoFlags true to not mark auto colors as auto on the background.
     */
    private void readShading(XmlAttributes attrs, Background background, boolean skipAutoFlags) {
        int count = 0;
        if (skipAutoFlags)
            count++;
        String themeColor = attrs.getAttrProp("w:themeColor");
        String themeTint = attrs.getAttrProp("w:themeTint");
        String themeShade = attrs.getAttrProp("w:themeShade");
        String themeFill = attrs.getAttrProp("w:themeFill");
        String themeFillShade = attrs.getAttrProp("w:themeFillShade");
        String themeFillTint = attrs.getAttrProp("w:themeFillTint");
        String color = attrs.getAttrProp(new StringBuffer().append(wordPrefix).append(":color").toString());
        String fill = attrs.getAttrProp(new StringBuffer().append(wordPrefix).append(":fill").toString());
        String val = attrs.getAttrProp(new StringBuffer().append(wordPrefix).append(":val").toString());
        // A clear pattern with an auto fill leaves the background untouched, without even setting
        // the pattern. val must be present, and fill must be present whenever val is "clear".
        if (val.equals("clear") && fill.equals("auto"))
            return;
        // A theme color always wins over w:color, and themeFill over w:fill. Tint is applied
        // before shade.
        if (themeColor != null) {
            ColorValue value = new ColorValue(theme.getColorFromClrMap(new StringBuffer().append("a:").append(themeColor).toString()));
            if (themeTint != null) {
                value.setThemeTint(themeTint);
                value.applyTint(themeTint);
            }
            if (themeShade != null) {
                value.setThemeShade(themeShade);
                value.applyShade(themeShade);
            }
            value.setThemeColor(themeColor);
            background.setFillColor(value);
        } else if (color != null) {
            if (color.equals("auto")) {
                background.setFillColor(ColorValue.AUTO_FOREGROUND);
                if (!skipAutoFlags)
                    background.setFillColorAuto();
            } else {
                // The hex value is RRGGBB, so "FF8000" becomes 255, 128, 0.
                int rgb = Integer.parseInt(color, 16);
                background.setFillColor(new ColorValue(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff));
            }
        }
        if (themeFill != null) {
            ColorValue value = new ColorValue(theme.getColorFromClrMap(new StringBuffer().append("a:").append(themeFill).toString()));
            if (themeFillTint != null) {
                value.setThemeTint(themeFillTint);
                value.applyTint(themeFillTint);
            }
            if (themeFillShade != null) {
                value.setThemeShade(themeFillShade);
                value.applyShade(themeFillShade);
            }
            value.setThemeColor(themeFill);
            background.setBackColor(value);
        } else if (fill != null) {
            if (fill.equals("auto")) {
                background.setBackColor(ColorValue.AUTO_BACKGROUND);
                if (!skipAutoFlags)
                    background.setBackColorAuto();
            } else {
                int rgb = Integer.parseInt(fill, 16);
                background.setBackColor(new ColorValue(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff));
            }
        }
        setShadingPattern(background, val);
    }
    /**
     * Style shading still stores the auto colors but does not flag the background as auto.
     */
    private void readStyleShading(XmlAttributes attrs, Background background) {
        readShading(attrs, background, true);
    }
    /**
     * Sets the shading percent or pattern for a w:val shading value.
     */
    private void setShadingPattern(Background background, String val) {
        // The hyphenated and camelCase spellings of each pattern map to the same value. Any other
        // value trips the assertion.
        if (val.equals("clear") || val.equals("nil"))
            background.setShadingPercent(0);
        else if (val.equals("solid"))
            background.setShadingPercent(10000);
        else if (val.equals("horz-stripe") || val.equals("horzStripe"))
            background.setBackPattern(7);
        else if (val.equals("vert-stripe") || val.equals("vertStripe"))
            background.setBackPattern(8);
        else if (val.equals("reverse-diag-stripe") || val.equals("reverseDiagStripe"))
            background.setBackPattern(9);
        else if (val.equals("diag-stripe") || val.equals("diagStripe"))
            background.setBackPattern(10);
        else if (val.equals("horz-cross") || val.equals("horzCross"))
            background.setBackPattern(11);
        else if (val.equals("diag-cross") || val.equals("diagCross"))
            background.setBackPattern(12);
        else if (val.equals("thin-horz-stripe") || val.equals("thinHorzStripe"))
            background.setBackPattern(1);
        else if (val.equals("thin-vert-stripe") || val.equals("thinVertStripe"))
            background.setBackPattern(2);
        else if (val.equals("thin-reverse-diag-stripe") || val.equals("thinReverseDiagStripe"))
            background.setBackPattern(3);
        else if (val.equals("thin-diag-stripe") || val.equals("thinDiagStripe"))
            background.setBackPattern(4);
        else if (val.equals("thin-horz-cross") || val.equals("thinHorzCross"))
            background.setBackPattern(5);
        else if (val.equals("thin-diag-cross") || val.equals("thinDiagCross"))
            background.setBackPattern(6);
        else if (val.startsWith("pct-"))
            background.setShadingPercent(Integer.parseInt(val.substring(4)) * 100);
        else if (val.startsWith("pct"))
            background.setShadingPercent(Integer.parseInt(val.substring(3)) * 100);
        else
            AssertException._assert(false);
    }
    private void readBorder(XmlAttributes effl, Border direction) {
        direction.setLegit();
        int subtype = 0;
        String attrProp = effl.getAttrProp("w:themeColor");
        // This loop runs once; break works as an early exit so a theme color takes priority over
        // w:color. Here shade is applied before tint.
        while (true) {
            if (attrProp != null) {
                ColorValue defByte = new ColorValue(theme.getColorFromClrMap(new StringBuffer().append("a:").append(attrProp).toString()));
                defByte.setThemeColor(attrProp);
                String string2 = effl.getAttrProp("w:themeShade");
                if (string2 != null) {
                    defByte.setThemeShade(string2);
                    defByte.applyShade(string2);
                }
                String string3 = effl.getAttrProp("w:themeTint");
                if (string3 != null) {
                    defByte.applyTint(string3);
                    defByte.setThemeTint(string3);
                }
                direction.setColor(defByte);
                break;
            }
            String string2 = effl.getAttrProp(new StringBuffer().append(this.wordPrefix).append(":color").toString());
            if (string2 != null) {
                if (string2.equals("auto"))
                    direction.getColor().setAuto(true, ColorValue.AUTO_FOREGROUND);
                else {
                    // The hex value is RRGGBB, as in readShading.
                    int thickness = Integer.parseInt(string2, 16);
                    direction.setColor(new ColorValue(thickness >> 16 & 0xff, thickness >> 8 & 0xff, thickness & 0xff));
                }
            }
            break;
        }
        // Multiplying before dividing keeps the fraction: w:sz 4 gives 4*20/8 = 10 twips. A
        // missing size sets the width to 0.
        String b = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":sz").toString());
        // w:sz is in eighths of a point
        if (b != null)
            direction.setRtfWidth((Integer.parseInt(b) * 20) / 8);
        else
            direction.setRtfWidth(0);
        // w:space is in points, so 4 gives 80 twips. Without it the spacing is left as it was.
        String string = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":space").toString());
        if (string != null)
            direction.setSpacing(Integer.parseInt(string) * 20);
        String string2 = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":shadow").toString());
        if (string2 != null) {
            Check.verify();
            direction.setShadowed(string2.equals("on"));
        }
        String string3 = effl.getAttrProp(new StringBuffer().append(wordPrefix).append(":val").toString());
        // w:val must be present. Any value not listed here becomes type 1.
        if (string3.equals("nil") || string3.equals("none"))
            subtype = 0;
        else if (string3.equals("thick"))
            subtype = 2;
        else if (string3.equals("double"))
            subtype = 4;
        else if (string3.equals("dotted"))
            subtype = 9;
        else if (string3.equals("dashed"))
            subtype = 11;
        else if (string3.equals("triple"))
            subtype = 8;
        else if (string3.equals("outset"))
            subtype = 7;
        else if (string3.equals("inset"))
            subtype = 6;
        else
            subtype = 1;
        direction.setType(subtype);
    }
    private static char toHorizontalAlign(String align) {
        if (align.equals("center"))
            return 'c';
        if (align.equals("right"))
            return 'r';
        if (align.equals("both"))
            return 'j';
        // Any value not listed, "left" included, gives 'l'.
        return 'l';
    }
    private static char toVerticalAlign(String align) {
        if (align.equals("center"))
            return 'c';
        if (align.equals("bottom"))
            return 'b';
        if (align.equals("both"))
            return 'j';
        // Any value not listed gives 't'. "both" maps to 'j' here as well.
        return 't';
    }
    /**
     * Builds the field elements for the current field code and restores the run and paragraph formatting
     * that was in effect before the field.
     */
    private void endField() {
        // list is the same list as pendingRuns, so the field elements added below are part of it.
        String code = currentPos().fieldCode.toString();
        LinkedList list = currentPos().pendingRuns;
        assignFromStyle();
        Element[] elements = ElementField.factory(reportDocument.getStyleSheet(), currentPos().charProps, code, list);
        for (int index = 0; index < elements.length; index++)
            currentPos().pendingRuns.add(elements[index]);
        int lookingForChar = 1;
        // The backward walk starts after the field elements have been appended, so they are
        // examined first.
        ListIterator iterator = list.listIterator(list.size());
        while (iterator.hasPrevious()) {
            Element element = (Element) iterator.previous();
            if (element instanceof ElementChar) {
                // Only the nearest ElementChar restores the run formatting, and only if just text,
                // link ends or mark ends lie between it and the end. Any other element stops the
                // search for a char.
                if (lookingForChar != 0) {
                    currentPos().runChar = new ElementChar((ElementChar) element);
                    applyRunChar();
                    lookingForChar = 0;
                }
                continue;
            }
            if (!(element instanceof ElementPara)) {
                if (!(element instanceof ElementText) && !(element instanceof ElementLinkEnd)
                        && !(element instanceof ElementMarkEnd))
                    lookingForChar = 0;
                continue;
            }
            // The walk stops at the nearest paragraph. Its style's char props, if the style
            // exists, replace the paragraph formatting.
            ElementPara para = (ElementPara) element;
            currentPos().paraChar = new ElementChar(reportDocument.getStyleSheet());
            if (para.getProps().getStyle().getValue() != null) {
                DifferentialStyleBuilder style = reportDocument.getStyleSheet().getStyle(para.getProps().getStyle().getValue());
                if (style != null)
                    currentPos().paraChar.assign(style.getCharProps(), 23);
            }
            break;
        }
    }
    /**
     * Converts a measurement with a pt, f, in or mm suffix to twips.
     */
    private static int toTwips(String value) {
        // A bare "0" has no unit, so it is handled before the suffix tests.
        if (value.equals("0"))
            return 0;
        // "12pt" gives 240 twips, "0.5in" gives 720 and "10mm" gives 566. Results are truncated
        // toward zero.
        if (value.endsWith("pt"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 20.0F);
        // An "f" value is divided by 33.375.
        if (value.endsWith("f"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 1)) / 33.375F);
        if (value.endsWith("in"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 1440.0F);
        if (value.endsWith("mm"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 56.692917F);
        // An unknown suffix trips the assertion and gives 0.
        AssertException._assert(false);
        return 0;
    }
    private int toWidthType(String widthType) {
        // "nil" is treated the same as "dxa". Any other unknown type trips the assertion and gives
        // 0.
        if (widthType.equals("nil") || widthType.equals("dxa"))
            return 3;
        if (widthType.equals("pct"))
            return 2;
        if (widthType.equals("auto"))
            return 1;
        AssertException._assert(false);
        return 0;
    }
    /**
     * Parses a cell range like "A1:C3".
     *
     * @return the top-left and bottom-right cells, or null if the range can't be parsed.
     */
    public static Point[] toCellRange(String range) {
        if (range != null && range.length() != 0) {
            int colon = range.indexOf(':');
            Point[] points = new Point[2];
            // Either half failing to parse makes the whole range null.
            points[0] = toCell(range.substring(0, colon));
            if (points[0] == null)
                return null;
            points[1] = toCell(range.substring(colon + 1));
            if (points[1] == null)
                return null;
            return points;
        }
        return null;
    }
    /**
     * Parses a cell name like "B7" into a zero-based (column, row) point.
     *
     * @return null if the name can't be parsed.
     */
    public static Point toCell(String name) {
        int pos = 0;
        int column = 0;
        // Letters count A=1 to Z=26 in base 26, so "AB7" builds 1*26+2=28 and returns column 27,
        // row 6. Every character before the first digit is folded in.
        for (; pos < name.length() && !Character.isDigit(name.charAt(pos)); pos++)
            column = column * 26 + (Character.toUpperCase(name.charAt(pos)) - 65 + 1);
        // A name with no digits, including an empty one, gives null.
        if (pos >= name.length())
            return null;
        try {
            return new Point(column - 1, Integer.parseInt(name.substring(pos)) - 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    public static String toRangeName(int row1, int column1, int row2, int column2) {
        return new StringBuffer().append(toCellName(row1, column1)).append(":").append(toCellName(row2, column2)).toString();
    }
    /**
     * Returns the name ("A1" style) of the cell at the zero-based row and column.
     */
    public static String toCellName(int row, int column) {
        StringBuffer buffer = new StringBuffer();
        column++;
        do {
            column--;
            // Bijective base 26 with no zero digit: column 0 is "A", 25 is "Z", 26 is "AA" and 27
            // is "AB". Decrementing before each digit is what makes 26 roll over to "AA" rather
            // than "BA".
            buffer.insert(0, (char) (65 + column % 26));
            column /= 26;
        } while (column > 0);
        // Rows are zero-based here, so toCellName(6, 27) gives "AB7".
        buffer.append(Integer.toString(row + 1));
        return buffer.toString();
    }
    private static boolean isSet(String value) {
        // Only these three values count as set. Anything else, "off" and "0" included, is false,
        // and a null value throws.
        return value.equals("on") || value.equals("1") || value.equals("true");
    }

    private static int _assert;
    private static Map add;
    private static Map addColorToThememap;
    private static Map append;
    private static Map assign;
    private static Map assignFromStyle;
    private static Map clear;
    private static Map endsWith;
    private static Map equals;
    private static Map getBytes;
    private static Map getCause;
    private static Map getColor;
    private static Map getColorFromClrMap;
    private static Map getListIndex;
    private static Map getListLevel;
    private static Map getLogger;
    private static Map getLtr;
    private static Map getName;
    private static Map pgBordersControls;
    private static Map getProps;
    private static Map getRelsFile;
    private static Map getStyle;
    private static Map getTagName;
    private static Map getType;
    private static Map getValue;
    private static Map hasNext;
    private static Map hasPrevious;
    private static Map indexOf;
    private static Map inflate;
    private static Map initCause;
    private static Map insert;
    private static Map isSet;
    private static Map iterator;
    private static Map lastIndexOf;
    private static Map length;
    private static Map listIterator;
    private static Map needsRelationshipNs;
    private static Map next;
    private static Map parseFloat;
    private static Map parseInt;
    private static Map previous;
    private static Map put;
    private static Map putAll;
    private static Map remove;
    private static Map removeLast;
    private static Map rootNode;
    private static Map setBackColor;
    private static Map setBackColorAuto;
    private static Map setBackPattern;
    private static Map setBitmapType;
    private static Map setColor;
    private static Map setFilename;
    private static Map setFillColor;
    private static Map setFillColorAuto;
    private static Map setImageIndex;
    private static Map setInput;
    private int setRelsMap;
    private Map setValue;
    private boolean toUpperCase;
    private int columnCount;
    private int columnSpacing;
    private ElementInfo elementInfo;
    private List openItems = new ArrayList<>();
    private List savedItems;
    private Map valuesByKey;
    // return type only lets callers write "throw rethrow(e)".
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    // 7 even, 4 default. With even/odd headers on, any other type keeps the starting value 6.
    private static class footerReferenceControl extends WordMLControl {
        public void apply(WordMLReader og, String s, XmlAttributes s1) {
            // footer slots of a section are 4 to 7
            int i = og.getContext().getProperties().isEvenAndOddHeaders() ? 6 : 4;
            // The type attribute is required; if it is missing, equals throws
            // NullPointerException.
            String s2 = s1.getValue(og.wordPrefix + ":type");
            if (s2.equals("first"))
                i = 5;
            else if (s2.equals("even"))
                i = 7;
            else if (s2.equals("odd"))
                i = 6;
            else if (!og.getContext().getProperties().isEvenAndOddHeaders())
                i = 4;
            else
                Check.assertTrue(!s2.equals("default"));
            String s3 = s1.getValue(og.relPrefix + ":id");
            // Without an r:id the slot keeps whatever it already held.
            if (s3 != null)
                og.section.setHeader(i, (DocumentPart) og.documentMap.getPart((Object) s3));
        }
    }
    // other type stays at 2.
    private static class headerReferenceControl extends WordMLControl {
        public void apply(WordMLReader og, String s, XmlAttributes s1) {
            // header slots of a section are 0 to 3
            int i = og.getContext().getProperties().isEvenAndOddHeaders() ? 2 : 0;
            String s2 = s1.getValue(og.wordPrefix + ":type");
            if (s2.equals("first"))
                i = 1;
            else if (s2.equals("even"))
                i = 3;
            else if (s2.equals("odd"))
                i = 2;
            else if (!og.getContext().getProperties().isEvenAndOddHeaders())
                i = 0;
            else
                Check.assertTrue(!s2.equals("default"));
            String s3 = s1.getValue(og.relPrefix + ":id");
            if (s3 != null)
                og.section.setHeader(i, (DocumentPart) og.documentMap.getPart((Object) s3));
        }
    }
    // element closes.
    private static class hdrControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            // The flush runs before items is cleared and docPos is redirected, so pending content
            // goes to the enclosing target and not into the new part.
            og.flushPending();
            og.items.clear();
            String s2 = s1.getValue(og.wordPrefix + ":type");
            // "first" is tested before the even/odd setting, so it always maps to slot 1. Any
            // other type, including an unknown one, falls back to 0, unlike
            // headerReferenceControl, which keeps 2.
            if(s2.equals("first"))
                og.docPos.markIndex = 1;
            else if(!og.getContext().getProperties().isEvenAndOddHeaders())
                og.docPos.markIndex = 0;
            else if(s2.equals("even"))
                og.docPos.markIndex = 3;
            else if(s2.equals("odd"))
                og.docPos.markIndex = 2;
            else
                og.docPos.markIndex = 0;
            og.docPos.block = new DocumentPart();
            // Runs read inside the element are appended to the new part's content.
            og.docPos.pendingRuns = og.docPos.block.getContent();
            og.docPos.depth = 4;
            // Child elements go to the header/footer handlers until restoreDocPos undoes this.
            og.pushControls(headerFooterControls);
        }

        void apply(WordMLReader og, String s)
        {
            // Closing call: stores the part built since the attribute call, then returns to the
            // enclosing position.
            og.section.setHeader(og.docPos.markIndex, og.docPos.block);
            og.restoreDocPos();
        }
    }
    // Same as hdrControl with footer slots: 5 first, 6 odd, 7 even, 4 otherwise.
    private static class ftrControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            og.flushPending();
            og.items.clear();
            String s2 = s1.getValue(og.wordPrefix + ":type");
            if(s2.equals("first"))
                og.docPos.markIndex = 5;
            else if(!og.getContext().getProperties().isEvenAndOddHeaders())
                og.docPos.markIndex = 4;
            else
            if(s2.equals("even"))
                og.docPos.markIndex = 7;
            else if(s2.equals("odd"))
                og.docPos.markIndex = 6;
            else
                og.docPos.markIndex = 4;
            og.docPos.block = new DocumentPart();
            og.docPos.pendingRuns = og.docPos.block.getContent();
            og.docPos.depth = 4;
            og.pushControls(headerFooterControls);
        }

        void apply(WordMLReader og, String s)
        {
            og.section.setHeader(og.docPos.markIndex, og.docPos.block);
            og.restoreDocPos();
        }
    }
    // and columnCount. Any other value reads explicit col children instead.
    private static class colsControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":equalWidth");
            if(s2 == null || s2.equals("on"))
            {
                String s3 = s1.getValue(og.wordPrefix + ":space");
                // A missing space returns before num is read, so columnCount also stays unchanged.
                if(s3 == null)
                    return;
                og.columnSpacing = Integer.parseInt(s3);
                String s4 = s1.getValue(og.wordPrefix + ":num");
                if(s4 == null)
                    return;
                og.columnCount = Integer.parseInt(s4);
            } else
            {
                // Each col child then adds one column through colControl.
                og.pushControls(columnControls);
            }
        }
    }
    private static class typeControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":val");
            // Both hyphenated and camelCase spellings are accepted. Codes: 0 continuous, 1 next
            // page, 2 even page, 3 odd page, 4 next column. A missing val throws
            // NullPointerException.
            if(s2.equals("next-page") || s2.equals("nextPage"))
                og.section.setPageBreak(1);
            else if(s2.equals("next-column") || s2.equals("nextColumn"))
                og.section.setPageBreak(4);
            else if(s2.equals("continuous"))
                og.section.setPageBreak(0);
            else if(s2.equals("evenPage") || s2.equals("even-page"))
                og.section.setPageBreak(2);
            else if(s2.equals("oddPage") || s2.equals("odd-page"))
                og.section.setPageBreak(3);
            else
                AssertException._assert(false);
        }
    }
    private static class pgMarControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            // All seven attributes are required, and parseInt throws NumberFormatException on a
            // missing one. Margins set before that point stay changed.
            int i = Integer.parseInt(s1.getValue(og.wordPrefix + ":top"));
            og.section.getMarginTop().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":right"));
            og.section.getMarginRight().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":bottom"));
            og.section.getMarginBottom().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":left"));
            og.section.getMarginLeft().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":header"));
            og.section.getMarginHeader().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":footer"));
            og.section.getMarginFooter().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":gutter"));
            og.section.getGutterWidth().setValue(i);
        }
    }
    private static class pgSzControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            int i = Integer.parseInt(s1.getValue(og.wordPrefix + ":w"));
            og.section.getPaperWidth().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":h"));
            og.section.getPaperHeight().setValue(i);
            String s2 = s1.getValue(og.wordPrefix + ":orient");
            // An absent or empty orient leaves landscape as it was. Any value other than
            // "landscape" sets it false.
            if(s2 != null && s2.length() > 0)
                og.section.getLandscape().setValue(s2.equals("landscape"));
        }
    }

    private static int assertControls;
    /**
     * The control maps for the elements nested in a given element.
     */
    private static Map appendControls;
    private static Map assignControls;
    private static Map clearControls;
    private static Map equalsControls;
    private static Map getPropsControls;
    private static Map getStyleControls;
    private static Map getValueControls;
    private static Map isSetControls;
    private static Map lengthControls;
    private static Map parseIntControls;
    /**
     * The handlers replace the active map through setControls to choose which handlers apply to
     * the nested elements.
     */
    private Map controlMap;
    private PptxAttrProperty attrProperty;
    private SectionSize sectionSize;
    private int count;
    /**
     * Marker attached to each cell through its break location and read when the row ends.
     */
    private static class CellBordersSet {
        private boolean flagged = false;
        private boolean bottomSet = false;

        public void markLeft() {
            flagged = true;
        }

        public void markRight() {
            bottomSet = true;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public boolean isBottomSet() {
            return bottomSet;
        }

        private CellBordersSet() {
            flagged = false;
            bottomSet = false;
        }
    }
    /**
     * Section properties.
     */
    private static class sectPrControl extends WordMLControl {
        public void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // The top of the mark stack tells nested handlers what context they are in. It is
            // popped in the end handler.
            op.currentDocPos().markStack.addFirst(op.section);
            // Reset so the column values of a previous section do not carry into this one.
            op.columnCount = 0;
            op.columnSpacing = 0;
            op.setControls(op.parseIntControls);
        }

        void apply(WordMLReader op, String tag) {
            if (!op.section.isColumns() && op.columnCount > 1) {
                // Columns are derived only when the section has none yet and more than one was
                // declared. Each gets an equal share of the text width after the gaps, truncated
                // by integer division. For example, paper 12240, margins 1440 and 1440, two
                // columns with spacing 720: (12240 - 2880 - 720) / 2 = 4320 each.
                int wid = (op.section.getPaperWidth().getValue()
                        - op.section.getMarginLeft().getValue() - op.section.getMarginRight().getValue()
                        - (op.columnCount - 1) * op.columnSpacing) / op.columnCount;
                for (int ii = 0; ii < op.columnCount; ii++)
                    op.section.addColumn(wid, op.columnSpacing);
            }
            // Set once the properties of a section have been fully read.
            op.flagged = true;
            op.currentDocPos().markStack.removeFirst();
        }
    }
    /**
     * Set the text direction on a cell.
     */
    private static class textDirection extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // An unknown value fails the assertion. The codes must match those used by textFlow
            // for the same directions.
            if (val.equals("btLr")) {
                op.pos.cellProps.getTextDirection().setDirection(1);
            } else if (val.equals("lrTb")) {
                op.pos.cellProps.getTextDirection().setDirection(0);
            } else if (val.equals("lrTbV")) {
                op.pos.cellProps.getTextDirection().setDirection(2);
            } else if (val.equals("tbLrV")) {
                op.pos.cellProps.getTextDirection().setDirection(3);
            } else if (val.equals("tbRl")) {
                op.pos.cellProps.getTextDirection().setDirection(4);
            } else if (val.equals("tbRlV")) {
                op.pos.cellProps.getTextDirection().setDirection(5);
            } else
                AssertException._assert(false);
        }
    }
    /**
     * Set the text direction on cell.
     */
    private static class textFlow extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // Hyphenated spellings map to the same codes as textDirection, for example "bt-lr" and
            // "btLr" both give 1.
            if (val.equals("bt-lr"))
                op.pos.cellProps.getTextDirection().setDirection(1);
            else if (val.equals("lr-tb"))
                op.pos.cellProps.getTextDirection().setDirection(0);
            else if (val.equals("lr-tb-v"))
                op.pos.cellProps.getTextDirection().setDirection(2);
            else if (val.equals("tb-rl"))
                op.pos.cellProps.getTextDirection().setDirection(4);
            else if (val.equals("tb-rl-v"))
                op.pos.cellProps.getTextDirection().setDirection(5);
            else
                AssertException._assert(false);
        }
    }
    /**
     * Set the vertical alignment on a cell or a table style cell.
     */
    private static class vAlignControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // A TableStyle on top of the mark stack means a table style is being read. The value
            // goes to the style builder instead of the current cell.
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getVerticalAlignment().setValue(op.verticalAlignChar(attribs.getValue(op.wordPrefix + ":val")));
                return;
            }

            op.pos.cellProps.getVerticalAlignment().setValue(op.verticalAlignChar(attribs.getValue(op.wordPrefix + ":val")));
        }
    }
    /**
     * Cell shading.
     */
    private static class tc_shdControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // Inside a table style the shading goes to the style's background, otherwise to the
            // cell's.
            if (op.pos.markStack.getFirst() instanceof TableStyle)
                op.readTableStyleShading(attribs, op.tableStyle.getBackground());
            else
                op.readShading(attribs, op.pos.cellProps.getBackground(), false);
        }
    }
    /**
     * Begin processing cell borders.
     */
    private static class tcBordersControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.assignControls);
        }
    }
    /**
     * Vertical merge on a cell.
     */
    private static class vmergeControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // "restart" opens a vertical merge (1). A missing or any other value marks a
            // continuation (-1), whose content is cleared when the cell ends.
            boolean restart = val != null && val.equals("restart");
            op.pos.cell.setNumVertMerged(restart ? 1 : -1);
        }
    }
    /**
     * On a cell.
     */
    private static class gridSpanControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // A missing or non-numeric value makes parseInt throw NumberFormatException.
            op.pos.cell.setNumHorzMerge(Integer.parseInt(attribs.getValue(op.wordPrefix + ":val")));
        }
    }
    /**
     * Bottom padding on a cell or a table style cell.
     */
    private static class tc_bottomControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            // A missing width means zero padding.
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadBottom().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadBottom().setValue(pad);
        }
    }
    /**
     * Right padding on a cell or a table style cell.
     */
    private static class tc_rightControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadRight().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadRight().setValue(pad);
        }
    }
    /**
     * Top padding on a cell or a table style cell.
     */
    private static class tc_topControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadTop().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadTop().setValue(pad);
        }
    }
    /**
     * Left padding on a cell or a table style cell.
     */
    private static class tc_leftControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":w");
            int pad = (val == null) ? 0 : Integer.parseInt(val);
            if (op.pos.markStack.getFirst() instanceof TableStyle) {
                op.styleBuilder.getCellProps().getPadLeft().setValue(pad);
                return;
            }

            op.pos.cellProps.getPadLeft().setValue(pad);
        }
    }
    /**
     * Begin processing cell margins.
     */
    private static class tcMarControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.clearControls);
        }
    }
    /**
     * The width of a cell.
     */
    private static class tcWControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // The units come from the type attribute. A missing width stores 0.
            op.pos.cellProps.setWidthUnits(op.parseWidthType(attribs.getValue(op.wordPrefix +
                    ":type")));
            String width = attribs.getValue(op.wordPrefix + ":w");
            op.pos.cellProps.setWidth((width == null) ? 0 : Integer.parseInt(width));
        }
    }
    /**
     * Shading of a table style.
     */
    private static class tbstyle_shdControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.tableProps.getBackground();
            op.readTableStyleShading(attribs, op.tableStyle.getBackground());
            op.setControls(op.appendControls);
        }
    }
    /**
     * Complete a table style sub-class.
     */
    private static class tbstyle_tcprControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.equalsControls);
            // The style collection is created only once and registered with the style builder.
            // This needs styleBuilder to be set.
            if (op.tableStyles == null) {
                op.tableStyles = new TableStyles();
                op.styleBuilder.setTableStyles(op.tableStyles);
            }

            // Each of these elements starts a new style named "wholeTable", which is registered
            // under that name when the element ends.
            op.tableStyle = new TableStyle("wholeTable");
        }

        void apply(WordMLReader op, String tag) {
            op.pos.cellProps = null;
            op.tableStyles.setTableStyle(op.tableStyle.name, op.tableStyle);
        }
    }
    /**
     * Start processing the properties of a cell or a table style cell.
     */
    private static class tcPrControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getPropsControls);
            // While a style builder is active the properties go to the builder's cell properties,
            // not to a cell.
            if (op.styleBuilder != null)
                op.pos.cellProps = op.styleBuilder.getCellProps();
            else
                op.pos.cellProps = op.pos.cell.getProps();

            // Pushed so that nested handlers can tell cell context from table-style context. It is
            // popped in the end handler.
            op.pos.markStack.addFirst(op.pos.cellProps);
        }

        void apply(WordMLReader op, String tag) {
            op.pos.cellProps = null;
            op.pos.markStack.removeFirst();
        }
    }
    /**
     * Start processing the cell properties in the table styles.
     */
    private static class tblStyles_tcPrControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getPropsControls);
        }

        void apply(WordMLReader op, String tag) {
        }
    }
    /**
     * Start processing a cell.
     */
    private static class tcControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getStyleControls);
            ElementCell cel = new ElementCell();
            // Style cell properties are applied first so the border and padding assignments below
            // take precedence over them.
            if (op.pos.table.getProps().getStyle().isSet()) {
                DifferentialStyleBuilder di = op.document.getStyleSheet().getStyle(op.pos.table.getProps().getStyle().getValue());
                cel.getProps().assign(di.getCellProps(), 143);
            }

            // The row's table property override, when present, wins over the table's own
            // properties for borders, background and padding.
            ElementTableProps props = op.pos.row.getProps().getOverride();
            if (props == null)
                props = op.pos.table.getProps();

            boolean setLeft;
            if (op.pos.table.getProps().getVertBorder().isLegit()) {
                // The cell is added to the row only further down, so a count below 1 means this is
                // the first cell. It takes the outer left border and every later cell takes the
                // inner vertical one. The right border always gets the vertical border here, and
                // the row's end handler corrects it on the last cell.
                cel.getProps().getLeftBorder().assign(op.pos.row.getNumCells() < 1 ? props.getLeftBorder() : props.getVertBorder(), 143);
                cel.getProps().getRightBorder().assign(props.getVertBorder(), 143);
                setLeft = true;
            } else if (op.pos.row.getNumCells() < 1)
                cel.getProps().getLeftBorder().assign(props.getLeftBorder(), 143);

            boolean setTop;
            if (op.pos.table.getProps().getHorzBorder().isLegit()) {
                // The row was added to the table when it started, so a count of 1 or less means
                // the first row. It takes the outer top border and later rows take the inner
                // horizontal one.
                cel.getProps().getTopBorder().assign(op.pos.table.getNumRows() <= 1 ? props.getTopBorder() : props.getHorzBorder(), 143);
                cel.getProps().getBottomBorder().assign(props.getHorzBorder(), 143);
                setTop = true;
            } else if (op.pos.table.getNumRows() <= 1)
                cel.getProps().getTopBorder().assign(props.getTopBorder(), 143);

            // The row's end handler reads this marker back from the last cell to decide whether to
            // apply the outer right border.
            cel.setBreakLoc(new CellBordersSet());
            // Background and padding are copied from the chosen table properties with the no-dirty
            // setters, after the borders have been set.
            cel.getProps().getBackground().setValueNoDirty(props.getBackground());
            cel.getProps().getPadLeft().setValueNoDirty(props.getPadLeft().getValue());
            cel.getProps().getPadTop().setValueNoDirty(props.getPadTop().getValue());
            cel.getProps().getPadRight().setValueNoDirty(props.getPadRight().getValue());
            cel.getProps().getPadBottom().setValueNoDirty(props.getPadBottom().getValue());
            op.pos.row.addCell(cel);
            op.pos.cell = cel;
            // A cell opened at depth 6 or 7 only moves to depth 8 and saves nothing. Any other
            // cell saves the position and sends the following runs into its own body at depth 5.
            // The end handler restores only when depth is not 8, so both branches must stay in
            // step.
            if (op.pos.depth == 6 || op.pos.depth == 7)
                op.pos.depth = 8;
            else {
                op.savePosition(op.pos);
                op.pos.pendingRuns = cel.getBody();
                op.pos.depth = 5;
            }
        }

        void apply(WordMLReader op, String tag) {
            // A cell continuing a vertical merge (-1) has its content dropped. It is expected to
            // hold no more than two pending runs.
            if (op.pos.cell.getNumVertMerged() == -1) {
                AssertException._assert(op.pos.pendingRuns.size() <= 2);
                op.pos.pendingRuns.clear();
            }

            if (op.pos.depth != 8)
                op.restorePosition();
        }
    }
    /**
     * On a table row properties.
     */
    private static class row_jcControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String align = attribs.getValue(op.wordPrefix + ":val");
            op.pos.rowProps.getAlignment().setValue(op.alignChar(align));
        }
    }
    /**
     * On a table row properties.
     */
    private static class tblHeaderControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String val = attribs.getValue(op.wordPrefix + ":val");
            // A missing value or "on" marks the row as a header, and any other value clears it.
            boolean theSame = val == null || val.equals("on");
            op.pos.row.getIsHeader().setValue(theSame);
        }
    }
    /**
     * On a table row properties.
     */
    private static class trHeightControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            String hightSt = attribs.getValue(op.wordPrefix + ":val");
            // A missing value stores a height of 0 and skips the rule handling.
            if (hightSt == null) {
                op.pos.rowProps.getHeight().setValue(0);
                return;
            }

            int wid = Integer.parseInt(hightSt);

            // Both the "h-rule" and "hRule" spellings are accepted, and "hRule" is tried when the
            // first is missing or empty. An exact rule is stored as a negative height (400 becomes
            // -400) and an auto rule as 0.
            String rule = attribs.getValue(op.wordPrefix + ":h-rule");
            if (rule == null || rule.length() == 0)
                rule = attribs.getValue(op.wordPrefix + ":hRule");
            if (rule != null) {
                if (rule.equals("exact"))
                    wid = -wid;
                else if (rule.equals("auto"))
                    wid = 0;
            }

            Check.trap(wid == 0);
            op.pos.rowProps.getHeight().setValue(wid);
        }
    }
    /**
     * On a table row properties.
     */
    private static class cantSplitControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.getKeepTogether().setValue(true);
        }
    }
    /**
     * On a table row properties.
     */
    private static class wAfterControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            // A missing or non-numeric width makes parseInt throw NumberFormatException. The same
            // holds for the other integer row properties below.
            op.pos.rowProps.setTwipsAfter(Integer.parseInt(attribs.getValue(op.wordPrefix + ":w")));
        }
    }
    /**
     * On a table row properties.
     */
    private static class wBeforeControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.setTwipsBefore(Integer.parseInt(attribs.getValue(op.wordPrefix + ":w")));
        }
    }
    /**
     * On a table row properties.
     */
    private static class gridAfterControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.setCellsAfter(Integer.parseInt(attribs.getValue(op.wordPrefix + ":val")));
        }
    }
    /**
     * On a table row properties.
     */
    private static class gridBeforeControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.pos.rowProps.setCellsBefore(Integer.parseInt(attribs.getValue(op.wordPrefix + ":val")));
        }
    }
    /**
     * Start processing a row properties override.
     */
    private static class trPrControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.getValueControls);
            // While a style builder is active the row properties go to the builder, not to the
            // current row.
            if (op.styleBuilder != null)
                op.pos.rowProps = op.styleBuilder.getRowProps();
            else
                op.pos.rowProps = op.pos.row.getProps();
        }

        void apply(WordMLReader op, String tag) {
            op.pos.rowProps = null;
        }
    }
    /**
     * Start processing a table properties override.
     */
    private static class tblPrExControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.lengthControls);
            // The override is created from the table's properties and then edited by nested
            // elements. It is pushed for context and popped at the end.
            op.pos.row.getProps().createOverride(op.pos.table.getProps());
            op.pos.tableProps = op.pos.row.getProps().getOverride();
            op.pos.markStack.addFirst(op.pos.tableProps);
        }

        void apply(WordMLReader op, String tag) {
            op.pos.tableProps = null;
            op.pos.markStack.removeFirst();
        }
    }
    /**
     * Start a table row.
     */
    private static class trControl extends WordMLControl {
        void apply(WordMLReader op, String tag, XmlAttributes attribs) {
            op.setControls(op.isSetControls);
            op.pos.row = new ElementRow();
            // A row in a styled table starts from the style's row properties.
            if (op.pos.table.getProps().getStyle().isSet()) {
                DifferentialStyleBuilder di = op.document.getStyleSheet().getStyle(op.pos.table.getProps().getStyle().getValue());
                op.pos.row.getProps().assign(di.getRowProps(), 143);
            }

            // The row is added when it starts, so the cell handlers can count it as the current
            // row.
            op.pos.table.addRow(op.pos.row);
        }

        void apply(WordMLReader op, String tag) {
            ElementCell cel = op.pos.row.getLastCell();
            // The last cell gets the outer right border of the override or the table unless its
            // marker is flagged. A cell without a marker is left as it is.
            CellBordersSet borders = (CellBordersSet) cel.getBreakLoc();
            if (borders != null && !borders.isFlagged()) {
                ElementTableProps props = op.pos.row.getProps().getOverride();
                if (props == null)
                    props = op.pos.table.getProps();

                cel.getProps().getRightBorder().assign(props.getRightBorder(), 47);
            }

            // Cleared so that no handler outside a row can reach the finished row.
            op.pos.row = null;
        }
    }

    private static int assertCount;
    private static Map tblMap;
    private static Map tblPrMap;
    private static Map tblStylePrMap;
    private static Map tblBordersMap;
    private static Map tblCellMarMap;
    private static Map tblGridMap;
    private static Map tblStylesMap;
    private static Map bodyMap;
    private static Map styleMap;
    private static Map rowMap;
    private SectionInfo sectionInfo;
    private int counter;
    private FontNames fontNames;
    private ContentInfo contentInfo;
    private FrameInfo frameInfo;
    private int selectedIndex = -1;
    private boolean active;
    private List entries = new ArrayList<>();
    private boolean pending;
    protected ArrayList runs;
    private static class tblControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblMap );
            // The state pushed here is what popDocPos restores when the table closes. The finished
            // table is then added to the restored pendingRun, not to the table's own.
            wordML.pushDocPosCopy( wordML.currentDocPos() );
            wordML.docPos.depth2 = 0;
            // With no run list, bookmarkEnd drops its end mark, so a bookmark closed directly
            // inside the table gets no ElementMarkEnd.
            wordML.docPos.pendingRun = null;
            wordML.docPos.table = new ElementTable();
            wordML.docPos.cells = new ArrayList();
            // tableLevel goes up on open and down on close, so a nested table gets a level one
            // higher than the table around it.
            wordML.docPos.table.setLevel( ++wordML.tableLevel );
            // Child property controls find the table props at the head of elementStack. This entry
            // is removed first thing on close.
            wordML.docPos.elementStack.addFirst( wordML.docPos.table.getProps() );
        }

        void apply( WordMLReader wordML, String namespace )
        {
            wordML.docPos.elementStack.removeFirst();

            ElementTable table = wordML.docPos.table;
            if (table.getNumRows() == 0)
            {
                wordML.popDocPos();
                wordML.tableLevel--;
                return;
            }

            // During reading, a cell's breakLoc holds its CellBordersSet. Every cell's breakLoc is
            // cleared here. Only last-row cells with no explicit bottom border receive one: the
            // row's override props if present, else the table's.
            for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++)
            {
                ElementRow row = table.getRow( rowIndex );
                boolean lastRow = rowIndex >= table.getNumRows() - 1;
                for (int cellIndex = 0; cellIndex < row.getNumCells(); cellIndex++)
                {
                    ElementCell cell = row.getCell( cellIndex );
                    CellBordersSet set = (CellBordersSet)cell.getBreakLoc();

                    if (set != null)
                    {
                        if (!lastRow)
                            cell.setBreakLoc( null );

                        else
                        {
                            if (lastRow && !set.isBottomSet())
                            {
                                ElementTableProps props = row.getProps().getOverride();
                                if (props == null)
                                    props = wordML.docPos.table.getProps();
                                cell.getProps().getBottomBorder().assign( props.getBottomBorder(), 143 );
                            }

                            cell.setBreakLoc( null );
                        }
                    }
                }
            }

            {
                // The widths collected from gridCol, in document order, become the table's column
                // grid.
                table.getProps().setCellWidths( wordML.docPos.cells );
            }


            // If no gridCol was read, the widths are computed from the table itself.
            if (table.getProps().getCellWidths().length == 0)
            {
                AssertException._assert( false );
                table.calculateCellWidths( false );
            }

            // The table width is the sum of the grid. For example, columns 2000, 3000, 1500 give
            // 6500 twips.
            int[] cellWidths = table.getProps().getCellWidths();
            int twipsWidth = 0;
            for (int index = 0; index < cellWidths.length; index++)
                twipsWidth += cellWidths[index];
            table.getProps().setWidthTwips( twipsWidth );

            // Per column slot, vertMerges holds the cell that starts a vertical merge and
            // vertMerges2 the last cell so far in that merge. Slots are indexed by cellIndex2,
            // which starts at 0 and advances by each cell's horizontal span.
            ElementCell[] vertMerges = new ElementCell[cellWidths.length];
            Arrays.fill( vertMerges, null );
            ElementCell[] vertMerges2 = new ElementCell[cellWidths.length];
            Arrays.fill( vertMerges2, null );

            for (int rowIndex = 0; rowIndex < table.getNumRows(); rowIndex++)
            {
                ElementRow row = table.getRow( rowIndex );
                int twipsBefore = 0;
                // Grid columns skipped at the start and end of a row become its before and after
                // offsets. With the grid above, cellsBefore 1 and cellsAfter 1 give 2000 and 1500,
                // leaving a row width of 6500 - 2000 - 1500 = 3000.
                for (int index = 0; index < row.getProps().getCellsBefore(); index++)
                    twipsBefore += cellWidths[index];
                row.getProps().setTwipsBefore( twipsBefore );

                int twipsAfter = 0;
                for (int index = cellWidths.length - row.getProps().getCellsAfter(); index < cellWidths.length; index++)
                    twipsAfter += cellWidths[index];
                row.getProps().setTwipsAfter( twipsAfter );

                row.getProps().setWidthTwips( twipsWidth - twipsBefore - twipsAfter );

                // cellCount starts after the skipped grid columns and advances by each cell's
                // span. With cellsBefore 1, a cell spanning 2 gets 3000 + 1500 = 4500.
                int cellCount = row.getProps().getCellsBefore();
                int cellIndex2 = 0;
                for (int cellIndex = 0; cellIndex < row.getNumCells(); cellIndex++)
                {
                    ElementCell cell = row.getCell( cellIndex );

                    int width = 0;
                    for (int cellIndex3 = 0; cellIndex3 < cell.getNumHorzMerge(); cellIndex3++)
                        width += cellWidths[cellCount++];
                    cell.getProps().setWidthTwips( width );
                    if (cell.getProps().getWidthUnits() == 3)
                        cell.getProps().setWidth( width );

                    // A cell below an open merge continues it only if its count is -1. It then
                    // points to the start cell, its own count becomes 0, and the start's count
                    // grows by one: a start plus two continuations ends at 3. Any other count
                    // closes the merge and marks its last cell.
                    if (vertMerges[cellIndex2] != null)
                    {
                        if (cell.getNumVertMerged() != -1)
                        {
                            vertMerges2[cellIndex2].setLastVertMerged( true );
                            vertMerges2[cellIndex2] = null;
                            vertMerges[cellIndex2] = null;
                        }
                        else
                        {
                            cell.setVertMergeParent( vertMerges[cellIndex2] );
                            cell.setNumVertMerged( 0 );
                            vertMerges2[cellIndex2] = cell;
                            vertMerges[cellIndex2].setNumVertMerged( vertMerges[cellIndex2].getNumVertMerged() + 1 );
                        }
                    }
                    // A cell with count 1 opens a merge. This is checked after the close above, so
                    // one cell can end a merge and start the next one.
                    if (cell.getNumVertMerged() == 1)
                    {
                        vertMerges2[cellIndex2] = cell;
                        vertMerges[cellIndex2] = cell;
                    }
                    cellIndex2 += cell.getNumHorzMerge();
                }
            }
            // Merges that run through the last row are closed here, since no later cell closes
            // them.
            for (int index = 0; index < vertMerges2.length; index++)
                if (vertMerges2[index] != null)
                    vertMerges2[index].setLastVertMerged( true );

            if (wordML.docPos.tableProps != null)
            {
                TableStyleProps tableStyleProps = new TableStyleProps( wordML.docPos.tableProps.getTblStyleProps() );
                wordML.docPos.tableProps.setTblStyleProps( tableStyleProps );
            }

            // Cleared so property controls after the table do not write into its props.
            wordML.docPos.tableProps = null;

            wordML.popDocPos();
            wordML.docPos.pendingRun.add( table );
            wordML.tableLevel--;
        }
    }
    /**
     * Inside a style definition the properties go to that style, otherwise to the current table.
     */
    private static class tblPrControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblPrMap );
            if (wordML.currentStyle != null)
                wordML.docPos.tableProps = wordML.currentStyle.getTableProps();
            else
                wordML.docPos.tableProps = wordML.docPos.table.getProps();
            // Auto-fit defaults to on. A later tblLayout turns it off.
            wordML.docPos.tableProps.getIsAutoFit().setValue( true );
            wordML.docPos.elementStack.addFirst( wordML.docPos.tableProps );
        }

        void apply( WordMLReader wordML, String namespace )
        {
            // tableProps is reset from the stack head, so after tblPr closes it still names these
            // props until the table closes.
            wordML.docPos.tableProps = (ElementTableProps)wordML.docPos.elementStack.getFirst();
            wordML.docPos.elementStack.removeFirst();
        }
    }
    private static class tblStyleControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String val = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":val" );
            // An unknown style name is ignored.
            DifferentialStyleBuilder tableStyle = wordML.sheetStyle.getStyles().findStyle( val );
            if (tableStyle == null)
                return;

            // The style is applied only while a table or style property set is open.
            if ((wordML.docPos.tableProps != null))
            {
                wordML.docPos.tableProps.assign( tableStyle.getTableProps(), 143 );
                wordML.docPos.tableProps.getStyle().setValue( tableStyle.getName() );
            }
        }
    }
    private static class tblStylePrControl extends WordMLControl
    {
        /**
         * Needs currentStyle set. The TableStyles is created on first use and shared with the
         * band-size controls. Each tblStylePr becomes a TableStyle, registered under its name on
         * close.
         */
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            if (wordML.tblStyle == null)
            {
                wordML.tblStyle = new TableStyles();
                wordML.currentStyle.setTableStyles( wordML.tblStyle );
            }
            wordML.tblStyle1 = new TableStyle( attrs.getValue( "w:type" ) );
            wordML.docPos.elementStack.addFirst( wordML.tblStyle1 );
            wordML.pushMap( WordMLReader.tblStylePrMap );
        }

        void apply( WordMLReader wordML, String namespace )
        {
            wordML.docPos.elementStack.removeFirst();
            wordML.tblStyle.setTableStyle( wordML.tblStyle1.name, wordML.tblStyle1 );
            wordML.tblStyle1 = null;
        }
    }
    private static class tblBordersControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblBordersMap );
        }
    }
    private static class tblCellMarControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblCellMarMap );
        }
    }
    private static class tblGridControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.pushMap( WordMLReader.tblGridMap );
        }
    }
    private static class gridColControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            // Each gridCol appends one column width. A missing w attribute makes parseInt throw
            // NumberFormatException.
            wordML.docPos.cells.add( new Integer( Integer.parseInt( s ) ) );
        }
    }
    private static class tblLookControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            boolean firstRow = false;
            boolean lastRow = false;
            boolean firstCol = false;
            boolean lastCol = false;
            boolean bandRow = false;
            boolean bandCol = false;

            // w:val is a hexadecimal bitmask. For example, 04A0 sets firstRow, firstCol and the
            // column-band bit. The named attributes are read afterwards, so they override the
            // mask.
            String val = attrs.getValue( "w:val" );
            if (val != null)
            {
                int iVal = Integer.parseInt( val, 16 );
                firstRow = (iVal & 0x0020) > 0;
                lastRow = (iVal & 0x0040) > 0;
                firstCol = (iVal & 0x0080) > 0;
                lastCol = (iVal & 0x0010) > 0;
                bandRow = (iVal & 0x0200) > 0;
                bandCol = (iVal & 0x0400) > 0;
            }

            val = attrs.getValue( "w:firstRow" );
            if (val != null)
                firstRow = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:lastRow" );
            if (val != null)
                lastRow = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:firstColumn" );
            if (val != null)
                firstCol = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:lastColumn" );
            if (val != null)
                lastCol = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:noHBand" );
            if (val != null)
                bandRow = WordMLReader.stringToBool( val );
            val = attrs.getValue( "w:noVBand" );
            if (val != null)
                bandCol = WordMLReader.stringToBool( val );

            // bandRow and bandCol hold the "no banding" flags, so they are stored inverted.
            wordML.docPos.tableProps.getTblStyleProps().band1Vert = !bandCol;
            wordML.docPos.tableProps.getTblStyleProps().band2Vert = !bandCol;
            wordML.docPos.tableProps.getTblStyleProps().band1Horz = !bandRow;
            wordML.docPos.tableProps.getTblStyleProps().band2Horz = !bandRow;
            wordML.docPos.tableProps.getTblStyleProps().firstCol = firstCol;
            wordML.docPos.tableProps.getTblStyleProps().lastCol = lastCol;
            wordML.docPos.tableProps.getTblStyleProps().firstRow = firstRow;
            wordML.docPos.tableProps.getTblStyleProps().lastRow = lastRow;
        }
    }
    private static class tblStyleRowBandSizeControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            if (wordML.tblStyle == null)
            {
                wordML.tblStyle = new TableStyles();
                wordML.currentStyle.setTableStyles( wordML.tblStyle );
            }
            // The value is parsed as decimal. A missing val throws NumberFormatException.
            wordML.tblStyle.horzBandSize = Integer.parseInt( attrs.getValue( "w:val" ), 10 );
        }
    }
    private static class tblStyleColBandSizeControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            if (wordML.tblStyle == null)
            {
                wordML.tblStyle = new TableStyles();
                wordML.currentStyle.setTableStyles( wordML.tblStyle );
            }
            wordML.tblStyle.vertBandSize = Integer.parseInt( attrs.getValue( "w:val" ), 10 );
        }
    }
    private static class tblWControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // A missing width counts as 0. Needs tableProps set by an open tblPr.
            wordML.docPos.tableProps.setWidthUnits( wordML.getTableWidthUnits( attrs.getValue( wordML.DEFAULT_NAMESPACE + ":type" ) ) );
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            int w = ((s == null) ? 0 : Integer.parseInt( s ));
            wordML.docPos.tableProps.setWidth( w );
        }
    }
    private static class tblIndControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // A missing indent counts as 0.
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            int w = ((s == null) ? 0 : Integer.parseInt( s ));
            wordML.docPos.tableProps.getLeftMargin().setValue( w );
        }
    }
    private static class tblLayoutControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // A missing type counts as fixed layout. Only "Fixed" or "fixed" turn auto-fit off.
            // Any other value keeps it on.
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":type" );
            if (s == null)
                wordML.docPos.tableProps.getIsAutoFit().setValue( false );
            else
                wordML.docPos.tableProps.getIsAutoFit().setValue( !(s.equals( "Fixed" ) || s.equals( "fixed" )) );
        }
    }
    private static class tbl_shdControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.readShading( attrs, wordML.docPos.tableProps.getBackground(), false );
        }
    }
    private static class tblCellSpacingControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":type" );
            // Only twips ("dxa") or a missing type are accepted. Other units are trapped and
            // ignored. The w attribute is required.
            if (s != null && !s.equals( "dxa" ))
            {
                Check.trap();
                return;
            }

            s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            int width = Integer.parseInt( s );
            wordML.docPos.tableProps.getCellSpacing().setValue( width );
        }
    }
    private static class tbl_bottomControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // The four padding controls treat a missing w as 0.
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadBottom().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadBottom().setValue( Integer.parseInt( s ) );
        }
    }
    private static class tbl_topControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadTop().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadTop().setValue( Integer.parseInt( s ) );
        }
    }
    private static class tbl_leftControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadLeft().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadLeft().setValue( Integer.parseInt( s ) );
        }
    }
    private static class tbl_rightControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":w" );
            if (s == null)
                wordML.docPos.tableProps.getPadRight().setValue( 0 );
            else
                wordML.docPos.tableProps.getPadRight().setValue( Integer.parseInt( s ) );
        }
    }
    private static class bookmarkEndControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            // The first pending bookmark with this id gets its end mark, and its pair is always
            // removed. The loop stops at once, so the removal never shifts an index still in use.
            // An id with no open bookmark is ignored.
            int id = Integer.parseInt( attrs.getValue( wordML.DEFAULT_NAMESPACE + ":id" ) );
            for (int index = 0; index < wordML.items.size(); index++)
            {
                MarkPair pair = (MarkPair)wordML.items.get( index );
                if (pair.id != id)
                    continue;
                LinkedList pendingRuns = wordML.docPos.pendingRun;
                if (pendingRuns != null)
                    pendingRuns.add( new ElementMarkEnd( pair.mark ) );
                wordML.items.remove( index );
                break;
            }
        }
    }
    /**
     * Marks the table as absolutely placed. A missing anchor uses origin 1, and spec values other
     * than those listed leave alignment unchanged.
     */
    private static class tblpPrControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            wordML.docPos.table.setAbsPositioned( true );

            String s = attrs.getValue( "w:leftFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadLeft().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:topFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadTop().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:rightFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadRight().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:bottomFromText" );
            if (s != null)
                wordML.docPos.table.getProps().getPadBottom().setValue( Integer.parseInt( s ) );

            s = attrs.getValue( "w:horzAnchor" );
            if (s != null)
                wordML.docPos.table.setPosFromX( WordMLReader.getPositionOrigion( s, true, 1 ) );
            else
                wordML.docPos.table.setPosFromX( 1 );

            s = attrs.getValue( "w:vertAnchor" );
            if (s != null)
                wordML.docPos.table.setPosFromY( WordMLReader.getPositionOrigion( s, false, 1 ) );
            else
                wordML.docPos.table.setPosFromY( 1 );

            s = attrs.getValue( "w:tblpX" );
            if (s != null)
                wordML.docPos.table.setLeft( Integer.parseInt( s ) );

            s = attrs.getValue( "w:tblpY" );
            if (s != null)
                wordML.docPos.table.setTop( Integer.parseInt( s ) );

            s = attrs.getValue( "w:tblpXSpec" );
            if (s != null)
            {
                if (s.equals( "left" ))
                    wordML.docPos.table.setAlignHorizontal( 'l' );
                else if (s.equals( "center" ))
                    wordML.docPos.table.setAlignHorizontal( 'c' );
                else if (s.equals( "right" ))
                    wordML.docPos.table.setAlignHorizontal( 'r' );
            }

            s = attrs.getValue( "w:tblpYSpec" );
            if (s != null)
            {
                if (s.equals( "top" ))
                    wordML.docPos.table.setAlignVertical( 't' );
                else if (s.equals( "center" ))
                    wordML.docPos.table.setAlignVertical( 'c' );
                else if (s.equals( "bottom" ))
                    wordML.docPos.table.setAlignVertical( 'b' );
            }
        }
    }
    private static class tbl_jcControl extends WordMLControl
    {
        void apply( WordMLReader wordML, String namespace, XmlAttributes attrs )
        {
            String s = attrs.getValue( wordML.DEFAULT_NAMESPACE + ":val" );
            wordML.docPos.tableProps.getAlignment().setValue( WordMLReader.stringToJustifyValue( s ) );
        }
    }
    /**
     * Holds an open bookmark with its numeric id until the matching bookmarkEnd.
     */
    private static class MarkPair
    {
        public ElementMark mark;
        public int id;

        public MarkPair( ElementMark mark, int id )
        {
            this.mark = mark;
            this.id = id;
        }
    }

    private static Map addControls;
    private static Map factoryControls;
    private static Map getControls;
    private static Map bitmapTypeControls;
    private static Map lastControls;
    private static Map nameControls;
    private static Map indexOfControls;
    private static Map removeControls;
    private static Map backColorControls;
    private static Map colorControls;
    private static Map imageIndexControls;
    private ReportDocument document;
    private Map valueControls;
    private LinkedList bodyStack = new LinkedList();
    private LinkedList sectionStack = new LinkedList();
    private ElementSection ti;
    private List ranges;
    /**
     * bookmarkStart.
     */
    private static class bookmarkStartControl extends WordMLControl
    {
        void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            ElementMark mark = new ElementMark(ai.getValue(og.U_WORD + ":name"));
            // No ElementMark run or MarkPair is recorded for these.
            if (mark.getName().equals("_GoBack")) // skip these
                return;
            // A "_Toc" bookmark that directly follows another mark in the pending runs is dropped,
            // so only the first mark at that spot is kept.
            if (mark.getName().startsWith("_Toc") && //
                og.currentPos().pendingRuns.size() > 0 && //
                og.currentPos().pendingRuns.getLast() instanceof ElementMark) // skip these
                return;
            LinkedList pendingRuns = og.currentPos().pendingRuns;
            if (pendingRuns == null)
                return;

            // parseInt throws NumberFormatException if the id is absent or not numeric. The pair
            // goes into items so the matching end can find this mark by id.
            int id = Integer.parseInt(ai.getValue(og.U_WORD + ":id"));
            og.items.add(new MarkPair(mark, id));

            pendingRuns.add(mark);
        }
    }
    /**
     * annotation (bookmark start and end).
     */
    private static class annotationControl extends WordMLControl
    {
        void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String type = ai.getValue(og.U_WORD + ":type");

            if (type.equals("Word.Bookmark.Start"))
            {
                ElementMark mark = new ElementMark(ai.getValue(og.U_WORD + ":name"));
                int id = Integer.parseInt(ai.getValue(og.U_ID + ":id"));
                og.items.add(new MarkPair(mark, id));

                og.currentPos().pendingRuns.add(mark);
            }
            else if (type.equals("Word.Bookmark.End"))
            {
                int id = Integer.parseInt(ai.getValue(og.U_ID + ":id"));
                // An end is matched to the first open start with the same id, and that start is
                // removed. A reused id therefore pairs with the next start, and an end with no
                // open start adds nothing.
                for (int i = 0; i < og.items.size(); i++)
                {
                    MarkPair pair = (MarkPair) og.items.get(i);
                    if (pair.id == id)
                    {
                        og.currentPos().pendingRuns.add(new ElementMarkEnd(pair.mark));
                        og.items.remove(i);
                        return;
                    }
                }
            }
        }
    }
    /**
     * hyperlink.
     */
    private static class hyperlinkControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            ElementLink eh;
            String anchor = ai.getValue(og.U_WORD + ":anchor");
            if (anchor != null)
            {
                // Link kind 1 is used for in-document anchors and bookmarks, and 0 for external
                // targets. hlinkControl uses the same codes.
                eh = new ElementLink(anchor, 1);
            }
            else
            {
                String rel_id = ai.getValue(og.U_REL + ":id");
                if (rel_id != null)
                {
                    String href = og.relRds.lookup((Object) rel_id).getTarget();
                    if (href != null)
                        eh = new ElementLink(href, 0);
                    else
                        eh = null;
                }
                else
                    eh = null;
                // When no target is found, a "#" link is still added. This way every
                // ElementLinkEnd added at the end tag follows a link.
                if (eh == null)
                {
                    Check.trap();
                    AssertException._assert(false);
                    eh = new ElementLink("#", 0);
                }
            }

            LinkedList pendingRuns = og.currentPos().pendingRuns;

            pendingRuns.add(eh);
            og.getContext().getResources().addLink(eh);
        }

        void apply(WordMLReader og, String level)
        {
            LinkedList pendingRuns = og.currentPos().pendingRuns;
            pendingRuns.add(new ElementLinkEnd());
        }
    }
    /**
     * hlink.
     */
    private static class hlinkControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            ElementLink eh;
            String dest = ai.getValue(og.U_WORD + ":dest");
            String bookmark = ai.getValue(og.U_WORD + ":bookmark");
            if ((dest != null) && (dest.length() > 0))
                eh = new ElementLink(dest, 0);
            else if ((bookmark != null) && (bookmark.length() > 0))
                eh = new ElementLink(ai.getValue(og.U_WORD + ":bookmark"), 1);
            else
            {
                // With neither dest nor bookmark, a placeholder link is still added so the
                // ElementLinkEnd from the end tag follows a link.
                AssertException._assert(false);
                eh = new ElementLink("http://localhost", 0);
            }

            LinkedList pendingRuns = og.currentPos().pendingRuns;

            pendingRuns.add(eh);
            og.getContext().getResources().addLink(eh);
        }

        void apply(WordMLReader og, String level)
        {
            LinkedList pendingRuns = og.currentPos().pendingRuns;
            pendingRuns.add(new ElementLinkEnd());
        }
    }
    /**
     * instrText
     */
    private static class instrTextControl extends WordMLControl
    {
        void apply(WordMLReader og, String level, String chars)
        {
            // Instruction text accumulates in the buffer created when the field began, so text
            // arriving in several chunks is joined.
            og.currentPos().text.append(chars);
        }
    }
    /**
     * fldChar
     */
    private static class fldCharControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String type = ai.getValue(og.U_WORD + ":fldCharType");
            if (type.equals("begin"))
            {
                // The position is pushed before its text and runs are replaced. Depth 2 means
                // inside the instruction, 3 after the separator, and 1 a simple field.
                og.pushNode(og.currentPos());
                og.currentPos().text = new StringBuffer();
                og.currentPos().pendingRuns = new LinkedList();

                og.currentPos().depth = 2;
            }
            else if (type.equals("separate"))
            {
                AssertException._assert(og.currentPos().depth == 2);
                // A new list is started so runs after the separator are kept apart from the
                // instruction runs.
                og.currentPos().pendingRuns = new LinkedList();
                og.currentPos().depth = 3;
            }
            else if (type.equals("end"))
            {
                // An end is accepted both with and without a separator.
                AssertException._assert(og.currentPos().depth == 2 || og.currentPos().depth == 3);

                og.fldEnd();
            }
            else
                AssertException._assert(false);
        }
    }
    /**
     * fldSimple
     */
    private static class fldSimpleControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            og.pushNode(og.currentPos());
            // A simple field carries its instruction in an attribute, so the buffer starts with
            // it. Children use fldControls until the end tag calls fldEnd.
            og.currentPos().text = new StringBuffer(ai.getValue(og.U_WORD + ":instr"));
            og.currentPos().pendingRuns = new LinkedList();

            og.currentPos().depth = 1;
            og.moveControls(WordMLReader.fldControls);
        }

        void apply(WordMLReader og, String level)
        {
            og.fldEnd();
        }
    }
    /**
     * wrap="square" etc. options for textboxes and images.
     */
    private static class wrapControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String type = ai.getValue("type");
            // An absent type leaves the wrap unchanged. The codes are square or tight 2,
            // topAndBottom 1, none 0 and through 3.
            if (type == null) // type="square" etc.
                return;

            if (type.equals("square") || type.equals("tight"))
                og.currentBlock().block.setWrap(2);
            else if (type.equals("topAndBottom"))
                og.currentBlock().block.setWrap(1);
            else if (type.equals("none"))
                og.currentBlock().block.setWrap(0);
            else if (type.equals("through"))
                og.currentBlock().block.setWrap(3);
            else
                AssertException._assert(false);
        }
    }
    /**
     * txbxContent.
     */
    private static class txbxContentControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
            og.pushNode(og.currentPos());
            // Runs parsed inside the textbox go straight into the textbox body. popNode at the end
            // tag returns to the enclosing position.
            og.currentPos().pendingRuns = og.currentBlock().textbox.getElementBody();
            og.moveControls(WordMLReader.textboxControls);
        }

        void apply(WordMLReader og, String level) throws TinyException, WordMLException
        {
            og.popNode();
        }
    }
    /**
     * VML - textbox
     */
    private static class textboxControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
            String inset = ai.getValue("inset");
            if ((inset != null) && (inset.length() > 0))
            {
                // nextToken(",") switches the delimiter to commas. Values map in order to left,
                // top, right and bottom, and missing trailing values leave those insets unchanged.
                StringTokenizer st = new StringTokenizer(inset);
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetLeft().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetTop().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetRight().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
                if (st.hasMoreTokens())
                    og.currentBlock().textbox.getInsetBottom().setValue(WordMLReader.parseVmlSize(st.nextToken(",")));
            }

            String style = ai.getValue("style");
            if ((style != null) && (style.indexOf("mso-fit-shape-to-text:t") != -1))
                og.currentBlock().textbox.getFitBoxToText().setValue(true);

            // Children of the textbox are read with pictControls.
            og.moveControls(WordMLReader.pictControls);
        }
    }
    /**
     * imagedata.
     */
    private static class imagedataControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai) throws WordMLException
        {
            // For story type 7 the image is found by its src in files. Otherwise it is found by
            // relationship id.
            if (og.getStoryType() == 7)
            {
                String src = ai.getValue("src");
                og.rId = src;

                og.pict_MarkLegit();
                Integer imageIndex = (Integer) og.files.get(src);
                if (imageIndex != null)
                    og.currentBlock().pict.setImageIndex(imageIndex);
            }
            else
            {
                og.pict_SetImageIndex(ai.getValue(og.U_REL + ":id"));
            }

            String alt = ai.getValue("o:title");
            // The image resource takes the picture's full name only when a title is given.
            if (alt != null)
            {
                og.currentBlock().pict.setName(alt);
                og.document.getResources().getImage(og.currentBlock().pict.getImageIndex())//
                        .setName(og.currentBlock().pict.getFullName());
            }

            String pt = ai.getValue("croptop");
            if (pt != null)
                og.currentBlock().block.setCropTop(WordMLReader.parseVmlSize(pt));

            pt = ai.getValue("cropleft");
            if (pt != null)
                og.currentBlock().block.setCropLeft(WordMLReader.parseVmlSize(pt));

            pt = ai.getValue("cropright");
            if (pt != null)
                og.currentBlock().block.setCropRight(WordMLReader.parseVmlSize(pt));

            pt = ai.getValue("cropbottom");
            if (pt != null)
                og.currentBlock().block.setCropBottom(WordMLReader.parseVmlSize(pt));
        }
    }
    /**
     * VML - shape.
     */
    private static class shapeControl extends WordMLControl
    {
        public void apply(WordMLReader og, String level, XmlAttributes ai)
        {
            String tag = ai.getValue("alt");
            // An alt text starting with "<wr:" or "</wr:" is read as a tag. A TagException leaves
            // the picture without one.
            if (tag != null && tag.length() > 0 && (tag.startsWith("<wr:") || tag.startsWith("</wr:")))
            {
                try
                {
                    og.currentBlock().pict.setTag(BaseTag.factory(tag, 0, true));
                }
                catch (TagException e)
                {
                }
            }

            String type = ai.getValue("type");
            if (type == null)
                return;
            // Only pictures (t75) and textboxes (t202) go on to border, fill and style parsing and
            // switch controls. Other types return here.
            if (type.equals("#_x0000_t75")) // picture
            {
                og.currentBlock().pict.setLegit();
            }
            else if (type.equals("#_x0000_t202")) // textbox
            {
                // The textbox is built from the picture and becomes both block and textbox.
                // Clearing pict makes the end tag return early, since block is no longer an
                // ElementPict. It also makes the z-index step skip the behind-text flag.
                og.currentBlock().block = og.currentBlock().textbox = new ElementTextbox(og.currentBlock().pict);
                og.currentBlock().pict = null;
                // Width 20 is 1pt, the default. A strokeweight below replaces it.
                og.currentBlock().block.getBorder().setRtfWidth(20); // default border width is 1pt
            }
            else
                return;

            String stroked = ai.getValue("stroked");
            // A border applies unless stroked is exactly "f", so an absent attribute counts as
            // stroked.
            if ((stroked == null) || (!stroked.equals("f"))) // border
            {
                og.currentBlock().block.getBorder().setLegit();

                String outline = ai.getValue("strokecolor");
                if ((outline != null) && (outline.length() > 0))
                    og.currentBlock().block.getBorder().setColor(WordMLReader.parseVmlColor(outline.toLowerCase()));

                String width = ai.getValue("strokeweight");
                if ((width != null) && (width.length() > 0))
                    og.currentBlock().block.getBorder().setRtfWidth(WordMLReader.parseVmlSize(width));
            }

            String filled = ai.getValue("filled");
            // A fill color applies unless filled is exactly "f".
            if ((filled == null) || (!filled.equals("f"))) // fill
            {
                String fillcolor = ai.getValue("fillcolor");
                if ((fillcolor != null) && (fillcolor.length() > 0))
                    og.currentBlock().block.getBackground().setBackColor(WordMLReader.parseVmlColor(fillcolor.toLowerCase()));
            }

            // -1 marks both anchors as not set by the style.
            og.currentBlock().block.setPosFromX(-1);
            og.currentBlock().block.setPosFromY(-1);
            boolean horizontalPosSet = false;
            boolean verticalPosSet = false;

            String style = ai.getValue("style");
            // The first hasMoreTokens uses the default whitespace delimiters. nextToken(";") then
            // switches the tokenizer to semicolons for the rest of the loop.
            StringTokenizer st = new StringTokenizer(style);
            while (st.hasMoreTokens())
            {
                String s = st.nextToken(";");
                if (s.startsWith("width:"))
                    og.currentBlock().block.setDisplayWidth(WordMLReader.parseVmlSize(s.substring(6)));
                else if (s.startsWith("height:"))
                    og.currentBlock().block.setDisplayHeight(WordMLReader.parseVmlSize(s.substring(7)));
                else if (s.startsWith("mso-position-horizontal-relative:"))
                {
                    horizontalPosSet = true;
                    // 12 + 21 is the length of "mso-position-horizontal-relative:", so s keeps
                    // only the value. The codes are char 3, text 2, page 1 and margin 0.
                    s = s.substring(12 + 21);
                    if (s.equals("char")) // character
                        og.currentBlock().block.setPosFromX(3);
                    else if (s.equals("text")) // column
                        og.currentBlock().block.setPosFromX(2);
                    else if (s.equals("page")) // page
                        og.currentBlock().block.setPosFromX(1);
                    else if (s.equals("margin")) // margin
                        og.currentBlock().block.setPosFromX(0);
                    else
                        AssertException._assert(false);
                }
                else if (s.startsWith("mso-position-vertical-relative:"))
                {
                    verticalPosSet = true;
                    s = s.substring(12 + 19);
                    if (s.equals("line")) // linebelow
                        og.currentBlock().block.setPosFromY(5);
                    else if (s.equals("text")) // text
                        og.currentBlock().block.setPosFromY(4);
                    else if (s.equals("page")) // page
                        og.currentBlock().block.setPosFromY(1);
                    else if (s.equals("margin")) // margin
                        og.currentBlock().block.setPosFromY(0);
                    else
                        Check.trap();
                }
                else if (s.startsWith("position:"))
                {
                    s = s.substring(9);
                    // Absolute positioning sets wrap to 3, anchors to column (2) and text (4), and
                    // zeroes left and top. Margin or relative tokens earlier in the style are
                    // overwritten, while later ones still apply.
                    if (s.equals("absolute"))
                    {
                        og.currentBlock().block.setWrap(3);
                        og.currentBlock().block.setPosFromX(2);
                        og.currentBlock().block.setPosFromY(4);
                        og.currentBlock().block.setLeft(0);
                        og.currentBlock().block.setTop(0);
                    }
                    else
                        Check.trap();
                }
                else if (s.startsWith("mso-position-horizontal:"))
                {
                    // If no horizontal-relative token came earlier in the style, the alignment is
                    // taken from the page (1). Tokens are handled in order, so a relative token
                    // that follows overwrites this.
                    Check.trap(horizontalPosSet);
                    if (!horizontalPosSet)
                        og.currentBlock().block.setPosFromX(1);
                    // 12 + 12 is the length of "mso-position-horizontal:".
                    s = s.substring(12 + 12);
                    if (s.equals("left")) // posLeft
                        og.currentBlock().block.setAlignHorizontal('l');
                    else if (s.equals("center")) // posCenter
                        og.currentBlock().block.setAlignHorizontal('c');
                    else if (s.equals("right")) // posRight
                        og.currentBlock().block.setAlignHorizontal('r');
                }
                else if (s.startsWith("mso-position-vertical:"))
                {
                    // If no vertical-relative token came earlier in the style, the alignment is
                    // taken from the page (1). A later relative token overwrites this.
                    Check.trap(verticalPosSet);
                    if (!verticalPosSet)
                        og.currentBlock().block.setPosFromY(1);
                    // 12 + 10 is the length of "mso-position-vertical:".
                    s = s.substring(12 + 10);
                    if (s.equals("top")) // posTop
                        og.currentBlock().block.setAlignVertical('t');
                    else if (s.equals("center")) // posCenter
                        og.currentBlock().block.setAlignVertical('c');
                    else if (s.equals("bottom")) // posBottom
                        og.currentBlock().block.setAlignVertical('b');
                }
                else if (s.startsWith("mso-wrap-distance-left:"))
                    og.currentBlock().block.setPadLeft(WordMLReader.parseVmlSize(s.substring(23)));
                else if (s.startsWith("mso-wrap-distance-top:"))
                    og.currentBlock().block.setPadTop(WordMLReader.parseVmlSize(s.substring(22)));
                else if (s.startsWith("mso-wrap-distance-right:"))
                    og.currentBlock().block.setPadRight(WordMLReader.parseVmlSize(s.substring(24)));
                else if (s.startsWith("mso-wrap-distance-bottom:"))
                    og.currentBlock().block.setPadBottom(WordMLReader.parseVmlSize(s.substring(25)));

                else if (s.startsWith("margin-left:"))
                    og.currentBlock().block.setLeft(WordMLReader.parseVmlSize(s.substring(12)));
                else if (s.startsWith("margin-top:"))
                    og.currentBlock().block.setTop(WordMLReader.parseVmlSize(s.substring(11)));

                else if (s.startsWith("z-index:"))
                {
                    int i = Integer.parseInt(s.substring(8));
                    // A negative z-index puts a picture behind the text. A textbox keeps only its
                    // z level.
                    if ((i < 0) && (og.currentBlock().pict != null))
                        og.currentBlock().pict.getBehindDoc().setValue(true);
                    og.currentBlock().block.setZlevel(i);
                }
            }

            // Children of a picture or textbox shape are read with sharedControls.
            og.moveControls(WordMLReader.sharedControls);
        }

        void apply(WordMLReader og, String level) throws WordMLException
        {
            if (!(og.currentBlock().block instanceof ElementPict))
                return;

            // A picture never marked legit is left unsized.
            if (!og.currentBlock().pict.isLegit())
                return; // do nothing if it is unknown type

            // Through-wrapped (3) blocks drop their left and right padding.
            if (og.currentBlock().block.getWrap() == 3)
            {
                og.currentBlock().block.setPadLeft(0);
                og.currentBlock().block.setPadRight(0);
            }

            try
            {
                if ((og.currentBlock().pict.getBitmapType() == 9) || (og.currentBlock().pict.getBitmapType() == 7))
                {
                    // Bitmap types 9 and 7 get no header read. Their pixel size comes from the
                    // display size over 1440 per inch, and adding 720 rounds to the nearest pixel.
                    // At 96 DPI, 1440 gives (138240+720)/1440 = 96, and 2160 gives 144.
                    og.currentBlock().pict.setPixelWidth(//
                            (og.currentBlock().block.getDisplayWidth() * og.getSourceWordDPI() + 720) / 1440);
                    og.currentBlock().pict.setPixelHeight(//
                            (og.currentBlock().block.getDisplayHeight() * og.getSourceWordDPI() + 720) / 1440);
                    return;
                }

                ImageInfo info = ImageHandler.readBitmapHeader(og.document.getResources().getImage(//
                        og.currentBlock().pict.getImageIndex()).getData(), og.currentBlock().pict.getBitmapType(), //
                        og.getSourceWordDPI(), og.getSourceWordDPI());

                og.currentBlock().pict.setPixelWidth(info.getSizeX());
                og.currentBlock().pict.setPixelHeight(info.getSizeY());

                // The scale is a percentage of the image's natural size: (display + left crop +
                // right crop) times 100 times DPI, divided by pixels times 1440. For example, a
                // 1440-wide box with no crop, at 96 DPI, holding a 96-pixel image gives
                // 1440*100*96/(96*1440) = 100. A header DPI of -1 falls back to the source Word
                // DPI.
                int pctWidth = //
                        ((og.currentBlock().block.getDisplayWidth() + og.currentBlock().block.getCropLeft() + og.currentBlock().block.getCropRight()) * //
                                100 * (info.getDpiX() == -1 ? og.getSourceWordDPI() : info.getDpiX())) / //
                                (info.getSizeX() * 72 * 20);
                og.currentBlock().block.setScaleX(pctWidth);
                int pctHeight = //
                        ((og.currentBlock().block.getDisplayHeight() + og.currentBlock().block.getCropTop() + og.currentBlock().block.getCropBottom()) * //
                                100 * (info.getDpiY() == -1 ? og.getSourceWordDPI() : info.getDpiY())) / //
                                (info.getSizeY() * 72 * 20);
                og.currentBlock().block.setScaleY(pctHeight);
            }
            catch (IOException ie)
            {
                // An IOException while reading the image header becomes a WordMLException carrying
                // the file name and page number.
                throw new WordMLException(ie, 2, og.getFileName(), og.getPageNumber());
            }
        }
    }

    private static Map drawingControls;
    private static Map inlineControls;
    private static Map graphicControls;
    private static Map picControls;
    private static Map nvPicPrControls;
    private static Map blipFillControls;
    private static Map startControls;
    private static Map dataControls;
    private Map propertyMap;
    private LinkedList controlStack = new LinkedList<>();
    private LinkedList blockStack = new LinkedList<>();
    private int nestingLevel;
    private int itemCount;
    public ArrayList elements;
    private DocumentInfo documentInfo;
    private int lastIndex = -1;
    private Map relationships;
    private OpcPackage opcPackage;
    private static class binDataControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            setCurrentName(reader, atts.getValue(reader.vmlPrefix + ":name"));
            startBinaryData(reader);
            setBinaryBuffer(reader, new ByteArrayOutputStream());
        } // apply

        void apply(WordMLReader reader, String elem)
            throws WordMLException
        {
            try {
                // The base64 text gathered by the data handler is decoded only when the element
                // closes. The image index is then stored on the picture and recorded under the
                // name from the start tag.
                int index = getDocument(reader).getRepository().addImage(getCurrentBlock(reader).pict.getFullName(),
                    getCurrentBlock(reader).pict.getBitmapType(), Base64Encoder.decode(getBinaryBuffer(reader).toByteArray()));
                getCurrentBlock(reader).pict.setImageIndex(index);
                getBinaryBuffer(reader).close();
                // The buffer exists only between this element's start and end.
                setBinaryBuffer(reader, null);
                getImageIndexes(reader).put(getCurrentName(reader), index);
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply

        void apply(WordMLReader reader, String elem, String value)
            throws WordMLException
        {
            try {
                // Each data callback appends to the buffer opened at the start tag.
                getBinaryBuffer(reader).write(value.getBytes());
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply
    } // binDataControl
    private static class pictControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // block and pict are the same new object. Later controls set position and size through
            // block and picture data through pict.
            final BlockItem blockItem = getNewBlock(reader);
            blockItem.block = blockItem.pict = new ElementPict();
            pushControls(reader, getPictControls());
        } // apply

        void apply(WordMLReader reader, String elem)
            throws WordMLException
        {
            // A skipped pict still pops its controls, so the stack stays matched with the push on
            // open.
            if (isPictSkipped(reader)) {
                popControls(reader);
                return;
            }

            // we are coming out of a pict (which looks like drawing without an inline or anchor).
            DocPos docPos = getDocPos(reader);
            // A legitimate picture is queued. Otherwise the block is queued only if nested
            // controls replaced it with something other than a picture. If neither holds, nothing
            // is added.
            if ((getCurrentBlock(reader).pict != null) && getCurrentBlock(reader).pict.isLegit())
                docPos.pendingRuns.add(getCurrentBlock(reader).pict);
            else if ((getCurrentBlock(reader).block != null) && !(getCurrentBlock(reader).block instanceof ElementPict))
                docPos.pendingRuns.add(getCurrentBlock(reader).block);
            popControls(reader);
            // Cleared so the name does not carry over to the next picture.
            setCurrentName(reader, null);
        } // apply
    } // pictControl
    private static class srcRectControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            String str = atts.getValue("l");
            if (str != null)
                left = Integer.parseInt(str);
            str = atts.getValue("r");
            if (str != null)
                right = Integer.parseInt(str);
            str = atts.getValue("t");
            if (str != null)
                top = Integer.parseInt(str);
            str = atts.getValue("b");
            if (str != null)
                bottom = Integer.parseInt(str);

            // Absent or all-zero offsets mean no crop, and the block's crop values are left as
            // they are.
            if ((left == 0) && (top == 0) && (right == 0) && (bottom == 0))
                return;

            // srcRect offsets are in thousandths of a percent, so 100000 is the whole image. The
            // displayed size is what remains after cropping, and dividing by the fraction kept
            // gives the full size. Example: display width 1000 with l=10000 and r=10000 keeps 80%,
            // so w is 1250. The cast truncates before the value is stored in the float.
            float w = (int) (getCurrentBlock(reader).block.getDisplayWidth() / (1 - (float) left / 100000 - (float) right / 100000));
            float h = (int) (getCurrentBlock(reader).block.getDisplayHeight() / (1 - (float) top / 100000 - (float) bottom / 100000));

            // Each crop is its share of the full size, rounded to the nearest unit. In the example
            // above the left crop is 10000 * 1250 / 100000 = 125, and so is the right.
            if (left != 0)
                getCurrentBlock(reader).block.setCropLeft((int) ((float) left * w / 100000 + .5F));
            if (right != 0)
                getCurrentBlock(reader).block.setCropRight((int) ((float) right * w / 100000 + .5F));
            if (top != 0)
                getCurrentBlock(reader).block.setCropTop((int) ((float) top * h / 100000 + .5F));
            if (bottom != 0)
                getCurrentBlock(reader).block.setCropBottom((int) ((float) bottom * h / 100000 + .5F));
        } // apply
    } // srcRectControl
    private static class blipControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            String s = atts.getValue(reader.relPrefix + ":embed");
            if (s != null)
                setEmbedId(reader, s);
        } // apply

        void apply(WordMLReader reader, String elem)
            throws TinyException, WordMLException
        {
            // A picture that is not legitimate gets no pixel size or scale.
            if (!getCurrentBlock(reader).pict.isLegit())
                return;

            try {
                ImageHandler.determineFileType(getCurrentBlock(reader).pict, getCurrentBlock(reader).pict.getFullName(),
                    getDocument(reader).getRepository().getImage(getCurrentBlock(reader).pict.getImageIndex()).getData());
                // For bitmap types 9 and 7 the header is not read. Pixel size comes from the
                // display size in twips at the reader's dpi, rounded half up, and no scale is set.
                // Example: 1440 twips at 96 dpi gives (1440 * 96 + 720) / 1440 = 96 pixels.
                if ((getCurrentBlock(reader).pict.getBitmapType() == 9)
                        || (getCurrentBlock(reader).pict.getBitmapType() == 7)) {
                    getCurrentBlock(reader).pict.setPixelWidth((getCurrentBlock(reader).block.getDisplayWidth() * getDpi(reader) + 1440 / 2) / 1440);
                    getCurrentBlock(reader).pict.setPixelHeight((getCurrentBlock(reader).block.getDisplayHeight() * getDpi(reader) + 1440 / 2) / 1440);
                    return;
                }

                ImageInfo imageInfo = ImageHandler.readBitmapHeader(
                    getDocument(reader).getRepository().getImage(getCurrentBlock(reader).pict.getImageIndex()).getData(),
                    getCurrentBlock(reader).pict.getBitmapType(), getDpi(reader), getDpi(reader));
                getCurrentBlock(reader).pict.setPixelWidth(imageInfo.getSizeX());
                getCurrentBlock(reader).pict.setPixelHeight(imageInfo.getSizeY());
                // scale in percent: displayed size (twips, crop included) against the image's size at its dpi
                int scaleX = (getCurrentBlock(reader).block.getDisplayWidth() + getCurrentBlock(reader).block.getCropLeft() + getCurrentBlock(reader).block.getCropRight()) * 100 * (imageInfo.getDpiX() == -1 ? getDpi(reader) : imageInfo.getDpiX()) / (imageInfo.getSizeX() * 72 * 20);
                getCurrentBlock(reader).block.setScaleX(scaleX);
                int scaleY = (getCurrentBlock(reader).block.getDisplayHeight() + getCurrentBlock(reader).block.getCropTop() + getCurrentBlock(reader).block.getCropBottom()) * 100 * (imageInfo.getDpiY() == -1 ? getDpi(reader) : imageInfo.getDpiY()) / (imageInfo.getSizeY() * 72 * 20);
                getCurrentBlock(reader).block.setScaleY(scaleY);
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply
    } // blipControl
    private static class blipFillControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getBlipFillControls());
        } // apply
    } // blipFillControl
    private static class cNvPrControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            setCurrentName(reader, atts.getValue("name"));
            getCurrentBlock(reader).pict.setName(getCurrentName(reader));
        } // apply
    } // cNvPrControl
    private static class nvPicPrControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getNvPicPrControls());
        } // apply
    } // nvPicPrControl
    private static class picControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getPicControls());
        } // apply
    } // picControl
    private static class chartControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            // This was inside a drawing. We used the picture items, but
            // as it turns out, this should have been a chart. Convert it!
            getCurrentBlock(reader).block = getCurrentBlock(reader).chart = new ElementChart(getCurrentBlock(reader).pict);

            String id = atts.getValue("r:id");
            String link = getPackage(reader).getRelationship((Object) id).getTarget();

            // Relationship targets are relative to the word folder. Example: "charts/chart1.xml"
            // becomes "word/charts/chart1.xml".
            String relFilePath = "word/" + link;
            try {
                byte[] bytes = getPackage(reader).getPart(relFilePath);
                // A missing or empty part leaves the chart without XML, and its rels file is not
                // looked up.
                if ((bytes == null) || (bytes.length == 0))
                    getCurrentBlock(reader).chart.setChart(null);
                else {
                    getCurrentBlock(reader).chart.setChart(new String(bytes, "UTF8"));

                    // Some graphs have a chartN.xml.rels.
                    String dir = PathUtil.toWindowsPath(relFilePath);
                    int pos = dir.lastIndexOf('\\');
                    // Example: "word\charts\chart1.xml" gives "word\charts\_rels\chart1.xml.rels".
                    // relFilePath always starts with "word/", so it contains a separator.
                    String relsFile = dir.substring(0, pos) + "\\_rels" + dir.substring(pos) + ".rels";
                    bytes = getPackage(reader).getPart(relsFile);
                    if (bytes != null)
                        getDocument(reader).getRepository().addFile(relsFile, bytes);
                }
            } catch (UnsupportedEncodingException e) {
                throw new WordMLException(e, 2, reader.getFileName(),
                    getPosition(reader));
            }
        } // apply
    } // chartControl
    private static class graphicDataControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getGraphicDataControls());
        } // apply
    } // graphicDataControl
    private static class graphicControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getGraphicControls());
        } // apply
    } // graphicControl
    private static class bitmap_docPrControl extends WordMLControl
    {
        /**
         * If this is a start element control, this is called when this element is first opened.
         *
         * @param elem  the element that is starting.
         * @param atts  the attributes
         */
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            // The name is taken from descr first, then from name. Failing both, it is "Image" plus
            // one more than the current image count, so with 3 images it is "Image4".
            String name = atts.getValue("descr");
            if (name == null) {
                name = atts.getValue("name");
                if (name == null)
                    name = "Image" + (reader.getContext().getRepository().getImageCount() + 1);
            }
            setCurrentName(reader, name);
            getCurrentBlock(reader).pict.setName(getCurrentName(reader));

            startBinaryData(reader);

            // A description holding template tag text becomes the picture's tag. A tag that fails
            // to parse is reported as a WordMLException.
            if (name.startsWith("<wr:") || name.startsWith("</wr:")) {
                BaseTag tag = null;
                try {
                    tag = BaseTag.factory(name, 0, true);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
                }
                getCurrentBlock(reader).pict.setTag(tag);
            } // if
        } // apply
    } // bitmap_docPrControl
    private static class wrapTopAndBottomControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setWrap(1);
        } // apply
    } // wrapTopAndBottomControl
    private static class wrapTightControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setWrap(2);
        } // apply
    } // wrapTightControl
    private static class wrapThroughControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setWrap(3);
        } // apply
    } // wrapThroughControl
    private static class wrapSquareControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // Square uses the same wrap value as tight.
            getCurrentBlock(reader).block.setWrap(2);
        } // apply
    } // wrapSquareControl
    private static class wrapNoneControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // None uses the same wrap value as through.
            getCurrentBlock(reader).block.setWrap(3);
        } // apply
    } // wrapNoneControl
    private static class extentControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            // srcRect and the blip end handler both read this displayed size. They depend on
            // extent coming before the graphic in the drawing markup.
            getCurrentBlock(reader).block.setDisplayWidth(parseEmu(atts.getValue("cx")));
            getCurrentBlock(reader).block.setDisplayHeight(parseEmu(atts.getValue("cy")));
        } // apply
    } // extentControl
    private static class positionV_posOffsetControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            getCurrentBlock(reader).block.setTop(parseEmu(val));
        } // apply
    } // positionV_posOffsetControl
    private static class positionV_alignControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            // Any other value goes to Check.trap and leaves the alignment unset.
            if (val.equals("top"))
                getCurrentBlock(reader).block.setAlignVertical('t');
            else if (val.equals("center"))
                getCurrentBlock(reader).block.setAlignVertical('c');
            else if (val.equals("bottom"))
                getCurrentBlock(reader).block.setAlignVertical('b');
            else
                Check.trap();
        } // apply
    } // positionV_alignControl
    private static class positionVControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setPosFromY(parsePosition(atts.getValue("relativeFrom"), false, -1));
            pushControls(reader, getPositionVControls());
        } // apply
    } // positionVControl
    private static class positionH_alignControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            // Any other value goes to Check.trap and leaves the alignment unset.
            if (val.equals("left"))
                getCurrentBlock(reader).block.setAlignHorizontal('l');
            else if (val.equals("center"))
                getCurrentBlock(reader).block.setAlignHorizontal('c');
            else if (val.equals("right"))
                getCurrentBlock(reader).block.setAlignHorizontal('r');
            else
                Check.trap();
        } // apply
    } // positionH_alignControl
    private static class positionH_posOffsetControl extends WordMLControl
    {
        void apply(WordMLReader reader, String elem, String val)
            throws WordMLException
        {
            getCurrentBlock(reader).block.setLeft(parseEmu(val));
        } // apply
    } // positionH_posOffsetControl
    private static class positionHControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            getCurrentBlock(reader).block.setPosFromX(parsePosition(atts.getValue("relativeFrom"), true, -1));
            pushControls(reader, getPositionHControls());
        } // apply
    } // positionHControl
    private static class anchorControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            String s = atts.getValue("behindDoc");
            if (s != null) {
                // behindDoc is true only for "1" or "true", ignoring case and surrounding spaces.
                // Any other value sets false.
                s = s.toLowerCase().trim();
                ((ElementPict) getCurrentBlock(reader).block).getBehindDoc().setValue(s.equals("1") || s.equals("true"));
            }

            s = atts.getValue("relativeHeight");
            if (s != null)
                getCurrentBlock(reader).block.setZlevel(Integer.parseInt(s));

            s = atts.getValue("distL");
            if (s != null)
                getCurrentBlock(reader).block.setPadLeft(parseEmu(s));

            s = atts.getValue("distR");
            if (s != null)
                getCurrentBlock(reader).block.setPadRight(parseEmu(s));

            s = atts.getValue("distT");
            if (s != null)
                getCurrentBlock(reader).block.setPadTop(parseEmu(s));

            s = atts.getValue("distB");
            if (s != null)
                getCurrentBlock(reader).block.setPadBottom(parseEmu(s));

            pushControls(reader, getAnchorControls());
        } // apply
    } // anchorControl
    private static class inlineControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
        {
            pushControls(reader, getInlineControls());
        } // apply
    } // inlineControl
    private static class drawingControl extends WordMLControl
    {
        @Override
        public void apply(WordMLReader reader, String elem, XmlAttributes atts)
            throws WordMLException
        {
            try {
                // Captures the raw drawing XML. Every path through the end handler must either end
                // the capture (chart) or cancel it (picture).
                getXmlReader(reader).beginCapture();
                final BlockItem blockItem = getNewBlock(reader);
                blockItem.block = blockItem.pict = new ElementPict();
                pushControls(reader, getDrawingControls());
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply

        void apply(WordMLReader reader, String elem)
            throws WordMLException, TinyException
        {
            try {
                if (getCurrentBlock(reader).chart != null)
                {
                    // If this is a graph, then we convert pict item into a chart item.
                    String doc = getXmlReader(reader).endCapture();
                    // The chart tag comes from the name set by docPr. If no tag is built, the
                    // capture is still ended, but the chart is not added to the pending runs.
                    BaseTag tag = BaseTag.factory(getCurrentName(reader), 0, true);
                    if (tag != null) {
                        // need to fix the graph
                        // <mc:AlternateContent><mc:Choice xmlns:w14="http://schemas.microsoft.com/office/word/2010/wordml" Requires="w14">
                        XmlDocument root = XmlDocument.parse(new ByteArrayInputStream(doc.getBytes("UTF8")));
                        // The captured drawing is parsed again so that w14 and wp14 prefixes
                        // declared on the root w:drawing can be listed in mc:Ignorable. Example:
                        // if both are declared, the value is "w14 wp14". If neither is declared,
                        // the document text is kept unchanged.
                        XmlElement elem0 = (XmlElement) root.selectNode("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                        if (elem0 != null) {
                            String newPrefix = "";
                            if (elem0.hasAttribute("xmlns:w14"))
                                newPrefix += "w14 ";
                            if (elem0.hasAttribute("xmlns:wp14"))
                                newPrefix += "wp14 ";
                            newPrefix = newPrefix.trim();
                            if (newPrefix.length() > 0) {
                                elem0.setAttribute("mc:Ignorable", "http://schemas.openxmlformats.org/markup-compatibility/2006", newPrefix);
                                doc = root.toXml();
                            }
                        }

                        getCurrentBlock(reader).chart.setDocument(doc);

                        // The chart tag gets its width and height from the display size gathered
                        // while the element was still a picture.
                        BaseTag parseTag = ChartXmlConverter.buildChartTag(getDocument(reader).getRepository(), (ChartTag) tag, getCurrentBlock(reader).chart.getChart());
                        parseTag.getAttributes().put("width", Integer.toString(getCurrentBlock(reader).chart.getDisplayWidth()));
                        parseTag.getAttributes().put("height", Integer.toString(getCurrentBlock(reader).chart.getDisplayHeight()));
                        getCurrentBlock(reader).chart.setTag(parseTag);
                        DocPos docPos = getDocPos(reader);
                        docPos.pendingRuns.add(getCurrentBlock(reader).chart);
                    }
                } else {
                    // This is not a chart, so the captured XML is discarded. Only a legitimate
                    // picture becomes a pending run.
                    getXmlReader(reader).cancelCapture();

                    if (getCurrentBlock(reader).pict.isLegit())
                    {
                        DocPos docPos = getDocPos(reader);
                        docPos.pendingRuns.add(getCurrentBlock(reader).block);
                    }
                }

                // Matches the push made when the drawing opened, so the control stack stays
                // balanced.
                popControls(reader);
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            } catch (TagException e) {
                throw new WordMLException(e, 2, reader.getFileName(), getPosition(reader));
            }
        } // apply
    } // drawingControl

	private static Map bodyControls;
	private static Map pControls;
	private static Map rControls;
	private static Map sdtControls;
	private static Map sdtPrControls;
	private static Map sdtContentControls;
	private static Map docPrControls;
	private static Map compatControls;
	private static Map docVarsControls;
	private static Map pPrControls;
	private static Map rPrControls;
	private static Map tblControls;
	private static Map trControls;
	private static Map tcControls;
	private static Map sectPrControls;
	private Measure measure;
	/**
	 * The id and end properties of each open content control.
	 */
	private LinkedList currentId = new LinkedList<>();
	private int nestLevel;
	private CharProps charProps;
	private FormatInfo formatInfo;
	private ByteArrayOutputStream outputBytes;
	private boolean inList;
	private int daughter;
	private int mode;
	private String relationshipPrefix = "r";
	/**
	 * Tag text by the value of its content control tag.
	 */
	private Map tags = new HashMap<>();
	private static class symControl extends WordMLControl {
		void apply(final WordMLReader reader, final String name, XmlAttributes atts)
		throws WordMLException {
			// start a new style for this char, keeping the direction
			final boolean ltr = reader.current.currentStyle.getLtr().getValue();
			reader.current.currentStyle = new ElementChar(reader.current.currentStyle);
			reader.current.currentStyle.getLtr().setValue(ltr);
			reader.current.inTable = true;

			final String font = atts.getValue(reader.wordPrefix + ":font");
			FontNames fn = reader.doc.getStyleSheet().findFont(font);
			if (fn == null)
				fn = addFont(reader, font);
			reader.current.currentStyle.getFont(4).setValue(fn.getName());

			reader.procPending();
			// the char attribute is a hex character code
			final String txt = String.valueOf((char)Integer.parseInt(atts.getValue(reader.wordPrefix + ":char"), 16));
			reader.current.pendingRuns.add(new ElementText(txt));
			reader.current.currentStyle.getCharset().setValue(selectScriptFont(txt, reader.current.currentStyle));
		}
	}
	private static class r_tabControl extends WordMLControl {
		public void apply (final WordMLReader r, final String tag, final XmlAttributes atts) {
		   r.current.pendingRuns.add(new ElementTab());
	   }
   }
	private static class tControl extends WordMLControl {
		 /**
		 * Process the text of a tag.
		 */
		void apply(final WordMLReader reader, final String tag, final String name) {
			// read the next text
			if (!reader.current.inTable && !reader.current.currentStyle.equals(reader.current.startChar)) {
				reader.current.currentStyle = new ElementChar(reader.current.startChar);
				reader.current.currentStyle.getLtr().setValue(true);
				Element node = reader.getLastNode();
				if (node == null || node.getType() != 3)
					reader.current.pendingRuns.add(reader.current.currentStyle);
				else {
					((ElementChar)node).assign(reader.current.currentStyle, 47);
					reader.current.currentStyle = reader.current.endChar = (ElementChar)node;
				}
				reader.current.endChar = reader.current.currentStyle;
			}
			final Element node = reader.getLastNode();
			final ElementChar charStyle = reader.current.currentStyle;
			if (node != null && node.getType() == 9) {
				((ElementText)node).append(name);
				charStyle.getCharset().setValue(selectScriptFont(((ElementText)node).getText(), charStyle));
			} else {
				ElementText rc = new ElementText(name);
				reader.current.pendingRuns.add(rc);
				charStyle.getCharset().setValue(selectScriptFont(name, charStyle));
			}
		}
	}
	/**
	 * Read a line break, page break or column break.
	 */
	private static class brControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String typ = atts.getValue(reader.wordPrefix + ":type");
			if (typ == null || typ.equals("textWrapping") || typ.equals("text-wrapping")) {
				final ElementEoln rc = new ElementEoln(1);
				final String clear = atts.getValue(reader.wordPrefix + ":clear");
				if (clear != null) {
					if (clear.equals("all"))
						rc.setClear(1);
					else if (clear.equals("none"))
						rc.setClear(0);
					else if (clear.equals("left"))
						rc.setClear(2);
					else if (clear.equals("right"))
						rc.setClear(3);
				}
				reader.current.pendingRuns.add(rc);
			} else if (typ.equals("page")) {
				if (reader.daughter <= 0 && reader.diver() == null)
					reader.current.pendingRuns.add(new ElementBreak(1));
				else
					Check.trap(reader.daughter == 0);
			} else if (typ.equals("column")) {
				reader.current.pendingRuns.add(new ElementBreak(6));
            } else
                Check.trap();
		}

	}
	private static class rControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			if (!reader.current.para.isStyleApplied()) {
				reader.beginDown();
			}

			reader.push(rControls);
			reader.current.inTable = false;
		}
	}
	private static class sdtContentControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			reader.push(sdtContentControls);
		}
	}
	private static class tagControl extends WordMLControl {
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			String val = atts.getValue(reader.relPrefix + ":val");
			            if (val == null)
                return; // valid - just no tag set
			val = val.trim();
			final String tag = (String)reader.tags.get(val);
			if (tag != null && (tag.startsWith("<wr:")
				|| tag.startsWith("</wr:")) && tag.endsWith(">")) {
				try {
					reader.currentTag = BaseTag.factory(tag, 0, false);
				} catch (TagException e) {
					throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
				}
			}
        }
	}
	private static class sdtEndPrControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			try {
				reader.buffer.start();
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}

		/**
		 * Finish processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			try {
				reader.currentStyle.set(reader.currentStyle.size() - 1, reader.buffer.finish());
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}
	}
	private static class sdtPrControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			try {
				reader.buffer.start();
				reader.push(sdtPrControls);
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}

		/**
		 * Finish processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			try {
				reader.currentId.set(reader.currentId.size() - 1, reader.buffer.finish());
			} catch (IOException e) {
				throw new WordMLException(e, 2, reader.getFileName(), reader.loc());
			}
		}
	}
	private static class sdtControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @exception WordMLException Thrown for any problem.
		 */
		public void apply (final WordMLReader reader, String name, XmlAttributes atts)
		throws WordMLException {
			reader.push(sdtControls);
			reader.currentId.add(null);
			reader.currentStyle.add(null);
			reader.saveCurrent(reader.current);
			reader.current.pendingRuns = new LinkedList<>();
			reader.current.depth = reader.current.para == null ? 7 : 6;
		}

		/**
		 * Finish processing a tag.
		 *
		 * @exception TinyException Thrown for any problem.
		 * @exception WordMLException Thrown for any problem.
		 */
		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			final int type = reader.current.table != null ? 1
				: (reader.current.para != null ? 2
				: 3);
			final LinkedList inline = new LinkedList<>();
			final ElementContentControlBase cc;
			if (reader.currentTag != null) {
				cc = new ElementContentControlTag(type, (String)reader.currentId.remove(reader.currentId.size() - 1), (String)reader.currentStyle.remove(reader.currentStyle.size() - 1));
				((ElementContentControlTag)cc).setTag(reader.currentTag);
				if (reader.current.pendingRuns.size() >= 2) {
					inline.add(reader.current.pendingRuns.get(0));
					inline.add(reader.current.pendingRuns.get(1));
				}
			} else
				cc = new ElementContentControl(type, (String)reader.currentId.remove(reader.currentId.size() - 1), (String)reader.currentStyle.remove(reader.currentStyle.size() - 1), reader.current.pendingRuns);
			switch (reader.current.depth) {
			case 7:
				reader.restoreCurrent();
				reader.current.pendingRuns.addAll(inline);
				reader.current.pendingRuns.add(cc);
				break;
			case 8:
				reader.restoreCurrent();
				if (reader.current.row.getLastCell().getBody().size() == 0 && inline != null)
					reader.current.row.getLastCell().getBody().addAll(inline);
                else
                    Check.trap();
                reader.current.row.getLastCell().addBody(cc);
				break;
			default:
				reader.restoreCurrent();
				reader.current.pendingRuns.add(cc);
				break;
			}
			reader.currentTag = null;
			reader.tosh();
		}
	}
	private static class pControl extends WordMLControl {
		public void apply (final WordMLReader reader, String name, XmlAttributes atts) {
			reader.procPara();
			reader.push(pControls);

			reader.current.markStack.addFirst(reader.current.para.getProps());
		}

		/**
		 * Finish processing a tag.
		 *
		 * @param name Ignore.
		 */
		void apply(final WordMLReader reader, final String name) {
			if (!reader.current.para.isStyleApplied()) {
                reader.beginDown();
            }

			if (reader.inList && reader.current.para != null)
				reader.current.para.setCollapsed(true);
			reader.current.para = null;
			reader.current.startChar = reader.current.endChar = reader.current.currentStyle = null;
			reader.tosh();
			reader.current.markStack.removeFirst();
		}

	}
	private static class bodyControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			if (reader.mode == 7)
				reader.closeBlock();
			reader.push(bodyControls);
		}

		/**
		 * Finish processing a tag.
		 */
		void apply(final WordMLReader reader, final String name) {
			reader.endPrefixMapping(reader.doc.getStyleSheet().getSource());
		}

	}
	private static class backgroundControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, XmlAttributes atts) {
			final String schemeName = atts.getValue("w:themeColor");
			if (schemeName != null) {
				final ColorValue colorVal = new ColorValue(reader.theme.getColorFromClrMap("a:" + schemeName));
				colorVal.setThemeColor(schemeName);
				String tmpStr = atts.getValue("w:themeShade");
				if (tmpStr != null) {
					colorVal.setThemeShade(tmpStr);
					colorVal.setShade(tmpStr);
				}
				tmpStr = atts.getValue("w:themeTint");
				if (tmpStr != null) {
					colorVal.setThemeTint(tmpStr);
					colorVal.setTint(tmpStr);
				}
				reader.getContext().getStyleSheet().getPage().setBackColor(colorVal);
			} else {
				final String color = atts.getValue(reader.relPrefix + ":color");
				if (color != null && color.length() > 0)
					reader.getContext().getStyleSheet().getPage().setBackColor(parseHexColor("#" + color.toLowerCase()));
                else
                    Check.trap();
            }
		}
	}
	private static class noColumnBalanceControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val == null) {  // if no value, assume property exists
				reader.doc.getStyleSheet().getNoColumnBalance().setValue(true);
				return;
			}
			reader.doc.getStyleSheet().getNoColumnBalance().setValue(!val.equals("off"));
		}
	}
	private static class doNotUseIndentAsNumberingTabStopControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val == null) {  // if no value, assume property exists
				reader.doc.getStyleSheet().getUseIndentAsNumberingTabStop().setValue(false);
				return;
			}
			reader.doc.getStyleSheet().getUseIndentAsNumberingTabStop().setValue(val.equals("off"));
		}
	}
	/**
	 * Read a Wr document specific variable and turn it into a special meaning.
	 */
	private static class docVarControl extends WordMLControl {
		/**
		 * Start processing a tag.
		 *
		 * @param tag Ignore.
		 */
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String name = atts.getValue(reader.relPrefix + ":name");
			if (name.startsWith("WR_TAGS")) {
				final String value = atts.getValue(reader.relPrefix + ":val");
				final int i = Integer.parseInt(name.substring(7));
				while (i >= reader.blocks.size())
					reader.blocks.add("");
				reader.blocks.set(i, value);
				return;
			} else if (!name.startsWith("WR_DATA"))
				return;
			if ((reader.flags & 1) == 0)
				return;
			final String value = atts.getValue(reader.relPrefix + ":val");
			if (value.length() == 0)
				return;
			if (name.equals("WR_DATA"))
				reader.children.add(value);
			else {
				final int i = Integer.parseInt(name.substring(7));
				while (i >= reader.children.size())
					reader.children.add("");
				reader.children.set(i, value);
			}
		}
	}
	private static class clrSchemeMappingControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			for (int i = 0; i < atts.getLength(); i++) {
				final String name = toSchemeName(atts.getQName(i));
				final String ever = toSchemeName(atts.getValue(i));
				if (!name.equals(ever))
					reader.doc.getStyleSheet().addColorMapping(name, ever);
			}
		}

		/**
		 * Replace any namespace prefix with "a:".
		 */
		private static String toSchemeName(String name) {
			final int colon = name.indexOf(':');
			if (colon != -1)
				name = name.substring(colon + 1);
			return "a:" + name;
		}
	}
	private static class docVarsControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			reader.push(docVarsControls);
		}
	}
	private static class compatControl extends WordMLControl {
		public void apply (final WordMLReader reader, String tag, XmlAttributes atts) {
			reader.push(compatControls);
		}
	}
	private static class evenAndOddHeadersControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val == null) { // if no value, assume property exists
				reader.doc.getStyleSheet().setEvenAndOddHeaders(true);
				return;
			}
			reader.doc.getStyleSheet().setEvenAndOddHeaders(val.equals("on"));
		}
	}
	private static class defaultTabStopControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final int width = Integer.parseInt(atts.getValue(reader.wordPrefix + ":val"));
			reader.doc.getStyleSheet().setDefaultTabStop(width);
		}
	}
	private static class trackRevisionsControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			reader.doc.getStyleSheet().setTrackRevisions(true);
		}
	}
	private static class mirrorMarginsControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val != null)
				reader.doc.getStyleSheet().setMirrorMargins(val.equals("on"));
			else
				reader.doc.getStyleSheet().setMirrorMargins(true);
		}
	}
	private static class displayBackgroundShapeControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val != null)
				reader.doc.getStyleSheet().getDisplayBackgroundShape().setValue(val.equals("on") || val.equals("true") || val.equals("1"));
			else
				reader.doc.getStyleSheet().getDisplayBackgroundShape().setValue(true);
		}
	}
	private static class attachedTemplateControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, XmlAttributes atts) {
			final String val = atts.getValue(reader.relPrefix + ":val");
			if (val != null && val.length() > 0)
				reader.doc.getStyleSheet().getAttachedTemplate().setValue(val);
                else {
                    // otherwise the template is given by an external relationship
                    final String id = atts.getValue(reader.relationshipPrefix + ":id");
                    if (id == null || id.length() == 0)
                        return;
                    final String ourUrl = getRelsName(reader.opcPackage.getPartName());
                    final Map rels = reader.opcPackage.getRelationships(ourUrl);
                    final OpcPackage.Relationship rel = (OpcPackage.Relationship)rels.get(id);
                    if (rel != null && rel.getTargetMode().equals("External"))
                        reader.doc.getStyleSheet().getAttachedTemplate().setValue(rel.getTarget());
                }
            }
	}
	private static class docPrControl extends WordMLControl {
		public void apply (final WordMLReader reader, final String tag, final XmlAttributes atts) {
			reader.push(docPrControls);
		}

		void apply(final WordMLReader reader, final String name)
		throws TinyException, WordMLException {
			try {
				reader.tIni();
			} catch (UnsupportedEncodingException e) {
				throw new TinyException(e);
			}
		}
	}

	private static Map appendMap;
	private static Map equalsMap;
	private static Map colorFromClrMapCache;
	private static Map csCache;
	private static Map fontCache;
	private static Map fontSizeCache;
	private static Map ltrCache;
	private static Map valueCache;
	private static Map isSetCache;
	private static Map lengthCache;
	private static Map parseFloatCache;
	private static Map parseIntCache;
	private Map setValueMap;
	private ElementSection elementSection;
    /**
     * cellWidths starts null.
     */
	private ListLevel cellWidths;
	private static class vertAlignControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String script, XmlAttributes properties) {
			// The attribute key uses the document's own tag prefix plus ":val". The other handlers
			// build their keys the same way.
			String val = properties.getValue(getTagName(reader) + ":val");
			// A missing value or "baseline" clears both flags. An unknown value goes to the
			// assertion, and the flags are not changed.
			if ((val == null) || (val.equals("baseline"))) {
				getDocPos(reader).lastChar.getSuperscript().setValue(false);
				getDocPos(reader).lastChar.getSubscript().setValue(false);
			} else {
				if (val.equals("superscript")) {
					getDocPos(reader).lastChar.getSuperscript().setValue(true);
					getDocPos(reader).lastChar.getSubscript().setValue(false);
				} else if (val.equals("subscript")) {
					getDocPos(reader).lastChar.getSuperscript().setValue(false);
					getDocPos(reader).lastChar.getSubscript().setValue(true);
				} else {
					AssertException._assert(false);
				}
			}
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.char_shdControl
	 * 
	 * The background color for the text.
	 */
	private static class char_shdControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String shdElement, XmlAttributes properties) {

            // An already set background wins over shading. If a highlight has set the back color
            // first, this element leaves it as it is.
            if (getDocPos(reader).lastChar.getBackColor().isSet()) return;

			String val = properties.getValue(getTagName(reader) + ":fill");
			// With no fill attribute, the pattern value decides instead. "nil" or "clear" clears
			// the back color, and any other pattern gives black.
			if (val == null) {
                Check.trap();
                val = properties.getValue(getTagName(reader) + ":val");
                if ((val.equals("nil")) || (val.equals("clear"))) {
                    getDocPos(reader).lastChar.getBackColor().setNull();
                    return;
                }
                getDocPos(reader).lastChar.getBackColor().setValue(new ColorValue(0, 0, 0));
            } else if (val.equals("auto"))
				getDocPos(reader).lastChar.getBackColor().setAuto(ColorValue.AUTO_BACK);
			else {
				// The fill is read as hex RRGGBB. For example, "FF8000" gives 0xFF8000, which
				// splits into red 255, green 128 and blue 0. A value that is not hex throws
				// NumberFormatException.
				int pickled = Integer.parseInt(val, 16);
				ColorValue cv = new ColorValue(0xff & (pickled >> 16), 0xff & (pickled >> 8), 0xff & (pickled >> 0));
				getDocPos(reader).lastChar.getBackColor().setValue(cv);
			}

			// set themes color.
			String themeName = properties.getValue(getTagName(reader) + ":themeColor");
			if (themeName != null) {
				ColorValue cv = new ColorValue(getTheme(reader).getColorFromClrMap("a:" + themeName));
				cv.setThemeName(themeName);
				val = properties.getValue("w:themeTint");
				if (val != null) {
					cv.setThemeTint(val);
					cv.applyTint(val);
				}
				val = properties.getValue("w:themeShade");
				if (val != null) {
					cv.setThemeShade(val);
					cv.applyShade(val);
				}
				getDocPos(reader).lastChar.getForeColor().setValue(cv);
			}
			// This runs after the fill has been parsed, so a theme fill replaces whatever back
			// color the fill set.
			themeName = properties.getValue(getTagName(reader) + ":themeFill");
			if (themeName != null) {
				ColorValue cv = new ColorValue(getTheme(reader).getColorFromClrMap("a:" + themeName));
				cv.setThemeName(themeName);
				val = properties.getValue("w:themeFillTint");
				if (val != null) {
					cv.setThemeTint(val);
					cv.applyTint(val);
				}
				val = properties.getValue("w:themeFillShade");
				if (val != null) {
					cv.setThemeShade(val);
					cv.applyShade(val);
				}
				getDocPos(reader).lastChar.getBackColor().setValue(cv);
			}

		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.uControl
	 * 
	 * Handle underline effect.
	 */
	private static class uControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String uElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");

			// With no value, underline is off and the underline color is not touched, because the
			// method returns before the color is read.
			if (val == null) {
				getDocPos(reader).lastChar.getUnderline().setValue(0);
				return;
			}
			// Underline codes are 0 for none, 1 for single, 2 for double, 3 for words and 4 for
			// thick. Any value not listed here falls through to single.
			if (val.equals("none"))
				getDocPos(reader).lastChar.getUnderline().setValue(0);
			else if (val.equals("double"))
				getDocPos(reader).lastChar.getUnderline().setValue(2);
			else if (val.equals("words"))
				getDocPos(reader).lastChar.getUnderline().setValue(3);
			else if (val.equals("thick"))
				getDocPos(reader).lastChar.getUnderline().setValue(4);
			else
				getDocPos(reader).lastChar.getUnderline().setValue(1);

			val = properties.getValue(getTagName(reader) + ":color");
			if (val != null) {
				// "auto" maps to 0, so the underline color becomes black.
				int color = (val.equals("auto") ? 0 : Integer.parseInt(val, 16));
				ColorValue cv = new ColorValue(0xff & (color >> 16), 0xff & (color >> 8), 0xff & (color >> 0));
				getDocPos(reader).lastChar.getUnderColor().setValue(cv);
			} else
				getDocPos(reader).lastChar.getUnderColor().setNull();
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.highlightControl
	 * 
	 * The highlight color for the text.
	 */
	private static class highlightControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String shdElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// If the value is not recognised, the back color is left unchanged.
			ColorValue cv = parseHighlightColor(val);
			if (cv != null)
				getDocPos(reader).lastChar.getBackColor().setValue(cv);
			else
				Check.trap();

		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.szcsControl
	 * 
	 * The font size.
	 */
	private static class szcsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String sizeElement, XmlAttributes properties) {
			String csize = properties.getValue(getTagName(reader) + ":val");
			float size = Float.parseFloat(csize);
			// Slot 1 is the same slot the complex-script bold, italic and bidi locale use. The
			// size rounds half up, so "21.5" stores 22. A missing value makes parseFloat throw.
			getDocPos(reader).lastChar.getFontSize(1).setValue((int) (size + 0.5));
		}
	}
	private static class szControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String szElement, XmlAttributes properties) {
			String csize = properties.getValue(getPrefixedName(reader, "val"));
			float size = Float.parseFloat(csize);
			// Slots 0 and 2 get the same rounded size. Slot 1 is left for the complex-script size
			// element.
			getDocPos(reader).lastChar.getFontSize(0).setValue((int) (size + 0.5));
			getDocPos(reader).lastChar.getFontSize(2).setValue((int) (size + 0.5));
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.positionControl
	 * 
	 * The vertical position of the text in the row.
	 */
	private static class positionControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String alignElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			int pos = Integer.parseInt(val);

			// Only the half-point field on the matching side is written. A negative value is
			// stored as it is, so "-6" stores -6 as sub half points. Zero clears both flags and
			// leaves both half-point fields as they were.
			if (pos > 0) {
				getDocPos(reader).lastChar.getSuperHalfPoints().setValue(pos);
				getDocPos(reader).lastChar.getSuperscript().setValue(true);
				getDocPos(reader).lastChar.getSubscript().setValue(false);
			} else if (pos < 0) {
				getDocPos(reader).lastChar.getSubHalfPoints().setValue(pos);
				getDocPos(reader).lastChar.getSuperscript().setValue(false);
				getDocPos(reader).lastChar.getSubscript().setValue(true);
			} else {
				getDocPos(reader).lastChar.getSuperscript().setValue(false);
				getDocPos(reader).lastChar.getSubscript().setValue(false);
			}
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.wControl
	 * 
	 * The text scale.
	 */
	private static class wControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String wElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			int scale = Integer.parseInt(val);

			getDocPos(reader).lastChar.getScale().setValue(scale);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.colorControl
	 * 
	 * The font color.
	 */
	private static class colorControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String colorElement, XmlAttributes properties) {
			ColorValue cv;
			String themeName = properties.getValue(getTagName(reader) + ":themeColor");
			String themeTint = properties.getValue(getTagName(reader) + ":themeTint");
			String themeShade = properties.getValue(getTagName(reader) + ":themeShade");
			// A theme color takes precedence, and the plain value is then ignored. The tint is
			// applied before the shade.
			if (themeName != null) {
				cv = new ColorValue(getTheme(reader).getColorFromClrMap("a:" + themeName));
				cv.setThemeName(themeName);
				if (themeTint != null) {
					cv.applyTint(themeTint);
					cv.setThemeTint(themeTint);
				}
				if (themeShade != null) {
					cv.applyShade(themeShade);
					cv.setThemeShade(themeShade);
				}
			} else {
				String val = properties.getValue(getTagName(reader) + ":val");
				// With neither a theme color nor a value, the foreground color keeps its earlier
				// setting.
				if (val == null)
					return;
				if (val.equals("auto"))
					cv = ColorValue.AUTO_FORE;
				else {
					int pickled = Integer.parseInt(val, 16);
					cv = new ColorValue(0xff & (pickled >> 16), 0xff & (pickled >> 8), 0xff & (pickled >> 0));
				}
			}
			getDocPos(reader).lastChar.getForeColor().setValue(cv);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.vanishControl
	 * 
	 * If text is hidden.
	 */
	private static class vanishControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			// This is a toggle. A missing value means on, only "off", "false" or "0" turn it off,
			// and any other text turns it on.
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getHidden().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getHidden().setValue(false);
			else
				getDocPos(reader).lastChar.getHidden().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.imprintControl
	 * 
	 * If text is imprinted, engraved within page.
	 */
	private static class imprintControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getEngrave().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getEngrave().setValue(false);
			else
				getDocPos(reader).lastChar.getEngrave().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.embossControl
	 * 
	 * If text is embossed, raised out of page.
	 */
	private static class embossControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getEmboss().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getEmboss().setValue(false);
			else
				getDocPos(reader).lastChar.getEmboss().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.shadowControl
	 * 
	 * If text is drawn with shadow.
	 */
	private static class shadowControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getShadow().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getShadow().setValue(false);
			else
				getDocPos(reader).lastChar.getShadow().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.outlineControl
	 * 
	 * If text is drawn with outline.
	 */
	private static class outlineControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getOutline().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getOutline().setValue(false);
			else
				getDocPos(reader).lastChar.getOutline().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.dstrikeControl
	 * 
	 * If text is struck through using double line.
	 */
	private static class dstrikeControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			boolean hasStrike = true;
			String val = properties.getValue(getTagName(reader) + ":val");
			// Turning this off clears the strike only when it is currently double (2). That way a
			// single strike set by the other element survives.
			if ((val != null) && (val.equals("off") || val.equals("false") || val.equals("0")))
				hasStrike = false;
			if (hasStrike)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(2);
			else if (getDocPos(reader).lastChar.getStrikeThrough().getValue() == 2)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(0);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.strikeControl
	 * 
	 * If text is struck through using single line.
	 */
	private static class strikeControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String vanishElement, XmlAttributes properties) {
			boolean hasStrike = true;
			String val = properties.getValue(getTagName(reader) + ":val");
			// Here only a missing value or exactly "on" enables the strike. "1" or "true" count as
			// off. Turning off clears the strike only when it is currently single (1).
			if ((val != null) && (!val.equals("on")))
				hasStrike = false;
			if (hasStrike)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(1);
			else if (getDocPos(reader).lastChar.getStrikeThrough().getValue() == 1)
				getDocPos(reader).lastChar.getStrikeThrough().setValue(0);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.smallCapsControl
	 * 
	 * If text is drawn with small caps.
	 */
	private static class smallCapsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String smallCapsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getSmallCaps().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getSmallCaps().setValue(false);
			else
				getDocPos(reader).lastChar.getSmallCaps().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.capsControl
	 * 
	 * If text is drawn with all caps.
	 */
	private static class capsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String capsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val == null)
				getDocPos(reader).lastChar.getAllCaps().setValue(true);
			else if (val.equals("off") || val.equals("false") || val.equals("0"))
				getDocPos(reader).lastChar.getAllCaps().setValue(false);
			else
				getDocPos(reader).lastChar.getAllCaps().setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.icsControl
	 * 
	 * If the italic changing text is a RTL setting.
	 */
	private static class icsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String icsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Slot 1 is written here alone. The plain italic element writes slots 0 and 2.
			if (val != null)
				getDocPos(reader).lastChar.getItalic(1).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getItalic(1).setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.iControl
	 * 
	 * If the text is italic.
	 */
	private static class iControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String iElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val != null)
				getDocPos(reader).lastChar.getItalic(0).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getItalic(0).setValue(true);
			// Slot 2 copies slot 0, so plain italic also covers the East Asian slot.
			getDocPos(reader).lastChar.getItalic(2).setValue(getDocPos(reader).lastChar.getItalic(0).getValue());
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.bcsControl
	 * 
	 * If the bold changing text is a RTL setting.
	 */
	private static class bcsControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String bcsElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Slot 1 is written here alone. The plain bold element writes slots 0 and 2.
			if (val != null)
				getDocPos(reader).lastChar.getBold(1).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));
			else
				getDocPos(reader).lastChar.getBold(1).setValue(true);
		}
	}
	/***************************************************************************
	 * net.evsavo.format.wordml.WordMLReader.bControl
	 * 
	 * If the text is bold.
	 */
	private static class bControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String bElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val != null)

				getDocPos(reader).lastChar.getBold(0).setValue(!(val.equals("off") || val.equals("false") || val.equals("0")));

			else
				getDocPos(reader).lastChar.getBold(0).setValue(true);
			// Slot 2 copies slot 0 in the same way as italic.
			getDocPos(reader).lastChar.getBold(2).setValue(getDocPos(reader).lastChar.getBold(0).getValue());

		}
	}
	private static class rtlControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String rtlElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			if (val != null)
				getDocPos(reader).lastChar.getLtr().setValue(val.equals("off") || val.equals("false") || val.equals("0"));
			else
				getDocPos(reader).lastChar.getLtr().setValue(false);
		}
	}
	private static class csControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String csElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Only "on" or "1" count as true here, unlike the toggles above where anything other
			// than "off", "false" or "0" is true.
			Check.assertTrue(val != null);
			if (val != null)
				getDocPos(reader).lastChar.getCs().setValue((val.equals("on") || val.equals("1")));
			else
				getDocPos(reader).lastChar.getCs().setValue(true);
		}
	}
	private static class langControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String langElement, XmlAttributes properties) {
			String val = properties.getValue(getTagName(reader) + ":val");
			// Locale slots follow the font slots: 0 for the default, 1 for bidi and 2 for East
			// Asian.
			if (val != null)
				getDocPos(reader).lastChar.setLocale(0, CharsetUtil.toLocale(val));
			val = properties.getValue(getTagName(reader) + ":fareast");
			if (val != null)
				getDocPos(reader).lastChar.setLocale(2, CharsetUtil.toLocale(val));
			// Both fareast and eastAsia write slot 2. Because eastAsia is read second, it wins
			// when both are present.
			val = properties.getValue(getTagName(reader) + ":eastAsia");
			if (val != null)
				getDocPos(reader).lastChar.setLocale(2, CharsetUtil.toLocale(val));
			val = properties.getValue(getTagName(reader) + ":bidi");
			if (val != null)
				getDocPos(reader).lastChar.setLocale(1, CharsetUtil.toLocale(val));
		}
	}
	private static class wxfontControl extends WordMLControl {
		@Override
		public void apply(WordMLReader reader, String font2Element, XmlAttributes properties) {
			// The attribute name is the fixed "wx:val" and does not use the tag prefix.
			String fontName = properties.getValue("wx:val");
			if (fontName == null || fontName.length() == 0) {
				Check.trap();
				return;
			}
			FontNames font = getStyleLookup(reader).getFontTable().lookup(fontName);
			// A name missing from the font table gets a new font entry, so slot 3 always receives
			// a name.
			if (font == null)
				font = createFont(reader, fontName);
			// The first font written to slot 3 is kept, and later elements do not replace it.
			if (!getDocPos(reader).lastChar.getFont(3).isSet())
				getDocPos(reader).lastChar.getFont(3).setValue(font.getName());
		}
	}

    private static Map paraControls;
    private static Map tblPrControls;
    private static Map trPrControls;
    private static Map tcPrControls;
    private static Map tabsControls;
    private static Map styleControls;
    private Map activeControls;
    private TableBuilder tableBuilder;
    private boolean styleContext;
    private ByteArrayOutputStream binaryData;
    private int version;
    private WordMLControl currentControl;
    protected ArrayList closedItems;
    private PartParser parser;
    private Map listIds = new HashMap<>();
    private static class rFontsControl extends WordMLControl {
        private rFontsControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // Theme attributes are read before the explicit font names. Where a slot gets both,
            // the explicit name below wins. asciiTheme feeds both slot 0 and slot 3.
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":asciiTheme").toString(), 0, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":asciiTheme").toString(), 3, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hAnsiTheme").toString(), 4, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":eastAsiaTheme").toString(), 2, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":cstheme").toString(), 1, WordMLReader.getDocPos(reader).lastChar);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":ascii").toString(), 3);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":ascii").toString(), 0);
            // "latin" is read after "ascii" into slot 0, so it wins when both are present.
            // "h-ansi" and "fareast" are alternate spellings that fill the same slots as hAnsi and
            // eastAsia.
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":latin").toString(), 0);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hAnsi").toString(), 4);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":h-ansi").toString(), 4);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":eastAsia").toString(), 2);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":fareast").toString(), 2);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":cs").toString(), 1);
            String hint = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hint").toString());
            // Hint values other than default, eastAsia and cs leave the existing hint unchanged.
            if (hint != null) {
                if (hint.equals("default"))
                    WordMLReader.getDocPos(reader).lastChar.getFontHint().setValue(0);
                else
                if (hint.equals("eastAsia"))
                    WordMLReader.getDocPos(reader).lastChar.getFontHint().setValue(2);
                else
                if (hint.equals("cs"))
                    WordMLReader.getDocPos(reader).lastChar.getFontHint().setValue(1);
            }
            if (WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet()) {
                if (!WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(3).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(3).getValue());
                if (!WordMLReader.getDocPos(reader).lastChar.getFont(4).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(4).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(3).getValue());
            } else
            if (!WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet()) {
                if (WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(3).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(3).getValue());
                else
                if (WordMLReader.getDocPos(reader).lastChar.getFont(4).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(3).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(4).getValue());
            }
        }

        private void readThemeFont(WordMLReader reader, XmlAttributes attrs, String attrName, int fontSlot, ElementChar charProps) {
            String theme = attrs.getAttribute(attrName);
            if (theme == null || theme.length() == 0)
                return;
            // minor theme fonts are numbered after the major ones
            int themeIndex = theme.startsWith("minor") ? 5 : 0;
            if (theme.endsWith("Ascii"))
                themeIndex += 3;
            else
            if (theme.endsWith("HAnsi"))
                themeIndex += 4;
            else
            if (theme.endsWith("EastAsia"))
                themeIndex += 2;
            else
            if (theme.endsWith("Bidi"))
                themeIndex++;
            else
                AssertException._assert(false);
            int themeSlot = 0;
            // The theme slot comes from which attribute was read, not from fontSlot. That lets
            // asciiTheme fill font slots 0 and 3 while recording theme slot 3 both times.
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":asciiTheme").toString())) {
                themeSlot = 3;
                charProps.setFont_asciiTheme(theme);
            } else
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hAnsiTheme").toString())) {
                themeSlot = 4;
                charProps.setFont_hAnsiTheme(theme);
            } else
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":eastAsiaTheme").toString())) {
                themeSlot = 2;
                charProps.setFont_eastAsiaTheme(theme);
            } else
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":cstheme").toString())) {
                themeSlot = 1;
                charProps.setFont_cstheme(theme);
            } else
                AssertException._assert(false);
            // Theme use is registered with the style sheet only while styles are being read.
            if (WordMLReader.isStyleContext(reader))
                reader.getContext().getStyleSheet().useThemeFont(themeSlot, themeIndex);
            String fontName = reader.getContext().getStyleSheet().getThemeFontName(themeIndex);
            // A theme with no font name behind it leaves the slot untouched. Its theme name has
            // already been stored on charProps.
            if (fontName == null)
                return;
            // The style sheet's fonts are looked up first, and findFont is only the fallback for
            // names it does not know.
            FontNames font = WordMLReader.getReport(reader).getStyleSheet().lookupFont(fontName);
            if (font == null)
                font = WordMLReader.findFont(reader, fontName);
            WordMLReader.getDocPos(reader).lastChar.getFont(fontSlot).setValue(font.getName());
        }

        private void readFont(WordMLReader reader, XmlAttributes attrs, String attrName, int fontSlot) {
            String fontName = attrs.getAttribute(attrName);
            if (fontName == null || fontName.length() == 0)
                return;
            FontNames font = WordMLReader.getReport(reader).getStyleSheet().lookupFont(fontName);
            if (font == null)
                font = WordMLReader.findFont(reader, fontName);
            WordMLReader.getDocPos(reader).lastChar.getFont(fontSlot).setValue(font.getName());
        }
    }
    private static class rStyleControl extends WordMLControl {
        private rStyleControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String styleName = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            DifferentialStyleBuilder style = WordMLReader.getReport(reader).getStyleSheet().lookupStyle(styleName);
            // An unknown style name is ignored and the run keeps its current properties.
            if (style != null) {
                WordMLReader.getDocPos(reader).lastChar.assign(style.getCharProps(), 23);
                // The style's id is recorded after its character properties are copied in.
                WordMLReader.getDocPos(reader).lastChar.getStyle().setValue(style.getId());
            }
        }
    }
    private static class rPrControl extends WordMLControl {
        private rPrControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // This step chooses where the following run properties are written. Inside a style
            // they go to its character props, or to the table style's rPr when a TableStyle is on
            // top of the mark stack. Inside a table builder they go to its run props, in the style
            // part to the document defaults, and otherwise to a fresh ElementChar based on
            // startChar.
            if (WordMLReader.getStyleBuilder(reader) != null) {
                if (WordMLReader.getDocPos(reader).markStack.getFirst() instanceof TableStyle)
                    WordMLReader.getDocPos(reader).lastChar = WordMLReader.getTableStyle(reader).rPr;
                else
                    WordMLReader.getDocPos(reader).lastChar = WordMLReader.getStyleBuilder(reader).getCharProps();
            } else
            if (WordMLReader.getTableBuilder(reader) != null)
                WordMLReader.getDocPos(reader).lastChar = WordMLReader.getTableBuilder(reader).getRunProps();
            else
            if (WordMLReader.isStyleContext(reader))
                WordMLReader.getDocPos(reader).lastChar = reader.getContext().getStyleSheet().getDefaultRunProps();
            else {
                WordMLReader.getDocPos(reader).lastChar = new ElementChar(WordMLReader.getDocPos(reader).startChar);
                // Fresh run properties start left-to-right.
                WordMLReader.getDocPos(reader).lastChar.getLtr().setValue(true);
                WordMLReader.getDocPos(reader).inTable = true;
            }
            WordMLReader.applyProps(reader, WordMLReader.rPrProps());
        }

        void apply(WordMLReader reader, String name) {
            // At the end of rPr outside any builder, the style part keeps the defaults as they
            // are, and the body resets its run props. Inside a builder, lastChar is cleared so
            // later elements cannot write into the style.
            if (WordMLReader.getStyleBuilder(reader) == null && WordMLReader.getTableBuilder(reader) == null) {
                if (WordMLReader.isStyleContext(reader))
                    return;
                WordMLReader.resetRunProps(reader);
                return;
            }
            WordMLReader.getDocPos(reader).lastChar = null;
        }
    }
    private static class outlineLvlControl extends WordMLControl {
        private outlineLvlControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String level = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            // outlineLvl needs a numeric val, since Integer.parseInt throws otherwise.
            WordMLReader.getDocPos(reader).para.getOutlineLevel().setValue(Integer.parseInt(level));
        }
    }
    private static class para_jcControl extends WordMLControl {
        private para_jcControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String alignment = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue(WordMLReader.parseAlignment(alignment));
            // On a right-to-left paragraph, left and right alignment are swapped. Centre and other
            // values stay as parsed.
            if (!WordMLReader.getDocPos(reader).para.getLtr().getValue())
                if (WordMLReader.getDocPos(reader).para.getProps().getAlignment().getValue() == 'l')
                    WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue('r');
                else
                if (WordMLReader.getDocPos(reader).para.getProps().getAlignment().getValue() == 'r')
                    WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue('l');
        }
    }
    private static class indControl extends WordMLControl {
        private indControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            AssertException._assert(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hanging").toString()) == null || attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":first-line").toString()) == null);
            AssertException._assert(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hanging").toString()) == null || attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":firstLine").toString()) == null);
            // 0x80000000 (Integer.MIN_VALUE) marks an indent that the element did not give, so a
            // real indent of zero can still be told apart from "absent".
            int left = 0x80000000;
            int hanging = 0x80000000;
            int firstLine = 0x80000000;
            String leftValue = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":left").toString());
            if (leftValue != null)
                left = Integer.parseInt(leftValue);
            String rightValue = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":right").toString());
            if (rightValue != null)
                WordMLReader.getDocPos(reader).para.getProps().getRightIndent().setValue(Integer.parseInt(rightValue));
            String hangingValue = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hanging").toString());
            if (hangingValue != null)
                hanging = Integer.parseInt(hangingValue);
            // Version 7 files spell the attribute "first-line", while all other versions use
            // "firstLine".
            String firstLineValue = WordMLReader.getVersion(reader) == 7 ? attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":first-line").toString()) : attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":firstLine").toString());
            if (firstLineValue != null)
                firstLine = Integer.parseInt(firstLineValue);
            // Hanging and first-line exclude each other. The checks above test both spellings
            // before anything is parsed.
            AssertException._assert(hanging == 0x80000000 || firstLine == 0x80000000);
            // A missing left attribute keeps the paragraph's current left indent, so the offsets
            // below are measured from it.
            if (left == 0x80000000)
                left = WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().getValue();
            // With neither hanging nor first-line given, the existing first-line offset is carried
            // over to the new left indent. Example: first 900 and left 720 give an offset of 180,
            // so a new left of 1440 yields first 1620.
            if (hanging == 0x80000000 && firstLine == 0x80000000) {
                // keep the existing first-line offset relative to the new left indent
                int firstOffset = WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().getValue() - WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().getValue();
                WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().setValue(left + firstOffset);
                WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().setValue(left);
            } else
            if (hanging != 0x80000000) {
                // A hanging indent pulls the first line left of the body. Example: left 720 and
                // hanging 360 give first 360.
                WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().setValue(left - hanging);
                WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().setValue(left);
            } else {
                // A first-line indent pushes the first line right of the body. Example: left 720
                // and firstLine 360 give first 1080.
                WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().setValue(left + firstLine);
                WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().setValue(left);
            }
        }
    }
    private static class spacingControl extends WordMLControl {
        private spacingControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String before = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":before").toString());
            if (before != null)
                WordMLReader.getDocPos(reader).para.getProps().getSpaceBefore().setValue(Integer.parseInt(before));
            String after = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":after").toString());
            if (after != null)
                WordMLReader.getDocPos(reader).para.getProps().getSpaceAfter().setValue(Integer.parseInt(after));
            String line = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":line").toString());
            if (line != null) {
                int lineSpacing = Integer.parseInt(line);
                WordMLReader.getDocPos(reader).para.getProps().getSpaceBetween().setValue(lineSpacing);
                String oldLineRule = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":line-rule").toString());
                // The hyphenated "line-rule" attribute takes precedence over "lineRule". In both,
                // -1 means exact, 1 means at least, and anything else gives 0. The rule is only
                // read when a line value is present.
                if (oldLineRule != null) {
                    if (oldLineRule.equals("exact"))
                        WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(-1);
                    else
                    if (oldLineRule.equals("at-least"))
                        WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(1);
                    else
                        WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(0);
                } else {
                    String lineRule = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":lineRule").toString());
                    if (lineRule != null)
                        if (lineRule.equals("exact"))
                            WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(-1);
                        else
                        if (lineRule.equals("atLeast"))
                            WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(1);
                        else
                            WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(0);
                }
            }
        }
    }
    private static class bidiControl extends WordMLControl {
        private bidiControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String value = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            // A bidi element without a val, or with any val other than "off" or "0", makes the
            // paragraph right-to-left.
            boolean ltr = value != null && (value.equals("off") || value.equals("0"));
            WordMLReader.getDocPos(reader).para.getLtr().setValue(ltr);
            // Alignment is reset to match the direction. A jc read earlier is lost, while a jc
            // read later is mirrored by para_jcControl.
            WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue(ltr ? 'l' : 'r');
        }
    }
    private static class tabs_tabControl extends WordMLControl {
        private tabs_tabControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String kind = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            char alignment;
            // "list" tabs and unknown kinds become left tabs. 'x' marks a tab that clears an
            // inherited stop.
            if (kind.equals("left") || kind.equals("list"))
                alignment = 'l';
            else
            if (kind.equals("center"))
                alignment = 'c';
            else
            if (kind.equals("right"))
                alignment = 'r';
            else
            if (kind.equals("clear"))
                alignment = 'x';
            else
                alignment = 'l';
            // pos is required, since Integer.parseInt throws NumberFormatException when it is
            // missing or not a number.
            int position = Integer.parseInt(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":pos").toString()));
            String leader = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":leader").toString());
            // Without a leader, or with a leader other than dot, hyphen or underscore, the tab
            // uses a space leader.
            char leaderChar = ' ';
            if (leader != null)
                if (leader.equals("dot"))
                    leaderChar = '.';
                else
                if (leader.equals("hyphen"))
                    leaderChar = '-';
                else
                if (leader.equals("underscore"))
                    leaderChar = '_';
            WordMLReader.getDocPos(reader).para.getProps().addTab(position, alignment, leaderChar);
        }
    }
    private static class tabsControl extends WordMLControl {
        private tabsControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.applyProps(reader, WordMLReader.tabsProps());
        }
    }
    private static class para_shdControl extends WordMLControl {
        private para_shdControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // Once a paragraph background is set, later shading elements are ignored, so the first
            // one wins.
            if (WordMLReader.getDocPos(reader).para.getProps().getBackground().isSet())
                return;
            WordMLReader.readBackground(reader, attrs, WordMLReader.getDocPos(reader).para.getProps().getBackground(), false);
        }
    }
    private static class insideVControl extends WordMLControl {
        private insideVControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // Border handlers expect a BorderedProperties on top of the mark stack. Anything else
            // there makes the cast throw ClassCastException.
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getVertBorder());
        }
    }
    private static class insideHControl extends WordMLControl {
        private insideHControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getHorzBorder());
        }
    }
    private static class bdr_betweenControl extends WordMLControl {
        private bdr_betweenControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getBetweenBorder());
        }
    }
    private static class bdr_rightControl extends WordMLControl {
        private bdr_rightControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            BorderedProperties props = (BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst();
            WordMLReader.readBorder(reader, attrs, props.getRightBorder());
            // The cell is marked only when the border being read belongs to the current cell's own
            // properties, not to an enclosing paragraph or table. The right border sets the flag
            // read back through isFlagged.
            if (WordMLReader.getDocPos(reader).cell != null && WordMLReader.getDocPos(reader).cell.getProps() == props) {
                // A cell whose break location holds no CellBordersSet is left unmarked.
                CellBordersSet bordersSet = (CellBordersSet) WordMLReader.getDocPos(reader).cell.getBreakLoc();
                if (bordersSet != null) bordersSet.markLeft();
            }
        }
    }
    private static class bdr_bottomControl extends WordMLControl {
        private bdr_bottomControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            BorderedProperties props = (BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst();
            WordMLReader.readBorder(reader, attrs, props.getBottomBorder());
            // A bottom border on the current cell's own properties sets the flag read back through
            // isBottomSet.
            if (WordMLReader.getDocPos(reader).cell != null && WordMLReader.getDocPos(reader).cell.getProps() == props) {
                CellBordersSet bordersSet = (CellBordersSet) WordMLReader.getDocPos(reader).cell.getBreakLoc();
                if (bordersSet != null) bordersSet.markRight();
            }
        }
    }
    private static class bdr_leftControl extends WordMLControl {
        private bdr_leftControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getLeftBorder());
        }
    }
    private static class bdr_topControl extends WordMLControl {
        private bdr_topControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getTopBorder());
        }
    }
    private static class pBdrControl extends WordMLControl {
        private pBdrControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.applyProps(reader, WordMLReader.borderProps());
        }
    }
    private static class ilfoControl extends WordMLControl {
        private ilfoControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // val is required, because Integer.parseInt throws on a missing or non-numeric value.
            int listId = Integer.parseInt(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString()));
            // A list id of 0 removes the paragraph from any list, which is stored as index -1.
            if (listId == 0) {
                WordMLReader.getDocPos(reader).para.getListIndex().setValue(-1);
                return;
            }
            // File list ids are mapped to internal indices. An id that is not in listIds leaves
            // the paragraph's list index unchanged.
            Integer listIndex = (Integer) WordMLReader.getListIds(reader).get(new Integer(listId));
            if (listIndex != null)
                WordMLReader.getDocPos(reader).para.getListIndex().setValue(listIndex);
        }
    }
    private static class ilvlControl extends WordMLControl {
        private ilvlControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.getDocPos(reader).para.getListLevel().setValue(Integer.parseInt(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString())));
        }
    }

	static private Map paraMap;
	static private Map runMap;
	static private Map rPrMap;
	static private Map pPrMap;
	static private Map tableMap;
	static private Map cellMap;
	static private Map sectPrMap;
	static private Map stylesMap;
	static private Map defaultPropsMap;
	static private Map docDefaultsMap;
	static private Map numberingMap;
	static private Map lvlMap;
	static private Map lvlOverrideMap;
	static private Map listPrMap;
	static private Map numPrMap;
	static private Map fontsMap;
	static private Map settingsMap;
	private int level;
	private static class listPrControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(listPrMap);
		}

		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.endProps();
		}
	}
	private static class numPrControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(numPrMap);
		}

		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.endProps();
		}
	}
	private static class widowControlControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// The same on/off rule is used by the next three handlers. A missing val means true,
			// "off" or "0" means false, and any other value, such as "on" or "1", means true.
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getWidows().setValue(true);
			} else {
				og.currentPos().para.getProps().getWidows().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	private static class pageBreakBeforeControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getPageBreakBefore().setValue(true);
			} else {
				og.currentPos().para.getProps().getPageBreakBefore().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	private static class keepLinesControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getKeepTogether().setValue(true);
			} else {
				og.currentPos().para.getProps().getKeepTogether().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	private static class keepNextControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String prop = s1.getValue(og.officePrefix + ":val");
			if (prop == null) {
				og.currentPos().para.getProps().getKeepWithNext().setValue(true);
			} else {
				og.currentPos().para.getProps().getKeepWithNext().setValue(
					!prop.equals("off") && !prop.equals("0"));
			}
		}
	}
	private static class pStyleControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			//
			// paragraph style.
			//
			DifferentialStyleBuilder dsb = og.context.getStyleSheet().findStyle(s1.getValue(og.officePrefix + ":val"));
			if (og.currentStyle != null) {
				og.currentPos().para.assign(dsb.getPara());
				og.currentPos().para.getProps().getStyle().setValue(dsb.getStyleId());
				if (og.currentPos().lastChar != null)
					og.currentPos().lastChar.assign(dsb.getChar(), (1 + 2 + 4 + 8 + 32));
				if (og.currentStyle == null) {
					og.currentPos().startChar.assign(dsb.getChar(), (1 + 2 + 4 + 8 + 32));
					og.currentPos().endChar.assign(dsb.getChar(), (1 + 2 + 4 + 8 + 32));
				}
				return;
			}
			og.currentPos().para.getProps().getStyle().setValue(dsb.getStyleId());
			og.resetStyle();
		}
	}
	private static class pPrControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Inside a style the properties go to that style's paragraph. Inside docDefaults
			// (flagged) they go to the stylesheet's default paragraph. Otherwise they go to the
			// current paragraph.
			if (og.currentStyle != null) {
				// inside a style definition the properties go to the style's paragraph
				og.currentPos().para = og.currentStyle.getPara();
			} else if (og.flagged) {
				og.currentPos().para = og.context.getStyleSheet().getDefaultPara();
			}
			og.pushControls(pPrMap);
			
			// Pushed here and removed on close, so the markStack stays balanced with nested pPr
			// elements.
			og.currentPos().markStack.addFirst(og.currentPos().para.getProps());
		}
		void apply(WordMLReader og, String s) {
			// Only a style's paragraph is dropped. A body paragraph stays current after its
			// properties close.
			if (og.currentStyle != null)
				og.currentPos().para = null;
			og.currentPos().markStack.removeFirst();
		}
	}
	private static class style_nameControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String name = s1.getValue(og.officePrefix + ":val");
			og.currentStyle.setName(name);
		}
	}
	private static class linkControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.currentStyle.setLink(s1.getValue(og.officePrefix + ":val"));
		}
	}
	private static class basedOnControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.currentStyle.setBasedOn(s1.getValue(og.officePrefix + ":val"));
		}
	}
	private static class styleControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.currentText = null;
			String name = og.context.getStyleSheet().addStyle(new DifferentialStyleBuilder(og.context));
			og.currentStyle = og.context.getStyleSheet().findStyle(name);
			String type = s1.getValue(og.wordPrefix + ":type");
			// Type is mapped as paragraph 1, character 2, table 3, list or numbering 4. An unknown
			// type leaves the type unset, and the default flag is read only when a type is
			// present.
			if (type != null) {
				if (type.equals("paragraph")) {
					og.currentStyle.setType(1);
				} else if (type.equals("character")) {
					og.currentStyle.setType(2);
				} else if (type.equals("table")) {
					og.currentStyle.setType(3);
				} else if (type.equals("list") || type.equals("numbering")) {
					og.currentStyle.setType(4);
				} else {
					Check.unexpected();
				}
				String special = s1.getValue(og.wordPrefix + ":default");
				if (special != null && (special.equals("on") || special.equals("1"))) {
					og.currentStyle.setDefault(true);
				}
				
			}
			og.currentStyle.setStyleId(s1.getValue(og.wordPrefix + ":styleId"));
			og.currentStyle.getPara().getProps().getStyle().setValue(og.currentStyle.getStyleId());
			
			og.pushControls(defaultPropsMap);
	
			// Balanced by the removeFirst when the style element closes.
			og.currentPos().markStack.addFirst(og.currentStyle.getPara().getProps());

		}
		void apply(WordMLReader og, String s) {
			// Only a root paragraph style, one with no basedOn, is filled from the stylesheet
			// defaults.
			if (og.currentStyle.getBasedOn() == null && og.currentStyle.getType() == 1) {
				// base style - set any unset character properties to defaults (base stylesheet)

				og.currentStyle.getChar().assign(og.context.getStyleSheet().getDefaultChar(),
					(0 + 2 + 4 + 16));
				og.currentStyle.getPara().assign(og.context.getStyleSheet().getDefaultPara(),
					(0 + 2 + 4 + 16));
				
				// Each of the three font sizes is handled on its own. An unset one takes the
				// default character size when that is set, else 20.
				for (int i = 0; i < 3; i++) {
					if (og.currentStyle.getChar().getFontSize(i).isSet())
						continue;
					if (og.context.getStyleSheet().getDefaultChar().getFontSize(i).isSet())
						og.currentStyle.getChar().getFontSize(i).setValue(og.context.getStyleSheet().getDefaultChar().getFontSize(i).getValue());
					else
						og.currentStyle.getChar().getFontSize(i).setValue(20);
				}
			}
			if (og.currentStyle.getLinkedPara() != null) {
				if (og.currentStyle.getPara().getLtr().getValue() == false) {
					// a right-to-left style makes its linked paragraph right-to-left as well
					og.currentStyle.getLinkedPara().getLtr().setValue(false);
				}
			}
			// Clearing currentStyle, para and lastChar here keeps the next style or body content
			// from writing into this style.
			og.currentStyle = null;
			og.currentPos().para = null;
			og.currentPos().lastChar = null;
			og.currentPos().markStack.removeFirst();
		}
	}
	private static class pPrDefaultControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(defaultPropsMap);
		}
	}
	private static class rPrDefaultControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(defaultPropsMap);
		}
	}
	private static class docDefaultsControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Stays true until docDefaults closes, so pPr handlers can route properties to the
			// default paragraph.
			og.flagged = true;
			og.pushControls(docDefaultsMap);
		}
		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.flagged = false;
			og.currentPos().lastChar = null;
			og.currentPos().para = null;
		}
	}
	private static class stylesControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(stylesMap);
		}
		void apply(WordMLReader og, String s) {
			// Fixup list levels
			for (Iterator entries = og.lvlStyleMap.entrySet().iterator(); entries.hasNext(); ) {
				Map.Entry entry = (Map.Entry)entries.next();
				DifferentialStyleBuilder dsb = og.context.getStyleSheet().findStyle((String)entry.getKey());
				if (dsb == null)
					continue;
				((ListLevel)entry.getValue()).setStyle(dsb.getStyleId());
				if (dsb.getPara().getListIndex().isSet())
					og.context.getStyleSheet().getList(dsb.getPara().getListIndex().getValue()).setReferenced(true);
			}

			// walk up the basedOn chain looking for a list index
			for (Iterator ss = og.context.getStyleSheet().getAllStyles().iterator(); ss.hasNext(); ) {
				DifferentialStyleBuilder dsb = (DifferentialStyleBuilder)ss.next();
				DifferentialStyleBuilder original = dsb;
				// The chain is walked toward the root until it reaches a style with a list index
				// or one with no basedOn. The first index found is copied onto the starting style
				// only, and a style already holding an index is left unchanged.
				while (!dsb.getPara().getListIndex().isSet() && dsb.getBasedOn() != null) {
					dsb = og.context.getStyleSheet().findStyle(dsb.getBasedOn());
					if (dsb == null)
						break;
					if (dsb.getPara().getListIndex().isSet()) {
						original.getPara().getListIndex().setValue(dsb.getPara().getListIndex().getValue());
						break;
					}
				}
			}
			
			// Linking runs after list indexes have been copied down the chains.
			for (Iterator ss = og.context.getStyleSheet().getAllStyles().iterator(); ss.hasNext(); ) {
				DifferentialStyleBuilder dsb = (DifferentialStyleBuilder)ss.next();
				og.linkStyle(dsb, dsb.getBasedOn());
			}
		}
	}
	private static class lvlJcControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.setJustify(parseJcChar(s1.getValue(og.officePrefix + ":val")));
		}
	}
	private static class lvlTextControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String src = s1.getValue(og.officePrefix + ":val");
			if (src == null) {
				Check.unexpected();
				src = "";
			}
			// "%n" placeholders become the digit n; indices holds the position of each level's digit
			StringBuffer newSrc = new StringBuffer();
			List indices = new ArrayList();
			for (int i = 0; i < src.length(); i++) {
				// A trailing '%' has no following character and is copied as is.
				if (src.charAt(i) == '%' && i != src.length() - 1) {
					i++;
					char c = src.charAt(i);
					if (!Character.isDigit(c)) {
						// a '%' followed by a non-digit is copied as that character
						newSrc.append(c);
					} else {
						// '1' maps to level 0, '2' to level 1, and so on.
						int index = c - '1';
						while (indices.size() <= index)
							indices.add(new Integer(-1));
						indices.set(index, new Integer(newSrc.length()));
						newSrc.append(c);
					}
				} else {
					newSrc.append(src.charAt(i));
				}
			}
			int[] indices2 = new int[indices.size()];
			for (int i = 0; i < indices2.length; i++) {
				indices2[i] = ((Integer)indices.get(i)).intValue();
			}
			og.cellWidths.setText(newSrc.toString());
			og.cellWidths.setPlaceholders(indices2);
		}
	}
	private static class lvlRestartControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.getRestart().setValue(Integer.parseInt(s1.getValue(og.officePrefix + ":val")));
		}
	}
	private static class lvlpStyleControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String name = s1.getValue(og.officePrefix + ":val");
			// Only the name is stored here. It is resolved to a style id when the styles element
			// closes.
			og.lvlStyleMap.put(name, og.cellWidths);
		}
	}
	private static class nfcControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.setFormatCode(Integer.parseInt(s1.getValue(og.officePrefix + ":val")));
		}
	}
	private static class startControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.getStart().setValue(Integer.parseInt(s1.getValue(og.officePrefix + ":val")));
		}
	}
	private static class suffControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String val = s1.getValue(og.officePrefix + ":val");
			// Mapped as tab 0, space 1, nothing 2. Any other value leaves the suffix unset, and
			// the val attribute must be present.
			if (val.equals("tab"))
				og.cellWidths.getSuffix().setValue(0);
			else if (val.equals("nothing"))
				og.cellWidths.getSuffix().setValue(2);
			else if (val.equals("space"))
				og.cellWidths.getSuffix().setValue(1);
			else
				Check.unexpected();
		}
	}
	private static class numFmtControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.cellWidths.setFormatName(s1.getValue(og.officePrefix + ":val"));
		}
	}
	private static class lvlControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Levels must arrive in order, since ilvl has to equal the number of levels already on
			// the list. Inside an override it must also match the override's ilvl.
			int ilvl = Integer.parseInt(s1.getValue(og.wordPrefix + ":ilvl"));
			// Levels inside an override go to currentList, all others to contentType.
			ParaSubCollection lst = (og.currentIndex == -1 ? og.contentType : og.currentList);
			AssertException._assert(ilvl == lst.sublistValues().size());
			AssertException._assert(og.currentIndex == -1 || og.currentIndex == ilvl);
			og.pushControls(lvlMap);
			og.cellWidths = new ListLevel(og.context.getStyleSheet(), lst.sublistValues().size());
			og.cellWidths.setFormatCode(0);
			// Starts at the default paragraph's first tab stop. When the level's own paragraph
			// properties set tabs, this is replaced on close by the last of them.
			og.cellWidths.getTabStop().setValueNoDirty(og.context.getStyleSheet().getDefaultPara().getProps().getNextTab(0).getPosition());
			lst.addSublist(og.cellWidths);
			og.currentPos().lastChar = og.cellWidths.getChar();
			// A scratch paragraph collects the level's pPr. Its indents and tabs are copied into
			// the level on close and it is then dropped.
			og.currentPos().para = new ElementPara(og.context.getStyleSheet());

			og.currentPos().markStack.addFirst(og.currentPos().para.getProps());
		}
		void apply(WordMLReader og, String s) {
			og.cellWidths.getFirstIndent().assign(og.currentPos().para.getProps().getFirstIndent(), (1 + 2 + 4 + 8 + 32));
			og.cellWidths.getLeftIndent().assign(og.currentPos().para.getProps().getLeftIndent(), (1 + 2 + 4 + 8 + 32));
			if (og.currentPos().para.getProps().hasSetTabs())
				og.cellWidths.getTabStop().setValue(og.currentPos().para.getProps().getTab(og.currentPos().para.getProps().getNumAllTabs() - 1).getPosition());
			og.cellWidths = null;
			og.currentPos().para = null;

			og.currentPos().markStack.removeFirst();
		}
	}
	private static class listStyleLinkControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.contentType.getListStyleLink().setValue(s1.getValue(og.officePrefix + ":val"));
		}
	}
	private static class styleLinkControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.contentType.getStyleLink().setValue(s1.getValue(og.officePrefix + ":val"));
		}
	}
	private static class list_nameControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.contentType.setName(s1.getValue(og.officePrefix + ":val"));
		}
	}
	private static class tmplControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			// Parsed as a long and narrowed, so all eight-digit hex values fit. For example
			// "FFFFFFFF" becomes -1, where Integer.parseInt would reject it.
			og.contentType.setTemplate((int)Long.parseLong(s1.getValue(og.officePrefix + ":val"), 16));
		}
	}
	private static class pltControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			String val = s1.getValue(og.officePrefix + ":val");
			// Both the capitalised and the lower-case spellings are accepted. Any other value
			// leaves the level type unset.
			if (val.equals("SingleLevel") || val.equals("singleLevel"))
				og.contentType.setLevelType(0);
			else if (val.equals("Multilevel") || val.equals("multilevel"))
				og.contentType.setLevelType(1);
			else if (val.equals("HybridMultilevel") || val.equals("hybridMultilevel"))
				og.contentType.setLevelType(2);
			else
				Check.unexpected();
		}
	}
	private static class lvlOverrideControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			og.pushControls(lvlOverrideMap);
			// Set after the controls are pushed and reset to -1 on close, so nested lvl elements
			// see which level is being overridden.
			og.currentIndex = Integer.parseInt(s1.getValue(og.officePrefix + ":ilvl"));
		}
		void apply(WordMLReader og, String s) throws TinyException, WordMLException {
			og.currentIndex = -1;
		}
	}
	private static class ilstControl extends WordMLControl {
		public void apply(WordMLReader og, String s, XmlAttributes s1) {
			int val = Integer.parseInt(s1.getValue(og.officePrefix + ":val"));
			// The val must be a key already in numIdMap. It is mapped to the list index used by
			// the stylesheet.
			Integer i = ((Integer)og.numIdMap.get(new Integer(val)));
			og.currentList.setListIndex(i.intValue());
			og.currentList.update();
		}
	}

    private static Map cache;
    private Map values;
    private static Map references;
    private static Map catalog;
    private static Map aliases;
    private static Map directory;
    private static Map lookup;
    private static Map table;
    private static Map mapping;
    private static Map registry;
    private static class listControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            // currentList is cleared on end. An abstractNumId outside a list would then fail on
            // the null currentList.
            mllocal.currentList = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listControls);
            mllocal.currentList = new ListInstance();
            // A missing or non-numeric ilfo throws NumberFormatException before any list is added.
            int index = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":ilfo"));
            mllocal.currentList.setId(index);
            int listIndex = mllocal.document.getStyleSheet().addListInstance(mllocal.currentList, false);
            // The map turns the id written in the file into the position the style sheet gave the
            // list. Later references by file id must go through listIndexes, not use the id as a
            // position.
            mllocal.listIndexes.put(new Integer(index), new Integer(listIndex));
        }
    }
    private static class listDefControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            // complete is called before the reference is dropped, once every child of the
            // definition has been read.
            mllocal.currentListDef.complete();
            mllocal.currentListDef = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listDefControls);
            mllocal.currentListDef = new ListDefinition();
            // The id comes from listDefId. abstractNumControl does the same work with the
            // abstractNumId attribute.
            int style = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":listDefId"));
            mllocal.currentListDef.setId(style);
            int index = mllocal.document.getStyleSheet().addListDefinition(mllocal.currentListDef, false);
            // listDefIndexes turns the file's listDefId into the style sheet position.
            // abstractNumIdControl reads this map.
            mllocal.listDefIndexes.put(new Integer(style), new Integer(index));
            // currentListDef is taken back from the style sheet at the returned index. The child
            // controls then fill in the object the style sheet holds at that position, not the
            // local instance built above.
            mllocal.currentListDef = mllocal.document.getStyleSheet().getListDefinition(index);
        }
    }
    private static class listPicBulletControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listPicBulletControls);
        }
    }
    private static class listsControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) throws TinyException,
                WordMLException {
            // buildingCollection is true only between the start and end of the lists element.
            mllocal.buildingCollection = false;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.buildingCollection = true;
            mllocal.setChildControls(WordMLReader.listsControls);
        }
    }
    private static class abstractNumIdControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            int index = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":val"));
            // The abstractNum with this id must already have been read, since its index comes from
            // listDefIndexes; if no entry exists, get returns null and intValue throws a
            // NullPointerException.
            int value = ((Integer)mllocal.listDefIndexes.get(new Integer(index))).intValue();
            mllocal.currentList.setDefinitionIndex(value);
            // The definition index is set first so that applyDefinition works from the definition
            // just looked up.
            mllocal.currentList.applyDefinition();
        }
    }
    private static class numControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            mllocal.currentList = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listControls);
            mllocal.currentList = new ListInstance();
            // Same steps as listControl, but the file id comes from the numId attribute.
            int index = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":numId"));
            mllocal.currentList.setId(index);
            int listIndex = mllocal.document.getStyleSheet().addListInstance(mllocal.currentList, false);

            // The map turns the numId written in the file into the position the style sheet gave
            // the list, for later lookups by file id.
            mllocal.listIndexes.put(new Integer(index), new Integer(listIndex));
            // numControls is set after listControls, so it is the last child set handed over for
            // this element.
            mllocal.setChildControls(WordMLReader.numControls);
        }
    }
    private static class abstractNumControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listDefControls);
            mllocal.currentListDef = new ListDefinition();
            // Same steps as listDefControl, but the file id comes from the abstractNumId
            // attribute.
            int style = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":abstractNumId"));
            mllocal.currentListDef.setId(style);
            int index = mllocal.document.getStyleSheet().addListDefinition(mllocal.currentListDef, false);
            // listDefIndexes turns the file's abstractNumId into the style sheet position.
            // abstractNumIdControl reads this map to link a num to its definition.
            mllocal.listDefIndexes.put(new Integer(style), new Integer(index));
            // currentListDef is taken back from the style sheet at the returned index. The child
            // controls then fill in the object the style sheet holds at that position.
            mllocal.currentListDef = mllocal.document.getStyleSheet().getListDefinition(index);
        }
    }
    private static class pitchControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String value = atts.getValue(mllocal.namespacePrefix + ":val");
            // fixed maps to 1, variable to 2 and default to 0. Other values fail the assertion,
            // and a missing val throws a NullPointerException from equals.
            if(value.equals("fixed"))
                mllocal.currentStyle.setPitch(1);
            else if(value.equals("variable"))
                mllocal.currentStyle.setPitch(2);
            else if(value.equals("default"))
                mllocal.currentStyle.setPitch(0);
            else AssertException._assert(false);
        }
    }
    private static class familyControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The value is lower-cased, so "Swiss" and "swiss" both map to 4. An unknown family
            // fails the assertion.
            String value = atts.getValue(mllocal.namespacePrefix + ":val").toLowerCase();
            if(value.equals("decorative"))
                mllocal.currentStyle.setFamily(2);
            else if(value.equals("modern"))
                mllocal.currentStyle.setFamily(3);
            else if(value.equals("roman"))
                mllocal.currentStyle.setFamily(6);
            else if(value.equals("script"))
                mllocal.currentStyle.setFamily(5);
            else if(value.equals("swiss"))
                mllocal.currentStyle.setFamily(4);
            else if(value.equals("nil"))
                mllocal.currentStyle.setFamily(7);
            else if(value.equals("auto"))
                mllocal.currentStyle.setFamily(8);
            else AssertException._assert(false);
        }
    }
    private static class charsetControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The charset value is parsed as hexadecimal, so "80" gives 128 and "CC" gives 204. A
            // missing or non-hex value throws NumberFormatException.
            mllocal.currentStyle.setCharset(Integer.parseInt(atts.getValue(mllocal.qualifiedName("val")), 16));
        }
    }
    private static class panoseControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The panose string is stored as given, without parsing.
            mllocal.currentStyle.setPanose(atts.getValue(mllocal.namespacePrefix + ":val"));
        }
    }
    private static class altNameControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.currentStyle.setAltName(atts.getValue(mllocal.namespacePrefix + ":val"));
        }
    }
    private static class fontControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            // currentStyle is cleared when the font ends. A font child element met outside a font
            // therefore fails with a NullPointerException.
            mllocal.currentStyle = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            FontNames fontNames = new FontNames();
            // The font name comes from the name attribute, and the entry is added to the style
            // sheet before any child sets its details.
            fontNames.setName(atts.getValue(mllocal.namespacePrefix + ":name"));
            // addFont returns an index, and currentStyle is the font stored at that index. The
            // pitch, family, charset, panose and altName children then write into the style
            // sheet's entry.
            mllocal.currentStyle = mllocal.document.getStyleSheet().getFontAt(mllocal.document.getStyleSheet().addFont(fontNames));
            mllocal.setChildControls(WordMLReader.fontControls);
        }
    }
    private static class defaultFontsControl extends WordMLControl {
        private void setDefaultFont(WordMLReader mllocal, String fontName, int base) {
            // A missing or empty name leaves the default font slot unchanged.
            if(fontName == null || fontName.length() == 0) return;
            // a font the style sheet does not know yet is registered before it is used
            if(mllocal.document.getStyleSheet().findFont(fontName) != null)
                mllocal.document.getStyleSheet().getDefaultFonts().getFont(base).setValue(fontName);
            else {
                // The font is registered first, so the default slot names a font the style sheet
                // now holds.
                mllocal.registerFont(fontName);
                mllocal.document.getStyleSheet().getDefaultFonts().getFont(base).setValue(fontName);
            }
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // Every attribute must be one of the names below. Keys are matched with a literal "w:"
            // prefix, not namespacePrefix, and any other key fails the assertion.
            for(int p = 0; p < atts.getLength(); p++) {
                String key = mllocal.attributeName(atts, p);
                String value = atts.getValueAt(p);
                if(key.equals("w:ascii")) {
                    // The ascii font fills slot 0 and slot 3. hAnsi fills 4, eastAsia fills 2 and
                    // cs fills 1, the same slots the theme latin, ea and cs fonts use.
                    setDefaultFont(mllocal, value, 0);
                    setDefaultFont(mllocal, value, 3);
                } else if(key.equals("w:h-ansi") || key.equals("w:hAnsi"))
                    setDefaultFont(mllocal, value, 4);
                else if(key.equals("w:fareast") || key.equals("w:eastAsia"))
                    setDefaultFont(mllocal, value, 2);
                else if(key.equals("w:cs"))
                    setDefaultFont(mllocal, value, 1);
                else if(key.equals("w:hint")) {
                    Trace.hit();
                    String value2 = atts.getValueAt(p);
                    // The hint maps ansi to 0, eastAsia to 2 and cs to 1. Any other value fails
                    // the assertion.
                    if(value2.equals("ansi")) mllocal.document.getStyleSheet().getDefaultFonts().getFontHint().setValue(0);
                    else if(value2.equals("eastAsia")) mllocal.document.getStyleSheet().getDefaultFonts().getFontHint().setValue(2);
                    else if(value2.equals("cs")) mllocal.document.getStyleSheet().getDefaultFonts().getFontHint().setValue(1);
                    else AssertException._assert(false);
                }
                else AssertException._assert(false);
            }
        }
    }
    private static class fontsControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.fontsControls);
        }
    }
    private static class minorFont_csControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // typeface is read without a namespace prefix. A missing or empty value leaves the
            // earlier minor font in place.
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMinorFont(1, latin);
        }
    }
    private static class minorFont_eaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMinorFont(2, latin);
        }
    }
    private static class minorFont_latinControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            // The latin typeface fills slots 0, 3 and 4; ea uses 2 and cs uses 1.
            mllocal.document.getStyleSheet().setMinorFont(0, latin);
            mllocal.document.getStyleSheet().setMinorFont(3, latin);
            mllocal.document.getStyleSheet().setMinorFont(4, latin);
        }
    }
    private static class minorFontControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.minorFontControls);
        }
    }
    private static class majorFont_csControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMajorFont(1, latin);
        }
    }
    private static class majorFont_eaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMajorFont(2, latin);
        }
    }
    private static class majorFont_latinControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // typeface is read without a namespace prefix. A missing or empty value leaves the
            // earlier major font in place.
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            // The latin typeface fills slots 0, 3 and 4; ea uses 2 and cs uses 1.
            mllocal.document.getStyleSheet().setMajorFont(0, latin);
            mllocal.document.getStyleSheet().setMajorFont(3, latin);
            mllocal.document.getStyleSheet().setMajorFont(4, latin);
        }
    }
    private static class majorFontControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.majorFontControls);
        }
    }
    private static class tintControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The cast happens before the accepts check. A currentProperty of another type throws
            // ClassCastException even when the tag would not be accepted. Only accepted tags are
            // added to parentProperty.
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class shadeControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class satOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class satModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class satControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class redOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class redModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class redControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class lumOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class lumModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class lumControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class invGammaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class invControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class hueOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class hueModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class hueControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class greenOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class greenModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class greenControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class grayControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }
    private static class gammaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    /**
     * These maps are static, so every reader instance shares the same three.
     */
    private static Map shapeMap;
    private static Map floatMap;
    private ElementSection currentSection;
    private static class compControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            // The modifier is added to the current list only when isAllowed accepts the tag name;
            // otherwise it is dropped. The other alpha and blue modifier controls below follow the
            // same rule.
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class blueOffControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class blueModControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class blueControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class alphaOffControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class alphaModControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class alphaControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }
    private static class prstClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            // Each colour control passes its own qualified tag name, so applyColor can tell the
            // six colour forms apart.
            applyColor(rd, "a:prstClr", rd, attrs);
        }

    }
    private static class sysClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:sysClr", rd, attrs);
        }

    }
    private static class hslClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:hslClr", rd, attrs);
        }

    }
    private static class scrgbClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:scrgbClr", rd, attrs);
        }

    }
    private static class srgbClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:srgbClr", rd, attrs);
        }

    }
    private static class schemeClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:schemeClr", rd, attrs);
        }

    }
    private static class folHlinkControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            // The map is switched before the current property is fetched and added to the target
            // list, and setSpacing runs only after the property is in that list.
            setCurrentMap(rd, getFolHlinkMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class clrScheme_hlinkControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getClrSchemeHlinkMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class accent6Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            // accent1 through accent6 all share one map, so their child elements are handled the
            // same way.
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class accent5Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class accent4Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class accent3Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class accent2Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class accent1Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class lt2Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getLt2Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class dk2Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getDk2Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class lt1Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getLt1Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class dk1Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getDk1Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }
    private static class fmtSchemeControl extends WordMLControl {

        /**
         * The name attribute goes into a fresh AttrList on the theme, then the reader's current
         * format scheme is pointed at the theme's scheme for the children of this element.
         */
        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getFmtSchemeMap());
            AttrList b = new AttrList();
            b.add(new StyleSheet("name", attrs.getValue("name")));
            getTheme(rd).setFmtSchemeAttrs(b);
            setFmtScheme(rd, getTheme(rd).getFmtScheme());
        }

        /**
         * At the end of the element the current format scheme is cleared to null, so it applies
         * only between the start and end tags.
         */
        void apply(WordMLReader rd, String str) {
            setFmtScheme(rd, null);
        }

    }
    private static class clrSchemeControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getClrSchemeMap());
            AttrList b = new AttrList();
            b.add(new StyleSheet("name", attrs.getValue("name")));
            getTheme(rd).setClrSchemeAttrs(b);
            setClrScheme(rd, getTheme(rd).getClrScheme());
        }

        /**
         * Clearing at the end limits the current colour scheme to the children of this element.
         */
        void apply(WordMLReader rd, String str) {
            setClrScheme(rd, null);
        }

    }
    private static class fontSchemeControl extends WordMLControl {

        /**
         * The scheme name is stored twice: in the theme's font scheme attributes and in the report
         * properties.
         */
        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            AttrList b = new AttrList();
            b.add(new StyleSheet("name", attrs.getValue("name")));
            getTheme(rd).setFontSchemeAttrs(b);
            setCurrentMap(rd, getFontSchemeMap());
            getReport(rd).getProperties().setFontSchemeName(attrs.getValue("name"));
        }

    }
    private static class themeElementsControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getThemeElementsMap());
        }

        /**
         * The theme is published to the report properties only at the end tag, after every child
         * element has filled it in.
         */
        void apply(WordMLReader rd, String str) {
            getReport(rd).getProperties().setTheme(getTheme(rd));
        }

    }
    private static class TitleControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            // Each call appends info to the current title instead of replacing it, so text
            // delivered as "Ann" then "ual" ends up as "Annual". The subject, keywords,
            // description and author controls below follow the same rule.
            getReport(rd).getProperties().setTitle((getReport(rd).getProperties().getTitle() + info));
        }

    }
    private static class SubjectControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setSubject((getReport(rd).getProperties().getSubject() + info));
        }

    }
    private static class KeywordsControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setKeywords(getReport(rd).getProperties().getKeywords() + info);
        }

    }
    private static class DescriptionControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setDescription((getReport(rd).getProperties().getDescription() + info));
        }

    }
    private static class AuthorControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setAuthor((getReport(rd).getProperties().getAuthor() + info));
        }

    }
    private static class DocumentPropertiesControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getDocPropsMap());
        }

    }
    private static class AppVersionControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            try {
                // The version is parsed as a float and truncated, so "16.0" gives 16 and "12.5"
                // gives 12. Text that does not parse calls Check.trap and leaves the stored
                // version unchanged.
                float fVal = Float.parseFloat(info);
                getReport(rd).getProperties().setAppVersion((int) fVal);
            } catch (NumberFormatException ex) {
                Check.trap();
            }
        }

    }
    /**
     * Cursor state for the document being built: the open paragraph, run bounds, table, row and
     * cell with their props, the text gathered so far, and the mark stack.
     */
    private static class DocPos {
        public ElementPara para;
        public ElementChar startChar;
        public ElementChar endChar;
        public ElementChar lastChar;
        public LinkedList pendingRuns;
        public ElementTable table;
        public ArrayList cells;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public boolean inTable;
        public StringBuffer text;
        public int markIndex;
        public DocumentPart block;
        public int depth;

        public LinkedList markStack;

        public DocPos() {
            para = null;
            lastChar = null;
            endChar = null;
            startChar = null;
            table = null;
            cells = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            inTable = false;
            // pendingRuns starts null while text and markStack start empty, so a list has to be
            // assigned before runs are added.
            pendingRuns = null;
            text = new StringBuffer();
            // markIndex starts at -1 and depth at 0 in a fresh position.
            markIndex = -1;
            block = null;
            depth = 0;
            markStack = new LinkedList();
        }

        /**
         * A copy gets its own text buffer and markStack list, so appending to one copy's text or
         * pushing and popping its marks leaves the other alone. para, table, row, cell, block,
         * pendingRuns and cells are shared references, so changes to those objects show through
         * both copies.
         */
        public DocPos(DocPos pos) {
            para = pos.para;
            startChar = pos.startChar;
            endChar = pos.endChar;
            lastChar = pos.lastChar;
            pendingRuns = pos.pendingRuns;
            table = pos.table;
            cells = pos.cells;
            row = pos.row;
            cell = pos.cell;
            tableProps = pos.tableProps;
            rowProps = pos.rowProps;
            cellProps = pos.cellProps;
            inTable = pos.inTable;
            text = pos.text;
            // the copy gets its own text buffer
            text = new StringBuffer(pos.text.toString());
            markIndex = pos.markIndex;
            block = pos.block;
            depth = pos.depth;
            markStack = new LinkedList();
            // The mark elements themselves are shared; only the list holding them is new.
            markStack.addAll(pos.markStack);
        }
    }
}
