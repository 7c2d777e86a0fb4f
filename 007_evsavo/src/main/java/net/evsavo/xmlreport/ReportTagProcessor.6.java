package net.evsavo.xmlreport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.TagStack;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {
    private static Logger log = Logger.getLogger(ReportTagProcessor.class);

    /**
     * The default for an import tag's use-parent-format attribute.
     */
    private static boolean strictMode = (Boolean) EvsavoProperties.getUseParentFormat().getValue();

    /**
     * The objects able to read an import tag's data. Loaded on first use.
     */
    private List<BaseAccessProvider>        accessProviders = null;

    private ErrorHandler                    errorHandler = new ErrorHandler();

    public DataSourceRegistry            dataSourceManager;

    private ProcessReport                   processReport;
    private Locale                          locale;

    public Document                 document;
    private DocHeader               header;
    private DocBody                 body;

    public int currentLevel = 0;

    public RemoveMode removeMode;

    public enum LinkState
    {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;
        
        /**
         * The returned array may be changed without affecting values().
         */
        public static LinkState[] copyValues()
        {
            return (LinkState[])values().clone();
        }
        
        /**
         * An unknown name throws IllegalArgumentException, and a null name throws
         * NullPointerException.
         */
        public static LinkState fromName(String name)
        {
            return Enum.valueOf(LinkState.class, name);
        }        
    };

    /**
     * The current position in the report.
     */
    private DocumentPosition        position = mainPosition;

    /**
     * A list of every import tag processed.
     */
    public List<ImportInfo> importInfos;

    /**
     * A list of every element added to the dataXml that we will be closing when we get to a finish tag.
     */
    private LinkedList<XmlWriter>   dataXmlElements;

    public NestedTagState           defaults = new NestedTagState();

    /**
     * A paragraph and character marking a start point in the body.
     */
    private static class ParaCharPair {
        ElementPara     para = null;
        ElementChar     character = null;
    }

    private static class TableRange {
        private int startIndex = -1;
        private int endIndex   = -1;
        
        /**
         * Both indexes stay -1 when the body has no current table.
         */
        public TableRange (DocBody body) {
            ElementTable table = body.getTable();
            if (table!= null) {            
                int level = table.getNestingLevel();
                startIndex = body.getTableStartIndex(level);
                endIndex = body.getTableEndIndex(level);
            }
        }
        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }
    
    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag, xmlType is 0 and the attributes are an empty map. Otherwise both come
         * from the tag.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler)
        {
            this.eventHandler = eventHandler;
            attributes = new HashMap();
            if (tag != null)
            {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }
          
        public EvsavoEventHandler getEventHandler() {
            return eventHandler; 
        }
        public int getXmlType() { return xmlType; }
        public Map getAttributes() {return attributes; }
    }

    private static class VertMergeState {
        ElementCell cell;
        int         rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }
        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            // A vertical merge covering fewer than two cells is cleared. The state then holds no
            // cell either way.
            if (cell != null && cell.getVertMergeCount() < 2) {
                cell.clearVertMerge();
            }
            cell = null;
        }
    }

    private DocIterator processImport(DocIterator li, ImportTag tag) throws TagException, DataSourceException, TemplateParseException,
            OutputLimitationException, TinyException {
        String filename = null;
        DataSourceNode datasourceNode;
        try {
            MacroState macroState = obtainMacroState();
            datasourceNode = dataSourceManager.getNode(tag.getDatasource());
            filename = datasourceNode.getImport(tag, dataSourceManager.getContext(), locale, macroState);
            releaseMacroState(macroState);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processImport", dse);
                throw dse;
            }
            return li;
        }
        // The value is checked against the tag's error rules before any display or file handling.
        errorHandler.check(tag, filename, dataSourceManager.getNode(tag.getDatasource()), dataSourceManager.getContext());
        position.setImportFilename(filename);

        // A non-null result means the display attribute has already decided the output. The import
        // is recorded and nothing is loaded.
        DocIterator rtn = applyDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
        if (rtn != null) {
            Diagnostics.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), filename));
            return rtn;
        }

        // The default attribute only applies when the select produced null or an empty name. A
        // read failure is handled separately below.
        if (tag.containsAttribute("default") && (filename == null || filename.length() == 0)) {
            filename = tag.getAttribute("default");
            if (filename != null && filename.length() > 0)
                position.setImportFilename(filename);
        }

        if (filename != null && filename.length() != 0) {
            filename = FileNames.normalize(filename.trim());
            try {
                if (tag.containsAttribute("connection-string")) {
                    String val = tag.getAttribute("connection-string").trim();
                    // if string is of format ${XXX}, then we are looking for the value of XXX
                    if (val.startsWith("${") && val.endsWith("}")) {
                        Object connStr = processReport.getParameters().get(val.substring(2, val.length() - 1));
                        if (connStr == null)
                            throw new DataSourceException("Import tag has undefined connection string " + val, 12);
                        else
                            tag.getAttributes().put("connection-string", connStr.toString());
                    }
                }

                LoadStream data = null;
                try {
                    String url = buildConnectionUrl(tag, filename, processReport.getBaseDirectory());

                    BaseAccessProvider provider = findAccessProvider(url, processReport.getBaseDirectory());
                    if (provider == null)
                        throw new DataSourceException("Import tag uses unsupported connection string " + url, 12);
                    data = provider.readImport(url, processReport.getBaseDirectory());
                    if (log.isDebugEnabled())
                        log.debug("read import tag file. connection string = " + StringUtil.maskPasswords(url));
                } catch (Exception ex) {
                    // A failed read is retried once with the default attribute. If there is no
                    // default, or it is empty, the original exception is rethrown.
                    try {
                        if (tag.containsAttribute("default")) {
                            filename = tag.getAttribute("default");
                            if (filename != null && filename.length() > 0) {
                                // The default here is expected to be a full connection string
                                // (containing ';'), and the tag is expected to have a
                                // connection-string.
                                Diagnostics.assertTrue(filename.contains(";"));
                                Diagnostics.assertTrue(tag.containsAttribute("connection-string"));
                                position.setImportFilename(filename);
                                String url = buildConnectionUrl(tag, filename, processReport.getBaseDirectory());
                                BaseAccessProvider provider = findAccessProvider(url, processReport.getBaseDirectory());
                                if (provider == null) {
                                    Diagnostics.trap();
                                    throw new DataSourceException("Import tag uses unsupported connection string " + url,
                                            12);
                                }
                                data = provider.readImport(url, processReport.getBaseDirectory());
                                if (log.isDebugEnabled())
                                    log.debug("read import tag default file. connection string = " + StringUtil.maskPasswords(url));
                            }
                        }
                        if (data == null)
                            throw ex;
                    } catch (Exception e) {
                        // Exceptions other than DataSourceException are wrapped with code 1 and
                        // filled in by the node's provider. Every exception leaving here carries
                        // the tag text and properties.
                        DataSourceException dse;
                        if (e instanceof DataSourceException)
                            dse = (DataSourceException) e;
                        else {
                            dse = new DataSourceException("Could not load file: " + filename, e, 1);
                            DataSourceProvider provider = datasourceNode.getDataSourceProvider();
                            provider.populateDatasourceException(dse, tag, dataSourceManager.getContext());
                        }
                        dse.setFullTag(tag.safeToText());
                        dse.setProperties(tag);
                        throw dse;
                    }
                }
                // Reaching here with no data means no provider returned a stream. The import is
                // recorded with its full path and fails with code 6.
                if (data == null) {
                    filename = FileNames.getFullPath(processReport.getBaseDirectory(), filename);

                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), filename));
                    throw new TagException(6, filename, tag);
                }

                XmlWriter elemDataXml = createNamedElement(tag, null);
                if (elemDataXml != null) {
                    Diagnostics.trap();
                    elemDataXml.elementWithText("value", filename);
                }

                String ext;
                // The type attribute overrides the extension. Otherwise the text after the last
                // '.' is used, so "a/b.DOCX" gives "docx" and a name with no dot gives "".
                if (tag.containsAttribute("type"))
                    ext = tag.getAttribute("type").toLowerCase();
                else {
                    int ind = filename.lastIndexOf('.');
                    if (ind == -1)
                        ext = "";
                    else
                        ext = filename.substring(ind + 1).toLowerCase();
                }
                ext = ext.toLowerCase();
                // If the datasource set a file name, use that - it could be a URL etc.
                if (data != null && data.getFilename() != null && data.getFilename().length() > 0) {
                    filename = data.getFilename();
                    position.setImportFilename(filename);
                }

                // The named data-XML element stays on dataXmlElements while the nested document is
                // imported and is removed afterwards, so output from the imported template nests
                // inside it.
                if (isImportExtension(ext) || ext.equals("template")) {
                    if (elemDataXml != null) {
                        Diagnostics.trap();
                        dataXmlElements.add(elemDataXml);
                    }

                    if (importInfos != null)
                        importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
                    // use-parent-format is true only for the exact text "true". When the attribute
                    // is absent, strictMode is used.
                    li = importDocument(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null,
                            ignoreImportHeader(tag), tag.containsAttribute("use-parent-format") ? tag.getAttribute("use-parent-format").equals("true")
                                    : strictMode);
                    data.close();

                    if (elemDataXml != null) {
                        Diagnostics.trap();
                        dataXmlElements.removeLast();
                    }
                    return li;

                } else if (ext.equals("pdf")) {
                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
                    body.add(new ElementPdf(tag, data.getStream()));
                    data.close();
                    return li;

                } else if (ext.equals("txt")) {
                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
                    byte[] buf = IOUtils.toByteArray(data.getStream());
                    data.close();
                    // The bytes are decoded with the platform default charset.
                    return insertText(li, new String(buf));
                } else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                    try {
                        if (importInfos != null)
                            importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
                        ElementBlock block = new ElementPict(header, data.getStream(), tag, HtmlImage.stringToTypeNoError(ext));
                        ((ElementPict) block).setGenerated(true);
                        li = processElement(li, block, true);
                        data.close();
                        return li;
                    } catch (DataSourceException e) {
                        // Unreadable images are only recorded as an issue when the tag's error
                        // handling ignores type errors.
                        if (!tag.getErrorHandling().ignoreType()) {
                            log.warn("processBitmap", e);
                            throw e;
                        }
                        String msg = "invalid bitmap";
                        errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                        return li;
                    }
                } else {
                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
                    // An empty name after a failed type match is reported with code 16. Any other
                    // unsupported extension is reported with code 4.
                    if (filename.length() == 0)
                        throw new TagException(16, "", tag);
                    throw new TagException(4, filename, tag);
                }
            } catch (FileNotFoundException fnfe) {
                log.warn("processImport", fnfe);
                // a relative filename is reported with its full path
                if (filename.indexOf(':') < 2) {
                    File file = new File(filename);
                    if (!file.isAbsolute()) {
                        if (processReport.getBaseDirectory() != null && processReport.getBaseDirectory().length() > 0) {
                            file = new File(processReport.getBaseDirectory(), filename);
                        }
                        filename = file.getAbsolutePath();
                    }
                }
                // In debug mode, a missing file becomes visible text in the report instead of an
                // exception.
                if (!processReport.isDebugMode())
                    throw new TagException(5, filename, tag);

                return processElement(li, new ElementText("File not found: " + filename), true);
            } catch (IOException ioe) {
                log.warn("processImport", ioe);
                // Connection strings (containing ';') are reported as given. Plain file names also
                // get their absolute path in parentheses.
                if (filename != null && filename.indexOf(';') == -1) {
                    try {
                        File fullFilename = new File(filename);
                        if (!fullFilename.isAbsolute() && !(processReport.getBaseDirectory() == null || processReport.getBaseDirectory().length() == 0))
                            fullFilename = new File(processReport.getBaseDirectory(), filename);
                        filename += " (" + fullFilename.getAbsolutePath() + ')';
                    } catch (Exception ex) {
                        Diagnostics.trap();
                    }
                }
                String msg = ioe.getMessage() == null ? filename : filename + ", " + ioe.getMessage();
                if (processReport != null && processReport.isDebugMode())
                    return processElement(li, new ElementText("File IO error: " + msg), true);

                throw new TagException(6, msg, tag, ioe);
            }
        } else {
            // The select gave no file and there was no usable default. This is silent except in
            // debug mode.
            Diagnostics.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            if (processReport.isDebugMode()) {
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
            return li;
        }
    }

    private String buildConnectionUrl(ImportTag tag, String filename, String baseDirectory) {

        String url;
        // A filename containing ';' is used as a complete connection string. Any other filename is
        // wrapped as a single Url property.
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled())
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + StringUtil.maskPasswords(filename));
        } else {
            url = "Url=" + filename;
        }

        if (tag.containsAttribute("connection-string")) {
            final String connStr = tag.getAttribute("connection-string");

            // The provider is chosen from the tag's connection-string first, and from the built
            // URL only if that finds none.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            if (provider == null)
                provider = findAccessProvider(url, baseDirectory);

            if (provider == null) {
                Diagnostics.trap();
                // With no provider able to parse either string, the tag's connection string is
                // appended as raw text after the URL.
                url += ';' + tag.getAttribute("connection-string");
            } else {
                Map mapUrl = provider.getConnectionStringProperties(url);
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // The URL's properties are copied over the tag's connection-string properties, so
                // a key present in both takes the URL's value.
                mapConnStr.putAll(mapUrl);
                url = provider.createConnectionString(mapConnStr);
            }
        }

        String protocol = StringUtil.getConnectionProperty(url, "AccessProvider");
        if (protocol == null || protocol.length() == 0)
            url += ";AccessProvider=" + (FileNames.isUrl(filename) ? "AllHttp" : "FileSystem;");
        return url;
    }

    private BaseAccessProvider findAccessProvider(String connectionString, String baseDir) {
        // Providers are loaded on the first lookup and reused for every later import.
        if (accessProviders == null) {
            accessProviders = AccessProviderFactory.providers();
        }

        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }

    /**
     * Process a tag we've already done the initial processing of.
     * @param li the current location in the document.
     * @param tag the tag to process.
     * @return the new current location in the document.
     * @throws DataSourceException if one is thrown by the datasource processing the bitmap.
     * @throws IOException if one is thrown by the Base64 encoding the bitmap or reading an image.
     * @throws TagException if one is thrown processing the picture.
     * @throws TinyException if one is thrown writing the XML results.
     */
    private DocIterator processOutBitmap(DocIterator li, OutTag tag) throws DataSourceException, IOException, TagException, TinyException {
        InputStream stream = null;
        ElementPict block;
        try {
            MacroState wms = obtainMacroState();
            stream = dataSourceManager.getNode(tag.getDatasource()).getBitmap(tag, dataSourceManager.getContext(), wms);
            releaseMacroState(wms);

        XmlWriter elemDataXml = createNamedElement((BaseTag) tag, null);

        // applyDisplay gets null when there is no stream, an empty string when the stream has no
        // bytes available, and a non-empty string otherwise. This lets the display attribute react
        // to missing or empty bitmaps without reading the image.
        String fakeVal = stream == null ? null : stream.available() == 0 ? "" : "fake";
        if (applyDisplay(tag.getAttribute("display"), fakeVal,
                li, tag.getDatasource()) != null)
            return li;

            // A null or empty bitmap stream produces no picture. Only debug mode shows a marker.
            if (stream == null || stream.available() == 0) {
                if (processReport.isDebugMode()) {
                    return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                }
                return li;
            }
            block = new ElementPict(header, stream, tag, 0);
            ((ElementPict) block).setGenerated(true);
            stream.close();
            // encode up the element if the data XML is good too
            if (elemDataXml != null && (processReport.getDataMode() & 8) != 0) {
                Diagnostics.trap();
                byte[] data = Base64Encoder.encode(header.getPicture(block.isInline()).getData(), true);
                elemDataXml.endTag(EvsavoWrapper.encodeUTF8(data));
            }
        } catch (DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.warn("processBitmap", dse);
                throw dse;
            }
            String msg = "invalid bitmap";
            if (stream != null) {
                String result = IOUtils.toString(stream);
                // Only the first 27 characters of the bad data go into the issue. For example, a
                // 40-character value is reported as its first 27 characters followed by " ...".
                msg = String.format("invalid bitmap '%s'", result.length() > 27 ? result.substring(0, 27) + " ..." : result);
            }
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        }
        return processElement(li, block, true);
    }

    /**
     * Process a switch tag we've already done the initial processing of. Skips ahead through the case tags until the matching case (or the end of
     * the switch) is found.
     * @param li the current location in the document.
     * @param tag the tag to process.
     * @return the new current location in the document.
     * @throws TinyException if one is thrown writing the XML results.
     */
    private DocIterator processSwitch(DocIterator li, SwitchTag tag) throws DataSourceException, TagException, TinyException {
        ParaCharPair start = findStartPoint();

        final boolean removed = tryAdvance(li);

        // The switch is pushed here and popped either at its EndSwitchTag or by processCase when
        // the matching case's content ends.
        defaults.push(tag, false);
        Object switchResult = null;
        // get the result of the switch node (if it has one) so we can compare it to the case nodes.
        if (tag.hasNode()) {
            HashMap<String, String> switchMap = new HashMap<String, String>();
            switchMap.put("select", tag.getNode());
            switchMap.put("datasource", tag.getDatasource());
            OutTag outTag = (OutTag) BaseTag.factory(12, switchMap, 0, false);
            try {
                MacroState wms = obtainMacroState();
                dataSourceManager.getNode(tag.getDatasource()).addSwitch(tag, dataSourceManager.getContext());
                switchResult = dataSourceManager.getNode(tag.getDatasource()).getOut(outTag, dataSourceManager.getContext(), locale, wms);
                releaseMacroState(wms);
            } catch (DataSourceException dse) {
                if (!errorHandler.ignore(tag, dse)) {
                    log.warn("processSwitch", dse);
                    throw dse;
                }
                return li;
            }
        }
        errorHandler.check(tag, switchResult, dataSourceManager.getNode(tag.getDatasource()), dataSourceManager.getContext());

        XmlWriter elemDataXml = createNamedElement(tag, null);
        if (elemDataXml != null) {
            if (switchResult != null)
                elemDataXml.elementWithText("value", switchResult.toString());
            dataXmlElements.add(elemDataXml);
        }

        // Tags between the switch and its end are skipped until a case matches. Tags that are not
        // cases are passed over.
        boolean equals = false;
        while (true) {
            BaseTag tmp = skipUntilTag(tag, li, removed);
            if (tmp instanceof EndSwitchTag) {
                defaults.pop();
                break;
            }
            if (!(tmp instanceof CaseTag)) {
                continue;
            }
            final CaseTag curTag = (CaseTag) tmp;
            if (tag.hasNode()) {
                // When the switch has a select, every case must use the same datasource. The case
                // is evaluated with the switch's node.
                if (!tag.getDatasource().equals(curTag.getDatasource()))
                    throw new TagException(10, "Case tag must have same datasource as switch tag", curTag);
            }
            String isDefault = tmp.getAttribute("defaultCase");
            if ((isDefault == null) || (isDefault.equals("")))
                isDefault = "false";

            // A case whose defaultCase is "true", "on" or "yes" (any letter case) matches at once,
            // whatever its position among the cases.
            if ((isDefault.toLowerCase().equals("true")) || (isDefault.toLowerCase().equals("on")) || (isDefault.toLowerCase().equals("yes"))) {
                equals = true;
                break;
            }
            HashMap<String, String> caseMap = new HashMap<String, String>();
            caseMap.put("select", curTag.getNode());
            caseMap.put("datasource", curTag.getDatasource());
            OutTag outTag = (OutTag) BaseTag.factory(12, caseMap, 0, false);

            Object caseResult = null;
            try {
                MacroState wms = obtainMacroState();
                caseResult = dataSourceManager.getNode(tag.getDatasource()).getOut(outTag, dataSourceManager.getContext(), locale, wms);
                releaseMacroState(wms);
            } catch (DataSourceException dse) {
                log.warn("processSwitch", dse);
                throw dse;
            }
            // if there is a node in the switch, then we are looking for a case result == top result.
            if (tag.hasNode() && switchResult != null) {
                if (switchResult.equals(caseResult)) {
                    equals = true;
                    break;
                }
            } else if (caseResult == null)
                continue;
            // NOT equal, so we keep looking for the next case node

            // any number besides 0, or true, counts as success
            else if (caseResult instanceof Boolean && (Boolean) caseResult) {
                equals = true;
                break;
            } else if (caseResult instanceof Number && ((Number) caseResult).intValue() != 0) {
                equals = true;
                break;
            }
            // otherwise, it is just something like a person's name, so we know it is true.
            else if (!caseResult.toString().toLowerCase().equals("false") && !caseResult.toString().toLowerCase().equals("0")) {
                equals = true;
                break;
            }

        }

        // we found an equals case node, so we can leave body pointing to that position
        if (equals) {
            // On a match the body stays at the case, so the case content follows. If the start
            // paragraph was removed and the body has none open, copies of the start paragraph and
            // character are added.
            if (removed) {
                // restore the start paragraph and character if the body has no paragraph
                if (body.getCurrentPara() == null) {
                    body.add(start.para.duplicate(1, 0));
                    body.add(start.character.duplicate(1, 0));
                }
            }

            Diagnostics.assertTrue(body.getDepth() < 2);
            return li;
        }

        // No case matched, so the start point's paragraph and character are put back.
        insertStartElements(li, start);

        Diagnostics.assertTrue(body.getDepth() < 2);
        return li;
    }

    private static void validateCaseTag (TagStack sr, CaseTag tag) throws TagException {
        // A case is valid only when the innermost open block is a switch.
        if (sr.isNotEmpty() && sr.peek().getTag() instanceof SwitchTag)
            return;
        throw new TagException(26, "Case tag must be in a switch block", tag);            
    }

    /**
     * Processing to do when we hit a case node. Skips to the end of the enclosing switch block.
     * @param di the current location in the document.
     * @param tag the case tag.
     * @return the current location in the document.
     */
    private DocIterator processCase(DocIterator di, CaseTag tag) throws TagException {
        // This is reached after a matched case's content. The remaining cases are skipped through
        // to the EndSwitchTag, and then the switch pushed by processSwitch is popped.
        validateCaseTag(defaults.getStack(), tag);
        BaseTag tmp;

        final boolean removed = tryAdvance(di);

        do {
            tmp = skipUntilTag(tag, di, removed);
        } while (!(tmp instanceof EndSwitchTag));

        defaults.pop();

        return di;
    }

}
