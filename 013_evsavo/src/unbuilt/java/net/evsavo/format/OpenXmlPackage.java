package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.document.DocHeader;
import net.evsavo.document.EmbeddedFont;
import net.evsavo.document.PageHeader;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.drawing.ElementPptxConnectorShape;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.ExcelPivotCache;
import net.evsavo.document.element.excel.ExcelPivotCacheRecords;
import net.evsavo.document.element.excel.ExcelPivotTable;
import net.evsavo.env.Checks;
import net.evsavo.env.Logger;
import net.evsavo.env.ZipPackage;
import net.evsavo.env.ZipPackage.ZipEntry;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttribute;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlHandler;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.format.fonts.EmbeddedFontHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pptx.PptxHandler;
import net.evsavo.format.pptx.PptxPresentation;
import net.evsavo.format.pptx.PptxSlide;
import net.evsavo.format.pptx.PptxTheme;
import net.evsavo.format.xlsx.PivotCacheParser;
import net.evsavo.format.xlsx.XlsxHandler;
import net.evsavo.util.AssertException;
import net.evsavo.util.PathUtil;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.errorhandling.features.FeatureSupportChecker;

/**
 * Reads Open XML format files.
 */
public class OpenXmlPackage
    {
    /**
     * Each loop starts its own countdown at this value and stores the value returned by each
     * check.
     */
    private static final int TIMEOUT_CHECK_INTERVAL = 1000; // check for timeouts once every so many calls.
    private XmlDocument contentTypesXml;

    private List<ZipEntry> parts;
    private Relationships partRels;
    private Relationships activeRels;
    private String currentRelId;
    private Map<String, PageHeader> pageHeaders;
    /**
     * A value of 0 passed to the constructor means the type is detected from [Content_Types].xml.
     */
    private int fileType; // 8 docx, 9 xlsx, 10 pptx, 11 xlsm, 12 docm, 13 pptm
    private Relationships drawingRels;
    // The filename of the part currently being parsed.
    private String currentFilename;
    private Map defaultContentTypes;
    // The key is the part name.
    private Map<String, String> overrideContentTypes;

    @SuppressWarnings("FieldCanBeLocal")
    private ReportProperties properties;
    // All relationships that apply to the container.
    private XmlDocument rootRels;

    private static Logger LOG = Logger.getLogger(OpenXmlPackage.class);

    /**
     * Get a pageheader that has been parsed out of a part.
     *
     * @param key relationship id of the part.
     * @return the pageheader, or null if that part had none.
     */
    public PageHeader getPageHeader(String key)
        {
        return pageHeaders.get(key);
        }

    /**
     * Save a pageheader that has been parsed out of a part.
     *
     * @param hdr the pageheader to put.
     */
    public void putPageHeader(PageHeader hdr)
        {
        // keyed by the relId of the part being parsed.
        pageHeaders.put(currentRelId, hdr);
        }

    public Relationship getRelationshipById(String key)
        {
        return getActiveRels().findById(key);
        }

    public Relationship getRelationshipByType(String type)
        {
        return getActiveRels().findByType(type);
        }

    private Relationships getActiveRels()
        {
        // activeRels is only non-null while parsePart is running. Outside it, lookups use the
        // relationships of the main part.
        return activeRels != null ? activeRels : partRels;
        }

    public Relationships loadRelationships(String filename)
        {
        try
            {
            // A parse error is logged and yields an empty set. A missing part also yields an empty
            // set.
            return readRelationships(filename);
            }
        catch (TinyException e)
            {
            LOG.warn("Reading relationships from file " + filename + "; Error: " + e.getMessage(), e);
            return new Relationships();
            }
        }

    public Relationship getDrawingRelationship(String key)
        {
        return drawingRels.findById(key);
        }

    public String getCurrentFilename()
        {
        return PathUtil.normalize(currentFilename);
        }

    /**
     * Find a relationship by its type. Return default value if can't be found.
     *
     * @param type        the type we are looking for
     * @param defaultName the value to return if the relationship isn't found
     * @return the target.
     */
    public String findTargetByType(String type, String defaultName)
        {
        // The type is placed inside a double-quoted XPath literal.
        XmlNode node = rootRels.selectNode("r", "http://schemas.openxmlformats.org/package/2006/relationships", "/r:Relationships/r:Relationship[@Type=\"" + type + "\"]");
        if (!(node instanceof XmlElement))
            return defaultName;
        String filename = ((XmlElement)node).getAttribute("Target");
        if ((filename == null) || (filename.length() <= 0))
            return defaultName;

        // standardize on \ as the separator
        filename = filename.replace('/', '\\');
        // strip a leading slash
        if (filename.startsWith("\\"))
            filename = filename.substring(1);
        return filename;
        }

    /**
     * @param fileType The type of file, 0 to detect it from the content types.
     * @param in       the Word file as a stream - must be a ZIP stream.
     * @throws IOException  if reading the stream fails.
     * @throws TinyException on xml parsing error.
     */
    public OpenXmlPackage(int fileType, InputStream in, ReportProperties properties) throws IOException, TinyException
        {
        // ZIP - read the parts.
        parts = ZipPackage.readEntries(in);
        // The content types and root relationships are parsed before type detection, because
        // detectFileType reads contentTypesXml.
        contentTypesXml = XmlDocument.parse(openPartStream("[Content_Types].xml"));
        rootRels = XmlDocument.parse(openPartStream("_rels\\.rels"));
        if (fileType == 0)
            detectFileType();
        else
            this.fileType = fileType;

        // Page headers are keyed by currentRelId, which parsePart sets for each part.
        pageHeaders = new HashMap<String, PageHeader>();
        this.properties = properties;
        }

    private void detectFileType()
        {
        // Spreadsheet types are checked first, then Word, then presentation, and the first match
        // wins. Each type may be declared by a Default entry or an Override entry. If none
        // matches, the assertion fires and fileType stays 0.
        if ((contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]") != null)
                || (contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]") != null))
            fileType = 9;
        else if ((contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]") != null)
                || (contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]") != null))
            fileType = 11;
        else if ((contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]") != null)
                || (contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]") != null))
            fileType = 8;
        else if ((contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]") != null)
                || (contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]") != null))
            fileType = 12;
        else if ((contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]") != null)
                || (contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]") != null))
            fileType = 10;
        else if ((contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]") != null)
                || (contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]") != null))
            fileType = 13;
        else
            AssertException._assert(false);
        }

    public int getFileType()
        {
        return fileType;
        }

    /**
     * Process the Open XML package file.
     *
     * @param hdlr document parsing handler.
     * @throws IOException  if reading the stream fails.
     * @throws TinyException if parsing the XML fails.
     */
    public void processPackage(OfficeHandler hdlr) throws IOException, TinyException
        {
        hdlr.getDocumentContext().getDocHeader().setFileType(fileType);
        // An unknown fileType processes no parts, but finish() is still called.
        switch (fileType)
            {
            case 8: // docx
            case 12: // docm
                processWordDocument(hdlr);
                break;
            case 9: // xlsx
            case 11: // xlsm
                processWorkbook(hdlr);
                break;
            case 10: // pptx
            case 13: // pptm
                processPresentation(hdlr);
                break;
            }

        hdlr.getDocumentContext().finish();
        }    //  public void processPackage(OfficeHandler hdlr)

    private void processPresentation(OfficeHandler hdlr) throws TinyException, IOException
        {
        final String THEME_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.theme+xml";
        final String PPTX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
        final String PPTM_CONTENT_TYPE = "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml";
        final String COREPROPS_CONTENT_TYPE = "application/vnd.openxmlformats-package.core-properties+xml";
        final String TAGSDEF_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.tags+xml";
        final String TABLESTYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml";
        final String PRESPROPS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presProps+xml";
        final String VIEWPROPS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml";
        final String SLIDEMASTER_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml";
        final String SLIDELAYOUT_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml";
        final String COMMENTS_CONTENT_TYPE = "application/vnd.ms-powerpoint.comments+xml";
        final String SLIDE_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";

        loadContentTypes();
        // partRels must be set before parseParts, since parsePart matches part names against it.
        partRels = readRelationships("ppt/_rels/presentation.xml.rels");
        // load themes
        ThemeParser themeHdlr = new ThemeParser(this, hdlr.getReader(), hdlr.getDocumentContext(), hdlr.getProcessReport());
        // Themes are loaded before the main presentation part and the slides, so the theme list is
        // filled by the time they are parsed.
        parseParts(THEME_CONTENT_TYPE, themeHdlr, null);
        for (Theme t : themeHdlr.getThemes())
            {
            PptxTheme pptxTheme = new PptxTheme();
            pptxTheme.populate(t);
            ((PptxHandler) hdlr).getThemeList().add(pptxTheme);
            }

        // get main contents
        if (fileType == 13)
            parseParts(PPTM_CONTENT_TYPE, hdlr, null);
        else
            parseParts(PPTX_CONTENT_TYPE, hdlr, null);
        parseParts(COREPROPS_CONTENT_TYPE, hdlr, null);
        parseParts(TAGSDEF_CONTENT_TYPE, hdlr, null);
        parseParts(TABLESTYLES_CONTENT_TYPE, hdlr, null);
        parseParts(PRESPROPS_CONTENT_TYPE, hdlr, null);
        parseParts(VIEWPROPS_CONTENT_TYPE, hdlr, null);
        parseParts(SLIDEMASTER_CONTENT_TYPE, hdlr, null);
        parseParts(SLIDELAYOUT_CONTENT_TYPE, hdlr, null);
        parseParts(COMMENTS_CONTENT_TYPE, hdlr, null);

        // Get project contents if any
        parseMacros(hdlr, "ppt\\");

        // process slides in order
        parseSlides(SLIDE_CONTENT_TYPE, hdlr);

        // add prerequisites for document
        DocHeader header = hdlr.getDocumentContext().getDocHeader();
        // These run after parseSlides because the master and layout slide lists are filled while
        // those parts are parsed.
        collectSlideResources(header, header.getPresentation().getMasterSlides(), "ppt/slideMasters");
        collectSlideResources(header, header.getPresentation().getLayoutSlides(), "ppt/slideLayouts");
        addPresentationMetadata(header.getPresentation());
        addPptxMedia(header);
        addPptxTags(header);
        addEmbeddedFonts(header.getPresentation());

        // The default font size is taken from the "word.version" property.
        header.setDefaultFontSize(true, EvsavoReports.getDefFontSize(hdlr.getProperties().get("word.version").getString()));
        hdlr.getDocumentContext().complete();
        }    // private void processPresentation(OfficeHandler hdlr)

    private void addPresentationMetadata(PptxPresentation presentation)
        {
        for (Relationship rel : partRels)
            {
            // Only relationships whose target is exactly "metadata" are copied.
            if (rel.getTarget().equals("metadata"))
                presentation.getRelationships().add(rel);
            }
        }

    private void addEmbeddedFonts(PptxPresentation presentation)
        {
        int ptCtr;
        for (ptCtr = 0; ptCtr < parts.size(); ++ptCtr)
            {
            ZipEntry file = parts.get(ptCtr);
            String fileName = file.getName();
            if (fileName.startsWith("ppt\\fonts\\"))
                {
                // This drops the "ppt\" prefix and switches to "/", so the name matches the
                // relationship targets. For example, "ppt\fonts\font1.fntdata" becomes
                // "fonts/font1.fntdata". A font part with several matching relationships is added
                // once per match.
                fileName = fileName.substring(4).replace("\\", "/");
                Iterator<Relationship> itRel = partRels.iterator();
                while (itRel.hasNext())
                    {
                    Relationship rel = itRel.next();
                    if (rel.getTarget().equals(fileName))
                        {
                        EmbeddedFont font = new EmbeddedFont(file.getData(), fileName, rel.getId());
                        presentation.addFont(font);
                        }
                    }
                }
            }
        }    // private void addEmbeddedFonts(PptxPresentation presentation)

    private void collectSlideResources(DocHeader header, List<PptxSlide> slides, String basedir)
        {
        for (PptxSlide sl : slides)
            {
            for (Relationship rel : sl.getRelationships())
                {
                switch (rel.getType())
                    {
                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags":
                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image":
                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject":
                    case "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing":
                        storePartData(rel, header, basedir);
                        break;
                    }    // switch (rel.getType())
                }    // for (Relationship rel : sl.getRelationships())
            }    // for (PptxSlide sl : slides)
        }        // private void collectSlideResources(DocHeader header, List<PptxSlide> slides, String basedir)

    private void storePartData(Relationship rel, DocHeader header, String basedir)
        {
        String fname = PathUtil.combine(basedir, rel.getTarget());
        // Masters and layouts shared by several slides point to the same parts. Each part is
        // stored only once.
        if (header.getPartNames().contains(fname))
            return;
        byte[] fdata = getPartData(fname);
        fname = OpenXmlOutputBuilder.encodeName(fname);
        header.addPart(fname, fdata);
        // The pattern is matched against the encoded name. For example,
        // "ppt/drawings/vmlDrawing3.vml" also stores "ppt/drawings/_rels/vmlDrawing3.vml.rels"
        // when that part exists.
        Pattern pat = Pattern.compile("ppt/drawings/vmlDrawing(\\d+)\\.vml");
        Matcher mat = pat.matcher(fname);
        if (mat.matches())
            {
            // If the part name matches the MS pattern then also add the matching relations file.
            fname = String.format("ppt/drawings/_rels/vmlDrawing%s.vml.rels", mat.group(1));
            fdata = getPartData(fname);
            if (fdata != null)
                header.addPart(fname, fdata);
            }
        }    // private void storePartData(Relationship rel, DocHeader header, String basedir)

    private void processWorkbook(OfficeHandler hdlr) throws TinyException, IOException
        {
        final String THEME_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.theme+xml";
        final String XLSX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
        final String XLSM_CONTENT_TYPE = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
        final String STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";
        final String COREPROPS_CONTENT_TYPE = "application/vnd.openxmlformats-package.core-properties+xml";
        final String SHAREDSTRINGS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";
        final String CALCCHAIN_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.calcChain+xml";
        final String COMMENTS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml";
        final String THREADEDCOMMENTS_CONTENT_TYPE = "application/vnd.ms-excel.threadedcomments+xml";
        final String RDRICHVALUESTRUCTURE_CONTENT_TYPE = "application/vnd.ms-excel.rdrichvaluestructure+xml";

        loadContentTypes();
        partRels = readRelationships("xl/_rels/workbook.xml.rels");
        // document properties
        parseParts(COREPROPS_CONTENT_TYPE, hdlr, null);
        parseParts(THEME_CONTENT_TYPE, new ThemeParser(this, hdlr.getReader(), hdlr.getDocumentContext(), hdlr.getProcessReport()), null);
        parseParts(STYLES_CONTENT_TYPE, hdlr, null);
        parseParts(SHAREDSTRINGS_CONTENT_TYPE, hdlr, null);
        parseParts(CALCCHAIN_CONTENT_TYPE, hdlr, null);
        // get main contents
        if (fileType == 11)
            parseParts(XLSM_CONTENT_TYPE, hdlr, null);
        else
            parseParts(XLSX_CONTENT_TYPE, hdlr, null);
        parseParts(RDRICHVALUESTRUCTURE_CONTENT_TYPE, hdlr, null);
        parseParts(COMMENTS_CONTENT_TYPE, hdlr, null);
        parseParts(THREADEDCOMMENTS_CONTENT_TYPE, hdlr, null);

        ElementWorkbook workbook = hdlr.getDocumentContext().getDocHeader().getWorkbook();

        // Add connections for this particular workbook
        Relationship connectionsRelationship = partRels.findByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");
        if (connectionsRelationship != null)
            {
            // The connections target is relative to xl/.
            String connectionsXmlPath = "xl/" + connectionsRelationship.getTarget();
            XmlDocument connectionsXml = XmlDocument.parse(openPartStream(connectionsXmlPath));
            workbook.setConnections(connectionsXml);
            }

        // Get project contents if any
        parseMacros(hdlr, "xl\\");

        // add the Pivot tables
        // pivot cache def parts are children of relationship in the workbook.xml
        int workbookRelTimeCheck = TIMEOUT_CHECK_INTERVAL;
        // All pivot cache definitions are loaded into the workbook before any sheet is parsed. By
        // the time the sheets are handled, the workbook main part has already been parsed above.
        for (Iterator<Relationship> i = partRels.iterator(); i.hasNext(); )
            {
            workbookRelTimeCheck = checkTimeout(hdlr, workbookRelTimeCheck);
            Relationship rShip = i.next();

            addPivotCacheDefinition(rShip, workbook);
            }

        // process sheets in order
        int worksheetTimeCheck = TIMEOUT_CHECK_INTERVAL;
        Relationship wksRel; // used for the relationships of a sheet
        for (int ind = 0; ind < workbook.getSheetCount(); ind++)
            {
            worksheetTimeCheck = checkTimeout(hdlr, worksheetTimeCheck);
            String id = workbook.getSheet(ind).getRelId();
            String filename = partRels.findById(id).getTarget();
            ((SpreadsheetHandler) hdlr).setSheetIndex(ind);
            ((SpreadsheetHandler) hdlr).beginSheet();
            // The target is relative to xl/. The leading "/" is removed again in parsePart.
            parsePart("/xl/" + filename, "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml", hdlr);

            // add the table relationships
            ElementWorksheet wks = ((XlsxHandler) hdlr).getWorksheet();

            // Only the sheet's file name is kept, to locate its relationships. For example,
            // "worksheets/sheet1.xml" reads "xl/worksheets/_rels/sheet1.xml.rels". A missing .rels
            // part gives an empty set.
            filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
            Relationships excelTableRelations = readRelationships("xl/worksheets/_rels/" + filename + ".rels");

            // parse each <tablePart r:id="rId2"/> of the sheet, also for xml without .rels
            int tablePartTimeCheck = TIMEOUT_CHECK_INTERVAL;
            // Table relationship ids are read from the sheet until the first index that has none.
            for (int i = 0; ((XlsxHandler) hdlr).getWorksheet().getTableRelId(i) != null; i++)
                {
                tablePartTimeCheck = checkTimeout(hdlr, tablePartTimeCheck);
                String tb = wks.getTableRelId(i);
                if (tb != null && excelTableRelations != null)
                    {
                    wksRel = excelTableRelations.findById(tb);
                    filename = wksRel.getTarget();
                    }
                // Only the table's file name is kept and rooted under /xl/tables/. For example,
                // "../tables/table1.xml" becomes "/xl/tables/table1.xml".
                filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
                // add at the document directory level and it gets added to the table folder
                filename = "/xl/tables/".concat(filename);
                parsePart(filename, "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml", hdlr);
                }

            // Link in and allow elements for Pivot tables in the correct (target) sheets to appear
            if (excelTableRelations != null)
                {
                int worksheetRelTimeCheck = TIMEOUT_CHECK_INTERVAL;
                // Pivot tables are found through the same sheet relationships that name the
                // tables.
                for (Iterator<Relationship> i = excelTableRelations.iterator(); i.hasNext(); )
                    {
                    worksheetRelTimeCheck = checkTimeout(hdlr, worksheetRelTimeCheck);
                    Relationship rShip = i.next();

                    addPivotTable(rShip, workbook, wks);
                    }
                }    // if (excelTableRelations != null)
            }    // for (int ind=0; ind < workbook.getSheetCount(); ind++)
        }        // private void processWorkbook(OfficeHandler hdlr)

    /**
     * Add the pivot caches to the workbook
     *
     * @param rel a relationship, some being of type pivotCacheDefinition
     * @param wkb the workbook containing rel
     * @throws TinyException If the root part of cache definition can't be parsed
     * @throws IOException   If the pivotCacheDefinition part cannot be parsed
     */
    private void addPivotCacheDefinition(Relationship rel, ElementWorkbook wkb) throws TinyException, IOException
        {
        if (rel.getType().endsWith("relationships/pivotCacheDefinition"))
            addPivotCache(rel.getId(), "xl/"+rel.getTarget(), wkb);
        }

    /**
     * Add the pivot table to the worksheet
     *
     * @param rel a relationship, some being of type pivotTable
     * @param wkb the workbook we reside in
     * @param wks the worksheet we reside in
     */
    private void addPivotTable(Relationship rel, ElementWorkbook wkb, ElementWorksheet wks) throws TinyException
        {
        if (rel.getType().endsWith("relationships/pivotTable"))
            addPivotTableElement(rel.getId(), "xl"+rel.getTarget().substring(2), wks, wkb);
        }

    /**
     * Adds the pivot table definition to the worksheet by creating it
     *
     * @param rId      the relation Id
     * @param filepath the path to the definition
     * @param wks      the parent worksheet
     * @param wkb      the parent workbook
     * @throws TinyException If there is a problem parsing the pivot table
     */
    private void addPivotTableElement(String rId, String filepath, ElementWorksheet wks, ElementWorkbook wkb) throws TinyException
        {
        // create pivot table element
        ExcelPivotTable pt = new ExcelPivotTable(rId, getPartData(filepath));
        wks.addPivotTable(pt);

        // add pivot cache to that workbook
        addPivotTableRels(filepath, pt, wkb);
        }

    /**
     * Add the relationships for a pivot table - some having type pivotCacheDefinition
     *
     * @param filepath the path to the definition so we can get the relationship part
     * @param pt       the pivot table to be updated
     * @param wkb      the parent workbook.
     */
    private void addPivotTableRels(String filepath, ExcelPivotTable pt, ElementWorkbook wkb) throws TinyException
        {
        // slice the name from the filepath to get the relation part
        int pos = filepath.lastIndexOf("/");
        String filename = filepath.substring(pos + 1);
        // For example, "xl/pivotTables/pivotTable1.xml" gives
        // "xl/pivotTables/_rels/pivotTable1.xml.rels".
        String relFilepath = "xl/pivotTables/_rels/" + filename + ".rels";

        // read the relationships
        Relationships rels = readRelationships(relFilepath);

        // add them with the correct type using the index
        if (rels != null)
            {
            for (Iterator<Relationship> i = rels.iterator(); i.hasNext(); )
                {
                Relationship rShip = i.next();

                addPivotTableCache(rShip, pt, wkb);
                }
            }
        }

    /**
     * Add reference to the table's underlying cache. Used to create a link to the correct cache in the workbook
     *
     * @param rel The relationship identifying how to interpret the id.
     * @param pt  the pivot table to add the cache id to.
     * @param wkb the parent workbook.
     */
    private void addPivotTableCache(Relationship rel, ExcelPivotTable pt, ElementWorkbook wkb)
        {
        if (rel.getType().endsWith("relationships/pivotCacheDefinition"))
            pt.setCacheTarget(rel.getTarget());
        }

    /**
     * Parse the pivot cache definition into the workbook's cache based on the id and the filepath
     *
     * @param rId      the relation id (rId#).
     * @param filepath the filepath to the cache definition
     * @param wkb      the workbook holding the cache
     * @throws TinyException if it can't parse the define part of the cache
     * @throws IOException on buffer or disk errors.
     */
    private void addPivotCache(String rId, String filepath, ElementWorkbook wkb) throws TinyException, IOException
        {
        // Get the existing pivot cache instance from the workbook, then parse the filepath file into it
        ExcelPivotCache pc = wkb.getPivotCache(rId);
        parsePart(filepath, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml",
                new PivotCacheParser(pc));

        // add the cache records
        addPivotCacheRels(filepath, pc);
        }

    /**
     * Add the relationships for a pivot cache - the cache records
     *
     * @param filepath the path to the cache so we can get the relationship part
     * @param pc       the pivot cache to be updated
     */
    private void addPivotCacheRels(String filepath, ExcelPivotCache pc) throws TinyException
        {
        // slice the name from the filepath to get the relation part
        int pos = filepath.lastIndexOf("/");
        String filename = filepath.substring(pos + 1);
        // For example, "xl/pivotCache/pivotCacheDefinition1.xml" gives
        // "xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels".
        String relFilepath = "xl/pivotCache/_rels/" + filename + ".rels";

        // read the relationships
        Relationships rels = readRelationships(relFilepath);

        // add them with the correct type using the index
        if (rels != null)
            {
            for (Iterator<Relationship> i = rels.iterator(); i.hasNext(); )
                {
                Relationship rShip = i.next();

                addPivotCacheRecords(rShip, pc);
                }
            }
        }    // private void addPivotCacheRels(String filepath, ExcelPivotCache pc)

    /**
     * Add the cache records to the pivot cache element
     */
    private void addPivotCacheRecords(Relationship rel, ExcelPivotCache pc)
        {
        String relType = rel.getType();
        if (relType.endsWith("relationships/pivotCacheRecords"))
            {
            // create a new pivot cache records part with the given data and add it to the pivot cache element
            addPivotCacheRecordsElement(rel.getId(), "xl/pivotCache/" + rel.getTarget(), pc);
            }
        }

    /**
     * Adds the table output of the Records file by creating the Element type
     * and adding it to the pivot cache
     *
     * @param rId      the relation Id
     * @param filepath the path to the definition
     * @param pc       the cache to add it to
     */
    private void addPivotCacheRecordsElement(String rId, String filepath, ExcelPivotCache pc)
        {
        ExcelPivotCacheRecords pcr = new ExcelPivotCacheRecords(rId, getPartData(filepath));
        pc.addRecords(pcr);
        }

    /**
     * Parses the vba macros for newer docs
     */
    private void parseMacros(OfficeHandler hdlr, String folder) throws TinyException
        {
        // add the vba project and the data parts its relationships point to
        int macroRelTimeCheck = TIMEOUT_CHECK_INTERVAL;
        // This uses partRels, so it must run after partRels has been read for the current document
        // type.
        for (Iterator<Relationship> it = partRels.iterator(); it.hasNext(); ) // macro vba bin has a relationship
            {
            macroRelTimeCheck = checkTimeout(hdlr, macroRelTimeCheck);
            Relationship rShip = it.next();
            if (rShip.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject"))
                {
                // The folder uses "\" as its separator. getPartData normalizes the name before the
                // lookup. For example, "word\" + "vbaProject.bin".
                String filename = folder + rShip.getTarget();// "word\\vbaProject.bin";
                byte[] data = getPartData(filename);
                VbaMacro macro = new VbaMacro(rShip.getTarget(), data);
                hdlr.getDocumentContext().getDocHeader().addMacro(macro);

                filename = folder + "_rels\\" + rShip.getTarget() + ".rels"; // source filename.bin.rels
                Relationships binRels = readRelationships(filename);
                if (binRels == null)
                    continue;
                byte[] relsData = getPartData(filename);
                macro.setRelsData(relsData);

                int binRelTimeCheck = TIMEOUT_CHECK_INTERVAL;
                for (Iterator<Relationship> binIt = binRels.iterator(); binIt.hasNext(); )
                    {
                    // Add the related data files as well
                    binRelTimeCheck = checkTimeout(hdlr, binRelTimeCheck);
                    Relationship binRship = binIt.next();
                    if (binRship.getType().equals("http://schemas.microsoft.com/office/2006/relationships/wordVbaData"))
                        {
                        String binFilename = folder + binRship.getTarget();// "word\\bin\\data.bin"
                        byte[] binData = getPartData(binFilename);
                        // Content type overrides list part names with a leading "/" and forward
                        // slashes. For example, "word\vbaData.xml" becomes "/word/vbaData.xml".
                        String relFilename = "/" + binFilename.replace('\\', '/');
                        macro.addData(new VbaMacro.DataEntry(binFilename, binData, getOverrideContentType(relFilename)));
                        }
                    }
                }
            }
        }

    private void processWordDocument(OfficeHandler hdlr) throws TinyException, IOException
        {
        final String COREPROPS_CONTENT_TYPE = "application/vnd.openxmlformats-package.core-properties+xml";
        final String EXTENDEDPROPS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.extended-properties+xml";
        final String FONT_TABLE_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml";
        final String SETTINGS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml";
        final String THEME_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.theme+xml";
        final String DOCX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
        final String DOCM_CONTENT_TYPE = "application/vnd.ms-word.document.macroEnabled.main+xml";
        final String NUMBERING_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml";
        final String STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml";
        final String FOOTNOTES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml";
        final String HEADER_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml";
        final String FOOTER_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml";

        hdlr.getDocumentContext().getDocHeader().getSettings().setValueNoDirty(true);  // even though a value will be set, we're populating the value.

        loadContentTypes();
        // "word/document.xml" is used when the root relationships name no officeDocument target.
        String filenameDocument = findTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "word/document.xml");
        // partRels must be set before any parseParts call, because parsePart matches each part
        // against partRels.
        partRels = readRelationships(OfficeXmlParser.relsPathFor(filenameDocument));
        parseParts(EXTENDEDPROPS_CONTENT_TYPE, hdlr, null);
        parseParts(COREPROPS_CONTENT_TYPE, hdlr, null);
        parseParts(SETTINGS_CONTENT_TYPE, hdlr, null);
        parseParts(FONT_TABLE_CONTENT_TYPE, hdlr, null);
        parseParts(THEME_CONTENT_TYPE, new ThemeParser(this, hdlr.getReader(), hdlr.getDocumentContext(), hdlr.getProcessReport()), null);
        parseParts(NUMBERING_CONTENT_TYPE, hdlr, null);
        parseParts(STYLES_CONTENT_TYPE, hdlr, null);
        parseParts(FOOTNOTES_CONTENT_TYPE, hdlr, null);
        parseParts(HEADER_CONTENT_TYPE, hdlr, null);
        parseParts(FOOTER_CONTENT_TYPE, hdlr, null);

        // Macros are collected before the main document part is parsed.
        parseMacros(hdlr, "word\\");

        // now get main content
        if (fileType == 12)
            parseParts(DOCM_CONTENT_TYPE, hdlr, filenameDocument);
        else
            parseParts(DOCX_CONTENT_TYPE, hdlr, filenameDocument);
        }    // private void processWordDocument(OfficeHandler hdlr) throws TinyException, IOException

    private void loadContentTypes() throws TinyException
        {
        XmlDocument doc = XmlDocument.parse(openPartStream("[Content_Types].xml"));
        defaultContentTypes = new HashMap<String, String>();
            {
            XmlNodeList list = doc.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default");
            // When an Extension or PartName appears twice, the later entry replaces the earlier
            // one.
            if (list != null)
                for (Iterator it = list.iterator(); it.hasNext(); )
                    {
                    XmlElement element = (XmlElement) it.next();
                    defaultContentTypes.put(element.getAttribute("Extension"), element.getAttribute("ContentType"));
                    }
            }

        overrideContentTypes = new HashMap<String, String>();
            {
            XmlNodeList list = doc.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override");
            if (list != null)
                for (Iterator it = list.iterator(); it.hasNext(); )
                    {
                    XmlElement element = (XmlElement) it.next();
                    overrideContentTypes.put(element.getAttribute("PartName"), element.getAttribute("ContentType"));
                    }
            }
        }

    private Relationships parseRelationships(String filename, OfficeHandler hdlr) throws TinyException
        {
        // A missing .rels part gives an empty set, never null. With a null handler, no feature
        // checks and no timeout checks are made.
        Relationships relationships = new Relationships();
        InputStream stream = openPartStream(filename);
        if (stream == null)
            return relationships;
        XmlDocument rels = XmlDocument.parse(stream);
        XmlNodeList list = rels.selectNodes("rel", "http://schemas.openxmlformats.org/package/2006/relationships", "/rel:Relationships/rel:Relationship");
        if (list != null)
            {
            int relTimeCheck = TIMEOUT_CHECK_INTERVAL;
            for (Iterator it = list.iterator(); it.hasNext(); )
                {
                relTimeCheck = checkTimeout(hdlr, relTimeCheck);
                XmlElement node = (XmlElement) it.next();
                // report unsupported features.
                checkRelationshipNode(node, hdlr);
                relationships.add(new Relationship(node.getAttribute("Id"), node.getAttribute("Type"), node.getAttribute("Target"), node.getAttribute("TargetMode")));
                }
            }
        return relationships;
        }

    private Relationships readRelationships(String filename) throws TinyException
        {
        return parseRelationships(filename, null);
        }

    private void checkRelationshipNode(XmlElement node, OfficeHandler hdlr)
        {
        if (hdlr == null)
            return;
        Map<String, String> attrMap = new HashMap<String, String>();
        for (XmlAttribute attr : node.getAttributes())
            attrMap.put(attr.getName(), attr.getValue());
        FeatureSupportChecker.checkFeatures(node.getName(), attrMap, Collections.singletonList("Relationships"), hdlr.getDocumentContext(), hdlr.getProcessReport());
        }

    private void parseParts(String typeName, XmlHandler hdlr, String defaultFilename) throws TinyException, IOException
        {
        // Default entries carry Extension, not PartName, so for them defaultFilename is used or
        // the entry is skipped.
        XmlNodeList list = getContentTypeNodes(typeName);
        if ((list == null) || (list.size() == 0))
            return;

        // Open PartName attributes
        int parsePartsTimeCheck = TIMEOUT_CHECK_INTERVAL;
        for (Iterator it = list.iterator(); it.hasNext(); )
            {
            // Handlers that are not OfficeHandler run without timeout checks.
            parsePartsTimeCheck = checkTimeout(hdlr instanceof OfficeHandler ? (OfficeHandler) hdlr : null, parsePartsTimeCheck);
            XmlElement ndContentType = (XmlElement) it.next();
            String filename = ndContentType.getAttribute("PartName");
            if ((filename == null) || (filename.length() == 0))
                {
                if (defaultFilename == null)
                    continue;
                filename = defaultFilename;
                }
            // skip glossary parts
            if (filename.toLowerCase().contains("word/glossary/"))
                continue;
            parsePart(filename, typeName, hdlr);
            }
        }

    private void parsePptxParts(String typeName, XmlHandler hdlr, String defaultFilename) throws TinyException, IOException
        {
        XmlNodeList list = getContentTypeNodes(typeName);
        if ((list == null) || (list.size() == 0))
            return;

        PptxHandler pptxParser = (PptxHandler) hdlr;
        // Open PartName attributes
        int parseInnerTimeCheck = TIMEOUT_CHECK_INTERVAL;
        for (Iterator it = list.iterator(); it.hasNext(); )
            {
            parseInnerTimeCheck = throttleTimeout(pptxParser.getProcessReport(), parseInnerTimeCheck);
            XmlElement node = (XmlElement) it.next();
            String filename = node.getAttribute("PartName");
            if ((filename == null) || (filename.length() == 0))
                {
                if (defaultFilename == null)
                    continue;
                filename = defaultFilename;
                }
            if (filename.toLowerCase().indexOf("word/glossary/") != -1)
                continue;
            parsePart(filename, typeName, hdlr);
            // keep the raw part data in the document header.
            pptxParser.getDocumentContext().getDocHeader().addPart(filename, getPartData(filename));
            }
        }

    public String getContentType(String partName)
        {
        return overrideContentTypes.get(partName);
        }

    public String getContentTypeBySuffix(String endOfName)
        {
        // strip leading '.' and '/' characters.
        // what we search should be a complete name clause; i.e. "test.xml" needs to match "test.xml" and "/test/test.xml" but not "/test/atest.xml".
        String find = endOfName.replace("\\", "/").trim();
        // Leading dots and slashes are stripped so relative names compare as plain suffixes. For
        // example, "../test.xml" becomes "test.xml".
        while ((find.length() > 0) && ((find.charAt(0) == '.') || (find.charAt(0) == '/')))
            find = find.substring(1);
        for (Map.Entry<String, String> entry : overrideContentTypes.entrySet())
            {
            String fullname = entry.getKey().replace("\\", "/").trim();
            if (fullname.endsWith(find))
                {
                // This is the character just before the matched suffix. "/a/test.xml" passes
                // because that character is "/". "/atest.xml" is skipped. An index of -1 means the
                // whole key equals the suffix, and that is accepted.
                int index = fullname.length() - find.length() - 1;
                if ((index >= 0) && (fullname.charAt(index) != '/'))
                    {
                    // endOfName might be "test.xml", but override content-type has "/somethingtest.xml" - not a match.
                    Checks.fail();
                    continue;
                    }    // if ((index >= 0) && (fullname.charAt(index) != '/'))
                // When several keys match, the first one found in HashMap order is returned, and
                // that order is unspecified.
                return entry.getValue();
                }    // if (fullname.endsWith(find))
            }    // for (Map.Entry<String, String> entry : overrideContentTypes.entrySet())
        return null;    // not found
        }    // public String getContentTypeBySuffix(String endOfName)

    public String getPartNameByContentType(String contentType)
        {
        // Several parts can share a content type. The key returned is whichever comes first in
        // HashMap order.
        for (Map.Entry<String, String> entry : overrideContentTypes.entrySet())
            if (entry.getValue().equals(contentType))
                return entry.getKey();
        return null;    // not found
        }

    private XmlNodeList getContentTypeNodes(String typeName)
        {
        // look in the "Override" tags first, then in the "Default" tags.
        XmlNodeList list = contentTypesXml.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Override[@ContentType=\"" + typeName + "\"]");
        if ((list != null) && (list.size() > 0))
            return list;
        return contentTypesXml.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types", "/ct:Types/ct:Default[@ContentType=\"" + typeName + "\"]");
        }

    private String getOverrideContentType(String partName)
        {
        //  <Override PartName="/word/diagrams/quickStyle1.xml" ContentType="application/vnd.openxmlformats-officedocument.drawingml.diagramStyle+xml"/>
        XmlElement part = (XmlElement) contentTypesXml.selectNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@PartName=\"" + partName + "\"]");
        if (part == null)
            return null;
        return part.getAttribute("ContentType");
        }

    private int getSlideNumber(String filename)
        {
        int slideIndex = filename.lastIndexOf("slide");
        int dotXmlIndex = filename.lastIndexOf(".xml");
        // The slide number sits between the last "slide" and the last ".xml". For example,
        // "/ppt/slides/slide12.xml" gives "12". A part name without digits there throws
        // NumberFormatException.
        String sub = filename.substring(slideIndex + 5, dotXmlIndex);
        return Integer.parseInt(sub);
        }

    /**
     * Load slides in order.
     *
     * @param typeName slide.
     * @param hdlr     xml handler.
     * @throws TinyException  if on error.
     * @throws IOException on file IO error.
     */
    private void parseSlides(String typeName, XmlHandler hdlr)
            throws TinyException, IOException
        {
        // slides may appear in any order so order them by their number

        // At first, get list of all slide sections
        XmlNodeList list = getContentTypeNodes(typeName);
        if ((list == null) || (list.size() == 0))
            return;

        // Build slides' order mapping
        Map sortedFilenames = new TreeMap();
        // Open PartName attributes
        int slideMapTimeCheck = TIMEOUT_CHECK_INTERVAL;
        for (Iterator it = list.iterator(); it.hasNext(); )
            {
            slideMapTimeCheck = throttleTimeout(((PptxHandler) hdlr).getProcessReport(), slideMapTimeCheck);
            XmlElement node = (XmlElement) it.next();
            String filename = node.getAttribute("PartName");
            // Slides are keyed by the number in their part name and taken in number order, even
            // when the numbers have gaps or do not start at 1. Two parts with the same number keep
            // only the last one.
            sortedFilenames.put(Integer.valueOf(getSlideNumber(filename)), filename);
            }
        String[] filenames = (String[]) sortedFilenames.values().toArray(new String[sortedFilenames.size()]);

        // Load slides in order they appear based on mapping built
        int slideParseTimeCheck = TIMEOUT_CHECK_INTERVAL;
        for (int index = 0; index < filenames.length; ++index)
            {
            slideParseTimeCheck = throttleTimeout(((PptxHandler) hdlr).getProcessReport(), slideParseTimeCheck);
            String filename = filenames[index];
            // A slide number that was never filled leaves a null entry. That entry is skipped, not
            // parsed.
            Checks.check(filename == null);
            // parse slides one after one
            if (filename != null)
                {
                PptxHandler pptxParser = (PptxHandler) hdlr;
                // This marks where this slide's elements begin. The grouping below only looks at
                // elements added by this slide.
                int docLen = pptxParser.getDocumentContext().getElements().size();     // total num of elements before loading slide
                parsePart(filename, typeName, hdlr);
                // move the "floating" elements of this slide together, at the position of the first one
                ArrayList pptxObjects = new ArrayList();
                int posInsert = -1;
                // This pass groups each slide's floating elements into one block, starting where
                // the first of them was. For example, new elements [T1, A1, T2, A2], where A is
                // floating, become [T1, A1, A2, T2]. The elements keep their relative order, and
                // elements before docLen are never touched.
                ListIterator li = pptxParser.getDocumentContext().getElements().listIterator(docLen);
                while (li.hasNext())
                    {
                    Element elemOn = (Element) li.next();
                    if ((elemOn instanceof ElementAbsPosition) ||
                            (elemOn instanceof ElementPptxConnectorShape))
                        {
                        if (posInsert == -1)
                            posInsert = li.previousIndex();    //insert in order
                        pptxObjects.add(elemOn);
                        li.remove();
                        }
                    }
                //re-insert
                if (pptxObjects.size() > 0)
                    pptxParser.getDocumentContext().getElements().addAll(posInsert, pptxObjects);
                }
            }    // for (int index = 0; index < filenames.length; ++index)
        }    // private void parseSlides(String typeName, XmlHandler hdlr)

    // add the media images of the presentation.
    private void addPptxMedia(DocHeader header)
        {
        int ptCtr;
        for (ptCtr = 0; ptCtr < parts.size(); ++ptCtr)
            {
            ZipEntry file = parts.get(ptCtr);
            String fileName = file.getName();
            if (fileName.startsWith("ppt\\media\\"))
                {
                // The part name without its extension becomes the image name, and the extension
                // gives the type. For example, "ppt\media\image1.png" gives the name
                // "ppt\media\image1" and the type ".png".
                int periodInd = fileName.lastIndexOf('.');
                String name = fileName.substring(0, periodInd);
                try
                    {
                    header.addImage(name, HtmlImage.stringToType(fileName.substring(fileName.lastIndexOf("."))), file.getData(), false);
                    }
                catch (IllegalArgumentException e)
                    {
                    // An image with an unsupported extension is logged and left out. The remaining
                    // media are still added.
                    LOG.error("Unsupported image type in PPTX media: " + fileName, e);
                    }
                }
            }
        }    // private void addPptxMedia(DocHeader header)

    private void addPptxTags(DocHeader header)
        {
        int ptCtr;
        for (ptCtr = 0; ptCtr < parts.size(); ++ptCtr)
            {
            ZipEntry file = parts.get(ptCtr);
            String fileName = file.getName();
            // Tag parts are stored under their ZIP names, with "\" separators.
            if (fileName.startsWith("ppt\\tags\\"))
                header.addPart(fileName, file.getData());
            }    // for (ptCtr = 0; ptCtr < parts.size(); ++ptCtr)
        }    // private void addPptxTags(DocHeader header)

    private class ElementPositionComparator implements Comparator
        {
        //compare elements by their positioning
        @Override
        public int compare(Object o1, Object o2)
            {
            ElementAbsPosition elem1 = (ElementAbsPosition) o1;
            ElementAbsPosition elem2 = (ElementAbsPosition) o2;
            // Elements are ordered by top, then by left.
            int rtn = elem1.getTop() - elem2.getTop();
            if (rtn != 0)
                return rtn;
            return elem1.getLeft() - elem2.getLeft();
            }
        }

    @SuppressWarnings("Duplicates")
    private void parsePart(String filename, String contentType, XmlHandler hdlr) throws TinyException, IOException
        {
        OfficeHandler officeHdlr = null;
        if (hdlr instanceof OfficeHandler)
            officeHdlr = (OfficeHandler) hdlr;
        if (hdlr instanceof OfficeXmlParser)
            ((OfficeXmlParser) hdlr).setContentType(contentType);

        // A leading "/" is removed so the name matches relationship targets and ZIP entry names.
        // For example, "/word/header1.xml" becomes "word/header1.xml".
        filename = filename.trim();
        if (filename.startsWith("/"))
            filename = filename.substring(1).trim();
        // note the file without the leading /
        currentRelId = "";
        for (Iterator<Relationship> itRel = partRels.iterator(); itRel.hasNext(); )
            {
            Relationship rel = itRel.next();
            String relFilename;
            // Relationship targets are relative to the main part's folder. For example,
            // "theme/theme1.xml" in a workbook is compared as "xl/theme/theme1.xml".
            if ((fileType == 9) ||
                    (fileType == 11))
                relFilename = "xl/" + rel.getTarget(); //xl/theme/theme1.xml
            else if ((fileType == 8) ||
                    (fileType == 12))
                relFilename = "word/" + rel.getTarget();
            else
                relFilename = "ppt/" + rel.getTarget();
            if (filename.equals(relFilename))
                {
                currentRelId = rel.getId();
                break;
                }
            }

        // See if we need to get a relationships file.
        int pos = filename.lastIndexOf('/');
        if (pos == -1)
            pos = filename.lastIndexOf('\\');
        Checks.check(pos == -1);
        // For example, "xl/worksheets/sheet1.xml" gives "xl/worksheets/_rels/sheet1.xml.rels".
        String relPartFilename = filename.substring(0, pos + 1) + "_rels/" + filename.substring(pos + 1) + ".rels";

        // While this part is parsed, getRelationshipById and getRelationshipByType resolve against
        // this part's own relationships. parseRelationships returns an empty set when the part has
        // no .rels file.
        activeRels = parseRelationships(relPartFilename, officeHdlr);
        if (activeRels != null)
            {
            for (Iterator<Relationship> it = activeRels.iterator(); it.hasNext(); )
                {
                Relationship rel = it.next();
                String type = rel.getType();
                // Drawings are parsed before the part that refers to them. The drawing path is
                // built relative to xl/worksheets.
                if (type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing"))
                    parseDrawing(rel, hdlr);
                //Embedded Fonts
                else if (properties.getBoolean("use.embedded-fonts"))
                    if (type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/font"))
                        if (hdlr instanceof EmbeddedFontHandler)
                            addEmbeddedFont(rel, (EmbeddedFontHandler) hdlr);
                }
            }    // if (activeRels != null)
        // This is set after the relationships loop because parseDrawing overwrites currentFilename
        // with the drawing's name.
        currentFilename = filename;
        XmlParser.parse(openPartStream(filename), hdlr);
        // From here on, relationship lookups fall back to the package-level partRels.
        activeRels = null;
        }    // private void parsePart(String filename, String contentType, XmlHandler hdlr)

    private void parseDrawing(Relationship rel, XmlHandler hdlr) throws IOException
        {
        //worksheet relationship xxx.xml.rels
        //<Relationship Id="rId3" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing" Target="../drawings/drawing1.xml"/>
        String drawFilename = PathUtil.combine("xl/worksheets", rel.getTarget());

        //drawing relationship
        int pos = drawFilename.lastIndexOf('/');
        Checks.check(pos == -1);
        String relDrawFilename = drawFilename.substring(0, pos + 1) + "_rels/" + drawFilename.substring(pos + 1) + ".rels";

        // Parse drawing relationship part
        drawingRels = readRelationships(relDrawFilename);

        // parse the drawing under the drawing content type.
        ContentTypeSaver ctSaver = new ContentTypeSaver(hdlr).begin("application/vnd.openxmlformats-officedocument.drawing+xml");

        currentFilename = drawFilename;
        ((XlsxHandler) hdlr).currentDrawingRel = rel;
        XmlParser.parse(openPartStream(drawFilename), hdlr);
        ((XlsxHandler) hdlr).currentDrawingRel = null;

        // restore the previous content type.
        ctSaver.end();
        }

    private void addEmbeddedFont(Relationship rel, EmbeddedFontHandler hdlr)
        {
        // Font targets are relative to the word folder.
        String drawFilename = PathUtil.combine("word", rel.getTarget());
        byte[] fontBytes = getPartData(drawFilename);

        //use relationship id as the FontWeight is unknown - we'll read this info from the parts itself
        hdlr.addFont(rel.getId(), fontBytes, rel.getTarget());
        }

    /**
     * Check for a timeout and throw an exception if so.
     *
     * @param hdlr     the office handler containing the report process
     * @param countdown an integer to reduce the cost of even running checkTimeout.
     * @return the updated countdown.
     */
    private static int checkTimeout(OfficeHandler hdlr, int countdown)
        {
        // With no handler there is no report to check, so the countdown is returned unchanged.
        if (hdlr == null)
            return countdown;
        return throttleTimeout(hdlr.getProcessReport(), countdown);
        }    // private static int checkTimeout(OfficeHandler hdlr, int countdown)

    /**
     * Check for a timeout and throw an exception if so.
     *
     * @param proc     the report process
     * @param countdown an integer to reduce the cost of even running checkTimeout.
     * @return the updated countdown.
     */
    private static int throttleTimeout(ProcessReport proc, int countdown)
        {
        if (proc == null)
            return countdown;
        return ProcessReport.checkTimeoutThrottled(proc, countdown);
        }    // private static int throttleTimeout(ProcessReport proc, int countdown)

    private InputStream openPartStream(String filename)
        {
        // A missing part gives a null stream, not an exception.
        byte[] data = getPartData(filename);
        if (data != null)
            return new ByteArrayInputStream(data);
        return null;
        }

    public byte[] getPartData(String filename)
        {
        // Names are normalized before comparing, so "/" and "\" forms of the same path find the
        // same entry. The first match is returned, and a missing part gives null.
        filename = PathUtil.normalize(filename);
        for (int ind = 0; ind < parts.size(); ind++)
            {
            ZipEntry file = parts.get(ind);
            if (file.getName().equals(filename))
                return file.getData();
            }
        return null;
        }    // public byte[] getPartData(String filename)

    public List<String> getPartNames()
        {
        List<String> names = new ArrayList<String>();
        for (int ind = 0; ind < parts.size(); ind++)
            {
            ZipEntry file = parts.get(ind);
            names.add(file.getName());
            }
        return names;
        }

    public void clearParts()
        {
        // After this, getPartData returns null for every name.
        parts.clear();
        if (activeRels != null)
            activeRels.clear();
        if (pageHeaders != null)
            pageHeaders.clear();
        if (drawingRels != null)
            drawingRels.clear();
        }
    }
