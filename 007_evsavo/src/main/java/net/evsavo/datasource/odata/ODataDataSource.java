/*
 * Connects to an OData service over HTTP, reads its service metadata once, and answers queries
 * through a query helper built on that metadata. Either constructor builds a connection string,
 * checks any Version property and opens the connection with an Atom XML Accept header and GET. It
 * then reads $metadata and only after that creates the helper, which needs both the connection and
 * the parsed metadata. Inner node and iterator classes reach back to this source for the metadata
 * and as their owner. A data-set query is joined by splicing it into each $[name] marker of a
 * select.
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
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;

public class ODataDataSource extends AbstractDataSource {

    /**
     * Set once by either constructor; readMetadata and the query helper share this same
     * connection.
     */
    private final BaseAccessProvider.Connection connection;

    private static DecimalFormat numFormat;

    static {
        // The pattern is "0." plus 324 '#' characters under US symbols. That means no grouping, a
        // dot as decimal separator, no trailing zeros and up to 324 fraction digits, so 1.50
        // prints as "1.5" and 3.0 as "3".
        StringBuffer buf = new StringBuffer("0.");
        for (int ind = 0; ind < 324; ind++)
            buf.append('#');
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            numFormat = (DecimalFormat) nf;
            numFormat.applyPattern(buf.toString());
        } else
        {
            Checks.trap();
            numFormat = new DecimalFormat(buf.toString());
        }
    }

    /**
     * 'T' and 'Z' are quoted literals, so fields print in the formatter's time zone followed by a
     * literal Z; the pattern itself does no zone conversion.
     */
    private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Read during construction and shared by ODataNode.isSelect and the query helper.
     */
    private Edm metadata;

    private static final String PARAM_MARKER = "~^|";

    private static Logger log = Logger.getLogger(ODataDataSource.class);
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_XML = "application/xml";
    public static final String APPLICATION_ATOM_XML = "application/atom+xml";
    public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
    public static final String METADATA = "$metadata";
    public static final String INDEX = "/index.jsp";
    public static final String SEPARATOR = "/";
    private ODataQueryHelper queryHelper;

    public ODataDataSource(String connectionString) throws DataConnectionException, DataSourceException {
        if (log.isDebugEnabled())
            log.debug("ODataDataSource(" + StringUtil.maskPasswords(connectionString) + ")");

        // a bare URL is wrapped into a connection string
        if (!connectionString.contains("Url="))
            connectionString = "Url=" + connectionString + ';';
        else
            Checks.trap();

        // Version is optional. When it is present, only "1", "2" or "3" pass, so "4" or "2.0" is
        // rejected before any connection is attempted.
        String strVersion = StringUtil.getConnectionProperty(connectionString, "Version");
        Checks.trapIf(strVersion != null);
        if (strVersion != null)
        {
            if (!strVersion.equals("1") && !strVersion.equals("2") && !strVersion.equals("3"))
            {
                throw new DataConnectionException("Java OData datasource cannot query OData version " + strVersion);
            }
        }

        // Any failure to open the connection is rethrown as DataConnectionException, while
        // metadata failures below surface as DataSourceException.
        try {
            this.connection = initializeConnection(connectionString, APPLICATION_ATOM_XML, "GET");
        } catch (Exception e) {
            throw new DataConnectionException("Failed to connect", e);
        }

        metadata = readMetadata();
        queryHelper = new ODataQueryHelper(connection, metadata);
    }

    /**
     * The auth method is lower-cased and trimmed before matching, so " Basic " selects Basic and
     * "Windows" selects Negotiate. Any other value adds no AccessProvider property.
     */
    public ODataDataSource(String endpointUri, String AuthMethod, String username, String password) throws DataSourceException, DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("ODataDataSource(" + endpointUri + "," + AuthMethod + "," + username + ",****)");

        StringBuilder connString = new StringBuilder();
        Checks.trap();
        connString.append("Url").append('=').append(endpointUri).append(';');
        connString.append("Username").append('=').append(username).append(';');
        connString.append("Password").append('=').append(password).append(';');
        AuthMethod = AuthMethod.toLowerCase().trim();
        if (AuthMethod.equals("basic")) {
            connString.append("AccessProvider=Basic");
        } else if (AuthMethod.equals("windows")) {
            connString.append("AccessProvider=Negotiate");
        }

        try {
            this.connection = initializeConnection(connString.toString(), APPLICATION_ATOM_XML, "GET");
            Checks.trap();
        } catch (Exception e) {
            throw new DataConnectionException("Failed to connect", e);
        }
        metadata = readMetadata();
        queryHelper = new ODataQueryHelper(connection, metadata);
    }

    /**
     * Requests $metadata with an Accept of application/xml for this request and parses it with
     * Olingo's EntityProvider. A failure in either the request or the parse becomes a
     * DataSourceException with code UNKNOWN.
     */
    private Edm readMetadata() throws DataSourceException {
        try {
            final String accept = "http.header.Accept=" + APPLICATION_XML + ';';
            final InputStream content = connection.open(ODataDataSource.METADATA, accept).getStream();
            return EntityProvider.readMetadata(content, false);
        }
        catch (Exception e) {
            throw new DataSourceException("Unable to retrieve metadata", e, DataSourceException.UNKNOWN);
        }

    }

    /**
     * Sets or replaces the Accept header and HttpMethod properties first, so AccessProviderFactory
     * chooses the provider from the completed string.
     */
    private BaseAccessProvider.Connection initializeConnection(String connectionString, final String contentType, final String httpMethod)
            throws IOException {
        connectionString = StringUtil.setConnectionProperty(connectionString, "http.header.Accept", contentType);
        connectionString = StringUtil.setConnectionProperty(connectionString, "HttpMethod", httpMethod);

        BaseAccessProvider provider = AccessProviderFactory
                .getAccessProvider(connectionString);

        return provider.establishConnection(connectionString, null);
    }

    public String getDatasourceName() {
        return "odata";
    }


    /**
     * Resolves a var such as "x[2]" to the iterator node in that slot. The index must be within
     * 0..step-1, where step comes from the tag's step attribute and defaults to 1. With step 3,
     * "x[2]" is allowed but "x[3]" throws ILLEGAL_VAR.
     */
    private DataSourceNode dataSourceNodeForVarWithIndex(DataSourceNode[] stack, String var, DataSourceIterator it, ForEachTag tag)
            throws DataSourceException {
        final int index = getIndexFromVar(var);
        final int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
        if (index < 0 || step <= index)
            throw new DataSourceException("tag select has an illegal index of ${" + var + '[' + index + "]}", DataSourceException.ILLEGAL_VAR);
        return it.getNode(index);
    }

    /**
     * For "x[12]", begin is 1 and end is 4, so "12" is parsed. Having only one bracket throws
     * ILLEGAL_VAR, and non-numeric text throws NumberFormatException from parseInt.
     */
    private int getIndexFromVar(String var) throws DataSourceException {
        final int end = var.indexOf("]");
        final int begin = var.indexOf("[");
        if ((begin != -1 && end != -1) || (begin == -1 && end == -1)) {
            String indexSubStr = var.substring(begin + 1, end);
            return Integer.parseInt(indexSubStr);

        }
        throw new DataSourceException("tag select is missing an open or closing square bracket", DataSourceException.ILLEGAL_VAR);
    }

    /**
     * Returns the root node of the data source, creating it on first use.
     *
     * @return Root node of the data source.
     */
    public DataSourceNode getRootNode() {
        // Created on the first call and reused afterwards.
        if (rootNode == null)
            rootNode = new ODataNode(this);
        return rootNode;
    }

    protected class ODataNode extends AbstractDataSourceNode {

        public ODataNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        public ODataNode(AbstractDataSource abstractDataSource, IDataSourceResultRow next) {
            super(abstractDataSource);
            resultRow = next;
        }

        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
            return new ODataIterator(tag, stack, data);
        }

        protected class ODataIterator extends AbstractDataSourceIterator {

            public ODataIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(ODataDataSource.this, tag, stack, resultSet);
            }

            /**
             * Step is read from the tag again on every call. The index moves by step and the count
             * by one, and then step slots are filled from the full results. A slot becomes null
             * once the node iterator has no more items, and the first slot is returned as the
             * current node.
             */
            public Object next() {
                final int step = (getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1);
                setIndex(getIndex() + step);
                setCount(getCount() + 1);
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
                return getNodes()[0];
            }

            public Object getResultSet() throws DataSourceException {
                return getNodes();
            }
        }

        /**
         * Returns true if the query string contains the name of an entity set from the service metadata.
         *
         * @param select       Query string as passed to the tag.
         * @param useAdvanced Ignored.
         * @return true if the query string contains an entity set name; false otherwise or if the metadata can't be read.
         */
        public boolean isSelect(String select, boolean useAdvanced) {

            // The match is a plain substring test against each entity set name, so "Customers"
            // matches both "Customers('A')/Orders" and "/Customers?$top=5".
            try {
                List<EdmEntitySet> entitySetList = metadata.getEntitySets();
                for (EdmEntitySet e : entitySetList) {
                    if (select.contains(e.getName())) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getQueryMode(String select, BaseTag tag) throws DataSourceException {
            // Uses the same classification as the source's own getQueryMode, so a node and its
            // source report the same mode.
            return StringUtil.classifyQuery(3, select, tag);
        }
    }

    public String combineQueryForDataSet(String dataSet, String select, String setName) {
        final StringBuilder setNameWithBracket = new StringBuilder("$[");
        setNameWithBracket.append(setName);
        setNameWithBracket.append("]");
        final boolean hasQuestionMark = dataSet.contains("?");
        setName = setNameWithBracket.toString();
        // A limit of -1 keeps trailing empty parts, so a marker at the very end still has the data
        // set spliced in. For example, "$[Cust]" splits into "" and "", which yields just the data
        // set.
        String[] starts = select.split(Pattern.quote(setName), -1);
        final StringBuilder newQuery = new StringBuilder();
        // Example: data set "Customers", select "$[Cust]$top=5" and name "Cust" give the parts ""
        // and "$top=5". The result is "Customers" followed by "?$top=5". With data set
        // "Customers?$filter=A", the joiner is "&" instead. A select with no marker comes back
        // unchanged, without the data set.
        for (int i = 0; i < starts.length; i++) {
            // a part starting with "$" is joined with "&" if the data set already has a "?", else with "?"
            if (starts[i].startsWith("$") && newQuery.length() > 0) {
                if (hasQuestionMark)
                    newQuery.append("&");
                else
                    newQuery.append("?");
            }
            newQuery.append(starts[i]);
            if (i < starts.length - 1)
                newQuery.append(dataSet);
        }
        // An empty select builds nothing, so the data set alone is returned.
        if (newQuery.length() == 0)
            newQuery.append(dataSet);
        return newQuery.toString();
    }

    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    public boolean supportsDataSets() {
        return true;
    }

    public int getQueryMode(String select, BaseTag tag) {
        return StringUtil.classifyQuery(3, select, tag);
    }

    public void close() {
    }
}
