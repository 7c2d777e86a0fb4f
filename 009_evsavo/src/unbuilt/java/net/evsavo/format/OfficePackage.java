/*
 * Opens an Office Open XML package held as in-memory zip entries and drives the reading of its
 * parts into a DocumentPart handler. The constructor loads the entries, the content-types document
 * and the package relationships, and works out the document type from the content types unless the
 * caller supplies one. readPackage then branches to a Word, presentation or workbook reader. Each
 * reader first loads the content-type maps and the main relationships, then streams parts in a
 * fixed order through parsePart2. parsePart2 sets the current part name, path and per-part
 * relationships that handlers query back through the public getters while a part is being parsed.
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
import net.evsavo.document.element.excel.EmbeddedPart;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.PartData;
import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlEventSink;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.pptx.PptxOutputBuilder2;
import net.evsavo.format.xlsx.PivotCacheHandler;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.trace.Trace;
import net.evsavo.util.AssertException;
import net.evsavo.util.IoUtils;

public class OfficePackage {

    /**
     * Keyed by the relationship id of the part being parsed when setPageHeader is called, or by an
     * empty string when the part is not a target of the main relationships.
     */
    private Map<String, PageHeader> pageHeaders;
    /**
     * Extension to content type, filled by loadContentTypes from the Default entries; null until
     * one of the read methods runs.
     */
    private Map defaultContentTypes;
    /**
     * Part name (with its leading slash) to content type, filled by loadContentTypes from the
     * Override entries; null until then.
     */
    private Map overrideContentTypes;
    private List<ZipReader.Entry> entries;
    /**
     * Type code: 8/12 Word, 9/11 workbook, 10/13 presentation, as the cases in readPackage label
     * them.
     */
    private int documentType;
    private XmlDocument contentTypesDoc;
    private XmlDocument packageRels;
    /**
     * Relationships of the main document part, set by each read method before any part is parsed,
     * because parsePart2 iterates them.
     */
    private Relationships relationships;
    /**
     * Relationships of the part currently inside parsePart2; set at the start of that call and
     * cleared to null at its end.
     */
    private Relationships partRelationships;
    /**
     * Relationships of the last drawing found through a part's relationships; unlike
     * partRelationships it stays set after parsePart2 returns.
     */
    private Relationships drawingRelationships;
    private String currentPartName;
    /**
     * Path of the part or drawing being streamed, in zip form with forward slashes.
     */
    private String currentPath;

    /**
     * Looks up a header stored under a relationship id by setPageHeader; null when none was stored
     * under that id.
     */
    public PageHeader getPageHeader(String name) {
        return pageHeaders.get(name);
    }

    public void setPageHeader(PageHeader header) {
        pageHeaders.put(currentPartName, header);
    }

    /**
     * While a part is being parsed its own relationships win; otherwise the id is resolved against
     * the main document's relationships.
     */
    public Relationship findRelationship(String id) {
        if (partRelationships != null)
            return partRelationships.getById(id);

        return relationships.getById(id);
    }

    /**
     * Unlike the private parser, a TinyException here is printed and turned into null, the same
     * result as a missing relationships part.
     */
    public Relationships loadRelationships(String path) {
        try {
            return parseRelationships(path);
        } catch (TinyException ex) {
            System.out.println("Tiny Exception " + ex.toString());
            return null;
        }
    }

    /**
     * Only valid after a drawing has been found by parsePart2, since drawingRelationships is set
     * nowhere else.
     */
    public Relationship findDrawingRelationship(String id) {
        return drawingRelationships.getById(id);
    }

    public String getCurrentPath() {
        return IoUtils.toBackslashes(currentPath);
    }

    /**
     * Finds the package-level relationship of the given type and returns its target in backslash
     * form without a leading separator, e.g. "/word/document.xml" becomes "word\document.xml"; a
     * missing node or empty target yields defaultValue.
     */
    public String getRelationshipTarget(String relType, String defaultValue) {
        XmlNode node = packageRels.selectNodeWithNamespace("r",
                "http://schemas.openxmlformats.org/package/2006/relationships",
                "/r:Relationships" +
                        "/r:Relationship[@Type=\"" + relType + "\"]");
        // selectNodeWithNamespace may return null or a non-element node; both fall back to the
        // default.
        if (!(node instanceof XmlElement2))
            return defaultValue;

        XmlElement2 element = (XmlElement2) node;
        String path = element.readAttributeValue("Target");
        if ((path == null) || path.length() <= 0) {
            return defaultValue;
        }

        path = path.replace('/', '\\');
        if (path.startsWith("\\"))
            path = path.substring(1);
        return path;
    }

    /**
     * Reads the whole stream into entries first, because openPartStream, used for the next two
     * parses, searches those entries.
     */
    public OfficePackage(int documentType, InputStream stream)
            throws IOException, TinyException {
        this.entries = ZipReader.readEntries(stream);
        this.contentTypesDoc = XmlDocument.parse(openPartStream("[Content_Types].xml"));
        this.packageRels = XmlDocument.parse(openPartStream("_rels\\.rels"));

        // 0 means the type is taken from the content types of the package
        if (documentType == 0)
            detectDocumentType();
        else
            this.documentType = documentType;

        // Created last; setPageHeader and getPageHeader depend on this map.
        this.pageHeaders = new HashMap<>();
    }

    /**
     * Probes the content types in a fixed priority: spreadsheet, macro-enabled spreadsheet, Word,
     * macro-enabled Word, presentation, macro-enabled presentation, each checked as a Default and
     * then as an Override. The first hit decides, so a package declaring both a workbook and a
     * document main type is treated as a workbook; with no hit the assertion is reached.
     */
    private void detectDocumentType() {
        if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]"))
            documentType = 9;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]"))
            documentType = 9;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]"))
            documentType = 11;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]"))
            documentType = 11;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]"))
            documentType = 8;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]"))
            documentType = 8;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]"))
            documentType = 12;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]"))
            documentType = 12;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]"))
            documentType = 10;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]"))
            documentType = 10;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]"))
            documentType = 13;
        else if (null != contentTypesDoc.selectNodeWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]"))
            documentType = 13;
        else
            AssertException._assert(false);
    }

    /**
     * Either the value passed to the constructor or the one detected from the content types.
     */
    public int getDocumentType() {
        return this.documentType;
    }

    /**
     * Stores the type on the document properties before dispatching, so handlers can see it while
     * parts are read.
     */
    public void readPackage(DocumentPart part)
            throws IOException, TinyException {
        part.getDocument().getProperties().setDocumentType(documentType);
        switch (documentType) {

            // docx, docm
            case 8:
            case 12:
                readWordDocument(part);
                break;

            // pptx, pptm
            case 10:
            case 13:
                readPresentation(part);
                break;

            // xlsx, xlsm
            case 9:
            case 11:
                readWorkbook(part);
                break;
        }
        // Runs for every type, including a code that matches no case and so reads no parts.
        part.getDocument().endRead();
    }

    /**
     * Order matters: the main presentation part is read first, then package properties, theme,
     * tags, table styles, presentation and view properties, masters, layouts and the VBA project,
     * and slides last.
     */
    private void readPresentation(DocumentPart part)
            throws TinyException, IOException {
        loadContentTypes();
        // Must be set before readPartsOfType, because parsePart2 iterates these relationships to
        // find the current part name.
        relationships = parseRelationships("ppt/_rels/presentation.xml.rels");

        if (documentType == 13)
            readPartsOfType("application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", part, null);
        else
            readPartsOfType("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", part, null);

        readPartsOfType("application/vnd.openxmlformats-package.core-properties+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.theme+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.presentationml.tags+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", part, null);
        // presProps go through readMediaParts, which parses the part and also keeps its raw bytes
        // on the document properties.
        readMediaParts("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", part, null);
        readVbaProject(part, "ppt\\");
        readSlides("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", part);

        // View properties are parsed above and also kept as raw bytes, looked up by relationship
        // target under "ppt\"; a target with no matching entry stores null data.
        for (Relationship rel : relationships) {
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps")) {
                String partName = "ppt\\" + rel.getTarget();
                byte[] data = getPartBytes(partName);
                part.getDocument().getProperties().addRawPart(partName, data);
            }
        }

        // Marks the raw parts as complete only after both the presProps and viewProps bytes have
        // been added.
        part.getDocument().getProperties().setRawPartsLoaded(true);
        part.getDocument().endPresentation();
    }

    /**
     * Reads properties, theme, styles and shared strings before the main workbook part, then pivot
     * caches, then each sheet with its tables and pivot tables; the handler must also be an
     * IndexedPart and an XlsxParser for the casts below.
     */
    private void readWorkbook(DocumentPart part)
            throws TinyException, IOException {
        loadContentTypes();
        relationships = parseRelationships("xl/_rels/workbook.xml.rels");
        readPartsOfType("application/vnd.openxmlformats-package.core-properties+xml", part, null);
        // The theme goes to a ThemeParser bound to this package and the part's theme object rather
        // than to the part itself.
        readPartsOfType("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeParser(this, part.getTheme()), null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", part, null);

        if (documentType == 11)
            readPartsOfType("application/vnd.ms-excel.sheet.macroEnabled.main+xml", part, null);
        else
            readPartsOfType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", part, null);

        // Fetched only after the main workbook part has been read, since its sheet count and
        // relationship ids drive the loop below.
        ElementWorkbook workbook = part.getDocument().getProperties().getWorkbook();
        readVbaProject(part, "xl\\");

        // Every pivot cache definition in the workbook relationships is parsed before any sheet,
        // so each sheet's pivot tables are read after all caches.
        for (Relationship rel : relationships) {
            readPivotCacheDefinition(rel, workbook);
        }

        // Each sheet's relationship id is resolved through the workbook relationships to its part,
        // e.g. target "worksheets/sheet1.xml" is parsed as "/xl/worksheets/sheet1.xml".
        for (int i = 0; i < workbook.getSheetCount(); i++) {
            ElementWorksheet worksheet;
            String sheetName = workbook.getSheet(i).getRelId();
            String sheetTarget = relationships.getById(sheetName).getTarget();

            ((IndexedPart) part).setIndex(i);
            ((IndexedPart) part).reset();
            // The part is told the sheet index and reset before parsing, so the worksheet it
            // returns afterwards belongs to this sheet.
            parsePart2("/xl/" + sheetTarget, part);
            worksheet = ((XlsxParser) part).getWorksheet();
            Relationships rels = null;
            // Keeps only the file name, e.g. "sheet1.xml", giving the relationships part
            // "xl/worksheets/_rels/sheet1.xml.rels"; parseRelationships yields null when that part
            // is absent.
            String relsName = sheetTarget.substring(sheetTarget.lastIndexOf('/') + 1, sheetTarget.length());
            rels = parseRelationships("xl/worksheets/_rels/" + relsName + ".rels");
            // a missing id reuses the previous table's file name
            String targetOfId = relsName;
            // Iterates the worksheet's getSharedString values until the first null; each non-null
            // value is looked up as a relationship id and reduced to a file name under
            // "/xl/tables/", e.g. target "../tables/table1.xml" becomes "/xl/tables/table1.xml".
            for (int j = 0; ((XlsxParser) part).getWorksheet().getSharedString(j) != null; j++) {
                String id = worksheet.getSharedString(j);
                if ((id != null) && (rels != null))
                    targetOfId = rels.getById(id).getTarget();
                targetOfId = "/xl/tables/" + targetOfId.substring(targetOfId.lastIndexOf('/') + 1, targetOfId.length());
                parsePart2(targetOfId, part);
            }
            // Each pivot table relationship of the sheet is attached to this worksheet; sheets
            // without a relationships part have none.
            if (null != rels) {
                for (Relationship rel : rels) {
                    readPivotTable(rel, workbook, worksheet);
                }
            }
        }
    }

    /**
     * Matches on the type suffix only, so any namespace variant of the pivotCacheDefinition
     * relationship is accepted; the target is resolved under "xl/".
     */
    private void readPivotCacheDefinition(Relationship rel, ElementWorkbook workbook)
            throws TinyException, IOException {
        if (rel.getType().endsWith("relationships/pivotCacheDefinition"))
            readPivotCache(rel.getId(), "xl/" + rel.getTarget(), workbook);
    }

    /**
     * Pivot table targets are relative to the worksheet folder; dropping the first two characters
     * and prefixing "xl" turns "../pivotTables/pivotTable1.xml" into
     * "xl/pivotTables/pivotTable1.xml".
     */
    private void readPivotTable(Relationship rel, ElementWorkbook workbook, ElementWorksheet worksheet)
            throws TinyException {
        if (rel.getType().endsWith("relationships/pivotTable"))
            readPivotTableDefinition(rel.getId(), "xl" + rel.getTarget().substring(2), worksheet, workbook);
    }

    /**
     * The pivot table part is not parsed; its raw bytes are stored on the worksheet as an
     * EmbeddedPart under its relationship id.
     */
    private void readPivotTableDefinition(String id, String partName, ElementWorksheet worksheet, ElementWorkbook workbook)
            throws TinyException {
        EmbeddedPart pivotTablePart = new EmbeddedPart(id, getPartBytes(partName));
        worksheet.addRecord(pivotTablePart);
        readPivotTableRels(partName, pivotTablePart, workbook);
    }

    /**
     * The relationships part is named from the definition's file name, e.g.
     * "xl/pivotTables/_rels/pivotTable1.xml.rels"; when it is missing nothing is recorded.
     */
    private void readPivotTableRels(String partName, EmbeddedPart pivotTablePart, ElementWorkbook workbook)
            throws TinyException {
        String relsName = partName.substring(partName.lastIndexOf("/") + 1);
        Relationships pivotTableRels = parseRelationships("xl/pivotTables/_rels/" + relsName + ".rels");
        if (null != pivotTableRels) {
            for (Relationship pivotTableRel : pivotTableRels) {
                readPivotTableRelationship(pivotTableRel, pivotTablePart, workbook);
            }
        }
    }

    /**
     * Only the target of the pivotCacheDefinition relationship is kept, as the embedded part's
     * description; other relationship types are ignored.
     */
    private void readPivotTableRelationship(Relationship pivotTableRel, EmbeddedPart pivotTablePart,
                                            ElementWorkbook workbook) {
        if (pivotTableRel.getType().endsWith("relationships/pivotCacheDefinition")) {
            pivotTablePart.setDescription(pivotTableRel.getTarget());
        }
    }

    /**
     * The cache object is taken from the workbook by relationship id and filled by streaming the
     * definition part through a PivotCacheHandler.
     */
    private void readPivotCache(String id, String partName, ElementWorkbook workbook)
            throws TinyException, IOException {
        PivotCache cache = workbook.getPivotCache(id);

        parsePart2(partName, new PivotCacheHandler(cache));
        readPivotCacheRels(partName, cache);
    }

    /**
     * For "xl/pivotCache/pivotCacheDefinition1.xml" this reads
     * "xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels".
     */
    private void readPivotCacheRels(String partName, PivotCache cache)
            throws TinyException {
        String relsName = partName.substring(partName.lastIndexOf("/") + 1);
        Relationships pivotCacheRels = parseRelationships("xl/pivotCache/_rels/" + relsName + ".rels");
        if (null != pivotCacheRels) {
            for (Relationship pivotCacheRel : pivotCacheRels) {
                readPivotCacheRelationship(pivotCacheRel, cache);
            }
        }
    }

    /**
     * Record targets are resolved in the cache folder, e.g. "pivotCacheRecords1.xml" becomes
     * "xl/pivotCache/pivotCacheRecords1.xml".
     */
    private void readPivotCacheRelationship(Relationship pivotCacheRel, PivotCache cache) {
        if (pivotCacheRel.getType().endsWith("relationships/pivotCacheRecords")) {
            addPivotCacheRecords(pivotCacheRel.getId(), "xl/pivotCache/" + pivotCacheRel.getTarget(), cache);
        }
    }

    /**
     * Records are stored as raw bytes without parsing; a missing part gives PartData with null
     * bytes.
     */
    private void addPivotCacheRecords(String id, String partName, PivotCache cache) {
        cache.addRecord(new PartData(id, getPartBytes(partName)));
    }

    /**
     * The second argument is the folder prefix, such as "word\" or "xl\", that relationship
     * targets are resolved against. Every vbaProject relationship adds a FormatPackage with the
     * project bytes; when the project has its own relationships part, wordVbaData parts are added
     * to it with their override content types.
     */
    private void readVbaProject(DocumentPart part, String sharedStringMacro)
            throws TinyException {
        for (Relationship rel : relationships) {
            if (rel.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                byte[] data = getPartBytes(sharedStringMacro + rel.getTarget());
                FormatPackage pkg = new FormatPackage(rel.getTarget(), data);

                part.getDocument().getProperties().addVbaProject(pkg);
                // For target "vbaProject.bin" under "word\" this is
                // "word\_rels\vbaProject.bin.rels".
                String vbaRels = sharedStringMacro + "_rels\\" + rel.getTarget() + ".rels";
                Relationships vbaPartRels = parseRelationships(vbaRels);
                if (vbaPartRels == null)
                    continue;

                pkg.setThumbnail(getPartBytes(vbaRels));
                for (Relationship vbaRel : vbaPartRels) {

                    if (vbaRel.getType().equals("http://schemas.microsoft.com/office/2006/relationships/wordVbaData")) {
                        String vbaDataName = sharedStringMacro + vbaRel.getTarget();
                        byte[] vbaDataBytes = getPartBytes(vbaDataName);
                        // The content-types lookup needs the slash form with a leading slash, e.g.
                        // "/word/vbaData.xml", while getPartBytes accepts either separator.
                        String vbaDataPartUri = "/" + vbaDataName.replace('\\', '/');
                        pkg.addPart(new FormatPackage.DataPart(vbaDataName, vbaDataBytes, getContentTypeOfPart(vbaDataPartUri)));

                    }
                }
            }
        }
    }

    /**
     * Sets the docx flag without marking the document dirty, finds the main document through the
     * package relationships, then reads supporting parts before the main document so styles,
     * numbering, headers and footers are already known when the body is parsed.
     */
    private void readWordDocument(DocumentPart part)
            throws TinyException, IOException {
        part.getDocument().getProperties().getDocxFlag().setValueNoDirty(true);

        loadContentTypes();
        // Falls back to "word/document.xml" when the package has no officeDocument relationship or
        // its target is empty.
        String officeDocPath = getRelationshipTarget("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "word/document.xml");
        relationships = parseRelationships(OpenXmlFormat.getRelsPath(officeDocPath));

        readPartsOfType("application/vnd.openxmlformats-officedocument.extended-properties+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-package.core-properties+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.theme+xml", new ThemeParser(this, part.getTheme()), null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", part, null);

        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", part, null);
        readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", part, null);
        readVbaProject(part, "word\\");

        // officeDocPath is passed as the default because a content type found only as a Default
        // entry has no PartName, and the main document would otherwise be skipped.
        if (documentType == 12)
            readPartsOfType("application/vnd.ms-word.document.macroEnabled.main+xml", part, officeDocPath);
        else
            readPartsOfType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", part, officeDocPath);
    }

    /**
     * Builds the lookup maps used by getOverrideContentType and findPartName; if an extension or
     * part name appears twice, the later entry replaces the earlier.
     */
    private void loadContentTypes()
            throws TinyException {
        XmlDocument doc = XmlDocument.parse(openPartStream("[Content_Types].xml"));
        this.defaultContentTypes = new HashMap();

        XmlNodeList typeNodes = doc.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Default");
        if (typeNodes != null) {
            Iterator iterator = typeNodes.iterator();
            while (iterator.hasNext()) {
                XmlElement2 element = (XmlElement2) iterator.next();
                this.defaultContentTypes.put(element.readAttributeValue("Extension"),
                        element.readAttributeValue("ContentType"));
            }

        }

        overrideContentTypes = new HashMap();
        typeNodes = doc.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types/ct:Override");
        if (typeNodes != null) {
            Iterator iterator = typeNodes.iterator();
            while (iterator.hasNext()) {
                XmlElement2 element = (XmlElement2) iterator.next();
                this.overrideContentTypes.put(element.readAttributeValue("PartName"),
                        element.readAttributeValue("ContentType"));
            }

        }
    }

    /**
     * Returns null only when the relationships part does not exist; an existing part with no
     * Relationship elements gives an empty collection. Each Relationship keeps Id, Type, Target
     * and the parsed TargetMode as written.
     */
    private Relationships parseRelationships(String path)
            throws TinyException {
        InputStream stream = openPartStream(path);
        if (stream == null)
            return null;

        XmlDocument doc = XmlDocument.parse(stream);
        Relationships rels = new Relationships();

        XmlNodeList relationshipNodes = doc.selectNodesWithNamespace("rel", "http://schemas.openxmlformats.org/package/2006/relationships",
                "/rel:Relationships/rel:Relationship");
        Diagnostics.trap(relationshipNodes == null);
        if (relationshipNodes != null) {
            Iterator iterator = relationshipNodes.iterator();
            while (iterator.hasNext()) {
                XmlElement2 element = (XmlElement2) iterator.next();
                Relationship relationship = new Relationship(
                        element.readAttributeValue("Id"),
                        element.readAttributeValue("Type"),
                        element.readAttributeValue("Target"),
                        Relationship.parseTargetMode(element.readAttributeValue("TargetMode")));

                rels.add(relationship);
            }

        }

        return rels;
    }

    /**
     * Parses every part declared with the content type, preferring Override entries. Entries
     * without a PartName use defaultPath or are skipped; glossary parts are skipped by a
     * case-insensitive match, so "/word/glossary/document.xml" is never parsed.
     */
    private void readPartsOfType(String contentType, XmlEventSink handler, String defaultPath)
            throws TinyException, IOException {
        XmlNodeList partNodes = findOverrideNodes(contentType);
        if ((partNodes != null) && (partNodes.size() != 0)) {
            Iterator iterator = partNodes.iterator();
            while (iterator.hasNext()) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String value = element.readAttributeValue("PartName");
                if ((value == null) || (value.length() == 0)) {
                    if (defaultPath != null)
                        value = defaultPath;
                    else
                        continue;
                }
                if (value.toLowerCase().indexOf("word/glossary/") != -1)
                    continue;

                parsePart2(value, handler);
            }
        }
    }

    /**
     * Same selection as readPartsOfType, but the handler must be a PptxOutputBuilder2, because
     * after parsing each part its raw bytes are also stored on the document properties under the
     * declared name.
     */
    private void readMediaParts(String contentType, XmlEventSink handler, String defaultPath)
            throws TinyException, IOException {
        XmlNodeList partNodes = findOverrideNodes(contentType);

        if ((partNodes != null) && (partNodes.size() != 0)) {
            PptxOutputBuilder2 pres = (PptxOutputBuilder2) handler;
            Iterator iterator = partNodes.iterator();

            while (iterator.hasNext()) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String value = element.readAttributeValue("PartName");
                if ((value == null) || (value.length() == 0)) {
                    if (defaultPath != null)
                        value = defaultPath;
                    else
                        continue;
                }
                if (value.toLowerCase().indexOf("word/glossary/") != -1)
                    continue;

                parsePart2(value, handler);
                // The raw part is keyed by the name with its leading slash, while the bytes are
                // fetched without it, since zip entry names carry no leading separator.
                pres.getDocument().getProperties().addRawPart(value, getPartBytes(value.startsWith("/") ? value.substring(1) : value));
            }
        }
    }

    /**
     * Expects the name as written in the content types, with a leading slash; null when no
     * override exists.
     */
    public String getOverrideContentType(String partName) {
        return ((String) overrideContentTypes.get(partName));
    }

    /**
     * Returns the first part found with the content type, or null. HashMap iteration order is
     * unspecified, so with several parts of the same type which one is returned is not fixed.
     */
    public String findPartName(String contentType) {
        String partName = null;
        Iterator iterator = overrideContentTypes.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue().equals(contentType)) {
                partName = (String) entry.getKey();
                break;
            }
        }

        return partName;
    }

    /**
     * Override entries win; Default entries are consulted only when no override has the content
     * type, and the result may then be null or empty.
     */
    private XmlNodeList findOverrideNodes(String contentType) {
        XmlNodeList overrideNodes = contentTypesDoc.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@ContentType=\"" + contentType + "\"]");
        if ((overrideNodes != null) && overrideNodes.size() > 0) {
            return overrideNodes;
        }

        XmlNodeList defaultNodes = contentTypesDoc.selectNodesWithNamespace("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Default[@ContentType=\"" + contentType + "\"]");
        return defaultNodes;
    }

    /**
     * The URI must match a PartName exactly, including the leading slash and letter case; parts
     * covered only by a Default extension give null.
     */
    private String getContentTypeOfPart(String partUri) {
        XmlElement2 overrideNode = (XmlElement2) contentTypesDoc.selectNodeWithNamespace("ct",
                "http://schemas.openxmlformats.org/package/2006/content-types",
                "/ct:Types" +
                        "/ct:Override[@PartName=\"" + partUri + "\"]");

        if (overrideNode == null) {
            return null;
        }

        return overrideNode.readAttributeValue("ContentType");
    }

    /**
     * Reads the digits between the last "slide" and ".xml": "/ppt/slides/slide12.xml" yields 12. A
     * name without such digits throws NumberFormatException.
     */
    private int parseSlideNumber(String slidePath) {
        return Integer.parseInt(slidePath.substring(slidePath.lastIndexOf("slide") + 5, slidePath.lastIndexOf(".xml")));
    }

    private void readSlides(String contentType, XmlEventSink handler)
            throws TinyException, IOException {
        XmlNodeList partNodes = findOverrideNodes(contentType);

        if ((partNodes != null) && (partNodes.size() != 0)) {
            // A TreeMap keyed by slide number gives ascending order; two names with the same
            // number keep only the later one.
            Map sortedParts = new TreeMap();
            Iterator iterator = partNodes.iterator();
            while (iterator.hasNext()) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String value = element.readAttributeValue("PartName");
                // Slides are ordered by the number in their part name rather than by file order,
                // even when the numbers have gaps or do not start at 1.
                sortedParts.put(Integer.valueOf(parseSlideNumber(value)), value);
            }
            String[] parts = (String[]) sortedParts.values().toArray(new String[sortedParts.size()]);

            for (int i = 0; i < parts.length; i++) {
                String value = parts[i];
                Diagnostics.trap(value == null);
                if (value != null) {
                    PptxOutputBuilder2 pres = (PptxOutputBuilder2) handler;
                    // The element count before parsing marks where this slide's elements begin, so
                    // the rearranging below touches only the new elements.
                    int slideIndex = pres.getDocument().getElements().size();
                    parsePart2(value, handler);

                    // gather the slide's absolutely positioned elements at the place of the first one
                    int insertPoint = -1;
                    List<Element> positionalElements = new ArrayList<Element>();
                    // Moves the slide's absolutely positioned elements next to each other at the
                    // index of the first one, keeping their relative order; [T1, A1, T2, A2]
                    // becomes [T1, A1, A2, T2]. Elements of earlier slides are untouched because
                    // the iterator starts at slideIndex.
                    ListIterator<Element> iter = pres.getDocument().getElements().listIterator(slideIndex);
                    while (iter.hasNext()) {
                        Element next = iter.next();
                        if (next instanceof ElementAbsPosition) {
                            if (insertPoint == -1) {
                                // previousIndex gives the index of the element just returned;
                                // removals all happen at or after this index, so it stays valid
                                // for the insert.
                                insertPoint = iter.previousIndex();
                            }
                            positionalElements.add(next);
                            iter.remove();
                        }
                    }
                    if (positionalElements.size() > 0) {
                        pres.getDocument().getElements().addAll(insertPoint, positionalElements);
                    }
                }
            }
        }
    }

    /**
     * Parses one part with the handler after setting the state handlers read back: the part's
     * relationship id, its own relationships and its path. Drawings referenced by the part are
     * streamed through the same handler before the part itself.
     */
    private void parsePart2(String path, XmlEventSink handler)
            throws TinyException, IOException {
        // Leading slashes from content-type part names are dropped, so "/xl/worksheets/sheet1.xml"
        // and "xl/worksheets/sheet1.xml" are treated alike.
        path = path.trim();
        if (path.startsWith("/"))
            path = path.substring(1).trim();
        if (Trace.enabled) Trace.startEvent(String.format("parsePart('%s')", path), getClass().getName());
        this.currentPartName = "";

        // The main relationship targets are relative to the document folder chosen by type; the
        // first relationship whose prefixed target equals the path supplies the name, e.g. target
        // "slides/slide1.xml" matches "ppt/slides/slide1.xml".
        for (Relationship rel : relationships) {
            String relPath;
            if ((documentType == 9) || (documentType == 11))
                relPath = "xl/" + rel.getTarget();
            else if ((documentType == 8) || (documentType == 12))
                relPath = "word/" + rel.getTarget();
            else
                relPath = "ppt/" + rel.getTarget();

            if (path.equals(relPath)) {
                currentPartName = rel.getId();
                break;
            }
        }

        // The part's relationships sit beside it in a "_rels" folder, e.g.
        // "xl/worksheets/sheet1.xml" uses "xl/worksheets/_rels/sheet1.xml.rels".
        int slash = path.lastIndexOf('/');
        Diagnostics.trap(slash == -1);
        this.partRelationships = parseRelationships(path.substring(0, slash + 1) +
                "_rels/" + path.substring(slash + 1) + ".rels");
        if (partRelationships != null) {
            Iterator iterator = partRelationships.iterator();
            while (iterator.hasNext()) {
                Relationship relationship = (Relationship) iterator.next();
                // Only drawing relationships lead to an extra parse; others stay available through
                // findRelationship.
                if (!relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing"))
                    continue;

                // Drawing targets are joined onto "xl/worksheets" whatever the document type, and
                // the handler is cast to XlsxParser, which must hold for any part that has a
                // drawing relationship.
                String drawingPath = IoUtils.joinPath("xl/worksheets", relationship.getTarget());
                int drawingSlash = drawingPath.lastIndexOf('/');
                Diagnostics.trap(drawingSlash == -1);
                this.drawingRelationships = parseRelationships(drawingPath.substring(0, drawingSlash + 1) +
                        "_rels/" + drawingPath.substring(drawingSlash + 1) + ".rels");

                // While the drawing is parsed, getCurrentPath reports the drawing and the parser's
                // drawingRelationship identifies it; both are changed back before the part itself
                // is parsed.
                currentPath = drawingPath;
                ((XlsxParser) handler).drawingRelationship = relationship;
                XmlSaxHandler.parse2(openPartStream(drawingPath), handler);
                ((XlsxParser) handler).drawingRelationship = null;
            }
        }

        currentPath = path;
        XmlSaxHandler.parse2(openPartStream(path), handler);
        if (Trace.enabled)
            Trace.endEvent(String.format("parsePart('%s')", path));
        // Cleared so findRelationship falls back to the main relationships between part parses.
        this.partRelationships = null;
    }

    /**
     * Null when no entry has the name, which parseRelationships uses to detect a missing part.
     */
    private InputStream openPartStream(String path) {
        byte[] bytes = getPartBytes(path);
        return bytes != null ? new ByteArrayInputStream(bytes) : null;
    }

    /**
     * Linear search over all entries after turning separators into backslashes, returning the
     * first entry whose name matches exactly, including case; null when none does.
     */
    public byte[] getPartBytes(String path) {
        String normalized = IoUtils.toBackslashes(path);
        for (int i = 0; i < entries.size(); i++) {
            ZipReader.Entry entry = entries.get(i);
            if (entry.getName().equals(normalized))
                return entry.getData();
        }

        return null;
    }

    /**
     * Names in the order the zip reader produced the entries.
     */
    public List listPartNames() {
        List parts = new ArrayList();

        for (int i = 0; i < entries.size(); i++) {
            parts.add(entries.get(i).getName());
        }

        return parts;
    }

    /**
     * Clearing the entries makes every later getPartBytes call return null.
     */
    public void close() {
        entries.clear();

        if (partRelationships != null)
            partRelationships.clear();

        if (pageHeaders != null)
            pageHeaders.clear();

        if (drawingRelationships != null)
            drawingRelationships.clear();
    }

    /**
     * Orders absolutely positioned elements top to bottom, then left to right for equal Y, by
     * subtracting coordinates; e.g. Y 10 against Y 4 gives 6, so the first sorts after the second.
     */
    private class ElementOrderComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            ElementAbsPosition left = (ElementAbsPosition) object1;
            ElementAbsPosition right = (ElementAbsPosition) object2;

            int xDelta = left.getY() - right.getY();
            if (xDelta != 0)
                return xDelta;

            return left.getX() - right.getX();
        }
    }
}
