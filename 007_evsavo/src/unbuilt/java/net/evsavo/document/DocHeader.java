package net.evsavo.document;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.Compatibility;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.fields.ParseContext;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.drawingml.Picture;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.Macro;
import net.evsavo.format.pptx.Presentation;
import net.evsavo.format.Relationship;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Provides header information for a document.
 */
public class DocHeader implements Serializable, IPropParent {
    /**
     * random number generator.
     */
    private final static Random random = new Random();
    /**
     * Default font size of the Normal style, depends on the word.version property.
     */
    private static int defaultFontSize;
    /**
     * Logger.
     */
    private static Logger log = Logger.getLogger(DocHeader.class);

    static {
        // The property is read once, when the class loads, so later changes to word.version do not
        // affect defaultFontSize. For example, "2003" gives 24, "2010" gives 20, and an unset or
        // other value gives 22.
        String wordVer = EvsavoReports.getProperty("word.version");
        if (wordVer != null && (wordVer.equals("2000") || wordVer.equals("2002") || wordVer.equals("2003"))) {
            defaultFontSize = 24;
        } else if (wordVer != null && (wordVer.equals("2007") || wordVer.equals("2010"))) {
            defaultFontSize = 20;
        } else {
            defaultFontSize = 22;
        }
    }

    /**
     * Cache of the default style for each style type.
     */
    private HashMap<Integer, ParaStyle> paraStyleCache = new HashMap<Integer, ParaStyle>();

    /**
     * Date/time when this header was created.
     */
    private Date creationDate;

    /**
     * Format of the template (see getFormatName).
     */
    private int format;
    /**
     * The version of office the template was created with.
     */
    private int officeVersion;
    /**
     * Language id.
     */
    private int language;
    /**
     * ANSI code page.
     */
    private int codePage;
    /**
     * default Tab size in twips.
     */
    private int defaultTabTwips;
    /**
     * View mode of the document.
     */
    private int viewMode;
    /**
     * TRUE means turn on odd/even pages.
     */
    private boolean facingPages;
    /**
     * TRUE means mirror the margins.
     */
    private boolean mirrorMargins;
    /**
     * TRUE means document has widow control on.
     */
    private boolean widowControl;
    /**
     * Defines whether form field shading is visible.
     */
    private boolean formShade;
    /**
     * Defines whether tables that wrap to the following page are broken.
     */
    private boolean breakWrappedTables;
    /**
     * TRUE means track revisions. Default is FALSE.
     */
    private boolean trackRevisions;
    /**
     * AutoHyphenation on.
     */
    private BoolProperty autoHyphenation;
    /**
     * evenOddHeaders on.
     */
    private BoolProperty evenOddHeaders;
    /**
     * Zoom percent for document; 0 = None.
     */
    private IntProperty zoomPercent;
    /**
     * Title page setting.
     */
    private BoolProperty titlePage;
    /**
     * Controls whether the document prints with the background.
     */
    private BoolProperty printBackground;
    /**
     * Gutter width.
     */
    private IntProperty gutterWidth;
    /**
     * Character spacing.
     */
    private IntProperty charSpacing;
    /**
     * document has RTL content.
     */
    private boolean rtlContent;

    private Theme theme;

    private Presentation presentation;

    /**
     * List definitions.
     */
    public ListWrapper listWrapper;

    /**
     * The default section of this document.
     */
    private ElementSection section;

    /**
     * If this document is an excel worksheet, the workbook (across multiple documents).
     */
    private ElementWorkbook workbook;

    private Compatibility compatibility;

    /**
     * All of the list indexes used in this document, by index.
     */
    private Map<Integer, ParaListIndex> listIndexes;

    /**
     * All of the lists, by id.
     */
    private Map<Integer, ParaList> lists;

    /**
     * All of the fonts used in this document.
     */
    private List<FontAttributes> fonts;

    private int nextFontId; // next id to assign to a new font, so no two fonts get the same id.

    /**
     * All of the paragraph/character styles used in this document, keyed by style id.
     */
    private Map<String, ParaStyle> styles;

    /**
     * All of the colors used in this document.
     */
    private List<RgbColor> colors;

    /**
     * All of the images used in this document.
     */
    private List<PictData> pictures;
    /**
     * All the Excel external links in this document.
     */
    private List<ExcelExternalLink> externalLinks;
    /**
     * All the embedded objects in this document.
     */
    private List<EmbedData> embeds;

    private List<BlindCopyFile> blindCopyFiles;

    /**
     * Document title.
     */
    private String title;
    /**
     * Document subject.
     */
    private String subject;
    /**
     * Document keywords.
     */
    private String keywords;
    /**
     * Document author.
     */
    private String author;
    /**
     * Document description.
     */
    private String description;

    private StringProperty headerText;
    /**
     * Auto tag data of the document (if exists)
     */
    private String autoTagData;

    private StringProperty footerText;

    /**
     * The default character properties -- applies to any paragraph that does not set its own props.
     */
    private ElementChar chrProps;
    /**
     * The default paragraph properties --  applies to any paragraph that does not set its own props.
     */
    private ElementParaProps paraProps;
    /**
     * Background (optional) for document.
     */
    public Background background;
    /**
     * if on, then apply RTL processing.
     */
    private BoolProperty bidiProperty;

    /**
     * Macros of the document.
     */
    private List<Macro> macros;

    private int numLevels;

    /**
     * Shape types of pictures, by name.
     */
    private Map<String, Picture.ShapeType> pictureShapes;

    private ListBody footnotes;

    /**
     * The next id to be used when adding objects in a document.
     */
    private int nextIdCounter = 0;

    /**
     * The first id is 0. copyFrom copies the counter, so a copy and its source hand out the same
     * ids independently.
     */
    public int nextId() {
        return nextIdCounter++;
    }

    public static class BlindCopyFile implements Serializable {
        public String fileName;
        public byte[] data;

        public BlindCopyFile(String filename, byte[] data) {
            this.fileName = filename;
            this.data = data;
        }
    }

    public void addBlindCopyFile(String filename, byte[] data) {
        blindCopyFiles.add(new BlindCopyFile(filename, data));
    }

    public List<BlindCopyFile> getBlindCopyFiles() {
        return blindCopyFiles;
    }

    public static class ExcelExternalLink implements Serializable {
        private byte[] linkData;
        private byte[] linkRelsData;
        private String relationshipId;

        public ExcelExternalLink(byte[] linkData, byte[] linkRelsData) {
            this.linkData = linkData;
            this.linkRelsData = linkRelsData;
        }

        public byte[] getLinkData() {
            return linkData;
        }

        public byte[] getLinkRelsData() {
            return linkRelsData;
        }

        public String getRelationshipId() {
            return relationshipId;
        }

        public void setRelationshipId(String rId) {
            relationshipId = rId;
        }
    }

    public DocHeader() {
        creationDate = new Date();

        format = 0;
        language = 0;
        codePage = 1252;
        // 720 twips is half an inch.
        defaultTabTwips = 720;
        viewMode = 1;

        trackRevisions = false;
        mirrorMargins = false;
        facingPages = false;
        autoHyphenation = new BoolProperty(false);
        evenOddHeaders = new BoolProperty(false);
        zoomPercent = new IntProperty(0);
        titlePage = new BoolProperty(false);
        gutterWidth = new IntProperty(0);
        printBackground = new BoolProperty(false);
        charSpacing = new IntProperty(0);
        widowControl = false;
        formShade = false;
        breakWrappedTables = true;

        chrProps = new ElementChar(this);  // set some defaults we never want null
        paraProps = new ElementParaProps(this);  // set some defaults we never want null
        background = null;

        bidiProperty = new BoolProperty();
        rtlContent = false;

        listIndexes = new HashMap<Integer, ParaListIndex>();
        lists = new HashMap<Integer, ParaList>();
        fonts = new ArrayList<FontAttributes>();
        nextFontId = 1;
        styles = new HashMap<String, ParaStyle>();
        colors = new ArrayList<RgbColor>();
        pictures = new ArrayList<PictData>();
        externalLinks = new ArrayList<ExcelExternalLink>();
        embeds = new ArrayList<EmbedData>();

        theme = new Theme();
        presentation = null;

        section = new ElementSection(this);
        // Every header starts with one initialized section.
        section.initialize(0);  // always need a section
        listWrapper = new ListWrapper();
        workbook = new ElementWorkbook();
        compatibility = new Compatibility();

        description = "";
        author = "";
        keywords = "";
        subject = "";
        title = "";
        headerText = new StringProperty();
        footerText = new StringProperty();
        macros = new ArrayList<Macro>();

        blindCopyFiles = new ArrayList<BlindCopyFile>();
        pictureShapes = new HashMap<String, Picture.ShapeType>();
        footnotes = new ListBody();
    }

    public DocHeader(DocHeader src) {
        copyFrom(src, true);
    }

    private DocHeader(DocHeader src, boolean doHdrs) {
        copyFrom(src, doHdrs);
    }

    /**
     * Colors, blind copy files and paraStyleCache are not cleared.
     */
    public void clearAll() {
        listIndexes.clear();
        lists.clear();
        fonts.clear();
        styles.clear();
        pictures.clear();
        externalLinks.clear();
        macros.clear();
        embeds.clear();
        pictureShapes.clear();
        footnotes.clear();
    }

    /**
     * Property objects and the style map are copied. The fonts, colors, pictures, embeds, lists,
     * list indexes, macros and external links get new containers but share their elements with
     * src. Background, listWrapper and presentation are shared outright. paraStyleCache is not
     * cleared here, so calling this on a header already in use can leave cached default styles
     * that belong to the old map.
     */
    public void copyFrom(DocHeader src, boolean doHdrs) {
        creationDate = src.creationDate;
        chrProps = new ElementChar(src.chrProps);
        chrProps.setHeader(this);
        paraProps = new ElementParaProps(this, src.paraProps);
        background = src.background;
        bidiProperty = new BoolProperty(src.bidiProperty);
        rtlContent = src.rtlContent;

        format = src.format;
        officeVersion = src.officeVersion;
        language = src.language;
        codePage = src.codePage;
        defaultTabTwips = src.defaultTabTwips;
        viewMode = src.viewMode;
        facingPages = src.facingPages;
        mirrorMargins = src.mirrorMargins;
        widowControl = src.widowControl;
        formShade = src.formShade;
        breakWrappedTables = src.breakWrappedTables;
        trackRevisions = src.trackRevisions;
        autoHyphenation = new BoolProperty(src.autoHyphenation);
        evenOddHeaders = new BoolProperty(src.evenOddHeaders);
        zoomPercent = new IntProperty(src.zoomPercent);
        titlePage = new BoolProperty(src.titlePage);
        gutterWidth = new IntProperty(src.gutterWidth);
        printBackground = new BoolProperty(src.printBackground);
        charSpacing = new IntProperty(src.charSpacing);

        nextIdCounter = src.nextIdCounter;
        title = src.title;
        subject = src.subject;
        keywords = src.keywords;
        author = src.author;
        description = src.description;
        headerText = new StringProperty(src.headerText);
        footerText = new StringProperty(src.footerText);

        listIndexes = new HashMap<Integer, ParaListIndex>();
        listIndexes.putAll(src.listIndexes);
        lists = new HashMap<Integer, ParaList>();
        lists.putAll(src.lists);
        fonts = new ArrayList<FontAttributes>();
        fonts.addAll(src.fonts);
        nextFontId = src.nextFontId;
        styles = new HashMap<String, ParaStyle>();
        for (Iterator<ParaStyle> it = src.styles.values().iterator(); it.hasNext();) {
            ParaStyle styleOn = it.next();
            styleOn = ParaStyle.copyOf(this, styleOn);
            styles.put(styleOn.getId(), styleOn);
        }
        colors = new ArrayList<RgbColor>();
        colors.addAll(src.colors);
        pictures = new ArrayList<PictData>();
        pictures.addAll(src.pictures);
        externalLinks = new ArrayList<ExcelExternalLink>();
        externalLinks.addAll(src.externalLinks);
        embeds = new ArrayList<EmbedData>();
        embeds.addAll(src.embeds);

        autoTagData = src.autoTagData;

        section = new ElementSection(this);
        section.copyFrom(src.section, doHdrs);
        // With a null source workbook the field is left untouched. That is null for the copy
        // constructors and the previous workbook for copyFrom on an existing header.
        if (src.workbook != null)
            workbook = new ElementWorkbook(src.workbook);
        // When this header already has a Theme, src is copied into that same object, so holders of
        // the old Theme see the change. A null src theme leaves this header with no theme, and
        // setFormat then cannot be called.
        if (src.theme == null)
            theme = null;
        else {
            if (theme == null)
                theme = new Theme();
            theme.copyFrom(src.theme);
        }
        listWrapper = src.listWrapper;
        presentation = src.presentation;
        numLevels = src.numLevels;
        compatibility = new Compatibility(src.compatibility);

        macros = new ArrayList<Macro>();
        macros.addAll(src.macros);

        blindCopyFiles = new ArrayList<BlindCopyFile>();
        blindCopyFiles.addAll(src.blindCopyFiles);

        pictureShapes = new HashMap<String, Picture.ShapeType>(src.pictureShapes);

        footnotes = new ListBody();
        if (doHdrs)
            footnotes.addAll(src.footnotes);

    }

    /**
     * Styles are rebuilt with new ParaStyle(this, ...) under the source map's keys. List indexes
     * are deep-copied here, while copyFrom alone shares them. Footnotes are not copied.
     */
    public void copyFromWithStyles(DocHeader source) {
        copyFrom(source, false);

        for (Map.Entry<String, ParaStyle> entryOn : source.styles.entrySet()) {
            ParaStyle style = new ParaStyle(this, entryOn.getValue());
            styles.put(entryOn.getKey(), style);
        }
        for (Map.Entry<Integer, ParaListIndex> entryOn : source.listIndexes.entrySet())
            listIndexes.put(entryOn.getKey(), new ParaListIndex(entryOn.getValue()));
    }

    public void initDefaults(boolean knowIsComplete) {
        ParaStyle style;
        FontAttributes fa;

        // if we have fonts and styles, then we know all we will ever know about this
        // document. Otherwise we cannot make this assumption.
        if (knowIsComplete) {
            // The base fonts are added directly with fixed ids 0, 1 and 2, and nextFontId is not
            // advanced past them.
            if (fonts.size() == 0) {
                fa = new FontAttributes();
                fa.setName("Times New Roman");
                fa.setId(0);
                fa.setFamily(6);
                fa.setCharset(0);  // ANSI_CHARSET
                fonts.add(fa);

                // set common fonts needed across a range of languages
                if (isWordDocument()) {
                    //Latin fonts
                    fa = new FontAttributes();
                    fa.setName("Calibri");
                    fa.setId(1);
                    fa.setFamily(4);
                    fa.setCharset(0);  // ANSI_CHARSET
                    fonts.add(fa);

                    fa = new FontAttributes();
                    fa.setName("Arial");
                    fa.setId(2);
                    fa.setFamily(4);
                    fa.setCharset(0);  // ANSI_CHARSET
                    fonts.add(fa);
                }
            }

            // add fonts for asian languages for use in Word

            fa = findFontByName("MS Mincho");
            // These are added through addFontCopy, so their ids come from nextFontId rather than
            // being fixed. They are checked on every complete pass, whether or not the document
            // already had fonts.
            if (fa == null) {
                fa = new FontAttributes();
                fa.setName("MS Mincho");
                fa.setFamily(6);
                fa.setCharset(128);  // SHIFTJIS_CHARSET
                addFontCopy(fa); // force it in.
            }
            fa = findFontByName("SimSun");
            if (fa == null) {
                fa = new FontAttributes();
                fa.setName("SimSun");
                fa.setFamily(6);
                fa.setCharset(134);  // GB2312_CHARSET
                addFontCopy(fa); // force it in.
            }
            fa = findFontByName("PMingLiU");
            if (fa == null) {
                fa = new FontAttributes();
                fa.setName("PMingLiU");
                fa.setFamily(6);
                fa.setCharset(136);  // CHINESEBIG5_CHARSET
                addFontCopy(fa); // force it in.
            }
            fa = findFontByName("Malgun Gothic");
            if (fa == null) {
                fa = new FontAttributes();
                fa.setName("Malgun Gothic");
                fa.setFamily(6);
                fa.setCharset(129);  // HANGUL_CHARSET
                addFontCopy(fa); // force it in.
            }

            if (styles.size() == 0) {
                style = ParaStyle.create(this, 1);
                style.setName("Normal");
                style.setStyleIndex(0);
                style.setDefault(true);

                style.getParaProps().setStyle(style.getId());
                style.getCharProps().setFontSize(defaultFontSize);
                style.getCharProps().setFontSizeComplex(defaultFontSize);

                addStyle(style);
            }
        }

        // get rid of any dup fonts.
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            // Two fonts count as duplicates when their trimmed, lower-cased names and their
            // charsets match but their ids differ; fonts sharing an id are never merged. The
            // survivor takes the lower of the two ids and the other entry is removed through the
            // iterator. For example, "Arial" id 4 and " arial " id 2 with the same charset leave
            // one font with id 2.
            fa = it.next();
            FontAttributes existingFont = findSimilarFont(fa);
            if (existingFont != null) {
                // keep the lowest id on the remaining font
                if (fa.getId() < existingFont.getId()) {
                    existingFont.setId(fa.getId());
                }
                it.remove();
            }
        }

        applyDefaultFonts(chrProps);
    }

    // create a copy of this header that contains no content.
    public DocHeader copyWithoutContent() {
        // doHdrs false leaves the footnotes empty. clearAll keeps the settings, section, theme,
        // colors and blind copy files.
        DocHeader hdr = new DocHeader(this, false);
        hdr.clearAll();
        return hdr;
    }

    /**
     * Set the default fonts.
     *
     * @param chrOn character properties to set the fonts on
     */
    private void applyDefaultFonts(ElementChar chrOn) {
        // Region 3 gets "MS Mincho" in both branches. The Word branch uses Calibri and Arial where
        // the other branch uses Times New Roman.
        if (isWordDocument()) {
            applyFontRegion(chrOn, 0, "Calibri");
            applyFontRegion(chrOn, 3, "MS Mincho");
            applyFontRegion(chrOn, 2, "Arial");
            applyFontRegion(chrOn, 1, "Calibri");
        }
        else {
            applyFontRegion(chrOn, 0, "Times New Roman");
            applyFontRegion(chrOn, 3, "MS Mincho");
            applyFontRegion(chrOn, 2, "Times New Roman");
            applyFontRegion(chrOn, 1, "Times New Roman");
        }
    }

    /**
     * The region font is chosen in this order: the font already set, if the document knows it;
     * then defName, if the document has it; then the name of the document default font; then the
     * unrecognised current name; and defName only when no name was set at all.
     */
    private void applyFontRegion(ElementChar chrOn, int region, String defName) {
        String fontName = chrOn.getFontName(region);

        FontAttributes fa = findFontByName(fontName);
        if (fa != null) // the currently set font is recognized - ok like it
            return;

        fa = findFontByName(defName);
        if (fa != null) {
            if (chrOn.getFont() == null)
                chrOn.setFont(new FontProperty());
            chrOn.setFont(chrOn.getFont().withRegionFont(region, defName));
            return;
        }

        if (getFontCount() > 0) { // set to common font (to match word)
            FontAttributes fa2 = getDefaultFont();
            if (fa2 != null)
                fontName = fa2.getName();
            else Diagnostics.trap();
        }

        if (chrOn.getFont() == null)
            chrOn.setFont(new FontProperty());
        chrOn.setFont(chrOn.getFont().withRegionFont(region, (fontName != null) ? fontName : defName));
        return;
    }

    public Theme getTheme() {
        return (theme);
    }

    public void setTheme(Theme setTheme) {
        theme = setTheme;
    }

    public void setListWrapper(ListWrapper wrapper) {
        listWrapper = wrapper;
    }

    public void setPresentation(Presentation pres) {
        presentation = pres;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    /**
     * Return the format of the document.
     *
     * @return the format of the document
     */
    public int getFormat() {
        return format;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Format 0, which the no-argument constructor sets, is unmapped: it trips a trap and returns
     * "?".
     */
    public String getFormatName() {
        switch (format) {
            case 3:
                return ("html");
            case 8:
                return "docx";
            case 9:
                return "xlsx";
            case 10:
                return "pptx";
            case 11:
                return "xlsm";
            case 12:
                return "docm";
            case 13:
                return "pptm";
            default:
                Diagnostics.trap();
                return "?";
        }
    }

    public boolean isWordFormat() {
        return (format == 8 || format == 12);
    }

    public boolean isWordDocument() {
        return (format == 8 || format == 12);
    }

    public boolean isExcelFormat() {
        return (format == 9 || format == 11);
    }

    public boolean isPowerPointFormat() {
        return (format == 10 || format == 13);
    }

    public boolean isOpenXmlFormat() {
        return (isWordDocument() || isPowerPointFormat() || isExcelFormat());
    }

    /**
     * Set the format of the document.
     *
     * @param templateFormat the format of the template
     */
    public void setFormat(int templateFormat) {
        // Requires theme to be non-null, because the theme is told the template type as well.
        this.format = templateFormat;

        theme.setTemplateType(templateFormat);
    }

    public int getOfficeVersion() {
        return officeVersion;
    }

    public void setOfficeVersion(int templateOfficeVersion) {
        this.officeVersion = templateOfficeVersion;
    }

    /**
     * Sets the language.
     *
     * @param num language value
     */
    public void setLanguage(int num) {
        language = num;
    }

    /**
     * Return the language.
     *
     * @return language value
     */
    public int getLanguage() {
        return language;
    }

    /**
     * Sets the codepage for ANSI generation.
     *
     * @param num codepage for ANSI (char) generation
     */
    public void setCodePage(int num) {
        codePage = num;
    }

    /**
     * Return the codepage for char->ANSI generation.
     *
     * @return codepage to use when generating ANSI.
     */
    public int getCodePage() {
        return codePage;
    }

    public ElementChar getChrProps() {
        return chrProps;
    }

    public ElementParaProps getParaProps() {
        return paraProps;
    }

    public Background getBackground() {
        return background;
    }

    public BoolProperty getBidiProperty() {
        return bidiProperty;
    }

    public boolean isRtlContent() {
        return (rtlContent);
    }

    public void setRtlContent(boolean someRtlContent) {
        rtlContent = someRtlContent;
    }

    /**
     * Code pages 1255 and 1256 count as right-to-left even when the paragraph properties do not
     * set bidi.
     */
    public boolean isRightToLeft() {
        // 1255 = Hebrew, 1256 = Arabic code page
        if (paraProps == null)
            return ((codePage == 1255) || (codePage == 1256));
        return (paraProps.isBidi() || (codePage == 1255) || (codePage == 1256));
    }

    public void setDefaultTabTwips(int twips) {
        defaultTabTwips = twips;
    }

    public int getDefaultTabTwips() {
        return defaultTabTwips;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int num) {
        viewMode = num;
    }

    public void setFacingPages(boolean facingOn) {
        facingPages = facingOn;
    }

    public boolean isFacingPages() {
        return (facingPages);
    }

    public void setMirrorMargins(boolean mirror) {
        mirrorMargins = mirror;
    }

    public boolean isMirrorMargins() {
        return (mirrorMargins);
    }

    public void setWidowControl(boolean widow) {
        widowControl = widow;
    }

    public boolean isWidowControl() {
        return (widowControl);
    }

    public boolean isFormShade() {
        return (formShade);
    }

    public void setFormShade(boolean formshade) {
        formShade = formshade;
    }

    public boolean isBreakWrappedTables() {
        return breakWrappedTables;
    }

    public void setBreakWrappedTables(boolean breakWrappedTables) {
        this.breakWrappedTables = breakWrappedTables;
    }

    public boolean isTrackRevisions() {
        return (trackRevisions);
    }

    public void setTrackRevisions(boolean trackRevisions) {
        this.trackRevisions = trackRevisions;
    }

    public BoolProperty getAutoHyphenation() {
        return (autoHyphenation);
    }

    public BoolProperty getEvenOddHeaders() {
        return (evenOddHeaders);
    }

    public IntProperty getZoomPercent() {
        return (zoomPercent);
    }

    public BoolProperty getTitlePage() {
        return (titlePage);
    }

    public BoolProperty getPrintBackground() {
        return (printBackground);
    }

    public IntProperty getGutterWidth() {
        return (gutterWidth);
    }

    public IntProperty getCharSpacing() {
        return (charSpacing);
    }

    public ElementSection getSection() {
        return section;
    }

    public ElementWorkbook getWorkbook() {
        return workbook;
    }

    public Compatibility getCompatibility() {
        return compatibility;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  List indexes
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a paragraph list index.
     */
    public void addListIndex(ParaListIndex list) {
        listIndexes.put(list.getIndex(), list);
    }

    /**
     * The new list id is one past the highest listId in use and the new index is one past the
     * highest index, each at least 1. For example, indexes {1→list 4, 3→list 2} give list id 5 and
     * index 4. The index must exist, and the returned value is the new index.
     */
    public int duplicateList(int index) {
        ParaListIndex origPli = getListIndex(index);
        int id = 1;
        int listIndex = 1;
        for (Iterator<ParaListIndex> it = listIndexes.values().iterator(); it.hasNext();) {
            ParaListIndex pli = it.next();
            id = Math.max(id, pli.getListId() + 1);
            listIndex = Math.max(listIndex, pli.getIndex() + 1);
        }

        ParaListIndex dupPli = new ParaListIndex(origPli);
        dupPli.setListId(id);
        dupPli.setIndex(listIndex);
        listIndexes.put(dupPli.getIndex(), dupPli);

        ParaList origPl = getListByIndex(index);
        ParaList dupPl = new ParaList(this, origPl);
        dupPl.setId(id);
        lists.put(dupPl.getId(), dupPl);

        return listIndex;
    }

    /**
     * Adds a paragraph list index.
     *
     * @return the index to this list, which may be the id of an exact duplicate, if reuseDups is true
     */
    public int registerListIndex(ParaListIndex list, boolean reuseDups) {
        // A duplicate requires both the same listId and the same index. Otherwise the lowest free
        // index from 1 to 499 is written onto the list. When all of those are taken, the list
        // keeps the index it already carries and the put replaces whatever entry has that index.
        if (reuseDups) {
            for (Iterator<Map.Entry<Integer, ParaListIndex>> it = listIndexes.entrySet().iterator(); it.hasNext();) {
                ParaListIndex listOn = it.next().getValue();
                if (listOn.getListId() == list.getListId() && listOn.getIndex() == list.getIndex())
                    return listOn.getIndex();
            }
        }
        for (int num = 1; num < 500; ++num) {
            if (!listIndexes.containsKey(num)) {
                list.setIndex(num);
                break;
            }
        }
        listIndexes.put(list.getIndex(), list);
        return (list.getIndex());
    }

    /**
     * Gets the paragraph list index by its index.
     */
    public ParaListIndex getListIndex(int index) {
        return listIndexes.get(index);
    }

    /**
     * Return the list indexes in this document in sorted order.
     *
     * @return List of ParaListIndex in sorted order.
     */
    public Collection<ParaListIndex> getSortedListIndexes() {
        List<ParaListIndex> rtn = new ArrayList<ParaListIndex>(listIndexes.values());
        Collections.sort(rtn);
        return (rtn);
    }

    public Collection<ParaListIndex> getListIndexValues() {
        return listIndexes.values();
    }

    /**
     * Mapped entries are re-keyed and their ParaListIndex objects have setIndex changed in place.
     * Unmapped entries keep their keys. Only type 4 styles that carry a list index get a new
     * ListIndexProperty.
     */
    public void remapListIndexes(Map<Integer, Integer> listMap) {
        Map<Integer, ParaListIndex> convertedListIndex = new HashMap<Integer, ParaListIndex>();
        for (Map.Entry<Integer, ParaListIndex> entryOn : listIndexes.entrySet()) {
            Integer newIndex = listMap.get(entryOn.getKey());
            if (newIndex == null) {
                convertedListIndex.put(entryOn.getKey(), entryOn.getValue());
                continue;
            }
            entryOn.getValue().setIndex(newIndex);
            convertedListIndex.put(newIndex, entryOn.getValue());
        }
        listIndexes = convertedListIndex;
        for (ParaStyle style : styles.values()) {
            if (style.getType() != 4 || style.getParaProps().getListIndex() == null)
                continue;
            Integer newIndex = listMap.get(style.getParaProps().getListIndex().getIndex());
            if (newIndex != null)
                style.getParaProps().setListIndex(new ListIndexProperty(newIndex));
        }
    }

    /**
     * The list index is copied, but the ParaList object is shared with srcDoc. In debug mode, both
     * the index and its list must be absent here beforehand.
     */
    public void importListIndex(Document srcDoc, Integer index) {
        if (Diagnostics.isDebugMode()) {
            AssertException._assert(getListIndex(index) == null);
            AssertException._assert(getListByIndex(index) == null);
        }

        ParaListIndex listIndex = srcDoc.getHeader().getListIndex(index);
        listIndexes.put(index, new ParaListIndex(listIndex));
        ParaList list = srcDoc.getHeader().getListByIndex(index);
        lists.put(list.getId(), list);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Lists
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add lists.
     *
     * @param list list to add
     */
    public void addList(ParaList list) {
        lists.put(list.getId(), list);
    }

    /**
     * Add lists.
     *
     * @param list list to add
     * @return the index to this list, which may be the id of an exact duplicate, if reuseDups is true
     */
    public int registerList(ParaList list, boolean reuseDups) {
        // The stored object is a copy bound to this header, with the lowest free id from 1 to
        // 4999. If every id is taken, the copy is not stored and the id it arrived with is
        // returned.
        if (reuseDups) {
            for (Iterator<Map.Entry<Integer, ParaList>> it = lists.entrySet().iterator(); it.hasNext();) {
                ParaList listOn = it.next().getValue();
                if (listOn.equals(list))
                    return listOn.getId();
            }
        }
        list = new ParaList(this, list);
        boolean allNumbersTaken = true;
        for (int num = 1; num < 5000; ++num) {
            if (!lists.containsKey(num)) {
                list.setId(num);
                allNumbersTaken = false;
                break;
            }
        }
        if (!allNumbersTaken)
            lists.put(list.getId(), list);
        else log.warn("Over 5000 numbering styles. Will duplicate an existing numbering style");
        return (list.getId());
    }

    /**
     * Retrieves the list from the numbered list id (id may not be same index as in the document and is not related to the ListIndex).
     *
     * @param id id of list
     * @return corresponding list
     */
    public ParaList getList(int id) {
        ParaList list;

        list = lists.get(id);
        return (list);
    }

    public void removeList(int index) {
        lists.remove(index);
    }

    /**
     * Retrieves the list from the numbered list index.
     * ParaListOverrides on the list are not supported here.
     *
     * @param index id of list
     * @return corresponding list
     */
    public ParaList getListByIndex(int index) {
        ParaListIndex listIndex = getListIndex(index);
        if (listIndex == null)
            return null;
        else
            return getList(listIndex.getListId());
    }

    /*
     * Null means no such list or sub-list.
     */
    public ParaSubList getSubList(int index, int subIndex) {
        ParaListIndex listIndex = getListIndex(index);
        if (listIndex == null) {
            Diagnostics.trap();
            return (null);
        }
        // A sub-list stored on the list index wins over the one in the list. Otherwise the
        // sub-list comes from the list, after following any numbering style link.
        if (listIndex.getSubListCount() > subIndex) {
            ParaSubList subList = listIndex.getSubList(subIndex);
            if (subList != null)
                return (subList);
        }
        ParaList list = getList(listIndex.getListId());
        if (list == null) {
            Diagnostics.trap();
            return (null);
        }
        // if has style link, must get that list and all its sublists.
        while (list.getNumStyleLink() != null) {
            ParaList listStyleLink = findListByStyleLink(list.getNumStyleLink());
            if (listStyleLink != null) {
                list = listStyleLink;
                break;
            }
            ParaStyle style = getStyleByName(list.getNumStyleLink());
            index = style.getParaProps().getListIndex().getIndex();
            listIndex = getListIndex(index);
            list = getList(listIndex.getListId());
        }
        return list.getSubList(subIndex);
    }

    private ParaList findListByStyleLink(String styleLink) {
        if (styleLink == null || styleLink.length() == 0)
            return (null);

        for (Iterator it = lists.entrySet().iterator(); it.hasNext();) {
            ParaList listOn = (ParaList) ((Map.Entry) it.next()).getValue();
            if (styleLink.equals(listOn.getStyleLink()))
                return (listOn);
        }

        return (null);
    }

    /**
     * Return the lists in this document in sorted order.
     *
     * @return List of ParaList in sorted order.
     */
    public Collection<ParaList> getSortedLists() {
        List<ParaList> rtn = new ArrayList<ParaList>(lists.values());
        Collections.sort(rtn);
        return (rtn);
    }

    public Collection<ParaList> getListValues() {
        return lists.values();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Fonts
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a font to the document.
     *
     * @param font font to add.
     */
    public void addFont(FontAttributes font) {
        // An entry is skipped only when its id, trimmed case-insensitive name and charset all
        // match. The same name with a different id is added again.
        String name = font.getName().trim().toLowerCase();
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            FontAttributes fontOn = it.next();
            if (fontOn.getId() == font.getId() && fontOn.getName().trim().toLowerCase().equals(name)
                    && fontOn.getCharset() == font.getCharset()) {
                return;
            }
        }
        fonts.add(font);
    }

    /**
     * An entry with the same id as the argument is never returned, so a font cannot match itself.
     */
    private FontAttributes findSimilarFont(FontAttributes font) {
        String name = font.getName().trim().toLowerCase();
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            FontAttributes fontOn = it.next();
            if (fontOn.getId() == font.getId())
                continue;  // don't match myself
            if (fontOn.getName().trim().toLowerCase().equals(name)
                    && fontOn.getCharset() == font.getCharset()) {
                return (fontOn);
            }
        }
        return (null);
    }

    public FontAttributes findOrAddFont(FontAttributes font) {
        FontAttributes matchingFont = findSimilarFont(font);
        if (matchingFont != null)
            return (matchingFont);
        return (addFontCopy(font));
    }

    /**
     * The font is copied and the caller gets the copy. Its id is the larger of nextFontId and its
     * own non-zero id. For example, with nextFontId 5, a font with id 9 becomes 9 and the counter
     * moves to 10; a font with id 3 or 0 becomes 5 and the counter moves to 6.
     */
    public FontAttributes addFontCopy(FontAttributes font) {
        font = new FontAttributes(font);
        for (Iterator iter = fonts.iterator(); iter.hasNext(); )
            nextFontId = Math.max(nextFontId, ((FontAttributes) iter.next()).getId() + 1);
        if (font.getId() != 0)
            nextFontId = Math.max(nextFontId, font.getId());
        font.setId(nextFontId++);
        fonts.add(font);
        return (font);
    }

    /**
     * Returns a font and id.
     * @param index id of font
     * @return font corresponding to id specified
     */
    public FontAttributes getFontByIndex(int index) {
        // An id of -1 is treated as 0. When no font has the id, the fallback is Arial, then Times
        // New Roman, then the first font. The result is null only when there are no fonts.
        if (index == -1)
            index = 0;

        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            FontAttributes fontOn = it.next();
            if (fontOn.getId() == index)
                return (fontOn);
        }
        if (fonts.size() == 0)
            return (null);

        // special case: if we do not have a font with the index asked for (ie. font3 when only have 2 fonts in doc), check if
        // have Arial or Times New Roman and return. If not, return the first font.
        FontAttributes fa = findFontByName("Arial");  // we want a Latin font
        if (fa != null)
            return (fa);
        fa = findFontByName("Times New Roman");  // really want Latin
        if (fa != null)
            return (fa);

        return (fonts.get(0));
    }

    /**
     * Returns a font corresponding to the name. Alternate font names are checked too.
     *
     * @param name name of font to return
     * @return the font corresponding to name. Null if no font with that name found
     */
    public FontAttributes findFontByName(String name) {
        // A case-insensitive match on the primary name anywhere in the list wins over a match on
        // an alternate name.
        if (name == null || name.equals(""))
            return (null);

        FontAttributes fa;
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            fa = it.next();
            if (name.compareToIgnoreCase(fa.getName()) == 0)
                return (fa);
        }

        // OK, see if the name matches any "alternate" names.
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            fa = it.next();
            if (name.compareToIgnoreCase(fa.getAltName()) == 0)
                return (fa);
        }

        return (null);
    }

    /**
     * Find or return the default font for the document.
     *
     * @return the default font for the document.
     */
    public FontAttributes getDefaultFont() {
        // The default font is chosen in this order: the font named by the default character
        // properties; then the font with id 0; then Calibri, Arial and Times New Roman; then the
        // lowest id. The result is null only when there are no fonts.
        FontAttributes fa;

        if (chrProps.getFont() != null) {
            fa = findFontByName(chrProps.getFont().getName());
            if (fa != null)
                return (fa);
        }

        FontAttributes faFirst = null;
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext();) {
            fa = it.next();
            if (fa.getId() == 0)
                return (fa);
            if (faFirst == null || fa.getId() < faFirst.getId())
                faFirst = fa;
        }

        // pick better defaults than just the first font

        fa = findFontByName(("Calibri"));
        if (fa != null)
            return (fa);
        fa = findFontByName(("Arial"));
        if (fa != null)
            return (fa);
        fa = findFontByName(("Times New Roman"));
        if (fa != null)
            return (fa);

        // no Calibri, Arial or Times New Roman: return the font with the lowest id.
        return (faFirst);
    }

    public int getFontCount() {
        return (fonts.size());
    }

    public int getStyleCount() {
        return (styles.size());
    }

    /**
     * Return the fonts in this document in sorted order.
     *
     * @return Sorted list of fonts.
     */
    public Collection<FontAttributes> getSortedFonts()
    {
      List<FontAttributes> rtn = new ArrayList<FontAttributes>();
      rtn.addAll(fonts);
      Collections.sort(rtn);
      return(rtn);
    }

    public Collection<FontAttributes> getFonts() {
        return fonts;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Styles
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addStyle(ParaStyle style) {
        // The key is the style's id, so a style with the same id replaces the existing entry.
        style.setHeader(this);
        styles.put(style.getId(), style);
    }

    /**
     * Adds a copy of the style with a free style index and returns its id.
     *
     * @param style the style to add
     * @return the style id (which is the unique key)
     */
    public String addStyleAutoId(ParaStyle style) {
        // The style is copied and given the lowest style index from 1 that no stored style uses.
        style = ParaStyle.copyOf(this, style);

        for (int num = 1; num < Integer.MAX_VALUE - 5; ++num) {
            if (getStyleById(num) == null) {
                style.setStyleIndex(num);
                break;
            }
        }

        addStyle(style);

        return (style.getId());
    }

    public ParaStyle getStyleById(int index) {
        for (Iterator<ParaStyle> it = styles.values().iterator(); it.hasNext();) {
            ParaStyle style = it.next();
            if (style.getStyleIndex() == index)
                return (style);
        }
        return (null);
    }

    /**
     * Finds a style to use.
     * NOTE: if no style with this id and no default for this type found, will return the built-in style "Normal" with this type.
     *
     * @param id   uniqueId of style
     * @param type type to use if can't find id
     * @return a style
     */
    public ParaStyle getStyleOrDefault(String id, int type) {
        if (id != null) {
            ParaStyle style = getStyleByName(id);
            if (style != null)
                return (style);
        }

        return (getDefaultStyle(type));
    }

    public ParaStyle getStyleByName(String name) {
        return styles.get(name);
    }

    public ParaStyle getTocStyle(int level) {
        ParaStyle style;

        String id = "toc" + level;
        String idAlt = "toc " + level;
        ParaStyle closestStyle = null;
        int closestNum = 0;
        for (Iterator<ParaStyle> it = styles.values().iterator(); it.hasNext();) {
            style = it.next();
            String cmp = style.getId().toLowerCase();
            String cmpAlt = style.getName().toLowerCase();
            if (cmp.equals(id) || cmp.equals(idAlt) || cmpAlt.equals(id) || cmpAlt.equals(idAlt))
                return (style);

            // The closest match is the highest single-digit level found. "toc 3" and "toc3" give
            // 3. "toc10" passes the length check but parses its last character as 0, so it never
            // becomes the closest.
            if (cmp.startsWith("toc") && cmp.length() <= 5 && Character.isDigit(cmp.charAt(
                    cmp.length() - 1))) {
                int num = Integer.parseInt(cmp.substring(cmp.length() - 1));
                if (num > closestNum) {
                    closestNum = num;
                    closestStyle = style;
                }
            }
            if (cmpAlt.startsWith("toc") && cmpAlt.length() <= 5 && Character.isDigit(cmpAlt.charAt(
                    cmpAlt.length() - 1))) {
                int num = Integer.parseInt(cmpAlt.substring(cmpAlt.length() - 1));
                if (num > closestNum) {
                    closestNum = num;
                    closestStyle = style;
                }
            }
        }

        // if the requested level is one past the highest found, derive it from that style with a larger left indent.
        if (level == closestNum + 1 && closestStyle != null) {
            IndentProperty ind = closestStyle.getParaProps().getIndent();
            ParaStyle temp = new ParaStyle(this, closestStyle);
            temp.getParaProps().setIndent(ind.getLeft() + 220, ind.getRight(), ind.getFirstLine(), ind.getHanging());
            temp.setName("toc " + level);
            temp.setId("TOC" + level);
            styles.put(temp.getId(), temp);
            return (temp);
        }

        return (closestStyle);
    }

    public ParaStyle getIndexStyle(int level) {
        ParaStyle style;

        String id = "index" + level;
        String idAlt = "index " + level;
        ParaStyle closestStyle = null;
        int closestNum = 0;
        for (Iterator<ParaStyle> it = styles.values().iterator(); it.hasNext();) {
            style = it.next();
            String cmp = style.getId().toLowerCase();
            if (cmp.equals(id) || cmp.equals(idAlt))
                return (style);

            // The limit of 7 characters admits "index9" and "index 9", so only single-digit levels
            // are recognised.
            if (cmp.startsWith("index") && cmp.length() <= 7 && Character.isDigit(cmp.charAt(
                    cmp.length() - 1))) {
                int num = Integer.parseInt(cmp.substring(cmp.length() - 1));
                if (num > closestNum) {
                    closestNum = num;
                    closestStyle = style;
                }
            }
        }

        if (closestStyle == null)
            return (getDefaultStyle(1));
        return (closestStyle);
    }

    public ParaStyle getIndexHeadingStyle() {
        ParaStyle style, closestStyle = null;
        int closestNum = 0;
        for (Iterator<ParaStyle> it = styles.values().iterator(); it.hasNext();) {
            style = it.next();
            String cmp = style.getId().toLowerCase();
            if (cmp.equals("indexheading") || cmp.equals("index heading")) {
                return (style);
            }
        }
        return getDefaultStyle(1);
    }

    /**
     * Finds a default style to use.
     * NOTE: if no style with right type and no default for this type found, will return a built-in style "Normal" with this type.
     *
     * @param type style type (1 to 4)
     * @return a style
     */
    public ParaStyle getDefaultStyle(int type) {
        // Only a style flagged as default for the type is cached. addStyle and copyFrom do not
        // clear this cache, so call clearParaStyleCache after changing which style is the default.
        AssertException._assert(1 <= type && type <= 4);

        ParaStyle cachedStyle = paraStyleCache.get(type);
        if (cachedStyle != null)
            return cachedStyle;
        ParaStyle style, rtn = null;

        for (Iterator<ParaStyle> it = styles.values().iterator(); it.hasNext();) {
            style = it.next();
            if (style.isDefault() && style.getType() == type) {
                paraStyleCache.put(type, style);
                return (style);
            }

            // In the fallback, later styles can override earlier picks. The first style of the
            // type is taken, then any style named "Normal" of any type replaces it, then a style
            // with index 0 replaces anything not named "Normal". The outcome follows HashMap
            // order.
            if (rtn == null && style.getType() == type)
                rtn = style;  // use the first one encountered
            else if (style.getName().equals("Normal"))
                rtn = style;
            else if (style.getStyleIndex() == 0 && (rtn == null || !rtn.getName().equals("Normal")))
                rtn = style;
        }

        // The made-up style is neither stored nor cached, so every such call returns a new object.
        // Type 3 gets a TableStyle.
        if (rtn == null) {
            // no style found -- make one up.
            if (type != 3)
                rtn = new ParaStyle(this, type);
            else
                rtn = new TableStyle(this);
            rtn.setDefault(true);
            rtn.setName("Normal");
            // note we do NOT add this to the styles list.
        }

        return (rtn);
    }

    public void setIgnoreTableStyles(boolean ignoreTableStyles) {
        for (ParaStyle styleOn : styles.values()) {
            if (styleOn instanceof TableStyle)
                ((TableStyle) styleOn).setIgnoreTableStyles(ignoreTableStyles);
        }
    }


    /**
     * Return sorted collection of all the styles.
     *
     * @return sorted collection of all the styles.
     */
    public Collection<ParaStyle> getSortedStyles() {
        List<ParaStyle> rtn = new ArrayList<ParaStyle>(styles.values());
        Collections.sort(rtn);
        return (rtn);
    }

    /**
     * Return Collection of all styles.
     *
     * @return Collection of all styles.
     */
    public Collection<ParaStyle> getStyles() {
        return styles.values();
    }

    /**
     * Adds a color to the document.
     *
     * @param color color to add
     * @return int value, which is the offset of the color (1 based)
     */
    public int addColor(RgbColor color) {
        // This always appends, even when the color is already present, and returns the new 1-based
        // position. findOrAddColor reuses an existing entry instead.
        colors.add(color);
        return (colors.size());
    }

    /**
     * Set all the colors used in this document.
     *
     * @param colors map whose keys are the colors to use
     */
    public void setColors(Map colors) {
        // The colors are the map's keys, sorted, and they replace the current list. Any 1-based
        // index handed out earlier may now point at a different color.
        RgbColor[] clrArr = (RgbColor[]) colors.keySet().toArray(new RgbColor[colors.keySet().size()]);

        Arrays.sort(clrArr);
        this.colors.clear();
        this.colors.addAll(Arrays.asList(clrArr));
    }

    /**
     * Adds a color to the document if needed. If the color is already there, it is reused.
     *
     * @param color color to add
     * @return int value, which is the offset of the color (1 based).
     */
    public int findOrAddColor(RgbColor color) {
        for (int ind = 0; ind < colors.size(); ++ind) {
            if (color.equals(colors.get(ind)))
                return (ind + 1);
        }

        colors.add(color);
        return (colors.size());
    }

    /**
     * Returns the color for a given index.
     *
     * @param index offset (1 based) to return. Zero means return the default color
     * @param defIsBlack if true the default color is black, else white
     * @return color corresponding to the index.
     */
    public RgbColor getColor(int index, boolean defIsBlack) {
        // Index 0 is the default color; otherwise the index is 1-based. For example, with [red,
        // blue], 2 returns blue.
        if (index == 0) {
            if (defIsBlack)
                return (RgbColor.BLACK_ALIAS);
            else
                return (RgbColor.WHITE_ALIAS);
        }
        return colors.get(index - 1);
    }

    /**
     * Return the index to the given color if exists. Note 1 based!
     *
     * @param clr color to search for
     * @return 1 based index to color (same as paramater to getColor()), or 0 if not found.
     */
    public int findColorIndex(RgbColor clr) {
        for (int ind = 0; ind < colors.size(); ++ind) {
            RgbColor clrOn = colors.get(ind);
            if (clrOn.equals(clr))
                return (ind + 1);
        }

        return (0);
    }

    public Collection<RgbColor> getColors() {
        return colors;
    }

    public String getTitle() {
        return (title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return (subject);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getKeywords() {
        return (keywords);
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAuthor() {
        return (author);
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return (description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public StringProperty getHeaderText() {
        return headerText;
    }

    public StringProperty getFooterText() {
        return footerText;
    }

    /**
     * If none set, set currently specified excel sheet as the default one.
     *
     * @param sheetOn sheet to use
     */
    public void setSheet(ElementWorksheet sheetOn) {
        // The first worksheet set becomes the section, and later calls leave it in place.
        if (!(section instanceof ElementWorksheet))
            section = sheetOn;
    }

    public void setNumLevels(int numLevels) {
        this.numLevels = numLevels;
    }

    /**
     * Return the correct zOrder for the format specified.
     *
     * @param zOrder     zOrder
     * @param behindDoc
     * @param format     format we are generating
     * @return the correct zOrder
     */
    public long adjustZOrder(long zOrder, boolean behindDoc, int format) {
        // Format 1 is returned unchanged. Format 8 scales by 1024 after shifting by one, so -1
        // becomes 0 and 2 becomes 3072. Any other format is returned unchanged. Values below -1
        // trip a diagnostic trap.
        if (format == 1)
            return (zOrder);

        Diagnostics.trap(zOrder < -1);

        if (format == 8)
            return ((zOrder + 1) * 1024);

        return (zOrder);
    }

    public String getAutoTagData() {
        return (autoTagData);
    }

    public void setAutoTagData(String autoTagData) {
        this.autoTagData = autoTagData;
    }


    /**
     * A picture stored in the document.
     */
    public static class PictData implements Serializable {
        /**
         * Name of file we are embedding (if any) and the full path it was given as.
         */
        private String fileName, filePath;
        /**
         * Type of bitmap file we are embedding.
         */
        private int bitmapType;
        /**
         * Image data.
         */
        private byte[] data;
        /**
         * If a link.
         */
        private boolean isLink;

        /**
         * A bitmapType of 0 is resolved from the image header. If reading the header throws
         * IOException, the type stays 0. fileName keeps only the last path element, while filePath
         * keeps the value as given.
         */
        public PictData(String filename, int bitmapType, byte[] data, boolean isLink) {

            if (bitmapType == 0) {
                try {
                    ImageInfo ii = ImageHandler.readBitmapHeader(data, 0, 72, 72);
                    bitmapType = ii.getFormat();
                }
                catch (IOException e) {
                }
            }
            this.bitmapType = bitmapType;
            this.isLink = isLink;
            this.data = data;
            this.filePath = filename;
            this.fileName = (filename == null) ? null : new File(filename).getName();
        }

        public PictData(PictData src) {
            this.fileName = src.fileName;
            this.filePath = src.filePath;
            this.bitmapType = src.bitmapType;
            this.data = src.data;
            this.isLink = src.isLink;
        }

        public String getFileName() {
            return (fileName);
        }

        public String getFilePath() {
            return (filePath);
        }

        /**
         * When the stored type is 0, the type is taken from the file-name extension. A name with
         * no dot returns 0.
         */
        public int getType() {
            if (bitmapType != 0)
                return (bitmapType);
            int pos = fileName.lastIndexOf('.');
            if (pos == -1)
                return (bitmapType);
            Diagnostics.trap();
            return (HtmlImage.stringToTypeNoError(fileName.substring(pos + 1)));
        }

        public boolean isLink() {
            return (isLink);
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return ("PictureData: " + fileName);
        }

        /**
         * Equality and hashCode use only fileName and bitmapType; the bytes and the link flag are
         * ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PictData pictData = (PictData) o;

            if (bitmapType != pictData.bitmapType) return false;
            if (!fileName.equals(pictData.fileName)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = fileName.hashCode();
            result = 31 * result + bitmapType;
            return result;
        }
    }

    /**
     * Adds a picture to the document list.
     *
     * @param filename   name (if any) of file to wrap (including extension), or null to wrap data below.
     * @param bitmapType
     * @param data       data of object.
     * @param isLink     if picture is actually a link
     * @return the index to this picture in the pictures list.
     */
    public int addPicture(String filename, int bitmapType, byte[] data, boolean isLink) {
        // a name that is already used is dropped; the names are normalized later.
        if (filename != null) {
            // On a name clash the new picture is stored with no name. normalizePictureNames later
            // gives it "Image_<position>". The return value is the 0-based position in pictures.
            for (Iterator it = pictures.iterator(); it.hasNext();) {
                PictData pd = (PictData) it.next();
                if (pd.getFileName() != null && pd.getFileName().equals(filename)) {
                    filename = null;
                    break;
                }
            }
        }

        pictures.add(new PictData(filename, bitmapType, data, isLink));
        return (pictures.size() - 1);
    }

    /**
     * Add a new picture data to this doc header.
     *
     * @param picture picture data to add
     * @return the index to this picture in the pictures list.
     */
    public int addPictureData(PictData picture) {
        return (addPicture(picture.getFileName(), picture.getType(), picture.getData(), picture.isLink()));
    }

    public Iterator<PictData> pictureIterator() {
        return pictures.iterator();
    }

    /**
     * Return the picture data list.
     *
     * @return the picture data list.
     */
    public List<PictData> getPictures() {
        return (pictures);
    }

    public PictData getPicture(int ind) {
        return pictures.get(ind);
    }

    public PictData getPictureByName(String filename) {
        for (Iterator it = pictures.iterator(); it.hasNext();) {
            PictData pd = (PictData) it.next();
            if (pd.getFileName() != null && pd.getFileName().equals(filename))
                return (pd);
        }
        Diagnostics.trap();
        return (null);
    }

    public int indexOfPicture(String filename) {
        int index = 0;

        for (Iterator it = pictures.iterator(); it.hasNext();) {
            PictData pd = (PictData) it.next();
            if (pd.getFileName() != null && pd.getFileName().equals(filename))
                return (index);
            ++index;
        }
        return (-1);
    }

    public int getPictureCount() {
        return pictures.size();
    }

    /**
     * Embeds and external links are cleared along with the pictures.
     */
    public void clearPictures() {
        pictures.clear();
        externalLinks.clear();
        embeds.clear();
    }

    /**
     * Names become unique case-insensitively on the part before the last dot. A null or blank name
     * becomes "Image_<position>", and a name with no dot gets the extension for its type. For
     * example, "C:/x/logo.png" followed by "LOGO.jpg" keeps "logo.png" and turns the second into
     * "Image_<random int>.<ext>", where the random int may be negative. Path stripping uses
     * File.getName, which splits on the platform separator.
     */
    public void normalizePictureNames() {
        Map existing = new HashMap();

        for (int ind = 0; ind < pictures.size(); ++ind) {
            PictData pd = (PictData) pictures.get(ind);
            if (pd.fileName == null)
                pd.fileName = "Image_" + ind;
            else {
                pd.fileName = new File(pd.fileName).getName().trim();  // strip off any path
                if (pd.fileName.length() == 0)
                    pd.fileName = "Image_" + ind;  // just in case it is weird/bad
            }

            if (pd.fileName.indexOf('.') == -1) {
                pd.fileName += '.' + HtmlImage.typeToStr(pd.getType());
            }

            while (existing.containsKey(pd.fileName.substring(0, pd.fileName.lastIndexOf('.')).toLowerCase()))
                pd.fileName = "Image_" + random.nextInt() + '.' + HtmlImage.typeToStr(pd.getType());
            existing.put(pd.fileName.substring(0, pd.fileName.lastIndexOf('.')).toLowerCase(), pd);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Objects
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * An embedded object stored in the document.
     */
    public static class EmbedData implements Serializable {
        /**
         * Name of file we are embedding (if any).
         */
        private String fileName;
        /**
         * content.
         */
        private byte[] data;
        /**
         * Relationship of the object.
         */
        private Relationship relationship;

        public EmbedData(String filename, byte[] data, Relationship relationship) {
            this.fileName = filename;
            this.data = data;
            this.relationship = relationship;
        }

        public EmbedData(EmbedData src) {
            this.fileName = src.fileName;
            this.data = src.data;
            this.relationship = src.relationship;
        }

        public String getFileName() {
            return (fileName);
        }

          public byte[] getData() {
              return data;
          }

          public Relationship getRelationship() {
              return (relationship);
          }

          @Override
          public String toString() {
              return ("EmbedData: " + fileName);
          }
    }

    public static class HyperlinkData implements Serializable {
        private String id;
        private String url;

        public HyperlinkData(String id, String url) {
            this.id = id;
            this.url = url;
        }

        public String getId() {
            return (id);
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUrl() {
            return (url);
        }
    }


    /**
     * Adds an object to the document.
     *
     * @param filename    name (if any) of file to wrap (including extension), or null to wrap data below.
     * @param data        data of object.
     * @param relationship
     * @return the index to this object in the objects array.
     */
    public int addEmbed(String filename, byte[] data, Relationship relationship) {
        // check if the same name shows up multiple times.
        if (filename != null) {
            // On a name clash only the extension is kept, so "chart.xlsx" becomes ".xlsx", or null
            // if there is no dot. normalizeEmbedNames reads a leading '.' as "extension only".
            for (Iterator<EmbedData> it = embeds.iterator(); it.hasNext();) {
                EmbedData ed = it.next();
                if (ed.getFileName() != null && ed.getFileName().equals(filename)) {
                    int pos = filename.lastIndexOf('.');
                    if (pos != -1)
                        filename = filename.substring(pos);  // just save the extension to set the type
                    else filename = null;
                    break;
                }
            }
        }

        embeds.add(new EmbedData(filename, data, relationship));
        return (embeds.size() - 1);
    }

    /**
     * Add a new object data to this doc header.
     *
     * @param data object data to add
     * @return the index to this object in the objects array.
     */
    public int addEmbedData(EmbedData data) {
        return (addEmbed(data.getFileName(), data.getData(), data.getRelationship()));
    }


    public EmbedData getEmbed(int ind) {
        return (EmbedData) embeds.get(ind);
    }

    public int getEmbedCount() {
        return embeds.size();
    }

    public Iterator<EmbedData> embedIterator() {
        return embeds.iterator();
    }

    /**
     * Make sure all the embedded objects have unique names.
     */
    public void normalizeEmbedNames() {
        // Uniqueness is checked on the whole lower-cased name, extension included. Names
        // containing ':' are skipped and never entered in the map, so other names are not checked
        // against them. For example, ".xlsx" at position 3 becomes "OleObject_3.xlsx", and a clash
        // is retried as "OleObject_<0-998>.xlsx".
        Map existing = new HashMap();

        for (int ind = 0; ind < embeds.size(); ++ind) {
            EmbedData ed = (EmbedData) embeds.get(ind);
            if (ed.fileName != null && ed.fileName.indexOf(':') != -1)
                continue;  // names containing ':' are kept unchanged
            String ext = "";
            if (ed.fileName != null && ed.fileName.charAt(0) == '.') {
                // no name, but we know the extension
                ext = ed.fileName;
                ed.fileName = null;
            }
            if (ed.fileName == null)
                ed.fileName = "OleObject_" + ind + ext;
            else {
                ed.fileName = new File(ed.fileName).getName().trim();  // strip off any path
                if (ed.fileName.length() == 0)
                    ed.fileName = "OleObject_" + ind + ext;  // just in case it is weird/bad
            }
            if (ext.length() == 0 && ed.fileName.lastIndexOf('.') != -1)
                ext = ed.fileName.substring(ed.fileName.lastIndexOf('.'));

            while (existing.containsKey(ed.fileName.toLowerCase()))
                ed.fileName = "OleObject_" + random.nextInt(999) + ext;
            existing.put(ed.fileName.toLowerCase(), ed);
        }
    }

    /**
     * Add an external link (held in excel).
     *
     * @param link      the raw data for the link
     * @param linkRels  the raw data for the rels of the link
     */
    public void addExcelExternalLink(byte[] link, byte[] linkRels) {
        externalLinks.add(new ExcelExternalLink(link, linkRels));
    }

    /**
     * Get the list of external links used by the excel workbook.
     * @return the list of external links
     */
    public List<ExcelExternalLink> getExternalLinks() {
        return (externalLinks);
    }

    /**
     * Add a macro.
     *
     * @param macro the macro
     */
    public void addMacro(Macro macro) {
        macros.add(macro);
    }

    /**
     * Get the list of macros.
     *
     * @return the list of macros
     */
    public List<Macro> getMacros() {
        return macros;
    }

    /**
     * Add a footnote object.
     *
     * @param footnote object we have parsed to add to document.
     */
    public void addFootnote(ElementFootnote footnote) {
        footnotes.addElement(footnote);
    }

    /**
     * Retrieves the footnote from the numbered footnote id.
     *
     * @param id id of footnote
     * @return corresponding footnote
     */
    public ElementFootnote getFootnoteById(int id)
    {
        // An unknown id throws IllegalArgumentException, while getFootnote works by position.
        for (Iterator it = footnotes.iterator(); it.hasNext();)
        {
          ElementFootnote ef = (ElementFootnote) it.next();
          if (ef.getId() == id)
            return (ef);
        }

      throw new IllegalArgumentException("No footnote with id=" + id);
    }

    /**
     * Retrieves the footnote from the numbered footnote index.
     *
     * @param index index of footnote (position counting from zero)
     * @return corresponding footnote
     */
    public ElementFootnote getFootnote(int index) {
        return (ElementFootnote) footnotes.get(index);
    }

    /**
     * Remove a footnote given the specified index number.
     *
     * @param index index of footnote (position counting from zero)
     */
    public void removeFootnote(int index) {
        footnotes.removeElement(index);
    }

    /**
     * Return the number of footnotes in the document.
     *
     * @return the number of footnotes in the document.
     */
    public int getFootnoteCount() {
        return (footnotes.size());
    }

    /**
     * Return the footnotes in the document.
     *
     * @return the footnotes in the document.
     */
    public ListBody getFootnotes() {
        return footnotes;
    }

    public boolean hasFootnotes() {
        return footnotes.size() > 0;
    }

    @Override
    public DocHeader getHeader() {
        return this;
    }

    @Override
    public String getName() {
        return (null);
    }

    @Override
    public boolean isInline() {
        return (false);
    }

    @Override
    public ParaSubList getParaSubList() {
        return (null);
    }

    @Override
    public ElementPara getParagraph() {
        return (null);
    }

    @Override
    public ElementTable getTable() {
        return (null);
    }

    @Override
    public ElementRow getRow() {
        return (null);
    }

    @Override
    public ElementCell getCell() {
        return (null);
    }

    public void clearParaStyleCache() {
        paraStyleCache.clear();
    }

    @Override
    public String toString() {
        // Requires chrProps.leftToRight to be set, since it is unboxed here.
        StringBuffer buf = new StringBuffer("locale:" + chrProps.getLocale()
                + ((chrProps.leftToRight.booleanValue()) ? "LTR" : "RTL") + "\r\n");
        if (!fonts.isEmpty()) {
            buf.append("   fonts:\r\n");
            for (Iterator it = fonts.iterator(); it.hasNext();) {
                FontAttributes fnt = (FontAttributes) it.next();
                buf.append("     ").append(fnt.toString()).append("\r\n");
            }
        }

        if (!styles.isEmpty()) {
            buf.append("styles:\r\n   ");
            for (Iterator it = styles.values().iterator(); it.hasNext();) {
                ParaStyle sty = (ParaStyle) it.next();
                buf.append("     ").append(sty.toString()).append("\r\n");
            }
        }
        if (!lists.isEmpty()) {
            buf.append("lists: ").append(lists.size()).append(" [");
            for (Iterator it = lists.values().iterator(); it.hasNext();) {
                ParaList list = (ParaList) it.next();
                buf.append("\r\n     ").append(list.toString());
            }
            buf.append("]\r\n");
        }
        return (buf.toString());
    }

    public Map<String, Picture.ShapeType> getPictureShapes() {
        return pictureShapes;
    }

    public Map<String, ParaStyle> getStyleMap() {
        return styles;
    }

    /**
     * Creates a header from the values set in a parse context.
     *
     * @param fields context where fields are set
     */
    public DocHeader(ParseContext fields) {
        // This constructor does not run the no-argument constructor. Any field with no context
        // value keeps its Java default of null, 0 or false, for example nextFontId 0 and theme
        // null. ctxFontList, ctxStyles, ctxLists and ctxListIndexes must therefore be supplied
        // before anything walks those collections. Those maps and lists, and pictures, are adopted
        // by reference. Colors, embeds, macros, external links, picture shapes and blind copy
        // files are copied into new lists.
        if (fields.ctxParaProps != null) // copy initial paraprops
            paraProps = new ElementParaProps(this, fields.ctxParaProps);
        else
            paraProps = new ElementParaProps(this);


        if (fields.ctxChar != null) // copy initial charprops
            chrProps = new ElementChar(this, fields.ctxChar);
        else
            chrProps = new ElementChar(this);

        section = new ElementSection(this);
        if (fields.ctxSection != null) // copy initial Section properties
            section.copyFrom(fields.ctxSection, true);
        else
            section.initialize(0);  // always need a section

        blindCopyFiles = new ArrayList<BlindCopyFile>();
        if (fields.ctxBlindCopyFiles != null)
            blindCopyFiles.addAll(fields.ctxBlindCopyFiles);

        if (fields.ctxBreakWrappedTables != null)
            breakWrappedTables = fields.ctxBreakWrappedTables;
        else
            breakWrappedTables = true;

        if (fields.ctxLanguage != null)
            language = fields.ctxLanguage;
        else
            language = 0;

        if (fields.ctxCodePage != null)
            codePage = fields.ctxCodePage;
        else
            codePage = 1252;

        colors = new ArrayList<RgbColor>();
        if (fields.ctxColors != null)
            colors.addAll(fields.ctxColors);

        embeds = new ArrayList<EmbedData>();
        if (fields.ctxEmbeds != null)
            embeds.addAll(fields.ctxEmbeds);

        externalLinks = new ArrayList<ExcelExternalLink>();
        if (fields.ctxExternalLinks != null)
            externalLinks.addAll(fields.ctxExternalLinks);

        if (fields.ctxFormShade != null)
            formShade = fields.ctxFormShade;
        else
            formShade = false;

        macros = new ArrayList<Macro>();
        if (fields.ctxMacros != null)
            macros.addAll(fields.ctxMacros);

        if (fields.ctxPptxPart != null)
            presentation = fields.ctxPptxPart;
        else presentation = null;

        pictureShapes = new HashMap<String, Picture.ShapeType>();
        if (fields.ctxPictureShapes != null)
            pictureShapes.putAll(fields.ctxPictureShapes);

        if (fields.ctxRtlContent != null)
            rtlContent = fields.ctxRtlContent;
        else
            rtlContent = false;

        if (fields.ctxWorkbook != null)
            workbook = fields.ctxWorkbook;
        else workbook = new ElementWorkbook();

        if (fields.ctxFormat != null) {
            format = fields.ctxFormat;
        }
        if (fields.ctxOfficeVersion != null) {
            officeVersion = fields.ctxOfficeVersion;
        }
        if (fields.ctxDefaultTabTwips != null) {
            defaultTabTwips = fields.ctxDefaultTabTwips;
        }
        if (fields.ctxViewMode != null) {
            viewMode = fields.ctxViewMode;
        }
        if (fields.ctxFacingPages != null) {
            facingPages = fields.ctxFacingPages;
        }
        if (fields.ctxMirrorMargins != null) {
            mirrorMargins = fields.ctxMirrorMargins;
        }
        if (fields.ctxWidowControl != null) {
            widowControl = fields.ctxWidowControl;
        }
        if (fields.ctxTrackRevisions != null) {
            trackRevisions = fields.ctxTrackRevisions;
        }
        if (fields.ctxAutoHyphenation != null) {
            autoHyphenation = fields.ctxAutoHyphenation;
        }
        if (fields.ctxEvenOddHeaders != null) {
            evenOddHeaders = fields.ctxEvenOddHeaders;
        }
        if (fields.ctxZoomPercent != null) {
            zoomPercent = fields.ctxZoomPercent;
        }
        if (fields.ctxListIndexes != null) {
            listIndexes = fields.ctxListIndexes;
        }
        if (fields.ctxLists != null) {
            lists = fields.ctxLists;
        }
        if (fields.ctxStyles != null) {
            styles = fields.ctxStyles;
        }
        if (fields.ctxTitlePage != null) {
            titlePage = fields.ctxTitlePage;
        }
        if (fields.ctxPrintBackground != null) {
            printBackground = fields.ctxPrintBackground;
        }
        if (fields.ctxGutterWidth != null) {
            gutterWidth = fields.ctxGutterWidth;
        }
        if (fields.ctxCharSpacing != null) {
            charSpacing = fields.ctxCharSpacing;
        }
        if (fields.ctxPictures != null) {
            pictures = fields.ctxPictures;
        }
        if (fields.ctxTitle != null) {
            title = fields.ctxTitle;
        }
        if (fields.ctxSubject != null) {
            subject = fields.ctxSubject;
        }
        if (fields.ctxKeywords != null) {
            keywords = fields.ctxKeywords;
        }
        if (fields.ctxAuthor != null) {
            author = fields.ctxAuthor;
        }
        if (fields.ctxDescription != null) {
            description = fields.ctxDescription;
        }
        if (fields.ctxHeaderText != null) {
            headerText = fields.ctxHeaderText;
        }
        if (fields.ctxAutoTagData != null) {
            autoTagData = fields.ctxAutoTagData;
        }
        if (fields.ctxFooterText != null) {
            footerText = fields.ctxFooterText;
        }
        if (fields.ctxBackground != null) {
            background = fields.ctxBackground;
        }
        if (fields.ctxBidiProperty != null) {
            bidiProperty = fields.ctxBidiProperty;
        }
        if (fields.ctxFontList != null) {
            fonts = fields.ctxFontList;
        }
        if (fields.ctxNextFontId != null) {
            nextFontId = fields.ctxNextFontId;
        }
        if (fields.ctxTheme != null) {
            theme = fields.ctxTheme;
        }
        if (fields.ctxListWrapper != null) {
            listWrapper = fields.ctxListWrapper;
        }
        if (fields.ctxWordPart != null) {
            compatibility = fields.ctxWordPart;
        }
        if (fields.ctxNextId != null) {
            nextIdCounter = fields.ctxNextId;
        }
        if (fields.ctxNumLevels != null) {
            numLevels = fields.ctxNumLevels;
        }
        if (fields.ctxListBody != null) {
            footnotes = fields.ctxListBody;
        }
    }
}
