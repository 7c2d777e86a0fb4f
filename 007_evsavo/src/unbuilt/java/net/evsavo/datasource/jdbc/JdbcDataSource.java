package net.evsavo.datasource.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Random;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.ParsedQuery;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.callback.CallbackRegistry;
import net.evsavo.util.FileNames;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * A datasource that runs SQL queries over a JDBC connection.
 */
public class JdbcDataSource extends net.evsavo.datasource.abstract_datasource.AbstractDataSource {

    /**
     * An instance to use when generating a parameter name.
     */
    private static final Random rnd = new Random();

    // values for syntax
    private int syntax = 0;
    /**
     * A syntax of 0 means the database product was not recognized.
     */
    private static final int SYNTAX_SQLSERVER = 1;
    private static final int SYNTAX_ORACLE = 2;
    private static final int SYNTAX_DB2 = 3;
    private static final int SYNTAX_MYSQL = 4;
    private static final int SYNTAX_EXCEL = 5;


    /**
     * If the datasource created the connection, we close it when the datasource is closed. If the user provided it, we don't.
     */
    protected boolean closeConnOnExit = false;

    private int timeout = -1;
    private int paramMode = 1;
    private boolean quoteParamCheck = true;
    private int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    private static Logger log = Logger.getLogger(JdbcDataSource.class);

    private JdbcQueryHelper queryHelper;

    @Override
    public String getDatasourceName() {
        return "sql";
    }

    /**
     * Replaces the $[dataSetName] reference in the query with the data set's query (in parentheses if the query is a select),
     * followed by the data set name as its alias.
     *
     * @param dataSetQuery The query of the data set.
     * @param query        The query that references the data set.
     * @param dataSetName  The name of the data set.
     * @return The combined query.
     */
    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {

        // The parentheses depend on whether the referencing query, not the data set query, starts
        // with "select". The check is case-insensitive and does not skip leading spaces. For
        // example, query "select * from $[orders]" with data set query "select * from o" becomes
        // "select * from (select * from o) orders". Every occurrence of "$[orders]" is replaced.
        boolean isDataSetSubQuery = query.toLowerCase().startsWith("select");
        StringBuilder nameBuilder = new StringBuilder("$[");
        nameBuilder.append(dataSetName);
        nameBuilder.append("]");

        StringBuilder dataSetClauseBuilder = new StringBuilder();
        if (isDataSetSubQuery) {
            dataSetClauseBuilder.append("(");
        }
        dataSetClauseBuilder.append(dataSetQuery);
        if (isDataSetSubQuery) {
            dataSetClauseBuilder.append(")");
        }
        dataSetClauseBuilder.append(" ");
        dataSetClauseBuilder.append(dataSetName);

        return query.replace(nameBuilder.toString(), dataSetClauseBuilder.toString());
    }

    public static class JdbcSelect {
        public Object select;
        public List parameters;

        /**
         * parameters is never null after either constructor.
         */
        private JdbcSelect() {
            super();

            parameters = new ArrayList();
        }

        public JdbcSelect(Object res) {
            super();

            select = res;
            parameters = new ArrayList();
        }

        @Override
        public String toString() {
            // Returns null, not "null", when there is no select.
            return select == null ? null : select.toString();
        }
    }

    /**
     * See if user wants to approve, deny, or modify the select (message gets called at parse time).
     *
     * @param xmlTag The select XML tag.
     * @throws DataSourceException If the callback rejects the select.
     */
    @Override
    public void approveDenyModifySelect(BaseTag xmlTag) throws DataSourceException {

        // Without a registered handler the select is left unchanged. Otherwise the tag's node is
        // replaced by whatever the callback returns.
        if (CallbackRegistry.handler == null)
            return;

        xmlTag.setNode((String) CallbackRegistry.modifySelect(xmlTag.getNode(), this, xmlTag));

    }

    /**
     * Supporting method for JdbcUpDataSource etc - set a new connection.
     *
     * @param conn The new connection to set.
     */
    protected void setConnection(Connection conn) {
        // Uses the timeout and result set type values current at the time of the call. The
        // close-on-exit flag is not changed.
        queryHelper = new JdbcQueryHelper(conn, log, timeout, resultSetType, this);
    }

    /**
     * A node of this datasource: the root or a row of a result set.
     */
    public class JdbcNode extends AbstractDataSourceNode {

        private List<String> switchNames = new ArrayList<String>();

        /**
         * Create the root node.
         *
         * @param dataSource The parent.
         */
        public JdbcNode(net.evsavo.datasource.abstract_datasource.AbstractDataSource dataSource) {
            super(dataSource);
        }


        /**
         * Create a node for a row in an result set.
         *
         * @param dataSource The parent.
         * @param resultRow  The row.
         */
        private JdbcNode(AbstractDataSource dataSource, IDataSourceResultRow resultRow) {
            super(dataSource);
            this.resultRow = resultRow;
        }

        /**
         * Return true if we have a test at the beginning (if this was an if tag).
         *
         * @param tag   The if tag.
         * @param stack The state of all current loops (forEach tags), from current to outermost loop, each
         *              with the full contents of that loop.
         * @return true if it is an if and true.
         * @throws DataSourceException If anything goes wrong.
         */
        @Override
        protected boolean _isIf(BaseTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
            String tagType = tag.getAttribute("type");

            try {

                try {

                    // see if using notEmpty option.
                    String notEmpty = tag.getAttribute("notEmpty");
                    if (notEmpty.equals("true"))
                        return super._isIf(tag, stack, macroState);

                    // Query mode 1 is treated as mode 0, so the text is then cleaned and parsed as
                    // a plain query.
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    if (queryMode == 1)
                        queryMode = 0;

                    String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                    // if a macro, run it.
                    if (queryMode == 2)
                        return MacroEvaluator.evaluateBoolean("=" + query, null, this, stack, Locale.getDefault(), macroState);

                    if (queryMode == 1)
                        return MacroEvaluator.evaluateBoolean("'" + query, null, this, stack, Locale.getDefault(), macroState);


                    ParsedQuery pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
                    Object value = null;
                    if (pq != null)
                        value = pq.getResult(true);

                    // special case - if the result is a result set, it means they may be having an if with a $[region] in it...
                    if (((value instanceof IDataSourceResultSet)) && (((IDataSourceResultSet) value).getFirst() != null))
                        return true;

                    value = drillDownToVal(value, tagType);
                    // A missing value is false, and a Boolean result is used as it is. Only other
                    // non-null values reach the parameter-mode test below.
                    if (value == null)
                        return false;

                    if (value instanceof Boolean)
                        return (Boolean) value; // the result may be a boolean.

                    if (!tag.getAttribute("notEmpty").equals("true")) {
                        // false if the first parameter is in mode 3
                        if (((VarResults) pq.getParameters().get(0)).getMode() == 3)
                            return false;
                        else
                            return true;
                    } else {
                        // see if the set is mt - hard since it could be a select (ResultSet) or a csv string).
                        if (!JdbcDataSource.this.getQueryHelper().isValidSet(value))
                            return false;

                        // don't freak if not a string - someone could be checking one of those nifty calculated columns.
                        return value != null && value.toString().length() != 0;
                    }

                } catch (IllegalArgumentException iae) {
                    // Turns an IllegalArgumentException into a DataSourceException that carries
                    // the tag text, using toString() when toText() fails. The outer catch then
                    // adds the tag and stack details to it like any other DataSourceException.
                    String lstrProp;
                    try {
                        lstrProp = tag.toText();
                    } catch (TagException e) {
                        lstrProp = tag.toString();
                    }
                    throw new DataSourceException("Error on tag: " + lstrProp, lstrProp, iae, 1);
                }

            } catch (DataSourceException dse) {
                JdbcDataSource.this.SetDseProps(dse, tag, stack);
                throw dse;
            }
        }


        class JdbcIterator extends AbstractDataSourceIterator {
            /**
             * Create one.
             *
             * @param t The forEach tag.
             * @param s The current stack of DataSourceNodes.
             * @param r The result set to iterate.
             * @throws DataSourceException If anything goes wrong.
             */
            public JdbcIterator(ForEachTag t, DataSourceNode[] s, IDataSourceResultSet r) throws DataSourceException {

                super(JdbcDataSource.this, t, s, r);
            }


            /**
             * Return the next item in the iteration.
             *
             * @return the next item in the iteration.
             */
            @Override
            public Object next() {
                // One call advances the count by 1 and the index by the step. It then fills one
                // slot per step. A slot is left null once the rows run out or a row is null, and
                // the first slot is the value returned.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());

                for (int ind = 0; ind < getStep(); ind++) {
                    IDataSourceResultRow resultRow = null;
                    resultRow = fullResultsIterator.next();

                    if (!getItNodes().hasNext() || (resultRow == null)) {
                        getNodes()[ind] = null;
                    } else {
                        // wrap the row in a node
                        getNodes()[ind] = new JdbcNode(JdbcDataSource.this, resultRow);
                    }
                }

                return getNodes()[0];
            }

            /**
             * Get a specified node of the current step.
             *
             * @param ord the ordinal of the node to get.
             * @return The specified node, or null if there is none.
             * @throws java.util.NoSuchElementException If there isn't one of the ordinal wanted.
             */
            @Override
            public DataSourceNode getNode(int ord) throws NoSuchElementException {

                // The step is read again from the tag, defaulting to 1. ord must lie in 0..step-1.
                int step = getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1;

                AssertException._assert(0 <= ord && ord < step);

                return getNodes()[ord];

            }
        }

        /**
         * For forEach tags the underline datasource returns an iterator of its type.
         *
         * @param forEach The forEach tag being processed.
         * @param stack   The current stack.
         * @param data    The data result set.
         * @return the new iterator.
         */
        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag forEach, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
            return new JdbcIterator(forEach, stack, data);
        }


        /**
         * Return true if str is a select.
         *
         * @param str         The string to look at.
         * @param textIsQuery if this is text (and not a reference to a query).
         * @return true if str is a select.
         */
        @Override
        public boolean isSelect(String str, boolean textIsQuery) {
            return StringUtil.isSelectStatement(str);
        }


        /**
         * Close this node.
         *
         * @throws DataSourceException if anything goes wrong.
         */
        @Override
        public void close() throws DataSourceException {

            if (log.isDebugEnabled())
                log.debug("close()");

            if (it != null) {
                it.close();
                it = null;
            }
        }

        /**
         * Gets the query mode.
         *
         * @param query The query.
         * @param tag   The current tag.
         * @return The query mode.
         * @throws DataSourceException If anything goes wrong.
         */
        @Override
        public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
            return JdbcDataSource.this.getActualQueryMode(query, tag);
        }

    }


    /**
     * Create a datasource that connects to a JDBC source.
     *
     * @param className The name of the class of the JDBC driver.
     * @param url       the URL where the JDBC driver can locate the datasource.
     * @param username  Username to access the DS, null if not needed.
     * @param password  Password to access the DS, null if not needed.
     * @throws net.evsavo.env.DataConnectionException
     *          If there is an error opening or reading the datasource.
     */
    public JdbcDataSource(String className, String url, String username, String password) throws DataConnectionException {

        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + className + ", " + url + ", username, password)");

        checkGAECompatibility(className);

        try {
            java.util.Properties connProps = new java.util.Properties();
            // The password is added only when a user name is given. A user name with a null
            // password is still passed on.
            if (username != null) {
                connProps.put("user", username);
                connProps.put("password", password);
            }

            // Added even when no user name is given.
            connProps.put("charSet", "UTF-8");


            Class.forName(className).newInstance();
            Connection con = DriverManager.getConnection(url, connProps);
            // The datasource opened this connection itself, so close() will close it. The
            // Connection constructor leaves the flag false, so a caller's connection stays open.
            closeConnOnExit = true;
            // The settings must be read before the query helper is built: the helper receives
            // timeout and resultSetType as int values when it is constructed.
            getSyntaxAndTimeout(con);
            queryHelper = new JdbcQueryHelper(con, log, timeout, resultSetType, this);

        } catch (Exception ex) {
            log.warn("JdbcDataSource could not open " + url, ex);
            throw new DataConnectionException("JdbcDataSource (className, url, username, password)", className, url, null, null, ex);
        }

        super.rootNode = new JdbcNode(this);
    }

    @Override
    public DataSourceNode getRootNode() {
        // The protected default constructor does not create a root node, so one is created on
        // first use.
        if (super.rootNode == null)
            super.rootNode = new JdbcNode(this);

        return super.rootNode;
    }

    /**
     * Default constructor - internal use only.
     */
    protected JdbcDataSource() {
    }

    /**
     * Disallows JDBC datasources on GAE when the JDBC driver is odbc, as this is a native implementation which we can't run on GAE.
     *
     * @param className The JDBC class name.
     * @throws DataConnectionException If the driver is odbc and we are running on GAE.
     */
    private void checkGAECompatibility(String className) throws DataConnectionException {
        // The "odbc" match is case-sensitive and is applied to the driver class name.
        if (SystemWrapper.isGoogleAppEngine() && (className.contains("odbc"))) {
            throw new DataConnectionException("JDBC-ODBC datasources are not supported on Google App Engine due to native code");
        }
    }

    /**
     * Read the timeout, quoting, parameter and result set type settings and detect the SQL syntax of the database.
     *
     * @param con The connection to the database.
     * @throws DataSourceException If a setting is illegal or the driver is not supported.
     */
    protected void getSyntaxAndTimeout(Connection con) throws DataSourceException, SQLException {

        String num = EvsavoReports.getProperty("sql.timeout");
        // When sql.timeout is absent or empty, timeout stays -1. A non-numeric value raises an
        // exception with code 3 instead of falling back to the default.
        try {
            if (num != null && num.length() > 0)
                timeout = Integer.parseInt(num);
        } catch (NumberFormatException ex) {
            log.warn("JdbcDataSource illegal timeout of " + num, ex);
            DataSourceException dse = new DataSourceException("JdbcDataSource illegal timeout of " + num, ex, 3);
            SetDseProps(dse, null, null);
            throw dse;
        }

        String str = EvsavoReports.getProperty("sql.smart-quote");
        if (str != null && str.equals("false"))
            quoteParamCheck = false;

        String param = EvsavoReports.getProperty("sql.parameters");
        if (param != null && param.length() > 0) {
            // Only these three exact strings are accepted: substitution maps to 0, parameters to
            // 1, parameters.always to 2. Any other non-empty value raises an exception with code
            // 3.
            if (param.equals("substitution"))
                paramMode = 0;
            else if (param.equals("parameters"))
                paramMode = 1;
            else if (param.equals("parameters.always"))
                paramMode = 2;
            else {
                DataSourceException dse = new DataSourceException("JdbcDataSource illegal parameter mode of " + param, 3);
                SetDseProps(dse, null, null);
                throw dse;
            }
        }

        // See if scrollable result set mode is set then set corresponding value
            param = EvsavoReports.getProperty("result.set.type");
            if (param != null && param.length() > 0) {
                // Values other than these two names leave resultSetType at its current value,
                // which is TYPE_FORWARD_ONLY by default.
                if (param.equals("TYPE_FORWARD_ONLY")) {
                    resultSetType = ResultSet.TYPE_FORWARD_ONLY;
                    if (log.isInfoEnabled()) log.info("JDBC queries will use TYPE_FORWARD_ONLY");
                }
                if (param.equals("TYPE_SCROLL_SENSITIVE")) {
                    resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
                    if (log.isInfoEnabled()) log.info("JDBC queries will use TYPE_SCROLL_SENSITIVE");
                }
            }

        // Products are tested in this order, and the first keyword found wins. A product that
        // matches none of them leaves syntax at 0. That gives default escaping and double-quoted
        // names.
        DatabaseMetaData meta = con.getMetaData();
        str = meta.getDatabaseProductName().toLowerCase();
        if (str.contains("oracle"))
            syntax = SYNTAX_ORACLE;
        else if ((str.contains("mysql")) || (str.contains("my sql")))
            syntax = SYNTAX_MYSQL;
        else if (str.contains("db2"))
            syntax = SYNTAX_DB2;
        else if ((str.contains("sqlserver")) || (str.contains("sql server")))
            syntax = SYNTAX_SQLSERVER;
        else if (str.contains("excel")) {
            syntax = SYNTAX_EXCEL;
        } else if (meta.getDriverName().toLowerCase().trim().equals("redshiftjdbc")
                && meta.getDriverMajorVersion() < 2) {
            // Redshift drivers before version 2 are not supported.
            throw new DataSourceException("Amazon's Redshift JDBC Driver is not supported as it does not implement certain JDBC methods required by the Java Engine. As a workaround please use the PostgreSQL 8.3 driver which was previously recommended by Amazon for Redshift and also remove the Redshift JDBC jar from the Java Engine's class path.", 25);
        }

    }

    /**
     * Create a datasource that connects to a JDBC source.
     *
     * @param className The name of the class of the JDBC driver.
     * @param url       the URL where the JDBC driver can locate the datasource (and any options you want embedded in it, e.g. username, password).
     * @throws net.evsavo.env.DataConnectionException
     *          If there is an error opening or reading the datasource.
     */
    public JdbcDataSource(String className, String url) throws DataConnectionException {

        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + className + ", " + StringUtil.maskPasswords(url) + ")");

        checkGAECompatibility(className);

        try {
            Class.forName(className).newInstance();

            Connection con = DriverManager.getConnection(url);
            closeConnOnExit = true;
            getSyntaxAndTimeout(con);
            queryHelper = new JdbcQueryHelper(con, log, timeout, resultSetType, this);

        } catch (Exception ex) {
            log.warn("JdbcDataSource could not open " + StringUtil.maskPasswords(url), ex);
            throw new DataConnectionException("JdbcDataSource (className, url)", className, url, null, null, ex);
        }

        super.rootNode = new JdbcNode(this);
    }

    /**
     * Create a datasource that connects to a JDBC source.
     *
     * @param con the Connection to the datasource to use.
     * @throws net.evsavo.env.DataConnectionException
     *          If there is an error opening or reading the datasource.
     */
    public JdbcDataSource(Connection con) throws DataConnectionException {

        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + con + ")");

        try {
            getSyntaxAndTimeout(con);
            queryHelper = new JdbcQueryHelper(con, log, timeout, resultSetType, this);

        } catch (Exception ex) {
            log.warn("JdbcDataSource could not open " + con.toString(), ex);
            throw new DataConnectionException("JdbcDataSource (Connection conn)", con.getClass().getName(), ex);
        }

        super.rootNode = new JdbcNode(this);
    }

    /**
     * Make a parameter name for a JDBC statement.
     *
     * @return The new parameter name.
     */
    private String makeName() {
        // Builds a name of the form "WR_" plus hex digits. i is the clock in milliseconds modulo
        // 4096, so it ranges over 0..4095 and fills bits 16-27. k comes from nextInt(0xff), so it
        // ranges over 0..254 and fills bits 0-7. Bits 8-15 are always zero. For example, i = 10
        // and k = 5 gives (10 << 16) | 5 = 0xA0005, which yields "WR_a0005". Two calls in the same
        // millisecond that draw the same k return the same name.
        int i = (int) (System.currentTimeMillis() % (64 * 64));
        int k = rnd.nextInt(0xff);
        return "WR_" + Integer.toHexString((i << 16) | k);
    }

    /**
     * @return the IDataSourceQueryHelper to be used by this datasource, specific to this type or datasource.
     */
    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }


    /**
     * Close this datasource.
     */
    @Override
    public void close() {
        // Only a connection the datasource opened is closed.
        if (closeConnOnExit)
            queryHelper.closeConnection();
    }

    /**
     * Get the value (only one) from this row, as specified by varElem.
     *
     * @param rs      The current row from a database.
     * @param it      The DataSourceIterator this is occurring on, or null
     * @param varElem The portion of the element we are looking it (as above).
     * @return The value.
     * @throws net.evsavo.env.DataSourceException If there is an error opening or reading the datasource (e.g. missing attributes).
     */
    static private Object getResultValue(ResultSet rs, DataSourceIterator it, String varElem) throws DataSourceException, SQLException, java.io.IOException {
        if (log.isDebugEnabled())
            log.debug("getResultValue(ResultSet rs, DataSourceIterator it, " + varElem + ")");

        // ".columnNames[" is 13 characters long, so the substring is the number inside the
        // brackets. For example, ".columnNames[2]" returns the name of JDBC column 2; JDBC columns
        // start at 1.
        if (varElem.startsWith(".columnNames[")) {
            int colNum;
            String columnName;
            colNum = Integer.parseInt(varElem.substring(13, varElem.length() - 1));
            columnName = rs.getMetaData().getColumnName(colNum);
            return columnName;
        }

        int colNum = 0;
        int offset = 0;

        // Accepted forms: "[c]" is column c of the current row. "[o][c]" is column c of the row at
        // offset o in the current step. "[o].NAME" and ".NAME" look up the column by name at
        // offset o, or at offset 0 when no index is given. Any other trailing text raises an
        // exception with code 5.
        if (varElem.startsWith("[")) {
            int pos = varElem.indexOf(']');
            colNum = Integer.parseInt(varElem.substring(1, pos));
            varElem = varElem.substring(pos + 1);
        }
        // a second index: the first one is the offset
        if (varElem.startsWith("[")) {
            int pos = varElem.indexOf(']');
            offset = colNum;
            colNum = Integer.parseInt(varElem.substring(1, pos));
            varElem = varElem.substring(pos + 1);
        }

        if (varElem.startsWith(".")) {
            offset = colNum;
            // the next word is the column name
            String columnName = varElem.substring(1, varElem.length());
            colNum = rs.findColumn(columnName);
        } else if (varElem.length() > 0) {
            throw new DataSourceException("Illegal tag " + varElem, 5);
        }

        // With an iterator, the value comes from the row at the given offset within the current
        // step, not from rs. An empty slot (past the last row) yields null. Without an iterator
        // the offset is ignored.
        if (it != null) {
            DataSourceNode node = it.getNode(offset);
            if (node == null)
                return null;
            rs = (ResultSet) node.getIterator().getResultSet();
        }

        // Arrays, BLOBs and CLOBs are read out; everything else is returned as the column's object.
        int columnType = rs.getMetaData().getColumnType(colNum);
        // Arrays and BLOBs are read out in full, and a CLOB becomes a String. Every other type is
        // returned as the driver's object.
        switch (columnType) {
            case java.sql.Types.ARRAY:
                Diagnostics.checkpoint();
                Array array = rs.getArray(colNum);
                Object obj = array.getArray();
                return obj;
            case java.sql.Types.BLOB:
                Diagnostics.checkpoint();
                InputStream is = rs.getBinaryStream(colNum);
                return FileNames.readBytes(is);
            case java.sql.Types.CLOB:
                return getClobTypeResultValue(rs, colNum);
        }
        return rs.getObject(colNum);
    }

    /*
    * This method will fetch all the data from the underlying ResultSet
    * for the given column
    * and package it into a string
    */
    static private String getClobTypeResultValue(ResultSet rs, int colNum) throws SQLException, java.io.IOException {
        Clob clob = rs.getClob(colNum);
        if (clob == null)
            return null;
        Reader reader = clob.getCharacterStream();
        // Reads the CLOB in chunks of 1024 characters until the end of the stream, so values of
        // any length are returned whole.
        char[] data = new char[1024];
        StringBuffer buffer = new StringBuffer();
        while (true) {
            int charsRead = reader.read(data);
            if (charsRead == -1)
                break;
            buffer.append(data, 0, charsRead);
        }
        reader.close();

        String str = buffer.toString();
        return str;
    }


    /**
     * Replace all occurances of varStr with subString in rtn. If doSubstitute and doWildcards are both true, the pattern matching
     * and quote characters in subString are first escaped for this database's syntax. Otherwise this is direct (straight string) replacement.
     *
     * @param rtn          the string being processed.
     * @param varStr       the string being searched for.
     * @param subString    the string being substituted.
     * @param doSubstitute if it should be substituted or not.
     * @param doWildcards  if we need to deal with wildcards etc.
     */
    private void replace(StringBuffer rtn, String varStr, String subString, boolean doSubstitute, boolean doWildcards) {
        // The escaping depends on the syntax detected from the database product name. For example,
        // "50%_a'b" becomes "50[%][_]a''b" on SQL Server and "50\%\_a\'b" on MySQL. On Oracle the
        // underscore is left as is. With syntax 0 (unrecognized) or Excel, every character is
        // copied unchanged.
        if (doSubstitute && doWildcards) {
            // we are going to substitute and we need to deal with escapes etc for wildcards
            StringBuffer buf = new StringBuffer();
            for (int ind = 0; ind < subString.length(); ind++) {
                char ch = subString.charAt(ind);
                switch (syntax) {
                    case SYNTAX_SQLSERVER:
                        switch (ch) {
                            case '[':
                                buf.append("[[]");
                                break;
                            case '_':
                                buf.append("[_]");
                                break;
                            case '%':
                                buf.append("[%]");
                                break;
                            case '\'':
                                buf.append("''");
                                break;
                            default:
                                buf.append(ch);
                                break;
                        }
                        break;
                    case SYNTAX_ORACLE:
                        Diagnostics.checkpoint();
                        switch (ch) {
                            case '\\':
                                Diagnostics.checkpoint();
                                buf.append("\\\\");
                                break;
                            case '%':
                                Diagnostics.checkpoint();
                                buf.append("\\%");
                                break;
                            case '\'':
                                Diagnostics.checkpoint();
                                buf.append("''");
                                break;
                            default:
                                Diagnostics.checkpoint();
                                buf.append(ch);
                                break;
                        }
                        break;
                    case SYNTAX_DB2:
                        Diagnostics.checkpoint();
                        switch (ch) {
                            case '_':
                                Diagnostics.checkpoint();
                                buf.append("\\_");
                                break;
                            case '\\':
                                Diagnostics.checkpoint();
                                buf.append("\\\\");
                                break;
                            case '%':
                                Diagnostics.checkpoint();
                                buf.append("\\%");
                                break;
                            case '\'':
                                Diagnostics.checkpoint();
                                buf.append("''");
                                break;
                            case '?':
                                Diagnostics.checkpoint();
                                buf.append("\\?");
                                break;
                            case '"':
                                Diagnostics.checkpoint();
                                buf.append("\"\"");
                                break;
                            default:
                                Diagnostics.checkpoint();
                                buf.append(ch);
                                break;
                        }
                        break;
                    case SYNTAX_MYSQL:
                        Diagnostics.checkpoint();
                        switch (ch) {
                            case '_':
                                Diagnostics.checkpoint();
                                buf.append("\\_");
                                break;
                            case '\\':
                                Diagnostics.checkpoint();
                                buf.append("\\\\");
                                break;
                            case '%':
                                Diagnostics.checkpoint();
                                buf.append("\\%");
                                break;
                            case '\'':
                                Diagnostics.checkpoint();
                                buf.append("\\'");
                                break;
                            case '"':
                                Diagnostics.checkpoint();
                                buf.append("\\\"");
                                break;
                            default:
                                Diagnostics.checkpoint();
                                buf.append(ch);
                                break;
                        }
                        break;
                    default:
                        buf.append(ch);
                        break;
                }
            }
            subString = buf.toString();
        }

        // search and replace it
        for (int ind = 0; ; ) {
            int pos = rtn.indexOf(varStr, ind);
            if (pos == -1)
                break;

            rtn.replace(pos, pos + varStr.length(), subString);
            ind = pos + subString.length() - 1;
        }
    }


    /**
     * Establishes the query mode.
     *
     * @param query The query it is in.
     * @param t     current tag.
     * @return The query mode.
     */
    @Override
    public int getQueryMode(String query, BaseTag t) {
        return getActualQueryMode(query, t);
    }

    /**
     * This datasource supports data sets.
     *
     * @return true.
     */
    @Override
    public boolean supportsDataSets() {
        return true;
    }

    /**
     * Establishes the query mode for this datasource and its nodes.
     *
     * @param query The query it is in.
     * @param t     current tag.
     * @return The query mode.
     */
    private int getActualQueryMode(String query, BaseTag t) {
        return StringUtil.classifyQuery(2, query, t);
    }


    /**
     * Quote a name that contains a space and is not already quoted, using the correct quoting syntax for this datasource type.
     *
     * @param name The name to quote.
     * @return The quoted name, or the name unchanged.
     */

    private String getSafeDbElementName(String name) {

        // A name that already begins with any of the four quote characters is returned unchanged,
        // as is any name without a space. For example, "Order Date" becomes "[Order Date]" on SQL
        // Server, "`Order Date`" on MySQL, and "\"Order Date\"" for every other syntax.
        if (name.startsWith("[") || name.startsWith("\"") || name.startsWith("'") || name.startsWith("`"))
            return name;
        if (name.indexOf(' ') == -1)
            return name;

        switch (syntax) {
            case SYNTAX_SQLSERVER:
                return ('[' + name + ']');
            case SYNTAX_MYSQL:
                return ('`' + name + '`');
            case SYNTAX_ORACLE:
            default:
                return ('"' + name + '"');
        }
    }

    public Connection getConnection() {
        return queryHelper.getConn();
    }

    public void addSelectListener(JdbcSelectListener selectListener) {
        queryHelper.addSelectListener(selectListener);
    }
}
