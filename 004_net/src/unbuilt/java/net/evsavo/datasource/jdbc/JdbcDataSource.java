package net.evsavo.datasource.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.NamedStream;
import net.evsavo.datasource.MetaDataElement;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.HtmlTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.LocaleUtil;

import org.apache.log4j.Logger;

/**
 * JDBC implementation of a DataSourceProvider.
 */
public class JdbcDataSource implements DataSourceProvider {
    private Connection connection; // null if closed
    /** database type; 0 if unknown, 1 SQL Server, 2 Oracle, 3 DB2, 4 MySQL, 5 Excel. */
    private int databaseType = 0;
    /** set true if we created the connection and so are responsible for closing it. */
    private boolean ownsConnection = false;
    /** extra map entries to use that were not in the DataSource or DataSet */
    private Map mapEntries = new HashMap();
    private Map viewNames = new HashMap();
    private JdbcNode rootNode = new JdbcNode();
    /** timeout used for calls to executeQuery. Default = no timeout ( -1)
     */
    private int queryTimeout = -1;

    /** our application specific tags and their required/optional attributes. */
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /** ensure the tags are validly formed for this DataSource type. */
    public void validateTag(BaseTag tag) throws TagException {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        if (tag instanceof OutTag) {
            OutTag ot = (OutTag) tag;
            if (ot.containsAttribute("wrap") && !ot.getAttribute("type").equals("BITMAP"))
                throw new TagException(10,
                    "Tag: " + tag.toText() + " wrap can only be used with type='BITMAP'");
        }
        if (tag instanceof ChartTag)
            ProcessReport.getChartProvider().validateTag((ChartTag) tag);
    }

    /** logger we use. */
    private static Logger logger = Logger.getLogger(JdbcDataSource.class);
    /** driverClass name; "" if unknown. */
    private String driverClass = "";
    /** url name; "" if unknown. */
    private String url = "";
    /** user (id) name; "" if unknown. */
    private String user = "";
    /** central list of current queries/resultSets for any parsing. */
    private Map queries = new HashMap(); // of QueryVars

    /**
     * open a data source.
     *
     * @param driverClass driver class name.
     * @param url url to connect to.
     * @param user user id to pass.
     * @param password password to pass.
     */
    public JdbcDataSource(String driverClass, String url, String user, String password)
        throws DataSourceException {
        if (logger.isDebugEnabled())
            logger.debug("JdbcDataSource(" + driverClass + ", " + url + ", ...)");

        this.driverClass = driverClass;
        this.url = url;
        this.user = user;

        Properties props = new Properties();
        if (user != null) {
            props.put("user", user);
            props.put("password", password);
        }
        props.put("charSet", "UTF-8");
        try {
            Class.forName(driverClass).newInstance();
            Connection con = DriverManager.getConnection(url, props);
            this.connection = con;
            ownsConnection = true;
            detectDatabaseType();
        }
        catch (Exception ex) {
            logger.warn("JdbcDataSource could not open " + url, ex);
            throw new DataSourceException("JdbcDataSource could not open " + url, ex, 6);
        }
    }

    /** read the query timeout and detect the database type (used for escaping values). */
    private void detectDatabaseType() throws SQLException {
        try {
            String timeout = LocaleUtil.getProperty("sql.timeout");
            if (timeout != null && timeout.length() > 0)
                this.queryTimeout = Integer.parseInt(timeout);
        }
        catch (NumberFormatException ex) {
            // keep the current timeout
        }

        String dbName = connection.getMetaData().getDatabaseProductName().toLowerCase();
        if (dbName.indexOf("oracle") != -1)
            databaseType = 2;
        else if (dbName.indexOf("mysql") != -1 || dbName.indexOf("my sql") != -1)
            databaseType = 4;
        else if (dbName.indexOf("db2") != -1)
            databaseType = 3;
        else if (dbName.indexOf("sqlserver") != -1 || dbName.indexOf("sql server") != -1)
            databaseType = 1;
        else if (dbName.indexOf("excel") != -1)
            databaseType = 5;
    }

    /**
     * open a data source.
     *
     * @param driverClass driver class name.
     * @param url url to connect to.
     */
    public JdbcDataSource(String driverClass, String url) throws DataSourceException {
        if (logger.isDebugEnabled())
            logger.debug("JdbcDataSource(" + driverClass + ", " + url + ")");

        this.driverClass = driverClass;
        this.url = url;
        this.user = "";

        try {
            Class.forName(driverClass).newInstance();
            Connection con = DriverManager.getConnection(url);
            this.connection = con;
            ownsConnection = true;
            detectDatabaseType();
        }
        catch (Exception ex) {
            logger.warn("JdbcDataSource could not open " + url, ex);
            throw new DataSourceException("JdbcDataSource could not open " + url, ex, 6);
        }
    }

    /**
     * open a data source. This is just being used to pass to the parameter Connection we opened elsewhere. So it is
     * not responsible for closing it (the caller is).
     *
     * @param connection existing connection to use.
     */
    public JdbcDataSource(Connection connection) {
        if (logger.isDebugEnabled())
            logger.debug("JdbcDataSource(" + connection + ")");

        this.connection = connection;
    }

    /**
     * add extra map values that where not in the DataSource or DataSet.
     *
     * @param map map to add to the map used for unknown tags.
     */
    public void setMap(Map map) {
        mapEntries.putAll(map);
    }

    /**
     * add a command that rebuilds a view.
     *
     * @param viewName unique name of the view.
     * @param select select statement that defines the view.
     * @return the name to use in select statements (could be almost anything).
     */
    public String addView(String viewName, String select) throws SQLException {
        if (logger.isDebugEnabled())
            logger.debug("addView(" + viewName + ", " + select + ")");

        String view = createViewName();
        Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (queryTimeout >= 0)
            s.setQueryTimeout(queryTimeout);
        s.execute("create view " + view + " as " + select);
        viewNames.put(viewName, view);
        s.close();
        return view;
    }

    /**
     * Create a unique name for the view.
     *
     * @return unique auto-generated name.
     */
    private String createViewName() {
        int idx = (int) ((System.currentTimeMillis() % 4096)) & 0xffff;
        int idx2 = (int) (Math.random() * 255) & 0xffff;
        idx = (idx << 16) | idx2;
        return ("WR_" + Integer.toHexString(idx));
    }

    /** return a DataSourceNode representing the root of the DataSource. */
    public DataSourceNode getRootNode() {
        return rootNode;
    }

    /** close the data source (freeing all resources created). The interface is still valid, just all data is cleared. */
    public void close() throws DataSourceException {
        if (logger.isDebugEnabled())
            logger.debug("close()");

        if (connection == null)
            return; // already closed.

        try {
            // close any loose result sets.
            for (Iterator itQueries = queries.values().iterator(); itQueries.hasNext(); ) {
                QueryVars q = ((QueryVars) itQueries.next());
                q.getResultSet2().close();
                q.getStatement().close();
            }
            // clean up views.
            for (Iterator itMap = viewNames.entrySet().iterator(); itMap.hasNext(); ) {
                Map.Entry me = (Map.Entry) itMap.next();
                Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    s.setQueryTimeout(queryTimeout);
                s.execute("drop view " + me.getValue());
                s.close();
            }
            viewNames.clear();

            if (ownsConnection) {
                connection.close();
                connection = null;
            }
        }
        catch (SQLException ex) {
            logger.warn("connection close", ex);
            throw new DataSourceException("connection close", ex, 6);
        }
        connection = null;
    }

    /** display much info on this DataSource. */
    public void log() {
        logger.debug("jdbc datasource = " + driverClass + ", " + url + ", " + user);
        if (mapEntries.size() == 0)
            logger.debug("no map entries");
        else {
            logger.debug("map:");
            for (Iterator it = mapEntries.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry me = (Map.Entry) it.next();
                logger.debug("  " + me.getKey() + " = " + me.getValue());
            }
        }

        if (viewNames.size() == 0)
            logger.debug("no view entries");
        else {
            logger.debug("views:");
            for (Iterator it = viewNames.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry me = (Map.Entry) it.next();
                logger.debug("  " + me.getKey() + " = " + me.getValue());
            }
        }
    }

    public String dump() throws DataSourceException {
        return connection.toString();
    }

    /** replace any wild cards from the template variables. Views and map entries are replaced first, then
     * query variables, then the variables of the enclosing forEach nodes.
     *
     * @param text text to examine.
     * @param nodes array of DataSourceNodes currently open (last one represents a node in this DataSource).
     * @param quote if true, column values are put in double quotes.
     * @param escape if true, substituted values are escaped for the database and unresolved variables are allowed.
     * @return If the ${xxx} covers the whole tag, the object is returned, oherwise always a String.
     * @throws DataSourceException
     */
    protected Object parse(String text, DataSourceNode[] nodes, boolean quote, boolean escape)
        throws DataSourceException {
        int start;
        int end;
        String name;
        try {
            StringBuffer rtn = new StringBuffer(text);
            ParseRtn pr = null;
            for (start = 0; (start = indexOf(rtn, "${", start)) != -1; start++) {
                end = indexOf(rtn, "}", start + 1);
                if (end == -1)
                    break;
                name = rtn.substring(start + 2, end);

                boolean qt = false;
                // see if it is a view or a map entry
                Object fe = viewNames.get(name);
                qt = fe == null;
                DebugTrap.checkCondition((fe != null) && !(fe instanceof String));
                if (fe == null) {
                    fe = mapEntries.get(name);
                    qt = !name.startsWith("_");
                    if (fe instanceof Date)
                        fe = DateFormat.getDateInstance(DateFormat.SHORT).format((Date) fe);
                }
                if (fe != null) {
                    if ((start == 0) && (end == rtn.length() - 1)) {
                        // we just want one object (not turned to a string.
                        return fe;
                    }
                    replaceToken(rtn, "${" + name + "}", fe.toString(), escape, qt);
                }
            }

            // See if it is a query we recognize.
            for (start = 0; (start = indexOf(rtn, "${", start)) != -1; start++) {
                end = indexOf(rtn, ".", start + 1);
                int br = indexOf(rtn, "[", start + 1);
                if (end == -1)
                    end = br;
                else if (br != -1)
                    end = end < br ? end : br;
                if (end == -1)
                    break;
                name = rtn.substring(start + 2, end);

                QueryVars vars = (QueryVars) queries.get(name);
                if (vars != null) {
                    if (vars.hasRows()) {
                        pr = resolveColumn(rtn, name, vars.getResultSet2(), null, quote, escape);
                        if (pr != null)
                            return pr.value;
                    }
                    else
                        return null; // since there are no values.
                }
            } // for row

            // Walk up the nodes tree.
            for (int iNode = nodes.length - 1; iNode > 0; iNode--) {
                DataSourceIterator it = nodes[iNode - 1].getIterator();
                if (it == null)
                    continue;
                ForEachTag tag = it.getTag();
                if (tag == null)
                    continue; // which means it's a Map entry
                if (tag.getAttribute("varStatus").length() > 0) {
                    replaceToken(rtn, "${" + tag.getAttribute("varStatus") + ".index}",
                        Integer.toString(it.getIndex()), false, false);
                    replaceToken(rtn, "${" + tag.getAttribute("varStatus") + ".count}",
                        Integer.toString(it.getCount()), false, false);
                    replaceToken(rtn, "${" + tag.getAttribute("varStatus") + ".first}",
                        it.isFirst() ? "true()" : "false()", false, false);
                    replaceToken(rtn, "${" + tag.getAttribute("varStatus") + ".last}",
                        it.isLast() ? "true()" : "false()", false, false);
                }
                if (tag.getAttribute("var").length() > 0) {
                    pr = resolveColumn(rtn, tag.getAttribute("var"), (ResultSet) it.getResultSet(), it, quote,
                        escape);
                    if ((pr != null) && !quote)
                        return pr.value;

                    if (quote) {
                        // filter out ${@...[n]} to see if we actually have a value or not
                        DebugTrap.checkCondition(pr != null);
                        if (pr != null)
                            rtn = new StringBuffer(pr.value == null ? "" : pr.value.toString());
                        replaceNodeIndexes(rtn, tag.getAttribute("var"), it, quote, escape);
                    }
                }
            }

            String rs = rtn.toString();
            if ((!escape) && (rs.indexOf("${") != -1))
                throw new DataSourceException("unknown ${...} variable in select " + rs, 5);
            return rs;
        }
        catch (SQLException ex) {
            throw new DataSourceException("Could not convert tag: " + text, ex, 1);
        }
    }

    /**
     * returned with resolveColumn.
     */
    private class ParseRtn {
        public Object value;
        public boolean found = true;

        public ParseRtn(Object value) {
            this.value = value;
        }
    }

    /**
     * if single variable uses column name, replace an occurances of the column in this node in the variable itself.
     *
     * @param rtn string to replace variables in.
     * @param var name of variable to replace columns in.
     * @param rs current result set.
     * @param parent parent iterator pointing to this node.
     * @param quote if true, put the value in double quotes.
     * @param escape if true, escape the value for the database.
     * @return value of the column found, otherwise null.
     */
    private ParseRtn resolveColumn(StringBuffer rtn, String var, ResultSet rs, DataSourceIterator parent,
        boolean quote, boolean escape)
        throws DataSourceException, SQLException {
        int startvar;
        String svar = "${" + var;

        // now loop through starting with each column
        for(startvar = 0; (startvar = indexOf(rtn, svar, startvar)) != -1; startvar++) {
            int endvar = indexOf(rtn, "}", startvar + 1);
            if (endvar == -1)
                break;

            char sep = rtn.charAt(startvar + svar.length());
            if ((sep != '.') && (sep != '}') && (sep != '['))
                continue;

            ParseRtn rtnC = new ParseRtn("");
            String what = rtn.substring(startvar + svar.length(), endvar);
            if (what.length() == 0) {
                throw new DataSourceException("Cannot use just ${" + var + "} in JdbcDataSource", 5);
            }
            else if (what.startsWith(".columnNames[")) {
                // find the right column to use
                rtnC.value = rs.getMetaData().getColumnName(Integer.parseInt(what.substring(13, what.length() - 1)));
            }
            else {
                int idx = 0;
                int node = 0; // which node to look in
                if (what.startsWith("[")) {
                    int tmp = what.indexOf(']');
                    idx = Integer.parseInt(what.substring(1, tmp));
                    what = what.substring(tmp + 1);
                }
                if (what.startsWith("[")) {
                    int tmp = what.indexOf(']');
                    node = idx;
                    idx = Integer.parseInt(what.substring(1, tmp));
                    what = what.substring(tmp + 1);
                }
                if (what.startsWith(".")) {
                    node = idx;
                    idx = rs.findColumn(what.substring(1, what.length()));
                }
                else if (what.length() > 0)
                    throw new DataSourceException("Illegal tag in " + rtn.toString(), 5);

                boolean nulled = false;
                if (parent != null) {
                    DataSourceNode dsNode = parent.getNode(node);
                    if (dsNode == null) {
                        nulled = true;
                        rtnC.value = null;
                    }
                    else {
                        rs = (ResultSet) dsNode.getIterator().getResultSet();
                    }
                }
                if (!nulled)
                    rtnC.value = rs.getObject(idx);
            }
            if (escape) {
                if (rtnC.value == null)
                    rtnC.value = "";
                else
                    rtnC.value = rtnC.value.toString();
            }

            // if null (or a non-string) and all the variable, return null (well, a blank String).
            if (!(rtnC.value instanceof String)) {
                if ((startvar == 0) && (endvar + 1 >= rtn.length()))
                    return rtnC;
                if (rtnC.value == null)
                    rtnC.value = "";
                else
                    rtnC.value = rtnC.value.toString();
            }

            // now add column. But ensure we don't have special chars in it.
            if (quote && (rtnC.value instanceof String)) {
                StringBuffer val2 = new StringBuffer((String) rtnC.value);
                int idx = 0;
                while ((idx = indexOf(val2, "\"", idx)) != -1) {
                    val2.replace(idx, idx + 1, "\\\"");
                    idx += 2;
                }
                val2.insert(0, '\"');
                val2.append('\"');
                rtnC.value = val2.toString();
            }

            replaceToken(rtn, rtn.substring(startvar, endvar + 1), (String) rtnC.value, escape, !var.startsWith("_"));
        }

        return null;
    }

    /**
     * replace each ${@var[n]} with true or false depending on whether node n exists.
     */
    private void replaceNodeIndexes(StringBuffer rtn, String var, DataSourceIterator parent, boolean quote,
        boolean escape) {
        String pfx = "${@" + var + "[";
        int startvar = 0;
        while ((startvar = indexOf(rtn, pfx, startvar)) != -1) {
            int endvar = indexOf(rtn, "]}", startvar + 1);
            if (endvar == -1)
                break;

            String rsTxt;
            String node = rtn.substring(startvar + pfx.length(), endvar);
            DataSourceNode dsNode = parent.getNode(Integer.parseInt(node));
            if (dsNode == null)
                rsTxt = "false";
            else
                rsTxt = "true";
            if (quote)
                rsTxt = "\"" + rsTxt + "\"";
            replaceToken(rtn, rtn.substring(startvar, endvar + 2), rsTxt, escape, !var.startsWith("_"));
            startvar = endvar;
        }
    }

    /**
     * replace all instances of token with find within str with replace.
     *
     * @param str StringBuffer to parse & alter.
     * @param find the token to find within str.
     * @param replace what we will replace the token with.
     * @param escape together with quote, escape replace for the database.
     * @param quote together with escape, escape replace for the database.
     */
    private void replaceToken(StringBuffer str, String find, String replace, boolean escape, boolean quote) {
        // if requested, replace any bad characters like ' with SQL escapes
        if (escape && quote) {
            StringBuffer rs2 = new StringBuffer();
            char c2;

            for(int i = 0; i < replace.length(); i++) {
                switch (databaseType) {
                    case 2: // oracle
                        DebugTrap.check();
                        c2 = replace.charAt(i);
                        switch (c2) {
                            case '\'':
                                DebugTrap.check();
                                rs2.append("''");
                                break;
                            case '%':
                                DebugTrap.check();
                                rs2.append("\\%");
                                break;
                            case '\\':
                                DebugTrap.check();
                                rs2.append("\\\\");
                                break;
                            default:
                                DebugTrap.check();
                                rs2.append(c2);
                        }
                        break;
                    case 3: // db2
                        DebugTrap.check();
                        switch (replace.charAt(i)) {
                            case '\'':
                                DebugTrap.check();
                                rs2.append("''");
                                break;
                            case '\"':
                                DebugTrap.check();
                                rs2.append("\"\"");
                                break;
                            case '?':
                                DebugTrap.check();
                                rs2.append("\\?");
                                break;
                            case '_':
                                DebugTrap.check();
                                rs2.append("\\_");
                                break;
                            case '%':
                                DebugTrap.check();
                                rs2.append("\\%");
                                break;
                            case '\\':
                                DebugTrap.check();
                                rs2.append("\\\\");
                                break;
                            default:
                                DebugTrap.check();
                                rs2.append(replace.charAt(i));
                                break;
                        }
                        break;
                    case 4: // MySql
                        DebugTrap.check();
                        switch (replace.charAt(i)) {
                            case '\"':
                                DebugTrap.check();
                                rs2.append("\\\"");
                                break;
                            case '\'':
                                DebugTrap.check();
                                rs2.append("\\'");
                                break;
                            case '_':
                                DebugTrap.check();
                                rs2.append("\\_");
                                break;
                            case '%':
                                DebugTrap.check();
                                rs2.append("\\%");
                                break;
                            case '\\':
                                DebugTrap.check();
                                rs2.append("\\\\");
                                break;
                            default:
                                DebugTrap.check();
                                rs2.append(replace.charAt(i));
                                break;
                        }
                        break;
                    case 1: // SqlServer
                        switch (replace.charAt(i)) {
                            case '_':
                                rs2.append("[_]");
                                break;
                            case '[':
                                rs2.append("[[]");
                                break;
                            case '%':
                                rs2.append("[%]");
                                break;
                            case '\'':
                                rs2.append("''");
                                break;
                            default:
                                rs2.append(replace.charAt(i));
                                break;
                        }
                        break;
                    case 0: // any
                    case 5: // Excel
                    default:
                        DebugTrap.check();
                        rs2.append(replace.charAt(i));
                        break;
                }
            }
            replace = rs2.toString();
        }

        // now loop for and replace each instance of find with replace
        int i = 0; // index into string the we have served up already
        int idx = 0; // idx = either -1 (done) or a found position.
        while ((idx = indexOf(str, find, i)) != -1) {
            str.replace(idx, idx + find.length(), replace);
            i = idx + replace.length() - 1; // cursor after the replaced char
        }
    }

    /**
     * IndexOf() on a StringBuffer.
     *
     * @param sb StringBuffer to search
     * @param look String to find.
     * @return -1 if find not found, otherwise position of find within str.
     */
    private static int indexOf(StringBuffer sb, String look) {
        String str = sb.toString();
        return str.indexOf(look);
    }

    /**
     * StringBuffer implementation IndexOf() from given spot.
     *
     * @param sb StringBuffer to search
     * @param look String to find.
     * @param i index in sb to start looking from.
     * @return -1 if find not found, otherwise position of find within str.
     */
    private static int indexOf(StringBuffer sb, String look, int i) {
        String str = sb.toString();
        int n = str.indexOf(look, i);
        return n;
    }

    /** our specific class for nodes with JDBC. */
    protected class JdbcNode implements DataSourceNode {
        private JdbcIterator iterator = null;

        /**
         * handle an OutTag (they have already checked the node exists via the checkNode call). Returns the bitmap
         * via a Stream.
         *
         * @param tag tag that called this function.
         * @return a Stream opened to read from the bitmap.
         */
        public InputStream getBitmap(OutTag tag, DataSourceNode[] ds)
            throws DataSourceException {

            if (tag.getMode() == 2)
                throw new DataSourceException("Out tag cannot do evaluate= for a bitmap", 1);

            else if (tag.getMode() == 1) {
                // value="${var.column}" reads the column of a query or forEach variable.
                if (!tag.getNode().startsWith("${") || !tag.getNode().endsWith("}") || (tag.getNode().indexOf('.') == -1))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
                ResultSet rs = null;
                int idx = tag.getNode().indexOf('.');
                String query = tag.getNode().substring(2, idx);
                QueryVars vars = (QueryVars) queries.get(query);
                if (vars == null) {
                    // nope. Walk up the ds tree.
                    for (int iNode = ds.length - 1; iNode > 0; iNode--) {
                        DataSourceIterator it = ds[iNode - 1].getIterator();
                        if (it == null)
                            continue;
                        ForEachTag tag2 = it.getTag();
                        if (tag2 == null)
                            continue;
                        if (tag2.getAttribute("var").equals(query)) {
                            rs = (ResultSet) it.getResultSet();
                            break;
                        }
                    }
                    if (rs == null)
                        throw new DataSourceException("Out tag var " + tag.getNode().substring(2, tag.getNode().length() - 1) + " not found", 5);
                }
                else {
                    rs = vars.getResultSet2();
                }
                try {
                    InputStream is = rs.getBinaryStream(tag.getNode().substring(idx + 1, tag.getNode().length() - 1));
                    if (is == null)
                        throw new DataSourceException("Could not get image from " + tag.getNode(), 6);
                    byte[] data = FileUtil.readAll(is);
                    return new ByteArrayInputStream(data);
                }
                catch (SQLException ex) {
                    throw new DataSourceException("Could not get image from " + tag.getNode(), ex, 6);
                }
                catch (IOException ex) {
                    throw new DataSourceException("Could not get image from " + tag.getNode(), ex, 6);
                }
            }

            // its a function/constant
            byte[] data;
            data = getBinaryValue(tag, ds);
            if ((data == null) || (data.length == 0))
                return null;
            return new ByteArrayInputStream(data);
        }

        /**
         * handle an EscapeTag (they have already checked the node exists via the checkNode call). Works on strings
         * only.
         *
         * @param tag tag that called this function.
         * @return the resulting string.
         */
        public String getEscape(EscapeTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            Object rtn = getValue(tag, ds);
            return rtn.toString();
        }

        /**
         * handle a FunctionTag (they have already checked the node exists via the checkNode call). Works on strings
         * and Map entries.
         *
         * @param tag tag that called this function.
         * @param ds nodes we are currently within.
         * @return the resulting object.
         */
        public Object[] getFunction(FunctionTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            ArrayList result = new ArrayList();
            String cmd = null;
            try {
                Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    s.setQueryTimeout(queryTimeout);
                Object oCmd = parse(tag.getNode(), ds, false, true);
                cmd = oCmd.toString();
                ResultSet rs;
                rs = s.executeQuery(cmd);
                while (rs.next()) {
                    result.add(rs.getObject(1));
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                s.close();
            }
            catch (SQLException ex) {
                logger.warn("getFunction select=" + cmd, ex);
                throw new DataSourceException("Error on getFunction(" + tag.getNode() + ")", ex, 1);
            }
            Object[] rtn = result.toArray();
            if (tag.getAttribute("var").length() > 0)
                mapEntries.put(tag.getAttribute("var"), tag.formatText(rtn, LocaleUtil.getLocale(), false));
            return rtn;
        }

        /**
         * handle a HtmlTag (they have already checked the node exists via the checkNode call). Works on strings
         * only.
         *
         * @param tag tag that called this function.
         * @return the resulting string.
         */
        public String getHtml(HtmlTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            Object rtn = getValue(tag, ds);
            return rtn.toString();
        }

        /**
         * handle a ImportTag (they have already checked the node exists via the checkNode call). Works on strings
         * only.
         *
         * @param tag tag that called this function.
         * @return the resulting string.
         */
        public String getImport(ImportTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            if (tag.getMode() == 0) {
                Object rtn = getValue(tag, ds);
                return rtn.toString();
            }
            else {
                Object rtn = parse(tag.getNode(), ds, false, false);
                return asString(rtn);
            }
        }

        /**
         * handle a LinkTag (they have already checked the node exists via the checkNode call). Works on strings
         * only.
         *
         * @param tag tag that called this function.
         * @return the resulting string.
         */
        public String getLink(LinkTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            Object rtn = getValue(tag, ds);
            return rtn.toString();
        }

        /**
         * handle a OutTag (they have already checked the node exists via the checkNode call). Works on strings
         * only.
         *
         * @param tag tag that called this function.
         * @return the resulting text.
         */
        public Object getOut(OutTag tag, DataSourceNode[] ds, Locale inLoc)
            throws DataSourceException {
            Object rtn;

            if (tag.getMode() != 0) {
                rtn = parse(tag.getNode(), ds, false, false);
                if (tag.getMode() == 2)
                    rtn = SimpleEvaluator.evaluate(asString(rtn), null);
                if (tag.getAttribute("var").length() > 0)
                    mapEntries.put(tag.getAttribute("var"), rtn);
                return rtn;
            }

            rtn = getValue(tag, ds);
            if ((rtn == null) || (rtn.toString().length() == 0)) {
                if (tag.containsAttribute("default"))
                    rtn = tag.getAttribute("default");
            }
            if ((rtn != null) && (rtn.toString().length() != 0) || isExistingNode(tag, ds)) {
                if (tag.getAttribute("var").length() > 0)
                    mapEntries.put(tag.getAttribute("var"), rtn);
                return rtn;
            }
            // remove from varmap if it is there (random cases where user set it could leave it set wrong)
            if (tag.getAttribute("var").length() > 0)
                mapEntries.remove(tag.getAttribute("var"));
            return null;
        }

        /**
         * handle a OutTag  (if tag.getType()=="BITMAP").
         *
         * @param tag tag that called this function.
         * @param ds DataSourceTree for general use.
         * @return the stream to read the data from.
         */
        public NamedStream getOutStream(OutTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            if (tag.getMode() != 0) {
                String rtn = asString(parse(tag.getNode(), ds, false, false));
                if (tag.getMode() == 2)
                    rtn = SimpleEvaluator.evaluate(rtn, null).toString();
                return new NamedStream(new ByteArrayInputStream(rtn.getBytes()), System.getProperty("file.encoding"));
            }
            // its a function/constant
            byte[] data;

            data = getBinaryValue(tag, ds);
            if ((data == null) || (data.length == 0)) {
                return new NamedStream(null, null);
            }
            return new NamedStream(new ByteArrayInputStream(data), System.getProperty("file.encoding"));
        }

        /**
         * handle a ChartTag (they have already checked the node exists via the checkNode call)..
         *
         * @param tag tag that called this function.
         * @param ds DataSourceTree for general use.
         * @param inLoc the Locale requested for this output.
         * @return data needed for making a chart.
         */
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] ds, java.util.Locale inLoc)
            throws DataSourceException {
            return new ChartDataImpl(this, tag, ds, inLoc).getData();
        }

        /** return a cursor into a Node: the result set of this node's iterator.
         *
         * @return a cursor that can be used to get the Node's object again.
         */
        public Object getCursor() throws DataSourceException {
            return iterator.resultSet;
        }

        /** see if the node exists in this context. Query errors (from select statements) are reported in the log
         * and a DataSourceException thrown.
         *
         * @return true if the node exists.
         */
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            String cmd = null;
            boolean isQuery;
            switch (tag.getXmlType()) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 13:
                    isQuery = true;
                    break;
                case 10:
                case 12:
                    isQuery = tag.getMode() == 0;
                    break;
                default:
                    isQuery = false;
                    break;
            }
            if (isQuery) {
                // run the select and see if it returns a row
                try {
                    Object oCmd = parse(tag.getNode(), ds, false, true);
                    if (oCmd == null)
                        return false;
                    cmd = oCmd.toString();
                    Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (queryTimeout >= 0)
                        s.setQueryTimeout(queryTimeout);
                    ResultSet rs = s.executeQuery(cmd);
                    boolean rtn = rs.next();
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    s.close();
                    return rtn;
                }
                catch (java.sql.SQLException ex) {
                    logger.warn("isExistingNode select=" + cmd, ex);
                    throw new DataSourceException("isExistingNode(" + tag.getNode() + ")", ex, 1);
                }
            }

            // otherwise the node exists if all its variables resolve
            Object val = parse(tag.getNode(), ds, false, false);
            if (val == null)
                return tag.containsAttribute("default");
            return val.toString().indexOf("${") == -1;
        }

        /** run the passed string thru the SimpleEvaluator.evaluateBoolean() function. Used to parse test= attributes.
         *
         * @param str string to evaluate.
         * @param ds nodes we are currently within.
         * @return result of evaluation.
         */
        public boolean evaluate(String str, DataSourceNode[] ds)
            throws DataSourceException {
            DebugTrap.check();
            str = asString(parse(str, ds, true, false));
            return SimpleEvaluator.evaluateBoolean(str, null);
        }

        /** see if the node to display exists or not (used for IfTag). Just like a function, we actually only err when
         * given a bad test string.
         *
         * @param tag The tag that called this function.
         * @param ds The node that this tag resides in.
         * @return true of the node is to be displayed, false if not.
         */
        public boolean isIf(IfTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            if (tag.getMode() == 1) {
                // turn the true()/false() markers into plain boolean literals before evaluating.
                StringBuffer tmp = new StringBuffer(asString(parse(tag.getNode(), ds, true, false)));
                int pos;
                while ((pos = indexOf(tmp, "true()")) != -1)
                    tmp.replace(pos, pos + 6, " true ");
                while ((pos = indexOf(tmp, "false()")) != -1)
                    tmp.replace(pos, pos + 7, " false ");
                return SimpleEvaluator.evaluateBoolean(tmp.toString(), null);
            }
            // get the node as-is and see if there are results or not
            String node = null;
            try {
                node = asString(parse(tag.getNode(), ds, false, true));
                if ((node == null) || (node.length() == 0))
                    return false;
                Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    s.setQueryTimeout(queryTimeout);
                ResultSet rs = s.executeQuery(node);
                boolean rtn = true;
                if (!(rs.next()))
                    rtn = false;
                else if (tag.getAttribute("notEmpty").equals("true")) {
                    String val = rs.getString(1);
                    if (val == null)
                        rtn = false;
                    else
                        rtn = val.length() > 0;
                }
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                s.close();
                return rtn;
            }
            catch (java.sql.SQLException ex) {
                logger.warn("isIf select=" + node, ex);
                throw new DataSourceException("isIf(" + tag.getNode() + ")", ex, 1);
            }
        }

        /** return a iterator for all the sub-nodes of this node in the tree under context.
         *
         * @param tag tag describing the iteration desired.
         * @param nodes the current node arry (except for the ForEach node).
         * @return an iterator to traverse thru the subnodes. Use getNode(0) on that iterator to create a new
         *   set of DataSourceNodes to filter on.
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes)
            throws DataSourceException {
            iterator = new JdbcIterator(tag, nodes);
            return iterator;
        }

        /**
         * return the different iterator we are currently parsing.
         *
         * @return the current iterator.
         */
        public DataSourceIterator getIterator() {
            return iterator;
        }

        /** not supported. */
        public MetaDataElement[] getMetaData(BaseTag tag, int maxLevels, DataSourceNode[] nodes) throws DataSourceException {
            throw new DataSourceException("getMetaData not supported", 0);
        }

        /**
         * not supported.
         */
        public Object getForEach(ForEachTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            throw new DataSourceException("getForEach not supported", 0);

        }

        /**
         * return the select unchanged.
         *
         * @return same select.
         */
        public String adjustSelect(String select, DataSourceNode[] ds)
            throws DataSourceException {
            return select;
        }

        /**
         * not supported.
         */
        public Object getQuery(QueryTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            throw new DataSourceException("getQuery not supported", 0);
        }

        /**
         * not supported.
         */
        public String getSet(SetTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            throw new DataSourceException("getSet not supported", 0);
        }

        /** see if this is a select statement or not. Leading and trailing spaces are ignored. */
        public boolean isSelect(String select) {
            select = select.toLowerCase().trim();
            return select.startsWith("select ") || select.startsWith("count ");
        }

        /**
         * process the QueryTag.
         */
        public void addQuery(QueryTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            String cmd = null;
            try {
                if (queries.containsKey(tag.getAttribute("var"))) {
                    QueryVars q = (QueryVars) queries.remove(tag.getAttribute("var"));
                    q.getResultSet2().close();
                    q.getStatement().close();
                }
                if (tag.getNode().length() == 0)
                    return; // nothing else to do. Variable is removed or nothing defined.
                cmd = parse(tag.getNode(), ds, false, true).toString();
                if (cmd.length() > 0) {
                    Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (queryTimeout >= 0)
                        s.setQueryTimeout(queryTimeout);
                    ResultSet rs = s.executeQuery(cmd);
                    boolean rows = rs.next();
                    queries.put(tag.getAttribute("var"), new QueryVars(s, rs, rows));
                }
            }
            catch (java.sql.SQLException ex) {
                logger.warn("addQuery select=" + cmd, ex);
                throw new DataSourceException("addQuery(" + tag.getNode() + ")", ex, 1);
            }
        }

        /**
         * process the addSet.
         */
        public void addSet(SetTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            if (tag.getNode().length() > 0) {
                Object rtn = parse(tag.getNode(), ds, false, false);
                if (tag.getMode() == 1) {
                    String rtn2 = asString(rtn);
                    String varval = "${" + tag.getAttribute("var") + "}";
                    if (rtn2.indexOf(varval) != -1)
                        throw new DataSourceException("You cannot use " + varval + " when creating the variable " + varval, 5);
                    rtn = SimpleEvaluator.evaluate(rtn2, null).toString();
                }
                if (mapEntries.containsKey(tag.getAttribute("var")))
                    mapEntries.remove(tag.getAttribute("var"));
                mapEntries.put(tag.getAttribute("var"), rtn);
            }
            else
                // an empty node removes the variable
                mapEntries.remove(tag.getAttribute("var"));
        }

        /**
         * return the object as a String, "" for null.
         */
        private String asString(Object val) {
            if (val == null)
                return "";
            return val.toString();
        }

        /**
         * handle an Out (they have already checked the node exists via the checkNode call). In value mode the
         * node is run as a select and the first column of the first row is returned.
         *
         * @param tag tag that called this function.
         * @return the resulting object.
         */
        private Object getValue(BaseTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            Object rtn = null;
            try {
                rtn = parse(tag.getNode(), ds, false, tag.getMode() == 0);
                if ((rtn == null) || (rtn.toString().length() == 0))
                    return rtn;
                if (tag.getMode() != 0)
                    return rtn;

                Statement s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    s.setQueryTimeout(queryTimeout);
                ResultSet rs = s.executeQuery(rtn.toString());
                if (!(rs.next())) {
                    rs.close();
                    s.close();
                    return null;
                }
                Object v = rs.getObject(1);
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                s.close();
                return v;
            }
            catch (java.sql.SQLException ex) {
                logger.warn("getValue select=" + rtn, ex);
                throw new DataSourceException("Error on executeQuery(" + tag.getNode() + ")", ex, 1);
            }
        }

        /**
         * run the node as a select and return the first column of the first row as bytes.
         *
         * @param tag tag that called this function.
         * @return the data, null if there is none.
         */
        private byte[] getBinaryValue(BaseTag tag, DataSourceNode[] ds)
            throws DataSourceException {
            String select = null;
            try {
                Statement s;
                s = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    s.setQueryTimeout(queryTimeout);
                select = parse(tag.getNode(), ds, false, true).toString();
                ResultSet rs;
                rs = s.executeQuery(select);
                if (!(rs.next())) {
                    rs.close();
                    s.close();
                    return null;
                }
                InputStream in = rs.getBinaryStream(1);
                if (in == null) {
                    rs.close();
                    s.close();
                    return null;
                }
                byte[] rtn = FileUtil.readAll(in);
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                s.close();
                return rtn;
            }
            catch (java.sql.SQLException ex) {
                logger.warn("getBinaryValue select=" + select, ex);
                throw new DataSourceException("Error on executeQuery(" + tag.getNode() + ")", ex, 6);
            }
            catch (java.io.IOException ex) {
                logger.warn("getBinaryValue select=" + select, ex);
                throw new DataSourceException("Error on executeQuery(" + tag.getNode() + ")", ex, 6);
            }
        }

        /** close the node (freeing all resources created). The interface is still valid, just all data is cleared. */
        public void close() throws DataSourceException {
            if (iterator != null) {
                iterator.close();
                iterator = null;
            }
        }

        /** the nodes of an iterator that points to a JdbcNode of the JdbcDataSource. */
        protected class JdbcIterator implements DataSourceIterator {
            private ResultSet resultSet;
            private Statement statement;
            private int index; // starts at -1 and increments
            private int count; // starts at 0 and increments
            private ForEachTag tag = null;
            private int lastRow;
            private boolean pendingFirst;
            private boolean firstRowExists;

            public JdbcIterator(ForEachTag tag, DataSourceNode[] ds) throws DataSourceException {
                String select = tag.getNode();
                this.tag = tag;
                count = 0;
                try {
                    select = parse(tag.getNode(), ds, false, true).toString();
                    statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (queryTimeout >= 0)
                        statement.setQueryTimeout(queryTimeout);
                    resultSet = statement.executeQuery(select);

                    int start = tag.containsAttribute("begin") ? Integer
                        .parseInt(tag.getAttribute("begin")) : 0;
                    int step = tag.containsAttribute("step") ? Integer
                        .parseInt(tag.getAttribute("step")) : 1;
                    if (step != 1) {
                        if (resultSet.last()) {
                            lastRow = resultSet.getRow();
                            resultSet.beforeFirst();
                        }
                    }
                    else {
                        lastRow = -1;
                    }

                    index = -1;
                    while (index < start) {
                        firstRowExists = resultSet.next();
                        if (!firstRowExists) {
                            index = start;
                            break;
                        }
                        index++;
                    }
                    if (firstRowExists)
                        // the first row is read but not yet handed out by next()
                        pendingFirst = true;
                    else
                        pendingFirst = false;
                }
                catch (SQLException ex) {
                    logger.warn("JdbcIteratorselect=" + select, ex);
                    throw new DataSourceException("JdbcIterator select=" + select, ex, 1);
                }
            }

            /** 
             * return the tag that is being iterated over.
             * 
             * @return the tag that is being iterated over.
             */
            public ForEachTag getTag() {
                return tag;
            }

            /** return true if iterator has more elements. */
            public boolean hasNext() {
                if (!firstRowExists && !pendingFirst)
                    return false; // there are no rows in the table.
                if (pendingFirst && firstRowExists)
                    return true; // we propably haven't called next() yet.
                int step = tag.containsAttribute("step") ? Integer
                    .parseInt(tag.getAttribute("step")) : 1;
                int end = tag.containsAttribute("end") ? Integer
                    .parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;
                if (index + step > end)
                    return false; // next row will be past the end tag
                if (lastRow != -1) {
                    if (index + step >= lastRow)
                        return false; // next row will be past the last row
                }
                try {
                    return !resultSet.isLast() && !resultSet.isAfterLast();
                }
                catch (SQLException ex) {
                    logger.error("JdbcDataSource rs.isLast()", ex);
                    return false;
                }
            }

            /** return the next node. Throws NoSuchElementException if no more are available. */
            public Object next() {
                try {
                    int step = tag.containsAttribute("step") ? Integer
                        .parseInt(tag.getAttribute("step")) : 1;
                    count++;
                    if (pendingFirst)
                        pendingFirst = false;
                    else {
                        int d = step - ((resultSet.getRow() - 1) - index);
                        for(int i = 0; i < d; i++)
                            if (!resultSet.next())
                                throw new NoSuchElementException("Tried to read past end of ResultSet");
                        index += step;
                    }

                    return new JdbcNode();
                }
                catch (SQLException ex) {
                    logger.warn("JdbcDataSource rs.next()", ex);
                    throw new NoSuchElementException("JdbcDataSource rs.next(): " + ex);
                }
            }

            /** get the node n rows after the current index, moving the cursor to it. Only 0..step-1 is
             * permitted.
             *
             * @param n the index of the Node to get (i.e. a value from 0..step-1).
             * @return the node that was requested. null if there is no such node (i.e. the table
             *   ended).
             */
            public DataSourceNode getNode(int n) {
                int step = tag.containsAttribute("step") ? Integer
                    .parseInt(tag.getAttribute("step")) : 1;
                AssertException._assert((n >= 0) && (n < step));
                try {
                    if (index+n+1 == resultSet.getRow()) {
                        JdbcNode node = new JdbcNode();
                        node.iterator = this;
                        return node;
                    }
                    if (index+n+1 > lastRow)
                        return null;
                    while (index+n+1 > resultSet.getRow())
                        if (!resultSet.next())
                            throw new NoSuchElementException("Tried to read past end of ResultSet");
                    while (index+n+1 < resultSet.getRow())
                        if (!resultSet.previous())
                            throw new NoSuchElementException("Tried to read past begining of ResultSet");
                    JdbcNode node = new JdbcNode();
                    node.iterator = this;
                    return node;
                }
                catch (SQLException ex) {
                    logger.warn("JdbcDataSource rs.getNode()", ex);
                    throw new NoSuchElementException("JdbcDataSource rs.getNode(): " + ex);
                }
            }

            /** not supported. */
            public void remove()
                throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            /** return the index of the current element (the one last returned from next(). */
            public int getIndex() {
                return index;
            }

            /** return the count of the current element (the one last returned from next(). */
            public int getCount() {
                return count;
            }

            /** return true if this Node is the first one in the iterator. */
            public boolean isFirst() {
                return count == 1;
            }

            /** return true if this Node is the last one in the iterator. */
            public boolean isLast() throws DataSourceException {
                return (!hasNext());
            }

            /** close the iterator (freeing all resources created). */
            public void close() throws DataSourceException {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                    statement.close();
                }
                catch (SQLException ex) {
                    logger.warn("JdbcDataSource close", ex);
                    throw new DataSourceException("JdbcDataSource close", ex, 6);
                }
            }

            public Object getResultSet() throws DataSourceException {
                return resultSet;
            }

        }
    }

    /** use as the variables in the query map. */
    private static class QueryVars {
        private Statement statement;
        private ResultSet resultSet;
        private boolean hasRows;

        public QueryVars(Statement statement, ResultSet resultSet, boolean hasRows) {
            this.statement = statement;
            this.resultSet = resultSet;
            this.hasRows = hasRows;
        }

        public Statement getStatement() {
            return statement;
        }

        public ResultSet getResultSet2() {
            return resultSet;
        }

        /** true if the result set has at least one row (it is then positioned on the first one). */
        public boolean hasRows() {
            return hasRows;
        }
    }
}
