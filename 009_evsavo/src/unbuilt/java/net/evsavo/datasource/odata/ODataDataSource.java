package net.evsavo.datasource.odata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;
import net.evsavo.util.callback.ApproveSelectCallback;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataDeltaFeed;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.core.ep.entry.ODataEntryImpl;

/**
 * OData data source provider.
 */
public class ODataDataSource extends DataSourceBase implements DataSourceProvider {
    private enum VAR_TYPE {SET, QUERY, FOREACH}
    
    private Map queries = new HashMap();
    private Map userMap = new HashMap();
    private Map rdlDatasets = new HashMap();
    private static DecimalFormat numFormat;

    private static final SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // The pattern is "0." followed by 324 '#' digits: at least one integer digit and up to 324
        // fraction digits, with trailing zeros dropped. So 2.50 formats as "2.5" and 3.0 as "3".
        StringBuffer fmt = new StringBuffer("0.");
        for (int i = 0; i < 324; i++)
            fmt.append('#');

        // Locale.US fixes '.' as the decimal separator whatever the default locale is.
        final NumberFormat numFmt = NumberFormat.getNumberInstance(Locale.US);
        if (numFmt instanceof DecimalFormat) {
            numFormat = (DecimalFormat) numFmt;
            numFormat.applyPattern(fmt.toString());
        } else {
            Diagnostics.trap();
            numFormat = new DecimalFormat(fmt.toString());
        }
    }

    private Edm metadata;
  
    private int paramMode = 1;          // parameter mode, see setParamMode()
    private static final String PARAM_MARKER = "~^|";       // replaces each ${...} in a query until its value is inserted

    private static Logger log = Logger.getLogger(ODataDataSource.class);
    
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_XML = "application/xml";
    public static final String APPLICATION_ATOM_XML = "application/atom+xml";
    public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
    public static final String METADATA = "$metadata";
    public static final String INDEX = "/index.jsp";
    public static final String SEPARATOR = "/";

    private final AccessProvider.Connection2 connection;
    private ODataNode rootNode;
    private final URL urlRoot;
    
    /**
     * A string without "Url=" is taken as the bare service root and wrapped as "Url=...;".
     */
    public ODataDataSource(String connectionString) throws DataConnectionException, DataSourceException {
        if (log.isDebugEnabled())
            log.debug("ODataDataSource(" + connectionString.replaceAll("(?i)password=[^;]*", "Password=****") + ")");
        
        if (!connectionString.contains("Url="))                             {
            connectionString = "Url=" + connectionString + ';';
        }   
        else
            Diagnostics.trap();
        
        String version = StringUtils2.getConnectionProperty(connectionString, "Version");
        Diagnostics.check(version != null);
   
        // Only versions 1, 2 and 3 are accepted. A missing Version is recorded but not rejected.
        if (version != null && !version.equals("1") && !version.equals("2") && !version.equals("3"))
            throw new DataConnectionException("Java OData datasource cannot query OData version " + version);
       
        try{
            // The connection defaults to Atom and GET; each request below passes its own Accept
            // header.
            connection = initializeConnection(connectionString, APPLICATION_ATOM_XML, "GET");        
            urlRoot = new URL(connection.getUrl());
        }
        catch (Exception ex){
            throw new DataConnectionException("Failed to connect", ex);
        }
        
        // Metadata is read once here. Every feed read looks up its entity set in it, and isSelect
        // matches query text against its set names.
        metadata = readMetadata();
    }

    private Edm readMetadata() throws DataSourceException{
            try{
                // The metadata document is requested as XML and parsed without validation.
                return EntityProvider.readMetadata(connection.request(METADATA,"http.header.Accept="+APPLICATION_XML+';').getStream(), false);
                }catch(Exception e){
                throw new DataSourceException("Unable to retrieve metadata", e, 0);
                }
    }
  
    private AccessProvider.Connection2 initializeConnection(String connectionString, String acceptHeaderType, String method) throws IOException {

        // Both properties are written into the string before the provider is chosen, so both the
        // provider lookup and the connection see them.
        String connectionStr = StringUtils2.setConnectionProperty(connectionString, "http.header.Accept", acceptHeaderType);
         
        connectionStr = StringUtils2.setConnectionProperty(connectionStr, "HttpMethod", method);

        // get the access provider for the connection and open the connection
        return AccessProviderFactory.getAccessProvider(connectionStr).createConnection(connectionStr, null);
        
    }
            
    /**
     * Creates an OData connection.
     *
     *            where (authType) =
     *                Basic    uses the Basic access provider,
     *                Windows  uses the Negotiate access provider.
     *
     *            NOTE: If a specific connection string is to be used please use the
     *                  ODataDataSource(String) constructor.
     *
     * @param url Service root URL
     * @param authType Authentication Type
     * @param username Username for authentication
     * @param password Password for authentication
     * @throws DataSourceException
     * @throws DataConnectionException
     */
     public ODataDataSource(String url, String authType, String username, String password) throws DataSourceException, DataConnectionException{
        if (log.isDebugEnabled())
            log.debug("ODataDataSource(" + url + "," + authType + "," + username + ",****)");
        
        Diagnostics.trap();
         String connectionString = new StringBuilder()
                .append("Url=").append(url).append(';')
                .append("Username").append('=').append(username).append(';')
                .append("Password").append('=').append(password).append(';').toString();
             
        // authType is matched case-insensitively after trimming. Values other than basic and
        // windows add no AccessProvider property.
        String at = authType.toLowerCase().trim();

        if(at.equals("basic"))
            connectionString+= "AccessProvider=Basic";
        else if(at.equals("windows"))
              connectionString+= "AccessProvider=Negotiate";

        try{
            connection = initializeConnection(connectionString, APPLICATION_ATOM_XML, "GET"); 
            Diagnostics.trap();
            urlRoot = new URL(connection.getUrl());
        }
        catch (Exception ex){
            throw new DataConnectionException("Failed to connect", ex);
        }
        
        metadata = readMetadata();
    }
    
    /**
     * Gets the name of the DataSource Provider.
     *
     * @return the name of the DataSource Provider.
     */
    public String getDatasourceName() {
        return "odata";
    }

    /**
     * get the variable in the ${...} format.
     *
     * @param nodes state of all the data sources in the system. There can be null entries and the list of nodes
     *              in each data source can be in any order relative to other data sources, but the current node and
     *              expected list of nodes for the individual data source is in order from root to current.
     * @param varName   name of the variable, in the form ${...}
     * @return the value of the variable, null if it doesn't exist.
     */
    protected Object getNativeVariable(DataSourceNode[] nodes, String varName) {
        try {
            // Any failure is reported as null, matching the "doesn't exist" contract.
            VarResults vr = getVariable(nodes, 12, 1, varName);
            return (vr == null) ? null : vr.getValue2();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Resolves a variable in this order: the user map, each provider's map in the node stack,
     * cached queries, report datasets, then the for-each levels from the innermost outwards. When
     * nothing matches it throws "unknown variable". It returns null instead when a level has no
     * node of this provider above it.
     */
    private VarResults getVariable(DataSourceNode[] nodes, int returnFlag, int returnType, String path) throws DataSourceException {
        // strip the leading ${ and the trailing }
        path = path.substring(2, path.length() - 1);

        int dot = path.indexOf('.');
        int bracket = path.indexOf('[');
        // i is the position of the first '.' or '[', whichever comes first, or -1 when neither
        // occurs. For "items[0].Price", dot is 8 and bracket is 5, so i is 5 and the variable name
        // is "items".
        int i = (dot == -1) ? bracket : (bracket == -1) ? dot : (dot < bracket) ? dot : bracket;
        String unqualifiedVariableName = (i == -1) ? path : path.substring(0, i);
        // select is the second dot-separated part. "row.Address.City" splits into ["row",
        // "Address", "City"] with select "Address"; "items[0].Price" gives select "Price".
        String[] idx = path.split("\\.");

        String select = (idx.length > 1) ? idx[1] : "";
        // Map variables hold whole values. "${name.x}" or "${name[0]}" on a map variable throws
        // rather than falling through to the other lookups.
        if (userMap.containsKey(unqualifiedVariableName)) {
            if (i != -1)
                throw new DataSourceException("the map var ${" + path + "} may not use a [ or .", 8);
            return new VarResults(VarResults.TYPE_VALUE, userMap.get(unqualifiedVariableName));
        }

        // The first provider map holding the name wins, in stack order.
        for (int ii = 0; ii < nodes.length; ++ii) {
            if (nodes[ii].getDataSourceProvider().getMap().containsKey(unqualifiedVariableName)) {
                if (i != -1)
                    throw new DataSourceException("the map var ${" + path + "} may not use a [ or .", 8);
                return new VarResults(VarResults.TYPE_VALUE, nodes[ii].getDataSourceProvider().getMap().get(unqualifiedVariableName));
            }
        }

        // check querys and rdl datasets
        boolean variableFound = false;
        String query = null;
        if (queries.containsKey(unqualifiedVariableName)) {
            ODataQuery odq = (ODataQuery) queries.get(unqualifiedVariableName);
            query = odq.tag.getNode();

            variableFound = true;
            // Only the first cached entry is consulted. A complex property is a Map, and idx[2]
            // picks its member, as in "${q.Address.City}". An expanded navigation property is a
            // list of entries put there by createFlatResults, and idx[2] is read from its first
            // entry.
            if (odq.results instanceof List) {
                // get result columm or subcolumn
                if (!((ODataEntry) ((List)odq.results).get(0)).getProperties().containsKey(select))
                    throw new DataSourceException("Could not find variable: " + path, 8);
                Object object = ((ODataEntry) ((List)odq.results).get(0)).getProperties().get(select);
                if (idx.length > 2 && object instanceof Map) {
                    if (((Map) object).containsKey(idx[2]))
                        return new VarResults(VarResults.TYPE_VALUE, ((Map) object).get(idx[2]));
                    throw new DataSourceException("Could not find variable: " + path, 8) ;
                } else if (idx.length > 2 && object instanceof List && ((List) object).get(0) instanceof ODataEntry && ((ODataEntry) ((List) object).get(0)).getProperties().containsKey(idx[2])) {
                    object = ((List) object).get(0);
                    return new VarResults(VarResults.TYPE_VALUE, ((ODataEntry) object).getProperties().get(idx[2]));
                }
                return new VarResults(VarResults.TYPE_VALUE, object);
            }
        } else if (rdlDatasets.containsKey(unqualifiedVariableName)) {
            ODataDataset ds = (ODataDataset) rdlDatasets.get(unqualifiedVariableName);
            query = ds.getSelect();
            variableFound = true;
        }
        // A query or dataset with no text yields TYPE_MISSING instead of an exception.
        if (variableFound && query == null) {
            return new VarResults(VarResults.TYPE_MISSING, null);
        }

        // the query variable may be a query, in which case return it as is with variables
        if (query != null) {
            Object results;
            // returnFlag 0 returns the query text without running it. Any path parts after the
            // second are carried as the sub-node list.
            if (returnFlag == 0) {
                if (i == -1) {      // no filter
                    if (idx.length > 2) {
                        return new VarResults(VarResults.TYPE_QUERY, query, Arrays.asList(idx).subList(2, idx.length));
                    }
                    return new VarResults(VarResults.TYPE_QUERY, query);
                }
                String realQuery;
                // An existing $select is replaced by the requested property, and the other options
                // from queryList are written back with their '$'. For example,
                // "Products?$top=5&$select=Name,Price" asked for "Price" becomes
                // "Products?$top=5&$select=Price" when queryList keeps that order.
                if (query.contains("$select")) {
                    UriParser qb= new UriParser(query);
                    Iterator itQueryParts = qb.queryList().iterator();
                    StringBuffer newQuery = new StringBuffer(qb.resources() + "?");
                    while (itQueryParts.hasNext()) {
                        String part = (String)itQueryParts.next();
                        if (part.startsWith("select"))    // $select
                            newQuery.append("$select" + "=" + select + "&");
                        else 
                            newQuery.append("$" + part + "&");
                    }
                    // Drops the trailing '&', or the '?' when there were no options.
                    newQuery.deleteCharAt(newQuery.length() - 1);
                    realQuery = newQuery.toString();
                } else
                    realQuery = query + (query.indexOf('?') == -1 ? "?" : "&") + "$select=" + select;
                if (idx.length > 2) {
                    return new VarResults(VarResults.TYPE_QUERY, realQuery, Arrays.asList(idx).subList(2, idx.length));
                }
                return new VarResults(VarResults.TYPE_QUERY, realQuery);
            } else {
                String realQuery;
                if (query.contains("$select")) {
                    UriParser qb= new UriParser(query);
                    Iterator itQueryParts = qb.queryList().iterator();
                    StringBuffer newQuery = new StringBuffer(qb.resources() + "?");
                    while (itQueryParts.hasNext()) {
                        String part = (String)itQueryParts.next();
                        if (part.startsWith("select"))    // $select
                            newQuery.append("$select" + "=" + select + "&");
                        else 
                            newQuery.append("$" + part + "&");
                    }
                    newQuery.deleteCharAt(newQuery.length() - 1);
                    realQuery = newQuery.toString();
                } else
                    realQuery = query + (query.indexOf('?') == -1 ? "?" : "&") + "$select=" + select;
                // Outside returnFlag 0, the narrowed query is run at once and its entries become
                // the value.
                results = parse(realQuery, nodes, 0, 1).getResult();
                return new VarResults(VarResults.TYPE_VALUE, results);
            }
        }

        // Walks the node stack from the innermost level out. A level counts only when the node
        // just below it belongs to this provider. The iterator comes from the nearest own node at
        // or below that point; the value node comes from the nearest own node at or above it.
        for (int level = nodes.length - 1; level > 0; --level) {
            if (nodes[level - 1].getDataSourceProvider() != this)
                continue;
            DataSourceNode validNode = null;
            DataSourceIterator it = null;
            int k;
            for (k = level - 1; k >= 0; --k) {
                if (nodes[k].getDataSourceProvider() == this) {
                    it = nodes[k].getIterator();
                    break;
                }
            }
            if (it == null)
                continue;
            ForEachTag tag = it.getTag();
            if (tag == null)
                continue;
            for (k = level; k < nodes.length; ++k) {
                if (nodes[k].getDataSourceProvider() == this) {
                    validNode = nodes[k];
                    break;
                }
            }
            // varStatus names are answered from the iterator without touching the data.
            // "${s.index}" and "${s.count}" give Longs; "${s.first}" and "${s.last}" give
            // Booleans.
            if (tag.getAttribute("varStatus").length() > 0) {
                if (path.equals(tag.getAttribute("varStatus") + ".index"))
                    return new VarResults(VarResults.TYPE_VALUE, new Long(it.getIndex()));
                if (path.equals(tag.getAttribute("varStatus") + ".count"))
                    return new VarResults(VarResults.TYPE_VALUE, new Long(it.getCount()));
                if (path.equals(tag.getAttribute("varStatus") + ".first"))
                    return new VarResults(VarResults.TYPE_VALUE, it.isFirst() ? Boolean.TRUE : Boolean.FALSE);
                if (path.equals(tag.getAttribute("varStatus") + ".last"))
                    return new VarResults(VarResults.TYPE_VALUE, it.isLast() ? Boolean.TRUE : Boolean.FALSE);
            }
            Diagnostics.check(!tag.containsAttribute("var"));
            // A for-each with a var answers only to that name. One without a var answers only at
            // the innermost level.
            if (tag.containsAttribute("var") && !tag.getAttribute("var").equals(unqualifiedVariableName)) {
                continue;
            }
            if (!tag.containsAttribute("var") && level != nodes.length - 1) {
                Diagnostics.trap();
                continue;
            }
            if (validNode == null && bracket == -1)
                return null;
            Object currentValue = null;
            boolean hasValue = false; // Did we retrieve a value?
            // There are four shapes. "${row}" is the cursor, "${row.Name}" is a property of the
            // cursor, "${row[1]}" is the second node of the current step, and "${row[1].Name}" is
            // a property of that node.
            if (i == -1) {                                  // no property and no index
                select = "";
                currentValue = validNode.getCursor();
                hasValue = true;
            } else if (bracket == -1 && dot != -1) {        // property of the current node
                currentValue = validNode.getCursor();
                hasValue = true;
            } else if (bracket != -1 && dot == -1) {        // indexed node
                select = "";
                currentValue = dataSourceNodeForVarWithIndex(nodes, path, it, tag);
                currentValue = (currentValue == null) ? null : ((DataSourceNode) currentValue).getCursor();
                hasValue = true;
            } else if (bracket != -1 && dot != -1) {        // property of an indexed node
                select = select.substring(select.indexOf('.') + 1);
                currentValue = dataSourceNodeForVarWithIndex(nodes, path, it, tag);
                currentValue = (currentValue == null) ? null : ((DataSourceNode) currentValue).getCursor();
                hasValue = true;
            }

            // Yes we have a value so return it
            if (hasValue) {
                if (currentValue == null) {
                    // A null node at an index other than 0 counts as TYPE_EMPTY, not TYPE_MISSING.
                    // The last step of a loop fills its unused slots with null, so "${row[2]}" on
                    // a short final step reads as empty.
                    if (bracket != -1 && getIndexFromVar(path) != 0) {
                        return new VarResults(VarResults.TYPE_EMPTY, null);
                    }
                    return new VarResults(VarResults.TYPE_MISSING, null);
                }
                if (returnFlag == 0) {
                    if (select.length() == 0) {
                        return new VarResults(VarResults.TYPE_VALUE, currentValue);
                    }
                    ODataEntry oe = (currentValue == null) ? (ODataEntry) it.getNode(it.getIndex()) : (ODataEntry) currentValue;
                    ODataEntry metaData = oe;
                    Object tmp = oe.getProperties();
                    boolean found = false;
                    // Walks the property maps along every path part, skipping "root". Each
                    // matching part descends one level, so "${row.Address.City}" yields the City
                    // member of Address. The last match is returned.
                    for (int p = 0; p < idx.length; p++) {
                        if (idx[p].equals("root"))
                            continue;
                        if (tmp instanceof Map) {
                            if (((Map) tmp).containsKey(idx[p])) {
                                found = true;
                                tmp = ((Map) tmp).get(idx[p]);
                            }
                        }
                    }

                    if (found)
                        return new VarResults(VarResults.TYPE_VALUE, tmp);

                    // When the path is not found in the entry, a single-entity query is built from
                    // the for-each query. The key between the first '(' and ')' of the entry's URI
                    // is added to the resource. With an entry URI ending in "Products(5)", loop
                    // query "Products?$top=10" and property "Price", the result is
                    // "Products(5)?$top=10&$select=Price".
                    UriParser infoQB= new UriParser(it.getTag().getNode());
                    String xhref = metaData.getMetadata().getUri();
                    int index = xhref.indexOf("(");
                    String index1 = xhref.substring(index + 1, xhref.indexOf(")"));
                    String resources = infoQB.resources() + '(' + index1 + ')';
                    if (!resources.endsWith("?"))
                        resources += '?';
                    
                    // When the loop query already has a $select, the requested property must
                    // appear within that select value (a substring test), or the variable is
                    // rejected.
                    if (infoQB.queries() != null && infoQB.queries().contains("$select")) {
                        // make sure the select = the property requested.
                        String topSelect = infoQB.hasQuery("select");
                        if (!topSelect.contains(select))
                            throw new DataSourceException("Variable does not hold the specified property.", 8);
                    }
                    boolean selectFound = false;
                    Iterator itQ = infoQB.queryList().iterator();
                    StringBuffer newQuery = new StringBuffer("" + resources);
                    if(itQ.hasNext()) {
                        while(itQ.hasNext()) {
                            String key = (String)itQ.next();
                            if (key.contains("select")) {       // $select
                                newQuery.append("$select=" + select + "&");
                                selectFound = true;
                            } else
                                newQuery.append("$" + key + "&");
                        }
                    }
                    if (!selectFound)
                        newQuery.append("$select=" + select + "&");
                    String parsedQuery = newQuery.substring(0, newQuery.length() - 1);

                    // Query directly for the requested value.
                    if (oe != null && parsedQuery != null) {
                        // With returnType 0 the built query is not returned; the result carries a
                        // null query text.
                        if (returnType == 0) {
                            String str = null;
                            if (idx.length > 2)
                               return new VarResults(VarResults.TYPE_QUERY, str, Arrays.asList(idx).subList(2, idx.length));
                            return new VarResults(VarResults.TYPE_QUERY, str);
                        } else {
                            if (idx.length > 2) {
                                return new VarResults(VarResults.TYPE_QUERY, parsedQuery, Arrays.asList(idx).subList(2, idx.length));
                            }
                            return new VarResults(VarResults.TYPE_QUERY, parsedQuery);
                        }

                    }
                    return new VarResults(VarResults.TYPE_MISSING, null);    // should not get this far.
                } else {
                    // Outside returnFlag 0, the property is read straight from the cursor entry
                    // and converted. With no property, the node at the iterator's current index is
                    // returned.
                    Object nextOne = null;
                    if (select.length() > 0) {
                        nextOne = ((ODataEntry) currentValue).getProperties().get(select);
                        nextOne = convertToDataClass(nextOne);
                    } else {
                        nextOne = it.getNode(it.getIndex());
                    }
                    return new VarResults(VarResults.TYPE_VALUE, nextOne);
                }
            }
            if (validNode == null)
                return null;
        }

        throw new DataSourceException("unknown variable ${" + path + '}', 8);
    }

    private DataSourceNode dataSourceNodeForVarWithIndex(DataSourceNode[] nodes, String varName, DataSourceIterator it, ForEachTag tag) throws DataSourceException {
        // parse out sublist index and use it on top DataSourceProvider, if its a ForEachNode
        int index = getIndexFromVar(varName);
        // Index range is 0 <= index < step. With step 3, "${row[2]}" is accepted and "${row[3]}"
        // throws.
        int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
        if (index < 0 || step <= index)
            throw new DataSourceException("tag select has an illegal index of ${" + varName + '[' + index + "]}", 5);
        DataSourceNode outerNode = it.getNode(index);
        return outerNode;
    }

    /**
     * Reads the digits between the first '[' and the first ']', so "row[2].Name" gives 2. A lone
     * '[' or ']' throws.
     */
    private int getIndexFromVar(String varName) throws DataSourceException {
        int close = varName.indexOf("]");
        int open = varName.indexOf("[");
        if ((open == -1 || close == -1) && (open != -1 || close != -1))
            throw new DataSourceException("tag select is missing an open or closing square bracket", 5);
        return Integer.parseInt(varName.substring(open + 1, close));
    }

    /**
     * Holds query text with PARAM_MARKER placeholders plus the variable results that fill them:
     * one parameter per marker, in order of appearance.
     */
    protected class ParsedQuery {
        public static final int RETURN_ENUMERABLE = 0;
        public static final int RETURN_OENTITY = 1;

        private String text;
        private List parameters;
        private int returnType;         // RETURN_ENUMERABLE or RETURN_OENTITY

        public ParsedQuery(String text, List parameters, int returnType) {
            this.text = text;
            this.parameters = parameters;
            this.returnType = returnType;
        }

        public String getText() {
            return text;
        }

        public List getParameters() {
            return parameters;
        }

        public Object getResult() throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getResult()");

            StringBuffer trueQuery = new StringBuffer(text);
            int idx = -1;
            Iterator qvrItr = parameters.iterator();
            // A lone marker is not sent as a query; the parameter's value is returned instead. For
            // RETURN_OENTITY, a list result is reduced to the first value, in map iteration order,
            // of the first entry's properties.
            if (trueQuery.toString().equals(PARAM_MARKER)) {
                Object result = ((VarResults)parameters.get(0)).getValue2();
                if (result instanceof List && returnType != RETURN_ENUMERABLE) {
                    ODataEntry entry = (ODataEntry) ((List) result).get(0);
                    return convertToDataClass(entry.getProperties().values().toArray()[0]);
                }
                if (result instanceof List) {
                    if (returnType == RETURN_ENUMERABLE)
                        return result;
                    return convertToDataClass(result);
                }
                return result;
            } 

            // Markers are filled left to right, each taking the next parameter. A list contributes
            // the string form of its first entry, and a Date becomes a datetime'...' literal.
            // Other strings are quoted unless they are already quoted, already a datetime literal,
            // or placed right after '='. So "$filter=Name eq ${n}" with n = "Chai" gives
            // "$filter=Name eq 'Chai'", while "$select=${c}" with c = "Name" gives "$select=Name".
            while ((idx = trueQuery.indexOf(PARAM_MARKER)) != -1) {
                trueQuery = trueQuery.delete(idx, idx + PARAM_MARKER.length());
                Object result = ((VarResults)qvrItr.next()).getValue2();
                if (result instanceof List) {
                    ODataEntry entry = (ODataEntry) ((List) result).get(0);
                    trueQuery.insert(idx, convertToDataClass(entry).toString());
                } else {
                  // Numeric strings come back here as Integer or Double, so a value of "5" is
                  // inserted unquoted.
                  Object results = convertToDataClass(result);

                  if (results instanceof Date)
                      results = "datetime'" + sdfDateTime.format(((Date)results)) + "'";

                  if (results instanceof String && !((String) results).startsWith("'") && !((String) results).startsWith("datetime")) 
                      if(idx > 0 && trueQuery.charAt(idx-1) != '=')
                          results = "'" + ((String) results).replace("'", "''") + "'";

                  trueQuery.insert(idx, results.toString());
                }
            }

            try {
                // restore the closing parenthesis when the original text ended with one
                if (trueQuery.charAt(trueQuery.length() - 1) != ')' && text.endsWith(")"))
                    trueQuery.append(')');

                Object retVal = evaluateQuery(trueQuery.toString());
                return retVal;
            } catch (Exception ex) {
                throw new DataSourceException("could not evaluate " + trueQuery, 1);
            }
        }
    }

    /**
     * One resolved variable: its kind, its value or query text, and for a path like
     * "${q.Address.City}" the remaining parts, here ["City"].
     */
    private class VarResults {
        public static final int TYPE_VALUE = 1;
        public static final int TYPE_QUERY = 2;
        public static final int TYPE_EMPTY = 3;       // Getting the value resulted in null.
        public static final int TYPE_MISSING = 4;   // Named variable does not exist
        private final int type;
        private Object value;
        private List list;

        /**
         * create a result without a list.
         */
        private VarResults(int type, Object value) {
            this.type = type;
            // TYPE_EMPTY stores "" so that getValueString prints nothing, while getValue2 reports
            // null.
            if (type == TYPE_EMPTY)
                this.value = "";
            else
                this.value = value;
            list = null;
       }

        /**
         * create a result with a list of sub-nodes.
         */
        private VarResults(int type, Object value, List list) {
            this.type = type;
            if (type == TYPE_EMPTY)
                this.value = "";
            else
                this.value = value;
            this.list = list;
        }

        public int getType() {
          return type;
        }

        public String getValueString() {
            // Numbers print with no grouping and no exponent. 1234567.0 prints "1234567" and
            // 1.5E-7 prints "0.00000015".
            if (value instanceof Number)
                return numFormat.format(value);
            return value.toString();
        }

        /**
         * Non-query kinds return the stored value. Query text is run again on every call; nothing
         * is cached.
         */
        public Object getValue2() throws DataSourceException {
            if (this.type == TYPE_EMPTY) {
                return null;
            }
            else if (!isQuery()) {
                return value;
            }
            if (value instanceof ODataEntry)
              return value;
            else if (value == null)
                return null;
            return evaluateQuery(value.toString());
        }

        public boolean isQuery() {
            return this.type == TYPE_QUERY;
        }

        public boolean hasList() {
            if (list == null || list.isEmpty())
                return false;
            return true;
        }

        public List getList() {
            return list;
        }
    }

    /**
     * Returns the param mode.
     *
     * @return Parameter Mode flag.
     */
    public int getParamMode() {
        return paramMode;
    }

    /**
     * Sets the param mode.
     *
     * @param paramMode
     *            Parameter Mode flag.
     */
    public void setParamMode(int paramMode) {
        // Controls which variables parse turns into markers when returnFlag is 0: 0 inlines all, 1
        // inlines only names starting with '_', and other values inline none.
        this.paramMode = paramMode;
    }

    /**
     * See DataSourceProvider.setMap().
     *
     * @param userMap map allowing the user to pass values into the processing. Cannot be null.
     */
    public void setMap(Map userMap) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("setMap( ");
            for (Iterator it = userMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                sb.append(ent.getKey()).append("=").append(ent.getValue()).append(", ");
            }
            if (sb.toString().endsWith(", "))
                sb.delete(sb.length() - 2, sb.length());
            sb.append(" )");
            log.debug(sb.toString());
        }
        // The entries are copied into this provider's own map, so the map returned by getMap stays
        // the same object. Later changes to the caller's map are not seen.
        this.userMap.clear();
        this.userMap.putAll(userMap);
    }

    /**
     * See DataSourceProvider.getMap().
     *
     * @return map used/created by the processing. Cannot be null (empty hashset if none).
     */
    public Map getMap() {
        return userMap;
    }

    /**
     * See DataSourceProvider.setDatasets().
     *
     * @param datasets list of datasets in the report. Can be null.
     */
    public void setDatasets(Object[] datasets) {
        if (rdlDatasets == null) {
            rdlDatasets = new HashMap();
        } else {
            rdlDatasets.clear();
        }
        if (datasets == null)
            return;
        // Each element must be an ODataDataset. A later dataset replaces an earlier one with the
        // same name.
        for (int i = 0; i < datasets.length; i++)
            rdlDatasets.put(((ODataDataset) datasets[i]).getName(), datasets[i]);
    }
    
    /**
     * Returns the root node of the default query.
     *
     * @return the root node of the default query.
     * @throws DataSourceException
     *
     */
    public DataSourceNode getRootNode() throws DataSourceException {
        if (rootNode == null) {
            // Created on first use. The root holds a single null entry, so its cursor is null.
            rootNode = new ODataNode(this, null);
        }
        return rootNode;
    }

    /**
     * Nothing to close.
     */
    public void close() throws DataSourceException {
    }

    /**
     * Returns a list of the tag names supported by the data source provider and the attributes for those tags.
     *
     * @return a list of the tag names and attributes. If no attribute specific list then it can be null.
     */
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /**
     * Validates a tag and ensures it does not have invalid attributes etc. This encapsulates logic specific to the
     * datasource, such as wrap being allowed only with type="BITMAP".
     * Can only do tag.getAttribute() or tag.containsAttribute().
     *
     * @param tag the tag to validate.
     * @throws net.evsavo.tags.TagException
     *          if the tag is invalid or unsupported.
     */
    public void validateTag(BaseTag tag) throws TagException {
        // override for validations specific to this type of datasource.
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

        if (tag instanceof OutTag) {
            OutTag otag = (OutTag) tag;
            if (otag.containsAttribute("wrap"))
                if (!otag.getAttribute("type").equals("BITMAP"))
                    throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
        }

        if (tag instanceof ChartTag) {
            net.evsavo.chart.ChartRenderer renderer = ProcessReport.getChartProvider();
            if (renderer == null)
                throw new net.evsavo.tags.TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            renderer.applyTag((ChartTag) tag);
        }


    }

    /**
     * Function to allow approving, denying, and even modifying of the selects we get to evaluate. Allows us to avoid
     * running bad code or analyze what they are trying to do.
     * @param tag01 tag to send in.
     * @throws DataSourceException
     */
    public void approveDenyModifySelect(BaseTag tag01) throws DataSourceException {

        if (ApproveSelectCallback.approveSelectMethod == null)
            return;                                     // no method

        // Whatever the callback returns replaces the tag's select text.
        tag01.setNode((String) ApproveSelectCallback.approveSelect(tag01.getNode(), this, tag01));
    }

    /**
     * Determines Query Mode based on the query.
     *
     * @param query String representing query.
     * @param tag tag to pass in or null.
     */
    public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
        return StringUtils2.getQueryMode(3, query, tag);
    }

    /**
     * Get the Query Stack for a list (if any) of Queries/Sets on list.
     */
    private QueryTag[] getQueryStack() {
        List al = new ArrayList();

        for (Iterator itStack = queries.values().iterator(); itStack.hasNext(); ) {
            ODataQuery q = (ODataQuery) itStack.next();
            if (q.tag != null) {
                al.add(q.tag);
            }
        }

        // Returns null, not an empty array, when no cached query has a tag.
        if (al.size() == 0)
            return null;
        return (QueryTag[]) al.toArray(new QueryTag[al.size()]);
    }

    /**
     * Get the ForEachTags that got us down to this depth of recursion.
     */
    private ForEachTag[] getForEachStack(DataSourceNode[] nodes) {
        // Every node must be an ODataNode. Null nodes give an empty array, but a stack with no
        // active iterators gives null.
        if (nodes == null)
            return new ForEachTag[0];
        List al = new ArrayList();

        for (int i = 0; i < nodes.length; i++) {
            ODataNode ndsNode = (ODataNode) nodes[i];
            ODataNode.ODataIterator odIter = ndsNode.currentIterator;
            if (odIter != null && odIter.getTag() != null)
                al.add(odIter.getTag());
        }
        if (al.size() == 0)
            return null;
        return (ForEachTag[]) al.toArray(new ForEachTag[al.size()]);
    }

    /**
     * Helper function to set DataSourceException properties.
     */
    private void SetDseProps(DataSourceException dse, BaseTag tag, DataSourceNode[] nodes) {
        dse.setProperties(tag, userMap,
                nodes == null ? null : getForEachStack(nodes),
                getQueryStack());
    }

    /**
     * Requests the query as JSON and reads it as a feed of the entity set named by its resource
     * path, or as a single entry when that name carries a key in parentheses. Every failure,
     * including an unknown set name, surfaces as "Connection failed".
     */
    private List evaluateQuery(String trueQuery) throws DataSourceException {
        try {
            AccessProvider.AccessStream aStream = connection.request(UriParser.encodeURLforOData(trueQuery), "http.header.Accept=" + APPLICATION_JSON+';');

            UriParser qb= new UriParser(trueQuery);
            String entitySetName = qb.resources();
            // Handles function-style names: "GetProductsByCategory" yields "Products", the text
            // between "get" and the first "by". A name starting with "get" but lacking a later
            // "by" keeps all the text after "get".
            if(entitySetName.toLowerCase().startsWith("get")){
                int getIndex = entitySetName.toLowerCase().indexOf("get");
                int byIndex = entitySetName.toLowerCase().indexOf("by");
                entitySetName = entitySetName.substring(getIndex + 3, byIndex >= 0 ? byIndex : entitySetName.length());
            }

            // For navigation paths only the text after the first '/' is kept, so
            // "Categories(1)/Products" becomes "Products".
            if (entitySetName.toLowerCase().contains("/")) {
                int sepIndex = entitySetName.toLowerCase().indexOf("/");
                entitySetName = entitySetName.substring(sepIndex + 1);
            }

            // A key in parentheses, as in "Products(5)", addresses a single entry of the set.
            int keyIndex = entitySetName.indexOf('(');
            if (keyIndex != -1)
                entitySetName = entitySetName.substring(0, keyIndex);

            InputStream inStream  = aStream.getStream();
            EdmEntityContainer edmContainer = metadata.getDefaultEntityContainer();
            ODataFeed feed;

            EntityProviderReadProperties.init().build();
            List entries;
            if (keyIndex != -1) {
                List<ODataEntry> single = new ArrayList<ODataEntry>();
                single.add(EntityProvider.readEntry(APPLICATION_JSON, edmContainer.getEntitySet(entitySetName), inStream,
                        EntityProviderReadProperties.init().build()));
                entries = createFlatResults(single);
            } else {
                feed = EntityProvider.readFeed(APPLICATION_JSON, edmContainer.getEntitySet(entitySetName), inStream,
                        EntityProviderReadProperties.init().build());
                entries = createFlatResults(feed.getEntries());
            }
            aStream.close();

            return entries;
        } catch (Exception e) {
            throw new DataSourceException("Connection failed", trueQuery, e, 0);
        }

    }

    /**
     * Replaces each expanded navigation property, held as a delta feed, with the plain list of its
     * entries. This lets getVariable read "${q.Nav.Field}" from the first inner entry. Entries
     * without expanded links are left untouched, and the list is changed in place and returned.
     */
    private List<ODataEntry> createFlatResults(List<ODataEntry> entries) {

        for (int i = 0; i < entries.size() ; i++) {
           ODataEntry entry = entries.get(i);
           List<ODataEntry> newEntries;
           if (entry.getExpandSelectTree().getLinks().size() == 0)
               continue;
            Iterator<Map.Entry<String, Object>> it = entry.getProperties().entrySet().iterator();
            while (it.hasNext()) {
                newEntries = new ArrayList<ODataEntry>();
                Map.Entry<String, Object> item = it.next();

                if (item.getValue() instanceof ODataDeltaFeed) {
                    List<ODataEntry > innerEntryList = ((ODataDeltaFeed) item.getValue()).getEntries();
                    newEntries = joinProperties(entry, innerEntryList, item.getKey());
                }
           }

        }
        return entries;
    }

    private List<ODataEntry> joinProperties(ODataEntry sourceEntry, List<ODataEntry> innerEntries, String key) {
        List<ODataEntry> results = new ArrayList<ODataEntry>();
        // The key already exists, so this replaces a value rather than adding a key while the
        // properties are being iterated.
        sourceEntry.getProperties().put(key, innerEntries);

        return results;
    }

    private class FilterCountBools {
        public boolean countFlagA = false;
        public boolean countFlagB = false;
    }

    /**
     * Wrapper class for holding query results.
     */
    private static class ODataQuery {
        public final BaseTag tag;     // tag that caused this, or null if none.
        public final List results;

  public ODataQuery(BaseTag tag, List results) {
            this.tag = tag;
            this.results = results;
        }
    }


    /**
     * Implementation of the DataSourceNode interface for odata datasources.
     */
    protected class ODataNode implements DataSourceNode {
        ODataDataSource dataSource;
        ODataIterator currentIterator;
        private  List nodeData = null;
        private List switchNames = new ArrayList();

        /**
         * Creates a node holding the given entry.
         */
        public ODataNode(ODataDataSource container, ODataEntry root) {
            List rlist = new ArrayList();
            rlist.add(root);
            nodeData = rlist;
            dataSource = container;
        }


        /*
         * We need to check metadata entities.
         */
        public boolean isSelect(String queryText, boolean resolveVars) {

            // Returns true when the text contains the name of any entity set in the metadata as a
            // plain substring. A metadata failure gives false.
            try{
                List<EdmEntitySet> sets = metadata.getEntitySets();
                Iterator<EdmEntitySet> iterator = sets.iterator();
                 while(iterator.hasNext())
                     if(queryText.contains(iterator.next().getName()))
                         return true;
            }
            catch(Exception e){
               return false;
            }

            return false;
        }


        /**
         * Adds a query.
         *
         * @param tag The tag from the template file for this query.
         * @param nodes set of datasource nodes the "current" node, as determined by the one that
         * processes the for-each tag. The first is usually the root node, followed by each nested iteration.
         */
        public boolean addQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException {

            if (log.isDebugEnabled())
                log.debug("addQuery( " + tag.safeToText() + ")");

            return _addQuery(tag, nodes);
          }
        
         /**
         * Adds a query to cache for later use.
         *
         * @param tag   QueryTag tag
         * @param nodes set of datasource nodes
         * @return true if the query is empty or has a first result, else false
         */
        private boolean _addQuery(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {

            List results;

            // The previous cached result for the var is dropped first, so a failing query leaves
            // nothing behind.
            if (queries.containsKey(tag.getAttribute("var")))
                queries.remove(tag.getAttribute("var"));

            // An empty query caches nothing and counts as success.
            if (tag.getNode().length() == 0)
                return true;

            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            results = (List) ODataDataSource.this.parse(query, nodes, queryMode, 0).getResult();

            ODataQuery oq = new ODataQuery(tag, results);

            queries.put(tag.getAttribute("var"), oq);



            // Success means the first entry is non-null.
            if (!oq.results.isEmpty() && oq.results.get(0) != null) {
                return true;
            }

            return false;
        }

        /**
         * Adds a set "query" to cache for later use.
         *
         * @param tag SetTag to process
         * @param nodes set of data source nodes
         * @param locale locale for the macro evaluator
         * @param nm Macro state from template processor
         */
        public void addSet(SetTag tag, DataSourceNode[] nodes, Locale locale, IMacroState nm) throws DataSourceException {
            Object result;
            try {
                if (log.isDebugEnabled())
                    log.debug("addSet( " + tag.safeToText() + ")");
                // get value from query and add to user data
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                // Self-reference is rejected only while the var does not exist yet; "${x}" may be
                // used to redefine x once it is set.
                if (!userMap.containsKey(tag.getAttribute("var"))) {
                    String outerVar = "${" + tag.getAttribute("var") + "}";
                    if (query.indexOf(outerVar) != -1)
                        throw new DataSourceException("You cannot use " + outerVar + " when creating the variable " + outerVar, 5);
                }
                if (query.length() > 0) {       // if empty (not really allowed, but just in case), means set value to null
                    switch (queryMode) {
                        case 0:
                            result = ODataDataSource.this.parse(query, nodes, queryMode, 1);
                            if (result != null)
                                result = ((ParsedQuery) result).getResult();
                            break;
                        case 2:
                            result = MacroEvaluator.evaluate(nm, "=" + query, null, this, nodes, locale);
                            break;
                        default:
                            result = ((ParsedQuery) ODataDataSource.this.parse(query, nodes, queryMode, 1)).getResult();
                            break;
                    }

                    if (userMap.containsKey(tag.getAttribute("var")))
                        userMap.remove(tag.getAttribute("var"));

                    userMap.put(tag.getAttribute("var"), (result == null) ? null : result);

                } else {
                    // An empty query removes the variable.
                    userMap.remove(tag.getAttribute("var"));
                }
            } catch (DataSourceException dse) {
                SetDseProps(dse, tag, nodes);
                throw dse;
            }
        }
        
                
        /**
         * Convert the result of the query into an inputstream.
         *
         * @param tag OutTag to use
         * @param nodes set of data source nodes
         * @param nm
         *
         * @return the result of the query into an inputstream.
         * @throws DataSourceException
         *
         */
        public java.io.InputStream getBitmap(OutTag tag, DataSourceNode[] nodes, IMacroState nm) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("getBitmap( " + tag.safeToText() + ")");
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
                // Macro mode evaluates with the first node. Value mode accepts only a single
                // ${var}.
                if (queryMode == 2)
                    return DataSourceBase.convertToInputStream(MacroEvaluator.evaluate(nm, "=" + query, null, nodes[0], nodes, EvsavoReports.getDefaultLocale()));
                else if (queryMode == 1 && (!query.startsWith("${") || !query.endsWith("}")))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
                return DataSourceBase.convertToInputStream(ODataDataSource.this.parse(query, nodes, queryMode, 1).getResult());
            } catch (DataSourceException dse) {
                SetDseProps(dse, tag, nodes);
                throw dse;
            }
        }
        
 
          /**
         * Convert the result of the query into a URL to a document (image in this case).
         *
         * @param tag
         * @param nodes
         *
         * @return the result of the query into a URL to a document (image in this case).
         * @throws DataSourceException
         *
         */
        public String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException {

            if (log.isDebugEnabled())
                log.debug("getImport( " + tag.safeToText() + ")");
           int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

            boolean flagFullPath = false;

            // For a query starting with the service root, only the remainder is resolved, then the
            // root is put back in front.
            if (query.startsWith(urlRoot.toString())) {

                String rootPlus = query.substring(urlRoot.toString().length());
                String path = ODataDataSource.this.parse(rootPlus, nodes, queryMode, 1).getResult().toString();
                return urlRoot.toString() + path;
            }
        
            File flTest = new File(query);

            if (query.startsWith("http://") || query.startsWith("https://")) {
                flagFullPath = true;
            } else if (query.toLowerCase().matches("^[a-z]:\\\\.+$")) {     // contains g:\
                flagFullPath = true;
            } else if (query.startsWith("\\\\")) {                         // contains \\
                flagFullPath = true;
            } else if (flTest.exists()) {                                 // is query is a file on local system
                flagFullPath = true;
            }

            if (!flagFullPath) {
                Object file = ODataDataSource.this.parse(query, nodes, queryMode, 1).getResult();  // relative path, resolve against the service root
                String path;
                if (file == null) {
                    path = "";
                } else {
                    // Bytes are decoded with the platform charset.
                    if (file instanceof byte[]) {
                        path = new String((byte[]) file);
                    } else {
                        path = file.toString();
                    }
                }
                // A leading '/' is dropped before appending to the root text, so "/img/a.jpg"
                // becomes the root followed by "img/a.jpg".
                if (path.startsWith(SEPARATOR)) {
                    path = path.substring(1);
                }

                path = urlRoot.toString() + path;
                return path;
            } else {
                // already a full path or an existing file
                return query;
            }
        }
        
        /**
         * Convert the result of the query into a URL to a document (image in this case).
         * Same as getImport(tag, nodes).
         *
         * @param tag
         * @param nodes
         * @param locale   not used.
         * @param nm       not used.
         *
         * @return the result of the query into a URL to a document (image in this case).
         * @throws DataSourceException
         *
         */
        public String getImport(ImportTag tag, DataSourceNode[] nodes, Locale locale, IMacroState nm) throws DataSourceException {
            return getImport(tag, nodes);
        }
        
        /**
         * Convert the result of the query into a URL to a document (image in this case).
         *
         * @param tag
         * @param nodes
         *
         * @return the result of the query into a URL to a document (image in this case).
         * @throws DataSourceException
         *
         */
        public String getLink(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getLink( " + tag.safeToText() + ")");

            return getValue(tag, nodes).toString();
        }

        private Object getValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            Object value;
            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
 
            try {
                value = ODataDataSource.this.parse(query, nodes, queryMode, 1).getResult();
                } catch (DataSourceException dse) {
                    SetDseProps(dse, tag, nodes);
                    throw dse;
                }

            // Null and empty results both become null.
            if (value == null || value == "")
                return null;
            return value;
        }
        
        /**
         * Evaluates the node and returns the value of it. If the query does not evaluate to a single value, it is
         * an error. If the type isn't "text", we try to cast it to the desired type.
         *
         * @param tag OutTag to process
         * @param nodes set of data source nodes
         * @param nm  Macro Namager from template processor
         *
         * @return the processed node
         * @throws DataSourceException
         *
         */
        public Object getOut(OutTag tag, DataSourceNode[] nodes, Locale locale, IMacroState nm) throws DataSourceException {
            Object value;
            try {
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
                boolean flagCheck = ((tag.getAttribute("type") != null) && (tag.getAttribute("type").length() > 0));
                
                if (queryMode != 0) {
                    // Parsed here unless in macro mode or the macro state reports xml type 21; in
                    // those cases the macro evaluator handles the expression.
                    if (queryMode != 2 && (nm == null || nm.getXmlType() != 21)) {
                        value = ODataDataSource.this.parse(query, nodes, queryMode, 1);
                    } else {
                        value = MacroEvaluator.evaluate(nm, "=" + query, null, this, nodes, locale);
                    }
                    if (value instanceof ParsedQuery) {
                        value = ((ParsedQuery) value).getResult();
                    }
                    // A default applies only when the result is null, and type conversion applies
                    // only to strings.
                    if (value == null && tag.containsAttribute("default"))
                        value = tag.getAttribute("default");
                    if (flagCheck && value instanceof String)
                        value = StringTagFormatter.dataToRaw((String) value, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                    if (tag.containsAttribute("var"))
                        dataSource.userMap.put(tag.getAttribute("var"), value);
                    return value;
                }

                value = getValue(tag, nodes);

                if ((value == null || value.toString().length() == 0) && tag.containsAttribute("default"))
                    value = tag.getAttribute("default");

                // An empty value for a node that does not resolve clears the var and returns null.
                // isExistingNode runs the query a second time.
                if ((value == null || value.toString().length() == 0) && !isExistingNode(tag, nodes)) {
                    if (tag.containsAttribute("var"))
                        dataSource.userMap.remove(tag.getAttribute("var"));
                    return null;                        // not an existing node - must return null (we don't comment on nodes in the schema that don't exist).
                }

                if (flagCheck && value instanceof String)
                    value = StringTagFormatter.dataToRaw((String) value, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                if (tag.containsAttribute("var"))
                    dataSource.userMap.put(tag.getAttribute("var"), value);
                
                
                // The var keeps the whole list. Only the returned value is reduced to the first
                // property value of the first entry, in map iteration order.
                if(value instanceof List)
                   value = ((ODataEntry) ((List) value).get(0)).getProperties().values().toArray()[0];

            } catch (DataSourceException dse) {
                throw dse;
            }
            return value;
        }
        
            /**
         * Render an output stream from the tag.
         *
         * @param tag The tag that caused this call.
         * @param nodes set of data source nodes
         * @param nm Macro Namager from template processor
         * @return input stream/reader (automatically closed when blob dereferenced).
         * @throws DataSourceException
         */
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] nodes, IMacroState nm) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getOutStream( " + tag.safeToText() + ")");

            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            ParsedQuery qp = ODataDataSource.this.parse(query, nodes, queryMode, 1);
            Object text;
            if (queryMode == 2) {
                text = java.util.Objects.toString(MacroEvaluator.evaluate("=" + query, null, nm), "");
            } else {
                text = qp.getResult();
            }
            try {
                // byte[] results pass through unchanged; anything else is written as UTF-8 text.
                if (text instanceof byte[])
                    return new InputDataContainer(new ByteArrayInputStream((byte[]) text), "utf-8");
                else
                    return new InputDataContainer(new ByteArrayInputStream(((String) text.toString()).getBytes("utf-8")), "utf-8");
            } catch (UnsupportedEncodingException ex) {
                throw new DataSourceException("tag: " + tag.safeToText(), ex, 0);
            }
        }
        
        /**
         * Returns true if the tag is an existing node in the tree. This allows us to differentiate between an existing
         * node with no value and a non-existing node (see OutTag).
         * <p>
         * This is used in getOut as a check to verify that it is a valid node. This is because in the template you can
         * have invalid tags (from a different schema). The output for these tags is blank; this method allows us to
         * differentiate the 2.
         *
         * @param tag the tag to check
         * @param nodes the stack of nodes to use, where the last one is "this".
         * @return true if the tag is an existing node, false if not.
         * @throws DataSourceException
         */
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isExistingNode( " + tag.safeToText() + ")");

            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            // Parse errors propagate. Only a failure while evaluating counts as a missing node.
            ParsedQuery qp = ODataDataSource.this.parse(query, nodes, queryMode, 1);
            try {
                qp.getResult();
                return true;
            } catch (DataSourceException ex) {
                return false;         // error - must be invalid reference
            }
        }

        /**
         * Returns the result of evualating the specific expression. Returns true if the expresion is true.
         *
         * @param query string to evaluate.
         * @param nodes set of data source nodes
         * @param nm  Macro Namager from template processor
         *
         * @return the processed node
         * @throws DataSourceException
         *
         */
        public boolean evaluate(String query, DataSourceNode[] nodes, IMacroState nm) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("evaluate( " + query + ")");
                int queryMode = getQueryMode(query, null);
                query = BaseTag.cleanQuery(query, queryMode);
                // Callers are expected to pass macro-mode expressions, but other modes are still
                // evaluated.
                Diagnostics.check(queryMode == 2);
                if (queryMode == 2) {
                    return MacroEvaluator.evaluateBoolean("=" + query, null, this, nodes, Locale.getDefault(), nm);
                } else {
                    Object ojResult = ODataDataSource.this.parse(query, nodes, queryMode, 1).getResult();
                    if (ojResult == null)
                        return false;           // query failed - fields do not exist
                    return SimpleEvaluator.evaluateBoolean(ojResult.toString(), null);
                }
            } catch (DataSourceException dse) {
                SetDseProps(dse, null, nodes);
                throw dse;
            }
        }

        /**
         * Return true if the if tag is true.
         *
         * @param tag IfTag tag to process.
         * @param nodes list of all nodes in processing stack. Never null.
         * @param nm  Macro Namager from template processor
         * @return the value of the if tag.
         * @throws DataSourceException
         */
        public boolean isIf(IfTag tag, DataSourceNode[] nodes, IMacroState nm) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isIf( " + tag.safeToText() + ")");

            return _isIf(tag, nodes, nm);
        }

        private boolean _isIf(BaseTag tag, DataSourceNode[] nodes, IMacroState nm) throws DataSourceException {
            try {
                try {
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    // Value mode is handled as a query, so value-mode tests also go through parse.
                    if (queryMode == 1)
                        queryMode = 0;
                    String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                    if (queryMode == 2)
                        return MacroEvaluator.evaluateBoolean("=" + query, null, this, nodes, Locale.getDefault(), nm);
                    else if (queryMode == 1)
                        return MacroEvaluator.evaluateBoolean("'" + query, null, this, nodes, Locale.getDefault(), nm);
                    else {
                        ParsedQuery qp = ODataDataSource.this.parse(query, nodes, queryMode, 1);
                        Object ojResult = qp.getResult();
                        // The tests run in this order: null is false, and a Boolean is its own
                        // value. With notEmpty="true", the result must have a non-empty string
                        // form. Otherwise the test is whether the first variable was TYPE_EMPTY.
                        if (ojResult == null)
                            return false;           // query failed - fields do not exist
                        if (ojResult instanceof Boolean)
                            return ((Boolean) ojResult).booleanValue();
                        if (tag.getAttribute("notEmpty").equals("true"))
                            return (ojResult == null || ojResult.toString().length() == 0) ? false : true;
                        VarResults v = (VarResults) qp.getParameters().get(0);
                        return v.getType() == VarResults.TYPE_EMPTY ? false : true;
                    }
                } catch (IllegalArgumentException inEx) {
                    String text;
                    try {
                        text = tag.toText();
                    } catch (TagException ex) {
                        text = tag.toString();
                    }
                    // The IllegalArgumentException is rethrown with the tag text attached.
                    throw new DataSourceException("Error on tag: " + text, text, inEx, 1);
                }
            } catch (DataSourceException dse) {
                SetDseProps(dse, tag, nodes);
                throw dse;
            }
        }

        /**
         * Add a variable to the stack for a switch.
         *
         * @param tag     the switch tag that caused this.
         * @param nodes   set of datasource nodes
         * @return the result of adding the query, or true if there is none
         */
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addSwitch( " + tag.safeToText() + ")");

            // remember the name so endSwitch can drop the query.
            String stackName = tag.getAttribute("var");
            String query = tag.getNode();

            // A name is pushed for every switch, "" when there is none, so each endSwitch pop
            // pairs with exactly one addSwitch.
            switchNames.add(stackName == null? "" : stackName);

            if (stackName != null && stackName.length() > 0 && query != null && query.length() > 0) {
                return _addQuery(tag, nodes);
            }
            return true;
        }

        /**
         * returns true if this case is used
         *
         * @param tag       the case tag.
         * @param nodes     set of datasource nodes, with the last being the one with the switch statement.
         * @param nm
         * @return true if this case is used
         * @throws DataSourceException
         *
         */
        public boolean isCase(CaseTag tag, DataSourceNode[] nodes, IMacroState nm) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isCase( " + tag.safeToText() + ")");

            return _isIf(tag, nodes, nm);
        }

        /**
         * end processing of the switch tag.
         *
         * @param tag       the end switch tag that caused this.
         * @param nodes set of datasource nodes, with the last being the one with the switch statement.
         * @throws DataSourceException
         *
         */
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("endSwitch( " + tag.safeToText() + ")");

            // Pops the innermost switch name and drops its cached query.
            String stackName = (String) switchNames.remove(switchNames.size()-1);
            if (stackName == null || stackName.length() == 0)
                return;

            queries.remove(stackName);
        }

        /**
         * The iterator.
         *
         * @param tag The ForEach tag that caused this call.
         * @param nodes ForEach tag.
         * @return The iterator
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {
            Object ojQuery;
            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            
            ojQuery = ODataDataSource.this.parse(query, nodes, queryMode, 0).getResult();
            // A non-list result leaves the previous iterator in place, which may be null.
            if (ojQuery instanceof List) {
                nodeData = (List) ojQuery;
                // maxIndex is the last valid index, so 10 results pass 9.
                currentIterator = new ODataIterator(tag, nodes, nodeData.iterator(), nodeData.size()-1);
            }
            return currentIterator;
        }

        /**
         * Returns the iterator created by the last call to iterator().
         *
         * @return the iterator, or null if none was created.
         * @throws DataSourceException
         */
        public DataSourceIterator getIterator() throws DataSourceException {

            return currentIterator;
        }

        /**
         * close datasource node.
         */
        public void close() throws DataSourceException {
        }

        /**
         * Gets the contents of the data set for a tag.
         *
         * @param tag    the tag that caused this call.
         * @param nodes set of data source nodes
         * @param locale the locale to use when determining strings formats. Never null.
         * @return the contents of the data set.
         * @throws DataSourceException
         */
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getData( " + tag.safeToText() + ")");

            return new ChartDataImpl(this, tag, nodes, locale).getData();
        }
  
        /**
         * Returns the current entry.
         *
         * @return the current entry. Cannot be changed by caller.
         * @throws DataSourceException
         */
        public Object getCursor() throws DataSourceException {

            // The first entry of the current data, which is null for the root node.
            return nodeData.get(0);
        }

        /**
         * Returns a list of values which match the variable ID.
         *
         * @param property should be an edm:property returning a scalar value.
         * @param nodes stack of datasource nodes for this provider to use.
         * @param locale the locale to use when creating doubles from a string. Never null.
         * @return the equation data, or the parsed query if there is no usable value.
         * @throws DataSourceException
         */
        public Object[] getVariableValue(String property, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
        try {

                if (log.isDebugEnabled())
                log.debug("getVariableValue( " + property + ")");
            
            Object[] points = getEquationData(property, nodes, locale);
            // Falls back to the parsed query itself, not its result, when no value came back, the
            // only value is null or NaN, or anything threw.
            if ((points.length == 1 && points[0] == null) || points.length == 0)
                return new Object[] { ODataDataSource.this.parse(property, nodes, 1, 1) };

            // not number (cannot be converted) - assume not variable and just return value.
            if (points.length == 1 && points[0] instanceof Double && Double.isNaN((Double) points[0]))
                return new Object[] { ODataDataSource.this.parse(property, nodes, 1, 1) };
                  
            return points;
            }
            catch (Exception odex) {
                return new Object[]{ODataDataSource.this.parse(property, nodes, 1, 1)};
            }
        }

        /**
         * similar to getVariableValue, but retrieves the values of the query.
         *
         * @param property    In format listed for getVariableValue()
         * @param nodes stack of datasource nodes for this provider to use.
         * @param locale the locale to use when creating doubles from a string. Never null.
         * @return the equation data.
         * @throws DataSourceException
         */
        public Object[] getEquationData(String property, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("geEquationtData( " + property + ")");

                // Parsed with returnFlag 0 and returnType 1.
                ParsedQuery pq = ODataDataSource.this.parse(property, nodes, ParsedQuery.RETURN_ENUMERABLE, 1);
                if(pq == null || pq.toString().length() ==0 )
                    return new String[]{};
            
            int type = ((VarResults) pq.parameters.get(0)).getType();
           
            Object result = null;
   
            List list = null;
                
            // A directly resolved value is returned as the single point.
            if (!pq.getParameters().isEmpty() && type == VarResults.TYPE_VALUE)
                return new Object[] { pq.getResult() };

            String xpath = ((VarResults) pq.parameters.get(0)).getValueString();
                       
            Iterator idx = new UriParser(xpath).queryList().listIterator();
            String selectList = "";
            while (idx.hasNext()) {
                String item = (String)idx.next();
                if (item.startsWith("select" + "=")) { // $select=
                    selectList = ODataDataSource.this.getQueryValue(item);
                }
            }

            list = ((VarResults)pq.parameters.get(0)).getList();  // get all the sub-nodes

            ArrayList values = new ArrayList();
 
            try {
                result = pq.getResult();
            } catch (Exception e) {
                throw new DataSourceException("Could not evaluate the query: " + pq.getText(), 1);
            }
            if (result == null)
                throw new DataSourceException("Could not evaluate the query: " + pq.getText(), 1);
            else if (result instanceof ArrayList) {
                // A list result needs sub-path parts, such as those of "${q.Address.City}", to
                // choose from; otherwise it is rejected.
                if (list == null || list.isEmpty())
                    throw new DataSourceException("Query: " + property + " does not refer to a complex type.", 1);
                for (Iterator it = list.iterator(); it.hasNext(); ) {
                    String thisPoint = (String) it.next();
                    for (int i = 0; i < ((ArrayList) result).size(); i++) {
                        ODataEntryImpl entry = (ODataEntryImpl) ((ArrayList) result).get(i);
                        if (entry.toString().equals(thisPoint)) {
                            result = entry;
                            break;
                        }
                    }
                }
            }

            result = convertToDataClass(result);

            values.add(result);

            return values.toArray();
 
        }  catch (DataSourceException e) {
            SetDseProps(e, null, nodes);
            throw e;
        }
        }

        public int getQueryMode(String text, BaseTag tag) throws DataSourceException {

            return StringUtils2.getQueryMode(3, text, tag);
        }
        
    /**
     * Get Datasource state for debugging.
     *
     * @param nodes all the nodes available.
     * @return the datasource state, always null.
     */
    public DebugDatasourceState getDatasourceState(DataSourceNode[] nodes) {
            return null;
        }

        public DataSourceProvider getDataSourceProvider() {
            return ODataDataSource.this;
        }

        /**
         * Iterator for OData source nodes.
         */
        protected class ODataIterator implements DataSourceIterator {
            private final ForEachTag tag;
            private final Iterator itNodes;
            private int index;      // index of last block returned.
            private int count;      // count of last block returned.
            private final int lastIndex;
            private ODataNode nodes[];


            public ODataIterator(ForEachTag tag, DataSourceNode[] nodes, Iterator itNodes, int maxIndex) {
                int begin = (tag.containsAttribute("begin")) ? Integer.parseInt(tag.getAttribute("begin")) : 0;
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                int end = (tag.containsAttribute("end")) ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;

                this.tag = tag;
                this.itNodes = itNodes;
                count = 0;
                // Starts one step before begin so that the first next() lands on begin. For
                // example, begin 2 and step 3 start at -1, then move to 2.
                index = 0 - step + begin;
                for (int b = 0; b < begin && itNodes != null && itNodes.hasNext(); ++b)
                    itNodes.next();

                // lastIndex is the smaller of the last result index and end.
                lastIndex = Math.min(maxIndex, end);

                // There is one slot per entry in a step, and the same array is refilled on every
                // next() call.
                this.nodes = new ODataNode[step];
            }

            /**
             * Returns true if there are more nodes in the enumeration.
             *
             * @return false if no more nodes.
             *
             */
            public boolean hasNext() {
                if (itNodes  == null)   //this is null when nothing iterates over current node
                    return false;
                if (lastIndex < 0)
                    return false ;
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                // With 10 results and step 3, index runs -3, 0, 3, 6, 9. hasNext stops once index
                // + 3 exceeds 9, giving four steps.
                return index+step <= lastIndex;
            }

            /**
             * Returns the next elements in the enumeration.
             *
             * @return The first node of the next step.
             *
             */
            public Object next() {

                Object next = null;
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;

                index+=step;
                ++count;
                // Slots past the end of the results are set to null. In the example above, the
                // fourth step holds entry 9 and two nulls.
                for (int i = 0; i < step; ++i) {
                    if (!itNodes.hasNext()) {
                        nodes[i] = null;
                        continue;
                    }
                    next = itNodes.next();
                    nodes[i] = new ODataNode(dataSource, (ODataEntry) next);

                }

                return nodes[0];

            }

            /**
             * Returns the specific node in the current cursor (must be for 0 <= position < step).
             * @param position Index to use.
             * @return the specific node as specified by position.
             * @throws java.util.NoSuchElementException If they attempt to request a node other than the ones the step is set for.
             */
            public DataSourceNode getNode(int position) throws NoSuchElementException {
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;

                // Precondition: 0 <= position < step.
                AssertException._assert(0 <= position && position < step);
                return nodes[position];
            }

            /**
             * This optional operation is not supported by this datasource.
             *
             * @throws UnsupportedOperationException
             *          thrown if the remove method is not supported by this Iterator.
             */
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            /**
             * Returns the tag that caused this iteration to be created.
             *
             * @return the tag that caused this iteration to be created.
             *
             */
            public ForEachTag getTag() {
                return this.tag;
            }

            /**
             * Returns the contents of the varStatus.index variable.
             *
             * @return varStatus.index
             * @throws DataSourceException
             *
             */
            public int getIndex() throws DataSourceException {
                return index;
            }

            /**
             * Returns the contents of the varStatus.count variable.
             *
             * @return varStatus.count
             * @throws DataSourceException
             */
            public int getCount() throws DataSourceException {
                return count;
            }

            /**
             * Returns the contents of the varStatus.first variable. I think it is fairly obvious what it means, but in
             * case not it means "is this the first iteration through the loop".
             *
             * @return varStatus.first
             * @throws DataSourceException
             */
            public boolean isFirst() throws DataSourceException {
                return count==1;
            }

            /**
             * Returns the contents of the varStatus.last variable. I think it is fairly obvious what it means, but in
             * case not it means "is this the last iteration through the loop".
             *
             * @return varStatus.last
             * @throws DataSourceException
             */
            public boolean isLast() throws DataSourceException {
                return !hasNext();
            }

            public void close() throws DataSourceException {
            }

            /**
             * Returns the nodes of the current step.
             *
             * @return the nodes of the current step.
             * @throws DataSourceException
             */
            public Object getResultSet() throws DataSourceException {

                // This is the live slot array; its contents change on the next call to next().
                return nodes;
            }

        }
    }


    /**
     * Strings holding a number become numbers unless they start with '0'. "42" gives Integer 42;
     * "3.5", "2147483648" and "1e3" give Doubles; "007" and "0.5" stay strings. For other types,
     * BigDecimal becomes Double, byte[] becomes a platform-charset String and GregorianCalendar
     * becomes a Date. Boolean, Integer, Double and Date pass through, anything else becomes its
     * string form, and null returns null.
     */
    private Object convertToDataClass(Object ff) {
        boolean flagDouble = true;
        boolean flagInteger = true;
        boolean flagZero = false;

        try {
            // The cast fails for non-strings and for null, so only strings can set these flags.
            Double f = Double.valueOf((String) ff);
        } catch (Exception e) {
            flagDouble = false;
        }

        try {
            int i = Integer.valueOf((String) ff);
        } catch (Exception e) {
            flagInteger = false;
        }

        if (ff == null)
            return null;

        if (ff.toString().startsWith("0")) {
            flagZero = true;
        }

        if (flagDouble && !flagInteger && !flagZero) {
            return new Double((String) ff);
        } else if (flagInteger && !flagZero) {
            return new Integer((String) ff);
        }

        if (ff instanceof String) {
            return ff;
        } else if (ff instanceof Boolean) {
            return ff;
        } else if (ff instanceof GregorianCalendar) {
            // Need to take time zone into consideration
            int h = ((GregorianCalendar) ff).get(Calendar.HOUR_OF_DAY);
            ((GregorianCalendar) ff).setTimeZone(TimeZone.getDefault());
            ((GregorianCalendar) ff).set(Calendar.HOUR_OF_DAY, h);
            return ((GregorianCalendar) ff).getTime();
        } else if (ff instanceof byte[]) {
            return new String((byte[]) ff);
        } else if (ff instanceof BigDecimal) {
            return new Double(((BigDecimal) ff).doubleValue());
        } else if (ff instanceof Integer) {
            return new Integer(String.valueOf(ff));
        } else if (ff instanceof Double) {
            return ff;
        } else if (ff instanceof Date) {
            return ff;
        }
        return ff.toString();
    }

    /**
     * Returns the value of "key=value" with surrounding single quotes stripped.
     * "select=Name,Price" gives "Name,Price" and "filter='abc'" gives "abc". All the text after
     * the first '=' is used. skip and top must be integers, otherwise null is returned.
     * Null or empty input gives "".
     */
    private String getQueryValue(String s) {
        if (s != null && !s.equals("")) {
            String key = s.split("=")[0];
            String value = s.indexOf('=') < 0 ? "" : s.substring(s.indexOf('=') + 1);
            if (value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (key.equals("skip") || key.equals("top")) {
                try {
                    Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return value;
        }
        return "";
    }

    /**
     * Replaces each ${...} in the query with a marker and collects the variable results.
     *
     * @param trueQuery the query text
     * @param nodes the stack of datasource nodes
     * @param returnFlag the query mode
     * @param returnType ParsedQuery.RETURN_ENUMERABLE or ParsedQuery.RETURN_OENTITY
     * @return the parsed query
     * @throws DataSourceException
     */
    private ParsedQuery parse(String trueQuery, DataSourceNode[] nodes, int returnFlag, int returnType) throws DataSourceException {

        trueQuery = trueQuery.trim();

        boolean flagQuery = false;

        boolean isSelect = nodes[0].isSelect(trueQuery, false);

        StringBuffer trueQueryBuffer = new StringBuffer(trueQuery);

        List parameters = new LinkedList();

        // Each ${...} is cut out and replaced in place, working left to right. The scan resumes
        // one character past the start of the replacement, so an inlined value that itself
        // contains "${" is scanned and resolved again. A "${" with no later "}" stops the loop and
        // stays in the text.
        for (int begin = 0; trueQueryBuffer.indexOf("${", begin) != -1; begin++) {
            flagQuery = true;
            begin = trueQueryBuffer.indexOf("${", begin);
            int end = trueQueryBuffer.indexOf("}", begin + 1);
            if (end == -1)
                break;
            String variable = trueQueryBuffer.substring(begin, end + 1);
            Object vr = null;

            // With returnType 0, a variable embedded in a larger query is resolved with returnType
            // 1. Only a query that is exactly the variable, such as "${q}", keeps returnType 0.
            if (returnType == 0) {
                if(!trueQuery.equals(variable))
                    vr = getVariableResults(nodes, returnFlag, 1, variable);
                else
                    vr = getVariableResults(nodes, returnFlag, returnType, variable);
            } else {
                vr = getVariableResults(nodes, returnFlag, returnType, variable);
            }
            
            // A variable becomes a parameter marker only when returnFlag is 0 and paramMode allows
            // it. paramMode 0 inlines every variable. paramMode 1 inlines only names beginning
            // with an underscore, so "${_top}" is inlined while "${top}" becomes a marker. Any
            // other paramMode turns every variable into a marker.
            boolean useVar = (returnFlag == 0) && (paramMode != 0) && ((paramMode != 1) || !variable.startsWith("${_"));
            if (!useVar) {
                // A query that is exactly one variable always becomes a lone marker, so getResult
                // hands back the variable's value instead of sending it as a query.
                if (begin == 0 && end == trueQueryBuffer.length() - 1) {
                    trueQueryBuffer.delete(begin, end + 1);
                    trueQueryBuffer.insert(begin, PARAM_MARKER);
                    parameters.add(vr);
                } else {
                    trueQueryBuffer.delete(begin, end + 1);
                    // The inlined value goes in as its string form with no quoting. Quoting only
                    // happens for markers, in getResult.
                    trueQueryBuffer.insert(begin, ((VarResults) vr).getValue2().toString());
                }
            } else {
                trueQueryBuffer.delete(begin, end + 1);
                trueQueryBuffer.insert(begin, PARAM_MARKER);
                parameters.add(vr);
            }
        }
        int rtype;

        // The parameter kind follows returnFlag only when the text names one of the metadata's
        // entity sets. Any other text is always a plain value.
        if(isSelect) {
          switch(returnFlag) {
              case -1: rtype=VarResults.TYPE_MISSING; break;
              case 0: rtype=VarResults.TYPE_QUERY; break;
              case 1: rtype=VarResults.TYPE_VALUE; break;
              default: rtype=VarResults.TYPE_QUERY; break;
          }
        }
        else           //no odata here
            rtype=VarResults.TYPE_VALUE;

        trueQuery = trueQueryBuffer.toString();

        // Without any ${...}, the whole text becomes a single parameter and the query text becomes
        // a lone marker. A known file extension stays joined to the part before it, so "logo.jpg"
        // remains one part.
        if (!flagQuery) {

            String[] idx = trueQuery.split("\\.");

            List lparts = new ArrayList();
            int i = 0;
            int ii = 0;
            int start = 0;

            if(idx[0].startsWith("http://"))             // its absolute
              for (i = 0; i < idx.length; i++) {
                  if (i == 0)
                      lparts.add(0, idx[0]);
                  else if(!idx[i].contains("/"))
                      lparts.set(lparts.size()-1, lparts.get(lparts.size()-1) + "." + idx[i]); 
                  else {
                      lparts.set(lparts.size()-1, lparts.get(lparts.size()-1) + "." + idx[i]); 
                      start = i;
                      break;
                  }
              }
              
            for (i = start; i < idx.length; i++, ii++) {
              if (i == 0) {
                  lparts.add(0, idx[0]);
              } else if(isTemplateOrImage(idx[i])) {    // keep a file extension with the preceding part
                  lparts.set(ii-1, lparts.get(ii-1) + "." + idx[i]); 
               }
            }

            if (lparts.size() > 1)
                parameters.add(new VarResults(rtype, idx[0], lparts.subList(1, idx.length)));
            else
                parameters.add(new VarResults(rtype, trueQuery));

            trueQuery = PARAM_MARKER;
        }

        // Any "${" still present here had no closing brace. Only returnFlag 0 lets such text
        // through unchanged.
        if (returnFlag != 0 && trueQuery.indexOf("${") != -1)
            throw new DataSourceException("unknown ${...} variable in select", trueQuery,
                    5);

        ParsedQuery pq = new ParsedQuery(trueQuery, parameters, returnType);
        return pq;

    }

    /**
     * When getVariable fails, lookupVariable is tried and any non-null result is returned as a
     * value. Otherwise the error becomes "unknown variable".
     */
    private Object getVariableResults(DataSourceNode[] nodes, int returnFlag, int returnType, String variable) throws DataSourceException {
        VarResults vr;
        Object results;
        try {
            vr = getVariable(nodes, returnFlag, returnType, variable);
        } catch (DataSourceException dse) {
            results = lookupVariable(nodes, variable);
            if (results != null)
                return new VarResults(VarResults.TYPE_VALUE, results);
            throw new DataSourceException("unkown variable" + variable, 8);
        }
        return vr;
    }
    
    /**
     * A case-sensitive match against a fixed list of extensions. Anything longer than four
     * characters never matches.
     */
    private boolean isTemplateOrImage(String part) {
        if (part.length() > 4)
            return false;
        
        if(part.equals("docx") || part.equals("doc") || part.equals("xlsx") ||
           part.equals("jpg") || part.equals("bmp") || part.equals("txt") ||
           part.equals("rtf") || part.equals("pdf") || part.equals("jpeg"))
            return true;
        
        return false;
    }

    private class WindowsAuth extends Authenticator {
        private MyAuthenticator authenticator;
        private boolean authenticated;
        private String domain;
        private HttpURLConnection urlConnection;

        public WindowsAuth(String username, String password, String domain) {
            authenticator = new MyAuthenticator(username, password);
            authenticated = false;
            this.domain = domain;
        }

        public void disconnect() {
            urlConnection.disconnect();
        }

        /**
         * Answers every authentication challenge with the same user name and password.
         */
        private class MyAuthenticator extends Authenticator {
            private String username;
            private String password;

            public MyAuthenticator(String username, String password) {
                this.username = username;
                this.password = password;
            }

            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        }
    }

}
