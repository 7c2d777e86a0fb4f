package net.evsavo.document.element;

import java.util.Locale;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.PropertyChaining;
import net.evsavo.document.PropertyElement;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.NamedValue;
import net.evsavo.document.model.RunProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.xml.Element2;

/**
 * A run of characters and the character properties that apply to it.
 */
public class ElementChar extends Element implements IPropParent {

    /**
     * Stateless and shared through a static instance. For color the nearer value replaces the
     * inherited one outright; nothing is merged.
     */
    private static class ProcessColor implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object source, Object dest, int attribute, int step) {
            return new PropertyChaining.ProcessStatus(dest, true);                    // take the overriding value
        }
    }

    /**
     * Merges an inherited font (source) with a nearer one (dest), slot by slot. The result is
     * always a new FontProperty, so neither input is changed.
     */
    private static class ProcessFont implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object source, Object dest, int attribute, int step) {
            FontProperty sfp = (FontProperty) source;
            String ascii = sfp.getAscii(), hiAnsi = sfp.getHiAnsi(), cs = sfp.getCs(), ea = sfp.getEastAsia();
            String asciiT = sfp.getAsciiTheme(), hiAnsiT = sfp.getHiAnsiTheme(), csT = sfp.getCsTheme(), eaT = sfp.getEastAsiaTheme();
            Integer hint = sfp.getHint();

            FontProperty dfp = (FontProperty) dest;
            // A direct font name set nearer also drops the inherited theme alias for that slot.
            // Without this a parent's theme alias would still win over the child's explicit name
            // when the font is resolved.
            if (dfp.getAscii() != null) { ascii = dfp.getAscii(); asciiT = null; }
            if (dfp.getHiAnsi() != null) { hiAnsi = dfp.getHiAnsi(); hiAnsiT = null; }
            if (dfp.getCs() != null) { cs = dfp.getCs(); csT = null; }
            if (dfp.getEastAsia() != null) { ea = dfp.getEastAsia(); eaT = null; }
            // A theme alias set nearer is kept even next to a nearer name. Each alias is read
            // after the four name checks so that the name steps cannot clear it.
            if (dfp.getAsciiTheme() != null) asciiT = dfp.getAsciiTheme();
            if (dfp.getHiAnsiTheme() != null) hiAnsiT = dfp.getHiAnsiTheme();
            if (dfp.getCsTheme() != null) csT = dfp.getCsTheme();
            if (dfp.getEastAsiaTheme() != null) eaT = dfp.getEastAsiaTheme();
            // The hint carries over from the source unless the nearer font sets one.
            if (dfp.getHint() != null) hint = dfp.getHint();

            return new PropertyChaining.ProcessStatus( new FontProperty(ascii, hiAnsi, cs, ea, asciiT, hiAnsiT, csT, eaT, hint), false);
        }
    }

    /**
     * Merges language locales per script. When the nearer value sets none of latin, bidi or east
     * asian, the inherited object is returned unchanged.
     */
    private static class ProcessLang implements PropertyChaining.ProcessProperty {
        @Override
        public PropertyChaining.ProcessStatus process(Object source, Object dest, int currentAttribute, int currentPosition) {
            LangProperty source2 = (LangProperty) source;
            LangProperty dest2 = (LangProperty) dest;
            if (dest2.getLatin() != null || dest2.getBidi() != null || dest2.getEastAsia() != null) {
                // Each locale falls back on its own. For example, nearer latin fr-FR over
                // inherited latin en-US with bidi ar gives latin fr-FR and bidi ar.
                Locale latin = dest2.getLatin() != null ? dest2.getLatin() : source2.getLatin();
                Locale bidi = dest2.getBidi() != null ? dest2.getBidi() : source2.getBidi();
                Locale ea = dest2.getEastAsia() != null ? dest2.getEastAsia() : source2.getEastAsia();
                source2 = new LangProperty(latin, bidi, ea);
            }
            return new PropertyChaining.ProcessStatus(source2, false);
        }
    }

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


    // ************************************************************************
    // static fields
    // ************************************************************************
    /** find character values for SLOT_ASCII char */
    public static final int SCRIPT_ASCII = 0;
    /** find character values for SLOT_HANSI char */
    public static final int SCRIPT_HANSI = 1;
    /** find character values for SLOT_CS char */
    public static final int SCRIPT_CS = 2;
    /** slot constant for ASCII characters */
    public static final int SLOT_ASCII = 0;
    /** slot constant for high-ANSI characters */
    public static final int SLOT_HANSI = 1;
    /** slot constant for complex script characters */
    public static final int SLOT_CS = 2;

    /**
     * Processors hold no state, so one instance is shared by all elements.
     */
    private static ProcessLang processLang = new ProcessLang();
    private static ProcessFont processFont = new ProcessFont();
    private static ProcessColor processColor = new ProcessColor();
    private static ProcessToggle processToggle = new ProcessToggle();

    // ************************************************************************
    // properties
    // ************************************************************************
    private FontProperty font; // set font properties
    private int slot;
    private String fontNameOverride;
    private Integer fontSize; // font size
    private Integer fontSizeCs; // complex script font size
    private ToggleProp bold; // set bold on
    private ToggleProp boldCs; // set complex script bold on
    private ToggleProp italic; // set italic on
    private ToggleProp italicCs; // set complex script italic on
    private UnderlineProperty underline; // set underlining
    private LangProperty lang; // language
    private RgbProperty color;
    private Background background;
    private ColorProperty colorValue;
    private ToggleProp shadow; // set shadow
    private ToggleProp allCaps; // set all caps
    private ToggleProp smallCaps; // set small caps
    public Boolean ltr; // left to right; when null it follows the paragraph
    public Boolean complexScript;
    private ToggleProp vanish; // text is hidden
    private ToggleProp bidi;
    private ToggleProp rtl;
    private Boolean kerning; // whether to adjust spacing of some chars for appearance
    private Integer scale; // scale percentage
    private Integer charSpacing;
    private Integer position;
    private Integer baseline;

    /** xml run properties. */
    public Element2 rPr;
    private String styleName;
    public String styleId;
    public NamedValue field;
    private Integer lineHeight;
    private Integer lineSpacing;
    /** parent (when in a paragraph it is the properties container). */
    private IPropParent parent;

    /**
     * Caches of the resolved values, where null means not yet resolved. Each raw setter clears
     * only its own entry, and only on this instance. Elements that inherit from this one keep
     * their caches until their clearCache runs.
     */
    private FontProperty cachedResolvedFont;
    private FontProperty cachedEffectiveFont;
    private Boolean cachedBold, cachedBoldCs, cachedItalic, cachedItalicCs;
    private LangProperty cachedLang;
    private Integer cachedFontSize, cachedFontSizeCs;
    private Boolean cachedShadow, cachedAllCaps, cachedSmallCaps;
    private Integer cachedCharSpacing, cachedPosition;
    private Background cachedBackground;
    private RgbProperty cachedRgb;
    private ColorProperty cachedColorProperty;
    private UnderlineProperty cachedUnderline;
    private Integer cachedScale, cachedBaseline;
    private Boolean cachedVanish, cachedBidi, cachedRtl;
    private Boolean cachedKerning;
    private Integer cachedLineHeight, cachedLineSpacing;

    /**
     * Constructor for a non-attached instance.
     */
    public ElementChar() {
        resetFields();
    }

    /**
     * Constructor for document instance.
     *
     * @param parent ElementParaProps holding this if instanced in a PAP (or null if standalone).
     */
    public ElementChar(IPropParent parent) {
        resetFields();
        this.parent = parent;
    }

    /** copy constructor. */
    public ElementChar(IPropParent parent, ElementChar ec) {
        // The parent is set after copyFields, which never copies one, so the given parent is the
        // only one the copy has.
        super(ec);
        copyFields(ec, true);
        this.parent = parent;
    }

    /**
     * copy constructor.
     *
     * @param ec ElementChar to copy properties from
     */
    public ElementChar(ElementChar ec) {
        // copyFields does not copy the parent, so this copy starts with a null parent. getHeader,
        // getPara and the like then rely only on its place in the tree.
        super(ec);
        copyFields(ec, true);
    }

    /**
     * copy constructor.
     *
     * @param source ElementChar to copy properties from
     * @param copyProps true to make copies of the font, field and xml properties, false to share them
     */
    public ElementChar(ElementChar source, boolean copyProps) {
        super(source);
        copyFields(source, copyProps);
    }

    /**
     * Create a copy of this element.
     *
     * @param copyProps 0 for no properties, 1 to share the font, field and xml properties, 3 to copy them
     * @param copyType not used here
     * @return the new element
     */
    public ElementChar copyVariant(int copyProps, int copyType) {
        // Only 0, 1 and 3 are accepted; any other value, including 2, throws. With 0 the new
        // element carries nothing over, not even the base Element state.
        switch (copyProps) {
            case 0:
                return new ElementChar();
            case 1:
                return new ElementChar(this, false);
            case 3:
                return new ElementChar(this, true);
            default:
                throw new IllegalArgumentException("unknown copyProps = " + copyProps);
        }
    }

    @Override
    public Element duplicate(int copyProps, int copyType) {
        return copyVariant(copyProps, copyType);
    }

    /**
     * Caches and parent are never copied, so the new element resolves everything again. Only font,
     * field and rPr differ between the two modes: they are new objects when copyProps is true and
     * shared references otherwise. Every other field is assigned by reference in both modes.
     */
    private void copyFields(ElementChar source, boolean copyProps) {
        if (copyProps) {
            this.shadow = source.shadow;
            this.allCaps = source.allCaps;
            this.smallCaps = source.smallCaps;
            this.color = source.color;
            this.background = source.background;
            this.colorValue = source.colorValue;
            this.scale = source.scale;
            this.charSpacing = source.charSpacing;
            this.position = source.position;
            this.baseline = source.baseline;
            this.underline = source.underline;
            this.vanish = source.vanish;
            this.bidi = source.bidi;
            this.rtl = source.rtl;
            this.kerning = source.kerning;

            this.styleName = source.styleName;
            this.ltr = source.ltr;
            this.complexScript = source.complexScript;
            if (source.font != null)
                this.font = new FontProperty(source.font);
            this.slot = source.slot;
            fontNameOverride = source.fontNameOverride;
            this.fontSize = source.fontSize;
            this.fontSizeCs = source.fontSizeCs;
            this.bold = source.bold;
            this.boldCs = source.boldCs;
            this.italic = source.italic;
            this.italicCs = source.italicCs;
            this.lang = source.lang;
            this.styleId = source.styleId;
            if (source.field != null)
                this.field = new NamedValue(source.field);
            this.lineHeight = source.lineHeight;
            this.lineSpacing = source.lineSpacing;
            if (source.rPr != null)
                this.rPr = new Element2(source.rPr);
        } else {
            this.shadow = source.shadow;
            this.allCaps = source.allCaps;
            this.smallCaps = source.smallCaps;
            this.color = source.color;
            this.background = source.background;
            this.colorValue = source.colorValue;
            this.scale = source.scale;
            this.charSpacing = source.charSpacing;
            this.position = source.position;
            this.baseline = source.baseline;
            this.underline = source.underline;
            this.vanish = source.vanish;
            this.bidi = source.bidi;
            this.rtl = source.rtl;
            this.kerning = source.kerning;

            this.styleName = source.styleName;
            this.ltr = source.ltr;
            this.complexScript = source.complexScript;
            this.font = source.font;
            this.slot = source.slot;
            fontNameOverride = source.fontNameOverride;
            this.fontSize = source.fontSize;
            this.fontSizeCs = source.fontSizeCs;
            this.bold = source.bold;
            this.boldCs = source.boldCs;
            this.italic = source.italic;
            this.italicCs = source.italicCs;
            this.lang = source.lang;
            this.styleId = source.styleId;
            this.field = source.field;
            this.lineHeight = source.lineHeight;
            this.lineSpacing = source.lineSpacing;
            this.rPr = source.rPr;
        }
    }

    /**
     * Puts every property back to unset, except ltr, complexScript and slot, which get concrete
     * values. It does not touch rPr, fontNameOverride or the caches.
     */
    private void resetFields() {
        smallCaps = null;
        allCaps = null;
        shadow = null;
        background = null;
        colorValue = null;
        color = null;
        charSpacing = null;
        baseline = null;
        position = null;
        scale = null;
        underline = null;
        rtl = null;
        bidi = null;
        vanish = null;
        kerning = null;

        styleName = null;
        // A fresh element is explicitly left to right. isLtr therefore only falls back to the
        // paragraph when ltr is later set to null, or when the element is built from RunProps
        // without a direction.
        ltr = true;
        complexScript = false;
        font = null;
        slot = SCRIPT_ASCII;
        fontSize = null;
        fontSizeCs = null;
        bold = boldCs = null;
        italic = italicCs = null;
        lang = null;
        styleId = null;
        field = null;
        lineSpacing = null;
        lineHeight = null;
    }

    /**
     * Returns true if this character is in the paragraph-mark paragraph properties.
     *
     * @return true if in paragraph-mark properties, false otherwise
     */
    public boolean isInParagraphProps() {
        return parent instanceof ElementParaProps;
    }

    /**
     * Set the xml properties.
     *
     * @param xmlRpr xml properties
     */
    public void setXmlRunProps(Element2 xmlRpr) {
        this.rPr = xmlRpr;
    }

    /** Get the xml properties, creating an empty set if none are set. */
    public Element2 getXmlRunProps() {
        // Never returns null. An empty rPr element is created and kept on first access.
        ensureRPr();
        return rPr;
    }

    @Override
    public int getType() {
        return 3;
    }

    public void setParaStyle(ParaStyle para) {
        parent = para;
    }

    public void setDocHeader(DocHeader hdr) {
        parent = hdr;
    }

    /**
     * Checks if the character is bold.
     *
     * @return true if bold
     */
    public boolean isBold() {
        // The bold value is resolved through the property chain with a default of false and
        // cached. The other boolean getters follow the same pattern.
        if (cachedBold != null) return cachedBold;
        cachedBold = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).bold;
            }
        }, false);
        return cachedBold;
    }

    /**
     * Checks if the character is complex script bold.
     *
     * @return true if bold
     */
    public boolean isBoldCs() {
        if (cachedBoldCs != null) return cachedBoldCs;
        cachedBoldCs = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).boldCs;
            }
        }, false);
        return cachedBoldCs;
    }

    /**
     * Get bold for the specified script (SCRIPT_CS or any other).
     *
     * @param slot the script to check
     * @return true if bold for the specified script
     */
    public boolean isBoldFor(int slot) {
        return (slot != SCRIPT_CS) ? isBold() : isBoldCs();
    }

    /**
     * Set bold for the specified script (SCRIPT_CS or any other).
     *
     * @param slot the script to set
     * @param bold true to set bold
     */
    public void setBoldFor(int slot, boolean bold) {
        if (slot == SCRIPT_CS) {
            boldCs = new ToggleProp(bold);
            cachedBoldCs = null;
        } else {
            this.bold = new ToggleProp(bold);
            cachedBold = null;
        }
    }

    /**
     * Checks if the character is bold for its current slot.
     *
     * @return true if bold
     */
    public boolean isBoldForCurrent() {
        // SLOT_CS and SCRIPT_CS are both 2, so the slot can be tested against either constant.
        // setBoldFor and setFontSizeFor rely on the same equality.
        return (slot != SLOT_CS) ? isBold() : isBoldCs();
    }

    /**
     * Checks if the character is italic.
     *
     * @return true if italic
     */
    public boolean isItalic() {
        if (cachedItalic != null) return cachedItalic;
        cachedItalic = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).italic;
            }
        }, false);
        return cachedItalic;
    }

    /**
     * Checks if the character is complex script italic.
     *
     * @return true if italic
     */
    public boolean isItalicCs() {
        if (cachedItalicCs != null) return cachedItalicCs;
        cachedItalicCs = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).italicCs;
            }
        }, false);
        return cachedItalicCs;
    }

    /**
     * Checks if the character is italic in the given script.
     *
     * @param slot SCRIPT_CS for complex script, any other for the rest
     * @return true if italic
     */
    public boolean isItalicFor(int slot) {
        return (slot != SCRIPT_CS) ? isItalic() : isItalicCs();
    }

    /**
     * Sets italic for the character in the given script.
     *
     * @param slot   SCRIPT_CS for complex script, any other for the rest
     * @param italic True if italic
     */
    public void setItalicFor(int slot, boolean italic) {
        if (slot == SCRIPT_CS) {
            italicCs = new ToggleProp(italic);
            cachedItalicCs = null;
        } else {
            this.italic = new ToggleProp(italic);
            cachedItalic = null;
        }
    }

    /**
     * Checks if the character is italic for its current slot.
     *
     * @return true if italic
     */
    public boolean isItalicForCurrent() {
        return (slot != SLOT_CS) ? isItalic() : isItalicCs();
    }

    /**
     * Get the language applied to these characters.
     *
     * @return the language property
     */
    public LangProperty getLang() {
        if (cachedLang != null) return cachedLang;
        // Languages merge per script through processLang, starting from LangProperty.DEFAULT.
        cachedLang = (LangProperty) resolveWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).lang;
            }
        }, LangProperty.DEFAULT, processLang, false);
        return cachedLang;
    }

    /**
     * Checks if the character is left to right. Without an explicit value this is taken from the paragraph.
     *
     * @return the value to determine the direction of text in the character
     */
    public boolean isLtr() {
        // An explicit ltr always wins. With no explicit value and no paragraph, text is treated as
        // left to right.
        if (ltr != null)
            return ltr;

        Diagnostics.check();
        ElementPara para = getPara();
        if (para == null) {
            Diagnostics.check();
            return true;
        }

        Diagnostics.check();
        return !para.getProps().isKeepWithPrevious();
    }

    /**
     * Sets as explicit every property that is not set here and that resolves differently on the given element, taking
     * the given element's value.
     *
     * @param parentEl the ElementChar to compare against
     */
    @Override
    public void setDiffAsExplicit(Element parentEl) {
        // Every property that is unset here and resolves differently on the given element is made
        // explicit with that element's resolved value. Properties already set here are left alone,
        // apart from the font and the four replaced at the end.
        ElementChar parent = (ElementChar) parentEl;
        if (allCaps == null && isAllCaps() != parent.isAllCaps())
            allCaps = new ToggleProp(parent.isAllCaps());

        if (bold == null && isBold() != parent.isBold())
            bold = new ToggleProp(parent.isBold());

        if (boldCs == null && isBoldCs() != parent.isBoldCs())
            boldCs = new ToggleProp(parent.isBoldCs());

        if (bidi == null && isBidi() != parent.isBidi())
            bidi = new ToggleProp(parent.isBidi());

        // The font is compared fully resolved but filled from the given element's effective,
        // unresolved font, so theme aliases are kept rather than replaced by names.
        if (!getResolvedFont().equals(parent.getResolvedFont())) {
            if (font == null)
                font = parent.getEffectiveFont();
            else {
                FontProperty pf = parent.getEffectiveFont();
                // Per slot, this font's theme alias wins, and otherwise the given element's alias
                // is used.
                String ascii = font.getAsciiTheme() != null ? font.getAsciiTheme() : pf.getAsciiTheme();
                String hiAnsi = font.getHiAnsiTheme() != null ? font.getHiAnsiTheme() : pf.getHiAnsiTheme();
                String cs = font.getCsTheme() != null ? font.getCsTheme() : pf.getCsTheme();
                String ea = font.getEastAsiaTheme() != null ? font.getEastAsiaTheme() : pf.getEastAsiaTheme();

                String ascii2;
                // A slot is left holding either a name or a theme alias, never both. A name set
                // here without an alias stays and clears the alias. Otherwise the given element's
                // name is used only when no alias survived. For example, local ascii "Arial" with
                // no alias, over a parent alias "minorHAnsi", gives ascii "Arial" and no ascii
                // alias.
                if (font.getAscii() != null && font.getAsciiTheme() == null) {
                    ascii2 = font.getAscii();
                    ascii = null;
                } else
                    ascii2 = ascii != null ? null : pf.getAscii();
                String hiAnsi2;
                if (font.getHiAnsi() != null && font.getHiAnsiTheme() == null) {
                    hiAnsi2 = font.getHiAnsi();
                    hiAnsi = null;
                } else
                    hiAnsi2 = hiAnsi != null ? null : pf.getHiAnsi();
                String cs2;
                if (font.getCs() != null && font.getCsTheme() == null) {
                    cs2 = font.getCs();
                    cs = null;
                } else
                    cs2 = cs != null ? null : pf.getCs();
                String ea2;
                if (font.getEastAsia() != null && font.getEastAsiaTheme() == null) {
                    ea2 = font.getEastAsia();
                    ea = null;
                } else
                    ea2 = ea != null ? null : pf.getEastAsia();
                // The hint follows the same rule: this font's value if set, otherwise the given
                // element's.
                Integer hint = font.getHint() != null ? font.getHint() : pf.getHint();
                font = new FontProperty(ascii2, hiAnsi2, cs2, ea2, ascii, hiAnsi, cs, ea, hint);
            }
        }

        // Caches still hold the values resolved before this method wrote anything. Every
        // comparison below therefore sees the state as it was on entry, not the fields just
        // written.
        if (fontSize == null && this.getFontSize() != parent.getFontSize())
            fontSize = parent.getFontSize();

        if (fontSizeCs == null && this.getFontSizeCs() != parent.getFontSizeCs())
            fontSizeCs = parent.getFontSizeCs();

        if (shadow == null && isShadow() != parent.isShadow())
            shadow = new ToggleProp(parent.isShadow());

        if (italic == null && isItalic() != parent.isItalic())
            italic = new ToggleProp(parent.isItalic());

        if (italicCs == null && isItalicCs() != parent.isItalicCs())
            italicCs = new ToggleProp(parent.isItalicCs());

        if (lineHeight == null && getLineHeightValue() != parent.getLineHeightValue())
            lineHeight = parent.getLineHeightValue();

        if (rtl == null && isRtl() != parent.isRtl())
            rtl = new ToggleProp(parent.isRtl());

        if (position == null && getPositionValue() != parent.getPositionValue())
            position = parent.getPositionValue();

        if (scale == null && this.getScale() != parent.getScale())
            scale = parent.getScale();

        if (vanish == null && isVanish() != parent.isVanish())
            vanish = new ToggleProp(parent.isVanish());

        if (smallCaps == null && isSmallCaps() != parent.isSmallCaps())
            smallCaps = new ToggleProp(parent.isSmallCaps());

        if (lineSpacing == null && getLineSpacingValue() != parent.getLineSpacingValue())
            lineSpacing = parent.getLineSpacingValue();

        if (charSpacing == null && getCharSpacing() != parent.getCharSpacing())
            charSpacing = parent.getCharSpacing();

        if (baseline == null && getBaselineValue() != parent.getBaselineValue())
            baseline = parent.getBaselineValue();

        if (color == null && getRgbProperty() != parent.getRgbProperty())
            color = parent.getRgbProperty();

        // Unlike the properties above, background, color value, language and underline are
        // replaced whenever the resolved values differ, even if they are already set here.
        if (!getBackground().equals(parent.getBackground()))
            background = parent.getBackground();

        if (!resolveColorValue().equals(parent.resolveColorValue()))
            colorValue = parent.getColorProperty();

        if (!getLang().equals(parent.getLang()))
            lang = parent.getLang();

        if (!getUnderlineValue().equals(parent.getUnderlineValue()))
            underline = parent.getUnderlineValue();


        // Fields were written directly rather than through the setters, so every cached value is
        // dropped at once.
        clearCache();
    }

    @Override
    public void setThemeDiffAsExplicit(Theme before, Theme doc) {
        // Starts from the effective font, so theme aliases inherited from the chain count as well
        // as those set here.
        FontProperty startingFont = this.getEffectiveFont();

        String ascii = startingFont.getAsciiTheme();
        String hiAnsi = startingFont.getHiAnsiTheme();
        String cs = startingFont.getCsTheme();
        String ea = startingFont.getEastAsiaTheme();
        // One locale, taken from the current slot, is used for all four slots. US is used when the
        // current slot has no language.
        Locale lang = getLocale();
        if (lang == null)
            lang = Locale.US;
        // A non-null result means the slot's theme alias maps to different fonts in the two
        // themes. The result is the font name from the before theme.
        String ascii2 = themeFontIfDiffers(ascii, before, doc, lang);
        String hiAnsi2 = themeFontIfDiffers(hiAnsi, before, doc, lang);
        String cs2 = themeFontIfDiffers(cs, before, doc, lang);
        String ea2 = themeFontIfDiffers(ea, before, doc, lang);

        // each step works on the font as updated by the previous steps
        FontProperty newFont = startingFont;
        // Each merge names the font from the before theme for that slot and passes null as its
        // theme alias. Every merge reads from newFont, so it builds on the slots already changed
        // above.
        if (ascii2 != null)
            newFont = newFont.merge(ascii2, newFont.getHiAnsi(), newFont.getCs(), newFont.getEastAsia(), null, newFont.getHiAnsiTheme(), newFont.getCsTheme(), newFont.getEastAsiaTheme(), newFont.getHint());
        if (hiAnsi2 != null)
            newFont = newFont.merge(newFont.getAscii(), hiAnsi2, newFont.getCs(), newFont.getEastAsia(), newFont.getAsciiTheme(), null, newFont.getCsTheme(), newFont.getEastAsiaTheme(), newFont.getHint());
        if (cs2 != null)
            newFont = newFont.merge(newFont.getAscii(), newFont.getHiAnsi(), cs2, newFont.getEastAsia(), newFont.getAsciiTheme(), newFont.getHiAnsiTheme(), null, newFont.getEastAsiaTheme(), newFont.getHint());
        if (ea2 != null)
            newFont = newFont.merge(newFont.getAscii(), newFont.getHiAnsi(), newFont.getCs(), ea2, newFont.getAsciiTheme(), newFont.getHiAnsiTheme(), newFont.getCsTheme(), null, newFont.getHint());

        // setFont runs only when a merge produced a different object, so an unchanged run keeps
        // its raw font and caches.
        if (startingFont != newFont)
            setFont(newFont);
    }

    /**
     * Returns null when there is no alias, when either theme cannot resolve it, or when both
     * resolve to the same name. Both themes are used only when an alias is given.
     */
    private String themeFontIfDiffers(String theme, Theme before, Theme doc, Locale lang) {
        String result = null;
        if (theme != null) {
            String beforeFont = before.getThemeFont(theme, lang);
            String docFont = doc.getThemeFont(theme, lang);
            // Equal names mean the switch of theme would not change this slot, so nothing is
            // pinned.
            if (beforeFont != null && docFont != null && !beforeFont.equals(docFont))
                result = beforeFont;
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Raw property accessors
    // -------------------------------------------------------------------------

    /** Raw (theme-unresolved) font, or null if no direct override. */
    public FontProperty getFont() { return font; }
    /** Set the raw font property and invalidate the resolved caches. */
    public void setFont(FontProperty f) { this.font = f; this.cachedResolvedFont = null; this.cachedEffectiveFont = null; }
    /** Raw font size, or null. */
    public Integer getRawFontSize() { return fontSize; }
    /**
     * Each raw setter clears only the cache entry for its own property.
     */
    public void setRawFontSize(Integer size) { this.fontSize = size; this.cachedFontSize = null; }
    /** Raw complex-script font size, or null. */
    public Integer getRawFontSizeCs() { return fontSizeCs; }
    public void setRawFontSizeCs(Integer size) { this.fontSizeCs = size; this.cachedFontSizeCs = null; }
    /** Raw bold toggle, or null. */
    public ToggleProp getBoldToggle() { return bold; }
    public void setBoldToggle(ToggleProp b) { this.bold = b; this.cachedBold = null; }
    /** Raw complex-script bold toggle, or null. */
    public ToggleProp getBoldCsToggle() { return boldCs; }
    public void setBoldCsToggle(ToggleProp b) { this.boldCs = b; this.cachedBoldCs = null; }
    /** Raw italic toggle, or null. */
    public ToggleProp getItalicToggle() { return italic; }
    public void setItalicToggle(ToggleProp b) { this.italic = b; this.cachedItalic = null; }
    /** Raw complex-script italic toggle, or null. */
    public ToggleProp getItalicCsToggle() { return italicCs; }
    public void setItalicCsToggle(ToggleProp b) { this.italicCs = b; this.cachedItalicCs = null; }
    /** Raw underline property, or null. */
    public UnderlineProperty getUnderline() { return underline; }
    public void setUnderline(UnderlineProperty u) { this.underline = u; this.cachedUnderline = null; }
    /** Raw language property, or null if no direct override. */
    public LangProperty getRawLang() { return lang; }
    public void setLang(LangProperty l) { this.lang = l; this.cachedLang = null; }
    /** Raw direct RGB color, or null. */
    public RgbProperty getColorRgb() { return color; }
    public void setColorRgb(RgbProperty c) { this.color = c; this.cachedRgb = null; }
    /** Raw color property, or null. */
    public ColorProperty getColorValueRaw() { return colorValue; }
    public void setColorValue(ColorProperty c) { this.colorValue = c; this.cachedColorProperty = null; }
    /** Raw character-level background fill, or null. */
    public Background getBackgroundRaw() { return background; }
    public void setBackground(Background b) { this.background = b; this.cachedBackground = null; }
    /** Raw shadow toggle, or null. */
    public ToggleProp getShadowToggle() { return shadow; }
    public void setShadowToggle(ToggleProp t) { this.shadow = t; this.cachedShadow = null; }
    /** Raw all-caps toggle, or null. */
    public ToggleProp getAllCapsToggle() { return allCaps; }
    public void setAllCapsToggle(ToggleProp t) { this.allCaps = t; this.cachedAllCaps = null; }
    /** Raw small-caps toggle, or null. */
    public ToggleProp getSmallCapsToggle() { return smallCaps; }
    public void setSmallCapsToggle(ToggleProp t) { this.smallCaps = t; this.cachedSmallCaps = null; }
    /** Raw vanish (hidden text) toggle, or null. */
    public ToggleProp getVanishToggle() { return vanish; }
    public void setVanishToggle(ToggleProp t) { this.vanish = t; this.cachedVanish = null; }
    /** Raw bidi toggle, or null. */
    public ToggleProp getBidiToggle() { return bidi; }
    public void setBidiToggle(ToggleProp t) { this.bidi = t; this.cachedBidi = null; }
    /** Raw RTL toggle, or null. */
    public ToggleProp getRtlToggle() { return rtl; }
    public void setRtlToggle(ToggleProp t) { this.rtl = t; this.cachedRtl = null; }
    /** Raw kerning flag, or null. */
    public Boolean getKerning() { return kerning; }
    public void setKerning(Boolean b) { this.kerning = b; this.cachedKerning = null; }
    /** Raw scale percentage, or null. */
    public Integer getScaleRaw() { return scale; }
    public void setScaleRaw(Integer s) { this.scale = s; this.cachedScale = null; }
    /** Raw character spacing, or null. */
    public Integer getCharSpacingRaw() { return charSpacing; }
    public void setCharSpacingRaw(Integer s) { this.charSpacing = s; this.cachedCharSpacing = null; }
    /** Raw position, or null. */
    public Integer getPositionRaw() { return position; }
    public void setPositionRaw(Integer p) { this.position = p; this.cachedPosition = null; }
    /** Raw baseline, or null. */
    public Integer getBaselineRaw() { return baseline; }
    public void setBaselineRaw(Integer b) { this.baseline = b; this.cachedBaseline = null; }
    /** Raw line spacing override, or null. */
    public Integer getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(Integer d) { this.lineSpacing = d; this.cachedLineSpacing = null; }
    /** Raw line height override, or null. */
    public Integer getLineHeight() { return lineHeight; }
    public void setLineHeight(Integer d) { this.lineHeight = d; this.cachedLineHeight = null; }

    /** The Locale for the run's current slot (complex script, east asian, or latin). */
    public java.util.Locale getLocale() {
        // Slot 3 reads the east asian locale. Slots 0, 1 and any other value read the latin one.
        switch (slot) {
            case SLOT_CS:
                return getLang().getBidi();
            case 3:
                return getLang().getEastAsia();
            default:
                return getLang().getLatin();
        }
    }

    /**
     * Get the font name to use. This is getFontNameForSlot unless setFontNameOverride was called, in which case it is
     * that.
     *
     * @return the font name to use
     */
    public String getFontName() {
        // The override applies to every slot. setSlot does not change the name it returns.
        if (fontNameOverride != null)
            return fontNameOverride;

        return getFontNameForSlot();
    }

    /**
     * Get the font name for this character's current slot.
     *
     * @return the font name to use
     */
    public String getFontNameForSlot() {
        return resolveFontName(slot);
    }

    /**
     * Resolve the font name for a specific slot, honoring theme references.
     *
     * @param slot the font slot (0 ascii, 1 hAnsi, 2 complex script, 3 east asian)
     * @return the resolved font name
     */
    public String resolveFontName(int slot) {
        String theme = null;
        // Only the font set directly on this element is checked for a theme alias here. Inherited
        // aliases are handled by getResolvedFont in the final fallback.
        if (font != null) {
            theme = font.getTheme(slot);
            if (theme != null) {
                java.util.Locale lang = null;
                // Slots 0 and 1 share the latin locale. A slot outside 0 to 3 resolves its theme
                // with a null locale.
                switch (slot) {
                    case 0:
                    case 1:
                        lang = getLang().getLatin();
                        break;
                    case 2:
                        lang = getLang().getBidi();
                        break;
                    case 3:
                        lang = getLang().getEastAsia();
                        break;
                }

                // A DocHeader parent is used first, then the enclosing Document's header. Unlike
                // getHeader, a section's header is not consulted here.
                DocHeader header = null;
                if (parent instanceof DocHeader)
                    header = (DocHeader) parent;
                else {
                    Document doc = (Document) getParentOfType(0);
                    if (doc != null)
                        header = doc.getHeader();
                }

                if (header != null) {
                    // Aliases starting with "major" go to the theme's major fonts and every other
                    // alias to the minor fonts. Names found this way are not mapped through the
                    // header's font table, unlike in resolveFontAlias.
                    if (theme.startsWith("major"))
                        return header.getTheme().getMajorFont(theme, lang);

                    return header.getTheme().getMinorFont(theme, lang);
                }
            }
        }

        // Also reached when there is no alias or no header could be found, so the slot may still
        // resolve through a theme here.
        return getResolvedFont().getFont(slot);
    }

    public FontProperty getResolvedFont() {
        // Cached until setFont, setFontProperties or clearCache runs on this element.
        if (cachedResolvedFont != null) return cachedResolvedFont;

        FontProperty font = getEffectiveFont();
        DocHeader header = getHeader();
        // Without a theme, aliases cannot be resolved, so only direct names count.
        if (header == null || header.getTheme() == null) {  // no theme to resolve against
            // When all four names are present, the effective font itself is returned and cached,
            // not a copy.
            if (font.getAscii() != null && font.getHiAnsi() != null && font.getCs() != null && font.getEastAsia() != null) {
                cachedResolvedFont = font;
                return cachedResolvedFont;
            }

            // Missing names default to Calibri and a missing hint to 0. Theme aliases are carried
            // over unresolved.
            cachedResolvedFont = new FontProperty(
                    font.getAscii() != null ? font.getAscii() : "Calibri",
                    font.getHiAnsi() != null ? font.getHiAnsi() : "Calibri",
                    font.getCs() != null ? font.getCs() : "Calibri",
                    font.getEastAsia() != null ? font.getEastAsia() : "Calibri",
                    font.getAsciiTheme(), font.getHiAnsiTheme(), font.getCsTheme(), font.getEastAsiaTheme(),
                    font.getHint() != null ? font.getHint() : 0);
            return cachedResolvedFont;
        }

        LangProperty langProp = getLang();
        // The ascii and hiAnsi aliases resolve against the latin locale, cs against bidi, and east
        // asian against its own locale.
        String ascii = font.getAsciiTheme() != null ? resolveFontAlias(font.getAsciiTheme(), header, langProp.getLatin()) : null;
        String hiAnsi = font.getHiAnsiTheme() != null ? resolveFontAlias(font.getHiAnsiTheme(), header, langProp.getLatin()) : null;
        String cs = font.getCsTheme() != null ? resolveFontAlias(font.getCsTheme(), header, langProp.getBidi()) : null;
        String ea = font.getEastAsiaTheme() != null ? resolveFontAlias(font.getEastAsiaTheme(), header, langProp.getEastAsia()) : null;

        // Calibri fills only slots that have neither a name nor an alias. A slot whose alias
        // resolved to null keeps its own name, which may be null, and does not get Calibri.
        if (ascii == null && font.getAscii() == null && font.getAsciiTheme() == null)
            ascii = "Calibri";
        if (hiAnsi == null && font.getHiAnsi() == null && font.getHiAnsiTheme() == null)
            hiAnsi = "Calibri";
        if (cs == null && font.getCs() == null && font.getCsTheme() == null)
            cs = "Calibri";
        if (ea == null && font.getEastAsia() == null && font.getEastAsiaTheme() == null)
            ea = "Calibri";
        // In this branch the hint is not defaulted and may stay null.
        cachedResolvedFont = new FontProperty(
                ascii != null ? ascii : font.getAscii(),
                hiAnsi != null ? hiAnsi : font.getHiAnsi(),
                cs != null ? cs : font.getCs(),
                ea != null ? ea : font.getEastAsia(),
                font.getAsciiTheme(), font.getHiAnsiTheme(), font.getCsTheme(), font.getEastAsiaTheme(),
                font.getHint());
        return cachedResolvedFont;
    }

    public FontProperty getEffectiveFont() {
        if (cachedEffectiveFont != null) return cachedEffectiveFont;

        // Fonts merge along the chain through processFont, starting from an empty FontProperty.
        cachedEffectiveFont = (FontProperty) resolveWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).font;
            }
        }, new FontProperty(), processFont, false);
        return cachedEffectiveFont;
    }

    private static String resolveFontAlias(String alias, DocHeader header, Locale language) {
        String resolvedFont;

        // Same major and minor split as in resolveFontName.
        if (alias.startsWith("major"))
            resolvedFont = header.getTheme().getMajorFont(alias, language);
        else
            resolvedFont = header.getTheme().getMinorFont(alias, language);

        // The theme's font name is mapped through the header's font table when listed there.
        // Otherwise the theme name is returned as is.
        FontAttributes font = header.findFontByName(resolvedFont);
        if (font != null)
            return font.getResolvedName();

        return resolvedFont;
    }

    /**
     * Sets any characteristic for the font of the character.
     *
     * @param fontAscii    The font name for the ascii slot
     * @param fontHiAnsi   The font name for the hiAnsi slot
     * @param fontCS       The font name for the cs slot
     * @param fontEA       The font name for the eastAsian slot
     * @param asciiTheme   the theme font alias for the ascii slot or null if the font is not defined via the document's theme
     * @param hiAnsiTheme  the theme font alias for the hiAnsi slot or null if the font is not defined via the document's theme
     * @param cSTheme      the theme font alias for the cs slot or null if the font is not defined via the document's theme
     * @param eastAsianTheme the theme font alias for the eastAsian slot or null if the font is not defined via the document's theme
     * @param hint         the font hint, or null
     */
    public void setFontProperties(String fontAscii, String fontHiAnsi, String fontCS, String fontEA,
            String asciiTheme, String hiAnsiTheme, String cSTheme, String eastAsianTheme, Integer hint) {
        // With no font yet, a new one is built from the arguments. Otherwise the arguments are
        // merged into the existing one.
        if (font == null)
            font = new FontProperty(fontAscii, fontHiAnsi, fontCS, fontEA,
                    asciiTheme, hiAnsiTheme, cSTheme, eastAsianTheme, hint);
        else
            font = font.merge(fontAscii, fontHiAnsi, fontCS, fontEA,
                    asciiTheme, hiAnsiTheme, cSTheme, eastAsianTheme, hint);
        cachedResolvedFont = null;
        cachedEffectiveFont = null;
    }

    /**
     * Set the font name override. This forces a specific font name rather than using a specific slot for the text.
     *
     * @param fontNameOverride the font name override
     */
    public void setFontNameOverride(String fontNameOverride) {
        this.fontNameOverride = fontNameOverride;
    }

    /**
     * Get the font size.
     *
     * @return the font size
     */
    public int getFontSize() {
        if (cachedFontSize != null) return cachedFontSize;

        // An unset size anywhere in the chain resolves to 20.
        cachedFontSize = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).fontSize;
            }
        }, 20);
        return cachedFontSize;
    }

    /**
     * Get the font size for complex script.
     *
     * @return the font size
     */
    public int getFontSizeCs() {
        if (cachedFontSizeCs != null) return cachedFontSizeCs;

        cachedFontSizeCs = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).fontSizeCs;
            }
        }, 20);
        return cachedFontSizeCs;
    }

    /**
     * Get the font size for the given slot.
     *
     * @return the font size
     */
    public int getFontSizeFor(int slot) {
        return (slot != SLOT_CS) ? getFontSize() : getFontSizeCs();
    }

    /**
     * Set the font size for the given slot.
     */
    public void setFontSizeFor(int slot, int size) {
        // Sets the raw size for the slot, so it takes precedence over the inherited size.
        if (slot == SLOT_CS) {
            fontSizeCs = size;
            cachedFontSizeCs = null;
        } else {
            fontSize = size;
            cachedFontSize = null;
        }
    }

    /**
     * Get the font size based on the current slot.
     *
     * @return the font size
     */
    public int getCurrentFontSize() {
        return (slot != SLOT_CS) ? getFontSize() : getFontSizeCs();
    }

    /**
     * The current slot.
     *
     * @return the current slot
     */
    public int getSlot() {
        return slot;
    }

    /**
     * Set the current slot.
     *
     * @param slot the slot
     */
    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Get the font size for the script type, scaled down when a baseline value is set.
     *
     * @param scriptType Script type
     * @return the font size
     */
    public int getScaledFontSize(int scriptType) {
        int defFontSize = scriptType == SCRIPT_CS ? getFontSizeCs() : getFontSize();
        // Any nonzero baseline shrinks the size to two thirds. For example, 20 becomes 13 and 21
        // becomes 14 under integer division.
        if (getBaselineValue() != 0) {
            defFontSize = scaleTwoThirds(defFontSize);
        }
        return defFontSize;
    }

    /** Integer math: {@code size * 2 / 3}. */
    public static int scaleTwoThirds(int size) { return size * 2 / 3; }

    /** Subtracts 4 from the value. */
    public static float subtractFour(float pt) { return pt - 4f; }

    /**
     * Calculates the position offset from the position value, or when that is not set, from the font size and the
     * baseline value.
     *
     * @param scriptType Script type
     * @return the offset
     */
    public int getPositionOffset(int scriptType) {
        // An explicit position takes precedence. The baseline is consulted only when the position
        // resolves to 0.
        int offset = this.getPositionValue();
        if (offset != 0) {
            // For example, position 3 gives an offset of 30.
            offset *= 10;
        } else {
            int fontSize;
            // Baselines other than 1 and 2 leave the offset at 0.
            switch (getBaselineValue()) {
                case 1:
                    fontSize = scriptType == SCRIPT_CS ? getFontSizeCs() : getFontSize();
                    // For example, baseline 1 with size 20 gives 40.
                    offset = fontSize * 2;
                    break;

                case 2:
                    fontSize = scriptType == SCRIPT_CS ? getFontSizeCs() : getFontSize();
                    // For example, baseline 2 with size 20 gives -16, and size 25 gives -20.
                    offset = -((fontSize * 8) / 10);
                    break;
            }
        }
        return offset;
    }

    /**
     * Get the scaled font size for the current slot.
     *
     * @return the font size
     */
    public int getCurrentScaledFontSize() {
        // The slot is passed as the script type. This works because the two sets of constants
        // share their values.
        return getScaledFontSize(slot);
    }

    /**
     * Determine whether bullet/character is shadowed.
     *
     * @return boolean shadow property
     */
    public boolean isShadow() {
        if (cachedShadow != null) return cachedShadow;

        cachedShadow = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).shadow;
            }
        }, false);
        return cachedShadow;
    }

    /**
     * Determine whether bullet/character is all caps.
     *
     * @return boolean all caps property
     */
    public boolean isAllCaps() {
        if (cachedAllCaps != null) return cachedAllCaps;

        cachedAllCaps = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).allCaps;
            }
        }, false);
        return cachedAllCaps;
    }

    /**
     * Determine whether bullet/character is small caps.
     *
     * @return boolean small caps property
     */
    public boolean isSmallCaps() {
        if (cachedSmallCaps != null) return cachedSmallCaps;

        cachedSmallCaps = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).smallCaps;
            }
        }, false);
        return cachedSmallCaps;
    }

    /**
     * Determine the character spacing.
     *
     * @return character spacing, 0 when not set
     */
    public int getCharSpacing() {
        if (cachedCharSpacing != null) return cachedCharSpacing;

        cachedCharSpacing = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).charSpacing;
            }
        }, 0);
        return cachedCharSpacing;
    }

    public int getPositionValue() {
        if (cachedPosition != null) return cachedPosition;

        cachedPosition = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).position;
            }
        }, 0);
        return cachedPosition;
    }

    public boolean hasNoSpacing() {
        return (getBaselineValue() == 0 && getPositionValue() == 0);
    }

    /**
     * Resolve the color from the RGB property, or else from the character fill.
     *
     * @return RGB color
     */
    public RgbColor resolveRgbColor() {
        RgbColor rgb;
        RgbProperty color = getRgbProperty();
        // getRgbProperty returns null for an automatic color, and only then is the character fill
        // used.
        if (color != null)
            rgb = color.resolveColor(null);
        else {
            Background fill = getBackground();
            DocHeader header = getHeader();
            rgb = fill.getEffectiveRgb(header != null ? header.getTheme() : null, null);
        }

        return rgb;
    }

    /**
     * Resolve the color from the RGB property, or else from the character, paragraph or cell fill.
     *
     * @return RGB color
     */
    public RgbColor resolveTextColor() {
        RgbColor rgb;
        RgbProperty color = getRgbProperty();
        if (color != null)
            rgb = color.resolveColor(null);
        else {
            Background fill = getBackground();
            // The fill is searched from the character to the paragraph to the cell. WHITE_ALIAS is
            // returned only when a paragraph and a cell both exist and all three have no fill.
            // With no paragraph, or no cell, the last no-fill background found is resolved
            // instead.
            if (fill.isNoFill()) {
                // handle background inheritance when the text does not have a background color set
                ElementPara para = getPara();
                if (para != null) {
                    fill = para.getProps().getBackground();
                    if (fill.isNoFill()) {
                        ElementCell cell = getCell();
                        if (cell != null) {
                            fill = cell.getProps().getBackground();
                            if (fill.isNoFill())
                                return RgbColor.WHITE_ALIAS;
                        }
                    }
                }
            }

            DocHeader header = getHeader();
            rgb = fill.getEffectiveRgb(header != null ? header.getTheme() : null, null);
        }

        return rgb;
    }

    public boolean hasBackgroundFill() {
        if (getRgbProperty() != null) return true;
        Background fill = getBackground();
        // A null pattern or a pattern of -1 counts as no fill.
        return fill.getBackPattern() != null && fill.getBackPattern().intValue() != -1;
    }

    /**
     * Determine the background to apply behind the characters.
     *
     * @return the background
     */
    public Background getBackground() {
        if (cachedBackground != null) return cachedBackground;

        cachedBackground = (Background) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).background;
            }
        }, Background.DEFAULT);
        return cachedBackground;
    }

    public RgbProperty getRgbProperty() {
        if (cachedRgb != null) return cachedRgb;

        RgbProperty prop = (RgbProperty) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).color;
            }
        }, RgbProperty.AUTO);
        // An automatic color is reported as null. That result is not cached, so each such call
        // resolves through the chain again.
        if (prop.isAuto()) return null;
        cachedRgb = prop;
        return cachedRgb;
    }

    public RgbColor resolveColorValue() {
        // The color property is resolved against the theme, with the text color as the base value.
        RgbColor textColor = resolveTextColor();
        ColorProperty color = getColorProperty();
        DocHeader header = getHeader();
        return color.resolve((header != null ? header.getTheme() : null), textColor);
    }

    public ColorProperty getColorProperty() {
        if (cachedColorProperty != null) return cachedColorProperty;
        // The nearest color value replaces inherited ones outright. PRESET_THIRD applies when none
        // is set.
        cachedColorProperty = (ColorProperty) resolveWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).colorValue;
            }
        }, ColorProperty.PRESET_THIRD, processColor, true);
        return cachedColorProperty;
    }

    /**
     * Get the Underline property.
     *
     * @return the underline type
     */
    public UnderlineProperty getUnderlineValue() {
        if (cachedUnderline != null) return cachedUnderline;

        UnderlineProperty underline = (UnderlineProperty) resolveWith(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).underline;
            }
        }, UnderlineProperty.NONE, PropertyChaining.defaultProcessor, true);
        // An underline that has its own color is returned as is. Otherwise it takes the resolved
        // text color, so the cached result always carries a color.
        if (underline.getColor() != null) {
            cachedUnderline = underline;
            return cachedUnderline;
        }

        cachedUnderline = new UnderlineProperty(underline.getType(), new ColorProperty(resolveColorValue()));
        return cachedUnderline;
    }

    /**
     * Determine the text scale percentage.
     *
     * @return the text scale
     */
    public int getScale() {
        if (cachedScale != null) return cachedScale;

        // An unset scale resolves to 100.
        cachedScale = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).scale;
            }
        }, 100);
        return cachedScale;
    }

    /**
     * Determine the baseline value.
     *
     * @return the baseline value
     */
    public int getBaselineValue() {
        if (cachedBaseline != null) return cachedBaseline;

        cachedBaseline = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).baseline;
            }
        }, 0);
        return cachedBaseline;
    }

    /**
     * Determine whether the text is hidden.
     *
     * @return boolean hidden state
     */
    public boolean isVanish() {
        if (cachedVanish != null) return cachedVanish;

        cachedVanish = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).vanish;
            }
        }, false);
        return cachedVanish;
    }

    public boolean isBidi() {
        if (cachedBidi != null) return cachedBidi;

        cachedBidi = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).bidi;
            }
        }, false);
        return cachedBidi;
    }

    public boolean isRtl() {
        if (cachedRtl != null) return cachedRtl;

        cachedRtl = resolveBoolProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).rtl;
            }
        }, false);
        return cachedRtl;
    }

    /**
     * Determine whether to adjust spacing of characters for better appearance.
     *
     * @return boolean kerning property
     */
    public boolean isKerning() {
        if (cachedKerning != null) return cachedKerning;

        cachedKerning = (Boolean) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).kerning;
            }
        }, false);
        return cachedKerning;
    }

    /**
     * Determine the line height, 0 when not set.
     *
     * @return line height
     */
    public int getLineHeightValue() {
        if (cachedLineHeight != null) return cachedLineHeight;

        cachedLineHeight = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).lineHeight;
            }
        }, 0);
        return cachedLineHeight;
    }

    /**
     * Determine the line spacing, 0 when not set.
     *
     * @return line spacing
     */
    public int getLineSpacingValue() {
        if (cachedLineSpacing != null) return cachedLineSpacing;

        cachedLineSpacing = (Integer) resolveProp(new PropertyElement() {
            @Override
            public Object readFrom(IPropParent parent) {
                return ((ElementChar) parent).lineSpacing;
            }
        }, 0);
        return cachedLineSpacing;
    }

    /**
     * Checks for deep equality.
     *
     * @param o object to check for equality against
     * @return true if equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Compares raw, unresolved fields only. Two runs that look the same through inheritance
        // can therefore differ. Parent, caches, fontNameOverride and rPr are not compared.
        if (!(o instanceof ElementChar))
            return false;
        ElementChar temp = (ElementChar) o;

        if (!ToggleProp.isSameState(temp.shadow, shadow))
            return false;

        if (!ToggleProp.isSameState(temp.allCaps, allCaps))
            return false;

        if (!ToggleProp.isSameState(temp.smallCaps, smallCaps))
            return false;

        if ((temp.color == null) != (color == null) || (color != null && !temp.color.equals(color)))
            return false;

        if ((temp.background == null) != (this.background == null) ||
                (background != null && !temp.background.equals(this.background)))
            return false;

        if ((temp.colorValue == null) != (this.colorValue == null) ||
                (colorValue != null && !temp.colorValue.equals(this.colorValue)))
            return false;

        if ((temp.scale == null) != (this.scale == null) ||
                (scale != null && !temp.scale.equals(this.scale)))
            return false;

        if ((temp.charSpacing == null) != (this.charSpacing == null) ||
                (charSpacing != null && !temp.charSpacing.equals(this.charSpacing)))
            return false;

        if ((temp.position == null) != (this.position == null) ||
                (position != null && !temp.position.equals(this.position)))
            return false;

        if ((temp.baseline == null) != (this.baseline == null) ||
                (baseline != null && !temp.baseline.equals(this.baseline)))
            return false;

        if ((temp.underline == null) != (this.underline == null) ||
                (underline != null && !temp.underline.equals(this.underline)))
            return false;

        if (temp.ltr != ltr) return false;

        if (temp.complexScript != complexScript) return false;

        if (!ToggleProp.isSameState(temp.vanish, vanish))
            return false;

        if (!ToggleProp.isSameState(temp.bidi, bidi))
            return false;

        if (!ToggleProp.isSameState(temp.rtl, rtl))
            return false;

        if ((temp.kerning == null) != (this.kerning == null) ||
                (kerning != null && !temp.kerning.equals(this.kerning)))
            return false;

        if ((temp.styleName == null) != (styleName == null) ||
                (styleName != null && !temp.styleName.equals(styleName)))
            return false;

        if ((temp.styleId == null) != (styleId == null) ||
                (styleId != null && !temp.styleId.equals(styleId)))
            return false;

        if ((temp.font == null) != (this.font == null) ||
                (font != null && !temp.font.equals(this.font)))
            return false;

        if (temp.getSlot() != this.getSlot()) return false;

        if ((temp.fontSize == null) != (this.fontSize == null) ||
                (this.fontSize != null && !temp.fontSize.equals(this.fontSize)))
            return false;

        if ((temp.fontSizeCs == null) != (this.fontSizeCs == null) ||
                (this.fontSizeCs != null && !temp.fontSizeCs.equals(this.fontSizeCs)))
            return false;

        if (!ToggleProp.isSameState(temp.bold, bold))
            return false;

        if (!ToggleProp.isSameState(temp.boldCs, boldCs))
            return false;

        if (!ToggleProp.isSameState(temp.italic, italic))
            return false;

        if (!ToggleProp.isSameState(temp.italicCs, italicCs))
            return false;

        if ((temp.lang == null) != (lang == null) ||
                (lang != null && !temp.lang.equals(lang)))
            return false;

        if ((temp.field == null) != (field == null) ||
                (field != null && temp.field.getValue() != field.getValue()))
            return false;

        if ((temp.lineHeight == null) != (lineHeight == null) ||
                (lineHeight != null && !temp.lineHeight.equals(lineHeight)))
            return false;

        if ((temp.lineSpacing == null) != (lineSpacing == null) ||
                (lineSpacing != null && !temp.lineSpacing.equals(lineSpacing)))
            return false;

        return true;
    }

    /** Reset the properties to their default state. */
    public void reset() {
        // Cached values are dropped as well.
        resetFields();
        clearCache();
    }

    /**
     * Copy all values from another ElementChar into this one. The xml properties are copied, the rest is shared.
     *
     * @param source the ElementChar to copy from
     */
    public void copyFrom(ElementChar source) {
        // Every property is shared by reference except rPr, which gets its own copy or null.
        // Parent is not taken from the source.
        this.font = source.font;
        this.fontSize = source.fontSize;
        this.fontSizeCs = source.fontSizeCs;
        this.bold = source.bold;
        this.boldCs = source.boldCs;
        this.italic = source.italic;
        this.italicCs = source.italicCs;
        this.underline = source.underline;
        this.lang = source.lang;
        this.shadow = source.shadow;
        this.allCaps = source.allCaps;
        this.smallCaps = source.smallCaps;
        this.ltr = source.ltr;
        this.complexScript = source.complexScript;
        this.vanish = source.vanish;
        this.bidi = source.bidi;
        this.rtl = source.rtl;
        this.kerning = source.kerning;
        this.scale = source.scale;
        this.charSpacing = source.charSpacing;
        this.position = source.position;
        this.baseline = source.baseline;
        this.styleName = source.styleName;
        this.styleId = source.styleId;
        this.field = source.field;
        this.lineHeight = source.lineHeight;
        this.lineSpacing = source.lineSpacing;
        this.fontNameOverride = source.fontNameOverride;
        this.slot = source.slot;
        this.colorValue = source.colorValue;
        this.background = source.background;
        this.color = source.color;

        // copy xml properties
        if (source.rPr != null)
            this.rPr = new Element2(source.rPr);
        else
            this.rPr = null;
        // All fields were replaced directly, so every resolved value is dropped.
        clearCache();
    }

    private void ensureRPr() {
        // Creates an empty "a:rPr" element on demand.
        if (rPr == null)
            rPr = new Element2("a:rPr");
    }

    private Object resolveProp(PropertyElement innerProp, Object def) {
        // Plain properties take the nearest value in the chain, with the default applying when
        // none is set.
        return resolveWith(innerProp, def, PropertyChaining.defaultProcessor, true);
    }

    private Boolean resolveBoolProp(PropertyElement innerProp, Boolean def) {
        // Booleans are resolved through processToggle, with def as the starting value.
        return (Boolean) resolveWith(innerProp, def, processToggle, true);
    }

    public Object resolveWith(PropertyElement innerProp, Object defValue, PropertyChaining.ProcessProperty processor, boolean getID) {
        return PropertyChaining.resolveProperty(this, 1, innerProp, defValue, processor, getID);
    }

    /** parent in case it uses a documentHeader. */
    public IPropParent getParent() {
        return parent;
    }

    @Override
    public DocHeader getHeader() {
        // The header is looked up in order: enclosing Document, then enclosing section, then
        // parent. It is null when none of them supplies one.
        Document doc = (Document) getParentOfType(0);
        if (doc != null)
            return doc.getHeader();

        ElementSection sect = (ElementSection) getParentOfType(20);
        if (sect != null)
            return sect.getDocHeader();

        return parent == null ? null : parent.getHeader();
    }

    @Override
    public String getName2() {
        return styleName;
    }

    /** The style name set on this character, or null. */
    public String getStyleName() { return styleName; }

    /** Set the style name. */
    public void setStyleName(String name) { styleName = name; clearCache(); }

    @Override
    public boolean isInline() {
        // True only for a paragraph-properties parent that has a list index.
        return (parent instanceof ElementParaProps && ((ElementParaProps) parent).hasListIndex());
    }

    @Override
    public ParaSubList getParaSubList() {
        return (parent instanceof ElementParaProps) ? parent.getParaSubList() : null;
    }

    @Override
    public ElementPara getPara() {
        // The enclosing paragraph in the tree comes first. Otherwise the parent's paragraph is
        // used, which covers elements held in properties rather than placed in the tree. getTable,
        // getRow and getCell use the same order.
        ElementPara ret = (ElementPara) getParentOfType(6);
        if (ret != null)
            return ret;

        return parent == null ? null : parent.getPara();
    }

    @Override
    public ElementTable getTable() {
        ElementTable style = (ElementTable) getParentOfType(15);
        if (style != null)
            return style;

        return parent == null ? null : parent.getTable();
    }

    @Override
    public ElementRow getRow() {
        ElementRow style = (ElementRow) getParentOfType(16);
        if (style != null)
            return style;

        return parent == null ? null : parent.getRow();
    }

    @Override
    public ElementCell getCell() {
        ElementCell style = (ElementCell) getParentOfType(2);
        if (style != null)
            return style;

        return parent == null ? null : parent.getCell();
    }

    @Override
    public void clearCache() {
        // Clears only this element's caches. Elements that inherit from it keep theirs.
        cachedResolvedFont = null;
        cachedEffectiveFont = null;
        cachedBold = null;
        cachedBoldCs = null;
        cachedItalic = null;
        cachedItalicCs = null;
        cachedLang = null;
        cachedFontSize = null;
        cachedFontSizeCs = null;
        cachedShadow = null;
        cachedAllCaps = null;
        cachedSmallCaps = null;
        cachedCharSpacing = null;
        cachedPosition = null;
        cachedBackground = null;
        cachedRgb = null;
        cachedColorProperty = null;
        cachedUnderline = null;
        cachedScale = null;
        cachedBaseline = null;
        cachedVanish = null;
        cachedBidi = null;
        cachedRtl = null;
        cachedKerning = null;
        cachedLineHeight = null;
        cachedLineSpacing = null;
    }

    @Override
    public int hashCode() {
        // Hashes raw fields only, in line with equals comparing raw rather than resolved values.
        int ret = (this.font == null ? 0 : this.font.hashCode()) ^
                (this.fontSize == null ? 0 : this.fontSize.hashCode()) ^
                (this.fontSizeCs == null ? 0 : this.fontSizeCs.hashCode()) ^
                (this.scale == null ? 0 : this.scale.hashCode()) ^
                (this.baseline == null ? 0 : this.baseline.hashCode()) ^
                (this.charSpacing == null ? 0 : this.charSpacing.hashCode()) ^
                (this.position == null ? 0 : this.position.hashCode()) ^
                (this.lineHeight == null ? 0 : this.lineHeight.hashCode()) ^
                (this.lineSpacing == null ? 0 : this.lineSpacing.hashCode()) ^
                (this.underline != null ? this.underline.hashCode() : 0) ^
                (this.styleId == null ? 0 : this.styleId.hashCode()) ^
                (this.field == null ? 0 : this.field.hashCode());

        if (styleName != null)
            ret ^= styleName.hashCode();
        if (bold != null)
            ret ^= bold.hashCode() << 2;
        if (italic != null)
            ret ^= italic.hashCode() << 3;
        if (allCaps != null)
            ret ^= allCaps.hashCode() << 3;
        if (smallCaps != null)
            ret ^= smallCaps.hashCode() << 4;
        if (vanish != null)
            ret ^= vanish.hashCode() << 6;
        if (bidi != null)
            ret ^= bidi.hashCode() << 7;
        if (rtl != null)
            ret ^= rtl.hashCode() << 8;
        if (kerning != null)
            ret ^= kerning.hashCode() << 9;
        if (shadow != null)
            ret ^= shadow.hashCode() << 10;
        if (boldCs != null)
            ret ^= boldCs.hashCode() << 11;
        if (italicCs != null)
            ret ^= italicCs.hashCode() << 12;
        if (color != null)
            ret ^= color.hashCode() << 13;

        return ret;
    }

    @Override
    public String toString() {
        return "char{" + (bold != null ? "bold=" + bold + "," : "") +
                (italic != null ? "italic=" + italic + "," : "") +
                "Fnt:" + font + ",FntSz:" + fontSize + ',' + (ltr == null ? "" : ltr ? "LTR," : "RTL,") +
                (Boolean.TRUE.equals(complexScript) ? "CS," : "") +
                (allCaps != null ? "allCaps=" + allCaps + "," : "") +
                (smallCaps != null ? "smallCaps=" + smallCaps + "," : "") +
                ((colorValue == null && background == null) ? "" :
                        "clr:" + colorValue + ',' + background + ',') +
                (underline != null ? underline : "") +
                "style:" + styleName + "}";
    }

    @Override
    public String queryableName() {
        return "chars";
    }

    @Override
    public void scale(ElementSection section, double scale) {
        // Only explicit sizes are scaled. Sizes inherited through the chain are left as they are.
        if (fontSize != null)
            this.fontSize = scaleWidth(fontSize, scale);
        if (fontSizeCs != null)
            this.fontSizeCs = scaleWidth(fontSizeCs, scale);
        cachedFontSize = null;
        cachedFontSizeCs = null;
    }

    public ElementChar(RunProps run) {
        // Unlike the other constructors this one does not call resetFields. Fields the run leaves
        // null stay null, including ltr and complexScript, and a null ltr makes isLtr follow the
        // paragraph. rPr and the other properties are taken by reference.
        super(run);

        if (run.font != null)
            this.font = run.font;
        if (run.slot != null)
            this.slot = run.slot;
        if (run.name != null)
            this.fontNameOverride = run.name;
        if (run.fontSize != null)
            this.fontSize = run.fontSize;
        if (run.fontSizeCs != null)
            this.fontSizeCs = run.fontSizeCs;
        if (run.bold != null)
            this.bold = run.bold;
        if (run.boldCs != null)
            this.boldCs = run.boldCs;
        if (run.italic != null)
            this.italic = run.italic;
        if (run.italicCs != null)
            this.italicCs = run.italicCs;
        if (run.underline != null)
            this.underline = run.underline;
        if (run.language != null)
            this.lang = run.language;
        if (run.highlight != null)
            this.background = run.highlight;
        if (run.color != null)
            this.colorValue = run.color;
        if (run.shadowOn != null)
            this.shadow = run.shadowOn;
        if (run.outlineOn != null)
            this.allCaps = run.outlineOn;
        if (run.emboss != null)
            this.smallCaps = run.emboss;
        if (run.ltr != null)
            this.ltr = run.ltr;
        if (run.complexScript != null)
            this.complexScript = run.complexScript;
        if (run.vanish != null)
            this.vanish = run.vanish;
        if (run.bidi != null)
            this.bidi = run.bidi;
        if (run.rtl != null)
            this.rtl = run.rtl;
        if (run.kerning != null)
            this.kerning = run.kerning;
        if (run.scale != null)
            this.scale = run.scale;
        if (run.charSpacing != null)
            this.charSpacing = run.charSpacing;
        if (run.position != null)
            this.position = run.position;
        if (run.baseline != null)
            this.baseline = run.baseline;
        if (run.rPr != null)
            this.rPr = run.rPr;
        if (run.styleName != null)
            this.styleName = run.styleName;
        if (run.styleId != null)
            this.styleId = run.styleId;
        if (run.field != null)
            this.field = run.field;
        if (run.lineHeight != null)
            this.lineHeight = run.lineHeight;
        if (run.lineSpacing != null)
            this.lineSpacing = run.lineSpacing;
    }
}
