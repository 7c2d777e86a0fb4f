package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.StringUtil;

/**
 * Contains data on colors, fonts, etc in the theme.
 */
public class Theme implements Serializable {

    private int templateType;
    private String filename;
    private String themeName;   // the logical name of this theme
    private String fileContents;
    private String[] fontMajor;
    private String[] fontMinor;
    private Map themeMajorFontScripts; // major fonts for different scripts: "Jpan" -> font
    private Map themeMinorFontScripts; // minor fonts for different scripts: "Jpan" -> font
    private Map themeClrOverrides; // color name overrides: "a:bg1" -> "a:dark1"
    private Map themeClrMap; // theme color name -> RgbColor
    /**
     * A static table shared by every Theme and not copied by assign. Aliases chain, for example
     * "a:tx1" to "a:dark1" to "a:dk1".
     */
    private static Map colorAliases;
    protected Map relationshipMap;

    private static String indexedThemeNames[];

    static {
        colorAliases = new HashMap();
        colorAliases.put("a:t1", "a:tx1"); // wordml ALT
        colorAliases.put("a:t2", "a:tx2"); // wordml ALT
        colorAliases.put("a:text1", "a:dk1"); // wordml ALT
        colorAliases.put("a:text2", "a:dk2"); // wordml ALT
        colorAliases.put("a:background1", "a:lt1"); // wordml ALT
        colorAliases.put("a:background2", "a:lt2"); // wordml ALT
        colorAliases.put("a:dark1", "a:dk1"); // rtf ALT
        colorAliases.put("a:dark2", "a:dk2"); // rtf ALT
        colorAliases.put("a:light1", "a:lt1"); // rtf ALT
        colorAliases.put("a:light2", "a:lt2"); // rtf ALT
        colorAliases.put("a:hyperlink", "a:hlink"); // rtf ALT
        colorAliases.put("a:followedHyperlink", "a:folHlink"); // rtf ALT
        colorAliases.put("a:tx1", "a:dark1");
        colorAliases.put("a:tx2", "a:dark2");
        colorAliases.put("a:bg1", "a:light1");
        colorAliases.put("a:bg2", "a:light2");

        // The order fixes the 0 to 11 indexes used by getIndexedThemeName. An index outside that
        // range throws.
        indexedThemeNames = new String[]{"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink"};
    }

    /**
     * Constructor.
     */
    public Theme() {
        // Index 1 is never filled, because getFontMajor and getFontMinor read index 0 in its
        // place.
        fontMajor = new String[4];
        fontMinor = new String[4];
        fontMajor[0] = "Times New Roman"; // default
        fontMajor[2] = "Times New Roman"; // default
        fontMajor[3] = "MS Mincho"; // default
        fontMinor[0] = "Times New Roman"; // default
        fontMinor[2] = "Times New Roman"; // default
        fontMinor[3] = "MS Mincho"; // default

        themeMajorFontScripts = new HashMap();
        themeMinorFontScripts = new HashMap();
        themeClrOverrides = new HashMap();
        themeClrMap = new HashMap();
        relationshipMap = new HashMap();
    }

    /**
     * Copy all themes from src.
     *
     * @param src The src.
     */
    public void assign(Theme src) {
        this.templateType = src.templateType;
        this.filename = src.filename;
        this.themeName = src.themeName;
        this.fileContents = src.fileContents;
        this.fontMajor = new String[4];
        // Both arrays always have length 4, because the constructor and assign create them that
        // way.
        System.arraycopy(src.fontMajor, 0, this.fontMajor, 0, this.fontMajor.length);
        this.fontMinor = new String[4];
        System.arraycopy(src.fontMinor, 0, this.fontMinor, 0, this.fontMinor.length);
        // Maps are cleared and refilled rather than replaced, so the map instances, including any
        // reference returned by the getters, are kept. Keys missing from src are dropped.
        this.themeMajorFontScripts.clear();
        this.themeMajorFontScripts.putAll(src.themeMajorFontScripts);
        this.themeMinorFontScripts.clear();
        this.themeMinorFontScripts.putAll(src.themeMinorFontScripts);
        this.themeClrOverrides.clear();
        this.themeClrOverrides.putAll(src.themeClrOverrides);
        this.themeClrMap.clear();
        this.themeClrMap.putAll(src.themeClrMap);
        this.relationshipMap.clear();
        this.relationshipMap.putAll(src.relationshipMap);
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    /**
     * @return True if a theme filename is set.
     */
    public boolean hasTheme() {
        return (this.filename != null && this.filename.length() > 0);
    }

    /**
     * Gets the fileContents.
     *
     * @return Returns a String
     */
    public String getFileContents() {
        return this.fileContents;
    }

    /**
     * Sets the fileContents.
     *
     * @param fileContents The fileContents to set
     */
    public void setFileContents(String fileContents) {
        this.fileContents = fileContents;
    }

    /**
     * @return The filename & path of the theme.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename The filename & path of the theme.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * @return The logical name of this theme.
     */
    public String getThemeName() {
        return themeName;
    }

    /**
     * @param themeName The logical name of this theme
     */
    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    /**
     * Set the font used by the indexed font, major theme.
     *
     * @param index The font index.
     * @param font  The font.
     */
    public void setFontMajor(int index, String font) {
        fontMajor[index] = font;
    }

    /**
     * Set the font used by the indexed font, minor theme.
     *
     * @param index The font index.
     * @param font  The font.
     */
    public void setFontMinor(int index, String font) {
        fontMinor[index] = font;
    }

    /**
     * Set the font used by a major theme script.
     *
     * @param script The script id (such as "Jpan").
     * @param font   The font.
     */
    public void setThemeMajorFont(String script, String font) {
        themeMajorFontScripts.put(script, font);
    }

    /**
     * Set the font used by a minor theme script.
     *
     * @param script The script id (such as "Jpan").
     * @param font   The font.
     */
    public void setThemeMinorFont(String script, String font) {
        themeMinorFontScripts.put(script, font);
    }


    /**
     * Get the font used by the indexed font.
     *
     * @param index  The font index.
     * @param locale The locale to get the font for.
     */
    public String getFontMajor(int index, Locale locale) {
        // The script map wins over the indexed fonts when the locale key is present, even if its
        // mapped value is null.
        String key = LocaleUtil.localeKey(locale);
        if (themeMajorFontScripts.containsKey(key))
            return ((String) themeMajorFontScripts.get(key));

        // Index 1 shares the font at index 0.
        if (index == 1)
            index = 0;

        String font = fontMajor[index];
        // An empty string counts as no font, and null is returned.
        if (font != null && font.length() > 0)
            return (font);

        Checks.check(); // font defined?

        return (null);
    }

    /**
     * Get the font used by the indexed font (minor theme).
     *
     * @param index  The font index.
     * @param locale The locale to get the font for.
     */
    public String getFontMinor(int index, Locale locale) {
        String key = LocaleUtil.localeKey(locale);
        if (themeMinorFontScripts.containsKey(key))
            return ((String) themeMinorFontScripts.get(key));

        if (index == 1)
            index = 0;

        String font = fontMinor[index];
        if (font != null && font.length() > 0)
            return (font);

        Checks.check(); // font defined?

        return (null);
    }


    /**
     * @param name  The theme override color name, "a:bg1".
     * @param alias The theme replacement color name, "a:dark1".
     */
    public void addThemeOverride(String name, String alias) {
        themeClrOverrides.put(name, alias);
    }

    /**
     * Register a theme color.
     *
     * @param name  The theme color name, such as "a:accent3"
     * @param color The color value.
     */
    public void addColorToTheme(String name, RgbColor color) {
        themeClrMap.put(name, color);
    }

    public void addSysColorToTheme(String name, String name2, RgbColor color) {
        themeClrMap.put(name, color);
    }

    /**
     * @param index The 0-11 index.
     * @return The theme color name for the indexed color.
     */
    public String getIndexedThemeName(int index) {
        return (indexedThemeNames[index]);
    }

    /**
     * @param index The 0-11 index.
     * @return The color for the indexed color.
     */
    public RgbColor getIndexedThemeColor(int index) {
        return (getThemeColor(getIndexedThemeName(index)));
    }

    /**
     * @return The color override map, such as "a:bg1" -> "a:dark1".
     */
    public Map getThemeOverrideMap() {
        // Returns the live map, so changes made through it affect later color lookups.
        return (themeClrOverrides);
    }

    /**
     * @param name The theme color name ("tx1", "bg1", "folHlink", "accent4", etc.).
     *             It can also be an indexed name "0"-"11".
     * @return The color or null if not found.
     */
    public RgbColor getThemeColor(String name) {
        // Only for templateType 9 or 11, a name of one or two digits is read as an index: "3"
        // becomes "dk2". Values 12 to 99 fall outside indexedThemeNames and throw.
        if ((templateType == 9 || templateType == 11) &&
                name.length() <= 2 && Character.isDigit(name.charAt(0)) && StringUtil.isDigits(name))
            name = getIndexedThemeName(Integer.parseInt(name));
        // The "a:" prefix is added here. An override is applied once, before aliasing, and the
        // override's target is not overridden again.
        String colorKey = "a:" + name;
        if (themeClrOverrides.containsKey(colorKey))
            colorKey = (String) themeClrOverrides.get(colorKey);
        // Four lookups cover the longest alias chain: "a:t1" tries t1, then "a:tx1", then
        // "a:dark1", then "a:dk1", and "a:bg1" runs on to "a:lt1". The loop returns null as soon
        // as a key has no alias.
        for (int i = 0; i < 4; ++i) {
            RgbColor colorVal = (RgbColor) themeClrMap.get(colorKey);
            if (colorVal != null)
                return (colorVal);

            if (!colorAliases.containsKey(colorKey))
                return (null);
            colorKey = (String) colorAliases.get(colorKey);
        }

        return (null);
    }

    /**
     * Adds to the relationshipMap.
     *
     * @param relationshipMap The relationships to add
     */
    public void setRelsMap(Map relationshipMap) {
        // A null or empty map is ignored. Entries are merged into the existing map, and matching
        // keys are overwritten.
        if (relationshipMap == null || relationshipMap.size() < 1)
            return;
        this.relationshipMap.putAll(relationshipMap);
    }

    /**
     * @return The relationship map.
     */
    public Map getRelsFile() {
        return this.relationshipMap;
    }


    /**
     * @param themeClrKey We look for this color in the theme: this can be accent1, dark1
     *                    tx2, etc ("a:" not included!).
     * @return The color attributes for the given theme color, or null if not defined.
     */
    public ColorAttributes getColorFromClrMap(String themeClrKey) {
        // The key must not contain a colon; "a:" is added here.
        AssertException._assert(themeClrKey.indexOf(':') == -1); // they should put actual name in here without "a:"
        themeClrKey = "a:" + themeClrKey;

        if (themeClrOverrides.containsKey(themeClrKey))
            themeClrKey = (String) themeClrOverrides.get(themeClrKey);
        for (int i = 0; i < 4; ++i) {
            RgbColor colorVal = (RgbColor) themeClrMap.get(themeClrKey);
            if (colorVal != null)
                return (new ColorAttributes(colorVal.getRed(), colorVal.getGreen(), colorVal.getBlue()));

            if (!colorAliases.containsKey(themeClrKey))
                return (null);
            themeClrKey = (String) colorAliases.get(themeClrKey);
        }

        return (null);
    }

}
