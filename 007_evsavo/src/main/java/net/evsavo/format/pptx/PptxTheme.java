package net.evsavo.format.pptx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.RgbProperty;
import net.evsavo.format.Relationships;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Root of the PPTX Theme stuff.
 */
public class PptxTheme implements XmlNodeProvider, Serializable {
    // Static fields

    /**
     * Color aliases.
     */
    private static Map<String, String> colorAliases = new HashMap<String, String>();

    // fields

    private XmlElement2 clrScheme; // Color Scheme
    private XmlElement2 fontScheme; // Font Scheme
    private XmlElement2 fmtScheme; // Format Scheme
    private XmlElement2 extraClrSchemeLst; // Extra Color Scheme List
    private XmlElement2 objectDefaults; //Object Defaults
    private Map<String, Integer> relIndexes; // Relationship Indices (for images)
    private String themeName; // The name of this theme.
    private Relationships rels; // Relationships held by this theme.
    private Map<String, RgbProperty> themeColors; // Theme colors
    private Map<String, String> themeClrOverrides; // Theme color overrides
    private LinkedList<FillStyleEntry> bgFillStyles = new LinkedList<FillStyleEntry>(); // Background Fill Styles
    private String filename;  // the filename this came from

    // methods

    /**
     * Creates the color aliases used when looking up theme colors.
     */
    static {
        // Long names map to short ones and some short ones map back to long ones, so lookups
        // chain, e.g. a:tx1 to a:dark1 to a:dk1.
        colorAliases.put("a:t1", "a:tx1");
        colorAliases.put("a:t2", "a:tx2");
        colorAliases.put("a:text1", "a:dk1");
        colorAliases.put("a:text2", "a:dk2");
        colorAliases.put("a:background1", "a:lt1");
        colorAliases.put("a:background2", "a:lt2");
        colorAliases.put("a:dark1", "a:dk1");
        colorAliases.put("a:dark2", "a:dk2");
        colorAliases.put("a:light1", "a:lt1");
        colorAliases.put("a:light2", "a:lt2");
        colorAliases.put("a:hyperlink", "a:hlink");
        colorAliases.put("a:followedHyperlink", "a:folHlink");
        colorAliases.put("a:tx1", "a:dark1");
        colorAliases.put("a:tx2", "a:dark2");
        colorAliases.put("a:bg1", "a:light1");
        colorAliases.put("a:bg2", "a:light2");
    }

    /**
     * Constructor.
     * @param themeColorOverrides Theme color overrides.  These map a theme color name to the name used in its place.
     */
    public PptxTheme(Map<String, String> themeColorOverrides) {
        // The map is stored as given and must not be null, because getThemeColor calls containsKey
        // on it for every lookup.
        this.themeClrOverrides = themeColorOverrides;
        clrScheme = new XmlElement2("a:clrScheme");
        fontScheme = new XmlElement2("a:fontScheme");
        fmtScheme = new XmlElement2("a:fmtScheme");
        objectDefaults = new XmlElement2("a:objectDefaults");
        relIndexes = new HashMap<String, Integer>();
        themeColors = new HashMap<String, RgbProperty>();
    }

    /**
     * Returns the Color Scheme.
     * @return The Color Scheme
     */
    public XmlElement2 getClrScheme() {
        return this.clrScheme;
    }

    /**
     * Sets the name of this color scheme.
     * @param name The name of this color scheme
     */
    public void setClrSchemeName(String name) {
        clrScheme.addAttribute(new XmlAttribute2("name", name));
    }

    /**
     * Returns the Font Scheme.
     * @return The Font Scheme
     */
    public XmlElement2 getFontScheme() {
        return this.fontScheme;
    }

    /**
     * Sets the name of this Font Scheme.
     * @param name The name of this Font Scheme
     */
    public void setFontSchemeName(String name) {
        fontScheme.addAttribute(new XmlAttribute2("name", name));
    }

    /**
     * Returns this theme's Format Scheme.
     * @return This theme's Format Scheme
     */
    public XmlElement2 getFmtScheme() {
        return this.fmtScheme;
    }

    /**
     * Sets the name of the Format Scheme.
     * @param name The name of the Format Scheme
     */
    public void setFmtSchemeName(String name) {
        fmtScheme.addAttribute(new XmlAttribute2("name", name));
    }

    /**
     * Returns this theme's Extra Color Scheme List.
     * @return This theme's Extra Color Scheme List
     */
    public XmlElement2 getExtraClrSchemeLst() {
        return extraClrSchemeLst;
    }

    /**
     * Sets this theme's Extra Color Scheme List.
     * @param eList This theme's Extra Color Scheme List
     */
    public void setExtraClrSchemeLst(XmlElement2 eList) {
        extraClrSchemeLst = eList;
    }

    /**
     * Returns this theme's Object Defaults.
     * @return This theme's Object Defaults
     */
    public XmlElement2 getObjectDefaults() {
        return this.objectDefaults;
    }

    /**
     * Sets this theme's object defaults.
     * @param objDefaults This theme's Object Defaults
     */
    public void setObjectDefaults(XmlElement2 objDefaults) {
        this.objectDefaults = objDefaults;
    }

    /**
     * Returns the index of the specified relationship.
     * @param rid Relationship ID
     * @return Index of the specified relationship.
     */
    public int getRelIndex(String rid) {
        // A rid with no entry makes get return null, and unboxing that to int throws
        // NullPointerException.
        return relIndexes.get(rid);
    }


    /**
     * Returns the name of this theme.
     * @return The name of this theme.
     */
    public String getThemeName() {
        return themeName;
    }

    /**
     * Sets the name of this theme.
     * @param name The name of this theme.
     */
    public void setThemeName(String name) {
        this.themeName = name;
    }

    /**
     * Sets the Relationships held by this theme.
     * @param rels The Relationships held by this theme.
     */
    public void setRels(Relationships rels) {
        this.rels = rels;
    }

    /**
     * Returns the Relationships held by this theme.
     * @return The Relationships held by this theme.
     */
    public Relationships getRels() {
        return rels;
    }

    /**
     * Puts the specified theme with the provided RGB properties.
     * @param themeStyle The theme name
     * @param color The RGB Properties of the color associated with themeStyle
     */
    public void putThemeColor(String themeStyle, RgbProperty color) {
        themeColors.put(themeStyle, color);
    }

    /**
     * Returns the RGB properties associates with the specified theme.
     * @param themeColor The theme
     * @return The RGB properties associated with themeColor
     */
    public RgbProperty getThemeColor(String themeColor) {
        // An override is applied once, before alias resolution; the name it yields is not
        // overridden again.
        if (themeClrOverrides.containsKey(themeColor)) {
            themeColor = themeClrOverrides.get(themeColor);
        }
        // At most four names are tried, so any alias chain ends. For "a:t1" the names tried are
        // a:t1, a:tx1, a:dark1 and a:dk1.
        for (int ind = 0; ind < 4; ++ind) {
            RgbProperty clr = themeColors.get(themeColor);
            if (clr != null)
                return clr;
            // A name with no color and no alias ends the search with null.
            if (!colorAliases.containsKey(themeColor))
                return null;

            themeColor = colorAliases.get(themeColor);
        }
        return null;
    }

    /**
     * Returns a Dictionary of this theme's theme colors.
     * @return A Dictionary of this theme's theme colors
     */
    public Map<String, RgbProperty> getThemeColors() {
        return themeColors;
    }

    /**
     * Returns the theme color overrides.
     * @return The theme color overrides
     */
    public Map<String, String> getThemeClrOverrides() {
        return themeClrOverrides;
    }

    /**
     * Adds the specified FillStyleEntry to the end of the bgFillStyles List.
     * @param s The FillStyleEntry to be added
     */
    public void addBgFillStyle(FillStyleEntry s) {
        // Null entries are accepted (ClearBgFillHandler adds them) so positions stay aligned with
        // the idx minus 1001 lookup in BgFillStyleHandler.
        bgFillStyles.add(s);
    }

    /**
     * Returns the FillStyleEntry at the specified index of the bgFillStyles List.
     * @param i The index of the FillStyleEntry to return
     * @return The FillStyleEntry at the specifed index
     */
    public FillStyleEntry getBgFillStyle(int i) {
        // Entries may be null; an index outside the list throws IndexOutOfBoundsException.
        return bgFillStyles.get(i);
    }

    /**
     * Returns the last element of the bgFillStyles List.
     * @return The last element of the bgFillStyles List
     */
    public FillStyleEntry getLastBgFillStyle() {
        // Throws NoSuchElementException when no background fill style has been added yet.
        return bgFillStyles.getLast();
    }

    /**
     * Resolves a "+mj-xx" / "+mn-xx" typeface reference to the font named in the font scheme.
     * @param typeface The typeface, possibly a theme font reference
     * @return The resolved font name
     */
    public String resolveFont(String typeface) {
        // Plain font names pass through unchanged; typeface must not be null.
        if (!typeface.startsWith("+")) return typeface;

        // For "+mj-lt", majorMinor is "mj" and type is "lt". Any prefix other than "mj" selects
        // the minor font.
        String majorMinor = typeface.substring(typeface.indexOf("+") + 1, typeface.indexOf("-"));
        String type = typeface.substring(typeface.indexOf("-") + 1, typeface.length());
        // Stays empty for any type other than lt, ea or cs.
        String fontName = "";
        XmlElement2 mjMn;
        if (majorMinor.equals("mj")) {
            mjMn = fontScheme.findChild("a:majorFont");
        }
        else {
            mjMn = fontScheme.findChild("a:minorFont");
        }
        if (type.equals("lt")) {
            fontName = mjMn.findChild("a:latin").getAttribute("typeface").getValue();
        }
        else if (type.equals("ea")) {
            fontName = mjMn.findChild("a:ea").getAttribute("typeface").getValue();
        }
        else if (type.equals("cs")) {
            fontName = mjMn.findChild("a:cs").getAttribute("typeface").getValue();
        }

        return fontName;
    }

    /**
     * @param filename the filename set.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Method converts the theme into an XML node.
     *
     * @return The theme XML node.
     */
    @Override
    public XmlElement2 toElement() {
        XmlElement2 ndTheme = new XmlElement2("a:theme");

        // The part is written as a standalone document, so it declares its own namespaces;
        // mc:Ignorable lets readers without p14 or a14 support skip those elements.
        ndTheme.addAttribute(PptxOutputBuilder.XMLNS_A);
        ndTheme.addAttribute(PptxOutputBuilder.XMLNS_R);
        ndTheme.addAttribute(PptxOutputBuilder.XMLNS_P);
        ndTheme.addAttribute(PptxOutputBuilder.XMLNS_MC);
        ndTheme.addAttribute(PptxOutputBuilder.XMLNS_P14);
        ndTheme.addAttribute(PptxOutputBuilder.XMLNS_A14);
        ndTheme.addAttribute(new XmlAttribute2("mc:Ignorable", "p14 a14"));
        ndTheme.addAttribute(new XmlAttribute2("name", themeName));
        XmlElement2 ndThemeElements = new XmlElement2("a:themeElements");

        // The order clrScheme, fontScheme, fmtScheme is the sequence a:themeElements requires.
        ndThemeElements.addChild(this.getClrScheme());
        ndThemeElements.addChild(this.getFontScheme());
        ndThemeElements.addChild(this.getFmtScheme());

        ndTheme.addChild(ndThemeElements);

        XmlElement2 ndObjectDefaults;
        // An a:objectDefaults element is always written, since a:theme expects it between
        // themeElements and extraClrSchemeLst.
        if (!(this.getObjectDefaults().isEmpty())) {
            ndObjectDefaults = this.getObjectDefaults();
        } else {
            ndObjectDefaults = new XmlElement2("a:objectDefaults");
        }
        ndTheme.addChild(ndObjectDefaults);

        XmlElement2 ndExtraClrSchemeLst;
        // The field starts null; a null or empty list is written as an empty element.
        if (this.getExtraClrSchemeLst() != null && !(this.getExtraClrSchemeLst().isEmpty())) {
            ndExtraClrSchemeLst = this.getExtraClrSchemeLst();
        } else {
            ndExtraClrSchemeLst = new XmlElement2("a:extraClrSchemeLst");
        }
        ndTheme.addChild(ndExtraClrSchemeLst);

        return ndTheme;
    }

    /**
     * Method gets the node's contents.
     * @return The node's contents.
     */
    @Override
    public String toString() {
        // Builds fixed text without namespace attributes or the stored object defaults, so it does
        // not match toNode output.
        String result = "";

        result += "<a:theme>\n<a:themeElements>\n";
        result += this.clrScheme.toString() +
                this.fontScheme.toString() +
                this.fmtScheme.toString();
        result += "</a:themeElements> \n <a:objectDefaults/> \n<a:extraClrSchemeLst/> \n</a:theme>\n";

        return result;
    }
}
