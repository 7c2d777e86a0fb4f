/*
 * Holds character formatting for a run of text. This includes per-slot fonts, sizes, bold, italic
 * and locales; colours; caps and sub/superscript flags with their offsets; strike and underline
 * styles; visual effects; theme font names; a style name; and extra start-tag attributes. init
 * creates every property with its defaults, and every constructor reaches init, either directly or
 * through initFromSettings, before any assign, because assign copies into the existing property
 * objects. The paragraph and settings constructors start from the document's default character
 * properties; the paragraph constructor then layers the paragraph style's character properties on
 * top. The copy constructor and dup copy another instance with a fixed flag. equals compares the
 * values of most fields, with a special rule when charsets differ, while hashCode mixes only a
 * subset of them.
 */
package net.evsavo.document;

import java.util.Locale;

import net.evsavo.env.TraceException;

public class ElementChar extends Element {
    private static final long serialVersionUID = 1;

    /**
     * Five font names, read by getFont with an index from 0 to 4; equals also indexes this array
     * with the charset value.
     */
    private StringProperty[] font;
    private StringProperty font_asciiTheme;
    private StringProperty font_hAnsiTheme;
    private StringProperty font_cstheme;
    private StringProperty font_eastAsiaTheme;
    private IntProperty charset;
    private IntProperty fontHint;
    /**
     * Three-entry arrays, read by their getters with an index from 0 to 2; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private IntProperty[] fontSize;
    private BoolProperty[] bold;
    private BoolProperty[] italic;
    private LocaleProperty[] locale;
    private ColorProperty backColor;
    private ColorProperty foreColor;
    private ColorProperty underColor;
    private BoolProperty hidden;
    private BoolProperty allCaps;
    private BoolProperty smallCaps;
    private BoolProperty subscript;
    private BoolProperty superscript;
    private BoolProperty ltr;
    private BoolProperty cs;
    private BoolProperty shadow;
    private BoolProperty emboss;
    private BoolProperty outline;
    private BoolProperty engrave;

    private IntProperty scale;                  // scale (percentage)
    private IntProperty subHalfPts;             // how far to subscript down (half points)
    private IntProperty superHalfPts;           // how far to superscript up (half points)
    private IntProperty strikeThrough;          // strikethrough style (none, single, double)
    private IntProperty underline;              // underline style (none, single, double, words, thick)
    private PropertyProperty rPr;               // properties to add to start tag (PropertyProperty<PptxAttrProperty>)
    private StringProperty style;

    /**
     * Values stored in strikeThrough; toString checks against STRIKE_NONE.
     */
    public static final int STRIKE_NONE = 0;
    public static final int STRIKE_SINGLE = 1;
    public static final int STRIKE_DOUBLE = 2;

    /**
     * Values stored in underline; toString checks against UNDER_NONE.
     */
    public static final int UNDER_NONE = 0;
    public static final int UNDER_SINGLE = 1;
    public static final int UNDER_DOUBLE = 2;
    public static final int UNDER_WORDS = 3;
    public static final int UNDER_THICK = 4;

    public ElementChar() {
        init();
    }

    public ElementChar(ElementPara para) {
        // if no para, we expect the prog to set the props (if not, will look bad)
        if (para == null) {
            TraceException.trace();
            init();
            return;
        }

        // start from the document's default character properties
        DocumentSettings hdrCharProps = para.getProps().getHeader();
        // Settings and style lookup both come from the paragraph's own props, so the paragraph
        // must already have a header.
        initFromSettings(hdrCharProps);

        // get the style for the paragraph
        Style paraStyle = hdrCharProps.findStyleByName(para.getProps().getStyle().getValue());
        // When no style matches the name, only the document defaults apply. Flag 23 is passed
        // unchanged to each property's assign, so how much the style overrides is decided there.
        if (paraStyle != null)
            assign(paraStyle.getCharProps(), 23);
    }

    public ElementChar(DocumentSettings docSet) {
        initFromSettings(docSet);
    }

    /**
     * Builds the copy with the copy constructor, which runs init and then assign with flag 47.
     */
    public Element dup(boolean deep) {
        return new ElementChar(this);
    }

    public ElementChar(ElementChar dup) {
        init();
        // init must run first so that every property, including each array slot, exists for assign
        // to copy into.
        assign(dup, 47);
    }

    // initializes from the document's default character properties
    private void initFromSettings(DocumentSettings docSet) {
        // init runs before assign so that the arrays exist and every slot has a default, even
        // where flag 30 leaves a property unchanged.
        init();
        ElementChar browse = docSet.getCharProps();
        assign(browse, 30);
        // For right-to-left documents, the ltr value is then set directly from the settings with
        // setValue, outside assign's flag handling.
        if (docSet.isRightToLeft()) {
            getLtr().setValue(browse.getLtr().getValue());
        }
    }

    /**
     * Font slot 2 starts with a different face from the other four slots. All three sizes start at
     * 20, scale at 100, both offsets at 6 half points, charset at 3 and the font hint at 0. Locale
     * slots 0 and 2 use the JVM default locale, and slot 1 uses Arabic with country SA.
     */
    private void init() {
        hidden = new BoolProperty();
        allCaps = new BoolProperty();
        smallCaps = new BoolProperty();
        backColor = new ColorProperty(ThemeColor.WHITE);
        foreColor = new ColorProperty(ThemeColor.BLACK);
        scale = new IntProperty(100);
        subHalfPts = new IntProperty(6);
        superHalfPts = new IntProperty(6);
        subscript = new BoolProperty();
        superscript = new BoolProperty();
        strikeThrough = new IntProperty(0);
        underline = new IntProperty(0);
        underColor = new ColorProperty(ThemeColor.BLACK);
        shadow = new BoolProperty();
        emboss = new BoolProperty();
        outline = new BoolProperty();
        engrave = new BoolProperty();
        style = new StringProperty();

        ltr = new BoolProperty(true);
        cs = new BoolProperty(false);
        rPr = new PropertyProperty("a:rPr");

        font = new StringProperty[5];
        fontHint = new IntProperty(0);
        charset = new IntProperty(3);
        for (int idx = 0; idx < 5; idx++) {
            if (idx == 2)   // Japanese
                font[idx] = new StringProperty("MS Mincho");
            else
                font[idx] = new StringProperty("Times New Roman");
        }
        fontSize = new IntProperty[3];
        for (int idx = 0; idx < 3; idx++)
            fontSize[idx] = new IntProperty(20);

        font_asciiTheme = new StringProperty();
        font_hAnsiTheme = new StringProperty();
        font_cstheme = new StringProperty();
        font_eastAsiaTheme = new StringProperty();

        bold = new BoolProperty[3];
        for (int idx = 0; idx < 3; idx++)
            bold[idx] = new BoolProperty();
        italic = new BoolProperty[3];
        for (int idx = 0; idx < 3; idx++)
            italic[idx] = new BoolProperty();

        locale = new LocaleProperty[3];
        locale[0] = new LocaleProperty(Locale.getDefault());
        locale[2] = new LocaleProperty(Locale.getDefault());
        locale[1] = new LocaleProperty(new Locale("AR", "sa"));
    }

    /**
     * Writes into the existing rPr property, so a reference obtained earlier from getRPr sees the
     * change.
     */
    public void setRPr(PptxAttrProperty rPr) {
        this.rPr.setValue(rPr);
    }

    public PropertyProperty getRPr() {
        return rPr;
    }

    public int getType() {
        return 3;
    }

    public BoolProperty getBold(int locale) {
        return bold[locale];
    }

    public BoolProperty getItalic(int locale) {
        return italic[locale];
    }

    public LocaleProperty getLocale(int locale) {
        return this.locale[locale];
    }

    public void setLocale(int locale, Locale value) {
        this.locale[locale].setValue(value);
    }

    public StringProperty getFont(int locale) {
        return font[locale];
    }

    public IntProperty getFontSize(int locale) {
        return fontSize[locale];
    }

    public IntProperty getCharset() { return charset; }

    // returns the charset if it is 1 or 2, otherwise 0.
    public int getCharset3() {
        if (charset.getValue() == 1 || charset.getValue() == 2)
            return charset.getValue();
        else
            return 0;
    }

    public IntProperty getFontHint() { return fontHint; }

    /**
     * Show font size. This includes if super/subscript and small caps.
     */
    public int getDisplayedFontSize(int locale) {
        // Each multiply comes before its divide so that integer truncation happens once per step.
        // Size 20 in superscript gives 40/3 = 13, and adding small caps gives 988/100 = 9. Setting
        // both subscript and superscript reduces the size only once.
        int size = fontSize[locale].getValue();
        if (getSuperscript().getValue() || getSubscript().getValue())
            size = size * 2 / 3; // smaller size for sub/super script
        if (getSmallCaps().getValue())
            size = size * 76 / 100; // smaller size for small caps
        return size;
    }

    /**
     Gets the flag if the tag content is hidden, not to be displayed.
     * @return      TRUE if the tag content is to be hidden.
     */
    public BoolProperty getHidden() {
        return hidden;
    }

    public BoolProperty getLtr() {
        return ltr;
    }

    public BoolProperty getCs() {
        return cs;
    }

    /**
     Gets the flag if the tag content is in all caps.
     * @return      TRUE if the tag content is in all caps.
     */
    public BoolProperty getAllCaps() {
        return allCaps;
    }

    /**
     Gets the flag if the tag content is in small caps.
     * @return      TRUE if the tag content is in small caps.
     */
    public BoolProperty getSmallCaps() {
        return smallCaps;
    }

    /**
     Gets the flag if the tag content is in subscript.
     * @return      TRUE if the tag content is in subscript.
     */
    public BoolProperty getSubscript() {
        return subscript;
    }

    /**
     Gets the flag if the tag content is in superscript.
     * @return      TRUE if the tag content is in superscript.
     */
    public BoolProperty getSuperscript() {
        return superscript;
    }

    public ColorProperty getBackColor() {
        return backColor;
    }

    public ColorProperty getForeColor() {
        return foreColor;
    }

    public IntProperty getScale() {
        return scale;
    }

    public IntProperty getSubHalfPoints() {
        return subHalfPts;
    }

    public IntProperty getSuperHalfPoints() {
        return superHalfPts;
    }

    public IntProperty getStrikeThrough() {
        return strikeThrough;
    }

    public IntProperty getUnderline() {
        return underline;
    }

    public ColorProperty getUnderColor() {
        return underColor;
    }

    public BoolProperty getShadow() {
        return shadow;
    }

    public BoolProperty getEmboss() {
        return emboss;
    }

    public BoolProperty getOutline() {
        return outline;
    }

    public BoolProperty getEngrave() {
        return engrave;
    }

    public StringProperty getStyle() {
        return style;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ElementChar))
            return false;

        ElementChar browse = (ElementChar)o;
        if (browse.hidden.getValue() != hidden.getValue())
            return false;
        if (browse.allCaps.getValue() != allCaps.getValue())
            return false;
        if (browse.smallCaps.getValue() != smallCaps.getValue())
            return false;

        // The colour values of o are dereferenced here, so they have to be non-null.
        if (!browse.backColor.getValue().equals(backColor.getValue()))
            return false;
        if (!browse.foreColor.getValue().equals(foreColor.getValue()))
            return false;
        if (browse.scale.getValue() != scale.getValue())
            return false;
        if (browse.subHalfPts.getValue() != subHalfPts.getValue())
            return false;
        if (browse.superHalfPts.getValue() != superHalfPts.getValue())
            return false;
        if (browse.subscript.getValue() != subscript.getValue())
            return false;
        if (browse.superscript.getValue() != superscript.getValue())
            return false;
        if (browse.strikeThrough.getValue() != strikeThrough.getValue())
            return false;
        if (browse.underline.getValue() != underline.getValue())
            return false;
        if (!browse.underColor.getValue().equals(underColor.getValue()))
            return false;

        if (browse.ltr.getValue() != ltr.getValue())
            return false;
        if (browse.cs.getValue() != cs.getValue())
            return false;

        if (browse.shadow.getValue() != shadow.getValue())
            return false;
        if (browse.emboss.getValue() != emboss.getValue())
            return false;
        if (browse.outline.getValue() != outline.getValue())
            return false;
        if (browse.engrave.getValue() != engrave.getValue())
            return false;

        if (browse.fontHint.getValue() != fontHint.getValue())
            return false;
        // Differing charsets alone do not make two instances unequal; they are unequal only when
        // the fonts picked by each charset differ. For example, charset 1 on o and 3 here compares
        // o.font[1] with font[3]. A charset outside 0 to 4 throws here.
        if (browse.charset.getValue() != charset.getValue()) // different charsets, so compare the fonts they select
        {
            if (!stringsEqual(browse.font[browse.charset.getValue()].getValue(),
                        font[charset.getValue()].getValue()))
                return false;
        }

        // The style and theme names use StringProperty.equals, while the font names below go
        // through stringsEqual so that null values compare without throwing.
        if (!browse.style.equals(style))
            return false;
        if (!browse.font_asciiTheme.equals(font_asciiTheme))
            return false;
        if (!browse.font_cstheme.equals(font_cstheme))
            return false;
        if (!browse.font_hAnsiTheme.equals(font_hAnsiTheme))
            return false;
        if (!browse.font_eastAsiaTheme.equals(font_eastAsiaTheme))
            return false;

        for (int idx = 0; idx < 5; idx++) {
            if (!stringsEqual(browse.font[idx].getValue(), font[idx].getValue()))
                return false;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (browse.fontSize[idx].getValue() != fontSize[idx].getValue())
                return false;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (browse.bold[idx].getValue() != bold[idx].getValue())
                return false;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (browse.italic[idx].getValue() != italic[idx].getValue())
                return false;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (!localesEqual(browse.locale[idx].getValue(), locale[idx].getValue()))
                return false;
        }

        return true;
    }

    /**
     * Two nulls count as equal; exactly one null counts as unequal.
     */
    private static boolean stringsEqual(String s1, String s2) {
        if (s1 == null && s2 == null)
            return true;
        if (s1 == null || s2 == null)
            return false;
        
        return s1.equals(s2);
    }

    private static boolean localesEqual(Locale l1, Locale l2) {
        if (l1 == null && l2 == null)
            return true;
        if (l1 == null || l2 == null)
            return false;

        return l1.equals(l2);
    }

    /**
     * flags is passed unchanged to each property's assign. The arrays are copied slot by slot into
     * the existing objects, so both instances need 5 fonts and 3 of each other array, which init
     * guarantees.
     */
    public void assign(ElementChar dup, int flags) {
        hidden.assign(dup.hidden, flags);
        allCaps.assign(dup.allCaps, flags);
        smallCaps.assign(dup.smallCaps, flags);
        backColor.assign(dup.backColor, flags);
        foreColor.assign(dup.foreColor, flags);
        scale.assign(dup.scale, flags);
        subHalfPts.assign(dup.subHalfPts, flags);
        superHalfPts.assign(dup.superHalfPts, flags);
        subscript.assign(dup.subscript, flags);
        superscript.assign(dup.superscript, flags);
        strikeThrough.assign(dup.strikeThrough, flags);
        underline.assign(dup.underline, flags);
        underColor.assign(dup.underColor, flags);
        shadow.assign(dup.shadow, flags);
        emboss.assign(dup.emboss, flags);
        outline.assign(dup.outline, flags);
        engrave.assign(dup.engrave, flags);
        ltr.assign(dup.ltr, flags);
        cs.assign(dup.cs, flags);
        rPr.assign(dup.rPr, flags);

        style.assign(dup.style, flags);
        font_asciiTheme.assign(dup.font_asciiTheme, flags);
        font_hAnsiTheme.assign(dup.font_hAnsiTheme, flags);
        font_cstheme.assign(dup.font_cstheme, flags);
        font_eastAsiaTheme.assign(dup.font_eastAsiaTheme, flags);
        for (int idx = 0; idx < 5; idx++)
            font[idx].assign(dup.font[idx], flags);
        fontHint.assign(dup.fontHint, flags);
        charset.assign(dup.charset, flags);
        for (int idx = 0; idx < 3; idx++)
            fontSize[idx].assign(dup.fontSize[idx], flags);
        for (int idx = 0; idx < 3; idx++)
            bold[idx].assign(dup.bold[idx], flags);
        for (int idx = 0; idx < 3; idx++)
            italic[idx].assign(dup.italic[idx], flags);
        for (int idx = 0; idx < 3; idx++)
            locale[idx].assign(dup.locale[idx], flags);
    }

    public int hashCode() {
        // font[0]'s value must be non-null because its hashCode is called. Each set flag below
        // toggles a fixed high bit of the combined XOR of the numeric fields.
        int hc = font[0].getValue().hashCode() ^ fontSize[0].getValue() ^
                scale.getValue() ^ subHalfPts.getValue() ^ superHalfPts.getValue() ^  strikeThrough.getValue() ^
                underline.getValue();
        if (style != null)
            hc ^= style.hashCode();
        for (int idx = 0; idx < 3; idx++) {
            if (bold[idx].getValue())
                hc ^= 0x80000000;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (italic[idx].getValue())
                hc ^= 0x40000000;
        }
        if (allCaps.getValue())
            hc ^= 0x20000000;
        if (smallCaps.getValue())
            hc ^= 0x10000000;
        if (subscript.getValue())
            hc ^= 0x08000000;
        if (superscript.getValue())
            hc ^= 0x04000000;
        if (shadow.getValue())
            hc ^= 0x02000000;
        if (emboss.getValue())
            hc ^= 0x01000000;
        if (outline.getValue())
            hc ^= 0x00800000;
        if (engrave.getValue())
            hc ^= 0x00400000;
        if (hidden.getValue())
            hc ^= 0x00800000;
        return hc;
    }

    public String toString() {
        // Only slot 0 of bold, italic, font and size is shown. The colours are printed together
        // when either one is set, and scale and both offsets appear only when set.
        return "char{" + (bold[0].getValue() ? "bold," : "") + (italic[0].getValue() ? "italic," : "") +
                (hidden.getValue() ? "hidden," : "") + "Fnt:" + font[0].getValue() + ",FntSz:" + fontSize[0].getValue() + ',' +
                (ltr.getValue() ? "LTR," : "RTL,") + (cs.getValue() ? "CS," : "") +
                (allCaps.getValue() ? "ALL," : "") +  (smallCaps.getValue() ? "SMALL," : "") +
                ((!foreColor.isSet() && !backColor.isSet()) ? "" : "clr:" + foreColor.getValue() + ',' + backColor.getValue() + ',') +
                (scale.isSet() ? "scale:" + scale.getValue() + "%," : "") +
                (subHalfPts.isSet() ? "sub:" + subHalfPts.getValue() + "," : "") +
                (superHalfPts.isSet() ? "super:" + superHalfPts.getValue() + ',' : "") +
                (subscript.getValue() ? "sub," : "") + (superscript.getValue() ? "super," : "") +
                (strikeThrough.getValue() != STRIKE_NONE ? "strike:" + strikeThrough + ',' : "") +
                (underline.getValue() != UNDER_NONE ? "under:" + underline.getValue() + ',' : "") +
                (underColor.isSet() ? "underClr:" + underColor.getValue() + ',' : "") +
                (shadow.getValue() ? "shadow," : "") + (emboss.getValue() ? "emboss," : "") +
                (outline.getValue() ? "outline," : "") + (engrave.getValue() ? "engrave," : "") +
                "style:" + style.getValue() + "}";
    }

    /**
     * Each theme-name setter writes into the existing property, so references returned by the
     * matching getter stay current.
     */
    public void setFont_asciiTheme(String font_asciiTheme) {
        this.font_asciiTheme.setValue(font_asciiTheme);
    }

    public StringProperty getFont_asciiTheme() {
        return font_asciiTheme;
    }

    public void setFont_hAnsiTheme(String font_hAnsiTheme) {
        this.font_hAnsiTheme.setValue(font_hAnsiTheme);
    }

    public StringProperty getFont_hAnsiTheme() {
        return font_hAnsiTheme;
    }

    public void setFont_cstheme(String font_cstheme) {
        this.font_cstheme.setValue(font_cstheme);
    }

    public StringProperty getFont_cstheme() {
        return font_cstheme;
    }

    public void setFont_eastAsiaTheme(String font_eastAsiaTheme) {
        this.font_eastAsiaTheme.setValue(font_eastAsiaTheme);
    }

    public StringProperty getFont_eastAsiaTheme() {
        return font_eastAsiaTheme;
    }
}
