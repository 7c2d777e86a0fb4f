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

/**
 * Reads PPTX presentation markup into the document element model.
 */
@SuppressWarnings("unchecked")
public class PptxReader implements ColorRef {
    // ========== Map declarations ==========
    private static Map addMap = new HashMap();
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

    // ========== State fields ==========
    private Document document;
    private Property rootProperty;
    private DocNode currentElement;
    private LinkedList contextStack = new LinkedList();
    private SourceDocument sourceDocument;
    private int depth;
    private int lineNumber;
    private int runCount;
    private boolean inTextBody;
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
    private String amlPrefix = "aml";
    private String officePrefix = "o";
    private String vmlPrefix = "v";
    private String wordPrefix = "w";
    private String word10Prefix = "w10";

    // Adds the current element's property to the list that matches its tag and records color definitions.
    private void registerElementProperty(String tag, PptxReader reader, TinyReadAttributes attributes) {
        // currentElement must be a Property when this runs, or the cast throws ClassCastException.
        Property property = (Property) reader.currentElement;
        String tagName = reader.currentTagName(reader);
        // These tag checks run before isColorTag, so a tag matched here never reaches the color
        // branch, even if isColorTag would accept it. Both spellings a:duoTone and a:duotone go to
        // duotoneProp. Tag names are compared exactly, prefix included.
        if (tagName.equals("a:fontRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:lnRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:effectRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:fillRef")) {
            reader.styleRefProperty.add(property);
        } else if (tagName.equals("a:outerShdw")) {
            reader.listProp.add(property);
        } else if (tagName.equals("a:tcTxStyle")) {
            reader.cellTextStyleProp.add(property);
        } else if (tagName.equals("a:duoTone")) {
            reader.duotoneProp.add(property);
        } else if (tagName.equals("a:solidFill")) {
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
            reader.backgroundRefProp.add(property);
        } else if (tagName.equals("a:buClr")) {
            reader.anchorProp.add(property);
        } else if (tagName.equals("p:clrMru")) {
            reader.recentColorsProp.add(property);
        } else if (reader.isColorTag(tagName)) {
            reader.masterProp.add(property);
            DocColor color = DocColor.getDefault();
            if (tagName.equals("a:sysClr")) {
                // For a system color, the lastClr attribute supplies the color value, and val is
                // only the name it is filed under.
                String lastColor = attributes.getValue("lastClr");
                color = new DocColor(lastColor);
                String systemName = attributes.getValue("val");
                // An absent or empty val adds nothing to colorMap, but themeColors is still
                // updated below with the lastClr color.
                if (systemName != null && systemName.length() > 0) {
                    reader.colorMap.put(systemName, color);
                }
            } else if (!tagName.equals("a:schemeClr")) {
                if (tagName.equals("a:srgbClr")) {
                    String value = attributes.getValue("val");
                    color = new DocColor(value);
                } else if (tagName.equals("a:scrgbClr") || tagName.equals("a:prstClr") || tagName.equals("a:hslClr")) {
                    // these keep the default color
                }
            }
            // The key is the tag name of masterProp, not of the color tag, so every color read
            // under the same master entry overwrites the previous one. a:schemeClr, a:scrgbClr,
            // a:prstClr and a:hslClr all store DocColor.getDefault() here.
            reader.themeColors.put(reader.masterProp.getTagName(), color);
        }
        // lastProperty and the state change are applied for every tag, including tags that match
        // none of the branches above.
        reader.lastProperty = property;
        reader.changeState(setValueMap);
    }

    /**
     * Only these four elements count as path commands. Other path children, such as a:close, give
     * false.
     */
    private static boolean isPathCommand(String tag) {
        return tag.equals("a:cubicBezTo") || tag.equals("a:quadBezTo") || tag.equals("a:moveTo") || tag.equals("a:lnTo");
    }

    private Element getLastElement() {
        // Returns null when the current container is empty, so callers must check for null before
        // use.
        return currentPos().container.size() == 0 ? null : (Element) currentPos().container.getLast();
    }

    // Maps a namespace prefix to its canonical form; the first name is used unless it is empty.
    private String resolvePrefixed(String name, String fallback) {
        // An empty name falls back to the second argument, and name must not be null. Only the
        // first colon splits prefix from local part. For example, if wordPrefix were "ns0",
        // "ns0:p" would become "w:p".
        String qualified = name.length() > 0 ? name : fallback;
        int colon = qualified.indexOf(':');
        String prefix;
        String local;
        // Without a colon the prefix is empty. The result is then rewritten only if one of the
        // configured prefixes is itself empty.
        if (colon == -1) {
            prefix = "";
            local = qualified;
        } else {
            prefix = qualified.substring(0, colon);
            local = qualified.substring(colon + 1);
        }
        // The prefixes are tested in this fixed order and the first match wins, so if two
        // configured prefixes are equal, the earlier canonical form is used. A prefix that matches
        // none of them is returned unchanged.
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
        return qualified;
    }

    /**
     * The local name is preferred, and the qualified name is used only when the local name is
     * empty. Unlike resolvePrefixed, a name without a colon is always returned as is, whatever the
     * configured prefixes are.
     */
    private String readQualifiedName(TinyReadAttributes attributes, int index) {
        String name = attributes.getLocalName(index);
        if (name.length() == 0) {
            name = attributes.getQName(index);
        }
        int colon = name.indexOf(':');
        if (colon == -1) {
            return name;
        }
        String prefix = name.substring(0, colon);
        String local = name.substring(colon + 1);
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
        FontInfo font = new FontInfo();
        font.setName(fontName);
        font.setCharset(0);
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
        // The method returns the entry the font table holds at the index addFont gives back, not
        // the FontInfo built above.
        return reader.document.getFontTable().getFont(reader.document.getFontTable().addFont(font));
    }
}
