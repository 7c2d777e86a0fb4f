package net.evsavo.document;

import java.util.Locale;
import net.evsavo.env.DebugTrap;

/**
 * This defines the info about a section of text. Basically font and/or text properties. Text is always within a paragraph.
 * </p><p>
 * Fonts, font sizes, bold, italic and locale are kept per font type (indexed by the <code>type</code> argument of the getters).
 * </p>
 */
public class ElementChar extends Element {
    private static final long serialVersionUID = 1L;

    /** font name for each of the 5 font types. */
    private StringProperty font[];

    /** font charset (as Microsoft uses, rather than as Java does). */
    private IntProperty charset;

    /** font hint (should we prefer eastern or western fonts?). */
    private IntProperty fontHint;

    /** font size for each of the 3 font types. */
    private IntProperty fontSize[];

    /** true if char is bold for each of the 3 font types. */
    private BoolProperty bold[];

    /** true if char is italic for each of the 3 font types. */
    private BoolProperty italic[];

    /** Language locale for each of the 3 font types. */
    private LocaleProperty locale[];

    /** true if char is hidden (ie should not be rendered). */
    private BoolProperty hidden;

    /** true if char is all caps. */
    private BoolProperty allCaps;

    /** true if char is small caps (displayed at 76% of the font size). */
    private BoolProperty smallCaps;

    /** true if char is subscript. */
    private BoolProperty subscript;

    /** true if char is superscript. */
    private BoolProperty superscript;

    /** true if left-to-right. */
    private BoolProperty ltr;

    /** true if char is complex script. */
    private BoolProperty cs;

    /** color of the background. */
    private ColorProperty backColor;

    /** Color of the foreground (drawing or writing the character). */
    private ColorProperty foreColor;

    /** scale for normal/superscript/subscript text (normally 100). */
    private IntProperty scale;

    /** halfPoints to offset subscript text */
    private IntProperty subHalfPts;

    /** halfPoints to offset superscript text */
    private IntProperty superHalfPts;

    /** 0=no, 1=one line or 2=double line strikethrough */
    private IntProperty strikeThrough;

    /** 0=no, 1=standard underline, etc. */
    private IntProperty underline;

    /** color of the underline */
    private ColorProperty underColor;

    /** outline effect */
    private BoolProperty outline;

    /** shadow effect */
    private BoolProperty shadow;

    /** 3D effect */
    private BoolProperty emboss;

    /** engrave effect */
    private BoolProperty engrave;

    /** if null, no style; else the style id this is using */
    private String style;

    /** 0 */
    public static final int STRIKE_NONE = 0;

    /** 1 */
    public static final int STRIKE_SINGLE = 1;

    /** 2 */
    public static final int STRIKE_DOUBLE = 2;

    /** 0 */
    public static final int UNDER_NONE = 0;

    /** 1 */
    public static final int UNDER_SINGLE = 1;

    /** 2 */
    public static final int UNDER_DOUBLE = 2;

    /** 3 */
    public static final int UNDER_WORDS = 3;

    /** 4 */
    public static final int UNDER_THICK = 4;

    private XmlElementProperty rPr;

    /**
     * append() must run here because it is what allocates every property and array. Without it the
     * getters, equals and hashCode would meet null fields.
     */
    public ElementChar() {
        append();
    }

    /**
     * construct from a paragraph (we check the style defaults in header file)
     * @param para
     */
    public ElementChar(ElementPara para) {
        // no paragraph: fall back to the defaults.
        if (para == null) {
            DebugTrap.check();
            // With no paragraph, the built-in defaults from append() are used instead of any
            // header or style.
            append();
            return;
        }

        // Header defaults go in first through allCaps(hdr), which also allocates every field.
        // append() is not called on this path.
        DocumentSettings hdr = para.getProps().getHeader();
        allCaps(hdr);
        // The paragraph's named style is layered on top of the header. Only properties the style
        // has set are copied, so the style wins wherever it says something. If no style has that
        // name, the header values stay as they are.
        Style fi = hdr.findStyleByName(para.getProps().getStyle().getValue());
        if (fi != null)
            initIfSet(fi.getChr());
    }

    /**
     * construct from a header (not worrying about any paragraph styles).
     * @param hdr Header for fonts, etc.
     */
    public ElementChar(DocumentSettings hdr) {
        // Every field comes from hdr.getCharProps(). hdr and its char props must be non-null with
        // every field allocated, because append() is not called here.
        allCaps(hdr);
    }

    /**
     * Make a copy of us.
     * @param deep Ignored; a full copy is always made.
     * @return The new instance.
     */
    public Element copy(boolean deep) {
        // deep is not looked at; the copy constructor always builds new property objects for every
        // field.
        return new ElementChar(this);
    }

    /**
     * Builds a new property object for every field from the matching one in other, so setting a
     * property on the copy never touches other's object. style is the same String reference, and
     * strings cannot be changed. other's arrays must hold at least 5 fonts and 3 of the rest.
     */
    public ElementChar(ElementChar other) {
        // check assign() if you add anything here.
        hidden = new BoolProperty(other.hidden);
        allCaps = new BoolProperty(other.allCaps);
        smallCaps = new BoolProperty(other.smallCaps);
        backColor = new ColorProperty(other.backColor);
        foreColor = new ColorProperty(other.foreColor);
        scale = new IntProperty(other.scale);
        subHalfPts = new IntProperty(other.subHalfPts);
        superHalfPts = new IntProperty(other.superHalfPts);
        subscript = new BoolProperty(other.subscript);
        superscript = new BoolProperty(other.superscript);
        strikeThrough = new IntProperty(other.strikeThrough);
        underline = new IntProperty(other.underline);
        underColor = new ColorProperty(other.underColor);
        shadow = new BoolProperty(other.shadow);
        emboss = new BoolProperty(other.emboss);
        outline = new BoolProperty(other.outline);
        engrave = new BoolProperty(other.engrave);
        style = other.style;
        ltr = new BoolProperty(other.ltr);
        cs = new BoolProperty(other.cs);
        rPr = new XmlElementProperty(other.rPr);

        // The source arrays are read through locals, and fresh arrays are allocated here, so the
        // copy never shares an array with other.
        StringProperty[] name = other.font;
        font = new StringProperty[5];
        for (int ii = 0; ii < 5; ii++)
            font[ii] = new StringProperty(name[ii]);
        fontHint = new IntProperty(other.fontHint);
        charset = new IntProperty(other.charset);
        IntProperty[] is = other.fontSize;
        fontSize = new IntProperty[3];
        for (int ii = 0; ii < 3; ii++)
            fontSize[ii] = new IntProperty(is[ii]);
        BoolProperty[] bs2 = other.bold;
        bold = new BoolProperty[3];
        for (int ii = 0; ii < 3; ii++)
            bold[ii] = new BoolProperty(bs2[ii]);
        BoolProperty[] bs1 = other.italic;
        italic = new BoolProperty[3];
        for (int ii = 0; ii < 3; ii++)
            italic[ii] = new BoolProperty(bs1[ii]);
        LocaleProperty[] ls = other.locale;
        locale = new LocaleProperty[3];
        for (int ii = 0; ii < 3; ii++)
            locale[ii] = new LocaleProperty(ls[ii]);
    }

    /**
     * bold(g) must run first, because it replaces every field, including ltr, with new properties
     * holding g's values. The setValue on ltr then lands on that new property, and only for a
     * right-to-left header.
     */
    private void allCaps(DocumentSettings hdr) {
        ElementChar g = hdr.getCharProps();
        bold(g);
        if (hdr.isRightToLeft())
            getLtr().setValue(g.getLtr().getValue());
    }

    /**
     * Built-in defaults. Font slot 2 gets a different name from the other four. Locale slot 1
     * differs from slots 0 and 2, which take the JVM default locale at construction time. All
     * three font sizes start at 20 and scale at 100. Both offsets start at 6 half-points, which is
     * 3 points.
     */
    private void append() {
        hidden = new BoolProperty();
        allCaps = new BoolProperty();
        smallCaps = new BoolProperty();
        backColor = new ColorProperty(RgbColor.WHITE);
        foreColor = new ColorProperty(RgbColor.BLACK);
        scale = new IntProperty(100);
        subHalfPts = new IntProperty(6);
        superHalfPts = new IntProperty(6);
        subscript = new BoolProperty();
        superscript = new BoolProperty();
        strikeThrough = new IntProperty(STRIKE_NONE);
        underline = new IntProperty(UNDER_NONE);
        underColor = new ColorProperty(RgbColor.BLACK);
        shadow = new BoolProperty();
        emboss = new BoolProperty();
        outline = new BoolProperty();
        engrave = new BoolProperty();
        style = null;
        ltr = new BoolProperty(true);
        cs = new BoolProperty(false);
        // rPr starts as an empty element named a:rPr.
        rPr = new XmlElementProperty("a:rPr");

        font = new StringProperty[5];
        fontHint = new IntProperty(0);
        charset = new IntProperty(3);
        // font has 5 slots while the other per-type arrays have 3. Every loop and getter relies on
        // these exact sizes.
        for (int ii = 0; ii < 5; ii++) {
            if (ii == 2)
                font[ii] = new StringProperty("MS Mincho");
            else
                font[ii] = new StringProperty("Times New Roman");
        }
        fontSize = new IntProperty[3];
        for (int ii = 0; ii < 3; ii++)
            fontSize[ii] = new IntProperty(20);
        bold = new BoolProperty[3];
        for (int ii = 0; ii < 3; ii++)
            bold[ii] = new BoolProperty();
        italic = new BoolProperty[3];
        for (int ii = 0; ii < 3; ii++)
            italic[ii] = new BoolProperty();
        locale = new LocaleProperty[3];
        locale[0] = new LocaleProperty(Locale.getDefault());
        locale[2] = new LocaleProperty(Locale.getDefault());
        locale[1] = new LocaleProperty(new Locale("AR", "sa"));
    }

    /**
     * Set the RPR element (keeping as is in case we need to manipulate it).
     * @param rPr rPr element.
     */
    public void setRPr(XmlElementProperty rPr) {
        // Sets the value of the existing rPr property instead of replacing it, so a reference from
        // getRPr() keeps seeing the current value.
        this.rPr.setValue(rPr);
    }

    /**
     * Get the RPR element (mostly kept for passthru).
     * @return rPr element.
     */
    public XmlElementProperty getRPr() {
        return rPr;
    }

    /**
     * Get this element's code type. This is used to enable rapid typecasting of this element.
     * @return The element's type code.
     */
    public int getTypeCode() {
        return 3;
    }

    /**
     * true if the character is bold.
     * @return true if bold.
     */
    public BoolProperty getBold(int type) {
        // type indexes the array directly, so it must be 0 to 2. Anything else throws
        // ArrayIndexOutOfBoundsException.
        return bold[type];
    }

    /**
     * true if the character is italic.
     * @return true if italic.
     */
    public BoolProperty getItalic(int type) {
        return italic[type];
    }

    /**
     * Get the language locale for the character.
     * @return the locale.
     */
    public LocaleProperty getLocale(int type) {
        return locale[type];
    }

    /**
     * Set the language locale for the character.
     * @param locale The locale.
     */
    public void setLocale(int type, Locale locale) {
        // Changes the existing property in place, so a LocaleProperty obtained from
        // getLocale(type) sees the new locale.
        this.locale[type].setValue(locale);
    }

    /** Get the font for the given font type.
     * @param type The font type to get the font for.
     * @return font Name of the font.
     */
    public StringProperty getFont(int type) {
        // type must be 0 to 4 here, since font has 5 slots, unlike the 3 of the other per-type
        // arrays.
        return font[type];
    }

    /**
     * The font size for the given font type.
     * @return fontSize Font size.
     */
    public IntProperty getFontSize(int type) {
        // type must be 0 to 2. This is the stored size, before the reductions in
        // getDisplayedFontSize.
        return fontSize[type];
    }

    /**
     * The font charset.
     * @return
     */
    public IntProperty getCharset() {
        return charset;
    }

    /**
     * The font charset if it is 1 or 2, else 0.
     * @return
     */
    public int getCharset3() {
        // Any other value, including the 3 that append() starts with, maps to 0.
        if (charset.getValue() == 1 || charset.getValue() == 2)
            return charset.getValue();
		return 0;
    }
    
    /**
     * Hint as to what fonts should be used.
     * @return
     */
    public IntProperty getFontHint() {
        return fontHint;
    }


    /**
     * the font size as it is displayed, including taking into accounts things like subscript.
     * @param type The font type to get the font for.
     * @return fontSize font size.
     */
    public int getDisplayedFontSize(int type) {
        // The result is in the same unit as fontSize. Superscript or subscript keeps two thirds,
        // then small caps keeps 76% of that, and each step truncates by integer division. With
        // both flags on, 24 becomes 16 and then 12, since 16 * 76 / 100 = 12.16. type must be 0 to
        // 2.
        int fontTwips = fontSize[type].getValue();

        // change font size for super/subscript
        if (getSuperscript().getValue() || getSubscript().getValue())
            fontTwips = (fontTwips * 2) / 3;
        // Small caps is applied after the super/subscript reduction, so a size that is both takes
        // both cuts, one after the other.
        if (getSmallCaps().getValue())
            fontTwips = (fontTwips * 76) / 100;

        return fontTwips;
    }

    /**
     * true if char is hidden (ie should not be rendered).
     * @return hidden
     */
    public BoolProperty getHidden() {
        return hidden;
    }

    public BoolProperty getLtr() {
        return ltr;
    }

    /**
     * true if char is complex script.
     * @return cs
     */
    public BoolProperty getCs() {
        return cs;
    }

    /**
     * true if char is all caps.
     * @return allCaps
     */
    public BoolProperty getAllCaps() {
        return allCaps;
    }

    /**
     * true if char is all smallCaps.
     * @return smallCaps
     */
    public BoolProperty getSmallCaps() {
        return smallCaps;
    }

    /**
     * true if char is subscript.
     * @return subscript
     */
    public BoolProperty getSubscript() {
        return subscript;
    }

    /**
     * true if char is superscript.
     * @return superscript
     */
    public BoolProperty getSuperscript() {
        return superscript;
    }

    /**
     * color of the background.
     * @return backColor
     */
    public ColorProperty getBackColor() {
        return backColor;
    }

    /**
     * Color of the foreground (drawing or writing the character).
     * @return foreColor
     */
    public ColorProperty getForeColor() {
        return foreColor;
    }

    /**
     * scale for normal/superscript/subscript text (normally 100).
     * @return
     */
    public IntProperty getScale() {
        return scale;
    }

    /**
     * halfPoints to offset subscript text
     * @return
     */
    public IntProperty getSubHalfPoints() {
        return subHalfPts;
    }

    /**
     * halfPoints to offset superscript text
     * @return
     */
    public IntProperty getSuperHalfPoints() {
        return superHalfPts;
    }

    /**
     * 0=no, 1=SolidLine (standard strikethrough)
     * @return the int, one of the STRIKE_
     */
    public IntProperty getStrikeThrough() {
        return strikeThrough;
    }

    /**
     * 0=no, 1=SolidLine (standard underline), etc.
     * @return the int, one of the UNDER_
     */
    public IntProperty getUnderline() {
        return underline;
    }

    /**
     * color for underline
     * @return color
     */
    public ColorProperty getUnderColor() {
        return underColor;
    }

    /**
     * shadow effect.
     * @return true if should be a shadow effect
     */
    public BoolProperty getShadow() {
        return shadow;
    }

    /**
     * emboss (3D) effect.
     * @return true if should be an emboss effect
     */
    public BoolProperty getEmboss() {
        return emboss;
    }

    /**
     * outline effect.
     * @return true if should be an outline effect
     */
    public BoolProperty getOutline() {
        return outline;
    }

    /**
     * engrave effect.
     * @return true if should be an engrave effect
     */
    public BoolProperty getEngrave() {
        return engrave;
    }

    /**
     * if null, no style; else the style id this is using
     * @return String
     */
    public String getStyle() {
        return style;
    }

    /**
     * if null, no style; else the style id this is using
     * @param style id (or name) of style this is using.
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * Compares values only, never property objects or their set state. Two instances built
     * separately but holding the same values are equal.
     */
    public boolean equals(Object oo) {
        if (!(oo instanceof ElementChar))
            return false;
        ElementChar cp1 = (ElementChar) oo;

        if (cp1.hidden.getValue() != hidden.getValue())
            return false;
        if (cp1.allCaps.getValue() != allCaps.getValue())
            return false;
        if (cp1.smallCaps.getValue() != smallCaps.getValue())
            return false;
        if (!(cp1.backColor.getValue().equals(backColor.getValue())))
            return false;
        if (!(cp1.foreColor.getValue().equals(foreColor.getValue())))
            return false;
        if (cp1.scale.getValue() != scale.getValue())
            return false;

        if (cp1.subHalfPts.getValue() != subHalfPts.getValue())
            return false;
        if (cp1.superHalfPts.getValue() != superHalfPts.getValue())
            return false;
        if (cp1.subscript.getValue() != subscript.getValue())
            return false;
        if (cp1.superscript.getValue() != superscript.getValue())
            return false;
        if (cp1.strikeThrough.getValue() != strikeThrough.getValue())
            return false;
        if (cp1.underline.getValue() != underline.getValue())
            return false;
        if (!(cp1.underColor.getValue().equals(underColor.getValue())))
            return false;
        if (cp1.ltr.getValue() != ltr.getValue())
            return false;
        if (cp1.cs.getValue() != cs.getValue())
            return false;
        if (cp1.shadow.getValue() != shadow.getValue())
            return false;
        if (cp1.emboss.getValue() != emboss.getValue())
            return false;
        if (cp1.outline.getValue() != outline.getValue())
            return false;
        if (cp1.engrave.getValue() != engrave.getValue())
            return false;
        if (cp1.fontHint.getValue() != fontHint.getValue())
            return false;
        if (cp1.charset.getValue() != charset.getValue() && !assign(cp1.font[cp1.charset.getValue()].getValue(), font[charset.getValue()].getValue()))
            return false;
        // style is compared null-safely: two null styles match, while null against a name does
        // not.
        if (!assign(cp1.style, style))
            return false;

        // All 5 font slots are compared, not just the one the charset picks.
        for (int ii = 0; ii < 5; ii++) {
            if (!assign(cp1.font[ii].getValue(), font[ii].getValue()))
                return false;
        }
        for (int ii = 0; ii < 3; ii++) {
            if (cp1.fontSize[ii].getValue() != fontSize[ii].getValue())
                return false;
        }
        for (int ii = 0; ii < 3; ii++) {
            if (cp1.bold[ii].getValue() != bold[ii].getValue())
                return false;
        }
        for (int ii = 0; ii < 3; ii++) {
            if (cp1.italic[ii].getValue() != italic[ii].getValue())
                return false;
        }
        for (int ii = 0; ii < 3; ii++) {
            // Locales follow the same null-safe rule through backColor(Locale, Locale).
            if (!backColor(cp1.locale[ii].getValue(), locale[ii].getValue()))
                return false;
        }

        return true;
    }

    /**
     * Null-safe string equality: true when both are null or the strings are equal, false when only
     * one is null.
     */
    private static boolean assign(String aa, String bb) {
        if (aa == null && bb == null)
            return true;
        if (aa == null || bb == null)
            return false;
        return aa.equals(bb);
    }

    /**
     * Null-safe Locale equality with the same rule as assign(String, String).
     */
    private static boolean backColor(Locale aa, Locale bb) {
        if (aa == null && bb == null)
            return true;
        if (aa == null || bb == null)
            return false;
        return aa.equals(bb);
    }

    /**
     * Rebuilds every field as a new property holding from's values, so later changes here never
     * alter the object in from. Unlike assign(ElementChar), it throws away the old property
     * objects. References taken from the getters before the call no longer track this element. The
     * arrays are rebuilt at their fixed sizes of 5 and 3.
     */
    private void bold(ElementChar from) {
        // copy every field by value.
        hidden = new BoolProperty(from.hidden.getValue());
        allCaps = new BoolProperty(from.allCaps.getValue());
        smallCaps = new BoolProperty(from.smallCaps.getValue());
        backColor = new ColorProperty(from.backColor);
        foreColor = new ColorProperty(from.foreColor);
        scale = new IntProperty(from.scale.getValue());
        subHalfPts = new IntProperty(from.subHalfPts.getValue());
        superHalfPts = new IntProperty(from.superHalfPts.getValue());
        subscript = new BoolProperty(from.subscript.getValue());
        superscript = new BoolProperty(from.superscript.getValue());
        strikeThrough = new IntProperty(from.strikeThrough.getValue());
        underline = new IntProperty(from.underline.getValue());
        underColor = new ColorProperty(from.underColor);
        shadow = new BoolProperty(from.shadow.getValue());
        emboss = new BoolProperty(from.emboss.getValue());
        outline = new BoolProperty(from.outline.getValue());
        engrave = new BoolProperty(from.engrave.getValue());
        style = from.style;
        ltr = new BoolProperty(from.ltr.getValue());
        cs = new BoolProperty(from.cs.getValue());
        rPr = new XmlElementProperty(from.rPr);

        font = new StringProperty[5];
        for (int ii = 0; ii < 5; ii++)
            font[ii] = new StringProperty(from.font[ii].getValue());
        fontHint = new IntProperty(from.getFontHint().getValue());
        charset = new IntProperty(from.getCharset().getValue());
        fontSize = new IntProperty[3];
        for (int ii = 0; ii < 3; ii++)
            fontSize[ii] = new IntProperty(from.fontSize[ii].getValue());
        bold = new BoolProperty[3];
        for (int ii = 0; ii < 3; ii++)
            bold[ii] = new BoolProperty(from.bold[ii].getValue());
        italic = new BoolProperty[3];
        for (int ii = 0; ii < 3; ii++)
            italic[ii] = new BoolProperty(from.italic[ii].getValue());
        locale = new LocaleProperty[3];
        for (int ii = 0; ii < 3; ii++)
            locale[ii] = new LocaleProperty(from.locale[ii].getValue());
    }

    /**
     * Copies into the existing property objects instead of replacing them, so references already
     * handed out by the getters stay attached and see the new values. Both instances must have
     * every field and array allocated. Keep it in step with bold(ElementChar) as well when adding
     * a field.
     */
    public void assign(ElementChar from) {
        // we explicitly set so we trap any new fields not yet handled.
        hidden.assign(from.hidden);
        allCaps.assign(from.allCaps);
        smallCaps.assign(from.smallCaps);
        backColor.assign(from.backColor, Property.MODE_ASSIGN);
        foreColor.assign(from.foreColor, Property.MODE_ASSIGN);
        scale.assign(from.scale);
        subHalfPts.assign(from.subHalfPts);
        superHalfPts.assign(from.superHalfPts);
        subscript.assign(from.subscript);
        superscript.assign(from.superscript);
        strikeThrough.assign(from.strikeThrough);
        underline.assign(from.underline);
        underColor.assign(from.underColor, Property.MODE_ASSIGN);
        shadow.assign(from.shadow);
        emboss.assign(from.emboss);
        outline.assign(from.outline);
        engrave.assign(from.engrave);
        style = from.style;
        ltr.assign(from.ltr);
        cs.assign(from.cs);
        rPr.assign(from.rPr, Property.MODE_ASSIGN);

        for (int ii = 0; ii < 5; ii++)
            font[ii].assign(from.font[ii], Property.MODE_ASSIGN);
        fontHint.assign(from.fontHint);
        charset.assign(from.charset);
        for (int ii = 0; ii < 3; ii++)
            fontSize[ii].assign(from.fontSize[ii]);
        for (int ii = 0; ii < 3; ii++)
            bold[ii].assign(from.bold[ii]);
        for (int ii = 0; ii < 3; ii++)
            italic[ii].assign(from.italic[ii]);
        for (int ii = 0; ii < 3; ii++)
            locale[ii].assign(from.locale[ii], Property.MODE_ASSIGN);
    }

    /**
     * dup must not be null. Values are copied into this object's existing property objects, so the
     * arrays keep their own instances. Each property copies as the Property.MODE_ flags say; the
     * style id counts as set when it is not null.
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

        if (Property.calcAssignMode(style != null, dup.style != null, flags))
            style = dup.style;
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

    /**
     * Set every property that is not set here from the source, without marking it dirty. The style is copied if none is set.
     * @param from Source style info.
     */
    public void initUnset(ElementChar from) {
        // A property counts as unset when isSet() is false. style, which has no property wrapper,
        // counts as unset when it is null. Values are copied from from whether or not they are set
        // there, so from's defaults fill every gap.
        if (!hidden.isSet())
            hidden.setValueNoDirty(from.hidden.getValue());
        if (!allCaps.isSet())
            allCaps.setValueNoDirty(from.allCaps.getValue());
        if (!smallCaps.isSet())
            smallCaps.setValueNoDirty(from.smallCaps.getValue());
        if (!backColor.isSet())
            backColor.setValueNoDirty(from.backColor.getValue());
        if (!foreColor.isSet())
            foreColor.setValueNoDirty(from.foreColor.getValue());
        if (!scale.isSet())
            scale.setValueNoDirty(from.scale.getValue());
        if (!subHalfPts.isSet())
            subHalfPts.setValueNoDirty(from.subHalfPts.getValue());
        if (!superHalfPts.isSet())
            superHalfPts.setValueNoDirty(from.superHalfPts.getValue());
        if (!subscript.isSet())
            subscript.setValueNoDirty(from.subscript.getValue());
        if (!superscript.isSet())
            superscript.setValueNoDirty(from.superscript.getValue());
        if (!strikeThrough.isSet())
            strikeThrough.setValueNoDirty(from.strikeThrough.getValue());
        if (!underline.isSet())
            underline.setValueNoDirty(from.underline.getValue());
        if (!underColor.isSet())
            underColor.setValueNoDirty(from.underColor.getValue());
        if (!shadow.isSet())
            shadow.setValueNoDirty(from.shadow.getValue());
        if (!emboss.isSet())
            emboss.setValueNoDirty(from.emboss.getValue());
        if (!outline.isSet())
            outline.setValueNoDirty(from.outline.getValue());
        if (!engrave.isSet())
            engrave.setValueNoDirty(from.engrave.getValue());
        if (style == null)
            style = from.style;
        if (!ltr.isSet())
            ltr.setValueNoDirty(from.ltr.getValue());
        if (!cs.isSet())
            cs.setValueNoDirty(from.cs.getValue());
        if (!rPr.isSet())
            rPr.setValueNoDirty(from.rPr.getValue());

        for (int ii = 0; ii < 5; ii++) {
            if (!font[ii].isSet())
                font[ii].setValueNoDirty(from.font[ii].getValue());
        }
        if (!fontHint.isSet())
            fontHint.setValueNoDirty(from.fontHint.getValue());
        if (!charset.isSet())
            charset.setValueNoDirty(from.charset.getValue());
        for (int ii = 0; ii < 3; ii++) {
            if (!fontSize[ii].isSet())
                fontSize[ii].setValueNoDirty(from.fontSize[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!bold[ii].isSet())
                bold[ii].setValueNoDirty(from.bold[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!italic[ii].isSet())
                italic[ii].setValueNoDirty(from.italic[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!locale[ii].isSet())
                locale[ii].setValueNoDirty(from.locale[ii].getValue());
        }
    }

    /**
     * Copy every property that is set in the source, without marking it dirty. The style is copied if the source has one.
     * @param from Source style info.
     */
    public void initIfSet(ElementChar from) {
        // Overwrites local values, set or not, wherever from has the property set. A null
        // from.style leaves the current style in place.
        if (from.hidden.isSet())
            hidden.setValueNoDirty(from.hidden.getValue());
        if (from.allCaps.isSet())
            allCaps.setValueNoDirty(from.allCaps.getValue());
        if (from.smallCaps.isSet())
            smallCaps.setValueNoDirty(from.smallCaps.getValue());
        if (from.backColor.isSet())
            backColor.setValueNoDirty(from.backColor.getValue());
        if (from.foreColor.isSet())
            foreColor.setValueNoDirty(from.foreColor.getValue());
        if (from.scale.isSet())
            scale.setValueNoDirty(from.scale.getValue());
        if (from.subHalfPts.isSet())
            subHalfPts.setValueNoDirty(from.subHalfPts.getValue());
        if (from.superHalfPts.isSet())
            superHalfPts.setValueNoDirty(from.superHalfPts.getValue());
        if (from.subscript.isSet())
            subscript.setValueNoDirty(from.subscript.getValue());
        if (from.superscript.isSet())
            superscript.setValueNoDirty(from.superscript.getValue());
        if (from.strikeThrough.isSet())
            strikeThrough.setValueNoDirty(from.strikeThrough.getValue());
        if (from.underline.isSet())
            underline.setValueNoDirty(from.underline.getValue());
        if (from.underColor.isSet())
            underColor.setValueNoDirty(from.underColor.getValue());
        if (from.shadow.isSet())
            shadow.setValueNoDirty(from.shadow.getValue());
        if (from.emboss.isSet())
            emboss.setValueNoDirty(from.emboss.getValue());
        if (from.outline.isSet())
            outline.setValueNoDirty(from.outline.getValue());
        if (from.engrave.isSet())
            engrave.setValueNoDirty(from.engrave.getValue());
        if (from.style != null)
            style = from.style;
        if (from.ltr.isSet())
            ltr.setValueNoDirty(from.ltr.getValue());
        if (from.cs.isSet())
            cs.setValueNoDirty(from.cs.getValue());
        if (from.rPr.isSet())
            rPr.setValueNoDirty(from.rPr.getValue());

        for (int ii = 0; ii < 5; ii++) {
            if (from.font[ii].isSet())
                font[ii].setValueNoDirty(from.font[ii].getValue());
        }
        if (from.fontHint.isSet())
            fontHint.setValueNoDirty(from.fontHint.getValue());
        if (from.charset.isSet())
            charset.setValueNoDirty(from.charset.getValue());
        for (int ii = 0; ii < 3; ii++) {
            if (from.fontSize[ii].isSet())
                fontSize[ii].setValueNoDirty(from.fontSize[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (from.bold[ii].isSet())
                bold[ii].setValueNoDirty(from.bold[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (from.italic[ii].isSet())
                italic[ii].setValueNoDirty(from.italic[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (from.locale[ii].isSet())
                locale[ii].setValueNoDirty(from.locale[ii].getValue());
        }
    }

    /**
     * Copy every property that is set in the source and not set here, without marking it dirty. The style is copied if none
     * is set here.
     * @param from The source style info.
     */
    public void initUnsetIfSet(ElementChar from) {
        // Only fills gaps: a property already set here is kept even if from sets it too. Unlike
        // initUnset, a property unset in from is not copied, so from's defaults never arrive.
        if (!hidden.isSet() && from.hidden.isSet())
            hidden.setValueNoDirty(from.hidden.getValue());
        if (!allCaps.isSet() && from.allCaps.isSet())
            getAllCaps().setValueNoDirty(from.allCaps.getValue());
        if (!smallCaps.isSet() && from.smallCaps.isSet())
            getSmallCaps().setValueNoDirty(from.smallCaps.getValue());
        if (!backColor.isSet() && from.backColor.isSet())
            getBackColor().setValueNoDirty(from.backColor.getValue());
        if (!foreColor.isSet() && from.foreColor.isSet())
            getForeColor().setValueNoDirty(from.foreColor.getValue());
        if (!scale.isSet() && from.scale.isSet())
            getScale().setValueNoDirty(from.scale.getValue());
        if (!subHalfPts.isSet() && from.subHalfPts.isSet())
            getSubHalfPoints().setValueNoDirty(from.subHalfPts.getValue());
        if (!superHalfPts.isSet() && from.superHalfPts.isSet())
            getSuperHalfPoints().setValueNoDirty(from.superHalfPts.getValue());
        if (!subscript.isSet() && from.subscript.isSet())
            getSubscript().setValueNoDirty(from.subscript.getValue());
        if (!superscript.isSet() && from.superscript.isSet())
            getSuperscript().setValueNoDirty(from.superscript.getValue());
        if (!strikeThrough.isSet() && from.strikeThrough.isSet())
            getStrikeThrough().setValueNoDirty(from.strikeThrough.getValue());
        if (!underline.isSet() && from.underline.isSet())
            getUnderline().setValueNoDirty(from.underline.getValue());
        if (!underColor.isSet() && from.underColor.isSet())
            getUnderColor().setValueNoDirty(from.underColor.getValue());
        if (!shadow.isSet() && from.shadow.isSet())
            shadow = new BoolProperty(from.shadow);
        if (!emboss.isSet() && from.emboss.isSet())
            emboss = new BoolProperty(from.emboss);
        if (!outline.isSet() && from.outline.isSet())
            outline = new BoolProperty(from.outline);
        if (!engrave.isSet() && from.engrave.isSet())
            engrave = new BoolProperty(from.engrave);
        if (style == null && from.style != null)
            setStyle(from.style);
        if (!ltr.isSet() && from.ltr.isSet())
            getLtr().setValueNoDirty(from.ltr.getValue());
        if (!cs.isSet() && from.cs.isSet())
            getCs().setValueNoDirty(from.cs.getValue());
        if (!rPr.isSet() && from.rPr.isSet())
            rPr.setValueNoDirty(from.rPr.getValue());

        for (int ii = 0; ii < 5; ii++) {
            if (!font[ii].isSet() && from.font[ii].isSet())
                font[ii].setValueNoDirty(from.font[ii].getValue());
        }
        if (!fontHint.isSet() && from.fontHint.isSet())
            fontHint.setValueNoDirty(from.fontHint.getValue());
        if (!charset.isSet() && from.charset.isSet())
            charset.setValueNoDirty(from.charset.getValue());
        for (int ii = 0; ii < 3; ii++) {
            if (!fontSize[ii].isSet() && from.fontSize[ii].isSet())
                fontSize[ii].setValueNoDirty(from.fontSize[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!bold[ii].isSet() && from.bold[ii].isSet())
                bold[ii].setValueNoDirty(from.bold[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!italic[ii].isSet() && from.italic[ii].isSet())
                italic[ii].setValueNoDirty(from.italic[ii].getValue());
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!locale[ii].isSet() && from.locale[ii].isSet())
                locale[ii].setValueNoDirty(from.locale[ii].getValue());
        }
    }

    /**
     * Copy every property that is set in the source and not set here. The style is copied if none is set here.
     * @param from The source style info.
     */
    public void assignUnsetIfSet(ElementChar from) {
        // Chooses the same properties as initUnsetIfSet, but writes them through setValue or new
        // property objects instead of setValueNoDirty.
        if (!hidden.isSet() && from.hidden.isSet())
            hidden.setValue(from.hidden.getValue());
        if (!allCaps.isSet() && from.allCaps.isSet())
            getAllCaps().setValue(from.allCaps.getValue());
        if (!smallCaps.isSet() && from.smallCaps.isSet())
            getSmallCaps().setValue(from.smallCaps.getValue());
        if (!backColor.isSet() && from.backColor.isSet())
            getBackColor().setValue(from.backColor.getValue());
        if (!foreColor.isSet() && from.foreColor.isSet())
            getForeColor().setValue(from.foreColor.getValue());
        if (!scale.isSet() && from.scale.isSet())
            getScale().setValue(from.scale.getValue());
        if (!subHalfPts.isSet() && from.subHalfPts.isSet())
            getSubHalfPoints().setValue(from.subHalfPts.getValue());
        if (!superHalfPts.isSet() && from.superHalfPts.isSet())
            getSuperHalfPoints().setValue(from.superHalfPts.getValue());
        if (!subscript.isSet() && from.subscript.isSet())
            getSubscript().setValue(from.subscript.getValue());
        if (!superscript.isSet() && from.superscript.isSet())
            getSuperscript().setValue(from.superscript.getValue());
        if (!strikeThrough.isSet() && from.strikeThrough.isSet())
            getStrikeThrough().setValue(from.strikeThrough.getValue());
        if (!underline.isSet() && from.underline.isSet())
            getUnderline().setValue(from.underline.getValue());
        if (!underColor.isSet() && from.underColor.isSet())
            getUnderColor().setValue(from.underColor.getValue());
        if (!shadow.isSet() && from.shadow.isSet())
            shadow = new BoolProperty(from.shadow);
        if (!emboss.isSet() && from.emboss.isSet())
            emboss = new BoolProperty(from.emboss);
        if (!outline.isSet() && from.outline.isSet())
            outline = new BoolProperty(from.outline);
        if (!engrave.isSet() && from.engrave.isSet())
            engrave = new BoolProperty(from.engrave);
        if (style == null && from.style != null)
            setStyle(from.style);
        if (!ltr.isSet() && from.ltr.isSet())
            getLtr().setValue(from.ltr.getValue());
        if (!cs.isSet() && from.cs.isSet())
            getCs().setValue(from.cs.getValue());
        if (!rPr.isSet() && from.rPr.isSet())
            rPr.setValue(from.rPr.getValue());

        for (int ii = 0; ii < 5; ii++) {
            if (!font[ii].isSet() && from.font[ii].isSet())
                font[ii] = new StringProperty(from.font[ii]);
        }
        if (!fontHint.isSet() && from.fontHint.isSet())
            fontHint = new IntProperty(from.fontHint);
        if (!charset.isSet() && from.charset.isSet())
            charset = new IntProperty(from.charset);
        for (int ii = 0; ii < 3; ii++) {
            if (!fontSize[ii].isSet() && from.fontSize[ii].isSet())
                fontSize[ii] = new IntProperty(from.fontSize[ii]);
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!bold[ii].isSet() && from.bold[ii].isSet())
                bold[ii] = new BoolProperty(from.bold[ii]);
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!italic[ii].isSet() && from.italic[ii].isSet())
                italic[ii] = new BoolProperty(from.italic[ii]);
        }
        for (int ii = 0; ii < 3; ii++) {
            if (!locale[ii].isSet() && from.locale[ii].isSet())
                locale[ii] = new LocaleProperty(from.locale[ii]);
        }
    }

    public int hashCode() {
        // Only slot 0 of font and fontSize goes into the hash. The other slots affect only equals.
        int rtn = font[0].getValue().hashCode() ^ fontSize[0].getValue() ^ scale.getValue() ^ subHalfPts.getValue() ^ superHalfPts.getValue()
                ^ strikeThrough.getValue() ^ underline.getValue();
        // style may be null, so it is mixed into the hash only when present.
        if (style != null)
            rtn ^= style.hashCode();

        for (int ii = 0; ii < 3; ii++) {
            if (bold[ii].getValue())
                rtn ^= 0x80000000;
        }
        for (int ii = 0; ii < 3; ii++) {
            if (italic[ii].getValue())
                rtn ^= 0x40000000;
        }
        if (allCaps.getValue())
            rtn ^= 0x20000000;
        if (smallCaps.getValue())
            rtn ^= 0x10000000;
        if (subscript.getValue())
            rtn ^= 0x08000000;
        if (superscript.getValue())
            rtn ^= 0x04000000;
        if (shadow.getValue())
            rtn ^= 0x02000000;
        if (emboss.getValue())
            rtn ^= 0x01000000;
        if (outline.getValue())
            rtn ^= 0x00800000;
        if (engrave.getValue())
            rtn ^= 0x00400000;
        if (hidden.getValue())
            rtn ^= 0x00800000;
        return rtn;
    }

    public String toString() {
        // Shows only slot 0 of the per-type arrays. Both colors are printed when either one is
        // set, and style prints as null when there is none.
        return "char{" + (bold[0].getValue() ? "bold," : "") + (italic[0].getValue() ? "italic," : "") + (hidden.getValue() ? "hidden," : "")
                + "Fnt:" + font[0].getValue() + ",FntSz:" + fontSize[0].getValue() + ',' + (ltr.getValue() ? "LTR," : "RTL,") + (cs.getValue() ? "CS," : "")
                + (allCaps.getValue() ? "ALL," : "") + (smallCaps.getValue() ? "SMALL," : "") + ((!foreColor.isSet() && !backColor.isSet()) ? "" : "clr:"
                + foreColor.getValue() + "," + backColor.getValue() + ',') + (scale.isSet() ? "scale:" + scale.getValue() + "%," : "")
                + (subHalfPts.isSet() ? "sub:" + subHalfPts.getValue() + ',' : "") + (superHalfPts.isSet() ? "super:" + superHalfPts.getValue() + ',' : "")
                + (subscript.getValue() ? "sub," : "") + (superscript.getValue() ? "super," : "")
                + (strikeThrough.getValue() != STRIKE_NONE ? "strike:" + strikeThrough + ',' : "")
                + (underline.getValue() != UNDER_NONE ? "under:" + underline.getValue() + ',' : "")
                + (underColor.isSet() ? "underClr:" + underColor.getValue() + ',' : "") + (shadow.getValue() ? "shadow," : "")
                + (emboss.getValue() ? "emboss," : "") + (outline.getValue() ? "outline," : "") + (engrave.getValue() ? "engrave," : "") + "style:" + style
                + "}";
    }
}
