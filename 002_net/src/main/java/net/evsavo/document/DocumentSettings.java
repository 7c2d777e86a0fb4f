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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.env.TraceException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.OfficeMLMacro;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ReportLocale;

import org.apache.log4j.Logger;

/**
 * The display settings for an entire document, word processing or spreadsheet.
 */
public class DocumentSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger(DocumentSettings.class);

    public LinkedList allStructures;

    private int templateVersion = 0;
    private int charset = 0;
    private int codepage = 1252;
    private int defaultTab = 720;
    private int numPages = 1;
    private boolean facingPages;
    private boolean mirrorMargins;
    private boolean widowsOn;
    private boolean formprot;
    private boolean formshade;
    private boolean breakWrappedTables;
    private boolean trackRevisions;
    private BoolProperty useIndentAsNumberingTabStop;
    private BoolProperty noColumnBalance;
    private Map listIndexMap;
    private Map listMap;
    private Map fontMap;
    private Map styleMap;
    private ArrayList colorTable;
    private ElementSection section;
	private ElementWorkbook workbook;
    private ArrayList pictCache;
    private Map hyperlinkMap;
    private Map chartRelFiles;
    private ArrayList externalLinks;
    private String title;
    private String subject;
    private String keywords;
    private String author;
    private String description;
    private StringProperty masterTemplate;
    private String autoTagData;
    private ElementChar charProps;
    private ElementPara paraProps;
    private Background background;
    private BoolProperty displayBackground;
    private String themeName;
    private String themeFontSchemeName;
    private String[] fontMajorMinor;
    private int[] docThemeFonts;
    private ArrayList themeColors;
    private pptTheme themeFile;

    private ElementPresentation presentation;
    private Map themeColorMapping;

    private int picNum = 0;

    private List<OfficeMLMacro> macros;
    private ArrayList<BlindCopyFile> blindCopy;

    /**
     * The default font size, chosen from the "word.version" setting.
     */
    private static int defaultFontSize;

    static {
        //noinspection ConstantConditions
        String template = ReportLocale.getProperty("word.version");
        // Only 2000, 2002 and 2003 give 24. A missing or any other value gives 20.
        if (template != null && (template.equals("2000") || template.equals("2002") || template.equals("2003")))
            defaultFontSize = 24;
        else
            defaultFontSize = 20;
    }

    /**
     * Returns the current value before incrementing, so the first number is 0.
     */
    public int nextPicNum() {
        return picNum++;
    }

    public void addBlindCopy(String name, byte[] data) {
        blindCopy.add(new BlindCopyFile(name, data));
    }

    public static class BlindCopyFile implements Serializable {
        public String filename;
        public byte[] data;

        public BlindCopyFile(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /**
     * Create a DocumentSettings with default values.
     */
    public DocumentSettings() {
        templateVersion = 0;
        charset = 0;
        codepage = 1252;
        defaultTab = 720;
        numPages = 1;
        trackRevisions = false;
        mirrorMargins = false;
        facingPages = false;
        useIndentAsNumberingTabStop = new BoolProperty(false);
        noColumnBalance = new BoolProperty(false);
        widowsOn = false;
        formprot = false;
        formshade = false;
        breakWrappedTables = true;

        charProps = new ElementChar();
        paraProps = new ElementPara(this);
        background = new Background();
        displayBackground = new net.evsavo.document.BoolProperty();

        listIndexMap = new HashMap();
        listMap = new HashMap();
        fontMap = new HashMap();
        styleMap = new HashMap();
        colorTable = new ArrayList();
        pictCache = new ArrayList();
        hyperlinkMap = new HashMap();
        chartRelFiles = new HashMap();
        externalLinks = new ArrayList();

        themeFile = null;
        presentation = null;

        section = new ElementSection(this);
        themeColorMapping = new HashMap();
        // The section must exist before its page break can be set.
        section.setPageBreak(ElementSection.BREAK_NONE);
        allStructures = new LinkedList();
		workbook = new ElementWorkbook();
        description = "";
        author = "";
        keywords = "";
        subject = "";
        title = "";
        masterTemplate = new StringProperty();
        themeFontSchemeName = null;
        themeName = null;
        fontMajorMinor = new String[10];
        docThemeFonts = new int[5];
        // Every doc theme font starts at -1, which getFont reads as font 0.
        Arrays.fill(docThemeFonts, -1);
        themeColors = new ArrayList();
        macros = new ArrayList<OfficeMLMacro>();
        blindCopy = new ArrayList<BlindCopyFile>();
    }

    /**
     * Copy a set of DocumentSettings.
     *
     * @param that the set to copy from.
     */
    public DocumentSettings(DocumentSettings that) {
        copyFrom(that, true);
    }

    /**
     * Copy a set of DocumentSettings.
     *
     * @param that     the set to copy from.
     * @param fullCopy true - full copy of the section; false - summary copy.
     */
    private DocumentSettings(DocumentSettings that, boolean fullCopy) {
        copyFrom(that, fullCopy);
    }

    /**
     * Lists and maps get new containers, but the entries in them are shared with the source, so
     * changing a FontInfo or Style in one copy changes it in the other. allStructures, themeFile
     * and presentation are shared outright. The section is always rebuilt as a plain
     * ElementSection owned by this object, so a WorksheetSection in the source does not carry over as
     * a WorksheetSection.
     */
    public void copyFrom(DocumentSettings that, boolean fullCopy) {
        charProps = new ElementChar(that.charProps);
        paraProps = new ElementPara(that.paraProps, true);
        background = new Background(that.background);
        displayBackground = new BoolProperty(that.displayBackground);

        templateVersion = that.templateVersion;
        charset = that.charset;
        codepage = that.codepage;
        defaultTab = that.defaultTab;
        numPages = that.numPages;
        facingPages = that.facingPages;
        mirrorMargins = that.mirrorMargins;
        widowsOn = that.widowsOn;
        formprot = that.formprot;
        formshade = that.formshade;
        breakWrappedTables = that.breakWrappedTables;
        trackRevisions = that.trackRevisions;
        useIndentAsNumberingTabStop = new BoolProperty(that.useIndentAsNumberingTabStop);
        noColumnBalance = new BoolProperty(that.noColumnBalance);
        // The picture counter is copied, so the source and the copy will hand out the same numbers
        // from here on.
        picNum = that.picNum;
        title = that.title;
        subject = that.subject;
        keywords = that.keywords;
        author = that.author;
        description = that.description;
        masterTemplate = new StringProperty(that.masterTemplate);

        listIndexMap = new HashMap();
        listIndexMap.putAll(that.listIndexMap);
        listMap = new HashMap();
        listMap.putAll(that.listMap);
        fontMap = new HashMap();
        fontMap.putAll(that.fontMap);
        styleMap = new HashMap();
        styleMap.putAll(that.styleMap);
        colorTable = new ArrayList();
        colorTable.addAll(that.colorTable);
        pictCache = new ArrayList();
        pictCache.addAll(that.pictCache);
        hyperlinkMap = new HashMap();
        hyperlinkMap.putAll(that.hyperlinkMap);
        chartRelFiles = new HashMap();
        chartRelFiles.putAll(that.chartRelFiles);
        externalLinks = new ArrayList();
        externalLinks.addAll(that.externalLinks);
        autoTagData = that.autoTagData;
        section = new ElementSection(this);
        section.assign(that.section, fullCopy);
        // When the source has no workbook, this field is left untouched, which is null when
        // reached from a copy constructor.
        if (that.workbook != null)
            workbook = new ElementWorkbook(that.workbook);

		themeFile = that.themeFile;
        allStructures = that.allStructures;
        presentation = that.presentation;
        themeName = that.themeName;
        themeFontSchemeName = that.themeFontSchemeName;
        themeColorMapping = new HashMap(that.themeColorMapping);
        fontMajorMinor = new String[10];
        // Exactly ten theme font slots and five doc theme fonts are copied. These sizes must match
        // the arrays created in the default constructor.
        System.arraycopy(that.fontMajorMinor, 0, fontMajorMinor, 0, 10);
        docThemeFonts = new int[5];
        System.arraycopy(that.docThemeFonts, 0, docThemeFonts, 0, 5);
        themeColors = new ArrayList();
        themeColors.addAll(that.themeColors);
        numLevels = that.numLevels;
        macros = new ArrayList<OfficeMLMacro>();
        macros.addAll(that.macros);
        blindCopy = new ArrayList<BlindCopyFile>();
        blindCopy.addAll(that.blindCopy);
    }

    /**
     * Order matters. Default fonts and styles are added first, duplicate fonts are merged next,
     * then the document char props get valid fonts and locales. After that, styles and list levels
     * are filled from the document defaults, and only then is the basedOn chain applied.
     */
    public void normalize(boolean addDefaults) {
        if (addDefaults) {
            // if we have no fonts, give us Times New Roman.
            if (fontMap.size() == 0) {
                FontInfo fontInfo = new FontInfo();
                fontInfo.setName("Times New Roman");
                fontInfo.setNum(0);
                fontInfo.setFamily(6);        // make up a reasonable font family
                fontInfo.setCharset(0);
                putFont(fontInfo);
            }
            // if we have no styles, give us a normal.
            if (styleMap.size() == 0) {
                Style normal = new Style(this);
                normal.setName("Normal");
                normal.setNum(0);
                normal.setDefaultStyle(true);
                normal.setStyleType(1);
                normal.getPara().getProps().getStyle().setValue(normal.getEffectiveId());
                // Template version 1 always uses 24. Otherwise the size comes from the
                // "word.version" setting, which is 24 for 2000, 2002 or 2003 and 20 otherwise.
                int fontsize = (templateVersion == 1) ? 24 : defaultFontSize;
                // Sets the same size in all three font size slots of the Normal style.
                for (int i = 0; i < 3; i++)
                    normal.getChr().getFontSize(i).setValueNoDirty(fontsize);
                normal.markLegit();
                putStyle(normal);
            }
        }

        // make sure no fonts are duplicated
        for (Iterator i = fontMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            FontInfo info1 = (FontInfo) entry.getValue();
            FontInfo info2 = findEquivalentFont(info1);
            if (info2 != null) {
                // Example: fonts 1 and 3 are both "Arial". Visiting font 1 finds font 3, font 3 is
                // renumbered to 1, and the entry for font 1 is dropped.
                if (info1.getNum() < info2.getNum())
                    info2.setNum(info1.getNum());
                i.remove();       // kill dup
            }
        }

        applyDefaultFonts(charProps);
        applyDefaultLocale(0);
        applyDefaultLocale(2);
        applyDefaultLocale(1);
        // Only an unset document style is filled in, and only when a default paragraph style
        // exists.
        if (!paraProps.getProps().getStyle().isSet()) {
            // well, if there is no style selected, we'll give it the default paragraph style.
            Style defStyle = findDefaultStyle(1);
            if (defStyle != null)
                paraProps.getProps().getStyle().setValueNoDirty(defStyle.getEffectiveId());
        }

        for (Iterator i = styleMap.values().iterator(); i.hasNext();) {
            Style style = (Style) i.next();
            applyDefaultFonts(style.getChr());
            // fill in the style's unset char and para props from the document defaults.
            style.getChr().assign(charProps, Property.MODE_INIT_DEST_UNSET_SRC_SET);
            style.getPara().assign(paraProps, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        }
        for (Iterator i = listMap.values().iterator(); i.hasNext();) {
            ListDefinition list = (ListDefinition) i.next();
            for (Iterator i2 = list.sublistValues().iterator(); i2.hasNext();) {
                ListLevel level = (ListLevel) i2.next();
                level.getChr().assign(charProps, Property.MODE_INIT_DEST_UNSET);
            }
        }

        // Fill in all the unset values from the basedOn style chain now, after the fonts and locales are set.
        // The depth is limited since the inheritance could contain a loop.
        for (Iterator i = styleMap.values().iterator(); i.hasNext();) {
            Style style = (Style) i.next();
            applyBasedOn(style, style.getBasedOn(), 0);
        }

    }

    /**
     * Summary copy for a new document: the section is copied in summary form, and pictures,
     * hyperlinks, chart rels and external links start empty. Picture indexes and hyperlink ids
     * from this object do not carry over.
     */
    public DocumentSettings duplicate() {
        DocumentSettings doc = new DocumentSettings(this, false);
        doc.pictCache = new ArrayList();
        doc.hyperlinkMap = new HashMap();
        doc.chartRelFiles = new HashMap();
        doc.externalLinks = new ArrayList();
        return doc;
    }

    /**
     * This is used to make sure all char props have a valid font set. If one doesn't, we use the given default font if
     * it exists, else the default font of the table, else the first available one.
     *
     * @param charProps the char properties to make sure the fonts are ok.
     */
    private void applyDefaultFonts(ElementChar charProps) {
        applyDefaultFont(charProps, 0, "Times New Roman");
        applyDefaultFont(charProps, 2, "MS Mincho");
        applyDefaultFont(charProps, 1, "Times New Roman");
        applyDefaultFont(charProps, 3, "Times New Roman");
        applyDefaultFont(charProps, 4, "Times New Roman");
    }

    /**
     * Walks the basedOn chain recursively and applies the farthest ancestor first, then each
     * nearer one on the way back up. The level check stops at level 6, so at most six ancestors
     * are applied. This limit also ends loops between two or more styles, which the self-reference
     * check does not catch.
     */
    private void applyBasedOn(Style style, String basedOn, int level) {
        if (basedOn == null)
            return;
        if (style.getName().equals(basedOn)) {
            logger.warn("style " + style.getName() + " is based on itself");
            return;
        }
        Style baseStyle = findStyleByName(basedOn);
        if (baseStyle == null) {
            return;
        }
        // Level is incremented after the test, so levels 0 to 5 pass and the seventh step returns.
        if (level++ > 5) {
            logger.warn("style " + baseStyle.getName() + " is 5 based-n levels in");
            return;
        }
        applyBasedOn(style, baseStyle.getBasedOn(), level);
        style.getPara().assign(baseStyle.getPara(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        style.getChr().assign(baseStyle.getChr(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
    }

    private void applyDefaultLocale(int langType) {
        if (charProps.getLocale(langType).getValue() != null)
            return;
        charProps.getLocale(langType).setValueNoDirty(ReportLocale.getLocale());
    }

    /**
     * This is used to make sure all char props have a valid font set. If one doesn't, we use the given default font if
     * it exists, else the default font of the table, else the first available one.
     *
     * @param charProps the char properties to make sure the fonts are ok.
     * @param fontIdx   the font to check
     * @param defName   the name of a font to use as default
     */
    private void applyDefaultFont(ElementChar charProps, int fontIdx, String defName) {
        String fontname = charProps.getFont(fontIdx).getValue();
        if (findFontByName(fontname) != null)
            return;
        if (findFontByName(defName) != null) {
            TraceException.traceIf(!defName.equals(getFont(0).getDisplayName()));
            charProps.getFont(fontIdx).setValueNoDirty(defName);
            return;
        }
        FontInfo fi = getFont(0);
        if (fi != null)
            fontname = fi.getDisplayName();
        else if (getSortedFonts().size() > 0) {
            TraceException.trace();
            net.evsavo.document.FontInfo t1 = (net.evsavo.document.FontInfo) getSortedFonts().iterator().next();
            if (t1 != null)
                fontname = t1.getDisplayName();
            else
                TraceException.trace();
        }

        charProps.getFont(fontIdx).setValueNoDirty(fontname != null ? fontname : defName);
    }

    /**
     * Find all pictures used in body and set array entries to true if it is used.
     *
     * @param body the document.
     * @return the array (same length as pictCache).
     */
    public boolean[] findUsedPictures(SubDocument body) {
        // Pictures referenced only between ElementHeader and ElementHeaderEnd are not marked. The
        // image index of every type-7 element must be below pictCache.size().
        boolean[] used = new boolean[pictCache.size()];
        ElementPict pict;
        boolean inHeader = false;
        for (BodyIterator i = new BodyIterator(body.getBody()); i.hasNext();) {
            Element elem = (Element) i.next();
            if (elem instanceof ElementHeader) {
                inHeader = true;
                continue;
            }
            if (elem instanceof ElementHeaderEnd) {
                inHeader = false;
                continue;
            }
            if (inHeader)             // we don't care if a header was used
                continue;
            if (elem.getTypeCode() != 7)
                continue;
            pict = (ElementPict) elem;
            used[pict.getImageIndex()] = true;
        }

        return used;
    }

    public void setThemeFile(pptTheme themeFile) {
        this.themeFile = themeFile;
    }

    public pptTheme getThemeFile() {
        return themeFile;
    }

	public void putThemeColorMapping(String colorName, String schemeColor) {
		themeColorMapping.put(colorName, schemeColor);
	}

	public Map getThemeColorMapping() {
		return themeColorMapping;
	}

	public void setAllStructures(LinkedList structs) {
		allStructures = structs;
	}

    public void setPresentation(ElementPresentation presen) {
        presentation = presen;
    }

    public ElementPresentation getPresentation() {
        return presentation;
    }

    /**
     * Return the template version.
     *
     * @return the template version.
     */
    public int getTemplateVersion() {
        return templateVersion;
    }

    /**
     * Is the template version one of 1, 7, 8 or 12?
     *
     * @return true - yes; false - no.
     */
    public boolean isWordProcessorTemplate() {
        return templateVersion == 8 ||
                templateVersion == 12 ||
                templateVersion == 1 || templateVersion == 7;
    }

    public boolean isAltTemplate() {
        return templateVersion == 9 || templateVersion == 11;
    }

    /**
     * Set the template version.
     *
     * @param templateVersion the template version.
     */
    public void setTemplateVersion(int templateVersion) {
        this.templateVersion = templateVersion;
    }

    /**
     * Set the default character set.
     *
     * @param charset the character set to use. The default is ANSI.
     */
    public void setCharset(int charset) {
        this.charset = charset;
    }

    public int getCharset() {
        return charset;
    }

    public void setCodepage(int codepage) {
        this.codepage = codepage;
    }

    public int getCodepage() {
        return codepage;
    }

    public ElementChar getCharProps() {
        return charProps;
    }

    public ElementPara getParaProps() {
        return paraProps;
    }

    public Background getBackground() {
        return background;
    }

    public BoolProperty getDisplayBackground() {
        return displayBackground;
    }

    /**
     * The direction text is laid out for this page, left to right or right to left.
     *
     * @return true - right to left.
     */
    public boolean isRightToLeft() {
        // Codepages 1255 and 1256 force right to left whatever the Ltr flag says.
        return !charProps.getLtr().getValue() || codepage == 1255 || codepage == 1256;
    }

    /**
     * Set the normal pages' default tab value.
     *
     * @param defaultTab the default value for Normal pages in the document.
     */
    public void setDefaultTab(int defaultTab) {
        this.defaultTab = defaultTab;
    }

    /**
     * Get the normal pages' default tab value.
     *
     * @return the default value for Normal pages in the document.
     */
    public int getDefaultTab() {
        return defaultTab;
    }

    /**
     * Get the number of pages in the document.
     *
     * @return the number of pages.
     */
    public int getNumPages() {
        return numPages;
    }

    /**
     * Set the number of pages
     *
     * @param numPages the number of pages.
     */
    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /**
     * Set if we have odd and even (facing) pages.
     *
     * @param facingPages true - odd and even pages
     */
    public void setFacingPages(boolean facingPages) {
        this.facingPages = facingPages;
    }

    /**
     * See if we have odd and even (facing) pages.
     *
     * @return true if we do
     */
    public boolean isFacingPages() {
        return facingPages;
    }

    /**
     * Set if we have mirrored page margins.
     *
     * @param mirrorMargins true - mirrored pages
     */
    public void setMirrorMargins(boolean mirrorMargins) {
        this.mirrorMargins = mirrorMargins;
    }

    /**
     * See if we have mirrored pages.
     *
     * @return true if we do
     */
    public boolean isMirrorMargins() {
        return mirrorMargins;
    }

    /**
     * Prevents the display of single lines of text by themselves on top or bottom of a page.
     *
     * @param widowsOn set the new value.
     */
    public void setWidowsOn(boolean widowsOn) {
        this.widowsOn = widowsOn;
    }

    /**
     * Are widows not allowed?
     *
     * @return true if they are.
     */
    public boolean isWidowsOn() {
        return widowsOn;
    }

    /**
     * Is the form protection on?
     *
     * @return true if it is on.
     */
    public boolean isFormProtected() {
        return formprot;
    }

    /**
     * Set if the form protection is on.
     *
     * @param formprot set protection on?
     */
    public void setFormProtected(boolean formprot) {
        this.formprot = formprot;
    }

    /**
     * Is the form field shading on?
     *
     * @return true if it is on.
     */
    public boolean isFormShaded() {
        return formshade;
    }

    /**
     * Set if the form field shading is on.
     *
     * @param formshade set shading on?
     */
    public void setFormShaded(boolean formshade) {
        this.formshade = formshade;
    }

    /**
     * If we have a table broken across two pages, do we let the two pieces break differently, or do
     * we keep then to the same column widths. We should only do the latter if this flag is set.
     *
     * @return true if we should keep the two broken pieces use the same column widths.
     */
    public boolean isBreakWrappedTables() {
        return breakWrappedTables;
    }

    /**
     * If we have a table broken across two pages, do we let the two pieces break differently, or do
     * we keep then to the same column widths. We should only do the latter if this flag is set.
     *
     * @param breakWrappedTables true if we should keep the two broken pieces use the same column widths.
     */
    public void setBreakWrappedTables(boolean breakWrappedTables) {
        this.breakWrappedTables = breakWrappedTables;
    }

    public boolean isTrackRevisions() {
        return trackRevisions;
    }

    public void setTrackRevisions(boolean trackRevisions) {
        this.trackRevisions = trackRevisions;
    }

    public BoolProperty getUseIndentAsNumberingTabStop() {
        return useIndentAsNumberingTabStop;
    }

    public BoolProperty getNoColumnBalance() {
        return noColumnBalance;
    }

    public ElementSection getSection() {
        return section;
    }

    public ElementWorkbook getWorkbook() {
        return workbook;
    }

    public String getThemeName() {
        return themeName;
    }

    public String getThemeFont(int idx) {
        return fontMajorMinor[idx];
    }

    /**
     * Major fonts use slots 0 to 4 and minor fonts use slots 5 to 9. Example: setThemeFontMinor(2)
     * writes slot 7. getThemeFont takes the raw slot.
     */
    public void setThemeFontMajor(int idx, String name) {
        fontMajorMinor[idx] = name;
    }

    public void setThemeFontMinor(int idx, String name) {
        fontMajorMinor[5 + idx] = name;
    }

    /**
     * -1 means unset. This is the default from the constructor.
     */
    public int getDocThemeFont(int idx) {
        return docThemeFonts[idx];
    }

    public void setDocThemeFont(int idx, int fontIdx) {
        docThemeFonts[idx] = fontIdx;
    }

    public void setThemeName(String name) {
        themeName = name;
    }

    public void setThemeFontSchemeName(String name) {
        themeFontSchemeName = name;
    }

    /**
     * Pads the list with black up to idx, so setting color 4 on an empty list fills 0 to 3 with
     * black first.
     */
    public void setThemeColor(int idx, Color color) {
        while (themeColors.size() <= idx)
            themeColors.add(Color.black);
        themeColors.set(idx, color);
    }

    public Color getThemeColor(int idx) {
        // Throws for an idx past the highest color ever set.
        return (Color) themeColors.get(idx);
    }

    /**
     * Add a list by number. This should only be done after the list indexes and lists are loaded.
     *
     * @param li the entry to add.
     */
    public void putListIndex(ListIndexEntry li) {
        listIndexMap.put(new Integer(li.getIndex()), li);
    }

    /**
     * Copy the requested list by index number, allocating a new list id and index for the copy.
     *
     * @param li the list index.
     * @return the new list index.
     */
    public int copyList(int li) {
        // The new id and index are each one above the highest in use, and at least 1. Example:
        // entries with ids 3 and 5 and indexes 1 and 2 give id 6 and index 3. The list definition
        // is copied under the new id too.
        ListIndexEntry liSrc = getListIndex(li);
        int id = 1;
        int idx = 1;
        for (Iterator i = listIndexMap.values().iterator(); i.hasNext();) {
            ListIndexEntry li2 = (ListIndexEntry) i.next();
            id = Math.max(id, li2.getId() + 1);
            idx = Math.max(idx, li2.getIndex() + 1);
        }

        ListIndexEntry liDest = new ListIndexEntry(liSrc);
        liDest.setId(id);
        liDest.setListIndex(idx);
        listIndexMap.put(new Integer(liDest.getIndex()), liDest);

        ListDefinition srcList = getListForIndex(li);
        ListDefinition destList = new ListDefinition(srcList);
        destList.setId(id);
        listMap.put(new Integer(destList.getId()), destList);

        return idx;
    }

    /**
     * Add a list, if it does not exist already (if it does, returns the current list). It will allocate a new index as well.
     *
     * @param il           the entry to add.
     * @param matchAnswers if true, find a list already fitting this just to save space.
     * @return the index/chapter number.
     */
    public int registerListIndex(ListIndexEntry il, boolean matchAnswers) {
        // A match needs both the same list id and the same index. On a match, the existing entry's
        // index is returned and il is not stored.
        if (matchAnswers) {
            // see if we can match anything already in the array to save space
            for (Iterator i = listIndexMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                ListIndexEntry liCheck = (ListIndexEntry) entry.getValue();
                if (liCheck.getId() == il.getId() && liCheck.getIndex() == il.getIndex())
                    return liCheck.getIndex();
            }
        }

        // make sure the index is not in use
        for (int idx = 1; idx < 500; idx++) {
            if (listIndexMap.containsKey(new Integer(idx)))
                continue;
            il.setListIndex(idx);
            break;
        }

        listIndexMap.put(new Integer(il.getIndex()), il);
        return il.getIndex();
    }

    /**
     * Get a list by index/chapter number.
     *
     * @param idx the index/chapter number
     * @return the list, or null if not found.
     */
    public ListIndexEntry getListIndex(int idx) {
        return (ListIndexEntry) listIndexMap.get(new Integer(idx));
    }

    /**
     * Return the list indexes, sorted.
     *
     * @return the list indexes.
     */
    public Collection getSortedListIndexes() {
        // Sorting relies on the entries being Comparable.
        ArrayList lists = new ArrayList(listIndexMap.values());
        Collections.sort(lists);
        return lists;
    }

    /**
     * Return the list indexes, unsorted.
     *
     * @return the list indexes.
     */
    public Collection getListIndexes() {
        // Returns the live map view, so changes to it show up here.
        return listIndexMap.values();
    }

    /**
     * Add a list. This should only be done after the indexes and lists are loaded.
     *
     * @param li the entry to add.
     */
    public void putList(ListDefinition li) {
        listMap.put(new Integer(li.getId()), li);
    }

    /**
     * Add a list, if it does not exist already (if it does, returns the current list). It will allocate a new id as well.
     *
     * @param li           the entry to add.
     * @param matchAnswers if true, find a list already fitting this just to save space.
     * @return the list id.
     */
    public int registerList(ListDefinition li, boolean matchAnswers) {
        // With matchAnswers, an equal list definition is reused and its id returned.
        if (matchAnswers) {
            // see if we can match anything already in the array to save space
            for (Iterator i = listMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                ListDefinition liCheck = (ListDefinition) entry.getValue();
                if (liCheck.equals(li))
                    return liCheck.getId();
            }
        }

        // Copies first, so the caller's definition keeps its own id. The copy gets the lowest free
        // id from 1 to 499.
        li = new ListDefinition(li);

        // make sure the index is not in use
        for (int id = 1; id < 500; id++) {
            if (listMap.containsKey(new Integer(id)))
                continue;
            li.setId(id);
            break;
        }

        listMap.put(new Integer(li.getId()), li);
        return li.getId();
    }

    /**
     * Get a list by id.
     *
     * @param id the list id
     * @return the list, or null if not found.
     */
    public ListDefinition getList(int id) {
        return (ListDefinition) listMap.get(new Integer(id));
    }

    public ListDefinition getListForIndex(int idx) {
        ListIndexEntry liEntry = getListIndex(idx);
        if (liEntry == null)
            return null;
        return getList(liEntry.getId());
    }

    /**
     * A sublist held on the index entry overrides the list definition's level. Otherwise the level
     * comes from the definition with the entry's id. Null only when the index is unknown.
     */
    public ListLevel getListSublist(int idx, int sublist) {
        ListIndexEntry liEntry = getListIndex(idx);
        if (liEntry == null)
            return null;
        if (liEntry.getNumSublist() > sublist)
            return liEntry.getSublist(sublist);
        return getList(liEntry.getId()).getSublist(sublist);
    }

    /**
     * Return the lists, sorted.
     *
     * @return the lists.
     */
    public Collection getSortedLists() {
        ArrayList lists = new ArrayList(listMap.values());
        Collections.sort(lists);
        return lists;
    }

    /**
     * Return the lists, unsorted.
     *
     * @return the lists.
     */
    public Collection getLists() {
        return listMap.values();
    }

    /**
     * Add a font. This should only be done after the fonts are loaded.
     *
     * @param font the entry to add.
     */
    public void putFont(FontInfo font) {
        fontMap.put(new Integer(font.getNum()), font);
    }

    private FontInfo findEquivalentFont(FontInfo fi) {
        String name = fi.getDisplayName().trim().toLowerCase();
        for (Iterator i = fontMap.values().iterator(); i.hasNext();) {
            FontInfo t1 = (FontInfo) i.next();
            if (t1.getNum() == fi.getNum())
                continue;
            if (!t1.getDisplayName().trim().toLowerCase().equals(name))
                continue;
            if (t1.getCodepage() != fi.getCodepage())
                continue;
            if (t1.getCharset() != fi.getCharset())
                continue;
            return t1;
        }

        return null;
    }

    /**
     * Add a font, if it doesn't exist, else return the existing one.
     *
     * @param fi the entry to add.
     * @return the number to the font you entered (before or existing one).
     */
    public int registerFont(FontInfo fi) {
        FontInfo fi2 = findEquivalentFont(fi);
        if (fi2 != null)
            return fi2.getNum();

        return addFont(fi);
    }

    /**
     * Add a font, a new one in all cases (nums are allocated).
     *
     * @param fi the entry to add.
     * @return the number of the added font.
     */
    public int addFont(FontInfo fi) {
        // Always stores a copy with the lowest free number from 1 to 499, so this loop never
        // assigns 0. Number 0 is the one normalize gives its default Times New Roman.
        fi = new FontInfo(fi);

        // make sure the num is not in use
        for (int num = 1; num < 500; num++) {
            Integer num2 = new Integer(num);
            if (fontMap.containsKey(num2))
                continue;
            fi.setNum(num);
            break;
        }

        fontMap.put(new Integer(fi.getNum()), fi);
        return fi.getNum();
    }

    /**
     * Given a font number, get it.
     *
     * @param num the font number.
     * @return the font, null if there are no fonts.
     */
    public FontInfo getFont(int num) {
        // -1 means "default" and maps to font 0. For an unknown number the fallback is Arial, then
        // Times New Roman, then any font. Null only when there are no fonts.
        if (num == -1)       // "default"
            num = 0;
        Integer idx = new Integer(num);
        if (fontMap.containsKey(idx))
            return (FontInfo) fontMap.get(idx);

        if (fontMap.size() == 0)
            return null;

        // we will have to make up a font... the users "default" font.
        FontInfo f = findFontByName("Arial");
        if (f != null)
            return f;
        f = findFontByName("Times New Roman");
        if (f != null)
            return f;

        return (FontInfo) fontMap.values().iterator().next();
    }

    /**
     * See if we have a font by this name and return it if we do. If we don't we return null (final failure).
     *
     * @param name the font name.
     * @return the font, null if not found.
     */
    public FontInfo findFontByName(String name) {
        // Match is trimmed and case-insensitive. Among duplicates, the lowest font number wins.
        if (name == null)
            return null;

        FontInfo bestFont = null;
        int lowNum = Integer.MAX_VALUE;
        String n2 = name.trim().toLowerCase();
        for (Iterator i = fontMap.values().iterator(); i.hasNext();) {
            FontInfo t1 = (FontInfo) i.next();
            if (t1.getDisplayName().trim().toLowerCase().equals(n2)) {
                // Keeps the lowest-numbered match, so later duplicates never replace it.
                if (t1.getNum() < lowNum) {
                    lowNum = t1.getNum();
                    bestFont = t1;
                }
            }
        }

        return bestFont;
    }

    /**
     * Return the fonts, sorted.
     *
     * @return the fonts.
     */
    public Collection getSortedFonts() {
        ArrayList fonts = new ArrayList(fontMap.values());
        Collections.sort(fonts);
        return fonts;
    }

    /**
     * Return the fonts, unsorted.
     *
     * @return the fonts.
     */
    public Collection getFonts() {
        return fontMap.values();
    }

    /**
     * Add a style.
     *
     * @param style the entry to add.
     */
    public void putStyle(Style style) {
        styleMap.put(new Integer(style.getNum()), style);
    }

    /**
     * Add a style. The number is allocated rather than taken from the style so it is guaranteed to be unique (no
     * clashes).
     * In other words, one should use this one, not the one above, unless they have a very good reason to use the above one.
     *
     * @return the style id.
     */
    public String addStyle(Style style) {
        // Stores a copy numbered with the lowest free number from 1 to 499, so it does not
        // overwrite an existing style the way putStyle can.
        style = new Style(style);

        // make sure the num is not in use
        for (int num = 1; num < 500; num++) {
            if (styleMap.containsKey(new Integer(num)))
                continue;
            style.setNum(num);
            break;
        }
        putStyle(style);
        return style.getEffectiveId();
    }

    /**
     * Get a style by number.
     *
     * @param num the style number.
     * @return the style
     */
    public Style getStyle2(int num) {
        return (Style) styleMap.get(new Integer(num));
    }

    /**
     * A null or unknown styleId falls back to the default style of the given type, which may
     * itself be null.
     */
    public Style getStyleOrDefault(String styleId, int defaultStyleType) {
        if (styleId != null) {
            Style style = findStyleByName(styleId);
            if (style != null)
                return style;
        }

        return findDefaultStyle(defaultStyleType);
    }

    /**
     * Compares against the style id, not the display name.
     */
    public Style findStyleByName(String name) {
        for (Iterator i = styleMap.values().iterator(); i.hasNext();) {
            Style style = (Style) i.next();
            if (style.getEffectiveId().equals(name))
                return style;
        }

        return null;
    }

    /**
     * An exact "tocN" or "toc N" match wins. Otherwise the result is the style with the highest
     * single trailing digit among toc names of at most five characters. Example: a request for
     * level 9 with only "toc 1" and "toc 3" present returns "toc 3". Null when no toc style
     * exists.
     */
    public Style findTocStyle(int level) {
        String tocName = "toc" + level;
        String tocName2 = "toc " + level;
        Style tocStyle = null;
        int lowLevel = 0;
        for (Iterator i = styleMap.values().iterator(); i.hasNext();) {
            Style style = (Style) i.next();
            String name = style.getEffectiveId().toLowerCase();
            if (name.equals(tocName) || name.equals(tocName2)) {
                tocStyle = style;
                break;
            }

            if (name.startsWith("toc") && name.length() <= 5 &&
                    Character.isDigit(name.charAt(name.length() - 1))) {
                int level2 = Integer.parseInt(name.substring(name.length() - 1));
                if (level2 > lowLevel) {
                    lowLevel = level2;
                    tocStyle = style;
                }
            }
        }

        return tocStyle;
    }

    /**
     * Same matching rules as findTocStyle, for "index" names of at most seven characters.
     */
    public Style findIndexStyle(int level) {
        String name1 = "index" + level;
        String name2 = "index " + level;
        Style matchStyle = null;
        int lowLevel = 0;
        for (Iterator i = styleMap.values().iterator(); i.hasNext();) {
            Style style = (Style) i.next();
            String name = style.getEffectiveId().toLowerCase();
            if (name.equals(name1) || name.equals(name2)) {
                matchStyle = style;
                break;
            }

            if (name.startsWith("index") && name.length() <= 7 &&
                    Character.isDigit(name.charAt(name.length() - 1))) {
                int level2 = Integer.parseInt(name.substring(name.length() - 1));
                if (level2 > lowLevel) {
                    lowLevel = level2;
                    matchStyle = style;
                }
            }
        }

        return matchStyle;
    }

    /**
     * styleType must be 1 to 4. A style flagged as default with that type returns at once.
     * Otherwise the candidate is the first style of that type, but it is replaced by any style
     * named "Normal" or, unless "Normal" is already chosen, by a style numbered 0, whatever their
     * type. The result can depend on map iteration order.
     */
    public Style findDefaultStyle(int styleType) {
        AssertException._assert(1 <= styleType && styleType <= 4);

        Style defStyle = null;
        for (Iterator i = styleMap.values().iterator(); i.hasNext();) {
            Style style = (Style) i.next();

            if (style.isDefaultStyle() && style.getStyleType() == styleType)
                return style;
            if (defStyle == null && style.getStyleType() == styleType)
                defStyle = style;
            else if (style.getName().equals("Normal"))
                defStyle = style;
            else if (style.getNum() == 0 && (defStyle == null || !defStyle.getName().equals("Normal")))
                defStyle = style;
        }
        return defStyle;
    }

    /**
     * Return the styles, sorted.
     *
     * @return the styles.
     */
    public Collection getSortedStyles() {
        ArrayList lists = new ArrayList(styleMap.values());
        Collections.sort(lists);
        return lists;
    }

    /**
     * Return the styles, unsorted.
     *
     * @return the styles.
     */
    public Collection getStyles() {
        return styleMap.values();
    }

    /**
     * This adds a color to the color table, in the order provided (it does not sort it).
     *
     * @param color the color to add
     * @return the new color index (1 - n).
     */
    public int addColor(net.evsavo.document.ThemeColor color) {
        colorTable.add(color);
        return colorTable.size();
    }

    /**
     * This sets up the color table from the keys of the map, sorted.
     *
     * @param colors the colors to use (as keys).
     */
    public void setColorsFromMap(Map colors) {
        net.evsavo.document.ThemeColor[] colors2 = (net.evsavo.document.ThemeColor[]) colors.keySet().toArray(new
        net.evsavo.document.ThemeColor[colors.keySet().size()]);
        Arrays.sort(colors2);
        colorTable.clear();
        colorTable.addAll(Arrays.asList(colors2));
    }

    /**
     * This returns the index of an equal color in the table; if there is none, it adds it.
     *
     * @param color the color to add.
     * @return the index number (1 - n).
     */
    public int getOrAddColorIndex(net.evsavo.document.ThemeColor color) {
        // Matches with equals, while findColorIndex matches by RGB only, so the two can disagree
        // on the same table.
        for (int i = 0; i < colorTable.size(); i++) {
            if (color.equals(colorTable.get(i)))
                return i + 1;
        }
        colorTable.add(color);
        return colorTable.size();
    }

    /**
     * Get a color from the color table.
     *
     * @param colorIdx the color to get (1 - n); 0 returns a default color.
     * @param dFull    selects which default color is returned for index 0.
     * @return color object.
     */
    public net.evsavo.document.ThemeColor getColor(int colorIdx, boolean dFull) {
        // 0 is not a table slot. It selects BLACK when dFull is set and WHITE otherwise. Any other
        // index reads slot colorIdx - 1.
        if (colorIdx == 0) {
            if (dFull)
                return net.evsavo.document.ThemeColor.BLACK;
            return net.evsavo.document.ThemeColor.WHITE;
        }

        return (net.evsavo.document.ThemeColor) colorTable.get(colorIdx - 1);
    }

    /**
     * Given a color, find and return the number of the matching one in the color table.
     *
     * @param c the color to match.
     * @return the index (1 - n) or 0 if it is not found.
     */
    public int findColorIndex(net.evsavo.document.ThemeColor c) {
        for (int i = 0; i < colorTable.size(); i++)
            if (((net.evsavo.document.ThemeColor) colorTable.get(i)).equalsRgb(c))
                return i + 1;
        return 0;
    }

    /**
     * Return the color table. Color indexes are 1-based into this table.
     *
     * @return the color table.
     */
    public Collection getColorTable() {
        // Returns the live table: entry 0 is color index 1.
        return colorTable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the name of the template the document was built from.
     *
     * @return the template name
     */
    public StringProperty getMasterTemplate() {
        return masterTemplate;
    }

    /**
     * Set the section, unless a WorksheetSection is already set.
     *
     * @param section the section to set.
     */
    public void setSection(WorksheetSection section) {
        // Once a WorksheetSection is set, later calls leave it in place.
        if (!(this.section instanceof WorksheetSection))
            this.section = section;
    }

    // subtracted from tab levels in convertLevel.
    private int numLevels;

    public void setNumLevels(int numLevels) {
        this.numLevels = numLevels;
    }

    /**
     * Maps a list level to the numbering used by the given file type. Type 1 keeps the level as
     * is. Type 7 subtracts numLevels from tab levels only. Type 8 scales the level by 1024 after
     * adding one, so level 0 gives 1024 and level 2 gives 3072. Any other type is traced and the
     * level comes back unchanged.
     */
    public int convertLevel(int level, boolean tab, int fileType) {
        if (fileType == 1)
            return level;
        if (fileType == 7) {
            return (tab ? level - numLevels : level);
        }
        if (fileType == 8)
            return (level + 1) * 1024;
        TraceException.trace();
        return level;
    }

    /**
     * A special marker used to store the names of the tags so we can make sure each one gets a unique name.
     *
     * @return the marker data.
     */
    public String getAutoTagData() {
        return autoTagData;
    }

    /**
     * A special marker used to store the names of the tags so we can make sure each one gets a unique name.
     */
    public void setAutoTagData(String autoTagData) {
        this.autoTagData = autoTagData;
    }

    /**
     * Add a picture to the collection.
     *
     * @param picName     the name of the picture in the doc (ex: image.png). If null or empty, a name is made up.
     * @param bitmapType  the HtmlImage image type, 0 if to be found from the bitmap data.
     * @param bitmapData  the bitmap.
     * @return the picture index with which it can be found later.
     */
    public int addPicture(String picName, int bitmapType, byte[] bitmapData) {
        // A made-up name counts from 1 using the cache size. Example: with two pictures cached,
        // the name is "bitmap_3" plus the type's extension. It has no extension when the type is
        // 0, which is also traced.
        if (picName == null || picName.length() == 0) {
            TraceException.traceIf(bitmapType == 0);
            if (bitmapType != 0)
                picName = "bitmap_" + (pictCache.size() + 1) + "." + HtmlImage.typeToStr(bitmapType);
            else
                picName = "bitmap_" + (pictCache.size() + 1);
        }
        pictCache.add(new PictData(picName, bitmapType, bitmapData));

        // Returns the 0-based index into pictCache. This is the index that findUsedPictures and
        // getPict use.
        return pictCache.size() - 1;
    }

    public int addPictureCopy(PictData pictIn) {
        pictCache.add(new PictData(pictIn));

        return pictCache.size() - 1;
    }

    /**
     * Get the picture at an index.
     *
     * @param pictId the picture index to find the picture object for.
     * @return the PictData at that location.
     */
    public PictData getPict(int pictId) {
        return (PictData) pictCache.get(pictId);
    }

    /**
     * Normalize all the picture names as a group: strip any path, make up a name if it is empty, and make
     * them unique (ignoring case).
     */
    public void normalizePictureNames() {
        // Strips any path using both separators, names empty entries from their 0-based position,
        // and then prefixes "wr_N_" with a random N from 0 to 998 until the name is unique
        // ignoring case. Null entries are skipped.
        Map pictExists = new HashMap();
        PictData picDat;

        for (int i = 0; i < pictCache.size(); i++) {
            picDat = (PictData) pictCache.get(i);
            if (picDat == null)
                continue;

            int idx = picDat.name.lastIndexOf('/');
            if (idx != -1)
                picDat.name = picDat.name.substring(idx + 1);
            idx = picDat.name.lastIndexOf('\\');
            if (idx != -1)
                picDat.name = picDat.name.substring(idx + 1);
            picDat.name = picDat.name.trim();
            if (picDat.name.length() == 0)
                picDat.name = "bitmap_" + i + "." + HtmlImage.typeToStr(picDat.bitmapType);

            while (pictExists.containsKey(picDat.name.toLowerCase()))
                picDat.name = "wr_" + (int) (Math.random() * 999) + "_" + picDat.name;
            pictExists.put(picDat.name.toLowerCase(), picDat);
        }
    }

    public int getPictCount() {
        return pictCache.size();
    }

    /**
     * Register a hyperlink in the document and assign an id to it, in the order they are registered.
     *
     * @param elink the hyperlink to look up
     */
    public void registerHyperlink(ElementLink elink) {
        // Link type 1 gets no id. Ids are 0-based in registration order, and registering a URL
        // again keeps its first id.
        if (elink.getLinkType() == ElementLink.BOOKMARK)
            return;
        if (hyperlinkMap.containsKey(elink.getUrl()))
            return;
        // The next id is the current map size, so ids stay dense from 0.
        hyperlinkMap.put(elink.getUrl(), new Integer(hyperlinkMap.size()));
    }

    /**
     * Get the id we use for a hyperlink in the document (this is zero based indexing).
     *
     * @param link the URL we need an ID for.
     * @return the ID (0 is first link, etc) - 0 if not registered.
     */
    public int getHyperlinkId(String link) {
        // 0 is also the id of the first registered link, so this value alone cannot tell an
        // unregistered URL from that first link.
        Integer id = (Integer) hyperlinkMap.get(link);
        return (id == null ? 0 : id.intValue());
    }

    public Iterator getHyperlinkEntries() {
        return hyperlinkMap.entrySet().iterator();
    }

    /**
     * Store a chart rels file.
     *
     * @param path  the path.
     * @param lines the file contents.
     */
    public void putChartRelFile(String path, byte[] lines) {
        // The same name normalization is applied in getChartRelFile, so a lookup matches however
        // the path was written.
        String name = net.evsavo.util.PathUtil.normalize(path);
        chartRelFiles.put(name, lines);
    }

    public byte[] getChartRelFile(String name) {
        name = net.evsavo.util.PathUtil.normalize(name);
        return (byte[]) chartRelFiles.get(name);
    }

    /**
     * Add an external link needed for Excel documents.
     *
     * @param linkData the data from the externalLink file.
     * @param relsData the data from the rels file.
     */
    public void addExternalLink(byte[] linkData, byte[] relsData) {
        externalLinks.add(new ExcelExternalLink(linkData, relsData));
    }

    public List getExternalLinks() {
        return externalLinks;
    }

    public void addMacro(OfficeMLMacro macro) {
        macros.add(macro);
    }

    public List getMacros() {
        return macros;
    }

    /**
     * Diagnostic dump in RTF-style control words followed by the fonts, styles and lists.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("\\ansicpg" + codepage + "\\locale:" + charProps.getLocale(0).getValue()
                + (charProps.getLtr().getValue() ? "\\LTR" : "\\RTL") + "\\uc0\\deftab" + defaultTab
                + (facingPages ? "\\facingp" : "") + "\r\n     " + section.toString() + "\r\n");
        if (!fontMap.isEmpty()) {
            buf.append("   fonts:\r\n");
            for (Iterator i = fontMap.values().iterator(); i.hasNext();)
                buf.append("     ").append(i.next().toString()).append("\r\n");
        }
        if (!styleMap.isEmpty()) {
            buf.append("styles:\r\n   ");
            for (Iterator i = styleMap.values().iterator(); i.hasNext();)
                buf.append("     ").append(i.next().toString()).append("\r\n");
        }
        if (!listMap.isEmpty()) {
            buf.append("lists: ").append(listMap.size()).append(" [");
            for (Iterator i = listMap.values().iterator(); i.hasNext();)
                buf.append("\r\n     ").append(i.next().toString());
            buf.append("]\r\n");
        }
        return buf.toString();
    }

    public static class ExcelExternalLink implements Serializable {
        private byte[] linkData;
        private byte[] linkRelsData;

        public ExcelExternalLink(byte[] linkData, byte[] relsData) {
            this.linkData = linkData;
            this.linkRelsData = relsData;
        }

        public byte[] getLinkData() {
            return linkData;
        }

        public byte[] getLinkRelsData() {
            return linkRelsData;
        }
    }

    /**
     * Holds a picture's name, type and data.
     */
    public static class PictData implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private int bitmapType;
        private byte[] data;
        private int id;              // index to its relation

        /**
         * Type 0 means unknown, so the bitmap header is read to find it. If reading fails, the
         * type stays 0.
         */
        public PictData(String name, int bitmapType, byte[] data) {
            // if the type is 0 (unknown), look at the bitmap to find the type.
            if (bitmapType == 0) {
                try {
                    bitmapType = ImageHandler.readBitmapHeader(data, 0, 72, 72).getFormat();
                } catch (IOException ioe) {
                    // we don't know what it is, will never be able to use it.
                }
            }

            this.name = name;
            this.bitmapType = bitmapType;
            this.data = data;
            this.id = -1;
        }

        /**
         * Shares the byte array with the source rather than copying it.
         */
        public PictData(PictData that) {
            name = that.name;
            bitmapType = that.bitmapType;
            data = that.data;
            id = -1;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The name is 1-based: id 0 gives "image1" plus the type's extension.
         */
        public String getImageName(int id) {
            return "image" + (id + 1) + "." + HtmlImage.typeToStr(bitmapType);
        }

        /**
         * Get the bitmap type. If it is zero, it is taken from the extension of the name, if there is one.
         *
         * @return the type
         */
        public int getBitmapType() {
            // A stored type of 0 falls back to the name's extension. It is still 0 when the name
            // has no dot.
            if (bitmapType != 0)
                return bitmapType;

            int pos = name.lastIndexOf('.');
            if (pos == -1)
                return bitmapType;

            TraceException.trace();
            return HtmlImage.stringToTypeNoError(name.substring(pos + 1));
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Get the relationship ID of this picture.
         *
         * @return the relationshipID - -1 if not set.
         */
        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
