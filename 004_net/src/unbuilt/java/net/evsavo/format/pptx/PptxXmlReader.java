/*
 * Holds the state of one pptx parse (current shape, textbox, picture, slide, theme flags, open-tag
 * stack and caches) and the helpers that turn DrawingML attributes into document model values.
 * Text attributes are resolved by trying the shape, then its placeholder, then the master, and
 * finally presentation defaults. Images are pulled from the package through relationship ids and
 * added to the document header once per path. Many helpers take a PptxXmlReader argument and read
 * that object's fields, so the caller must set currentShape, textProperty, textbox and the doc
 * position before calling them.
 */
package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.ListLevelStyles;
import net.evsavo.document.ElementNode;
import net.evsavo.document.AttributeList;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementPresentation;
import net.evsavo.document.ElementShapeTree;
import net.evsavo.document.ElementSld;
import net.evsavo.document.ElementSlideLayout;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.Border;
import net.evsavo.document.RgbColor;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Property;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.ShapeTreeElement;
import net.evsavo.document.FontInfo;
import net.evsavo.document.XmlAttribute;
import net.evsavo.document.pptTheme;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.PackageReader;
import net.evsavo.format.ColorRef;
import net.evsavo.format.htm.HtmlImage;

/**
 * Reads the XML parts of a pptx package into the document model.
 */
public class PptxXmlReader  implements ColorRef
{
  //static lookup tables
  private static Map shapeHandlers = new HashMap();
  private static Map textHandlers;
  private static Map cMap;
  private static Map bMap;
  private static Map dMap;
  private static Map fMap;
  private static Map runPropControls;
  private static Map graphicFrameNvControls;
  private static Map tagHandlers09;
  private static Map tagHandlers10;
  private static Map tagHandlers11;
  private static Map tagHandlers12;
  private static Map tagHandlers13;
  private static Map tagHandlers14;
  private static Map tagHandlers15;
  private static Map tagHandlers16;
  private static Map tagHandlers17;
  private static Map tagHandlers18;
  private static Map tagHandlers19;
  private static Map tagHandlers20;
  private static Map tagHandlers21;
  private static Map tagHandlers22;
  private static Map tagHandlers23;
  private static Map tagHandlers24;
  private static Map tagHandlers25;
  private static Map tagHandlers26;
  private static Map tagHandlers27;
  private static Map tagHandlers28;
  private static Map tagHandlers29;
  private static Map tagHandlers30;
  private static Map tagHandlers31;
  private static Map tagHandlers32;
  private static Map tagHandlers33;
  private static Map tagHandlers34;
  private static Map tagHandlers35;
  private static Map tagHandlers36;
  private static Map tagHandlers37;
  private static Map tagHandlers38;
  private static Map tagHandlers39;
  private static Map tagHandlers40;
  private static Map tagHandlers41;
  private static Map tagHandlers42;
  private static Map tagHandlers43;
  private static Map tagHandlers44;
  private static Map tagHandlers45;
  private static Map tagHandlers46;
  private static Map tagHandlers47;
  private static Map tagHandlers48;
  private static Map tagHandlers49;
  private static Map tagHandlers50;
  private static Map tagHandlers51;
  private static Map tagHandlers52;
  private static Map tagHandlers53;
  private static Map tagHandlers54;
  private static Map tagHandlers55;
  private static Map tagHandlers56;
  private static Map tagHandlers57;
  private static Map tagHandlers58;
  private static Map tagHandlers59;
  private static Map tagHandlers60;
  private static Map tagHandlers61;
  private static Map tagHandlers62;
  private static Map tagHandlers63;
  private static Map tagHandlers64;
  private static Map tagHandlers65;
  private static Map tagHandlers66;
  private static Map tagHandlers67;
  private static Map tagHandlers68;
  private static Map tagHandlers69;
  private static Map tagHandlers70;
  private static Map tagHandlers71;
  private static Map tagHandlers72;
  private static Map tagHandlers73;
  private static Map tagHandlers74;
  private static Map tagHandlers75;
  private static Map tagHandlers76;
  private static Map tagHandlers77;


  private LinkedList contextStack = new LinkedList();

  /**
   * Supplies the fallback "latin" font property in getFontName and the default left indent in
   * readIndents when no marL attribute is found.
   */
  private ListLevelStyles sourceDocument;

  //the document field stores the output document
  private DocumentBody document;

  /**
   * readFontSize falls back to this presentation's default text style size when no level defines
   * sz.
   */
  private ElementPresentation presentation = new ElementPresentation();

  private Property currentProperty3;
    /**
     * The list definition that readBullet passes to fillListDefinition for the current shape.
     */
    private ListDefinition bitmapInfo;

  private Property anchorProp;

  private Property currentProperty;

  /**
   * Raised by updateMaxLevel to the highest level seen, and used as the base value by
   * computeSpacing for percentage spacing.
   */
  private int depth;

  /**
   * Together with isLayout and fcFlag, this decides in loadImage whether relationship ids are
   * resolved against the slide's own rels map.
   */
  private boolean isSlideMaster;

  private boolean isLayout;

  /**
   * readSolidFillColor searches this property for its first a:solidFill.
   */
  private Property masterProperty;

    /**
     * resetRunFormat attaches this as the run properties of each fresh run format.
     */
    private Property paragraphProperty;

    /**
     * The paragraph property whose level picks the level style tag and bullet level in the
     * paragraph helpers.
     */
    private Property textProperty;

    //the currentShape field stores the current Shape Element being parsed
    private ShapeTreeElement currentShape;

    //the inXfrm flag is set to true when in an xfrm property
    private boolean inXfrm;

    private ElementSld slide;

    //the theme fields
    private pptTheme theme;
    /**
     * Keyed by "a:" plus a scheme color name, for example "a:accent1"; getSchemeColor reads it.
     */
    private Map themeColors;
    /**
     * Maps the four names accepted by isMappedSchemeColor to scheme color names before the
     * themeColors lookup.
     */
    private Map colorSchemeMap;
    /**
     * When set, loadImage resolves relationship ids for ordinary slides through the theme's
     * relationships.
     */
    private boolean usesTheme;

    private boolean fcFlag;

    //the shapeTree field stores the output for the shapeTree
    private ElementShapeTree shapeTree;

    /**
     * Chooses whether pushProperty writes under the current shape or the shape tree, and whether
     * loadImage records the new image index on the current shape.
     */
    private boolean useShapeElement;

    //the textbox field stores the output for the textboxes
    private ElementTextbox textbox;

    //the picture field stores the output for pictures
    private ElementPict picture;

    //the currentImagePath field stores the path to the key to the current image
    private String currentImagePath;

    //the lastImagePath field stores the path to the key to the last image
    private String lastImagePath;

    //the imageIndexes field stores the image key to image index mapping
    private Map imageIndexes;

    //the tagStack2 field stores the names of the open elements
    private LinkedList tagStack2 = new LinkedList();

    //maps a shape id / parent id key to a list index
    private Map idMap = new HashMap();

    //caches font lookups
    private Map fontCache = new HashMap();

    //our source document reader
    PackageReader packageReader;


    /**
   * Returns the first attribute found along the style inheritance chain.
   */
  public XmlAttribute resolveTextStyle(String currentElement, String name, ShapeTreeElement currentShape, String tagName, boolean debugFlag)
  {
    XmlAttribute returnValue = null;
    // Each lookup runs only when the previous one returned null, so a value set on the shape
    // overrides the placeholder, which overrides the master, which overrides the presentation; the
    // trailing empty statement does nothing and null is returned when all four miss.
    if ((returnValue = findShapeAttribute(currentElement,name,currentShape,tagName,debugFlag)) == null)
      if ((returnValue = findPlaceholderAttribute(currentElement,name,currentShape,tagName,debugFlag)) == null)
        if ((returnValue = findMasterAttribute(currentElement,name,currentShape,tagName,debugFlag)) == null)
          if ((returnValue = findPresentationAttribute(currentElement,name,currentShape,tagName,debugFlag)) == null) ;
    return returnValue;
  }


    /**
     * Looks up a whole property by tag through the shape, placeholder and master, stopping at the
     * first non-null; there is no presentation step here, so null comes back when the master has
     * none.
     */
    public Property resolveProperty(String currentElement, ShapeTreeElement currentShape, String tagName, boolean debugFlag)
    {
        Property returnValue = null;
        if ((returnValue = findShapeProperty(currentElement,currentShape,tagName,debugFlag)) == null)
            if ((returnValue = findPlaceholderProperty(currentElement,currentShape,tagName,debugFlag)) == null)
                returnValue = findMasterProperty(currentElement,currentShape,tagName,debugFlag);
        return returnValue;
    }


  /**
   * Returns the part after the final backslash in the string, or null if there is none.
   */
  public String getFileNameFromPath(String part) {
      // Only backslashes count as separators: "media\img.png" gives "img.png", while
      // "media/img.png" gives null.
      int i = part.lastIndexOf("\\");
      String result = null;
      if (i != -1) {
          result = part.substring(i + 1);
      }
      return result;
  }

  /**
   * Copies each attribute into a new list as a qualified-name and value pair, keeping the parser's
   * order.
   */
  public AttributeList buildAttributes(TinyReadAttributes attributes) {
      AttributeList newList = new AttributeList();
      for(int i2 = 0; i2 < attributes.getLength(); ++i2) {
          XmlAttribute newAttr = new XmlAttribute(attributes.getQName(i2), attributes.getValue(i2));
          newList.addAttribute(newAttr);
      }
      return newList;
  }

    /**
     * Loads the image a relationship points to, adding it to the document only once.
     */
    private void loadImage(String relId, boolean setPicture)
    {
        String target;
        // Ordinary slides resolve relId through the theme or the package reader's current
        // relationships; masters, layouts and the fcFlag case use the slide's rels map.
        if (!fcFlag && !isSlideMaster && !isLayout)
        {
            if (usesTheme)
                target = ((PackageReader.Relationship) theme.getRelsMap().get(relId)).getTarget();
            else
                target = packageReader.getRelationship(relId).getTarget();
        }
        else
            target = ((PackageReader.Relationship) slide.getRelsMap().get(relId)).getTarget();
        // Drops everything up to the last "../", so "../media/image1.png" becomes
        // "media/image1.png" and then the package path "ppt/media/image1.png".
        int parentIndex = target.lastIndexOf("../");
        if (parentIndex != -1)
            target = target.substring(parentIndex + 3);
        String path = "ppt/" + target;
        // imageIndexes keeps each package path added to the header at most once; on a hit only the
        // picture is pointed at the stored index, and the shape index, currentImagePath and
        // lastImagePath are left as they were.
        if (imageIndexes.containsKey(path))
        {
            if (setPicture)
            {
                picture.setImageIndex((Integer) imageIndexes.get(path));
                picture.setLegit();
            }
            return;
        }
        byte[] data = packageReader.readBytes(path);
        // The header name is everything before the first dot in the whole path, so
        // "ppt/media/image1.png" is stored as "ppt/media/image1".
        int dot = path.indexOf('.');
        String name;
        if (dot == -1)
            name = path;
        else
            name = path.substring(0, dot);
        // The index returned by the header is cached as an Integer under the full path, so later
        // references to the same target reuse it.
        int imageIndex = document.getHeader().addImage(name, getImageFormat(path), data);
        imageIndexes.put(path, new Integer(imageIndex));
        if (useShapeElement)
            currentShape.setInd(imageIndex);
        currentImagePath = path;
        lastImagePath = path;
        if (setPicture)
        {
            // The type set here only when none is set yet is then set again by
            // updatePictureBitmapType from currentImagePath, which now holds this same path, so
            // the extension decides the final type.
            if (picture.getBitmapType() == 0)
                picture.setBitmapType(HtmlImage.stringToTypeNoError(path.substring(path.lastIndexOf('.') + 1)));
            picture.setImageIndex(imageIndex);
            picture.setLegit();
            updatePictureBitmapType();
        }
    }

    /**
     * Maps the file extension to the image format code.
     */
    private int getImageFormat(String path)
    {
        // Comparisons are case-sensitive, so "photo.JPG" gives 0. A path with no dot makes the
        // whole path the extension, which also gives 0 unless it exactly matches one of the names.
        String ext = path.substring(path.lastIndexOf('.') + 1);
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

    private void updatePictureBitmapType()
    {
        // Uses the last dot of the whole path; with no dot the bitmap type is reset to 0.
        int dot = currentImagePath.lastIndexOf('.');
        if (dot == -1)
            picture.setBitmapType(0);
        else
            picture.setBitmapType(HtmlImage.stringToTypeNoError(currentImagePath.substring(dot + 1)));
    }

    /**
     * Builds a border with the default color and width 1, flagged as defined.
     */
    private static Border createDefaultBorder()
    {
        Border border = new Border();
        border.setColor(RgbColor.getDefaultColor());
        border.setWidth(1);
        border.setDefined();
        return border;
    }

    /**
     * Writes the same value for script slots 0 to 2, using integer division: sz 2400 gives 48, and
     * 2475 gives 49.
     */
    public void setFontSizes(PptxXmlReader rdr, int size)
    {
        for (int script = 0; script < 3; script++)
            rdr.getDocPos().currentChar.getFontSize(script).setValue(size / 50);
    }

    /**
     * Returns the font name for the typeface of the property, falling back to the latin font.
     */
    public String getFontName(PptxXmlReader rdr, Property property)
    {
        // A null property or one without typeface is replaced by the "latin" property of rdr's
        // source document, which must then carry a typeface.
        if (property == null || property.getAttrList().getAttribute("typeface") == null)
        {
            if (rdr.inXfrm) {}
            property = rdr.sourceDocument.getProperty("latin");
        }
        // The typeface goes through this reader's theme, while the cache and the fallback come
        // from rdr.
        String fontName = theme.convertToFontName(property.getAttrList().getAttribute("typeface").getValue());
        FontInfo font;
        // charset and panose are applied only when a font is first created, so later properties
        // with the same typeface but other values leave the cached font unchanged.
        if (rdr.fontCache.containsKey(fontName))
            font = (FontInfo) rdr.fontCache.get(fontName);
        else
        {
            font = createFontInfo(rdr, fontName);
            rdr.fontCache.put(fontName, font);
            if (rdr.hasAttribute(property, "charset"))
                font.setCharset(Integer.parseInt(property.getAttrList().getAttribute("charset").getValue()));
            if (rdr.hasAttribute(property, "panose"))
                font.setPanose(property.getAttrList().getAttribute("panose").getValue());
            if (rdr.hasAttribute(property, "pitchFamily")) {}
        }
        return font.getName();
    }

    public void appendText(PptxXmlReader rdr, String s)
    {
        // When the last element is a format element (type code 3), it is reused by copying the
        // current run format into it, so no second format element is added back to back.
        Element e = rdr.getLastElement();
        if ((e != null) && (e.getTypeCode() == 3))
        {
            ((ElementChar)e).assign(rdr.getDocPos().currentChar);
            rdr.getDocPos().currentChar = rdr.getDocPos().lastChar = (ElementChar)e;
        }
        else
            rdr.getDocPos().elements.add(rdr.getDocPos().currentChar);
        rdr.getDocPos().lastChar = rdr.getDocPos().currentChar;
        Element lastText = rdr.getLastElement();
        ElementChar ec = rdr.getDocPos().currentChar;
        // Text is appended to an existing text element (type code 9) when one is last; otherwise a
        // new ElementText is added. In both cases the run charset is recomputed from that
        // element's text.
        if ((lastText != null) && (lastText.getTypeCode() == 9))
        {
            ((ElementText)lastText).append(s);
            ec.getCharset().setValue(getCharsetForText(((ElementText)lastText).getText(), ec));
        }
        else
        {
            rdr.getDocPos().elements.add(new ElementText(s));
            ec.getCharset().setValue(getCharsetForText(s, ec));
        }
    }

    public void resetRunFormat(PptxXmlReader rdr)
    {
        // A run format is replaced only when it has not been marked modified and differs from the
        // default. The new copy of the default gets the paragraph property as its run properties
        // and left-to-right set.
        if (!rdr.getDocPos().charModified && !rdr.getDocPos().currentChar.equals(rdr.getDocPos().defaultChar))
        {
            rdr.getDocPos().currentChar = new ElementChar(rdr.getDocPos().defaultChar);
            rdr.getDocPos().currentChar.setRPr(rdr.paragraphProperty);
            rdr.getDocPos().currentChar.getLtr().setValue(true);
        }
    }

    /**
     * Only the first a:solidFill under the master property is read, and nothing changes when there
     * is none. Each srgbClr or schemeClr child registers its color in the header and sets the
     * run's foreground, so the last such child wins.
     */
    public void readSolidFillColor(PptxXmlReader rdr)
    {
        Property solidFillProp = null;
        ElementTagIndex handler = new ElementTagIndex(rdr.masterProperty);
        solidFillProp = (Property)handler.findFirstByTag("a:solidFill");
        if(solidFillProp == null)
            return;
        RgbColor rgb;

        ListIterator iterator = solidFillProp.getChildren().listIterator();
        while(iterator.hasNext())
        {
            Property fillTypeProp = (Property)iterator.next();
            if (fillTypeProp.getTagName().equals("a:srgbClr"))
            {
                XmlAttribute col = fillTypeProp.getAttrList().getAttribute("val");
                rgb = new RgbColor(col.getValue());
                rdr.document.getHeader().addColor(rgb);
                rdr.getDocPos().currentChar.getForeColor().setValue(rgb);
            }
            else if (fillTypeProp.getTagName().equals("a:schemeClr"))
            {
                rgb = rdr.getSchemeColor(fillTypeProp);
                rdr.document.getHeader().addColor(rgb);
                rdr.getDocPos().currentChar.getForeColor().setValue(rgb);
            }
        }
    }

    /**
     * Matches only these exact prefixed tag names, case-sensitively.
     */
    public boolean isBandStyle(String name) {
         if(name.equals("a:band1V")
            || name.equals("a:band2V")
            || name.equals("a:band1H")
            || name.equals("a:band2H"))
            return true;
         return false;
    }


    public boolean isFirstLastStyle(String name) {
         if(name.equals("a:lastCol")
            || name.equals("a:lastRow")
            || name.equals("a:firstCol")
            || name.equals("a:firstRow"))
            return true;
         return false;
    }


    /**
     * For tx1, bg1, tx2 and bg2 the name is first mapped through colorSchemeMap: if "tx1" maps to
     * "dk1", the key is "a:dk1". Other values such as "accent2" are looked up directly as
     * "a:accent2". The result is null when themeColors has no entry.
     */
    private RgbColor getSchemeColor(Property phClr) {
        RgbColor rgb = null;
        String color = null;
        String attr = phClr.getAttrList().getAttribute("val").getValue();
        if(isMappedSchemeColor(attr)) {
            color = (String)colorSchemeMap.get(attr);
            color = "a:" + color;
            rgb = (RgbColor)themeColors.get(color);
        } else {
            color = "a:" + attr;
            rgb = (RgbColor)themeColors.get(color);
        }
        return rgb;
    }


    public boolean isMappedSchemeColor(String name) {
        if(name.equals("bg1") || name.equals("bg2") || name.equals("tx1") || name.equals("tx2"))
            return true;
        return false;
    }


    public void readAlignment(PptxXmlReader rdr)
    {
        String alignStr;

        // A paragraph-level algn wins; otherwise the level style is used, and that lookup result
        // is dereferenced directly, so some level must define algn. Only the first letter is kept:
        // "ctr" becomes 'c' and "r" stays 'r'.
        XmlAttribute align = rdr.findParagraphAttribute("a:pPr", "algn", rdr.currentShape, rdr.textProperty);
        if(align == null)
            alignStr = rdr.resolveTextStyle(rdr.getLevelTagName(rdr.textProperty), "algn", rdr.currentShape, null, false).getValue();
        else
            alignStr = align.getValue();

        char alignVal = alignStr.charAt(0);
        rdr.getDocPos().paragraph.getProps().getAlignment().setValue(alignVal);
    }


    public void copyPlaceholder(PptxXmlReader rdr)
    {
        // Copies the placeholder index and type from the current shape onto its textbox.
        rdr.textbox.getPHIdx().setValue(rdr.currentShape.getPHidx());
        rdr.textbox.getPHType().setValue(rdr.currentShape.getPHtype());
        return;
    }

    public void updateMaxLevel(PptxXmlReader rdr, int level)
    {
        if(rdr.depth < level)
            rdr.depth = level;
    }


  /**
   * Reads the run font size, falling back to the inherited styles and the presentation defaults.
   */
  public int readFontSize(PptxXmlReader rdr) {
      int size = 0;
      // The run sz is looked up on the shape only. Next comes a:defRPr at the paragraph's level
      // through the full inheritance chain, and last the presentation default. The raw sz value is
      // returned unscaled.
      XmlAttribute sz = rdr.findShapeAttribute("a:rPr", "sz", rdr.currentShape, null, false);
      if (sz == null) {
          sz = rdr.resolveTextStyle("a:defRPr", "sz", rdr.currentShape, rdr.getLevelTagName(rdr.textProperty), true);
          if (sz == null) {
              size = rdr.presentation.getDefTextStyleHelper().getDefaultSize();
          }
          else {
              size = Integer.parseInt(sz.getValue());
          }
      }
      else {
          size = Integer.parseInt(sz.getValue());
      }
      return size;
   }


    public void readBullet(PptxXmlReader rdr, ElementSlideLayout layout)
    {
        XmlAttribute bullet = null;
        int currentLevel = 0;
        // Paragraphs of shapes without bullets get no list index or level.
        if(!rdr.hasBullets(rdr.currentShape))
            return;
        bullet = rdr.findParagraphAttribute("a:buChar", "char", rdr.currentShape, rdr.textProperty);
        if(bullet == null)
            bullet = rdr.resolveTextStyle("a:buChar", "char", rdr.currentShape, rdr.getLevelTagName(rdr.textProperty), true);
        // The list definition is created once per shape but refilled on every call.
        if(!rdr.hasListDefinition(rdr.currentShape))
            rdr.createListDefinition(layout, rdr.currentShape, rdr.textProperty);
        rdr.fillListDefinition(rdr.bitmapInfo, layout, rdr.currentShape, rdr.textProperty);
        // the list index is keyed by the shape id and its parent's id
        int key = rdr.currentShape.getID() + 100 * (rdr.currentShape.getParent().getId());
        int listIndex = ((Integer)rdr.idMap.get(new Integer(key))).intValue();
        currentLevel = rdr.getBulletLevel(rdr.textProperty);
        rdr.getDocPos().paragraph.getListIndex().setValue(listIndex);
        rdr.getDocPos().paragraph.getListLevel().setValue(currentLevel);
        // The bullet character is applied only when the bullet type is above 4; list index and
        // level are set either way.
        if(rdr.getBulletType(layout, rdr.currentShape, rdr.textProperty) > 4)
        {
            if(bullet != null)
            {
                String bulletStr = bullet.getValue();
                rdr.getDocPos().paragraph.setBullet(bulletStr);
            }
        }
    }


    public void readIndents(PptxXmlReader rdr)
    {
        XmlAttribute left = null;
        XmlAttribute first = null;
        int indentVal = 0;
        int firstVal = 0;
        // marL and indent are read from the paragraph first and then from its level style.
        left = rdr.findParagraphAttribute("a:pPr", "marL", rdr.currentShape, rdr.textProperty);
        first = rdr.findParagraphAttribute("a:pPr", "indent", rdr.currentShape, rdr.textProperty);
        if(first == null)
            first = rdr.resolveTextStyle(rdr.getLevelTagName(rdr.textProperty), "indent", rdr.currentShape, null, false);
        if(left == null)
            left = rdr.resolveTextStyle(rdr.getLevelTagName(rdr.textProperty), "marL", rdr.currentShape, null, false);

        // Without marL, the left indent comes from the source document's default font size
        // converted from EMU, and any indent value is ignored.
        if(left != null)
            indentVal = parseEmuToTwips(left.getValue());
        else
            indentVal = emuToTwips(rdr.sourceDocument.getDefaultFontSize());
       // With both values, first indent is marL plus indent and left indent is marL: if they
       // convert to 540 and -540, first indent is 0 and left indent 540.
       if(left != null && first != null)
        {
            firstVal = parseEmuToTwips(first.getValue());
            indentVal += firstVal;
            rdr.getDocPos().paragraph.getProps().getFirstIndent().setValue(indentVal);
            rdr.getDocPos().paragraph.getProps().getLeftIndent().setValue(indentVal - firstVal);
        }
        else
        {
            rdr.getDocPos().paragraph.getProps().getLeftIndent().setValue(indentVal);
            rdr.getDocPos().paragraph.getProps().getFirstIndent().setValue(indentVal);
        }
    }


    /**
     * Point spacing takes priority over percentage. spcPts val 600 gives 12000. For spcPct the
     * value is depth × (val / 100000) / 100 × 20, truncated: depth 5 and val 100000 give 1.
     */
    private int computeSpacing(Property colorProp) {
         int spcVal = 0;
         ElementTagIndex handler = new ElementTagIndex(colorProp);
         Property spcVals = (Property) handler.findFirstByTag("a:spcPts");
         Property spcPct = (Property) handler.findFirstByTag("a:spcPct");
         float pct = 0.0f;
         if (spcVals != null) {
             spcVal = Integer.parseInt(spcVals.getAttrList().getAttribute("val").getValue());
             spcVal = (int)(float)spcVal*20;
         } else if (spcPct != null) {
             pct = (float)Integer.parseInt(spcPct.getAttrList().getAttribute("val").getValue());
             spcVal = (int)((depth*(pct/100000f))/100.0f*20.0f);

         }
         return spcVal;
    }


    public void pushProperty(String itemName, TinyReadAttributes attributeList)
    {
        PropertyItem p = new PropertyItem(itemName, buildAttributes(attributeList));


        // Inside an xfrm, each property goes straight into the current shape's xfrm and skips the
        // visual properties tree.
        if(inXfrm)
        {
            ((Property)currentShape.getXfrm()).add(p);
            return;
        }

        Property root;

        // Outside an xfrm, the item goes under the first a:xfrm found below the visual properties
        // of either the shape tree or the current shape.
        if ( !useShapeElement )
        {
            root = shapeTree.getVisPr();
        }
        else
        {
            root = currentShape.getVisPr();
        }


        appendToTag(root,"a:xfrm", p);

    }

    /**
     * Adds the child to the first descendant of root with the given tag.
     */
    public void appendToTag(ElementNode root, String tagName, ElementNode child) throws NullPointerException
    {
        // Searches root's descendants for the first element with tagName and adds child to it.
        new ElementTagIndex(root).findFirstByTag(tagName).add(child);
    }

    public String getCurrentElement(PptxXmlReader rdr)
    {
        // Returns the second-to-last entry of the open-tag stack; with fewer than two entries
        // LinkedList.get throws IndexOutOfBoundsException.
        return (String)rdr.tagStack2.get(rdr.tagStack2.size() - 2);
    }

    public boolean isLevelStyle(String name)
    {
        // Accepts only the nine level paragraph style tags a:lvl1pPr through a:lvl9pPr.
        return name.equals("a:lvl1pPr") || name.equals("a:lvl2pPr") || name.equals("a:lvl3pPr") || name.equals("a:lvl4pPr")
                || name.equals("a:lvl5pPr") || name.equals("a:lvl6pPr") || name.equals("a:lvl7pPr") || name.equals("a:lvl8pPr")
                || name.equals("a:lvl9pPr");
    }

    /**
     * Reads the color of the color element children of the property.
     */
    public RgbColor readColor(Property property)
    {
        // The last srgbClr or schemeClr child decides the color. sysClr and the other color tags
        // leave it unchanged, and null is returned when there is no property or no such child.
        RgbColor color = null;
        if (property != null)
        {
            ListIterator iterator = property.getChildren().listIterator();
            while (iterator.hasNext())
            {
                ElementNode child = (ElementNode) iterator.next();
                if (child.getTagName().equals("a:srgbClr"))
                {
                    color = new RgbColor(child.getAttrList().getAttribute("val").getValue());
                    continue;
                }
                if (child.getTagName().equals("a:sysClr"))
                {
                    continue;
                }
                if (child.getTagName().equals("a:schemeClr"))
                {
                    color = new RgbColor(getSchemeColor((Property) child));
                    continue;
                }
                if (child.getTagName().equals("a:prstClr") || child.getTagName().equals("a:scrgbClr")
                        || !child.getTagName().equals("a:hslClr")) {}
            }
            return color;
        }
        return null;
    }

    public void setRotation(PptxXmlReader rdr, XmlAttribute rotAttr) {
        if(rotAttr != null) {
            String rotStr = rotAttr.getValue();
            // An empty or missing rot, or no current textbox, leaves rotation unchanged; otherwise
            // the parsed value is passed on as is.
            if((rotStr != null) && (rotStr.length() > 0)) {
                int rot = Integer.parseInt(rotStr);
                if(rdr.textbox != null) {
                    rdr.textbox.setRotation(rot);
                }
            }
        }
    }

    public void setPadding(PptxXmlReader rdr,XmlAttribute b_ins, XmlAttribute r_ins, XmlAttribute l_ins, XmlAttribute t_ins) {
        // Each inset missing from the XML gets 45720 EMU converted to twips; present values are
        // converted by parseEmuToTwips.
        int padBottom = 0;
        int padRight = 0;
        int padLeft = 0;
        int padTop = 0;
        if(b_ins != null) {
            padBottom = parseEmuToTwips(b_ins.getValue());
        } else {
            padBottom = emuToTwips(45720.0F);
        }

        if(r_ins != null) {
            padRight = parseEmuToTwips(r_ins.getValue());
        } else {
            padRight = emuToTwips(45720.0F);
        }

        if(l_ins != null) {
            padLeft = parseEmuToTwips(l_ins.getValue());
        } else {
            padLeft = emuToTwips(45720.0F);
        }

        if(t_ins != null) {
            padTop = parseEmuToTwips(t_ins.getValue());
        } else {
            padTop = emuToTwips(45720.0F);
        }

        rdr.textbox.setPadBottom(padBottom);
        rdr.textbox.setPadRight(padRight);
        rdr.textbox.setPadLeft(padLeft);
        rdr.textbox.setPadTop(padTop);
    }



    public void setVerticalAlign(PptxXmlReader rdr, XmlAttribute anchor)
    {
        char align;
        // Only the first letter of anchor is kept, so "ctr" becomes 'c' and "b" stays 'b'. 'd' is
        // stored as 'j', so "dist" and "just" both end up as 'j'. A null anchor leaves the
        // alignment unchanged.
        if(anchor != null)
        {
            align = anchor.getValue().charAt(0);
            if(align == 'd')
            {
                align = 'j';
            }
            rdr.textbox.getVerticalTextAlign().setValue(align);
        }
    }

    public void setPositions(PptxXmlReader rdr,int x, int y, int cx, int cy)
    {
        // The offset is written both as left/top and as x/y position, and cx and cy become display
        // width and height, all converted from EMU.
        rdr.textbox.setLeft(emuToTwips(x));
        rdr.textbox.setTop(emuToTwips(y));

        rdr.textbox.setXPos(emuToTwips(x));
        rdr.textbox.setYPos(emuToTwips(y));

        rdr.textbox.setDisplayHeight(emuToTwips(cy));
        rdr.textbox.setDisplayWidth(emuToTwips(cx));
        rdr.textbox.setWrap(3);
        rdr.textbox.setPosFromX(1);
        rdr.textbox.setPosFromY(1);
    }

    private boolean isThemeColorName(String name) {
         // Accepts exactly twelve theme color slot tags: the two light, two dark, six accent and
         // two hyperlink slots.
         if(name.equals("a:lt1")
            || name.equals("a:lt2")
            || name.equals("a:dk1")
            || name.equals("a:dk2")
            || name.equals("a:accent1")
            || name.equals("a:accent2")
            || name.equals("a:accent3")
            || name.equals("a:accent4")
            || name.equals("a:accent5")
            || name.equals("a:accent6")
            || name.equals("a:folHlink")
            || name.equals("a:hlink"))
            return true;
         return false;
    }

    private boolean isColorTag(String name) {
      // Accepts the six DrawingML color element tags, including those readColor does not convert.
      if(name.equals("a:hslClr")
      || name.equals("a:prstClr")
      || name.equals("a:schemeClr")
      || name.equals("a:scrgbClr")
      || name.equals("a:srgbClr")
      || name.equals("a:sysClr"))
      return true;
      return false;
    }

}
