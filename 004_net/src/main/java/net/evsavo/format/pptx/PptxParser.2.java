package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPresentation;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementSld;
import net.evsavo.document.ElementSlideLayout;
import net.evsavo.document.ElementSlideMaster;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListLevel;
import net.evsavo.document.Property;
import net.evsavo.document.ShapeTreeElement;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.XmlAttribute;
import net.evsavo.format.ColorRef;
import net.evsavo.format.PackageReader;
import net.evsavo.util.FontUtils;

/**
 * Parses Microsoft PowerPoint (pptx) content.
 */
public class PptxParser implements ColorRef {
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
    private DocumentBody document;
    private LinkedList openElements = new LinkedList<>();
    private int groupDepth = 0;
    private ElementPresentation presentation = new ElementPresentation();
    private ListDefinition bitmapInfo;
    private boolean inTextBody;
    private boolean inParagraph;
    private boolean inRun;
    private Property paragraphProperty;
    private Property runProperty;
    private Property textProperty;
    private ShapeTreeElement currentShape;
    private ElementSld slide;
    private boolean inSlide;
    private ElementSection layoutSection;
    private ListCounter shapeIndexRecord;
    private ListDefinition shapeRecordCurrent;
    private ListLevel paragraphRecord;
    /**
     * Level of the last ListLevel built by buildListLevel. It starts at 0, which getLevel never
     * returns for a non-negative lvl, so the first call always builds a level.
     */
    private int count;
    private Map fontCache = new HashMap<>();

    /**
     * Picks which of the character's font slots (0 to 4) to render with. When the run is
     * left-to-right, slot 2 is "Times New Roman" and slots 3 and 4 hold the same non-null name,
     * slot 3 is used directly. Otherwise FontUtils chooses from the charset, direction and font
     * hint.
     */
    public static int chooseFontIndex(String hexCharset, ElementChar chr) {
        int fontIndex;
        if ((chr.getLtr().getValue()) && (chr.getFont(2).getValue() != null) && (chr.getFont(2).getValue().equals("Times New Roman")) &&
                (chr.getFont(3).getValue() != null) && (chr.getFont(4).getValue() != null) && (chr.getFont(3).getValue().equals(chr.getFont(4).getValue())))
            fontIndex = 3;
        else
            fontIndex = FontUtils.getFontIndex(hexCharset, chr.getLtr().getValue(), chr.getFontHint().getValue(), "EN-US", "CP1252");
        // The chosen slot is used only when it holds a non-empty name.
        if (chr.getFont(fontIndex).getValue() != null && chr.getFont(fontIndex).getValue().length() > 0)
            return fontIndex;
        // fall back to font 3, then font 4, when the chosen font is not set
        if (chr.getFont(3).getValue() != null && chr.getFont(3).getValue().length() > 0)
            fontIndex = 3;
        else if (chr.getFont(4).getValue() != null && chr.getFont(4).getValue().length() > 0)
            fontIndex = 4;
        // If slots 3 and 4 are also empty, the index chosen above is returned even though its font
        // is not set.
        return fontIndex;
    }

    /**
     * Convert an EMU value given as a string to twips.
     *
     * @param extValue EMU value as a decimal string.
     * @return the value in twips.
     */
    private static int toTwips(String extValue) {
        // Float.parseFloat throws NumberFormatException on text that is not numeric and
        // NullPointerException on null.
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
        // 914400 EMU and 1440 twips are both one inch, so this divides by 635. The + .5f rounds
        // positive values half up, so 914400 gives 1440 and 317 gives 0.
        return (int) (((emu * 1440) / 914400) + .5f);
    }

    private Map shapeIdMap = new HashMap();
    private Map idMap = new HashMap();

    /**
     * Must run before createListDefinition, which writes into the shapeIndexRecord created here.
     * prepareList keeps that order.
     */
    public void recordShapeIndex(ShapeTreeElement shape) {
        shapeIndexRecord = new ListCounter();
        // The key packs the parent id and the shape ID as parent * 100 + shape, so parent 3 and
        // shape 7 give 307. It is unique only while shape IDs stay below 100. createListDefinition
        // and hasIndexRecord must build the key the same way.
        int key = shape.getParent().getId() * 100 + shape.getID();
        shapeIndexRecord.setListIndex(key);
        shapeIndexRecord.setId(currentShape.getID());
        int index = document.getHeader().addListCounter(shapeIndexRecord);
        // Maps the shape key to the counter's index in the header. hasIndexRecord tests this map
        // to see whether a shape already has a counter.
        idMap.put(new Integer(key), new Integer(index));
    }

    public ListDefinition createListDefinition(ShapeTreeElement shape) {
        shapeRecordCurrent = new ListDefinition();
        int key = shape.getParent().getId() * 100 + shape.getID();
        shapeRecordCurrent.setId(key);
        // Each new definition takes the next template id, and groupDepth counts the definitions
        // made so far.
        shapeRecordCurrent.setTemplateId(groupDepth++);
        int index = document.getHeader().addListDefinition(shapeRecordCurrent);
        shapeIdMap.put(new Integer(key), new Integer(index));
        // From here on the code uses the instance held by the header rather than the local one.
        shapeRecordCurrent = document.getHeader().getListDefinition(index);
        Integer newkey = (Integer) shapeIdMap.get(new Integer(key));
        // Replaces the ID set in recordShapeIndex with the header index of the new definition,
        // which links the counter to it.
        shapeIndexRecord.setId(newkey.intValue());
        shapeIndexRecord.markLegit();
        return shapeRecordCurrent;
    }

    public void buildListLevel(ListDefinition shapeRecord, ElementSlideLayout layout, ShapeTreeElement shape, Property lvlProperty) {
        int currentLevel = getLevel(lvlProperty);
        // Consecutive paragraphs at the same level add only one ListLevel. A level is added again
        // only after the level changes.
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
        // The new level's index is the number of sublists already present, which is the position
        // addSublist gives it below.
        paragraphRecord = new ListLevel(document.getHeader(), shapeRecordCurrent.sublistValues().size());
        paragraphRecord.setNumType(num_attr);
        // Style tags are numbered from 1 (a:lvl1pPr to a:lvl9pPr). getLevel already adds one to
        // the 0-based lvl.
        String key = "a:lvl" + currentLevel + "pPr";
        ElementTagIndex shapeTagIndex = new ElementTagIndex(lvlProperty);
        // getNumberType returns 0 to 4 for auto-numbering and 23 when no a:buAutoNum is found.
        // Anything above 4 is treated as a character bullet.
        if (num_attr > 4) {
            Property attrProperty = (Property) shapeTagIndex.findFirstByTag("a:buChar");
            // A bullet character on the paragraph itself takes precedence over one inherited
            // through the style chain.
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
            // Numbered levels get a single number position of 0.
            int[] convertPosition = {0};
            paragraphRecord.setNumPos(convertPosition);
        }
        // Indents written directly on the paragraph win over inherited ones. The inherited value
        // is looked up under the level tag.
        firstIndentAttr = findTextAttribute("a:pPr", "indent", currentShape, textProperty);
        if (firstIndentAttr == null)
            firstIndentAttr = resolveTextStyle(key, "indent", shape, null, false);
        leftIndentAttr = findTextAttribute("a:pPr", "marL", currentShape, textProperty);
        if (leftIndentAttr == null)
            leftIndentAttr = resolveTextStyle(key, "marL", shape, null, false);
        // Both values must be present or neither indent is set. With marL = 457200 (720 twips) and
        // indent = 228600 (360 twips), the first indent gets 1080 and the left indent gets 360.
        if (leftIndentAttr != null && firstIndentAttr != null) {
            int bodyFirst_temp = toTwips(firstIndentAttr.getValue());
            int bodyLeft_temp = toTwips(leftIndentAttr.getValue());
            int bodyLeft = bodyFirst_temp;
            int bodyFirst = bodyLeft_temp + bodyFirst_temp;
            paragraphRecord.getFirstIndent().setValue(bodyFirst);
            paragraphRecord.getLeftIndent().setValue(bodyLeft);
        }
        levelAttr = resolveTextStyle(key, "defTabSz", shape, null, false);
        if (levelAttr != null) {
            // defTabSz is in EMU, so 914400 becomes a 1440-twip tab.
            int value = toTwips(levelAttr.getValue());
            paragraphRecord.getTab().setValueNoDirty(value);
        }
        alignAttr = resolveTextStyle(key, "algn", shape, null, false);
        if (alignAttr != null) {
            // Only the first letter of algn is kept, so "ctr" gives 'c' and "just" gives 'j'. An
            // empty value would throw StringIndexOutOfBoundsException.
            char align = alignAttr.getValue().charAt(0);
            paragraphRecord.setAlign(align);
        }
        sizeAttr = resolveTextStyle("a:defRPr", "sz", shape, key, true);
        if (sizeAttr != null) {
            // sz is in hundredths of a point, and dividing by 50 gives half-points, so 1800
            // becomes 36 (18 pt). The integer division drops any remainder.
            int size = Integer.parseInt(sizeAttr.getValue());
            ElementChar chr = paragraphRecord.getChr();
            // Only size slots 0 to 2 that are still unset are filled, so sizes set earlier are
            // kept.
            for (int j = 0; j < 3; j++)
                if (!chr.getFontSize(j).isSet())
                    chr.getFontSize(j).setValue(size / 50);
        }
        // A bullet font on the paragraph's own text is used first. The style chain is consulted
        // only when it is absent.
        XmlAttribute firstProp = findTextAttribute("a:buFont", "typeface", shape, textProperty);
        if (firstProp == null) {
            anyProperty = resolveTextStyle("a:buFont", "typeface", shape, key, true);
            if (anyProperty != null) {
                String typeface = anyProperty.getValue();
                FontInfo fontEntry;
                // Each typeface is looked up once per parser. HashMap stores a null result too, so
                // a failed lookup is not repeated.
                if (fontCache.containsKey(typeface))
                    fontEntry = (FontInfo) fontCache.get(typeface);
                else {
                    fontEntry = lookupFont(this, typeface);
                    fontCache.put(typeface, fontEntry);
                }
                ElementChar chr = paragraphRecord.getChr();
                // Fills every font slot that is not yet set, leaving explicit fonts untouched.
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
        shapeRecordCurrent.addSublist(paragraphRecord);
    }

    public int getNumberType(ElementSlideLayout layout, ShapeTreeElement shape, Property lvlProperty) {
        int num_attr;
        String valueString = "";
        XmlAttribute buAutoProperty = findTextAttribute("a:buAutoNum", "type", shape, lvlProperty);
        XmlAttribute levelAttr = null;
        if (buAutoProperty == null) {
            // With no a:buAutoNum on the paragraph, the type is inherited through the style chain
            // for the paragraph's level.
            levelAttr = resolveTextStyle("a:buAutoNum", "type", shape, getLevelKey(lvlProperty), true);
            if (levelAttr != null)
                valueString = levelAttr.getValue();
        } else
            valueString = buAutoProperty.getValue();
        // Upper-case letters map to 3 and lower-case letters to 4. Arabic maps to 0, lower-case
        // roman to 2 and upper-case roman to 1. Any other value, including an empty one, also maps
        // to 1.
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
        // 23 marks "no auto-numbering anywhere". buildListLevel relies on it being above 4 so that
        // it treats the level as a character bullet.
        if (buAutoProperty == null && levelAttr == null)
            num_attr = 23;
        return num_attr;
    }

    public void prepareList(ElementSlideLayout layout, ShapeTreeElement shape, Property lvlProperty) {
        // The counter must be recorded first because createListDefinition links it to the new
        // definition.
        recordShapeIndex(shape);
        bitmapInfo = createListDefinition(shape);
    }

    public boolean hasIndexRecord(ShapeTreeElement shape) {
        // Same key formula as recordShapeIndex. The result is true only after recordShapeIndex has
        // run for this shape.
        int refID = shape.getParent().getId() * 100 + shape.getID();
        boolean has_index = false;
        if (idMap.get(new Integer(refID)) == null)
            has_index = false;
        else
            has_index = true;
        return has_index;
    }

    public boolean hasAttribute(Property propertyEntry, String attrName) {
        if (propertyEntry == null)
            return false;
        XmlAttribute detected = propertyEntry.getAttrList().getAttributeValue(attrName);
        if (detected == null)
            return false;
        return true;
    }

    public String getLevelKey(Property lvlProperty) {
        String levelKey = "a:lvl" + getLevel(lvlProperty) + "pPr";
        return levelKey;
    }

    public int getLevel(Property lvlProperty) {
        ElementTagIndex lastLevelIndex = new ElementTagIndex(lvlProperty);
        Property lastlvlProperty = (Property) lastLevelIndex.findFirstByTag("a:pPr");
        String lvl = "1";
        if (hasAttribute(lastlvlProperty, "lvl")) {
            lvl = lastlvlProperty.getAttrList().getAttributeValue("lvl").getValue();
            // lvl is 0-based in the XML, and the style tags are 1-based, so lvl="0" gives level 1.
            // A missing lvl also gives 1. A non-numeric lvl throws NumberFormatException.
            int levelNumber = Integer.parseInt(lvl) + 1;
            return levelNumber;
        }
        int levelNumber = Integer.parseInt("1");
        return levelNumber;
    }

    public int getLevelValue(Property lvlProperty) {
        ElementTagIndex lastLevelIndex = new ElementTagIndex(lvlProperty);
        Property lastlvlProperty = (Property) lastLevelIndex.findFirstByTag("a:pPr");
        String lvl = "0";
        if (hasAttribute(lastlvlProperty, "lvl"))
            lvl = lastlvlProperty.getAttrList().getAttributeValue("lvl").getValue();
        // Unlike getLevel, this returns the raw 0-based lvl, defaulting to 0.
        int levelNumber = Integer.parseInt(lvl);
        return levelNumber;
    }

    public XmlAttribute findTextAttribute(String tagName, String attrName, ShapeTreeElement shape, Property tagProperty) {
        Property attrProperty = null;
        // Searches only inside tagProperty. The shape argument is not consulted.
        attrProperty = (Property) new ElementTagIndex(tagProperty).findFirstByTag(tagName);
        XmlAttribute findattr = null;
        if (attrProperty != null)
            findattr = attrProperty.getAttrList().getAttributeValue(attrName);
        return findattr;
    }

    public XmlAttribute findShapeAttribute(String masterTagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        Property bodyProperty = null;
        // With levelTag set, lvl names a level tag such as a:lvl1pPr on the shape, and
        // masterTagName is looked up inside it. Otherwise masterTagName is looked up on the shape
        // directly.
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

    public XmlAttribute findLayoutAttribute(String masterTagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        ElementSlideLayout layout = null;
        String layout_filename = null;
        // The layout filename is worked out once and stored on layoutSection, so later lookups
        // reuse it.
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
        // Layout inheritance matches shapes by placeholder type and index. A shape with neither
        // has nothing to match, so it returns null.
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

    private String findLayoutFilename() {
        int index;
        String master_name = null;
        String layout_filename;
        if (inSlide) {
            // Reading the slide's relationships requires inSlide. If it is false, or no
            // slideLayout relationship exists, master_name stays null and lastIndexOf throws
            // NullPointerException.
            Set masterEntrySet = slide.getRelsMap().entrySet();
            Iterator masterIterator = masterEntrySet.iterator();
            while (masterIterator.hasNext()) {
                Map.Entry masterEntry = (Map.Entry) masterIterator.next();
                PackageReader.Relationship relEntry = (PackageReader.Relationship) masterEntry.getValue();
                // The type is the standard Office Open XML relationship type for a slide layout.
                // The first match in the map's iteration order is used.
                if
                        (relEntry.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")) {
                    master_name = relEntry.getTarget();
                    break;
                }
            }
        }
        // Keeps only the file name, so "../slideLayouts/slideLayout2.xml" becomes
        // "slideLayout2.xml".
        index = master_name.lastIndexOf("slideLayout");
        if (index != -1) {
            layout_filename = master_name.substring(index);
        } else {
            // A target that does not contain "slideLayout" falls back to the first layout.
            layout_filename = "slideLayout1.xml";
        }
        return layout_filename;
    }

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
        if (!lookups.hasMatchingShape(shapes, shape_type, shape_index))
            return null;
        ShapeTreeElement found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
        String found_shape_type = found_shape.getPHtype();
        String found_shape_index = found_shape.getPHidx();
        // A slide shape may omit its placeholder type or index. The values from the matching
        // layout shape are then used to find the master shape.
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
            if (textStyleAttr != null)
                return textStyleAttr;
        }
        ElementTagIndex masterTxStyles = new ElementTagIndex(found_master.getTxStyles());
        // Only title and ctrTitle placeholders read p:titleStyle. Every other type, and a missing
        // type, reads p:bodyStyle.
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
        // The master's matching placeholder shape is checked before the master's text styles, so a
        // property set on that shape takes precedence.
        if (lookups.hasMatchingShape(shapes, shape_type, shape_index)) {
            found_shape = (ElementShape) lookups.findShape(shapes, shape_type, shape_index);
            textStyleAttr = findShapeProperty(tagName, found_shape, lvl, levelTag);
            if (textStyleAttr != null)
                return textStyleAttr;
        }
        ElementTagIndex masterTxStyles = new ElementTagIndex(found_master.getTxStyles());
        // Same title/body split as findMasterAttribute. If the master's text styles lack the style
        // tag, the index is built on null.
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

    public boolean hasBullet(ShapeTreeElement shape) {
        // Order matters. An a:buNone resolved for the level turns bullets off even when a:buChar
        // or a:buAutoNum is also present.
        Property noneProperty = resolveProperty("a:buNone", shape, getLevelKey(textProperty), true);
        if (noneProperty != null)
            return false;
        Property charProperty = resolveProperty("a:buChar", shape, getLevelKey(textProperty), true);
        if (charProperty != null)
            return true;
        // a:buAutoNum is tried first without the level tag, then under the paragraph's level tag.
        charProperty = resolveProperty("a:buAutoNum", shape, getLevelKey(textProperty), false);
        if (charProperty != null)
            return true;
        charProperty = resolveProperty("a:buAutoNum", shape, getLevelKey(textProperty), true);
        if (charProperty != null)
            return true;
        return false;
    }

    public XmlAttribute resolveIdAttribute(String tagName, String attrName, ShapeTreeElement shape, String lvl, boolean levelTag) {
        Property bodyProperty = null;
        // Reads from the presentation's default text style rather than from the slide, layout or
        // master. The tag and attribute names follow the same levelTag rule as findShapeAttribute.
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

}
