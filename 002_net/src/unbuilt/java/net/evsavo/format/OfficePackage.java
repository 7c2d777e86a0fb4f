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

import net.evsavo.document.HeaderFooter;
import net.evsavo.env.TraceException;
import net.evsavo.env.ZipReader;
import net.evsavo.env.xml.TinyHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinySaxHandler;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.xlsx.XlsxTemplateParser;
import net.evsavo.util.AssertException;
import net.evsavo.util.StreamReader;

/**
 * Holds the structures that contain the parts and relationships making up an Office12 package.
 */
public class OfficePackage {

    /**
     * A single relationship.
     */
    public static class Relationship implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public Relationship (String type, String target, String mode)
        {
            this.type = type;  this.target = target;  this.mode = mode;
        }

        /**
         * The type of relationship.
         *
         * @return the unique identifying type.
         */
        public String getType ()
        {  return type;  }

        /**
         * The part the relationship points to.
         *
         * @return the part, or null if there is none.
         */
        public String getTarget ()
        {  return target;  }

        /**
         * The mode this target uses (the TargetMode attribute).
         *
         * @return the mode.
         */
        public String getTargetMode ()
        {  return mode;  }

        private String type, target, mode;
    }

    /**
     * Get the part with this Id.
     *
     * @param id the Id.
     * @return the part stored for this id, or null.
     */
    public Object getPart(Object id) {
        return parts.get(id);
    }

    /**
     * Stores the header/footer as the part of the relationship currently being loaded.
     *
     * @param hf the header/footer.
     */
    public void addPart(HeaderFooter hf) {
        // Stored under the id matched in loadPart for the part being parsed, or under the empty
        // string when no relationship targets that part.
        parts.put(currentRelId, hf);
    }

    /**
     * Get the relationship with this Id.
     *
     * @param id the Id.
     * @return the relationship for this id.
     */
    public Relationship getRelationship(Object id) {
        return (Relationship) relationships.get(id);
    }

    /**
     * Reads the relationships file with this name.
     *
     * @param filename the relationships file within the zip.
     * @return the relationships keyed by Id, or null if the file is missing or invalid.
     */
    public Map readRelationships(String filename) {
        try {
            return parseRelationships(filename);
        } catch (TinyException e) {
            // The exception is printed and null is returned, the same result as a missing file.
            System.out.println("Tiny Exception " + e.toString());

        }
        return null;
    }

    /**
     * Get the relationship with this Id where only drawing types are searched.
     * Note this is specific to Excel charts as the relationships are in a
     * file nested one deeper. They are organized in files per sheet.
     * A chart refers to a drawing and that drawing refers to its images
     *
     * @param id the Id.
     * @return the relationship for this id.
     */
    public Relationship getDrawingRelationship(Object id) {
        // Holds only the relationships of the most recently parsed drawing. It is null before any
        // drawing, or when that drawing has no relationships file.
        return (Relationship) drawingRelationships.get(id);
    }

    /**
     * Get the currently loading part.
     *
     * @return the name of the currently loading part.
     */
    public String getCurrentPartName() {
        // While a worksheet's drawing is parsed, this is the drawing's name, not the worksheet's.
        String retval = StreamReader.normalizePath(currentPartName);
        return retval;
    }

    /**
     * The type of Office document we are parsing (Excel, Word, PowerPoint).
     *
     * @return the file type.
     */
    public int getFormatType() {
        return this.formatType;
    }

    /**
     * Loads this Office package. Note that it pulls in parts from the relationships.
     *
     * @param parser the parser that contains the structure to put the package parts into, and
     * keeps track of the current state of the load.
     * @throws IOException if no read access.
     * @throws TinyException if invalid XML.
     */
    public void load(final FormatParser parser) throws IOException, TinyException {
        // copy info from Office package into the generic document.
        parser.getDocument().getContent().setFormatType(formatType);

        // Any other format value loads no parts; only the format type is copied into the document.
        switch (formatType) {
            case 8:     // document
            case 12:    // macro-enabled document
                loadDocument(parser);
                break;

            case 9:     // workbook
            case 11:    // macro-enabled workbook
                loadWorkbook(parser);
                break;

            case 10:    // presentation
            case 13:    // macro-enabled presentation
                loadPresentation(parser);
                break;
        }
    }

    /**
     * Loads the presentation.
     *
     * @param parser the FormatParser that contains the structure to put the package parts in.
     *
     * @throws TinyException if invalid XML.
     * @throws IOException if no read access.
     */
    private void loadPresentation(final FormatParser parser) throws TinyException, IOException {
        // Relationships start from the main part's rels file, and parts is cleared so that ids
        // from an earlier load do not remain.
        relationships = parseRelationships("ppt/_rels/presentation.xml.rels");
        parts = new HashMap();

        // The main presentation part is loaded first, ahead of masters, layouts and slides.
        if (formatType == 10)
            addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", parser, null);
        else
            addParts(contentTypes, "application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-package.core-properties+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.theme+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.tags+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", parser, null);
        addVbaMacros(parser, "ppt\\");

        loadSlides(contentTypes, "application/vnd.openxmlformats-officedocument.presentationml.slide+xml", parser);

        // Keep the raw bytes of the viewProps parts.
        for (Iterator iter = relationships.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Relationship r = (Relationship)entry.getValue();
            // viewProps parts are parsed above and are also kept as raw bytes, keyed by the same
            // folder-prefixed path given to readPartBytes. A missing entry passes null bytes.
            if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps")) {
                String file = "ppt\\" + r.getTarget();
                byte[] bytes = readPartBytes(file);
                parser.getDocument().getContent().addPartBytes(file, bytes);
            }
        }

        parser.getDocument().getContent().setComplete(true);
    }

    /**
     * Loads the excel workbook: the shared strings, styles, theme, and each sheet with its tables.
     *
     * @param parser the FormatParser that contains the structure to put the package parts in.
     *
     * @throws TinyException if invalid XML.
     * @throws IOException if no read access.
     */
    private void loadWorkbook(final FormatParser parser) throws TinyException, IOException {
        relationships = parseRelationships("xl/_rels/workbook.xml.rels");
        parts = new HashMap();

        addParts(contentTypes, "application/vnd.openxmlformats-package.core-properties+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.theme+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml", parser, null);
        if (formatType == 9)
            addParts(contentTypes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", parser, null);
        else
            addParts(contentTypes, "application/vnd.ms-excel.sheet.macroEnabled.main+xml", parser, null);
        addVbaMacros(parser, "xl\\");

        net.evsavo.document.SheetList excelSheets = parser.getDocument().getContent().getDrawingRefs();
        // Workbooks need a parser that is both an AbstractFormatParser and an XlsxTemplateParser,
        // since it is cast to both below.
        for (int lp = 0; lp < excelSheets.size(); lp++) {
            String id = excelSheets.get(lp).getId();
            // Each sheet id is a relationship id in workbook.xml.rels. Its target, e.g.
            // worksheets/sheet1.xml, is loaded as /xl/worksheets/sheet1.xml.
            String name = ((Relationship)relationships.get(id)).getTarget();
            ((AbstractFormatParser)parser).setIndent(lp);
            ((AbstractFormatParser)parser).reset();
            loadPart("/xl/"+name, parser);
            // Keeps only the file name, e.g. sheet1.xml, to build
            // xl/worksheets/_rels/sheet1.xml.rels, whose ids name the sheet's tables.
            name = name.substring(name.lastIndexOf('/')+1, name.length());
            worksheetRelationships = parseRelationships("xl/worksheets/_rels/" + name + ".rels");
            // The table list is read only after the sheet has been parsed, and is walked until
            // getTableName returns null. Each name is looked up as an id in the sheet's
            // relationships. Its target, e.g. ../tables/table1.xml, is cut to its file name and
            // loaded from /xl/tables/.
            for (int ii = 0; ((XlsxTemplateParser)parser).getTables().getTableName(ii) != null; ii++) {
                String tableName = ((XlsxTemplateParser)parser).getTables().getTableName(ii);
                if (tableName != null) {
                    if (worksheetRelationships != null)
                        name = ((Relationship)worksheetRelationships.get(tableName)).getTarget();
                }
                name = "/xl/tables/" + name.substring(name.lastIndexOf('/')+1, name.length());
                loadPart(name, parser);
            }
        }
    }

    /**
     * Loads in the Macro file, if present.
     *
     * @param parser the FormatParser that contains the structure to put the package parts in.
     * @param dir the directory prefix of the macro part, such as "word\\".
     */
    private void addVbaMacros(final FormatParser parser, String dir) {
        // Scans the package-level relationships, so this must run after relationships is set for
        // the current format. Every vbaProject relationship becomes a macro, with bytes read from
        // dir plus its target, or null when that entry is absent.
        for (Object o : relationships.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Relationship r = (Relationship) entry.getValue();
            if (r.getType().equals("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                byte[] bytes = readPartBytes(dir + r.getTarget());
                parser.getDocument().getContent().addMacro(new OfficeMLMacro(r.getTarget(), bytes));
            }
        }
    }

    /**
     * Loads the Wordml/Word document.
     *
     * @param parser the FormatParser that contains the structure to put the package parts in.
     *
     * @throws TinyException if invalid XML.
     * @throws IOException if no read access.
     */
    private void loadDocument(final FormatParser parser) throws TinyException, IOException {
        parser.getDocument().getContent().getValueProperty().setValueNoDirty(true);
        relationships = parseRelationships("word/_rels/document.xml.rels");
        parts = new HashMap();

        // note that addParts ignores everything w/in glossary.
        addParts(contentTypes, "application/vnd.openxmlformats-package.core-properties+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.theme+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.header+xml", parser, null);
        addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.footer+xml", parser, null);
        addVbaMacros(parser, "word\\");
        // The main document is added last, after styles, numbering, headers and footers, so those
        // parts are already stored when the body is parsed. word/document.xml is used when its
        // entry has no PartName.
        if (formatType == 8)
            addParts(contentTypes, "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", parser, "word/document.xml");
        else
            addParts(contentTypes, "application/vnd.ms-word.document.macroEnabled.main+xml", parser, "word/document.xml");
    }

    /**
     * Parse all the relationships for the source specified (includes _rels and name).
     * If there are no relationships for this source, null is returned.
     *
     * @param fileSource the source name and path to the relationship file.
     * @return a HashMap of the relationships with the Id as the key. If no relationships for this part exist, null is returned.
     * @throws TinyException if invalid XML.
     */
    private Map parseRelationships(String fileSource) throws TinyException {
        InputStream stream = findZipStream(fileSource);
        // Null means the file is missing. A file with no Relationship elements gives an empty map
        // instead.
        if (stream == null)
            return null;	// no relationships for this file.
        XmlDocument doc = XmlDocument.parse(stream);

        Map relationships = new HashMap();
        XmlNodeList xmlRelationships =
                doc.selectNodesWithNamespaces("rel", "http://schemas.openxmlformats.org/package/2006/relationships",
                                              "/rel:Relationships/rel:Relationship");
        TraceException.traceIf(xmlRelationships == null);
        if (xmlRelationships != null) {
            for (Iterator it = xmlRelationships.iterator(); it.hasNext();) {
                XmlElement xmlRelationship = (XmlElement) it.next();
                // Keyed by the Id attribute; a repeated Id keeps the last element read.
                relationships.put(xmlRelationship.getAttributeValue("Id"),
                                  new Relationship(xmlRelationship.getAttributeValue("Type"), xmlRelationship.getAttributeValue("Target"), xmlRelationship.getAttributeValue("TargetMode")));
            }
        }
        return relationships;
    }

    /**
     * Add the parts matching this content type.
     *
     * @param contentTypes the parsed contentTypes.xml for the current document.
     * @param contentType the content type type to add.
     * @param parser the Handler (SaxParser) to pass out the stream to.
     * @param partnameOverride the partname used when the PartName in [Content_Types].xml is missing.
     *
     * @throws IOException if no read access.
     * @throws TinyException if invalid XML.
     */
    private void addParts(XmlDocument contentTypes, String contentType, TinyHandler parser, String partnameOverride) throws TinyException, IOException {
        XmlNodeList overrides = findContentType(contentTypes, contentType);
        if (overrides == null || overrides.size() == 0)
            return;
        for (Iterator it = overrides.iterator(); it.hasNext();) {
            XmlElement override = (XmlElement) it.next();
            String filename = override.getAttributeValue("PartName");
            // Default entries in [Content_Types].xml carry an Extension instead of a PartName. A
            // match found only through findContentType's Default fallback therefore arrives here
            // with no name. It is loaded under partnameOverride when one is given and skipped
            // otherwise.
            if (filename == null || filename.length() == 0)
                if (partnameOverride != null)
                    filename = partnameOverride;
                else
                    continue;
            if (filename.toLowerCase().indexOf("word/glossary/") != -1)		// skip glossary docs
                continue;

            loadPart(filename, parser);
        }
    }

    /**
     * Finds the nodes that contain this content type - either the Default or Override node.
     * @param contentTypes the parsed contentTypes.xml for the current document.
     * @param contentType the content type to find.
     * @return the Override nodes if there are any, else the Default nodes.
     */
    private XmlNodeList findContentType(XmlDocument contentTypes, String contentType) {
        XmlNodeList overrides =
                contentTypes.selectNodesWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                              "/ct:Types/ct:Override[@ContentType=\"" + contentType + "\"]");
        // An Override names a specific part, so it takes precedence. Default entries are used only
        // when no Override has this content type.
        if (overrides != null && overrides.size() > 0)
            return overrides;

        XmlNodeList defaults =
                contentTypes.selectNodesWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                                              "/ct:Types/ct:Default[@ContentType=\"" + contentType + "\"]");
        return defaults;
    }

    private int slideNumber(String filename) {
        int start = 0;
        // Takes the text between the last "slide" and ".xml", e.g. /ppt/slides/slide12.xml gives
        // "12" and returns 12. lastIndexOf skips the "slide" inside the "slides/" folder name.
        // Text there that is not a number throws NumberFormatException.
        filename = filename.substring(filename.lastIndexOf("slide") + 5, filename.lastIndexOf(".xml"));
        int retval = Integer.parseInt(filename);
        return retval;
    }

    /**
     * Load the slides in order.
     *
     * @param contentTypes the parsed contentTypes.xml for the current document.
     * @param contentType content type to add.
     * @param parser the Handler (SaxParser) to pass out the stream to.
     */
    private void loadSlides(XmlDocument contentTypes, String contentType, TinyHandler parser) throws TinyException, IOException {
        XmlNodeList overrides = findContentType(contentTypes, contentType);
        if (overrides == null || overrides.size() == 0)
            return;
        Map sortedSlides = new TreeMap();
        for (Iterator it = overrides.iterator(); it.hasNext();) {
            XmlElement override = (XmlElement) it.next();
            String filename = override.getAttributeValue("PartName");
            // Each slide is keyed by its number, e.g. slide3.xml under 3, so the loop below loads
            // slides in numeric order rather than in content-types order, even when the numbers
            // have gaps or do not start at 1.
            sortedSlides.put(Integer.valueOf(slideNumber(filename)), filename);
        }
        String[] slides = (String[]) sortedSlides.values().toArray(new String[sortedSlides.size()]);

        for (int lp = 0; lp < slides.length; lp++) {
            String filename = slides[lp];
            TraceException.traceIf(filename == null);
            if (filename != null)
                loadPart(filename, parser);
        }
    }

    /**
     * Load this part using this parser.
     *
     * @param filename the part.
     * @param parser the parser object.
     *
     * @throws IOException if no access, etc.
     * @throws TinyException if invalid XML.
     */
    private void loadPart(String filename, TinyHandler parser) throws TinyException, IOException {
        // Content-type part names begin with "/" and relationship sources do not, so the slash is
        // stripped before any comparison.
        filename = filename.trim();
        if (filename.startsWith("/"))
            filename = filename.substring(1).trim();
        currentRelId = "";
        // Finds the package-level relationship whose target, prefixed with the format's folder,
        // equals this part name, e.g. target "header1.xml" in a document gives "word/header1.xml".
        // The first match wins. With no match, currentRelId stays the empty string and addPart
        // stores under that.
        for (Iterator it2 = relationships.entrySet().iterator(); it2.hasNext();) {
            String source;
            Map.Entry rel = (Map.Entry) it2.next();
            if (formatType == 9 || formatType == 11)
                source = "xl/" + ((Relationship)rel.getValue()).getTarget();
            else if (formatType == 8 || formatType == 12)
                source = "word/" + ((Relationship)rel.getValue()).getTarget();
            else
                source = "ppt/" + ((Relationship)rel.getValue()).getTarget();

            if (filename.equals(source)) {
                currentRelId = (String) rel.getKey();
                break;
            }
        }


        // we're about to load another part, so save the relationships for this one.
        Map oldRels = new HashMap(relationships);

        // now we need to do the relationships for this part.
        int pos = filename.lastIndexOf('/');
        TraceException.traceIf(pos == -1);

        // Builds the part's own relationships file name, e.g. word/header1.xml gives
        // word/_rels/header1.xml.rels. When that file is missing, the map is left unchanged.
        String relationshipsFile = filename.substring(0, pos+1) +
                        "_rels/" +  filename.substring(pos+1) + ".rels";
        Map partRelationships = parseRelationships(relationshipsFile);
        if (partRelationships != null) {
            // This part's relationships are merged into the shared map, so ids from both the part
            // and the package resolve through getRelationship while the part is parsed. A part id
            // equal to a package id replaces it until the copy taken above is put back after
            // parsing.
            relationships.putAll(partRelationships);
            for (Iterator it = partRelationships.entrySet().iterator(); it.hasNext();) {
                Map.Entry rel = (Map.Entry) it.next();
                Relationship r = (Relationship)rel.getValue();
                // Drawing targets are resolved against xl/worksheets, so this branch serves
                // drawings referenced from worksheet parts. The drawing is parsed before the part
                // itself, with its relationships in drawingRelationships and currentPartName
                // pointing at it.
                if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing")) {
                    // Load the drawing part and its relationships first.
                    String subfile = StreamReader.resolvePath("xl/worksheets", r.getTarget());
                    pos = subfile.lastIndexOf('/');
                    TraceException.traceIf(pos == -1);

                    String subfileRels = subfile.substring(0, pos+1) +
                                    "_rels/" +  subfile.substring(pos + 1) + ".rels";
                    // This replaces the map rather than merging into it, so only the most recently
                    // parsed drawing's relationships remain.
                    drawingRelationships = parseRelationships(subfileRels);
                    currentPartName = subfile;
                    TinySaxHandler.parse2(findZipStream(subfile), parser);
                }
            }
        }

        // Load the part itself.
        currentPartName = filename;
        TinySaxHandler.parse2(findZipStream(filename), parser);

        // Restore the relationships saved before this part.
        relationships = oldRels;
    }

    /**
     * Find this zip entry in the zip file stream.
     *
     * @param filename the zip entry/file you want.
     * @return the stream if found in the zip, else null.
     */
    private InputStream findZipStream(String filename) {
        // The name is normalized before the linear search. Each call returns a new stream over the
        // entry's data, or null when no entry matches.
        String file = StreamReader.normalizePath(filename);
        for (int lp = 0; lp < zipEntries.size(); lp++) {
            ZipReader.ZipFileContents zze = (ZipReader.ZipFileContents) zipEntries.get(lp);
            if (zze.getFileName().equals(file))
                return new ByteArrayInputStream(zze.getData());
        }
        return null;
    }

    /**
         * Find this zip entry in the zip file stream and return it as a byte array.
         *
         * @param filename the zip entry/file you want.
         * @return the bytes if found in the zip, else null.
         */
    public byte[] readPartBytes(String filename) {
        String file = StreamReader.normalizePath(filename);
        for (int lp = 0; lp < zipEntries.size(); lp++) {
            ZipReader.ZipFileContents zze = (ZipReader.ZipFileContents) zipEntries.get(lp);
            if (zze.getFileName().equals(file))
                return zze.getData();
        }
        return null;
    }

    /**
     * Prep for disposal.
     */
    public void dispose() {
        // zipEntries is set by the constructor. The other maps stay null until a load assigns
        // them, or when a relationships file is missing, hence the checks.
        this.zipEntries.clear();
        if (relationships != null)
            this.relationships.clear();
        if (parts != null)
            this.parts.clear();
        if (drawingRelationships != null)
            this.drawingRelationships.clear();
    }

    /**
     * Keeps track of the parts stored by relationship id.
     */
    private Map parts;

    /**
     * Keeps track of the relationships in the file currently being parsed.
     */
    private Map relationships;

    /**
     * Keeps track of the (Excel chart) relationships in the file currently being parsed.
     * This goes with drawingRelationships.
     */
    private Map worksheetRelationships;

    /**
     * Keeps track of the (Excel chart) relationships in the file currently being parsed.
     * This goes with worksheetRelationships - a charts relationships are one deeper.
     */
    private Map drawingRelationships;

    /**
     * The contents of the [Content_Types].xml file. This keeps track of what content type each entry is,
     * and is the key for what parts to load.
     */
    private XmlDocument contentTypes;

    /**
     * All the entries within the zip file. The Office* files are just zip files dressed differently.
     */
    private List zipEntries;

    /**
     * The name of the part currently being read (loaded).
     */
    private String currentPartName;

    /**
     * The relationship id of the part currently being loaded.
     */
    private String currentRelId;

    /**
     * The type of file we are editing.
     */
    private int formatType;

    /**
     * Loads the Office document and everything connected viz relationships.
     *
     * @param formatType the type of the document, or 0 to detect it from [Content_Types].xml.
     * @param fileName The document to load.
     *
     * @throws IOException if no read access.
     * @throws TinyException if invalid XML.
     */
    public OfficePackage (int formatType, InputStream fileName) throws IOException, TinyException {
        this.formatType = formatType;
        zipEntries = ZipReader.readZipEntries(fileName);
        this.contentTypes = XmlDocument.parse(findZipStream("[Content_Types].xml"));

        // Format 0 means detect. The first main-part content type found, as a Default or an
        // Override, decides the format, checked in this order: spreadsheet, macro spreadsheet,
        // document, macro document, presentation, then macro presentation.
        if (formatType == 0) {
            if (contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]") != null ||
                contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"]") != null)
                formatType = 9;
            else if (contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]") != null ||
                contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-excel.sheet.macroEnabled.main+xml\"]") != null)
                formatType = 11;
            else if (contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]") != null ||
                contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"]") != null)
                formatType = 8;
            else if (contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]") != null ||
                contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-word.document.macroEnabled.main+xml\"]") != null)
                formatType = 12;
            else if (contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]") != null ||
                contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml\"]") != null)
                formatType = 10;
            else if (contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Default[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]") != null ||
                contentTypes.selectNodeWithNamespaces("ct", "http://schemas.openxmlformats.org/package/2006/content-types",
                    "/ct:Types/ct:Override[@ContentType=\"application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml\"]") != null)
                formatType = 13;
            else {
                AssertException._assert(false);
            }
        }
        // The local is written back so that a detected value replaces the 0 passed in.
        this.formatType = formatType;
    }
}
