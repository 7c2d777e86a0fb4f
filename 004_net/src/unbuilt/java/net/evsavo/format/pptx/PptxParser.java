/*
 * Builds the document model from the XML parts of a presentation package by acting as the event
 * handler for a package reader. The first start tag of each part goes to handleRootElement, which
 * creates the model object for that part and attaches a table of tag handlers to it. Later start
 * tags become Property nodes under that root, or go to the PptxControl that the nearest table maps
 * them to. startElement and endElement push and pop several stacks in step: element names with
 * their handler tables, open property nodes, the raw tag path and document positions. Bullet,
 * numbering, indent, size and font values for slide paragraphs are looked up on the paragraph,
 * then on the matching placeholder in the slide layout and slide master, and then in the master
 * text styles. Those lookups need the presentation, layout and master parts to be parsed before
 * the slides.
 */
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
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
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
import java.util.Iterator;
import java.util.Set;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ListLevel;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.XmlAttribute;
import net.evsavo.format.ColorRef;
import net.evsavo.util.FontUtils;
import net.evsavo.document.AttributeReader;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementPara;
import net.evsavo.document.Style;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.wordml.WordMlException;
import net.evsavo.util.AssertException;

// Reads the XML parts of a presentation package into the document model.
public class PptxParser implements FormatParser {
    /**
     * One entry per open element on stateStack. variables maps child tag names to PptxControl
     * handlers; while it is null, children of this element are appended to the property tree
     * without any handler.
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
     * Base handler whose hooks all do nothing, so a subclass only overrides the events it cares
     * about. The parser calls onStartElement, onCharacters and onEndElement on the control it
     * finds in a handler table; the subclasses below override startElement2, handleText and
     * endElement2.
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

		void startElement2(PptxParser parser, String name, TinyReadAttributes attr) throws WordMlException {
		}
		void handleText(PptxParser parser, String name, String value) throws WordMlException {
		}
		void endElement2(PptxParser parser, String name) throws TinyException, WordMlException {
		}
    }

    private static Map addState = new HashMap();
    /**
     * Static tables are shared by every parser instance. handleRootElement installs the ones for
     * core properties, theme, presentation, master, slide, layout, presentationPr, tblStyleLst and
     * viewPr as the handler table of the part's root element.
     */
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
    /**
     * Model that this parser fills and that getDocument returns; reset disposes it.
     */
    private Document document;
    /**
     * The constructor replaces this with 10, and the theme root only installs its handlers and
     * builds a theme object when the value is 10.
     */
    private int version = 7;
    private Property currentProperty2;
    private ElementNode currentNode;
    /**
     * When a new root element starts while a node is still current, that node is saved here before
     * the root's Property replaces it.
     */
    private LinkedList contextStack = new LinkedList();
    private ListLevelStyles sourceDocument;
    private int depth;
    private int lineNumber;
    private int runCount;
    private boolean inTextBody;
    /**
     * Starts as the package reader's part path. For themes, masters, slides and layouts it is then
     * cut down to the file name, which those model objects take as their filename.
     */
    private String currentPart;
    /**
     * Counter given out as the template id of each new list definition, increased once per
     * createListDefinition call.
     */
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
    /**
     * Number of slide roots seen so far. The first slide's section gets page break 0 and every
     * later slide's section gets 1.
     */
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
    /**
     * Set only while a slide part is being read; findLayoutFilename reads slide relationships only
     * when this is true.
     */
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
    /**
     * Starts as the header's default section and then becomes the section of the current slide.
     * The layout and master lookups cache the resolved layout filename on it.
     */
    private ElementSection layoutSection;
    private boolean pFlag;
    private ArrayList collected;
    private StyleRecord style;
    private ListCounter shapeIndexRecord;
    private ListDefinition shapeRecordCurrent;
    private ListLevel paragraphRecord;
    /**
     * Level that buildListLevel handled last. A repeated level is skipped, and
     * createListDefinition resets the value to 0 for each new shape.
     */
    private int count;
    /**
     * Initialised to an empty string.
     */
    private String nameBuffer = "";
    private int yCount = 0;
    private ElementBlock blockElement;
    private ElementTextbox textbox;
    private ElementPict picture;
    private String currentImagePath;
    private String lastImagePath;
    /**
     * Shared with the presentation as its pictCacheNames when the presentation root is read, so
     * both see the same entries.
     */
    private Map imageIndexes;
    /**
     * False until a root element is accepted. While it is false, every start tag is treated as a
     * part root; handleRootElement sets it to true for each root tag it recognises.
     */
    private boolean inProps;
    private boolean sFlag;
    private boolean aFlag;
    /**
     * Stack of StackVars, one per open element that was not skipped. Its size is the nesting depth
     * compared with depthLimit, and getPath joins its names.
     */
    private List stateStack;
    private int elementCount;
    /**
     * -1 means there is no limit. Otherwise start tags at or below this stack depth get a node but
     * no handler or attachment, and the limit is cleared once endElement drops the stack below it.
     */
    private int depthLimit;
    /**
     * Handler chosen for the latest start tag. Each start and end tag clears it, so characters
     * only reaches a handler for text that comes before that element's first child or end tag.
     */
    private PptxControl control;
    private String currentTag;
    /**
     * Qualified names of every open element, including v: elements, added and removed in step by
     * startElement and endElement.
     */
    private LinkedList tagPath = new LinkedList();
    /**
     * Open property nodes, one per started element that is not a v: element. After an end tag, its
     * top becomes currentNode again.
     */
    private LinkedList propertyStack = new LinkedList();
    private String lastTag;
    private String pTag;
    /**
     * Stack of output positions. The constructor seeds it with one position whose container is the
     * document body, and slide sections are added to the container of the top position.
     */
    private LinkedList docPosStack;
    PackageReader packageReader;
    /**
     * Image resolution; the constructor overrides it with the default.image.dpi report setting
     * when that setting is not empty.
     */
    private int dpi = 96;
    private int maxLevel = 20;
    /**
     * Default namespace prefixes. handleRootElement replaces one whenever the root declares an
     * xmlns: attribute with the matching namespace URI, and the core-properties and theme root
     * tests are built from these prefixes.
     */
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
    /**
     * Maps a shape key (parent id × 100 + shape id) to the index of that shape's list definition
     * in the header.
     */
    private Map shapeIdMap = new HashMap();
    /**
     * Maps the same shape key to the index of its list counter in the header; hasIndexRecord tests
     * this map.
     */
    private Map idMap = new HashMap();
    private Map styleMap = new HashMap();
    /**
     * Typeface name to FontInfo, so lookupFont runs at most once per typeface per parser.
     */
    private Map fontCache = new HashMap();
    private static TextMetricsService metrics = new TextMetricsService();
    private boolean emitText = true;
    public Property tableProps;

    /**
     * Pushes a new default position. The constructor uses this for the first entry and then points
     * it at the document body.
     */
    private void pushPos() {
        this.docPosStack.add(new DocPos());
    }

    /**
     * Pushes a new position built from an existing one, so later changes to the new entry leave
     * the given position untouched.
     */
    private void pushSublist(DocPos p) {
        this.docPosStack.add(new DocPos(p));
    }

    /**
     * LinkedList.removeLast throws NoSuchElementException on an empty list, for example after
     * reset has cleared the stack.
     */
    private void popPos() {
        this.docPosStack.removeLast();
    }

    /**
     * Returns the top position without removing it; like popPos, it throws on an empty stack.
     */
    private DocPos peekPos() {
        return (DocPos) this.docPosStack.getLast();
    }

    /**
     * Attaches a handler table to the element that was pushed last, so that element's children are
     * dispatched through it. stateStack must not be empty.
     */
    private void setStateMap(Map m) {
        ((StackVars) this.stateStack.get(this.stateStack.size() - 1)).variables = m;
    }

    /**
     * Prepares an empty presentation document, a single body position and an empty state stack
     * before any event arrives.
     */
    public PptxParser(PackageReader packageReader) {
        this.packageReader = packageReader;
        this.version = 10;
        this.document = new Document();
        this.document.getHeader().setHeight(this.version);
        this.document.getHeader().setPresentation(true);
        // Slide lookups use the default section until the first slide root replaces it.
        this.layoutSection = this.document.getHeader().getDefaultSection();
        this.inProps = false;
        this.sFlag = false;
        this.aFlag = false;
        this.stateStack = new ArrayList();
        this.elementCount = 0;
        this.depthLimit = -1;
        this.control = null;
        this.docPosStack = new LinkedList();
        // The first position must exist before any slide root, because slide sections are added to
        // peekPos().container.
        pushPos();
        peekPos().container = this.document.getBody();
        this.imageIndexes = new HashMap();
        this.collected = new ArrayList();
        initControls();
        // A non-empty setting that is not an integer makes Integer.parseInt throw here, so
        // construction fails.
        String dpiText = ReportSettings.getProperty("default.image.dpi");
        if (dpiText != null && dpiText.length() > 0) {
            this.dpi = Integer.parseInt(dpiText);
        }
    }

    /**
     * After reset, docPosStack is empty, so the next slide root's peekPos would throw until a
     * position is pushed again.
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

    /**
     * The model is built as a side effect of the handler calls, and the result is read through
     * getDocument afterwards.
     */
    public void parse(InputStream in) throws FormatException, IOException {
        try {
            Environment.check();
            // A new reader is built on the stream with this parser as its handler; the
            // packageReader field is what the root handlers read part paths and relationships
            // from.
            PackageReader reader = new PackageReader(10, in);
            reader.setHandler(this);
            reader.parse();
            return;
        } catch (TinyException e) {
            // Handler methods wrap FormatException in TinyException, so this unwraps it and
            // rethrows the original. Any other TinyException is wrapped with the current element
            // path and element count.
            if (e.getCause() instanceof FormatException) {
                throw ((FormatException) e.getCause());
            }
            throw new FormatException(e, 2, getPath(), getElementCount());
        }
    }

    /**
     * Joins the open element names with a slash after each one, keeping the trailing slash; for
     * example p:sld then p:cSld gives "p:sld/p:cSld/".
     */
    public String getPath() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.stateStack.size(); i++) {
            sb.append(((StackVars) this.stateStack.get(i)).name).append('/');
        }
        return sb.substring(0, sb.length());
    }

    /**
     * Counts start tags from the first one, excluding v: elements, so an error report shows how
     * far parsing got.
     */
    public int getElementCount() {
        return this.elementCount;
    }

    /**
     * Clearing inProps makes the next start tag go to handleRootElement as a part root.
     */
    public void startDocument() {
        this.inProps = false;
    }

    public void endDocument() {
    }

    /**
     * Elements inside a part become Property nodes, or PropertyItem nodes for a:tableStyleId and
     * a:t. Each node is attached under currentNode, or given to the handler that the parent's
     * table maps the tag to.
     */
    public void startElement(String ns, String name, String qname, TinyReadAttributes a) throws TinyException {
        // The tag is added before the v: test, because endElement always removes one tag path
        // entry first.
        this.tagPath.add(qname);
        try {
            String tag = resolveTagName(qname, name);
            // v: elements return here with no state entry, count or node; endElement returns early
            // for the same prefix so the stacks stay balanced.
            if (tag.startsWith("v:")) {
                return;
            }
            this.elementCount++;
            this.stateStack.add(new StackVars(tag));
            // Cleared so characters never reaches a handler set for an earlier element.
            this.control = null;
            if (this.inProps) {
                ElementNode node;
                if (tag.equals("a:tableStyleId") || tag.equals("a:t")) {
                    node = new PropertyItem(tag, buildAttributes(a));
                } else {
                    node = new Property(tag, buildAttributes(a));
                }
                // The node is pushed even when depthLimit stops it from being attached, so
                // endElement's pop still matches.
                this.propertyStack.add(node);
                if (this.depthLimit == -1 || this.stateStack.size() < this.depthLimit) {
                    // The iterator starts just before the entry pushed above, so previous() yields
                    // the parent's entry. With only the root open, there is no previous entry and
                    // nothing is attached.
                    ListIterator iter = this.stateStack.listIterator(this.stateStack.size() - 1);
                    if (!iter.hasPrevious()) {
                        return;
                    }
                    StackVars v = (StackVars) iter.previous();
                    if (v.variables != null) {
                        this.control = (PptxControl) v.variables.get(tag);
                        // The parent has a table but no handler for this tag, so the node joins
                        // the tree and becomes the new parent.
                        if (this.control == null) {
                            this.currentNode.add(node);
                            this.currentNode = node;
                            return;
                        }
                        // A handler was found, so the node becomes current without being added
                        // under the old currentNode; placing it is left to the handler.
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
            // Reached only while inProps is false, that is for the first element of a part.
            handleRootElement(tag, a);
        } catch (FormatException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Undoes startElement in reverse. It pops the tag path, then the property node, runs the end
     * handler of the nearest table, and pops the state entry.
     */
    public void endElement(String ns, String name, String qname) throws TinyException {
        this.tagPath.remove(this.tagPath.size() - 1);
        // Elements with the v: prefix got no state entry or node in startElement, so nothing else
        // is popped.
        if (resolveTagName(qname, name).startsWith("v:")) {
            return;
        }
        // The closing element's node is removed, and the parent's node becomes current again with
        // the same class startElement chose for its tag. When the root closes, the stack is empty
        // and currentNode is left unchanged.
        this.propertyStack.remove(this.propertyStack.size() - 1);
        if (this.propertyStack.size() != 0) {
            String name2 = ((ElementNode) this.propertyStack.getLast()).getTagName();
            if (name2.equals("a:tableStyleId") || name2.equals("a:t")) {
                this.currentNode = (PropertyItem) this.propertyStack.getLast();
            } else {
                this.currentNode = (Property) this.propertyStack.getLast();
            }
        }
        try {
            String tag = resolveTagName(qname, name);
            // The search starts at the parent's entry and stops at the first entry that has a
            // table, whether or not that table has a handler for this tag.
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
                        break;
                    }
                }
            }
            this.stateStack.remove(this.stateStack.size() - 1);
            this.control = null;
            if (this.version == 12 && this.stateStack.size() <= 1 && (tag.equals(this.wordPrefix + ":hdr") || tag.equals(this.wordPrefix + ":ftr"))) {
                popPos();
            }
            // With depthLimit at -1 this test is never true; otherwise the limit is cleared once
            // the stack is shallower than it.
            if (this.stateStack.size() < this.depthLimit) {
                this.depthLimit = -1;
            }
        } catch (FormatException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Text is only forwarded while control is set, which is between a handled element's start tag
     * and its first child or end tag.
     */
    public void characters(char[] chars, int st, int len) throws TinyException {
        try {
            if (this.control != null) {
                this.control.onCharacters(this, this.currentTag, new String(chars, st, len));
            }
        } catch (FormatException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Starts a new part. It creates the root Property, learns namespace prefixes from the root's
     * xmlns declarations, then picks the model object and handler table for the root tag. A root
     * tag it does not recognise makes it throw FormatException.
     */
    private void handleRootElement(String tag, TinyReadAttributes a) throws FormatException {
        if (this.currentNode != null) {
            // Keeps the tree of the previous part reachable before the new root replaces
            // currentNode.
            this.contextStack.add(this.currentNode);
        }
        this.currentProperty2 = new Property(tag, buildAttributes(a));
        this.currentNode = this.currentProperty2;
        this.propertyStack.add(this.currentNode);
        // Part flags are cleared so state from the previous part does not carry over.
        this.inSlide = false;
        this.inSlideLayout = false;
        this.inPresentation = false;
        this.aFlag = false;
        // The prefix scan must come before the root tag tests, since those tests build tag names
        // from the prefixes. substring(6) removes "xmlns:", so "xmlns:a" gives "a".
        if (a != null) {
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
        // The presentation, master, slide, layout, presentationPr, viewPr and tblStyleLst roots
        // are matched with fixed "p:" or "a:" names, while core properties and theme use the
        // learned prefixes.
        if (tag.equals(this.corePrefix + ":coreProperties")) {
            this.inProps = true;
            setStateMap(corePropertiesControls);
        } else if (tag.equals(this.drawingPrefix + ":theme")) {
            this.currentPart = this.packageReader.getPartPath();
            String rels = relsPath(this.currentPart);
            this.inProps = true;
            // With no attributes present, the theme name is null and the header's theme name stays
            // unchanged.
            String themename = a == null ? null : a.getValue("name");
            if (themename != null) {
                this.document.getHeader().setThemeName(themename);
            }
            // The theme's relationships come from the rels part next to the theme part, and its
            // filename is the part's file name alone.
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
            // These per-presentation collections are created fresh each time a presentation root
            // is read.
            this.pendingList = new LinkedList();
            this.colorSchemeMap = new HashMap();
            this.themeColors = new HashMap();
            this.masterMap = new HashMap();
            this.presentation.pictCacheNames = this.imageIndexes;
        } else if (tag.equals("p:sldMaster")) {
            this.currentPart = this.packageReader.getPartPath();
            String rels2 = relsPath(this.currentPart);
            this.inProps = true;
            setStateMap(slideMasterControls);
            // Masters, layouts and slides call changeState with 0, 1 and 2 before creating their
            // model object.
            this.presentation.changeState(0);
            this.document.getHeader().getDefaultSection().getLandscape().setValue(true);
            this.newMaster = this.presentation.newSlideMaster();
            this.slide = this.newMaster;
            this.currentPart = this.packageReader.getPartPath();
            this.currentPart = getFileName(this.currentPart);
            this.slide.setFilename(this.currentPart);
            // "slideMaster" is 11 characters long, so the number comes between it and ".xml"; for
            // example "slideMaster2.xml" gives id 2. Any other file name shape makes substring or
            // parseInt throw.
            int idx = this.currentPart.lastIndexOf(".xml");
            int num = Integer.parseInt(this.currentPart.substring(11, idx));
            this.slide.setId(num);
            this.inSlideMaster = true;
            // The model object keeps the part's root property so later lookups can search the
            // whole part tree.
            this.slide.rootNode = this.currentProperty2;
            this.slide.setRelsMap(this.packageReader.loadRelationships(rels2));
        } else if (tag.equals("p:sld")) {
            this.inProps = true;
            // Each slide starts with fresh line and run counters and with the text body flag set.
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
            // "slide" is 5 characters long, so "slide4.xml" gives id 4.
            int num2 = Integer.parseInt(this.currentPart.substring(5, idx2));
            this.slide.setId(num2);
            this.inSlide = true;
            // Each slide gets its own section, built from the default section and set to
            // landscape.
            ElementSection section = new ElementSection(this.document.getHeader().getDefaultSection(), false);
            section.getLandscape().setValue(true);
            // The paper size comes from the slide size that the presentation part stored, so the
            // presentation must be parsed before any slide. A missing cx or cy attribute makes
            // parseInt throw.
            Property sldSz = this.presentation.getSldSz();
            AttributeList atts = new AttributeList(sldSz.getAttrList());
            int width = Integer.parseInt(atts.getAttributeValue("cx"));
            int height = Integer.parseInt(atts.getAttributeValue("cy"));
            section.getPaperWidth().setValue(convertEmu(width));
            section.getPaperHeight().setValue(convertEmu(height));
            // The first slide starts without a page break and every later slide starts on a new
            // page.
            if (this.slideCount > 0) {
                section.setPageBreak(1);
            } else {
                section.setPageBreak(0);
            }
            this.layoutSection = section;
            // Slide lookups later use this section, and its layout filename field starts unset.
            this.layoutSection.getFilename().setValue(this.currentPart);
            // The section is added to the container of the top output position, which is the
            // document body unless other positions were pushed.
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
            int num3 = Integer.parseInt(this.currentPart.substring(11, idx3));
            this.slide.setId(num3);
            // currentNode is the root Property created above, so the layout keeps the part's root
            // element.
            this.slideLayout.setSldLayout((Property) this.currentNode);
            // The layout's master is taken from its rId1 relationship. The target is cut to start
            // at "slideMaster", so "../slideMasters/slideMaster1.xml" becomes "slideMaster1.xml";
            // a target without that word is kept whole.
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
            // For presentationPr, tblStyleLst and viewPr, the root Property itself is stored on
            // the presentation, and the root's handler table decides what its children do.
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
            Environment.check();
            throw new FormatException(2, tag, 1);
        }
    }

    // Path of the relationships part that belongs to the given part, with forward slashes.
    private String relsPath(String filename) {
        // Expects backslash separators in the part path; with none, lastIndexOf returns -1 and
        // substring throws. For example "ppt\\slides\\slide1.xml" gives
        // "ppt/slides/_rels/slide1.xml.rels".
        String temp = filename.substring(0, filename.lastIndexOf("\\"));
        String temp2 = temp + "\\_rels";
        return replaceAll(temp2 + filename.substring(filename.lastIndexOf("\\")) + ".rels", "\\", "/");
    }

    /**
     * Replaces every occurrence of pattern as literal text rather than as a regular expression,
     * scanning from left to right.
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


    private static Map presetColorMap;
    private static Map schemeColorMap;
    private static Map dashStyleMap;
    private static Map alignmentMap;
    private static Map anchorMap;
    private static Map bulletTypeMap;
    private static Map numberTypeMap;
    private static Map fontFamilyMap;
    private static Map charsetMap;
    private static Map placeholderTypeMap;
    private static Map shapeTypeMap;
    private static Map fillTypeMap;
    private static Map lineCapMap;
    private static Map lineJoinMap;
    private static Map arrowTypeMap;
    private static Map patternMap;
    private static Map underlineMap;
    private static Map strikeMap;
    private static Map capsMap;
    private static Map textWrapMap;
    private static Map verticalTypeMap;
    private static Map autofitMap;
    private static Map imageTypeMap;
    private static Map contentTypeMap;
    private static Map relationshipTypeMap;
    private static Map layoutTypeMap;
    private static Map transitionMap;
    private LinkedList openElements = new LinkedList<>();
    private boolean inParagraph;
    private boolean inRun;
    private Property runProperty;
    /**
     * Picks which of a character's font slots (0 to 4) to use. A left-to-right character whose
     * slot 2 is "Times New Roman", with slots 3 and 4 both set to the same name, gets slot 3;
     * otherwise FontUtils chooses from the charset, direction and font hint.
     */
    public static int chooseFontIndex(String hexCharset, ElementChar chr) {
        int fontIndex;
        if ((chr.getLtr().getValue()) && (chr.getFont(2).getValue() != null) && (chr.getFont(2).getValue().equals("Times New Roman")) &&
                (chr.getFont(3).getValue() != null) && (chr.getFont(4).getValue() != null) && (chr.getFont(3).getValue().equals(chr.getFont(4).getValue())))
            fontIndex = 3;
        else
            fontIndex = FontUtils.getFontIndex(hexCharset, chr.getLtr().getValue(), chr.getFontHint().getValue(), "EN-US", "CP1252");
        // The chosen slot is kept if it holds a non-empty name. Otherwise slot 3 is used, then
        // slot 4, and if both are empty the original choice is returned even though it is empty.
        if (chr.getFont(fontIndex).getValue() != null && chr.getFont(fontIndex).getValue().length() > 0)
            return fontIndex;
        // fall back to font 3, then font 4, when the chosen font is not set
        if (chr.getFont(3).getValue() != null && chr.getFont(3).getValue().length() > 0)
            fontIndex = 3;
        else if (chr.getFont(4).getValue() != null && chr.getFont(4).getValue().length() > 0)
            fontIndex = 4;
        return fontIndex;
    }
    /**
     * Convert an EMU value given as a string to twips.
     *
     * @param extValue EMU value as a decimal string.
     * @return the value in twips.
     */
    private static int toTwips(String extValue) {
        // Float.parseFloat accepts decimal text and throws NumberFormatException on anything else;
        // for example "457200" gives 720 twips.
        return emuToTwips(Float.parseFloat(extValue));
    }
    /**
     * Convert EMU to twips.
     * <ul>
     * <li>EMU: 1/914400 of an inch.</li>
     * <li>Twips: 1/1440 of an inch.</li>
     * </ul>
     *
     * @param emu value to be converted.
     * @return the value in twips.
     */
    private static int emuToTwips(float emu) {
        // 12700 EMU gives 12700 × 1440 / 914400 = 20 twips. Adding 0.5 before truncating rounds
        // non-negative values to the nearest twip.
        return (int) (((emu * 1440) / 914400) + .5f);
    }
    /**
     * Adds a list counter for the shape to the header and records its header index under the shape
     * key. prepareList calls this before createListDefinition, which then relies on
     * shapeIndexRecord.
     */
    public void recordShapeIndex(ShapeTreeElement shape) {
        shapeIndexRecord = new ListCounter();
        // The key combines parent and shape ids; parent 3 and shape 7 give 307.
        int key = shape.getParent().getId() * 100 + shape.getID();
        shapeIndexRecord.setListIndex(key);
        // The counter's id is first taken from the currentShape field, and createListDefinition
        // replaces it with the list definition index.
        shapeIndexRecord.setId(currentShape.getID());
        int index = document.getHeader().addListCounter(shapeIndexRecord);
        idMap.put(new Integer(key), new Integer(index));
    }
    /**
     * Adds a new list definition for the shape to the header and links the counter from
     * recordShapeIndex to it. It returns the definition as stored in the header.
     */
    public ListDefinition createListDefinition(ShapeTreeElement shape) {
        shapeRecordCurrent = new ListDefinition();
        // Resetting the last built level means the shape's first buildListLevel call is never
        // skipped as a repeat, because getLevel returns 1 or more for any lvl of 0 or more.
        count = 0;
        int key = shape.getParent().getId() * 100 + shape.getID();
        shapeRecordCurrent.setId(key);
        shapeRecordCurrent.setTemplateId(groupDepth++);
        int index = document.getHeader().addListDefinition(shapeRecordCurrent);
        shapeIdMap.put(new Integer(key), new Integer(index));
        // The definition is fetched back by index, so shapeRecordCurrent refers to the header's
        // entry.
        shapeRecordCurrent = document.getHeader().getListDefinition(index);
        Integer newkey = (Integer) shapeIdMap.get(new Integer(key));
        // shapeIndexRecord must already exist from recordShapeIndex, or this line throws
        // NullPointerException.
        shapeIndexRecord.setId(newkey.intValue());
        shapeIndexRecord.markLegit();
        return shapeRecordCurrent;
    }
    /**
     * Adds one level to the current list definition from the paragraph's own settings, filling the
     * gaps from inherited text styles. It sets the number type, bullet character or numbering
     * position, tab size, alignment, font sizes and bullet font.
     */
    public void buildListLevel(ListDefinition shapeRecord, ElementSlideLayout layout, ShapeTreeElement shape, Property lvlProperty) {
        int currentLevel = getLevel(lvlProperty);
        // Consecutive paragraphs at the same level share one level entry; only a change of level
        // adds another.
        if (count == currentLevel)
            return;
        count = currentLevel;
        XmlAttribute anyProperty = null;
        XmlAttribute levelAttr = null;
        XmlAttribute bulletAttr = null;
        XmlAttribute alignAttr = null;
        XmlAttribute sizeAttr = null;
        XmlAttribute firstIndentAttr = null;
        XmlAttribute leftIndentAttr = null;
        int num_attr = getNumberType(layout, shape, lvlProperty);
        // The new level's position is the definition's current sublist count, so the first level
        // built is 0.
        paragraphRecord = new ListLevel(document.getHeader(), shapeRecordCurrent.sublistValues().size());
        paragraphRecord.setNumType(num_attr);
        // Levels are 1-based in this key; a paragraph with lvl="1" looks up "a:lvl2pPr".
        String key = "a:lvl" + currentLevel + "pPr";
        ElementTagIndex shapeTagIndex = new ElementTagIndex(lvlProperty);
        // getNumberType returns 0 to 4 for auto-numbering and 23 when there is none, so only
        // paragraphs without auto-numbering take the bullet character path.
        if (num_attr > 4) {
            // The paragraph's own a:buChar wins; the inherited style is only consulted when the
            // paragraph has none.
            Property attrProperty = (Property) shapeTagIndex.findFirstByTag("a:buChar");
            if (attrProperty != null) {
                XmlAttribute char_ = attrProperty.getAttrList().getAttributeValue("char");
                if (char_ != null) {
                    String bullet = char_.getValue();
                    paragraphRecord.setBullet(bullet);
                }
            } else {
                if (bulletAttr == null)
                    bulletAttr = resolveTextStyle("a:buChar", "char", shape, key, true);
                if (bulletAttr != null) {
                    String bullet = bulletAttr.getValue();
                    paragraphRecord.setBullet(bullet);
                }
            }
        } else {
            // Numbered levels get a numbering position array holding one zero.
            int[] convertPosition = {0};
            paragraphRecord.setNumPos(convertPosition);
        }
        // Indent and marL are each taken from the paragraph's a:pPr first and from the inherited
        // level style second. Both must be found before either value is set.
        firstIndentAttr = findTextAttribute("a:pPr", "indent", currentShape, textProperty);
        if (firstIndentAttr == null)
            firstIndentAttr = resolveTextStyle(key, "indent", shape, null, false);
        leftIndentAttr = findTextAttribute("a:pPr", "marL", currentShape, textProperty);
        if (leftIndentAttr == null)
            leftIndentAttr = resolveTextStyle(key, "marL", shape, null, false);
        if (leftIndentAttr != null && firstIndentAttr != null) {
            int bodyFirst_temp = toTwips(firstIndentAttr.getValue());
            int bodyLeft_temp = toTwips(leftIndentAttr.getValue());
            int bodyLeft = bodyFirst_temp;
            int bodyFirst = bodyLeft_temp + bodyFirst_temp;
            paragraphRecord.getFirstIndent().setValue(bodyFirst);
            paragraphRecord.getLeftIndent().setValue(bodyLeft);
        }
        // The tab size is converted from EMU with toTwips and stored without marking the value
        // dirty.
        levelAttr = resolveTextStyle(key, "defTabSz", shape, null, false);
        if (levelAttr != null) {
            int value = toTwips(levelAttr.getValue());
            paragraphRecord.getTab().setValueNoDirty(value);
        }
        alignAttr = resolveTextStyle(key, "algn", shape, null, false);
        if (alignAttr != null) {
            // Only the first letter of the alignment value is kept; "ctr" becomes 'c'. An empty
            // value would make charAt throw.
            char align = alignAttr.getValue().charAt(0);
            paragraphRecord.setAlign(align);
        }
        // The size is divided by 50 and written to the first three size slots that are not already
        // set; sz="2400" gives 48.
        sizeAttr = resolveTextStyle("a:defRPr", "sz", shape, key, true);
        if (sizeAttr != null) {
            int size = Integer.parseInt(sizeAttr.getValue());
            ElementChar chr = paragraphRecord.getChr();
            for (int j = 0; j < 3; j++)
                if (!chr.getFontSize(j).isSet())
                    chr.getFontSize(j).setValue(size / 50);
        }
        // The bullet typeface from the paragraph's own a:buFont wins over the inherited one. In
        // both cases it fills every font slot from 0 to 4 that is not already set.
        XmlAttribute firstProp = findTextAttribute("a:buFont", "typeface", shape, textProperty);
        if (firstProp == null) {
            anyProperty = resolveTextStyle("a:buFont", "typeface", shape, key, true);
            if (anyProperty != null) {
                String typeface = anyProperty.getValue();
                FontInfo fontEntry;
                // fontCache ensures lookupFont runs only once per typeface for this parser.
                if (fontCache.containsKey(typeface))
                    fontEntry = (FontInfo) fontCache.get(typeface);
                else {
                    fontEntry = lookupFont(this, typeface);
                    fontCache.put(typeface, fontEntry);
                }
                ElementChar chr = paragraphRecord.getChr();
                for (int j = 0; j < 5; j++)
                    if (!chr.getFont(j).isSet())
                        chr.getFont(j).setValue(typeface);
            }
        } else {
            String typeface = firstProp.getValue();
            FontInfo fontEntry;
            if (fontCache.containsKey(typeface))
                fontEntry = (FontInfo) fontCache.get(typeface);
            else {
                fontEntry = lookupFont(this, typeface);
                fontCache.put(typeface, fontEntry);
            }
            ElementChar chr = paragraphRecord.getChr();
            for (int j = 0; j < 5; j++)
                if (!chr.getFont(j).isSet())
                    chr.getFont(j).setValue(typeface);
        }
        paragraphRecord.getChr();
        // The level is stored only after all its fields are filled.
        shapeRecordCurrent.addSublist(paragraphRecord);
    }
    /**
     * Maps the a:buAutoNum type to a number format code. The paragraph's own value is tried before
     * the inherited one for its level, and 23 is returned when neither exists.
     */
    public int getNumberType(ElementSlideLayout layout, ShapeTreeElement shape, Property lvlProperty) {
        int num_attr;
        String valueString = "";
        XmlAttribute buAutoProperty = findTextAttribute("a:buAutoNum", "type", shape, lvlProperty);
        XmlAttribute levelAttr = null;
        if (buAutoProperty == null) {
            levelAttr = resolveTextStyle("a:buAutoNum", "type", shape, getLevelKey(lvlProperty), true);
            if (levelAttr != null)
                valueString = levelAttr.getValue();
        } else
            valueString = buAutoProperty.getValue();
        // alphaLc types give 4, alphaUc 3, arabic 0, romanLc 2 and romanUc 1. An unknown type, or
        // a found element without a type value, also gives 1.
        if ("alphaLcParenBoth".equals(valueString) || "alphaLcParenR".equals(valueString) || "alphaLcPeriod".equals(valueString))
            num_attr = 4;
        else if ("alphaUcParenBoth".equals(valueString) || "alphaUcParenR".equals(valueString) || "alphaUcPeriod".equals(valueString))
            num_attr = 3;
        else if ("arabicParenBoth".equals(valueString) || "arabicParenR".equals(valueString) || "arabicPeriod".equals(valueString) || "arabicPlain".equals(valueString))
            num_attr = 0;
        else if ("romanLcParenBoth".equals(valueString) || "romanLcParenR".equals(valueString) || "romanLcPeriod".equals(valueString))
            num_attr = 2;
        else if ("romanUcParenBoth".equals(valueString) || "romanUcParenR".equals(valueString) || "romanUcPeriod".equals(valueString))
            num_attr = 1;
        else
            num_attr = 1;
        // 23 is only returned when neither the paragraph nor the inherited style holds a type
        // attribute.
        if (buAutoProperty == null && levelAttr == null)
            num_attr = 23;
        return num_attr;
    }
    /**
     * Order matters: the counter has to exist before the definition, because createListDefinition
     * writes the definition index into it.
     */
    public void prepareList(ElementSlideLayout layout, ShapeTreeElement shape, Property lvlProperty) {
        recordShapeIndex(shape);
        bitmapInfo = createListDefinition(shape);
    }
    /**
     * True once recordShapeIndex has run for a shape with the same parent and shape id pair.
     */
    public boolean hasIndexRecord(ShapeTreeElement shape) {
        int refID = shape.getParent().getId() * 100 + shape.getID();
        boolean has_index = false;
        if (idMap.get(new Integer(refID)) == null)
            has_index = false;
        else
            has_index = true;
        return has_index;
    }
    /**
     * A null property counts as having no attributes, so callers can pass lookup results straight
     * in.
     */
    public boolean hasAttribute(Property propertyEntry, String attrName) {
        if (propertyEntry == null)
            return false;
        XmlAttribute detected = propertyEntry.getAttrList().getAttributeValue(attrName);
        if (detected == null)
            return false;
        return true;
    }
    /**
     * lvl="2" gives "a:lvl3pPr", and a paragraph with no lvl gives "a:lvl1pPr".
     */
    public String getLevelKey(Property lvlProperty) {
        String levelKey = "a:lvl" + getLevel(lvlProperty) + "pPr";
        return levelKey;
    }
    /**
     * Converts the 0-based lvl attribute of the first a:pPr into a 1-based level and returns 1
     * when it is absent. Text that is not a number makes parseInt throw.
     */
    public int getLevel(Property lvlProperty) {
        ElementTagIndex lastLevelIndex = new ElementTagIndex(lvlProperty);
        Property lastlvlProperty = (Property) lastLevelIndex.findFirstByTag("a:pPr");
        String lvl = "1";
        if (hasAttribute(lastlvlProperty, "lvl")) {
            lvl = lastlvlProperty.getAttrList().getAttributeValue("lvl").getValue();
            int levelNumber = Integer.parseInt(lvl) + 1;
            return levelNumber;
        }
        int levelNumber = Integer.parseInt("1");
        return levelNumber;
    }
    /**
     * Like getLevel but keeps the 0-based value, with 0 when there is no lvl.
     */
    public int getLevelValue(Property lvlProperty) {
        ElementTagIndex lastLevelIndex = new ElementTagIndex(lvlProperty);
        Property lastlvlProperty = (Property) lastLevelIndex.findFirstByTag("a:pPr");
        String lvl = "0";
        if (hasAttribute(lastlvlProperty, "lvl"))
            lvl = lastlvlProperty.getAttrList().getAttributeValue("lvl").getValue();
        int levelNumber = Integer.parseInt(lvl);
        return levelNumber;
    }
    /**
     * Looks for the tag only within tagProperty, not in layouts or masters, and returns null when
     * the tag or the attribute is missing.
     */
    public XmlAttribute findTextAttribute(String tagName, String attrName, ShapeTreeElement shape, Property tagProperty) {
        Property attrProperty = null;
        attrProperty = (Property) new ElementTagIndex(tagProperty).findFirstByTag(tagName);
        XmlAttribute findattr = null;
        if (attrProperty != null)
            findattr = attrProperty.getAttrList().getAttributeValue(attrName);
        return findattr;
    }
    /**
     * With levelTag set, it first finds the level element named by lvl in the shape and then the
     * tag inside it; otherwise it searches the shape for the tag directly. It returns null as soon
     * as any step finds nothing.
     */
    public XmlAttribute findShapeAttribute(String masterTagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        Property bodyProperty = null;
        if (levelTag) {
            bodyProperty = (Property) shape.findByTag(lvl);
            if (bodyProperty == null)
                return null;
            ElementTagIndex bodyIndex = new ElementTagIndex(bodyProperty);
            Property masterStyleProperty = (Property) bodyIndex.findFirstByTag(masterTagName);
            if (masterStyleProperty == null)
                return null;
            if (!hasAttribute(masterStyleProperty, attrName))
                return null;
            XmlAttribute textStyleAttr = masterStyleProperty.getAttrList().getAttributeValue(attrName);
            return textStyleAttr;
        }
        bodyProperty = (Property) shape.findByTag(masterTagName);
        if (bodyProperty == null)
            return null;
        if (!hasAttribute(bodyProperty, attrName))
            return null;
        XmlAttribute textStyleAttr = bodyProperty.getAttrList().getAttributeValue(attrName);
        return textStyleAttr;
    }
    /**
     * Same search as findShapeAttribute, but it returns the element itself so callers can test
     * only whether it is present.
     */
    public Property findShapeProperty(String masterTagName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        Property bodyProperty = null;
        if (levelTag) {
            bodyProperty = (Property) shape.findByTag(lvl);
            if (bodyProperty == null)
                return null;
            ElementTagIndex bodyIndex = new ElementTagIndex(bodyProperty);
            Property masterStyleProperty = (Property) bodyIndex.findFirstByTag(masterTagName);
            if (masterStyleProperty == null)
                return null;
            return masterStyleProperty;
        }
        bodyProperty = (Property) shape.findByTag(masterTagName);
        if (bodyProperty == null)
            return null;
        return bodyProperty;
    }
    /**
     * Finds the layout placeholder with the same type and idx as the slide shape and reads the
     * attribute from it. A shape with neither type nor idx, or with no match in the layout, gives
     * null.
     */
    public XmlAttribute findLayoutAttribute(String masterTagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        ElementSlideLayout layout = null;
        String layout_filename = null;
        // The layout filename is worked out once per slide section and cached on it for later
        // lookups.
        if (layoutSection.getLayoutFilename().isSet())
            layout_filename = layoutSection.getLayoutFilename().getValue();
        else {
            layout_filename = findLayoutFilename();
            layoutSection.getLayoutFilename().setValue(layout_filename);
        }
        SlideLookup lookups = new SlideLookup(presentation);
        layout = lookups.findLayout(layout_filename);
        LinkedList shapes = layout.getShapeTreeInstance().getShapes();
        String shape_type = shape.getPHtype();
        String shape_index = shape.getPHidx();
        if (shape_type == null && shape_index == null)
            return null;
        if (!lookups.hasMatchingShape(shapes, shape_type, shape_index))
            return null;
        ShapeTreeElement found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
        String found_shape_type = found_shape.getPHtype();
        String found_shape_index = found_shape.getPHidx();
        XmlAttribute layout_level_tag = findShapeAttribute(masterTagName, attrName, found_shape, lvl, levelTag);
        return layout_level_tag;
    }
    /**
     * Element-returning form of findLayoutAttribute, with the same placeholder match and the same
     * null cases.
     */
    public Property findLayoutProperty(String masterTagName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        ElementSlideLayout layout = null;
        String layout_filename = null;
        if (layoutSection.getLayoutFilename().isSet()) {
            layout_filename = layoutSection.getLayoutFilename().getValue();
        } else {
            layout_filename = findLayoutFilename();
            layoutSection.getLayoutFilename().setValue(layout_filename);
        }
        SlideLookup lookups = new SlideLookup(presentation);
        layout = lookups.findLayout(layout_filename);
        LinkedList shapes = layout.getShapeTreeInstance().getShapes();
        String shape_type = shape.getPHtype();
        String shape_index = shape.getPHidx();
        if (shape_type == null && shape_index == null)
            return null;
        if (!lookups.hasMatchingShape(shapes, shape_type, shape_index))
            return null;
        ShapeTreeElement found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
        String found_shape_type = found_shape.getPHtype();
        String found_shape_index = found_shape.getPHidx();
        Property layout_level_tag = findShapeProperty(masterTagName, found_shape, lvl, levelTag);
        return layout_level_tag;
    }
    /**
     * Returns the file name of the slide's layout from the slide relationship of type slideLayout.
     * "../slideLayouts/slideLayout2.xml" becomes "slideLayout2.xml", and a target without
     * "slideLayout" gives "slideLayout1.xml".
     */
    private String findLayoutFilename() {
        int index;
        String master_name = null;
        String layout_filename;
        if (inSlide) {
            Set masterEntrySet = slide.getRelsMap().entrySet();
            Iterator masterIterator = masterEntrySet.iterator();
            while (masterIterator.hasNext()) {
                Map.Entry masterEntry = (Map.Entry) masterIterator.next();
                PackageReader.Relationship relEntry = (PackageReader.Relationship) masterEntry.getValue();
                if
                        (relEntry.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")) {
                    master_name = relEntry.getTarget();
                    break;
                }
            }
        }
        index = master_name.lastIndexOf("slideLayout");
        if (index != -1) {
            layout_filename = master_name.substring(index);
        } else {
            layout_filename = "slideLayout1.xml";
        }
        return layout_filename;
    }
    /**
     * Goes from the slide shape to the matching layout placeholder, then to the master placeholder
     * with the same type and idx. If that gives nothing, it falls back to the master's title style
     * for title and ctrTitle shapes and to its body style for every other type.
     */
    public XmlAttribute findMasterAttribute(String masterTagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        ElementSlideLayout layout = null;
        XmlAttribute textStyleAttr = null;
        String layout_filename = null;
        if (layoutSection.getLayoutFilename().isSet()) {
            layout_filename = layoutSection.getLayoutFilename().getValue();
        } else {
            layout_filename = findLayoutFilename();
            layoutSection.getLayoutFilename().setValue(layout_filename);
        }
        SlideLookup lookups = new SlideLookup(presentation);
        layout = lookups.findLayout(layout_filename);
        LinkedList shapes = layout.getShapeTreeInstance().getShapes();
        String shape_type = shape.getPHtype();
        String shape_index = shape.getPHidx();
        // Unlike the layout lookup, there is no early return for a shape with neither type nor
        // idx; the layout match alone decides.
        if (!lookups.hasMatchingShape(shapes, shape_type, shape_index))
            return null;
        ShapeTreeElement found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
        String found_shape_type = found_shape.getPHtype();
        String found_shape_index = found_shape.getPHidx();
        // A type or idx missing on the slide shape is taken from the layout placeholder, so a
        // slide shape with only idx can still match a master placeholder by type.
        if ((shape_type == null || shape_type.length() == 0) && (found_shape_type != null && found_shape_type.length() != 0))
            shape_type = found_shape_type;
        if ((shape_index == null || shape_index.length() == 0) && (found_shape_index != null && found_shape_index.length() != 0))
            shape_index = found_shape_index;
        presentation.getMasters();
        String master_name = layout.getMasterName();
        ElementSlideMaster found_master = lookups.findMaster(master_name);
        shapes = found_master.getShapeTreeInstance().getShapes();
        // A value set on the master placeholder takes precedence over the master text styles.
        if (lookups.hasMatchingShape(shapes, shape_type, shape_index)) {
            found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
            textStyleAttr = findShapeAttribute(masterTagName, attrName, found_shape, lvl, levelTag);
            if (textStyleAttr != null)
                return textStyleAttr;
        }
        ElementTagIndex masterTxStyles = new ElementTagIndex(found_master.getTxStyles());
        // Only title and ctrTitle use p:titleStyle; a missing type and every other type read
        // p:bodyStyle.
        if ("title".equals(shape_type) || "ctrTitle".equals(shape_type)) {
            Property masterTag = (Property) masterTxStyles.findFirstByTag("p:titleStyle");
            ElementTagIndex styleIndex = new ElementTagIndex(masterTag);
            if (levelTag) {
                Property levelStyle = (Property) styleIndex.findFirstByTag(lvl);
                if (levelStyle == null)
                    return null;
                Property styleProperty = (Property) new ElementTagIndex(levelStyle).findFirstByTag(masterTagName);
                if (styleProperty == null)
                    return null;
                if (!hasAttribute(styleProperty, attrName))
                    return null;
                XmlAttribute sizeAttr = styleProperty.getAttrList().getAttributeValue(attrName);
                return sizeAttr;
            }
            Property masterProperty = (Property) styleIndex.findFirstByTag(masterTagName);
            if (masterProperty == null)
                return null;
            if (!hasAttribute(masterProperty, attrName))
                return null;
            XmlAttribute sizeAttr = masterProperty.getAttrList().getAttributeValue(attrName);
            return sizeAttr;
        } else {
            Property masterTag = (Property) masterTxStyles.findFirstByTag("p:bodyStyle");
            ElementTagIndex titleStyle = new ElementTagIndex(masterTag);
            if (levelTag) {
                Property levelStyle = (Property) titleStyle.findFirstByTag(lvl);
                if (levelStyle == null)
                    return null;
                Property styleProperty = (Property) new ElementTagIndex(levelStyle).findFirstByTag(masterTagName);
                if (styleProperty == null)
                    return null;
                if (!hasAttribute(styleProperty, attrName))
                    return null;
                XmlAttribute sizeAttr = styleProperty.getAttrList().getAttributeValue(attrName);
                return sizeAttr;
            }
            Property masterProperty = (Property) titleStyle.findFirstByTag(masterTagName);
            if (masterProperty == null)
                return null;
            if (!hasAttribute(masterProperty, attrName))
                return null;
            textStyleAttr = masterProperty.getAttrList().getAttributeValue(attrName);
            return textStyleAttr;
        }
    }
    /**
     * Element-returning form of findMasterAttribute, with the same placeholder chain and the same
     * title or body style fallback.
     */
    public Property findMasterProperty(String tagName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        ElementSlideLayout layout = null;
        Property textStyleAttr = null;
        String layout_filename = null;
        if (layoutSection.getLayoutFilename().isSet())
            layout_filename = layoutSection.getLayoutFilename().getValue();
        else {
            layout_filename = findLayoutFilename();
            layoutSection.getLayoutFilename().setValue(layout_filename);
        }
        SlideLookup lookups = new SlideLookup(presentation);
        layout = lookups.findLayout(layout_filename);
        LinkedList shapes = layout.getShapeTreeInstance().getShapes();
        String shape_type = shape.getPHtype();
        String shape_index = shape.getPHidx();
        if (!lookups.hasMatchingShape(shapes, shape_type, shape_index))
            return null;
        ShapeTreeElement found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
        String found_shape_type = found_shape.getPHtype();
        String found_shape_index = found_shape.getPHidx();
        if ((shape_type == null || shape_type.length() == 0) && (found_shape_type != null && found_shape_type.length() != 0))
            shape_type = found_shape_type;
        if ((shape_index == null || shape_index.length() == 0) && (found_shape_index != null && found_shape_index.length() != 0))
            shape_index = found_shape_index;
        presentation.getMasters();
        String master_name = layout.getMasterName();
        ElementSlideMaster found_master = lookups.findMaster(master_name);
        shapes = found_master.getShapeTreeInstance().getShapes();
        if (lookups.hasMatchingShape(shapes, shape_type, shape_index)) {
            found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
            textStyleAttr = findShapeProperty(tagName, found_shape, lvl, levelTag);
            if (textStyleAttr != null)
                return textStyleAttr;
        }
        ElementTagIndex masterTxStyles = new ElementTagIndex(found_master.getTxStyles());
        if ("title".equals(shape_type) || "ctrTitle".equals(shape_type)) {
            Property masterTag = (Property) masterTxStyles.findFirstByTag("p:titleStyle");
            ElementTagIndex styleIndex = new ElementTagIndex(masterTag);
            if (levelTag) {
                Property levelStyle = (Property) styleIndex.findFirstByTag(lvl);
                if (levelStyle == null)
                    return null;
                Property styleProperty = (Property) new ElementTagIndex(levelStyle).findFirstByTag(tagName);
                if (styleProperty == null)
                    return null;
                return styleProperty;
            }
            Property masterProperty = (Property) styleIndex.findFirstByTag(tagName);
            if (masterProperty == null)
                return null;
            return masterProperty;
        } else {
            Property masterTag = (Property) masterTxStyles.findFirstByTag("p:bodyStyle");
            ElementTagIndex titleStyle = new ElementTagIndex(masterTag);
            if (levelTag) {
                Property levelStyle = (Property) titleStyle.findFirstByTag(lvl);
                if (levelStyle == null)
                    return null;
                Property styleProperty = (Property) new ElementTagIndex(levelStyle).findFirstByTag(tagName);
                if (styleProperty == null)
                    return null;
                return styleProperty;
            }
            Property masterProperty = (Property) titleStyle.findFirstByTag(tagName);
            if (masterProperty == null)
                return null;
            return masterProperty;
        }
    }
    /**
     * The level is taken from the textProperty field. An inherited a:buNone rules out a bullet
     * before anything else is checked, then a:buChar, then a:buAutoNum looked up directly, then
     * a:buAutoNum at the paragraph's level.
     */
    public boolean hasBullet(ShapeTreeElement shape) {
        Property noneProperty = resolveProperty("a:buNone", shape, getLevelKey(textProperty), true);
        if (noneProperty != null)
            return false;
        Property charProperty = resolveProperty("a:buChar", shape, getLevelKey(textProperty), true);
        if (charProperty != null)
            return true;
        charProperty = resolveProperty("a:buAutoNum", shape, getLevelKey(textProperty), false);
        if (charProperty != null)
            return true;
        charProperty = resolveProperty("a:buAutoNum", shape, getLevelKey(textProperty), true);
        if (charProperty != null)
            return true;
        return false;
    }
    /**
     * Reads the attribute from the presentation's default text style rather than from a shape.
     * With levelTag set it looks inside the level element named by lvl, and it returns null when
     * any step is missing.
     */
    public XmlAttribute resolveIdAttribute(String tagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        Property bodyProperty = null;
        Property masterTextProperty = presentation.getDefaultTextStyle();
        ElementTagIndex masterIndex = new ElementTagIndex(masterTextProperty);
        if (levelTag) {
            bodyProperty = (Property) masterIndex.findFirstByTag(lvl);
            if (bodyProperty == null)
                return null;
            ElementTagIndex bodyIndex = new ElementTagIndex(bodyProperty);
            Property idAttrProperty = (Property) bodyIndex.findFirstByTag(tagName);
            if (idAttrProperty == null)
                return null;
            if (!hasAttribute(idAttrProperty, attrName))
                return null;
            XmlAttribute lvlAttr = idAttrProperty.getAttrList().getAttributeValue(attrName);
            return lvlAttr;
        }
        bodyProperty = (Property) masterIndex.findFirstByTag(tagName);
        if (bodyProperty == null)
            return null;
        if (!hasAttribute(bodyProperty, attrName))
            return null;
        XmlAttribute lvlAttr = bodyProperty.getAttrList().getAttributeValue(attrName);
        return lvlAttr;
    }

	/**
	 * Static handler tables for the text and shape tags, shared by all parser instances.
	 */
	private static Map rootControls = new HashMap();
	private static Map runControls;
	private static Map nvSpPrControls;
	private static Map spPrControls;
	private static Map spTreeControls;
	private static Map pPrControls;
	private static Map borderControls;
	private static Map tcPrControls;
	private static Map rPrControls;
	private static Map txBodyControls;
	private static Map spControls;
	private int fontIndex = 0;
	/**
	 * Keeps the element given by getCurrentProperty as the slide element's transition.
	 */
	private static class ppt_transitionControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getSlideElement(parser).transition = prop;
		}
	}
	/**
	 * Keeps the element as the slide element's timing.
	 */
	private static class ppt_timingControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getSlideElement(parser).timing = prop;
		}
	}
	/**
	 * Casts the slide element to ElementSld and stores the element in its hf field.
	 */
	private static class ppt_hfControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			ElementSld sld = (ElementSld) getSlideElement(parser);
			sld.hf = prop;
		}
	}
	/**
	 * Switches the current control to the one from getClrMapOvrControl before storing the element
	 * as the slide's colour map override.
	 */
	private static class clrMapOvrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			setCurrentControl(parser, getClrMapOvrControl());
			Property prop = (Property) getCurrentProperty(parser);
			getSlideElement(parser).setClrMapOvr(prop);
		}

		void endElement2(PptxParser parser, String name) {
			if (isCapturing(parser)) {
			}
			if (isSkipping(parser)) {
			}
		}
	}
	/**
	 * Adds the element as a child of the slide's colour map override, so the override element must
	 * be set before this runs.
	 */
	private static class masterClrMappingControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property clrMap = getSlideElement(parser).getClrMapOvr();
			Property prop = (Property) getCurrentProperty(parser);
			clrMap.add(prop);
		}
	}
	/**
	 * Same as the master mapping handler: the element becomes a child of the slide's colour map
	 * override.
	 */
	private static class overrideClrMappingControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property clrMap = getSlideElement(parser).getClrMapOvr();
			Property prop = (Property) getCurrentProperty(parser);
			clrMap.add(prop);
		}
	}
	/**
	 * Only switches the current control for the group shape properties; no node is stored here.
	 */
	private static class grpSpPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			setCurrentControl(parser, getGrpSpPrControl());
		}
	}
	/**
	 * Stores the shape's non-visual properties. When a node is pending, the element's id attribute
	 * also becomes the current node's ID; otherwise the element goes to the parent node's list.
	 */
	private static class ppt_cNvPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			if (isNvPrCapturing(parser))
				getCurrentNode(parser).getNonVisPr().add(prop);
			if (isNvPrPending(parser)) {
				getCurrentNode(parser).getNonVisPr().add(prop);
				getCurrentNode(parser).setID(attr.getValue("id"));
			}
			else
				getParentNode(parser).getNonVisPr().add(prop);
		}
	}
	/**
	 * Stores the element on the current node's non-visual list before switching to the connector
	 * control.
	 */
	private static class ppt_cNvCxnSpPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getCurrentNode(parser).getNonVisPr().add(prop);
			setCurrentControl(parser, getCNvCxnSpPrControl());
		}
	}
	/**
	 * The bullet character, bullet font and auto-number handlers all add their element to the list
	 * that getBuList returns.
	 */
	private static class ppt_pPrbuCharControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBuList(parser).add(prop);
		}
	}
	private static class ppt_pPrbuFontControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBuList(parser).add(prop);
		}
	}
	private static class ppt_buAutoNumControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBuList(parser).add(prop);
		}
	}
	/**
	 * Places the paragraph properties by enclosing tag: under a:p they join the paragraph
	 * children, and under a:fld they join the run container. They are also linked to the open
	 * output paragraph if there is one.
	 */
	private static class ppt_pPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			String parent = parser.getCurrentElement(parser);
			if (parent.equals("a:p")) {
				getParagraphChildren(parser).add(prop);
			}
			else if (parent.equals("a:fld")) {
				getRunContainer(parser).add(prop);
			}
			setPPrProperty(parser, prop);
			if (getDocPos(parser).paragraph != null)
				getDocPos(parser).paragraph.setPPr(prop);
			setCurrentControl(parser, getPPrControl());
		}
	}
	/**
	 * Stores the line break element and, while capturing, adds an end-of-line element to the
	 * current output container.
	 */
	private static class ppt_brControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getParagraphChildren(parser).add(prop);
			setBreakProperty(parser, prop);
			if (isCapturing(parser))
				getDocPos(parser).container.add(new ElementEoln(1));
			setCurrentControl(parser, getBrControl());
		}
	}
	/**
	 * While capturing, resolves the slide's layout and applies its bullet, font size, indent and
	 * alignment settings before the field text starts. It then opens a run container and an empty
	 * a:t item to collect the field's text.
	 */
	private static class ppt_fldControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			if (isCapturing(parser)) {
				String origName = getLayoutName(parser);
				SlideLookup slideLookup = new SlideLookup(getPresentation(parser));
				ElementShape placeholder = (ElementShape) getCurrentNode(parser);
				ElementSlideLayout layoutSlide = slideLookup.findLayout(origName);
				getCurrentSection(parser).getLayoutFilename().setValue(origName);
				parser.readBullet(parser, layoutSlide);
				int baseFontSize = parser.readFontSize(parser);
				parser.readIndents(parser);
				parser.readAlignment(parser);
				parser.copyPlaceholder(parser);
				parser.updateMaxLevel(parser, baseFontSize);
				getDocPos(parser).inTable = false;
			}
			setCurrentRunProperty(parser, (Property) getCurrentProperty(parser));
			setInField(parser, true);
			setCurrentControl(parser, getFldControl());
			getParagraphChildren(parser).add(getRunContainer(parser));
			setCurrentText(parser, new PropertyItem("a:t", null));
		}

		/**
		 * On the end tag, the collected text item is added to the run container and the field
		 * state is cleared.
		 */
		void endElement2(PptxParser parser, String name) {
			setCurrentControl(parser, getTextEndControl());
			getRunContainer(parser).add(getCurrentText(parser));
			setCurrentRunProperty(parser, null);
			setInField(parser, false);
		}
	}
	/**
	 * Links the end-of-paragraph run properties to the open output paragraph and stores them with
	 * the paragraph children.
	 */
	private static class ppt_endParaRPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			if (getDocPos(parser).paragraph != null)
				getDocPos(parser).paragraph.setEndParaRPr(prop);
			getParagraphChildren(parser).add(prop);
			setEndParaRPr(parser, prop);
			setCurrentControl(parser, getEndParaRPrControl());
		}
	}
	/**
	 * While capturing, opens an output paragraph with the paragraph style and style 1's settings.
	 * It then creates the character record that later runs copy, or uses the default font size
	 * when style 1 is missing.
	 */
	private static class ppt_pControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			if (isCapturing(parser)) {
				getDocPos(parser).paragraph = new ElementPara(getDocument(parser).getModel());
				setLevel(parser, 0);

				if (getPStyle(parser) != null)
					getDocPos(parser).paragraph.getProps().getStyle().setValueNoDirty(getPStyle(parser));
				Style stylepara = getDocument(parser).getModel().findStyle(1);
				if (stylepara != null)
					getDocPos(parser).paragraph.initIfSet(stylepara.getPara());
				getDocPos(parser).container.add(getDocPos(parser).paragraph);
				getDocPos(parser).lastChar = new ElementChar(getDocPos(parser).paragraph);
				if (stylepara != null)
					getDocPos(parser).lastChar.initIfSet(stylepara.getChr());
				else {
					// Traps when a fresh character record's first size differs from the default
					// size, before that size is written into it.
					DebugTrap.checkIf(getDocPos(parser).lastChar.getFontSize(0).getValue() != getDefaultFontSize(parser));
					getDocPos(parser).lastChar.getFontSize(0).setValue(getDefaultFontSize(parser));
				}
				getDocPos(parser).prevChar = new ElementChar(getDocPos(parser).lastChar);
				getDocPos(parser).container.add(getDocPos(parser).prevChar);
				getDocPos(parser).charProps = getDocPos(parser).prevChar;
			}
			setCurrentParagraphProperty(parser, (Property) getCurrentProperty(parser));
			getParagraphs(parser).add(getParagraphChildren(parser));
			setCurrentControl(parser, getTextEndControl());
			setInParagraph(parser, true);
		}

		/**
		 * While capturing, the paragraph's space before comes from the first a:spcBef found along
		 * the paragraph, layout, master inheritance chain. The output paragraph and character
		 * records are then cleared so the next paragraph starts clean.
		 */
		void endElement2(PptxParser parser, String name) {
			if (isNewSection(parser) && getDocPos(parser).paragraph != null)
				getDocPos(parser).paragraph.setCollapsed(true);

			if (isCapturing(parser)) {
				Object slideLayoutPlaceholder = null;
				int spaceBefore = 0;
				Property spcBef = parser.resolveProperty("a:spcBef", getCurrentNode(parser), parser.getParaProps(getParagraphChildren(parser)), true);
				if (spcBef != null) {
					spaceBefore = parseSpaceBefore(parser, spcBef);
					getDocPos(parser).paragraph.getProps().getSpaceBefore().setValue(spaceBefore);
				}
			}
			getDocPos(parser).paragraph = null;
			setCurrentParagraphProperty(parser, null);
			getDocPos(parser).lastChar = getDocPos(parser).charProps = getDocPos(parser).prevChar = null;
			// A pending new section is opened after the paragraph closes, so the paragraph stays
			// in the old section.
			if (isNewSection(parser)) {
				setCurrentSection(parser, new ElementSection(getDocument(parser).getModel()));
				getDocPos(parser).container.add(getCurrentSection(parser));
				setNewSection(parser, false);
			}
			if (parser.getCurrentElement(parser).equals("p:txBody"))
				setCurrentControl(parser, getTxBodyEndControl());
		}
	}
	/**
	 * Applies font, size, bold and colour to the current character record while capturing, then
	 * writes the text. The text is also added to the a:t item in every case, so the property tree
	 * keeps it even when nothing is output.
	 */
	private static class ppt_tControl extends PptxControl {
		void handleText(PptxParser parser, String name, String text) {
			if (isCapturing(parser)) {
				setHasText(parser, true);
				AssertException._assert(getDocPos(parser).charCount != 2);
				parser.startRun(parser);
				String fontName = null;
				String fontNameASCII = null;

				ElementTagIndex runPropertiesIndex = new ElementTagIndex(getRunContainer(parser));
				Property runPropProp = (Property) runPropertiesIndex.findFirstByTag("a:rPr");
				String fontNameFarEast = null;
				String fontNameCS = null;
				Property latinProperty;
				// The latin typeface comes from the run container's own a:rPr, falling back to the
				// theme fonts; the chosen name then fills all five font slots.
				if (runPropProp != null) {
					ElementTagIndex runPropIndex = new ElementTagIndex(runPropProp);
					latinProperty = (Property) runPropIndex.findFirstByTag("a:latin");
					Property runPropAsianProperty = (Property) runPropIndex.findFirstByTag("a:cs");
					if (latinProperty == null)
						latinProperty = getThemeFonts(parser).getFontProperty("latin");
					if (runPropAsianProperty == null)
						getThemeFonts(parser).getFontProperty("cs");
				}
				else
					latinProperty = getThemeFonts(parser).getFontProperty("latin");
				fontName = parser.getFontName(parser, latinProperty);

				for (int p = 0; p < 5; p++)
					getDocPos(parser).prevChar.getFont(p).setValue(fontName);

				// The size comes from the first a:rPr among the paragraph children, then from the
				// inherited a:defRPr, then from the theme default. Text that is not a number makes
				// parseInt throw.
				XmlAttribute attrValue = null;
				ElementTagIndex runPropIndex = new ElementTagIndex(getParagraphChildren(parser));
				Property runPropProperty = (Property) runPropIndex.findFirstByTag("a:rPr");
				if (runPropProperty != null)
					attrValue = runPropProperty.getAttrList().getAttribute("sz");
				if (attrValue == null)
					attrValue = parser.resolveTextStyle("a:defRPr", "sz", getCurrentNode(parser), parser.getParaProps(getParagraphChildren(parser)), true);
				int fontSize = 0;
				if (attrValue == null)
					fontSize = getThemeFonts(parser).getDefaultSize();
				else
					fontSize = Integer.parseInt(attrValue.getValue());
				parser.setFontSizes(parser, fontSize);


				// bold is taken from the inherited a:defRPr only
				Boolean isBold = null;
				attrValue = parser.resolveTextStyle("a:defRPr", "b", getCurrentNode(parser), parser.getParaProps(getParagraphChildren(parser)), true);
				boolean bold = false;
				// A value of 1 gives bold and any other integer does not; the first three bold
				// slots are only written when an inherited value exists.
				if (attrValue != null) {
					if (Integer.parseInt(attrValue.getValue()) == 1)
						bold = true;
				}
				for (int p = 0; p < 3; p++) {

					if (attrValue != null)
						getDocPos(parser).prevChar.getBold(p).setValue(bold);
				}

				parser.readSolidFillColor(parser);
				parser.appendText(parser, text);
			}
			getCurrentText(parser).addText(text);
		}
	}
	/**
	 * Attaches run properties according to the enclosing tag: a:r puts them in the run container
	 * and on the open character record, a:br puts them in the break list, and a:fld puts them in
	 * the run container. The inRPr flag stays set until the end tag.
	 */
	private static class ppt_rPrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			setCurrentControl(parser, getRPrControl());
			setRunProperty(parser, prop);
			String parent = parser.getCurrentElement(parser);
			if (parent.equals("a:r")) {
				getRunContainer(parser).add(prop);
				if (getDocPos(parser).prevChar != null)
					getDocPos(parser).prevChar.setRPr(prop);
			}
			else if (parent.equals("a:br"))
				getBreakList(parser).add(prop);
			else if (parent.equals("a:fld"))
				getRunContainer(parser).add(prop);
			setInRPr(parser, true);
		}

		void endElement2(PptxParser parser, String name) {
			setInRPr(parser, false);
		}
	}
	/**
	 * While capturing, applies the layout's bullet, size, indent and alignment settings. Unless a
	 * run has already started, it then copies the paragraph's base character record for this run.
	 * Each run gets a fresh a:t item built from the run's attributes.
	 */
	private static class ppt_rControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			if (isCapturing(parser)) {
				String origName = getLayoutName(parser);
				SlideLookup slideLookup = new SlideLookup(getPresentation(parser));
				ElementShape placeholder = (ElementShape) getCurrentNode(parser);
				ElementSlideLayout layoutSlide = slideLookup.findLayout(origName);
				getCurrentSection(parser).getLayoutFilename().setValue(origName);
				parser.readBullet(parser, layoutSlide);
				int baseFontSize = parser.readFontSize(parser);
				parser.setFontSizes(parser, baseFontSize);
				parser.readIndents(parser);
				parser.readAlignment(parser);
				parser.copyPlaceholder(parser);
				parser.updateMaxLevel(parser, baseFontSize);
				if (!isRunStarted(parser))
					getDocPos(parser).prevChar = new ElementChar(getDocPos(parser).lastChar);
				getDocPos(parser).inTable = false;
			}
			setCurrentControl(parser, getRunControl());
			setCurrentRunProperty(parser, (Property) getCurrentProperty(parser));
			getParagraphChildren(parser).add(getRunContainer(parser));
			setCurrentText(parser, new PropertyItem("a:t", parser.readAttributes(attr)));
		}

		/**
		 * The run's collected text item joins its run container when the run closes.
		 */
		void endElement2(PptxParser parser, String name) {
			setInParagraph(parser, false);
			setCurrentControl(parser, getTextEndControl());
			getRunContainer(parser).add(getCurrentText(parser));
		}
	}
	/**
	 * Stores the slide size on the presentation, where each slide root later reads it. It also
	 * sets the model's page width and height from the cx and cy values; a missing attribute makes
	 * parseInt throw.
	 */
	private static class sldSzControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property p = (Property) getCurrentProperty(parser);
			getPresentation(parser).setSldSz(p);

			AttributeReader reader = new AttributeReader(p.getAttrList());
			int cx = Integer.parseInt(reader.getAttributeValue("cx"));
			int cy = Integer.parseInt(reader.getAttributeValue("cy"));

			getDocument(parser).getModel().getPageSetup().getPaperWidth().setValue(toPaperSize(cx));
			getDocument(parser).getModel().getPageSetup().getPaperHeight().setValue(toPaperSize(cy));
		}
	}
	/**
	 * Makes the presentation's default text style current for the element's children and clears it
	 * again at the end tag.
	 */
	static private class defaultTextStyleControl extends PptxControl
	{
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr)
		{
			setDefaultTextStyle(parser, getPresentation(parser).getDefaultTextStyle());
			setCurrentControl(parser, getDefaultTextStyleControl());
		}
		void endElement2(PptxParser parser, String name) throws TinyException, WordMlException
		{
			setDefaultTextStyle(parser, null);
			setDefaultTextStyleActive(parser, false);
		}
	}
	/**
	 * Adds the line border element to its list and makes it the current border before switching
	 * control.
	 */
	private static class ppt_lnBdrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getLnBdrList(parser).add(prop);
			setCurrentBorderProperty(parser, prop);
			setCurrentControl(parser, getLnBdrControl());
		}
	}
	/**
	 * The insideV, insideH, bottom, top, right and left handlers all work the same way: the
	 * element joins the border list, becomes the current border property, and control passes to
	 * the border control.
	 */
	private static class ppt_insideVControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}
	private static class ppt_insideHControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}
	private static class ppt_bottomControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}
	private static class ppt_topControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}
	private static class ppt_rightControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}
	private static class ppt_leftControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getBorderList(parser).add(prop);
			setBorderProperty(parser, prop);
			setCurrentControl(parser, getBorderControl());
		}
	}
	/**
	 * Cell border elements join their own list and become the current cell border before the cell
	 * border control takes over.
	 */
	private static class ppt_tcBdrControl extends PptxControl {
		public void startElement2(PptxParser parser, String name, TinyReadAttributes attr) {
			Property prop = (Property) getCurrentProperty(parser);
			getTcBdrList(parser).add(prop);
			setTcBorderProperty(parser, prop);
			setCurrentControl(parser, getTcBdrControl());
		}
	}
}
