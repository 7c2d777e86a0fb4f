/*
 * Builds an in-memory Saxon document from XML and exposes it as a data source that is queried with
 * XPath. The XML can come from an access-provider connection string, a stream or a literal string,
 * and can optionally be validated against a schema. Every constructor ends in ctor, which applies
 * settings, parses the document, declares the document's namespaces on an XPath compiler and
 * creates a query helper that shares that root node and compiler. getRootNode wraps the document
 * root in a result row on first use. The nested node and iterator classes turn the rows of a
 * for-each into data source nodes.
 */
package net.evsavo.datasource.xml;

import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.ee.s9api.SchemaValidatorImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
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
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtil;
import net.evsavo.util.XmlReaders;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Read xml data based on queries defined by xpath.
 * <p>xmlConnectionString : any connectionString admitted by AccessProviderFactory, params:<br>
 * <ul><li>@param  Url Url of xml source (required)</li></ul>
 * <p>optionalSchemaConnectionString : any connectionString admitted by AccessProviderFactory, params:<br>
 * <ul><li>@param  Url Url of schema file for xml</li>
 * </ul>
 * </p>
 */
public class SaxonDataSource extends AbstractDataSource implements NamespaceContext, DataSourceProvider {

    /**
     * Parsed document root. ctor sets it, getRootNode wraps it in a result row, and close clears
     * it.
     */
    private XdmNode xmlRootNode;
    /**
     * Compiler that carries the prefixes registered by declareNameSpaces. The same instance is
     * handed to the query helper and to the root result row.
     */
    private XPathCompiler xPath;

    /**
     * Prefix bound to namespaces that have no prefix, so queries can name their elements.
     * ctorSettings may replace it, and declareNameSpaces adds digits when it is already taken.
     */
    private String defaultPrefix = "def";
    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SaxonDataSource.class);

    /**
     * Null until ctor finishes, so getQueryHelper returns null if construction failed.
     */
    private SaxonQueryHelper saxonQueryHelper;

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return saxonQueryHelper;
    }

    public String getDatasourceName() {
        return "xml";
    }

    /**
     * Builds a new configuration and processor on every call just to read the edition and version.
     */
    public static String getProductAndVersion() {
        Configuration config = createEnterpriseConfiguration();
        Processor processor = new Processor(config);
        return processor.getSaxonEdition() + ' ' + processor.getSaxonProductVersion();
    }
    
    public void close(){
        xPath = null;
        xmlRootNode = null;
    }

    public int getQueryMode(String query, BaseTag tag) {
        return StringUtil.classifyQuery(1, query, tag);
    }

    public boolean supportsDataSets() {
        return true;
    }


    /**
     * Splices a data set's query into a query that refers to the data set as $[name].
     */
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        StringBuilder fullDataSetNameBuilder = new StringBuilder("$[");
        fullDataSetNameBuilder.append(dataSetName);
        fullDataSetNameBuilder.append("]");
        String fullDataSetName = fullDataSetNameBuilder.toString();


        // A slash directly before the reference is dropped, at its first occurrence only, so the
        // spliced query is not prefixed by another slash. For example, with name orders,
        // "/$[orders]/item" becomes "$[orders]/item".
        String problemString = "/" + fullDataSetName;
        if (query.contains(problemString)) {
            int proplemInd = query.indexOf(problemString);
            query = query.substring(0, proplemInd) + query.substring(proplemInd + 1);
        }
        // Every $[name] is replaced. With a data set query of "/root/order", the example above
        // ends as "/root/order/item".
        return query.replace("$[" + dataSetName + "]", dataSetQuery);
    }



    public boolean isSelect(String select, boolean textIsNode) {
        return StringUtil.isPathExpression(select, textIsNode);
    }


    /**
     * Create a data source using the XML at the connection strings provided.
     *
     * @param xmlConnectionString   connection string for the main XML.
     * @param schemaConnectionString  connection string for the XML schema - may be null to skip doing validation.
     * @throws DataConnectionException on error.
     */
    public SaxonDataSource(String xmlConnectionString, String schemaConnectionString) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(" + StringUtil.maskPasswords(xmlConnectionString) + ", "
                    + StringUtil.maskPasswords(schemaConnectionString) + ")");

        // A bare location is wrapped so the provider factory and getConnectionProperty can parse
        // it, e.g. "data.xml" becomes "Url=data.xml;".
        if (!xmlConnectionString.contains("Url="))
            xmlConnectionString = "Url="+xmlConnectionString+';';
        if (null != schemaConnectionString && !schemaConnectionString.contains("Url=")) {
            Checks.check();
            schemaConnectionString = "Url="+schemaConnectionString+';';
        }

        // Whitespace is kept unless the property reads exactly "false" after lowercasing and
        // trimming. A missing value or any other value keeps it.
        String strPreserveWhiteSpace = StringUtil.getConnectionProperty(xmlConnectionString, "PreserveWhitespace");
        strPreserveWhiteSpace = (strPreserveWhiteSpace == null) ?  "" :  strPreserveWhiteSpace.toLowerCase().trim();
        boolean preserveWhiteSpace = !strPreserveWhiteSpace.equals("false");
        try {
            BaseAccessProvider xmlProvider = AccessProviderFactory.getAccessProvider(xmlConnectionString);
            BaseAccessProvider.Response xmlResponse = xmlProvider.readImport(xmlConnectionString, null);
            // A null or empty schema string means the document is built without validation.
            if (null == schemaConnectionString || schemaConnectionString.length() == 0) {
                ctor(xmlResponse.getStream(), null, preserveWhiteSpace);
                // The response is closed only after ctor has parsed the whole stream.
                xmlResponse.close();
            } else {
                // The schema is read through the provider chosen for the XML connection string,
                // not one chosen from the schema string.
                BaseAccessProvider.Response schemaResponse = xmlProvider.readImport(schemaConnectionString, null);
                ctor(xmlResponse.getStream(), schemaResponse.getStream(), preserveWhiteSpace);
                xmlResponse.close();
                schemaResponse.close();
            }
        } catch (Exception e) {
            // Any failure, including parse or validation errors from ctor, is logged and rethrown
            // as DataConnectionException, with passwords masked in both messages.
            log.warn("SaxonDataSource(" + StringUtil.maskPasswords(xmlConnectionString) + ", "
                    + StringUtil.maskPasswords(schemaConnectionString) + ")", e);
            throw new DataConnectionException("Error reading " + StringUtil.maskPasswords(xmlConnectionString), e);
        }
    }

    /**
     * Whitespace is always preserved here. A null schema stream skips validation.
     */
    public SaxonDataSource(InputStream xmlData, InputStream schemaFile) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(InputStream xmlData, InputStream schemaFile)");
        try {
            ctor(xmlData, schemaFile, true);
        } catch (Exception e) {
            throw new DataConnectionException("Create datasource error: " + e.getMessage(), e);
        }
    }


    /**
     * Settings are read first so defaultPrefix is final before namespaces are declared. The fields
     * and the query helper are set only after the document has been built and validated, so a
     * thrown exception leaves them unset.
     */
    protected void ctor(InputStream xmlData, InputStream schemaFile, boolean preserveWhiteSpace) throws SAXException, SchemaException, SaxonApiException {
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(InputStream xmlData, " + (schemaFile == null ? " null" : "schemaFile") + ", " + preserveWhiteSpace + ")");
        ctorSettings();

        boolean haveSchema = (schemaFile != null);

        // Placeholder root with no row. getRootNode replaces it once it finds no cursor.
        this.rootNode = makeDataSourceNode(null);


        Configuration config = createEnterpriseConfiguration();

        if (haveSchema) {
            Source schemaSource = new StreamSource(schemaFile);
            // The schema is registered on the configuration that the processor, the validator and
            // the schema-aware compiler all share.
            config.addSchemaSource(schemaSource);
        }

        Processor processor = new Processor(config);

        // Building DocumentBuilder
        DocumentBuilder doc_builder = processor.newDocumentBuilder();
        // The ALL policy strips every whitespace-only text node from the built tree.
        if (!preserveWhiteSpace)
            doc_builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);

        // The SAX parser comes from XmlReaders rather than Saxon's default. It is wrapped with the
        // input in a SAXSource.
        XMLReader reader = XmlReaders.createXmlReader();

        // creating SAXSource for DocumentBuilder
        InputSource xmlSource = new InputSource(xmlData);
        SAXSource saxSource = new SAXSource(reader, xmlSource);

        // Build XdmNode for XPath Compiler
        if (haveSchema) {
            // The validator is attached before build, so validation happens while parsing, and an
            // invalid document makes build throw.
            SchemaValidator validator = new SchemaValidatorImpl(processor);
            doc_builder.setSchemaValidator(validator);
        }
        XdmNode root_node = doc_builder.build(saxSource);
        // Building XPath Compiler
        XPathCompiler compiler = processor.newXPathCompiler();
        if (haveSchema) {
            // Schema-aware compilation lets queries use the types imported from the schema.
            compiler.setSchemaAware(true);
        }
        // Namespaces are declared before the compiler is stored and shared, so every query sees
        // the same prefixes.
        declareNameSpaces(root_node, compiler);
        this.xmlRootNode = root_node;
        this.xPath = compiler;
        saxonQueryHelper = makeQueryHelper(xmlRootNode, xPath);
    }



    /**
     * Create a data source using the XML read from the stream provided.
     *
     *@param xmlData   stream with the main XML.
     */
    public SaxonDataSource(InputStream xmlData) throws DataConnectionException {
        try {
            ctor(xmlData, null, true);
        } catch (Exception e) {
            throw new DataConnectionException("Failed to create xml datasource", e);
        }
    }


    /**
     * Factory for nodes, also used by the iterator. Subclasses can override it to supply their own
     * node type.
     */
    protected XpathDataSourceNode makeDataSourceNode(IDataSourceResultRow row) {
        return new XpathDataSourceNode(this, row);
    }

    /**
     * Factory for the helper, called once at the end of ctor with the finished document and
     * compiler.
     */
    protected SaxonQueryHelper makeQueryHelper(XdmNode xmlRootNode, XPathCompiler xPathCompiler) {
        return new SaxonQueryHelper(xmlRootNode, xPathCompiler);
    }


    /**
     * Create a data source using the XML provided.
     *
     *@param xmlData   IF IS STRING this is the main XML as a string (not a pointer to the URL). ONLY USE THIS FOR TESTING
     * WITH SMALL FILES!
     */
    public SaxonDataSource(String xmlData) throws DataConnectionException {
        // Set before ctor so a root node exists even if parsing fails. ctor assigns it again on
        // success.
        this.rootNode = makeDataSourceNode(null);
        if (log.isDebugEnabled())
            log.debug("SaxonDataSource(String xmlData)");
        try {
            // The string is encoded as UTF-8 bytes, so the parser reads the stream as UTF-8.
            InputStream input = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
            ctor(input, null, true);
        } catch (Exception e) {
            log.warn("SaxonDataSource (String xmlData)", e);
            throw new DataConnectionException("SaxonDataSource (String xmlData)", "java.lang.String", "{literal XML}", null, null, e);
        }
    }

    private static String key = "9b3bf0bb3bkbkb0b009bj0303090j0fb0b9b300b9b00fb9bq00030fbb0fbj030fb3bk0k0bbv09bj0b0f0k0a0f0q0f0fbb09b3b30a0v0k0q0300bbb90k0f0q0kb009b9bq0fbk0a00bf0k000a0k0f0v03bbb0000f0k0a0kbk0a000r093kj9jbjf3w3j3q309zaza30b000r00jqjf3bb9303w3f3w393bjw3q3f3rbza30b000r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaf090a0j0a0a009r0$3f3q3kj9309za09r00j93q3kj9309zaj0k0rk30a0rkv0f0a0k0r0b3939j0j0jqbza0j93qjr039fb09zad3w3r0f9fb09zad3w3r0b9fb09za9b9br0w3d3q3bjq3b39bzabj93w3wkb3kjf3jjb3w3q3jjabb3q33jf3b3r0$3q3f3r39bza0jd3q3b39jbj09akb3kjf3jjb3w3q3j9akrb9bdbr0qjw3f3ajr3d30bzaw393$393q3v3b9akb3q33jf3bbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";

    /**
     * Turns encoded 2 digit hex pairs, read from the end, into characters.
     * @param x characters
     * @return the characters.
     */
    private static String deobfuscate(String x) {
        // Each character's position in this 16-character alphabet is its hex digit value.
        String digits = "afk0b93jvqz;$rwd";
        StringBuffer buff = new StringBuffer(x.length());
        // Characters are read in pairs from the end, and the later character of each pair gives
        // the high four bits. The input length must be even, or the last step reads index -1 and
        // throws.
        for (int i = x.length() - 1; i >= 0; i-=2) {
            int c1 = digits.indexOf(x.charAt(i));
            int c2 = digits.indexOf(x.charAt(i - 1));
            buff.append((char)((c1 << 4) | c2));
        }
        return buff.toString();
    }

    private static EnterpriseConfiguration createEnterpriseConfiguration() {
        EnterpriseConfiguration configuration = new EnterpriseConfiguration();
        // The text produced by the method above is handed to Saxon as the license key through a
        // reader.
        configuration.supplyLicenseKey(new BufferedReader(new StringReader(deobfuscate(key))));
        return configuration;
    }



    /**
     * Registers every namespace binding in the parsed tree with the compiler, so queries can use
     * the document's own prefixes.
     */
    private void declareNameSpaces(XdmNode xmlRootNode, XPathCompiler xPath) {
        // Declare namespaces to the XPath Compiler
        TinyDocumentImpl inner = (TinyDocumentImpl) xmlRootNode.getUnderlyingValue();
        // The cast assumes the builder produced a tiny tree document. Any other tree model fails
        // here with a ClassCastException.
        NamespaceBinding[] namespaceBindings = inner.getTree().getNamespaceBindings();
        List<String> prefixes = new ArrayList<String>();
        for (NamespaceBinding namespaceBinding : namespaceBindings) {
            String prefix;
            // A null entry ends the scan, so any bindings after it are ignored.
            if (namespaceBinding == null) break;
            prefix = namespaceBinding.getPrefix();
            // Unprefixed namespaces get the default prefix, made unique by the loop below. With
            // "def", the first becomes "def", the second "def1" (last char not a digit), the third
            // "def2" (digit 1 becomes 2), and after "def9" comes "def10".
            if (prefix == null || prefix.isEmpty()) {
                prefix = defaultPrefix;
                while (prefixes.contains(prefix)) {
                    if (Character.isDigit(prefix.charAt(prefix.length()-1))) {
                        prefix = prefix.substring(0, prefix.length()-1) + String.valueOf((prefix.charAt(prefix.length()-1) - '0')+1);
                    } else {
                        prefix += '1';
                    }
                }
                prefixes.add(prefix);
            }
            String uri = namespaceBinding.getURI();
            // Bindings with an empty URI are not declared, but a prefix generated for them stays
            // reserved in the list.
            if (uri != null && !uri.isEmpty()) {
                // TODO: set the defaultPrefix only for the first namespace, the others should be like namespaceN:
                xPath.declareNamespace(prefix, namespaceBinding.getURI());
            }
        }
    }

    // Inject variables from settings
    private void ctorSettings() {
        // An unset or empty property keeps the built-in default prefix.
        String prefixValue = EvsavoWrapper.getProperty("xpath.default.prefix");
        if (prefixValue != null && prefixValue.length() > 0) {
            this.defaultPrefix = prefixValue;
        }
    }

    /**
     * Return the master root node for the data source.
     *
     * @return DataSourceNode
     */
    public DataSourceNode getRootNode() {
        try {
            // The root row is built only while the current root has no cursor, so repeated calls
            // reuse it. A DataSourceException is logged and the existing root is still returned.
            if (super.getRootNode().getCursor() == null) {
                // The document serves as both context and node of the row, with an empty query.
                SaxonResultRow resultRow = new SaxonResultRow(xmlRootNode, xmlRootNode, xPath, "");
                rootNode = makeDataSourceNode(resultRow);
            }
        } catch (DataSourceException e) {
            log.warn("getRootNode()", e);
        }
        return super.getRootNode();
    }

    /**
     * Data source node backed by one result row. It classifies queries the same way as the outer
     * data source.
     */
    public class XpathDataSourceNode extends AbstractDataSourceNode {

        public XpathDataSourceNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        public XpathDataSourceNode(AbstractDataSource abstractDataSource, IDataSourceResultRow s) {
            super(abstractDataSource);
            this.resultRow = s;
        }


        @Override
        public boolean isSelect(String select, boolean textIsNode) {
            return StringUtil.isPathExpression(select, textIsNode);
        }

        @Override
        public int getQueryMode(String query, BaseTag tag)  throws DataSourceException {
            return StringUtil.classifyQuery(1, query, tag);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException{
            return new XpathDataSourceIterator(tag, stack, data);
        }

        protected class XpathDataSourceIterator extends AbstractDataSourceIterator {

            public XpathDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(SaxonDataSource.this, t, stack, resultSet);
            }

            /**
             * Each call moves the index forward by step and reads step rows into the node slots.
             * It returns the first slot, which is null once the results run out.
             */
            public Object next() {
                setCount(getCount()+1);
                setIndex(getIndex() + getStep());
                for (int i = 0; i < getStep(); i++) {
                    IDataSourceResultRow resultRow;
                    if (fullResultsIterator.hasNext()) {
                        resultRow = fullResultsIterator.next();
                    } else {
                        resultRow = null;
                    }
                    // A slot is filled only when the item iterator still has entries and a row was
                    // read. Otherwise the slot is cleared, so stale nodes from the previous step
                    // do not remain.
                    if (getItNodes().hasNext() && resultRow != null ) {
                        getNodes()[i] = SaxonDataSource.this.makeDataSourceNode(resultRow);
                    } else {
                        getNodes()[i] = null;
                    }
                }
                return getNodes()[0];
            }
        }
    }

    /**
     * Only the saxon prefix resolves. Every other prefix, including an empty one, gives null, and
     * a null prefix throws.
     */
    public String getNamespaceURI(String prefix) {
        if(prefix.equals("saxon")){
            return "http://saxon.sf.net";
        }
        return null;
    }

    /**
     * Reverse lookup is not provided and always returns null.
     */
    public String getPrefix(String namespaceURI) {
        return null;
    }

    /**
     * Always returns null rather than an empty iterator.
     */
    public Iterator getPrefixes(String namespaceURI) {
        return null;
    }
}
