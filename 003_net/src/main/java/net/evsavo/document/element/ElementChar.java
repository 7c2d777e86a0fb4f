package net.evsavo.document.element;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.LocaleProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.XmlElementProperty;
import net.evsavo.document.element.word.FitTextProperty;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.xml.XmlElement;

/**
 * A set of character properties.
 */
public class ElementChar extends Element {
    /**
     * Values stored in strikeThrough.
     */
    static final public int STRIKE_NONE = 0;
    static final public int STRIKE_SINGLE = 1;
    static final public int STRIKE_DOUBLE = 2;
    /**
     * Values stored in vertAlign; getVerticalShift and getDisplayedFontSize treat any value other
     * than baseline as shifted.
     */
    static final public int VERT_ALIGN_BASELINE = 0;
    static final public int VERT_ALIGN_SUPERSCRIPT = 1;
    static final public int VERT_ALIGN_SUBSCRIPT = 2;

    /** Resolves a toggle property against the inherited boolean value. */
    public static class ProcessToggle implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object source, Object dest, int currentAttribute, int currentPosition) {
            // The inherited value is unboxed by the branches below, so it must not be null. The
            // resolvers in this class always pass a non-null default.
            Boolean sourceValue = (Boolean) source;
            ToggleProp dp = (ToggleProp) dest;
            // Attributes 7 and 3 treat states 0 and 1 as absolute values rather than as toggles.
            if (currentAttribute == 7 || currentAttribute == 3) {
                switch (dp.getState()) {
                    case 1:
                        return new PropertyChaining.ProcessStatus(Boolean.TRUE, true);
                    case 0:
                        return new PropertyChaining.ProcessStatus(Boolean.FALSE, true);
                    // State 2 gives true for attribute 3 and inverts the inherited value for
                    // attribute 7. Any other state for these two attributes falls through to the
                    // toggle rule below.
                    case 2:
                        if (currentAttribute == 3)
                            return new PropertyChaining.ProcessStatus(Boolean.TRUE, true);
                        else
                            return new PropertyChaining.ProcessStatus(!sourceValue, true);
                }
            }

            // Toggle rule: state 0 keeps the inherited value and any nonzero state flips it. For
            // example, inherited true with state 1 gives false.
            return new PropertyChaining.ProcessStatus((sourceValue ^ (dp.getState() != 0)), true);
        }
    }

    /**
     * The font info for this char.
     */
    private FontProperty font;

    /**
     * The char set that the font name, font size, bold, italic and locale lookups are based on
     * (2 = complex script/bidi, 3 = east asian, else latin).
     */
    private int charset;

    /**
     * The font name for this char. If set, it is returned by getFontName instead of the name from font.
     */
    private String fontname;

    /**
     * The font size of the latin text.
     */
    private IntProperty fontSize;

    /**
     * The font size of the complex script text.
     */
    private IntProperty fontSizeCs;

    /**
     * Whether the latin text is bold.
     */
    private BoolProperty bold;

    /**
     * Whether the complex script text is bold.
     */
    private BoolProperty boldCs;

    /**
     * Whether the latin text is italic.
     */
    private BoolProperty italic;

    /**
     * Whether the complex script text is italic.
     */
    private BoolProperty italicCs;

    /**
     * The underline style for this object.
     */
    private UnderlineProperty underline;

    /**
     * The language of the text.
     */
    private LangProperty lang;

    /**
     * Background color for this object.
     */
    private ColorProperty backColor;

    /**
     * Foreground color for this object.
     */
    private ColorProperty foreColor;

    /**
     * Hidden.
     */
    private BoolProperty hidden;

    /**
     * Put the text in all capital letters.
     */
    private BoolProperty allCaps;

    /**
     * Put the text in small caps.
     */
    private BoolProperty smallCaps;

    /**
     * Left to right.
     */
    private BoolProperty ltr;

    /**
     * Complex script.
     */
    private BoolProperty cs;

    /**
     * Shadow.
     */
    private BoolProperty shadow;

    /**
     * Emboss.
     */
    private BoolProperty emboss;

    /**
     * Outline.
     */
    private BoolProperty outline;

    /**
     * Engrave.
     */
    private BoolProperty engrave;

    /**
     * Scaling for this object.
     */
    private IntProperty scale;

    /**
     * Whether text should have strikethrough for this object - 0, 1 or 2.
     */
    private IntProperty strikeThrough;

    /**
     * Vertical position. If set, overrides the vertical align in getVerticalShift.
     */
    private IntProperty position;

    /**
     * 0-baseline (normal), 1-sup, 2-sub.
     */
    private IntProperty vertAlign;

    /**
     * The rPr element, created on demand.
     */
    private XmlElementProperty rPr;

    /**
     * Reference to a pre-defined style for this object.
     */
    private StringProperty style;

    private StringProperty bdr;

    private FitTextProperty fitText;

    private IntProperty kern;

    private IntProperty spacing;

    /**
     * Creates a ElementChar with default properties.
     */
    public ElementChar() {
        initDefaults();
    }

    /**
     * Constructor with properties set to that of the paragraph (style) and document defaults.
     *
     * @param para parent paragraph. If null properties are set to the defaults.
     */
    public ElementChar(ElementPara para) {
        // A missing paragraph is traced but not rejected; the element falls back to plain
        // defaults.
        if (para == null) {
            DebugTrace.trace();
            initDefaults();
            return;
        }
        DocHeader dh = para.getProps().getHeader();
        initFromHeader(dh);

        // the paragraph style overrides the document defaults.
        ParaStyle pStyle = dh.getStyle(para.getProps().getStyle().getValue());
        // The style is applied after the header defaults so its values override them. An unknown
        // style name yields null and leaves the document defaults in place.
        if (pStyle != null)
            assign(pStyle.getChar(), Property.MODE_INIT_SRC_SET);
    }

    /**
     * Constructor with properties set to document defaults.
     *
     * @param dh parent document header.
     */
    public ElementChar(DocHeader dh) {
        // A null header gives plain defaults instead of an exception.
        if (dh == null)
            initDefaults();
        else
            initFromHeader(dh);
    }

    // copy constructor
    public ElementChar(ElementChar from) {
        // Full copy: the new element owns its own property objects.
        super(from);
        copyFrom(from, true);
    }

    // constructor with copy option. If true then same as copy constructor, if false the property objects are shared.
    public ElementChar(ElementChar from, boolean fullCopy) {
        // With fullCopy false, changes made through either element are seen by both.
        super(from);
        copyFrom(from, fullCopy);
    }

    /**
     * Initialize the character properties based on the properties of the document in which it appears.
     *
     * @param dh document header.
     */
    private void initFromHeader(DocHeader dh) {
        // The defaults must come first so that every property object exists before assign writes
        // into it.
        initDefaults();

        // start with doc default (NOT style default)
        ElementChar from = dh.getCharProps();
        assign(from, Property.MODE_INIT_DEST_UNSET);

        // for bidi documents take the ltr setting of the document
        if (dh.isBidi())
            getLtr().setValue(from.getLtr().getValue());
    }

    // 0 = new default properties, 1 = shares the property objects, 3 = full copy.
    public ElementChar duplicate(int fullCopy, int max) {
        // Any other value, 2 included, throws IllegalArgumentException.
        switch (fullCopy) {
            case 0:
                return new ElementChar();

            case 1:
                return new ElementChar(this, false);

            case 3:
                return new ElementChar(this);
        }
        throw new IllegalArgumentException("unknown copyProps = " + fullCopy);
    }

    /**
     * With fullCopy false the property objects are shared, so a change made through one element is
     * seen by the other. The fields charset and fontname are plain values and are copied in both
     * modes.
     */
    private void copyFrom(ElementChar from, boolean fullCopy) {
        // deep copy of the properties if fullCopy, else the property objects are shared.
        if (fullCopy) {
            hidden = new BoolProperty(from.hidden);
            allCaps = new BoolProperty(from.allCaps);
            smallCaps = new BoolProperty(from.smallCaps);
            backColor = new ColorProperty(from.backColor);
            foreColor = new ColorProperty(from.foreColor);
            scale = new IntProperty(from.scale);
            position = new IntProperty(from.position);
            vertAlign = new IntProperty(from.vertAlign);
            strikeThrough = new IntProperty(from.strikeThrough);
            underline = new UnderlineProperty(from.underline);
            shadow = new BoolProperty(from.shadow);
            emboss = new BoolProperty(from.emboss);
            outline = new BoolProperty(from.outline);
            engrave = new BoolProperty(from.engrave);
            style = new StringProperty(from.style);
            ltr = new BoolProperty(from.ltr);
            cs = new BoolProperty(from.cs);

            font = new FontProperty(from.font);
            charset = from.charset;
            fontname = from.fontname;
            fontSize = new IntProperty(from.fontSize);
            fontSizeCs = new IntProperty(from.fontSizeCs);
            bold = new BoolProperty(from.bold);
            boldCs = new BoolProperty(from.boldCs);
            italic = new BoolProperty(from.italic);
            italicCs = new BoolProperty(from.italicCs);
            lang = new LangProperty(from.lang);
            bdr = new StringProperty(from.bdr);
            fitText = new FitTextProperty(from.fitText);
            kern = new IntProperty(from.kern);
            spacing = new IntProperty(from.spacing);
            // A source without rPr leaves rPr null here, and it is created later on first use.
            if (from.rPr != null)
                rPr = new XmlElementProperty(from.rPr);
        }
        else {
            hidden = from.hidden;
            allCaps = from.allCaps;
            smallCaps = from.smallCaps;
            backColor = from.backColor;
            foreColor = from.foreColor;
            scale = from.scale;
            position = from.position;
            vertAlign = from.vertAlign;
            strikeThrough = from.strikeThrough;
            underline = from.underline;
            shadow = from.shadow;
            emboss = from.emboss;
            outline = from.outline;
            engrave = from.engrave;
            style = from.style;
            ltr = from.ltr;
            cs = from.cs;

            font = from.font;
            charset = from.charset;
            fontname = from.fontname;
            fontSize = from.fontSize;
            fontSizeCs = from.fontSizeCs;
            bold = from.bold;
            boldCs = from.boldCs;
            italic = from.italic;
            italicCs = from.italicCs;
            lang = from.lang;
            bdr = from.bdr;
            fitText = from.fitText;
            kern = from.kern;
            spacing = from.spacing;

            rPr = from.rPr;
        }
    }

    /**
     * The field fontname is not touched here, so on a new element it stays null and getFontName
     * uses the char set lookup.
     */
    private void initDefaults() {
        hidden = new BoolProperty();
        allCaps = new BoolProperty();
        smallCaps = new BoolProperty();
        backColor = new ColorProperty(RgbProperty.WHITE);
        foreColor = new ColorProperty(RgbProperty.BLACK);
        // The scale is printed as a percent in toString, so 100 is unscaled.
        scale = new IntProperty(100);
        position = new IntProperty();
        vertAlign = new IntProperty(VERT_ALIGN_BASELINE);
        strikeThrough = new IntProperty(STRIKE_NONE);
        underline = new UnderlineProperty();
        shadow = new BoolProperty();
        emboss = new BoolProperty();
        outline = new BoolProperty();
        engrave = new BoolProperty();
        style = new StringProperty();
        // Text is left to right unless a document or style says otherwise.
        ltr = new BoolProperty(true);
        cs = new BoolProperty(false);

        font = new FontProperty();
        charset = 0;
        fontSize = new IntProperty(20);
        fontSizeCs = new IntProperty(20);
        bold = new BoolProperty();
        boldCs = new BoolProperty();
        italic = new BoolProperty();
        italicCs = new BoolProperty();
        lang = new LangProperty();
        bdr = new StringProperty();
        fitText = new FitTextProperty();
        kern = new IntProperty();
        spacing = new IntProperty();
    }

    public void setRPr(XmlElement rPr) {
        // Creates the rPr property on first use, so the value is never set on null.
        append();
        this.rPr.setValue(rPr);
    }

    public XmlElementProperty getRPr() {
        // Never returns null, because the property is created on first access.
        append();
        return rPr;
    }

    public int getType() {
        return TYPE_CHAR;
    }

    public BoolProperty getBold() {
        return bold;
    }

    public BoolProperty getBoldCs() {
        return boldCs;
    }

    public BoolProperty getBoldByRegion(int region) {
        // Region 2 selects the complex script value; every other region gets the latin value.
        return (region == 2) ? boldCs : bold;
    }

    public boolean isBold() {
        // Only char set 2 uses the complex script value; east asian (3) and all others use the
        // latin value.
        return (charset == 2) ? boldCs.getValue() : bold.getValue();
    }

    public BoolProperty getItalic() {
        return italic;
    }

    public BoolProperty getItalicCs() {
        return italicCs;
    }

    public BoolProperty getItalicByRegion(int region) {
        // Region 2 selects the complex script value; every other region gets the latin value.
        return (region == 2) ? italicCs : italic;
    }

    public boolean isItalic() {
        return (charset == 2) ? italicCs.getValue() : italic.getValue();
    }

    public LangProperty getLang() {
        return lang;
    }

    public LocaleProperty getLocale() {
        // Unlike the size, bold and italic, which have only latin and complex script values, the
        // locale has a separate east asian value.
        switch (charset) {
            case 2:
                return lang.getBidi();

            case 3:
                return lang.getEastAsia();

            default:
                return lang.getLatin();
        }
    }

    public FontProperty getFont() {
        return font;
    }

    /**
     * Get the name of the font of the text.
     *
     * @return the font name if set, else the name of the font for the char set.
     */
    public String getFontName() {
        // A name set through setFontName overrides the lookup for every char set until it is set
        // back to null.
        if (fontname != null)
            return fontname;
        return font.getFont(charset).getValue();
    }

    /**
     * Get the name of the font for the char set that applies.
     *
     * @return Name of the font for the char set.
     */
    public String getFontNameByCharset() {
        // This ignores any name set through setFontName.
        return font.getFont(charset).getValue();
    }

    /**
     * Set the font name for the text.
     *
     * @param name Name of font.
     */
    public void setFontName(String name) {
        fontname = name;
    }

    public IntProperty getFontSize() {
        return fontSize;
    }

    public IntProperty getFontSizeCs() {
        return fontSizeCs;
    }

    public IntProperty getFontSizeByRegion(int region) {
        // Region 2 selects the complex script value; every other region gets the latin value.
        return (region == 2) ? fontSizeCs : fontSize;
    }

    public int getFontSizeByCharset() {
        // Char set 2 uses the complex script size; all others use the latin size.
        return (charset == 2) ? fontSizeCs.getValue() : fontSize.getValue();
    }

    public int getCharset() {
        return charset;
    }

    /**
     * No range check; values other than 2 and 3 fall through to latin in every lookup.
     */
    public void setCharset(int charset) {
        this.charset = charset;
    }

    /**
     * Get the font size of this element for the given char set. If this is a complex script char set then the
     * complex script font size is used, else the latin font size. Reduced for superscript and subscript.
     *
     * @param charset Char set.
     * @return The font size.
     */
    public int getDisplayedFontSize(int charset) {
        int fontSize;
        if (charset == 2)
            fontSize = this.fontSizeCs.getValue();
        else
            fontSize = this.fontSize.getValue();
        // Any vertical align other than baseline reduces the size, including values outside 0 to
        // 2. The position property never changes the size.
        if (getVertAlign().getValue() != VERT_ALIGN_BASELINE)
            fontSize = reduceFontSizeForScript(fontSize);

        return fontSize;
    }

    /**
     * Calculate the font size to use for superscripted/subscripted elements, two thirds of the normal size.
     *
     * @param fontSize the normal font size.
     * @return Font size to use.
     */
    public static int reduceFontSizeForScript(int fontSize) {
        // The integer result truncates: 24 gives 16 and 20 gives 13.
        return fontSize * 2 / 3;
    }

    public static float reduceFontSizeForSmallCaps(float fontSize) {
        // There is no lower bound, so a size of 4 or less gives zero or a negative value.
        return fontSize - 4;
    }

    /**
     * Get vertical shift for this char. The position, if set, takes precedence over the vertical align.
     *
     * @return the shift.
     */
    public int getVerticalShift(int region) {
        // A nonzero position always wins, and an explicit position of 0 cannot be told apart from
        // unset, so it falls back to the vertical align. For example, position 3 gives 30,
        // superscript with font size 24 gives 48, and subscript with 24 gives -(192)/10 = -19.
        int pos = position.getValue();
        if (pos != 0)
            return pos * 10;

        switch (vertAlign.getValue()) {
            case VERT_ALIGN_SUPERSCRIPT:
                // Superscript shifts up by twice the size of the region's font; region 2 uses the
                // complex script size, any other region the latin size.
                return (region == 2 ? fontSizeCs.getValue() : fontSize.getValue()) * 2;

            case VERT_ALIGN_SUBSCRIPT:
                // Multiplying before dividing keeps the precision; the integer division truncates
                // toward zero, so 25 gives -20 and 24 gives -19.
                return -((region == 2 ? fontSizeCs.getValue() : fontSize.getValue()) * 8) / 10;

            default:
                return 0;
        }
    }

    /**
     * Get the font size for this element for its own char set.
     *
     * @return Font size to use.
     */
    public int getDisplayedFontSize() {
        // Uses the element's own char set, so an east asian element gets the latin size.
        return getDisplayedFontSize(charset);
    }

    public BoolProperty getHidden() {
        return hidden;
    }

    public BoolProperty getLtr() {
        return ltr;
    }

    public BoolProperty getCs() {
        return cs;
    }

    public BoolProperty getAllCaps() {
        return allCaps;
    }

    public BoolProperty getSmallCaps() {
        return smallCaps;
    }

    public IntProperty getPosition() {
        return position;
    }

    // 0-baseline (normal), 1-sup, 2-sub
    public IntProperty getVertAlign() {
        return vertAlign;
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

    /**
     * Get the strikethrough style of the text.
     *
     * @return STRIKE_NONE, STRIKE_SINGLE or STRIKE_DOUBLE.
     */
    public IntProperty getStrikeThrough() {
        return strikeThrough;
    }

    public UnderlineProperty getUnderline() {
        return underline;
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

    public StringProperty getBdr() {
        return bdr;
    }

    public FitTextProperty getFitText() {
        return fitText;
    }

    public IntProperty getKern() {
        return kern;
    }

    public IntProperty getSpacing() {
        return spacing;
    }

    /**
     * Check if the properties of two objects are the same. Letters are not compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementChar))
            return false;

        ElementChar that = (ElementChar)obj;

        // Properties are compared by value, not by identity. The fields fontname and rPr are
        // not compared.
        if (that.hidden.getValue() != hidden.getValue())
            return false;
        if (that.allCaps.getValue() != allCaps.getValue())
            return false;
        if (that.smallCaps.getValue() != smallCaps.getValue())
            return false;
        if (!that.backColor.equals(backColor))
            return false;
        if (!that.foreColor.equals(foreColor))
            return false;
        if (that.scale.getValue() != scale.getValue())
            return false;
        if (that.position.getValue() != position.getValue())
            return false;
        if (that.vertAlign.getValue() != vertAlign.getValue())
            return false;
        if (that.strikeThrough.getValue() != strikeThrough.getValue())
            return false;
        if (!that.underline.equals(underline))
            return false;
        if (that.ltr.getValue() != ltr.getValue())
            return false;
        if (that.cs.getValue() != cs.getValue())
            return false;
        if (that.shadow.getValue() != shadow.getValue())
            return false;
        if (that.emboss.getValue() != emboss.getValue())
            return false;
        if (that.outline.getValue() != outline.getValue())
            return false;
        if (that.engrave.getValue() != engrave.getValue())
            return false;

        if (!that.style.equals(style))
            return false;
        if (!that.bdr.equals(bdr))
            return false;

        if (!that.font.equals(font))
            return false;
        if (that.getCharset() != getCharset())
            return false;
        if (!that.fontSize.equals(fontSize))
            return false;
        if (!that.fontSizeCs.equals(fontSizeCs))
            return false;
        if (!that.bold.equals(bold))
            return false;
        if (!that.boldCs.equals(boldCs))
            return false;
        if (!that.italic.equals(italic))
            return false;
        if (!that.italicCs.equals(italicCs))
            return false;
        if (!that.lang.equals(lang))
            return false;
        if (that.fitText.getVal() != fitText.getVal())
            return false;
        if (that.kern.getValue() != kern.getValue())
            return false;
        if (that.spacing.getValue() != spacing.getValue())
            return false;

        return true;
    }

    /**
     * Set the properties to the set of differences given by change.
     *
     * @param change - the changed properties.
     */
    public void setDifferences(ElementChar change) {
        // The first pass runs this object's own properties through assign with one flag set, and
        // the second applies change on top, so the order of the two calls matters.
        assign(this, Property.MODE_INIT);
        assign(change, 1280);
    }

    /**
     * Assign the properties of from to this object, as selected by flags.
     *
     * @param from  the properties to assign from.
     * @param flags the assign flags passed on to each property.
     */
    public void assign(ElementChar from, int flags) {
        // Every property object here must already exist, because each one assigns into itself; the
        // constructors call initDefaults before any assign for that reason.
        hidden.assign(from.hidden, flags);
        allCaps.assign(from.allCaps, flags);
        smallCaps.assign(from.smallCaps, flags);
        backColor.assign(from.backColor, flags);
        foreColor.assign(from.foreColor, flags);
        scale.assign(from.scale, flags);
        position.assign(from.position, flags);
        vertAlign.assign(from.vertAlign, flags);
        strikeThrough.assign(from.strikeThrough, flags);
        underline.assign(from.underline, flags);
        shadow.assign(from.shadow, flags);
        emboss.assign(from.emboss, flags);
        outline.assign(from.outline, flags);
        engrave.assign(from.engrave, flags);
        ltr.assign(from.ltr, flags);
        cs.assign(from.cs, flags);
        // The rPr element is created on this object only when the source has one, and it must
        // exist before its assign call.
        if (from.rPr != null) {
            append();
            rPr.assign(from.rPr, flags);
        }
        style.assign(from.style, flags);

        font.assign(from.font, flags);
        // The plain fields fontname and charset have no per-property flag handling, so they are
        // copied whole, and only when one of the low four flag bits is set.
        if ((flags & 0xf) != 0) {
            fontname = from.fontname;
            charset = from.charset;
        }
        lang.assign(from.lang, flags);
        fontSize.assign(from.fontSize, flags);
        fontSizeCs.assign(from.fontSizeCs, flags);
        bold.assign(from.bold, flags);
        boldCs.assign(from.boldCs, flags);
        italic.assign(from.italic, flags);
        italicCs.assign(from.italicCs, flags);
        bdr.assign(from.bdr, flags);
        fitText.assign(from.fitText, flags);
        kern.assign(from.kern, flags);
        spacing.assign(from.spacing, flags);
    }

    /**
     * Tag the font size, language and font properties as dirty by setting them to their own values.
     */
    public void setDocDefaultsDirty() {
        // Setting each value to itself marks it as set without changing it.
        fontSize.setValue(fontSize.getValue());
        fontSizeCs.setValue(fontSizeCs.getValue());
        // Null languages are skipped so that unset values stay unset.
        if (lang.getLatin().getValue() != null)
            lang.getLatin().setValue(lang.getLatin().getValue());
        if (lang.getBidi().getValue() != null)
            lang.getBidi().setValue(lang.getBidi().getValue());
        if (lang.getEastAsia().getValue() != null)
            lang.getEastAsia().setValue(lang.getEastAsia().getValue());
        // For each font slot the theme takes precedence, and only one of theme and name is re-set.
        String theme = font.getAsciiTheme().getValue();
        if (theme != null)
            font.getAsciiTheme().setValue(theme);
        else if (font.getAscii().getValue() != null)
            font.getAscii().setValue(font.getAscii().getValue());
        theme = font.gethAnsiTheme().getValue();
        if (theme != null)
            font.gethAnsiTheme().setValue(theme);
        else if (font.gethAnsi().getValue() != null)
            font.gethAnsi().setValue(font.gethAnsi().getValue());
        theme = font.getCsTheme().getValue();
        if (theme != null)
            font.getCsTheme().setValue(theme);
        else if (font.getCs().getValue() != null)
            font.getCs().setValue(font.getCs().getValue());
        theme = font.getEastAsiaTheme().getValue();
        if (theme != null)
            font.getEastAsiaTheme().setValue(theme);
        else if (font.getEastAsia().getValue() != null)
            font.getEastAsia().setValue(font.getEastAsia().getValue());
    }

    // creates the rPr property on first use
    private void append() {
        // Only one rPr is created; later calls reuse it.
        if (rPr == null)
            rPr = new XmlElementProperty("a:rPr");
    }

    /**
     * Define a hash code so can be used in hashes.
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // XOR of the values means two swapped equal values cancel out; for example fontSize 20 and
        // fontSizeCs 20 add nothing.
        int hash = font.hashCode() ^ fontSize.getValue() ^ fontSizeCs.getValue() ^ scale.getValue() ^ position.getValue() ^
                strikeThrough.getValue() ^ underline.hashCode() ^ bdr.hashCode() ^ fitText.hashCode() ^
                kern.hashCode() ^ spacing.hashCode();
        if (style != null)
            hash ^= style.hashCode();
        // Each boolean toggles its own high bit, so two elements that differ only in one flag get
        // different hashes.
        if (bold.getValue())
            hash ^= 0x80000000;
        if (italic.getValue())
            hash ^= 0x40000000;
        if (allCaps.getValue())
            hash ^= 0x20000000;
        if (smallCaps.getValue())
            hash ^= 0x10000000;
        if (shadow.getValue())
            hash ^= 0x02000000;
        if (emboss.getValue())
            hash ^= 0x01000000;
        if (outline.getValue())
            hash ^= 0x00800000;
        if (engrave.getValue())
            hash ^= 0x00400000;
        if (hidden.getValue())
            hash ^= 0x00200000;
        if (boldCs.getValue())
            hash ^= 0x00100000;
        if (italicCs.getValue())
            hash ^= 0x00080000;

        return hash;
    }

    public String toString() {
        return "char{" +
                (bold.getValue() ? "bold," : "") +
                (italic.getValue() ? "italic," : "") +
                (hidden.getValue() ? "hidden," : "") +
                "Fnt:" + font.getName(0) +
                ",FntSz:" + fontSize.getValue() + ',' +
                (ltr.getValue() ? "LTR," : "RTL,") +
                (cs.getValue() ? "CS," : "") +
                (allCaps.getValue() ? "ALL," : "") +
                (smallCaps.getValue() ? "SMALL," : "") +
                ((!foreColor.isSet() && !backColor.isSet()) ? "" : "clr:" + foreColor + ',' + backColor + ',') +
                (scale.isSet() ? "scale:" + scale.getValue() + "%," : "") +
                (strikeThrough.getValue() != 0 ? "strike:" + strikeThrough + ',' : "") +
                ((underline.getType().getValue() != 0) ? "under:" + underline.getType().getValue() + ',' : "") +
                (underline.getColor().isSet() ? "underClr:" + underline.getColor() + ',' : "") +
                (shadow.getValue() ? "shadow," : "") +
                (emboss.getValue() ? "emboss," : "") +
                (outline.getValue() ? "outline," : "") +
                (engrave.getValue() ? "engrave," : "") +
                "style:" + style.getValue() +
                '}';
    }
}
