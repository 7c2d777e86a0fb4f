package net.evsavo.datasource.xml;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.s9api.SchemaValidatorImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.SchemaException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.util.XmlFactories;
import net.evsavo.xmlreport.SystemProperties;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Exposes XML as a Data Source using XPath (for queries) using the Saxon processor.
 * <p>
 * The connection string is expected to be the location of an XML file.
 */
public class SaxonDataSource extends AbstractDataSource implements NamespaceContext, DataSourceProvider {

    /**
     * Root node of the parsed XML file.
     */
    private XdmNode xmlRootNode;

    /**
     * xPath compiler object.
     */
    protected XPathCompiler xPath;

    /**
     * Default prefix for unnamed namespaces in the current document.
     */
    private String defaultPrefix = "def";

    /**
     * log for this object.
     */
    private static Logger log = Logger.getLogger(SaxonDataSource.class);

    /**
     * This is created in ctor from the same root node and compiler as the fields above.
     */
    private SaxonQueryHelper saxonQueryHelper;

    /**
     * Map of namespace prefixes to URIs
     */
    private HashMap<String, String> prefixToUriMap = new HashMap<String, String>();

    /**
     * Map of URIs to Prefixes
     */
    private HashMap<String, String> uriToPrefixMap = new HashMap<String, String>();

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return saxonQueryHelper;
    }

    @Override
    public String getDatasourceName() {
        return "xml";
    }

    /**
     * @return the name of of this datasource type, along with the version of the product we are using for this datasource.
     */
    public static String getProductAndVersion() {
        // Each call builds a new licensed configuration just to read the edition and version.
        final Configuration config = createEnterpriseConfiguration();
        final Processor processor = new Processor(config);

        return processor.getSaxonEdition() + ' ' + processor.getSaxonProductVersion();
    }

    @Override
    public void close() {
        xPath = null;
        xmlRootNode = null;
    }

    @Override
    public int getQueryMode(final String query, final BaseTag tag) {
        return TextUtils.classifyQuery(1, query, tag);
    }

    @Override
    public boolean supportsDataSets() {
        return true;
    }

    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        final StringBuilder fullDataSetNameBuilder = new StringBuilder ("$[");
        fullDataSetNameBuilder.append(dataSetName);
        fullDataSetNameBuilder.append("]");
        final String fullDataSetName = fullDataSetNameBuilder.toString();
        final String problemString = "/"+fullDataSetName;
        if (query.contains(problemString))
        {
            // Only the first "/$[name]" loses its slash, and then every "$[name]" is replaced. For
            // example, with query "/$[orders]/item" and data set query "/root/order" the result is
            // "/root/order/item". Keeping the slash would give "//root/order/item", which in XPath
            // means a descendant search.
            final int proplemInd = query.indexOf(problemString);
            query = query.substring(0, proplemInd) + query.substring(proplemInd+1);
        }
        return query.replace("$["+dataSetName+"]", dataSetQuery);
    }

    public boolean isSelect(final String select, final boolean textIsNode) {
        return TextUtils.isPathExpression(select, textIsNode);
    }

    /**
     * Create a datasource from an XML file. Location can be:
     *  local file - the file contains a XML file
     *  a url to the XML file
     *
     * @param xmlConnectionString XML file that contains the actual data (not a definition).
     * @param schemaConnectionString optional XML schema.
     * @throws net.evsavo.env.DataConnectionException if any error occurs connecting to the data source
     */
    public SaxonDataSource(final String xmlConnectionString, final String schemaConnectionString) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(" + TextUtils.maskPassword(xmlConnectionString) + ", " + TextUtils.maskPassword(schemaConnectionString) + ")");
        String xmlConnectionString2 = xmlConnectionString;
        // A bare location is wrapped as a property string so TextUtils.getProperty and the access
        // providers can read it. For example, "data.xml" becomes "Url=data.xml;".
        if (!xmlConnectionString.contains("Url=")) xmlConnectionString2 = "Url=" + xmlConnectionString + ';';
        String schemaConnectionString2 = schemaConnectionString;
        if (schemaConnectionString != null && !schemaConnectionString.contains("Url=")) schemaConnectionString2 = "Url=" + schemaConnectionString + ';';

        String strPreserveWhiteSpace = TextUtils.getProperty(xmlConnectionString2, "PreserveWhitespace");
        strPreserveWhiteSpace = (strPreserveWhiteSpace != null ? strPreserveWhiteSpace.toLowerCase().trim() : "");
        // Only "false" turns whitespace stripping on, in any case and with surrounding blanks. A
        // missing or empty property keeps whitespace.
        final boolean preserveWhiteSpace = !strPreserveWhiteSpace.equals("false");        // default true

        try {
            final BaseAccessProvider xmlProvider = AccessProviderFactory.getAccessProvider(xmlConnectionString2);
            final BaseAccessProvider.Response xmlResponse = xmlProvider.readImport(xmlConnectionString2, null);

            if (schemaConnectionString2 == null || schemaConnectionString2.length() == 0) {
                ctor(xmlResponse.getStream(), null, preserveWhiteSpace);
                xmlResponse.close();
                return;
            }

            // buffer the XML before opening the schema
            final ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
            // The XML is copied into memory and its response is closed before the schema response
            // opens. This way only one provider response is open at a time, even though ctor needs
            // both streams together.
            IOUtils.copy(xmlResponse.getStream(), xmlOut);
            xmlResponse.close();

            final BaseAccessProvider schemaProvider = AccessProviderFactory.getAccessProvider(schemaConnectionString2);
            final BaseAccessProvider.Response schemaResponse = schemaProvider.readImport(schemaConnectionString2, null);

            ctor(new ByteArrayInputStream(xmlOut.toByteArray()), schemaResponse.getStream(), preserveWhiteSpace);
            schemaResponse.close();
        } catch (Exception e) {
            // Connection strings go through maskPassword before being logged or put in the
            // exception message.
            log.error("SaxonDataSource(" + TextUtils.maskPassword(xmlConnectionString2) + ", " + TextUtils.maskPassword(schemaConnectionString2) + ")", e);
            throw new DataConnectionException("Error reading " + TextUtils.maskPassword(xmlConnectionString2) + (schemaConnectionString2 == null ? "" : ", " + TextUtils.maskPassword(schemaConnectionString2)), e);
        }
    }

    /**
     * Parse the XML file from the InputStream and use the provided schema for validation.
     *
     * @param xmlData   XML file that contains the actual data (not a definition).
     * @param schemaFile XML schema for validation (optional, null means no schema validation).
      * @throws net.evsavo.env.DataConnectionException if any error occurs connecting to the data source
     */
    public SaxonDataSource(final InputStream xmlData, final InputStream schemaFile) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(InputStream xmlData, InputStream schemaFile)");
        try {
            ctor(xmlData, schemaFile, true);
        } catch (final Exception e) {
            throw new DataConnectionException("Create datasource error: " + e.getMessage(), e);
        }
    }

    /**
     * Constructor for the datasource; parses the file and validates it
     * @param xmlData   XML file that contains the actual data (not a definition).
     * @param schemaFile XML schema for validation (optional, null means no schema validation).
     * @param preserveWhiteSpace Do we preserve white space or not.  Default is true.
     * @throws org.xml.sax.SAXException
     * @throws net.sf.saxon.type.SchemaException
     * @throws net.sf.saxon.s9api.SaxonApiException
     * @throws java.io.IOException
     */
    protected void ctor(final InputStream xmlData, final InputStream schemaFile, final boolean preserveWhiteSpace) throws SAXException, SchemaException, SaxonApiException, IOException {
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(InputStream xmlData, " + (schemaFile == null ? " null" : "schemaFile") + ", " + preserveWhiteSpace + ")");
        // This must run before declareNameSpaces, which uses defaultPrefix for the unnamed
        // namespace.
        ctorSettings();
        final boolean haveSchema = schemaFile != null;
        // This is a placeholder with no result row. getRootNode replaces it on first use, once the
        // parsed document exists.
        rootNode = makeDataSourceNode(null);

        final Configuration config = createEnterpriseConfiguration();
        if (haveSchema) {
            final Source schemaSource = new StreamSource(schemaFile);
            // The schema is registered on the configuration before the Processor is built from it.
            // The validator set below validates against this configuration's schemas.
            config.addSchemaSource(schemaSource);
        }
        final Processor processor = new Processor(config);
        final DocumentBuilder doc_builder = processor.newDocumentBuilder();
        if (!preserveWhiteSpace)
            doc_builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);
        final XMLReader reader = XmlFactories.newXmlReader();
        final InputSource xmlSource = new InputSource(xmlData);
        final SAXSource saxSource = new SAXSource(reader, xmlSource);

        if (haveSchema) {
            final SchemaValidator validator = new SchemaValidatorImpl(processor);
            doc_builder.setSchemaValidator(validator);
        }

        final XdmNode root_node = doc_builder.build(saxSource);
        final XPathCompiler compiler = processor.newXPathCompiler();
        // Queries may reference variables that were never declared on the compiler, so they
        // compile without a declaration.
        compiler.setAllowUndeclaredVariables(true);
        if (haveSchema)
            compiler.setSchemaAware(true);
        declareNameSpaces(root_node, compiler);

        // The fields are assigned only after the build and the namespace setup succeed. An
        // exception above leaves the previous document, compiler and helper in place.
        xmlRootNode = root_node;
        xPath = compiler;
        saxonQueryHelper = makeQueryHelper(xmlRootNode, xPath);
    }

    /**
     * Parse the XML file from the InputStream.
     *
     * @param xmlData   XML file that contains the actual data (not a definition).
      * @throws net.evsavo.env.DataConnectionException if any error occurs connecting to the data source
     */
    public SaxonDataSource(final InputStream xmlData) throws DataConnectionException {
        try {
            ctor(xmlData, null, true);
        } catch (final Exception e) {
            throw new DataConnectionException("Failed to create xml datasource", e);
        }
    }

    /**
     * Create a top-level node for this datasource.
     * @param row : for the initial data source node this will be null.
     * @return a data source node
     */
    protected XpathDataSourceNode makeDataSourceNode(final IDataSourceResultRow row) {
        return new XpathDataSourceNode(this, row);
    }

    /**
     * Create a query helper for doing queries for this data source.
     * @param xmlRootNode Root node of the parsed XML file.
     * @param xPathCompiler xPath compiler object.
     * @return the query helper
     */
    protected SaxonQueryHelper makeQueryHelper(final XdmNode xmlRootNode, final XPathCompiler xPathCompiler) {
        return new SaxonQueryHelper(xmlRootNode, xPathCompiler);
    }

    /**
     * Parse the XML file from the passed in XML string text.
     *
     * @param xmlData XML string that contains the actual data (not a definition).
      * @throws net.evsavo.env.DataConnectionException if any error occurs connecting to the data source
     */
    public SaxonDataSource(final String xmlData) throws DataConnectionException {
        rootNode = makeDataSourceNode(null);

        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(String xmlData)");
        try {
            // The text is encoded as UTF-8 bytes so it can go through the same stream-based ctor
            // as files.
            final InputStream input = new java.io.ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
            ctor(input, null, true);
        } catch (final Exception e) {
            log.error("SaxonDataSource (String xmlData)", e);
            throw new DataConnectionException("SaxonDataSource (String xmlData)", "java.lang.String", "{literal XML}", null, null, e);
        }
    }

    private static String key =
            "9bb0v000fba0bb9ba030f00bv0v00b3b0b9b9b0bkbbbq00bq0j0b0900bj0q0fbbbfbj0bb3bq0q0f0b0f0k0a0fbq0fba0kbbb300bb0kbb0q03000k00ba0v0v0bb9bf0a000j090k0f0k000fba0f00000a00b00v0f0b0f0k0a00bk0a000r093kj9jbjf3w3j3q309zaza003000r00jqjf3bb9303w3f3w393bjw3q3f3rbza003000r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaa090v0v0a0a009r0$3f3q3kj9309za09r00j93q3kj9309zaq0a0rk30a0rka0k0a0k0r0b3939j0j0jqbza0j93qjr039fb09zad3w3r0f9fb09zad3w3r0b9fb09za9b9br0w3d3q3bjq3b39bzabj93w3wkb3kjf3jjb3w3q3jjabw3q3r3b3f30jqj0jr0$3q3f3r39bza0jd3q3b39jbj09akb3kjf3jjb3w3q3j9akrb9bdbr0qjw3f3ajr3d30bzaw393$393q3v3b9akb3q33jf3bbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";

    /**
     * This reads the input in pairs from the end backwards. Each character's position in digits
     * (16 characters) is one 4-bit value, and the later character of a pair gives the high 4 bits
     * of one output char. The input length must be even, or charAt(-1) throws.
     */
    private static String deobfuscate(final String x) {
        final String digits = "afk0b93jvqz;$rwd";
        final StringBuilder buff = new StringBuilder(x.length());
        for (int i = x.length() - 1; i >= 0; i -= 2) {
            final int c1 = digits.indexOf(x.charAt(i));
            final int c2 = digits.indexOf(x.charAt(i - 1));
            buff.append((char)(c1 << 4 | c2));
        }
        return buff.toString();
    }
    /**
     * Creates and configures an appropriate enterprise configuration.
     * @return Configuration
     */
    public static EnterpriseConfiguration createEnterpriseConfiguration() {
        final EnterpriseConfiguration configuration = new EnterpriseConfiguration();
        // The key is decoded and supplied again on every call, because each call creates a
        // separate configuration.
        configuration.supplyLicenseKey(new BufferedReader(new StringReader(deobfuscate(key))));
        // XPath compile warnings are not reported for any processor built on this configuration.
        configuration.setConfigurationProperty("http://saxon.sf.net/feature/suppressXPathWarnings", Boolean.TRUE);
        return configuration;
    }

    /**
     * Declares the namespaces found in the document on the XPath compiler and records
     * the prefix/URI mappings.
     *
     * @param xmlRootNode  xml root node
     * @param xPath xpath
     * @throws net.sf.saxon.s9api.SaxonApiException
     */
    private void declareNameSpaces(final XdmNode xmlRootNode, final XPathCompiler xPath) throws SaxonApiException {
        // set up the saxon namespace
        prefixToUriMap.put("saxon", "http://saxon.sf.net");
        uriToPrefixMap.put("http://saxon.sf.net", "saxon");

        // "//namespace::*" returns the in-scope namespace nodes of every element, so the same
        // prefix appears many times. The first binding in document order wins, and later
        // rebindings of that prefix to another URI are ignored.
        final XdmValue list = xPath.evaluate("//namespace::*", xmlRootNode);
        if (list == null || list.size() == 0)
            return;

        for (int index = 0; index < list.size(); index++) {
            final XdmNode node = (XdmNode) list.itemAt(index);
            // The default namespace node has an empty name. It is mapped to defaultPrefix, so for
            // xmlns="urn:a" queries write def:elem (or the configured prefix).
            String prefix = (node.getNodeName() == null ? "" : node.getNodeName().getLocalName());
            // These prefixes are never declared or recorded, whatever URI they carry.
            if (prefix.equals("xml")||
                    prefix.equals("xsd")||
                    prefix.equals("xsi"))
                continue;

            if (prefix == null || prefix.isEmpty())
                prefix = defaultPrefix;
            if (!prefixToUriMap.containsKey(prefix)) {
                final String uri = node.getStringValue();
                // An empty URI, as in xmlns="", is not declared. If one URI is bound to several
                // prefixes, uriToPrefixMap keeps the last one recorded.
                if (uri != null && !uri.isEmpty()) {
                    xPath.declareNamespace(prefix, uri);
                    prefixToUriMap.put(prefix, uri);
                    uriToPrefixMap.put(uri, prefix);
                }
            }
        }
    }

    /**
     * Reads the default namespace prefix from the system properties.
     */
    private void ctorSettings() {
        final String str = SystemProperties.Props.getString("xpath.default.prefix");
        // An empty or missing property keeps "def".
        if (str != null && str.length() > 0)
            defaultPrefix = str;
    }

    /**
     * Get the top-level datasource node for the datasource.
     * @return data source node.
     */
    @Override
    public DataSourceNode getRootNode() {
        try {
            // The real root row is built lazily, the first time the placeholder has no cursor. If
            // it fails, the error is logged and the placeholder node is still returned.
            if (super.getRootNode().getCursor() == null) {
                final SaxonResultRow resultRow = new SaxonResultRow(xmlRootNode, xmlRootNode, xPath, "");
                rootNode = makeDataSourceNode(resultRow);
            }
        } catch (DataSourceException e) {
            log.error("getRootNode()", e);
        }
        return super.getRootNode();
    }

    /**
     * Given a namespace prefix, get the applicable namespace URI.  If it cannot be found, null will be returned.
     *
     * @param pfx - the namespace prefix to be translated into a namespace URI.
     * @return the namespace URI associated with the provided prefix.
     */
    @Override
    public String getNamespaceURI(final String pfx) {
        if (prefixToUriMap.containsKey(pfx))
            return prefixToUriMap.get(pfx);
        return null;
    }

    /**
     * Given a namespace URI, get the applicable namespace prefix.  If it cannot be found, null will be returned.
     *
     * @param uri - the namespace URI to be translated into a namespace prefix.
     * @return the namespace prefix associated with the provided URI.
     */
    @Override
    public String getPrefix(final String uri) {
        if (uriToPrefixMap.containsKey(uri))
            return uriToPrefixMap.get(uri);
        return null;
    }

    @Override
    public Iterator getPrefixes(final String s) {
        return null;
    }

    /**
     * The row is null only for the placeholder root created before parsing.
     */
    public class XpathDataSourceNode extends AbstractDataSourceNode {
        protected XpathDataSourceNode(final AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        protected XpathDataSourceNode(final AbstractDataSource abstractDataSource, final IDataSourceResultRow s) {
            super(abstractDataSource);
            resultRow = s;
        }

        @Override
        public boolean isSelect(final String select, final boolean textIsNode) {
            return TextUtils.isPathExpression(select, textIsNode);
        }

        @Override
        public int getQueryMode(final String query, final BaseTag tag) {
            return TextUtils.classifyQuery(1, query, tag);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(final ForEachTag tag, final DataSourceNode[] stack, final IDataSourceResultSet data) throws DataSourceException {
            return new XpathDataSourceIterator(tag, stack, data);
        }

        protected class XpathDataSourceIterator extends AbstractDataSourceIterator {
            protected XpathDataSourceIterator(final ForEachTag t, final DataSourceNode[] stack, final IDataSourceResultSet resultSet) throws DataSourceException {
                super(SaxonDataSource.this, t, stack, resultSet);
            }

            @Override
            public Object next() {
                // Count grows by one per call, while index grows by the step, because each call
                // fills getStep() slots.
                setCount(getCount() + 1);

                setIndex(getIndex() + getStep());
                for (int i = 0; i < getStep(); i++) {
                    final IDataSourceResultRow resultRow;
                    // A row is taken from fullResultsIterator for every slot, even when
                    // getItNodes() is already exhausted.
                    if (fullResultsIterator.hasNext())
                        resultRow = fullResultsIterator.next();
                    else {
                        resultRow = null;
                    }
                    // A slot becomes null once either the rows or getItNodes() run out, and the
                    // rest of the step still runs.
                    if (!getItNodes().hasNext() ||
                            resultRow == null) {
                        getNodes()[i] = null;
                        continue;
                    }
                    getNodes()[i] = SaxonDataSource.this.makeDataSourceNode(resultRow);
                }

                // After the end this returns null, because slot 0 was cleared above.
                return getNodes()[0];
            }
        }
    }
}
