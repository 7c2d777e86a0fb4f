/*
 * Reads the XML parts of a WordML or WordprocessingML document into a Document, driven by
 * SAX-style startElement, endElement and characters callbacks. For each element, startElement
 * walks outwards through the open elements to the nearest one that has a tag map, and calls the
 * Handler registered there for the element's name. A handler's handleStart can install a new map
 * for the element's own children through setTagHandlers. The root element of each part picks the
 * first map, and setXmlReader must be called before each part so that its next element is taken as
 * a root. Three parallel stacks (body FieldState, ParseState2 and container ParseState) hold the
 * nested parse state, and header and footer parts push one extra level of each. The package
 * constructor also preloads the document's images and embedded packages from the main part's
 * relationships.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ChartInfo;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ShapeInfo;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.WordSettings;
import net.evsavo.document.element.word.items.WordItem;
import net.evsavo.env.EnvCheck;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlReader;
import net.evsavo.format.BaseReader;
import net.evsavo.format.PackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Reads a WordML or WordprocessingML document into a {@link Document}.
 */
public class WordMLReader extends BaseReader {

    /**
     * Base for all tag handlers: the start, text and end callbacks do nothing unless overridden.
     * flush skips the rest of the current element and readText returns its text content, both
     * through the shared xmlReader. Each wraps an IOException in a WordMLException with code 2 and
     * the current tag path and position.
     */
    private abstract static class Handler {
        void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) throws TinyException, WordMLException {}
        void handleText(WordMLReader reader, String tag, String text) throws WordMLException {}
        void handleEnd(WordMLReader reader, String tag) throws TinyException, WordMLException {}
        void flush(WordMLReader reader) throws WordMLException {
            try {
                reader.xmlReader.skipElement();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getTagPath(), reader.getPosition());
            }
        }
        String readText(WordMLReader reader) throws WordMLException {
            try {
                return reader.xmlReader.readElementText();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getTagPath(), reader.getPosition());
            }
        }
    }

    /**
     * Small per-level parse state of a state code and an active flag. The copy constructor lets
     * pushParseState(state) push an independent copy, so changes made at a nested level leave the
     * outer level's values untouched.
     */
    private static class ParseState2 {
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;
        private static final int KIND_SEPARATE = 2;
        private static final int STATE_END = 3;
        private int state;
        private boolean active;
        private ParseState2() {
            state = STATE_IDLE;
            active = false;
        }
        private ParseState2(ParseState2 s) {
            state = s.state;
            active = s.active;
        }
    }

    /**
     * Pairs bookmark start and end elements by their aml:id. A start records its ElementMark in
     * reader.bookmarks and adds the mark to the current container. An end adds an ElementMarkEnd
     * for the first open start with the same id, then drops that start, so a second end with the
     * same id adds nothing. For example, Start id 3 followed by End id 3 adds a mark and its end
     * marker. An end with no open start adds nothing.
     */
    private static class BookmarkHandler extends Handler {
        private BookmarkHandler() {
            super();
        }

        @Override
        void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            String kind = attributes.get("w:type");
            if (kind.equals("Word.Bookmark.Start")) {
                ElementMark mark = new ElementMark(attributes.get("w:name"));
                int index = Integer.parseInt(attributes.get("aml:id"));
                reader.bookmarks.add(new BookmarkRef(mark, index));
                reader.getContainer().elements.add(mark);
            }
            else if (kind.equals("Word.Bookmark.End")) {
                int index = Integer.parseInt(attributes.get("aml:id"));
                for (int i = 0; i < reader.bookmarks.size(); ++i) {
                    BookmarkRef ref = reader.bookmarks.get(i);
                    if (ref.index == index) {
                        reader.getContainer().elements.add(new ElementMarkEnd(ref.mark));
                        reader.bookmarks.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Overrides no callbacks, so the elements it is registered for are accepted and their start,
     * text and end events are ignored.
     */
    private static class GraphicFrameTag extends Handler {
        private GraphicFrameTag() {
            super();
        }
    }

    /**
     * Overrides no callbacks either: its elements are accepted but produce nothing.
     */
    private static class AvListTag extends Handler {
        private AvListTag() {
            super();
        }
    }

    private static class BackgroundHandler extends Handler {
        private BackgroundHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            // The four attributes build one ColorProperty. Tint and shade are parsed only when
            // present and are otherwise passed as null. The new Background replaces any earlier
            // header background, and its other arguments are null.
            String color = attributes.get("w:color");
            String theme = attributes.get("w:themeColor");
            String tint = attributes.get("w:themeTint");
            String shade = attributes.get("w:themeShade");
            reader.getDocument().getHeader().background = new Background(null, new ColorProperty(color, theme, tint == null ? null : ColorProperty.parseTint(tint),
                    shade == null ? null : ColorProperty.parseShade(shade)), null, null, null);
        }
    }

    private static class BooleanSettingHandler extends Handler {
        private BooleanSettingHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            // A missing w:val counts as on. Otherwise parseOnOff decides the value.
            String value = attributes.get("w:val");
            reader.document.getHeader().getBooleanProperty().setValue(value == null || WordMLReader.parseOnOff(value));
        }
    }

    private static class DocTitleTag extends Handler {
        private DocTitleTag() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tagName, BaseReader.Attributes attributes) {
            // A non-empty w:val is used directly as the title. Otherwise the r:id is resolved
            // against the main part's relationships, and only an external relationship's target
            // becomes the title. A missing or empty id leaves the title unchanged.
            String title = attributes.get("w:val");
            if (title != null && title.length() > 0) {
                reader.document.getHeader().getTitleProperty().setValue(title);
            }
            else {
                String id = attributes.get("r:id");
                if (id == null || id.length() == 0) {
                    return;
                }
                String path = BaseReader.getRelsPath(reader.packageFile.getMainPart());
                Relationship rel = reader.packageFile.getRelationships(path).getById(id);
                if (rel != null && rel.isExternal()) {
                    String value = rel.getTarget();
                    reader.document.getHeader().getTitleProperty().setValue(value);
                }
            }
        }
    }

    private static class BooleanToggleHandler extends Handler {
        private BooleanToggleHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            String value = attributes.get("w:val");
            if (value != null) {
                // Only "off", "false" and "0" turn the toggle off. Any other value turns it on.
                reader.getContainer().toggle.set(new ToggleProp(!value.equals("off") && !value.equals("false") && !value.equals("0")));
            }
            else {
                // The bare element with no w:val switches the toggle on.
                reader.getContainer().toggle.set(ToggleProp.ON);
            }
        }
    }

    private static class ListIndexHandler extends Handler {
        private ListIndexHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            // widthMap holds the abstract list id to header list index pairs that ListDefHandler
            // records. That entry must already exist, or the index passed to setIndex is null.
            int abstractId = Integer.parseInt(attributes.get("w:val"));
            Integer index = (Integer) reader.widthMap.get(abstractId);
            reader.listIndex.setIndex(index);
        }
    }

    private static class ListDefHandler extends Handler {
        private ListDefHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            // Registers the maps on this element's own pending entry, because startElement pushes
            // that entry before calling handleStart. The numbering style handlers therefore apply
            // to its children.
            reader.setTagHandlers(numberingStyleTags);
            reader.paraList = new ParaList(reader.document.getHeader());
            int abstractId = Integer.parseInt(attributes.get("w:abstractNumId"));
            reader.paraList.setAbstractId(abstractId);
            boolean flag = false;
            int index = reader.document.getHeader().addList(reader.paraList, flag);
            // Records the abstract id against the header's list index, for ListIndexHandler to
            // look up later. The list is then read back from the header at that index, so the
            // handlers of later children work on the instance the header stores.
            reader.widthMap.put(abstractId, index);
            reader.paraList = reader.document.getHeader().getList(index);
        }
    }

    private static class FontPanoseHandler extends Handler {
        private FontPanoseHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLReader reader, String tag, BaseReader.Attributes attributes) {
            // Relies on an enclosing handler having set fontAttributes to the font currently being
            // read.
            reader.fontAttributes.setPanose(attributes.get("w:val"));
        }
    }

    private static Logger log = Logger.getLogger(WordMLReader.class);
    
    /**
     * 24 when the word.version property is 2000, 2002 or 2003, otherwise 20. It is set once in the
     * static block below.
     */
    private static int defaultFontSize;
    /**
     * Each map takes a qualified tag name (prefix:local) to the Handler for that element. The maps
     * are filled by initTagMaps from the constructor and are attached to open elements through
     * setTagHandlers.
     */
    private static Map<String, Handler> startHandlers;
    private static Map<String, Handler> documentTags;
    private static Map<String, Handler> appPropsTags;
    private static Map<String, Handler> corePropsTags;
    private static Map<String, Handler> officePropsTags;
    private static Map<String, Handler> fontTableTags;
    private static Map<String, Handler> fontFaceTags;
    private static Map<String, Handler> numberingTags;
    private static Map<String, Handler> abstractNumTags;
    private static Map<String, Handler> endHandlers;
    private static Map<String, Handler> pictTags;
    private static Map<String, Handler> numberingStyleTags;
    private static Map<String, Handler> levelTags;
    private static Map<String, Handler> listOverrideTags;
    private static Map<String, Handler> borderHandlers;
    private static Map<String, Handler> stylesRootTags;
    private static Map<String, Handler> cellHandlers;
    private static Map<String, Handler> styleDefinitionTags;
    private static Map<String, Handler> paraPropTags;
    private static Map<String, Handler> numPrTags;
    private static Map<String, Handler> listPrTags;
    private static Map<String, Handler> borderTags;
    private static Map<String, Handler> listHandlers;
    private static Map<String, Handler> runPropTags;
    private static Map<String, Handler> settingsTags;
    private static Map<String, Handler> footnotesTags;
    private static Map<String, Handler> footnoteHandlers;
    private static Map<String, Handler> footnotePrTags;
    private static Map<String, Handler> docVarTags;
    private static Map<String, Handler> compatTags;
    private static Map<String, Handler> bodyTags;
    private static Map<String, Handler> sdtHandlers;
    private static Map<String, Handler> sdtPropTags;
    private static Map<String, Handler> combinedTags;
    private static Map<String, Handler> inlineTags;
    private static Map<String, Handler> pictHandlers;
    private static Map<String, Handler> drawingHandlers3;
    private static Map<String, Handler> sectionTags;
    private static Map<String, Handler> attributeHandlers;
    private static Map<String, Handler> headerFooterTags;
    private static Map<String, Handler> runOnlyTags;
    private static Map<String, Handler> inlineDrawingTags;
    private static Map<String, Handler> chartHandlers2;
    private static Map<String, Handler> anchorDrawingTags;
    private static Map<String, Handler> positionHTags;
    private static Map<String, Handler> positionVTags;
    private static Map<String, Handler> graphicDataTags;
    private static Map<String, Handler> graphicContentTags;
    private static Map<String, Handler> picTags;
    private static Map<String, Handler> compatHandlers;
    private static Map<String, Handler> blipTags;
    private static Map<String, Handler> borderHandlers2;
    private static Map<String, Handler> binDataTags;
    private static Map<String, Handler> vmlTags;
    private static Map<String, Handler> textboxTags;
    private static Map<String, Handler> tableTags;
    private static Map<String, Handler> styleHandlers;
    private static Map<String, Handler> paragraphHandlers;
    private static Map<String, Handler> tableBorderTags;
    private static Map<String, Handler> gridColTags;
    private static Map<String, Handler> rowTags;
    private static Map<String, Handler> rowPropTags;
    private static Map<String, Handler> cellHandlers2;
    private static Map<String, Handler> tableCellPropTags;
    private static Map<String, Handler> cellBorderTags;
    private static Map<String, Handler> cellPropTags;
    private static Map<String, Handler> alternateContentTags;
    private static Map<String, Handler> chartHandlers;
    private static Map<String, Handler> drawingHandlers;
    private static Map<String, Handler> shapeHandlers;
    private static Map<String, Handler> drawingHandlers2;
    private static Map<String, Handler> offsetExtentTags;
    private static Map<String, Handler> pathListTags;
    private static Map<String, Handler> pathTags;
    private static Map<String, Handler> pathSegmentTags;
    private static Map<String, Handler> inlineHandlers;
    private static Map<String, Handler> avListTags;
    private static Map<String, Handler> colorTags;
    private static Map<String, Handler> headerHandlers;
    private static Map<String, Handler> fieldHandlers;
    private static Map<String, Handler> avListGeomTags;
    private static Map<String, Handler> styleRefTags;
    private static Map<String, Handler> solidFillTags;
    private static Map<String, Handler> colorSchemeTags;
    private static Map<String, Handler> groupTags;
    private static Map<String, Handler> groupXfrmTags;

    static {
        // The property is read once per class load, so changing it later has no effect on
        // defaultFontSize.
        String property = EvsavoReports.getProperty("word.version");
        if (property != null && (property.equals("2000") || property.equals("2002") || property.equals("2003"))) {
            defaultFontSize = 24;
        } else {
            defaultFontSize = 20;
        }
    }
    
    /**
     * Set while a w:styles part is read. Its end callback is run when the root element of the next
     * part arrives.
     */
    private Handler tagStyleHandler;
    private ArrayList<String> nameList = new ArrayList<String>();
    private TableStyles tableStyles;
    private TableStyle baseTableStyle;
    private Map<String, ParaSubList> paraSubListsById = new HashMap<String, ParaSubList>();
    /**
     * Bookmark starts still waiting for their end element. Cleared at the start of every header or
     * footer part.
     */
    public ArrayList<BookmarkRef> bookmarks;
    private ParaStyle baseParaStyle;
    private FontAttributes fontAttributes;
    private ParaListIndex listIndex;
    private ParaList paraList;
    private ParaSubList paraSubList;
    private int lastListLevel = -1;
    private WordSettings wordElement;
    /**
     * Stack of holders for the shapes being built. The last entry is the innermost shape or group.
     */
    private List<ElementHolder> itemList;
    private List<TabAttributes> tabList;
    private List<WordItem> elementList;
    private List<String> entryNames = new ArrayList<String>();
    private List<String> pendingNames = new ArrayList<String>();
    /**
     * One entry per open element, including skipped ones, so its size is the current nesting
     * depth. Its tags field holds the maps for that element's children.
     */
    private List<PendingElement> pendingRuns;
    /**
     * Body state stack, with a bottom entry pushed by the constructor.
     */
    private LinkedList<FieldState> stateStack;
    private LinkedList<ParseState2> nodeStack;
    /**
     * Container stack: the top entry decides which element list receives new content.
     */
    private LinkedList<ParseState> markerStack;
    private Map<String, String> attributeMap;

    /**
     * The complete parsed document.
     */
    protected Document document;

    private static final String NAME_ORG = "word/document.xml";

    /**
     * Default of 96, replaced by the default.image.dpi property when that is set and non-empty.
     */
    private int dpi = 96;
    private String currentName;
    private ByteArrayOutputStream outputBuffer;
    private int elementType;
    private ElementSection section;
    private boolean sectionOpen;
    private boolean inParagraph;
    private ProcessReport processReport;
    /**
     * Abstract list id mapped to the index of the list in the document header.
     */
    private Map<Integer, Integer> widthMap = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> heightMap = new HashMap<Integer, Integer>();
    private ElementAlternateContent alternateContent;

    private final IndexedList<ShapeInfo> shapeList = new IndexedList<ShapeInfo>();
    private final IndexedList<ChartInfo> chartList = new IndexedList<ChartInfo>();

    private int count = 0;
    /**
     * Package image names mapped to the ids that addImage returned, keyed by the name after any
     * extension correction.
     */
    private Map<String, Integer> imageIds;
    /**
     * Embedded package names mapped to the ids that addPackage returned.
     */
    private Map<String, Integer> counterMap;
    private BaseTag currentTag;
    /**
     * False until the root element of the current part has been accepted. setXmlReader resets it
     * for each part.
     */
    private boolean hasContent;
    private boolean hasFootnote;
    /**
     * Counts every started element and is reported as the error position.
     */
    private int errorPosition;
    /**
     * -1 when nothing is skipped. Otherwise it holds the pendingRuns size at which an unhandled
     * element opened, and all elements nested inside it are ignored.
     */
    private int depth;
    /**
     * Receives character data. It is cleared on every start and end, so text that follows a
     * child's end tag reaches no handler.
     */
    private Handler currentHandler;
    private String currentPart;
    private String currentStyleId;
    /**
     * True while a header or footer part has its extra level of the three stacks pushed.
     */
    private boolean styled;
    Border topBorder;
    Border border;
    Border bottomBorder;
    Border rightBorder;
    Border insideHBorder;
    Border insideVBorder;
    Border barBorder;
    
    /**
     * Bit 1 enables collecting listNames.
     */
    protected int flags;
    protected ArrayList<String> listNames;
    protected ArrayList<String> listNames2;
    protected PackageReader packageFile;

    /**
     * The XML reader used to parse the source document.
     */
    private XmlReader xmlReader;

    private static String[] fontNames = {"text-align", "flip", "rotation", "mso-fit-shape-to-text", "mso-next-textbox", "v-text-anchor"};
    private static String[] styleNames = {"mso-layout-flow-alt"};

    private ElementHolder pushElementHolder() {
        ElementHolder holder = new ElementHolder();
        itemList.add(holder);
        return holder;
    }

    /**
     * Returns null rather than failing when no shape is open, which the two getters below rely on.
     */
    private ElementHolder peekElementHolder() {
        if (itemList.size() == 0)
            return null;
        return itemList.get(itemList.size() - 1);
    }

    private void popElementHolder() {
        // Must be balanced with pushElementHolder, because removing from an empty list throws
        // IndexOutOfBoundsException.
        itemList.remove(itemList.size() - 1);
    }

    private ElementShape getCurrentShape() {
        ElementHolder holder = peekElementHolder();
        // Null when no holder is open. The holder's shape can also be null.
        return holder != null ? holder.shape : null;
    }

    private ElementGroupShape getCurrentGroupShape() {
        ElementHolder holder = peekElementHolder();
        return holder != null ? holder.groupShape : null;
    }

    /**
     * Pushes a fresh state. The overload below pushes a copy of an existing one instead.
     */
    private void pushBodyState() {
        stateStack.add(new FieldState());
    }

    private void pushBodyState(FieldState state) {
        stateStack.add(new FieldState(state));
    }

    private void popBodyState() {
        stateStack.removeLast();
    }

    private FieldState getBodyState() {
        // LinkedList.getLast throws NoSuchElementException if the stack is empty. The
        // constructor's initial push prevents that until finish.
        return stateStack.getLast();
    }

    private void pushParseState() {
        nodeStack.add(new ParseState2());
    }

    private void pushParseState(ParseState2 state) {
        nodeStack.add(new ParseState2(state));
    }

    private void popParseState() {
        nodeStack.removeLast();
    }

    private ParseState2 getParseState() {
        return nodeStack.getLast();
    }

    private ParseState2 getParseState(int index) {
        // Counts from the bottom of the stack, where 0 is the outermost level, unlike
        // getContainer(levelsDown), which counts from the top.
        return nodeStack.get(index);
    }

    private void pushTableState() {
        markerStack.add(new ParseState());
    }

    private void pushTableState(ParseState state) {
        markerStack.add(new ParseState(state));
    }

    private void popTableState() {
        markerStack.removeLast();
    }

    private ParseState getContainer() {
        return markerStack.getLast();
    }

    /**
     * Returns the state that is the given number of levels below the top of the stack.
     */
    private ParseState getContainer(int levelsDown) {
        // With three entries, levelsDown 0 gives index 2 (the top) and levelsDown 1 gives index 1.
        return markerStack.get(markerStack.size() - levelsDown - 1);
    }

    /**
     * Sets the handlers for the children of the element being read.
     */
    private void setTagHandlers(Map tags) {
        // Attaches the maps to the element currently being started, the last pending entry, so
        // they apply to that element's children only.
        pendingRuns.get(pendingRuns.size() - 1).tags = tags;
    }

    /**
     * Initializes a new instance of the WordMLReader class.
     *
     * @param flags The reader flags.
     */
    public WordMLReader(int flags) throws WordMLException {
        // Reads without a package, as document type 7.
        this(null, 7, flags);
    }

    /**
     * Initializes a new instance of the WordMLReader class.
     *
     * @param zip The package holding the document parts, or null.
     * @param elementTypeArg The document type.
     * @param flags The reader flags.
     * @throws WordMLException an image in the package could not be read
     */
    protected WordMLReader(PackageReader zip, int elementTypeArg, int flags) throws WordMLException {
        this.packageFile = zip;
        this.elementType = elementTypeArg;
        document = new Document();
        document.getHeader().setDocumentType(elementTypeArg);
        document.getHeader().setImporting(true);
        this.section = document.getHeader().getSection();
        bookmarks = new ArrayList<BookmarkRef>();
        hasContent = false;
        hasFootnote = false;
        pendingRuns = new ArrayList<PendingElement>();
        errorPosition = 0;
        // No element is skipped at the start.
        depth = -1;
        currentHandler = null;
        stateStack = new LinkedList<FieldState>();
        nodeStack = new LinkedList<ParseState2>();
        markerStack = new LinkedList<ParseState>();
        // These pushes create the bottom level of each stack, and the bottom container collects
        // into the document body.
        this.pushBodyState();
        this.pushParseState();
        this.pushTableState();
        getContainer().elements = document.getBody();
        imageIds = new HashMap<String, Integer>();
        counterMap = new HashMap<String, Integer>();
        itemList = new ArrayList<ElementHolder>();
        this.flags = flags;
        // listNames stays null unless bit 1 of flags is set, while listNames2 is always created.
        if ((flags & 1) != 0) {
            listNames = new ArrayList<String>();
        }
        listNames2 = new ArrayList<String>();
        attributeMap = new HashMap<String, String>();
        initTagMaps();

        String dpiVal = EvsavoReports.getProperty("default.image.dpi");
        if ((dpiVal != null) && (dpiVal.length() > 0))
            dpi = Integer.parseInt(dpiVal);

        // Without a package there are no relationships, so no images or packages are preloaded.
        if (zip == null)
            return;

        // The main part is located through the officeDocument relationship type, with NAME_ORG as
        // the fallback name.
        String name = zip.findPart("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", NAME_ORG);
        Relationships rels = zip.getRelationships(BaseReader.getRelsPath(name));
        for (Relationship rel : rels) {
            if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                continue;
            String tag = rel.getTarget();
            String binaryName;
            // Targets starting with "/" are package-absolute and lose the slash. Other targets are
            // relative to word/. For example, "media/image1.png" becomes "word/media/image1.png"
            // and "/word/media/x.png" becomes "word/media/x.png".
            if (tag.startsWith("/"))
                binaryName = tag.substring(1);
            else
                binaryName = "word/" + tag;
            byte[] bin = zip.getBytes(binaryName);
            // A relationship whose target is absent from the package is skipped without error.
            if (bin == null)
                continue;
            try {
                // May change the file extension to match the bytes. Any failure is reported with
                // errorPosition, which is still 0 at this point.
                binaryName = ImageHandler.ensureCorrectExtension(binaryName, bin);
            }
            catch (Exception e) {
                throw new WordMLException(e, 2, "Image: " + binaryName, errorPosition);
            }

            int result =  this.document.getHeader().addImage(binaryName, HtmlImage.stringToTypeNoError(binaryName), bin);
            imageIds.put(binaryName, result);
        }
        for (Relationship rel : rels) {
            if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/package"))
                continue;
            // Package targets are always prefixed with word/.
            String binaryName = "word/" + rel.getTarget();

            byte[] bin = zip.getBytes(binaryName);
            if (bin == null)
                continue;

            EnvCheck.check();
            int result =  this.document.getHeader().addPackage(binaryName, bin, rel);
            counterMap.put(binaryName, result);
        }
    }

    /**
     * Releases the parse state once the document has been read.
     */
    @Override
    public void finish() {
        // Only the section, the container stack and the pending elements are cleared. The body and
        // parse state stacks keep their entries.
        this.section = null;
        this.markerStack.clear();
        this.pendingRuns.clear();
    }

    @Override
    public Document getDocument() {
        return this.document;
    }

    @Override
    public void setProcessReport(ProcessReport processReport) {
        this.processReport = processReport;
    }

    /**
     * Reading from a stream is not supported by this reader.
     *
     * @param source The input stream that contains the raw document.
     * @throws TemplateParseException always
     */
    @Override
    public void parse(InputStream source) throws TemplateParseException, IOException {
        throw new TemplateParseException();
    }

    @Override
    public String getTagPath() {
        // Joins the open element names, each followed by '/', for example
        // "w:document/w:body/w:p/". It is empty when no element is open.
        StringBuilder sb = new StringBuilder();
        for (PendingElement e : pendingRuns) {
            sb.append(e.name).append('/');
        }
        return sb.substring(0, sb.length());
    }

    @Override
    public int getPosition() {
        return errorPosition;
    }

    protected boolean ignoreTags() {
        // Tags are only ignored when a process report exists and asks for it.
        if (processReport == null)
            return false;
        return processReport.isIgnoreTags();
    }

    @Override
    public Theme getTheme() {
        return this.document.getHeader().getTheme();
    }

    @Override
    public void setXmlReader(XmlReader reader) {
        xmlReader = reader;
        // Makes the next startElement be treated as the root of a new part.
        hasContent = false;
    }

    @Override
    public void endDocument() throws TinyException {
        // Permissions are flushed before the metadata. An encoding failure in the metadata step is
        // rethrown as a TinyException.
        this.flushPerms();
        try {
            flushMetadata();
        }
        catch (UnsupportedEncodingException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String name, XmlAttributes attributes) throws TinyException {
        try {
            // The name passed in is replaced by one rebuilt from the namespace URI, so the map
            // lookups see the qualified name getQualifiedName produces.
            name = getQualifiedName(uri, localName);
            // Every element is recorded here, even an ignored or skipped one, so endElement can
            // always pop one entry.
            this.nameList.add(name);
            errorPosition++;
            pendingRuns.add(new PendingElement(name));
            currentHandler = null;
            if (!hasContent) {
                onRootElement(name);
                return;
            }
            // While skipping, nested elements push their pending entry but get no handler. For
            // example, depth 4 is set when an unhandled element opens at size 4, its child reaches
            // size 5 and is ignored, and the end of the unhandled element drops the size to 3,
            // which clears depth.
            if ((depth != -1) && (pendingRuns.size() >= depth))
                return;

            // the handlers of the nearest enclosing element that has any
            ListIterator<PendingElement> iter = pendingRuns.listIterator(pendingRuns.size() - 1);
            PendingElement pe;
            // The iterator starts just before the new element, so the search begins at its parent.
            // If no ancestor has maps, the element is ignored but depth is not set, so its
            // children are still examined.
            do {
                if (!iter.hasPrevious())
                    return;
                pe = iter.previous();
            } while (pe.tags == null);
            currentHandler = (Handler) pe.tags.get(name);

            if (currentHandler == null) {
                // These wrappers are ignored without skipping and carry no maps, so their children
                // are still looked up in the enclosing element's maps.
                if (name.equals("w:smartTag") || name.equals("w:customXml"))
                    return;

                // A cpos of 0 or less covers a name with no prefix and a name that starts with a
                // colon.
                int cpos = name.indexOf(':');
                if (cpos <= 0) {
                    // tags without a namespace are ignored
                    return;
                }

                // Elements in other namespaces are ignored without setting depth, so their
                // children can still match enclosing maps.
                String code = name.substring(0, cpos);
                if (!code.equals("w") && !code.equals("o") && !code.equals("v")) {
                    // ignore tags with unrecognized namespaces
                    return;
                }

                // skip everything inside an unhandled w, o or v tag
                depth = pendingRuns.size();
                return;
            }
            // The tag name is kept so that characters can pass it to the handler.
            currentPart = name;
            // Called after the element's pending entry is pushed, so a setTagHandlers call inside
            // it affects only this element's children.
            currentHandler.handleStart(this, name, new BaseReader.Attributes(attributes));
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws TinyException {
        try {
            name = getQualifiedName(uri, localName);
            // While skipping, no end callback runs. Otherwise the lookup starts at the parent and
            // uses only the nearest map, the same map that supplied the start handler. If that map
            // lacks the name, no end handler runs, even when a farther map has one.
            if (depth == -1) {
                tagFind: for (ListIterator<PendingElement> iter = pendingRuns.listIterator(pendingRuns.size() - 1); iter.hasPrevious(); ) {
                    PendingElement pe = iter.previous();
                    if (pe.tags == null)
                        continue;
                    Handler handler = (Handler) pe.tags.get(name);
                    if (handler == null)
                        break tagFind;
                    handler.handleEnd(this, name);
                    break tagFind;
                }
            }

            // The entry is removed only after the end handler, so getTagPath still includes the
            // closing element during handleEnd.
            this.pendingRuns.remove(pendingRuns.size() - 1);
            currentHandler = null;
            // For type 12, closing a header or footer root pops its extra stack level. Clearing
            // styled stops onRootElement from popping that level a second time when the next part
            // begins.
            if ((this.elementType == 12) && (pendingRuns.size() <= 1) && (name.equals("w:hdr") || name.equals("w:ftr"))) {
                this.styled = false;
                this.popBodyState();
                this.popParseState();
                this.popTableState();
            }
            // Skipping stops once the element that started it has closed.
            if (pendingRuns.size() < depth)
                depth = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
        this.nameList.remove(this.nameList.size() - 1);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws TinyException {
        try {
            // Text inside skipped or unhandled elements is dropped, because currentHandler is null
            // there.
            if (currentHandler != null)
                currentHandler.handleText(this, currentPart, new String(ch, start, length));
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Prefix mappings are not tracked, because qualified names are rebuilt from the URI in each
     * callback.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    private void onRootElement(String name) throws WordMLException, TinyException {
        // Type 7 documents hold everything under a single w:wordDocument root. Any other root name
        // fails.
        if (elementType == 7) {
            if (!name.equals("w:wordDocument"))
                throw new WordMLException(1, name, 1);
            hasContent = true;
            this.setTagHandlers(startHandlers);
            return;
        }

        // a new part starts: finish the styles and any header or footer of the previous part
        if (this.tagStyleHandler != null) {
            // Ends the previous styles part as if its w:styles element had just closed.
            this.tagStyleHandler.handleEnd(this, "w:styles");
            this.tagStyleHandler = null;
        }
        // Pops the level pushed for a header or footer part that ended without the endElement pop.
        if (this.styled) {
            this.styled = false;
            this.popBodyState();
            this.popParseState();
            this.popTableState();
        }

        // Each known root turns on content handling and installs the maps for its children. An
        // unknown root throws.
        if (name.equals("prop:Properties")) {
            hasContent = true;
            this.setTagHandlers(appPropsTags);
        } else if (name.equals("cp:coreProperties")) {
            hasContent = true;
            this.setTagHandlers(corePropsTags);
        } else if (name.equals("w:settings")) {
            hasContent = true;
            this.wordElement = document.getHeader().getSettings();
            this.setTagHandlers(settingsTags);
        } else if (name.equals("w:fonts")) {
            hasContent = true;
            this.setTagHandlers(fontTableTags);
        } else if (name.equals("w:styles")) {
            hasContent = true;
            this.setTagHandlers(stylesRootTags);
            this.tagStyleHandler = new StyleRefTag();
        } else if (name.equals("w:numbering")) {
            hasContent = true;
            this.setTagHandlers(numberingTags);
        } else if (name.equals("w:footnotes")) {
            hasContent = true;
            if (this.elementType != 7)
                this.setTagHandlers(footnotesTags);
        } else if (name.equals("w:hdr") || name.equals("w:ftr")) {
            // A header or footer gets its own level of all three stacks, and its content collects
            // into the body of a new PageHeader registered with the package. Open bookmarks from
            // earlier parts are discarded.
            hasContent = true;
            this.pushBodyState();
            this.pushParseState();
            this.pushTableState();
            this.bookmarks.clear();
            this.styled = true;

            getContainer().pageHeader = new PageHeader((ElementSection) null);
            getContainer().elements = getContainer().pageHeader.getBody();
            getContainer().partType = 1;
            this.packageFile.addHeader(getContainer().pageHeader);
            this.setTagHandlers(headerFooterTags);
        } else if (name.equals("w:document")) {
            // The body state and default styles are set up before any document handler runs.
            this.initDocumentState();

            hasContent = true;
            this.setTagHandlers(documentTags);
            getContainer().elements = document.getBody();
        } else {
            EnvCheck.check();
            throw new WordMLException(2, name, 1);
        }
    }

    /**
     * Marks the body as started and adds the default styles. The current style id becomes the name
     * of paragraph style 1, when that style exists.
     */
    private void initDocumentState() {
        this.document.getHeader().setBodyStarted(true);
        // add base styles
        addDefaultStyles();
        ParaStyle paraStyle = document.getHeader().getParaStyle(1);
        if (paraStyle != null)
            currentStyleId = paraStyle.getName();
    }
    
}
