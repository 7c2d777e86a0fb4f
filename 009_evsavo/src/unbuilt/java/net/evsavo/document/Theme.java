/*
 * Stores a document theme: major and minor font slots with per-locale overrides, a table of named
 * RGB colors with key overrides, format relationships, and lists of fill, background-fill, outline
 * and effect styles. Colors are added through addColor, addColors and addNamedColor. They are read
 * back by resolveColor and getColorAttributes, which prefix the key with "a:", apply any override
 * and follow schemeAliases through at most four keys. Font queries go through getThemeFont, which
 * routes to getMajorFont or getMinorFont; each checks the locale map first and then the fixed slot
 * for the key. copyFrom and the ThemeModel constructor fill a theme from another source.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.model.ThemeModel;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.Relationships;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.StringUtils2;

public class Theme implements Serializable {
  private int themeIndex;
  private String name;
  private String description;
  private String schemeName;

  /**
   * Four font slots, indexed 0 to 3, are read for the Ascii, HAnsi, Bidi and EastAsia keys in that
   * order.
   */
  private String[] majorFonts;
  private String[] minorFonts;
  /**
   * Keyed by the string CharsetNames.fromLocale returns for a locale. A hit here is returned
   * before the key is even examined, so it wins over the fixed slots for every key.
   */
  private Map<String, String> majorFontsByLocale;
  private Map<String, String> minorFontsByLocale;
  /**
   * Maps a prefixed color key such as "a:accent1" to the lookup key used in its place. The
   * replacement is used exactly as stored, with no prefix added.
   */
  private Map<String, String> colorOverrides;
  private Map<String, RgbColor> colors;
  /**
   * Shared by all themes. Each entry is a single hop from one key spelling to another, and a key
   * with no entry ends the lookup chain.
   */
  private static Map<String, String> schemeAliases = new HashMap<String, String>();
  protected Relationships formatScheme;

  private List<FillStyle> fillStyles;
  private List<FillStyle> bgFillStyles;
  private List<OutlineStyle> outlineStyles;
  private List<EffectStyle> effectStyles;

  static {
    schemeAliases.put("a:t1", "a:tx1");
    schemeAliases.put("a:t2", "a:tx2");
    schemeAliases.put("a:text1", "a:dk1");
    schemeAliases.put("a:text2", "a:dk2");
    schemeAliases.put("a:background1", "a:lt1");
    schemeAliases.put("a:background2", "a:lt2");
    schemeAliases.put("a:dark1", "a:dk1");
    schemeAliases.put("a:dark2", "a:dk2");
    schemeAliases.put("a:light1", "a:lt1");
    schemeAliases.put("a:light2", "a:lt2");
    schemeAliases.put("a:hyperlink", "a:hlink");
    schemeAliases.put("a:followedHyperlink", "a:folHlink");
    schemeAliases.put("a:tx1", "a:dark1");
    schemeAliases.put("a:tx2", "a:dark2");
    schemeAliases.put("a:bg1", "a:light1");
    schemeAliases.put("a:bg2", "a:light2");
  }

  /**
   * The position of each name is its numeric scheme index: 0 is "lt1", 4 is "accent1" and 11 is
   * "folHlink". Indexes outside 0 to 11 throw ArrayIndexOutOfBoundsException.
   */
  private static String[] schemeColorNames = {"lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4",
      "accent5", "accent6", "hlink", "folHlink"};

  /**
   * Slot 1 of each font array is left null; getMajorFont and getMinorFont fall back to slot 0 for
   * the HAnsi key.
   */
  public Theme() {
    majorFonts = new String[4];
    majorFonts[0] = "Times New Roman";
    majorFonts[2] = "Times New Roman";
    majorFonts[3] = "MS Mincho";
    minorFonts = new String[4];
    minorFonts[0] = "Times New Roman";
    minorFonts[2] = "Times New Roman";
    minorFonts[3] = "MS Mincho";
    majorFontsByLocale = new HashMap<String, String>();
    minorFontsByLocale = new HashMap<String, String>();
    colorOverrides = new HashMap<String, String>();
    colors = new HashMap<String, RgbColor>();
    formatScheme = new Relationships();

    fillStyles = new ArrayList<FillStyle>();
    bgFillStyles = new ArrayList<FillStyle>();
    outlineStyles = new ArrayList<OutlineStyle>();
    effectStyles = new ArrayList<EffectStyle>();
  }

  /**
   * Fonts, maps and lists are copied into this theme's own containers, so later puts or adds on
   * either theme do not reach the other. The style objects and RgbColor values inside them are
   * shared references. Exactly four font entries are copied, so the source arrays must hold at
   * least four.
   */
  public void copyFrom(Theme theme) {
    themeIndex = theme.themeIndex;
    name = theme.name;
    description = theme.description;
    schemeName = theme.schemeName;
    majorFonts = new String[4];
    System.arraycopy(theme.majorFonts, 0, majorFonts, 0, majorFonts.length);
    minorFonts = new String[4];
    System.arraycopy(theme.minorFonts, 0, minorFonts, 0, minorFonts.length);
    majorFontsByLocale.clear();
    majorFontsByLocale.putAll(theme.majorFontsByLocale);
    minorFontsByLocale.clear();
    minorFontsByLocale.putAll(theme.minorFontsByLocale);
    colorOverrides.clear();
    colorOverrides.putAll(theme.colorOverrides);
    colors.clear();
    colors.putAll(theme.colors);
    formatScheme.clear();
    formatScheme.addAll(theme.formatScheme);

    fillStyles.clear();
    fillStyles.addAll(theme.fillStyles);
    bgFillStyles.clear();
    bgFillStyles.addAll(theme.bgFillStyles);
    outlineStyles.clear();
    outlineStyles.addAll(theme.outlineStyles);
    effectStyles.clear();
    effectStyles.addAll(theme.effectStyles);
  }

  public void setThemeIndex(int themeIndex) {
    this.themeIndex = themeIndex;
  }

  public boolean hasName() {
    return name != null && name.length() > 0;
  }

  public String getSchemeName() {
    return schemeName;
  }

  public void setSchemeName(String schemeName) {
    this.schemeName = schemeName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * index must be 0 to 3; majorFonts shows which key reads each slot.
   */
  public void setMajorFont(int index, String font) {
    majorFonts[index] = font;
  }

  public void setMinorFont(int index, String font) {
    minorFonts[index] = font;
  }

  public void addMajorFontOverride(String key, String value) {
    majorFontsByLocale.put(key, value);
  }

  public void addMinorFontOverride(String key, String value) {
    minorFontsByLocale.put(key, value);
  }

  /**
   * With no locale override, "majorHAnsi" returns slot 1 if it is set and slot 0 otherwise. A slot
   * holding null or an empty string is reported to Diagnostics and yields null. An unknown key is
   * reported twice, once for the key and once for the missing font.
   */
  public String getMajorFont(String key, Locale locale) {
    String localeKey = CharsetNames.fromLocale(locale);
    if (majorFontsByLocale.containsKey(localeKey))
      return majorFontsByLocale.get(localeKey);

    String font = null;
    if (key.equals("majorAscii"))
      font = majorFonts[0];
    else if (key.equals("majorHAnsi"))
      font = majorFonts[1] != null ? majorFonts[1] : majorFonts[0];
    else if (key.equals("majorBidi"))
      font = majorFonts[2];
    else if (key.equals("majorEastAsia"))
      font = majorFonts[3];
    else
      Diagnostics.report();
    if (font != null && font.length() > 0)
      return font;
    Diagnostics.report();
    return null;
  }

  public String getMinorFont(String key, Locale locale) {
    String localeKey = CharsetNames.fromLocale(locale);
    if (minorFontsByLocale.containsKey(localeKey))
      return minorFontsByLocale.get(localeKey);

    String font = null;
    if (key.equals("minorAscii"))
      font = minorFonts[0];
    else if (key.equals("minorHAnsi"))
      font = minorFonts[1] != null ? minorFonts[1] : minorFonts[0];
    else if (key.equals("minorBidi"))
      font = minorFonts[2];
    else if (key.equals("minorEastAsia"))
      font = minorFonts[3];
    else
      Diagnostics.report();
    if (font != null && font.length() > 0)
      return font;
    Diagnostics.report();
    return null;
  }

  /**
   * Routes by substring and checks "major" before "minor". The key must still be one the target
   * method lists, or that method reports it as unknown.
   */
  public String getThemeFont(String key, Locale locale) {
    if (key.contains("major"))
      return getMajorFont(key, locale);
    else if (key.contains("minor"))
      return getMinorFont(key, locale);
    Diagnostics.report();
    return null;
  }

  public void addColorOverride(String key, String value) {
    colorOverrides.put(key, value);
  }

  public void addColor(String key, RgbColor color) {
    colors.put(key, color);
  }

  public void addColors(Map<String, RgbColor> map) {
    colors.putAll(map);
  }

  /**
   * Stores the color twice, under key as given and under "a:" plus alias, so resolveColor with the
   * bare alias finds it.
   */
  public void addNamedColor(String key, String alias, RgbColor color) {
    colors.put(key, color);
    colors.put("a:" + alias, color);
  }

  public String getSchemeColorName(int index) {
    return schemeColorNames[index];
  }

  /**
   * index must lie within schemeColorNames, 0 to 11.
   */
  public RgbColor getSchemeColor(int index) {
    return resolveColor(getSchemeColorName(index));
  }

  public Map<String, String> getColorOverrideMap() {
    return colorOverrides;
  }

  /**
   * A purely numeric key is first turned into a scheme color name: a one-digit key always, and a
   * two-digit key only when themeIndex is 9 or 11. For example, "4" gives "accent1", while "10"
   * gives "hlink" under those theme indexes and is otherwise looked up as "a:10". The key is then
   * prefixed with "a:" and replaced by its override if one exists.
   */
  public RgbColor resolveColor(String key) {
    if ((key.length() == 1 || themeIndex == 9 || themeIndex == 11) && key.length() <= 2 && Character.isDigit(key.charAt(0))
        && StringUtils2.isAllDigits(key))
      key = getSchemeColorName(Integer.parseInt(key));
    String lookup = "a:" + key;
    if (colorOverrides.containsKey(lookup))
      lookup = colorOverrides.get(lookup);
    // At most four keys are tried: the starting key and up to three aliases. For example, "a:t1"
    // tries "a:t1", "a:tx1", "a:dark1", then "a:dk1".
    for (int i = 0; i < 4; i++) {
      RgbColor color = colors.get(lookup);
      if (color != null)
        return color;
      if (!schemeAliases.containsKey(lookup))
        return null;
      lookup = schemeAliases.get(lookup);
    }
    return null;
  }

  /**
   * A null or empty argument is ignored. Otherwise the entries are added to the existing
   * relationships rather than replacing them.
   */
  public void setFormatScheme(Relationships formatScheme) {
    if (formatScheme == null || formatScheme.isEmpty())
      return;
    this.formatScheme.addAll(formatScheme);
  }

  public Relationships getFormatScheme() {
    return formatScheme;
  }

  public Map<String, RgbColor> getColors() {
    return colors;
  }

  public Map<String, String> getMinorFontsByLocale() {
    return minorFontsByLocale;
  }

  public Map<String, String> getMajorFontsByLocale() {
    return majorFontsByLocale;
  }

  public Map<String, String> getColorOverrides() {
    return colorOverrides;
  }

  public String[] getMajorFonts() {
    return majorFonts;
  }

  public String[] getMinorFonts() {
    return minorFonts;
  }

  /**
   * Same lookup as resolveColor but without the numeric index step, and the key must not carry its
   * own prefix. A hit is returned as a new ColorAttributes built from the color's red, green and
   * blue parts.
   */
  public ColorAttributes getColorAttributes(String key) {
    AssertException._assert(key.indexOf(':') == -1);
    String lookup = "a:" + key;
    if (colorOverrides.containsKey(lookup))
      lookup = colorOverrides.get(lookup);
    for (int i = 0; i < 4; i++) {
      RgbColor color = colors.get(lookup);
      if (color != null)
        return new ColorAttributes(color.getRed(), color.getGreen(), color.getBlue());
      if (!schemeAliases.containsKey(lookup))
        return null;
      lookup = schemeAliases.get(lookup);
    }
    return null;
  }

  public void addFillStyle(FillStyle style) {
    fillStyles.add(style);
  }

  public void addBgFillStyle(FillStyle style) {
    bgFillStyles.add(style);
  }

  public void addOutlineStyle(OutlineStyle style) {
    outlineStyles.add(style);
  }

  /**
   * Index 0 is reserved for OutlineStyle.DEFAULT, so index n returns the style at list position
   * n-1. An index past the list throws IndexOutOfBoundsException.
   */
  public OutlineStyle getOutlineStyle(int index) {
    if (index == 0)
      return OutlineStyle.DEFAULT;
    return outlineStyles.get(index - 1);
  }

  public void addEffectStyle(EffectStyle style) {
    effectStyles.add(style);
  }

  /**
   * Compares fonts, font overrides, color overrides, colors and the format scheme; themeIndex,
   * name, description, schemeName and the four style lists are not compared. hashCode uses the
   * same fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Theme theme = (Theme) o;

    if (!Arrays.equals(majorFonts, theme.majorFonts)) {
      return false;
    }
    if (!Arrays.equals(minorFonts, theme.minorFonts)) {
      return false;
    }
    if (!majorFontsByLocale.equals(theme.majorFontsByLocale)) {
      return false;
    }
    if (!minorFontsByLocale.equals(theme.minorFontsByLocale)) {
      return false;
    }
    if (!colorOverrides.equals(theme.colorOverrides)) {
      return false;
    }
    if (!colors.equals(theme.colors)) {
      return false;
    }
    return formatScheme.equals(theme.formatScheme);
  }

  @Override
  public int hashCode() {
    int result = Arrays.hashCode(majorFonts);
    result = 31 * result + Arrays.hashCode(minorFonts);
    result = 31 * result + majorFontsByLocale.hashCode();
    result = 31 * result + minorFontsByLocale.hashCode();
    result = 31 * result + colorOverrides.hashCode();
    result = 31 * result + colors.hashCode();
    result = 31 * result + formatScheme.hashCode();
    return result;
  }

  /**
   * Takes each non-null model field by reference instead of copying it. A field the model leaves
   * null is not assigned by this constructor.
   */
  public Theme(ThemeModel model) {
    if (model.themeIndex != null)
      themeIndex = model.themeIndex;
    if (model.name != null)
      name = model.name;
    if (model.description != null)
      description = model.description;
    if (model.schemeName != null)
      schemeName = model.schemeName;
    if (model.majorFonts != null)
      majorFonts = model.majorFonts;
    if (model.minorFonts != null)
      minorFonts = model.minorFonts;
    if (model.majorFontsByLocale != null)
      majorFontsByLocale = model.majorFontsByLocale;
    if (model.minorFontsByLocale != null)
      minorFontsByLocale = model.minorFontsByLocale;
    if (model.colorOverrides != null)
      colorOverrides = model.colorOverrides;
    if (model.colors != null)
      colors = model.colors;
    if (model.formatScheme != null)
      formatScheme = model.formatScheme;
  }
}
