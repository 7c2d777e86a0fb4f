package net.evsavo.document;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.env.DebugTrap;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.xlsx.NamedBytes;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.LocaleUtil;

import org.apache.log4j.Logger;

/**
 * A document model: the document wide settings, fonts, styles, lists, colors, pictures and the section content.
 */
public class DocumentModel implements Serializable {
    /**
	 * Ensure same version no matter what compiler is used.
	 */
	private static final long serialVersionUID = 1L;
	/**
     * Grow only, zero-based.
     */
    private int picNum = 0;
    /**
     * Get the next available picture ID.
     *
     * @return Picture ID.
     */
    public int nextPicId() {
        // Returns the value before incrementing, so the first id is 0. copyFrom carries the
        // counter over, so copies continue the same sequence.
        return picNum++;
    }

    /**
     * The font size given to the default Normal style, depending on the configured Word version.
     */
    static private int defaultFontSize;

    static {
        // The property is read once, at class load. Word 2000, 2002 or 2003 gives 24, and anything
        // else, including a missing property, gives 20. Later changes to the property have no
        // effect.
        String ver = LocaleUtil.getProperty("word.version");
        if ((ver != null) && (ver.equals("2000") || ver.equals("2002") || ver.equals("2003")))
            defaultFontSize = 24;
        else
            defaultFontSize = 20;
    }

    /** the template version */
    private int templateVersion;

    /** default charset */
    private int charset;

    /** default codepage */
    private int codepage;

    /** default amount to advance T_TAB */
    private int defaultTab;

    /** The number of pages in the document. */
    private int numPages;

    /** if facing pages */
    private boolean facingPages;

    /** if of mirror margins */
    private boolean mirrorMargins;

    private boolean widowsOn;

    /** if of protect forms only */
    private boolean formprot;

    /** if of shade form fields */
    private boolean formshade;

    /** if of allow flow to span pages else treat as anchor */
    private boolean breakWrappedTables;

    /** If Track revisions is on. */
    private boolean trackRevisions;

    /** true if we use the character or paragraph indent as tab position at top level numbering */
    private BoolProperty useIndentAsNumberingTabStop;

    /** if true, don't balance columns in the last section of the document */
    private BoolProperty noColumnBalance;

    /** a map of {@link net.evsavo.document.ListCounter}'s used to print numbering */
    private Map listIndexMap; //<int,ListCounter>

    /** a map of {@link net.evsavo.document.ListDefinition}'s used to initialize <b>ListCounter</b> */
    private Map listMap; //<int, ListDefinition>

    /** a map of {@link net.evsavo.document.FontInfo}'s for the document type=key: Font(Integer) value:FontInfo */
    private Map fontMap; //<int, FontInfo>

    /** a map of {@link net.evsavo.document.Style}'s for the document */
    private Map styleMap; //<int, Style>

    /** RgbColor[], in order of index */
    private ArrayList colorTable;

    /** contains the sections of the document */
    private ElementSection section;

    /** contains the workbook of an Excel file */
    private DocumentContext workbook;

    /** A list of pictures. */
    private ArrayList pictCache;

    /** A map of all hyperlinks in the document. The map is hyperlink,link id. */
    private Map hyperlinkMap;

    /** A list of external links in the Excel document. */
    private ArrayList externalLinks;

    /** the title of the document */
    private String title;

    /** the subject of the document */
    private String subject;

    /** the key words of the document */
    private String keywords;

    /** the author of the document */
    private String author;

    /** the description of the document */
    private String description;

    /** the autotag data of the document, as xml string */
    private String autoTagData;

    /**
     * The default document attributes. Text with no formatting, or paragraphs with no formatting
     * use these settings.
     */
    private ElementChar charProps;

    /** the paragraph properties for paragraphs with no formatting */
    private ElementPara paraProps;

    /** the name of the theme */
    private String themeName;

    /** the name of the theme font scheme */
    private String themeFontSchemeName;

    /** the major (0..4) and minor (5..9) theme fonts */
    private String[] fontMajorMinor;

    /** the document theme fonts, -1 if not set */
    private int[] docThemeFonts; //<int,FontId>

    /** the theme colors */
    private ArrayList themeColors; //<RgbColor>

    /** the main theme file (Format .pptx only) */
    private pptTheme themeFile;

    /** the current powerpoint presentation (Format .pptx only) */
    private ElementPresentation presentation;

    /** the list of macros that came with the xlsx file */
    private List macros;

    /**
     * Default c'tor.
     */
    public DocumentModel() {
        this.templateVersion = 0;
        this.charset = 0;
        this.codepage = 1252;
        this.defaultTab = 720;
        this.numPages = 1;
        this.trackRevisions = false;
        this.mirrorMargins = false;
        this.facingPages = false;
        this.useIndentAsNumberingTabStop = new BoolProperty(false);
        this.noColumnBalance = new BoolProperty(false);
        this.widowsOn = false;
        this.formprot = false;
        this.formshade = false;
        this.breakWrappedTables = true;
        this.charProps = new ElementChar();
        this.paraProps = new ElementPara(this);
        this.listIndexMap = new HashMap();
        this.listMap = new HashMap();
        this.fontMap = new HashMap();
        this.styleMap = new HashMap();
        this.colorTable = new ArrayList();
        this.pictCache = new ArrayList();
        this.hyperlinkMap = new HashMap();
        this.externalLinks = new ArrayList();

        themeFile = null;
        presentation = null;

        // A document always starts with one section, with page break 0.
        section = new ElementSection(this);
        section.setPageBreak(0);

        workbook = new DocumentContext();
        description = "";
        author = "";
        keywords = "";
        subject = "";
        title = "";
        themeFontSchemeName = null;
        themeName = null;
        // Slots 0 to 4 hold major fonts and 5 to 9 hold minor fonts.
        fontMajorMinor = new String[10];
        // Five theme font slots, all -1 meaning not set.
        docThemeFonts = new int[5];
        Arrays.fill(docThemeFonts, -1);
        themeColors = new ArrayList();
        macros = new ArrayList();
    }

    /**
     * Creates a new element, making a copy of the input one.
     *
     * @param src the element to copy
     */
    public DocumentModel(DocumentModel src) {
        copyFrom(src, true);
    }

    /**
     * Creates a new element, making a copy of the input one.
     *
     * @param src the element to copy
     * @param hard passed on when copying the section
     */
    private DocumentModel(DocumentModel src, boolean hard) {
        copyFrom(src, hard);
    }

    /**
     * Copies all values from input one.
     * <b>This should copy EVERYTHING</b> - make sure you add to it if you add new members.
     *
     * @param src the element to copy
     * @param hard passed on when copying the section
     */
    public void copyFrom(DocumentModel src, boolean hard) {
        this.charProps = new ElementChar(src.charProps);
        this.paraProps = new ElementPara(src.paraProps, true);
        this.templateVersion = src.templateVersion;
        this.charset = src.charset;
        this.codepage = src.codepage;
        this.defaultTab = src.defaultTab;
        this.numPages = src.numPages;
        this.facingPages = src.facingPages;
        this.mirrorMargins = src.mirrorMargins;
        this.widowsOn = src.widowsOn;
        this.formprot = src.formprot;
        this.formshade = src.formshade;
        this.breakWrappedTables = src.breakWrappedTables;
        this.trackRevisions = src.trackRevisions;
        this.useIndentAsNumberingTabStop = new BoolProperty(src.useIndentAsNumberingTabStop);
        this.noColumnBalance = new BoolProperty(src.noColumnBalance);
        picNum = src.picNum;
        title = src.title;
        subject = src.subject;
        keywords = src.keywords;
        author = src.author;
        description = src.description;

        // Maps and lists are new containers holding the same value objects. Fonts, styles, lists,
        // colors and pictures are shared with the source, so editing one of them changes both
        // documents.
        this.listIndexMap = new HashMap();
        listIndexMap.putAll(src.listIndexMap);
        listMap = new HashMap();
        listMap.putAll(src.listMap);
        fontMap = new HashMap();
        fontMap.putAll(src.fontMap);
        this.styleMap = new HashMap();
        styleMap.putAll(src.styleMap);

        this.colorTable = new ArrayList();
        colorTable.addAll(src.colorTable);

        this.pictCache = new ArrayList();
        pictCache.addAll(src.pictCache);
        this.hyperlinkMap = new HashMap();
        hyperlinkMap.putAll(src.hyperlinkMap);
        this.externalLinks = new ArrayList();
        externalLinks.addAll(src.externalLinks);

        this.autoTagData = src.autoTagData;

        // The section is bound to this document before the content is assigned. hard is passed
        // only to this step.
        this.section = new ElementSection(this);
        section.assign(src.section, hard);

        // When the source has no workbook, this one's is left unchanged; through the copy
        // constructors that leaves it null.
        if (src.workbook != null)
            workbook = new DocumentContext(src.workbook);
        // The theme file and presentation are shared references, not copies.
        themeFile = src.themeFile;
        presentation = src.presentation;
        themeName = src.themeName;
        themeFontSchemeName = src.themeFontSchemeName;
        fontMajorMinor = new String[10];
        // Both arrays are copied at their fixed lengths of 10 and 5, so the source arrays must be
        // at least that long.
        System.arraycopy(src.fontMajorMinor, 0, this.fontMajorMinor, 0, 10);
        docThemeFonts = new int[5];
        System.arraycopy(src.docThemeFonts, 0, this.docThemeFonts, 0, 5);
        this.themeColors = new ArrayList();
        themeColors.addAll(src.themeColors);

        numLevels = src.numLevels;

        macros = new ArrayList();
        macros.addAll(src.macros);
    }

    /**
     * Once we are done loading, any default settings that are still not set are applied and any
     * duplicate fonts (same name, codepage and charset, but different numbers) are merged.
     *
     * @param withDefaults if true, add default styles, etc.
     */
    public void applyDefaults(boolean withDefaults) {
        // The order matters. Fonts and the Normal style are created first so later steps can find
        // them. Duplicate fonts are merged before default font names are resolved. Document
        // defaults are settled before styles and list levels are filled from them. Based-on chains
        // are applied last.
        if (withDefaults) {
            if (fontMap.size() == 0) {
                FontInfo font = new FontInfo();
                font.setName("Times New Roman");
                font.setNum(0);
                font.setFamily(6);
                font.setCharset(0);
                putFont(font);
            }

            if (styleMap.size() == 0) {
                Style normal = new Style(this);
                normal.setName("Normal");
                normal.setNum(0);
                normal.setDefaultStyle(true);
                normal.setStyleType(1);
                // Normal's own paragraph style points back to Normal's id.
                normal.getPara().getProps().getStyle().setValue(normal.getEffectiveId());
                // Template version 1 always gets 24. Other versions use the size chosen from
                // word.version when the class is loaded.
                int size = (templateVersion == 1) ? 24 : defaultFontSize;
                // The same size goes into all three font-size slots, and setValueNoDirty is used
                // so it does not count as an edit.
                for (int i = 0; i < 3; i++) {
                    normal.getChr().getFontSize(i).setValueNoDirty(size);
                }
                normal.markLegit();
                putStyle(normal);
            }
        }

        // Merges fonts with the same trimmed, case-insensitive name, codepage and charset. The
        // higher-numbered entry is the one removed, when it is visited, so the survivor keeps the
        // lower number. For example, fonts 3 and 1 that are both "Arial": if 3 is visited first, 3
        // is removed and 1 stays 1; if 1 is visited first, 1 is kept and 3 is removed later.
        // Removing through this iterator is what lets findDuplicateFont walk the same map inside
        // the loop.
        for (Iterator iter = fontMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            FontInfo fn = (FontInfo) entry.getValue();
            FontInfo fo = findDuplicateFont(fn);
            if (fo != null) {
                if (fn.getNum() < fo.getNum()) {
                    // the lower-numbered duplicate stays; the other is removed when visited
                    continue;
                }
                iter.remove();
            }
        }

        initDefaultFonts(charProps);

        initLocale(0);
        initLocale(2);
        initLocale(1);

        // The document paragraph defaults point to the default paragraph style (type 1) only when
        // no style was set explicitly. If no style exists, it stays unset.
        if (!paraProps.getProps().getStyle().isSet()) {
            Style fi = getDefaultStyle(1);
            if (fi != null)
                paraProps.getProps().getStyle().setValueNoDirty(fi.getEffectiveId());
        }

        // Each style is first completed from the document defaults, and only then are based-on
        // chains applied in the loop below.
        for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
            Style fi = (Style) iter.next();
            initDefaultFonts(fi.getChr());
            fi.getChr().initUnsetIfSet(charProps);
            fi.getPara().initUnsetIfSet(paraProps);
        }

        for (Iterator it = listMap.values().iterator(); it.hasNext();) {
            ListDefinition bi = (ListDefinition) it.next();
            for (Iterator iter = bi.sublistValues().iterator(); iter.hasNext();) {
                ListLevel ji = (ListLevel) iter.next();
                ji.getChr().initUnset(charProps);
            }
        }
        for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
            Style fi = (Style) iter.next();
            applyBasedOn(fi, fi.getBasedOn(), 0);
        }
    }

    /**
     * Create a copy of this document, but without any media (picture cache, etc).
     *
     * @return a new document, a copy of this one without the media.
     */
    public DocumentModel copyWithoutMedia() {
        // The section is copied with hard set to false. The picture cache, hyperlinks and external
        // links start empty, while macros, theme colors and all tables are still carried over.
        DocumentModel model = new DocumentModel(this, false);
        model.pictCache = new ArrayList();
        model.hyperlinkMap =  new HashMap();
        model.externalLinks =  new ArrayList();
        return model;
    }

    /**
     * Figure out which of our default fonts are not set (or not in the font table) and fill them in.
     *
     * @param ec the formatting properties with the defaults for the font not set
     */
    private void initDefaultFonts(ElementChar ec) {
        // Slot 2 prefers MS Mincho and the other slots prefer Times New Roman. A slot whose font
        // is already in the table is left unchanged.
        initFont(ec, 0, "Times New Roman");
        initFont(ec, 2, "MS Mincho");
        initFont(ec, 1, "Times New Roman");
        initFont(ec, 3, "Times New Roman");
        initFont(ec, 4, "Times New Roman");
    }

    /**
     * Initializes style based on the basedon style.
     *
     * @param fi the style to initialize
     * @param basedOn the name of the style it is based on
     * @param depth how many based-on levels deep we are
     */
    private void applyBasedOn(Style fi, String basedOn, int depth) {
        if (basedOn == null)
            return;

        // A self-reference would recurse until the depth limit, so it is logged and skipped here.
        if (fi.getName().equals(basedOn)) {
            log.warn("style " + fi.getName() + " is based on itself");
            return;
        }

        Style based = findStyleByName(basedOn);
        if (based == null)
            return;

        // The depth is compared before it is incremented, so calls at depths 0 through 5 proceed
        // and at most six ancestors are applied. This limit also ends cycles longer than a style
        // naming itself, for example A based on B, B on C and C on B.
        if (depth++ > 5) {
            log.warn("style " + based.getName() + " is 5 based-n levels in");
            return;
        }

        // Recursing before copying means the most distant ancestor is applied to this style first,
        // then each nearer one.
        applyBasedOn(fi, based.getBasedOn(), depth);
        fi.getPara().initUnsetIfSet(based.getPara());
        fi.getChr().initUnsetIfSet(based.getChr());
    }

    /**
     * Initializes the Locale if it is not set.
     *
     * @param type the locale type
     */
    private void initLocale(int type) {
        if (getCharProps().getLocale(type).getValue() != null)
            return;

        charProps.getLocale(type).setValueNoDirty(LocaleUtil.getLocale());
    }

    /**
     * Initializes the Font if it is not in the font table.
     *
     * @param ec the formatting properties
     * @param which the font type
     * @param name the preferred font name
     */
    private void initFont(ElementChar ec, int which, String name) {
        // Resolution order: keep the current name if it is in the font table, else use the
        // preferred name if present, else the name of font 0 (with getFont's fallbacks). With an
        // empty table the existing name is kept, and the preferred name is used only when none was
        // set.
        String fontName = ec.getFont(which).getValue();
        if (findFont(fontName) != null)
            return;
        if (findFont(name) != null) {
            DebugTrap.checkIf(!name.equals(getFont(0).getDisplayName()));
            ec.getFont(which).setValueNoDirty(name);
            return;
        }
        FontInfo fi = getFont(0);
        if (fi != null)
            fontName = fi.getDisplayName();
        else if (getSortedFonts().size() > 0) {
            DebugTrap.check();
            fi = (FontInfo) getSortedFonts().iterator().next();
            if (fi != null)
                fontName = fi.getDisplayName();
            else
                DebugTrap.check();
        }
        ec.getFont(which).setValueNoDirty((fontName == null) ? name : fontName);
    }

    public void setThemeFile(pptTheme themeFile) {
        this.themeFile = themeFile;
    }

    public pptTheme getThemeFile() {
        return themeFile;
    }

    public void setPresentation(ElementPresentation presentation) {
        this.presentation = presentation;
    }

    public ElementPresentation getPresentation() {
        return presentation;
    }

    /**
     * Get the template version.
     *
     * @return the template version.
     */
    public int getTemplateVersion() {
        return templateVersion;
    }

    /**
     * Returns if the document is one of the known/standard document templates.
     *
     * @return true if the template version is 8, 1 or 7.
     */
    public boolean isStandardTemplate() {
        // Template versions 8, 1 and 7 count as standard.
        return ((templateVersion == 8) || (templateVersion == 1)
                || (templateVersion == 7));
    }

    /**
     * Returns if the document uses one of the alternate document templates.
     *
     * @return true if the template version is 9 or 11.
     */
    public boolean isAltTemplate() {
        // Template versions 9 and 11 count as alternate.
        return ((templateVersion == 9) || (templateVersion == 11));
    }

    /**
     * Set the template version.
     *
     * @param type the template version.
     */
    public void setTemplateVersion(int type) {
        templateVersion = type;
    }

    /**
     * Set the default character set.
     *
     * @param charset the default character set
     */
    public void setCharset(int charset) {
        this.charset = charset;
    }

    /**
     * Get the default character set.
     *
     * @return the default character set
     */
    public int getCharset() {
        return charset;
    }

    /**
     * Set the default codepage.
     *
     * @param codepage the default codepage
     */
    public void setCodepage(int codepage) {
        this.codepage = codepage;
    }

    /**
     * Get the default codepage.
     *
     * @return the default codepage
     */
    public int getCodepage() {
        return codepage;
    }

    /**
     * Get the default character properties.
     *
     * @return the default character properties
     */
    public ElementChar getCharProps() {
        return charProps;
    }

    /**
     * Get the default paragraph properties.
     *
     * @return the default paragraph properties
     */
    public ElementPara getParaProps() {
        return paraProps;
    }

    /**
     * Determines if text is mostly Western (left to right) or Eastern (right to left).
     * If the default is not ltr or the codepage is 1255 (Hebrew) or 1256 (Arabic),
     * then we are right-to-left.
     *
     * @return true if the document is mostly right-to-left.
     */
    public boolean isRightToLeft() {
        return
          (!charProps.getLtr().getValue())
          || (codepage == 1255)
          || (codepage == 1256);
    }

    /**
     * Set the default DEFTAB.
     *
     * @param defaultTab the default DEFTAB
     */
    public void setDefaultTab(int defaultTab) {
        this.defaultTab = defaultTab;
    }

    /**
     * Get the default DEFTAB.
     *
     * @return the default DEFTAB
     */
    public int getDefaultTab() {
        return defaultTab;
    }

    /**
     * Get the number of pages in the doc.
     *
     * @return the number of pages in the doc (1 initially)
     */
    public int getNumPages() {
        return numPages;
    }

    /**
     * Set the number of pages in the doc.
     *
     * @param numPages the number of pages
     */
    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /**
     * Sets if facing pages
     *
     * @param facingPages if true, use facing pages
     */
    public void setFacingPages(boolean facingPages) {
        this.facingPages = facingPages;
    }

    /**
     * Gets if facing pages.
     *
     * @return true if facing pages
     */
    public boolean isFacingPages() {
        return facingPages;
    }

    /**
     * Sets if mirror margins
     *
     * @param mirrorMargins if true, use mirror margins
     */
    public void setMirrorMargins(boolean mirrorMargins) {
        this.mirrorMargins = mirrorMargins;
    }

    /**
     * Gets if mirror margins.
     *
     * @return true if mirror margins
     */
    public boolean isMirrorMargins() {
        return mirrorMargins;
    }

    /**
     * Sets if widows preferred.
     *
     * @param widowsOn if true, widows preferred
     */
    public void setWidowsOn(boolean widowsOn) {
        this.widowsOn = widowsOn;
    }

    /**
     * Gets if widows preferred.
     *
     * @return true if widows preferred
     */
    public boolean isWidowsOn() {
        return widowsOn;
    }

    public boolean isFormProtected() {
        return formprot;
    }

    public void setFormProtected(boolean formprot) {
        this.formprot = formprot;
    }

    public boolean isFormShaded() {
        return formshade;
    }

    public void setFormShaded(boolean formshade) {
        this.formshade = formshade;
    }

    public boolean isBreakWrappedTables() {
        return breakWrappedTables;
    }

    public void setBreakWrappedTables(boolean breakWrappedTables) {
        this.breakWrappedTables = breakWrappedTables;
    }

    public boolean isTrackRevisions() {
        return trackRevisions;
    }

    public void setTrackRevisions(boolean trackRevisions) {
        this.trackRevisions = trackRevisions;
    }

    /** If the indent is used as tab position at top level numbering. */
    public BoolProperty getUseIndentAsNumberingTabStop() {
        return useIndentAsNumberingTabStop;
    }

    /** If columns in the last section are not balanced. */
    public BoolProperty getNoColumnBalance() {
        return noColumnBalance;
    }

    /**
     * Get the document content.
     *
     * @return document content
     */
    public ElementSection getSection() {
        return section;
    }

    public DocumentContext getWorkbook() {
        return workbook;
    }

    /**
     * Gets the name of the theme.
     *
     * @return the theme name.
     */
    public String getThemeName() {
        return themeName;
    }

    /**
     * Sets the name of the theme.
     *
     * @param themeName the theme name.
     */
    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    /**
     * Gets the name of the theme font scheme.
     *
     * @return the theme font scheme name.
     */
    public String getThemeFontSchemeName() {
        return themeFontSchemeName;
    }

    /**
     * Sets the name of the theme font scheme.
     *
     * @param themeFontSchemeName the theme font scheme name.
     */
    public void setThemeFontSchemeName(String themeFontSchemeName) {
        this.themeFontSchemeName = themeFontSchemeName;
    }

    public String getMajorFont(int type) {
        return fontMajorMinor[type];
    }

    public String getFontMajorMinor(int i) {
        return fontMajorMinor[i];
    }

    public void setMajorFont(int type, String name) {
        fontMajorMinor[type] = name;
    }

    public String getMinorFont(int type) {
        // Minor fonts sit five slots after major ones: getMinorFont(2) reads slot 7, so type must
        // be 0 to 4.
        return fontMajorMinor[5 + type];
    }

    public void setMinorFont(int type, String name) {
        fontMajorMinor[5 + type] = name;
    }

    public int getDocThemeFont(int i) {
        return docThemeFonts[i];
    }

    public void setDocThemeFont(int i, int theme) {
        docThemeFonts[i] = theme;
    }

    public void setThemeColor(int i, Color color) {
        // The list is padded with black up to the index. Setting index 3 on an empty list adds
        // four entries, then replaces the last.
        while (themeColors.size() <= i)
            themeColors.add(Color.black);
        themeColors.set(i, color);
    }

    public Color getThemeColor(int i) {
        // An index that was never set, padded or not, throws IndexOutOfBoundsException.
        return(Color) themeColors.get(i);
    }

    /**
     * Adds a list counter. The unique id is retained.
     *
     * @param ic the list definition to be added
     */
    public void putListIndex(ListCounter ic) {
        listIndexMap.put(new Integer(ic.getIndex()), ic);
    }

    /**
     * Adds a duplicate list counter & definition, binding them, under new unused ids.
     *
     * @param indexId the list counter index (not ID)
     * @return the index of the new list counter
     */
    public int duplicateList(int indexId) {
        // The new id is one past the highest counter id, and the new index is one past the highest
        // counter index, each at least 1. For example, counters with ids {1, 4} and indexes {1, 2}
        // give id 5 and index 3. The copied definition gets the same id, which binds it to the new
        // counter.
        ListCounter curCounter = getListIndex(indexId);

        // find an unused id
        int id = 1;
        int indexNum = 1;
        for (Iterator iter = listIndexMap.values().iterator(); iter.hasNext();) {
            ListCounter ic = (ListCounter) iter.next();
            id = Math.max(id, ic.getId() + 1);
            indexNum = Math.max(indexNum, ic.getIndex() + 1);
        }

        ListCounter ic = new ListCounter(curCounter);
        ic.setId(id);
        ic.setListIndex(indexNum);
        listIndexMap.put(new Integer(ic.getIndex()), ic);

        ListDefinition bi = getListByIndex(indexId);
        ListDefinition bi2 = new ListDefinition(bi);
        bi2.setId(id);
        listMap.put(new Integer(bi2.getId()), bi2);
        return indexNum;
    }


    /**
     * Adds a list counter. The unique id is ignored.
     *
     * @param ic the list definition to be added
     * @return the index Id & index
     */
    public int addListIndex(ListCounter ic) {
        // find an unused id
        int count = 1;
        // Only ids 1 to 499 are tried. If all are taken, the counter keeps the index it already
        // had, and whatever is stored under that key is replaced.
        for ( ; count < 500; count++) {
            if (!listIndexMap.containsKey(new Integer(count))) {
                ic.setListIndex(count);
                break;
            }
        }
        listIndexMap.put(new Integer(ic.getIndex()), ic);
        return ic.getIndex();
    }

    /**
     * Gets a list style counter.
     *
     * @param index the index ID of the counter to be found
     * @return the found counter
     */
    public ListCounter getListIndex(int index) {
        return(ListCounter) listIndexMap.get(new Integer(index));
    }

    /**
     * Returns the list of list indexes.
     *
     * @return the list of list indexes (java.util.Collection)
     */
    public Collection getSortedListIndexes() {
        // Each call returns a new list in the elements' natural order, while getListIndexValues
        // returns the live map view.
        ArrayList arrayList = new ArrayList(listIndexMap.values());
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Return a collection of the list indexes.
     *
     * @return the list indexes
     */
    public Collection getListIndexValues() {
        return listIndexMap.values();
    }

    /**
     * Adds a list style definition. The unique id is retained.
     *
     * @param bi the list definition to be added
     */
    public void putList(ListDefinition bi) {
        listMap.put(new Integer(bi.getId()), bi);
    }

    /**
     * Adds a copy of a list style definition. The unique id is ignored.
     *
     * @param bi the list definition to be added
     * @return the id
     */
    public int addList(ListDefinition bi) {
        // The copy is stored and renumbered, not the caller's object. The returned id belongs to
        // the copy.
        ListDefinition bi2 = new ListDefinition(bi);
        // find an unused id
        int count = 1;
        for ( ; count < 500; count++) {
            if (!listMap.containsKey(new Integer(count))) {
                bi2.setId(count);
                break;
            }
        }
        listMap.put(new Integer(bi2.getId()), bi2);
        return bi2.getId();
    }

    /**
     * Gets a list style definition.
     *
     * @param id the id of the definition to be found
     * @return the found definition
     */
    public ListDefinition getList(int id) {
        return(ListDefinition) listMap.get(new Integer(id));
    }

    /**
     * Gets a list style definition by index.
     *
     * @param indexId the index id
     * @return the associated definition
     */
    public ListDefinition getListByIndex(int indexId) {
        ListCounter ic = getListIndex(indexId);
        if (ic == null)
            return null;
        return getList(ic.getId());
    }

    /**
     * Gets a list style given it's index and level number.
     *
     * @param indexId the index of a list
     * @param level the level from that list to be loaded
     * @return the associated definition
     */
    public ListLevel getListLevel(int indexId, int level) {
        ListCounter ic = getListIndex(indexId);
        if (ic == null)
            return null;
        // A counter's own level overrides the definition's level only when the counter holds more
        // than level entries.
        if (ic.getNumSublist() > level)
            return ic.getSublist(level);
        return getList(ic.getId()).getSublist(level);
    }

    /**
     * Get a sorted collection of list styles by list id.
     *
     * @return a new sorted collection of list styles
     */
    public Collection getSortedLists() {
        ArrayList arrayList = new ArrayList(listMap.values());
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Get a collection of all of the list definitions.
     *
     * @return the list definitions.
     */
    public Collection getListValues() {
        return listMap.values();
    }

    /**
     * Adds a font.
     *
     * @param fi the font to be added
     */
    public void putFont(FontInfo fi) {
        fontMap.put(new Integer(fi.getNum()), fi);
    }

    /**
     * Find a duplicate font: same name, codepage and charset, but a different number.
     *
     * @param fi the font to check
     * @return the duplicate font, or null if none
     */
    private FontInfo findDuplicateFont(FontInfo fi) {
        // A font is never its own duplicate because entries with the same number are skipped.
        String name = fi.getDisplayName().trim().toLowerCase();
        int num = fi.getNum();

        for (Iterator iter = fontMap.values().iterator(); iter.hasNext();) {
            FontInfo fo = (FontInfo) iter.next();
            if (fo.getNum() == num)
                continue;

            String name2 = fo.getDisplayName().trim().toLowerCase();
            if (!name2.equals(name))
                continue;

            if (fo.getCodepage() == fi.getCodepage()) {
                if (fo.getCharset() == fi.getCharset()) {
                    return fo;
                }
            }
       }
       return null;
    }

    /**
     * Adds a font.
     *
     * @param fi the font to be added
     * @return the id of the font added
     */
    public int addFont(FontInfo fi) {
        // A copy is stored under the first free number from 1 to 499, so a font numbered 0 is
        // never created here. If all are taken, the copy keeps its source number.
        FontInfo fo = new FontInfo(fi);
        // find an unused id
        int count = 1;
        for ( ; count < 500; count++) {
            Integer i = new Integer(count);
            if (!fontMap.containsKey(i)) {
                fo.setNum(count);
                break;
            }
        }
        fontMap.put(new Integer(fo.getNum()), fo);
        return fo.getNum();
    }

    /**
     * Get the font with the specific font number. If not found, falls back to Arial, then
     * Times New Roman, then any font.
     *
     * @param num the font number
     * @return the font, or null if there are no fonts
     */
    public FontInfo getFont(int num) {
        // -1 is treated as font 0. If that number is missing, Arial is tried, then Times New
        // Roman, then whichever font the HashMap yields first. Null is returned only for an empty
        // table.
        if (num == -1)
            num = 0;
        Integer i = new Integer(num);
        if (fontMap.containsKey(i))
            return(FontInfo) fontMap.get(i);

        if (fontMap.size() == 0)
            return null;

        FontInfo fi = findFont("Arial");
        if (fi != null)
            return fi;

        fi = findFont("Times New Roman");
        if (fi != null)
            return fi;

        return(FontInfo) fontMap.values().iterator().next();
    }

    /**
     * Finds a particular font by name. The search is case independent.
     *
     * @param name the font name to find
     * @return the found font or null if not found
     */
    public FontInfo findFont(String name) {
        if (name == null)
            return null;

        FontInfo fi = null;
        int num = Integer.MAX_VALUE;
        name = name.trim().toLowerCase();
        // Among fonts whose trimmed, lower-cased names match, the lowest font number wins,
        // independent of map order.
        for (Iterator iter = fontMap.values().iterator(); iter.hasNext();) {
            FontInfo fo = (FontInfo) iter.next();
            if (!fo.getDisplayName().trim().toLowerCase().equals(name))
                continue;
            if (fo.getNum() >= num)
                continue;
            num = fo.getNum();
            fi = fo;
        }

        return fi;
    }

    /**
     * Returns a list of fonts.
     *
     * @return a list of fonts (sorted by font id)
     */
    public Collection getSortedFonts() {
        ArrayList arrayList = new ArrayList(fontMap.values());
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Gets a collection of the fonts.
     *
     * @return the fonts
     */
    public Collection getFontValues() {
        return fontMap.values();
    }

    /**
     * Adds a style.
     *
     * @param fi the Style to be added
     */
    public void putStyle(Style fi) {
        styleMap.put(new Integer(fi.getNum()), fi);
    }

    /**
     * Adds a copy of a style under an unused number.
     *
     * @param fi the style to be added
     * @return the id of the style added
     */
    public String addStyle(Style fi) {
        // The copy is renumbered to the first free number from 1 to 499. The return is its
        // effective id (a name), not the number.
        Style fo = new Style(fi);
        // find an unused id
        int count = 1;
        for ( ; count < 500; count++) {
            if (!styleMap.containsKey(new Integer(count))) {
                fo.setNum(count);
                break;
            }
        }
        putStyle(fo);
        return fo.getEffectiveId();
    }

    /**
     * Get the style with the specific id.
     *
     * @param id the style id
     * @return the style, or null if not found
     */
    public Style getStyle2(int id) {
        return(Style) styleMap.get(new Integer(id));
    }

    /**
     * Gets the style by name, or if not found/null, the default style.
     *
     * @param style the style name (unique)
     * @param type the style type used to find the default.
     * @return the found style or the default style as per above
     */
    public Style findStyleOrDefault(String style, int type) {
        if (style != null) {
            Style fi = findStyleByName(style);
            if (fi != null)
                return fi;
        }
        return getDefaultStyle(type);
    }

    /**
     * Gets the style, match case.
     *
     * @param name the style name (unique)
     * @return the found style or null
     */
    public Style findStyleByName(String name) {
        // The comparison is case-sensitive and uses the effective id, not the display name. A null
        // name matches nothing.
        for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
            Style fi = (Style) iter.next();
            if (fi.getEffectiveId().equals(name))
                return fi;
        }
        return null;
    }

    /**
     * Gets the table of contents style of the specified level.
     *
     * @param level the toc level: 1...9
     * @return the found style or null if not found
     */
    public Style findTocStyle(int level) {
        // Level 2 matches "toc2" or "toc 2", case-insensitively, against the effective id. The
        // first match in map order is returned.
        String name = "toc" + level;
        String nameSpace = "toc " + level;
        for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
            Style fi = (Style) iter.next();
            String effId = fi.getEffectiveId().toLowerCase();
            if (effId.equals(name) || effId.equals(nameSpace))
                return fi;
        }
        return null;
    }

    /**
     * Gets the index style of the specified level.
     *
     * @param level the index level: 1...n
     * @return the found style or null if not found
     */
    public Style findIndexStyle(int level) {
        // Level 1 matches "index1" or "index 1", case-insensitively.
        String name = "index" + level;
        String nameSpace = "index " + level;
        for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
            Style fi = (Style) iter.next();
            String effId = fi.getEffectiveId().toLowerCase();
            if (effId.equals(name) || effId.equals(nameSpace))
                return fi;
        }
        return null;
    }

    /**
     * Finds the default style for the requested style type. If none of the type is marked default,
     * falls back to the first style of the type, a style named Normal, or the style numbered 0.
     *
     * @param type the style type (1..4)
     * @return the default style, or null if none (per above)
     */
    public Style getDefaultStyle(int type) {
        // HashMap iteration order decides which style is seen first, so the fallback pick is not
        // fixed between runs. A default style of the requested type is returned at once. Otherwise
        // the first style of that type is picked. A later style named Normal replaces that pick
        // whatever its type, and a style numbered 0 replaces it unless the pick is already Normal.
        AssertException._assert((1 <= type) && (type <= 4));

        Style fi = null;
        for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
            Style f = (Style) iter.next();
            if (f.isDefaultStyle() && (f.getStyleType() == type))
                return f;
            if ((fi == null) && (f.getStyleType() == type))
                fi = f;
            else if (f.getName().equals("Normal"))
                fi = f;
            else if ((f.getNum() == 0) && ((fi == null) || !fi.getName().equals("Normal")))
                fi = f;
        }
        return fi;
    }

    /**
     * Gets a collection of the styles in order.
     *
     * @return a new collection of the styles
     */
    public Collection getSortedStyles() {
        // A new list each call, so sorting or editing it leaves the style table unchanged.
        ArrayList arrayList = new ArrayList(styleMap.values());
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Gets a collection of the styles.
     *
     * @return the styles
     */
    public Collection getStyleValues() {
        return styleMap.values();
    }

    /**
     * Adds a new RGBColor to the end of the color table.
     *
     * @param color the RGBColor to be added
     * @return the index at which the internal was added
     */
    public int addColor(RgbColor color) {
        // Color indexes are 1-based because index 0 is the auto color. The first color added
        // returns 1, and getColor(1, ...) then reads slot 0 of the table.
        colorTable.add(color);
        return colorTable.size();
    }

    /**
     * Sets the color table to the sorted keys of the map.
     *
     * @param colors a Map <RgbColor,Integer>
     */
    public void setColors(Map colors) {
        // Only the map's keys are used, in their natural sort order. The Integer values are
        // ignored, so each color's index becomes its sorted position plus one.
        RgbColor[] js = (RgbColor[]) ((RgbColor[]) colors.keySet().toArray(new RgbColor[colors.keySet().size()]));
        Arrays.sort(js);
        colorTable.clear();
        colorTable.addAll(Arrays.asList(js));
    }

    /**
     * Finds the matching color in the color table, adding if not found.
     *
     * @param color the color we are looking for
     * @return the offset into the color table of the color
     */
    public int findOrAddColor(RgbColor color) {
        // Matching here uses equals, while findColorIndex uses matchesRgb, so the two lookups can
        // disagree on the same color.
        for (int i = 0; i < colorTable.size(); i++) {
            if (color.equals(colorTable.get(i)))
                return i + 1;
        }
        colorTable.add(color);
        return colorTable.size();
    }

    /**
     * Gets the color at the i'th position.
     *
     * @param i the position to get the color (0 is auto)
     * @param forDarkHilight for the auto color, if true black, else white
     * @return the RGBColor at the i'th position
     */
    public RgbColor getColor(int i, boolean forDarkHilight) {
        // Index 0 is the auto color and never reads the table. It resolves to black when
        // forDarkHilight is set, otherwise to white.
        if (i == 0) {
            if (forDarkHilight)
                return RgbColor.BLACK;
            return RgbColor.WHITE;
        }
        return(RgbColor) colorTable.get(i - 1);
    }

    /**
     * find the index of this RGBColor.
     *
     * @param color the color to find
     * @return the index
     */
    public int findColorIndex(RgbColor color) {
        for (int i = 0; i < colorTable.size(); i++)
            if (((RgbColor) colorTable.get(i)).matchesRgb(color))
                return i + 1;
        // Not found is reported as 0, the same index that getColor treats as the auto color.
        return 0;
    }

    public Collection getColorTable() {
        return colorTable;
    }

    /**
     * Get the title of the document.
     *
     * @return the title of the document
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title of the document.
     *
     * @param title the title of the document
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get the subject of the document.
     *
     * @return the subject of the document
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the subject of the document.
     *
     * @param subject the subject of the document
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Get the key words of the document.
     *
     * @return the key words of the document
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Set the key words of the document.
     *
     * @param keywords the key words of the document
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Get the author of the document.
     *
     * @return the author of the document
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Set the author of the document.
     *
     * @param author the author of the document
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Get the description of the document.
     *
     * @return the document description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the document description.
     *
     * @param description the document description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets the section element, unless the current section is already a Worksheet.
     *
     * @param section the section to use.
     */
    public void setSection(Worksheet section) {
        // Once the section is a Worksheet, later calls are ignored, even with another Worksheet.
        if (this.section instanceof Worksheet)
            return;
        this.section = section;
    }

    private int numLevels;

    /**
     * Set the number of list levels.
     *
      * @param numLevels the number of list levels.
     */
    public void setNumLevels(int numLevels) {
        // Used only by convertValue for target type 7. copyFrom carries the value over.
        this.numLevels = numLevels;
    }

    /**
     * Convert a mapped list number for the target document type.
     *
     * @param num the list number in its original format
     * @param unset if true (target type 7), the number of list levels is subtracted.
     * @param targetType the target document type.
     * @return the converted list number
     */
    public int convertValue(int num, boolean unset, int targetType) {
        // Type 1 passes the number through. Type 7 subtracts numLevels only when unset is true,
        // e.g. 12 with 9 levels gives 3. Type 8 scales by 1024 after adding one, e.g. 2 gives
        // 3072. Any other type returns num unchanged.
        if (targetType == 1)
            return num;
        if (targetType == 7) {
            return unset ? num - numLevels : num;
        }
        if (targetType == 8) {
            return(num + 1) * 1024;
        }
        DebugTrap.check();
        return num;
    }

    /**
     * Returns the auto tag data for the document, as XML text
     *
     * @return the auto tag data
     */
    public String getAutoTagData() {
        return autoTagData;
    }

    /**
     * Sets the auto tag data for the document, as XML text
     *
     * @param autoTagData the auto tag data
     */
    public void setAutoTagData(String autoTagData) {
        this.autoTagData = autoTagData;
    }

    /**
     * Stores information about a picture in the document.
     */
    public static class PictData implements Serializable {
        /**
         * Ensure same version no matter what compiler is used.
         */
        private static final long serialVersionUID = 1L;
        /** a unique identifier for the image. */
        private String name;
        /** The bitmap type. */
        private int bitmapType;
        /** The actual file data. */
        private byte[] data;

        /** Used in .doc to record the ID. */
        private int id;

        /**
         * Creates a new picture data object. If the type is 0, it is read from the bitmap header.
         *
         * @param name a unique identifier for the image
         * @param bitmapType the type of bitmap
         * @param data the file bytes
         */
        public PictData(String name, int bitmapType, byte[] data) {
            // Type 0 means unknown and is read from the header. If the header cannot be read the
            // type stays 0, and getBitmapType later falls back to the name's extension.
            if (bitmapType == 0) {
                try {
                    ImageInfo inf = ImageHandler.readBitmapHeader(data, 0, 72, 72);
                    DebugTrap.check();
                    bitmapType = inf.getFormat();
                }
                catch (IOException e) {
                }
            }

            this.name = name;
            this.bitmapType = bitmapType;
            this.data = data;
            this.id = -1;
        }

        /**
         * Creates a copy of a picture data object.
         *
         * @param src the object to copy from
         */
        public PictData(PictData src) {
            // The byte array is shared with the source, not copied. The id is not copied either.
            this.name = src.name;
            this.bitmapType = src.bitmapType;
            this.data = src.data;
        }

        /**
         * Gets the name.
         *
         * @return the image name.
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the name.
         *
         * @param name the image name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Return a name we can use as a file name.
         *
         * @param num the next image # (0..n).
         * @return a file name image#.xyz
         */
        public String getImageName(int num) {
            // The file number is one-based: num 0 gives "image1." plus the type's extension.
            return "image" + (num + 1) + "." + HtmlImage.typeToStr(bitmapType);
        }

        /**
         * Returns the file type of the picture, from the name's extension if the type is not set.
         *
         * @return the file type
         */
        public int getBitmapType() {
            // A non-zero stored type always wins. A name without a '.' returns 0.
            if (bitmapType != 0)
                return bitmapType;
            int i = name.lastIndexOf('.');
            if (i == -1)
                return bitmapType;
            DebugTrap.check();
            return HtmlImage.stringToTypeNoError(name.substring(i + 1));
        }

        /**
         * returns the file data.
         *
         * @return the file data
         */
        public byte[] getData() {
            return data;
        }

        /** Used in .doc to record the ID. */
        public int getId() {
            return id;
        }

        /** Used in .doc to record the ID. */
        public void setId(int id) {
            this.id = id;
        }
    }

    /**
     *
     * Adds a new picture entry.
     *
     * @param name a unique name for the picture (generated if empty)
     * @param bitmapType the type of bitmap
     * @param data the bitmap data
     * @return the index of the picture
     */
    public int addPicture(String name, int bitmapType, byte[] data) {
        if ((name == null) || (name.length() == 0)) {
            DebugTrap.checkIf(bitmapType == 0);
            // The generated name numbers from one, e.g. "bitmap_3.png" when two pictures are
            // already cached. The returned index is still zero-based, here 2.
            if (bitmapType != 0)
                name = "bitmap_" + (pictCache.size() + 1) + "." + HtmlImage.typeToStr(bitmapType);
            else
                name = "bitmap_" + (pictCache.size() + 1);
        }

        pictCache.add(new PictData(name, bitmapType, data));
        return pictCache.size() - 1;
    }

    /**
     * Adds a copy of a picture entry.
     *
     * @param pict the old picture
     * @return the index of the new picture
     */
    public int addPictureCopy(PictData pict) {
        pictCache.add(new PictData(pict));
        return pictCache.size() - 1;
    }

    /**
     * Gets the picture with the given ID.
     *
     * @param id the Id of the PictData object
     * @return the corresponding PictData
     */
    public PictData getPicture(int id) {
        return(PictData) pictCache.get(id);
    }

    /**
     * Strip any path from the picture names and make them unique (case independent).
     */
    public void makePictureNamesUnique() {
        HashMap map = new HashMap();
        for (int i = 0; i < pictCache.size(); i++) {
            PictData pict = (PictData) pictCache.get(i);
            // Both separators are stripped, '/' first and then '\\', so mixed paths such as
            // "a/b\\c.png" reduce to "c.png".
            int j = pict.name.lastIndexOf('/');
            if (j != -1)
                pict.name = pict.name.substring(j + 1);
            j = pict.name.lastIndexOf('\\');
            if (j != -1)
                pict.name = pict.name.substring(j + 1);
            pict.name = pict.name.trim();
            // A name that is empty after stripping uses the zero-based list position. This differs
            // from addPicture, which numbers from one.
            if (pict.name.length() == 0)
                pict.name = "bitmap_" + i + "." + HtmlImage.typeToStr(pict.bitmapType);

            // Names are compared in lower case. A clash is resolved by prefixing "wr_" plus a
            // random number from 0 to 998, repeated until the name is unused. Only earlier
            // pictures are in the map, so the first holder of a name keeps it.
            while (map.containsKey(pict.name.toLowerCase()))
                pict.name = ("wr_" + ((int) (Math.random() * 999)) + "_" + pict.name);

            map.put(pict.name.toLowerCase(), pict);
        }
    }

    /**
     * Gets how many pictures are in the document.
     *
     * @return how many pictures are in the document
     */
    public int getPictureCount() {
        return pictCache.size();
    }

    /**
     * Adds a hyperlink to the map if it is a link type and not already there.
     *
     * @param link the link to add
     */
    public void addHyperlink(ElementLink link) {
        // Only links of type 0 are recorded.
        if (link.getLinkType() != 0)
            return;
        if (hyperlinkMap.containsKey(link.getUrl()))
            return;
        // Each new URL gets the current map size, so ids are zero-based in insertion order. Links
        // of any type other than 0, and repeated URLs, are not added.
        hyperlinkMap.put(link.getUrl(), new Integer(hyperlinkMap.size()));
    }

    /**
     * Get the hyperlink entry for the current url
     *
     * @param url the current url
     * @return the hyperlink entry for the current url (0 if not found)
     */
    public int getHyperlinkId(String url) {
        Integer id = (Integer) hyperlinkMap.get(url);
        // An unknown URL also returns 0, the same id as the first link added.
        if (id == null)
            return 0;
        return id.intValue();
    }

    /**
     * Returns the iterator of the hyperlink map.
     *
     * @return hyperlink entries
     */
    public Iterator getHyperlinkEntries() {
        return hyperlinkMap.entrySet().iterator();
    }

    /** This caches links to other workbooks. */
    public static class ExcelExternalLink {
        /** The link header record. */
        private byte[] header;
        /** The link body record. */
        private byte[] body;

        /**
         * Creates a new external link entry.
         *
         * @param header the link header record
         * @param body the link body record
         */
        public ExcelExternalLink(byte[] header, byte[] body) {
            this.header = header;
            this.body = body;
        }

        /** The link header record. */
        public byte[] getHeader() {
            return header;
        }

        /** an external link body record. */
        public byte[] getBody() {
            return body;
        }
    }

    public void addExternalLink(byte[] header, byte[] body) {
        externalLinks.add(new ExcelExternalLink(header, body));
    }

    public List getExternalLinks() {
        return externalLinks;
    }

    /**
     * Add a macro set (we will pass on untouched)
     *
     * @param nb with the name and bytes
     */
    public void addMacro(NamedBytes nb) {
        macros.add(nb);
    }

    /** Get the macro set (if any). Each element is a NamedBytes. */
    public List getMacros() {
        return macros;
    }

    public String toString() {
        // A readable dump of the main settings and tables, in map iteration order.
        StringBuffer sb = new StringBuffer("\\ansicpg" + codepage + "\\locale:" + charProps.getLocale(0).getValue()
            + (charProps.getLtr().getValue() ? "\\LTR" : "\\RTL")
            + "\\uc0\\deftab" + defaultTab + (facingPages ? "\\facingp"
            : "") + "\r\n     " + section.toString() + "\r\n");
        if (!fontMap.isEmpty()) {
            sb.append("   fonts:\r\n");
            for (Iterator iter = fontMap.values().iterator(); iter.hasNext();) {
                FontInfo cn = (FontInfo) iter.next();
                sb.append("     ").append(cn.toString()).append("\r\n");
            }
        }
        if (!styleMap.isEmpty()) {
            sb.append("styles:\r\n   ");
            for (Iterator iter = styleMap.values().iterator(); iter.hasNext();) {
                Style fi = (Style) iter.next();
                sb.append("     ").append(fi.toString()).append("\r\n");
            }
        }
        if (!colorTable.isEmpty()) {
            sb.append("colors:\r\n   ");
            for (Iterator iter = colorTable.iterator(); iter.hasNext();) {
                RgbColor j = (RgbColor) iter.next();
                sb.append("     ").append(j.toString()).append("\r\n");
            }
        }
        if (!listIndexMap.isEmpty()) {
            sb.append("list index: " + listIndexMap.size() + " [");
            for (Iterator iter = listIndexMap.values().iterator(); iter.hasNext();) {
                ListCounter di = (ListCounter) iter.next();
                sb.append("\r\n     " + di.toString());
            }
            sb.append("]\r\n");
        }
        if (!listMap.isEmpty()) {
            sb.append("lists: " + listMap.size() + " [");
            for (Iterator iter = listMap.values().iterator(); iter.hasNext();) {
                ListDefinition bi = (ListDefinition) iter.next();
                sb.append("\r\n     " + bi.toString());
            }
            sb.append("]\r\n");
        }

        return sb.toString();
    }


    static Class logClass;

    /** the log4j message handler */
    private static Logger log = Logger.getLogger(logClass == null ? (logClass = loadClass("net.evsavo.document.K")) : logClass);


    static Class loadClass(String class1) {
        try {
            return Class.forName(class1);
        } catch (ClassNotFoundException classnotfoundexception) {
            // Wraps the checked exception so that it can be thrown from a static initializer.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
