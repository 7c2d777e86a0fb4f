package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Assertions;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.PathUtils;
import net.evsavo.util.StringUtils;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.Issue;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

import org.apache.commons.io.IOUtils;

/**
 * <p>Reads a report template and fills in the document by processing its tags.</p>
 */

public class TagProcessor implements ExpandContext {
    private static final Logger log = Logger.getLogger(TagProcessor.class);

    /**
     * This is static, so it is shared by every processor instance.
     */
    private static boolean defaultInline = false;

    /**
     * The access providers, loaded on first use.
     */
    private List<BaseAccessProvider> accessProviders = null;

    /**
     * The report configuration parameters
     */
    private final ReportProperties properties;

    /**
     * What to do on errors finding fields, values, etc.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * Whether imported files use the format from the parent document by default.
     */
    private boolean defaultUseParentFormat;
    /**
     * The DPI we use for barcode rendering.
     */
    private int defaultDpi = 96;

    /**
     * The data sources.
     */
    public DataSourceRegistry dataSources;
    public int count = 0;
    private ProcessReport report;
    private Locale locale;
    /**
     * The document's header.
     */
    private DocHeader docHeader;
    /**
     * The document we are filling in.
     */
    private DocBody body;

    /**
     * The current processing position.
     */
    private DocumentPosition position = mainPosition;

    public List<ImportInfo> importInfos;
    /**
     * The stack of data XML elements.
     */
    private LinkedList<XmlElement> dataXmlStack;

    private static class VertCell {
        ElementCell cell;
        int rowIndex;

        public VertCell(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            if (cell != null) {
                // The vertical merge is cleared only when the cell spans fewer than 2 rows; the
                // reference is always dropped.
                if (cell.getVertSpan() < 2)
                    cell.clearVertMerge();
            }
            cell = null;
        }
    }

    private static class TableBounds {
        /**
         * Both indexes stay -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

        /**
         * Returns a fresh copy on each call, so callers may change the array.
         */
        public static LinkState[] copyValues() {
            return (LinkState[]) values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static LinkState fromName(String name) {
            return valueOf(LinkState.class, name);
        }
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues() {
            return (RemoveMode[]) values().clone();
        }

        public static RemoveMode fromName(String name) {
            return valueOf(RemoveMode.class, name);
        }
    }

    /**
     * Process an import tag (imports more from the datasource or the default file).
     *
     * @param li  iterator pointing to this paragraph.
     * @return the iterator.
     * @throws TagException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private DocIterator processImport2(DocIterator li, net.evsavo.tags.ImportTag tag) throws TagException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException, IOException, InvalidImportException {
        String select = tag.getAttribute("select");

        String cachedResourceExtension = "";

        String filename;
        DataSourceNode datasourceNode;
        try {
            MacroState macroState = acquireMacroState();
            datasourceNode = dataSources.getDataSource(tag.getDatasource());
            if (select.contains("file://resources/")) {
                String cachePath = ProcessReport.cacheHandler.getCachDir();
                String tmpFileName = select.substring("file://resources/".length(), select.length()) + ".resourceCache";
                // The real extension is kept here because the file's own extension is
                // "resourceCache"; it is restored below.
                cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
                Path cacheRoot = Paths.get(cachePath).toAbsolutePath().normalize();
                Path cacheFile = Paths.get(cachePath, tmpFileName).toAbsolutePath().normalize();
                if (!cacheFile.startsWith(cacheRoot)) {
                    throw new DataSourceException("Import tag references a resource outside the cache folder: " + select, 12);
                }
                filename = Paths.get(cachePath, tmpFileName).toString();
                log.info("processImport() - CACHE PATH: " + filename);

            } else {
                filename = datasourceNode.getImport(tag, dataSources.getContext(), locale, macroState);
            }
            releaseMacroState(macroState);
        } catch (net.evsavo.env.DataSourceException dse) {
            // When error handling ignores this failure, the tag produces no output and the
            // iterator is returned unchanged.
            if (errorHandler.ignore(tag, dse)) {
                return li;
            }
            log.error("processImport", dse);
            throw dse;
        }
        errorHandler.check(tag, filename, dataSources.getDataSource(tag.getDatasource()), dataSources.getContext());
        position.setImportFilename(filename);
        DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
        // A non-null iterator means the display condition suppressed the import; it is recorded
        // with kind 0.
        if (rtn != null) {
            Assertions.check(importInfos != null); //todo remove this
            // the display value wants to suppress the import, so we're done
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), filename));
            return rtn;
        }

        //if no data file and have default, use it
        if (tag.containsAttribute("default") && (filename == null || filename.length() == 0)) {
            filename = tag.getAttribute("default");
            if (filename != null && filename.length() > 0)
                position.setImportFilename(filename);
        }

        //if no data source then just quit
        if (filename == null || filename.length() == 0) {
            Assertions.check(importInfos != null); //todo remove this
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            if (report.isDebugMode())
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            return li;
        }

        filename = PathUtils.normalizeFilename(filename.trim());
        try {
            if (tag.containsAttribute("connection-string")) {
                String val = tag.getAttribute("connection-string").trim();
                // A value of the form "${name}" is replaced by the report parameter "name"; for
                // example, "${conn}" looks up parameter "conn". The tag attribute itself is
                // overwritten, so buildConnectionUrl sees the resolved string.
                if (val.startsWith("${") && val.endsWith("}")) {
                    Object connStr = this.report.getParameters().get(val.substring(2, val.length() - 1));
                    if (connStr == null) {
                        throw new DataSourceException("Import tag has undefined connection string " + val, 12);
                    } else {
                        tag.getAttributes().put("connection-string", connStr.toString());
                    }
                }
            }


            LoadStream data = null;
            String url = filename;
            try {
                String baseDirectory = this.report.getProperties().getString("base.directory");
                try {
                    url = buildConnectionUrl(tag, filename, baseDirectory);

                    if (log.isDebugEnabled())
                        log.debug("read import tag file. connection string = " + StringUtils.scrubPassword(url));
                    BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                    if (provider == null) {
                        throw new DataSourceException("Import tag uses unsupported connection string " + StringUtils.scrubPassword(url), 12);
                    }

                    data = provider.readImport(url, baseDirectory);

                } catch (Exception ex) {

                    try {
                        if (tag.containsAttribute("default")) {
                            filename = tag.getAttribute("default");
                            if (filename != null && filename.length() > 0) {
                                Assertions.check(filename.contains(";"));
                                Assertions.check(tag.containsAttribute("connection-string"));
                                position.setImportFilename(filename);
                                url = buildConnectionUrl(tag, filename, baseDirectory);

                                if (log.isDebugEnabled())
                                    log.debug("read import tag default file. connection string = " + StringUtils.scrubPassword(url));
                                BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                                if (provider == null) {
                                    Assertions.trap();
                                    throw new DataSourceException("Import tag uses unsupported connection string " + StringUtils.scrubPassword(url), 12);
                                }
                                data = provider.readImport(url, baseDirectory);
                            }
                        }

                        if (data == null)
                            throw ex;

                    } catch (Exception e) {
                        // Non-DataSourceException failures are wrapped with code 27, and any
                        // password in the url is scrubbed from the message.
                        DataSourceException dse;
                        if (e instanceof DataSourceException) {
                            dse = (DataSourceException) e;
                        } else {
                            dse = new DataSourceException("Could not load file: " + StringUtils.scrubPassword(url), e, 27);
                        }
                        throw dse;
                    }
                }
            } catch (DataSourceException e) {
                // Before rethrowing, the exception is filled in with provider details, the full
                // tag text and the tag's properties.
                DataSourceProvider provider = datasourceNode.getDataSourceProvider();
                provider.populateDatasourceException(e, tag, dataSources.getContext());
                e.setFullTag(tag.safeToText());
                e.setProperties(tag);
                log.error(e.getMessage(), e);
                throw e;
            }

            if (data == null) {
                //todo: throw one error if url==filename and another error if url doesn't match filename
                filename = PathUtils.getFullPath(report.getBaseDirectory(), filename);
                Assertions.check(importInfos != null); //todo remove this
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), filename));
                throw new TagException(6, filename, tag);
            }

            XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
            if (elemDataXml != null) {
                Assertions.trap();
                elemDataXml.setAttribute("value", filename);
            }

            // This keeps the name as requested, before the provider's resolved name replaces it.
            // Linked bitmaps record this name.
            String importFileName = filename;
            if (data != null && data.getFilename() != null && data.getFilename().length() > 0) {
                filename = data.getFilename();
                position.setImportFilename(filename);
            }

            int ind;
            String ext;

            ind = filename.lastIndexOf('.');
            // The extension is lowercased; for example, "report.DOCX" gives "docx", and a name
            // with no '.' gives "".
            if (ind == -1)
                ext = "";
            else
                ext = filename.substring(ind + 1).toLowerCase();

            // set the type based on the type attribute of the import tag
            if (tag.containsAttribute("type")) {
                String type = tag.getAttribute("type").toLowerCase();
                // if the document extension is svg, but the import type is BITMAP, treat it as bitmap.
                if (!(type.equals("bitmap") && ext.equals("svg"))) {
                    ext = type;
                }
            }

            ext = ext.toLowerCase();

            // attach cached resources to their real extensions here
            if (ext.equals("resourcecache") && (cachedResourceExtension != null && !cachedResourceExtension.isEmpty())) {
                ext = cachedResourceExtension;
            }

            // ImportInfo kinds used here: 1 document/template, 2 bitmap, 3 pdf, 4 text, and 0 for
            // suppressed, empty or unsupported imports.
            if (isDocExtension(ext) || ext.equals("template")) {
                // if the import file is a document or template, then process file
                if (elemDataXml != null) {
                    Assertions.trap();
                    // Pushed before importDocument and popped after it, so the entry is on the
                    // stack only while the imported document is expanded.
                    dataXmlStack.add(elemDataXml);
                }
                if (importInfos != null) //todo remove this
                    importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
                // Only the exact string "true" enables use-parent-format or inline; any other
                // value disables it, and an absent attribute uses the default.
                li = importDocument(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null, BaseTag.useChildStyles(tag, this.properties),
                        tag.containsAttribute("use-parent-format") ? tag.getAttribute("use-parent-format").equals("true") : defaultUseParentFormat,
                        false, tag.containsAttribute("inline") ? tag.getAttribute("inline").equals("true") : defaultInline);
                data.close();
                if (elemDataXml != null) {
                    Assertions.trap();
                    dataXmlStack.removeLast();
                }

                return li;
            }

            else if (ext.equals("pdf")) {
                // have pdf file--just embed in output
                Assertions.check(importInfos != null); //todo remove this
                if (importInfos != null)
                    importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
                body.addElement(new ElementPdf(tag, data.getStream()));
                data.close();
                return li;
            }

            // text

            else if (ext.equals("txt")) {
                // read TEXT in and add as paragraph
                Assertions.check(importInfos != null); //todo remove this
                if (importInfos != null)
                    importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
                byte[] buf = IOUtils.toByteArray(data.getStream());
                data.close();
                // The text bytes are decoded with the platform default charset.
                return addText(li, new String(buf));
            }

            // bitmap
            else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                // bitmap--add as image
                // create the picture element
                boolean isLinked = false;
                if (tag.containsAttribute("image-source") && "linked".equals(tag.getAttribute("image-source"))) {
                    // linked bitmaps are not supported for SVG
                    if (!ext.equals("svg")) {
                        // Linking needs image-source="linked", a non-SVG file, and a type
                        // attribute that is exactly "BITMAP" (case-sensitive) or absent. Any other
                        // type keeps the image embedded.
                        if ("BITMAP".equals(tag.getAttribute("type")) || !tag.containsAttribute("type")) {
                            isLinked = true;
                        }
                    }
                }
                try {
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
                    ElementPict block = createPicture(tag, data.getStream(), ext);
                    if (isLinked) {
                        DocHeader.PictData pd = docHeader.getPictData(block.getPictIndex());
                        pd.setLinkedFilename(importFileName);
                    }
                    li = processElement(li, block, true);
                    data.close();
                    return li;
                } catch (DataSourceException e) {
                    // With ignoreType set, the bad image is recorded as a TYPE issue and nothing
                    // is output.
                    if (!tag.getErrorHandling().ignoreType()) {
                        log.error("processBitmap", e);
                        throw e;
                    }

                    // just not output
                    String msg = "invalid bitmap";
                    errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                    return li;
                }
            }

            Assertions.check(importInfos != null); //todo remove this
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
            if (filename.length() == 0)
                throw new TagException(16, "", tag);
            throw new TagException(4, filename, tag);
        } catch (FileNotFoundException fnfe) {
            log.error("processImport", fnfe);
            if (filename.indexOf(':') < 2) {
                File file = new File(filename);
                if (!file.isAbsolute()) {
                    if (report.getBaseDirectory() != null && report.getBaseDirectory().length() > 0)
                        file = new File(report.getBaseDirectory(), filename);
                    filename = file.getAbsolutePath();
                }
            }

            if (!report.isDebugMode())
                throw new TagException(5, filename, tag);

            return processElement(li, new ElementText("File not found: " + filename), true);

        } catch (IOException ioe) {
            log.error("processImport", ioe);
            // Names containing ';' are connection strings, so they are not expanded to a file
            // path.
            if (filename != null && filename.indexOf(';') == -1) {
                try {
                    File fullFilename = new File(filename);
                    if (!fullFilename.isAbsolute() && (report.getBaseDirectory() != null && report.getBaseDirectory().length() != 0)) {
                        fullFilename = new File(report.getBaseDirectory(), filename);
                    }
                    filename += " (" + fullFilename.getAbsolutePath() + ')';
                } catch (Exception ex) {
                    //don't care--use existing filename
                    Assertions.trap();
                }
            }

            String msg = ioe.getMessage() == null ? filename : filename + ", " + ioe.getMessage();
            if (report == null || !report.isDebugMode())
                throw new TagException(6, msg, tag, ioe);

            return processElement(li, new ElementText("File IO error: " + msg), true);
        }
    }

    private ElementPict createPicture(net.evsavo.tags.BaseTag tag, InputStream stream, String ext) throws net.evsavo.env.DataSourceException, IOException {
        ElementPict pict;
        // A template picture placeholder supplies the picture settings. Without one, the image is
        // stretched, and image-size is set to "bitmap" on the tag if it has none.
        if (tag.getData() instanceof ElementPict) {
            pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));

        } else {
            log.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
            pict = new ElementPict(docHeader, stream, tag, HtmlImage.stringToTypeNoError(ext));
            pict.setStretch(new ElementPict.ElementStretch(new net.evsavo.document.element.drawing.StretchSize()));
            if (!tag.containsAttribute("image-size"))
                tag.setAttribute("image-size", "bitmap");
        }
        pict.setGenerated(true);
        return pict;
    }

    private boolean useParentFormat() {
        return properties.getBoolean("use.parent.format");
    }

    // Builds a connection string for tag given a file name
    private String buildConnectionUrl(net.evsavo.tags.BaseTag tag, String filename, String baseDirectory) {
        String url;
        // A filename containing ';' is taken to be a full connection string and used unchanged;
        // anything else is wrapped as "Url=<filename>".
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled()) {
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + StringUtils.scrubPassword(filename));
            }
        } else {
            url = "Url=" + filename;
        }

        if (tag.containsAttribute("connection-string")) {
            String connStr = tag.getAttribute("connection-string");
            // The provider is looked up from the connection-string attribute first, then from the
            // url.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            if (provider == null)
                provider = findAccessProvider(url, baseDirectory);

            if (provider == null) {
                Assertions.trap();
                // With no provider to parse either string, the connection-string is appended raw
                // after a ';'.
                url += ';' + tag.getAttribute("connection-string");
            } else {
                // When combining the connection strings, the 'url' data takes priority.
                // So we parse both strings, put them into a single dictionary and build
                // a new connection string that has all the attribute.

                // parse the 'url' connection string
                Map mapUrl = provider.getConnectionStringProperties(url);
                // parse the user specified connection string
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // overwrite the user specified attributes with the 'url' specified ones.
                mapConnStr.putAll(mapUrl);
                // build and assign the new connection string
                url = provider.createConnectionString(mapConnStr);
            }
        }

        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        if (protocol == null || protocol.length() == 0)
            url += ";AccessProvider=" + (PathUtils.isHttpUrl(filename) ? "AllHttp" : "FileSystem;");

        return url;
    }

    private BaseAccessProvider findAccessProvider(String connectionString, String baseDir) {
        // Providers are loaded once per processor and reused for every later lookup.
        if (accessProviders == null)
            accessProviders = AccessProviderFactory.providers();

        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }

    /**
     * Process a bitmap tag (gets an image from the datasource).
     *
     * @param li  iterator pointing to this paragraph.
     * @return the iterator.
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     */
    private DocIterator processBitmap(DocIterator li, net.evsavo.tags.OutTag tag) throws net.evsavo.env.DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException {
        InputStream stream = null;
        ElementPict block;
        try {
            MacroState wms = acquireMacroState();
            stream = dataSources.getDataSource(tag.getDatasource()).getBitmap(tag, dataSources.getContext(), wms);
            releaseMacroState(wms);
            XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
            // This value stands in for the bitmap so display conditions can be evaluated without
            // reading the stream. It is null when there is no stream, "" when the stream reports
            // zero bytes available, and "fake" otherwise.
            String fakeVal = (stream == null) ? null : ((stream.available() == 0) ? "" : "fake");
            DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), fakeVal, li, tag.getDatasource());
            if (rtn != null) {
                // the display value wants to suppress the output, so we're done
                return li;
            }
            if (stream == null || stream.available() == 0) {
                if (report.isDebugMode())
                    return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                return li;
            }

            // create the picture element
            block = createPicture(tag, stream, "");

            stream.close();

            // save it in the datafile
            if ((elemDataXml != null) && (report.getDataMode() & 8) != 0) {
                Assertions.trap();
                byte[] data = Base64Encoder.encode(docHeader.getPictData(block.getPictIndex()).getData(), true);
                elemDataXml.setText(EvsavoWrapper.encodeUTF8(data));
            }
        } catch (net.evsavo.env.DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.error("processBitmap", dse);
                throw dse;
            }

            // just not output
            String msg = "invalid bitmap";
            // The message shows at most the first 27 characters still unread in the stream,
            // followed by " ..."; for example, 40 remaining characters give 27 characters plus "
            // ...".
            if (stream != null) {
                String result = IOUtils.toString(stream);
                msg = String.format("invalid bitmap '%s'", result.length() > 27 ? (result.substring(0, 27) + " ...") : result);
            }
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        }
        return processElement(li, block, true);
    }

    /**
     * Process a barcode tag (gets the value from the datasource and encodes it into a bitmap).
     *
     * @param li  iterator pointing to this paragraph.
     * @return the iterator.
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     */
    private DocIterator processBarcode(DocIterator li, net.evsavo.tags.OutTag tag) throws net.evsavo.env.DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException {
        String value = null;
        ElementPict block = null;

        try {
            Object rawValue;
            MacroState wms = acquireMacroState();
            // An absent or empty equation reads the plain out value. If evaluating the equation
            // fails, it is logged and the plain out value is used instead.
            if (null == tag.getAttribute("equation") || tag.getAttribute("equation").length() <= 0) {
                rawValue = dataSources.getDataSource(tag.getDatasource()).getOut(tag, dataSources.getContext(), locale, wms);
            } else {
                try {
                    String equation = tag.getAttribute("equation");
                    rawValue = MacroEvaluator.evaluate(wms, equation, null, dataSources.getDataSource(tag.getDatasource()), dataSources.getContext(), locale, properties);
                } catch (Exception e) {
                    log.error("processOut", e);
                    Assertions.trap();
                    rawValue = dataSources.getDataSource(tag.getDatasource()).getOut(tag, dataSources.getContext(), locale, wms);
                }
            }
            releaseMacroState(wms);

            // A null value is passed on as "" to the data element and the display check, but the
            // rawValue null test below still skips output.
            value = rawValue == null ? "" : rawValue.toString();

            // save in the dataXml file
            createDataElement(tag, value);
            DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), value, li, tag.getDatasource());
            if (rtn != null) {
                // the display value wants to suppress the output, so we're done
                return li;
            }
            if (rawValue == null) {
                if (report.isDebugMode())
                    return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                return li;
            }

            // The defaults are 1440 x 720 twips, which is 1 inch wide by half an inch high at 1440
            // twips per inch.
            int widthTwips = 1440;
            int heightTwips = 720;
            // A thumbnail from the template sets the size, and the width and height attributes are
            // then ignored.
            if (tag.getData() instanceof ElementPict) {
                // imported a thumbnail for the style, so use that as the base data
                ElementPict thumbnail = (ElementPict) tag.getData();
                ByteArrayInputStream stream = new ByteArrayInputStream(docHeader.getPictData(thumbnail.getPictIndex()).getData());
                block = new ElementPict(docHeader, stream, tag, 0);
                widthTwips = block.getSize().getWidth();
                heightTwips = block.getSize().getHeight();
            } else {
                if (tag.containsAttribute("width"))
                    widthTwips = Integer.valueOf(tag.getAttribute("width"));
                if (tag.containsAttribute("height"))
                    heightTwips = Integer.valueOf(tag.getAttribute("height"));
            }

            // create the picture element
            try {
                byte[] data = encodeBarcode(defaultDpi, tag.getAttribute("barcode-format"), value, widthTwips, heightTwips);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                block = new ElementPict(docHeader, stream, tag, 0);
                stream.close();
                block.setGenerated(true);
                block.setValue(value);
            }
            catch (Exception e) {
                if (e instanceof DataSourceException) {
                    DataSourceException sourceException = (net.evsavo.env.DataSourceException) e;
                }
                // Every encoding failure is rethrown as a DataSourceException with code 1 carrying
                // the value, so the outer catch can apply the tag's error handling.
                DataSourceException dse = new DataSourceException("Barcode generation exception", value, e, 1);
                dse.setProperties(tag);
                throw dse;
            }
        } catch (net.evsavo.env.DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.error("processBarcode", dse);
                throw dse;
            }

            // just not output
            String msg = "invalid barcode";
            // The whole value is included in the message, untruncated.
            if (value != null)
                msg = String.format("invalid barcode '%s'", value);
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        }

        return processElement(li, block, true);
    }
}
