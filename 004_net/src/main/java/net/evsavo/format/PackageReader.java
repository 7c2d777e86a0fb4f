/*
 * Reads an OpenXML package held in memory and hands its XML parts, in a fixed order, to an output
 * handler that parses them. The constructor loads every zip entry and parses [Content_Types].xml,
 * detecting the package kind when it is given as 0. process then runs one routine per kind. That
 * routine loads the top-level relationships and processes every part registered under each content
 * type. For each part it finds the relationship that targets it, temporarily merges the part's own
 * relationships into rels, and SAX-parses any drawings before the part itself. While a part is
 * parsed, currentRelId, currentPath, rels and drawingRels describe it, and the handler reads them
 * back through the public getters and putPart.
 */
package net.evsavo.format;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.HeaderInfo;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtil;

/**
 * Opens and reads in the parts of a package (DOCX, PPTX, XLSX).
 */
public class PackageReader {
    /**
     * Holds the Type, Target and TargetMode attributes of one Relationship element. Its Id is not
     * stored here; it is used as the key of the map that readRelationships builds.
     */
    public static class Relationship implements Serializable {
        private String type;
        private String target;
        @SuppressWarnings({"UnusedDeclaration"})
        private String mode;

        public Relationship(String relType, String relTarget, String relMode) {
            type = relType;
            target = relTarget;
            mode = relMode;
        }

        public String getType() {
            return type;
        }

        public String getTarget() {
            return target;
        }

        private static final long serialVersionUID = 1L;
    }

    private static final String CONTENT_TYPES_NS = "http://schemas.openxmlformats.org/package/2006/content-types";
    private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String DRAWING_RELTYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
    private static final String VBA_RELTYPE = "http://schemas.microsoft.com/office/2006/relationships/vbaProject";

    private static final String CORE_PROPS_CONTENT_TYPE = "application/vnd.openxmlformats-package.core-properties+xml";
    private static final String THEME_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.theme+xml";

    private static final String PPTX_PRESENTATION_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
    private static final String PPTX_TABLE_STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml";
    private static final String PPTX_PRES_PROPS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presProps+xml";
    private static final String PPTX_VIEW_PROPS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml";
    private static final String PPTX_MASTER_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml";
    private static final String PPTX_LAYOUT_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml";
    private static final String PPTX_SLIDE_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";

    private static final String XLSX_STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";
    private static final String XLSX_SST_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";
    private static final String XLSM_WORKBOOK_CONTENT_TYPE = "application/vnd.ms-excel.sheet.macroEnabled.main+xml";
    private static final String XLSX_WORKBOOK_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";

    private static final String DOCX_SETTINGS_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml";
    private static final String DOCX_FONTTABLE_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml";
    private static final String DOCX_NUMBERING_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml";
    private static final String DOCX_STYLES_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml";
    private static final String DOCX_HEADER_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml";
    private static final String DOCX_FOOTER_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml";
    private static final String DOCX_DOCUMENT_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";

    /**
     * Package kind code: 8 is a WordprocessingML document, 9 a spreadsheet workbook, 11 a
     * macro-enabled workbook and 10 a presentation, matching the main content type that detection
     * in the constructor looks for.
     */
    private int kind;
    /**
     * Every zip entry with its contents, read fully by the constructor; both entry lookups search
     * it linearly by exact name.
     */
    private List entries;
    private XmlDocument contentTypes;
    /**
     * Relationships in scope for the part being processed, keyed by id. It starts as the main
     * part's relationships, and processPart adds the current part's own relationships only while
     * that part is parsed.
     */
    private Map rels;
    /**
     * Id of the relationship whose target equals the part being parsed, or the empty string when
     * none matches.
     */
    private String currentRelId;
    /**
     * Objects registered by the handler through putPart, keyed by relationship id; each per-kind
     * routine creates it afresh.
     */
    private Map parts;
    /**
     * Entry path of the part or drawing now being parsed; reported through getPartPath.
     */
    private String currentPath;
    /**
     * Relationships of the latest drawing part met in processPart; each drawing replaces it, and
     * it stays null until one is found.
     */
    private Map drawingRels;

    public Object getPart(Object key) {
        return parts.get(key);
    }
    
    /**
     * The key is currentRelId, so this only files the part correctly while processPart is running.
     * Parts with no matching relationship all share the empty-string key and overwrite each other.
     */
    public void putPart(HeaderInfo partInfo) {
    	parts.put(currentRelId, partInfo);
    }

    public Relationship getRelationship(Object key) {
        return (Relationship) rels.get(key);
    }

    /**
     * Unlike readRelationships, this reports a parse failure on standard output and returns null.
     * A caller therefore gets null both for a missing entry and for an invalid one.
     */
    public Map loadRelationships(String path) {
       try {
        return readRelationships(path);
               } catch (TinyException e){
                   System.out.println("Tiny Exception " + e.toString());
                   return null;
               }

    }

    public Relationship getSlideRelationship(Object key) {
        return (Relationship) drawingRels.get(key);
    }

    public String getPartPath() {
        return FileUtil.normalizeSeparators(currentPath);
    }

    /**
     * The whole stream is read into memory before anything else, and the content types entry is
     * parsed at once. Every part lookup after this works on those stored entries.
     */
    public PackageReader(int kind, InputStream stream) throws IOException, TinyException {
        this.kind = kind;


        entries = ZipReader.readEntries(stream);


        contentTypes = XmlDocument.parse(getEntryStream("[Content_Types].xml"));
        // Detection tries the main content types in a fixed order and the first match wins: normal
        // workbook, then macro-enabled workbook, then document, then presentation. If none
        // matches, the assertion is raised and kind stays 0.
        if (kind == 0) {
            // try to determine the format ourselves.
            if (contentTypes.selectNodesWithNamespaces("ct", CONTENT_TYPES_NS,
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]").size() != 0)
                kind = 9;
            else if (contentTypes.selectNodesWithNamespaces("ct", CONTENT_TYPES_NS,
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]").size() != 0)
                kind = 11;
            else if (contentTypes.selectNodesWithNamespaces("ct", CONTENT_TYPES_NS,
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]").size() != 0)
                kind = 8;
            else if (contentTypes.selectNodesWithNamespaces("ct", CONTENT_TYPES_NS,
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]").size() != 0)
                kind = 10;
            else {
                AssertException._assert(false);
            }
        }

        // The parameter may have been replaced by detection, so the field is set again. The
        // assignment at the top only held the caller's value.
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    /**
     * The header always receives the kind first. A kind other than 8, 9, 10 or 11 processes no
     * parts.
     */
    public void process(ColorRef output) throws IOException, TinyException {
        output.getDocument().getHeader().setTemplateFormat(kind);

        switch (kind) {
            case 8:
                processDocx(output);
                break;

            case 10:
                processPptx(output);
                break;

            case 9:
            case 11:
                processXlsx(output);
                break;
        }
    }

    /**
     * Each call processes every override of its content type, in the order listed here. Slides
     * come last and are taken in slide-number order, and the header is marked complete only after
     * all parts are done.
     */
    private void processPptx(ColorRef output) throws TinyException, IOException {
        rels = readRelationships("ppt/_rels/presentation.xml.rels");
        parts = new HashMap();

        processContentType(contentTypes, PPTX_PRESENTATION_CONTENT_TYPE, output);
        processContentType(contentTypes, CORE_PROPS_CONTENT_TYPE, output);
        processContentType(contentTypes, THEME_CONTENT_TYPE, output);
        processContentType(contentTypes, PPTX_TABLE_STYLES_CONTENT_TYPE, output);
        processContentType(contentTypes, PPTX_PRES_PROPS_CONTENT_TYPE, output);
        processContentType(contentTypes, PPTX_VIEW_PROPS_CONTENT_TYPE, output);
        processContentType(contentTypes, PPTX_MASTER_CONTENT_TYPE, output);
        processContentType(contentTypes, PPTX_LAYOUT_CONTENT_TYPE, output);

        processSlides(contentTypes, PPTX_SLIDE_CONTENT_TYPE, output);

        output.getDocument().getHeader().headerComplete(true);
    }

    /**
     * Only the workbook-level parts are found through content types. Worksheets are reached below
     * by walking the sheets of the header's workbook after the workbook part has been processed.
     */
    private void processXlsx(ColorRef output) throws TinyException, IOException {
        rels = readRelationships("xl/_rels/workbook.xml.rels");
        parts = new HashMap();

        processContentType(contentTypes, CORE_PROPS_CONTENT_TYPE, output);
        processContentType(contentTypes, THEME_CONTENT_TYPE, output);
        processContentType(contentTypes, XLSX_STYLES_CONTENT_TYPE, output);
        processContentType(contentTypes, XLSX_SST_CONTENT_TYPE, output);
        if (kind == 11)
            processContentType(contentTypes, XLSM_WORKBOOK_CONTENT_TYPE, output);
        else
            processContentType(contentTypes, XLSX_WORKBOOK_CONTENT_TYPE, output);

        byte[] contents;
        // Every relationship of type vbaProject is stored as a macro with its raw bytes. The path
        // is joined with a backslash, so it relies on normalizeSeparators in getEntryBytes to
        // match the zip entry name; contents are null when no entry matches.
        for (Object o : rels.entrySet()) {
            Map.Entry me = (Map.Entry) o;
            Relationship r = (Relationship) me.getValue();
            if (r.getType().equals(VBA_RELTYPE)) {
                contents = getEntryBytes("xl\\" + r.getTarget());
                output.getDocument().getHeader().addMacro(new OfficeMLMacro(r.getTarget(), contents));
            }
        }

        // walk the sheets in workbook order and find each sheet's part through its relationship id
        ElementWorkbook context = output.getDocument().getHeader().getWorkbook();
        // For sheet p, the sheet's relationship id is looked up in rels to get its target.
        // onBreak(p) and onEnd are sent before the sheet is parsed, which requires the output to
        // be an AbstractOutputHandler.
        for (int p = 0; p < context.getNumSheets(); p++) {
            String rId = context.getSheet(p).getId();
            String sheetName = ((Relationship) rels.get(rId)).getTarget();
            ((AbstractOutputHandler) output).onBreak(p);
            ((AbstractOutputHandler) output).onEnd();
            // For example, a target of worksheets/sheet1.xml gives /xl/worksheets/sheet1.xml;
            // processPart strips the leading slash again.
            processPart("/xl/" + sheetName, output);
        }
    }

    private void processDocx(ColorRef output) throws TinyException, IOException {
        // Set before any part is parsed, through the no-dirty setter.
        output.getDocument().getHeader().getUseIndentAsNumberingTabStop().setValueNoDirty(true);

        rels = readRelationships("word/_rels/document.xml.rels");
        parts = new HashMap();

        processContentType(contentTypes, CORE_PROPS_CONTENT_TYPE, output);
        processContentType(contentTypes, DOCX_SETTINGS_CONTENT_TYPE, output);
        processContentType(contentTypes, DOCX_FONTTABLE_CONTENT_TYPE, output);
        processContentType(contentTypes, THEME_CONTENT_TYPE, output);
        processContentType(contentTypes, DOCX_NUMBERING_CONTENT_TYPE, output);
        processContentType(contentTypes, DOCX_STYLES_CONTENT_TYPE, output);
        processContentType(contentTypes, DOCX_HEADER_CONTENT_TYPE, output);
        processContentType(contentTypes, DOCX_FOOTER_CONTENT_TYPE, output);
        // The main document part is processed last, after settings, fonts, theme, numbering,
        // styles, headers and footers.
        processContentType(contentTypes, DOCX_DOCUMENT_CONTENT_TYPE, output);
    }

    /**
     * Reads in the specified relationships file and returns its relationships keyed by id.
     *
     * @param path        The name of the entry with the relationships in it.
     * @return The relationships, or null if there is no such entry.
     * @throws TinyException If the file is invalid.
     */
    private Map readRelationships(String path) throws TinyException {
        // A missing entry gives null here. A present entry with no matching Relationship elements
        // gives an empty map instead.
        InputStream is = getEntryStream(path);
        if (is == null)
            return null;

        XmlDocument rdoc = XmlDocument.parse(is);
        Map tmpRels = new HashMap();
        XmlNodeList relationshipsList = rdoc.selectNodesWithNamespaces("rel", RELATIONSHIPS_NS, "/rel:Relationships/rel:Relationship");
        DebugTrap.checkIf(relationshipsList == null);
        if (relationshipsList != null) {
            for (Iterator iterator = relationshipsList.iterator(); iterator.hasNext();) {
                XmlElement relationshipNode = (XmlElement) iterator.next();
                String id = relationshipNode.getAttribute("Id");
                String type = relationshipNode.getAttribute("Type");
                String target = relationshipNode.getAttribute("Target");
                String targetMode = relationshipNode.getAttribute("TargetMode");
                // A repeated Id replaces the earlier relationship in the map.
                tmpRels.put(id, new Relationship(type, target, targetMode));
            }
        }

        return tmpRels;
    }

    private void processContentType(XmlDocument contentTypes, String contentType, XmlEventHandler handler)
            throws TinyException, IOException {
        // The content type is placed into the XPath literal as is; the constants passed in contain
        // no double quotes.
        String path = "/ct:Types/ct:Override[@ContentType=\"" + contentType + "\"]";
        XmlNodeList overrides = contentTypes.selectNodesWithNamespaces("ct", CONTENT_TYPES_NS, path);
        DebugTrap.checkIf(overrides == null);
        if (overrides == null || overrides.size() == 0)
            return;
        // Overrides are processed in the order they appear in the content types document;
        // overrides without a PartName are skipped.
        for (Iterator iterator = overrides.iterator(); iterator.hasNext();) {
            XmlElement overrideNode = (XmlElement) iterator.next();
            String partName = overrideNode.getAttribute("PartName");
            DebugTrap.checkIf(partName == null);
            if (partName == null)
                continue;
            processPart(partName, handler);
        }
    }

    private int getSlideNumber(String path) {
        // Takes the digits between the last "slide" and ".xml". For /ppt/slides/slide12.xml, the
        // last "slide" starts the file name, so the substring is 12. A name without digits there
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(path.substring(path.lastIndexOf("slide") + 5, path.lastIndexOf(".xml")));
    }

    private void processSlides(XmlDocument contentTypes, String contentType, XmlEventHandler handler)
            throws TinyException, IOException {
        // we have to process these in the correct (aka "numeric order")
        String path = "/ct:Types/ct:Override[@ContentType=\"" + contentType + "\"]";
        XmlNodeList overrides = contentTypes.selectNodesWithNamespaces("ct", CONTENT_TYPES_NS, path);
        DebugTrap.checkIf(overrides == null);
        if (overrides == null || overrides.size() == 0)
            return;
        // Slide n is keyed under n, so the slides are taken in number order, even when the numbers
        // have gaps or do not start at 1. A duplicate overwrites the earlier part.
        Map sortedSlides = new TreeMap();
        for (Iterator iterator = overrides.iterator(); iterator.hasNext();) {
            XmlElement overrideNode = (XmlElement) iterator.next();
            String partName = overrideNode.getAttribute("PartName");
            sortedSlides.put(Integer.valueOf(getSlideNumber(partName)), partName);
        }
        // TreeMap values come out in ascending key order, so this array is the slide part names
        // sorted by slide number.
        String slides[] = (String[]) sortedSlides.values().toArray(new String[sortedSlides.size()]);
        for (int i = 0; i < slides.length; i++) {
            String slidePart = slides[i];
            DebugTrap.checkIf(slidePart == null);
            if (slidePart == null)
                continue;
            processPart(slidePart, handler);
        }
    }

    /**
     * The name is trimmed and a leading slash removed, so /ppt/slides/slide2.xml becomes
     * ppt/slides/slide2.xml, the form that zip entries and the prefixed targets below use.
     */
    private void processPart(String partName, XmlEventHandler handler) throws TinyException, IOException {
        String name = partName.trim();
        if (name.startsWith("/")) {
            name = name.substring(1).trim();
        }
        // loop through relationships until we find correct one (the target one needs
        // to match if we are doing these in numeric order.
        currentRelId = "";
        // Each target is prefixed with the folder of the kind's main part and compared exactly.
        // For example, a target of slides/slide2.xml becomes ppt/slides/slide2.xml and matches the
        // name above. A target written another way, such as with ../, does not match, and the id
        // stays empty.
        for (Object o : rels.entrySet()) {
            String targetFile;
            Map.Entry me = (Map.Entry) o;
            if ((kind==9) || (kind==11))
                targetFile = "xl/" + ((Relationship) me.getValue()).getTarget();
            else if (kind==8)
                targetFile = "word/" + ((Relationship) me.getValue()).getTarget();
            else
                targetFile = "ppt/" + ((Relationship) me.getValue()).getTarget();
            
            if (name.equals(targetFile)) {
                currentRelId = (String) me.getKey();
                break;
            }
        }

        // save our parent rels - we let the children change them
        Map parentRels = new HashMap(rels);

        // The part's relationships file sits in a _rels folder beside it: ppt/slides/slide2.xml
        // gives ppt/slides/_rels/slide2.xml.rels. With no slash, i is -1 and the result is _rels/
        // followed by the name and .rels.
        int i = name.lastIndexOf('/');
        DebugTrap.checkIf(i == -1);
        String rname = name.substring(0, i + 1) + "_rels/" + name.substring(i + 1) + ".rels";
        Map newRels = readRelationships(rname);
        if (newRels != null) {
            // Child ids overwrite parent ids with the same key while this part is parsed. The copy
            // taken above is what gets restored afterwards.
            rels.putAll(newRels);

            // if this has drawings, we need special processing
            for (Object o : newRels.entrySet()) {
                Map.Entry me = (Map.Entry) o;
                Relationship rel = (Relationship) me.getValue();
                // Each drawing target is resolved against xl/worksheets whatever the package kind.
                // Each drawing is parsed by the same handler before the owning part, with
                // currentPath set to the drawing and drawingRels holding its relationships.
                // currentRelId still names the owning part during this.
                if (rel.getType().equals(DRAWING_RELTYPE)) {
                    String target = FileUtil.joinPath("xl/worksheets", rel.getTarget());
                    i = target.lastIndexOf('/');
                    DebugTrap.checkIf(i == -1);
                    rname = target.substring(0, i + 1) + "_rels/" + target.substring(i + 1) + ".rels";
                    drawingRels = readRelationships(rname);
                    currentPath = target;
                    XmlSaxHandler.parse2(getEntryStream(target), handler);
                }
            }
        }
        // currentPath is switched back to the part itself before it is parsed. After the parse,
        // rels is replaced by the copy taken before the merge.
        currentPath = name;
        XmlSaxHandler.parse2(getEntryStream(name), handler);

        // put our parent rels back when we are done
        rels = parentRels;
    }

    /**
     * Separators are normalized before an exact name comparison. The first matching entry is
     * wrapped in a new ByteArrayInputStream, and null is returned when no entry matches.
     */
    private InputStream getEntryStream(String path) {
        path = FileUtil.normalizeSeparators(path);
        InputStream is = null;
        for (int i = 0; i < entries.size(); i++) {
            if (((ZipReader.ZipFileContents) entries.get(i)).getName().equals(path)) {
                is = new ByteArrayInputStream(((ZipReader.ZipFileContents) entries.get(i)).getContents());
                break;
            }
        }
        return is;
    }

    /**
     * Same lookup as getEntryStream, but returns the stored byte array itself, or null when no
     * entry matches.
     */
    public byte[] getEntryBytes(String path) {
        path = FileUtil.normalizeSeparators(path);
        byte[] contents = null;
        for (int i = 0; i < entries.size(); i++) {
            if (((ZipReader.ZipFileContents) entries.get(i)).getName().equals(path)) {
                contents = ((ZipReader.ZipFileContents) entries.get(i)).getContents();
                break;
            }
        }
        return contents;
    }

    /**
     * Call only after process, since rels and parts are first assigned there. Once entries are
     * cleared, no part can be looked up again.
     */
    public void reset() {
        entries.clear();
        rels.clear();
        parts.clear();
        if (drawingRels != null)
            drawingRels.clear();
    }
}
