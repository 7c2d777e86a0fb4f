/*
 * Holds the document-wide state that a report template is parsed into and a generated document is
 * written from: format flags and page settings, default character and paragraph properties, and
 * the tables of fonts, styles, numbering lists, colours, pictures, embedded objects, chart parts,
 * macros and footnotes. Parsers fill the tables through the add and addImport methods.
 * setTemplateFormat should be called before headerComplete, because the font defaults and the base
 * style that headerComplete creates depend on the format. Copies are made with assign, dupMinimal
 * or the copy constructor. They get their own containers but share the element objects, and they
 * share allStructures and the presentation by reference.
 */
package net.evsavo.document;

import java.io.File;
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

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.OfficeMLMacro;
import net.evsavo.format.Relationship;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.Presentation;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtil;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Implements Serializable, so every nested holder below is Serializable as well. A copy made
 * through assign shares the element objects it copies, so changing a font or style object reached
 * from a copy also changes the source.
 */
public class DocHeader
        implements Serializable {
    /**
     * Pairs a file name with its bytes, held in public fields. The array is stored as given and
     * not copied. addChartDrawing reuses this holder with a null name.
     */
    public static class BlindCopyFile implements Serializable {
        public String filename;
        public byte[] data;


        public BlindCopyFile(String filename, byte[] data)
                {
            this.filename = filename;
            this.data = data;
        }
    }

    /**
     * Describes an embedded object by file name, bytes and relationship. normalizeEmbedCache
     * rewrites filename directly through the field, so the name read after normalizing can differ
     * from the one passed in.
     */
    public static class EmbedData implements Serializable {
        private String filename;
        private byte[] data;
        private Relationship relationship;

        public EmbedData(String filename, byte[] data, Relationship rel)
                {
            this.filename = filename;
            this.data = data;
            this.relationship = rel;
        }

        /**
         * Shallow copy: the new instance shares the byte array and the Relationship object with
         * the source.
         */
        public EmbedData(EmbedData copy)
                {
            this.filename = copy.filename;
            this.data = copy.data;
            this.relationship = copy.relationship;
        }

        public String getFilename()
                {
            return filename;
        }

        public byte[] getData()
                {
            return data;
        }

        public Relationship getRelationship()
                {
            return this.relationship;
        }

        @Override
        public String toString()
                    {
            return "EmbedData: " + this.filename;
        }
    }

    /**
     * Holds the bytes of an external link part and of its relationships part. rId stays null until
     * set_rId is called.
     */
    public static class ExcelExternalLink implements Serializable {
        private byte[] linkData;
        private byte[] linkRelsData;
        private String rId;

        public ExcelExternalLink(byte[] linkData, byte[] linkRelsData)
                {
            this.linkData = linkData;
            this.linkRelsData = linkRelsData;
        }

        public byte[] getLinkData()
                {
            return linkData;
        }

        public byte[] getLinkRelsData()
                {
            return linkRelsData;
        }

        public String get_rId()
                        {
            return rId;
        }

        public void set_rId(String _rId)
                        {
            rId = _rId;
        }
    }

    /**
     * Pairs a relationship id with a URL. The id can be reassigned later through setId, but the
     * URL is fixed once constructed.
     */
    public static class HyperlinkData implements Serializable {
        private String id;
        private String url;

        public HyperlinkData(String id, String url)
                {
            this.id = id;
            this.url = url;
        }

        public String getId()
                {
            return this.id;
        }

        public void setId(String id)
                {
            this.id = id;
        }

        public String getUrl()
                {
            return this.url;
        }
    }

    /**
     * Holds one cached picture: its bytes, a numeric image type and a bare file name. Its position
     * in pictCache is the picture number that callers pass to getPicture(int).
     */
    public static class PictData implements Serializable {
        private String filename;
        private int bitmapType;
        private byte[] data;

        /**
         * A bitmapType of 0 means the type is unknown. In that case the constructor asks
         * ImageHandler.readBitmapHeader to detect the format from the bytes.
         */
        public PictData(String filename, int bitmapType, byte[] data)
                {
            if (bitmapType == 0) {
                try {
                    bitmapType = ImageHandler.readBitmapHeader(data, 0, 72, 72).getFormat();
                } catch (IOException ioe) {
                }
            }

            this.bitmapType = bitmapType;
            this.data = data;
            // Only the last path component is kept, so "img/logo.png" is stored as "logo.png". A
            // null name stays null until normalizePictureCache assigns one.
            this.filename = ((filename == null) ? null : new File(filename).getName());
        }

        /**
         * Shallow copy: the new instance shares the byte array with the source.
         */
        public PictData(PictData copy)
                                {
            this.filename = copy.filename;
            this.bitmapType = copy.bitmapType;
            this.data = copy.data;
        }

        public String getFilename()
                {
            return this.filename;
        }

        /**
         * Returns the stored type when it is nonzero. Otherwise it derives the type from the file
         * name's extension, so type 0 with name "chart.emf" gives
         * HtmlImage.stringToTypeNoError("emf"). A name without a '.' returns 0.
         */
        public int getBitmapType() {
            if (this.bitmapType != 0) {
                return this.bitmapType;
            }
            // 46 is the char code of '.', so pos is the position of the last dot in the name.
            int pos = this.filename.lastIndexOf(46);
            if (pos == -1) {
                return this.bitmapType;
            }
            DebugTrace.trace();
            return HtmlImage.stringToTypeNoError(this.filename.substring(pos + 1));
        }

        public byte[] getData()
                {
            return this.data;
        }

        public void setData(byte[] data)
                {
            this.data = data;
        }

        @Override
        public String toString()
                    {
            return "PictureData: " + this.filename;
        }

        /**
         * Two pictures are equal when their file name and type match. The bytes are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;

            PictData pictData = (PictData) o;

            if (this.bitmapType != pictData.bitmapType) return false;
            return this.filename.equals(pictData.filename);
        }

        @Override
        public int hashCode() {
            int result = this.filename.hashCode();
            result = result * 31 + this.bitmapType;
            return result;
        }
    }

    /**
     * Set once by the static block from the "word.version" report property. It sizes the default
     * style and the DOCX default font size.
     */
    private static int defaultFontSize = 22;
    /**
     * Counter behind nextPictNum. assign copies it, so numbering in a copy continues from the
     * source's value.
     */
    private int picNum = 0;

    public int nextPictNum()
    {
        // Post-increment: the first call returns 0, the next returns 1, and so on.
        return this.picNum++;
    }

    /**
     * Compared against the ProcessReport.TEMPLATE_TYPE_* constants by the isXxxTemplate
     * predicates. It defaults to 0.
     */
    private int templateFormat;

    private int templateOfficeVersion = 0;
    private int charset = 0;
    /**
     * isBidi returns true when the codepage is 1255 or 1256, even if the paragraph bidi property
     * is unset.
     */
    private int codepage = 1252;
    private int defaultTab = 720;
    private int numPages = 1;

    private boolean facingPages = false;
    private boolean mirrorMargins = false;

    private boolean widowsOn = false;

    private boolean formshade = false;

    /**
     * The only flag here that defaults to true. The constructor and assign both keep it in step
     * with the source.
     */
    private boolean breakWrappedTables = true;

    private boolean trackRevisions = false;

    /**
     * True when a chart tag without a chart rels part is given an empty embedded workbook for a
     * preview (ChartPartWriter).
     */
    private boolean chartPreview = false;

    private BoolProperty useIndentAsNumberingTabStop = new BoolProperty(false);
    private BoolProperty noColumnBalance = new BoolProperty(false);

    private BoolProperty hyphenateAutomatic = new BoolProperty(false);
    private IntProperty hyphenateConsecutiveLines = new IntProperty(0);
    private BoolProperty hyphenateNoCaps = new BoolProperty(false);
    private IntProperty hyphenateZone = new IntProperty(0);

    static {
        // A missing property, or one that matches none of the listed version strings, leaves the
        // default size at 22.
        String version = EvsavoReports.getProperty("word.version");
        if ((version != null) && ((version.equals("2000")) || (version.equals("2002")) || (version.equals("2003")))) {
            defaultFontSize = 24;
        } else if ((version != null) && ((version.equals("2007")) || (version.equals("2010")))) {
            defaultFontSize = 20;
        } else {
            defaultFontSize = 22;
        }
    }

    /**
     * Only read by getZorder, where it is subtracted from back-layer z-orders of object type 7.
     */
    private int numLevels;
    /**
     * Keyed by the Integer list index, not by list id, so several index entries can point to the
     * same ParaList through their id.
     */
    private Map listIndexMap;
    /**
     * Keyed by ParaList id. getListByIndex reaches an entry by going through listIndexMap first.
     */
    private Map listMap;

    /**
     * Kept as a list rather than a map, because entries can share a number or a name until
     * headerComplete merges duplicates.
     */
    private List fontList;

    /**
     * Next number handed out by addImportFont. It only grows and never reuses a number.
     */
    private int nextFontNum;

    /**
     * Keyed by style number. Lookups by string id scan all the values.
     */
    private Map styleMap;
    /**
     * Positions are exposed 1-based: colour number n is entry n-1, and number 0 is reserved for
     * black or white in getColor.
     */
    private List colorTable;

    /**
     * A picture's index in this list is its picture number. Removing entries would shift every
     * later number.
     */
    private List pictCache;

    /**
     * Keys are normalised with FileUtil.toWindowsSeparators in both addChartRelFile and
     * getChartRelFile.
     */
    private Map chartRelFiles;
    private List chartDrawings;

    private List externalLinks;

    private List xlsxNativeCharts;

    private List embedCache;
    private ElementChar charProps;
    private ElementPara paraProps;
    private Background background;
    private BoolProperty displayBackground;
    private boolean someRtlContent;
    private String title;
    private String subject;
    private String keywords;
    private String author;
    private String description;
    private StringProperty masterTemplate;
    private String autoTagData;
    private StringProperty documentProtection;
    private Theme theme;
    private ElementSection section;
    private ElementWorkbook workbook;
    private Presentation presentation;
    private FootnoteProperty globalFootnotes;
    private List macros;
    /**
     * Public and shared by reference: assign copies the reference, so every copy sees the same
     * DequeList.
     */
    public DequeList allStructures;
    private List blindCopy;
    private static Logger log = Logger.getLogger(DocHeader.class);
    /**
     * Returned live by getShapeTypes. assign gives each copy its own HashMap holding the same
     * entries.
     */
    private Map shapeTypes;
    /**
     * Footnotes in insertion order. getFootnote searches them by id, and getFootnoteByIndex reads
     * them by position.
     */
    private ElementList footnotes;

    /**
     * No duplicate check is made, so adding the same name twice keeps both entries.
     */
    public void addBlindCopyFile(String filename, byte[] data)
    {
        this.blindCopy.add(new BlindCopyFile(filename, data));
    }

    public List getBlindCopyFiles() {
        return this.blindCopy;
    }

    /**
     * Sets every table and cache to an empty container and the document properties to empty
     * strings, and leaves the presentation null. The workbook, theme and section exist from the
     * start, so their getters return non-null values on a fresh header.
     */
    public DocHeader() {
        this.templateFormat = 0;
        this.charset = 0;
        this.codepage = 1252;
        this.defaultTab = 720;
        this.numPages = 1;
        this.trackRevisions = false;
        this.mirrorMargins = false;
        this.facingPages = false;

        this.useIndentAsNumberingTabStop = new BoolProperty(false);
        this.noColumnBalance = new BoolProperty(false);
        this.hyphenateAutomatic = new BoolProperty(false);
        this.hyphenateConsecutiveLines = new IntProperty(0);
        this.hyphenateNoCaps = new BoolProperty(false);
        this.hyphenateZone = new IntProperty(0);
        this.widowsOn = false;
        this.formshade = false;
        this.breakWrappedTables = true;
        this.charProps = new ElementChar();
        // ElementPara and ElementSection receive this header. They are built after the tables they
        // may depend on are in place.
        this.paraProps = new ElementPara(this);
        this.background = new Background();
        this.displayBackground = new BoolProperty();
        this.someRtlContent = false;
        this.listIndexMap = new HashMap();
        this.listMap = new HashMap();
        this.fontList = new ArrayList();
        this.nextFontNum = 1;
        this.styleMap = new HashMap();
        this.colorTable = new ArrayList();

        this.pictCache = new ArrayList();
        this.chartRelFiles = new HashMap();
        this.chartDrawings = new ArrayList();
        this.externalLinks = new ArrayList();
        this.xlsxNativeCharts = new ArrayList();
        this.embedCache = new ArrayList();

        this.theme = new Theme();
        this.presentation = null;

        this.section = new ElementSection(this);
        this.section.setPageBreak(0);
        this.allStructures = new DequeList();

        this.workbook = new ElementWorkbook();

        this.globalFootnotes = new FootnoteProperty();
        this.description = "";
        this.author = "";
        this.keywords = "";
        this.subject = "";
        this.title = "";
        this.masterTemplate = new StringProperty();
        this.documentProtection = new StringProperty();
        this.macros = new ArrayList();

        this.blindCopy = new ArrayList();
        this.shapeTypes = new HashMap();

        this.footnotes = new ElementList();
    }

    /**
     * Full copy: the section is assigned with doHeadersOnly true, and the footnotes are copied.
     */
    public DocHeader(DocHeader copy) {
        assign(copy, true);
    }

    /**
     * Used by dupMinimal, which passes false, so the section is assigned with that flag and the
     * copy starts with no footnotes.
     */
    private DocHeader(DocHeader copy, boolean doHeadersOnly) {
        assign(copy, doHeadersOnly);
    }

    /**
     * Empties the font, style and list tables, the caches, the macros, the shape types and the
     * footnotes. The colour table, the native charts, the blind-copy files and allStructures are
     * kept. A header built by assign owns its containers, so clearing it leaves the source intact.
     */
    public void close()
    {
        this.listIndexMap.clear();
        this.listMap.clear();
        this.fontList.clear();
        this.styleMap.clear();
        this.pictCache.clear();
        this.chartRelFiles.clear();
        this.chartDrawings.clear();
        this.externalLinks.clear();
        this.macros.clear();
        this.embedCache.clear();
        this.shapeTypes.clear();
        this.footnotes.clear();
    }

    /**
     * Makes this header a copy of the given one. Property holders such as ElementChar,
     * BoolProperty and StringProperty are rebuilt through their copy constructors. Every table
     * gets a fresh container filled with the same element objects. The presentation and
     * allStructures are shared. doHeadersOnly is passed to the section's assign and also decides
     * whether the footnotes are carried over.
     */
    public void assign(DocHeader copy, boolean doHeadersOnly) {
        this.charProps = new ElementChar(copy.charProps);

        // The second argument is true here regardless of doHeadersOnly.
        this.paraProps = new ElementPara(copy.paraProps, true);
        this.background = new Background(copy.background);
        this.displayBackground = new BoolProperty(copy.displayBackground);
        this.someRtlContent = copy.someRtlContent;
        this.templateFormat = copy.templateFormat;
        this.templateOfficeVersion = copy.templateOfficeVersion;
        this.charset = copy.charset;
        this.codepage = copy.codepage;
        this.defaultTab = copy.defaultTab;
        this.numPages = copy.numPages;
        this.facingPages = copy.facingPages;
        this.mirrorMargins = copy.mirrorMargins;
        this.widowsOn = copy.widowsOn;
        this.formshade = copy.formshade;
        this.breakWrappedTables = copy.breakWrappedTables;
        this.trackRevisions = copy.trackRevisions;

        this.useIndentAsNumberingTabStop = new BoolProperty(copy.useIndentAsNumberingTabStop);
        this.noColumnBalance = new BoolProperty(copy.noColumnBalance);
        this.hyphenateAutomatic = new BoolProperty(copy.hyphenateAutomatic);
        this.hyphenateConsecutiveLines = new IntProperty(copy.hyphenateConsecutiveLines);
        this.hyphenateNoCaps = new BoolProperty(copy.hyphenateNoCaps);
        this.hyphenateZone = new IntProperty(copy.hyphenateZone);

        // Copied so that picture numbers handed out by the copy continue after the source's and do
        // not repeat its numbers.
        this.picNum = copy.picNum;

        this.title = copy.title;
        this.subject = copy.subject;
        this.keywords = copy.keywords;
        this.author = copy.author;
        this.description = copy.description;
        this.masterTemplate = new StringProperty(copy.masterTemplate);
        this.documentProtection = new StringProperty(copy.documentProtection);
        // A new map or list is created for each table, so adding to the copy does not change the
        // source. The elements themselves are the same objects.
        this.listIndexMap = new HashMap();
        this.listIndexMap.putAll(copy.listIndexMap);
        this.listMap = new HashMap();
        this.listMap.putAll(copy.listMap);
        this.fontList = new ArrayList();
        this.fontList.addAll(copy.fontList);
        this.nextFontNum = copy.nextFontNum;
        this.styleMap = new HashMap();
        this.styleMap.putAll(copy.styleMap);
        this.colorTable = new ArrayList();
        this.colorTable.addAll(copy.colorTable);
        this.pictCache = new ArrayList();
        this.pictCache.addAll(copy.pictCache);
        this.chartRelFiles = new HashMap();
        this.chartRelFiles.putAll(copy.chartRelFiles);
        this.chartDrawings = new ArrayList();
        this.chartDrawings.addAll(copy.chartDrawings);
        this.externalLinks = new ArrayList();
        this.externalLinks.addAll(copy.externalLinks);
        this.xlsxNativeCharts = new ArrayList();
        this.xlsxNativeCharts.addAll(copy.xlsxNativeCharts);

        this.embedCache = new ArrayList();
        this.embedCache.addAll(copy.embedCache);
        this.autoTagData = copy.autoTagData;
        // A fresh section bound to this header is created first, then filled from the source, so
        // it does not stay tied to the source header.
        this.section = new ElementSection(this);
        this.section.assign(copy.section, doHeadersOnly);
        // When the source has no workbook, this header keeps whatever workbook it already had.
        // That is null when called from a copy constructor.
        if (copy.workbook != null)
            this.workbook = new ElementWorkbook(copy.workbook);
        // A null theme in the source makes this theme null. Otherwise the source is assigned into
        // an existing or newly created Theme.
        if (copy.theme == null) {
            this.theme = null;
        }
        else {
            if (this.theme == null) this.theme = new Theme();
            this.theme.assign(copy.theme);
        }
        // These two are references, not copies, so changes through either header show in both.
        this.allStructures = copy.allStructures;
        this.presentation = copy.presentation;
        this.numLevels = copy.numLevels;
        this.globalFootnotes = new FootnoteProperty(copy.globalFootnotes);
        this.macros = new ArrayList();
        this.macros.addAll(copy.macros);
        this.blindCopy = new ArrayList();
        this.blindCopy.addAll(copy.blindCopy);
        this.shapeTypes = new HashMap(copy.shapeTypes);

        // The copy always gets its own footnote list. It receives the source's footnotes only when
        // doHeadersOnly is true.
        this.footnotes = new ElementList();
        if (doHeadersOnly) this.footnotes.addAll(copy.footnotes);
    }

    /**
     * Completes the header once parsing has filled it. With fixUpFonts, it first supplies built-in
     * fonts and a "Normal" style when the tables are empty. It then merges duplicate fonts, makes
     * the default character fonts name real entries, fills the styles and sublists from the
     * document defaults, and resolves style inheritance.
     */
    public void headerComplete(boolean fixUpFonts) {
        if (fixUpFonts) {
            // Built-in fonts get the fixed numbers 0 to 3. Numbers 1 and 2 (Calibri and Arial) are
            // added only for DOCX and DOCM templates, so other formats get numbers 0 and 3 only.
            if (this.fontList.size() == 0) {
                FontAttributes fa = new FontAttributes();
                fa.setName("Times New Roman");
                fa.setNum(0);
                fa.setFamily(6);
                fa.setCharset(0);
                this.fontList.add(fa);
                if (isDocxTemplate()) {
                    fa = new FontAttributes();
                    fa.setName("Calibri");
                    fa.setNum(1);
                    fa.setFamily(4);
                    fa.setCharset(0);
                    this.fontList.add(fa);
                    fa = new FontAttributes();
                    fa.setName("Arial");
                    fa.setNum(2);
                    fa.setFamily(4);
                    fa.setCharset(0);
                    this.fontList.add(fa);
                }
                fa = new FontAttributes();
                fa.setName("MS Mincho");
                fa.setNum(3);
                fa.setFamily(6);
                fa.setCharset(128);
                this.fontList.add(fa);
            }

            // The default paragraph style gets number 0, style type 1 and the default flag. Its id
            // is written into its own paragraph style property.
            if (this.styleMap.size() == 0) {
                ParaStyle related = new ParaStyle(this);
                related.setName("Normal");
                related.setNum(0);
                related.setDefaultStyle(true);
                related.setStyleType(1);
                related.getPara().getProps().getStyle().setValue(related.getId());
                // RTF templates always get size 24. Every other format uses the size chosen by the
                // static block.
                int size = (this.templateFormat == ProcessReport.TEMPLATE_TYPE_RTF) ? 24 : defaultFontSize;
                related.getChar().getFontSize().setValueNoDirty(size);
                related.getChar().getFontSizeCs().setValueNoDirty(size);
                related.setLegit();
                addStyle(related);
            }
        }

        this.charProps.setDocDefaultsDirty();
        // Merges fonts that share a name and charset but have different numbers, keeping the lower
        // number. For [Arial#2, Arial#5], the loop sets Arial#5's number to 2 and removes the
        // first entry. For [Arial#5, Arial#2], it removes Arial#5 and keeps Arial#2 unchanged.
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            FontAttributes fa = (FontAttributes) iter.next();
            FontAttributes other = findFontWithOtherNum(fa);
            if (other != null) {
                if (fa.getNum() < other.getNum()) {
                    other.setNum(fa.getNum());
                }
                iter.remove();
            }
        }
        // Runs after the merge, so assertFont sees the final font list.
        applyDefaultFonts(this.charProps);
        // When no paragraph style was set explicitly, the default paragraph style (type 1) is
        // chosen if one exists.
        if (!this.paraProps.getProps().getStyle().isSet()) {
            ParaStyle def = getDefStyle(1);
            if (def != null) this.paraProps.getProps().getStyle().setValueNoDirty(def.getId());
        }

        // Each style's fonts are checked first. Then the document-level character and paragraph
        // properties are merged in using MODE_INIT_DEST_UNSET_SRC_SET.
        for (Object o : this.styleMap.values()) {
            ParaStyle style = (ParaStyle) o;
            applyDefaultFonts(style.getChar());
            style.getChar().assign(this.charProps, Property.MODE_INIT_DEST_UNSET_SRC_SET);
            style.getPara().assign(this.paraProps, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        }
        // List sublists take the document character properties with MODE_INIT_DEST_UNSET, a
        // different mode from the one used for styles.
        for (Iterator iter = this.listMap.values().iterator(); iter.hasNext(); ) {
            ParaList list = (ParaList) iter.next();
            for (Object o : list.sublistValues()) {
                ParaSubList sub = (ParaSubList) o;
                sub.getChar().assign(this.charProps, Property.MODE_INIT_DEST_UNSET);
            }
        }

        // Runs last, so inherited properties are merged only after every style has received the
        // document defaults.
        for (Object o : this.styleMap.values()) {
            ParaStyle style = (ParaStyle) o;
            resolveBasedOn(style, style.getBasedOn().getValue(), 0);
        }
    }

    /**
     * Copies the header without footnotes and then empties it with close. The result keeps the
     * format, page settings, default properties, theme, section and colour table, but has no
     * fonts, styles, lists or cached parts.
     */
    public DocHeader dupMinimal()
            {
        DocHeader copy = new DocHeader(this, false);
        copy.close();
        return copy;
    }

    /**
     * Checks font slots 0 to 3 of the given properties. A slot that names an unknown font gets the
     * fallback listed here for the template's format, which for DOCX is Calibri in slot 0.
     */
    private void applyDefaultFonts(ElementChar props) {
        if (isDocxTemplate()) {
            assertFont(props, 0, "Calibri");
            assertFont(props, 3, "MS Mincho");
            assertFont(props, 2, "Arial");
            assertFont(props, 1, "Calibri");
        } else {
            assertFont(props, 0, "Times New Roman");
            assertFont(props, 3, "MS Mincho");
            assertFont(props, 2, "Times New Roman");
            assertFont(props, 1, "Times New Roman");
        }
    }

    /**
     * Merges the properties of each ancestor on the basedOn chain into the style. The recursion
     * runs before the assign, so the farthest ancestor is merged first and the direct parent last.
     * Parents are found by id through getStyle(String), and a basedOn value with no matching style
     * ends the chain.
     */
    private void resolveBasedOn(ParaStyle style, String basedOn, int level) {
        if (basedOn == null) {
            return;
        }
        // Compares the starting style's name with the basedOn value at every depth, so a chain
        // that leads back to the style itself stops there with a warning.
        if (style.getName().equals(basedOn)) {
            log.warn("style " + style.getName() + " is based on itself");
            return;
        }
        ParaStyle pbe = getStyle(basedOn);
        if (pbe == null) {
            return;
        }
        // level starts at 0 and is tested before the increment. Ancestors up to level 5 are
        // merged, and the walk stops with a warning when the next lookup would be at level 6. This
        // also ends loops between other styles.
        if (level++ > 5) {
            log.warn("style " + pbe.getName() + " is 5 based-n levels in");
            return;
        }

        resolveBasedOn(style, pbe.getBasedOn().getValue(), level);
        style.getPara().assign(pbe.getPara(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        style.getChar().assign(pbe.getChar(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
    }

    /**
     * Leaves the slot alone if it already names a font in the table. Otherwise it uses the
     * fallback name when that font is in the table. Failing both, it uses the default font's name
     * when any fonts exist.
     */
    private void assertFont(ElementChar props, int font, String def) {
        String fontname = props.getFont().getFont(font).getValue();
        if (getFont(fontname) != null) return;
        String altName = def;
        if (getFont(altName) != null) {
            props.getFont().getFont(font).setValueNoDirty(altName);
            return;
        }
        if (getNumFonts() > 0) {
            FontAttributes other = getDefaultFont();
            if (other != null) fontname = other.getName();
            else DebugTrace.trace();
        }
        props.getFont().getFont(font).setValueNoDirty(fontname == null ? def : fontname);
    }

    public Theme getTheme()
    {
        return this.theme;
    }

    public void setAllStructures(DequeList allStructures)
    {
        this.allStructures = allStructures;
    }

    public void setPresentation(Presentation presentation)
    {
        this.presentation = presentation;
    }

    public Presentation getPresentation()
    {
        return this.presentation;
    }

    public int getTemplateFormat()
    {
        return this.templateFormat;
    }

    public boolean isWordTemplate()
    {
        return ((this.templateFormat == ProcessReport.TEMPLATE_TYPE_DOCX) ||
                (this.templateFormat == ProcessReport.TEMPLATE_TYPE_DOCM) ||
                (this.templateFormat == ProcessReport.TEMPLATE_TYPE_RTF) ||
                (this.templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11));
    }

    /**
     * True only for DOCX and DOCM. This check decides the Calibri and Arial defaults in
     * setTemplateFormat, headerComplete and applyDefaultFonts.
     */
    public boolean isDocxTemplate()
    {
        return ((this.templateFormat == ProcessReport.TEMPLATE_TYPE_DOCX) ||
                (this.templateFormat == ProcessReport.TEMPLATE_TYPE_DOCM));
    }

    public boolean isExcelTemplate()
    {
        return ((this.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSX) ||
                (this.templateFormat == ProcessReport.TEMPLATE_TYPE_XLSM));
    }

    public boolean isPowerPointTemplate()
    {
        return ((this.templateFormat == ProcessReport.TEMPLATE_TYPE_PPTX) ||
                (this.templateFormat == ProcessReport.TEMPLATE_TYPE_PPTM));
    }

    /**
     * Also tells the theme the format. For DOCX and DOCM it fills any unset ascii, hAnsi and cs
     * fonts and both font sizes of the default character properties, leaving values already set
     * untouched.
     */
    public void setTemplateFormat(int templateFormat)
    {
        this.templateFormat = templateFormat;
        this.theme.setTemplateType(templateFormat);

        if (isDocxTemplate()) {
            if (!this.charProps.getFont().getAscii().isSet()) {
                this.charProps.getFont().getAscii().setValueNoDirty("Calibri");
            }
            if (!this.charProps.getFont().gethAnsi().isSet()) {
                this.charProps.getFont().gethAnsi().setValueNoDirty("Calibri");
            }
            if (!this.charProps.getFont().getCs().isSet()) {
                this.charProps.getFont().getCs().setValueNoDirty("Arial");
            }
            if (!this.charProps.getFontSize().isSet()) {
                this.charProps.getFontSize().setValueNoDirty(defaultFontSize);
            }
            if (!this.charProps.getFontSizeCs().isSet())
                this.charProps.getFontSizeCs().setValueNoDirty(defaultFontSize);
        }
    }

    public int getTemplateOfficeVersion()
    {
        return this.templateOfficeVersion;
    }

    public void setTemplateOfficeVersion(int templateOfficeVersion)
    {
        this.templateOfficeVersion = templateOfficeVersion;
    }

    public void setCharset(int charset)
    {
        this.charset = charset;
    }

    public int getCharset()
    {
        return this.charset;
    }

    public void setCodepage(int codepage)
    {
        this.codepage = codepage;
    }

    public int getCodepage()
    {
        return this.codepage;
    }

    public ElementChar getCharProps()
    {
        return this.charProps;
    }

    public ElementPara getParaProps()
    {
        return this.paraProps;
    }

    public Background getBackground()
    {
        return this.background;
    }

    public BoolProperty getDisplayBackground()
    {
        return this.displayBackground;
    }

    public boolean isSomeRtlContent()
    {
        return this.someRtlContent;
    }

    public void setSomeRtlContent(boolean someRtlContent)
    {
        this.someRtlContent = someRtlContent;
    }

    /**
     * The paraProps null check keeps this working before the paragraph defaults exist. Either the
     * bidi property or the codepage test is enough for a true result.
     */
    public boolean isBidi()
    {
        if (this.paraProps == null) {
            return (this.codepage == 1255) || (this.codepage == 1256);
        }
        return (this.paraProps.getProps().getBidi().getValue()) || (this.codepage == 1255) ||
                (this.codepage == 1256);
    }

    public void setDefTab(int defaultTab)
    {
        this.defaultTab = defaultTab;
    }

    public int getDefTab()
    {
        return this.defaultTab;
    }

    public int getNumPages()
    {
        return this.numPages;
    }

    public void setNumPages(int numPages)
    {
        this.numPages = numPages;
    }

    public void setFacingPages(boolean facingPages)
    {
        this.facingPages = facingPages;
    }

    public boolean isFacingPages()
    {
        return this.facingPages;
    }

    public void setMirrorMargins(boolean mirrorMargins)
    {
        this.mirrorMargins = mirrorMargins;
    }

    public boolean isMirrorMargins()
    {
        return this.mirrorMargins;
    }

    public void setWidows(boolean widowsOn)
    {
        this.widowsOn = widowsOn;
    }

    public boolean getWidows()
    {
        return this.widowsOn;
    }

    public boolean isFormshade()
    {
        return this.formshade;
    }

    public void setFormshade(boolean formshade)
    {
        this.formshade = formshade;
    }

    public boolean isBreakWrappedTables()
    {
        return this.breakWrappedTables;
    }

    public void setBreakWrappedTables(boolean breakWrappedTables)
    {
        this.breakWrappedTables = breakWrappedTables;
    }

    public boolean isTrackRevisions()
    {
        return this.trackRevisions;
    }

    public boolean isChartPreview()
    {
        return this.chartPreview;
    }

    public void setTrackRevisions(boolean trackRevisions)
    {
        this.trackRevisions = trackRevisions;
    }

    /**
     * Getters like this one return the live property object, so setting its value changes this
     * header directly.
     */
    public BoolProperty getUseIndentAsNumberingTabStop()
    {
        return this.useIndentAsNumberingTabStop;
    }

    public BoolProperty getNoColumnBalance()
    {
        return this.noColumnBalance;
    }

    public BoolProperty getHyphenateAutomatic()
    {
        return this.hyphenateAutomatic;
    }

    public BoolProperty getHyphenateNoCaps()
    {
        return this.hyphenateNoCaps;
    }

    public IntProperty getHyphenateConsecutiveLines()
    {
        return this.hyphenateConsecutiveLines;
    }

    public IntProperty getHyphenateZone()
    {
        return this.hyphenateZone;
    }

    public ElementSection getSection()
    {
        return this.section;
    }

    public ElementWorkbook getWorkbook()
    {
        return this.workbook;
    }

    public FootnoteProperty getGlobalFootnotes()
    {
        return this.globalFootnotes;
    }

    /**
     * Stored under its own index, replacing any entry that already has the same index.
     */
    public void addListIndex(ParaListIndex data)
    {
        this.listIndexMap.put(new Integer(data.getIndex()), data);
    }

    /**
     * Clones list index indexNum and its ParaList under a fresh id and a fresh index. Each is one
     * more than the highest in use, and at least 1. For indexes 1 (id 1) and 2 (id 3), the clone
     * gets id 4 and index 3. Returns the new index.
     */
    public int dupListIndex(int indexNum)
    {
        ParaListIndex plio = getListIndex(indexNum);
        int newId = 1;
        int newIndex = 1;
        for (ParaListIndex pli : (Collection<ParaListIndex>) this.listIndexMap.values()) {
            newId = Math.max(newId, pli.getId() + 1);
            newIndex = Math.max(newIndex, pli.getIndex() + 1);
        }
        ParaListIndex pli = new ParaListIndex(plio);
        pli.setId(newId);
        pli.setIndex(newIndex);
        this.listIndexMap.put(new Integer(pli.getIndex()), pli);

        ParaList plo = getListByIndex(indexNum);
        ParaList pl = new ParaList(plo);
        pl.setId(newId);
        this.listMap.put(new Integer(pl.getId()), pl);

        return newIndex;
    }

    /**
     * With doDedup, an entry with the same id and index is reused and its index returned.
     * Otherwise data is renumbered to the lowest free index from 1 to 499 and stored. If all of
     * those are taken, data keeps its own index, and put replaces whatever entry is stored under
     * it.
     */
    public int addImportListIndex(ParaListIndex data, boolean doDedup)
    {
        if (doDedup) {
            for (Iterator iter = this.listIndexMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry curNumEntry = (Map.Entry) iter.next();
                ParaListIndex indexWork = (ParaListIndex) curNumEntry.getValue();
                if ((indexWork.getId() == data.getId()) && (indexWork.getIndex() == data.getIndex()))
                    return indexWork.getIndex();
            }
        }
        for (int i = 1; i < 500; i++) {
            if (!this.listIndexMap.containsKey(new Integer(i))) {
                data.setIndex(i);
                break;
            }

        }

        this.listIndexMap.put(new Integer(data.getIndex()), data);
        return data.getIndex();
    }

    public ParaListIndex getListIndex(int indexNum)
    {
        return (ParaListIndex) this.listIndexMap.get(new Integer(indexNum));
    }

    /**
     * Returns a sorted snapshot. listIndexCollection returns the live, unsorted map view instead.
     */
    public Collection listIndexValues()
    {
        ArrayList out = new ArrayList(this.listIndexMap.values());
        Collections.sort(out);
        return out;
    }

    public Collection listIndexCollection()
    {
        return this.listIndexMap.values();
    }

    public void addList(ParaList data)
    {
        this.listMap.put(data.getId(), data);
    }

    /**
     * With doDedup, an equal list already in the table is reused and its id returned. Otherwise a
     * copy is stored under the lowest free id from 1 to 4999. If every id in that range is taken,
     * the copy is not stored, and its id is returned as the copy carries it, after a warning.
     */
    public int addImportList(ParaList data, boolean doDedup)
    {
        if (doDedup) {
            for (Iterator iter = this.listMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry curListEntry = (Map.Entry) iter.next();
                ParaList listWork = (ParaList) curListEntry.getValue();
                if (listWork.equals(data)) {
                    return listWork.getId();
                }
            }
        }
        ParaList newList = new ParaList(data);
        boolean addIt = true;
        for (int i = 1; i < 5000; i++) {
            if (!this.listMap.containsKey(i)) {
                newList.setId(i);
                addIt = false;
                break;
            }
        }
        if (!addIt)
            this.listMap.put(newList.getId(), newList);
        else {
            log.warn("Over 5000 numbering styles. Will duplicate an existing numbering style");
        }
        return newList.getId();
    }

    public ParaList getList(int id)
    {
        return (ParaList) this.listMap.get(id);
    }

    /**
     * Integer.valueOf makes this remove by key. Without it, the call would not match the boxed
     * keys.
     */
    public void removeList(int id)
    {
        this.listMap.remove(Integer.valueOf(id));
    }

    public ParaList getListByIndex(int indexNum)
    {
        ParaListIndex pli = getListIndex(indexNum);
        if (pli == null) return null;

        return getList(pli.getId());
    }

    /**
     * A sublist override held on the index entry wins for that level. Otherwise the sublist comes
     * from the ParaList that the entry's id names.
     */
    public ParaSubList getSubListByIndex(int indexNum, int level)
    {
        ParaListIndex pli = getListIndex(indexNum);
        if (pli == null) return null;

        if ((pli.getNumSublist() > level) && (pli.getSublist(level) != null)) {
            return pli.getSublist(level);
        }

        return getList(pli.getId()).getSublist(level);
    }

    public Collection listValues()
    {
        ArrayList out = new ArrayList(this.listMap.values());
        Collections.sort(out);
        return out;
    }

    public Collection listCollection()
    {
        return this.listMap.values();
    }

    /**
     * Skips the add only when number, charset and trimmed lower-case name all match. The same name
     * under another number is still added, and headerComplete merges such pairs later.
     */
    public void addFont(FontAttributes data)
    {
        String search = data.getName().trim().toLowerCase();
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            FontAttributes fa = (FontAttributes) iter.next();
            if ((fa.getNum() == data.getNum()) &&
                    (fa.getName().trim().toLowerCase().equals(search)) &&
                    (fa.getCharset() == data.getCharset()))
                return;
        }
        this.fontList.add(data);
    }

    /**
     * Finds a font with the same trimmed, case-insensitive name and charset but a different
     * number. Returns null when none exists.
     */
    private FontAttributes findFontWithOtherNum(FontAttributes data)
    {
        String search = data.getName().trim().toLowerCase();
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            FontAttributes fa = (FontAttributes) iter.next();
            if ((fa.getNum() != data.getNum()) &&
                    (fa.getName().trim().toLowerCase().equals(search)) &&
                    (fa.getCharset() == data.getCharset()))
                return fa;
        }
        return null;
    }

    /**
     * Returns an existing font with the same name and charset but a different number. Otherwise it
     * adds a renumbered copy through addImportFont, even when a font with the same number exists.
     */
    public FontAttributes addImportFontIfNew(FontAttributes data)
    {
        FontAttributes existing = findFontWithOtherNum(data);
        if (existing != null) return existing;
        return addImportFont(data);
    }

    /**
     * Stores a copy numbered past every font in the table. A nonzero number on the incoming font
     * raises the floor. With fonts 0, 1 and 3, an import numbered 0 or 2 becomes 4, and one
     * numbered 7 becomes 7. nextFontNum then points one past the number given.
     */
    public FontAttributes addImportFont(FontAttributes data)
    {
        FontAttributes out = new FontAttributes(data);
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            this.nextFontNum = Math.max(this.nextFontNum, ((FontAttributes) iter.next()).getNum() + 1);
        }
        if (out.getNum() != 0) {
            this.nextFontNum = Math.max(this.nextFontNum, out.getNum());
        }
        out.setNum(this.nextFontNum++);
        this.fontList.add(out);
        return out;
    }

    /**
     * A number of -1 is treated as 0. When no font has the number, it falls back to Arial, then
     * Times New Roman, then the first font. Only an empty table yields null.
     */
    public FontAttributes getFont(int fontNum)
    {
        if (fontNum == -1) fontNum = 0;
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            FontAttributes fa = (FontAttributes) iter.next();
            if (fa.getNum() == fontNum) {
                return fa;
            }
        }
        if (this.fontList.size() == 0) return null;

        FontAttributes prefer = getFont("Arial");
        if (prefer != null) return prefer;

        prefer = getFont("Times New Roman");
        if (prefer != null) return prefer;

        return (FontAttributes) this.fontList.get(0);
    }

    /**
     * Case-insensitive exact match on the name, without trimming. A null name returns null.
     */
    public FontAttributes getFont(String fontName)
    {
        if (fontName == null) return null;
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            FontAttributes fa = (FontAttributes) iter.next();
            if (fontName.compareToIgnoreCase(fa.getName()) == 0) {
                return fa;
            }
        }
        return null;
    }

    /**
     * Prefers the font named by the default ascii font. Next it takes a font numbered 0, then
     * Arial, then Times New Roman, then the lowest number. It returns null only for an empty
     * table.
     */
    public FontAttributes getDefaultFont()
    {
        FontAttributes byName = getFont(this.charProps.getFont().getAscii().getValue());
        if (byName != null) return byName;
        FontAttributes lowestNum = null;
        for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
            FontAttributes fa = (FontAttributes) iter.next();
            if (fa.getNum() == 0) return fa;
            if ((lowestNum == null) || (fa.getNum() < lowestNum.getNum())) {
                lowestNum = fa;
            }
        }
        FontAttributes prefer = getFont("Arial");
        if (prefer != null) return prefer;
        prefer = getFont("Times New Roman");
        if (prefer != null) return prefer;
        return lowestNum;
    }

    public int getNumFonts()
    {
        return this.fontList.size();
    }

    public int getNumStyles()
    {
        return this.styleMap.size();
    }

    /**
     * Returns a sorted copy, so reordering it leaves fontList unchanged. fontCollection returns
     * the live list.
     */
    public Collection fontSortedCollection()
    {
        List out = new ArrayList();
        out.addAll(this.fontList);
        Collections.sort(out);
        return out;
    }

    public Collection fontCollection()
    {
        return this.fontList;
    }

    /**
     * Keyed by number, so a style with a number already in use replaces the old one.
     */
    public void addStyle(ParaStyle style)
    {
        this.styleMap.put(style.getNum(), style);
    }

    /**
     * Stores a copy under the lowest free number starting from 1, which keeps number 0 for the
     * default style headerComplete creates. Returns the copy's id.
     */
    public String addImportStyle(ParaStyle style)
    {
        ParaStyle newStyle = new ParaStyle(style);
        for (int i = 1; i < 2147483642; i++) {
            if (!this.styleMap.containsKey(i)) {
                newStyle.setNum(i);
                break;
            }
        }

        addStyle(newStyle);
        return newStyle.getId();
    }

    public ParaStyle getStyle(int id)
    {
        return (ParaStyle) this.styleMap.get(new Integer(id));
    }

    /**
     * A null id, or one with no matching style, falls back to the default style of defType.
     */
    public ParaStyle getFullStyle(String id, int defType)
    {
        if (id != null) {
            ParaStyle out = getStyle(id);
            if (out != null) return out;
        }

        return getDefStyle(defType);
    }

    public ParaStyle getStyle(String id)
    {
        for (Iterator iter = this.styleMap.values().iterator(); iter.hasNext(); ) {
            ParaStyle ps = (ParaStyle) iter.next();
            if (ps.getId().equals(id))
                return ps;
        }
        return null;
    }

    /**
     * Returns a style whose id or name, compared case-insensitively, is exactly "tocN" or "toc N".
     * Otherwise it returns the highest-numbered short toc style, judged by the last digit of an id
     * or name of up to 5 characters. With only toc1 and toc2 present, asking for 4 gives toc2.
     * Returns null if no toc style exists.
     */
    public ParaStyle getStyleTOC(int num)
    {
        String lowerId = "toc" + num;
        String lowerId2 = "toc " + num;
        ParaStyle def = null;
        int bestNum = 0;
        for (Iterator iter = this.styleMap.values().iterator(); iter.hasNext(); ) {
            ParaStyle ps = (ParaStyle) iter.next();
            String lowerCurId = ps.getId().toLowerCase();
            String lowerCurName = ps.getName().toLowerCase();
            if ((lowerCurId.equals(lowerId)) || (lowerCurId.equals(lowerId2)) || (lowerCurName.equals(lowerId)) || (lowerCurName.equals(lowerId2)))
                return ps;
            if ((lowerCurId.startsWith("toc")) && (lowerCurId.length() <= 5) &&
                    (Character.isDigit(lowerCurId.charAt(lowerCurId.length() - 1)))) {
                int lastNum = Integer.parseInt(lowerCurId.substring(lowerCurId.length() - 1));
                if (lastNum > bestNum) {
                    def = ps;
                    bestNum = lastNum;
                }
            }
            if ((lowerCurName.startsWith("toc")) && (lowerCurName.length() <= 5) &&
                    (Character.isDigit(lowerCurName.charAt(lowerCurName.length() - 1)))) {
                int lastNum = Integer.parseInt(lowerCurName.substring(lowerCurName.length() - 1));
                if (lastNum > bestNum) {
                    def = ps;
                    bestNum = lastNum;
                }
            }
        }
        return def;
    }

    /**
     * Same search as getStyleTOC, but it matches ids only, allows up to 7 characters, and falls
     * back to the default paragraph style instead of null.
     */
    public ParaStyle getStyleIndex(int num)
    {
        String lowerId = "index" + num;
        String lowerId2 = "index " + num;
        ParaStyle def = null;
        int bestNum = 0;
        for (Iterator iter = this.styleMap.values().iterator(); iter.hasNext(); ) {
            ParaStyle ps = (ParaStyle) iter.next();
            String lowerCurId = ps.getId().toLowerCase();
            if ((lowerCurId.equals(lowerId)) || (lowerCurId.equals(lowerId2)))
                return ps;
            if ((lowerCurId.startsWith("index")) && (lowerCurId.length() <= 7) &&
                    (Character.isDigit(lowerCurId.charAt(lowerCurId.length() - 1)))) {
                int lastNum = Integer.parseInt(lowerCurId.substring(lowerCurId.length() - 1));
                if (lastNum > bestNum) {
                    def = ps;
                    bestNum = lastNum;
                }
            }
        }
        if (def == null) return getDefStyle(1);
        return def;
    }

    /**
     * Matches "indexheading" or "index heading" against the lower-cased id. Otherwise it returns
     * the default paragraph style.
     */
    public ParaStyle getStyleIndexHeader()
    {
        ParaStyle def = null;
        int bestNum = 0;
        for (Iterator iter = this.styleMap.values().iterator(); iter.hasNext(); ) {
            ParaStyle ps = (ParaStyle) iter.next();
            String lowerCurId = ps.getId().toLowerCase();
            if ((lowerCurId.equals("indexheading")) || (lowerCurId.equals("index heading")))
                return ps;
        }
        return getDefStyle(1);
    }

    /**
     * Only types 1 to 4 are accepted by the assertion. A style of the requested type flagged as
     * default is returned at once.
     */
    public ParaStyle getDefStyle(int styleType)
    {
        AssertException._assert((styleType >= 1) && (styleType <= 4));

        ParaStyle firstOfType = null;
        for (Iterator iter = this.styleMap.values().iterator(); iter.hasNext(); ) {
            ParaStyle ps = (ParaStyle) iter.next();
            if ((ps.isDefaultStyle()) && (ps.getStyleType() == styleType)) {
                return ps;
            }
            // Without a flagged default, the candidate is the first style of the requested type. A
            // style named "Normal" replaces it whatever its type, and a style numbered 0 replaces
            // it unless the candidate is already "Normal". The result therefore depends on the
            // HashMap's iteration order.
            if ((firstOfType == null) && (ps.getStyleType() == styleType))
                firstOfType = ps;
            else if (ps.getName().equals("Normal")) {
                firstOfType = ps;
            } else {
                if ((ps.getNum() != 0) ||
                        ((firstOfType != null) && (firstOfType.getName().equals("Normal"))))
                    continue;
                firstOfType = ps;
            }
        }
        return firstOfType;
    }

    public Collection styleValues()
    {
        ArrayList out = new ArrayList(this.styleMap.values());
        Collections.sort(out);
        return out;
    }

    public Collection styleCollection()
    {
        return this.styleMap.values();
    }

    /**
     * Appends without checking for duplicates and returns the new colour's 1-based number.
     */
    public int addColor(RgbColor data)
    {
        this.colorTable.add(data);

        return this.colorTable.size();
    }

    /**
     * Replaces the table with the map's keys in their natural sort order. The map's values are
     * ignored.
     */
    public void setColorTable(Map sortedColors) {
        RgbColor[] colors = new RgbColor[sortedColors.keySet().size()];
        colors = (RgbColor[]) sortedColors.keySet().toArray(colors);
        Arrays.sort(colors);
        this.colorTable.clear();
        this.colorTable.addAll(Arrays.asList(colors));
    }

    /**
     * Returns the 1-based number of an equal colour already in the table. Otherwise it appends the
     * colour and returns its new number.
     */
    public int addImportColor(RgbColor data)
    {
        for (int i = 0; i < this.colorTable.size(); i++) {
            if (data.equals(this.colorTable.get(i))) return i + 1;
        }
        this.colorTable.add(data);
        return this.colorTable.size();
    }

    /**
     * Number 0 gives black for text and white otherwise. Number n gives entry n-1, so n must not
     * exceed the table size.
     */
    public RgbColor getColor(int index, boolean isTxt)
    {
        if (index == 0) return isTxt ? RgbColor.BLACK : RgbColor.WHITE;
        return (RgbColor) this.colorTable.get(index - 1);
    }

    /**
     * Returns the 1-based number of the first equal colour, or 0 when the colour is absent.
     */
    public int getColor(RgbColor data)
    {
        for (int i = 0; i < this.colorTable.size(); i++) {
            if (((RgbColor) this.colorTable.get(i)).equals(data)) return i + 1;
        }
        return 0;
    }

    public Collection colorValues()
    {
        return this.colorTable;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getKeywords()
    {
        return this.keywords;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public StringProperty getMasterTemplate()
    {
        return this.masterTemplate;
    }

    public StringProperty getDocumentProtection()
    {
        return this.documentProtection;
    }

    /**
     * Only the first worksheet replaces the section. Once the section is a worksheet, later sheets
     * are ignored here.
     */
    public void addSheet(ElementWorksheet sheet)
    {
        if (!(this.section instanceof ElementWorksheet))
            this.section = sheet;
    }

    public void setNumLevels(int numLevels)
    {
        this.numLevels = numLevels;
    }

    /**
     * Object type 1 keeps the value. Type 7 on the back layer subtracts numLevels, so z-order 10
     * with 3 levels gives 7. Type 8 scales the value, so 2 becomes (2+1)*1024 = 3072. Any other
     * type returns the value after a trace.
     */
    public int getZorder(int zorder, boolean isBack, int objectType)
    {
        if (objectType == 1) return zorder;
        if (objectType == 7)
            return isBack ? zorder - this.numLevels : zorder;
        if (objectType == 8) {
            return (zorder + 1) * 1024;
        }
        DebugTrace.trace();
        return zorder;
    }

    public String getAutoTagData() {
        return this.autoTagData;
    }

    public void setAutoTagData(String autoTagData)
    {
        this.autoTagData = autoTagData;
    }

    /**
     * A name already used in the cache is dropped, so the picture is stored with a null name, and
     * normalizePictureCache names it later. Identical bytes are stored again. Returns the
     * picture's 0-based position.
     */
    public int addPicture(String newName, int pictType, byte[] data) {
        if (newName != null) {
            for (Iterator iter = this.pictCache.iterator(); iter.hasNext(); ) {
                PictData pd = (PictData) iter.next();
                if ((pd.getFilename() != null) && (pd.getFilename().equals(newName))) {
                    newName = null;
                    break;
                }

            }

        }

        this.pictCache.add(new PictData(newName, pictType, data));
        return this.pictCache.size() - 1;
    }

    /**
     * Goes through the same duplicate-name handling. A type of 0 may already have been resolved by
     * getBitmapType before it is stored.
     */
    public int addPicture(PictData data)
    {
        return addPicture(data.getFilename(), data.getBitmapType(), data.getData());
    }

    public Iterator iteratorPictures()
    {
        return this.pictCache.iterator();
    }

    public PictData getPicture(int picNum)
    {
        return (PictData) this.pictCache.get(picNum);
    }

    /**
     * Returns null when no name matches. Pictures without a filename are skipped.
     */
    public PictData getPicture(String filename)
    {
        for (Iterator iter = this.pictCache.iterator(); iter.hasNext(); ) {
            PictData pd = (PictData) iter.next();
            if ((pd.getFilename() != null) && (pd.getFilename().equals(filename))) return pd;
        }
        DebugTrace.trace();
        return null;
    }

    /**
     * Returns the 0-based position of the picture with this filename, or -1 when none has it.
     */
    public int indexOfPicture(String filename)
    {
        int index = 0;
        for (Iterator iter = this.pictCache.iterator(); iter.hasNext(); ) {
            PictData pd = (PictData) iter.next();
            if (filename.equals(pd.getFilename()))
                return index;
            ++index;
        }
        return -1;
    }

    public int getNumPictures()
    {
        return this.pictCache.size();
    }

    /**
     * Clears the picture, chart, external-link, native-chart and embed caches. Fonts, styles and
     * lists stay.
     */
    public void clearCaches()
    {
        this.pictCache.clear();

        this.chartRelFiles.clear();
        this.chartDrawings.clear();

        this.externalLinks.clear();
        this.xlsxNativeCharts.clear();


        this.embedCache.clear();
    }

    /**
     * Gives every picture a bare file name with an extension that is unique ignoring case. Null or
     * blank names become "Image_<position>". A name without a '.' gets the extension from
     * HtmlImage.typeToStr. If the lower-cased base name is already taken, the picture is renamed
     * to "Image_<random>" until the name is free.
     */
    public void normalizePictureCache() {
        Map filenames = new HashMap();
        for (int i = 0; i < this.pictCache.size(); i++) {
            PictData pd = (PictData) this.pictCache.get(i);

            if (pd.filename == null)
                pd.filename = ("Image_" + i);
            else {
                pd.filename = new File(pd.filename).getName().trim();
                if (pd.filename.length() == 0) pd.filename = ("Image_" + i);
            }
            if (pd.filename.indexOf('.') == -1) {
                pd.filename = (pd.filename + '.' + HtmlImage.typeToStr(pd.getBitmapType()));
            }

            // Compares only the part before the last '.', so "Logo.png" and "logo.jpg" count as
            // the same name.
            while (filenames.containsKey(pd.filename.substring(0, pd.filename.lastIndexOf('.')).toLowerCase())) {
                pd.filename =
                        ("Image_" + (int) (Math.random() * 2147483647.0D) + '.' + HtmlImage.typeToStr(pd.getBitmapType()));
            }
            filenames.put(pd.filename.substring(0, pd.filename.lastIndexOf('.')).toLowerCase(), pd);
        }
    }

    /**
     * Stored without a name. Returns the drawing's 0-based position.
     */
    public int addChartDrawing(byte[] data) {
        this.chartDrawings.add(new BlindCopyFile(null, data));
        return this.chartDrawings.size() - 1;
    }

    public int getNumChartDrawings()
    {
        return this.chartDrawings.size();
    }

    public BlindCopyFile getChartDrawing(int i)
    {
        return (BlindCopyFile) this.chartDrawings.get(i);
    }

    public Iterator iteratorChartDrawings()
    {
        return this.chartDrawings.iterator();
    }

    /**
     * When the name is already used, it is reduced to its extension, so a second "sheet.xlsx" is
     * stored as ".xlsx". A name without a '.' becomes null. normalizeEmbedCache later builds a
     * full name from either form. Returns the 0-based position.
     */
    public int addEmbed(String filename, byte[] data, Relationship relationship) {
        if (filename != null) {
            for (Iterator iter = this.embedCache.iterator(); iter.hasNext(); ) {
                EmbedData ed = (EmbedData) iter.next();
                if ((ed.getFilename() != null) && (ed.getFilename().equals(filename))) {
                    int pos = filename.lastIndexOf('.');
                    if (pos != -1)
                        filename = filename.substring(pos);
                    else
                        filename = null;
                    break;
                }
            }
        }

        this.embedCache.add(new EmbedData(filename, data, relationship));
        return this.embedCache.size() - 1;
    }

    public int addEmbed(EmbedData ed)
    {
        return addEmbed(ed.getFilename(), ed.getData(), ed.getRelationship());
    }

    public EmbedData getEmbed(int embedNum) {
        return (EmbedData) this.embedCache.get(embedNum);
    }

    public int getNumEmbeds() {
        return this.embedCache.size();
    }

    public Iterator iteratorEmbed() {
        return this.embedCache.iterator();
    }

    /**
     * Gives each embedded object a bare file name that is unique ignoring case, using "OleObject_"
     * names where needed.
     */
    public void normalizeEmbedCache() {
        Map filenames = new HashMap();
        for (int i = 0; i < this.embedCache.size(); i++) {
            EmbedData ed = (EmbedData) this.embedCache.get(i);

            // Names containing ':' are left exactly as they are and are not recorded for the
            // uniqueness check.
            if ((ed.filename != null) && (ed.filename.indexOf(':') != -1)) {
                continue;
            }
            String extra = "";
            // A name reduced to an extension by addEmbed is kept as a suffix. At position 2,
            // ".xlsx" becomes "OleObject_2.xlsx".
            if ((ed.filename != null) && (ed.filename.charAt(0) == '.')) {
                extra = ed.filename;
                ed.filename = null;
            }

            if (ed.filename == null)
                ed.filename = ("OleObject_" + i + extra);
            else {
                ed.filename = new File(ed.filename).getName().trim();
                if (ed.filename.length() == 0) ed.filename = ("OleObject_" + i + extra);
            }
            // Remembers the extension of a kept name, so a random rename below still ends with the
            // same extension.
            if ((extra.length() == 0) && (ed.filename.lastIndexOf('.') != -1))
                extra = ed.filename.substring(ed.filename.lastIndexOf('.'));
            // On a case-insensitive clash, the name is replaced by "OleObject_" plus a random
            // number from 0 to 998 and the extension, and the check repeats until the name is
            // free.
            while (filenames.containsKey(ed.filename.toLowerCase()))
                ed.filename =
                        ("OleObject_" + (int) (Math.random() * 999.0D) + extra);
            filenames.put(ed.filename.toLowerCase(), ed);
        }
    }

    /**
     * The path is normalised first, so "charts/c1.xml" and "charts\c1.xml" map to the same entry.
     * A later add under the same path replaces the bytes.
     */
    public void addChartRelFile(String filename, byte[] data) {
        filename = FileUtil.toWindowsSeparators(filename);
        this.chartRelFiles.put(filename, data);
    }

    public byte[] getChartRelFile(String filename) {
        filename = FileUtil.toWindowsSeparators(filename);
        return (byte[]) this.chartRelFiles.get(filename);
    }

    public Map getChartRelFiles() {
        return this.chartRelFiles;
    }

    /**
     * Takes the map itself, not a copy. Later adds go into the caller's map.
     */
    public void setChartRelFiles(Map chartRelFiles) {
        this.chartRelFiles = chartRelFiles;
    }

    /**
     * The link's rId is unset here. It is expected to be given later through set_rId on the
     * returned list's element.
     */
    public void addExternalLink(byte[] link, byte[] linkRels) {
        this.externalLinks.add(new ExcelExternalLink(link, linkRels));
    }

    public List getExternalLinks() {
        return this.externalLinks;
    }

    public void addXlsxNativeChart(ElementChartNative nativeChart)
    {
        this.xlsxNativeCharts.add(nativeChart);
    }

    public List getXlsxNativeCharts() {
        return this.xlsxNativeCharts;
    }

    public void addMacro(OfficeMLMacro macro) {
        this.macros.add(macro);
    }

    public List getMacros() {
        return this.macros;
    }

    /**
     * Added with addLinked. getFootnote finds it afterwards by id through a linear scan.
     */
    public void addFootnote(ElementFootnote footnote) {
        this.footnotes.addLinked(footnote);
    }

    /**
     * Throws IllegalArgumentException rather than returning null when no footnote has the id.
     */
    public ElementFootnote getFootnote(int footnoteId) {
        for (ElementFootnote f : (Iterable<ElementFootnote>) this.footnotes) {
            if (f.getId() == footnoteId) return f;
        }
        throw new IllegalArgumentException("No footnote with id=" + footnoteId);
    }

    public ElementFootnote getFootnoteByIndex(int idx) {
        return (ElementFootnote) this.footnotes.get(idx);
    }

    public int getNumFootnotes() {
        return this.footnotes.size();
    }

    public ElementList getFootnoteList() {
        return this.footnotes;
    }

    public boolean hasFootnotes() {
        return this.footnotes.size() > 0;
    }

    /**
     * Builds a text dump: the language and direction of the default character properties, then the
     * fonts, styles and lists, each section shown only when non-empty. Lines end with "\r\n".
     */
    @Override
    public String toString()
    {
        StringBuffer out = new StringBuffer("locale:" + this.charProps.getLang() + (this.charProps.getLtr().getValue() ? "LTR" : "RTL") +
                "\r\n");
        if (!this.fontList.isEmpty()) {
            out.append("   fonts:\r\n");
            for (Iterator iter = this.fontList.iterator(); iter.hasNext(); ) {
                FontAttributes fa = (FontAttributes) iter.next();
                out.append("     ").append(fa.toString()).append("\r\n");
            }
        }
        if (!this.styleMap.isEmpty()) {
            out.append("styles:\r\n   ");
            for (Iterator iter = this.styleMap.values().iterator(); iter.hasNext(); ) {
                ParaStyle ps = (ParaStyle) iter.next();
                out.append("     ").append(ps.toString()).append("\r\n");
            }
        }
        if (!this.listMap.isEmpty()) {
            out.append("lists: ").append(this.listMap.size()).append(" [");
            for (Iterator iter = this.listMap.values().iterator(); iter.hasNext(); ) {
                ParaList pl = (ParaList) iter.next();
                out.append("\r\n     ").append(pl.toString());
            }
            out.append("]\r\n");
        }
        return out.toString();
    }

    /**
     * Returns the live map, so callers add shape types directly into this header.
     */
    public Map getShapeTypes() {
        return this.shapeTypes;
    }
}
