/*
 * Loads a zipped OOXML package into memory, reads its [Content_Types].xml, and either takes the
 * document kind from the caller or detects it from the main part's content type. convertDocument
 * then feeds the parts to a SAX-style handler in a fixed order: word processing, spreadsheet or
 * presentation, followed by macros, pivot data or slides. The main part's relationships
 * (currentRels) must be loaded before any part is parsed, because parsePart uses them to find the
 * id of the part it is parsing. While a part is parsed, partRels, recordsRels, currentPartName and
 * currentRelId describe that part, and the public lookup methods read them from handler callbacks.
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
import java.util.TreeMap;

import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.document.element.excel.PartData;
import net.evsavo.document.element.excel.PivotTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.xlsx.PivotCacheDefinitionHandler;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtil;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A collection of OOXML Part for a Package. Handles all package accessing and
 *         relationship navigation.
 */

public class OoxmlPackage {

    // Types document (for format of each part in package)
    private XmlDocument contentTypes;

    /**
     * Every entry of the zip, read into memory by the constructor; readEntry searches this list
     * from the start on every lookup.
     */
    private List zipEntries;

    /**
     * Relationships of the main part (presentation, workbook or document), loaded first by each
     * convert method; parsePart walks them, so they must be set before any part is parsed.
     */
    private RelationshipsPart currentRels;
    /**
     * Set at the start of each parsePart to the parsed part's own .rels, or null when it has none,
     * and reset to null once that part is done.
     */
    private RelationshipsPart partRels; //the universal PartRels -sometimes null when not in parts

    /**
     * One of the ProcessReport template type constants; it picks the conversion path in
     * convertDocument and the folder prefix in parsePart.
     */
    private int templateType;
    /**
     * Replaced for each drawing relationship found in parsePart and never reset, so it holds the
     * relationships of the last drawing seen.
     */
    private RelationshipsPart recordsRels; //for each drawing part, the RelsPart needed to get the image
    /**
     * Id of the main relationship whose target is the part now being parsed, or "" when no main
     * relationship points at it.
     */
    private String currentRelId;

    /**
     * Plain lookup in the cross-part cache; entries stored through putPageHeader are keyed by
     * relationship id.
     */
    public Object getPart(Object key) {
        return partObjects.get(key);
    }

    /**
     * Keyed by currentRelId, so this must be called while the owning part is parsed; every part
     * not referenced from the main relationships shares the key "", and each put overwrites the
     * last.
     */
    public void putPageHeader(PageHeader pageHeader) {
        partObjects.put(currentRelId, pageHeader);
    }

    /**
     * During parsePart this answers from the parsed part's own relationships. Outside a parse, or
     * when that part has no .rels entry, it answers from the main part's relationships.
     */
    public Relationship findRelationship(String relId) {
        if (partRels != null)
            return partRels.getRelationship(relId);
        else
            return currentRels.getRelationship(relId);
    }

    /**
     * Public wrapper that returns null both when the entry does not exist and when parsing it
     * raises TinyException, after printing the exception.
     */
    public RelationshipsPart loadRelationships(String relsPath) {
        try {
            return loadRelationshipsPart(relsPath);
        } catch (TinyException e) {
            System.out.println("Tiny Exception " + e.toString());
            return null;
        }
    }

    /**
     * recordsRels is only assigned when parsePart meets a drawing relationship, so this is meant
     * for handler callbacks made during or after a drawing parse.
     */
    public Relationship findRecordsRelationship(String relId) {
        return recordsRels.getRelationship(relId);
    }

    /**
     * Created in the constructor, filled by putPageHeader and emptied by clear2.
     */
    private Map partObjects; // cross part cache

    /**
     * The name has no leading slash and points at the drawing or main part being parsed; it stays
     * at the last part parsed after parsing ends.
     */
    public String getCurrentPartName() {
        return FileUtil.toWindowsSeparators(currentPartName);
    }

    // content types from [Content_Types].xml
    private Map defaultContentTypes;
    /**
     * PartName to ContentType pairs from the Override elements, built by loadContentTypes; a
     * repeated PartName keeps the last value.
     */
    private Map overrideContentTypes;
    /**
     * Path of the part now handed to the SAX parser, with any leading slash removed.
     */
    private String currentPartName;

    /**
     * All zip entries are read before anything else because the content types entry, and later
     * every part, is taken from the in-memory list. The parsed content types document stays in
     * contentTypes and is queried directly for detection and part lookup.
     */
    public OoxmlPackage(int templateType, InputStream is) throws IOException, TinyException {
        zipEntries = ZipReader.readEntries(is);
        contentTypes = XmlDocument.parse(openPartStream("[Content_Types].xml"));

        // An explicit type is trusted as given; detection runs only for the unknown type.
        if (templateType == ProcessReport.TEMPLATE_TYPE_UNKNOWN)
            detectTemplateType();
        else
            this.templateType = templateType;

        partObjects = new HashMap();
    }

    /**
     * Runs twelve queries, a Default and then an Override match for each of the six main-part
     * content types, in the order spreadsheet, macro spreadsheet, word, macro word, presentation,
     * macro presentation. The first hit wins, so a package that lists two main types is treated as
     * the first in that order.
     */
    private void detectTemplateType() {
        Object nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]");
        if (nodeset != null) {
            templateType = 9; // xlsx
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]");
        if (nodeset != null) {
            templateType = 9; // xlsx
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]");
        if (nodeset != null) {
            templateType = 11; // xlsm
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]");
        if (nodeset != null) {
            templateType = 11; // xlsm
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]");
        if (nodeset != null) {
            templateType = 8; // docx
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]");
        if (nodeset != null) {
            templateType = 8; // docx
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]");
        if (nodeset != null) {
            templateType = 12; // docm
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]");
        if (nodeset != null) {
            templateType = 12; // docm
            return;
        }

        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]");
        if (nodeset != null) {
            templateType = 10; // pptx
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]");
        if (nodeset != null) {
            templateType = 10; // pptx
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]");
        if (nodeset != null) {
            templateType = 13; // pptm
            return;
        }
        nodeset = contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]");
        if (nodeset != null) {
            templateType = 13; // pptm
            return;
        }

        // Reached only when none of the twelve main-part content types appears in the package.
        AssertException._assert(false);
    }

    public int getTemplateType() {
        return templateType;
    }

    /**
     * The format is written to the document header before any part is parsed. A type that matches
     * no case converts no parts, but normalize still runs on the empty document.
     */
    public void convertDocument(ContextualParser parser) throws IOException, TinyException {
        parser.getDocument().getHeader().setTemplateFormat(templateType);
        switch (templateType) {
            case ProcessReport.TEMPLATE_TYPE_DOCX: // docx
            case ProcessReport.TEMPLATE_TYPE_DOCM: // docm
                convertWordprocessing(parser);
                break;
            case ProcessReport.TEMPLATE_TYPE_XLSX: // xlsx
            case ProcessReport.TEMPLATE_TYPE_XLSM: // xlsm
                convertSpreadsheet(parser);
                break;
            case ProcessReport.TEMPLATE_TYPE_PPTX: // pptx
            case ProcessReport.TEMPLATE_TYPE_PPTM: // pptm
                convertPresentation(parser);
                break;
        }
        parser.getDocument().normalize();
    }

    /**
     * Parts go in this order: main presentation part, core properties, theme, tags, table styles,
     * presentation properties, view properties, masters, layouts, macros, then slides by number.
     * Afterwards the view properties part is copied raw, the header is closed, and the body is
     * regrouped.
     */
    private void convertPresentation(ContextualParser parser) throws TinyException, IOException {
        loadContentTypes();

        // Must precede the first convertParts call, because parsePart resolves currentRelId
        // against these relationships.
        currentRels = loadRelationshipsPart("ppt/_rels/presentation.xml.rels");
        if (templateType == ProcessReport.TEMPLATE_TYPE_PPTM)
            convertParts("application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", parser, null);
        else
            convertParts("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", parser, null);

        convertParts("application/vnd.openxmlformats-package.core-properties+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.theme+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.presentationml.tags+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", parser, null);
        // Presentation properties are both parsed and kept as raw bytes, through convertBodyParts.
        convertBodyParts("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", parser, null);

        collectMacros(parser, "ppt\\");

        convertSlides("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", parser);
        // The target is joined with a backslash prefix; readEntry normalises separators on both
        // sides, so "ppt\" plus the target still finds the "ppt/..." zip entry. A missing entry
        // gives null bytes.
        for (Relationship rel : (Iterable<Relationship>) currentRels)
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps")) {
                String fileName = "ppt\\" + rel.getTarget();
                byte[] vmlBytes = readEntry(fileName);
                parser.getDocument().getHeader().addBlindCopyFile(fileName, vmlBytes);
            }

        // Called only after every header-level part, the macros and the slides have been handled.
        parser.getDocument().getHeader().headerComplete(true);
        parser.getDocument().convertToParaBodies();
    }

    /**
     * Styles and shared strings go before the workbook part, and the workbook part goes before the
     * sheets, because the sheet loop reads its sheet list from the workbook element that this
     * parse builds.
     */
    private void convertSpreadsheet(ContextualParser parser) throws TinyException, IOException {
        loadContentTypes();

        currentRels = loadRelationshipsPart("xl/_rels/workbook.xml.rels"); //first thing bef do any parts

        convertParts("application/vnd.openxmlformats-package.core-properties+xml", parser, null);
        // Theme parts go to a ThemeXmlHandler that fills the parser's theme object instead of to
        // the parser itself.
        convertParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeXmlHandler(this, parser.getTheme2()), null);
        convertParts("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", parser, null);

        if (templateType == ProcessReport.TEMPLATE_TYPE_XLSM)
            convertParts("application/vnd.ms-excel.sheet.macroEnabled.main+xml", parser, null);
        else
            convertParts("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", parser, null);

        // Available only after the workbook part above has been parsed.
        ElementWorkbook workbook = parser.getDocument().getHeader().getWorkbook();

        collectMacros(parser, "xl\\");

        // load the pivot cache definitions referenced by the workbook
        for (Relationship rel : (Iterable<Relationship>) currentRels) {
            // loadPivotCacheDefinition ignores every relationship whose type is not a pivot cache
            // definition.
            loadPivotCacheDefinition(rel, workbook);
        }

        // Sheets are processed in workbook order. The sheet index is set and the styles reset
        // before each sheet part is parsed. The parser must be both a SheetCursor and an
        // XlsxReader.
        for (int i = 0; i < workbook.getNumSheets(); i++) {
            // The sheet's relationship id is resolved through the workbook relationships to its
            // target, for example "worksheets/sheet1.xml", which becomes
            // "/xl/worksheets/sheet1.xml" for parsePart.
            String relId = workbook.getSheet(i).getId();
            Relationship rel = currentRels.getRelationship(relId);
            String sheetName = rel.getTarget();
            ((SheetCursor) parser).setSheetIndex(i);
            ((SheetCursor) parser).resetStyles();
            parsePart("/xl/" + sheetName, parser);

            // The parser's worksheet for the sheet just parsed; the table and pivot steps below
            // attach to it.
            ElementWorksheet sheet = ((XlsxReader) parser).getWorksheet();

            //extract the file name only from the relationship
            String sheetFileName = sheetName.substring(sheetName.lastIndexOf('/') + 1, sheetName.length());
            // Null when the sheet has no relationships entry; in that case the table loop uses
            // sheetFileName as it stands.
            RelationshipsPart relsWorksheet = loadRelationshipsPart("xl/worksheets/_rels/" + sheetFileName + ".rels"); //the rels which uniquely identify the charts etc for this sheet of wkb

            // getTbPart returns relationship ids until it returns null. Id "rId2" with target
            // "../tables/table1.xml" resolves to "/xl/tables/table1.xml". sheetFileName is
            // overwritten on each pass.
            for (int ii = 0; ((XlsxReader) parser).getWorksheet().getTbPart(ii) != null; ii++) { //scan for multiple tables
                String drawingPart = sheet.getTbPart(ii);
                if ((drawingPart != null) && (relsWorksheet != null))
                    sheetFileName = relsWorksheet.getRelationship(drawingPart).getTarget();
                // Only the file name of the target is kept, so table parts are always looked for
                // directly under /xl/tables/.
                sheetFileName = "/xl/tables/" + sheetFileName.substring(sheetFileName.lastIndexOf('/') + 1, sheetFileName.length());
                parsePart(sheetFileName, parser);
            }

            // load the pivot tables referenced by this sheet
            if (relsWorksheet != null)
                for (Relationship worksheetRel : (Iterable<Relationship>) relsWorksheet)
                    loadPivotTable(worksheetRel, workbook, sheet);
        }
    }

    /**
     * The type is matched by suffix, so any namespace prefix is accepted. A target
     * "pivotCache/pivotCacheDefinition1.xml" becomes "xl/pivotCache/pivotCacheDefinition1.xml".
     */
    private void loadPivotCacheDefinition(Relationship rel, ElementWorkbook workbook) throws TinyException, IOException {
        // TODO: move constant to some place else
        final String relationshipEnding = "relationships/pivotCacheDefinition";

        if (rel.getType().endsWith(relationshipEnding))
            loadPivotCache(rel.getId(), "xl/" + rel.getTarget(), workbook);
    }

    /**
     * The first two characters of the target are dropped before "xl" is prefixed, so
     * "../pivotTables/pivotTable1.xml" becomes "xl/pivotTables/pivotTable1.xml".
     */
    private void loadPivotTable(Relationship worksheetRel, ElementWorkbook workbook, ElementWorksheet sheet) throws TinyException {
        // TODO: move constant to some place else
        final String pivotTableEnding = "relationships/pivotTable";

        if (worksheetRel.getType().endsWith(pivotTableEnding))
            loadPivotTableFromPart(worksheetRel.getId(), "xl" + worksheetRel.getTarget().substring(2), sheet, workbook);
    }

    /**
     * The pivot table part is stored as raw bytes, not parsed, and is added to the sheet before
     * its cache target is linked.
     */
    private void loadPivotTableFromPart(String id, String pivotTablePath, ElementWorksheet sheet, ElementWorkbook workbook) throws TinyException {
        PivotTable pivotTable = new PivotTable(id, readEntry(pivotTablePath));
        sheet.addPivotTable(pivotTable);
        attachPivotTableCache(pivotTablePath, pivotTable, workbook);
    }

    /**
     * "xl/pivotTables/pivotTable1.xml" yields "xl/pivotTables/_rels/pivotTable1.xml.rels". With no
     * such entry, the table keeps no cache target.
     */
    private void attachPivotTableCache(String pivotTablePath, PivotTable pivotTable, ElementWorkbook workbook) throws TinyException {
        String pivotTableFileName = pivotTablePath.substring(pivotTablePath.lastIndexOf("/") + 1);
        RelationshipsPart relsPartPivotTable = loadRelationshipsPart("xl/pivotTables/_rels/" + pivotTableFileName + ".rels");

        if (relsPartPivotTable != null)
            for (Iterator iPivotTableRels = relsPartPivotTable.iterator(); iPivotTableRels.hasNext();) {
                Relationship rel = (Relationship) iPivotTableRels.next();
                setPivotCacheTarget(rel, pivotTable, workbook);
            }
    }

    /**
     * The target string is stored as written in the relationship, unresolved; if several cache
     * relationships match, the last one wins.
     */
    private void setPivotCacheTarget(Relationship rel, PivotTable pivotTable, ElementWorkbook workbook) {
        // TODO: move constant to some place else
        final String pivotCacheDefinitionEnding = "relationships/pivotCacheDefinition";

        if (rel.getType().endsWith(pivotCacheDefinitionEnding))
            pivotTable.setCacheTarget(rel.getTarget());
    }

    /**
     * The cache object is looked up by relationship id in the workbook element built by the
     * workbook parse. The definition part is parsed into it before its records are attached.
     */
    private void loadPivotCache(String id, String cacheDefinitionPath, ElementWorkbook workbook) throws TinyException, IOException {
        PivotCache pivotCache = workbook.getPivotCacheByRId(id);
        parsePart(cacheDefinitionPath, new PivotCacheDefinitionHandler(pivotCache));
        loadPivotCacheRecords(cacheDefinitionPath, pivotCache);
    }

    /**
     * Same naming scheme as the pivot table relationships:
     * "xl/pivotCache/pivotCacheDefinition1.xml" yields
     * "xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels".
     */
    private void loadPivotCacheRecords(String cacheDefinitionPath, PivotCache pivotCache) throws TinyException {
        String cacheDefinitionFileName = cacheDefinitionPath.substring(cacheDefinitionPath.lastIndexOf("/") + 1);
        RelationshipsPart relsPartPivotCacheDefinition = loadRelationshipsPart("xl/pivotCache/_rels/" + cacheDefinitionFileName + ".rels");

        if (relsPartPivotCacheDefinition != null)
            for (Iterator iPivotCacheRels = relsPartPivotCacheDefinition.iterator(); iPivotCacheRels.hasNext();) {
                Relationship rel = (Relationship) iPivotCacheRels.next();
                loadRecordsPart(rel, pivotCache);
            }
    }

    /**
     * Record targets are resolved relative to xl/pivotCache/, the folder of the definition part.
     */
    private void loadRecordsPart(Relationship rel, PivotCache pivotCache) {
        //TODO: move constant to some place else
        final String recordsEnding = "relationships/pivotCacheRecords";

        if (rel.getType().endsWith(recordsEnding))
            addRecordsFromPart(rel.getId(), "xl/pivotCache/" + rel.getTarget(), pivotCache);
    }

    /**
     * Records are kept as raw bytes tagged with their relationship id; a missing entry gives null
     * data.
     */
    private void addRecordsFromPart(String id, String recordsPartPath, PivotCache pivotCache) {
        pivotCache.addRecords(new PartData(id, readEntry(recordsPartPath)));
    }

    /**
     * For each VBA project relationship in the main relationships, the binary is read and added to
     * the header as a macro. If that binary has its own .rels entry, its raw bytes are kept and
     * each VBA data file it lists is attached. Each file carries its Override content type, or
     * null when none is listed.
     */
    private void collectMacros(ContextualParser parser, String relsFolder) throws TinyException {
        for (Relationship rel : (Iterable<Relationship>) currentRels) {
            if (rel.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                byte[] macrobytes = readEntry(relsFolder + rel.getTarget());
                OfficeMLMacro m = new OfficeMLMacro(rel.getTarget(), macrobytes);
                parser.getDocument().getHeader().addMacro(m);

                //handle files in macro (vba relationship file)
                String filename = relsFolder + "_rels\\" + rel.getTarget() + ".rels";
                RelationshipsPart relsFile = loadRelationshipsPart(filename);
                if (relsFile == null)
                    continue;
                m.setRelsFileContents(readEntry(filename));
                for (Relationship infile : (Iterable<Relationship>) relsFile) {
                    if (infile.getType().equals("http://schemas.microsoft.com/office/2006/relationships/wordVbaData")) {
                        filename = relsFolder + infile.getTarget();
                        byte[] infilebytes = readEntry(filename);
                        // The Override lookup needs a slash path with a leading slash, so
                        // "word\vbaData.xml" becomes "/word/vbaData.xml".
                        String partName = "/" + filename.replace('\\', '/');

                        OfficeMLMacro.MacroFile fil = new OfficeMLMacro.MacroFile(filename, infilebytes, getOverrideContentType(partName));
                        m.addFile(fil);
                    }
                }
            }
        }
    }

    /**
     * The indent flag is set without marking the header dirty, before any part is read.
     * Properties, settings, fonts, theme, numbering, styles and footnotes come before headers and
     * footers, then macros, and the main document is parsed last.
     */
    private void convertWordprocessing(ContextualParser parser) throws TinyException, IOException {
        parser.getDocument().getHeader().getUseIndentAsNumberingTabStop().setValueNoDirty(true);
        loadContentTypes();

        currentRels = loadRelationshipsPart("word/_rels/document.xml.rels"); //todo: should not have to duplicate this name all over (and pull from contentTypes)

        convertParts("application/vnd.openxmlformats-officedocument.extended-properties+xml", parser, null);
        convertParts("application/vnd.openxmlformats-package.core-properties+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeXmlHandler(this, parser.getTheme2()), null);
        //todo: docProps/custom/=custom doc properties (like user defined)
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml", parser, null);

        // Headers and footers are parsed before the main document, so anything a handler caches
        // under their relationship ids with putPageHeader is in the cache when the body is parsed.
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", parser, null);
        convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", parser, null);

        collectMacros(parser, "word\\");

        // The default name is used when the match is a Default element, which carries no PartName
        // attribute.
        if (templateType == ProcessReport.TEMPLATE_TYPE_DOCM)
            convertParts("application/vnd.ms-word.document.macroEnabled.main+xml", parser, "word/document.xml");
        else
            convertParts("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", parser, "word/document.xml");
    }

    /**
     * The content types entry is parsed again here to build the Extension and PartName maps. Each
     * convert method calls this first, and getContentTypeForPart and getPartNameForContentType
     * depend on these maps, so they work only after a conversion has started.
     */
    private void loadContentTypes() throws TinyException {
        XmlDocument doc = XmlDocument.parse(openPartStream("[Content_Types].xml"));

        defaultContentTypes = new HashMap();
        XmlNodeList ns = doc.selectNodesWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default");
        if (ns != null)
            for (Iterator iterator = ns.iterator(); iterator.hasNext();) {
                XmlElement2 e = (XmlElement2) iterator.next();
                defaultContentTypes.put(e.readAttribute("Extension"), e.readAttribute("ContentType"));
            }
        overrideContentTypes = new HashMap();
        ns = doc.selectNodesWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override");
        if (ns != null)
            for (Iterator iterator = ns.iterator(); iterator.hasNext();) {
                XmlElement2 e = (XmlElement2) iterator.next();
                overrideContentTypes.put(e.readAttribute("PartName"), e.readAttribute("ContentType"));
            }
    }

    /**
     * Returns null when the entry is absent, and an empty RelationshipsPart when the entry holds
     * no Relationship elements. Id, Type, Target and the parsed TargetMode are kept for each
     * relationship in document order.
     */
    private RelationshipsPart loadRelationshipsPart(String fileName) throws TinyException {
        InputStream is = openPartStream(fileName);
        if (is == null)
            return null;

        XmlDocument doc = XmlDocument.parse(is);

        RelationshipsPart rels = new RelationshipsPart();
        XmlNodeList ns = doc.selectNodesWithNamespaces("rel", "http://schemas.openxmlformats.org/package/2006/relationships",
                "/rel:Relationships/rel:Relationship");
        DebugTrace.traceIf(ns == null); //no relationships in the part
        if (ns != null) {
            for (Iterator iterator = ns.iterator(); iterator.hasNext();) {
                XmlElement2 e = (XmlElement2) iterator.next();
                Relationship rel = new Relationship(e.readAttribute("Id"), e.readAttribute("Type"), e.readAttribute("Target"),
                        Relationship.parseTargetMode(e.readAttribute("TargetMode")));
                rels.addRelationship(rel);
            }
        }
        return rels;
    }

    /**
     * Override matches supply their PartName. Default matches have none, so they are skipped
     * unless defName is given. Part names containing "word/glossary/", in any case, are skipped.
     * The remaining parts are parsed in document order through the same handler.
     */
    private void convertParts(String contentType, XmlEventHandler handler, String defName) throws TinyException, IOException {
        XmlNodeList ns = findContentTypeNodes(contentType);
        if ((ns == null) || (ns.size() == 0))
            return;

        for (Iterator i = ns.iterator(); i.hasNext();) {
            XmlElement2 node = (XmlElement2) i.next();
            String fn = node.readAttribute("PartName");
            if ((fn == null) || (fn.length() == 0)) {
                if (defName == null)
                    continue;
                fn = defName;
            }
            if (fn.toLowerCase().indexOf("word/glossary/") != -1) //skip building blocks
                continue;
            parsePart(fn, handler);
        }
    }

    /**
     * Works like convertParts, but the handler must be a PptxParser. After each parse, the part's
     * raw bytes are stored as a blind copy under the PartName as written, while the bytes are read
     * with the leading slash removed.
     */
    private void convertBodyParts(String contentType, XmlEventHandler handler, String defName) throws TinyException, IOException {
        XmlNodeList ns = findContentTypeNodes(contentType);
        if ((ns == null) || (ns.size() == 0))
            return;
        PptxParser pptHandler = (PptxParser) handler;
        for (Iterator i = ns.iterator(); i.hasNext();) {
            XmlElement2 node = (XmlElement2) i.next();
            String fn = node.readAttribute("PartName");
            if ((fn == null) || (fn.length() == 0)) {
                if (defName == null)
                    continue;
                fn = defName;
            }
            if (fn.toLowerCase().indexOf("word/glossary/") != -1) //skip building blocks
                continue;
            parsePart(fn, handler);

            String entryName = fn.trim();
            if (entryName.startsWith("/"))
                entryName = entryName.substring(1);
            pptHandler.getDocument().getHeader().addBlindCopyFile(fn, readEntry(entryName));
        }
    }

    /**
     * Exact match on the Override PartName, leading slash included, for example
     * "/word/document.xml"; null when it is not listed.
     */
    public String getContentTypeForPart(String partName) {
        return (String) overrideContentTypes.get(partName);
    }

    //WARNING: slow algorithm
    public String getPartNameForContentType(String contentType) {
        String partName = null;
        for (Iterator iterator = overrideContentTypes.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            if (mapEntry.getValue().equals(contentType)) {
                partName = (String) mapEntry.getKey();
                break;
            }
        }
        return partName;
    }

    /**
     * Override matches take priority; Default matches are returned only when no Override names the
     * type. The content type is placed inside a double-quoted XPath literal.
     */
    private XmlNodeList findContentTypeNodes(String contentType) {
        XmlNodeList ns = (contentTypes.selectNodesWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@ContentType=\"" + contentType + "\"]"));
        if ((ns != null) && (ns.size() > 0))
            return ns;

        ns = (contentTypes.selectNodesWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default[@ContentType=\"" + contentType + "\"]"));
        return ns;
    }

    /**
     * Queries the parsed content types document directly, so unlike getContentTypeForPart it works
     * before loadContentTypes has run.
     */
    private String getOverrideContentType(String partName) {
        XmlElement2 ele = (XmlElement2) contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override[@PartName=\"" + partName + "\"]");
        if (ele == null)
            return null;
        return (ele.readAttribute("ContentType"));
    }

    /**
     * For "/ppt/slides/slide12.xml" the last "slide" is the file name's, so the text up to ".xml"
     * is "12". Text there that is not a number throws NumberFormatException.
     */
    private int getSlideNumber(String partName) {
        String key = "slide";
        return Integer.parseInt(partName.substring(partName.lastIndexOf(key) + key.length(), partName.lastIndexOf(".xml")));
    }

    /**
     * A TreeMap keyed by slide number orders the slides; two part names with the same number keep
     * only the later one. After each slide is parsed, its absolute-position elements are moved
     * together.
     */
    private void convertSlides(String contentType, XmlEventHandler handler) throws TinyException, IOException {
        XmlNodeList ns = findContentTypeNodes(contentType);
        if ((ns == null) || (ns.size() == 0))
            return;
        Map sortedSlides = new TreeMap();

        for (Iterator i = ns.iterator(); i.hasNext();) {
            XmlElement2 node = (XmlElement2) i.next();
            String fn = node.readAttribute("PartName");
            // The number is taken from the text between the last "slide" and ".xml", so
            // "/ppt/slides/slide3.xml" is keyed under 3. The slides are taken in number order,
            // even when the numbers have gaps or do not start at 1.
            sortedSlides.put(Integer.valueOf(getSlideNumber(fn)), fn); //add in the proper order
        }
        // values() of the TreeMap comes back in ascending key order.
        String[] slides = (String[]) sortedSlides.values().toArray(new String[sortedSlides.size()]);

        for (int ii = 0; ii < slides.length; ii++) {
            String slide = slides[ii];
            DebugTrace.traceIf(slide == null);
            if (slide == null)
                continue;
            PptxParser pptHandler = (PptxParser) handler;
            // The body size before parsing marks where this slide's elements begin, so elements of
            // earlier slides are never moved.
            int startPos = pptHandler.getDocument().getBody().size();
            parsePart(slide, handler);

            // Gather the absolute position objects of this slide at the position of the first one.
            List absPos = new ArrayList();
            int minPos = -1;
            // With new body elements [P, A1, P, A2] at 10..13, minPos is 11. After the removals
            // the body holds [P, P], and inserting at 11 gives [P, A1, A2, P], with the moved
            // elements kept in their original order.
            ListIterator iter = pptHandler.getDocument().getBody().listIterator(startPos);
            while (iter.hasNext()) {
                Element ele = (Element) iter.next();
                if (ele instanceof ElementAbsPosition) {
                    if (minPos == -1) {
                        // Taken before the first removal, so the index is still valid; no earlier
                        // element of this slide is removed.
                        minPos = iter.previousIndex();
                    }
                    absPos.add(ele);
                    iter.remove();
                }
            }
            if (absPos.size() > 0) {
                pptHandler.getDocument().getBody().addAll(minPos, absPos);
            }
        }
    }

    /**
     * The part name is normalised, and currentRelId is looked up in the main relationships. The
     * part's own .rels is then loaded and every drawing it references is parsed first, and finally
     * the part itself is parsed. partRels is cleared at the end.
     */
    private void parsePart(String fname, XmlEventHandler handler) throws TinyException, IOException {
        //strip surrounding whitespace and a leading '/'
        String fname2 = fname.trim();
        if (fname2.startsWith("/"))
            fname2 = fname2.substring(1).trim();
        // Cleared first, so a part that no main relationship targets gets "" and not the id of the
        // previous part.
        currentRelId = "";
        for (Relationship rel : (Iterable<Relationship>) currentRels) {
            String partfn;
            // The target is prefixed with the main part's folder; a word target "header1.xml"
            // matches "word/header1.xml". Targets with ".." or an absolute path never match.
            if ((templateType == ProcessReport.TEMPLATE_TYPE_XLSX) || (templateType == ProcessReport.TEMPLATE_TYPE_XLSM))
                partfn = "xl/" + rel.getTarget();
            else if ((templateType == ProcessReport.TEMPLATE_TYPE_DOCX) || (templateType == ProcessReport.TEMPLATE_TYPE_DOCM))
                partfn = "word/" + rel.getTarget();
            else
                partfn = "ppt/" + rel.getTarget();
            if (fname2.equals(partfn)) {
                currentRelId = rel.getId();
                break;
            }
        }
        // With no '/', pos is -1, and the path below becomes "_rels/" + name + ".rels".
        int pos = fname2.lastIndexOf('/');
        DebugTrace.traceIf(pos == -1);
        // "xl/worksheets/sheet1.xml" yields "xl/worksheets/_rels/sheet1.xml.rels".
        partRels = loadRelationshipsPart(fname2.substring(0, pos + 1) + "_rels/" + fname2.substring(pos + 1) + ".rels"); //init partRels

        //if we have a drawing on this part (worksheet-sheet1), we need the relationships for the drawing part
        if (partRels != null) {
            for (Iterator etRelindex = partRels.iterator(); etRelindex.hasNext();) { // scan thru these rels
                Relationship r = (Relationship) etRelindex.next();
                if ((r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing"))) {
                    // Any part with a drawing relationship needs an XlsxReader handler, because of
                    // the casts below. The target is resolved by FileUtil.joinPath against
                    // xl/worksheets, whatever folder the part is in.
                    String drawingfn = FileUtil.joinPath("xl/worksheets", r.getTarget()); //set the drawing for the WorkSheet to see the image for this part
                    pos = drawingfn.lastIndexOf('/');
                    DebugTrace.traceIf(pos == -1);
                    recordsRels = loadRelationshipsPart(drawingfn.substring(0, pos + 1) + "_rels/" + drawingfn.substring(pos + 1) + ".rels"); //init recordsRels (relationships for drawings)

                    // parse the drawing part before the part itself
                    currentPartName = drawingfn;
                    ((XlsxReader)handler).relationship = r;
                    XmlSaxHandler.parse2(openPartStream(drawingfn), handler);
                    ((XlsxReader)handler).relationship = null;
                }
            }
        }
        // Set again after any drawing, so callbacks during the main parse see the part's own name.
        currentPartName = fname2;
        XmlSaxHandler.parse2(openPartStream(fname2), handler);
        // Cleared so that findRelationship outside a parse falls back to the main relationships.
        partRels = null;
    }

    /**
     * The whole entry is wrapped in memory; null when the entry does not exist.
     */
    private InputStream openPartStream(String fileName) {
        byte[] data = readEntry(fileName);
        if (data != null)
            return (new ByteArrayInputStream(data));
        else
            return null;
    }

    /**
     * Compares with separators normalised on both sides, so backslash and slash paths match the
     * same entry. Case must match exactly. The first matching entry wins; null when none matches.
     */
    public byte[] readEntry(String filename) {
        String filew = FileUtil.toWindowsSeparators(filename);
        for (int i = 0; i < zipEntries.size(); ++i) {
            ZipReader.ZipFileContents zfc = (ZipReader.ZipFileContents) zipEntries.get(i);
            if (FileUtil.toWindowsSeparators(zfc.getName()).equals(filew))
                return (zfc.getContents());
        }
        return (null);
    }

    /* releases the package contents and the cached parts */
    public void clear2() {
        // After this, readEntry returns null for every name. The content type maps and currentRels
        // are left as they are.
        zipEntries.clear();
        if (partRels != null)
            partRels.clear();
        if (partObjects != null)
            partObjects.clear();
        if (recordsRels != null)
            recordsRels.clear();
    }

    /**
     * Orders absolute-position elements top to bottom by Y, then left to right by X, using the
     * difference of the coordinates as the result.
     */
    private class PptxPosComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            ElementAbsPosition e1 = (ElementAbsPosition) o1;
            ElementAbsPosition e2 = (ElementAbsPosition) o2;
            int y = e1.getYPos() - e2.getYPos();
            if (y != 0)
                return y;
            return e1.getXPos() - e2.getXPos();
        }
    }
}
