/*
 * Turns PresentationML and DrawingML markup into the document model: slide parts, themes and table
 * styles become trees of Property nodes, while shapes, text bodies, pictures and tables also
 * become document elements such as textboxes, pictures, paragraphs and tables. Most of the work is
 * done by small nested control classes, one per element tag, that are looked up from static maps
 * keyed by tag name and called at the start, text and end of each element. A typical start handler
 * takes the node built for the element and files it under a property chosen by the enclosing
 * element's tag. It then keeps the node in a reader field so nested elements can attach to it, and
 * switches the active control map; its end handler clears that field again. Position state for
 * text and tables lives in DocPos objects that are pushed on entering a cell, table or textbox and
 * popped on leaving, so start and end calls must arrive in markup nesting order.
 */
package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.DocColor;
import net.evsavo.document.DocNode;
import net.evsavo.document.Document;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementPresentation;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementShapeTree;
import net.evsavo.document.ElementSld;
import net.evsavo.document.ElementSlideMaster;
import net.evsavo.document.FontInfo;
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.ShapeTreeElement;
import net.evsavo.document.SourceDocument;
import net.evsavo.document.Style;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.pptTheme;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMlException;
import java.util.ArrayList;
import java.util.ListIterator;
import net.evsavo.document.ElementNode;
import net.evsavo.document.AttributeList;
import net.evsavo.document.AttributeReader;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementSlideLayout;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.XmlAttribute;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementCxnShape;
import net.evsavo.document.ElementGroupShapeTree;
import net.evsavo.document.ElementPara;
import net.evsavo.env.DebugTrap;
import net.evsavo.document.ElementText;
import net.evsavo.util.AssertException;
import java.util.Arrays;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementTable;
import net.evsavo.document.GraphicFrame;
import net.evsavo.document.RgbColor;
import net.evsavo.document.pptElementPic;
import java.awt.Point;
import java.io.IOException;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListDefinition;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ImageInfo;

/**
 * Reads PPTX presentation markup into the document element model.
 */
@SuppressWarnings("unchecked")
public class PptxReader implements ColorRef {
    // ========== Map declarations ==========
    private static Map addMap = new HashMap();
    /**
     * Like most maps in this group, declared without an initializer, so it holds null until
     * something assigns it; being static, any assigned value is shared by every reader instance.
     */
    private static Map addSublistMap;
    private static Map appendMap;
    private static Map assignMap;
    private static Map changeStateMap;
    private static Map charAtMap;
    private static Map classMap;
    private static Map clearMap;
    private static Map containsKeyMap;
    private static Map entrySetMap;
    private static Map equalsMap;
    private static Map getMap;
    private static Map getFontMap;
    private static Map getFontHintMap;
    private static Map getLastMap;
    private static Map getLeftIndentMap;
    private static Map getLengthMap;
    private static Map getListIndexMap;
    private static Map getListLevelMap;
    private static Map getLocalNameMap;
    private static Map getLtrMap;
    private static Map getMastersMap;
    private static Map getPHIdxMap;
    private static Map getPHTypeMap;
    private static Map getPHidxMap;
    private static Map getPHtypeMap;
    private static Map getPaperHeightMap;
    private static Map getPaperWidthMap;
    private static Map getParentMap;
    private static Map getPropsMap;
    private static Map getQNameMap;
    private static Map getTagNameMap;
    private static Map getValueMap;
    private static Map intValueMap;
    private static Map lastIndexOfMap;
    private static Map lengthMap;
    private static Map putMap;
    private static Map rootNodeMap;
    private static Map setFilenameMap;
    private static Map setIdMap;
    private static Map setValueMap;
    private static Map setWrapMap;
    private static Map setYPosMap;
    private static Map sizeMap;
    private static Map startsWithMap;
    private static Map stringToTypeNoErrorMap;
    private static Map sublistValuesMap;
    private static Map substringMap;
    private static Map toStringMap;
    // element controls, keyed by tag name
    private static Map textHandlers;
    private static Map cMap;
    private static Map bMap;
    private static Map dMap;
    private static Map fMap;
    private static Map paragraphControls;
    private static Map runPropControls;
    /**
     * Unlike its neighbours this table is created eagerly, so it can be filled or read before any
     * other setup runs.
     */
    private static Map attributeHandlers = new HashMap();
    private static Map cellBorderControls;
    private static Map tableRowControls;
    private static Map graphicFrameNvControls;
    private static Map graphicFrameLocksControls;
    private static Map tableStyleIdControls;
    private static Map tableControls;
    private static Map gridColControls;
    private static Map lineStyleControls;
    private static Map defaultRPrControls;

    // ========== State fields ==========
    private Document document;
    private Property rootProperty;
    /**
     * The node built for the element now being opened; registerElementProperty casts it to
     * Property, so it must be one whenever that method runs.
     */
    private DocNode currentElement;
    /**
     * Starts empty for each reader; a LinkedList gives cheap pushes and pops at either end.
     */
    private LinkedList contextStack = new LinkedList();
    private SourceDocument sourceDocument;
    private int depth;
    private int lineNumber;
    private int runCount;
    private boolean inTextBody;
    /**
     * Each reader builds its own presentation element, so slides, layouts and masters read by one
     * instance land in the same presentation.
     */
    private ElementPresentation presentation = new ElementPresentation();
    private Property currentProperty3;
    private Property extentProp;
    private boolean inPicture;
    private boolean inSpace;
    private boolean inGroup;
    private boolean behindDoc;
    private boolean inBackground;
    private int fontIndex = 0;
    private boolean inLayout;
    private Property anchorProp;
    private Property currentProperty;
    private boolean isSlideMaster;
    private Property masterProp2;
    private Property masterProperty;
    private boolean inOutline;
    private Property paragraphProperty;
    private Property quoteStyle;
    private Property runProp;
    private Property textProp;
    private boolean inTableCell;
    private boolean inTextRun;
    private PropertyItem currentNode;
    private Property textProperty;
    private Property styleRefProperty;
    private Property targetProp;
    private ShapeTreeElement currentShape;
    private Property bodyProp;
    private Property dataProp;
    private boolean fillFlag;
    private boolean inXfrm;
    private ElementSld slide;
    private Property layoutProp;
    private Property masterProp;
    private Map themeColors;
    private Map colorMap;
    private Map colorSchemeMap;
    private boolean quoteFlag;
    private Property lastProperty;
    private Property listProp;
    private Property outlineProp;
    private Property posProp;
    private Property quoteProp;
    private Property rowProp;
    private Property tableProp;
    private Property styleProperty;
    private Property effectProperty;
    private Property zoomProp;
    private Property cellTextStyleProp;
    private Property formatProp;
    private boolean hasFormat;
    private Property shapeStyleProp;
    private boolean hasShapeStyle;
    private Property extraProp;
    private Property graphicProp;
    private Property groupShapeProp;
    private Property backgroundProp;
    private Property recentColorsProp;
    private Property wrapProp;
    private LinkedList shapeStack;
    private boolean inDuotone;
    private Property duotoneProp;
    private boolean shapeStarted;
    private boolean shapeFlag;
    private ElementShapeTree shapeTree;
    private Property backgroundRefProp;
    private Property graphicFrameProp;
    private boolean useShapeElement;
    private boolean layoutFlag;
    private ElementSlideMaster slideMaster;
    private ElementSection layoutSection;
    private boolean inSection;
    private Style currentStyle;
    private int nestingLevel = 0;
    private ElementBlock currentBlock;
    private ElementPict picture;
    private String currentImagePath;
    private String lastImagePath;
    private int imageCount;
    private String pendingText;
    private int dpi = 96;
    private int indentUnit = 20;
    /**
     * Namespace prefixes as bound in the source; resolvePrefixed and readQualifiedName compare
     * each name's prefix against these exact strings and rewrite a match to the fixed canonical
     * prefix, so a source that binds another prefix to the same namespace still yields the
     * canonical tag.
     */
    private String amlPrefix = "aml";
    private String officePrefix = "o";
    private String vmlPrefix = "v";
    private String wordPrefix = "w";
    private String word10Prefix = "w10";

    // Adds the current element's property to the list that matches its tag and records color definitions.
    private void registerElementProperty(String tag, PptxReader reader, TinyReadAttributes attributes) {
        // Throws ClassCastException if the current element is not a Property; every branch below
        // files this same object.
        Property property = (Property) reader.currentElement;
        // The filing decision rests only on the tag name returned here; the tag argument takes no
        // part in it.
        String tagName = reader.currentTagName(reader);
        // The four style-reference tags, a:fontRef, a:lnRef, a:effectRef and a:fillRef, are all
        // filed under the one styleRefProperty, so their order in that list follows their order in
        // the markup.
        if (tagName.equals("a:fontRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:lnRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:effectRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:fillRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:outerShdw")) {
            // A shadow is filed under listProp without any check of which element encloses it.
            reader.listProp.add(property);
        } else if (tagName.equals("a:tcTxStyle")) {
            // Cell text styles and both spellings of the duotone tag each go to their own holder,
            // so a:duoTone and a:duotone end up in the same duotoneProp.
            reader.cellTextStyleProp.add(property);
        } else if (tagName.equals("a:duoTone")) {
            reader.duotoneProp.add(property);
        } else if (tagName.equals("a:solidFill")) {
            // Only the first matching branch runs, so a tag listed here is never treated as a
            // color below, even if isColorTag would accept it.
            reader.currentProperty.add(property);
        } else if (tagName.equals("a:gs")) {
            reader.layoutProp.add(property);
        } else if (tagName.equals("a:duotone")) {
            reader.duotoneProp.add(property);
        } else if (tagName.equals("a:contourClr")) {
            reader.posProp.add(property);
        } else if (tagName.equals("a:extrusionClr")) {
            reader.quoteProp.add(property);
        } else if (tagName.equals("p:bgRef")) {
            // Background references and bullet colors are filed before the generic color check,
            // which keeps them out of themeColors.
            reader.backgroundRefProp.add(property);
        } else if (tagName.equals("a:buClr")) {
            reader.anchorProp.add(property);
        } else if (tagName.equals("p:clrMru")) {
            reader.recentColorsProp.add(property);
        } else if (reader.isColorTag(tagName)) {
            reader.masterProp.add(property);
            // Starts from the default color so that tags with no branch below, and a:schemeClr,
            // still record a value.
            DocColor color = DocColor.getDefault();
            if (tagName.equals("a:sysClr")) {
                // A system color takes its value from lastClr; for <a:sysClr val="windowText"
                // lastClr="000000"/> the color is built from "000000" and colorMap gets
                // "windowText" mapped to it.
                String lastColor = attributes.getValue("lastClr");
                color = new DocColor(lastColor);
                String systemName = attributes.getValue("val");
                // The system-name entry is written only for a non-empty val, so a missing or empty
                // val still sets themeColors below but leaves colorMap untouched.
                if (systemName != null && systemName.length() > 0) {
                    reader.colorMap.put(systemName, color);
                }
            } else if (!tagName.equals("a:schemeClr")) {
                if (tagName.equals("a:srgbClr")) {
                    // For a:srgbClr the hex value in val is handed straight to DocColor.
                    String value = attributes.getValue("val");
                    color = new DocColor(value);
                } else if (tagName.equals("a:scrgbClr") || tagName.equals("a:prstClr") || tagName.equals("a:hslClr")) {
                    // these keep the default color
                }
            }
            // Keyed by masterProp's tag name rather than the color's, so while masterProp stays
            // the same a later color replaces the entry written by an earlier one, as HashMap.put
            // does.
            reader.themeColors.put(reader.masterProp.getTagName(), color);
        }
        // Runs for every tag, matched or not, so lastProperty always ends up pointing at the
        // element just opened.
        reader.lastProperty = property;
        // The state change happens after filing, so handlers chosen through setValueMap see the
        // element already attached.
        reader.changeState(setValueMap);
    }

    /**
     * ppt_ptControl calls this with the enclosing tag and adds a point only when it returns true;
     * a:close and a:arcTo are not in the list, so points under them are not attached there.
     */
    private static boolean isPathCommand(String tag) {
        return tag.equals("a:cubicBezTo") || tag.equals("a:quadBezTo") || tag.equals("a:moveTo") || tag.equals("a:lnTo");
    }

    /**
     * Returns null for an empty container instead of letting LinkedList.getLast throw
     * NoSuchElementException; currentPos is called twice and must return the same position both
     * times.
     */
    private Element getLastElement() {
        return currentPos().container.size() == 0 ? null : (Element) currentPos().container.getLast();
    }

    // Maps a namespace prefix to its canonical form; the first name is used unless it is empty.
    private String resolvePrefixed(String name, String fallback) {
        // The fallback is used only when name is empty, not when it is merely unprefixed.
        String qualified = name.length() > 0 ? name : fallback;
        // Splits at the first colon only, so "a:b:c" gives prefix "a" and local part "b:c".
        int colon = qualified.indexOf(':');
        String prefix;
        String local;
        if (colon == -1) {
            prefix = "";
            local = qualified;
        } else {
            prefix = qualified.substring(0, colon);
            local = qualified.substring(colon + 1);
        }
        // The prefixes are tested in a fixed order, word, office, VML, word10 and aml, and the
        // first exact match wins; with the default fields "w:p" stays "w:p", while a name whose
        // prefix matches none comes back unchanged.
        if (prefix.equals(wordPrefix)) {
            return "w:" + local;
        }
        if (prefix.equals(officePrefix)) {
            return "o:" + local;
        }
        if (prefix.equals(vmlPrefix)) {
            return "v:" + local;
        }
        if (prefix.equals(word10Prefix)) {
            return "w10:" + local;
        }
        if (prefix.equals(amlPrefix)) {
            return "aml:" + local;
        }
        // Returns the whole chosen name, so an unmatched prefix keeps its original spelling.
        return qualified;
    }

    private String readQualifiedName(TinyReadAttributes attributes, int index) {
        // Prefers the local name and falls back to the qualified name only when the local one is
        // empty.
        String name = attributes.getLocalName(index);
        if (name.length() == 0) {
            name = attributes.getQName(index);
        }
        // A name with no colon is returned at once, skipping the prefix table.
        int colon = name.indexOf(':');
        if (colon == -1) {
            return name;
        }
        String prefix = name.substring(0, colon);
        String local = name.substring(colon + 1);
        // Same mapping order as resolvePrefixed, so both methods produce the same canonical form
        // for the same prefix.
        if (prefix.equals(wordPrefix)) {
            return "w:" + local;
        }
        if (prefix.equals(officePrefix)) {
            return "o:" + local;
        }
        if (prefix.equals(vmlPrefix)) {
            return "v:" + local;
        }
        if (prefix.equals(word10Prefix)) {
            return "w10:" + local;
        }
        if (prefix.equals(amlPrefix)) {
            return "aml:" + local;
        }
        return name;
    }

    // Builds a font description for a known face name and returns the copy held by the document's font table.
    private static FontInfo buildFontInfo(PptxReader reader, String fontName) {
        // A fresh FontInfo is built on each call; charset 0 is the starting value that only the
        // Symbol and MS Mincho branches replace.
        FontInfo font = new FontInfo();
        font.setName(fontName);
        font.setCharset(0);
        // The face name is compared exactly, case included, and the numeric family, pitch and
        // charset codes are stored as written; any face not listed gets the same family and pitch
        // as Arial.
        if (fontName.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (fontName.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharset(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }
        // addFont's result is used as the index for getFont, so the caller receives the object
        // held in the document's font table rather than the one built here.
        return reader.document.getFontTable().getFont(reader.document.getFontTable().addFont(font));
    }

    private static Map forNameMap;
    private static Map attrListMap;
    private static Map bitmapTypeMap;
    private static Map charsetMap;
    private static Map childrenMap;
    private static Map defTextStyleHelperMap;
    private static Map defaultTextStyleMap;
    private static Map firstIndentMap;
    private static Map fontHintMap;
    private static Map fontSizeMap;
    private static Map foreColorMap;
    private static Map idMap;
    private static Map idLookupMap;
    private static Map landscapeMap;
    private static Map layoutFilenameMap;
    private static Map leftIndentMap;
    private static Map listIndexMap;
    private static Map localNameMap;
    private static Map ltrMap;
    private static Map masterNameMap;
    private static Map mastersMap;
    private static Map phIdxMap;
    private static Map phTypeMap;
    private static Map phIdxLowerMap;
    private static Map shapeTreeInstanceMap;
    private static Map shapesMap;
    private static Map sldSzMap;
    private static Map tagNameMap;
    private static Map textMap;
    private static Map txStylesMap;
    private static Map typeMap;
    private static Map valueMap;
    private static Map verticalTextAlignMap;
    private static Map visPrMap;
    private static Map xfrmMap;
    private static Map hasNextMap;
    private static Map hasPreviousMap;
    private static Map indexOfMap;
    private static Map initCauseMap;
    private static Map isSetMap;
    private static Map iteratorMap;
    private static Map lengthNameMap;
    private static Map listIteratorMap;
    private static Map newSlideMap;
    private static Map newSlideLayoutMap;
    private static Map newSlideMasterMap;
    private static Map newThemeMap;
    private static Map nextMap;
    private static Map parseFloatMap;
    private static Map parseIntMap;
    private static Map previousMap;
    private static Map removeMap;
    private static Map setBitmapTypeMap;
    private static Map setBulletMap;
    private static Map setDisplayHeightMap;
    private static Map setDisplayWidthMap;
    private static Map setImageIndexMap;
    private static Map setIndMap;
    private static Map setLeftMap;
    private static Map setLegitMap;
    private static Map setMasterNameMap;
    private static Map setPadBottomMap;
    private static Map setPadLeftMap;
    private static Map setPadRightMap;
    private static Map setPadTopMap;
    private static Map setPageBreakMap;
    private static Map setPosFromXMap;
    private static Map setPosFromYMap;
    private static Map setPresPropsMap;
    private static Map setRPrMap;
    private static Map setRelsMap;
    private static Map setRotationMap;
    private static Map setSldLayoutMap;
    private static Map setTblStyleLstMap;
    private static Map setTopMap;
    private static Map setValueNoDirtyMap;
    private static Map setViewPrMap;
    private static Map pathStyles;
    private static Map styleRefs;
    private boolean bodyFlag;
    private Property gridProp;
    private boolean contentFlag;
    private boolean defaultText;
    private Property nameProp;
    private Property previousProp;
    private Property qualifierProp;
    private Property titleProp;
    private Property uriProp;
    private boolean dirtyFlag;
    private boolean dirtyStyle;
    private Property shapeProp;
    private Property attrProp;
    private Property effectProp;
    private boolean inShape;
    private boolean hiddenFlag;
    private Property imageProp;
    private Property styleProp;
    private pptTheme theme;
    private Property bulletProp;
    private Property marginProp;
    private String rawText;
    private boolean tagFlag;
    private Property underlineProp;
    private Property verticalProp;
    private Property xfrmProp;
    private Property yOffsetProp;
    private Property indentProp;
    private Property zoneProp;
    private Property colorProp;
    private Property frameProp;
    private Property jointProp;
    private Property sizeProp;
    private Property alignProp;
    private Property extendProp;
    private Property gapProp;
    private Property headerProp;
    private Property keyProp;
    private Property mediaProp;
    private Property notesProp;
    private boolean usedFlag;
    private Property valueProp;
    private Property widthProp;
    private Property xmlProp;
    private Property cellProp;
    private Property borderProp;
    private boolean defaultUnderline;
    private Property fontProp;
    private Property clrMruList;
    private Property clrMruProperty;
    private Property numberingProp;
    private Property offsetProp;
    private Property paragraphProp;
    private Property quickStyleProp;
    private Property urlProp;
    private Property visualProp;
    private boolean inClrMru;
    private boolean isLayout;
    private boolean highlightFlag;
    private boolean groupFlag;
    private boolean usesTheme;
    private Property accentProp;
    private Property endParaProp;
    private Property geometryProperty;
    private boolean attributesRead;
    private int count;
    private ElementTextbox textbox;
    /**
     * Base of every element control: the dispatcher calls one of the hook families below for an
     * element's start, text and end, and a subclass overrides only the hooks it needs.
     */
    private static class PptxControl {
        /**
         * Private, yet the nested subclasses can still call it because they share the enclosing
         * class.
         */
        private PptxControl() {
        }

        /**
         * Start hook for the first family; the default does nothing, so an element whose control
         * leaves it alone is silently accepted.
         */
        void startElement2(PptxReader pptxReader, String str, TinyReadAttributes tinyReadAttributes) throws WordMlException {
        }

        /**
         * Text hook; the default drops the text.
         */
        void handleText(PptxReader pptxReader, String str, String str2) throws WordMlException {
        }

        /**
         * End hook; the default does nothing, which is why many controls below leave their reader
         * fields set after the element closes.
         */
        void endElement2(PptxReader pptxReader, String str) throws TinyException, WordMlException {
        }

    /**
     * A second hook family, used by the theme, text body and line controls further down; each
     * defaults to doing nothing.
     */
    void startControl(PptxReader reader, String tag, TinyReadAttributes xar) throws WordMlException { }
    void endControl(PptxReader reader, String tag) throws TinyException, WordMlException { }
    void textControl(PptxReader reader, String tag, String text) throws WordMlException { }

        /** Called at the start of the element. */
        void start(PptxReader reader, String name, TinyReadAttributes attributes) throws WordMlException {}
        /** Called with the text of the element. */
        void text(PptxReader reader, String name, String text) throws WordMlException {}
        /** Called at the end of the element. */
        void end(PptxReader reader, String name) throws TinyException, WordMlException {}
    }
    // Collects the entries of the most-recently-used colour list.
    private static class clrMruControl extends PptxControl {
        /**
         * Only this class creates its instances; they carry no state of their own.
         */
        private clrMruControl() {
            super();
        }

        /**
         * The current object becomes the newest entry of the recent-colours list and is also kept
         * in clrMruProperty, so color elements nested inside can find their parent through it.
         */
        @Override
        public void startElement2(PptxReader pptxReader, String str, TinyReadAttributes tinyReadAttributes) {
            Property mruProperty = (Property) pptxReader.currentObject;
            pptxReader.clrMruList.add(mruProperty);
            pptxReader.clrMruProperty = mruProperty;
            pptxReader.inClrMru = true;
            // The control switch happens after the entry is filed and the flag is set, so nested
            // handlers see both.
            pptxReader.setClrMru(PptxReader.setViewPrMap);
        }

        /**
         * Only the flag is cleared; clrMruProperty keeps pointing at the last entry after the list
         * closes.
         */
        @Override
        void endElement2(PptxReader pptxReader, String str) throws TinyException, WordMlException {
            pptxReader.inClrMru = false;
        }
    }

    /**
     * Created eagerly, unlike the three tables declared after it.
     */
    private static Map addHandlers = new HashMap();
    private static Map equalsHandlers;
    private static Map getVisPrHandlers, shapeHandlers;
    private static class ppt_prstDashControl extends PptxControl {
        /**
         * The enclosing tag is fetched, but the filing target is chosen by isDefName:
         * borderLineProp when it is true, lnProp otherwise.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.getCurrentElement(fg);
            if (fg.isDefName())
                fg.borderLineProp.add(prop);
            else
                fg.lnProp.add(prop);
        }
    }
    private static class ppt_lnControl extends PptxControl {
        /**
         * A line is filed under the style list or under a:defRPr, depending on its parent; under
         * any other parent it is not attached, but it still becomes lnProp.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String parentEl = fg.getCurrentElement(fg);
            if (parentEl.equals("a:lnStyleLst"))
                fg.styleLstProp.add(prop);
            else if (parentEl.equals("a:defRPr"))
                fg.defRPrProp.add(prop);
            // The control table is switched before lnProp is set, so dash, fill and end children
            // that arrive next are dispatched through lnControls.
            fg.setControls(lnControls);
            fg.lnProp = prop;
        }

        /**
         * Clearing lnProp on close keeps later elements from adding into a finished line.
         */
        void endElement2(PptxReader fg, String element) throws TinyException, WordMlException {
            fg.lnProp = null;
        }
    }
    private static class ppt_lnStyleLstControl extends PptxControl {
          /**
           * The style list is appended to the theme's format scheme and kept in styleLstProp so
           * each nested a:ln can attach to it; there is no end hook, so styleLstProp keeps this
           * list until another style list replaces it.
           */
          public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
              Property prop = (Property) fg.getCurrent();

              fg.theme.getFmtScheme().add(prop);
              fg.styleLstProp = prop;
              fg.setControls(lnStyleLstControls);
          }
   }
    private static class ppt_ptControl extends PptxControl {
        /**
         * A point is attached only when its parent is one of the four tags accepted by
         * isPathCommand, and it goes into pathCmdProp, the command opened most recently.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (isPathCommand(cur))
                fg.pathCmdProp.add(prop);
        }
    }
    private static class ppt_quadBezToControl extends PptxControl {
        /**
         * Attached to pathProp only when directly inside a:path; in every case it becomes
         * pathCmdProp so the a:pt children that follow land in it.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }
    private static class ppt_moveToControl extends PptxControl {
        /**
         * Same pattern as the quadratic curve: filed under the open path when the parent is
         * a:path, then made the target for nested points.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }
    private static class ppt_lnToControl extends PptxControl {
        /**
         * A straight segment follows the same filing rule; its single point is added through
         * pathCmdProp.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }
    private static class ppt_cubicBezToControl extends PptxControl {
        /**
         * A cubic curve keeps its three control points in document order because each a:pt appends
         * to pathCmdProp.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }
    private static class ppt_closeControl extends PptxControl {
        /**
         * a:close is also made pathCmdProp, even though isPathCommand rejects it as a parent for
         * points.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }

            fg.pathCmdProp = prop;
            fg.setControls(pathCmdControls);
        }
    }
    private static class ppt_arcToControl extends PptxControl {
        /**
         * Unlike the other commands, an arc neither replaces pathCmdProp nor switches control
         * tables, so pathCmdProp still refers to the previous command.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }
        }
    }
    private static class ppt_fillToRectControl extends PptxControl {
        /**
         * Attached only under a:path; under any other parent the node is dropped.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:path")) {
                fg.pathProp.add(prop);
            }
        }
    }
    private static class ppt_tileRectControl extends PptxControl {
        /**
         * Attached only under a:gradFill, into the gradient being read.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:gradFill")) {
                fg.gradFillProp.add(prop);
            }
        }
    }
    private static class ppt_pathControl extends PptxControl {
        /**
         * A path is filed under a path list or under a gradient, whichever encloses it; under
         * other parents it is not attached but still becomes pathProp.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {

            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:pathLst"))
                fg.pathLstProp.add(prop);
            else if (cur.equals("a:gradFill"))
                fg.gradFillProp.add(prop);

            // Set after filing so that commands inside this path append to it.
            fg.pathProp = prop;
            fg.setControls(pathControls);
        }
    }
    private static class ppt_bgFillStyleLstControl extends PptxControl {
        /**
         * The background fill list goes into the theme's format scheme next to the plain fill
         * list, and the flag marks that fills now belong to it.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.theme.getFmtScheme().add(prop);
            fg.styleLstProp = prop;
            fg.inBgFillStyleLst = true;
            fg.setControls(bgFillStyleLstControls);
        }

        /**
         * Both the flag and styleLstProp are cleared, so fills read after the list closes are not
         * filed into it.
         */
        void endElement2(PptxReader fg, String element) {
            fg.inBgFillStyleLst = false;
            fg.styleLstProp = null;
        }
    }
    private static class ppt_linControl extends PptxControl {
        /**
         * Appended with no parent check; gradFillProp must already hold the gradient opened around
         * it.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.gradFillProp.add(prop);
        }
    }
    private static class ppt_gsControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The stop becomes gsProp for its color children and is also appended to the stop
            // list; a stop outside a:gsLst relies on gsLstProp still holding an earlier list.
            Property prop = (Property) fg.getCurrent();

            fg.gsProp = prop;
            fg.gsLstProp.add(prop);
            fg.setControls(gsControls);
        }

        /**
         * Only gsProp is cleared; gsLstProp stays set because ppt_gsLstControl has no end hook.
         */
        void endElement2(PptxReader fg, String element) {
            fg.gsProp = null;
        }
    }
    private static class ppt_gsLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The stop list is attached to the open gradient and kept so each a:gs can add itself.
            Property prop = (Property) fg.getCurrent();

            fg.gradFillProp.add(prop);
            fg.gsLstProp = prop;
            fg.setControls(gsLstControls);
        }
    }
    private static class ppt_gradFillControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The target depends on the enclosing tag; for example a gradient inside a:ln goes to
            // lnProp and one inside p:spPr goes to the shape's visual properties.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            // All six cell border tags share borderLineProp, so a gradient under a:lnL and one
            // under a:lnB end up in the same holder.
            if (type.equals("p:bgPr"))
                fg.bgPrProp.add(prop);
               else if (type.equals("a:lnB"))
                fg.borderLineProp.add(prop);
               else if (type.equals("a:lnT"))
                fg.borderLineProp.add(prop);
               else if (type.equals("a:lnR"))
                fg.borderLineProp.add(prop);
                else if (type.equals("a:lnL"))
                fg.borderLineProp.add(prop);
                else if (type.equals("a:lnBlToTr"))
                fg.borderLineProp.add(prop);
                else if (type.equals("a:lnTlToBr"))
                fg.borderLineProp.add(prop);
             else if (type.equals("a:fillStyleLst"))
                fg.styleLstProp.add(prop);
             else if (type.equals("a:bgFillStyleLst"))
                fg.styleLstProp.add(prop);
              else if (type.equals("p:spPr"))
                fg.curShape.getVisPr().add(prop);
               else if (type.equals("a:ln"))
                fg.lnProp.add(prop);
               else if (type.equals("a:fillOverlay"))
                fg.fillOverlayProp.add(prop);

            // Becomes gradFillProp even when no parent matched, so its stops and shading still
            // collect under it.
            fg.gradFillProp = prop;
            fg.setControls(gradFillControls);
        }

        /**
         * Clearing on close keeps a later a:lin or a:gsLst from attaching to a finished gradient.
         */
        void endElement2(PptxReader fg, String element) {
            fg.gradFillProp = null;
        }
    }
    private static class ppt_fillStyleLstControl extends PptxControl {
        /**
         * Opens the theme's fill style list and keeps it in styleLstProp so fills nested inside
         * can append to it.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            fg.theme.getFmtScheme().add(prop);
            fg.styleLstProp = prop;
            fg.setControls(fillStyleLstControls);
        }

        /**
         * Reset to null so a fill after the list closes is not filed into it.
         */
        void endElement2(PptxReader fg, String element) {
            fg.styleLstProp = null;
        }
    }
    private static class ppt_extrusionClrControl extends PptxControl {
        /**
         * The extrusion color is attached only under a:sp3d, yet becomes the target for its color
         * children in every case.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:sp3d"))
                fg.sp3dProp.add(prop);

            fg.extrusionClrProp = prop;
            fg.setControls(extrusionClrControls);
        }
    }
    private static class ppt_contourClrControl extends PptxControl {
        /**
         * Same rule as the extrusion color: filed under a:sp3d only, then made the target for
         * nested colors.
         */
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:sp3d"))
                fg.sp3dProp.add(prop);

            fg.contourClrProp = prop;
            fg.setControls(contourClrControls);
        }
    }
    private static class ppt_bevelBControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Bottom bevel is attached only under a:sp3d and takes no part in later filing.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:sp3d"))
                fg.sp3dProp.add(prop);
        }
    }
    private static class ppt_bevelTControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Top bevel follows the same single-parent rule as the bottom bevel.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:sp3d"))
                fg.sp3dProp.add(prop);
        }
    }
    private static class ppt_rotControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Rotation is filed under whichever of camera or light rig encloses it; under other
            // parents it is dropped.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:camera"))
                fg.cameraProp.add(prop);
            else if (type.equals("a:lightRig"))
                fg.lightRigProp.add(prop);
        }
    }
    private static class ppt_sp3dControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // A 3-D shape description may sit in an effect style or in text body properties; it
            // becomes sp3dProp for bevels and 3-D colors either way.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:effectStyle"))
                fg.effectStyleProp.add(prop);
            else if (type.equals("a:bodyPr"))
                fg.bodyPrProp.add(prop);

            fg.sp3dProp = prop;
            fg.setControls(sp3dControls);
        }
    }
    private static class ppt_avLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Adjust values are filed under whichever of text warp, preset geometry or custom
            // geometry encloses them.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

             if (type.equals("a:prstTxWarp"))
                fg.prstTxWarpProp.add(prop);
               else if (type.equals("a:prstGeom"))
                fg.prstGeomProp.add(prop);
                else if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            // Kept so that each a:gd inside can find its list.
            fg.avLstProp = prop;
            fg.setControls(avLstControls);
        }
    }
      private static class ppt_rectControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The text rectangle is attached only under a:custGeom; it is remembered in rectProp
            // without a control switch.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.rectProp = prop;
        }
    }
 private static class ppt_pathLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Only a path list directly inside a:custGeom is attached; each a:path inside it is
            // added through pathLstProp.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.pathLstProp = prop;
            fg.setControls(pathLstControls);
        }
    }
    private static class ppt_gdControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // One control serves guides in both lists, so the enclosing tag decides which list
            // receives the guide.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

             if (type.equals("a:avLst"))
                fg.avLstProp.add(prop);
               else if (type.equals("a:gdLst"))
                fg.gdLstProp.add(prop);
        }
    }
        private static class ppt_gdLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The guide list is remembered so guides inside it can append to it.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.gdLstProp = prop;
            fg.setControls(gdLstControls);
        }
    }
    private static class ppt_cxnControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // A connection site is filed under the list only when directly inside a:cxnLst, and
            // becomes the target for its a:pos child.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:cxnLst"))
                fg.cxnLstProp.add(prop);

            fg.cxnProp = prop;
            fg.setControls(cxnControls);
        }
    }
    private static class ppt_cxnLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Kept in cxnLstProp so each a:cxn can add itself.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.cxnLstProp = prop;
            fg.setControls(cxnLstControls);
        }
    }
       private static class ppt_posControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // A position belongs to the polar handle, XY handle or connection site that encloses
            // it.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

             if (cur.equals("a:ahPolar"))
                fg.ahPolarProp.add(prop);
               else if (cur.equals("a:ahXY"))
                fg.ahXYProp.add(prop);
                else if (cur.equals("a:cxn"))
                fg.cxnProp.add(prop);
        }
    }
     private static class ppt_ahXYControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // An XY handle is filed into the handle list and becomes the target for its position
            // child.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:ahLst"))
                fg.ahLstProp.add(prop);

            fg.ahXYProp = prop;
            fg.setControls(ahXYControls);

        }
    }
        private static class ppt_ahPolarControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // A polar handle follows the same filing rule as an XY handle.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:ahLst"))
                fg.ahLstProp.add(prop);

            fg.ahPolarProp = prop;
            fg.setControls(ahPolarControls);
        }
    }
         private static class ppt_ahLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The handle list belongs to custom geometry only; it becomes the target for both
            // handle kinds.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:custGeom"))
                fg.custGeomProp.add(prop);

            fg.ahLstProp = prop;
            fg.setControls(ahLstControls);
        }
    }
    private static class ppt_lightRigControl extends PptxControl  {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The light rig is filed under a:scene3d and kept so a nested rotation can attach to
            // it.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:scene3d"))
                fg.scene3dProp.add(prop);

            fg.lightRigProp = prop;
            fg.setControls(lightRigControls);
        }
    }
    private static class ppt_cameraControl extends PptxControl  {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The camera is filed under a:scene3d and kept for its rotation child.
            Property prop = (Property) fg.getCurrent();

            String cur = fg.getCurrentElement(fg);

            if (cur.equals("a:scene3d"))
                fg.scene3dProp.add(prop);

            fg.cameraProp = prop;
            fg.setControls(cameraControls);
        }
    }
    private static class ppt_scene3dControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // The scene may sit in an effect style or in text body properties, and becomes the
            // target for its camera and light rig.
            Property prop = (Property) fg.getCurrent();

            String type = fg.getCurrentElement(fg);

            if (type.equals("a:effectStyle"))
                fg.effectStyleProp.add(prop);
            else if (type.equals("a:bodyPr"))
                fg.bodyPrProp.add(prop);

            fg.scene3dProp = prop;
            fg.setControls(scene3dControls);
        }
    }
    private static class ppt_spAutoFitControl extends PptxControl {
        public void startElement2(PptxReader fg, String element, TinyReadAttributes a) {
            // Auto-fit is attached only inside a:bodyPr; elsewhere it is dropped.
            Property prop = (Property) fg.getCurrent();

            if (fg.getCurrentElement(fg).equals("a:bodyPr"))
                fg.bodyPrProp.add(prop);
        }

    }

    /**
     * Created eagerly; the two tables declared after it start as null.
     */
    private static Map controls = new HashMap();
    private static Map childControls;
    private static Map nestedControls;
    private static class ppt_prstClrControl extends PptxControl {
        /**
         * Each color control passes a fixed tag to processRgb, so the handling depends on the
         * class chosen by the dispatcher, not on the name argument.
         */
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:prstClr", reader, attrs);
        }
    }
    private static class ppt_sysClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // System colors go through the same helper with their own tag.
            processRgb(reader, "a:sysClr", reader, attrs);
        }
    }
    private static class ppt_hslClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // HSL colors are handled by processRgb under the a:hslClr tag.
            processRgb(reader, "a:hslClr", reader, attrs);
        }
    }
    private static class ppt_scrgbClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Percentage RGB colors are handled by processRgb under the a:scrgbClr tag.
            processRgb(reader, "a:scrgbClr", reader, attrs);
        }
    }
    private static class ppt_srgbClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Hex RGB colors are handled by processRgb under the a:srgbClr tag.
            processRgb(reader, "a:srgbClr", reader, attrs);
        }
    }
    private static class ppt_schemeClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Scheme references are handled by processRgb under the a:schemeClr tag.
            processRgb(reader, "a:schemeClr", reader, attrs);
        }
    }
    private static class ppt_folHlinkControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // The container switch happens first, so the color node fetched next is filed against
            // the followed-link list.
            reader.setContainer(getFolHlinkColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // Kept as the current scheme color so the color element nested inside can attach to
            // it.
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_hlinkControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Same three steps as the followed-link color, against the hyperlink color list.
            reader.setContainer(getHlinkColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent1Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // All six accent colors share getColorRefList, so their children are dispatched
            // through the same table.
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // The newest accent replaces the previous one in m_schemeColorL, so nested colors
            // attach to the accent now open.
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent2Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // Same steps as accent1; the only difference is which tag the dispatcher matched.
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent3Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // Same steps as accent1; the scheme keeps the accents in document order because each
            // is appended.
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent4Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // Same steps as accent1.
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent5Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // Same steps as accent1.
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent6Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            // Same steps as accent1; m_schemeColorL keeps this node after the element closes,
            // since no end hook clears it.
            reader.m_schemeColorL = rgb;
        }
    }
    // color transforms: added to the current color only when the parent element is a color
    private static class ppt_tintControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Appended in markup order, so <a:lumMod/> followed by <a:lumOff/> inside a scheme
            // color gives a color whose children list lumMod first and lumOff second.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_shadeControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Same rule as tint: kept only when isConfiguredRgb accepts the enclosing tag, and
            // dropped otherwise.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_satOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Saturation offset follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_satModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Saturation modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_satControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute saturation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_redOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Red offset follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_redModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Red modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_redControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute red follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_lumOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Luminance offset follows the shared transform rule; its position after any lumMod is
            // kept.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_lumModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Luminance modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_lumControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute luminance follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_invGammaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Inverse gamma follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_invControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Inverse follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_hueOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Hue offset follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_hueModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Hue modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_hueControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute hue follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_greenOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Green offset follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_greenModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Green modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_greenControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute green follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_grayControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Gray follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_gammaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Gamma follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_compControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Complement follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_blueOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Blue offset follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_blueModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Blue modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_blueControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute blue follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_alphaOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Alpha offset follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_alphaModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Alpha modulation follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_alphaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Absolute alpha follows the shared transform rule.
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_effectStyleControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Only an effect style directly inside a:effectStyleLst is stored in the format
            // scheme; in every case it becomes m_effectStyleL so effect lists and 3-D settings
            // inside it can attach.
            Property ppt = (Property) reader.getCurrentElement();
            if (reader.getParentElementName(reader).equals("a:effectStyleLst"))
                reader.setChild(reader.getTheme().getFmtScheme(), "a:effectStyleLst", ppt);
            reader.setContainer(getEffectStyleL());
            reader.m_effectStyleL = ppt;
        }

        /**
         * Cleared on close, so a text warp or shadow read afterwards does not land in a finished
         * effect style.
         */
        void endElement2(PptxReader reader, String name) {
            reader.m_effectStyleL = null;
        }
    }
    private static class ppt_effectStyleLstControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // The list node is added to the format scheme directly, while each effect style inside
            // it is stored through setChild under the list's tag.
            Property ppt = (Property) reader.getCurrentElement();
            reader.getTheme().getFmtScheme().add(ppt);
            reader.setContainer(getEffectStyleLL());
            reader.m_inEffectStyleLL = true;
        }

        /**
         * Only the flag is reset; the container chosen at start stays in place.
         */
        void endElement2(PptxReader reader, String name) {
            reader.m_inEffectStyleLL = false;
        }
    }
    private static class ppt_fontControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            // The font is stored in the theme font scheme under the key returned by
            // getFontSchemeKey.
            reader.setChild(reader.getTheme().getFontScheme(), reader.getFontSchemeKey(), ppt);
        }
    }
    private static class ppt_csControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            // Complex-script fonts inside run defaults, run properties or end-of-paragraph
            // properties go to those holders; otherwise they reach the font scheme only when
            // neither a text body nor an effect style is open.
            String cur = reader.getParentElementName(reader);
            if (cur.equals("a:defRPr"))
                reader.getCurrentBoxElement().add(ppt);
            else if (cur.equals("a:rPr"))
                reader.getCurrentRun().add(ppt);
            else if (cur.equals("a:endParaRPr"))
                reader.getCurrentEndParaRPr().add(ppt);
            else if (!reader.m_inTxBody && !reader.m_inEffectStyleL)
                reader.setChild(reader.getTheme().getFontScheme(), reader.getFontSchemeKey(), ppt);
        }
    }
    private static class ppt_eaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            // East Asian fonts are kept only under run defaults or a major or minor font; under
            // any other parent they are dropped.
            String cur = reader.getParentElementName(reader);
            if (cur.equals("a:defRPr"))
                reader.getCurrentBoxElement().add(ppt);
            else if (cur.equals("a:majorFont") || cur.equals("a:minorFont"))
                reader.setChild(reader.getTheme().getFontScheme(), reader.getFontSchemeKey(), ppt);
        }
    }
    private static class ppt_prstTxWarp extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            // A text warp may belong to an effect style or to text body properties; it becomes
            // m_prstTxWarpL either way so its adjust values can attach.
            String cur = reader.getParentElementName(reader);
            if (cur.equals("a:effectStyle"))
                reader.m_effectStyleL.add(ppt);
            else if (cur.equals("a:bodyPr"))
                reader.m_bodyPrL.add(ppt);
            reader.m_prstTxWarpL = ppt;
            reader.setContainer(getPrstTxWarpL());
        }
    }
    private static class ppt_fillOverlayControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Filed only when directly inside an effect list, then kept as the target for the fill
            // inside it.
            Property ppt = (Property) reader.getCurrentElement();
            if (reader.getParentElementName(reader).equals("a:effectLst"))
                reader.m_effectLstL.add(ppt);
            reader.m_fillOverlayL = ppt;
            reader.setContainer(getFillOverlayL());
        }
    }
    private static class ppt_outerShdwControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            // Same rule as the fill overlay: filed under an enclosing effect list and kept for its
            // color children.
            Property ppt = (Property) reader.getCurrentElement();
            if (reader.getParentElementName(reader).equals("a:effectLst"))
                reader.m_effectLstL.add(ppt);
            reader.m_outerShdwL = ppt;
            reader.setContainer(getOuterShdwL());
        }
    }

    static private Map themeHandlers;
    static private Map colorHandlers;
    static private Map fontHandlers;
    private static Map graphicFrameHandlers;
    private static class ppt_lt2Control extends  PptxReader.PptxControl
    {
        /**
         * Instances are created only by the enclosing class; they hold no state.
         */
        private  ppt_lt2Control()
        {
        }

        /**
         * The control table is pushed before the node is filed, so the color element inside lt2 is
         * dispatched through lt2Controls; colorScheme is set by the color scheme controls and
         * reset to null when they end, so this relies on an open scheme.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, lt2Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }
    private static class ppt_dk2Control extends  PptxReader.PptxControl
    {
        private  ppt_dk2Control()
        {
        }

        /**
         * Same order of steps as lt2: push the table, file the node into the open scheme, then
         * mark it as the scheme color.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, dk2Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }
    private static class ppt_lt1Control extends  PptxReader.PptxControl
    {
        private  ppt_lt1Control()
        {
        }

        /**
         * Same order of steps as lt2, for the first light color.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, lt1Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }
    private static class ppt_dk1Control extends  PptxReader.PptxControl
    {
        private  ppt_dk1Control()
        {
        }

        /**
         * Same order of steps as lt2, for the first dark color.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, dk1Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }
    private static class ppt_fmtSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_fmtSchemeControl()
        {
        }

        /**
         * Only the name attribute is copied, with whatever value getValue returns for it; the
         * scheme's children are read through fmtSchemeControls.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, fmtSchemeControls());
            AttributeList atts = new AttributeList();
            atts.addAttribute(new XmlAttribute("name", xar.getValue("name")));
            theme(reader).setFmtSchemeAttrs(atts);
        }  // startControl()

    }
    private static class ppt_clrSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_clrSchemeControl()
        {
        }

        /**
         * The theme's own color scheme becomes the target for dk1, lt1 and the rest, and the flag
         * marks that a scheme is open.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, clrSchemeControls());
            AttributeList atts = new AttributeList();
            atts.addAttribute(new XmlAttribute("name", xar.getValue("name")));
            theme(reader).setClrSchemeAttrs(atts);
            setInColorScheme(reader, true);
            setColorScheme(reader, theme(reader).getClrScheme());
        }  // startControl()

        /**
         * Resetting the target to null ends the window in which the color controls can file into
         * the scheme.
         */
        void endControl(PptxReader reader, String tag) {
            setInColorScheme(reader, false);
            setColorScheme(reader, null);
        }


    }
    private static class ppt_extraClrSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_extraClrSchemeControl()
        {
        }

        /**
         * An extra scheme is read with the same child controls as the main one, but its colors go
         * into a new node appended to the extra scheme list.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, clrSchemeControls());
            Property   p = (Property) newProperty(reader);
            theme(reader).getExtraClrSchemeLst().add(p);
            setInColorScheme(reader, true);
            setColorScheme(reader, p);
        }  // startControl()

        /**
         * Same reset as the main scheme, so each extra scheme's colors stay inside it.
         */
        void endControl(PptxReader reader, String tag) {
            setInColorScheme(reader, false);
            setColorScheme(reader, null);
        }


    }
    private static class ppt_objectDefaultsControl extends  PptxReader.PptxControl
    {
        private  ppt_objectDefaultsControl()
        {
        }

        /**
         * No control table is pushed, so elements inside object defaults are dispatched through
         * whichever table is already active.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
            theme(reader).setObjectDefaults(p);
        }  // startControl()

    }
    private static class ppt_extraClrSchemeLstControl extends  PptxReader.PptxControl
    {
        private  ppt_extraClrSchemeLstControl()
        {
        }

        /**
         * Creates the extra scheme list that ppt_extraClrSchemeControl later appends to.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, extraClrSchemeLstControls());
            Property   p = (Property) newProperty(reader);
             theme(reader).setExtraClrSchemeLst(p);
        }  // startControl()

    }
    private static class ppt_fontSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_fontSchemeControl()
        {
        }

        /**
         * The scheme name is recorded twice, once in the theme's attributes and once in the
         * document's theme info.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, fontSchemeControls());
            AttributeList atts = new AttributeList();
            atts.addAttribute(new XmlAttribute("name", xar.getValue("name")));
            theme(reader).setFontSchemeAttrs(atts);
            document(reader).getThemeInfo().setFontSchemeName(xar.getValue("name"));
         }  // startControl()

    }
    private static class ppt_themeElementsControl extends  PptxReader.PptxControl
    {
        private  ppt_themeElementsControl()
        {
        }

        /**
         * Only pushes the table; the theme itself is filled by the scheme controls nested inside.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, themeElementsControls());
         }  // startControl()

        /**
         * At this point the theme is handed to the document's theme info, so every scheme must
         * already be complete.
         */
        void endControl(PptxReader reader, String tag) {
            setInThemeElements(reader, false);
            document(reader).getThemeInfo().setTheme(theme(reader));
        }

    }
    private static class ppt_minorFont_latinControl extends  PptxReader.PptxControl
    {
        private  ppt_minorFont_latinControl()
        {
        }

        /**
         * A non-empty typeface fills minor-font slots 0, 3 and 4 of the theme info; a missing or
         * empty one leaves them as they were but the node is still filed under the current font
         * tag.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, minorFontControls());
            String   s = xar.getValue("typeface");
            if ((s != null) && (s.length() > 0))
            {
               document(reader).getThemeInfo().setMinorFont(0, s);
                document(reader).getThemeInfo().setMinorFont(3, s);
                document(reader).getThemeInfo().setMinorFont(4, s);
            }
            Property   p = (Property) newProperty(reader);
            // fontTag was set by the enclosing minor or major font control, which decides where in
            // the font scheme this node goes.
            reader.addFontProperty(theme(reader).getFontScheme(), fontTag(reader), p);
         }  // startControl()

    }
    private static class ppt_majorFont_latinControl extends  PptxReader.PptxControl
    {
        private  ppt_majorFont_latinControl()
        {
        }

        /**
         * Same slot filling as the minor variant, for major fonts; this variant pushes no control
         * table, so children use the active one.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            String   s = xar.getValue("typeface");
            if ((s != null) && (s.length() > 0))
            {
               document(reader).getThemeInfo().setMajorFont(0, s);
                document(reader).getThemeInfo().setMajorFont(3, s);
                document(reader).getThemeInfo().setMajorFont(4, s);
            }
            Property   p = (Property) newProperty(reader);
            reader.addFontProperty(theme(reader).getFontScheme(), fontTag(reader), p);
         }  // startControl()

    }
    private static class ppt_minorFontControl extends  PptxReader.PptxControl
    {
        private  ppt_minorFontControl()
        {
        }

        /**
         * The minor font node is added to the font scheme and its tag is remembered so the latin,
         * ea and cs controls inside can file under it.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, minorFontControls());
            Property   p = (Property) newProperty(reader);
            theme(reader).getFontScheme().add(p);
            setFontTag(reader, "a:minorFont");
         }  // startControl()

        /**
         * Resetting the tag ends the window for filing under this font.
         */
        void endControl(PptxReader reader, String tag) {
            setFontTag(reader, null);
        }


    }
    private static class ppt_majorFontControl extends  PptxReader.PptxControl
    {
        private  ppt_majorFontControl()
        {
        }

        /**
         * Same steps as the minor font, with the major tag.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, majorFontControls());
            Property   p = (Property) newProperty(reader);
            theme(reader).getFontScheme().add(p);
            setFontTag(reader, "a:majorFont");
         }  // startControl()

        /**
         * Same reset as the minor font.
         */
        void endControl(PptxReader reader, String tag) {
            setFontTag(reader, null);
        }


    }
    // Text body of a shape. When it belongs to a shape it becomes a textbox element.
    private static class txBodyControl extends  PptxReader.PptxControl
    {
        /**
         * Instances are created only by the enclosing class.
         */
        private  txBodyControl()
        {
        }

    public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
        // A fresh text body comes from the current shape each time, so two text bodies in one
        // shape each get their own node.
        pushControls(reader, txBodyControls());
        setTxBody(reader, currentShape(reader).newTxBody());
        setInTxBody(reader, true);

        // Only a text body inside a shape becomes a textbox; one elsewhere just records its txBody
        // node.
        if (inShape(reader)) {
            // first in text box
            setElement(reader, setTextbox(reader, new ElementTextbox(pendingElement(reader))));
            setPendingElement(reader, null);

            // Both position origins are set to -1 before the bounds are known.
            element(reader).setPosFromX(-1);
            element(reader).setPosFromY(-1);

            // The current state is saved before its body is redirected to the textbox, so
            // paragraphs read next go into the textbox and popState at the end restores the
            // enclosing body.
            pushState(reader, state(reader));
            state(reader).body = textbox(reader).getElementBody();
            setNewShape(reader, false);

     
        }
     }

    void endControl(PptxReader reader, String tag) {
        // Outside a shape nothing here runs, and the state pushed at start is not popped.
        if (inShape(reader))
        {
            // Inside a table cell the text body belongs to the cell; otherwise to the textbox.
            boolean inCell = inTableCell(reader);
            if (inCell)
            {
                state(reader).cell.setTxBody(txBody(reader));
            }
            else
            {
                textbox(reader).setTxBody(txBody(reader));
            }

            Property xfrm = null;
            // need to get default location if we do not have our own.
            String layoutName = layoutName(reader);
            SlideLookup sl = new SlideLookup(presentation(reader));
            ElementShape shape = (ElementShape) currentShape(reader);
            ElementSlideLayout layout = sl.findLayout(layoutName);
            // Fallback order for the transform: the shape's own, then the layout placeholder with
            // the same type and index, then each slide master; the master loop does not stop at a
            // match, so a later master with a transform replaces an earlier one.
            xfrm = (Property) currentShape(reader).getXfrm();
            if (xfrm == null) {
                ElementShape placeholderShape = null;
                LinkedList    links = layout.getShapeTreeInstance().getShapes();
                String phtype = shape.getPHtype();
                String phidx = shape.getPHidx();
                boolean match = sl.hasMatchingShape(links, phtype, phidx);
                if (match)
                {
                    placeholderShape = (ElementShape) sl.findShape(links, phtype, phidx);
                    xfrm = (Property) placeholderShape.getXfrm();
                }
                if (xfrm == null)
                {
                    ListIterator itr3 = presentation(reader).getMasters().listIterator();
                    while (itr3.hasNext())
                    {
                        ElementSlideMaster master = ((ElementSlideMaster) itr3.next());
                        links = master.getShapeTreeInstance().getShapes();
                        match = sl.hasMatchingShape(links, phtype, phidx);
                        if (match)
                        {
                            placeholderShape = (ElementShape) sl.findShape(links, phtype, phidx);
                            if (placeholderShape.getXfrm() != null)
                                xfrm = (Property) placeholderShape.getXfrm();
                        }
                    }
                }

            }
            ElementTagIndex index = new ElementTagIndex(xfrm);
            AttributeList atl = index.findFirstByTag("a:off").getAttrList();
            AttributeReader xa = new AttributeReader(atl);
            // Offsets come from the first a:off and sizes from the first a:ext inside the chosen
            // transform, parsed as decimal integers.
            int x = Integer.parseInt(xa.getAttributeValue("x"));
            int y = Integer.parseInt(xa.getAttributeValue("y"));

            atl = index.findFirstByTag("a:ext").getAttrList();
            xa = new AttributeReader(atl);
            int cx = Integer.parseInt(xa.getAttributeValue("cx"));
            int cy = Integer.parseInt(xa.getAttributeValue("cy"));

            reader.setBounds(reader, x, y, cx, cy);

            // Each text-body attribute is looked up through lookupAttribute with the current shape
            // as the starting point, so a value not set on the shape can come from elsewhere.
            reader.setAnchor(reader, reader.lookupAttribute("a:bodyPr", "anchor", currentShape(reader), null, false));

            // The insets are passed in the order bottom, right, left, top.
            reader.setInsets(reader,
                    reader.lookupAttribute("a:bodyPr", "bIns", currentShape(reader), null, false),
                    reader.lookupAttribute("a:bodyPr", "rIns", currentShape(reader), null, false),
                    reader.lookupAttribute("a:bodyPr", "lIns", currentShape(reader), null, false),
                    reader.lookupAttribute("a:bodyPr", "tIns", currentShape(reader), null, false));

            // rotation
            reader.setRotation(reader, xfrm.getAttrList().getAttribute("rot"));

            // border
            ListIterator itr = currentShape(reader).getVisPr().getChildren().listIterator();
            // Only the first a:ln among the visual properties is used as the border.
            Property   p = null;
            while (itr.hasNext())
            {
                ElementNode child = ((ElementNode) itr.next());
                if (child.getTagName().equals("a:ln"))
                {
                    p = (Property) child;
                    break;
                }
            }
            if (p != null)
            {

                ArrayList color = p.getChildren();
                // Width defaults to 0 and compound style to "" when the line lacks those
                // attributes.
                int    borderWidth = 0;
                int    borderFrameType = 0;
                String borderSpace = "";
                AttributeList lineAttrs = p.getAttrList();
                // hasAttribute is checked first, so getAttribute is only called for attributes
                // that exist.
                if (reader.hasAttribute(p, "w"))
                    borderWidth = Integer.parseInt(lineAttrs.getAttribute("w").getValue());
                if (reader.hasAttribute(p, "cmpd"))
                    borderSpace = lineAttrs.getAttribute("cmpd").getValue();

                // Only a:solidFill changes anything in this loop; every other child, listed or
                // not, is passed over.
                itr = color.listIterator();
                while (itr.hasNext())
                {
                    ElementNode child = ((ElementNode) itr.next());
                    if (child.getTagName().equals("a:bevel"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:custDash"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:extList"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:gradFill"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:headEnd"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:miter"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:noFill"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:pattFill"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:prstDash"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:round"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:solidFill"))
                    {
                        // Each solid fill sets the border color, so with several the last one
                        // wins.
                        reader.setBorderColor((Property) child);
                        continue;
                    }
                    if (child.getTagName().equals("a:tailEnd"))
                    {
                        continue;
                    }
                }
                // The compound style picks a numeric frame type; for example cmpd="tri" gives 8
                // and cmpd="sng" gives 1, while a missing or unknown value leaves 0.
                if (borderSpace.equals("dbl"))
                    borderFrameType = 4;
                else if (borderSpace.equals("sng"))
                    borderFrameType = 1;
                else if (borderSpace.equals("thickThin"))
                    borderFrameType = 4;
                else if (borderSpace.equals("thinThick"))
                    borderFrameType = 4;
                else if (borderSpace.equals("tri"))
                    borderFrameType = 8;
                // The raw line width is converted by toBorderWidth, and the border is enabled
                // whether or not a width was given.
                element(reader).getBorder().setWidth(toBorderWidth(borderWidth));
                element(reader).getBorder().setFrameType(borderFrameType);
                element(reader).getBorder().enable();


            }   // if there is a border...




            // attributes
            if (element(reader) instanceof ElementTextbox) {
                ((ElementTextbox) element(reader)).setSpTree(spTree(reader));
            } else if (element(reader) instanceof ElementPict) {
                ((ElementPict) element(reader)).setSpTree(spTree(reader));
            }
            // Each finished textbox takes the next z-level from nextZlevel, so stacking follows
            // the order shapes close.
            element(reader).setZlevel(nextZlevel(reader));
            // Popping before adding sends the textbox into the body that enclosed it rather than
            // into its own body.
            popState(reader);

            state(reader).body.add(element(reader));
            // Must run last: it reads the element and then clears it.
            clearShape(reader);
        }
     }

    // Resets the reader's state for the shape that was just finished.
    private void clearShape(PptxReader reader) {
            // The shape link must be set while the element is still held; the calls after it drop
            // that hold.
            setShapeOpen(reader, false);

            element(reader).setShapeTreeElement(currentShape(reader));


            setElement(reader, null);
            setPendingElement(reader, null);
            setTextbox(reader, null);

            setShapeInfo(reader, null);
            // -1 marks that no shape is being indexed.
            setShapeIndex(reader, -1);
            setInTxBody(reader, false);
            setTxBody(reader, null);
    }


     }
    private static class tailEndControl extends  PptxReader.PptxControl
    {
        /**
         * Instances are created only by the enclosing class.
         */
        private  tailEndControl()
        {
        }
     /**
      * The line end node is appended to the open line, so lineProperty must refer to a line
      * started earlier.
      */
     public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }
    private static class headEndControl extends  PptxReader.PptxControl
    {
        private  headEndControl()
        {
        }
     /**
      * Same filing as the tail end: into the open line.
      */
     public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }
    private static class miterControl extends  PptxReader.PptxControl
    {
        private  miterControl()
        {
        }

 /**
  * Miter joins are filed into the open line.
  */
 public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }
    private static class line_noFillControl extends  PptxReader.PptxControl
    {
        private  line_noFillControl()
        {
        }

 /**
  * A no-fill inside a line is filed into the open line.
  */
 public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }
    // Adds the fill to the property of the enclosing element.
    private static class solidFillControl extends  PptxReader.PptxControl
    {
        /**
         * Instances are created only by the enclosing class.
         */
        private  solidFillControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
             // The fill becomes the target and the flag is raised before filing, so both are set
             // even when no parent matches.
             setSolidFill(reader, p);
             setInSolidFill(reader, true);

            // The enclosing tag chooses the holder; for example a fill inside a:rPr goes to the
            // run properties and one inside a:tcPr to the current cell's tcPr.
            String str = reader.parentTag(reader);

            if (str.equals("a:fill")) {
                Property ps = fillProperty(reader);
                ps.add(p);
            }
            else if (str.equals("a:tcPr")) {
                // The cell comes from the current state, so this branch needs a cell to be open.
                state(reader).cell.getTcPr().add(p);
            }
            else if (str.equals("a:lnB")) {
                // All six cell border tags share cellLineProperty, which must hold the border
                // being read.
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnT")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnR")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnL")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnBlToTr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnTlToBr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:ln")) {
                lineProperty(reader).add(p);
            }
            else if (str.equals("a:defRPr")) {
                defRPrProperty(reader).add(p);
            }
            else if (str.equals("a:rPr")) {
                rPrProperty(reader).add(p);
            }
            else if (str.equals("a:fillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("a:bgFillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("a:endParaRPr")) {
                endParaRPrProperty(reader).add(p);
            } else if (str.equals("p:bgPr")) {
                bgPrProperty(reader).add(p);
            }
            
            else if (str.equals("p:spPr")) {
                currentShape(reader).getVisPr().add(p);
            }   

            
         // The table is pushed after filing, so the color child is dispatched through
         // solidFillControls.
         pushControls(reader, solidFillControls());
     }   // startControl()

    void endControl(PptxReader reader, String tag) {
        // Only the flag is reset; the target fill set at start stays.
        setInSolidFill(reader, false);
    }


    }
    private static class custGeomControl extends  PptxReader.PptxControl
    {
        private  custGeomControl()
        {
        }

        /**
         * Custom geometry always goes into the current shape's visual properties and becomes the
         * target for its lists.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
            currentShape(reader).getVisPr().add(p);
             pushControls(reader, custGeomControls());
             setCustGeom(reader, p);
         }  // startControl()

    }
    private static class prstGeomControl extends  PptxReader.PptxControl
    {
        private  prstGeomControl()
        {
        }

        /**
         * Preset geometry is filed into the shape and, when an element is being built, also handed
         * to it.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
            currentShape(reader).getVisPr().add(p);
                 pushControls(reader, prstGeomControls());
                  setPrstGeom(reader, p);
             if (hasElement(reader)) {
                element(reader).setPrstGeom(p);
            }
     }  // startControl()

    }
    private static class noFillControl extends  PptxReader.PptxControl
    {
        private  noFillControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            // Same parent dispatch as solid fill, but nothing is pushed and no target or flag is
            // set, since a no-fill has no children to route.
            Property p = (Property) newProperty(reader);
            String str = reader.parentTag(reader);
            if (str.equals("a:fill")) {
                Property ps = fillProperty(reader);
                ps.add(p);
            }
            else if (str.equals("a:tcPr")) {
                state(reader).cell.getTcPr().add(p);
            }
            else if (str.equals("a:lnB")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnT")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnR")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnL")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnBlToTr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnTlToBr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:ln")) {
                lineProperty(reader).add(p);
            }
            else if (str.equals("a:defRPr")) {
                defRPrProperty(reader).add(p);
            }
            else if (str.equals("a:rPr")) {
                rPrProperty(reader).add(p);
            }
            else if (str.equals("a:fillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("a:bgFillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("p:spPr")) {
                currentShape(reader).getVisPr().add(p);
            }
            else if (str.equals("a:endParaRPr")) {
                endParaRPrProperty(reader).add(p);
            } else if (str.equals("p:bgPr")) {
                bgPrProperty(reader).add(p);
            }
         }
    }
    private static Map runPropertyHandlers;
    private static Map xfrmHandlers;
    private static Map blipFillHandlers;
    private static Map backgroundHandlers;
    private static Map slideLayoutHandlers;
    private static Map tableHandlers;
    private static Map presentationHandlers;
    private static Map runHandlers;
    private static Map paragraphHandlers;
    private static Map rowHandlers;
    private static Map lineHandlers;
    private static Map slideHandlers;
    private static Map spHandlers;
    private static Map spTreeHandlers;
    private static Map slideMasterHandlers;
    private static Map paragraphPropertyHandlers;
    private static Map cellHandlers;
    private static Map picHandlers;
    private static Map spPrHandlers;

    private static Map addControls = new HashMap<>();
    private static Map equalsControls;
    private static Map firstIndentControls;
    private static Map fontSizeControls;
    private static Map leftIndentControls;
    private static Map propsControls;
    private static Map shapeTreeControls;
    private static Map valueControls;
    private static Map visPrControls;
    private static Map setValueControls;
    private static Map setValueNoDirtyControls;
    private static Map commonControls;
    private static Map bodyControls;
    private static Map drawingControls;
    private static class ppt_effectLstControl extends PptxControl {
        private ppt_effectLstControl() {}

        /**
         * An effect list is filed under whichever of the six listed parents encloses it, and
         * becomes effectLstProperty for its shadow and other effects.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            } else if (parent.equals("a:rPr")) {
                reader.rPrProperty.add(property);
            } else if (parent.equals("p:spPr")) {
                reader.shape.getVisPr().add(property);
            } else if (parent.equals("a:endParaRPr")) {
                reader.endParaRPrProperty.add(property);
            } else if (parent.equals("p:bgPr")) {
                reader.bgPrProperty.add(property);
            } else if (parent.equals("a:effectStyle")) {
                reader.effectStyleProperty.add(property);
            }
            // Set even when no parent matched, so the effects inside still have a target.
            reader.effectLstProperty = property;
            reader.setControls(effectLstControls);
        }
    }
    private static class lnControl extends PptxControl {
        private lnControl() {}

        /**
         * This line control files only under shape, run or end-of-paragraph properties, then
         * becomes lnProperty.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("p:spPr")) {
                reader.shape.getVisPr().add(property);
            } else if (parent.equals("a:rPr")) {
                reader.rPrProperty.add(property);
            } else if (parent.equals("a:endParaRPr")) {
                reader.endParaRPrProperty.add(property);
            }
            reader.setControls(lnControls);
            reader.lnProperty = property;
        }
    }
    private static class ppt_spControl extends PptxControl {
        private ppt_spControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The same new picture object goes into both lastPict and pict; pendingImage is reset
            // so an image from the previous shape does not carry over.
            reader.lastPict = reader.pict = new ElementPict();
            reader.pendingImage = null;
            reader.setControls(spControls);
            reader.inShape = true;
            // skipShape starts false for each shape; only a true value at the end keeps the shape
            // out of the tree.
            reader.skipShape = false;
            reader.shape = reader.shapeTree.newShape();
        }

        void end(PptxReader reader, String name) {
            // The shape is added when it closes, so anything that sets skipShape while it is open
            // can still withhold it.
            if (!reader.skipShape) {
                reader.shapeTree.addShapeOnly((ElementShape) reader.shape);
            }
            reader.inShape = false;
            reader.shape = null;
        }
    }
    private static class ppt_grpSpControl extends PptxControl {
        private ppt_grpSpControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Entering a group swaps in a nested tree; shapes read until the group closes go into
            // it.
            reader.shapeTree = reader.shapeTree.newGroupShapeTree();
            reader.setControls(grpSpControls);
        }

        /**
         * getParentShapeTree restores the enclosing tree, so nested groups unwind one level per
         * close.
         */
        void end(PptxReader reader, String name) {
            reader.shapeTree = ((ElementGroupShapeTree) reader.shapeTree).getParentShapeTree();
        }
    }
    private static class ppt_cxnSpControl extends PptxControl {
        private ppt_cxnSpControl() {}

        /**
         * Connectors share the shape setup; of the two setControls calls, the later one leaves
         * cxnSpControls active.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.lastPict = reader.pict = new ElementPict();
            reader.pendingImage = null;
            reader.setControls(spControls);
            reader.inShape = true;
            reader.skipShape = false;
            reader.shape = reader.shapeTree.newCxnShape();
            reader.setControls(cxnSpControls);
        }

        /**
         * Same ending as a plain shape, but the shape is cast to a connector.
         */
        void end(PptxReader reader, String name) {
            if (!reader.skipShape) {
                reader.shapeTree.addShapeOnly((ElementCxnShape) reader.shape);
            }
            reader.inShape = false;
            reader.shape = null;
        }
    }
    private static class nvGrpSpPrControl extends PptxControl {
        private nvGrpSpPrControl() {}

        /**
         * Only switches the table for the group's non-visual children.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.setControls(nvGrpSpPrControls);
        }
    }
    private static class spTreeControl extends PptxControl {
        private spTreeControl() {}

        /**
         * The slide's shape tree becomes the target for shapes and groups inside p:spTree.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.shapeTree = reader.currentSlide.getShapeTreeInstance();
            reader.setControls(spTreeControls);
        }

        /**
         * Cleared on close, so a shape outside any tree has no tree to be added to.
         */
        void end(PptxReader reader, String name) {
            reader.shapeTree = null;
        }
    }
    private static class bg_schemeClrControl extends PptxControl {
        private bg_schemeClrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // A scheme color inside a background reference is added to bgRefProperty, which must
            // be open.
            reader.bgRefProperty.add((Property) reader.newProperty());
        }
    }
    private static class bgPrControl extends PptxControl {
        private bgPrControl() {}

        /**
         * Background properties are filed into the background and kept for the fills inside them.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgPrProperty = (Property) reader.newProperty();
            reader.bgProperty.add(reader.bgPrProperty);
            reader.setControls(bgPrControls);
        }

        /**
         * Cleared so later fills do not attach to a finished background.
         */
        void end(PptxReader reader, String name) {
            reader.bgPrProperty = null;
        }
    }
    private static class bgRefControl extends PptxControl {
        private bgRefControl() {}

        /**
         * Same pattern as background properties, for a background reference.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgRefProperty = (Property) reader.newProperty();
            reader.bgProperty.add(reader.bgRefProperty);
            reader.setControls(bgRefControls);
        }

        void end(PptxReader reader, String name) {
            reader.bgRefProperty = null;
        }
    }
    private static class bgControl extends PptxControl {
        private bgControl() {}

        /**
         * Only a background directly inside p:cSld is set on the current slide; under another
         * parent it is built but not attached.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgProperty = (Property) reader.newProperty();
            if (reader.getParentName(reader).equals("p:cSld")) {
                reader.currentSlide.setBg(reader.bgProperty);
            }
            reader.setControls(bgControls);
        }

        void end(PptxReader reader, String name) {
            reader.bgProperty = null;
        }
    }
    private static class cSldControl extends PptxControl {
        private cSldControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The common slide data is stored on the current slide when a slide, master or layout
            // is being read.
            reader.setControls(cSldControls);
            Property property = (Property) reader.newProperty();
            if (reader.isReadingSlide || reader.isReadingMasterSlide || reader.isReadingSlideLayout) {
                reader.currentSlide.setCSld(property);
            }
            // For slides a first paragraph is built with zero left indent and spacing, filled with
            // level-1 style attributes when that style exists or the default text size otherwise.
            if (reader.isReadingSlide) {
                reader.docPos.paragraph = new ElementPara(reader.target.getDocument());
                if (reader.paraStyle != null) {
                    reader.docPos.paragraph.getProps().getStyle().setValueNoDirty(reader.paraStyle);
                }
                Style levelStyle = reader.target.getDocument().getLevelStyle(1);
                if (levelStyle != null) {
                    reader.docPos.paragraph.getProps().getFirstIndent().setValue(0);
                }
                reader.docPos.paragraph.getProps().getLeftIndent().setValue(0);
                reader.docPos.paragraph.getProps().getSpaceBefore().setValue(0);
                reader.docPos.paragraph.getProps().getSpaceAfter().setValue(0);
                reader.docPos.container.add(reader.docPos.paragraph);
                reader.docPos.paraChar = new ElementChar(reader.docPos.paragraph);
                if (levelStyle != null) {
                    reader.docPos.paraChar.initIfSet(levelStyle.getCharAttributes());
                } else {
                    // Flags a paragraph character whose size already differs from the default
                    // before it is overwritten.
                    DebugTrap.trap(reader.docPos.paraChar.getFontSize(0).getValue() != reader.defaultTextSize);
                    reader.docPos.paraChar.getFontSize(0).setValue(reader.defaultTextSize);
                }
                // The run character copies the paragraph character, and charProps points at it so
                // text settings go into the run.
                reader.docPos.lastChar = new ElementChar(reader.docPos.paraChar);
                reader.docPos.container.add(reader.docPos.lastChar);
                reader.docPos.charProps = reader.docPos.lastChar;
            }
        }

        void end(PptxReader reader, String name) {
            // Only slides drop the paragraph and character references on close.
            if (reader.isReadingSlide) {
                reader.docPos.paragraph = null;
                reader.docPos.paraChar = reader.docPos.charProps = reader.docPos.lastChar = null;
            }
            reader.getPresentation();
            if (reader.isReadingMasterSlide) {}
        }
    }
    private static class ppt_sldMasterIdControl extends PptxControl {
        private ppt_sldMasterIdControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // A master id is added to the open id list only when directly inside p:sldMasterIdLst.
            Property property = (Property) reader.newProperty();
            if (reader.getParentName(reader).equals("p:sldMasterIdLst")) {
                reader.sldMasterIdLstProperty.add(property);
            }
        }
    }
    private static class ppt_sldMasterIdLstControl extends PptxControl {
        private ppt_sldMasterIdLstControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The list is stored on the presentation only when directly inside p:presentation, and
            // is kept as the target for ids in every case.
            Property property = (Property) reader.newProperty();
            if (reader.getParentName(reader).equals("p:presentation")) {
                reader.getPresentation().setSldMasterIdLst(property);
            }
            reader.sldMasterIdLstProperty = property;
            reader.setControls(sldMasterIdLstControls);
        }
    }
    private static class sldControl extends PptxControl {
        private sldControl() {}

        /**
         * Reading a slide ends when p:sld closes.
         */
        void end(PptxReader reader, String name) {
            reader.isReadingSlide = false;
        }
    }
    private static class normalViewPrControl extends PptxControl {
        private normalViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Filed into the view properties and kept for its restored-size children.
            Property property = (Property) reader.newProperty();
            reader.viewPrProperty.add(property);
            reader.normalViewPrProperty = property;
            reader.setControls(normalViewPrControls);
        }
    }
    private static class gridSpacingControl extends PptxControl {
        private gridSpacingControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Grid spacing is added directly to the view properties.
            reader.viewPrProperty.add((Property) reader.newProperty());
        }
    }
    private static class restoredTopControl extends PptxControl {
        private restoredTopControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Both restored sizes attach to the normal view node, which must be open.
            reader.normalViewPrProperty.add((Property) reader.newProperty());
        }
    }
    private static class restoredLeftControl extends PptxControl {
        private restoredLeftControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.normalViewPrProperty.add((Property) reader.newProperty());
        }
    }
    private static class syControl extends PptxControl {
        private syControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Both scale factors attach to the open scale node.
            reader.scaleProperty.add((Property) reader.newProperty());
        }
    }
    private static class sxControl extends PptxControl {
        private sxControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.scaleProperty.add((Property) reader.newProperty());
        }
    }
    private static class scaleControl extends PptxControl {
        private scaleControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // A scale is filed into the common view properties and kept for its sx and sy
            // children.
            reader.scaleProperty = (Property) reader.newProperty();
            reader.cViewPrProperty.add(reader.scaleProperty);
            reader.setControls(scaleControls);
        }
    }
    private static class originControl extends PptxControl {
        private originControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The origin is added directly to the common view properties.
            reader.cViewPrProperty.add((Property) reader.newProperty());
        }
    }
    private static class guideControl extends PptxControl {
        private guideControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Each guide attaches to the open guide list.
            reader.guideLstProperty.add((Property) reader.newProperty());
        }
    }
    private static class guideLstControl extends PptxControl {
        private guideLstControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The guide list belongs to the common slide view properties.
            reader.guideLstProperty = (Property) reader.newProperty();
            reader.cSldViewPrProperty.add(reader.guideLstProperty);
            reader.setControls(guideLstControls);
        }
    }
    private static class cViewPrControl extends PptxControl {
        private cViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Common view properties of the slide view are filed under its common slide view node.
            reader.cViewPrProperty = (Property) reader.newProperty();
            reader.cSldViewPrProperty.add(reader.cViewPrProperty);
            reader.setControls(cViewPrControls);
        }
    }
    private static class cSldViewPrControl extends PptxControl {
        private cSldViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Filed under the slide view and kept for its common view and guide list.
            reader.cSldViewPrProperty = (Property) reader.newProperty();
            reader.slideViewPrProperty.add(reader.cSldViewPrProperty);
            reader.setControls(cSldViewPrControls);
        }
    }
    private static class slideViewPrControl extends PptxControl {
        private slideViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The slide view is filed under the view properties and opens the chain down to scale
            // and guides.
            reader.slideViewPrProperty = (Property) reader.newProperty();
            reader.viewPrProperty.add(reader.slideViewPrProperty);
            reader.setControls(slideViewPrControls);
        }
    }
    private static class notesText_cViewPrControl extends PptxControl {
        private notesText_cViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // The notes text view reuses the common view controls but files its node under the
            // notes view.
            reader.cViewPrProperty = (Property) reader.newProperty();
            reader.notesTextViewPrProperty.add(reader.cViewPrProperty);
            reader.setControls(cViewPrControls);
        }
    }
    private static class notesTextViewPrControl extends PptxControl {
        private notesTextViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Filed under the view properties and kept for the common view inside.
            reader.notesTextViewPrProperty = (Property) reader.newProperty();
            reader.viewPrProperty.add(reader.notesTextViewPrProperty);
            reader.setControls(notesTextViewPrControls);
        }
    }
    private static class ppt_spcPtsControl extends PptxControl {
        private ppt_spcPtsControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Point spacing is filed under whichever spacing element encloses it; under any other
            // parent it is dropped.
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:spcBef")) {
                reader.spcBefProperty.add(property);
            } else if (parent.equals("a:lnSpc")) {
                reader.lnSpcProperty.add(property);
            } else if (parent.equals("a:spcAft")) {
                reader.spcAftProperty.add(property);
            }
        }
    }
    private static class ppt_spcPctControl extends PptxControl {
        private ppt_spcPctControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Percentage spacing follows the same parent rule as point spacing.
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:spcBef")) {
                reader.spcBefProperty.add(property);
            } else if (parent.equals("a:lnSpc")) {
                reader.lnSpcProperty.add(property);
            } else if (parent.equals("a:spcAft")) {
                reader.spcAftProperty.add(property);
            }
        }
    }
    private static class ppt_latinControl extends PptxControl {
        private ppt_latinControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // A Latin font is filed under run, run-default or end-of-paragraph properties, and
            // dropped elsewhere.
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:rPr")) {
                reader.rPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            } else if (parent.equals("a:endParaRPr")) {
                reader.endParaRPrProperty.add(property);
            }
        }
    }
    private static class ppt_lnSpcControl extends PptxControl {
        private ppt_lnSpcControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            // A level paragraph property is checked first, then a:pPr, then run defaults; the
            // spacing becomes lnSpcProperty in every case so its value child can attach.
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            }
            reader.lnSpcProperty = property;
            reader.setControls(spacingControls);
        }
    }
    private static class ppt_spcBefControl extends PptxControl {
        private ppt_spcBefControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Same three-way filing as line spacing, kept as spcBefProperty.
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            }
            reader.spcBefProperty = property;
            reader.setControls(spacingControls);
        }
    }
    private static class ppt_spcAftControl extends PptxControl {
        private ppt_spcAftControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Same filing as line spacing, kept as spcAftProperty for its value child.
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            } else if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            }
            reader.spcAftProperty = property;
            reader.setControls(spacingControls);
        }
    }
    private static class ppt_tabControl extends PptxControl {
        private ppt_tabControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Each tab stop is appended to the open tab list, so tabLstProperty must be set.
            Property property = (Property) reader.newProperty();
            reader.tabLstProperty.add(property);
        }
    }
    private static class ppt_tabLstControl extends PptxControl {
        private ppt_tabLstControl() {}

        /**
         * Same three-way filing as the spacing controls, kept for its tab children.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            }
            reader.tabLstProperty = property;
            reader.setControls(tabLstControls);
        }
    }

    /**
     * Created eagerly; the tables after it start as null.
     */
    private static Map elementHandlers = new HashMap();
    private static Map bodyHandlers;
    private static Map lengthHandlers;
    private static Map qNameHandlers;
    private static Map txStylesHandlers;
    private static Map valueHandlers;
    private static Map visPrHandlers;
    private static Map putHandlers;
    // then a:pPr, then a:defRPr. Under any other parent the property is not attached anywhere.
    private static class ppt_buNoneControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }
    private static class ppt_buSzTxControl extends PptxControl {
        /**
         * Same three-way filing as ppt_buNoneControl.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }
    private static class ppt_buClrTxControl extends PptxControl {
        /**
         * Same three-way filing, for a bullet color that follows the text.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }
    private static class ppt_buFontControl extends PptxControl {
        /**
         * Same three-way filing, for a bullet font.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }
    // a:defRPr.
    private static class ppt_buFontTxControl extends PptxControl {
        /**
         * Unlike the bullet controls above, the third target here is defPPrProperty, chosen when
         * the parent is a:defPPr.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defPPr")) {
                fg.defPPrProperty.add(thisProperty);
            }
        }

    }
    private static class ppt_buSzPctControl extends PptxControl {
        /**
         * Same filing as the text-following bullet font: level properties, a:pPr, or a:defPPr.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defPPr")) {
                fg.defPPrProperty.add(thisProperty);
            }
        }

    }
    // no container matched.
    private static class ppt_buClrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement))
                fg.txStylesLvPPr.add(thisProperty);
            else if (currentElement.equals("a:pPr")) fg.getPPrHandler().add(thisProperty);
            else if (currentElement.equals("a:defPPr")) fg.defPPrProperty.add(thisProperty);
            // Becomes the target for the bullet's color element, and the handler table for that
            // color is pushed.
            fg.pPrClrProperty = thisProperty;
            fg.pushHandler(buClrHandlers);
        }

    }
    private static class ppt_buCharControl extends PptxControl {
        /**
         * Same three-way filing as the other bullet controls; a bullet character has no children
         * to route.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement))
                fg.txStylesLvPPr.add(thisProperty);
            else if (currentElement.equals("a:pPr")) fg.getPPrHandler().add(thisProperty);
            else if (currentElement.equals("a:defRPr")) fg.pDefRPrProperty.add(thisProperty);
        }

    }
    // it. It is cleared on close so later elements cannot reach a finished run default.
    private static class ppt_defRPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            // Run defaults are filed under a level paragraph property, under the default text
            // style, or under a:pPr; under a:defPPr this control files nothing.
            if (fg.isLevelPPr(currentElement))
                fg.txStylesLvPPr.add(thisProperty);
            else if (currentElement.equals("p:defaultTextStyle"))
                fg.currentTxStyleProperty.add(thisProperty);
            else if (currentElement.equals("a:pPr")) fg.getPPrHandler().add(thisProperty);

            fg.pDefRPrProperty = thisProperty;
            fg.pushHandler(defRPrHandlers);
            // The flag marks that run defaults are open until the element closes.
            fg.inDefRPr = true;
        }

        void endElement2(PptxReader fg, String name) {
            fg.pDefRPrProperty = null;
            fg.inDefRPr = false;
        }

    }
    private static class ppt_extLstControl extends PptxControl {
        /**
         * An extension list is filed into the current text style only under the four listed style
         * parents.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (currentElement.equals("p:titleStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            } else if (currentElement.equals("p:otherStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            } else if (currentElement.equals("p:bodyStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            } else if (currentElement.equals("a:lstStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            }
        }

        void endElement2(PptxReader fg, String name) {
        }

    }
    // the element closes.
    private static class ppt_otherStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            ((ElementSlideMaster) fg.getMaster()).getTxStyles().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.txStylesProperty.add(thisProperty);
            // Pushing its own table lets level paragraph properties inside be dispatched
            // differently from those in the other styles.
            fg.pushHandler(otherStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
        }

    }
    private static class ppt_bodyStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same filing as the other-style control, for body text.
            Property thisProperty = (Property) fg.getCurrentProperty();
            ((ElementSlideMaster) fg.getMaster()).getTxStyles().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.txStylesProperty.add(thisProperty);
            fg.pushHandler(bodyStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
        }

    }
    private static class ppt_titleStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same filing as the other-style control, for titles.
            Property thisProperty = (Property) fg.getCurrentProperty();
            ((ElementSlideMaster) fg.getMaster()).getTxStyles().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.txStylesProperty.add(thisProperty);
            fg.pushHandler(titleStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
        }

    }
    private static class normAutoFitControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Normal auto-fit is added to bodyPrPropertyId, which ppt_bodyPrControl sets and
            // clears, so it must appear inside a:bodyPr.
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.bodyPrPropertyId.add(thisProperty);
        }
    }
    // flag is reset on close; txStylesProperty keeps its value.
    private static class ppt_txStylesControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.inTxStyles = true;
            // The node is fetched twice, once to keep and once to file; both calls must return the
            // same object.
            fg.txStylesProperty = ((Property) fg.getCurrentProperty());
            fg.getMasterProps().add((Property) fg.getCurrentProperty());
            fg.pushHandler(pptTxStylesHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.inTxStyles = false;
        }

    }
    // null outside one, and this method would then fail.
    private static class ppt_lvlpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Level properties append to the style currently open, and become the target for their
            // bullets, spacing and run defaults.
            Property thisLevelProperty = (Property) fg.getCurrentProperty();
            fg.currentTxStyleProperty.add(thisLevelProperty);
            fg.txStylesLvPPr = (thisLevelProperty);
            fg.pushHandler(lvlPPrHandlers);
        }

        /**
         * Cleared on close so later bullets file under a:pPr or run defaults instead.
         */
        void endElement2(PptxReader fg, String name) {
            fg.txStylesLvPPr = (null);
        }

    }
    private static class defPPr_defRPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Run defaults inside a:defPPr are added to defPPrProperty, which must be open.
            Property thisLevelProperty = (Property) fg.getCurrentProperty();
            fg.defPPrProperty.add(thisLevelProperty);
        }

    }
    // becomes the target for nested bullet and run defaults in every case.
    private static class ppt_defPPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisPPrProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            // Filed only under the default text style or the other style.
            if (currentElement.equals("p:defaultTextStyle"))
                fg.currentTxStyleProperty.add(thisPPrProperty);
            else if (currentElement.equals("p:otherStyle"))
                fg.currentTxStyleProperty.add(thisPPrProperty);
            fg.defPPrProperty = thisPPrProperty;
            fg.pushHandler(defPPrHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.defPPrProperty = null;
        }

    }
    // instead of a master text style. The slot is cleared on close.
    private static class ppt_lstStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            // The list style belongs to the current shape's properties.
            fg.getShapeProps().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.inLstStyleHandler = true;
            fg.pushHandler(lstStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
            fg.inLstStyleHandler = false;
        }

    }
    private static class ppt_bodyPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Body properties are filed into the shape and kept as bodyPrPropertyId for auto-fit
            // and other children.
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.getShapeProps().add(thisProperty);
            fg.bodyPrPropertyId = thisProperty;
            fg.pushHandler(bodyPrHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            // Cleared so auto-fit outside a:bodyPr does not attach here.
            fg.bodyPrPropertyId = null;
        }

    }
    private static class ppt_nvCxnSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Only switches handler tables for the connector's non-visual children.
            fg.pushHandler(nvCxnSpPrHandlers);
        }

    }
    private static class nvSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Only switches handler tables for the shape's non-visual children.
            fg.pushHandler(nvSpPrHandlers);
        }


    }
    // fixed tag, carrying the element's attributes.
    private static class chExtControl extends PptxControl {
        /**
         * The element is recorded under the fixed a:chExt tag with its attributes.
         */
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushProperty("a:chExt", atts);
        }

    }
    private static class chOffControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Recorded under the fixed a:chOff tag.
            fg.pushProperty("a:chOff", atts);
        }

    }
    private static class extControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Recorded under the fixed a:ext tag; the transform fallback code reads cx and cy from
            // the first such node.
            fg.pushProperty("a:ext", atts);
        }
    }
    private static class offControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Recorded under the fixed a:off tag; the fallback code reads x and y from it.
            fg.pushProperty("a:off", atts);
        }

    }
    // current layout.
    private static class xfrmControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The handler table is pushed before filing, so the offset and extent children use
            // xfrmHandlers.
            fg.pushHandler(xfrmHandlers);
            Property lastProperty = (Property) fg.getCurrentProperty();
            if (fg.elementIsShape()) {
                fg.currentShape.getVisPr().add(lastProperty);
            } else {
                fg.getCurrentLayout().getVisPr().add(lastProperty);
            }
        }

    }
    // every case, so the index handlers pushed here write into this reference.
    private static class ppt_lnRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            // A line reference is added to the shape style only under p:style; in every case it
            // becomes styleLstRef.
            if (fg.getCurrentElement(fg).equals("p:style")) {
                fg.pptStyleProperty.add(thisProperty);
            }
            fg.styleLstRef = thisProperty;
            fg.pushHandler(lstRefIdxHandlers);
        }

        void endElement2(PptxReader fg, String name) {
        }

    }
    // fontRefProperty and styleLstRef keep this reference.
    private static class ppt_fontRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisFontRef = (Property) fg.getCurrentProperty();

            String currentElement = fg.getCurrentElement(fg);
            if (currentElement.equals("p:style")) {
                // Under a cell text style the font reference goes to that style rather than to the
                // shape style.
                fg.pptStyleProperty.add(thisFontRef);
            } else if (currentElement.equals("a:tcTxStyle")) {
                fg.getTcTxStyleHandler().add(thisFontRef);
            }

            fg.fontRefProperty = thisFontRef;
            // The flag stays set until the reference closes; only the flag is reset then.
            fg.inFontRef = true;
            fg.styleLstRef = thisFontRef;
            fg.pushHandler(lstRefIdxHandlers);
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            fg.inFontRef = false;
        }

    }
    private static class ppt_fillRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            // Same filing as the line reference.
            if (fg.getCurrentElement(fg).equals("p:style")) {
                fg.pptStyleProperty.add(thisProperty);
            }
            fg.styleLstRef = thisProperty;
            fg.pushHandler(lstRefIdxHandlers);
        }

        void endElement2(PptxReader fg, String name) {
        }

    }
    private static class ppt_effectRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            // Same filing as the line reference.
            if (fg.getCurrentElement(fg).equals("p:style"))
                fg.pptStyleProperty.add(thisProperty);
            fg.styleLstRef = thisProperty;
            fg.pushHandler(lstRefIdxHandlers);
        }

        void endElement2(PptxReader fg, String name) {
        }

    }
    // run, because they add into it.
    private static class ppt_styleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            // The style is stored on the current shape and becomes the target for its four
            // references.
            fg.currentShape.setStyle(thisProperty);
            fg.pushHandler(pptStyleHandlers);
            fg.pptStyleProperty = thisProperty;
        }
    }
    // handled.
    private static class spPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The attributes of p:spPr replace the attribute list of the shape's visual
            // properties.
            fg.currentShape.getVisPr().setAttrList(fg.buildAttributes(atts));
            fg.pushHandler(spPrHandlers);
        }
    }
    // elementIsShape reports otherwise. Elsewhere a non-shape element sends them to the layout.
    private static class ppt_nvPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushHandler(nvPrHandlers);
            Property thisProperty = (Property) fg.getCurrentProperty();
            // Inside a slide the non-visual properties always go to the current shape.
            if (fg.elementIsShape() || fg.inSlide)
                fg.currentShape.getNonVisPr().add(thisProperty);
            else
                fg.getCurrentLayout().getNonVisPr().add(thisProperty);
        }

    }
    // set.
    private static class phControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Either attribute may be absent; both are passed on as read.
            String type = atts.getValue("type");
            String idx = atts.getValue("idx");
            Property thisProperty = (Property) fg.getCurrentProperty();
            ElementTagIndex tagIndex = new ElementTagIndex(fg.currentShape.getNonVisPr());
            // Needs a p:nvPr already in the shape's non-visual properties; ppt_nvPrControl files
            // one there.
            tagIndex.findFirstByTag("p:nvPr").add(thisProperty);
            // In masters and layouts the placeholder registers the shape with the layout, and the
            // returned shape replaces currentShape; an already registered shape only has its type
            // and index updated.
            if (!fg.inSlide) {
                if (!fg.shapeRegistered) {
                    fg.currentShape = (fg.getCurrentLayout().addShape((ElementShape) fg.currentShape, type, idx, fg.slideTextExtractor));
                } else {
                    fg.currentShape.setTypeIdx(type, idx);
                }

            }
            // Set whether or not the shape was registered.
            fg.currentPlaceholderState = true;
        }
    }
    // Whichever one matches must already be in the shape's non-visual properties.
    private static class spLocksControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();

            ElementTagIndex etl = new ElementTagIndex(fg.currentShape.getNonVisPr());
            // Connectors file locks under p:cNvCxnSpPr; every other shape under p:cNvSpPr.
            if (fg.currentShape instanceof ElementCxnShape)
                etl.findFirstByTag("p:cNvCxnSpPr").add(thisProperty);
            else etl.findFirstByTag("p:cNvSpPr").add(thisProperty);
        }
    }
    private static class ppt_cNvSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The shape's non-visual properties get this node and its handler table is pushed for
            // the locks inside.
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.currentShape.getNonVisPr().add(thisProperty);
            fg.pushHandler(cNvSpPrHandlers);
        }

    }
    private static class ppt_cNvGrpSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Group non-visual properties go to the current layout, not to a shape.
            fg.pushHandler(cNvGrpSpPrHandlers);
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.getCurrentLayout().getNonVisPr().add(thisProperty);
        }
    }
    // written, including any prefix.
    private static class clrMapControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.getMasterProps().add((Property) fg.getCurrentProperty());
            // Each attribute is stored under its qualified name; for example bg1="lt1" stores
            // "bg1" mapped to "lt1", and a repeated name keeps the last value.
            fg.clrMapHandler.setClrMap((Property) fg.getCurrentProperty());
            for (int i = 0; i < atts.getLength(); i++) {
                fg.colorClrMap.put(atts.getQName(i), atts.getValue(i));
            }
        }

        void endElement2(PptxReader fg, String name) {
            if (fg.inSldMaster) return;
            if (fg.inSldLayout) return;
        }

    }
    // properties.
    private static class ppt_sldLayoutIdLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The layout id list is kept on clrMapHandler for later use.
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.clrMapHandler.sldLayoutIdLst = thisProperty;
        }
    }

    private static Map alignmentMap;
    private static Map fontMap;
    private static Map propsMap;
    private static Map rPrMap;
    private int currentLevel;
    private int currentCount;
    private Property parentProperty;
    private static class ppt_fillControl extends PptxReader.PptxControl {
        /**
         * Instances are created only by the enclosing class.
         */
        private ppt_fillControl() {
        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The popped node is filed under the open cell style and becomes the fill target.
            Property p = (Property) ((Property) pop(fg));
            getTcStyleProperty(fg).add(p);
            setFillProperty(fg, p);
            setFillActive(fg, true);
            setState(fg, fillState());
        }

        /**
         * Only the flag is cleared; the fill property stays set.
         */
        public void endElement2(PptxReader fg, String name) throws TinyException {
            setFillActive(fg, false);
        }
    }
    private static class ppt_tcStyleControl extends PptxReader.PptxControl {
        private ppt_tcStyleControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The popped node becomes the current cell style in every case, even when no table
            // part matched.
            Property p = (Property) ((Property) pop(fg));
            // file the cell style under the table part that encloses it
            String elementName = fg.getCurrentElement(fg);
            if (elementName.equals("a:wholeTbl")) {
                getWholeTblList(fg).add(p);
            } else if (fg.isBandStyle(elementName)) {
                getBandList(fg).add(p);
            } else if (fg.isFirstLastStyle(elementName)) {
                getFirstLastList(fg).add(p);
            }

            setTcStyleProperty(fg, p);
            setTcStyleActive(fg, true);
            setState(fg, tcStyleState());
        }

        /**
         * Only the flag is cleared; the cell style property stays set.
         */
        public void endElement2(PptxReader fg, String name) throws TinyException {
            setTcStyleActive(fg, false);
        }
    }
    private static class ppt_tcTxStyleControl extends PptxReader.PptxControl {
        private ppt_tcTxStyleControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Cell text styles are filed by table part in the same way as cell styles.
            Property p = (Property) ((Property) pop(fg));
            String elementName = fg.getCurrentElement(fg);
            if (elementName.equals("a:wholeTbl")) {
                getWholeTblList(fg).add(p);
            } else if (fg.isBandStyle(elementName)) {
                getBandList(fg).add(p);
            } else if (fg.isFirstLastStyle(elementName)) {
                getFirstLastList(fg).add(p);
            }

            setTcTxStyleProperty(fg, p);
            setTcTxStyleActive(fg, true);
            setState(fg, tcTxStyleState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setTcTxStyleActive(fg, false);
        }
    }
    private static class ppt_firstRowControl extends PptxReader.PptxControl {
        private ppt_firstRowControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Each row or column part is appended to the table style and becomes the target for
            // its cell styles.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }
    private static class ppt_lastRowControl extends PptxReader.PptxControl {
        private ppt_lastRowControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same steps as the first row.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }
    private static class ppt_firstColControl extends PptxReader.PptxControl {
        private ppt_firstColControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same steps as the first row.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }
    private static class ppt_lastColControl extends PptxReader.PptxControl {
        private ppt_lastColControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same steps as the first row.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setRowColProperty(fg, p);
            setRowColActive(fg, true);
            setState(fg, rowColState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setRowColActive(fg, false);
        }
    }
    private static class ppt_band2VControl extends PptxReader.PptxControl {
        private ppt_band2VControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Band parts are appended to the table style and become the band target.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }
    private static class ppt_band1VControl extends PptxReader.PptxControl {
        private ppt_band1VControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same steps as the second vertical band.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }
    private static class ppt_band2HControl extends PptxReader.PptxControl {
        private ppt_band2HControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same steps as the second vertical band.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }
    private static class ppt_band1HControl extends PptxReader.PptxControl {
        private ppt_band1HControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Same steps as the second vertical band.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setBandProperty(fg, p);
            setBandActive(fg, true);
            setState(fg, bandState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setBandActive(fg, false);
        }
    }
    private static class ppt_wholeTblControl extends PptxReader.PptxControl {
        private ppt_wholeTblControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The whole-table part is appended to the table style and becomes its own target.
            Property p = (Property) ((Property) pop(fg));
            getTableStyleList(fg).add(p);
            setWholeTblProperty(fg, p);
            setWholeTblActive(fg, true);
            setState(fg, wholeTblState());
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            setWholeTblActive(fg, false);
        }
    }
    private static class ppt_tblStyleControl extends PptxReader.PptxControl {
        private ppt_tblStyleControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Each table style is appended to the style list and becomes the target for its parts;
            // no end hook resets it.
            Property p = (Property) ((Property) pop(fg));
            getTblStyleList(fg).add(p);
            setTblStyleProperty(fg, p);
            setState(fg, tblStyleState());
        }
    }
    private static class ppt_gf_tControl extends PptxReader.PptxControl {
        private ppt_gf_tControl() {

        }

        void handleText(PptxReader fg, String name, String text) {
            // Only text inside a run updates the character; text is added to the current text node
            // either way.
            if (isInTextRun(fg) == true) {
                // The run must not be at character count 2 when text starts.
                AssertException._assert(getDocPos(fg).charCount != 2);
                fg.startRun(fg);
                // The Latin and complex-script faces come from the run's first a:rPr, each falling
                // back to the default faces when absent.
                ElementTagIndex txBodyIndex = new ElementTagIndex(getRunPropList(fg));
                Property rPr = (Property) txBodyIndex.findFirstByTag("a:rPr");
                Property latin = null;
                Property cs = null;
                if (rPr != null) {
                    ElementTagIndex rPrIndex = new ElementTagIndex(rPr);
                    latin = (Property) rPrIndex.findFirstByTag("a:latin");
                    cs = (Property) rPrIndex.findFirstByTag("a:cs");
                    if (latin == null) {
                        latin = getDefaults(fg).getFontFace("latin");
                    }

                    if (cs == null) {
                        cs = (Property) getDefaults(fg).getFontFace("cs");
                    }
                } else {
                    latin = getDefaults(fg).getFontFace("latin");
                }
                String font = fg.resolveFontFace(fg, latin);
                // The resolved face is written into five font slots of the previous character.
                for (int i = 0; i < 5; ++i) {
                    getDocPos(fg).prevChar.getFont(i).setValue(font);
                }
                fg.readSolidFillColor(fg);
                Property txBody = (Property) getTxBodyProps(fg);
                ElementTagIndex txBodyElem = new ElementTagIndex(txBody);
                // The size is read from the first a:rPr in the whole text body, not this run's;
                // for example sz="1800" passes 1800 to setFontSizes.
                Property paraProp = (Property) txBodyElem.findFirstByTag("a:rPr");
                XmlAttribute fontSizeAttr = paraProp.getAttrList().getAttribute("sz");
                int size = 0;
                if (fontSizeAttr != null) {
                    size = Integer.parseInt(fontSizeAttr.getValue());
                } else {
                    size = getDefaults(fg).getDefaultSize();
                }
                fg.setFontSizes(fg, size);
                fg.appendText(fg, text);
            }
            getCurrentText(fg).addText(text);
        }
    }
    private static class ppt_gf_rControl extends PptxReader.PptxControl {
        private ppt_gf_rControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The layout name is looked up and also stored as the section's layout filename.
            String uri = getSlideLayoutName(fg);
            SlideLookup lookup = new SlideLookup(getSlideLookupSource(fg));
            lookup.findLayout(uri);
            getSectionStyle(fg).getLayoutFilename().setValue(uri);
            getDocPos(fg).inTable = false;
            setState(fg, runState());
            // The popped node becomes the run's property list and is appended to the paragraph,
            // before the a:t node is built from the run's attributes.
            setRunPropList(fg, (Property) pop(fg));
            getParaPropList(fg).add(getRunPropList(fg));
            setCurrentText(fg, new PropertyItem("a:t", fg.buildAttributes(atts)));
        }

        void endElement2(PptxReader fg, String name) {
            // The text node is added to the run only when the run closes.
            getRunPropList(fg).add(getCurrentText(fg));
            ElementTagIndex txBodyIndex = new ElementTagIndex(getTxBodyProps(fg));
            Property rPr = getRunProp(fg);
            Property pPr = (Property) txBodyIndex.findFirstByTag("a:pPr");
            int size = 0;
            Property latin = null;
            // With run properties, size comes from sz or the default; bold and italic are applied
            // only when their attributes parse to 1, so a false value is never written.
            if (rPr != null) {
                AttributeList rPrAttrs = rPr.getAttrList();
                XmlAttribute fontSizeAttr = rPr.getAttrList().getAttribute("sz");
                if (fontSizeAttr != null) {
                    size = Integer.parseInt(fontSizeAttr.getValue());
                } else {
                    size = getDefaults(fg).getDefaultSize();
                }
                ElementTagIndex rPrIndex = new ElementTagIndex(rPr);
                latin = (Property) rPrIndex.findFirstByTag("a:latin");
                XmlAttribute isBold = rPrAttrs.getAttribute("b");
                XmlAttribute isItalic = rPrAttrs.getAttribute("i");
                XmlAttribute isUnderlined = rPrAttrs.getAttribute("u");
                XmlAttribute isStrike = rPrAttrs.getAttribute("strike");
                boolean _isBold = false;
                if (isBold != null && Integer.parseInt(isBold.getValue()) == 1) {
                    _isBold = true;
                }
                boolean _isItalic = false;
                if (isItalic != null && Integer.parseInt(isItalic.getValue()) == 1) {
                    _isItalic = true;
                }
                // Bold and italic are set in slots 0 to 2, fonts in slots 0 to 4.
                for (int i = 0; i < 3; ++i) {
                    if (_isBold) {
                        getDocPos(fg).prevChar.getBold(i).setValue(_isBold);
                    }
                    if (_isItalic) {
                        getDocPos(fg).prevChar.getItalic(i).setValue(_isItalic);
                    }
                }

            } else {

                size = getDefaults(fg).getDefaultSize();
                latin = getDefaults(fg).getFontFace("latin");
            }
            String font = fg.resolveFontFace(fg, latin);
            fg.setFontSizes(fg, size);
            for (int i = 0; i < 5; ++i) {
                getDocPos(fg).prevChar.getFont(i).setValue(font);
            }
            if (pPr != null) {
                AttributeList attrs = pPr.getAttrList();
                XmlAttribute attr = pPr.getAttrList().getAttribute("algn");
                String align;
                if (attr != null) {
                    align = attr.getValue();
                } else {
                    align = "left";
                }
                // The first letter of algn becomes the alignment; for example "ctr" gives 'c' and
                // a missing value gives 'l'.
                char chAlign = align.charAt(0);
                getDocPos(fg).paragraph.getProps().getAlignment().setValue(chAlign);
                XmlAttribute marL = attrs.getAttribute("marL");
                XmlAttribute marR = attrs.getAttribute("marR");
                XmlAttribute indent = attrs.getAttribute("indent");
                int maryInTwips = 0;
                int marlInTwips = 0;
                int marrInTwips = 0;
                int indentInTwips = 0;
                // marL comes through parseSize when present, otherwise from parseMarginDefault.
                if (marL != null) {

                    marlInTwips = PptxReader.parseSize(marL.getValue());

                } else {
                    marlInTwips = PptxReader.parseMarginDefault(getDefaults(fg).getDefaultAlign());
                }
                // With an indent the first-line indent is the margin plus the indent, for example
                // 720 plus -360 gives 360 while the left indent stays 720; without one both equal
                // the margin.
                if (indent != null) {
                    indentInTwips = PptxReader.parseSize(indent.getValue());
                    getDocPos(fg).paragraph.getProps().getFirstIndent().setValue(marlInTwips + indentInTwips);
                    getDocPos(fg).paragraph.getProps().getLeftIndent().setValue(marlInTwips);
                } else {
                    getDocPos(fg).paragraph.getProps().getLeftIndent().setValue(marlInTwips);
                    getDocPos(fg).paragraph.getProps().getFirstIndent().setValue(marlInTwips);
                }
                // The right indent is written only when marR is present.
                if (marR != null) {
                    marrInTwips = PptxReader.parseSize(marR.getValue());
                    getDocPos(fg).paragraph.getProps().getRightIndent().setValue(marrInTwips);
                }
            }
            setState(fg, paraState());
        }
    }
    private static class ppt_gf_pPrControl extends PptxReader.PptxControl {
        private ppt_gf_pPrControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The paragraph properties are filed into the paragraph list and, when a paragraph
            // exists, set on it.
            Property p = (Property) pop(fg);
            getParaPropList(fg).add(p);
            if (getDocPos(fg).paragraph != null) {
                getDocPos(fg).paragraph.setPPr(p);
            }
            setState(fg, pPrState());
        }
    }
    private static class ppt_gf_rPrControl extends PptxReader.PptxControl {
        private ppt_gf_rPrControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Run properties are filed into the run and, when a previous character exists, set on
            // it.
            Property p = (Property) pop(fg);
            getRunPropList(fg).add(p);
            setState(fg, runPropState());
            setRunProp(fg, p);
            setRunPropActive(fg, true);
            if (getDocPos(fg).prevChar != null) {
                getDocPos(fg).prevChar.setRPr(p);
            }
        }

        /**
         * Only the flag is cleared; the run property stays set.
         */
        void endElement2(PptxReader fg, String name) {
            setRunPropActive(fg, false);
        }
    }
    private static class ppt_gf_pControl extends PptxReader.PptxControl {
        private ppt_gf_pControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // A new paragraph starts at level 0 with the paragraph style name when one is set.
            getDocPos(fg).paragraph = new ElementPara(getDocument(fg).getRoot());
            setParagraphLevel(fg, 0);
            if (getParaStyleName(fg) != null) {
                getDocPos(fg).paragraph.getProps().getStyle().setValueNoDirty(getParaStyleName(fg));
            }
            // Style 1 initialises the paragraph and character when present; otherwise only the
            // default font size is set.
            Style style = getDocument(fg).getRoot().getStyle(1);
            if (style != null) {
                getDocPos(fg).paragraph.initIfSet(style.getPara());
            }
            getDocPos(fg).container.add(getDocPos(fg).paragraph);
            getDocPos(fg).lastChar = new ElementChar(getDocPos(fg).paragraph);
            if (style != null) {
                getDocPos(fg).lastChar.initIfSet(style.getChr());
            } else {
                DebugTrap.checkIf(getDocPos(fg).lastChar.getFontSize(0).getValue() != getDefaultFontSizeValue(fg));
                getDocPos(fg).lastChar.getFontSize(0).setValue(getDefaultFontSizeValue(fg));
            }
            // charProps points at the run character, so text settings land in it.
            getDocPos(fg).prevChar = new ElementChar(getDocPos(fg).lastChar);
            getDocPos(fg).container.add(getDocPos(fg).prevChar);
            getDocPos(fg).charProps = getDocPos(fg).prevChar;
            // The popped node becomes the paragraph property list and is appended to the text
            // body.
            setParaProp(fg, (Property) pop(fg));
            getTxBodyProps(fg).add(getParaPropList(fg));
            setState(fg, paraState());
        }

        void endElement2(PptxReader fg, String name) {
            // an empty paragraph still gets an empty run so it keeps its place
            if (getParaPropList(fg).getChild("a:r") == null) {
                Property r = new Property("a:r", null);
                getParaPropList(fg).add(r);
                PropertyItem text = new PropertyItem("a:t", null);
                text.setText("");
                r.add(text);
                ElementText t1 = new ElementText("");
                getDocPos(fg).container.add(t1);
            }
            setParaProp(fg, null);
            // Inside a section the paragraph is collapsed, and after the references are cleared a
            // new section is added.
            if (isInSection(fg) == true) {
                if (getDocPos(fg).paragraph != null) {
                    getDocPos(fg).paragraph.setCollapsed(true);
                }
            }
            getDocPos(fg).paragraph = null;
            getDocPos(fg).lastChar = getDocPos(fg).prevChar = getDocPos(fg).charProps = null;
            if (isInSection(fg) == true) {
                setSectionStyle(fg, new ElementSection(getDocument(fg).getRoot()));
                getDocPos(fg).container.add(getSectionStyle(fg));
                setInSection(fg, false);
            }
            // Returns to the text body state only when the paragraph sits directly in a:txBody.
            if (fg.getCurrentElement(fg).equals("a:txBody")) {
                setState(fg, txBodyState());
            }
        }
    }
    private static class ppt_a_txBodyControl extends PptxReader.PptxControl {
        private ppt_a_txBodyControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // The popped node becomes the text body properties that paragraphs attach to.
            setTxBodyProps(fg, (Property) pop(fg));
            setState(fg, txBodyState());
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
            // The text body is stored on the current shape only when hasTxBody reports one.
            if (hasTxBody(fg) == true) {
                getDocPos(fg).shape.setTxBody(getTxBodyProps(fg));
            }
            setTxBodyProps(fg, null);
        }
    }
    private static class ppt_tailEndControl extends PptxReader.PptxControl {
        private ppt_tailEndControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Added to the line end list with no parent check.
            Property p = (Property) ((Property) pop(fg));
            getLineEndList(fg).add(p);
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }
    private static class ppt_roundControl extends PptxReader.PptxControl {
        private ppt_roundControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Round joins under any of six cell borders go to the line end list; under a:ln they
            // go to the line list.
            Property p = (Property) ((Property) pop(fg));
            String eName = fg.getCurrentElement(fg);
            if (eName.equals("a:lnB")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnT")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnR")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnL")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnBlToTr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnTlToBr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:ln")) {
                getLnList(fg).add(p);
            }
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }
    private static class ppt_pattFillControl extends PptxReader.PptxControl {
        private ppt_pattFillControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Pattern fills under cell borders go to the line end list; under p:bgPr to the
            // background list.
            Property p = (Property) ((Property) pop(fg));
            String eName = fg.getCurrentElement(fg);
            if (eName.equals("a:lnB")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnT")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnR")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnL")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnBlToTr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("a:lnTlToBr")) {
                getLineEndList(fg).add(p);
            } else if (eName.equals("p:bgPr")) {
                getBgPrList(fg).add(p);
            }
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }
    private static class ppt_miterControl extends PptxReader.PptxControl {
        private ppt_miterControl() {

        }

        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            // Added to the line end list with no parent check.
            Property p = (Property) ((Property) pop(fg));
            getLineEndList(fg).add(p);
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

    private Property savedProperty;
    /**
     * Holds the open table node from ppt_tblControl until the table ends, so a:tblPr can attach to
     * it.
     */
    public Property tableProps;
    private static class ppt_headEndControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // The node is added to the current property, which must be an open line.
            Property property = (Property) getCurrentNode(fg);
            getCurrentProperty(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_custDashControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // Same filing as the head end.
            Property property = (Property) getCurrentNode(fg);
            getCurrentProperty(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_bevelControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // Same filing as the head end.
            Property property = (Property) getCurrentNode(fg);
            getCurrentProperty(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_ln_x_Control extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // The border line becomes the current property and is added to the cell's tcPr only
            // when it closes.
            setCurrentProperty(fg, (Property) getCurrentNode(fg));
            setLnActive(fg, true);
            pushControl(fg, lnXControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // Needs a cell with tcPr open when the border ends.
            getDocPos(fg).cell.getTcPr().add(getCurrentProperty(fg));
            setLnActive(fg, false);
        }
    }
    private static class ppt_tcPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            pushControl(fg, tcPrControl());
            // Cell properties come from the parent style when one is set, otherwise from the cell.
            getDocPos(fg).cell.setTcPr((Property) getCurrentNode(fg));
            if (getParentStyle(fg) != null) {
                getDocPos(fg).cellProps = getParentStyle(fg).cellProps();
            } else {
                getDocPos(fg).cellProps = getDocPos(fg).cell.getProps();
            }
        }


        void endElement2(PptxReader fg, String elementName) {


            Property tcPr = getDocPos(fg).cell.getTcPr();
            if (tcPr != null) {
                Property fillProp;
                RgbColor rgb;
                // Each a:srgbClr or a:schemeClr under the solid fill sets the cell background and
                // is added to the stylesheet, so with several the last wins.
                fillProp = (Property) tcPr.getChild("a:solidFill");

                if (fillProp != null)
                    for (ListIterator fpI = fillProp.getChildren().listIterator(); fpI.hasNext(); ) {
                        Property p = (Property) fpI.next();
                        if (p.getTagName().equals("a:srgbClr")) {
                            XmlAttribute attr = p.getAttrList().getAttribute("val");
                            rgb = new RgbColor(attr.getValue());

                            getDocument(fg).getStyleSheet().addColor(rgb);
                            getDocPos(fg).cell.getProps().getBackground().setColor(rgb);
                        } else if (p.getTagName().equals("a:schemeClr")) {
                            rgb = resolveSchemeColor(fg, p);
                            getDocument(fg).getStyleSheet().addColor(rgb);
                            getDocPos(fg).cell.getProps().getBackground().setColor(rgb);
                        }
                    }
            }

            // The four borders are looked up; every cell property border is then reset with
            // newBorder.
            Property r1, r2, r3, r4;
            r1 = (Property) tcPr.getChild("a:lnL");
            r2 = (Property) tcPr.getChild("a:lnR");
            r3 = (Property) tcPr.getChild("a:lnT");
            r4 = (Property) tcPr.getChild("a:lnB");

            getDocPos(fg).cellProps.getLeftBorder().assign(newBorder());
            getDocPos(fg).cellProps.getRightBorder().assign(newBorder());
            getDocPos(fg).cellProps.getTopBorder().assign(newBorder());
            getDocPos(fg).cellProps.getBottomBorder().assign(newBorder());
            // Cleared so later cells start without stale properties.
            getDocPos(fg).cellProps = null;
        }
    }
    private static class ppt_tcControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            String hMerge, vMerge;
            hMerge = attributes.getValue("hMerge");
            vMerge = attributes.getValue("vMerge");

            // A horizontally merged cell returns before any control is pushed or cell is built,
            // and the flag makes endElement2 return too.
            setHMerged(fg, false);
            if ("1".equals(hMerge)) {
                setHMerged(fg, true);
                return;
            }

            pushControl(fg, tcControl());
            ElementCell cell = new ElementCell();


            String gridSpan = attributes.getValue("gridSpan");
            // gridSpan="2" sets a horizontal merge of 2; a missing or empty value leaves the cell
            // default.
            if (gridSpan != null && gridSpan.length() > 0)
                cell.setNumHorzMerge(Integer.parseInt(gridSpan));
            // vMerge="1" continues the cell above: marked -1, so endElement2 clears its content.
            if ("1".equals(vMerge))
                cell.setNumVertMerged(-1);

            Style style;
            // When the table has a style, its cell properties are copied into the cell.
            if (getDocPos(fg).table.getProps().getStyle() != null) {
                style = getDocument(fg).getStyleSheet().getStyle(getDocPos(fg).table.getProps().getStyle());
                cell.getProps().assign(style.cellProps());
            }

            getDocPos(fg).row.addCell(cell);

            // The enclosing position is saved before it is redirected to the cell body.
            pushDocPos(fg, getDocPos(fg));

            getDocPos(fg).cell = cell;
            getDocPos(fg).container = cell.getBody();
            // Character count set to 5 on entering a cell.
            getDocPos(fg).charCount = 5;
        }

        void endElement2(PptxReader fg, String elementName) {
            if (isHMerged(fg)) {
                return;
            }

            if (getDocPos(fg).cell.getNumVertMerged() == -1) {
                // a vertically merged cell should be empty, so clear whatever it holds
                AssertException._assert(getDocPos(fg).container.size() <= 2);
                getDocPos(fg).container.clear();
            }
            // Restores the position saved when the cell started.
            popDocPos(fg);
        }
    }
    private static class ppt_trControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            pushControl(fg, trControl());
            // The new row is added to the table at once.
            getDocPos(fg).row = new ElementRow();
            getDocPos(fg).table.addRow(getDocPos(fg).row);

            String h = attributes.getValue("h");
            // The h attribute is parsed and converted by scaleToTwips.
            int twips = scaleToTwips(Integer.parseInt(h));
            getDocPos(fg).row.getProps().getHeight().setValue(twips);
        }

        void endElement2(PptxReader fg, String elementName) {
            getDocPos(fg).row = null;
        }
    }
    private static class ppt_gridColControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            String w = attributes.getValue("w");
            // Each grid column width is converted and appended, so widths stay in column order.
            int width = scaleToTwips(new Integer(Integer.parseInt(w)).intValue());
            getDocPos(fg).rows.add(new Integer(width));
            pushControl(fg, gridColControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_tblGridControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // Only pushes the table for grid columns.
            pushControl(fg, tblGridControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_tblStyleIdControl extends PptxControl {
        public void handleText(PptxReader fg, String elementName, String elementText) {
            // The style id text is added to the current node, which is then filed under tblPr.
            PropertyItem property = (PropertyItem) getCurrentNode(fg);
            property.addText(elementText);
            getTblPr(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // Only the flag is reset.
            setInTblStyleId(fg, false);
        }
    }
    private static class ppt_tblPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);

            // Table properties attach to the open table node; auto-fit is set on the chosen
            // properties.
            fg.tableProps.add(property);
            if (getParentStyle(fg) != null)
                getDocPos(fg).tableProps = getParentStyle(fg).tableProps();
            else
                getDocPos(fg).tableProps = getDocPos(fg).table.getProps();
            getDocPos(fg).tableProps.getIsAutoFit().setValue(true);
            setTblPr(fg, property);
            pushControl(fg, tblPrControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // Stores the table properties on the table when they close.
            getDocPos(fg).table.setTblPr(getTblPr(fg));
        }
    }
    private static class ppt_tblControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);

            // The table node is filed into the first a:graphicData of the graphic frame.
            new ElementTagIndex(((GraphicFrame) getGraphicFrame(fg)).getGraphic()).findFirstByTag("a:graphicData").add(property);
            fg.tableProps = property;
            pushControl(fg, tblControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // Offsets come from the frame's transform and are converted by scaleToTwips.
            Property xfrm = (Property) getGraphicFrame(fg).getXfrm();

            ElementTagIndex ei = new ElementTagIndex(xfrm);
            AttributeList atList = ei.findFirstByTag("a:off").getAttrList();
            AttributeReader attrReader = new AttributeReader(atList);
            int x = Integer.parseInt(attrReader.getAttributeValue("x"));
            int y = Integer.parseInt(attrReader.getAttributeValue("y"));

            atList = ei.findFirstByTag("a:ext").getAttrList();
            attrReader = new AttributeReader(atList);
            int cx = Integer.parseInt(attrReader.getAttributeValue("cx"));
            int cy = Integer.parseInt(attrReader.getAttributeValue("cy"));

            getDocPos(fg).table.setLeft(scaleToTwips(x));
            getDocPos(fg).table.setTop(scaleToTwips(y));
            getDocPos(fg).table.getProps().getLeftMargin().setValue(0);

            // The table is set absolutely positioned with zero padding.
            getDocPos(fg).table.setWrap(3);
            getDocPos(fg).table.setPosFromX(1);
            getDocPos(fg).table.setPosFromY(1);
            getDocPos(fg).table.setPadLeft(0);
            getDocPos(fg).table.setPadRight(0);
            getDocPos(fg).table.setPadTop(0);
            getDocPos(fg).table.setPadBottom(0);
            getDocPos(fg).table.setAbsPositioned(true);
            getDocPos(fg).table.setNvGraphicFramePr(getGraphicFrame(fg).getNonVisPr());
            getDocPos(fg).table.setSpTree(getShapeTree(fg));

            ElementTable table = getDocPos(fg).table;


            // A table with no rows returns here, so the steps below, including adding it to the
            // container, don't run.
            if (table.getNumRows() == 0)
                return;

            // Column widths come from the widths gathered by ppt_gridColControl.
            table.getProps().setCellWidths(getDocPos(fg).rows);


            // An empty width list trips the assertion and then falls back to calculateCellWidths.
            if (table.getProps().getCellWidths().length == 0) {
                AssertException._assert(false);
                table.calculateCellWidths(false);
            }


            // Each non-null entry is the last cell of a vertical merge still open at the bottom
            // row, and is marked last.
            ElementCell[] prevCols = applyCellWidths(table);
            for (int col = 0; col < prevCols.length; col++)
                if (prevCols[col] != null)
                    prevCols[col].setLastVertMerged(true);

            // Popping first sends the table into the enclosing container.
            popDocPos(fg);
            getDocPos(fg).container.add(table);
            endTable(fg);
            fg.tableProps = null;
        }

        private ElementCell[] applyCellWidths(ElementTable table) {
            // The table width is the sum of column widths; for example widths 1000, 2000 and 3000
            // give 6000.
            int[] colWidths = table.getProps().getCellWidths();
            int tableWidth = 0;
            for (int col = 0; col < colWidths.length; col++)
                tableWidth += colWidths[col];
            table.getProps().setWidth(tableWidth);

            ElementCell[] prevCols = new ElementCell[colWidths.length];
            Arrays.fill(prevCols, null);
            ElementCell[] prevColsOrig = new ElementCell[colWidths.length];
            Arrays.fill(prevColsOrig, null);


            for (int row = 0; row < table.getNumRows(); row++) {
                ElementRow curRow = table.getRow(row);
                int twipsBefore = 0, twipsAfter = 0;
                // Space before and after each row is the sum of the columns it skips; the row
                // width is what remains.
                for (int col = 0; col < curRow.getProps().getCellsBefore(); col++)
                    twipsBefore += colWidths[col];
                curRow.getProps().setTwipsBefore(twipsBefore);
                for (int col = (colWidths.length - curRow.getProps().getCellsAfter()); col < colWidths.length; col++)
                    twipsAfter += colWidths[col];
                curRow.getProps().setTwipsAfter(twipsAfter);
                int rowWidth = tableWidth - twipsBefore - twipsAfter;
                curRow.getProps().setWidth(rowWidth);

                // colRef walks the column widths starting after the skipped columns, while
                // colIndex counts columns from 0.
                int colRef = curRow.getProps().getCellsBefore(), colIndex = 0;
                for (int cell = 0; cell < curRow.getNumCells(); cell++) {
                    ElementCell ec = curRow.getCell(cell);
                    int cellWidth = 0;
                    // A cell spanning columns sums their widths; with widths 1000, 2000 and 3000,
                    // one skipped column and a span of 2, the width is 2000 plus 3000, giving
                    // 5000.
                    for (int naltMergedCells = 0; naltMergedCells < ec.getNumHorzMerge(); naltMergedCells++)
                        cellWidth += colWidths[colRef++];
                    ec.getProps().setWidth(cellWidth);
                    if (ec.getProps().getWidthType() == 3)
                        ec.getProps().setPrefWidth(cellWidth);

                    // When a merge is open in this column, a continuation cell joins it and raises
                    // the starter's count; any other cell ends it and marks the last joined cell.
                    if (prevCols[colIndex] != null) {
                        if (ec.getNumVertMerged() != -1) {
                            // ends vmerged block
                            prevColsOrig[colIndex].setLastVertMerged(true);
                            prevColsOrig[colIndex] = null;
                            prevCols[colIndex] = null;
                        } else {
                            ec.setVertMergeParent(prevCols[colIndex]);
                            ec.setNumVertMerged(0);
                            prevColsOrig[colIndex] = ec;
                            prevCols[colIndex].setNumVertMerged(prevCols[colIndex].getNumVertMerged() + 1);
                        }
                    }

                    // A cell whose count is 1 starts a new merge, for example 1, then -1 below
                    // becomes 0 and raises the starter to 2.
                    if (ec.getNumVertMerged() == 1) {
                        // first of new vmerged block
                        prevColsOrig[colIndex] = ec;
                        prevCols[colIndex] = ec;
                    }

                    // colIndex advances by the cell's span.
                    colIndex += ec.getNumHorzMerge();
                }
            }
            return prevColsOrig;
        }
    }
    private static class ppt_graphicDataControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            ((GraphicFrame) getGraphicFrame(fg)).getGraphic().add(property);

            // Only the table URI starts a table: the position is saved and a new table and row
            // list are created.
            if (attributes.getValue("uri").equals(("http://schemas.openxmlformats.org/drawingml/2006/table"))) {
                pushDocPos(fg, getDocPos(fg));
                getDocPos(fg).table = new ElementTable();
                getDocPos(fg).rows = new ArrayList();
                getDocPos(fg).table.setLevel(getTableLevel(fg));
            }

            pushControl(fg, graphicDataControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_graphicControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // The graphic node is stored on the frame.
            Property property = (Property) getCurrentNode(fg);
            ((GraphicFrame) getGraphicFrame(fg)).setGraphic(property);
            pushControl(fg, graphicControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_p_xfrmControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // The frame's transform node is stored on it.
            Property property = (Property) getCurrentNode(fg);
            ((GraphicFrame) getGraphicFrame(fg)).setXfrm(property);
            pushControl(fg, pXfrmControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_nvGraphicFramePrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // The non-visual properties are stored on the frame.
            getGraphicFrame(fg).setNonVisPr(property);
            pushControl(fg, nvGraphicFramePrControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_cNvGraphicFramePrControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // Added to the frame's non-visual properties.
            getGraphicFrame(fg).getNonVisPr().add(property);
            pushControl(fg, cNvGraphicFramePrControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_graphicFrameLocksControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // Needs a p:cNvGraphicFramePr already filed in the frame.
            new ElementTagIndex(getGraphicFrame(fg).getNonVisPr()).findFirstByTag("p:cNvGraphicFramePr").add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class ppt_graphicFrameControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // A new graphic frame comes from the shape tree.
            setInGraphicFrame(fg, true);
            setGraphicFrame(fg, getShapeTree(fg).newGraphicFrame());
            pushControl(fg, graphicFrameControl());
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            setInGraphicFrame(fg, false);
        }
    }
    private static class tileControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // Added to the blip fill list.
            Property property = (Property) getCurrentNode(fg);
            getBlipFillList(fg).add(property);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
        }
    }
    private static class duoToneControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // A duotone is attached only under a:blip, but becomes the target for its colors in
            // every case.
            if (fg.getCurrentElement(fg).equals("a:blip"))
                getBlipProperty(fg).add(property);
            pushControl(fg, duoToneControls());
            setInDuoTone(fg, true);
            setDuoToneProperty(fg, property);
        }

        void endElement2(PptxReader fg, String elementName) throws TinyException, WordMlException {
            setInDuoTone(fg, false);
        }

    }
    private static class picBlipControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            Property property = (Property) getCurrentNode(fg);
            // The blip is filed into the blip fill list; for a picture frame its image is loaded
            // with true, and the frame is replaced by the result of addPic.
            pushControl(fg, picBlipControls());
            setBlipProperty(fg, property);
            getBlipFillList(fg).add(getBlipProperty(fg));
            if (getGraphicFrame(fg) instanceof pptElementPic) {
                loadBlipImage(fg, attributes.getValue("r:embed"), true);
                setGraphicFrame(fg, getShapeTree(fg).addPic((pptElementPic) getGraphicFrame(fg), getGraphicFrame(fg).getDescr(), getGraphicFrame(fg).getRid(), getImageRel(fg)));
            } else
                loadBlipImage(fg, attributes.getValue("r:embed"), false);
        }

        void endElement2(PptxReader fg, String elementName)
                throws TinyException, WordMlException {
            // Cleared so later elements do not attach to a finished blip.
            setBlipProperty(fg, null);
        }
    }
    private static class fillRectControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // Added to the open stretch node.
            Property property = (Property) getCurrentNode(fg);
            getStretchProperty(fg).add(property);
        }
    }
    private static class stretchControl extends PptxControl {
        public void startElement2(PptxReader fg, String elementName, TinyReadAttributes attributes) {
            // Added to the blip fill list and kept for its fill rectangle.
            Property property = (Property) getCurrentNode(fg);
            getBlipFillList(fg).add(property);
            setStretchProperty(fg, property);
            pushControl(fg, stretchControls());
        }
    }

    private static class picSrcRectControl extends PptxControl {

        private picSrcRectControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // The node from _access$29900 is added to the list from _access$31000.
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$31000(fg).add(prop);
        }
    }
    private static class ppt_blipFillControl extends PptxControl {

        private ppt_blipFillControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            // The blip fill is filed by parent; under p:spPr it also becomes the shape's blip
            // fill.
            String currTag = fg.getCurrentElement(fg);
            if (currTag.equals("p:bgPr")) {
                PptxReader._access$30700(fg).add(prop);
            } else if (currTag.equals("a:fillStyleLst")) {
                PptxReader._access$30800(fg).add(prop);
            } else if (currTag.equals("a:bgFillStyleLst")) {
                PptxReader._access$30800(fg).add(prop);
            } else if (currTag.equals("p:spPr")) {
                PptxReader._access$28800(fg).getVisPr().add(prop);
                PptxReader._access$28800(fg).setBlipFillProp(prop);
            }
            // Under p:pic the node is fetched again and set as the picture's blip fill.
            if (currTag.equals("p:pic")) {
                prop = (Property) PptxReader._access$29900(fg);
                ((pptElementPic) PptxReader._access$28800(fg)).setBlipFillProp(prop);
            }
            PptxReader._access$28500(fg, PptxReader._access$30900());
            // The node is stored through _access$31002 after the handler table is set through
            // _access$28500.
            PptxReader._access$31002(fg, prop);
        }
    }
    private static class picNvPrControl extends PptxControl {

        private picNvPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // Added to the non-visual properties of the shape from _access$28800.
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).getNonVisPr().add(prop);
        }
    }
    private static class cNvPicPrControl extends PptxControl {

        private cNvPicPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // The handler table is set before the node is filed.
            PptxReader._access$28500(fg, PptxReader._access$30600());
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).getNonVisPr().add(prop);
        }
    }
    private static class picLocksControl extends PptxControl {

        private picLocksControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            // Needs a p:cNvPicPr in that shape.
            PptxReader._access$28800(fg).findByTag("p:cNvPicPr").add(prop);
        }
    }
    private static class picCnvPrControl extends PptxControl {

        private picCnvPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).getNonVisPr().add(prop);
            // The description and id are stored as read; when descr is missing a name is built
            // from the image count plus one, for example Image4 for a count of 3.
            PptxReader._access$28800(fg).setDescr(attributes.getValue("descr"));
            PptxReader._access$28800(fg).setID(attributes.getValue("id"));
            if (attributes.getValue("descr") == null) {
                String str = "Image";
                int l = fg.getDocument().getHeader().getImageCount();
                l++;
                str += l;
            }
        }
    }
    private static class picSpPrControl extends PptxControl {

        private picSpPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // The handler table is set and the node stored as the picture's spPr.
            PptxReader._access$28500(fg, PptxReader._access$29800());
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).spPr = prop;
        }

        @Override
        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
            // Same fallback as the textbox: own transform, then layout placeholder, then each
            // master, with a later master replacing an earlier one.
            Property prop = (Property) PptxReader._access$28800(fg).getXfrm();
            if (prop == null) {
                // no own transform: take it from the matching placeholder of the layout, then of the masters
                String layoutName = PptxReader._access$30000(fg);
                SlideLookup lu = new SlideLookup(PptxReader._access$29600(fg));
                pptElementPic pic = (pptElementPic) PptxReader._access$28800(fg);
                LinkedList shapeList = lu.findLayout(layoutName).getShapeTreeInstance().getShapes();
                String ph_type = pic.getPHtype();
                String ph_idx = pic.getPHidx();
                if (lu.hasMatchingShape(shapeList, ph_type, ph_idx)) {
                    ElementShape shape = (ElementShape) lu.findShape(shapeList, ph_type, ph_idx);
                    prop = (Property) shape.getXfrm();
                }
                if (prop == null) {
                    LinkedList masterList = PptxReader._access$29600(fg).getMasters();
                    ListIterator iterator = masterList.listIterator();
                    while (iterator.hasNext()) {
                        ElementSlideMaster slideMaster = (ElementSlideMaster) iterator.next();
                        shapeList = slideMaster.getShapeTreeInstance().getShapes();
                        if (lu.hasMatchingShape(shapeList, ph_type, ph_idx)) {
                            ElementShape shape = (ElementShape) lu.findShape(shapeList, ph_type, ph_idx);
                            if (shape.getXfrm() != null)
                                prop = (Property) shape.getXfrm();
                        }
                    }
                }
            }
            ElementTagIndex index = new ElementTagIndex(prop);
            int attributeOff_x = 0, attributeOff_y = 0;
            Property pShape = index.findFirstByTag("a:off");
            AttributeList attrList = pShape.getAttrList();
            AttributeReader reader = new AttributeReader(attrList);
            attributeOff_x = Integer.parseInt(reader.getAttributeValue("x"));
            attributeOff_y = Integer.parseInt(reader.getAttributeValue("y"));
            int attributeExt_x = 0, attributeExt_y = 0;
            pShape = index.findFirstByTag("a:ext");
            attrList = pShape.getAttrList();
            reader = new AttributeReader(attrList);
            attributeExt_x = Integer.parseInt(reader.getAttributeValue("cx"));
            attributeExt_y = Integer.parseInt(reader.getAttributeValue("cy"));
            // Positions and sizes are converted by _access$30100 and copied to both value sets.
            PptxReader._access$28200(fg).setLeft(PptxReader._access$30100(attributeOff_x));
            PptxReader._access$28200(fg).setTop(PptxReader._access$30100(attributeOff_y));
            PptxReader._access$28200(fg).setDisplayHeight(PptxReader._access$30100(attributeExt_y));
            PptxReader._access$28200(fg).setDisplayWidth(PptxReader._access$30100(attributeExt_x));
            PptxReader._access$28200(fg).setLeftCopy(PptxReader._access$30100(attributeOff_x));
            PptxReader._access$28200(fg).setTopCopy(PptxReader._access$30100(attributeOff_y));
            PptxReader._access$28200(fg).setDisplayHeightCopy(PptxReader._access$30100(attributeExt_y));
            PptxReader._access$28200(fg).setDisplayWidthCopy(PptxReader._access$30100(attributeExt_x));
            // The picture is placed absolutely with zero padding.
            PptxReader._access$28200(fg).setWrap(3);
            PptxReader._access$28200(fg).setPosFromX(1);
            PptxReader._access$28200(fg).setPosFromY(1);
            PptxReader._access$28200(fg).setPadLeft(0);
            PptxReader._access$28200(fg).setPadRight(0);
            PptxReader._access$28200(fg).setPadTop(0);
            PptxReader._access$28200(fg).setPadBottom(0);
            PptxReader._access$28200(fg).setShapeTreeElement(PptxReader._access$28800(fg));
            // With a source rectangle, for example left 1000, width 2000, and l of 10000, left
            // becomes 1000 minus 400, which is 600, and width becomes 2400.
            boolean srcRect = PptxReader._access$28800(fg).doesPrExist("a:srcRect");
            if (srcRect) {
                pShape = PptxReader._access$28800(fg).findByTag("a:srcRect");
                AttributeList srcRectAttrList = pShape.getAttrList();
                int l = 0, r = 0, b = 0, t = 0;
                l = srcRectAttrList.getAttribute("l") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("l").getValue());
                r = srcRectAttrList.getAttribute("r") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("r").getValue());
                b = srcRectAttrList.getAttribute("b") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("b").getValue());
                t = srcRectAttrList.getAttribute("t") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("t").getValue());
                int left = PptxReader._access$28200(fg).getLeft();
                int top = PptxReader._access$28200(fg).getTop();
                int height = PptxReader._access$28200(fg).getDisplayHeight();
                int width = PptxReader._access$28200(fg).getDisplayWidth();
                // srcRect values are in thousandths of a percent
                int unit = 100000;
                left = left - 2 * width * l / unit;
                PptxReader._access$28200(fg).setLeft(left);
                top = top - height * t / unit;
                PptxReader._access$28200(fg).setTop(top);
                width = width + 2 * width * r / unit + 2 * width * l / unit;
                PptxReader._access$28200(fg).setDisplayWidth(width);
                height = height + height * t / unit + height * b / unit;
                PptxReader._access$28200(fg).setDisplayHeight(height);
                // The uncropped fraction scales the displayed size back; with l of 10000 the
                // fraction is 0.9, and 2400 divided by 0.9 gives 2666.
                float resX = (float) (1 - l / 100000f - r / 100000f);
                float resY = (float) (1 - t / 100000f - b / 100000f);
                resX = (int) (PptxReader._access$28200(fg).getDisplayWidth() / resX);
                resY = (int) (PptxReader._access$28200(fg).getDisplayHeight() / resY);

                // For that case the left crop is 10000 times 2666 over 100000, plus 0.5, giving
                // 267.
                if (l != 0) {
                    PptxReader._access$28200(fg).setCropLeft((int) ((l * resX) / 100000 + 0.5f));
                }
                if (r != 0) {
                    PptxReader._access$28200(fg).setCropRight((int) ((r * resX) / 100000 + 0.5f));
                }
                if (t != 0) {
                    PptxReader._access$28200(fg).setCropTop((int) ((t * resY) / 100000 + 0.5f));
                }
                if (b != 0) {
                    PptxReader._access$28200(fg).setCropBottom((int) ((b * resY) / 100000 + 0.5f));
                }
            }

            PptxReader._access$28300(fg).setSpTree(PptxReader._access$28900(fg));

            try {
                ImageInfo bitmapInfo = null;
                // Bitmap types 9 and 7 set pixel size from display size and the value from
                // _access$30200, rounding by the added 720, then return.
                if ((PptxReader._access$28300(fg).getBitmapType() == 9) || (PptxReader._access$28300(fg).getBitmapType() == 7)) {
                    PptxReader._access$28300(fg).setPixelWidth((PptxReader._access$28200(fg).getDisplayWidth() * PptxReader._access$30200(fg) + 720) / 1440);
                    PptxReader._access$28300(fg).setPixelHeight((PptxReader._access$28200(fg).getDisplayHeight() * PptxReader._access$30200(fg) + 720) / 1440);
                    return;
                } else if (PptxReader._access$28300(fg).getBitmapType() == 1) {
                    bitmapInfo = null;
                } else {
                    PptxReader._access$29502(fg, PptxReader._access$30300(fg));
                    PptxReader._access$30400(fg);
                    bitmapInfo = ImageHandler.readBitmapHeader(PptxReader._access$28000(fg).getHeader().getImage(PptxReader._access$28300(fg).getImageIndex()).getData(), PptxReader._access$28300(fg).getBitmapType(), PptxReader._access$30200(fg), PptxReader._access$30200(fg));
                    PptxReader._access$28300(fg).setBitmapType(bitmapInfo.getFormat());
                }
                if (bitmapInfo == null) {
                    bitmapInfo = ImageHandler.readBitmapHeader(PptxReader._access$28000(fg).getHeader().getImage(PptxReader._access$28300(fg).getImageIndex()).getData(), PptxReader._access$28300(fg).getBitmapType(), PptxReader._access$30200(fg), PptxReader._access$30200(fg));
                }

                PptxReader._access$28300(fg).setPixelWidth(bitmapInfo.getSizeX());
                PptxReader._access$28300(fg).setPixelHeight(bitmapInfo.getSizeY());
                // Scale is the displayed size including crops times 100 times the DPI over pixel
                // size times 1440; for example 1440, DPI 96 and 96 pixels give 100.
                int sw = (PptxReader._access$28200(fg).getDisplayWidth() + PptxReader._access$28200(fg).getCropLeft() + PptxReader._access$28200(fg).getCropRight()) * 100 * (bitmapInfo.getDpiX() == -1 ? PptxReader._access$30200(fg) : bitmapInfo.getDpiX()) / (bitmapInfo.getSizeX() * 72 * 20);
                PptxReader._access$28200(fg).setScaleX(sw);
                sw = (PptxReader._access$28200(fg).getDisplayHeight() + PptxReader._access$28200(fg).getCropTop() + PptxReader._access$28200(fg).getCropBottom()) * 100 * (bitmapInfo.getDpiY() == -1 ? PptxReader._access$30200(fg) : bitmapInfo.getDpiY()) / (bitmapInfo.getSizeY() * 72 * 20);
                PptxReader._access$28200(fg).setScaleY(sw);

            } catch (IOException e) {
                throw new WordMlException(e, 2, fg.getColorValue(), PptxReader._access$30500(fg));
            }
        }
    }
    private static class ppt_nvPicPrControl extends PptxControl {

        private ppt_nvPicPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // Only sets the handler table.
            PptxReader._access$28500(fg, PptxReader._access$29700());
        }
    }
    private static class ppt_picControl extends PptxControl {

        private ppt_picControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // When the container ends with a table, a paragraph and character are added, so the
            // container no longer ends with the table.
            if (PptxReader._access$28100(fg).container != null && PptxReader._access$28100(fg).container.size() > 0 && PptxReader._access$28100(fg).container.getLast() instanceof ElementTable) {
                PptxReader._access$28100(fg).container.add(new ElementPara(PptxReader._access$28000(fg).getHeader()));
                PptxReader._access$28100(fg).container.add(new ElementChar());
            }
            // The new picture goes into both references through nested calls.
            PptxReader._access$28202(fg, PptxReader._access$28302(fg, new ElementPict()));
            PptxReader._access$28500(fg, PptxReader._access$28400());
            PptxReader._access$28602(fg, true);
            PptxReader._access$28702(fg, true);
            PptxReader._access$28802(fg, (PptxReader._access$28900(fg).newPic()));
        }

        @Override
        void endElement2(PptxReader fg, String name) {
            PptxReader._access$28702(fg, false);
            PptxReader._access$28802(fg, null);
            // The z-level and behind-doc choice depend on _access$29000 and the sign of
            // _access$29100.
            if (PptxReader._access$29000(fg)) {
                PptxReader._access$28200(fg).setZlevel(PptxReader._access$29108(fg));
                if (PptxReader._access$29100(fg) < 0) {
                    PptxReader._access$28300(fg).getBehindDoc().setValue(true);
                }
            } else {
                PptxReader._access$28200(fg).setZlevel(PptxReader._access$29208(fg));
                PptxReader._access$28300(fg).getBehindDoc().setValue(true);
            }

            // A legit picture is added to the container or to the list from _access$29400,
            // depending on _access$29300.
            if (PptxReader._access$29300(fg)) {
                if (PptxReader._access$28300(fg).isLegit()) {
                    PptxReader._access$28100(fg).container.add(PptxReader._access$28200(fg));
                }
            } else {
                if (PptxReader._access$28300(fg).isLegit()) {
                    PptxReader._access$29400(fg).add(PptxReader._access$28200(fg));
                }
            }

            PptxReader._access$28202(fg, null);
            PptxReader._access$29502(fg, null);
            PptxReader._access$29600(fg);
            PptxReader._access$28602(fg, false);
        }
    }
    private static class TitleControl extends PptxControl {
        private TitleControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            // Text is appended, so text delivered in several calls for one element joins up.
            PptxReader._access$28000(fg).getHeader().setTitle(PptxReader._access$28000(fg).getHeader().getTitle() + text);
        }
    }
    private static class SubjectControl extends PptxControl {
        private SubjectControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            // Subject text is appended like the title.
            PptxReader._access$28000(fg).getHeader().setSubject(PptxReader._access$28000(fg).getHeader().getSubject() + text);
        }
    }
    private static class KeywordsControl extends PptxControl {
        private KeywordsControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            // Keywords text is appended like the title.
            PptxReader._access$28000(fg).getHeader().setKeywords(PptxReader._access$28000(fg).getHeader().getKeywords() + text);
        }
    }
    private static class DescriptionControl extends PptxControl {
        private DescriptionControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            // Description text is appended like the title.
            PptxReader._access$28000(fg).getHeader().setDescription(PptxReader._access$28000(fg).getHeader().getDescription() + text);
        }
    }
    private static class AuthorControl extends PptxControl {
        private AuthorControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            // Author text is appended like the title.
            PptxReader._access$28000(fg).getHeader().setAuthor(PptxReader._access$28000(fg).getHeader().getAuthor() + text);
        }
    }
    /**
     * Holds where text, tables and cells go; a copy is pushed before entering a cell, table or
     * textbox and popped after.
     */
    private static class DocPos {
        /**
         * Current paragraph.
         */
        public ElementPara paragraph = null;
        /**
         * Current last character of the paragraph.
         */
        public ElementChar lastChar = null;
        /**
         * Current char properties for building.
         */
        public ElementChar charProps = null;
        /**
         * Last character added.
         */
        public ElementChar prevChar = null;
        /**
         * The current container that new elements are added to.
         */
        public LinkedList container = null;
        /**
         * The current table.
         */
        public ElementTable table = null;
        /**
         * The rows gathered so far.
         */
        public ArrayList rows = null;
        /**
         * The current row.
         */
        public ElementRow row = null;
        /**
         * The current cell.
         */
        public ElementCell cell = null;
        /**
         * The current table properties for building.
         */
        public ElementTableProps tableProps = null;
        /**
         * The current row properties for building.
         */
        public ElementRowProps rowProps = null;
        /**
         * The current cell properties for building.
         */
        public ElementCellProps cellProps = null;
        /**
         * Elements waiting to be added to the container.
         */
        public ArrayList pending = new ArrayList<>();
        /**
         * True when in a table.
         */
        public boolean inTable = false;
        /**
         * Text being built into this run.
         */
        public StringBuffer text = new StringBuffer();
        /**
         * Index of this table in the document (-1 if not a table).
         */
        public int tableIndex = -1;
        /**
         * Section properties for this position.
         */
        public HeaderInfo sectionProps = null;
        /**
         * Number of characters counted in this section.
         */
        public int charCount = 0;

        public DocPos() {
        }

        /**
         * References are copied as they are, except pending and text, which are new copies so
         * changes in one position do not affect the other.
         */
        public DocPos(DocPos from) {
            paragraph = from.paragraph;
            lastChar = from.lastChar;
            charProps = from.charProps;
            prevChar = from.prevChar;
            container = from.container;
            table = from.table;
            rows = from.rows;
            row = from.row;
            cell = from.cell;
            tableProps = from.tableProps;
            rowProps = from.rowProps;
            cellProps = from.cellProps;
            pending = new ArrayList<>();
            pending.addAll(from.pending);
            inTable = from.inTable;
            text = from.text;
            text = new StringBuffer(from.text.toString());
            tableIndex = from.tableIndex;
            sectionProps = from.sectionProps;
            charCount = from.charCount;
        }
    }
    /**
     * Starts with position origins of 1 and zero points.
     */
    private static class ExcelDrawing {
        public ElementPict pict;
        public Point size;
        public Point origin;
        public Point offset;

        public ExcelDrawing() {
            pict = new ElementPict();
            pict.setPosFromX(1);
            pict.setPosFromY(1);
            size = new Point(0, 0);
            origin = new Point(0, 0);
            offset = new Point(0, 0);
        }
    }
    private static class MarkPair {
    }
    /**
     * A name with its variables, which start as null.
     */
    private static class StackVars {
        /**
         * Name of this field.
         */
        public String name;
        /**
         * Switches and the values following them.
         */
        public Map variables;

        public StackVars(String n) {
            name = n;
            variables = null;
        }
    }
    private static Map presentationControls;
    private static Map slideControls;
    private static Map slideLayoutControls;
    private static Map slideMasterControls;
    private static Map themeControls;
    private static Map colorSchemeControls;
    private static Map fontSchemeControls;
    private static Map formatSchemeControls;
    private static Map shapeControls;
    private static Map groupShapeControls;
    private static Map connectorControls;
    private static Map graphicFrameControls;
    private static Map tableCellControls;
    private static Map textBodyControls;
    private static Map runControls;
    private static Map bodyPropControls;
    private static Map listStyleControls;
    private static Map levelPropControls;
    private static Map bulletControls;
    private static Map fillControls;
    private static Map lineControls;
    private static Map effectControls;
    private static Map colorControls;
    private static Map fontControls;
    private static Map geometryControls;
    private static Map transformControls;
    private static Map hyperlinkControls;
    private static Map docPropsControls;
    private static Map appPropsControls;
    private static Map relationshipControls;
    private static Map contentTypeControls;
    private static Map notesControls;
    private static Map chartControls;
    private static Map backgroundControls;
    private static Map placeholderControls;
    /**
     * Counter used for z-levels of pictures.
     */
    private int zLevel;
    /**
     * Starts at 0 for behind-document pictures.
     */
    private int behindZLevel = 0;
    private Property fillStyleProp;
    private Property themeProp;
    private ListDefinition listDefinition;
    private boolean inPicProps;
    private Property colorSchemeProp;
    private Property fontSchemeProp;
    private boolean inShapeTree;
    private Property formatSchemeProp;
    private Property blipFillProp;
    private Property borderLineProp;
    private Property lnProp;
}
