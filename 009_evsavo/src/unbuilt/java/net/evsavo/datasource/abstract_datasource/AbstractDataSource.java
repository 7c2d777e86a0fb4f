package net.evsavo.datasource.abstract_datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.DatasetBase;
import net.evsavo.datasource.DatasetField;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.DebugDatasourceState;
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
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Base implementation of a data source provider that evaluates tags through a query helper.
 */
public abstract class AbstractDataSource extends DataSourceBase implements DataSourceProvider {

    //the parameter mode
    private int paramMode = 1;

    //stores user defined variables
    private Map userMap = new HashMap();

    //stores the query tags with their result rows, keyed by variable name
    private Map queries = new HashMap();

    //stores variables from the rdl supplied data sets
    private Map rdlDatasets = new HashMap();

    //this is the root node for the result set
    public AbstractDataSourceNode rootNode;

    public int SynTaxmode;

    protected abstract Logger getLogger();

    protected abstract DataSourceQueryHelper getQueryHelper();

    @Override
    public abstract void close();

    /**
     * Returns the mode we can try to treat this query.
     *
     * @param querystring the query we are testing
     * @param tag         the tag, if any we using that called this data source.
     * @return the mode we may be able to treat this query.
     */
    @Override
    public abstract int getQueryMode(String querystring, BaseTag tag) throws DataSourceException;

    @Override
    protected Object getNativeVariable(DataSourceNode[] contextNodes, String varName) {
        return null;
    }

    @Override
    public DataSourceNode getRootNode() {
        return rootNode;
    }

    /**
     * types indicating the mode to work on
     */
    @Override
    public void setParamMode(int mode) {
        // The mode defaults to 1.
        paramMode = mode;
    }

    /**
     * types indicating the mode to work on
     */
    @Override
    public int getParamMode() {
        return paramMode;
    }

    /**
     * Return a map of user variables defined in the current data source.
     */
    @Override
    public Map getMap() {
        return userMap;
    }

    /**
     * Validate each tag given the data source.
     * If the tag is valid return, if it is invalid in any manner throw.
     *
     * @param tag the fully parsed tag
     * @throws net.evsavo.tags.TagException if the tag is not valid
     */
    @Override
    public void validateTag(BaseTag tag) throws TagException {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        if (tag instanceof OutTag) {
            final OutTag outTag = (OutTag) tag;
            // wrap is only allowed together with type="BITMAP".
            if (outTag.containsAttribute("wrap") &&
                    !outTag.getAttribute("type").equals("BITMAP"))
                throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
        }

        // validate the tag
        if (tag instanceof ChartTag) {
            final ChartRenderer p = ProcessReport.getChartProvider();
            // A chart tag needs a loaded chart provider, which then applies the tag's settings.
            if (null == p)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            p.applyTag((ChartTag) tag);
        }
    }

    /**
     * Approves every query; this implementation does nothing.
     *
     * @param tag the tag soliciting approval
     */
    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
    }

    /**
     * Sets or replaces the user map.
     */
    @Override
    public void setMap(Map map) {
        if (getLogger().isDebugEnabled()) {
            final StringBuffer b = new StringBuffer("setMap( ");
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry) it.next();
                b.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
            }
            // This trims the final separator, so the log reads "setMap( a=1, b=2 )".
            if (b.toString().endsWith(", "))
                b.delete(b.length() - 2, b.length());
            b.append(" )");
            getLogger().debug(b.toString());
        }

        // The existing map is refilled and not replaced, so a reference obtained from getMap()
        // sees the new contents. A null map throws.
        userMap.clear();
        userMap.putAll(map);
    }

    /**
     * add the rdl dataset objects, keyed by name, to the list for possible later use.
     *
     * @param datasets the datasets
     */
    @Override
    public void setDatasets(Object[] datasets) {
        // Each call replaces all datasets. A null array leaves none.
        if (rdlDatasets == null)
            rdlDatasets = new HashMap();
        else
            rdlDatasets.clear();
        if (datasets == null)
            return;

        // Every element must be a DatasetBase. Datasets with the same name overwrite each other,
        // and the last one wins.
        for (int z = 0; z < datasets.length; z++)
            rdlDatasets.put(((DatasetBase) datasets[z]).getName(), datasets[z]);
    }

    /**
     * Return the tags and attributes that I can process.
     *
     * @return the tag list
     */
    @Override
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /*
    *set the important data source information into a dsexception
    */
    protected void SetDseProps(DataSourceException ex, BaseTag tag, DataSourceNode[] contextNodes) {
        // The for-each stack is collected only when context nodes are given.
        ex.setProperties(tag, userMap, contextNodes == null ? null : getForEachStack(contextNodes), getQueryStack());
    }

    /*
    *get the query stack properly formatted for a dsexception
    */
    private QueryTag[] getQueryStack() {
        final List ret = new ArrayList();
        for (Iterator it = queries.values().iterator(); it.hasNext();) {
            final queryPair pair = (AbstractDataSource.queryPair) it.next();
            if (pair.tag != null)
                ret.add(pair.tag);
        }
        // When no query tags are stored, null is returned, not an empty array.
        if (ret.size() == 0)
            return null;
        return (QueryTag[]) ret.toArray(new QueryTag[ret.size()]);
    }

    /*
    *get the for each stack properly formatted for a dsexception
    */
    private ForEachTag[] getForEachStack(DataSourceNode[] contextNodes) {
        // A null context gives an empty array, while a context with no loop tags gives null.
        if (contextNodes == null)
            return new ForEachTag[0];
        final List ret = new ArrayList();
        for (int i = 0; i < contextNodes.length; i++)
            if (contextNodes[i] instanceof AbstractDataSourceNode) {
                final AbstractDataSourceNode.AbstractDataSourceIterator it = ((AbstractDataSourceNode) contextNodes[i]).it;
                if (it != null && it.getTag() != null)
                    ret.add(it.getTag());
            }
        if (ret.size() == 0)
            return null;
        return (ForEachTag[]) ret.toArray(new ForEachTag[ret.size()]);
    }

    private DataSourceNode dataSourceNodeWithIndex(DataSourceNode[] contextNodes, int index,
                                                   DataSourceIterator it,
                                                   ForEachTag tag) throws DataSourceException {
        final int step = tag.containsAttribute("step") ?
                Integer.parseInt(tag.getAttribute("step")) : 1;
        // The index is relative to the current step block, so it must be in [0, step). With
        // step="3", only var[0] to var[2] are accepted. Anything else throws with code 2.
        if (index < 0 || step <= index) {
            DataSourceException ex = new DataSourceException("tag select has an illegal index of [" + index +
                    ']', 2);
            ex.setProperties(tag);
            throw ex;
        }
        return it.getNode(index);
    }

    /**
     * Return the first attribute from the resultrow, or null
     * if there is none
     *
     * @param row the result row to return the first value of
     * @return the value of the row's first attribute or null if none
     */
    public Object returnfirstattribute(DataSourceResultRow row) throws DataSourceException {

        String[] Names = row.getFieldNames(); //get the field names
        if (Names.length == 0)
            return null;

        try {
            // The first field is read in mode 1. Any failure is rewrapped with code 0.
            return row.getField(Names[0], 1); //return the first attribute from the row
        } catch (Exception ex) {
            throw new DataSourceException("Could not return first attribute", ex, 0);
        }
    }

    /**
     * This method is used when evaluating the value of a resultrow
     * it will return the value of the resultrow,
     * or if the resultrow has no value it will return its first attribute
     *
     * @param row the result row to return the value of
     * @return the value of the result row
     */
    public Object returnValue(DataSourceResultRow row) throws DataSourceException {

        // The row's own value wins. Only a null value falls back to the first attribute.
        Object ret = row.getValue(1);
        if (ret != null)
            return ret;
        return returnfirstattribute(row);
    }

    /**
     * This class represents a "query" string with parameters substituted.
     */
    public class ParsedQuery {

        //how to indicate the start of a paramater
        public static final String PARAM_MARKER = "~^|";

        //the query text
        public String querytext;
        //the parameters to the query
        public List parameters;
        //the mode we're working in
        public int mode;
        //the node associated with this query
        private AbstractDataSourceNode node;
        /** The query should return a result set */
        public static final int RETURN_RESULTSET = 0;
        /** The query should return a single row */
        public static final int RETURN_ROW = 1;
        //0 = resultset, 1 = row
        private int returnType;

        /**
         * creates a new parsed query
         *
         * @param newquery    the query text
         * @param prms        the parameters as variables that need to be substituted into the text
         * @param currentNode the node I execute against
         */
        public ParsedQuery(String newquery, List prms, AbstractDataSourceNode currentNode) {
            // This constructor leaves returnType and mode at 0.
            querytext = newquery;
            parameters = prms;
            node = currentNode;
        }

        /**
         * creates a new parsed query
         *
         * @param newquery    the query text
         * @param prms        the parameters as variables that need to be substituted into the text
         * @param type        the return type (0=resultset, 1=row)
         * @param mode        the mode
         * @param currentNode the node I execute against
         */
        public ParsedQuery(String newquery, List prms, int type, int mode, AbstractDataSourceNode currentNode) {
            querytext = newquery;
            parameters = prms;
            returnType = type;
            this.mode = mode;
            node = currentNode;
        }

        /**
         * for an already parsed query, return the actual result (a VarResult is processed)
         *
         * @return the resolved single parameter, the substituted text if it is not a valid query,
         *         or the query results.
         */
        public Object getResult() throws DataSourceException {

            String needQueried;
            String[] stringForm;
            int marker = 0;
            Object ret = null;

            Iterator paramsIt = parameters.iterator();

            // A query made from text with no ${...} variables is exactly one marker with exactly
            // one parameter. Since "~^|".indexOf("~^|") is 0, parameters.get(0) is resolved and
            // returned directly, without substitution or validation.
            if (querytext.equals(PARAM_MARKER)) {
                StringBuffer temp = new StringBuffer(querytext);
                if ((marker = temp.indexOf(PARAM_MARKER)) != -1)
                    return ((VarResults) parameters.get(marker)).resolve();
            }

            // The -1 limit keeps trailing empty strings, so a text with n markers always splits
            // into n + 1 pieces. For example, "a~^|b~^|" gives ["a", "b", ""], and vars gets 2
            // slots. Without it, the trailing piece is dropped and vars is one slot short of the
            // parameter count.
            stringForm = querytext.split("~\\^\\|", -1);//stringform is the string array split by the variables
            Object[] vars = new Object[stringForm.length - 1];
            int j = 0;
            while (paramsIt.hasNext()) {
                Object fromvar = ((VarResults) paramsIt.next()).resolve();
                vars[j++] = fromvar;
            }
            //essentially this call rebuilds the query
            needQueried = getQueryHelper().substituteVariables(stringForm, vars, querytext);

            // Substituted text that the helper does not accept as a query is returned as plain
            // text.
            if (!getQueryHelper().isValidQuery(needQueried))//this means its not a query
                ret = needQueried;
            else {
                String newqueries = getQueryHelper().fixQuery(needQueried, node.doc);
                // A comma-separated result whose first two parts still contain "${" is converted
                // to a string and not executed as a query.
                String[] XMLTest = newqueries.split(",");
                //comma separated queries that still hold variables
                if (newqueries.contains(",") && XMLTest[0].contains("${") && XMLTest[1].contains("${")) {
                    ret = getQueryHelper().resultSetToString(newqueries);
                } else
                    ret = getQueryHelper().getQueryResults(newqueries);
            }//end else => valid query
            return ret;
        }
        /**Get the parameter list*/
        public List getParameters() {
            return parameters;
        }
        /**Get the text of this query*/
        public String getText() {
            return querytext;
        }

    }//end classparsedquery

    /**
     * private class queryPair
     * this class matches a tag and a result row together
     * these queries can then be retrieved when evaluating a variable
     */
    private static class queryPair {
        /**
         * This is the single row kept for a query or switch tag, together with the tag that
         * produced it.
         */
        public DataSourceResultRow row;
        public BaseTag tag;

        public queryPair(BaseTag ptag, DataSourceResultRow prow) {
            tag = ptag;
            row = prow;
        }
    }

    //a node in the data source hierarchy
    public abstract class AbstractDataSourceNode implements DataSourceNode {

        /**
         * The iterator for this node (may be null).
         */
        protected AbstractDataSourceIterator it;
        //the result set for this node (may be null)
        protected DataSourceResultSet data = null;
        //the current row for this node
        protected DataSourceResultRow doc;

        //stores associated switch vars (can be nested)
        List switchVars = new ArrayList();

        public boolean isQuery(String text) {
            return false;
        }

        /**
         * this puts a resulting variable in the associated map
         */
        @Override
        public void addSet(SetTag tag, DataSourceNode[] contextNodes, Locale locale, IMacroState macroState)
                throws DataSourceException {
            try {
                int tempmode = getQueryMode(tag.getNode(), tag);
                String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode);
                Object result = null;
                //test to ensure their isn't a self reference to a non existent variable
                if (!(userMap.containsKey(tag.getAttribute("var")))) {
                    // This self-reference check applies only while the variable is still
                    // undefined. Once it has a value, "${x}" inside a new definition of x reads
                    // the old value. With no prior value it throws code 5.
                    String varName = "${" + tag.getAttribute("var") + "}";
                    if (textFromTag.indexOf(varName) != -1)
                        throw new DataSourceException("You cannot use " + varName + " when creating the variable " +
                                varName, 5);
                }
                // An empty body removes the variable instead of storing an empty value.
                if (textFromTag.length() > 0) {
                    switch (tempmode) {
                        // Mode 2 is a macro, prefixed with "=" for the macro evaluator. Mode 0
                        // always runs as a query. Other modes parse only text that starts with
                        // "${" and keep anything else as a literal of that mode.
                        case 2:
                            result = MacroEvaluator.evaluate(macroState, '=' + textFromTag, null, this,
                                    contextNodes, locale);
                            break;
                        case 0:
                            ParsedQuery q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
                            if (q != null)
                                result = q.getResult();
                            break;
                        default:
                            if (textFromTag.startsWith("${")) {
                                q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
                                if (q != null)
                                    result = q.getResult();
                            } else result = new VarResults(tempmode, textFromTag, this).resolve();
                    }

                    // The old entry is dropped before the new value goes in, so a null result
                    // still replaces it.
                    if (userMap.containsKey(tag.getAttribute("var")))
                        userMap.remove(tag.getAttribute("var"));
                    userMap.put(tag.getAttribute("var"), result);//create the new variable

                } else userMap.remove(tag.getAttribute("var"));
            } catch (DataSourceException e) {
                throw e;
            }
        }

        /**
         * Returns true if query is a SELECT
         */
        @Override
        public boolean isSelect(String querystring, boolean strict) {
            return StringUtils2.isSqlQuery(querystring);
        }

        /**
         * Returns the mode we can try to treat this query.
         *
         * @param querystring the query we are testing
         * @param tag         the tag, if any we using that called this data source.
         * @return the mode we may be able to treat this query.
         */
        @Override
        public int getQueryMode(String querystring, BaseTag tag) throws DataSourceException {
            return StringUtils2.classifyValue(2, querystring, tag);
        }

        /**
         * Add a query to be associated with the given variable name.
         *
         * @param tag          processed query tag
         * @param contextNodes nodes of a for... tag
         * @return true if the query result has no fields
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public boolean addQuery(QueryTag tag, DataSourceNode[] contextNodes) throws DataSourceException {
            if (getLogger().isDebugEnabled())
                getLogger().debug("addQuery( " + tag.safeToText() + ')');
            return _addQuery(tag, contextNodes);
        }

        /**
         * If the given tag is valid, return whatever it points to as a bitmap. If the query is
         * not valid, throw an exception.
         *
         * @param tag          the processed image tag
         * @param contextNodes node to apply tag to
         * @param macroState   the state of the macroengine, if the query is macro
         * @return a stream for the image.
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public InputStream getBitmap(OutTag tag, DataSourceNode[] contextNodes, IMacroState macroState)
                throws DataSourceException {
            try {
                if (getLogger().isDebugEnabled())
                    getLogger().debug("getBitmap( " + tag.safeToText() + ')');
                int tempmode = getQueryMode(tag.getNode(), tag);
                String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode);
                Object result = null;

                // A macro result is converted to a stream directly. In mode 1 only a single ${var}
                // is allowed, because a literal cannot name a bitmap.
                if (tempmode == 2) {
                    Object retfrommacro = MacroEvaluator.evaluate(macroState, '=' + textFromTag, null, contextNodes[0],
                            contextNodes, EvsavoReports.getDefaultLocale());
                    return convertToInputStream(retfrommacro);
                } else if (tempmode == 1) {
                    if ((!textFromTag.startsWith("${")) || (!textFromTag.endsWith("}"))) {
                        throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
                    }
                }

                ParsedQuery q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
                result = q.getResult();

                // The result is drilled down twice, because the value of a row may itself be a
                // result set or a row. An empty result set becomes null, and the second pass takes
                // row 0 without a size check.
                if (result instanceof DataSourceResultSet)
                    result = (((DataSourceResultSet) result).getSize() > 0) ? ((DataSourceResultSet) result).getRow(0) : null;

                if (result instanceof DataSourceResultRow)
                    result = returnValue((DataSourceResultRow) result);

                if (result instanceof DataSourceResultSet)
                    result = (((DataSourceResultSet) result).getRow(0));

                if (result instanceof DataSourceResultRow)
                    result = returnValue((DataSourceResultRow) result);

                return DataSourceBase.convertToInputStream(result);
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, contextNodes);
                throw ex;
            }
        }

        /**
         * If the given tag is valid, return whatever it points to as text. If the query is
         * not valid, throw an exception. If the query results in no text, return null.
         *
         * @param tag          the processed import tag
         * @param contextNodes node to apply tag to
         * @return the text
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public String getImport(ImportTag tag, DataSourceNode[] contextNodes) throws DataSourceException {
            return getValue(tag, contextNodes, null, Locale.getDefault());
        }

        /**
         * If the given tag is valid, return whatever it points to as text. If the query is
         * not valid, throw an exception. If the query results in no text, return null.
         *
         * @param tag          the processed import tag
         * @param contextNodes node to apply tag to
         * @param locale       the language/location - used for conversions (like dates)
         * @param macroState   the state of the macro engine, if query uses macros
         * @return the text
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public String getImport(ImportTag tag, DataSourceNode[] contextNodes, Locale locale, IMacroState macroState)
                throws DataSourceException {
            if (getLogger().isDebugEnabled())
                getLogger().debug("getImport( " + tag.safeToText() + ')');
            return getValue(tag, contextNodes, macroState, locale);
        }

        /**
         * Evaluate the link and return it as text.
         *
         * @param tag          the processed link tag
         * @param contextNodes node to apply tag to
         * @return the string of the URL, or null if none
         */
        @Override
        public String getLink(BaseTag tag, DataSourceNode[] contextNodes) throws DataSourceException {
            return getValue(tag, contextNodes, null, Locale.getDefault());
        }

        /**
         * Return the value associated with the given tag.
         *
         * @param tag          the processed tag
         * @param contextNodes node to apply tag to
         * @param macroState   the tate of the macro engine, if query uses macro
         * @return the value as text, or null if none
         */
        public String getValue(BaseTag tag, DataSourceNode[] contextNodes, IMacroState macroState, Locale locale)
                throws DataSourceException {

            Object ret = null;
            ParsedQuery q;
            int tempmode = getQueryMode(tag.getNode(), tag);
            String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode); //get the clean string
            // A macro result takes precedence. The parsed query is run only when the macro gives
            // null. Parsing still happens in every mode, so a variable that cannot be resolved
            // throws even for a macro.
            if (tempmode == 2)
                ret = MacroEvaluator.evaluate(macroState, '=' + textFromTag, null, this,
                        contextNodes, locale);

            try {
                //parse
                q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
                if (q != null)
                    if (ret == null)
                        ret = q.getResult();
            } catch (DataSourceException ex) {
                throw ex;
            }
            if (ret == null || ret == "")
                return null;

            // A set or row is reduced to a single value, as in drillDownToValue, before conversion
            // to text.
            Object val = drillDownToValue(ret);
            return getQueryHelper().valueToString(val);//return as text
        }

        /**
         * If the given tag is valid, return whatever it points to. If the query is
         * not valid, throw an exception.
         *
         * @param tag          the processed out tag
         * @param contextNodes node to apply tag to
         * @param locale       the language/location - used for conversions (like dates)
         * @param macroState   the state of the macro engine, if query uses macros
         * @return the value, or null if none
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public Object getOut(OutTag tag, DataSourceNode[] contextNodes, Locale locale, IMacroState macroState)
                throws DataSourceException {

            Object ret = null;
            int tempmode = getQueryMode(tag.getNode(), tag);
            String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode); //get the clean string

            // Parsing comes before the macro, so a variable that cannot be resolved throws even
            // when the macro alone would succeed. The query runs only when the macro gives null.
            ParsedQuery q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
            if (tempmode == 2) {
                ret = MacroEvaluator.evaluate(macroState, '=' + textFromTag, null, this,
                        contextNodes, locale);
            }

            if (q != null && ret == null)
                ret = q.getResult();

            Object val = drillDownToValue(ret);

            // is the value type == "NUMBER"
            if (tag.getAttribute("type").equals("NUMBER")) {
                // NUMBER values are tried as int and then as double. An unparseable value reports
                // at most its first 27 characters.
                if (null != val && !val.equals(""))
                    try {
                        val = Integer.parseInt(getQueryHelper().
                                valueToString(val));
                    } catch (NumberFormatException e) {
                        try {
                            val = Double.parseDouble(val.toString());
                        } catch (NumberFormatException e2) {

                            throw new DataSourceException(val.toString().substring(0, Math.min(val.toString().length(), 27)) +
                                    " can not be parsed into a number ", e2, 0);
                        }
                    }
            }//endif is a number


            // The default applies only to null, not to an empty string. A value that is still
            // empty removes the out tag's var from the user map.
            if (val == null || val.toString().length() == 0) {
                if (val == null && tag.containsAttribute("default"))
                    val = tag.getAttribute("default");
                if ((val == null || val.toString().length() == 0) && tag.getAttribute("var").length() > 0)
                    userMap.remove(tag.getAttribute("var"));
            }

            // Outside mode 0 the value is returned in raw form for its type and input format, and
            // it is stored under var when one is given.
            if (tempmode != 0) {  // return the raw value
                if (val instanceof String)
                    val = StringTagFormatter.dataToRaw((String) val, tag.getAttribute("type"),
                            tag.getAttribute("input"), locale);
                if (tag.getAttribute("var").length() > 0)
                    userMap.put(tag.getAttribute("var"), val);
                return val;
            }

            // In mode 0 a null value or an empty result set removes var and gives null. This
            // happens only when var is set, otherwise the value is returned as is.
            if (!isExistingNode(val) && tag.getAttribute("var").length() > 0) {
                userMap.remove(tag.getAttribute("var"));
                return null;
            }
            if (tag.getAttribute("var").length() > 0)
                userMap.put(tag.getAttribute("var"), val);
            return val;
        }

        /**
         * A result set becomes its first row, or null when it is empty, and a row becomes its
         * value or first attribute. The two passes handle a row whose value is again a set or row.
         * The second getRow(0) has no size check.
         */
        private Object drillDownToValue(Object ret) throws DataSourceException {
            if (ret instanceof DataSourceResultSet)
                ret = (((DataSourceResultSet) ret).getSize() > 0) ? ((DataSourceResultSet) ret).getRow(0) : null;

            if (ret instanceof DataSourceResultRow)
                ret = returnValue((DataSourceResultRow) ret);

            if (ret instanceof DataSourceResultSet)
                ret = (((DataSourceResultSet) ret).getRow(0));

            if (ret instanceof DataSourceResultRow)
                ret = returnValue((DataSourceResultRow) ret);
            return ret;
        }

        /**
         * Return the evaluation of the tag as a utf-8 stream of its text.
         *
         * @param tag          the processed out.stream tag
         * @param contextNodes node to apply tag to
         * @param macroState   the tate of the macro engine, if query uses macro
         * @return a container holding the text
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] contextNodes, IMacroState macroState)
                throws DataSourceException {

            Object resultObj = null;
            int tempmode = getQueryMode(tag.getNode(), tag);
            String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode); //get the clean string

            ParsedQuery q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
            // In mode 2 the macro result's text is used. Otherwise the parsed query is run.
            if (tempmode == 2) {
                resultObj = java.util.Objects.toString(MacroEvaluator.evaluate('=' + textFromTag, null, macroState), null);
            } else
                resultObj = q.getResult();

            String str;
            str = getQueryHelper().valueToString(resultObj);

            try {
                byte[] b = new byte[0];
                // A null value gives an empty stream, not a null container. UTF-8 is a charset
                // every Java platform must support, so the catch is not reached in practice.
                if (str != null)
                    b = str.toString().getBytes("utf-8");
                return new InputDataContainer(new ByteArrayInputStream(b), "utf-8");
            } catch (UnsupportedEncodingException ex) {
                throw new DataSourceException("tag: " + tag.safeToText(), ex, 0);
            }
        }

        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] contextNodes) throws DataSourceException {

            Object resultObj = null;
            String tagText = tag.getNode(); //get the node (aka query)
            int tempmode = getQueryMode(tagText, tag);
            String textFromTag = BaseTag.cleanQuery(tagText, tempmode); //get the clean string

            // Parse errors still propagate from here. Only failures while running the query count
            // as "does not exist".
            ParsedQuery q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);//parse
            try {
                if (q != null)
                    resultObj = q.getResult();//get results
            } catch (Exception ex) {
                return false;
            }
            return isExistingNode(resultObj);
        }

        private boolean isExistingNode(Object pResultObj) throws DataSourceException {
            // A node exists unless the value is null or an empty result set. A row with no fields
            // still counts as existing.
            if (pResultObj == null || (pResultObj instanceof DataSourceResultSet && ((DataSourceResultSet) pResultObj).getSize() == 0))
                return false;
            return true;
        }

        /**
         * Evaluate the given expression and return the result as a boolean.
         *
         * @param val          the expression
         * @param contextNodes node to apply the expression to
         * @param macroState   the state of the macro engine, if the expression uses macros
         * @return false if the result is null, otherwise the result evaluated as a boolean.
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public boolean evaluate(String val, DataSourceNode[] contextNodes, IMacroState macroState)
                throws DataSourceException {
            try {
                Object o;
                int tempmode = getQueryMode(val, null);
                val = BaseTag.cleanQuery(val, tempmode); //get the clean string
                Diagnostics.trap(tempmode == 2);
                if (tempmode == 2) {
                    return MacroEvaluator.evaluateBoolean('=' + val, null, this, contextNodes,
                            Locale.getDefault(), macroState);
                }
                ParsedQuery q = parse(val, contextNodes, tempmode, ParsedQuery.RETURN_ROW);

                o = q.getResult();

                // A null result is false. Anything else is judged by its text.
                if (o == null)
                    return false;
                return SimpleEvaluator.evaluateBoolean(o.toString(), null);
            } catch (DataSourceException ex) {
                SetDseProps(ex, null, contextNodes);
                throw ex;
            }
        }

        /**
         * Return true if the condition of the given if tag is true.
         *
         * @param tag          the processed if tag
         * @param contextNodes node to apply tag to
         * @param macroState   the tate of the macro engine, if query uses macro
         * @return true if the given condition is true.
         */
        @Override
        public boolean isIf(IfTag tag, DataSourceNode[] contextNodes, IMacroState macroState) throws DataSourceException {
            if (getLogger().isDebugEnabled())
                getLogger().debug("isIf( " + tag.safeToText() + ')');
            return _isIf(tag, contextNodes, macroState);
        }

        /**
         * Add the switch with its var as a query.
         *
         * @param tag          processed switch tag
         * @param contextNodes node to apply tag to
         * @return the result of adding the query, or false if there is no var or query.
         * @throws net.evsavo.env.DataSourceException
         *
         */
        @Override
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] contextNodes) throws DataSourceException {
            if (getLogger().isDebugEnabled())
                getLogger().debug("addSwitch( " + tag.safeToText() + ')');
            String varName = tag.getAttribute("var");
            String query = tag.getNode();

            Diagnostics.trap(varName == null);
            Diagnostics.trap(varName != null && varName.length() > 0);
            // An entry is pushed even when the switch has no var or query, so every endSwitch can
            // pop exactly one and nested switches stay paired.
            switchVars.add(varName == null ? "" : varName);
            if (varName == null || varName.length() <= 0 || query == null || query.length() <= 0)
                return false;

            return _addQuery(tag, contextNodes);
        }

        /**
         * Return true if the case condition is true.
         *
         * @param tag          processed case tag
         * @param contextNodes node to apply tag to
         * @param macroState   the tate of the macro engine, if query uses macro
         */
        @Override
        public boolean isCase(CaseTag tag, DataSourceNode[] contextNodes, IMacroState macroState)
                throws DataSourceException {
            return _isIf(tag, contextNodes, macroState);
        }

        /**
         * End the switch statement. Pop the switch var stack and remove its query.
         *
         * @param tag          processed endswitch tag
         * @param contextNodes node to apply tag to
         */
        @Override
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] contextNodes) {
            // This pops the innermost switch. It must follow a matching addSwitch, because an
            // empty stack makes remove(-1) throw.
            final String varName = (String) switchVars.remove(switchVars.size() - 1);
            if (varName == null || varName.length() == 0)
                return;
            queries.remove(varName);
        }

        /**
         * Return the iterator for the nodes selected by the given for tag.
         *
         * @param tag          processed for tag
         * @param contextNodes node to apply tag to
         * @return the iterator over the nodes
         */
        @Override
        public abstract DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] contextNodes)
                throws DataSourceException;

        @Override
        public DataSourceIterator getIterator() throws DataSourceException {
            return it;
        }

        /**
         * Close the data source. This method may or may not do anything but calling it is
         * not wrong.
         */
        @Override
        public void close() throws DataSourceException {
        }

        /**
         * Return the chart data for the given chart tag.
         */
        @Override
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] contextNodes, Locale locale)
                throws DataSourceException {
            return new ChartDataImpl(this, tag, contextNodes, locale).getData();
        }

        /**
         * return the data for the node.
         * you must make sure you do not
         * alter the contents of this cursor.
         */
        @Override
        public Object getCursor() throws DataSourceException {
            return doc;
        }

        /**
         * Return the value of the variable. This is done in the context of the given node.
         * If the equation data is empty, the parsed query is returned instead
         * (or null if it has no result).
         *
         * @param var     the name of the variable.
         * @param context the node (point in the hierarchy) to apply tag to
         * @return the values of the variable, or the parsed query.
         */
        @Override
        public Object[] getVariableValue(String var, DataSourceNode[] context, Locale locale)
                throws DataSourceException {
            ParsedQuery q;
            try {
                Object[] ret = getEquationData(var, context, locale);
                // No equation data, either an empty array or a single null, falls back to the
                // ParsedQuery built in mode 1. A ParsedQuery with no result becomes null.
                if (ret.length == 1 && ret[0] == null || ret.length == 0) {
                    q = parse(var, context, 1, ParsedQuery.RETURN_ROW);
                    if (q.getResult() == null)
                        q = null;
                    ret = new Object[]{q};
                }
                return ret;
            } catch (Exception ex) {
            }

            // If anything above fails, the unexecuted mode 1 ParsedQuery is returned. Parse errors
            // here still propagate.
            return new Object[]{parse(var, context, 1, ParsedQuery.RETURN_ROW)};
        }

        /**
         * Return the values of the variable. This is done in the context of the given node.
         *
         * @param var     the name of the variable.
         * @param context the node (point in the hierarchy) to apply tag to
         * @return the values of the variable or field, as objects. An empty array means
         *         nothing was found.
         */
        @Override
        public Object[] getEquationData(String var, DataSourceNode[] context, Locale locale)
                throws DataSourceException {

            // parse the var strings out
            ParsedQuery q = parse(var, context, 0, ParsedQuery.RETURN_ROW);
            Object text;
            if (q == null || q.toString().length() == 0)
                return new String[0];

            int localmode = ((VarResults) q.getParameters().get(0)).getType();

            //if it's a plain value, return it directly
            if (!q.getParameters().isEmpty() && localmode == VarResults.TYPE_VALUE) {
                // A plain value yields one element. A row or result set is reduced to its row's
                // own value or its first attribute, and for a set only row 0 is used.
                Object[] vals = new Object[]{q.getResult()}; //get the node, not just a resultstring of the var
                if (vals[0] == null)
                    return new String[0];
                if (vals[0] instanceof DataSourceResultRow)
                    return new Object[]{returnValue((DataSourceResultRow) vals[0])};
                else if (vals[0] instanceof DataSourceResultSet)
                    return new Object[]{returnValue(((DataSourceResultSet) vals[0]).getRow(0))};
                return new Object[]{vals[0]};
            } else {
                try {
                    // Any failure while running the query is reported as code 1 with the query
                    // text.
                    text = q.getResult();//execute the query and return it
                } catch (Exception e) {
                    throw new DataSourceException("Could not evaluate the query: " + q.getText(), 1);
                }
                // Each row of a result set contributes its value, in row order. A null result
                // gives an empty array.
                ArrayList valueArray = new ArrayList();
                if (null != text)
                    if (text instanceof DataSourceResultRow)
                        valueArray.add(returnValue((DataSourceResultRow) text));
                    else if (text instanceof DataSourceResultSet) {
                        for (int z = 0; z < ((DataSourceResultSet) text).getRows().size(); z++)
                            valueArray.add(returnValue((((DataSourceResultSet) text).getRow(z))));
                    } else
                        valueArray.add(text);
                return valueArray.toArray();
            }
        }

        /**
         * No debug state is provided.
         *
         * @param contextNodes node to apply tag to
         * @return null
         */
        @Override
        public DebugDatasourceState getDatasourceState(DataSourceNode[] contextNodes) {
            return null;
        }

        private boolean _addQuery(BaseTag tag, DataSourceNode[] contextNodes) throws DataSourceException {
            ParsedQuery q;
            Object resultSet;

            //when we do this we want to remove any existing ones first
            //since in the event there is no node, we obviously don't want that existing one
            if (queries.containsKey(tag.getAttribute("var")))
                queries.remove(tag.getAttribute("var"));

            // An empty node stores nothing and reports "no fields" as true.
            if (tag.getNode().length() == 0)    //That's it - no more work (we don't want to store empty vars)
                return true;

            int tempmode = getQueryMode(tag.getNode(), tag);
            String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode); //get the clean string
            //else treat it as a query
            q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);

            //execute the query and return it
            resultSet = q.getResult();
            // Only the first row of a result set is kept. Later ${var.field} lookups read from
            // this row.
            if (resultSet instanceof DataSourceResultSet)
                resultSet = ((DataSourceResultSet) resultSet).getSize() > 0 ? ((DataSourceResultSet) resultSet).getRow(0) : null;
            if (!(resultSet instanceof DataSourceResultRow))
                return true;
            DataSourceResultRow row = (DataSourceResultRow) resultSet;
            queryPair pair = new queryPair(tag, row);

            queries.put(tag.getAttribute("var"), pair);//put the pair in my query map
            // The result is true when the stored row has no fields.
            return (row.getFieldNames().length == 0);
        }
        /*go through and see if a variable if is true or false*/

        private boolean _isIf(BaseTag tag, DataSourceNode[] contextNodes, IMacroState macroState) throws DataSourceException {
            try {
                ParsedQuery q;
                try {
                    Object val;
                    int tempmode = getQueryMode(tag.getNode(), tag);
                    // Mode 1 is evaluated as mode 0, so a condition is run through parse and not
                    // taken as a literal.
                    if (tempmode == 1)
                        tempmode = 0;
                    String textFromTag = BaseTag.cleanQuery(tag.getNode(), tempmode);
                    if (tempmode == 2) {
                        return MacroEvaluator.evaluateBoolean('=' + textFromTag, null, this, contextNodes,
                                Locale.getDefault(), macroState);
                    } else if (tempmode == 1) {
                        return MacroEvaluator.evaluateBoolean('\'' + textFromTag, null, this, contextNodes,
                                Locale.getDefault(), macroState);
                    } else {
                        q = parse(textFromTag, contextNodes, tempmode, ParsedQuery.RETURN_ROW);
                        val = null;
                        if (q != null)
                            val = q.getResult();//get the node, not just a resultstring of the var
                    }
                    val = drillDownToValue(val);
                    if (val == null)
                        return false;
                    // A Boolean value decides directly.
                    if (val instanceof Boolean)
                        return ((Boolean) val).booleanValue();

                    // Without notEmpty="true", any non-null value is true unless the first
                    // variable was an index past the loop's current block.
                    if (!(tag.getAttribute("notEmpty").equals("true"))) {
                        if (((VarResults) q.getParameters().get(0)).getType() == VarResults.TYPE_NO_INDEX)
                            return false;//non existent
                        return true;
                    }

                    // With notEmpty="true", the value must also pass the helper's set check and
                    // have non-empty text.
                    if (!getQueryHelper().isValidSet(val))//make sure it's valid
                        return false;
                    return !(val == null || val.toString().length() == 0);//not empty

                } catch (IllegalArgumentException ex) {
                    String tagText;
                    try {
                        tagText = tag.toText();
                    } catch (TagException e) {
                        tagText = tag.toString();
                    }
                    // A bad argument from evaluation is reported with the tag's text. If the text
                    // cannot be produced, the tag's toString() is used.
                    throw new DataSourceException("Error on tag: " + tagText, tagText, ex, 1);
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, contextNodes);
                throw ex;
            }

        }

        /**
         * This is where the "parsing" is done. The returned query is broken into the actual static
         * text and a list of variables. The query string can then be fixed later as the
         * variables are evaluated and processed.
         *
         * @param text         the raw text (the value/select of a tag) that we are working on
         * @param contextNodes the datasource output structure object (could be the table row)
         * @param queryMode    the mode we parse the query on
         * @param returnType   the return type of the query (0==resultset, 1==row)
         * @return the actual parsed query
         */
        protected ParsedQuery parse(String text, DataSourceNode[] contextNodes, int queryMode, int returnType)
                throws DataSourceException {
            //now swap the variables out for their calculations
            List parameters = new LinkedList();
            text = text.trim();//don't give white space a chance
            boolean isvar = false;
            boolean isquery = this.isSelect(text, false);
            StringBuffer paramRemoval = new StringBuffer(text);

            String resolveQuery = text;
            //gets the first instance of ${
            int position = 0;
            // Each "${...}" is cut out and replaced by PARAM_MARKER, and its VarResults is
            // appended. This keeps the parameter list in the same order as the markers. For
            // example, "select ${a} from ${b}" becomes "select ~^| from ~^|" with two parameters.
            // An unterminated "${" stops the scan and leaves the rest of the text as it is.
            while (paramRemoval.indexOf("${", position) != -1) {
                isvar = true;
                position = paramRemoval.indexOf("${", position);
                int tempPos = paramRemoval.toString().indexOf("}", position + 1);
                //indicates it's unterminated
                if (tempPos == -1)
                    break;
                resolveQuery = paramRemoval.substring(position, tempPos + 1);                //separated substring used for testing
                try {
                    VarResults var = GetVariable(contextNodes, queryMode, text, resolveQuery, returnType);
                    Object resolvedVar = var.resolve();
                    // Text that is not itself a select becomes one when a substituted variable's
                    // string value is a select. That result only feeds the check above.
                    if (!(isquery) && resolvedVar instanceof String)
                        isquery = contextNodes[0].isSelect((String) resolvedVar, false);
                    // A variable that resolves to null is rewrapped as a plain value (type 1)
                    // holding its raw content. When the ParsedQuery resolves it later, it is then
                    // returned as is and never run as a query again.
                    if (var instanceof VarResults && var.resolve() == null) {
                        if (var.getRaw() == null)
                            var = new VarResults(1, null, this);
                        else var = new VarResults(1, var.getRaw(), this);
                    }
                    parameters.add(var);
                    paramRemoval.delete(position, tempPos + 1); //now remove that tag
                    paramRemoval.insert(position, ParsedQuery.PARAM_MARKER);//and drop in PARAM_MARKER as a place holder
                } catch (DataSourceException e) {
                    throw e;
                }
                position++;//incremental move past present pos in case var gave no substitution
            }

            int paramMode;
            // This maps the query mode to the VarResults type used for text without variables.
            // Mode 1 keeps the whole text as a plain value (TYPE_VALUE). Modes 0 and others make
            // it a select (TYPE_SELECT) that resolve() runs as a query. Mode -1 maps to
            // TYPE_NO_RESULT.
            switch (queryMode) {
                case -1:
                    paramMode = 4;
                    break;
                case 0:
                    paramMode = 2;
                    break;
                case 1:
                    paramMode = 1;
                    break;
                default:
                    paramMode = 2;
                    break;
            }
            String orightext = paramRemoval.toString();
            // With no variables, the whole text becomes the single parameter and the query text
            // becomes the bare marker. ParsedQuery.getResult relies on exactly that shape.
            if (!isvar) {
                parameters.add(new VarResults(paramMode, orightext, this));
                paramRemoval = new StringBuffer(ParsedQuery.PARAM_MARKER);
            }
            return new ParsedQuery(paramRemoval.toString(), parameters, returnType, paramMode, this);

        }

        /**
         * called on each variable.  first we check the map user variables
         * next we check the queries and datasets, then the enclosing for each loops
         *
         * @param context  the current datasource structure
         * @param typeQry  the mode that the current query is being parsed to be treated as
         * @param text     the string text of the query
         * @param toinsert the substring of that query that is the variable
         * @param type     the return type of the query (0==resultset, 1==row)
         * @return the value to sub in for that variable
         * @throws net.evsavo.env.DataSourceException
         *
         */
        private VarResults GetVariable(DataSourceNode[] context, int typeQry, String text, String toinsert, int type)
                throws DataSourceException {
            // Variables are looked up in this order: the user map, the maps of the context nodes'
            // providers, the query map, the RDL datasets, and finally the enclosing for-each
            // loops, innermost first. The first match wins. Nothing found ends in an "unknown
            // variable" exception with code 8.
            String upKey = toinsert;//upkey is the substring of the variable without the ${ and trailing }
            try {
                // This strips the leading "${" and trailing "}". For example, "${row[2].name}"
                // gives the key "row[2].name".
                upKey = upKey.substring(2, upKey.length() - 1);
                String oper = null;

                // For "row[2].name": the "." is at 6, "[" at 3 and "]" at 5. So intIndex is 2,
                // oper is "name", the lowest index is 3 and varName is "row". Only the first "."
                // splits, so "a.b.c" gives oper "b.c". A non-numeric index such as "${a[x]}"
                // throws NumberFormatException, which is wrapped below as code 8.
                int indexStart = upKey.indexOf(".");
                int indexStart2 = upKey.indexOf("[");
                int indexEnd2 = upKey.indexOf("]");
                int intIndex = -1;
                if (indexStart2 != -1)
                    intIndex = Integer.parseInt(upKey.substring(indexStart2 + 1, indexEnd2));

                if (indexStart != -1)
                    oper = upKey.substring(indexStart + 1);
                //get the minimum index of the . and [, ignoring the index==-1 values
                int lowestIndex = indexStart == -1 ? indexStart2 : indexStart2 == -1 ? indexStart : (indexStart < indexStart2 ? indexStart : indexStart2);

                //the variable name with the [ or . trimmed
                String varName = lowestIndex == -1 ? upKey : upKey.substring(0, lowestIndex);

                // User and provider map variables are whole values. An index or field suffix on
                // them is rejected with code 8.
                if (userMap.containsKey(varName)) {//check userdefined
                    if (lowestIndex != -1)
                        throw new DataSourceException("the map var ${" + upKey + "} may not use a [ or .", 8);
                    return new VarResults(1, userMap.get(varName), this);
                }
                int z;
                //then check data source usermaps if necessary
                for (z = 0; z < context.length; z++) {
                    if (context[z] != null && context[z].getDataSourceProvider().getMap().containsKey(varName)) {
                        if (lowestIndex != -1)
                            throw new DataSourceException("the map var ${" + upKey + "} may not use a [ or .", 8);
                        return new VarResults(1, context[z].getDataSourceProvider().getMap().
                                get(varName), this);
                    }
                }
                for (z = 0; z < context.length; z++) {
                    if (context[z] != null && context[z].getDataSourceProvider().getMap().containsKey(varName)) {
                        if (lowestIndex != -1)
                            throw new DataSourceException("the map var ${" + upKey + "} may not use a [ or .", 8);
                        return new VarResults(1, context[z].getDataSourceProvider().getMap().
                                get(varName), this);
                    }
                }
                // A name stored by a query or switch tag reads the field oper from that tag's
                // single stored row.
                if (queries.containsKey(varName))//check query map, because maybe it's a value
                {
                    queryPair pair = ((AbstractDataSource.queryPair) queries.get(varName));
                    Object toReturn = pair.row.getField(oper, typeQry); //return straight value
                    Boolean mightIterate = isSelect(text, false);
                    if (toReturn instanceof String && !(mightIterate))
                        if (text.startsWith("${") && text.endsWith("}") &&
                                text.indexOf("}") == (text.length() - 1))
                            mightIterate = isSelect((String) toReturn, false);
                    // The field value comes back as a plain value (type 1) unless one of three
                    // things holds: the surrounding text is a select, the text is a lone ${var}
                    // whose value is a select, or the value equals the tag's select attribute. In
                    // those cases it is marked as a select (type 2), and resolve() runs it as a
                    // query.
                    if (!mightIterate && !pair.tag.getAttribute("select").equals(toReturn))
                        return new VarResults(1, toReturn, this);
                    return new VarResults(2, toReturn, this);
                } else {
                    if (rdlDatasets.containsKey(varName)) {
                        // For an RDL dataset the part after the first "." names the field. The
                        // DatasetField object itself is the value.
                        DatasetField field = ((DatasetBase) rdlDatasets.get(varName)).getField(oper);
                        return new VarResults(1, field, this);
                    }
                    // This walks the context from the innermost node outward. The loop needs at
                    // least two context nodes, so a single context node never reaches a for-each
                    // lookup. The iterator is taken from the nearest same-provider node at or
                    // above i - 1. The cursor is taken from the first same-provider node at or
                    // below i.
                    for (int i = context.length - 1; i > 0; i--) {
                        if (context[i - 1].getDataSourceProvider() == this.getDataSourceProvider()) {
                            AbstractDataSourceIterator it = null;
                            // Standard <for/> loop inside tag
                            for (int j = i - 1; j >= 0; j--) {
                                if (context[j].getDataSourceProvider() == this.getDataSourceProvider()) {
                                    it = (AbstractDataSourceIterator) context[j].getIterator();
                                    break;
                                }
                            }

                            if (it != null) {
                                DataSourceNode node = null;
                                for (int k = i; k < context.length; k++) {
                                    if (context[k] != null && context[k].getDataSourceProvider() ==
                                            this.getDataSourceProvider()) {
                                        node = context[k];
                                        break;
                                    }
                                }
                                ForEachTag forEachtag = it.getTag();
                                // The varStatus names must match the whole variable text exactly,
                                // e.g. "${st.index}". Index and count come back as Long, and first
                                // and last as Boolean, all as plain values.
                                if (forEachtag.getAttribute("varStatus").length() > 0) {
                                    if (toinsert.
                                            equals("${" + forEachtag.getAttribute("varStatus") +
                                                    '.' + "index" + '}'))
                                        return new VarResults(1,
                                                new Long((long) it.getIndex()), node);
                                    if (toinsert.
                                            equals("${" + forEachtag.getAttribute("varStatus") +
                                                    '.' + "count" + '}'))
                                        return new VarResults(1,
                                                new Long((long) it.getCount()), node);
                                    if (toinsert.
                                            equals("${" + forEachtag.getAttribute("varStatus") +
                                                    '.' + "first" + '}'))
                                        return new VarResults(1,
                                                it.isFirst() ? Boolean.TRUE : Boolean.FALSE, node);
                                    if (toinsert.
                                            equals("${" + forEachtag.getAttribute("varStatus") +
                                                    '.' + "last" + '}'))
                                        return new VarResults(1,
                                                it.isLast() ? Boolean.TRUE : Boolean.FALSE, node);
                                }

                                // A loop applies when its var equals the name. A loop with no var
                                // matches any name, but only at the innermost position (i ==
                                // context.length - 1). Otherwise the search moves one level out.
                                if (!((forEachtag.containsAttribute("var") && forEachtag.getAttribute("var").equals(varName)) ||
                                        (!(forEachtag.containsAttribute("var")) && (i == context.length - 1))))
                                    continue;
                                Object obj = null;
                                boolean tried = false;
                                // There are four accepted forms: var[#] and var[#].field read the
                                // node at that index within the current step block, while var and
                                // var.field read the current cursor.
                                if (intIndex != -1 && indexStart == -1) { // var[#]
                                    DataSourceNode indexNode = dataSourceNodeWithIndex(context, intIndex, it, forEachtag);
                                    obj = (indexNode == null ? null : indexNode.getCursor());
                                    tried = true;
                                } else if (indexStart == -1) { // var
                                    obj = node.getCursor();
                                    tried = true;
                                } else if (intIndex == -1 && indexStart != -1) { // var.field
                                    obj = node.getCursor();
                                    tried = true;
                                } else if (intIndex != -1 && indexStart != -1) { // var[#].field
                                    DataSourceNode indexNode = dataSourceNodeWithIndex(context, intIndex, it, forEachtag);
                                    obj = (indexNode == null ? null : indexNode.getCursor());
                                    tried = true;
                                }
                                // A missing cursor is reported as TYPE_NO_INDEX when a positive
                                // index was used, and as TYPE_NO_RESULT otherwise. _isIf treats
                                // TYPE_NO_INDEX as "does not exist" and returns false.
                                if (tried) {
                                    if (obj == null) {
                                        if (intIndex > 0)
                                            return new VarResults(VarResults.TYPE_NO_INDEX, null, this);
                                        else return new VarResults(VarResults.TYPE_NO_RESULT, null, this);
                                    }
                                    // A bare loop variable in a query that wants a result set is
                                    // replaced by the loop's own select. Variables inside that
                                    // select are resolved first by running it in mode 1 and taking
                                    // the query text of the result set. In row mode the cursor is
                                    // returned instead.
                                    if (oper == null) {
                                        if (type == ParsedQuery.RETURN_RESULTSET) {
                                            String select = forEachtag.getAttribute("select");
                                            if (select.contains("${"))
                                                select = ((DataSourceResultSet) parse(select, context, 1,
                                                        ParsedQuery.RETURN_RESULTSET).getResult()).getQuery();
                                            return new VarResults(VarResults.TYPE_SELECT, select, this);
                                        }
                                    } else {
                                        // A field can only be read from a row cursor. Any other
                                        // cursor type throws code 0.
                                        if (!(obj instanceof DataSourceResultRow))
                                            throw new DataSourceException("Unexpected data type!", 0);
                                        obj = ((DataSourceResultRow) obj).getField(oper, typeQry);
                                    }
                                    // Mode 1 returns the value as plain text, and any other mode
                                    // marks it as a select to be run. Both carry the loop node, so
                                    // a later query is fixed against that node's row.
                                    if (typeQry == 1)
                                        return new VarResults(1, obj, node);
                                    return new VarResults(2, obj, node);
                                } else {
                                    if (node == null)
                                        return null;
                                    continue;
                                }
                            }
                        }
                    }
                }
            } catch (DataSourceException ex) {
                throw ex;
            } catch (Exception ex) {
                // Any unexpected failure while splitting or looking up the variable, such as a bad
                // index or an unmatched "[", is reported as code 8 with the variable and the query
                // text.
                throw new DataSourceException("Failed to evaluate variable ${" + upKey + '}', text, ex, 8);
            }
            throw new DataSourceException("unknown variable ${" + upKey + '}', text, 8);
        }

        /**
         * Returns the data source provider again.
         */
        @Override
        public DataSourceProvider getDataSourceProvider() {
            return AbstractDataSource.this;
        }

        /**
         * This class represents 1 index thru the nodes.
         */
        public abstract class AbstractDataSourceIterator implements DataSourceIterator {

            //the current index
            protected int index;
            //0 means before the 1st item, >1 means the actual count
            protected int count;
            //what is the last index
            protected int lastindex;
            //the step size
            protected int step;
            //the end value
            protected int end;
            //the tag
            private ForEachTag tag;
            //these are the next X count of result nodes
            protected AbstractDataSourceNode[] nodes;
            private boolean firstPass;
            //the raw results iterator
            protected Iterator itNodes;
            //the full result set to be iterated thru
            protected DataSourceResultSet fullResults;

            /**
             * create a new datasource iterator
             *
             * @param forEachTag        the for each tag
             * @param pcontextNodes     the context nodes for the current output tag
             * @param pfullResultFurein all the results that exist in a query
             */
            public AbstractDataSourceIterator(ForEachTag forEachTag, DataSourceNode[] pcontextNodes,
                                              DataSourceResultSet pfullResultFurein) {
                // begin defaults to 0, step to 1 and end to Integer.MAX_VALUE. Non-numeric
                // attribute values throw NumberFormatException.
                int startIndex = forEachTag.containsAttribute("begin") ?
                        Integer.parseInt(forEachTag.getAttribute("begin")) : 0;
                step = forEachTag.containsAttribute("step") ?
                        Integer.parseInt(forEachTag.getAttribute("step")) : 1;
                end = forEachTag.containsAttribute("end") ?
                        Integer.parseInt(forEachTag.getAttribute("end")) : Integer.MAX_VALUE;
                tag = forEachTag;
                count = 0;
                // The index starts one step before begin, so the first hasNext() tests begin
                // itself. With begin=2 and step=3, the index starts at -1 and hasNext() checks 2
                // <= lastindex.
                index = -step + startIndex;

                // The last index is inclusive and capped by end. Ten rows with end="4" give 4. A
                // null result set gives -1, so hasNext() is false whenever begin >= 0.
                if (pfullResultFurein != null)
                    lastindex = Math.min(pfullResultFurein.getSize() - 1, end);
                else lastindex = -1;
                firstPass = true;
                fullResults = pfullResultFurein;
                //initialize empty array, first
                nodes = new AbstractDataSourceNode[step];
                //iterate over the filtered results
                itNodes = getQueryHelper().selectNodes(fullResults).iterator();
            }

            @Override
            public ForEachTag getTag() {
                return tag;
            }

            /**
             * Returns true if the iterator has more elements.
             */
            @Override
            public boolean hasNext() {
                int resultsize = 0;
                if (fullResults != null)
                    resultsize = fullResults.getSize();
                // There is a next block only when its first index, index + step, is still within
                // the last index.
                return index + step <= lastindex;
            }

            @Override
            public abstract Object next();

            /**
             * get the node at the given index location.
             */
            @Override
            public DataSourceNode getNode(int idx) throws java.util.NoSuchElementException {
                int step = (tag.containsAttribute("step") ?
                        Integer.parseInt(
                                tag.getAttribute("step")) : 1);
                // idx must be in [0, step), where step is re-read from the tag. Otherwise the
                // assert fails.
                AssertException._assert(0 <= idx && idx < step);
                return nodes[idx];
            }

            /**
             * Not supported.
             */
            @Override
            public void remove() throws java.util.NoSuchElementException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            /**
             * Return the index of the current row.
             *
             * @return the index of the node
             */
            @Override
            public int getIndex() throws DataSourceException {
                return index;
            }

            /**
             * Return the count of loops in the for loop.
             *
             * @return the count
             */
            @Override
            public int getCount() throws DataSourceException {
                return count;
            }

            /**
             * Returns true when we are on our 1st pass though the loop.
             */
            @Override
            public boolean isFirst() throws DataSourceException {
                // count is 0 before the first item, so only the pass with count 1 is first.
                return (count == 1);
            }

            /**
             * Returns true if we are on our last pass though the loop.
             */
            @Override
            public boolean isLast() throws DataSourceException {
                // The last pass is the one after which no further step block fits, not the last
                // row read.
                return (!hasNext());
            }

            /**
             * Close the iterator. This method may or may not
             * do anything but calling it is not wrong.
             */
            @Override
            public void close() throws DataSourceException {
            }

            /**
             * Returns the current nodes.
             */
            @Override
            public Object getResultSet() throws DataSourceException {
                return nodes;
            }
        }
    }

    /**Results from variable evaluations, used to verify correct types*/
    private class VarResults {
        public static final int TYPE_VALUE = 1;
        public static final int TYPE_SELECT = 2;
        public static final int TYPE_NO_INDEX = 3;
        public static final int TYPE_NO_RESULT = 4;
        private int type;
        private Object value;
        private AbstractDataSourceNode node;

        /**
         * TYPE_NO_INDEX always holds null, whatever value is passed. The node is kept only for
         * nodes of this class, and resolve() fixes queries against that node's row.
         */
        public VarResults(int tempmode, Object newval, DataSourceNode contextnode) {
            type = tempmode;
            if (contextnode instanceof AbstractDataSourceNode)
                node = (AbstractDataSourceNode) contextnode;
            if (tempmode == TYPE_NO_INDEX)
                value = null;
            else value = newval;
        }
        /**
         * Try to resolve the variable. A non-empty result set returns its first row and a row
         * returns itself. A string that is not a plain value is run as a query against the
         * node's row; if the query fails null is returned. Anything else is returned as is.
         */

        public Object resolve() throws DataSourceException {
            // A non-empty result set stands for its first row. An empty one falls through and is
            // returned as is.
            if (value instanceof DataSourceResultSet && ((DataSourceResultSet) value).getSize() != 0)
                return ((DataSourceResultSet) value).getRow(0);
            if (value instanceof DataSourceResultSet && ((DataSourceResultSet) value).getSize() != 0)
                return ((DataSourceResultSet) value).getRow(0);
            if (value instanceof DataSourceResultRow)
                return value;

            //if I'm not an ordinary variable, and I am a string, it's a select
            if (type != TYPE_VALUE && (value instanceof String)) {
                // A string that is not a plain value is run as a query after the helper fixes it
                // against the node's current row.
                Object results;
                if (getQueryHelper() == null)
                    throw new DataSourceException("No queryHelper has been created!", 0);
                DataSourceResultRow row = null;
                if (rootNode.data != null)
                    row = rootNode.data.getRow(0);
                String query = getQueryHelper().fixQuery((String) value, node.doc);
                // A string that fails as a query gives null, not an error. parse() then keeps its
                // raw text as a plain value.
                try {
                    results = getQueryHelper().getQueryResults(query);
                } catch (DataSourceException ex) {
                    //not a real query, so there is no result
                    return null;
                }
                return results;
            }
            return value;
        }
        public Object getRaw() {
            return value;
        }
        public int getType() {
            return type;
        }
    }

}//end class abstractdatasource
