/*
 * Reads an Office Open XML zip package held in memory and feeds its XML parts, in a fixed order
 * per format, to SAX handlers that build a document model. The constructor reads every zip entry
 * and parses [Content_Types].xml, and when no format code is given it detects one from the main
 * part's content type. loadInto then runs the word-processing, spreadsheet or presentation
 * sequence. Each sequence reads the main part's relationships into m_rels, looks parts up by
 * content type and passes each one to loadPart. loadPart sets the current relationship id, part
 * name and part relationships, so handlers can call getRelationship, getCurrentPartName and
 * setPageHeader while they parse. VBA projects, pivot table and pivot record parts and some
 * presentation settings are stored as raw bytes on the document header instead of being parsed.
 */
package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.PivotCacheRecords;
import net.evsavo.document.element.excel.PivotTable;
import net.evsavo.env.Checks;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.pptx.ParseContext;
import net.evsavo.format.xlsx.PivotCacheHandler;
import net.evsavo.format.xlsx.WorkbookXmlParser;
import net.evsavo.util.AssertException;
import net.evsavo.util.PathUtil;

/**
 Loads the parts of an OOXML package (docx, xlsx, pptx and their macro enabled variants) into an office parser,
 resolving content types and relationships and collecting macros and blind copy files.
 */

public class OoxmlPackageLoader {

    /**
     * Returns the header that setPageHeader stored under a relationship id, or null when nothing
     * was stored under that key.
     */
    public Object getPageHeader(Object partName) {
        return m_pageHeaders.get(partName);
    }

    /**
     * Stores the header under currentRele, the relationship id of the part loadPart is parsing, so
     * a header parsed from a part can be found again by that part's id; when no main relationship
     * targets the part, the key is the empty string.
     */
    public void setPageHeader(PageHeader pg) {
        m_pageHeaders.put(currentRele, pg);
    }

    /**
     * While loadPart parses a part that has its own relationships file, ids resolve against that
     * file; otherwise, including between parts, they resolve against the main part's relationships
     * in m_rels.
     */
    public Relationship getRelationship(String id) {
		if (relsPart2 != null) {
			return relsPart2.getRelationship(id);
		} else {
            return m_rels.getRelationship(id);
        }
    }
    /**
     * Returns null both when the part is absent and when parsing fails; in the second case the
     * exception text goes to standard output instead of propagating.
     */
    public RelationshipsPart readRelationshipsSafely(String partName) {
        try {
            return readRelationships(partName);
        } catch (TinyException e) {
            System.out.println("Tiny Exception " + e.toString());
            return null;
        }
    }

    /**
     * Resolves against sheetRels, the relationships of the last drawing part that loadPart read,
     * so during a drawing parse it answers for that drawing.
     */
    public Relationship getRecordsRelationship(String id) {
        return sheetRels.getRelationship(id);
    }

    /**
     * During a drawing parse this is the drawing's resolved name; otherwise it is the part being
     * parsed.
     */
    public String getCurrentPartName() {
        return PathUtil.normalizePath(currentPartName);
    }

    /**
     * All zip entries are held in memory for the loader's lifetime, and every later part lookup
     * searches this list. A templateType of 0 means detect the format from the content types; any
     * other value is taken as given without checking.
     */
    public OoxmlPackageLoader(int templateType, InputStream in) throws IOException, TinyException {
        m_entries = ZipReader.readEntries(in);

        // [Content_Types].xml is parsed once here for the XPath queries; loadContentTypes parses
        // it again later to fill its lookup maps.
        m_document = DomDocument.parse(getPartStream("[Content_Types].xml"));
        // if we don't know the template type we can figure it out by the base content types
        if (templateType == 0) // just figure out the type
            detectTemplateType();
        else
            m_templateType = templateType;

        m_pageHeaders = new HashMap();
    }

    /**
     * Probes the parsed content types for six main-part types in a fixed order: spreadsheet, macro
     * spreadsheet, word-processing, macro word-processing, presentation, macro presentation. For
     * each type it checks a Default entry and then an Override entry. The first hit sets the code
     * to 9, 11, 8, 12, 10 or 13 respectively. For example, a package whose Override names the
     * plain word-processing main type fails the four spreadsheet probes and the word Default
     * probe, then matches and gets 8. When no probe matches, control reaches the assertion.
     */
    private void detectTemplateType() {
        String mainDocumentContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
        String temp = "/ct:Types/ct:Default[@ContentType=\"" + mainDocumentContentType + "\"]";
        if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                temp) == null) {
            temp = "/ct:Types/ct:Override[@ContentType=\"" + mainDocumentContentType + "\"]";
            if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    temp) == null) {
                mainDocumentContentType = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
                temp = "/ct:Types/ct:Default[@ContentType=\"" + mainDocumentContentType + "\"]";
                if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                        temp) == null) {
                    temp = "/ct:Types/ct:Override[@ContentType=\"" + mainDocumentContentType + "\"]";
                    if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                            temp) == null) {
                        mainDocumentContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
                        temp = "/ct:Types/ct:Default[@ContentType=\"" + mainDocumentContentType + "\"]";
                        if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                temp) == null) {
                            temp = "/ct:Types/ct:Override[@ContentType=\"" + mainDocumentContentType + "\"]";
                            if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                    temp) == null) {
                                mainDocumentContentType = "application/vnd.ms-word.document.macroEnabled.main+xml";
                                temp = "/ct:Types/ct:Default[@ContentType=\"" + mainDocumentContentType + "\"]";
                                if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                        temp) == null) {
                                    temp = "/ct:Types/ct:Override[@ContentType=\"" + mainDocumentContentType + "\"]";
                                    if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                            temp) == null) {
                                        mainDocumentContentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
                                        temp = "/ct:Types/ct:Default[@ContentType=\"" + mainDocumentContentType + "\"]";
                                        if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                                temp) == null) {
                                            temp = "/ct:Types/ct:Override[@ContentType=\"" + mainDocumentContentType + "\"]";
                                            if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                                    temp) == null) {
                                                mainDocumentContentType = "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml";
                                                temp = "/ct:Types/ct:Default[@ContentType=\"" + mainDocumentContentType + "\"]";
                                                if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                                        temp) == null) {
                                                    temp = "/ct:Types/ct:Override[@ContentType=\"" + mainDocumentContentType + "\"]";
                                                    if (m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                                            temp) == null) {
                                                        AssertException._assert(false);
                                                    } else
                                                        m_templateType = 13;
                                                } else
                                                    m_templateType = 13;
                                            } else
                                                m_templateType = 10;
                                        } else
                                            m_templateType = 10;
                                    } else
                                        m_templateType = 12;
                                } else
                                    m_templateType = 12;
                            } else
                                m_templateType = 8;
                        } else
                            m_templateType = 8;
                    } else
                        m_templateType = 11;
                } else
                    m_templateType = 11;
            } else
                m_templateType = 9;
        } else
            m_templateType = 9;
    }

    public int getTemplateType() {
        return m_templateType;
    }

    /**
     * Records the format code in the header before loading, then dispatches by code; a code
     * outside 8 to 13 loads no parts, but normalize still runs on the document.
     */
    public void loadInto(OfficeParser officeParser) throws IOException, TinyException {
        officeParser.getDocument().getHeader().setTemplateFormat(m_templateType);
        switch (m_templateType) {
        case 8: // docx
        case 12: // docm
            loadDocument(officeParser);
            break;

        case 9: // xlsx
        case 11: // xlsm
            loadWorkbook(officeParser);
            break;

        case 10: // pptx
        case 13: // pptm
            loadPresentation(officeParser);
            break;
        }
        officeParser.getDocument().normalize();
    }

    /**
     * Content types and ppt/_rels/presentation.xml.rels are read first, because loadPart matches
     * every part against m_rels to find its relationship id. Masters and layouts are parsed before
     * the slides, and macros are loaded before the slides as well. The header is marked complete
     * and bodies are converted only after every slide is in.
     */
    private void loadPresentation(OfficeParser officeParser) throws TinyException, IOException {
        loadContentTypes();

        m_rels = readRelationships("ppt/_rels/presentation.xml.rels");

        String mainDocumentContentType;
        if (m_templateType == 13)
            mainDocumentContentType = "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml";
        else
            mainDocumentContentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
        // The macro-enabled main type is chosen only for code 13; the main part is parsed before
        // the properties, theme and settings parts.
        loadParts(mainDocumentContentType, officeParser, null);

        // load the documents properties (meta data)
        loadParts("application/vnd.openxmlformats-package.core-properties+xml", officeParser,
                null);

        // load the default theme for the document
        loadParts("application/vnd.openxmlformats-officedocument.theme+xml", officeParser,
                null);
        // load the presentation tags
        loadParts("application/vnd.openxmlformats-officedocument.presentationml.tags+xml",
                officeParser, null);
        // style of tables to use.
        loadParts("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml",
                officeParser, null);
        // presProps is parsed and also kept as raw bytes in the header; officeParser must be a
        // ParseContext here, since loadPartsAndBlobs casts it.
        loadPartsAndBlobs("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", officeParser, null);
        loadParts("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml",
                officeParser, null);

        // load the slide masters and layouts before the slides
        loadParts("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml",
                officeParser, null);
        loadParts("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml",
                officeParser, null);

        // The prefix uses a backslash; getPartBytes passes every name through
        // PathUtil.normalizePath before comparing it with the zip entry names.
        loadVbaMacros(officeParser, "ppt\\");

        // load the slides in order, grouping each slide's positioned elements together
        loadSlides("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", officeParser);

        // save the viewProps parts as blind copy files
        for (Iterator iter = m_rels.iterator(); iter.hasNext(); ) {
            Relationship model = (Relationship)iter.next();
            if (!model.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps"))
                continue;
            // viewProps was already parsed above and is also stored here as raw bytes under its
            // prefixed name, for example ppt\viewProps.xml for a target of viewProps.xml.
            String partName = "ppt\\" + model.getTarget();
            byte[] data = getPartBytes(partName);
            officeParser.getDocument().getHeader().addBlindCopyFile(partName, data);
        }
        officeParser.getDocument().getHeader().headerComplete(true);
        officeParser.getDocument().convertToParaBodies();
    }

    /**
     * Parse order matters: styles and shared strings come before the workbook part, and the
     * workbook part is parsed before its ElementWorkbook is read for sheets and pivot caches
     * below. officeParser must also be a SheetParser and a WorkbookXmlParser, because it is cast
     * to both.
     */
    private void loadWorkbook(OfficeParser officeParser) throws TinyException, IOException {
        loadContentTypes();

        m_rels = readRelationships("xl/_rels/workbook.xml.rels");

        // load various document properties
        loadParts("application/vnd.openxmlformats-package.core-properties+xml", officeParser,
                null);

        // load the base theme for the document
        loadParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeXmlHandler(this, officeParser.getTheme()),
                null);

        loadParts("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml",
                officeParser, null);

        loadParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", officeParser, null);

        String mainDocumentContentType;
        if (m_templateType == 11)
            mainDocumentContentType = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
        else
            mainDocumentContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
        // Code 11 selects the macro-enabled main content type; any other code selects the plain
        // spreadsheet type.
        loadParts(mainDocumentContentType, officeParser, null);

        ElementWorkbook wb = officeParser.getDocument().getHeader().getWorkbook();

        loadVbaMacros(officeParser, "xl\\");
        // load the pivot cache definitions referenced by the workbook
        for (Iterator iter = m_rels.iterator(); iter.hasNext(); ) {
            Relationship model = (Relationship)iter.next();
            // Only relationships whose type ends in pivotCacheDefinition are loaded;
            // loadPivotCacheDefinition ignores every other workbook relationship.
            loadPivotCacheDefinition(model, wb);
        }

        // Each sheet is found through its relationship id in m_rels; the target, such as
        // worksheets/sheet1.xml, is relative to xl.
        for (int i = 0; i < wb.getNumSheets(); i++) {
            String id = wb.getSheet(i).getId();
            Relationship rel = m_rels.getRelationship(id);
            // The sheet index and beforeParseSheet call that follow must come before loadPart, so
            // the parser is prepared for sheet i before its part is read.
            String partName = rel.getTarget();
            ((SheetParser)officeParser).setSheetNumber(i);
            ((SheetParser)officeParser).beforeParseSheet();
            loadPart("/xl/" + partName, officeParser);

            ElementWorksheet sheet = ((WorkbookXmlParser)officeParser).worksheetAccess();

            // Keeps only the file name: worksheets/sheet1.xml gives sheet1.xml, whose
            // relationships are in xl/worksheets/_rels/sheet1.xml.rels. This local variable
            // shadows the sheetRels field, which only loadPart sets, for drawings.
            String sheetFileName = partName.substring(partName.lastIndexOf('/') + 1, partName.length());
            RelationshipsPart sheetRels = readRelationships("xl/worksheets/_rels/" + sheetFileName + ".rels");
            // next load table rels
            for (int pos = 0; ((WorkbookXmlParser)officeParser).worksheetAccess().getTbPart(pos) != null; pos++) {
                // Table ids are read until getTbPart returns null; each id is resolved through the
                // sheet's relationships to a target such as ../tables/table1.xml.
                String tbid = sheet.getTbPart(pos);
                if (tbid != null && sheetRels != null) {
                    Relationship model = sheetRels.getRelationship(tbid);
                    partName = model.getTarget();
                }
                // Only the file name of the target is kept and placed under xl/tables, so
                // ../tables/table1.xml becomes /xl/tables/table1.xml; loadPart strips the leading
                // slash.
                partName = "/xl/tables/" + partName.substring(partName.lastIndexOf('/') + 1, partName.length());
                loadPart(partName, officeParser);
            }

            // Pivot tables are looked for only when the sheet has a relationships part.
            if (sheetRels != null) {
                for (Iterator iter = sheetRels.iterator(); iter.hasNext(); ) {
                    Relationship model = (Relationship)iter.next();
                    loadPivotTable(model, wb, sheet);
                }
            }
        }
    }

    /**
     * Workbook relationship targets are relative to xl, so pivotCache/pivotCacheDefinition1.xml is
     * loaded from xl/pivotCache/pivotCacheDefinition1.xml; the relationship id selects the
     * matching cache in the workbook.
     */
    private void loadPivotCacheDefinition(Relationship model, ElementWorkbook wb) throws TinyException, IOException {
        String id = model.getId();
        String type = model.getType();
        String partName = model.getTarget();
        if (type.endsWith("relationships/pivotCacheDefinition"))
            loadPivotCache(id, "xl/" + partName, wb);
    }

    /**
     * Sheet relationship targets start with a parent step, and dropping the first two characters
     * puts them under xl: ../pivotTables/pivotTable1.xml becomes xl/pivotTables/pivotTable1.xml.
     */
    private void loadPivotTable(Relationship model, ElementWorkbook wb, ElementWorksheet sheet) throws TinyException {
        String id = model.getId();
        String type = model.getType();
        String partName = model.getTarget();
        if (type.endsWith("relationships/pivotTable")) {
            loadPivotTableFile(id, "xl" + partName.substring(2), sheet, wb);
        }
    }

    /**
     * The pivot table part is kept as raw bytes rather than parsed; it is attached to the sheet
     * first and then linked to its cache definition through its own relationships.
     */
    private void loadPivotTableFile(String id, String filename, final ElementWorksheet sheet, ElementWorkbook wb) throws TinyException {
        byte[] data = getPartBytes(filename);
        PivotTable pt = new PivotTable(id, data);
        sheet.addPivotTable(pt);
        loadPivotTableRels(filename, pt, wb);
    }

    /**
     * The relationships file sits in xl/pivotTables/_rels and is named after the table file, for
     * example pivotTable1.xml.rels; a missing file leaves the table without a cache target.
     */
    private void loadPivotTableRels(String tableFile, PivotTable pt, ElementWorkbook wb) throws TinyException {
        String filename = tableFile.substring(tableFile.lastIndexOf("/") + 1);
        RelationshipsPart rels = readRelationships("xl/pivotTables/_rels/" + filename + ".rels");
        if (rels == null)
            return;

        for (Iterator iter = rels.iterator(); iter.hasNext(); ) {
            Relationship model = (Relationship)iter.next();
            setCacheTarget(model, pt, wb);
        }
    }

    /**
     * Stores the cache definition target exactly as written in the relationship, without resolving
     * it to a full part name.
     */
    private void setCacheTarget(Relationship model, PivotTable pt, ElementWorkbook wb) {
        String type = model.getType();
        String filename = model.getTarget();
        if (type.endsWith("relationships/pivotCacheDefinition"))
            pt.setCacheTarget(filename);
    }

    /**
     * Looks up the workbook's cache by relationship id and parses the definition part into it with
     * PivotCacheHandler. The record parts named in the definition's relationships are then
     * attached to it as raw bytes.
     */
    private void loadPivotCache(String id, String filename, ElementWorkbook wb) throws TinyException, IOException {
        PivotCache cache = wb.getPivotCacheByRId(id);
        loadPart(filename, new PivotCacheHandler(cache));
        loadPivotCacheRels(filename, cache);
    }

    /**
     * A definition at xl/pivotCache/pivotCacheDefinition1.xml has its relationships at
     * xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels; when that file is absent the cache gets
     * no records.
     */
    private void loadPivotCacheRels(String cacheFile, PivotCache cache) throws TinyException {
        String filename = cacheFile.substring(cacheFile.lastIndexOf("/") + 1);
        RelationshipsPart rels = readRelationships("xl/pivotCache/_rels/" + filename + ".rels");
        if (rels == null)
            return;

        for (Iterator iter = rels.iterator(); iter.hasNext(); ) {
            Relationship model = (Relationship)iter.next();
            loadCacheRecords(model, cache);
        }
    }

    /**
     * Record targets are taken relative to xl/pivotCache, so pivotCacheRecords1.xml is read from
     * xl/pivotCache/pivotCacheRecords1.xml.
     */
    private void loadCacheRecords(Relationship model, PivotCache cache) {
        String id = model.getId();
        String type = model.getType();
        String filename = model.getTarget();
        if (type.endsWith("relationships/pivotCacheRecords"))
            addCacheRecords(id, "xl/pivotCache/" + filename, cache);
    }

    /**
     * Records are stored as raw bytes; if the part is missing, getPartBytes gives null and that
     * null is passed on as the data.
     */
    private void addCacheRecords(String id, String filename, PivotCache cache) {
        PivotCacheRecords cacheRecords = new PivotCacheRecords(id, getPartBytes(filename));
        cache.addRecords(cacheRecords);
    }


    /**
     * Scans the main part's relationships for VBA projects; partPrefix is the folder the main
     * part's targets are relative to, such as word\. Each project is added to the header as raw
     * bytes, together with its raw relationships file and every related wordVbaData part.
     */
    private void loadVbaMacros(OfficeParser officeParser, String partPrefix) throws TinyException {
        for (Iterator iter = m_rels.iterator(); iter.hasNext(); ) {
            Relationship model = (Relationship)iter.next();
            String type = model.getType();
            if (!type.equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject"))
                continue;

            String partName = partPrefix + model.getTarget();
            byte[] macro = getPartBytes(partName);
            OfficeMLMacro macroFile = new OfficeMLMacro(model.getTarget(), macro);
            officeParser.getDocument().getHeader().addMacro(macroFile);
            // The project's relationships sit in the prefix folder's _rels, for example
            // word\_rels\vbaProject.bin.rels for the target vbaProject.bin; without that file the
            // macro is kept with no extra files.
            partName = partPrefix + "_rels\\" + model.getTarget() + ".rels";
            RelationshipsPart macroRels = readRelationships(partName);
            if (macroRels == null)
                continue;
            macroFile.setRelsFileContents(getPartBytes(partName));
            for (Iterator iter2 = macroRels.iterator(); iter2.hasNext(); ) {
                Relationship model2 = (Relationship)iter2.next();
                String type2 = model2.getType();
                if (!type2.equals("http://schemas.microsoft.com/office/2006/relationships/wordVbaData"))
                    continue;
                partName = partPrefix + model2.getTarget();
                byte[] data = getPartBytes(partName);
                // Override part names in [Content_Types].xml start with a slash and use forward
                // slashes, so word\vbaData.xml is looked up as /word/vbaData.xml; the content type
                // is null when no Override matches.
                partName = "/" + partName.replace('\\', '/');
                String contentType = getPartContentType(partName);
                // The stored name keeps the prefix form with a backslash, not the slash form used
                // for the lookup.
                macroFile.addFile(new OfficeMLMacro.MacroFile(partPrefix + model2.getTarget(), data, contentType));
            }
        }
    }

    /**
     * Properties, settings, fonts, theme, numbering and styles are parsed before footnotes,
     * headers and footers, and those come before the main part; macros are loaded just before the
     * main part.
     */
    private void loadDocument(OfficeParser officeParser) throws TinyException, IOException {
	    // set for all OOXML documents
        officeParser.getDocument().getHeader().getUseIndentAsNumberingTabStop().setValueNoDirty(true);

        loadContentTypes();

        m_rels = readRelationships("word/_rels/document.xml.rels");

        // load various document properties
        loadParts("application/vnd.openxmlformats-officedocument.extended-properties+xml", officeParser,
                null);

        loadParts("application/vnd.openxmlformats-package.core-properties+xml", officeParser,
                null);

        // load the document settings
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", officeParser,
                null);
        // load the font table
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", officeParser, null);

        // load the default theme for the document
        loadParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeXmlHandler(this, officeParser.getTheme()),
                null);
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", officeParser,
                null);
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", officeParser, null);
        // load footnotes, headers and footers before the main document
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml", officeParser,
                null);
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", officeParser,
                null);
        loadParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", officeParser,
                null);

        loadVbaMacros(officeParser, "word\\");
        String mainDocumentContentType;
        if (m_templateType == 12)
            mainDocumentContentType = "application/vnd.ms-word.document.macroEnabled.main+xml";
        else
            mainDocumentContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
        // When the main content type matches only a Default entry, that entry has no PartName, so
        // word/document.xml is used as the part name.
        loadParts(mainDocumentContentType, officeParser, "word/document.xml");
    }

    /**
     * Rebuilds both lookup maps from a fresh parse of [Content_Types].xml on each load.
     * getOverrideContentType and getPartNameForContentType read m_overrideTypes, which is null
     * until this has run. A repeated Extension or PartName keeps the content type of its last
     * entry.
     */
    private void loadContentTypes() throws TinyException {
        DomDocument dom = DomDocument.parse(getPartStream("[Content_Types].xml"));
        // get extension content types
        m_contentTypes = new HashMap();
        NodeList nl = dom.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default");
        if (nl != null)
            for (Iterator iter = nl.iterator(); iter.hasNext(); ) {
                DomElement el = (DomElement)iter.next();
                m_contentTypes.put(el.getAttribute("Extension"), el.getAttribute("ContentType"));
            }
        // get override content types
        m_overrideTypes = new HashMap();
        nl = dom.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
               "/ct:Types/ct:Override");
        if (nl != null)
            for (Iterator iter = nl.iterator(); iter.hasNext(); ) {
                DomElement el = (DomElement)iter.next();
                m_overrideTypes.put(el.getAttribute("PartName"), el.getAttribute("ContentType"));
            }
    }

    /**
     * Returns null when the part is absent from the package; otherwise it returns a possibly empty
     * set built from every Relationship element, with TargetMode converted by
     * Relationship.parseMode.
     */
    private RelationshipsPart readRelationships(String partName) throws TinyException {
        InputStream in = getPartStream(partName);
        if (in == null)
            return null;
        DomDocument dom = DomDocument.parse(in);
        RelationshipsPart rels = new RelationshipsPart();
        NodeList nl = dom.selectNodes("rel", "http://schemas.openxmlformats.org/package/2006/relationships",
               "/rel:Relationships/rel:Relationship");
        Checks.trap(nl == null); // omitting the whole section is valid (if there is no <Relationship>)
        if (nl != null)
            for (Iterator iter = nl.iterator(); iter.hasNext(); ) {
                DomElement el = (DomElement)iter.next();
                rels.addRelationship(new Relationship(el.getAttribute("Id"), el.getAttribute("Type"), el.getAttribute("Target"), Relationship.parseMode(el.getAttribute("TargetMode"))));
            }
        return rels;
    }

    /**
     * Gets the Override entries for the content type, or the Default entries if there are none,
     * and parses each named part with handler in document order. An entry with no PartName, as a
     * Default entry has, is loaded as defaultPart when one is given and skipped otherwise. A part
     * whose name contains word/glossary/, in any letter case, is skipped.
     */
    private void loadParts(final String CONTEXT_TYPE, XmlEventHandler handler, String defaultPart) throws TinyException, IOException {
        NodeList nl = getContentTypeElements(CONTEXT_TYPE);
        if (nl == null || nl.size() == 0)
            return; // no parts of this content type

        for (Iterator iter = nl.iterator(); iter.hasNext(); ) {
            DomElement el = (DomElement)iter.next();
            String filename = el.getAttribute("PartName");
            if (filename == null || filename.length() == 0) {
                if (defaultPart == null)
                    continue;
                filename = defaultPart;
            }

            // glossary parts are skipped
            if (filename.toLowerCase().indexOf("word/glossary/") != -1)
                continue;

            loadPart(filename, handler);
        }
    }

    /**
     * Selects parts the same way loadParts does, but also stores each loaded part as raw bytes in
     * the header, under its name as written in the content types; handler must be a ParseContext,
     * since it is cast before the loop.
     */
    private void loadPartsAndBlobs(final String CONTEXT_TYPE, XmlEventHandler handler, String defaultPart) throws TinyException, IOException {
        NodeList nl = getContentTypeElements(CONTEXT_TYPE);
        if (nl == null || nl.size() == 0)
            return; // no parts of this content type

        ParseContext dhandler = (ParseContext)handler;
        for (Iterator iter = nl.iterator(); iter.hasNext(); ) {
            DomElement el = (DomElement)iter.next();
            String filename = el.getAttribute("PartName");
            if (filename == null || filename.length() == 0) {
                if (defaultPart == null)
                    continue;
                filename = defaultPart;
            }
            // glossary parts are skipped
            if (filename.toLowerCase().indexOf("word/glossary/") != -1)
                continue;

            loadPart(filename, handler);
            // save off as a blob also
            dhandler.getDocument().getHeader().addBlindCopyFile(filename, getPartBytes(filename));
        }
    }

   /**
    * Exact lookup by part name as written in [Content_Types].xml, which for Override entries
    * starts with a slash; null when no Override has that name.
    */
   public String getOverrideContentType(String partName) {
        return (String)m_overrideTypes.get(partName);
    }

    /**
     * Returns the first Override part whose content type equals the argument, or null. HashMap
     * iteration order is unspecified, so when several parts share one type, which one comes back
     * is not fixed.
     */
    public String getPartNameForContentType(String contentType) {
        String partName = null;
       for (Iterator iter = m_overrideTypes.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
           if (entry.getValue().equals(contentType)) {
               partName = (String)entry.getKey();
               break;
           }
        }
       return partName;
    }

    /**
     * Override entries take priority: Default entries are consulted only when no Override names
     * this content type, so the two kinds never appear together in one result.
     */
    private NodeList getContentTypeElements(String CONTEXT_TYPE) {
        // get both override and extension matches
        String temp = "/ct:Types/ct:Override[@ContentType=\"" + CONTEXT_TYPE + "\"]";
        NodeList nl = m_document.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                temp);
        if (nl == null || nl.size() == 0) {
            temp = "/ct:Types/ct:Default[@ContentType=\"" + CONTEXT_TYPE + "\"]";
            nl = m_document.selectNodes("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    temp);
        }
        return nl;
    }

    /**
     * Matches an Override entry by exact part name, so the name must be in package form, such as
     * /word/vbaData.xml.
     */
    private String getPartContentType(String partName) {
        String temp = "/ct:Types/ct:Override[@PartName=\"" + partName + "\"]";
        DomElement el = (DomElement)m_document.selectSingleNode("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                temp);
        if (el == null)
            return null;
        return el.getAttribute("ContentType");
    }

    /**
     * Takes the text between the last occurrence of slide and .xml. For /ppt/slides/slide12.xml
     * that is 12, because the last occurrence is the one in slide12, not the one in slides. A name
     * with no digits there makes parseInt throw NumberFormatException.
     */
    private int getSlideNumber(String slideName) {
        int posPer = slideName.lastIndexOf("slide");
        int posPer2 = slideName.lastIndexOf(".xml");
        return Integer.parseInt(slideName.substring(posPer + 5, posPer2));
    }

    /**
     * Slides are parsed in slide-number order rather than content-type order. After each slide,
     * its absolutely positioned elements are gathered into one run in the document body.
     */
    private void loadSlides(final String CONTEXT_TYPE, XmlEventHandler handler) throws TinyException, IOException {
        NodeList nl = getContentTypeElements(CONTEXT_TYPE);
        if (nl == null || nl.size() == 0)
            return; // no parts of this content type

        // order the slide names by the number in the name
        int maxSlide = 0;
        for (Iterator iter = nl.iterator(); iter.hasNext(); )
            maxSlide = Math.max(maxSlide, getSlideNumber(((DomElement)iter.next()).getAttribute("PartName")));
        String slides[] = new String[maxSlide];
        for (Iterator iter = nl.iterator(); iter.hasNext(); ) {
            DomElement el = (DomElement)iter.next();
            String slideName = el.getAttribute("PartName");
            // Slide N goes into slot N-1 of an array sized to the highest slide number. A gap
            // leaves a null slot, which is skipped below. A repeated number overwrites the earlier name.
            slides[getSlideNumber(slideName) - 1] = slideName;
        }

        for (int pos = 0; pos < slides.length; pos++) {
            String slideName = slides[pos];
            Checks.trap(slideName == null);
            if (slideName == null)
                continue;
            ParseContext dhandler = (ParseContext)handler;
            // The body size before parsing marks where this slide's elements begin, so only the
            // elements this slide adds are regrouped.
            int startSlidePos = dhandler.getDocument().getBody().size();
            loadPart(slideName, handler);
            // move the slide's positioned elements to where the first one was
            List lstPos = new ArrayList();
            int posInsert = -1;
            // Each positioned element is removed from the body, and the index of the first one is
            // kept. For example, with 5 elements before the slide and new elements P, A1, P, A2,
            // posInsert is 6. After removal the body ends P, P, and inserting A1, A2 at index 6
            // gives P, A1, A2, P.
            for (ListIterator iter2 = dhandler.getDocument().getBody().listIterator(startSlidePos); iter2.hasNext(); ) {
                Element el = (Element)iter2.next();
                if (!(el instanceof ElementAbsPosition))
                    continue;
                if (posInsert == -1)
                    posInsert = iter2.previousIndex();
                lstPos.add(el);
                iter2.remove();
            }
            if (lstPos.size() > 0) {
                dhandler.getDocument().getBody().addAll(posInsert, lstPos);
            }
        }

    }

    /**
     * Trims the name and drops one leading slash, then sets the shared state that the handler
     * reads while parsing: currentRele, relsPart2, sheetRels and currentPartName. Drawings
     * referenced by the part are parsed before the part itself, with the same handler.
     */
    private void loadPart(String partName, XmlEventHandler handler) throws TinyException, IOException {
        partName = partName.trim();
        if (partName.startsWith("/"))
            partName = partName.substring(1).trim();

        // find the relationship ID for this part
        currentRele = "";
        // The part's relationship id is found by adding the format's folder in front of each main
        // relationship target, for example word/ plus header1.xml giving word/header1.xml; with no
        // match currentRele stays empty.
        for (Iterator iter = m_rels.iterator(); iter.hasNext(); ) {
            Relationship model = (Relationship)iter.next();
            String testPartName = null;
            if (m_templateType == 9 || m_templateType == 11)
                testPartName = "xl/" + model.getTarget();
            else if (m_templateType == 8 || m_templateType == 12)
                testPartName = "word/" + model.getTarget();
            else
                testPartName = "ppt/" + model.getTarget();
            if (partName.equals(testPartName)) {
                currentRele = model.getId();
                break;
            }
        }


        int posPer = partName.lastIndexOf('/');
        Checks.trap(posPer == -1);
        String relFileName = partName.substring(0, posPer + 1) + "_rels/" + partName.substring(posPer + 1) + ".rels";
        // relsPart2 stays set through the parses below, so getRelationship resolves against this
        // part's relationships; it is reset to null once the part is done.
        relsPart2 = readRelationships(relFileName);

        if (relsPart2 != null) {
            // load the drawings referenced by this part
            for (Iterator iter = relsPart2.iterator(); iter.hasNext(); ) {
                Relationship model = (Relationship)iter.next();

                if (!model.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing"))
                    continue;

                // Drawing targets are resolved by PathUtil.resolvePath against xl/worksheets,
                // whatever the package format.
                String sheetPartName = PathUtil.resolvePath("xl/worksheets", model.getTarget());

                posPer = sheetPartName.lastIndexOf('/');
                Checks.trap(posPer == -1);
                String sheetRelFileName = sheetPartName.substring(0, posPer + 1) + "_rels/" + sheetPartName.substring(posPer + 1) + ".rels";
                // The drawing's relationships replace sheetRels and stay there after this loop;
                // getRecordsRelationship reads them.
                sheetRels = readRelationships(sheetRelFileName);
                currentPartName = sheetPartName;
                // give the handler access to the drawing relationship while parsing
                ((WorkbookXmlParser)handler).relationship = model;
                // The handler, which must be a WorkbookXmlParser here, sees the drawing
                // relationship only during this parse; the field is cleared straight afterwards.
                XmlSaxReader.parse2(getPartStream(sheetPartName), handler);
                ((WorkbookXmlParser)handler).relationship = null;

            }
        }

        currentPartName = partName;
        // The part's own parse runs after all of its drawings, with currentPartName switched from
        // the last drawing's name back to this part.
        XmlSaxReader.parse2(getPartStream(partName), handler);
        relsPart2 = null;

    }

    /**
     * Orders positioned elements from top to bottom by Y, and from left to right by X when Y is
     * equal.
     */
    private class PptxPosComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            ElementAbsPosition cp1 = (ElementAbsPosition)o1;
            ElementAbsPosition cp2 = (ElementAbsPosition)o2;
            int diff = cp1.getYPos() - cp2.getYPos();
            if (diff != 0) return diff;
            diff = cp1.getXPos() - cp2.getXPos();
            return diff;
        }
    }

    private InputStream getPartStream(String partName) {
        byte[] data = getPartBytes(partName);
        if (data != null)
            return new ByteArrayInputStream(data);
        return null;
    }

    /**
     * Normalizes the name with PathUtil.normalizePath and returns the data of the first zip entry
     * with an equal name, or null; each call is a linear search over all entries.
     */
    public byte[] getPartBytes(String partName) {
        partName = PathUtil.normalizePath(partName);
        for (int pos = 0; pos < m_entries.size(); pos++) {
            ZipReader.ZipFileContents zip = (ZipReader.ZipFileContents)m_entries.get(pos);
            if (!(zip.getName().equals(partName)))
                continue;
            return zip.getData();
        }
        return null;
    }

    /**
     * Empties the zip entries and the stored relationships and headers; after this, every
     * getPartBytes call returns null.
     */
    public void clear2() {
        m_entries.clear();
        if (relsPart2 != null)
            relsPart2.clear();
        if (m_pageHeaders != null)
            m_pageHeaders.clear();
        if (sheetRels != null)
            sheetRels.clear();
    }

    private String currentPartName; // name of the part being parsed
    private String currentRele; // id of the relationship of the part being parsed
    private int m_templateType; // OOXML format code (8 - 13)
    /**
     * Relationships of the main part; each format's load method reads them before any part goes
     * through loadPart.
     */
    private RelationshipsPart m_rels;
    private RelationshipsPart sheetRels; // current sheet merge and drawing relationships
    private RelationshipsPart relsPart2; // relationships of the part being parsed
    /**
     * Zip entries as ZipReader.ZipFileContents, searched by name in getPartBytes.
     */
    private List m_entries;
    // extension content types (part name extension is mapped to content type)
    private Map m_contentTypes;
    // override content types (part name exactly is mapped to content type)
    private Map m_overrideTypes;
    /**
     * Page headers keyed by the relationship id of the part they were parsed from; created empty
     * in the constructor.
     */
    private Map m_pageHeaders;
    // the parsed [Content_Types].xml
    private DomDocument m_document;
}
