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
            if (documentType == 12 && stackVars.size() <= 1 && (transform.equals(wordPrefix + ":hdr") || transform.equals(wordPrefix + ":ftr"))) popDocPos();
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
     * each does nothing unless overridden.
     */
    private static class WordMLControl {
        private WordMLControl() {
            super();
        }

        void apply(WordMLReader wordMLReader, String elementStyle) throws TinyException, WordMLException {
        }

        void apply(WordMLReader wordMLReader, String s, String elementStyle) throws WordMLException {
        }

        void apply(WordMLReader wordMLReader, String s, XmlAttributes attributes) throws WordMLException {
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

}
