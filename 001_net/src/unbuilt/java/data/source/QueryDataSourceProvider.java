/*
 * Turns report tags (set, out, if, switch/case, foreach, query, import, link, chart) into values
 * by parsing each tag's text, replacing every ${...} reference with a "~^|" marker plus a resolved
 * VarResults, and then letting the subclass's DataSource helper substitute the values and run the
 * query. Names are looked up in this order: the shared variables map (filled by setMap and set
 * tags), the maps of the other providers on the node stack, queryPairs (the first row of named
 * query and switch tags), and finally the rows of enclosing foreach loops. A foreach tag creates
 * an AbstractDataSourceIterator, and each call to next() wraps that pass's rows in fresh row
 * nodes, which resolveVariable reads back through the node stack. Switch tags keep a stack of
 * names, so every addSwitch must be matched by an endSwitch in nested order.
 */
package data.source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.B_2;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.D_2;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.DatasetBase;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.W_2;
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
import net.evsavo.util.AZ;
import net.evsavo.util.AssertException;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the logger, the DataSource query helper, the outer getQueryMode and close;
 * everything else about tag evaluation is done here and in the inner node class.
 */
abstract public class QueryDataSourceProvider extends D_2 implements DataSourceProvider
{
    /**
     * Only stored and returned through setParamMode/getParamMode; it starts at 1.
     */
    private int paramMode = 1;
    /**
     * Global variables: setMap replaces the contents, set tags add or remove keys, and
     * resolveVariable checks this map before any other source; getMap hands out this same live
     * object.
     */
    private Map variables = new HashMap();
    private Map cache = new HashMap();
    /**
     * Keyed by a tag's var attribute, each entry holds the tag and the first row of its query;
     * storeQueryResult writes entries and endSwitch or a later store with the same name removes
     * them.
     */
    private Map queryPairs = new HashMap();
    /**
     * Keyed by DatasetBase name and rebuilt on every setDatasets call.
     */
    private Map datasets = new HashMap();
    
    /**
     * Shared root node; VarResults.resolve asks it whether a string is a select before running it.
     */
    public AbstractDataSourceNode rootNode = new AbstractDataSourceNode();
    
    /**
     * Pairs a query or switch tag with the first row its query returned, so ${name.field} can read
     * that row after the tag has been processed.
     */
    private static class queryPair
    {
        public BaseTag tag;
        public DataRow row;
        public queryPair(BaseTag t, DataRow r)
        {
            tag = t;
            row = r;
        }
    }

    /**
     * One resolved ${...} reference, or the whole query text when it has none; the kind is read by
     * getEquationData and evaluateCondition, and kind 3 always drops the value.
     */
    private class VarResults
    {
        private int kind;
        private Object value;

        public VarResults(int choice, Object o)
        {
            kind = choice;
            // Kind 3 forces a null value whatever object is passed, so resolve() then returns
            // null.
            if (choice == 3)
            {
                value = null;
            } else
            {
                value = o;
            }
        }

        /**
         * A non-empty QueryResults yields its first row, a DataRow is returned as is, a string the
         * root node calls a select is run through the query helper, and anything else (null, plain
         * text, an empty QueryResults) is returned unchanged.
         */
        public Object resolve() throws DataSourceException
        {
            if (value instanceof QueryResults && (((QueryResults) value).getSize() != 0))
            {
                return ((QueryResults) value).getRow(0);
            }
            if (value instanceof QueryResults && (((QueryResults) value).getSize() != 0))
            {
                return ((QueryResults) value).getRow(0);
            }
            if (value instanceof DataRow)
            {
                return value;
            }
            if (value instanceof String && rootNode.isSelect((String) value, false))
            {
                // A select string cannot be run without a helper, so this fails before the query
                // is attempted.
                if (getQueryHelper() == null)
                    throw new DataSourceException("No queryHelper has been created!", 0);
                return getQueryHelper().getQueryResults((String) value);
            }

            return value;
        }

        public int getKind()
        {
            return kind;
        }
    }
   
    /**
     * Holds the query text with each ${...} replaced by "~^|" and the list of VarResults for those
     * markers in left-to-right order.
     */
    protected class ParsedQuery
    {
        public String text;
        public List parts;
        private int mode;

        public ParsedQuery(String qt, List pts, int md)
        {
            text = qt;
            parts = pts;
            mode = md;
        }

        /**
         * When the text is only the marker, the single part is resolved and returned with no
         * substitution; otherwise the text is split at the markers, each part resolved in order,
         * and the helper joins pieces and values and runs the result.
         */
        public Object evaluate2() throws DataSourceException
        {
            StringBuffer sql = new StringBuffer(text);
            Iterator it = parts.iterator();

        	// parseQuery sets the text to the bare marker when no ${...} was found, and a tag
        	// holding just one ${var} also ends up here, so both return the resolved value
        	// directly.
        	if(text.equals("~^|"))
        	{
        		// variable replace
        		Object o = null;
        		StringBuffer temp = new StringBuffer(text);
        		int samePos = 0;
        		if((samePos = temp.indexOf("~^|")) != -1)
        		{
        			int index = 0;
        			o = ((VarResults)parts.get(index) ).resolve();
        			return o;
        		}
        	}

            // The -1 limit keeps trailing empty pieces, so the piece count is always markers plus
            // one; e.g. "select * from T where id=~^|" splits into "select * from T where id=" and
            // "", giving one argument slot.
            String[] queryParts = text.split("~\\^\\|",-1);
            Object[] queryArgs = new Object[queryParts.length - 1];
            int argIndex = 0;
            while (it.hasNext())
            {
                queryArgs[argIndex] = ((VarResults) it.next()).resolve();
                ++argIndex;
            }

            // The helper receives the text pieces and the resolved values separately and builds
            // the final query from them.
            String query = getQueryHelper().substituteVariables(queryParts, queryArgs);
            
            return getQueryHelper().getQueryResults(query);
        }

        public List getParts()
        {
            return parts;
        }

        public String getQueryText()
        {
            return text;
        }
    }

    protected abstract Logger getLogger();

    /**
     * Every query that reaches ParsedQuery.evaluate2 past its shortcut, and every select string
     * resolved by VarResults, goes through this helper.
     */
    protected abstract DataSource getQueryHelper();

    /**
     * Node methods call the inner class's own getQueryMode, which shadows this abstract one inside
     * AbstractDataSourceNode.
     */
    @Override
    public abstract int getQueryMode(String query, BaseTag tag) throws DataSourceException;

    @Override
    public abstract void close();

    @Override
    protected Object getNativeVariable(DataSourceNode[] dataSourceNodes, String name)
    {
    	// This provider never supplies native variables; it always answers null.
    	return null;
    }

    @Override
    public DataSourceNode getRootNode()
    {
        return rootNode;
    }

    @Override
    public void setParamMode(int paramMode)
    {
        this.paramMode = paramMode;
    }

    @Override
    public int getParamMode()
    {
        return paramMode;
    }

    @Override
    public Map getMap()
    {
        return variables;
    }

    /**
     * Checks attributes against DataSourceTags.tagAttrs, then applies the rules attributes alone
     * cannot express: wrap on an out tag requires type BITMAP, and chart tags need a loaded chart
     * provider that validates them further.
     */
    @Override
    public void validateTag(BaseTag tag) throws TagException
    {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        if (tag instanceof OutTag)
        {
            OutTag theTag = (OutTag) tag;
            if ((theTag.containsAttribute("wrap")) && (!theTag.getAttribute("type").equals("BITMAP")))
                throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
        }
        if (tag instanceof ChartTag)
        {
            B_2 builder = ProcessReport.getChartProvider();
            if (builder == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            builder.validateTag((ChartTag) tag);
        }
    }

    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException
    {
    }

    /**
     * Clearing before putAll means keys from an earlier call do not survive, while the map object
     * itself stays the same, so references obtained from getMap see the new values.
     */
    @Override
    public void setMap(Map props)
    {
        if (getLogger().isDebugEnabled())
        {
            StringBuffer q = new StringBuffer("setMap( ");
            for (Iterator it = props.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry ent = (Map.Entry) it.next();
                q.append(ent.getKey()).append("=").append(ent.getValue()).append(", ");
            }
            // Drops the trailing ", " of the last entry; an empty map logs "setMap(  )".
            if (q.toString().endsWith(", "))
                q.delete(q.length() - 2, q.length());
            q.append(" )");
            getLogger().debug(q.toString());
        }
        variables.clear();
        variables.putAll(props);
    }

    /**
     * A null argument leaves the map empty; each element must be a DatasetBase, and a later
     * element with the same name replaces an earlier one.
     */
    @Override
    public void setDatasets(Object[] datasets)
    {
        if (this.datasets == null)
            this.datasets = new HashMap();
        else
            this.datasets.clear();
        if (datasets == null)
            return;
        for (int i = 0; i < datasets.length; i++)
            this.datasets.put(((DatasetBase) datasets[i]).getName(), datasets[i]);
    }

    @Override
    public TagAttributes[] getTagAttributes()
    {
        return DataSourceTags.tagAttrs;
    }

    /**
     * Attaches the failing tag, the current variables and the active foreach and query tags to the
     * exception so the caller can report where evaluation stopped.
     */
    private void recordError(DataSourceException e, BaseTag tag, DataSourceNode[] dataSourceNodes)
    {
        e.setProperties(tag, variables, dataSourceNodes == null ? null : getForEachTags(dataSourceNodes), getQueryTags());
    }

    /**
     * Gathers the tags of all stored query pairs; the caller receives null rather than an empty
     * array when there are none.
     */
    private QueryTag[] getQueryTags()
    {
    	List list = new ArrayList();
        for (Iterator iterator = queryPairs.values().iterator(); iterator.hasNext();)
        {
            queryPair pair = (queryPair)iterator.next();
            if (pair.tag != null) {
                list.add(pair.tag);
            }
        }
        
        if(list.size() == 0) {
            return null;
        } else {
            return (QueryTag[])list.toArray(new QueryTag[list.size()]);
        }
    }

    /**
     * A null stack gives an empty array, while a stack with no active foreach gives null; every
     * node must be an AbstractDataSourceNode.
     */
    private ForEachTag[] getForEachTags(DataSourceNode[] dataSourceNodes)
    {
        if(dataSourceNodes == null)
            return new ForEachTag[0];
    	List list = new ArrayList();
    	for(int i = 0; i < dataSourceNodes.length; i++) {
    		AbstractDataSourceNode node = (AbstractDataSourceNode)dataSourceNodes[i];
    		AbstractDataSourceNode.AbstractDataSourceIterator tempIter = node.currentIterator;
    		if((tempIter != null) && (tempIter.getTag() != null))
    			list.add(tempIter.getTag());
    	}
    	if(list.size() == 0)
    	    return null;
        return (ForEachTag[])list.toArray(new ForEachTag[list.size()]);
    }

    /**
     * The index picks one slot of the current pass and must lie between 0 and step-1; with
     * step="3", ${row[0]} to ${row[2]} are allowed and ${row[3]} throws with code 5.
     */
    private DataSourceNode getIndexedNode(DataSourceNode dataSourceNodes[], int index, DataSourceIterator parentIterator, ForEachTag currentTag)
    throws DataSourceException
    {
        int step = (!currentTag.containsAttribute("step")) ? 1 :
            Integer.parseInt(currentTag.getAttribute("step"));
        if (index < 0 || step <= index) 
        {
            throw new DataSourceException("tag select has an illegal index of ${" + Integer.toString(index) + "[" + index + "]}", 5);
        }
        
        return parentIterator.getNode(index);
    }

    /**
     * Uses the first name returned by getFieldNames and gives null for a row with no fields;
     * getOut and getEquationData use it to turn a row into a single value.
     */
    public Object getFirstFieldValue(DataRow row) throws DataSourceException
    {
        String names[] = row.getFieldNames();
        if (names.length == 0)
            return null;
        return row.getField(names[0]);
    }
    
    /**
     * Either the root node (no row) or a row node built by the iterator around one result row,
     * whose getCursor returns that row; the root node handles tag calls and keeps the current
     * iterator and the switch name stack.
     */
    public class AbstractDataSourceNode implements DataSourceNode
    {
        /**
         * Set by iterator() and read by getForEachTags and resolveVariable to find the loop a node
         * belongs to.
         */
        AbstractDataSourceNode.AbstractDataSourceIterator currentIterator;
        private QueryResults rowSet = null;
        private DataRow row;
        /**
         * Stack of var names pushed by addSwitch and popped by endSwitch; an unnamed switch pushes
         * "" so the pops stay in step.
         */
        List switchVars = new ArrayList();
        
        public AbstractDataSourceNode() {
        }

        public AbstractDataSourceNode(DataRow _row)
        {
            row = _row;
        }
        
        /**
         * Computes the set tag's value and stores it under its var name in the shared variables
         * map; an empty tag body removes the variable instead.
         */
        @Override
        public void addSet(SetTag tag, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
        {
            try {
                int queryMode = getQueryMode(tag.getNode(), tag);
                String cleanNode = BaseTag.cleanQuery(tag.getNode(), queryMode);
                // Self-reference is refused only while the variable does not exist yet; once n is
                // defined, a set of n may use ${n} and sees the old value.
                if (!(variables.containsKey(tag.getAttribute("var")))) {
                    String searchFor = "${" + tag.getAttribute("var") + "}";
                    if (cleanNode.indexOf(searchFor) != -1) {
                        throw new DataSourceException("You cannot use " + searchFor + " when creating the variable " + searchFor, 5);
                    }
                }

                Object result = null;

                if (cleanNode.length() > 0)
                {
                    // Mode 0 runs the parsed query, mode 2 evaluates a macro with an "=" prefix,
                    // and any other mode wraps the text in VarResults, which runs it if it is a
                    // select and otherwise stores the text itself.
                    switch (queryMode) {
                        case 0:
                            ParsedQuery parsed = parseQuery(cleanNode, dataSourceNodes, queryMode, 1);
                            if (parsed != null)
                            {
                                result = parsed.evaluate2();
                            }
                            break;

                        case 2:
                            result = MacroEvaluator.evaluate(macroState, "=" + cleanNode, null, this, dataSourceNodes, java.util.Locale.getDefault());
                            break;

                        default:
                            // The query mode is passed as the kind, so a mode of 3 makes resolve()
                            // return null.
                            result = new VarResults(queryMode, cleanNode).resolve();
                            break;
                    }

                    // we do not allow for duplicate keys to be
                    if (variables.containsKey(tag.getAttribute("var"))) {
                        variables.remove(tag.getAttribute("var"));
                    }
                    variables.put(tag.getAttribute("var"), result);
                } else {
                    // We must remove the key
                    variables.remove(tag.getAttribute("var"));
                }
            } catch (DataSourceException e) {
                // Errors here are rethrown without recordError, unlike the out and foreach paths.
                throw e;
            }
        }

        @Override
        public boolean isSelect(String aValue, boolean testRequired)
        {
            // testRequired is not used; the answer depends only on the value.
            return AZ.I(aValue);
        }

        @Override
        public int getQueryMode(String aValue, BaseTag aTag) throws DataSourceException
        {
            // Shadows the outer abstract getQueryMode for every call made from this node class.
            return AZ.I(2, aValue, aTag);
        }

        /**
         * Returns true when the query produced no rows, as decided by storeQueryResult.
         */
        @Override
        public boolean addQuery(QueryTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            if (getLogger().isDebugEnabled())
                getLogger().debug("addQuery( " + tag.safeToText() + ")");
            return storeQueryResult(tag, dataSourceNodes);
        }
        
        /**
         * Mode 2 macros must yield an InputStream, mode 1 accepts only a single ${var}, and other
         * results are wrapped only when they are a byte array, otherwise null is returned; errors
         * are recorded before being rethrown.
         */
        @Override
        public InputStream getBitmap(OutTag tag, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
        {
            try {
                if (getLogger().isDebugEnabled())
                    getLogger().debug("getBitmap( " + tag.safeToText() + ")");

                int queryMode = getQueryMode(tag.getNode(), tag);
                String cleanNode = BaseTag.cleanQuery(tag.getNode(), queryMode);

                if (queryMode == 2)
                {
                    // This macro call passes the first node of the stack as its node, while the
                    // other macro calls here pass this node.
                    Object result = MacroEvaluator.evaluate(macroState, "=" + cleanNode, null, dataSourceNodes[0],
                                                            dataSourceNodes, EvsavoReports.getDefaultLocale());
                    if (!(result instanceof InputStream))
                        throw new DataSourceException("Out tag with query " + cleanNode + " must return an InputStream.", 1);
                    return (InputStream) result;
                }

                // "${logo}" passes this check, while "x${logo}" or "${a}${b}" fail it.
                if ((queryMode == 1) && (!cleanNode.startsWith("${") || !cleanNode.endsWith("}")))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);

                ParsedQuery parsed = parseQuery(cleanNode, dataSourceNodes, queryMode, 1);
                Object result = parsed.evaluate2();
                if (result instanceof byte[])
                    return new ByteArrayInputStream((byte[]) result);
                
                return null;
            } catch (DataSourceException e) {
                recordError(e, tag, dataSourceNodes);
                throw e;
            }
        }

        @Override
        public String getImport(ImportTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            return getStringValue(tag, dataSourceNodes); 
        }
        
        @Override
        public String getLink(BaseTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            return getStringValue(tag, dataSourceNodes); 
        }
        
        /**
         * Shared by import and link tags: the tag body is parsed and evaluated, a null result
         * gives null, and anything else is turned into text with toString.
         */
        public String getStringValue(BaseTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            int queryMode = getQueryMode(tag.getNode(), tag);
            String cleanNode = BaseTag.cleanQuery(tag.getNode(), queryMode);
            Object queryResult;
            try {
                queryResult = (parseQuery(cleanNode, dataSourceNodes, queryMode, 1)).evaluate2();
            } catch (DataSourceException e) {
                throw e;
            }
            if (queryResult == null || queryResult == "")
                return null;
            return queryResult.toString();

        }
         
        /**
         * Mode 2 returns the macro result in the given locale; otherwise the query result is
         * converted to a number for type NUMBER, or unwrapped to a single value.
         */
        @Override
        public Object getOut(OutTag tag, DataSourceNode[] dataSourceNodes, Locale aLocale, IMacroState macroState) throws DataSourceException
        {
            Object queryResult = null;
            int queryMode = getQueryMode(tag.getNode(), tag);
            String cleanNode = BaseTag.cleanQuery(tag.getNode(), queryMode);
            ParsedQuery parsed = parseQuery(cleanNode, dataSourceNodes, queryMode, 1);
            
            if (queryMode == 2)
            {
                return MacroEvaluator.evaluate(macroState, "=" + cleanNode, null, this, dataSourceNodes, aLocale);
            }
            
            queryResult = parsed.evaluate2();
            // The raw result text is parsed first as an Integer, then as a Double; "42" gives 42,
            // "4.5" gives 4.5, and "abc" throws code 0.
            if (tag.getAttribute("type").equals("NUMBER") && queryResult != null)
            {
                try
                {
                    return new Integer(Integer.parseInt(queryResult.toString()));
                }
                catch (NumberFormatException Nfe)
                {
                    try
                    {
                        return new Double(Double.parseDouble(queryResult.toString()));
                    }
                    catch (NumberFormatException Nfe2)
                    {
                        throw new DataSourceException(queryResult.toString() + " can not be parsed into a number ", Nfe2, 0);
                    }
                }
            }
            
            // An empty QueryResults becomes null; a non-empty one becomes its first row and then
            // that row's first field, e.g. one row {total=5} gives 5.
            if (queryResult instanceof QueryResults)
                queryResult = ((QueryResults) queryResult).getSize() > 0 ? ((QueryResults) queryResult).getRow(0) : null;
            if (queryResult instanceof DataRow)
                queryResult = getFirstFieldValue((DataRow) queryResult);
            if (queryResult instanceof QueryResults)
                queryResult = ((QueryResults) queryResult).getRow(0);
            if (queryResult instanceof DataRow)
                queryResult = getFirstFieldValue((DataRow) queryResult);
            return queryResult;
            
        }
        
        /**
         * The result is turned into text, encoded as UTF-8 and wrapped so the caller can read it
         * as a stream; a null macro result in mode 2 becomes "".
         */
        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
        {
            Object queryResult = null;
            int queryMode = getQueryMode(tag.getNode(), tag);
            String cleanNode = BaseTag.cleanQuery(tag.getNode(), queryMode);
            ParsedQuery parsed = parseQuery(cleanNode, dataSourceNodes, queryMode, 1);
            if(queryMode == 2) {
                queryResult = java.util.Objects.toString(MacroEvaluator.evaluate("=" + cleanNode, null, macroState), "");
            } else {
                queryResult = parsed.evaluate2();
            }
            InputDataContainer inputData;
            try {
                inputData = new InputDataContainer(new ByteArrayInputStream(queryResult.toString().getBytes("utf-8")), "utf-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new DataSourceException("tag: " + tag.safeToText(), e, 0);
            }
            return inputData;
        }

        /**
         * Reports false when evaluation throws, returns null, or yields a QueryResults with no
         * rows, and true for any other result.
         */
        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            int queryMode = getQueryMode(tag.getNode(), tag);
            ParsedQuery parsed = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), dataSourceNodes, queryMode, 1);
            try
            {

                Object queryObj = parsed.evaluate2();
                Object queryResultObj = parsed.evaluate2();
                
                if(queryResultObj == null)
                    return false;
                else if(queryObj instanceof QueryResults)
                    if(((QueryResults)queryObj).getSize()==0)
                        return false;
                return true;
            }
            catch(DataSourceException e)
            {
                return false;
            }
        }

        /**
         * Mode 2 goes to the macro evaluator; otherwise the query result is converted to text and
         * judged by SimpleEvaluator, with null counting as false; failures are recorded with no
         * tag.
         */
        @Override
        public boolean evaluate(String query, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
        {
            try {
                int queryMode = getQueryMode(query, null);
                String cleanNode = BaseTag.cleanQuery(query, queryMode);
                W_2.I(queryMode == 2);
                if (queryMode == 2)
                    return MacroEvaluator.evaluateBoolean("=" + cleanNode, null, this, dataSourceNodes, java.util.Locale.getDefault(), macroState);

                ParsedQuery parsed = parseQuery(cleanNode, dataSourceNodes, queryMode, 1);
                Object result = parsed.evaluate2();
                if (result == null) 
                    return false;
                return SimpleEvaluator.evaluateBoolean(result.toString(), null);
            } catch (DataSourceException e) {
                recordError(e, null, dataSourceNodes);
                throw e;
            }
        }

	    @Override
	    public boolean isIf(IfTag tag, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
	    {
	        if (getLogger().isDebugEnabled())
	            getLogger().debug("isIf( " + tag.safeToText() + ")");
	        // Logging aside, if tags share evaluateCondition with case tags.
	        return evaluateCondition(tag, dataSourceNodes, macroState);
	    }
	    
        /**
         * Always pushes the name so endSwitch can pop it, and stores the first row of the query
         * only when both name and query are non-empty; the result is true when that query returned
         * no rows and false when nothing was stored.
         */
        @Override
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            if (getLogger().isDebugEnabled())
                getLogger().debug("addSwitch( " + tag.safeToText() + ")");
            W_2.I();

            String name = tag.getAttribute("var");
            String query = tag.getNode();
            
            // put the variable into the switchVars list, that way we can search for the Tag when we hit
            // an EndSwitch.
            W_2.I(name == null);
            W_2.I(name != null && name.length() == 0);
            W_2.I(name != null && name.length() > 0);
            switchVars.add(name == null ? "" : name);
            
            if ((name != null && name.length() > 0) && (query != null && query.length() > 0))
            {
                return storeQueryResult(tag, dataSourceNodes);
            }
            
            return false;
        }
        
	    @Override
	    public boolean isCase(CaseTag tag, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
	    {
            // Case tags use the same truth rules as if tags.
            return evaluateCondition(tag, dataSourceNodes, macroState);
	    }
	    	    
	    /**
	     * Pops the name pushed by the matching addSwitch and drops its stored row, so
	     * ${name.field} no longer resolves after the switch; with no open switch the pop throws.
	     */
	    @Override
	    public void endSwitch(EndSwitchTag tag, DataSourceNode[] dataSourceNodes)
	    {
	        String str = (String) switchVars.remove(switchVars.size() - 1);

	        if (str == null || str.length() == 0)
	            return;
	        queryPairs.remove(str);
	    }
	    
	    /**
	     * The foreach query is evaluated and its result must be a QueryResults; the new iterator
	     * becomes this node's current iterator, which resolveVariable later reads from the stack.
	     */
	    @Override
	    public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
	    {
	        try {
	            int queryMode = getQueryMode(tag.getNode(), tag);
	            ParsedQuery parsed = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), dataSourceNodes, queryMode, 0);
	            
	            this.rowSet = (QueryResults)parsed.evaluate2();
	            currentIterator = new AbstractDataSourceIterator(tag, dataSourceNodes, rowSet);

	        } catch (DataSourceException e) {
	            recordError(e, tag, dataSourceNodes);
	            throw e;
	        }
            return currentIterator;
	    }
	    
        @Override
        public DataSourceIterator getIterator() throws DataSourceException
        {
            // Null until iterator() has been called on this node.
            return currentIterator;
        }

        @Override
        public void close() throws DataSourceException
        {
        }
        
        @Override
        public ChartDataSet getData(ChartTag chartTag, DataSourceNode[] dataSourceNodes, Locale locale) throws DataSourceException
        {
            // Chart data is built by ChartDataImpl, which reads values back through this node.
            return new ChartDataImpl(this, chartTag, dataSourceNodes, locale).getData();
         }
        
        @Override
        public Object getCursor() throws DataSourceException
        {
            // The wrapped result row for row nodes, null for the root node.
            return row;
        }

        /**
         * Tries getEquationData first; when it yields nothing, a single null, or throws, the
         * caller receives the unevaluated ParsedQuery itself in a one-element array.
         */
        @Override
        public Object[] getVariableValue(String query, DataSourceNode[] dataSourceNodes, Locale locale)
        throws DataSourceException 
        {
            try
            {
                Object ret[] = getEquationData(query, dataSourceNodes, locale);
                
                if((ret.length == 1) && (ret[0] == null) || (ret.length==0))
                {
                    return new Object[] {parseQuery(query, dataSourceNodes, 1, 1)};
                }
                
                return ret;
            }
            catch(Exception e)
            {
                return new Object[] {parseQuery(query, dataSourceNodes, 1, 1)};
            } 
        }
        
        /**
         * Parses with query mode 0 and returns a one-element array: a row becomes its first field,
         * a QueryResults its first row's first field, and any other value is returned as is.
         */
        @Override
        public Object[] getEquationData(String query, DataSourceNode[] dataSourceNodes, Locale locale) throws DataSourceException
        {
	        try {
	            ParsedQuery parsed = parseQuery(query, dataSourceNodes, 0, 1);
	            if(parsed==null || parsed.toString().length()==0)
	                    return new String[] {};
	            Object results[];
	            // Kind 1 parts come from map variables, stored query rows, foreach fields, or text
	            // that is not a select.
	            int kind = ((VarResults)parsed.getParts().get(0)).getKind();
	            if(!(parsed.getParts().isEmpty()) && (kind == 1))
	            {
	            	 results = new Object[] {parsed.evaluate2()};
	                if (results[0] instanceof DataRow)
	                    return new Object[] {getFirstFieldValue((DataRow) results[0])};
	                else if (results[0] instanceof QueryResults)
	                    return new Object[] {getFirstFieldValue(((QueryResults) results[0]).getRow(0))}; 
	                else
	                    return new Object[] {results[0]};
	            } else
	            {
	            	Object queryResult = null;
	            	try
	            	{
	                    queryResult = parsed.evaluate2();
	                } catch (Exception e) 
	                {
	                    // Any failure is replaced by a code 1 error naming the query text; the
	                    // original exception is not passed on.
	                    throw new DataSourceException("Could not evaluate the query: " + parsed.getQueryText(), 1);
	                }
	            	ArrayList al = new ArrayList();
	            	if(queryResult == null)
	            	{
	            		// Unlike the kind 1 branch, a null result here is treated as an error.
	            		throw new DataSourceException("Could not evaluate the query: " + parsed.getQueryText(), 1);
	            	}
	            	if(queryResult instanceof DataRow)
	            	{
		                al.add(getFirstFieldValue((DataRow) queryResult));
	            	} else if (queryResult instanceof QueryResults)
	            	{
	            		al.add(getFirstFieldValue(((QueryResults) queryResult).getRow(0)));
	            	} else
	            	{
	            		al.add(queryResult);
	            	}
		            return al.toArray();
	            }
	        } catch (DataSourceException e) {
	            throw e;
	        }
        }
        
    	@Override
    	public DebugDatasourceState getDatasourceState(DataSourceNode[] dataSourceNodes) 
        {
    		// No debug state is provided; it always returns null.
    		return null;
        }

        /**
         * Drops any old row stored under the var name first, so an empty or failing query never
         * leaves a stale row; an empty tag body returns true without running anything, and
         * otherwise the first row is stored and true means no rows, e.g. three rows store row 0
         * and return false.
         */
        private boolean storeQueryResult(BaseTag tag, DataSourceNode[] dataSourceNodes) throws DataSourceException
        {
            if (queryPairs.containsKey(tag.getAttribute("var")))
                queryPairs.remove(tag.getAttribute("var"));

            boolean result = true;
            if (tag.getNode().length() == 0)
                return result;

            int queryMode = getQueryMode(tag.getNode(), tag);
            
            ParsedQuery parsed = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), dataSourceNodes, queryMode, 0);
            // The query must produce a QueryResults, or the cast fails.
            QueryResults tempResults = (QueryResults) parsed.evaluate2();
            if (tempResults.getSize() > 0)
                queryPairs.put(tag.getAttribute("var"), new queryPair(tag, tempResults.getRow(0)));
            return tempResults.getSize() == 0;
        }
        
        /**
         * Mode 1 is handled as mode 0 and mode 2 goes to the macro evaluator; otherwise null is
         * false and a Boolean gives its own value, while other results depend on notEmpty.
         */
        private boolean evaluateCondition(BaseTag tag, DataSourceNode[] dataSourceNodes, IMacroState macroState) throws DataSourceException
	    {
	    	try {
	    	try {
		        int queryMode = getQueryMode(tag.getNode(), tag);
		        
		        if (queryMode == 1)
		            queryMode = 0;
		        String cleanNode = BaseTag.cleanQuery(tag.getNode(), queryMode);
		        if (queryMode == 2)
		        {
		            return MacroEvaluator.evaluateBoolean("=" + cleanNode, null, this, dataSourceNodes, Locale.getDefault(), macroState);
		        } else if(queryMode == 1) {
		            return MacroEvaluator.evaluateBoolean("'" + cleanNode, null, this, dataSourceNodes, Locale.getDefault(), macroState);
		        }
		        ParsedQuery parsed = parseQuery(cleanNode, dataSourceNodes, queryMode, 1);
		        Object result = parsed.evaluate2();
		        if(result == null)
		        	return false;
		        else if(result instanceof Boolean) {
		        	return ((Boolean)result).booleanValue();
		        }
		        // Without notEmpty="true", the condition is false only when the first part has
		        // kind 3, which resolveVariable returns for an indexed slot past the last row;
		        // e.g. step=2 with one row left makes ${row[1]} false.
		        if (!tag.getAttribute("notEmpty").equals("true"))
		        { 
		        	if(3 == ((VarResults) parsed.getParts().get(0)).getKind())
		                return false;
		            else
		                return true;
		        }
		        // With notEmpty="true", any result whose text is non-empty counts as true.
		        return (result != null && result.toString().length() != 0);
	    	} catch (IllegalArgumentException e)
	    	{
	    		// toText can itself fail, so the message falls back to toString.
	    		String tagText;
	    		try {
	    			tagText = tag.toText();
	    		} catch (TagException ex) {
	    			tagText = tag.toString();
	    		}
	    		// Bad arguments raised during evaluation are turned into a code 1
	    		// DataSourceException carrying the tag text.
	    		throw new DataSourceException("Error on tag: " + tagText, tagText, e, 1);
	    	}
	    	} catch (DataSourceException e) {
	            // Every DataSourceException from this method, including the wrapped one, is
	            // recorded with the tag and stack before being rethrown.
	            recordError(e, tag, dataSourceNodes);
	            throw e;
	    	}
        }
        
        /**
         * Trims the query, asks the first node whether the whole text is a select, and replaces
         * each ${...} from left to right with the marker while collecting its VarResults; the node
         * array must not be empty.
         */
        private ParsedQuery parseQuery(String query, DataSourceNode[] dataSourceNodes, int queryMode, int mode) throws DataSourceException
        {
            List vars = new LinkedList();
            String cleanNode = query;
            cleanNode = cleanNode.trim();
            boolean found = false;
            int baseKind;

            boolean isSelect = dataSourceNodes[0].isSelect(cleanNode, false);
            StringBuffer searchBuffer = new StringBuffer(cleanNode);
            
            int pos = 0;
            while(searchBuffer.indexOf("${", pos) != -1)
            {
            	found = true;
                // Worked example: "a ${x} b ${y}" becomes "a ~^| b ~^|" with the parts for x and y
                // in that order.
                int endPos = searchBuffer.toString().indexOf("}", pos + 1); // we use + 1 to jump right past the ${ that we just found
                if(endPos == -1)
                {
                	// An unterminated ${ stops the scan and the rest stays as literal text.
                	break;
                }
                pos = searchBuffer.indexOf("${", pos); // find the '${'
                String extract = searchBuffer.substring(pos, endPos + 1);
                try {
                    vars.add(resolveVariable(dataSourceNodes, queryMode, cleanNode, extract, mode));
	                searchBuffer.delete(pos, endPos+1);
	                searchBuffer.insert(pos, "~^|");
	                // Moving one past the marker's start makes the next search begin after this
	                // replacement.
	                pos++;
                } catch (DataSourceException e) {
                    throw e;
                }
            }
            // kind of the whole query when it holds no ${...} variable
            if (isSelect)
            {
                // Only select text gets a mode-dependent kind; plain text always gets kind 1, so
                // VarResults.resolve returns it unchanged.
                switch (queryMode)
                {
                    case -1:
                        baseKind = 4;
                        break;
                    case 0:
                        baseKind = 2;
                        break;
                    case 1:
                        baseKind = 1;
                        break;
                    default:
                        baseKind = 2;
                        break;
                }
            }
            else
            {
                baseKind = 1;
            }
            cleanNode = searchBuffer.toString();
	                // With no ${...}, the whole text becomes the single part and the text becomes
	                // the bare marker, so evaluate2 resolves that part directly, running a select
	                // through the helper.
	                if(!found) {
	                    vars.add(new VarResults(baseKind, cleanNode));
		                cleanNode = "~^|";
		           }
            
            ParsedQuery parsed = new ParsedQuery(cleanNode, vars, mode);
            return parsed;
        }

        /**
         * Splits ${name[index].field} into its pieces and looks the name up in the variables map,
         * the node providers' maps, the stored query rows, and finally the enclosing foreach rows
         * from innermost outward; if none match, it throws code 8.
         */
        private VarResults resolveVariable(DataSourceNode[] dataSourceNodes, int queryMode, String queryOriginal, String variable, int mode)
            throws DataSourceException
        {
            String origVariable = variable;
            // Example: "${line[1].qty}" gives variable "line[1].qty", listInd 4, fieldInd 7,
            // listIndInt 1, fieldName "qty" and temp "line".
            variable = variable.substring(2, variable.length() - 1);
	        int fieldInd = variable.indexOf('.');
	        int listInd = variable.indexOf("[");
	        String fieldName = null;
	        int listIndInt = -1;
	        int endIndex = variable.indexOf("]");

	        // The text between [ and ] must be an integer, or parseInt throws.
	        if (listInd != -1)
	            listIndInt = Integer.parseInt(variable.substring(listInd + 1, endIndex));
	        
	        if (fieldInd != -1)
	            fieldName = variable.substring(fieldInd + 1);
	        
	        // we now copy the string up to the first occurrance of the . or the [
	        int minInd = (fieldInd == -1) ? listInd : 
	            (listInd == -1) ? fieldInd :
	            fieldInd < listInd ? fieldInd : listInd;
	        String temp = (minInd == -1) ? variable : variable.substring(0, minInd);

	        Object resultObj = null;
	        /* first, let's deal with map global variables */
	        if (variables.containsKey(temp))
	        {
	            // Map variables are returned whole, so an index or field on them is an error.
	            if (minInd != -1) {
	                throw new DataSourceException("the map var ${" + variable + "} may not use a [ or .", 8);
	            }
	            return new VarResults(1, variables.get(temp)); 
	        }
	                
	        // Maps of other providers on the stack are searched in stack order, and the first one
	        // holding the name wins.
	        for (int i = 0; i < dataSourceNodes.length; i++)
	        {
	            /* if the name is not thrown off by a [ or . and the name could be a global variable */
		        if (dataSourceNodes[i].getDataSourceProvider().getMap().containsKey(temp))
		        { 
		            if (minInd != -1)
		            {
		                throw new DataSourceException("the map var ${" + variable + "} may not use a [ or .", 8);
		            }
		            return new VarResults(1, dataSourceNodes[i].getDataSourceProvider().getMap().get(temp));
		        }
	        }
	        
            if (queryPairs.containsKey(temp))
            {
                queryPair pair = (queryPair)queryPairs.get(temp);
                // A stored query row is read by field name, giving the value from the first row of
                // that tag's query.
                Object o = pair.row.getField(fieldName);
                return new VarResults(1, o);
            }
                
            // Walks the stack from the innermost node down to index 1; with only one node this
            // loop does not run and an unknown name falls through to the error.
            for (int i = dataSourceNodes.length - 1; i > 0; i--)
            {
                // if the previous node is a node for the same datasource then we can use
                // it's value. Othwewise, we never find the parent we need.
                if (dataSourceNodes[i - 1].getDataSourceProvider() != getDataSourceProvider())
                	continue;
                AbstractDataSourceIterator iter = null;

                // search for the current AbstractDataSourceIterator whose tag might be used
                for (int j = i - 1; j >= 0; j--)
                {
                    if (dataSourceNodes[j].getDataSourceProvider() == getDataSourceProvider())
                    {
                        iter = (AbstractDataSourceIterator) dataSourceNodes[j].getIterator();
                        break;
                    }
                }
                
                if (iter == null)
                {
                    continue; // Not in the foreach loop.
                }
                
                // search for the current node to operate upon
                DataSourceNode node = null;
                // The first node of this provider at or above position i is the row node of that
                // loop's current pass.
                for (int j = i; j < dataSourceNodes.length; j++)
                {
                    if (dataSourceNodes[j].getDataSourceProvider() == getDataSourceProvider())
                    {
                        node = dataSourceNodes[j];
                        break;
                    }
                }
                ForEachTag forEachTag = iter.getTag();
                // check for loop status variables
                if (forEachTag.getAttribute("varStatus").length() > 0)
                {
                    if (variable.equals(forEachTag.getAttribute("varStatus") + ".index"))
                    {
                        return new VarResults(1, new Long(iter.getIndex()));
                    }
                    else if (variable.equals(forEachTag.getAttribute("varStatus") + ".count"))
                    {
                        return new VarResults(1, new Long(iter.getCount()));
                    }

                    else if (variable.equals(forEachTag.getAttribute("varStatus") + ".first"))
                    {
                        return new VarResults(1, (iter.isFirst() ? Boolean.TRUE : Boolean.FALSE));
                    }

                    else if (variable.equals(forEachTag.getAttribute("varStatus") + ".last"))
                    {
                        return new VarResults(1, (iter.isLast() ? Boolean.TRUE : Boolean.FALSE));
                    }
                }
                
                // This may be an appropriate loop. It is if this foreach is the last foreach
                //  on the stack and it has no var. If, it has a VAR, then it may only be used
                //  if attribute matches the variable name.
                // The reason we don't use it with a VAR name that doesn't match is so that
                //  usage like that below will work:
		        //
		        // for select="select * from ORDERS" var="ORDER"
		        //    for select="select * from LINEITEMS" var="line"
		        //      for select="select * from CUSTOMERS" var="customer"
		        //           ${line.quantity}
		        //    for end.
		        //     ${ORDER.orderdate}
		        // for end.
                if ((forEachTag.containsAttribute("var") && !forEachTag.getAttribute("var").equals(temp))
                        || (!forEachTag.containsAttribute("var") && i != dataSourceNodes.length - 1))
                    continue;
                Object value = null;
                boolean valueSet = false;
                // Without an index the current row node's cursor is used, and with an index the
                // slot is picked from the current pass via getIndexedNode.
                if ((listInd == -1) && (fieldInd == -1))
                {
                    value = node.getCursor();
                    valueSet = true;
                }
                else if ((listInd == -1) && (fieldInd != -1))
                {
                	value = node.getCursor();
                	valueSet = true;
                }
                else if ((listInd != -1) && (fieldInd == -1))
                {
                    node = getIndexedNode(dataSourceNodes, listIndInt, iter, forEachTag);
                    value = (node == null) ? null : node.getCursor();
                    valueSet = true;
                }
                else if ((listInd != -1) && (fieldInd != -1))
                {
                    node = getIndexedNode(dataSourceNodes, listIndInt, iter, forEachTag);
                    value = (node == null) ? null : node.getCursor();
                    
                    valueSet = true;
                }
                
                if (valueSet)
                {
                	if (value == null)
                	{
                		// An empty slot with an index above 0 gives kind 3, which
                		// evaluateCondition treats as false; otherwise the empty value is kind 4.
                		if(listIndInt>0)
                		   return new VarResults(3, null);
                		else
                           return new VarResults(4, null);
                	}
                	else
                        if(fieldName!=null)
                        {
                            // A field can only be read from a DataRow cursor; any other cursor
                            // type is an error.
                            if(value instanceof DataRow)
                            {
                                resultObj=((DataRow)value).getField(fieldName);
                            }
                            else
                                throw new DataSourceException("Unexpected data type!", 0);
                         }
                        else
                        {
                            resultObj=value;
                        } 
                    return new VarResults(1, resultObj);
                }

                if (node == null)
                {
                    return null;
                }
            }
                
            throw new DataSourceException("unknown variable ${" + variable + '}',
                                          queryOriginal,
                                          8);
        }

        @Override
        public DataSourceProvider getDataSourceProvider()
        {
            // resolveVariable compares this reference with == to pick out the nodes that belong to
            // this provider.
            return QueryDataSourceProvider.this;
        }
        
        /**
         * Walks the rows in passes of step rows, starting at begin and stopping at end (inclusive)
         * or at the last row; each next() builds step new row nodes, and a slot past the last row
         * is left null.
         */
        protected class AbstractDataSourceIterator implements DataSourceIterator
        {
            private int index;
    	    private int count;
    		private int size;
    		private int step;
    		private int end;
    		private ForEachTag tag;

    		private AbstractDataSourceNode[] currentNodes;
    		private boolean active;
    		private QueryResults rows;
    		
            public AbstractDataSourceIterator(ForEachTag _tag, DataSourceNode[] nodes, QueryResults _rows) 
            {
                int begin = (!_tag.containsAttribute("begin")) ? 0 :
                	Integer.parseInt(_tag.getAttribute("begin"));

                step = (!_tag.containsAttribute("step")) ? 1 :
                    Integer.parseInt(_tag.getAttribute("step"));

                end = (!_tag.containsAttribute("end")) ? Integer.MAX_VALUE :
                    Integer.parseInt(_tag.getAttribute("end"));
                
                tag = _tag;
                count = 0;
                // Starting one step before begin makes the first next() land exactly on begin;
                // e.g. begin 0 and step 2 start at -2 and move to 0.
                index = -step + begin;
                size = _rows.getSize();
                active = true;
                rows = _rows;
                // One slot per row of a pass; getNode and getIndexedNode read slots from here.
                currentNodes = new AbstractDataSourceNode[step];
            }
            
            @Override
            public ForEachTag getTag()
            {
                return tag;
            }
            
            @Override
            public boolean hasNext()
            {
                int numRows = rows.getSize();
                // The next pass's first row must exist and not be past end; with 5 rows and step 2
                // the passes start at 0, 2 and 4, and in the last pass slot 1 (row 5) is null.
                return index + step < numRows && index + step <= end;
            }

            @Override
            public Object next()
            {
                // count rises before the index moves, so it is 1 during the first pass and isFirst
                // holds there.
                ++count;
                index += step;
                for(int i = 0; i < step; i++)
                {
                	if((rows.getSize() - 1) < (index + i))
                	{
                		// past the last row: no node for this slot
                        currentNodes[i] = null;
                	}
	            	else
	                    currentNodes[i] = new AbstractDataSourceNode(rows.getRow(index + i));
                }
                // Only the first slot is returned; the other slots of the pass are reached through
                // getNode.
                return currentNodes[0];
            }
           
            @Override
            public DataSourceNode getNode(int i) throws NoSuchElementException
            {
                // The step is read from the tag again and the slot number must lie in 0..step-1,
                // or the assertion fails.
                int realStep = (!tag.containsAttribute("step")) ? 1 :
                    Integer.parseInt(tag.getAttribute("step"));
                AssertException._assert((0 <= i && i < realStep));
                return currentNodes[i];
            }
            
            @Override
            public void remove() throws NoSuchElementException
            {
                // Rows come from a query result, and removing them through the iterator is not
                // supported.
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            @Override
            public int getIndex() throws DataSourceException
            {
                return index;
            }

            @Override
            public int getCount() throws DataSourceException
            {
                return count;
            }

            @Override
            public boolean isFirst() throws DataSourceException
            {
                return count == 1;
            }

            @Override
            public boolean isLast() throws DataSourceException
            {
                // True during the final pass, since no further pass would start.
                return !hasNext();
            }
            
            @Override
            public void close() throws DataSourceException
            {
            }

            @Override
            public Object getResultSet() throws DataSourceException
            {
            	// Returns the current pass's row nodes, not the underlying QueryResults.
            	return this.currentNodes;
            }
        }
    }
}
