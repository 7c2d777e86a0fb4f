/*
 * Holds a document colour as an optional RGB value, an optional theme key with luminance
 * modulation and offset, and an alpha where -1 means unset. resolve uses the theme colour when a
 * named theme and a key are present, applying the luminance values through HSLColor, and otherwise
 * falls back to the RGB value. The luminance fields are integers scaled so that LUM_SCALE stands
 * for 1.0. The static parse helpers and the hex, percent and string getters convert between that
 * scale and 0-255 hex, 1/100000 units and plain fractions. copyWith returns a new instance and
 * leaves this one as it was.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.ColorPropertyFields;

public class ColorProperty implements Serializable {

  public static ColorProperty PRESET_FIRST = new ColorProperty(RgbProperty.PRESET_FIRST);

  public static ColorProperty PRESET_SECOND = new ColorProperty(RgbProperty.PRESET_SECOND);

  public static ColorProperty PRESET_THIRD = new ColorProperty(RgbProperty.PRESET_THIRD);

  protected RgbProperty rgb;

  protected String themeKey;

  /**
   * Luminance modulation on the LUM_SCALE scale; null when absent, as is lumOff below.
   */
  protected Integer lumMod;

  protected Integer lumOff;

  protected ColorProperty() {
    rgb = null;
    themeKey = null;
    lumMod = null;
    lumOff = null;
    // -1 marks that no alpha is set; hasAlpha and hasAnyValue test for alpha >= 0.
    alpha = -1;
  }

  public ColorProperty(RgbColor rgbColor, int alpha) {
    this.rgb = new RgbProperty(rgbColor);
    this.alpha = alpha;
  }

  public ColorProperty(String hex) {
    this.alpha = -1;
    this.rgb = new RgbProperty(hex);
  }

  public ColorProperty(RgbProperty rgb, String themeKey, Integer lumMod, Integer lumOff) {
    this.alpha = -1;
    this.rgb = rgb;
    this.themeKey = themeKey;
    this.lumMod = lumMod;
    this.lumOff = lumOff;
  }

  public ColorProperty(String hex, String themeKey, Integer lumMod, Integer lumOff) {
    this.alpha = -1;
    // A null hex leaves rgb null instead of building an RgbProperty.
    this.rgb = hex == null ? null : new RgbProperty(hex);
    this.themeKey = themeKey;
    this.lumMod = lumMod;
    this.lumOff = lumOff;
  }

  public ColorProperty(ColorProperty cp) {
    // The copy holds the same RgbProperty object as cp, not a new one.
    rgb = cp.rgb;
    themeKey = cp.themeKey;
    lumMod = cp.lumMod;
    lumOff = cp.lumOff;
    alpha = cp.alpha;
  }

  public ColorProperty(RgbProperty rgb) {
    this.rgb = rgb;
    themeKey = null;
    lumMod = null;
    lumOff = null;
    alpha = -1;
  }

  public ColorProperty(RgbColor rgb) {
    this.rgb = new RgbProperty(rgb);
    themeKey = null;
    lumMod = null;
    lumOff = null;
    alpha = -1;
  }

  public ColorProperty(int r, int g, int b) {
    this.rgb = new RgbProperty(r, g, b);
    themeKey = null;
    lumMod = null;
    lumOff = null;
    alpha = -1;
  }

  /**
   * Each null argument keeps this instance's value, so copyWith can replace fields but cannot set
   * one back to null.
   */
  public ColorProperty copyWith(RgbProperty newRgb, String newThemeKey, Integer newLumMod, Integer newLumOff,
                                Integer newAlpha) {
    RgbProperty r = newRgb != null ? newRgb : rgb;
    String t = newThemeKey != null ? newThemeKey : themeKey;
    Integer m = newLumMod != null ? newLumMod : lumMod;
    Integer o = newLumOff != null ? newLumOff : lumOff;
    int a = newAlpha != null ? newAlpha : alpha;
    return new ColorProperty(r, t, m, o, a);
  }

  public ColorProperty copyWith(RgbProperty newRgb, String newThemeKey, Integer newLumMod, Integer newLumOff) {
    return copyWith(newRgb, newThemeKey, newLumMod, newLumOff, null);
  }

  private ColorProperty(RgbProperty rgb, String themeKey, Integer lumMod, Integer lumOff, int alpha) {
    this.rgb = rgb;
    this.themeKey = themeKey;
    this.lumMod = lumMod;
    this.lumOff = lumOff;
    this.alpha = alpha;
  }

  public boolean hasAnyValue() {
    // Luminance values alone do not count, so an instance with only lumMod set reports false.
    return this.rgb != null || this.themeKey != null || alpha >= 0;
  }

  public RgbProperty getRgb() {
    return rgb;
  }

  public String getThemeKey() {
    return themeKey;
  }

  public Integer getLumMod() {
    return lumMod;
  }

  public Integer getLumOff() {
    return lumOff;
  }

  /**
   * Luminance values are applied only on the theme path; with no named theme or no theme key the
   * result comes from rgb and defaultColor, or is null when rgb is unset.
   */
  public RgbColor resolve(Theme theme, RgbColor defaultColor) {
    if (theme != null && theme.hasName() && themeKey != null) {
      RgbColor base = theme.resolveColor(themeKey);
      if (hasLumAdjust()) {
        HSLColor hsl = toHsl(base);
        return hsl.toRgb();
      }
      return base;
    }
    return rgb == null ? null : rgb.resolveColor(defaultColor);
  }

  protected boolean hasLumAdjust() {
    return lumMod != null  || lumOff != null;
  }

  public String getLumModHex() {
    // Maps the scaled value onto 0-255: lumMod 25500000 gives 255, written as FF. lumMod must be
    // set.
    return toHex2((int)Math.round((lumMod * 255.0) / LUM_SCALE));
  }

  public String getLumString() {
      // Returns lumMod as a fraction, or else lumOff minus one: lumOff 19125000 gives 0.75 - 1 =
      // -0.25, which parseLumPair turns back into the same lumOff.
      if (lumMod != null)
        return  Double.toString(lumMod / LUM_SCALE);
      return  Double.toString(lumOff / LUM_SCALE - 1);
  }

  public int getLumOffPercent() {
     // Converts to 1/100000 units: lumOff 12750000 gives 50000. getLumOffPercentInt computes the
     // same value.
     return (int)Math.round((lumOff * 100000.0 / LUM_SCALE));
  }
  
  public double getLumModValue() {
      return (lumMod / LUM_SCALE);
  }
  
  public int getLumOffPercentInt() {
     return (int)Math.round((lumOff * 100000.0 / LUM_SCALE));
  }

  
  public String getLumOffHex() {
    return toHex2((int)Math.round((lumOff * 255.0) / LUM_SCALE));
  }

  public boolean hasAlpha() {
    return alpha >= 0;
  }

  /**
   * Pads to two digits and upper-cases: 10 gives a, then 0a, then 0A.
   */
  private static String toHex2(int x) {
    StringBuilder text = new StringBuilder(Integer.toHexString(x));
    while (text.length() < 2) {
      text.insert(0, '0');
    }
    return text.toString().toUpperCase();
  }

  /**
   * The scaled value that stands for a factor of 1.0 in lumMod and lumOff.
   */
  protected static final double LUM_SCALE = 25500000.0;

  protected int alpha;

  public int getAlpha() {
    return alpha;
  }

  public static Integer parseHexLum(String hex) {
    // Reverses getLumModHex: FF gives 25500000, and 80 (128) gives 12800000.
    return (hex == null || hex.length() == 0)
        ? null
        : (int)Math.round((Integer.parseInt(hex, 16) * LUM_SCALE) / 255.0);
  }

  public static Integer parseHexLumAlt(String hex) {
    return (hex == null || hex.length() == 0)
        ? null
        : (int)Math.round((Integer.parseInt(hex, 16) * LUM_SCALE) / 255.0);
  }

  public static Integer parsePercentLum(String pct) {
    // Reverses getLumOffPercent: 50000 gives 12750000. Null or empty input gives null.
    return (pct == null || pct.length() == 0)
        ? null
        : (int)Math.round((Long.parseLong(pct) * LUM_SCALE) / 100000.0);
  }

  public static Integer parsePercentLumAlt(String pct) {
    return (pct == null || pct.length() == 0)
        ? null
        : (int)Math.round((Long.parseLong(pct) * LUM_SCALE) / 100000.0);
  }

  /**
   * A non-negative value becomes lumMod and a negative one becomes lumOff stored as 1 + v. For
   * example, 0.5 gives {12750000, null}, -0.25 gives {null, 19125000}, and null or empty input
   * gives both null.
   */
  public static Integer[] parseLumPair(String s) {
    if (s == null || s.length() == 0)
      return new Integer[] { null, null };
    double v = Double.parseDouble(s);
    if (v >= 0) {
      int mod = (int)Math.round(v * LUM_SCALE);
      return new Integer[] { mod, null };
    } else {
      int off = (int)Math.round((1 + v) * LUM_SCALE);
      return new Integer[] { null, off };
    }
  }

  /**
   * lumMod goes to lighten and lumOff to darken, each as a fraction of LUM_SCALE, with the
   * modulation applied first.
   */
  protected HSLColor toHsl(RgbColor rgbColor) {
    HSLColor hsl = new HSLColor(rgbColor);
    if (lumMod != null) {
      hsl.lighten(lumMod / LUM_SCALE);
    }
    if (lumOff != null) {
      final double darkStep = lumOff / LUM_SCALE;
      hsl.darken(darkStep);
    }
    return hsl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ColorProperty that = (ColorProperty)o;

    // Compares all five fields, the same ones hashCode combines, so equal instances hash alike.
    if (alpha != that.alpha) {
      return false;
    }
    if (rgb != null ? !rgb.equals(that.rgb) : that.rgb != null) {
      return false;
    }
    if (themeKey != null ? !themeKey.equals(that.themeKey) : that.themeKey != null) {
      return false;
    }
    if (lumMod != null ? !lumMod.equals(that.lumMod) : that.lumMod != null) {
      return false;
    }
    if (lumOff != null ? !lumOff.equals(that.lumOff) : that.lumOff != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = rgb != null ? rgb.hashCode() : 0;
    result = 31 * result + (themeKey != null ? themeKey.hashCode() : 0);
    result = 31 * result + (lumMod != null ? lumMod.hashCode() : 0);
    result = 31 * result + (lumOff != null ? lumOff.hashCode() : 0);
    result = 31 * result + alpha;
    return result;
  }

  @Override
  public String toString() {
    // Returns null when there is no RGB value. Auto and hidden values are returned bare, and all
    // others get a 0x prefix.
    if (rgb == null)
      return null;
    if (rgb.isAuto() || rgb.isHidden())
      return rgb.getValue();
    else
      return "0x" + rgb.getValue();
  }

  public ColorProperty(ColorPropertyFields fields) {
    // An absent alpha falls back to -1; the other absent fields stay null.
    if (fields.alpha != null)
      this.alpha = fields.alpha;
    else
      alpha = -1;

    if (fields.rgb != null)
      this.rgb = fields.rgb;

    if (fields.themeKey != null)
      this.themeKey = fields.themeKey;

    if (fields.lumMod != null)
      this.lumMod = fields.lumMod;

    if (fields.lumOff != null)
      this.lumOff = fields.lumOff;
  }

}
