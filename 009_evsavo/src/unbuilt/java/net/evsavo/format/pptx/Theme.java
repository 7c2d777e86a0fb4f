/*
 * Holds a presentation theme's color, font and format scheme nodes, answers theme color and font
 * lookups against them, and writes them out as an a:theme element. Color lookup first applies the
 * override map given to the constructor, then follows the static alias table through the colors
 * registered with addColorToThememap. Font names such as "+mj-lt" are resolved from the typeface
 * attributes inside the font scheme node, so that node must already hold its a:majorFont and
 * a:minorFont children. generatePresentationML assembles the stored nodes in a fixed order under
 * one root.
 */
package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.RgbProperty;
import net.evsavo.format.RelationshipsPart;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

public class Theme extends PptxObject {

    /**
     * Shared by every instance and filled once by the static block; each key is an alternate name
     * and each value the next name getColorFromClrMap tries.
     */
    private static Map colorAliases = new HashMap();
    private XmlElement ndClrScheme; //a:clrScheme
    private XmlElement ndFontScheme; //a:fontScheme
    private XmlElement ndFmtScheme; //a:fmtScheme
    private XmlElement ndExtraClrSchemeLst; // a:extraClrSchemeLst
    private XmlElement ndObjectDefaults; // a:objectDefaults
    private Map imageIndexs;
    private String themeName;
    private RelationshipsPart relationshipsPart;
    /**
     * Color name to RgbProperty, filled by addColorToThememap and read by getColorFromClrMap.
     */
    private Map themeClrMap;
    /**
     * Maps a requested color name to the name to look up instead, applied once before alias
     * resolution.
     */
    private Map themeClrOverrides;
    /**
     * Background fill styles in insertion order, so getBgFillStyle can address them by zero-based
     * position.
     */
    private LinkedList bgFillStyleList = new LinkedList();
    private String filename;

    static {
        // alternate theme color names mapped to the names used in the color scheme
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
        // These four entries continue a chain rather than end it: a:tx1 leads to a:dark1, which
        // the entry above sends on to a:dk1, so one name can take three lookups.
        colorAliases.put("a:tx1", "a:dark1");
        colorAliases.put("a:tx2", "a:dark2");
        colorAliases.put("a:bg1", "a:light1");
        colorAliases.put("a:bg2", "a:light2");
    }


    /**
     * The extra color scheme list stays null until setNdExtraClrSchemeLst is called, and themeName
     * stays null until setThemeName.
     */
    public Theme(Map overrides) {
        themeClrOverrides = overrides;
        ndClrScheme = new XmlElement("a:clrScheme");
        ndFontScheme = new XmlElement("a:fontScheme");
        ndFmtScheme = new XmlElement("a:fmtScheme");
        ndObjectDefaults = new XmlElement("a:objectDefaults");
        imageIndexs = new HashMap();
        themeClrMap = new HashMap();
    }

    public XmlElement getNdClrScheme() {
        return ndClrScheme;
    }

    public void setClrSchemeName(String name) {
        ndClrScheme.addAttribute(new XmlAttribute("name", name));
    }

    public XmlElement getNdFontScheme() {
        return ndFontScheme;
    }

    public void setFontSchemeName(String name) {
        ndFontScheme.addAttribute(new XmlAttribute("name", name));
    }

    public XmlElement getNdFmtScheme() {
        return ndFmtScheme;
    }

    public void setFmtSchemeName(String name) {
        ndFmtScheme.addAttribute(new XmlAttribute("name", name));
    }

    public XmlElement getNdExtraClrSchemeLst() {
        return ndExtraClrSchemeLst;
    }

    public void setNdExtraClrSchemeLst(XmlElement ndExtraClrSchemeLst) {
        this.ndExtraClrSchemeLst = ndExtraClrSchemeLst;
    }

    public XmlElement getNdObjectDefaults() {
        return ndObjectDefaults;
    }

    public void setNdObjectDefaults(XmlElement ndObjectDefaults) {
        this.ndObjectDefaults = ndObjectDefaults;
    }

    public int getImageIndex(String name) {
        return (Integer) imageIndexs.get(name);
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setRelationshipsPart(RelationshipsPart relationshipsPart) {
        this.relationshipsPart = relationshipsPart;
    }

    public RelationshipsPart getRelationshipsPart() {
        return relationshipsPart;
    }

    /**
     * A later call with the same name replaces the earlier color.
     */
    public void addColorToThememap(String name, RgbProperty clr) {
        themeClrMap.put(name, clr);
    }

    /**
     * Returns null when neither the name nor any alias in its chain has a registered color.
     */
    public RgbProperty getColorFromClrMap(String name) {

        //first apply an override, if any.
        if (themeClrOverrides.containsKey(name)) {
            // The override target is used as is and is not checked against the override map again.
            name = (String) themeClrOverrides.get(name);
        }

        // Follow aliases for at most four lookups, so the walk always ends. Example: "a:t1"
        // tries "a:t1", "a:tx1", "a:dark1", then "a:dk1" before giving up with null.
        for (int i = 0; i < 4; i++) { //follow the alias chain at most four steps.
            RgbProperty ret = (RgbProperty) themeClrMap.get(name);
            if (ret != null)
                return ret;
            if (!colorAliases.containsKey(name))
                return null;
            name = (String) colorAliases.get(name);
        }
        return null;
    }

    public void addBgFillStyle(BgFillStyle fill) {
        bgFillStyleList.add(fill);
    }

    /**
     * Positions count from zero in the order addBgFillStyle was called; an index outside the list
     * throws IndexOutOfBoundsException.
     */
    public BgFillStyle getBgFillStyle(int which) {
        return (BgFillStyle) bgFillStyleList.get(which);
    }

    /**
     * Throws NoSuchElementException when no fill style has been added.
     */
    public BgFillStyle getBgFillStyleLast() {
        return (BgFillStyle) bgFillStyleList.getLast();
    }

    /**
     * Example: "+mj-lt" splits into major "mj" and script "lt", giving the typeface attribute of
     * a:majorFont/a:latin, while "Arial" is returned unchanged.
     */
    public String convertToFontName(String fname) {
        if (!fname.startsWith("+")) //fixed font name - we can just use it.
            return fname;

        String major = fname.substring(fname.indexOf("+") + 1, fname.indexOf("-"));
        String script = fname.substring(fname.indexOf("-") + 1, fname.length());
        String typeface = "";

        XmlElement majorOrMinor;
        // Any prefix other than mj selects the minor font.
        if (major.equals("mj")) // major font styling
            majorOrMinor = ndFontScheme.getFirstChild("a:majorFont");
        else                    //   minor font styling
            majorOrMinor = ndFontScheme.getFirstChild("a:minorFont");

        // A script other than lt, ea or cs leaves typeface as the empty string.
        if (script.equals("lt"))        // latin character
            typeface = majorOrMinor.getFirstChild("a:latin").getAttribute("typeface").getValue();
        else if (script.equals("ea"))   // east asian character
            typeface = majorOrMinor.getFirstChild("a:ea").getAttribute("typeface").getValue();
        else if (script.equals("cs"))   // complex script (right to left)
            typeface = majorOrMinor.getFirstChild("a:cs").getAttribute("typeface").getValue();

        return typeface;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public XmlElement generatePresentationML() {

        // Children are added in a fixed order: theme elements, then object defaults, then the
        // extra color scheme list.
        XmlElement root = new XmlElement("a:theme");
        root.addAttribute(PptxOutputBuilder.Z);
        root.addAttribute(PptxOutputBuilder.C);
        root.addAttribute(PptxOutputBuilder.B);
        root.addAttribute(PptxOutputBuilder.D);
        root.addAttribute(PptxOutputBuilder.F);
        root.addAttribute(PptxOutputBuilder.J);

        // Lets consumers that don't understand the p14 and a14 prefixes ignore markup in those
        // namespaces.
        root.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));
        root.addAttribute(new XmlAttribute("name", themeName));

        XmlElement tmpEl = new XmlElement("a:themeElements");
        tmpEl.addChild(getNdClrScheme());
        tmpEl.addChild(getNdFontScheme());
        tmpEl.addChild(getNdFmtScheme());
        root.addChild(tmpEl);

        // An empty stored node is replaced by a fresh empty a:objectDefaults element.
        if (!getNdObjectDefaults().isEmpty()) {
            tmpEl = getNdObjectDefaults();
        } else {
            tmpEl = new XmlElement("a:objectDefaults");
        }
        root.addChild(tmpEl);

        // The extra color scheme list starts as null; a null or empty list is written as an empty element.
        if (getNdExtraClrSchemeLst() != null && !getNdExtraClrSchemeLst().isEmpty()) {
            tmpEl = getNdExtraClrSchemeLst();
        } else {
            tmpEl = new XmlElement("a:extraClrSchemeLst");
        }
        root.addChild(tmpEl);

        return root;
    }


    /**
     * Emits a simplified text form without the root name or namespace attributes, and always
     * writes empty object-default and extra color scheme elements even when those nodes hold
     * content.
     */
    @Override
    public String toString() {
        String ret = "";
        ret += "<a:theme>\n<a:themeElements>\n";
        ret += ndClrScheme.toString();
        ret += ndFontScheme.toString();
        ret += ndFmtScheme.toString();
        ret += "</a:themeElements> \n <a:objectDefaults/> \n<a:extraClrSchemeLst/> \n</a:theme>\n";

        return ret;
    }


}
