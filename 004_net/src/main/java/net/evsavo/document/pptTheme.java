package net.evsavo.document;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.evsavo.format.PackageReader;

/**
 * Holds one presentation theme: the color, font and format schemes, image indexes keyed by
 * relationship id, and the relationship map used to build the .rels output.
 */
public class pptTheme extends Element implements ElementMarker {

    private static final long serialVersionUID = 1L;

    Property clrScheme;
    Property fontScheme;
    Property fmtScheme;
    Property extraClrSchemeLst;
    Property objectDefaults;
    Map imageIndexs;
    LinkedList rIds;

    /**
     * The color map, created on first call to createClrMap. Could be null.
     */
    HashMap clrMap = null;

    String filename;
    public String themeName;
    int myId;

    /**
     * The relationship map for the <code>.rels</code> file.
     */
    protected Map relationshipMap;
    protected Property relsFile;
    /**
     * Sets the relationship map for this theme.
     * @param map is the relationship map.
     */
    public void setRelsMap(Map map) {
        // A null or empty map is ignored, so any earlier map and relsFile stay in place.
        if (map == null || map.size() < 1) {
            return;
        }
        relationshipMap = map;
        // relsFile is rebuilt from the map each time a non-empty map is set.
        this.relsFile = this.add(map);
    }

    /**
     * @return the relationships property built from the map.
     */
    public Property getRelsFile() {
        return this.relsFile;
    }


    /**
     * Builds the relationship xml.
     * @param map is the source.
     * @return the built property from the relationship map.
     */
    private Property add(Map map) {
        // The root element carries the package relationships namespace.
        XmlAttribute xmlns = new XmlAttribute("xmlns",
                "http://schemas.openxmlformats.org/package/2006/relationships");
        AttributeList b = new AttributeList();
        b.addAttribute(xmlns);

        Property relationShip = new Property("Relationships", b);
        // Adds one Relationship item per key, in the map's iteration order. Every value must be a
        // PackageReader.Relationship, or the cast fails.
        for (String key : (Set<String>) map.keySet()) {
            addAttribute(key, (PackageReader.Relationship) map.get(key), relationShip);
        }
        return relationShip;
    }

    /**
     * Adds a relationship map item to the relationships property.
     * @param key is the value Id
     * @param relationship supplies the type and the target.
     * @param myRelationShip is the property to add the item to.
     */
    private void addAttribute(String key, PackageReader.Relationship relationship,
            Property myRelationShip) {
        append(myRelationShip, key, relationship.getType(), relationship.getTarget());
    }

    /**
     * The third argument is written as the Type attribute and the fourth as the Target attribute.
     */
    private void append(Property myRelationShip, String key, String extension, String contentType) {
        XmlAttribute id = new XmlAttribute("Id", key);
        XmlAttribute aType = new XmlAttribute("Type", extension);
        XmlAttribute aContentType = new XmlAttribute("Target", contentType);
        PropertyItem item = new PropertyItem("Relationship", false, null);
        item.addAttribute(id);
        item.addAttribute(aType);
        item.addAttribute(aContentType);
        myRelationShip.add(item);
    }

    /**
     * Return the <code>Map</code> associated with the <code>.rels</code> file.
     * @return the relationship map.
     */
    public Map getRelsMap() {
        return relationshipMap;
    }


    /**
     * extraClrSchemeLst stays null and clrMap stays null until createClrMap is called.
     */
    public pptTheme() {
        this.clrScheme = new Property("a:clrScheme", null);
        this.fontScheme = new Property("a:fontScheme", null);
        this.fmtScheme = new Property("a:fmtScheme", null);
        this.objectDefaults = new Property("a:objectDefaults", null);
        this.imageIndexs = new HashMap();
        this.rIds = new LinkedList();
    }

    /**
     * Names starting with "+" are resolved through fontScheme. Any other name is returned
     * unchanged. lType must not be null.
     */
    public String convertToFontName(String lType) {
        String fontName = lType;
        if (lType.startsWith("+")) {
            fontName = getFontFromTypeface(lType);
        }
        return fontName;
    }

    /**
     * Expects "+<type>-<code>". For example, "+mj-lt" gives the typeface of a:latin under
     * a:majorFont. Any type other than "mj" reads a:minorFont. A code other than lt, ea or cs
     * gives "". A name with no "-" throws StringIndexOutOfBoundsException.
     */
    public String getFontFromTypeface(String lType) {
        String fontType = lType.substring(lType.indexOf("+") + 1, lType.indexOf("-"));
        String fontCode = lType.substring(lType.indexOf("-") + 1, lType.length());
        String fontName = "";
        Property fonts = null;
        if (fontType.equals("mj")) {
            fonts = (Property) fontScheme.getChild("a:majorFont");
        }
        else {
            fonts = (Property) fontScheme.getChild("a:minorFont");
        }
        if (fontCode.equals("lt")) {
            fontName = fonts.getChild("a:latin").getAttrList().getAttribute("typeface").getValue();
        }
        else if (fontCode.equals("ea")) {
            fontName = fonts.getChild("a:ea").getAttrList().getAttribute("typeface").getValue();
        }
        else if (fontCode.equals("cs")) {
            fontName = fonts.getChild("a:cs").getAttrList().getAttribute("typeface").getValue();
        }
        return fontName;
    }

    public Property getExtraClrSchemeLst() {
        return extraClrSchemeLst;
    }

    public void setExtraClrSchemeLst(Property extraClrSchemeLst) {
        this.extraClrSchemeLst = extraClrSchemeLst;
    }

    public Property getObjectDefaults() {
        return objectDefaults;
    }

    public void setObjectDefaults(Property objectDefaults) {
        this.objectDefaults = objectDefaults;
    }

    /**
     * rIds keeps insertion order. A repeated dockey is listed again in rIds, but the map keeps
     * only the last hashcode.
     */
    public void addImageIndex(String dockey, int hashcode) {
          rIds.add(dockey);
          this.imageIndexs.put(dockey, new Integer(hashcode));
      }

      /**
       * Returns the live list, so changes made by callers affect this theme.
       */
      public LinkedList getAllRIds() {
          return rIds;
      }

      /**
       * An id that was never added makes get return null, and unboxing it throws
       * NullPointerException.
       */
      public int getImageIndex(String relationshipId) {
          return ((Integer) this.imageIndexs.get(relationshipId)).intValue();
      }

      public void setFilename(String filename) {
          this.filename = filename;
      }

      public String getFilename() {
          return this.filename;
    }

    public Property getClrScheme() {
        return clrScheme;
    }

    public void setClrSchemeAttrs(AttributeList attrList) {
        this.clrScheme.setAttrList(attrList);
    }

    public Property getFontScheme() {
        return fontScheme;
    }

    public void setFontSchemeAttrs(AttributeList attrList) {
        this.fontScheme.setAttrList(attrList);
    }

    public Property getFmtScheme() {
        return fmtScheme;
    }

    public void setFmtSchemeAttrs(AttributeList attrList) {
        this.fmtScheme.setAttrList(attrList);
    }

    /**
     * Creates the map once. Later calls return the same instance.
     */
    public HashMap createClrMap() {
        if (this.clrMap == null) {
            this.clrMap = new HashMap();
        }
        return this.clrMap;
    }

    /**
     * The long color names that charts and tags use, and the color scheme entry each one stands for.
     */
    private static final String[][] CLR_ALIASES = {
        {"a:text1", "a:dk1"}, {"a:text2", "a:dk2"}, {"a:background1", "a:lt1"}, {"a:background2", "a:lt2"},
        {"a:dark1", "a:dk1"}, {"a:dark2", "a:dk2"}, {"a:light1", "a:lt1"}, {"a:light2", "a:lt2"},
        {"a:hyperlink", "a:hlink"}, {"a:followedHyperlink", "a:folHlink"}};

    /**
     * The color for a theme color name such as "a:accent1" or "a:text1". The color map (if one was
     * created) may name another scheme entry for it; long names go to their scheme entry (a:text1 to
     * a:dk1, ...). The entry's a:srgbClr val, else its a:sysClr lastClr, gives the color.
     * @param name the color name, with its "a:" prefix.
     * @return the color, or null if the scheme holds no such entry.
     */
    public ThemeColor getColorFromClrMap(String name) {
        if ((clrMap != null) && (clrMap.get(name) instanceof String))
            name = (String) clrMap.get(name);
        for (int i = 0; i < CLR_ALIASES.length; i++) {
            if (CLR_ALIASES[i][0].equals(name))
                name = CLR_ALIASES[i][1];
        }
        if (clrScheme == null)
            return null;
        ElementNode entry = clrScheme.getChild(name);
        if (!(entry instanceof Property))
            return null;
        XmlAttribute val = null;
        ElementNode clr = ((Property) entry).getChild("a:srgbClr");
        if ((clr != null) && (clr.getAttrList() != null))
            val = clr.getAttrList().getAttribute("val");
        clr = ((Property) entry).getChild("a:sysClr");
        if ((val == null) && (clr != null) && (clr.getAttrList() != null))
            val = clr.getAttrList().getAttribute("lastClr");
        return (val == null) ? null : new ThemeColor(val.getValue());
    }

    /**
     * Writes the color, font and format schemes in that order inside a:themeElements, followed by
     * empty a:objectDefaults and a:extraClrSchemeLst elements.
     */
    public String toString() {
        String res = "";
        res = res + "<a:theme>\n<a:themeElements>\n";
        res = res + clrScheme.toString() + fontScheme.toString() + fmtScheme.toString();
        res = res + "</a:themeElements> \n <a:objectDefaults/> \n<a:extraClrSchemeLst/> \n</a:theme>\n";
        return res;
    }

    public Element copy(boolean deep) { return null; }
    public int getTypeCode() { return 0; }
}
