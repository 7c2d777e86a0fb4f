package net.evsavo.datasource.abstract_datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.literal.LiteralDataSource;
import net.evsavo.datasource.literal.LiteralDataSourceNode;
import net.evsavo.datasource.literal.LiteralResultRow;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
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
import net.evsavo.tags.TagException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Base node for an abstract data source. It resolves ${...} variables and runs select (mode 0),
 * value (mode 1) and macro (mode 2) queries for the tag handlers. It also keeps the iterator and
 * result set of the for-each that produced it.
 */
public abstract class AbstractDataSourceNode implements DataSourceNode {
    /**
     Iterator that this is a node of. If null, we are not in a for each that owns this.
     */
    protected DataSourceIterator it;

    /**
     ResultSet that this is a node of
     */
    protected IDataSourceResultSet data = null;

    /**
     current (and only) row.
     */
    protected IDataSourceResultRow resultRow;

    /**
     * Stack of switch var names. addSwitch pushes an entry even when it returns false, and
     * endSwitch pops one, so the calls must stay paired. An endSwitch without an addSwitch throws
     * IndexOutOfBoundsException.
     */
    List<String> switchVarNames = new ArrayList<String>();


    /**
     The datasource provider this node belongs to.
     */
    protected AbstractDataSource abstractDataSource;

    private static Logger log = Logger.getLogger(AbstractDataSourceNode.class);

    /**
     * True only while getBitmap evaluates a macro. Variable lookups made during that evaluation
     * pass "BITMAP" as the tag type. It is reset in a finally block, so an exception cannot leave
     * it set.
     */
    private boolean evaluateAsBitMap = false;

    /**
     Creates a node for the given datasource.
     @param abstractDataSource - the abstract datasource provider
     */
    public AbstractDataSourceNode(AbstractDataSource abstractDataSource) {
        this.abstractDataSource = abstractDataSource;
    }

    public boolean isLiteralDataSourceNode() {
        return false;
    }

    public Object getNativeVariable(DataSourceNode[] stack, String var) {
        try {
            VarResults res = getVariable(stack, 1, "", var, 1, "");
            return res.getResult();
        } catch (DataSourceException e) {
            return null;
        }
    }


    /**
     Do a var lookup and errors are returned as a VarResults that will error if it changes.
     @param stack the full dataSourceNode stack
     @param mode is this a select or an ignore?
     @param select the full query being done (for error message reasons)
     @param var the variable to look up
     @param returnType RTNCUR returns the current node (everything after the 1st period is a field
     name), RTNFD returns FieldData (everything after the 1st period is a field name, RTNFR retuns a FieldResult
     (everything after the 1st period is a field name) and RTNVAL returns everything after the 1st period as free form.
     @param tagType the attribute tag type if REPLACE, RESULTSET or RESULTROW
     @return VarResults containing either a value, node, fieldResult or the DSE if one occurred
     @throws DataSourceException if an error occurs
     */
    private VarResults getVariableResult(DataSourceNode[] stack, int mode, String select, String var, int returnType,
                                         String tagType) throws DataSourceException {
        try {
            return getVariable(stack, mode, select, var, returnType, tagType);

        } catch (DataSourceException e) {

            // couldn't resolve it. Might be defined outside the current stack? Check the LiteralDatasource /local vars
            Object value = DataSourceBase.lookupVariable(stack, var);
            if (value != null) {
                return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE, value,
                        this, tagType, var);
            }

            // if got here then really don't know what this var is so pass along e
            throw e;

        }
    }


    @Override
    public void addSet(SetTag tag, DataSourceNode[] stack, Locale locale, IMacroState macroState) throws DataSourceException {
        String tagType = tag.getAttribute("type");
        try {
            int queryMode = getQueryMode(tag.getNode(), tag);

            String querytext = BaseTag.cleanQuery(tag.getNode(), queryMode);
            String key = tag.getAttribute("var");
            // A variable may not reference itself when it is first created. Once it exists,
            // "${key}" in its own query reads the old value, for example to increment a counter.
            if (!abstractDataSource.getMap().containsKey(key)) {
                String tagVar = "${" + key + "}";
                if (querytext.contains(tagVar)) {
                    throw new DataSourceException("You cannot use " + tagVar + " when creating the variable "
                            + tagVar, DataSourceException.ILLEGAL_VAR);
                }
            }

            Object value;
            // Empty query text removes the variable instead of storing an empty value.
            if (querytext.length() <= 0) {
                abstractDataSource.getMap().remove(key);

            } else {
                switch (queryMode) {
                    case 0:
                        value = parse(querytext, stack, queryMode, 1, tagType, false);
                        if (value != null)
                            value = ((ParsedQuery) value).getResult(true);
                        break;

                    case 1:
                        // In value mode only text starting with "${" is parsed. Anything else is
                        // stored as literal text through a mode 1 VarResults.
                        if (querytext.startsWith("${")) {
                            value = parse(querytext, stack, queryMode, 1, tagType, false);
                            if (value != null)
                                value = ((ParsedQuery) value).getResult(true);
                        } else {
                            VarResults var = new VarResults(abstractDataSource, queryMode, querytext, this, tag.getAttribute("type"), tag.getAttribute("var"));
                            value = var.getResult();
                        }
                        break;

                    case 2:
                        value = net.evsavo.util.macro.MacroEvaluator.evaluate(macroState, "=" + querytext,
                                null, this, stack, locale);
                        break;

                    default:
                        throw new IllegalArgumentException("Illegal query mode of " + queryMode);
                }

                value = drillDownToVal(value, tagType);
                // Strings are converted to the tag's type. The exception is a value-mode node that
                // begins with a quote, which stays a literal string.
                if (value instanceof String && (queryMode != 1 || !tag.getNode().startsWith("'"))) {
                    value = StringTagFormatter.dataToRaw((String) value, tag.getAttribute("type"), "", locale);
                }
                if (abstractDataSource.getMap().containsKey(key)) {
                    abstractDataSource.getMap().remove(key);
                }
                abstractDataSource.getMap().put(key, value);

            }

        } catch (DataSourceException dse) {
            throw dse;
        }
    }


    @Override
    public boolean addQuery(QueryTag tag, DataSourceNode[] stack) throws DataSourceException {
        if (log.isDebugEnabled())
            log.debug("addQuery( " + tag.safeToText() + ")");
        return _addQuery(tag, stack);
    }

    @Override
    public InputStream getBitmap(OutTag tag, DataSourceNode[] stack, IMacroState state) throws DataSourceException {
        String tagType = tag.getAttribute("type");
        if (log.isDebugEnabled())
            log.debug("getBitmap( " + tag.safeToText() + ")");
        int queryMode = getQueryMode(tag.getNode(), tag);
        String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
        return getBitmap(query, queryMode, tagType, tag, stack, state);
    }

    /**
     GetBitmap returns the bitmap for the currently selected node at the
     current position in the result.
     * @param query the query to get the image
     * @param queryMode is this a value or macro? We don't allow select in this case, just one variable or value/macro
     * @param tagType if REPLACE, RESULTSET or RESULTROW, the result type and set, if any.
     *
     * @param tag       tag A Reference to the out tag
     * @param stack the full dataSourceNode stack
     * @param state  state The macro state to use for any embedded MACROS.
     * @return The InputStream of the bitmap if the current field is an image.
     * @throws net.evsavo.env.DataSourceException If the call failed.
     */
    protected InputStream getBitmap(String query, int queryMode, String tagType, OutTag tag,
                                    DataSourceNode[] stack, IMacroState state) throws DataSourceException {
        try {

            // Macro results return directly. The flag makes variable lookups inside the macro
            // request bitmap data.
            if (queryMode == 2) {
                try {
                    evaluateAsBitMap = true;
                    Object macroEvaluatorStream = net.evsavo.util.macro.MacroEvaluator.evaluate(state, "=" + query,
                            null, this, stack, EvsavoReports.getDefaultLocale());
                    return DataSourceBase.convertToInputStream(macroEvaluatorStream);
                } finally {
                    evaluateAsBitMap = false;
                }
            }

            if (queryMode == 1) {
                // Value mode accepts only text that begins with "${" and ends with "}", i.e. one
                // variable.
                if (!query.startsWith("${") || !query.endsWith("}"))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", DataSourceException.INVALID_SELECT);
            }

            // get the current result set
            ParsedQuery pq = parse(query, stack, queryMode, 1, tagType, false);
            Object rtn = pq.getResult(true);
            // Unwraps set to first row to field value, twice, so a set held in a row's value still
            // reaches a single field.
            if (rtn instanceof IDataSourceResultSet)
                rtn = ((IDataSourceResultSet) rtn).getFirst();
            if (rtn instanceof DataSourceResultRow)
                rtn = abstractDataSource.returnValue((IDataSourceResultRow) rtn, tagType);
            if (rtn instanceof IDataSourceResultSet)
                rtn = ((IDataSourceResultSet) rtn).getFirst();
            if (rtn instanceof DataSourceResultRow)
                rtn = abstractDataSource.returnValue((IDataSourceResultRow) rtn, tagType);

            InputStream strm = DataSourceBase.convertToInputStream(rtn);

            return strm;
        } catch (DataSourceException dse) {
            abstractDataSource.SetDseProps(dse, tag, stack);
            throw dse;
        }
    }




    @Override
    public String getImport(ImportTag tag, DataSourceNode[] stack) throws DataSourceException {
        return getValue(tag, stack, null, null);
    }

    @Override
    public String getImport(ImportTag tag, DataSourceNode[] stack, Locale locale, IMacroState macroState) throws DataSourceException {
        if (log.isDebugEnabled())
            log.debug("getImport( " + tag.safeToText() + ")");
        return getValue(tag, stack, locale, macroState);
    }

    /**
     Get the String value for this BaseTag. Buthe BaseTags is de-XML'd so HTML urls can be used)
     * @param tag the IMPORT tag, or a sub-type of it
     * @param stack the full dataSourceNode stack
     * @return String the value of this BaseTag. Null if the result row or field were null or no
     * current result row.
     * @throws net.evsavo.env.DataSourceException If the call failed.
     * @see BaseTag
     */
    @Override
    public String getLink(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
        return getValue(tag, stack, null, null);
    }

    public String getValue(BaseTag tag, DataSourceNode[] stack, Locale locale, IMacroState macroState)
            throws DataSourceException {

        try {
            // A null locale falls back to the JVM default.
            if (locale == null)
                locale = Locale.getDefault();

            int queryMode = getQueryMode(tag.getNode(), tag);

            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            Object obj = null;
            String tagType = tag.getAttribute("type");
            ParsedQuery pq;

            // In macro mode the text is still parsed and may throw. The parsed result is used only
            // when the macro returned null.
            if (queryMode == 2) {
                obj = net.evsavo.util.macro.MacroEvaluator.evaluate(
                        macroState, "=" + query, null, this, stack, locale);
            }

            pq = parse(query, stack, queryMode, 1, tagType, false);
            if (pq != null && obj == null) {
                obj = pq.getResult(false);
            }

            if (obj == null || obj == "") {
                return null;
            }

            // Every non-null result is turned into text by the query helper, so callers only ever
            // see a String.
            return abstractDataSource.getQueryHelper().valueToString(obj);
        } catch (DataSourceException dse) {
            abstractDataSource.SetDseProps(dse, tag, stack);
            throw dse;
        }
    }

    /**
     * getOut returns a string that is formatted for output of the field. The value
     * of attribute select is a field name in the current result row. The value
     * of the attribute type forces the value to the given type. If both select and
     * var are set then the var variable is also set to that value and can be used in
     * later out tags.
     * @param tag the OUT tag
     * @param stack the full dataSourceNode stack
     * @param locale The locale of the reporting request (for date and number conversion).
     * @param state  state The macro state to use for any embedded MACROS.
     * @return java.lang.Object the value of the field.
     * @throws net.evsavo.env.DataSourceException If the call failed.
     */
    @Override
    public Object getOut(OutTag tag, DataSourceNode[] stack, Locale locale, IMacroState state) throws DataSourceException {
        String tagType = tag.getAttribute("type");
        Object rtn = null;

        int queryMode = getQueryMode(tag.getNode(), tag);
        String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
        ParsedQuery pq;

        if (queryMode == 2) {
            rtn = net.evsavo.util.macro.MacroEvaluator.evaluate(state, "=" + query,
                    null, this, stack, locale);
        } else {
            pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
            if (pq != null)
                rtn = pq.getResult(true);
        }
        // Reduces a result set or row to one field value before any type conversion.
        rtn = drillDownToVal(rtn, tagType);

        // NUMBER tags parse text using the locale. If parsing fails the original value is kept and
        // only a warning is logged.
        if (tagType.equals("NUMBER") && !(rtn instanceof Number) && rtn != null && !rtn.equals("")) {
            Number num = StringUtil.parseNumber(abstractDataSource.getQueryHelper().valueToString(rtn), locale);
            if (num != null)
                rtn = num;
            else {
                log.warn("The select " + tag.getNode() + " returned the value " + "null" + " on the query "
                        + (query.length() < 30 ? query : query.substring(0, 27) + "...")
                        + " which could not be converted to type " + tag.getAttribute("type"));
            }
        }

        if (rtn == null || rtn.toString().length() == 0) {
            // default applies only to null, not to an empty string. The var is cleared whenever
            // the result is still null or empty.
            if (rtn == null && tag.containsAttribute("default")) {
                rtn = tag.getAttribute("default");
            }

            if ((rtn == null || rtn.toString().length() == 0) && tag.getAttribute("var").length() > 0) {

                abstractDataSource.getMap().remove(tag.getAttribute("var"));
            }
        }

        // value or macro: convert and store without checking for a node
        if (queryMode != 0) {
            // A conversion failure is only logged; the unconverted string is returned and stored
            // in the var.
            if (rtn instanceof String)
                try {
                    rtn = StringTagFormatter.dataToRaw((String) rtn, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                } catch (IllegalArgumentException e) {
                    log.warn("The select " + tag.getNode() + " returned the value "
                            + (((String) rtn).length() < 30 ? rtn : ((String) rtn).substring(0, 27) + "...")
                            + " which could not be converted to type " + tag.getAttribute("type"));
                }

            if (tag.getAttribute("var").length() > 0) {
                abstractDataSource.getMap().put(tag.getAttribute("var"), rtn);
            }

            return rtn;
        }

        // if var and node did not exist (or current row is unknown) then var is not set and return null
        if (!isExistingNode(rtn) && tag.getAttribute("var").length() > 0) {
            abstractDataSource.getMap().remove(tag.getAttribute("var"));
            return null;
        }

        // done - convert to proper type and get variety of data into string
        if (rtn instanceof String)
            try {
                rtn = StringTagFormatter.dataToRaw((String) rtn, tag.getAttribute("type"), tag.getAttribute("input"), locale);
            } catch (IllegalArgumentException e) {
                log.warn("The select " + tag.getNode() + " returned the value "
                        + (((String) rtn).length() < 30 ? rtn : ((String) rtn).substring(0, 27) + "...")
                        + " which could not be converted to type " + tag.getAttribute("type"));
            }

        if (tag.getAttribute("var").length() > 0) {
            if (rtn instanceof String) {
                try {
                    rtn = StringTagFormatter.dataToRaw((String) rtn, tag.getAttribute("type"),
                            tag.getAttribute("input"), locale);
                } catch (IllegalArgumentException e) {
                    // already logged above; the unconverted string is kept
                }
            }
            abstractDataSource.getMap().put(tag.getAttribute("var"), rtn);
        }

        return rtn;
    }

    /**
     * Unwraps at most two levels: a result set gives its first row, a row gives its value for
     * tagType, and the same again if that value is itself a set. Sets opened here are closed
     * before returning, and only the extracted value is handed back.
     */
    public Object drillDownToVal(Object rtn, String tagType) throws DataSourceException {
        IDataSourceResultSet rs1 = null;
        IDataSourceResultSet rs2 = null;
        if (rtn instanceof IDataSourceResultSet) {
            rs1 = (IDataSourceResultSet) rtn;
            rtn = rs1.getFirst();
        }
        if (rtn instanceof DataSourceResultRow) {
            rtn = abstractDataSource.returnValue((IDataSourceResultRow) rtn, tagType);
        }
        if (rtn instanceof IDataSourceResultSet) {
            rs2 = (IDataSourceResultSet) rtn;
            rtn = rs2.getFirst();
        }
        if (rtn instanceof DataSourceResultRow) {
            rtn = abstractDataSource.returnValue((IDataSourceResultRow) rtn, tagType);
        }
        if(rs1 != null)
            rs1.close();
        if(rs2 != null)
            rs2.close();
        return rtn;
    }

    /**
     Gets a InputDataContainer object that allows you to access the data in the field as a stream.
     @param tag the OUT tag
     @param stack the full dataSourceNode stack
     @param state  state The macro state to use for any embedded MACROS.
     @return The data in the given field as a binary stream or null if no data.

     @throws DataSourceException If an ill parse error occurs.
     */
    @Override
    public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] stack, IMacroState state) throws DataSourceException {
        int queryMode = getQueryMode(tag.getNode(), tag);

        String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
        String tagType = tag.getAttribute("type");

        // The text is parsed in every mode, so a parse error is thrown even for a macro. Macro
        // results are used in their toString form.
        ParsedQuery pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
        Object obj;

        if (queryMode == 2) {
            obj = net.evsavo.util.macro.MacroEvaluator.evaluate("=" + query, null, state);
            if (obj != null)
                obj = obj.toString();
        } else
            obj = pq.getResult(true);

        obj = drillDownToVal(obj, tagType);

        // A null result gives a container with a null stream. A byte array is passed through as
        // is. Anything else becomes text encoded as UTF-8.
        if (obj == null)
            return new InputDataContainer(null, "utf-8");
        else if (obj instanceof byte[])
            return new InputDataContainer(new ByteArrayInputStream((byte[]) obj), "utf-8");

        obj = abstractDataSource.getQueryHelper().valueToString(obj);
        try {
            byte[] bytes = new byte[0];
            if (obj != null)
                bytes = obj.toString().getBytes("utf-8");
            return new InputDataContainer(new ByteArrayInputStream(bytes), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new DataSourceException("tag: " + tag.safeToText(), e, DataSourceException.UNKNOWN);
        }
    }

    /**
     Returns true if the select returns a Node with nothing, field or .. Doesn't return the value,
     just if this node or field exists.
     @param tag any tag that contains a select (if, case and set)
     @param stack the full dataSourceNode stack
     @return true if the select returns a Node with nothing, field or ..
     @throws DataSourceException if an error occurs.
     */
    @Override
    public boolean isExistingNode(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
        String node = tag.getNode();
        int queryMode = getQueryMode(node, tag);
        String select = BaseTag.cleanQuery(node, queryMode);
        // Parse errors propagate. Only failures inside the try, from the macro or from nodeExists,
        // are turned into false.
        ParsedQuery pq = parse(select, stack, queryMode, 1, tag.getAttribute("type"), false);
        Object result = null;
        try {
            if (queryMode == 2) {
                result = net.evsavo.util.macro.MacroEvaluator.evaluate(null, "=" + select, null, this, stack,
                        Locale.getDefault());
            } else if (pq != null) {
                return pq.nodeExists();
            }
        } catch (Exception ex) {
            return false;
        }

        return isExistingNode(result);
    }

    /**
     This is the inner stuff after the parsing and processing of the variables (now variables is this select).
     @param result the result object from the select
     @return if there really is a node (even if no data on it)
     @throws DataSourceException if an error occurs.
     */
    private boolean isExistingNode(Object result) throws DataSourceException {
        // Null and a result set with no first row count as missing. Any other value, including
        // empty text, counts as an existing node.
        if (result == null)
            return false;
        if (result instanceof IDataSourceResultSet && (((IDataSourceResultSet) result).getFirst() == null))
            return false;
        return true;
    }

    /**
     Evaluate the query per the text.  LIKE compares are done specifically per the QueryHelper.
     @param text - full query
     @param stack the full dataSourceNode stack
     @param macroState  state The macro state to use for any embedded MACROS.
     @return the evaluation
     @throws DataSourceException if an error occurs
     */
    @Override
    public boolean evaluate(String text, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
        try {
            // No tag is passed here, so the mode comes from the text alone.
            int queryMode = getQueryMode(text, null);

            String query = BaseTag.cleanQuery(text, queryMode);

            // only XQuery (XIS) will use this for compiled conditions
            Checks.trapIf(queryMode == 2);

            ParsedQuery pq;
            if (queryMode == 2) {
                return net.evsavo.util.macro.MacroEvaluator.evaluateBoolean("=" + query,
                        null, this, stack, Locale.getDefault(), macroState);
            } else {
                pq = parse(query, stack, queryMode, 1, "", false);
            }
            // A non-macro result is reduced to text and evaluated by SimpleEvaluator. A null
            // result is false.
            Object value = pq.getResult(false);

            if (value == null)
                return false;

            // evaluate locally it its a local-only compile
            return net.evsavo.util.SimpleEvaluator.evaluateBoolean(value.toString(), null);

        } catch (DataSourceException dse) {
            abstractDataSource.SetDseProps(dse, null, stack);
            throw dse;
        }
    }

    /**
     * isIf evaluates to true if the select evaluates to true. If an attribute
     * notEmpty is a 'true' then it evaluates to true if the value is not empty.
     * @param tag the IF tag.
     * @param stack the full dataSourceNode stack
     * @param macroState  state The macro state to use for any embedded MACROS.
     * @return true if the condition is true.
     * @throws net.evsavo.env.DataSourceException If the call failed.
     */
    @Override
    public boolean isIf(IfTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
        if (log.isDebugEnabled())
            log.debug("isIf( " + tag.safeToText() + ")");
        return _isIf(tag, stack, macroState);
    }


    @Override
    public boolean addSwitch(SwitchTag tag, DataSourceNode[] stack) throws DataSourceException {
        if (log.isDebugEnabled())
            log.debug("addSwitch( " + tag.safeToText() + ")");
        String varName = tag.getAttribute("var");
        String select = tag.getNode();

        // Pushed before the early return so endSwitch always has an entry to pop. A null name is
        // stored as "".
        switchVarNames.add((varName == null) ? "" : varName);

        // Without a var or a select nothing is cached and false is returned.
        if (varName == null || varName.length() <= 0 || select == null || select.length() <= 0)
            return false;

        return _addQuery(tag, stack);
    }


    @Override
    public boolean isCase(CaseTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
        return _isIf(tag, stack, macroState);
    }

    @Override
    public void endSwitch(EndSwitchTag tag, DataSourceNode[] stack) {
        // Pops the name pushed by the matching addSwitch and drops the row cached under it, so the
        // var no longer resolves after the switch. Empty names were never cached.
        String varName = switchVarNames.remove(switchVarNames.size() - 1);
        if (varName == null || varName.length() == 0)
            return;
        abstractDataSource.queries.remove(varName);
    }


    /**
     Gets an iterator of the nodes contained within tagType the current node. If select
     is empty then iterates all children of the current node, else all children that
     match select.
     * @param tag the FOREACH tag.
     * @param stack the full dataSourceNode stack
     * @return An iterator.
     * @throws net.evsavo.env.DataSourceException if an error occurs.
     */
    @Override
    public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] stack) throws DataSourceException {
        try {
            int queryMode = getQueryMode(tag.getNode(), tag);

            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            if (queryMode == 0) {
                ParsedQuery pq;
                // if it consists solely of the query mechanism, return it raw...
                if (query.startsWith("${") && query.endsWith("}") && !query.substring(2).contains("${"))
                    pq = parse(query, stack, queryMode, 0, tag.getAttribute("type"), false);
                else
                    pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
                // data and it are kept on this node. getIterator hands the iterator to lookups
                // from nested tags.
                data = pq.getResultSet(true);
                return it = makeDataSourceIterator(tag, stack, data);
            } else {

                Object rtn;
                // The macro is evaluated directly. The parsed query is only a fallback when the
                // macro returns null.
                if (queryMode == 2) {
                    ParsedQuery pq = parse(query, stack, queryMode, 0, tag.getAttribute("type"), false);
                    rtn = net.evsavo.util.macro.MacroEvaluator.evaluate(null, "=" + query,
                            null, this, stack, Locale.getDefault());
                    if (pq != null && rtn == null) {
                        Checks.trap();
                        rtn = pq.getResult(true);
                    }
                } else {
                    ParsedQuery pq = parse(query, stack, queryMode, 0, tag.getAttribute("type"), false);
                    rtn = pq.getResult(true);
                }

                // a loop variable of a literal source is its row: the row's value is iterated.
                if (rtn instanceof LiteralResultRow)
                    rtn = ((LiteralResultRow) rtn).getValue(1, "");
                // if a simple datatype, create an iterator over that single value.
                LiteralDataSource lds = new LiteralDataSource(rtn);
                // A non-select result is wrapped in a one-value literal data source so the
                // for-each still gets an iterator. That iterator is also stored in it.
                LiteralDataSourceNode root = (LiteralDataSourceNode) lds.getRootNode();
                return it = root.makeDataSourceIterator(tag, stack, root.createResultSet());
            }
        } catch (DataSourceException dse) {
            abstractDataSource.SetDseProps(dse, tag, stack);
            throw dse;
        }
    }

    /**
     Get the IDataSourceIterator for the given node.
     * @param tag the FOREACH tag.
     * @param stack the full dataSourceNode stack
     * @param data the saved data in rowset form.
     * @return An iterator.
     * @throws DataSourceException if an error occurs.
     */
    // returns The iterator that iterates over the children of the node.
    protected abstract DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException;

    /**
     * Returns the current iterator if there is one.
     * @return The current iterator. if null, this is not from a for each iterator.
     * @throws DataSourceException If the call failed.
     */
    @Override
    public DataSourceIterator getIterator() throws DataSourceException {
        return it;
    }

    /**
     * Saved iterator data is about to be recreated.  Release any resources associated with this data.
     * @throws DataSourceException If the call failed.
     */
    @Override
    public void close() throws DataSourceException {
        // Only the result set reference is dropped; the iterator and the current row are kept.
        data = null;
    }

    /**
     * Gets the ChartDataSet representation of the data source. This is
     * called only for the first node - ChartData handles sub-nodes.
     * @param tag the CHART tag.
     * @param stack the full dataSourceNode stack
     * @param locale the default locale.
     * @return The data as a ChartDataSet.
     * @throws net.evsavo.env.DataSourceException If the call failed.
     */
    @Override
    public ChartDataSet getData(ChartTag tag, DataSourceNode[] stack, Locale locale) throws DataSourceException {
        ChartDataImpl data = new ChartDataImpl(this, tag, stack, locale);
        return data.getData();
    }

    /**
     Get the current node's cursor.
     * @return the current node's cursor
     * @throws DataSourceException If the call failed.
     */
    @Override
    public Object getCursor() throws DataSourceException {
        return resultRow;
    }

    @Override
    public Object[] getVariableValue(String variable, DataSourceNode[] stack, Locale locale) throws DataSourceException {
        try {
            Object[] variableV = getEquationData(variable, stack, locale);
            // Returns the equation data unless it is empty or a single null. For example, [] and
            // [null] fall through to a plain value lookup.
            if ((variableV.length != 1 || variableV[0] != null) && variableV.length != 0)
                return variableV;

            // could not find value (esp. embedded $s) so treat it as plain query and get answer from parsed query
            ParsedQuery retPq = parse(variable, stack, 1, 1,
                    (evaluateAsBitMap ? "BITMAP" : ""), false);
            Object result = retPq.getResult(false);
            return new Object[]{result};

        } catch (Exception e) {
            // On any failure the ParsedQuery itself, not its value, is returned as the single
            // element.
            return new Object[]{parse(variable, stack, 1, 1, "", false)};
        }
    }

    /**
     * Get the string value for this chart data series for the given column. Null if
     * no data - value attribute used instead of cursor, select, etc.
     * @param query - the text of the query
     * @param stack the full dataSourceNode stack
     * @param locale the default locale.
     * @return The value or null if no data.
     * - value attribute used instead of cursor, select, etc.
     * @throws net.evsavo.env.DataSourceException If an ill parse error occurs.
     */
    @Override
    public Object[] getEquationData(String query, DataSourceNode[] stack, Locale locale) throws DataSourceException {
        try {
            ParsedQuery pq = parse(query, stack, 0, 1,
                    (evaluateAsBitMap ? "BITMAP" : ""), false);
            // An empty query yields a zero-length array, not null.
            if (pq == null || pq.toString().length() == 0) {
                return new String[0];
            }
            int mode = pq.mode;
            // For selects, or queries without parameters, a result set yields one value per row. A
            // value query with parameters yields only the first row's value.
            if (pq.getParameters().isEmpty() || mode != 1) {

                Object obj;
                try {
                    obj = pq.getResult(false);
                    if (obj == null) {
                        return new Object[0];
                    }
                } catch (Exception e) {
                    throw new DataSourceException("Could not evaluate the query: " + pq.getText(), DataSourceException.INVALID_SELECT);
                }
                ArrayList l = new ArrayList();
                if (obj != null) {
                    if (obj instanceof DataSourceResultRow) {
                        l.add(abstractDataSource.returnValue((IDataSourceResultRow) obj, ""));
                    } else if (obj instanceof IDataSourceResultSet) {

                        Iterator rowIterator = ((IDataSourceResultSet) obj).getRowIterator();
                        while (rowIterator.hasNext()) {
                            l.add(abstractDataSource.returnValue((IDataSourceResultRow) rowIterator.next(), ""));
                        }
                    } else {
                        l.add(obj);
                    }
                }
                return l.toArray();
            } else {
                Object[] toret = new Object[1];
                toret[0] = pq.getResult(false);
                if (toret[0] == null) return new String[0];

                if (toret[0] instanceof DataSourceResultRow)
                    return new Object[]{abstractDataSource.returnValue((IDataSourceResultRow) toret[0], "")};
                if (toret[0] instanceof IDataSourceResultSet)
                    return new Object[]{abstractDataSource.returnValue(((IDataSourceResultSet) toret[0]).getFirst(), "")};
                else {
                    return new Object[]{toret[0]};
                }
            }
        } catch (DataSourceException dse) {
            throw dse;
        }
    }

    @Override
    public DebugDatasourceState getDatasourceState(DataSourceNode[] stack) {
        return null;
    }

    /**
     does the actual work of addQuery.
     @param tag tag A Reference to the query tag.
     @param stack the full dataSourceNode stack
     @return true if we got fields
     @throws net.evsavo.env.DataSourceException If the call failed.
     */
    private boolean _addQuery(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {

        try {
            // The old entry is removed first, so if parsing fails the var no longer resolves to
            // stale data.
            if (abstractDataSource.queries.containsKey(tag.getAttribute("var"))) {
                abstractDataSource.queries.remove(tag.getAttribute("var"));
            }
            // An empty node caches nothing but still returns true.
            if (tag.getNode().length() == 0)
                return true;

            int queryMode = getQueryMode(tag.getNode(), tag);

            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            ParsedQuery pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);

            Object obj = pq.getResult(true);
            if (obj instanceof IDataSourceResultSet)
                obj = ((IDataSourceResultSet) obj).getFirst();

            // The result must be a row, a set or null. A set is reduced to its first row, and a
            // null row is cached too, so later lookups of the var yield mode 4.
            IDataSourceResultRow value = (IDataSourceResultRow) obj;
            QueryPair toAdd = new QueryPair(tag, value);
            abstractDataSource.queries.put(tag.getAttribute("var"), toAdd);

            // True only for a row with at least one field.
            return (value != null && value.getFieldNames().length > 0);

        } catch (DataSourceException dse) {
            abstractDataSource.SetDseProps(dse, tag, stack);
            throw dse;
        }

    }

    /**
     Handles the work of running a select, if, switch, case, etc.
     @param tag any tag that has a node, select or query.
     @param stack the full dataSourceNode stack
     @param macroState  state The macro state to use for any embedded MACROS.
     @return The evaluation of the BaseTag.
     @throws net.evsavo.env.DataSourceException If the call failed.
     */
    protected boolean _isIf(BaseTag tag, DataSourceNode[] stack, IMacroState macroState) throws DataSourceException {
        String tagType = tag.getAttribute("type");
        try {

            try {
                int queryMode = getQueryMode(tag.getNode(), tag);

                if (queryMode == 1) queryMode = 0;

                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                if (queryMode == 2)
                    return net.evsavo.util.macro.MacroEvaluator.evaluateBoolean("=" + query,
                            null, this, stack, Locale.getDefault(), macroState);


                // a value= (with $s?) is to be evaluated as a select
                if (queryMode == 1)
                    return net.evsavo.util.macro.MacroEvaluator.evaluateBoolean("'" + query,
                            null, this, stack, Locale.getDefault(), macroState);

                // is it a simple lookup?
                // if select, return value and not empty. Only ${variable}
                ParsedQuery pq = parse(query, stack, queryMode, 1, tag.getAttribute("type"), false);
                Object value = null;
                if (pq != null)
                    value = pq.getResult(true);

                if (value == null)
                    return false;

                Object rowValue = null;


                // result set?
                if (value instanceof IDataSourceResultSet) {
                    IDataSourceResultSet dsrs = (IDataSourceResultSet) value;
                    if (dsrs.getFirst() == null)
                        return false;
                    rowValue = dsrs.getFirst().getValue(1, tagType);
                    if (rowValue == null)    // should be a Boolean!
                        return false;

                    if (rowValue instanceof Boolean)
                        return (Boolean) rowValue;
                }

                if (rowValue != null)
                    value = rowValue;

                if (value instanceof Boolean) {
                    return (Boolean) value;
                }

                // Without notEmpty="true", any non-null, non-Boolean value is true unless the
                // first parameter is mode 3. With notEmpty="true", the value's text must be
                // non-empty.
                if (!tag.getAttribute("notEmpty").equals("true")) {
                    if(pq.getParameters().get(0).getMode() == VarResults.RESULTS_INDEX_PAST_END)
                        return false;

                    return true;
                }

                return (value != null && value.toString().length() != 0);

            } catch (IllegalArgumentException iae) {
                // An illegal query mode or similar argument error is reported with the tag's text,
                // falling back to toString when toText fails.
                String text;
                try {
                    text = tag.toText();
                } catch (TagException te) {
                    text = tag.toString();
                }
                throw new DataSourceException("Error on tag: " + text, text, iae, DataSourceException.INVALID_SELECT);
            }

        } catch (DataSourceException dse) {
            abstractDataSource.SetDseProps(dse, tag, stack);
            throw dse;
        }

    }


    public ParsedQuery parse(String query, DataSourceNode[] stack, int mode, int returnType, String tagType,
                             boolean ignoreUndefinedParams)
            throws DataSourceException {
        List<VarResults> parameters = new LinkedList<VarResults>();

        query = query.trim();


        boolean hasVars = false;
        boolean isSelect = mode == 0;
        StringBuffer subStr = new StringBuffer(query);
        int i;
        // Each pass replaces one ${...} with the placeholder "~^|" and appends its VarResults to
        // parameters, so placeholders and parameters stay in the same order. Example: "select *
        // from t where a=${x} and b=${y}" becomes "select * from t where a=~^| and b=~^|" with the
        // parameters for x and then y. After the insert, i++ resumes the search one character into
        // the placeholder.
        for (i = 0; subStr.indexOf("${", i) != -1; i++) {
            hasVars = true;
            i = subStr.indexOf("${", i);
            int end = subStr.toString().indexOf("}", i + 1);
            // A "${" with no closing "}" stops the scan and the rest of the text is kept verbatim.
            // hasVars is already true, so no whole-query parameter is added either.
            if (end == -1) {
                break;
            }
            i = subStr.indexOf("${", i);
            String var = subStr.substring(i, end + 1);
            String key = subStr.substring(i + 2, end);
            try {
                VarResults objResult = getVariableResult(stack, mode, query, var, returnType, tagType);
                if (objResult == null)
                    throw new DataSourceException("parse returned null", query, DataSourceException.INVALID_SELECT);

                // convert MODE_NODATA to null when actually getting variable
                Object paramNew = null;
                try {
                    paramNew = objResult.getResult();
                } catch (DataSourceException e) {
                    paramNew = null;
                }
                // A value or macro query is promoted to a select as soon as any substituted
                // variable holds text that the root node recognises as a select.
                if (!isSelect && paramNew instanceof String) {
                    isSelect = abstractDataSource.rootNode.isSelect((String) paramNew, false);
                }


                if (objResult instanceof VarResults) {
                    // A value that could not be read is re-wrapped as a mode 1 VarResults over
                    // getResultValue(), named by the bare key without "${}".
                    if (paramNew == null) {
                        objResult = new VarResults(abstractDataSource, VarResults.RESULTS_VALUE, objResult.getResultValue(),
                                this, tagType, key);
                    }
                }
                parameters.add(objResult);
                subStr.delete(i, end + 1);
                subStr.insert(i, "~^|");
            } catch (DataSourceException dse) {
                // Only subtype 8, the subtype getVariable throws for unknown or unevaluable
                // variables, is tolerated, and only when the caller asked for it. The text between
                // the nearest "(" before the variable and the next ")" after it is replaced by "1
                // = 1", so that condition drops out. Example: "where (a=${missing}) and b=2"
                // becomes "where (1 = 1) and b=2". Without enclosing parentheses the exception is
                // rethrown.
                if (ignoreUndefinedParams && dse.getSubType() == DataSourceException.UNKNOWN_VAR) {

                    int left = subStr.lastIndexOf("(", i);
                    int right = subStr.indexOf(")", end);

                    if (left == -1 || right == -1) {
                        Checks.trap();
                        abstractDataSource.SetDseProps(dse, null, stack);
                        throw dse;
                    }
                    subStr.delete(left + 1, right);
                    subStr.insert(left + 1, "1 = 1");
                } else {
                    abstractDataSource.SetDseProps(dse, null, stack);
                    throw dse;
                }
            }
        }
        int varResultsMode = VarResults.toVarResultsMode(mode);
        String select = subStr.toString();
        // With no variables, the whole query becomes the only parameter and the select text is
        // just the placeholder. A query without ${} therefore still yields exactly one parameter.
        if (!hasVars) {
            parameters.add(new VarResults(abstractDataSource, varResultsMode, select, this,
                    tagType, ""));
            select = "~^|";
        }
        return new ParsedQuery(abstractDataSource, this, select, parameters, varResultsMode, tagType);
    }


    /**
     Get the definition of the requested variable. Will throw a DataSourceException if it can't be evaluated.
     Since called on an individual node, if the name is node relative, we use this node as the base.
     @param stack the full dataSourceNode stack. If the name is dynamic (/${var}/..) then look up the
     ${var} and lookup stack[stack.length-2].getDataSourceProvider().getMap().get(var)
     for a LiteralDataSource local node.
     @param mode is this a select or an ignore?
     @param fullSelect is the original somewhat fully parsed query for this node, used for debugging
     @param var is the variable that needs definition.
     @param returnType RTNCUR returns the current node (everything after the 1st period is a field
     name), RTNFD returns FieldData (everything after the 1st period is a field name, RTNFR retuns a FieldResult
     (everything after the 1st period is a field name) and RTNVAL returns everything after the 1st period as free form.
     @param tagType the attribute tag type if REPLACE, RESULTSET or RESULTROW
     @return The value of the variable (or a MODE_NODATA)
     @throws net.evsavo.env.DataSourceException If the call failed.
     */
    private VarResults getVariable(DataSourceNode[] stack, int mode, String fullSelect, String var, int returnType,
                                   String tagType) throws DataSourceException {
        try {
            // var must arrive in "${...}" form. After the optional "@" is removed, substring(2,
            // length-1) strips "${" and "}", so passing a bare name would cut off characters.
            boolean checkExistence = var.startsWith("${@");     // if ${@var} then get exists or dne
            if (checkExistence)
                var = var.replaceFirst("@", "");

            var = var.substring(2, var.length() - 1);

            // Example: "row[2].name" gives dot 6, bracketstart 3, index 2, property "name", split
            // 3 and key "row". "row[2][5]" gives index 2, fieldNum 5 and key "row".
            int dot = var.indexOf('.');
            String property = null;

            int bracketstart = var.indexOf("[");
            // if the start bracket is preceeded immediately preceeded with a period.. treat as a property
            if (bracketstart > 0 && var.charAt(bracketstart - 1) == '.') {
                bracketstart = -1;
            }

            int bracketend = var.indexOf("]");
            int index = -1;
            int fieldNum = -1;
            if (bracketstart != -1) {
                // A non-numeric index makes parseInt throw. The generic catch below turns that
                // into subtype 8.
                index = Integer.parseInt(var.substring(bracketstart + 1, bracketend));

                int bracketStart2 = var.indexOf('[', bracketend);
                if (bracketStart2 != -1) {
                    int bracketEnd2 = var.indexOf(']', bracketStart2);
                    if (bracketEnd2 != -1)
                        fieldNum = Integer.parseInt(var.substring(bracketStart2 + 1, bracketEnd2));
                }
            }
            if (dot != -1)
                property = var.substring(dot + 1);
            int split = ((dot == -1) ? bracketstart : ((bracketstart == -1) ? dot : ((dot < bracketstart) ? dot : bracketstart)));
            String key = (split == -1) ? var : var.substring(0, split);
            // allow for ${name[0]} also be ${name.name[0]} or ${name.names[0]} for sql but not xml
            if (abstractDataSource.getDatasourceName().equals("sql") && (property == null) && (index != -1) && (fieldNum == -1)) {
                fieldNum = index;
                index = -1;
            }


            // if a known custom parameter, if a key lookup, else.. the whole thing?
            if (abstractDataSource.getMap().containsKey(key)) {
                // Parameters hold plain values, so any "." or "[" after the name is rejected with
                // subtype 8.
                if (split != -1) {
                    throw new DataSourceException("the map var ${" + var + "} may not use a [ or .",
                            DataSourceException.UNKNOWN_VAR);
                }
                return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE, abstractDataSource.getMap().get(key),
                        this, tagType, var);
            }
            // not found, could be a custom literal node - look at stack
            for (int i = 0; i < stack.length; i++) {
                if (stack[i] != null && stack[i].getDataSourceProvider().getMap().containsKey(key)) {
                    if (split != -1) {
                        throw new DataSourceException("the map var ${" + var + "} may not use a [ or .",
                                DataSourceException.UNKNOWN_VAR);
                    }
                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                            stack[i].getDataSourceProvider().getMap().get(key), this, tagType, var);
                }
            }

            // next, should we use cached query data? var used as query pairs key if exists
            if (abstractDataSource.queries.containsKey(key)) {
                QueryPair view = abstractDataSource.queries.get(key);

                // A cached query that produced no row yields a mode 4 result instead of an error.
                if (view.queryRow == null) {
                    return new VarResults(abstractDataSource, VarResults.RESULTS_NODE_NOT_EXISTS, null, this, tagType, var);
                }

                Object toRet = view.queryRow;

                if (property == null || property.startsWith("columnNames")) {
                    if (property != null && property.startsWith("columnName") && index > 0)
                        toRet = view.queryRow.getFieldNames()[index];
                    else if (fieldNum >= 0)
                        toRet = view.queryRow.getFieldEx(fieldNum, mode, tagType).getValue();
                    // the whole var stands for the query's node set: its query is run again
                    else if (property == null && index == -1)
                        toRet = view.queryRow.getQuery();

                } else {
                    toRet = view.queryRow.getFieldEx(property, mode, tagType).getValue();
                }

                // The result is mode 2 when the full query is a select, or when the full query is
                // exactly this one ${var} and the field text is itself a select, or when the value
                // equals the query tag's select attribute. Otherwise it is mode 1.
                Boolean isSelect = this.isSelect(fullSelect, false);
                if (toRet instanceof String && !isSelect) {
                    isSelect = fullSelect.startsWith("${") && fullSelect.endsWith("}") && (fullSelect.indexOf("}") == fullSelect.length() - 1) && isSelect((String)toRet, false);
                }
                if (isSelect || view.tag.getAttribute("select").equals(toRet))
                    return new VarResults(abstractDataSource, VarResults.RESULTS_QUERY, toRet, this, tagType, var);

                return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE, toRet, this, tagType, var);
            }

            // walk the stack from the innermost level outwards
            for (int level = stack.length - 1; level >= 0; level--) {
                // Only iterators of this same provider are searched. A for-each over another data
                // source cannot resolve this var.
                if (stack[level] != null && (stack[level].getDataSourceProvider() == getDataSourceProvider())) {
                    DataSourceIterator it = stack[level].getIterator();
                    if (it != null) {
                        ForEachTag tag = it.getTag();
                        if ((key.equals(tag.getAttribute("var")) || key.equals(tag.getAttribute("varStatus")))) {

                            DataSourceNode varDataNode = it.getNode(0);

                            // ".index", ".count", ".first" and ".last" on the varStatus name are
                            // answered from the iterator. index and count are boxed as Long, first
                            // and last as Boolean.
                            if (tag.getAttribute("varStatus").length() > 0) {
                                // the value of the variable
                                if (var.equals(tag.getAttribute("varStatus") + ".index")) {
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                                            (long) it.getIndex(), varDataNode, tagType, "");
                                }

                                if (var.equals(tag.getAttribute("varStatus") + ".count")) {
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                                            (long) it.getCount(), varDataNode, tagType, "");
                                }

                                if (var.equals(tag.getAttribute("varStatus") + ".first")) {
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                                            it.isFirst() ? Boolean.TRUE : Boolean.FALSE, varDataNode, tagType, "");
                                }

                                if (var.equals(tag.getAttribute("varStatus") + ".last")) {
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                                            it.isLast() ? Boolean.TRUE : Boolean.FALSE, varDataNode, tagType, "");
                                }

                            }

                            // to check existence of a node via position (${@someVar[1]} = does that position exist)
                            if (checkExistence) {
                                // just checking for node with the given index.
                                int end = var.indexOf("]");
                                // This reuses bracketstart from the parse above. For example,
                                // "${@row[3]}" is TRUE only when the iterator has a node at offset
                                // 3.
                                if (end != -1) {
                                    String varNum = var.substring(bracketstart + 1, end);
                                    int offset = Integer.parseInt(varNum);
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                                            (it.getNode(offset) == null) ? Boolean.FALSE : Boolean.TRUE, varDataNode, tagType, "");
                                }
                            }

                            Object varNode = null;
                            boolean foundit = false;
                            // just variable name? use current cursor in root of this node.
                            // just variable name, change current row.
                            if ((index != -1) && (dot == -1)) {
                                DataSourceNode nod = abstractDataSource.dataSourceNodeWithIndex(index, it, tag);
                                varNode = (nod == null) ? null : nod.getCursor();
                                foundit = true;
                            } else if (dot == -1) {
                                varNode = varDataNode.getCursor();
                                foundit = true;

                            } else if (((index == -1) && (dot != -1))
                                    || ((abstractDataSource.getDatasourceName().equals("json"))
                                    && (index != -1) && (dot != -1) && (bracketstart > dot))) {
                                // A dotted var with no current node fails with subtype 8.
                                if (varDataNode == null)
                                    throw new DataSourceException("Failed to evaluate variable ${" + var + "}",
                                            fullSelect, DataSourceException.UNKNOWN_VAR);
                                varNode = varDataNode.getCursor();
                                foundit = true;

                            } else if (((index != -1) && (dot != -1)) && property.equals("columnNames[" + index + "]")) {
                                return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE,
                                        ((IDataSourceResultRow) varDataNode.getCursor()).getFieldName(index), this, tagType, "");
                            } else if ((index != -1) && (dot != -1)) {
                                DataSourceNode nod = abstractDataSource.dataSourceNodeWithIndex(index, it, tag);
                                varNode = (nod == null) ? null : nod.getCursor();
                                foundit = true;
                            }

                            if (foundit) {
                                // done - the value of the variable
                                if (varNode == null) {
                                    if (index > 0)
                                        return new VarResults(abstractDataSource, VarResults.RESULTS_INDEX_PAST_END, null, this, tagType, "");
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_NODE_NOT_EXISTS, null, this, tagType, "");
                                }

                                // fieldNum picks a column by position, and the field's own mode
                                // replaces the requested mode for the steps below.
                                if (fieldNum != -1) {
                                    if (varNode instanceof DataSourceResultRow) {
                                        FieldResult fieldResult = ((IDataSourceResultRow) varNode).getFieldEx(fieldNum, mode, tagType);
                                        Checks.trapIf(mode != fieldResult.getMode());
                                        varNode = fieldResult.getValue();
                                        mode = fieldResult.getMode();
                                    } else
                                        Checks.trap();
                                }

                                Object value;
                                if (property != null) {
                                    // A property can only be read from a result row, so any other
                                    // cursor type is an error.
                                    if (!(varNode instanceof DataSourceResultRow)) {
                                        throw new DataSourceException("Unexpected data type!",
                                                DataSourceException.UNKNOWN);
                                    }
                                    FieldResult fieldResult = ((IDataSourceResultRow) varNode).getFieldEx(property, mode, tagType);
                                    value = fieldResult.getValue();
                                    mode = fieldResult.getMode();
                                } else {
                                    // With returnType 0 and no property, the for-each tag's own
                                    // select text is returned as a mode 2 query. Any ${} inside it
                                    // is resolved, and the text is replaced by the query of the
                                    // resulting set, so the caller receives a query it can run
                                    // again.
                                    if (returnType == 0) {
                                        Object value1 = tag.getAttribute("select");
                                        if (((String) value1).contains("${")) {
                                            ParsedQuery thing = parse((String) value1, stack, 1,
                                                    0, tagType, false);
                                            IDataSourceResultSet ret = thing.getResultSet(false);
                                            value1 = ret.getResultSetQuery();
                                        }
                                        return new VarResults(abstractDataSource, VarResults.RESULTS_QUERY,
                                                value1, this, tagType, "");
                                    }
                                    value = varNode;
                                }
                                if (mode == 1)
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_VALUE, value, varDataNode, tagType, key);
                                else
                                    return new VarResults(abstractDataSource, VarResults.RESULTS_QUERY, value, varDataNode, tagType, key);
                            }
                            // known var, bad select
                            if (varDataNode == null) {
                                return new VarResults(abstractDataSource, VarResults.RESULTS_NODE_NOT_EXISTS, null, this, tagType, var);
                            }
                        }
                    }
                }
            }

        } catch (DataSourceException ex) {
            abstractDataSource.SetDseProps(ex, null, stack);
            throw ex;

        } catch (Exception ex) {
            throw new DataSourceException("Failed to evaluate variable ${" + var + "}",
                    fullSelect, ex, DataSourceException.UNKNOWN_VAR);

        }
        // if no lookups, throw
        throw new DataSourceException("unknown variable ${" + var + '}', fullSelect,
                DataSourceException.UNKNOWN_VAR);
    }

    @Override
    public DataSourceProvider getDataSourceProvider() {
        return abstractDataSource;
    }


}
