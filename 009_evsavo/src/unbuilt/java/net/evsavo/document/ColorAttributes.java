package net.evsavo.document;

import java.awt.Color;
import java.io.Serializable;

import net.evsavo.document.model.ColorAttributesSource;
import net.evsavo.util.AssertException;

/**
 * 이 class 는 색상 속성을 표현합니다.
 *
 */

public class ColorAttributes implements Serializable, Comparable {

    /**
     * 빨간색 성분
     */
    private int red;

    /**
     * 녹색 성분.
     */
    private int green;

    /**
     * 파란색 성분.
     */
    private int blue;

    /**
     * 밝기 변경 백분율.
     */
    private float modPercent;

    /**
     * 어둡기 변경 백분율.
     */
    private float offPercent;

    /**
     * 오피스 색상 ID를 기록합니다.
     */
    private int themeIndex = -1;

    /**
     * use 플래그의 값.
     */
    private boolean useFlag;

    /**
     * 색상이 자동 설정인 경우에 true
     */
    private boolean auto;

    /**
     * 스킴 값.
     */
    private String schemeName;

    /**
     * lumMod 값.
     */
    private String modText;

    /**
     * lumOff 값.
     */
    private String offText;

    /**
     * satMod 값.
     */
    private String satText;

    /**
     * hueOff 값.
     */
    private String hueText;

    /**
     * alpha 값.
     */
    private String alphaText;

    /**
     * 검정색 색상.
     */
    private final static ColorAttributes BLACK = new ColorAttributes(0, 0, 0, false);

    /**
     * 흰색 색상.
     */
    private final static ColorAttributes WHITE = new ColorAttributes(0xFF, 0xFF, 0xFF, false);

    /**
     * The position in this array is the scheme index used by schemeNameAt and schemeIndexOf, so
     * entries must not be reordered.
     */
    private static String[] SCHEME_NAMES = { "background1", "text1", "background2", "text2", "accent1", "accent2",
                                             "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink" };

    /**
     * 주어진 Color 를 이용하여 RGB 색상 속성을 새로 만듭니다. 이 때 사용되는 색상의 순수한 값만이 복사됩니다.
     *
     * @param src the source color.
     */
    public ColorAttributes(RgbColor src) {
        red = src.getRed();
        green = src.getGreen();
        blue = src.getBlue();
        useFlag = true;
        auto = false;
    }

    /**
     * 16진수 색상 표현으로부터 새로운 RGB 색상을 만듭니다.
     *
     * @param hexColor hex color indicator.
     */
    public ColorAttributes(String hexColor) {
        // Expects bare hex digits with no prefix, such as "FF8000", because "0x" is prepended
        // here.
        RgbColor tempColor = new RgbColor("0x" + hexColor);
        red = tempColor.getRed();
        green = tempColor.getGreen();
        blue = tempColor.getBlue();
        useFlag = true;
        auto = false;
    }

    /**
     * 이 메소드는 검은색 값을 가진 RGB 색상 속성을 새로 만듭니다. use flag 는 꺼져 있습니다.
     */
    public static ColorAttributes createBlack() {
        return new ColorAttributes(0, 0, 0, false);
    }

    /**
     * Package-private and unchecked, unlike the public three-argument constructor, which asserts
     * that each component is in 0..255.
     */
    ColorAttributes(int red, int green, int blue, boolean useFlag) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.useFlag = useFlag;
        auto = false;
    }

    /**
     * 이 메소드는 검정색 RGB 색상 속성을 새로 만듭니다.
     */
    public ColorAttributes() {
        red = blue = green = 0;
        useFlag = false;
        auto = false;
    }

    /**
     * 이 메소드는 주어진 red, green, blue 값으로 RGB 색상 속성을 새로 만듭니다. 색상 값은 0~255 사이의 값이어야 합니다.
     *
     * @param red the red value (0-255).
     * @param green the green value (0-255).
     * @param blue the blue value (0-255).
     */
    public ColorAttributes(int red, int green, int blue) {
        AssertException._assert(0 <= red && red <= 255);
        AssertException._assert(0 <= green && green <= 255);
        AssertException._assert(0 <= blue && blue <= 255);
        this.red = red;
        this.green = green;
        this.blue = blue;
        useFlag = true;
        auto = false;
    }

    /**
     * Construct a new RGB ColorAttributes object as a copy of the specified
     * prototype.
     * @param other the prototype.
     */
    public ColorAttributes(ColorAttributes other) {
        // A null prototype gives black with the use flag off.
        if (other == null)
            copyFrom(BLACK);
        else
            copyFrom(other);
    }

    /**
     * 주어진 테마 인덱스와 색상으로 색상 속성을 만듭니다.
     *
     * @param themeIndex Office theme color index.
     * @param sourceColor Color to copy.
     */
    public ColorAttributes(int themeIndex, RgbColor sourceColor) {
        this.themeIndex = themeIndex;
        red = sourceColor.getRed();
        green = sourceColor.getGreen();
        blue = sourceColor.getBlue();
        auto = false;
        useFlag = true;
    }

    /**
     * 주어진 프로토타입의 색상 속성을 복사합니다.
     *
     * @param other the prototype.
     */
    public void copyFrom(ColorAttributes other) {
        // Copies every field, including the theme index and modifier texts. other must be
        // non-null.
        red = other.red;
        green = other.green;
        blue = other.blue;
        useFlag = other.useFlag;
        auto = other.auto;
        schemeName = other.schemeName;
        modText = other.modText;
        offText = other.offText;
        satText = other.satText;
        hueText = other.hueText;
        alphaText = other.alphaText;
        modPercent = other.modPercent;
        offPercent = other.offPercent;
        themeIndex = other.themeIndex;
    }

    @Override
    public boolean equals(Object o) {
        // Any two auto colors are equal whatever their RGB. Otherwise only RGB is compared, and
        // the use flag, theme index and modifiers are ignored.
        if (!(o instanceof ColorAttributes) || o == null)
            return false;
        ColorAttributes that = (ColorAttributes) o;
        if (this.auto)
            return that.auto;
        else if (that.auto)
            return false;
        else
            return (this.red == that.red && this.green == that.green && this.blue == that.blue);
    }

    /**
     * Similar to equals, but just RGB values.
     * @param o the other object.
     * @return true if RGB values matched.
     */
    public boolean sameRgb(Object o) {
        // Ignores the auto flag and compares only the three components.
        if (!(o instanceof ColorAttributes))
            return false;
        ColorAttributes that = (ColorAttributes) o;
        return ((this.red == that.red && this.green == that.green && this.blue == that.blue));
    }

    /**
     * Checked if modifiers are the same (but not ColorAttributes values).
     * @param other the color to check.
     * @return true if modifiers are the same.
     */
    public boolean sameModifiers(ColorAttributes other) {
        // Only modifiers that are non-null on this side are checked. A modifier that is null here
        // matches anything in other, so the test is not symmetric. other must be non-null whenever
        // this side has any modifier.
        boolean equiv = true;
        if (this.schemeName != null)
            equiv = equiv && this.schemeName.equals(other.schemeName);
        if (this.modText != null)
            equiv = equiv && this.modText.equals(other.modText);
        if (this.offText != null)
            equiv = equiv && this.offText.equals(other.offText);
        if (this.satText != null)
            equiv = equiv && this.satText.equals(other.satText);
        if (this.hueText != null)
            equiv = equiv && this.hueText.equals(other.hueText);
        if (this.alphaText != null)
            equiv = equiv && this.alphaText.equals(other.alphaText);
        return equiv;
    }

    @Override
    public int hashCode() {
        if (this.auto)
            return -1;
        return this.packedRgb();
    }

    public boolean isAuto() {
        return auto;
    }

    /**
     * Copies only RGB from copyFrom. The use flag becomes true even when auto is false, and
     * modifiers and theme index are kept.
     */
    public void setAutoFrom(boolean auto, ColorAttributes copyFrom) {
        this.auto = auto;
        this.useFlag = true;
        this.red = copyFrom.red;
        this.green = copyFrom.green;
        this.blue = copyFrom.blue;
    }

    /**
     * Return the Office theme color index.
     * @return themeIndex ID
     */
    public int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Set the RGB values of the color.
     *
     * @param color the color to set.
     */
    public void setRgb(RgbColor color) {
        // Only theme colors (themeIndex of 0 or more) may have their RGB replaced.
        AssertException._assert(themeIndex >= 0);
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
    }

    /**
     * Return true if this is an Office theme color definition.
     * @return true if this is an Office theme color definition.
     */
    public boolean hasThemeIndex() {
        return themeIndex >= 0;
    }

    /**
     * 이 메소드는 빨간색, 녹색, 파란색 8비트 값을 나타내는 0x00RRGGBB 형태의 정수 값을 반환합니다.
     *
     * @return a 0x00RRGGBB representation of this Color.
     */
    public int packedRgb() {
        // For example, (255, 128, 0) gives 0xFF8000. Components outside 0..255 would overlap their
        // neighbours.
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * @return this color as an AWT Color.
     */
    public Color toAwtColor() {
        return new Color(red, green, blue);
    }

    /**
     * @return this color as an RgbColor.
     */
    public RgbColor toRgbColor() {
        return new RgbColor(red, green, blue);
    }

    /**
     * 이 메소드는 빨간색 성분을 설정합니다.
     *
     * @param red the red component (0-255).
     */
    public void setRed(int red) {
        AssertException._assert(0 <= red && red <= 255);
        this.red = red;
    }

    /**
     * 이 메소드는 빨간색 성분을 반환합니다.
     *
     * @return the red component (0-255).
     */
    public int getRed() {
        return red;
    }

    /**
     * 이 메소드는 녹색 성분을 설정합니다. green component.
     *
     * @param green the green component (0-255).
     */
    public void setGreen(int green) {
        AssertException._assert(0 <= green && green <= 255);
        this.green = green;
    }

    /**
     * 이 메소드는 녹색 성분을 반환합니다. green component.
     *
     * @return the green component (0-255).
     */
    public int getGreen() {
        return green;
    }

    /**
     * 이 메소드는 파란색 성분을 설정합니다. blue component.
     *
     * @param blue the blue component (0-255).
     */
    public void setBlue(int blue) {
        AssertException._assert(0 <= blue && blue <= 255);
        this.blue = blue;
    }

    /**
     * 이 메소드는 파란색 성분을 반환합니다. blue component.
     *
     * @return the blue component (0-255).
     */
    public int getBlue() {
        return blue;
    }

    /**
     * 이 메소드는 useFlag를 반환합니다.
     * @return true if the 'use' flag is set.
     */
    public boolean isUseFlag() {
        return this.useFlag;
    }

    @Override
    public String toString() {
        return "RGB(" + (auto ? "auto" : (red + "," + green + "," + blue)) + ")" + (useFlag ? ":USE" : "");
    }

    @Override
    public int compareTo(Object objectToCompare) {
        // With packed values limited to 0..0xFFFFFF the difference cannot overflow, and the order
        // is by red, then green, then blue. A non-ColorAttributes argument throws
        // ClassCastException.
        return (this.packedRgb() - ((ColorAttributes) objectToCompare).packedRgb());
    }

    /**
     * 색상의 16진 표현을 반환합니다.
     *
     * @return the color in 'rrggbb' hex notation form.
     */
    public String toHex() {
        // Each loop pads the component just appended at its own offset. For example, (10, 0, 255)
        // gives "0a", then "0a00", then "0a00ff", in lowercase.
        StringBuffer ret = new StringBuffer();
        ret.append(Integer.toHexString(red));
        while (ret.length() < 2)
            ret.insert(0, "0");
        ret.append(Integer.toHexString(green));
        while (ret.length() < 4)
            ret.insert(2, "0");
        ret.append(Integer.toHexString(blue));
        while (ret.length() < 6)
            ret.insert(4, "0");
        return ret.toString();
    }

    /**
     * Calculate and set the contrasting color for this ColorAttributes.
     * @param myColor the colour (may be null).
     */
    public void setContrastingColor(ColorAttributes myColor) {
        // Only auto colors change. The weighted brightness of myColor is compared with 63.75. For
        // example, (0, 0, 128) gives 14.08, so this becomes white; brighter colors make it black.
        if (!auto || (myColor == null))
            return;
        if ((0.3f * myColor.red + 0.59f * myColor.green + 0.11f * myColor.blue) < (0.25f * 255f))
            red = green = blue = 0xff;
        else
            red = green = blue = 0;
    }

    /**
     * Set the scheme name for this color.
     * @param schemeName the scheme name.
     */
    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    /**
     * 색상 데이타로부터 스킴의 이름을 반환합니다. (있는 경우)
     * @return the scheme name (if present).
     */
    public String getSchemeName() {
        return this.schemeName;
    }

    /**
     * Set the modifier text amount for this color.
     * @param modText the modifier text amount.
     */
    public void setModText(String modText) {
        this.modText = modText;
    }

    /**
     * 이 메소드는 백분율 값이 아닌 광도 변경자 값을 설정합니다.
     * @param value positive or negative float expressed in decimal.
     */
    public void setModAmount(String value) {
        // modText is stored even when parsing fails, and RGB is then left unchanged. A negative
        // factor stores factor + 1 as the offset and darkens by it. For example, -0.25 stores
        // "0.75" and darkens by 0.75.
        this.modText = value;
        float factor;
        try {
            factor = Double.valueOf(value).floatValue();
        }
        catch (NumberFormatException e) {
            return; // not a number - ignore.
        }
        if (factor < 0)
            this.offText = Float.toString(factor + 1); // store the offset for a negative factor.
        applyFactor(factor);
    }

    /**
     * 색상의 변형값을 반환합니다.
     *
     * @return 변형값, 또는 이 값이 없다면 null입니다.
     * @see #setModText
     */
    public String getModText() {
        return this.modText;
    }

    /**
     * Set the offset for modifier values for this color.
     * @param offText the offset for modifier values.
     */
    public void setOffText(String offText) {
        this.offText = offText;
    }

    /**
     * 이 메소드는 변경자 오프셋 값을 반환합니다.
     *
     * @return the offset for modifier values.
     */
    public String getOffText() {
        return offText;
    }

    /**
     * 이 메소드는 광도 변화 문자열의 정수 백분율 값을 설정합니다.
     *
     * @param modText the amount as a percentage integer.
     */
    public void setModPercent(String modText) {
        // The input is in thousandths of a percent. For example, "50000" gives f = 0.5 and
        // modPercent 50. Text that is not an integer throws NumberFormatException.
        float f = Integer.parseInt(modText) / 100000.0f;
        modPercent = f * 100;
        ColorAttributes lightened = lighten(this, f);
        red = lightened.red;
        green = lightened.green;
        blue = lightened.blue;
    }

    /**
     * 이 메소드는 광도 변화 문자열의 16진수 백분율 값을 설정합니다.
     *
     * @param modText the amount as a large base-16 integer.
     */
    public void setModHex(String modText) {
        // Hex over 255. For example, "80" is 128, which gives about 50.2 percent and lightens by
        // about 0.502.
        modPercent = (Integer.parseInt(modText, 16) / 255.0f) * 100;
        ColorAttributes lightened = lighten(this, modPercent / 100);
        red = lightened.red;
        green = lightened.green;
        blue = lightened.blue;
    }

    /**
     * Sets modPercent even for a negative factor, so it can be below zero. modText is not stored.
     */
    public void setModFraction(String modText) {
        float factor = Double.valueOf(modText).floatValue();
        modPercent = factor * 100;
        applyFactor(factor);
    }

    /**
     * A factor of 0 or more lightens by that factor. A negative one darkens by factor + 1, so -0.4
     * darkens by 0.6.
     */
    private void applyFactor(float factor) {
        ColorAttributes lightened;
        if (factor >= 0)
            lightened = lighten(this, factor);
        else
            lightened = darken(this, factor + 1);
        red = lightened.red;
        green = lightened.green;
        blue = lightened.blue;
    }

    /**
     * 이 메소드는 어둡기 변화 값의 정수 백분율 값을 설정합니다.
     *
     * @param percent the amount as a percentage integer.
     */
    public void setOffPercent(String percent) {
        // Same thousandths-of-a-percent scale as setModPercent. For example, "25000" darkens by
        // 0.25.
        float f = Integer.parseInt(percent) / 100000.0f;
        offPercent = f * 100;
        ColorAttributes darkened = darken(this, f);
        red = darkened.red;
        green = darkened.green;
        blue = darkened.blue;
    }

    /**
     * 이 메소드는 어둡기 변화 값의 16진수 백분율 값을 설정합니다.
     *
     * @param hexPercent the amount as a large base-16 integer.
     */
    public void setOffHex(String hexPercent) {
        // Unlike setModHex, f is already a percentage, so it is divided by 100 before darkening.
        float f = (Integer.parseInt(hexPercent, 16) / 255.0f) * 100;
        offPercent = f;
        ColorAttributes darkened = darken(this, f / 100);
        red = darkened.red;
        green = darkened.green;
        blue = darkened.blue;
    }

    // a value of 1.0 translates to 255. Yes, we effectively truncate as said value is not exact.
    public static String percentToHex(String value) {
        // For example, "0.5" gives 127.5, truncated to 127, which is "7f". Only inputs from 0 to 1
        // give two digits; "1.5" gives "17e", and negatives give "00".
        float f = Float.parseFloat(value) * 255;
        if (f < 0)
            return "00";
        String ret = Integer.toHexString((int) f);
        if (ret.length() == 1)
            return "0" + ret;
        else
            return ret;
    }

    // a value of 1.0 translates to 255. Yes, we effectively truncate as said value is not exact.
    public static float hexToFraction(String value) {
        // For example, "ff" gives 1.0 and "80" gives about 0.502.
        return Integer.parseInt(value, 16) / 255.0f;
    }

    public static String schemeNameAt(String i) {
        // i must parse to 0..11. Otherwise NumberFormatException or ArrayIndexOutOfBoundsException
        // is thrown.
        return SCHEME_NAMES[Integer.parseInt(i)];
    }

    /**
     * An unknown name returns 0, the same as "background1". A null name throws
     * NullPointerException.
     */
    public static int schemeIndexOf(String name) {
        for (int i = 0; i < SCHEME_NAMES.length; i++)
            if (name.equals(SCHEME_NAMES[i]))
                return i;
        return 0;
    }

    /**
     * A zero factor returns the same instance, not a copy. Callers in this class copy only RGB out
     * of the result.
     */
    public static ColorAttributes lighten(ColorAttributes baseColor, float factor) {
        if (factor == 0)
            return baseColor;
        HSLColor color = new HSLColor(baseColor);
        color.lighten(factor);
        return color.toColorAttributes();
    }

    public static ColorAttributes darken(ColorAttributes baseColor, float factor) {
        if (factor == 0)
            return baseColor;
        HSLColor color = new HSLColor(baseColor);
        color.darken(factor);
        return color.toColorAttributes();
    }

    /**
     * Get the brightening percentage (does not include darkened).
     * @return the brightening percentage.
     */
    public float getModPercent() {
        return modPercent;
    }

    /**
     * Get the darkening percentage (does not include brightened).
     * @return the darkening percentage.
     */
    public float getOffPercent() {
        return offPercent;
    }

    /**
     * 소스 IR 동등한 것에서 이 색상 속성을 생성합니다.
     * @param src 소스 IR equivalent.
     */
    public ColorAttributes(ColorAttributesSource src) {
        // Null IR fields keep the field defaults: RGB 0, themeIndex -1, flags false and null
        // texts.
        if (src.red != null)
            this.red = src.red;
        if (src.green != null)
            this.green = src.green;
        if (src.blue != null)
            this.blue = src.blue;
        if (src.modPercent != null)
            this.modPercent = src.modPercent;
        if (src.offPercent != null)
            this.offPercent = src.offPercent;
        if (src.themeIndex != null)
            this.themeIndex = src.themeIndex;
        if (src.useFlag != null)
            this.useFlag = src.useFlag;
        if (src.auto != null)
            this.auto = src.auto;
        if (src.schemeName != null)
            this.schemeName = src.schemeName;
        if (src.modText != null)
            this.modText = src.modText;
        if (src.offText != null)
            this.offText = src.offText;
        if (src.satText != null)
            this.satText = src.satText;
        if (src.hueText != null)
            this.hueText = src.hueText;
        if (src.alphaText != null)
            this.alphaText = src.alphaText;
    }

}
