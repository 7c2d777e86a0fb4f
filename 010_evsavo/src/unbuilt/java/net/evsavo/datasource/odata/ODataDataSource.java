/*
 * Connects to an OData service described by a connection string, reads the service's $metadata
 * into an entity data model, and passes the connection and model to an ODataQueryHelper that runs
 * the queries. The constructor's order matters: the connection must exist before readMetadata uses
 * it, and the helper needs both. ODataNode holds either nothing (the root) or one result row, and
 * its ODataIterator walks a result set in groups sized by the tag's "step" attribute.
 * combineQueryForDataSet splices a dataset's query into a query wherever it is referenced as
 * $[name].
 */
package net.evsavo.datasource.odata;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;

public class ODataDataSource
        extends AbstractDataSource {

    /**
     * Assigned once in the constructor and shared with the query helper, which opens every query
     * response on it.
     */
    private final BaseAccessProvider.Connection connection;
    private static DecimalFormat numFormat;
    private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Read once in the constructor; ODataNode.isSelect and the query helper match query text
     * against its entity set names.
     */
    private Edm metadata;

    private static Logger log = Logger.getLogger(ODataDataSource.class);
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_XML = "application/xml";
    public static final String APPLICATION_ATOM_XML = "application/atom+xml";
    public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
    public static final String METADATA = "$metadata";
    public static final String INDEX = "/index.jsp";
    public static final String SEPARATOR = "/";

    private ODataQueryHelper queryHelper;

    /**
     * Number format with up to 324 fractional digits for formatting doubles.
     */
    static {
        // Builds the pattern "0." followed by 324 '#' characters, enough fractional places for
        // Double.MIN_VALUE (about 4.9E-324), so no digits are rounded away and no trailing zeros
        // are added; 1.5 formats as "1.5" and 2.0 as "2".
        StringBuffer buf = new StringBuffer("0.");
        for (int ind = 0; ind < 324; ind++)
            buf.append('#');
        // Locale.US fixes '.' as the decimal separator whatever the JVM's default locale is.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            numFormat = (DecimalFormat) nf;
            numFormat.applyPattern(buf.toString());
        } else {
            Assertions.trap();  // we should never end up here
            numFormat = new DecimalFormat(buf.toString());
        }
    }

    public ODataDataSource(final String connectionString)
            throws DataConnectionException, DataSourceException {
        // the connection string is not logged as it may hold credentials
        if (log.isDebugEnabled())
            log.debug("ODataDataSource()");
        String strVersion;

        String useConnectionString = connectionString;

        if (!useConnectionString.contains("Url="))
            useConnectionString = "Url=" + useConnectionString + ';';
        else
            Assertions.trap();

        strVersion = TextUtils.getProperty(useConnectionString, "Version");
        Assertions.check(strVersion != null);
        // Only versions 1, 2 and 3 are accepted; a missing Version is not rejected here, because
        // the test requires strVersion to be non-null.
        if (strVersion != null && !strVersion.equals("1") && !strVersion.equals("2")
                && !strVersion.equals("3"))
            throw new DataConnectionException("Java OData datasource cannot query OData version " + strVersion);
        try {
            // Any failure while building the connection, checked or not, is rethrown as
            // DataConnectionException.
            connection = initializeConnection(useConnectionString, APPLICATION_ATOM_XML, "GET");
        } catch (Exception e) {
            throw new DataConnectionException("Failed to connect", e);
        }

        // Must run after the connection is assigned, since readMetadata opens $metadata on it; the
        // helper is built last because it needs both.
        metadata = readMetadata();
        queryHelper = new ODataQueryHelper(connection, metadata);
    }

    /**
     * Reads the $metadata URI for this ODataResource.
     *
     * @return the entity data model.
     * @throws DataSourceException if a problem occurs
     */
    private Edm readMetadata() throws DataSourceException {
        try {
            // $metadata is requested as XML because EntityProvider.readMetadata parses the XML
            // metadata document, while ordinary queries in the helper ask for JSON.
            String params = "http.header.Accept=application/xml;";
            InputStream content = connection.openResponse(METADATA, params).getStream();
            Edm edm = EntityProvider.readMetadata(content, false);
            return edm;
        } catch (Exception e) {
            // Every failure, whether from the request or from parsing, is reported as a
            // DataSourceException with code 0.
            throw new DataSourceException("Unable to retrieve metadata", e, 0);
        }
    }

    private BaseAccessProvider.Connection initializeConnection(final String connectionString,
                                            final String contentType, final String httpMethod)
            throws IOException {
        // Sets the Accept header and the HTTP method as properties in the connection string; the
        // factory then picks a provider from the full property string, and that provider opens the
        // connection.
        String properties = TextUtils.setProperty(connectionString, "http.header.Accept", contentType);
        properties = TextUtils.setProperty(properties, "HttpMethod", httpMethod);
        BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(properties);
        return provider.establishConnection(properties, null);
    }

    /**
     * A short name for the type of datasource this is.
     */
    @Override
    public String getDatasourceName() {
        return "odata";
    }

    /**
     * Returns the node represented by the passed variable name.
     *
     * @param stack Stack of data source nodes.  The last one (highest index) is what the passed var
     *              should be relative to.
     * @param var   Variable name.
     * @return Node.
     * @throws net.evsavo.env.DataSourceException If any problem occurs.
     */
    private DataSourceNode dataSourceNodeForVarWithIndex(DataSourceNode[] stack,
                                                         String var, DataSourceIterator it, ForEachTag tag)
            throws DataSourceException {
        // An index is accepted only when 0 <= index < step, i.e. it names a node of the current
        // step; with step 3, items[0] to items[2] resolve and items[3] throws with code 5.
        int index = getIndexFromVar(var);
        int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
        if (index >= 0 && step > index)
            return it.getNode(index);
        throw new DataSourceException("tag select has an illegal index of ${" + var + '[' + index + "]}", 5);
    }

    /**
     * Reads the integer between the brackets: for "row[2]", begin is 3 and end is 5, so "2" is
     * parsed to 2. A var with exactly one bracket throws.
     */
    private int getIndexFromVar(String var)
            throws DataSourceException {
        int end = var.indexOf("]");
        int begin = var.indexOf("[");
        if ((begin == -1 || end == -1) && !(begin == -1 && end == -1))
            throw new DataSourceException("tag select is missing an open or closing square bracket", 5);
        String indexSubStr = var.substring(begin + 1, end);
        return Integer.parseInt(indexSubStr);
    }

    protected class ODataNode extends AbstractDataSourceNode {

        /**
         * Calls the super constructor.
         *
         * @param abstractDataSource - the datasource we're part of.
         */
        public ODataNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        /**
         * Calls the super constructor and sets the result set to the passed value.
         *
         * @param abstractDataSource - the datasource we're part of.
         * @param row - the IDataSourceResultRow result
         */
        public ODataNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
            super(abstractDataSource);
            resultRow = row;
        }

        @Override
        public boolean isSelect(String select, boolean textIsNode) {
            // Substring test against every entity set name in the metadata, so "Customers?$top=5"
            // matches the set "Customers". Any exception while reading the sets yields false.
            try {
                List<org.apache.olingo.odata2.api.edm.EdmEntitySet> sets = ODataDataSource.this.metadata.getEntitySets();
                for (EdmEntitySet set : sets) {
                    if (select.contains(set.getName()))
                        return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public int getQueryMode(final String select, final BaseTag tag) throws DataSourceException {
            // Uses the same classification call as ODataDataSource.getQueryMode.
            return TextUtils.classifyQuery(3, select, tag);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
            return new ODataIterator(tag, stack, data);
        }

        protected class ODataIterator extends AbstractDataSourceIterator {

            public ODataIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(ODataDataSource.this, tag, stack, resultSet);
            }

            @Override
            public Object next() {
                // The step comes from the tag, defaulting to 1; each call advances the index by
                // step but the count by one.
                int step = getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1;
                setIndex(getIndex() + step);
                setCount(getCount() + 1);
                // Fills slots 0 to step-1 of the node array, taking one row per slot from
                // fullResultsIterator. A slot becomes null once getItNodes() is exhausted;
                // otherwise it gets a new node, whose row is null if the full results have already
                // run out.
                for (int i = 0; i < step; i++) {
                    IDataSourceResultRow resultRow = null;
                    if (fullResultsIterator.hasNext()) {
                        resultRow = fullResultsIterator.next();
                    } else {
                        resultRow = null;
                    }

                    if (!getItNodes().hasNext()) {
                        getNodes()[i] = null;
                    } else {
                        getNodes()[i] = new ODataNode(ODataDataSource.this, resultRow);
                    }
                }
                // Only the first node of the group is returned; the rest are reached through
                // getResultSet.
                return getNodes()[0];
            }  // ~next()

            @Override
            public Object getResultSet() throws DataSourceException {
                // Returns the node array of the current step, not a result set.
                return getNodes();
            }  // ~getResultSet()

        } // ~class ODataIterator

    } // ~class ODataNode

    @Override
    public DataSourceNode getRootNode() {
        // The root node is created on first request and cached in rootNode.
        if (rootNode == null)
            rootNode = new ODataNode(this);
        return rootNode;
    }

    /**
     * Combines the specified query for the datasource with a reference to a dataset and returns
     * the combined query.
     *
     * @param dataSetQuery - the query for the dataset definition that is being referenced.
     * @param query        - the query for the data ref.
     * @param dataSetName  - the name of the dataset being references.
     * @return the combined query that will resolve to dataSetName[query].
     */
    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        // The reference is matched as "$[name]". Example: name "ds", dataSetQuery "Orders?$top=5",
        // query "$[ds]$filter=x eq 1" splits into "" and "$filter=x eq 1". Part 0 adds "" and then
        // the dataset query. Part 1 starts with "$", the builder is not empty and the dataset
        // query has '?', so "&" joins them: "Orders?$top=5&$filter=x eq 1".
        StringBuilder nameBuilder = new StringBuilder("$[");
        nameBuilder.append(dataSetName);
        nameBuilder.append("]");
        boolean hasQuestionMark = dataSetQuery.contains("?");
        dataSetName = nameBuilder.toString();
        // Pattern.quote is needed because '$' and '[' are regex metacharacters; the -1 limit keeps
        // trailing empty parts, so a reference at the very end still gets the dataset query
        // appended.
        String[] queryParts = query.split(Pattern.quote(dataSetName), -1);
        StringBuilder queryBuilder = new StringBuilder();
        for (int i = 0; i < queryParts.length; i++) {
            // A part that starts with '$' is a query option continuing the text before it, so it
            // is joined with '&' if the dataset query already has options and with '?' if not.
            if (queryParts[i].startsWith("$") && queryBuilder.length() > 0) {
                if (hasQuestionMark)
                    queryBuilder.append("&");
                else
                    queryBuilder.append("?");
            }
            queryBuilder.append(queryParts[i]);
            if (i < queryParts.length - 1)
                queryBuilder.append(dataSetQuery);
        }
        // If nothing was built (e.g. an empty query), the dataset query alone is returned.
        if (queryBuilder.length() == 0)
            queryBuilder.append(dataSetQuery);
        return queryBuilder.toString();
    }

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    @Override
    public void close() {
        // nothing to close
    }

    @Override
    public int getQueryMode(String query, BaseTag tag) {
        // Classified the same way as in ODataNode.getQueryMode.
        return TextUtils.classifyQuery(3, query, tag);
    }

    @Override
    public boolean supportsDataSets() {
        // Dataset references are resolved through combineQueryForDataSet.
        return true;
    }

}  // ~class ODataDataSource
