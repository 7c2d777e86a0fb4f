package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.AttributeList;
import net.evsavo.document.Document;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementNode;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementPresentation;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementShapeTree;
import net.evsavo.document.ElementSld;
import net.evsavo.document.ElementSlide;
import net.evsavo.document.ElementSlideLayout;
import net.evsavo.document.ElementSlideMaster;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListLevelStyles;
import net.evsavo.document.ParagraphRecord;
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.ShapeIndexRecord;
import net.evsavo.document.ShapeTreeElement;
import net.evsavo.document.StyleRecord;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Environment;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.FormatParser;
import net.evsavo.format.PackageReader;
import net.evsavo.format.wordml.FormatException;
import net.evsavo.xmlreport.ReportSettings;
import net.evsavo.xmlreport.TextMetricsService;

// Reads the XML parts of a presentation package into the document model.
public class PptxParser implements FormatParser {
    /**
     * One entry per open element: its resolved tag name and, when set, the map from child tag to
     * control. A null map means no controls at that level.
     */
    private static class StackVars {
        public String name;
        public Map variables;

        public StackVars(String name) {
            this.name = name;
            this.variables = null;
        }
    }

    /**
     * Handler for one tag. The no-op defaults let a control override only the events it needs.
     */
    private static class PptxControl {
        private PptxControl() {
        }

        void onStartElement(PptxParser parser, String str, TinyReadAttributes a) throws FormatException {
        }

        void onCharacters(PptxParser parser, String str, String str2) throws FormatException {
        }

        void onEndElement(PptxParser parser, String str) throws TinyException, FormatException {
        }
    }

    private static Map addState = new HashMap();
    private static Map corePropertiesControls;
    private static Map appendState;
    private static Map assignState;
    private static Map changeStateState;
    private static Map charAtState;
    private static Map classState;
    private static Map clearState;
    private static Map containsKeyState;
    private static Map presentationControls;
    private static Map slideMasterControls;
    private static Map slideControls;
    private static Map presentationPrControls;
    private static Map forNameState;
    private static Map getState;
    private static Map getAlignmentState;
    private static Map getAttrListState;
    private static Map getBitmapTypeState;
    private static Map getCharsetState;
    private static Map getChildrenState;
    private static Map getDefTextStyleHelperState;
    private static Map getDefaultTextStyleState;
    private static Map viewPrControls;
    private static Map getFirstIndentState;
    private static Map getFontState;
    private static Map getFontHintState;
    private static Map getFontSizeState;
    private static Map getForeColorState;
    private static Map getIDState;
    private static Map getIdState;
    private static Map getLandscapeState;
    private static Map getLastState;
    private static Map getLayoutFilenameState;
    private static Map getLeftIndentState;
    private static Map getLengthState;
    private static Map getListIndexState;
    private static Map getListLevelState;
    private static Map getLocalNameState;
    private static Map getLtrState;
    private static Map getMasterNameState;
    private static Map getMastersState;
    private static Map getPHIdxState;
    private static Map getPHTypeState;
    private static Map getPHidxState;
    private static Map getPHtypeState;
    private static Map getPaperHeightState;
    private static Map getPaperWidthState;
    private static Map getParentState;
    private static Map getPropsState;
    private static Map getQNameState;
    private static Map themeControls;
    private static Map getShapeTreeInstanceState;
    private static Map getShapesState;
    private static Map getSldSzState;
    private static Map getTagNameState;
    private static Map getTextState;
    private static Map getTxStylesState;
    private static Map getTypeState;
    private static Map getValueState;
    private static Map getVerticalTextAlignState;
    private static Map getVisPrState;
    private static Map getXfrmState;
    private static Map hasNextState;
    private static Map hasPreviousState;
    private static Map indexOfState;
    private static Map initCauseState;
    private static Map intValueState;
    private static Map isSetState;
    private static Map iteratorState;
    private static Map lastIndexOfState;
    private static Map lengthState;
    private static Map listIteratorState;
    private static Map newSlideState;
    private static Map newSlideLayoutState;
    private static Map newSlideMasterState;
    private static Map newThemeState;
    private static Map nextState;
    private static Map parseFloatState;
    private static Map parseIntState;
    private static Map previousState;
    private static Map putState;
    private static Map removeState;
    private static Map slideLayoutControls;
    private static Map rootNodeState;
    private static Map setBitmapTypeState;
    private static Map setBulletState;
    private static Map setDisplayHeightState;
    private static Map setDisplayWidthState;
    private static Map setFilenameState;
    private static Map setIdState;
    private static Map setImageIndexState;
    private static Map setIndState;
    private static Map setLeftState;
    private static Map setLegitState;
    private static Map setMasterNameState;
    private static Map setPadBottomState;
    private static Map setPadLeftState;
    private static Map setPadRightState;
    private static Map setPadTopState;
    private static Map setPageBreakState;
    private static Map setPosFromXState;
    private static Map setPosFromYState;
    private static Map setPresPropsState;
    private static Map setRPrState;
    private static Map setRelsMapState;
    private static Map setRotationState;
    private static Map setSldLayoutState;
    private static Map setTblStyleLstState;
    private static Map setTopState;
    private static Map setValueState;
    private static Map setValueNoDirtyState;
    private static Map setViewPrState;
    private static Map setWrapState;
    private static Map tblStyleLstControls;
    private static Map setYPosState;
    private static Map sizeState;
    private static Map startsWithState;
    private static Map stringToTypeNoErrorState;
    private static Map sublistValuesState;
    private static Map substringState;
    private static Map themeNameState;
    private static Map toStringState;
    private static Map shapeHandlers;
    private static Map textHandlers;
    private static Map cMap;
    private static Map bMap;
    private static Map dMap;
    private static Map fMap;
    private static Map paragraphControls;
    private static Map runPropControls;
    private static Map attributeHandlers;
    private static Map cellBorderControls;
    private static Map tableRowControls;
    private static Map graphicFrameNvControls;
    private static Map graphicFrameLocksControls;
    private static Map tableStyleIdControls;
    private static Map tableControls;
    private static Map gridColControls;
    private static Map lineStyleControls;
    private static Map defaultRPrControls;
    private static Map pathStyles;
    private static Map rControls;
    private Document document;
    private int version = 7;
    private Property currentProperty2;
    private ElementNode currentNode;
    private LinkedList contextStack = new LinkedList();
    private ListLevelStyles sourceDocument;
    private int depth;
    private int lineNumber;
    private int runCount;
    private boolean inTextBody;
    private String currentPart;
    private int groupDepth = 0;
    private ElementPresentation presentation = new ElementPresentation();
    private Property currentProperty3;
    private Property extentProp;
    private Property gridProp;
    private ListDefinition bitmapInfo;
    private boolean inPresentation;
    private boolean inShape;
    private Property blipProperty;
    private Property nameProp;
    private Property geometryProperty;
    private Property qualifierProp;
    private Property titleProp;
    private Property uriProp;
    private boolean hiddenFlag;
    private boolean skipFlag;
    private boolean zFlag;
    private boolean behindDoc;
    private boolean bFlag;
    private boolean dataNodeProp;
    private int slideCount = 0;
    private boolean jointFlag;
    private Property lastProperty;
    private Property anchorProp;
    private Property currentProperty;
    private boolean groupFlag;
    private boolean highlightFlag;
    private boolean inSlideLayout;
    private boolean isLayout;
    private Property mainProp;
    private Property masterProperty;
    private boolean outlineFlag;
    private Property paragraphProperty;
    private Property qiProp;
    private Property runProp;
    private Property textProp;
    private boolean uiFlag;
    private boolean vFlag;
    private PropertyItem wItem;
    private Property textProperty;
    private Property yProp;
    private Property iProp;
    private Property zProp;
    private ShapeTreeElement currentShape;
    private Property bAttr;
    private Property dProp;
    private boolean fillFlag;
    private boolean inXfrm;
    private Property shapeProp;
    private Property attrProp;
    private ElementSlideLayout slideLayout;
    private ElementSld slide;
    private pptTheme theme;
    private Property kProp;
    private Property layoutProp;
    private Property masterProp;
    private Map themeColors;
    private Map masterMap;
    private Map colorSchemeMap;
    private boolean qFlag;
    private String rawText;
    private boolean tFlag;
    private Property uProp;
    private Property vProp;
    private Property wProp;
    private Property xProp;
    private Property yLayoutProp;
    private Property introProp;
    private Property zoneProp;
    private Property colorProp;
    private Property bodyProp;
    private Property dataProp;
    private Property frameProp;
    private Property jointProp;
    private Property sizeProp;
    private Property anchorZProp;
    private Property extendProp;
    private Property gapProp;
    private Property headerProp;
    private Property keyProp;
    private Property listProp;
    private Property mediaZProp;
    private Property notesProp;
    private Property outlineProp;
    private Property posProp;
    private Property quoteProp;
    private Property rZProp;
    private Property tProp;
    private boolean usedFlag;
    private Property valueProp;
    private Property widthProp;
    private Property viewPrProp;
    private Property tableStyleProp;
    private Property iZProp;
    private Property zZProp;
    private Property cProp;
    private Property bProp;
    private boolean dFlag;
    private Property fProp;
    private boolean jFlag;
    private Property sProp;
    private boolean aZFlag;
    private Property eProp;
    private Property gProp;
    private Property hProp;
    private Property kZProp;
    private Property presentationPrProp;
    private Property mProp;
    private Property nProp;
    private Property oProp;
    private Property pProp;
    private Property qProp;
    private Property rProp;
    private Property tProp2;
    private Property uProp2;
    private Property vProp2;
    private Property wProp2;
    private LinkedList pendingList;
    private boolean yFlag;
    private boolean iFlag;
    private boolean usesTheme;
    private boolean cFlag;
    private Property bcProp;
    private boolean dcFlag;
    private boolean inSlide;
    private ElementSlide newSlide;
    private ElementShapeTree shapeTree;
    private Property acProp;
    private Property ecProp;
    private Property gcProp;
    private boolean useShapeElement;
    private boolean kFlag;
    private boolean lFlag;
    private ElementSlideMaster newMaster;
    private boolean inSlideMaster;
    private ElementSection layoutSection;
    private boolean pFlag;
    private ArrayList collected;
    private StyleRecord style;
    private ShapeIndexRecord shapeIndexRecord;
    private ListDefinition shapeRecordCurrent;
    private ParagraphRecord paragraphRecord;
    private int count;
    private String nameBuffer = "";
    private int yCount = 0;
    private ElementBlock blockElement;
    private ElementTextbox textbox;
    private ElementPict picture;
    private String currentImagePath;
    private String lastImagePath;
    private Map imageIndexes;
    private boolean inProps;
    private boolean sFlag;
    private boolean aFlag;
    private List stateStack;
    private int elementCount;
    private int depthLimit;
    private PptxControl control;
    private String currentTag;
    private LinkedList tagPath = new LinkedList();
    private LinkedList propertyStack = new LinkedList();
    private String lastTag;
    private String pTag;
    private LinkedList docPosStack;
    PackageReader packageReader;
    private int dpi = 96;
    private int maxLevel = 20;
    private String drawingPrefix = "a";
    private String corePrefix = "cp";
    private String amlPrefix = "aml";
    private String dtPrefix = "dt";
    private String htmlPrefix = "html";
    private String officePrefix = "o";
    private String relPrefix = "r";
    private String ssPrefix = "ss";
    private String vmlPrefix = "v";
    private String wordPrefix = "w";
    private String w10Prefix = "w10";
    private String excelPrefix = "x";
    private String xdrPrefix = "xdr";
    private Map shapeIdMap = new HashMap();
    private Map idMap = new HashMap();
    private Map styleMap = new HashMap();
    private Map fontCache = new HashMap();
    private static TextMetricsService metrics = new TextMetricsService();
    private boolean emitText = true;
    public Property tableProps;

    private void pushPos() {
        this.docPosStack.add(new DocPos());
    }

    private void pushSublist(DocPos p) {
        this.docPosStack.add(new DocPos(p));
    }

    private void popPos() {
        this.docPosStack.removeLast();
    }

    private DocPos peekPos() {
        return (DocPos) this.docPosStack.getLast();
    }

    /**
     * The map goes on the top entry, which is the root element just pushed. Its children find it
     * as their parent's map in startElement.
     */
    private void setStateMap(Map m) {
        ((StackVars) this.stateStack.get(this.stateStack.size() - 1)).variables = m;
    }

    public PptxParser(PackageReader packageReader) {
        this.packageReader = packageReader;
        this.version = 10;
        this.document = new Document();
        this.document.getHeader().setHeight(this.version);
        this.document.getHeader().setPresentation(true);
        this.layoutSection = this.document.getHeader().getDefaultSection();
        this.inProps = false;
        this.sFlag = false;
        this.aFlag = false;
        this.stateStack = new ArrayList();
        this.elementCount = 0;
        this.depthLimit = -1;
        this.control = null;
        this.docPosStack = new LinkedList();
        // One position for the document body is pushed before parsing, so peekPos has an entry
        // when slide sections are added.
        pushPos();
        peekPos().container = this.document.getBody();
        this.imageIndexes = new HashMap();
        this.collected = new ArrayList();
        initControls();
        // A non-empty default.image.dpi setting replaces the default of 96. A non-numeric value
        // makes the constructor throw NumberFormatException.
        String dpiText = ReportSettings.getProperty("default.image.dpi");
        if (dpiText != null && dpiText.length() > 0) {
            this.dpi = Integer.parseInt(dpiText);
        }
    }

    /**
     * Disposes the document and empties the position and state stacks. The body position pushed by
     * the constructor is gone afterwards.
     */
    public void reset() {
        this.document.dispose();
        this.layoutSection = null;
        this.docPosStack.clear();
        this.stateStack.clear();
    }

    public Document getDocument() {
        return this.document;
    }

    public void parse(InputStream in) throws FormatException, IOException {
        try {
            Environment.check();
            PackageReader reader = new PackageReader(10, in);
            reader.setHandler(this);
            reader.parse();
            return;
        } catch (TinyException e) {
            // A FormatException thrown inside a callback arrives wrapped in a TinyException. It is
            // rethrown as is, so the caller sees its own code and message. Other failures are
            // wrapped together with the current element path and count.
            if (e.getCause() instanceof FormatException) {
                throw ((FormatException) e.getCause());
            }
            throw new FormatException(e, 2, getPath(), getElementCount());
        }
    }

    public String getPath() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.stateStack.size(); i++) {
            sb.append(((StackVars) this.stateStack.get(i)).name).append('/');
        }
        // Every name is followed by '/', and the substring keeps the whole buffer, so the result
        // ends in a slash, e.g. "p:sld/p:cSld/".
        return sb.substring(0, sb.length());
    }

    public int getElementCount() {
        return this.elementCount;
    }

    public void startDocument() {
        // Clearing inProps sends the first element of each part through handleRootElement. Every
        // later element of the part is treated as content.
        this.inProps = false;
    }

    public void endDocument() {
    }

    public void startElement(String ns, String name, String qname, TinyReadAttributes a) throws TinyException {
        this.tagPath.add(qname);
        try {
            String tag = resolveTagName(qname, name);
            // Elements with the v: prefix return before the element count and the state stack are
            // touched, so they never get a state entry or a node.
            if (tag.startsWith("v:")) {
                return;
            }
            // Counts only elements that get a state entry. The count is reported with errors.
            this.elementCount++;
            this.stateStack.add(new StackVars(tag));
            this.control = null;
            if (this.inProps) {
                ElementNode node;
                // Only a:tableStyleId and a:t become PropertyItem nodes. endElement tests the same
                // two names to cast the node it restores, so both lists must change together.
                if (tag.equals("a:tableStyleId") || tag.equals("a:t")) {
                    node = new PropertyItem(tag, buildAttributes(a));
                } else {
                    node = new Property(tag, buildAttributes(a));
                }
                this.propertyStack.add(node);
                // A depthLimit of -1 means no limit. At or beyond the limit depth, nodes are still
                // pushed on the property stack, which keeps endElement's pop balanced, but they
                // are not attached anywhere.
                if (this.depthLimit == -1 || this.stateStack.size() < this.depthLimit) {
                    // The iterator starts just below the entry pushed above, so previous() yields
                    // the parent's state. The parent's control map decides how this child is
                    // handled.
                    ListIterator iter = this.stateStack.listIterator(this.stateStack.size() - 1);
                    // With no parent entry the node stays on the property stack but is neither
                    // attached nor made current.
                    if (!iter.hasPrevious()) {
                        return;
                    }
                    StackVars v = (StackVars) iter.previous();
                    if (v.variables != null) {
                        this.control = (PptxControl) v.variables.get(tag);
                        // Without a control for this tag the node is appended to the current node
                        // and becomes current. This is the same as when the parent has no control
                        // map.
                        if (this.control == null) {
                            this.currentNode.add(node);
                            this.currentNode = node;
                            return;
                        }
                        // With a control, the node becomes current but is not appended here.
                        // Attaching it, if at all, is left to onStartElement.
                        this.currentNode = node;
                        this.currentTag = tag;
                        this.control.onStartElement(this, tag, a);
                        this.lastTag = tag;
                        return;
                    }
                    this.currentNode.add(node);
                    this.currentNode = node;
                    return;
                }
                return;
            }
            handleRootElement(tag, a);
        } catch (FormatException e) {
            throw new TinyException(e);
        }
    }

    public void endElement(String ns, String name, String qname) throws TinyException {
        this.tagPath.remove(this.tagPath.size() - 1);
        this.propertyStack.remove(this.propertyStack.size() - 1);
        if (this.propertyStack.size() != 0) {
            String name2 = ((ElementNode) this.propertyStack.getLast()).getTagName();
            if (name2.equals("a:tableStyleId") || name2.equals("a:t")) {
                // Makes the enclosing node current again after the closed one is popped. The cast
                // must match the class startElement chose for these tag names.
                this.currentNode = (PropertyItem) this.propertyStack.getLast();
            } else {
                this.currentNode = (Property) this.propertyStack.getLast();
            }
        }
        try {
            String tag = resolveTagName(qname, name);
            if (this.depthLimit == -1) {
                // only the nearest enclosing element with a control map handles the end tag
                ListIterator i = this.stateStack.listIterator(this.stateStack.size() - 1);
                while (i.hasPrevious()) {
                    StackVars v = (StackVars) i.previous();
                    if (v.variables != null) {
                        PptxControl l = (PptxControl) v.variables.get(tag);
                        if (l != null) {
                            l.onEndElement(this, tag);
                        }
                        // The search stops at the first map found, even when it has no entry for
                        // this tag. A control further up never sees the end tag.
                        break;
                    }
                }
            }
            this.stateStack.remove(this.stateStack.size() - 1);
            // The control is dropped on every end tag, so text that follows a closed child is not
            // passed to the parent's control.
            this.control = null;
            if (this.version == 12 && this.stateStack.size() <= 1 && (tag.equals(this.wordPrefix + ":hdr") || tag.equals(this.wordPrefix + ":ftr"))) {
                popPos();
            }
            // When depthLimit is -1 this test is never true. Otherwise the limit is lifted once
            // the stack drops below the depth that set it.
            if (this.stateStack.size() < this.depthLimit) {
                this.depthLimit = -1;
            }
        } catch (FormatException e) {
            throw new TinyException(e);
        }
    }

    public void characters(char[] chars, int st, int len) throws TinyException {
        try {
            if (this.control != null) {
                this.control.onCharacters(this, this.currentTag, new String(chars, st, len));
            }
        } catch (FormatException e) {
            throw new TinyException(e);
        }
    }

    private void handleRootElement(String tag, TinyReadAttributes a) throws FormatException {
        if (this.currentNode != null) {
            // The previous current node is saved on contextStack before the new root replaces it.
            this.contextStack.add(this.currentNode);
        }
        this.currentProperty2 = new Property(tag, buildAttributes(a));
        this.currentNode = this.currentProperty2;
        this.propertyStack.add(this.currentNode);
        this.inSlide = false;
        this.inSlideLayout = false;
        this.inPresentation = false;
        this.aFlag = false;
        // The attribute list may be null, so both attribute reads in this method are guarded.
        if (a != null) {
            // Namespace declarations on the root are read before the tag is matched below, because
            // the core and drawing checks use the prefixes declared here. For example, "xmlns:a"
            // gives the prefix "a".
            for (int i = 0; i < a.getLength(); i++) {
                String uri = a.getValue(i);
                String attr = getAttributeName(a, i);
                if (attr.startsWith("xmlns:")) {
                    if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/main")) {
                        this.drawingPrefix = attr.substring(6);
                    } else if (uri.equals("http://schemas.microsoft.com/aml/2001/core")) {
                        this.amlPrefix = attr.substring(6);
                    } else if (uri.equals("http://schemas.openxmlformats.org/package/2006/metadata/core-properties")) {
                        this.corePrefix = attr.substring(6);
                    } else if (uri.equals("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882")) {
                        this.dtPrefix = attr.substring(6);
                    } else if (uri.equals("http://www.w3.org/TR/REC-html40")) {
                        this.htmlPrefix = attr.substring(6);
                    } else if (uri.equals("urn:schemas-microsoft-com:office:office")) {
                        this.officePrefix = attr.substring(6);
                    } else if (uri.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
                        this.relPrefix = attr.substring(6);
                    } else if (uri.equals("urn:schemas-microsoft-com:office:spreadsheet")) {
                        this.ssPrefix = attr.substring(6);
                    } else if (uri.equals("urn:schemas-microsoft-com:vml")) {
                        this.vmlPrefix = attr.substring(6);
                    } else if (uri.equals("http://schemas.microsoft.com/office/word/2003/wordml")) {
                        this.wordPrefix = attr.substring(6);
                    } else if (uri.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main")) {
                        this.wordPrefix = attr.substring(6);
                    } else if (uri.equals("urn:schemas-microsoft-com:office:word")) {
                        this.w10Prefix = attr.substring(6);
                    } else if (uri.equals("urn:schemas-microsoft-com:office:excel")) {
                        this.excelPrefix = attr.substring(6);
                    }
                }
            }
        }
        if (tag.equals(this.corePrefix + ":coreProperties")) {
            this.inProps = true;
            setStateMap(corePropertiesControls);
        } else if (tag.equals(this.drawingPrefix + ":theme")) {
            this.currentPart = this.packageReader.getPartPath();
            String rels = relsPath(this.currentPart);
            this.inProps = true;
            // The theme name is null when the root has no attributes or no name attribute. In that
            // case the header keeps its earlier name, while the theme object still receives the
            // null.
            String themename = a == null ? null : a.getValue("name");
            if (themename != null) {
                this.document.getHeader().setThemeName(themename);
            }
            // Theme controls and the theme object are set up only when version is 10, the value
            // the constructor assigns.
            if (this.version == 10) {
                setStateMap(themeControls);
                this.theme = this.presentation.newTheme();
                this.theme.setRelsMap(this.packageReader.loadRelationships(rels));
                this.theme.themeName = themename;
                this.currentPart = this.packageReader.getPartPath();
                this.currentPart = getFileName(this.currentPart);
                this.theme.setFilename(this.currentPart);
                this.usesTheme = true;
            }
            this.sourceDocument = this.presentation.getDefTextStyleHelper();
        } else if (tag.equals("p:presentation")) {
            this.currentPart = this.packageReader.getPartPath();
            this.inProps = true;
            this.inPresentation = true;
            setStateMap(presentationControls);
            this.document.getHeader().addElement(this.presentation);
            this.pendingList = new LinkedList();
            this.colorSchemeMap = new HashMap();
            this.themeColors = new HashMap();
            this.masterMap = new HashMap();
            // Assigns the same map object, so image indexes added later in parsing are visible
            // through the presentation.
            this.presentation.pictCacheNames = this.imageIndexes;
        } else if (tag.equals("p:sldMaster")) {
            this.currentPart = this.packageReader.getPartPath();
            String rels2 = relsPath(this.currentPart);
            this.inProps = true;
            setStateMap(slideMasterControls);
            this.presentation.changeState(0);
            this.document.getHeader().getDefaultSection().getLandscape().setValue(true);
            this.newMaster = this.presentation.newSlideMaster();
            this.slide = this.newMaster;
            this.currentPart = this.packageReader.getPartPath();
            this.currentPart = getFileName(this.currentPart);
            this.slide.setFilename(this.currentPart);
            int idx = this.currentPart.lastIndexOf(".xml");
            // The id is the text between the 11-character prefix and the last ".xml", e.g.
            // "slideMaster3.xml" gives 3. A name without a number there makes parseInt throw.
            int num = Integer.parseInt(this.currentPart.substring(11, idx));
            this.slide.setId(num);
            this.inSlideMaster = true;
            this.slide.rootNode = this.currentProperty2;
            this.slide.setRelsMap(this.packageReader.loadRelationships(rels2));
        } else if (tag.equals("p:sld")) {
            this.inProps = true;
            this.lineNumber = -100;
            this.inTextBody = true;
            this.runCount = 0;
            this.currentPart = this.packageReader.getPartPath();
            String rels3 = relsPath(this.currentPart);
            setStateMap(slideControls);
            this.presentation.changeState(2);
            this.newSlide = this.presentation.newSlide();
            this.slide = this.newSlide;
            this.currentPart = getFileName(this.currentPart);
            this.slide.setFilename(this.currentPart);
            int idx2 = this.currentPart.lastIndexOf(".xml");
            // Same rule with a 5-character prefix: "slide12.xml" gives 12.
            int num2 = Integer.parseInt(this.currentPart.substring(5, idx2));
            this.slide.setId(num2);
            this.inSlide = true;
            ElementSection section = new ElementSection(this.document.getHeader().getDefaultSection(), false);
            section.getLandscape().setValue(true);
            // The slide size comes from the presentation's sldSz. Both cx and cy must be present
            // as integers, or parseInt throws before the section is added.
            Property sldSz = this.presentation.getSldSz();
            AttributeList atts = new AttributeList(sldSz.getAttrList());
            int width = Integer.parseInt(atts.getAttributeValue("cx"));
            int height = Integer.parseInt(atts.getAttributeValue("cy"));
            section.getPaperWidth().setValue(convertEmu(width));
            section.getPaperHeight().setValue(convertEmu(height));
            // The first slide starts without a page break, and every later slide begins on a new
            // page.
            if (this.slideCount > 0) {
                section.setPageBreak(1);
            } else {
                section.setPageBreak(0);
            }
            this.layoutSection = section;
            this.layoutSection.getFilename().setValue(this.currentPart);
            // The section goes into the container on top of the position stack, which the
            // constructor set to the document body.
            peekPos().container.add(this.layoutSection);
            this.slide.setRelsMap(this.packageReader.loadRelationships(rels3));
            this.slide.rootNode = this.currentProperty2;
            this.pFlag = false;
            this.slideCount++;
        } else if (tag.equals("p:sldLayout")) {
            this.inProps = true;
            setStateMap(slideLayoutControls);
            this.presentation.changeState(1);
            this.slideLayout = this.presentation.newSlideLayout();
            this.document.getHeader().getDefaultSection().getLandscape().setValue(true);
            this.slide = this.slideLayout;
            this.currentPart = this.packageReader.getPartPath();
            String rels4 = relsPath(this.currentPart);
            this.currentPart = getFileName(this.currentPart);
            this.slide.setFilename(this.currentPart);
            int idx3 = this.currentPart.lastIndexOf(".xml");
            // "slideLayout" is also 11 characters, so "slideLayout4.xml" gives 4.
            int num3 = Integer.parseInt(this.currentPart.substring(11, idx3));
            this.slide.setId(num3);
            this.slideLayout.setSldLayout((Property) this.currentNode);
            // The master comes from relationship rId1. A target containing "slideMaster" is cut
            // back to start there, e.g. "../slideMasters/slideMaster1.xml" becomes
            // "slideMaster1.xml". Any other target is kept whole.
            String master = this.packageReader.getRelationship((Object) "rId1").getTarget();
            int n = master.lastIndexOf("slideMaster");
            if (n != -1) {
                master = master.substring(n);
            }
            this.slideLayout.setMasterName(master);
            this.slide.rootNode = this.currentProperty2;
            this.slide.setRelsMap(this.packageReader.loadRelationships(rels4));
            this.inSlideLayout = true;
        } else if (tag.equals("p:presentationPr")) {
            this.currentPart = this.packageReader.getPartPath();
            this.inProps = true;
            setStateMap(presentationPrControls);
            // The cast holds because currentNode was set to the new root Property at the start of
            // this method. The same applies to the table style and view branches below.
            this.presentationPrProp = (Property) this.currentNode;
            this.presentation.setPresProps(this.presentationPrProp);
        } else if (tag.equals("a:tblStyleLst")) {
            this.currentPart = this.packageReader.getPartPath();
            this.inProps = true;
            setStateMap(tblStyleLstControls);
            this.tableStyleProp = (Property) this.currentNode;
            this.presentation.setTblStyleLst(this.tableStyleProp);
        } else if (tag.equals("p:viewPr")) {
            this.currentPart = this.packageReader.getPartPath();
            this.inProps = true;
            setStateMap(viewPrControls);
            this.viewPrProp = (Property) this.currentNode;
            this.presentation.setViewPr(this.viewPrProp);
        } else {
            // Any other root element is rejected, so only the part types listed above are
            // accepted.
            Environment.check();
            throw new FormatException(2, tag, 1);
        }
    }

    // Path of the relationships part that belongs to the given part, with forward slashes.
    private String relsPath(String filename) {
        // The part path must use backslashes and contain at least one, or substring receives -1
        // and throws. For example, "ppt\slides\slide1.xml" gives
        // "ppt/slides/_rels/slide1.xml.rels".
        String temp = filename.substring(0, filename.lastIndexOf("\\"));
        String temp2 = temp + "\\_rels";
        return replaceAll(temp2 + filename.substring(filename.lastIndexOf("\\")) + ".rels", "\\", "/");
    }

    /**
     * Replaces literal text. Unlike String.replaceAll, the pattern is not a regular expression, so
     * a single backslash needs no escaping. The pattern must not be empty: indexOf("") is 0 and
     * the loop would never end.
     */
    private String replaceAll(String original, String pattern, String replace) {
        String result = "";
        while (original.indexOf(pattern) != -1) {
            String part = original.substring(0, original.indexOf(pattern));
            result = result + part + replace;
            original = original.substring(original.indexOf(pattern) + pattern.length());
        }
        return result + original;
    }

}
