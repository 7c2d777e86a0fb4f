package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DebugTrace;
import net.evsavo.format.RelationshipsPart;
import net.evsavo.util.LocaleUtil;
import net.evsavo.util.TextUtil;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Holds the theme fonts and colors. Colors are stored under "a:"-prefixed keys and are looked up
 * through one override step and up to three alias steps.
 */
public class Theme implements Serializable{
    /**
    Document template type. In getThemeColor it decides whether numeric names are treated as theme color indexes.
     */
    private int _templateType;
    private String _filename;
    private String _themeName;
    private String _fileContents;
    /**
     * Indexed by font group 0 to 3. Group 1 is read from index 0, so the constructor leaves index
     * 1 null. Any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private String[] _themeMajorFont = new String[4];
    private String[] _themeMinorFont = new String[4];
    private Map _themeMajorFontScripts;
    private Map _themeMinorFontScripts;
    private Map _themeClrOverrides;
    private Map _themeClrMap;
    private static Map _colorAliases = new HashMap();

    protected RelationshipsPart relationshipsPart;
    private List<OutlineStyle> outlineStyles;
    static{
        _colorAliases.put("a:t1","a:tx1");
        _colorAliases.put("a:t2","a:tx2");
        _colorAliases.put("a:text1","a:dk1");
        _colorAliases.put("a:text2","a:dk2");
        _colorAliases.put("a:background1","a:lt1");
        _colorAliases.put("a:background2","a:lt2");
        _colorAliases.put("a:dark1","a:dk1");
        _colorAliases.put("a:dark2","a:dk2");
        _colorAliases.put("a:light1","a:lt1");
        _colorAliases.put("a:light2","a:lt2");
        _colorAliases.put("a:hyperlink","a:hlink");
        _colorAliases.put("a:followedHyperlink","a:folHlink");
        // These entries chain into the ones above. For example, "a:tx1" goes to "a:dark1" and then
        // to "a:dk1". The lookup loops try at most four keys, so "a:t1" reaches "a:dk1".
        _colorAliases.put("a:tx1","a:dark1");
        _colorAliases.put("a:tx2","a:dark2");
        _colorAliases.put("a:bg1","a:light1");
        _colorAliases.put("a:bg2","a:light2");
    }

    /**
     * Order fixes the index meaning. For example, index 0 is "lt1", 1 is "dk1" and 10 is "hlink".
     * Only 0 to 11 are valid.
     */
    private static String[] themeColorNames = new String[]{"lt1","dk1","lt2","dk2","accent1","accent2","accent3","accent4","accent5","accent6","hlink","folHlink"};

    public Theme(){
        _themeMajorFont[0] = "Times New Roman";
        _themeMajorFont[2] = "Times New Roman";
        _themeMajorFont[3] = "MS Mincho";
        _themeMinorFont[0] = "Times New Roman";
        _themeMinorFont[2] = "Times New Roman";
        _themeMinorFont[3] = "MS Mincho";
        _themeMajorFontScripts = new HashMap();
        _themeMinorFontScripts = new HashMap();
        _themeClrOverrides = new HashMap();
        _themeClrMap = new HashMap();
        relationshipsPart = new RelationshipsPart();
        outlineStyles = new ArrayList<OutlineStyle>();
    }

    ///<summary>
    ///Change values of this object to match the values from the source.
    ///</summary>
    public void assign(final Theme source){
        _templateType = source._templateType;
        _filename = source._filename;
        _themeName = source._themeName;
        _fileContents = source._fileContents;
        // The font arrays are replaced with fresh copies, so a later setFontMajor on either theme
        // leaves the other alone. The maps are cleared and refilled instead, so this theme keeps
        // its own map objects, including the one returned by getThemeOverrideMap.
        _themeMajorFont = new String[4];
        System.arraycopy(source._themeMajorFont, 0, this._themeMajorFont, 0, this._themeMajorFont.length);
        _themeMinorFont = new String[4];
        System.arraycopy(source._themeMinorFont, 0, this._themeMinorFont, 0, this._themeMinorFont.length);
        this._themeMajorFontScripts.clear();
        this._themeMajorFontScripts.putAll(source._themeMajorFontScripts);
        this._themeMinorFontScripts.clear();
        this._themeMinorFontScripts.putAll(source._themeMinorFontScripts);
        this._themeClrOverrides.clear();
        this._themeClrOverrides.putAll(source._themeClrOverrides);
        this._themeClrMap.clear();
        this._themeClrMap.putAll(source._themeClrMap);
        this.relationshipsPart.clear();
        this.relationshipsPart.addAllRelationships(source.relationshipsPart);
        this.outlineStyles.clear();
        this.outlineStyles.addAll(source.outlineStyles);
    }

    public void setTemplateType(int templateType){
        _templateType = templateType;
    }

    public boolean hasTheme(){
        // Depends only on the filename, not on whether any colors or fonts were loaded.
        return (_filename != null) && (_filename.length() > 0);
    }

    /**
    Get the raw XML that was used for this theme.
     */
    public String getFileContents(){
        return _fileContents;
    }

    public void setFileContents(String value){
        _fileContents = value;
    }

    /**
    Get the name of the original file used.
     */
    public String getFilename(){
        return _filename;
    }

    public void setFilename(String value){
        _filename = value;
    }

    /**
    Get the theme name.
     */
    public String getThemeName(){
        return _themeName;
    }

    public void setThemeName(String value){
        _themeName = value;
    }

    public void setFontMajor(int idx,String font){
        _themeMajorFont[idx] = font;
    }

    public void setFontMinor(int idx,String font){
        _themeMinorFont[idx] = font;
    }

    public void setThemeMajorFont(String script,String font){
        _themeMajorFontScripts.put(script,font);
    }

    public void setThemeMinorFont(String script,String font){
        _themeMinorFontScripts.put(script,font);
    }

    /**
    Get the font to use. A font set for the script of the <i>locale</i> is used first; otherwise the
     font of the font group.
     @param fontgroup Font group index.
     @param locale Locale of text you are displaying.
     @return Font name to use, or null if none is set.
     */
    public String getFontMajor(int fontgroup,Locale locale){
        String lang = LocaleUtil.getScriptKey(locale);
        // A font set for the locale's script takes priority over the font group.
        if (_themeMajorFontScripts.containsKey(lang)){
            return (String)_themeMajorFontScripts.get(lang);
        }
        // Group 1 shares the font stored at index 0.
        if (fontgroup == 1)
            fontgroup = 0;
        String ret = _themeMajorFont[fontgroup];
        if ((ret != null) && (ret.length() > 0))
            return ret;
        DebugTrace.trace();
        return null;
    }

    /**
    Get the font to use. A font set for the script of the <i>locale</i> is used first; otherwise the
     font of the font group.
     @param fontgroup Font group index.
     @param locale Locale of text you are displaying.
     @return Font name to use, or null if none is set.
     */
    public String getFontMinor(int fontgroup,Locale locale){
        String lang = LocaleUtil.getScriptKey(locale);
        if (_themeMinorFontScripts.containsKey(lang))
            return (String)_themeMinorFontScripts.get(lang);
        if (fontgroup == 1)
            fontgroup = 0;
        String ret = _themeMinorFont[fontgroup];
        if ((ret != null) && (ret.length() > 0))
            return ret;
        DebugTrace.trace();
        return null;
    }

    /**
    Add an entry to the Clr Map Override.
     @param name A clrMap name; likely one of "tx1","tx2","bg1","bg2","accent1",...
     @param thmName A theme color name; likely one of "dark1","dark2","light1","light2","accent1",...
     */
    public void addThemeOverride(String name,String thmName){
        _themeClrOverrides.put(name,thmName);
    }

    /**
    Add an entry to the Clr Map.
     @param name A color theme name; likely one of "dk1","lt1","dk2","lt2",...
     @param color Color value.
     */
    public void addColorToTheme(String name,RgbColor color){
        _themeClrMap.put(name,color);
    }

    /**
    Add an entry to the Clr Map.
     @param name A color theme name; likely one of "dk1","lt1","dk2","lt2",...
     @param sysname The system color name (not stored).
     @param color Color value (for what the system color was set to).
     */
    public void addSysColorToTheme(String name,String sysname,RgbColor color){
        // sysname is dropped, so a system color is stored exactly like an explicit one.
        _themeClrMap.put(name,color);
    }

    /**
    Get the theme color name for an index.
     @param index 0-11.
     @return the color name like "accent1".
     */
    public String getIndexedThemeName(int index){
        return themeColorNames[index];
    }

    /**
    Get the theme color for an index.
     @param index 0-11.
     @return the color or null if not specified.
     */
    public RgbColor getIndexedThemeColor(int index){
        return getThemeColor(getIndexedThemeName(index));
    }

    /**
    Returns the Clr Map Override entries (clrMap name to theme color name).
     */
    public Map getThemeOverrideMap(){
        return _themeClrOverrides;
    }

    /**
    Gets the RgbColor color value from the theme (colorTheme object).
     @param themeName A theme color name; likely one of "dark1","dark2","light1","light2","accent1",..., which is a Color object.
     @return The color specified by key or null if not found.
     */
    public RgbColor getThemeColor(String themeName){
        // For these template types a numeric name is a theme color index.
        if (((_templateType == ProcessReport.TEMPLATE_TYPE_XLSX) || (_templateType == ProcessReport.TEMPLATE_TYPE_XLSM)) && (themeName.length() <= 2)
                && Character.isDigit(themeName.charAt(0)) && TextUtil.isAllDigits(themeName))
            themeName = getIndexedThemeName(Integer.parseInt(themeName));
        // For template types 9 and 11, "1" becomes "dk1" and then "a:dk1". For other types, "1" is
        // looked up as "a:1".
        String key = "a:" + themeName;
        // Override keys and values are used as whole keys, so they match only when they carry the
        // "a:" prefix. The override is applied once, before any alias.
        if (_themeClrOverrides.containsKey(key))
            key = (String)_themeClrOverrides.get(key);
        // At most four keys are tried. For example, "a:t1", then "a:tx1", then "a:dark1", then
        // "a:dk1".
        for (int cnt = 0;cnt < 4;cnt++){
            RgbColor ret = (RgbColor)_themeClrMap.get(key);
            if (ret != null)
                return ret;
            if (_colorAliases.containsKey(key))
                key = (String)_colorAliases.get(key);
            else
                break;
        }
        return null;
    }

    /**
    Save the relsMap.
     */
    public void setRelsMap(RelationshipsPart value){
        // A null or empty part is ignored. Otherwise its relationships are added to the existing
        // ones rather than replacing them.
        if ((value == null) || (value.isEmpty()))
            return;
        this.relationshipsPart.addAllRelationships(value);
    }

    /**
    Gets the relationships part of the theme.
     */
    public RelationshipsPart getRelsFile(){
        return this.relationshipsPart;
    }

    /**
    Get the color (ColorAttributes) for the given color theme name.
     @param themeName A color theme name; likely one of "dk1","lt1","dk2","lt2",...
     @return The color, or null if not found.
     */
    public ColorAttributes getColorFromClrMap(String themeName){
        // The name must come without a prefix, because "a:" is added here.
        AssertException._assert(themeName.indexOf(':') == -1);
        String key = "a:" + themeName;
        if (_themeClrOverrides.containsKey(key))
            key = (String)_themeClrOverrides.get(key);
        // Same lookup as getThemeColor but without numeric index names. Each hit returns a new
        // ColorAttributes.
        for (int cnt = 0;cnt < 4;cnt++){
            RgbColor ret = (RgbColor)_themeClrMap.get(key);
            if (ret != null)
                return new ColorAttributes(ret.getRed(),ret.getGreen(),ret.getBlue());
            if (_colorAliases.containsKey(key))
                key = (String)_colorAliases.get(key);
            else
                break;
        }
        return null;
    }

    public void addOutlineStyle(OutlineStyle style) {
        outlineStyles.add(style);
    }

    /**
     * Index 0 is the default outline. Index n returns the nth added style, so 1 gives the first.
     */
    public OutlineStyle getOutlineStyle(int index) {
        if (index == 0)
            return OutlineStyle.DEFAULT;
        return outlineStyles.get(index - 1);
    }
}
