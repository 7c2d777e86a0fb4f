/*
 * Serves report template tags from a MongoDB database. The constructor opens the client, and the
 * inner node class handles each tag. It calls parseQuery to resolve ${...} references against set
 * variables, stored queries and enclosing forEach documents. It then builds a ParsedQuery from
 * shell-like text such as db.users.find({age: 33}).limit(5). ParsedQuery.run merges enclosing loop
 * filters into a find cursor and returns the first document or a typed value. All nodes of one
 * instance share the variables and queries maps and outputType, which each tag sets before it runs
 * and the converters read.
 */
package net.evsavo.datasource.mongodb;

import callback.ApproveSelectCallback;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MapReduceCommand;
import com.mongodb.MapReduceOutput;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.util.JSON;
import com.mongodb.util.JSONParseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataConnectionException;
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
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtil;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.bson.BSONObject;

/**
 * Each instance owns one client and database. The root node and every node made by a forEach
 * iterator are inner objects that read and write this instance's maps, so nodes from one instance
 * see each other's variables and stored queries.
 */
public class MongoDBDataSource implements DataSourceProvider {
    /**
     * Opened by the constructor and closed by close(), after the root node's loop cursor.
     */
    private MongoClient client = null;
    /**
     * The database named in the connection URI; every ParsedQuery looks up its collections here.
     */
    private DB db = null;
    /**
     * Holds no document and no loop until a forEach runs on it; getRootNode always hands out this
     * same object.
     */
    private MongoDBNode rootNode = null;
    /**
     * Values stored by set tags, keyed by the var attribute. resolveVariable checks this map
     * before any other source, and setMap replaces its contents without replacing the map object.
     */
    private Map variables = new HashMap();
    /**
     * Maps a query or switch var name to its QueryWithTag. The stored query is run again each time
     * ${name} is referenced. An entry leaves through a later query with the same var, an empty
     * query or endSwitch.
     */
    private Map queries = new HashMap();
    private Map datasets = new HashMap();
    /**
     * Read by parseQuery in query mode 0. With 0, every ${...} value is written into the text;
     * with 1, only names starting with an underscore are; any other value sends every reference
     * through a placeholder. A reference that is the whole text always becomes a placeholder.
     */
    private int paramMode = 1;

    //the type of output in the current query, blank means plain data (most commonly)
    private String outputType = "";



    public MongoDBDataSource(String connectStr)
        throws DataConnectionException {
        // MongoClientURI is built before the try, so anything its parsing throws reaches the
        // caller as is rather than as a DataConnectionException.
        MongoClientURI uri = new MongoClientURI(connectStr);
        try {
             client = new MongoClient(uri);
             db = client.getDB(uri.getDatabase());

             // With no user name in the URI the check is true and authenticate is never called;
             // otherwise the login result decides.
             boolean auth = (uri.getUsername() == null) || db.authenticate(uri.getUsername(), uri.getPassword());
             rootNode = new MongoDBNode(null);

             // A refused login has no exception of its own. A bare Exception is thrown, and the
             // second catch turns it into a DataConnectionException like any driver error.
             if(!auth)
                 throw new Exception();

        }  catch (UnknownHostException ex) {
            throw new DataConnectionException("Error in connection string!" + '\n', ex);
        } catch (Exception ex) {
            throw new DataConnectionException("Error in connection string!" + '\n', ex);
        }
     }
    @Override
    public int getParamMode() {
        return paramMode;
    }
    @Override
    public void setParamMode(int paramMode) {
        // Takes effect on the next parseQuery call; queries already parsed keep their text.
        this.paramMode = paramMode;
    }

    @Override
    public void setMap(Map vars) {
        // Clearing and refilling keeps the map object that getMap hands out, so nodes that reach
        // it through getDataSourceProvider see the new values.
        variables.clear();
        variables.putAll(vars);
    }

    @Override
    public Map getMap() {
        // The live map, not a copy: callers that change it change what resolveVariable finds.
        return variables;
    }

    @Override
    public void setDatasets(Object[] dss) {
        // The map is emptied first, so a null array leaves no datasets. Each element is cast to
        // MongoDBDataset, which throws ClassCastException for any other type, and a repeated name
        // keeps the later element.
        if (datasets == null)
            datasets = new HashMap();
        else
            datasets.clear();
        if (dss == null)
            return;

        for (int i = 0; i < dss.length; i++)
            datasets.put(((MongoDBDataset)dss[i]).getName(), dss[i]);
    }
    @Override
    public DataSourceNode getRootNode()
            throws DataSourceException {
       // The same node every call, so its loop and switch state carries across tags that start at
       // the root.
       return rootNode;
    }
    @Override
    public void close()
        throws DataSourceException {
        // The root node's loop cursor is closed before the client it depends on.
        rootNode.close();
        client.close();
    }
    @Override
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }
    @Override
    public void validateTag(BaseTag tag)
        throws TagException {
        // Checks the tag against the shared attribute table first; the extra rules below run only
        // if that passes.
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

        if ((tag instanceof OutTag)) {
            OutTag tag2 = (OutTag) tag;
            // An out tag may carry wrap only when its type is BITMAP; any other type is rejected
            // here, before the tag runs.
            if ((tag2.containsAttribute("wrap")) && (!tag2.getAttribute("type").equals("BITMAP")))
                throw new TagException(TagException.WRONG_ATTRIBUTES, "Wrap can only be used with type='BITMAP'", tag);
        }

        if (tag instanceof ChartTag) {
            //let the chart provider validate the tag
            ChartProvider cr = ProcessReport.getChartProvider();
            // Chart tags need the chart provider from ProcessReport. When none is loaded the tag
            // fails here; otherwise the provider applies its own rules.
            if (cr == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            cr.validateTag((ChartTag)tag);
        }
    }
    /**
     * send the node to the Approval component to process
     *
     * @param tag the tag whose node is approved.
     * @throws DataSourceException if anything is wrong.
     */
    @Override
    public void approveDenyModifySelect(BaseTag tag)
        throws DataSourceException {
        // With no approval method registered, the node text is left untouched. Otherwise the
        // callback's result, cast to String, replaces the tag's node text.
        if (ApproveSelectCallback.approveMethod == null)
            return;
        tag.setNode((String)ApproveSelectCallback.approveSelect(tag.getNode(), this, tag));
    }
    @Override
    public int getQueryMode(String node, BaseTag tag)
            throws DataSourceException {
        // Classification is left to StringUtil. The rest of this class treats 0 as a query, 1 as a
        // constant and 2 as a macro expression, as the cases in addSet label them.
        return StringUtil.classifyQuery(4, node, tag);
    }

    /**
     * add in the tag & map info to the exception.
     *
     * @param dse the exception to fill in
     * @param tag  the tag this error occurred on.
     * @param nodes all the nodes we are currently in (like the foreach/if/case nodes); can be null
     * @throws DataSourceException
     *          if anything is wrong
     */
    private void reportError(DataSourceException dse, BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
        // Attaches the tag, the live variables map, the forEach tags of the enclosing loops and
        // every stored query tag to the exception; the caller still throws it. A null nodes array
        // gives a null list of loop tags.
        dse.setProperties(tag, variables, (nodes == null) ? null : toForEachTags(nodes), toQueryTags());
    }
    /**
     * get the For Each tags for all nodes (for error reporting).
     *
     * @return the For Each tags, null if none
     * @throws DataSourceException
     *          if anything is wrong
     */
    private ForEachTag[] toForEachTags(DataSourceNode[] nodes) throws DataSourceException {
        // A null array gives an empty array here, though reportError never passes null. When no
        // enclosing node has a loop tag the result is null, not an empty array.
        if (nodes == null)
            return new ForEachTag[0];

        List list = new ArrayList();
        for (int ndx = 0; ndx < nodes.length; ndx++) {
            // Recorder nodes are unwrapped to the node they record; every node must then be a
            // MongoDBNode or the cast throws ClassCastException. Nodes that never ran a forEach
            // have no iterator and add nothing.
            MongoDBNode.MongoDBIterator info = (MongoDBNode.MongoDBIterator)((MongoDBNode)((nodes[ndx] instanceof RecorderDataSource.RecorderNode) ? ((RecorderDataSource.RecorderNode)nodes[ndx]).getDataSourceNode() : nodes[ndx])).getIterator();
            if ((info != null) && (info.getTag() != null))
                list.add(info.getTag());
        }

        if (list.size() == 0)
            return null;
        return (ForEachTag[])list.toArray(new ForEachTag[list.size()]);
    }
    /**
     * get the Query tags for all queries (for error reporting).
     *
     * @return the Query tags, null if none
     */
    private QueryTag[] toQueryTags() {
        List list = new ArrayList();
        // Follows HashMap iteration, so the tags come back in no fixed order; queries stored
        // without a tag are left out.
        for (QueryWithTag qwt : (Collection<QueryWithTag>) queries.values()) {
            if (qwt.tag != null)
                list.add(qwt.tag);
        }

        if (list.size() == 0)
            return null;
        return (QueryTag[])list.toArray(new QueryTag[list.size()]);
    }

    /**
     * takes the output of a query and converts it into a java object
     * that can be managed by the report engine.
     *
     * @param o object returned from query
     * @return converted object
     */

    public Object convertToEngineObject(Object o) {
        // Returns a value the report engine can print. Scalars, dates and arrays pass through,
        // documents and lists are reduced to one element, and anything else becomes its string
        // form.
        Object converted = o;

        if (converted == null) {
            return converted;
        }

        if (converted instanceof MapReduceOutput) {
            // Takes the value field of the first inline map-reduce result document; an output with
            // no result documents makes next() throw NoSuchElementException.
            converted = ((MapReduceOutput)converted).results().iterator().next().get("value");
            return converted;
        } else if (converted instanceof Boolean) {
            return converted;
        } else if (converted instanceof String) {
            return converted;
        } else if (converted instanceof Date) {
            return converted;
        } else if (converted instanceof Number) {
            return converted;
        } else if (converted instanceof int[]) {
            return converted;
        } else if (converted instanceof byte[]) {
            return converted;
        } else if (converted instanceof BasicDBObject) {
            // A document is reduced to its first field in insertion order and converted again. So
            // {"_id": 7, "n": 3} becomes 7, and nested documents are unwrapped until a
            // non-document is reached.
            converted = ((BasicDBObject)converted).values().iterator().next();
            return convertToEngineObject(converted);
        } else if (converted instanceof BasicDBList) {
            BasicDBList mylist = (BasicDBList)converted;
            // An empty list gives null, the same as no data.
            if( mylist.size() == 0 )
            {
                return null;
            }
            // For BITMAP output each element is narrowed with Double.byteValue, so 255.0 becomes
            // -1. When the first element is not a Double, the array keeps the list's length but
            // every byte stays zero.
            if (outputType.equals("BITMAP")) {
                byte[] bytesarray = new byte[((BasicDBList)converted).size()];

                  if (mylist.get(0) instanceof Double)
                  {
                          for (int i = 0; i < mylist.size(); i++) {
                              bytesarray[i] = ((Double)(mylist.get(i))).byteValue();
                          }
                  }
                  return bytesarray;

            } else if( mylist.size() == 1 )
            {
                // Outside BITMAP output only the first element is returned, whatever the list's
                // length, and it is not converted further.
                return mylist.get( 0 );
            } else {

               return mylist.get(0);
            }
        } else {
            //fall back to the string form
            converted = converted.toString();
            return converted;
        }

    }

    /**
     * takes the output of a query and converts it into a java object that can be used elsewhere
     * unlike convertToEngineObject a BasicDBObject is returned as is
     *
     * @param o object returned from query
     * @return converted object
     */

    public Object convertToDataClass(Object o) {
        // Same rules as convertToEngineObject except that a document is returned whole; execute
        // uses this for map-reduce output.
        Object converted = o;

        if (converted == null) {
            return converted;
        }

        if (converted instanceof MapReduceOutput) {
            converted = ((MapReduceOutput)converted).results().iterator().next().get("value");
            return converted;
        } else if (converted instanceof Boolean) {
            return converted;
        } else if (converted instanceof String) {
            return converted;
        } else if (converted instanceof Date) {
            return converted;
        } else if (converted instanceof Number) {
            return converted;
        } else if (converted instanceof int[]) {
            return converted;
        } else if (converted instanceof byte[]) {
            return converted;
        } else if (converted instanceof BasicDBObject) {
            // Kept whole so callers can read any field, where convertToEngineObject would reduce
            // it to its first value.
            return converted;
        } else if (converted instanceof BasicDBList) {
            BasicDBList mylist = (BasicDBList)converted;
            if(mylist.size() == 0 )
            {
                return null;
            }
            // Depends on outputType as set by the most recent tag, so the same list gives bytes
            // for a BITMAP tag and its first element otherwise.
            if (outputType.equals("BITMAP")) {
                byte[] bytesarray = new byte[((BasicDBList)converted).size()];

                if(mylist.get(0) instanceof Double)
                {
            	    for (int i = 0; i < mylist.size(); i++) {
                        bytesarray[i] = ((Double)(mylist.get(i))).byteValue();
            	    }
                }
                return bytesarray;

            } else if( mylist.size() == 1 )
            {
                return mylist.get( 0 );
            } else {
                return mylist.get(0);
            }
        } else {
        	//fall back to the string form
            converted = converted.toString();
            return converted;
        }

    }

    /**
     * Stands for one position in the report: the root has no document, and each node made by
     * MongoDBIterator.next holds one fetched document. A node that runs a forEach keeps the loop's
     * iterator, and that cursor's filter later narrows queries made inside the loop.
     */
    private class MongoDBNode implements DataSourceNode
    {
        /**
         * The document this node stands for, read by getCursor and drillDown; null for the root.
         */
        private BSONObject current = null;
        /**
         * Set by iterator(). buildCursor reads its cursor's query, and resolveVariable reads its
         * tag and counters for varStatus names.
         */
        private MongoDBIterator iterator = null;
        /**
         * A stack of switch var names, one entry per open switch, with an empty string for a
         * switch without var, so endSwitch always pops the entry of the switch it closes.
         */
        private ArrayList switchVars = new ArrayList();

        private MongoDBNode(BSONObject query)
        {
            this.current = query;
        }

        private DBCursor currentCursor() {
            // Null means no forEach ran on this node, and buildCursor then adds no filter from it.
            if (iterator == null)
                return null;
            return iterator.cursor;
        }

        /**
         * get the query with all the parts to it and the variables already found.
         *
         * @param query with ${} sections not resolved
         * @return ParsedQuery
         * @throws DataSourceException
         *          if anything is wrong
         */
        private ParsedQuery parseQuery(String query, DataSourceNode[] nodes, int queryMode)  throws DataSourceException {
            // Each ${...} is resolved in turn. Its value is either written into the text as
            // toString() or replaced by the placeholder ~^| and queued as a VarResults in text
            // order for ParsedQuery to consume.
            ArrayList list = new ArrayList();
            int pos = 0, posEnd;

            StringBuilder queryBuilder = new StringBuilder(query.trim());

            // The closing brace is the first } after ${, so a name cannot hold braces; a ${ with
            // no } ends the scan and leaves the rest as is.
            while ((pos = queryBuilder.toString().indexOf("${", pos)) != -1) {
                posEnd = queryBuilder.toString().indexOf("}", pos);
                if (posEnd == -1)
                    break;
                String var = queryBuilder.toString().substring(pos, posEnd + 1);
                // Resolves against the original trimmed query, which resolveVariable uses only in
                // its message for unknown names.
                VarResults vr = resolveVariable(nodes, queryMode, query.trim(), var);
                // Query modes other than 0 always write values inline; in mode 0 paramMode
                // decides.
                boolean asParm = ((queryMode != 0) || (paramMode == 0) ||
                        ((paramMode == 1) && var.startsWith("${_")));
                if (asParm) {
                    // A reference that is the whole text still becomes a placeholder. Execute then
                    // returns the value itself with its type, such as a byte[] for a bitmap,
                    // instead of its string form.
                    if ((pos == 0) && (posEnd == queryBuilder.length() -1)) {
                        //don't replace so if a bitmap the type is correct
                        queryBuilder.delete(pos, posEnd + 1);
                        queryBuilder.insert(pos, "~^|");
                        list.add(vr);
                    }
                    else {
                        queryBuilder.delete(pos, posEnd + 1);
                        // Example: with paramMode 1 and mode 0, db.users.find({age: ${_a}}) with a
                        // = 33 becomes db.users.find({age: 33}). With ${a} it becomes
                        // db.users.find({age: ~^|}) and 33 is queued.
                        queryBuilder.insert(pos, vr.getValue().toString());
                    }
                } else {
                    queryBuilder.delete(pos, posEnd + 1);
                    queryBuilder.insert(pos, "~^|");
                    list.add(vr);
                }
                // pos moves only one character past the start of the inserted text, so a
                // substituted value that itself contains ${...} is scanned and resolved again.
                pos++;
            }

            String queryRet = queryBuilder.toString();
            // Any ${ still present, for instance one missing its }, is an error outside mode 0; in
            // mode 0 it is left in the text.
            if ((queryMode != 0) && (queryRet.indexOf("${") != -1))
                throw new DataSourceException("unknown ${...} variable in select", queryRet, DataSourceException.ILLEGAL_VAR);
            return new ParsedQuery(queryRet, list);
        }

        /**
         * resolve this variable.
         *
         * @param var    the variable we want (has "${" and "}")
         * @param nodes  is the list of all the nodes we are currently working in
         * @param query  the query being parsed
         * @param queryMode the type of query.
         * @return the results
         * @throws DataSourceException
         *          if anything is wrong
         */
        private VarResults resolveVariable(DataSourceNode[] nodes, int queryMode, String query, String var) throws DataSourceException {
            // The key drops ${, } and one leading underscore, while baseKey keeps the dotted rest
            // for varStatus names. Example: ${row[1].name} gives props [name], ix 1 and key row.
            String key = var.substring(2, var.length() - 1);
            if (key.startsWith("_"))
                key = key.substring(1);
            String baseKey = key;
            int propDot = key.indexOf(".");
            String[] props = null;
            int propBracket = key.indexOf("[");
            int propBracketEnd = key.indexOf("]");
            int ix = -1;
            if( propDot != -1) {
                // Everything after the first dot becomes the property path, split on every further
                // dot, and key is cut at that dot.
                props = key.substring(propDot + 1).split("\\.");
                key = key.substring(0,propDot);
            }

            //is the index within brackets?
            if(propBracket != -1)
            {
                try {
                    // A non-numeric index such as ${row[x]} is reported as INVALID_INDEX; the
                    // index is not checked against the loop step here.
                    ix = Integer.parseInt(key.substring(propBracket + 1, propBracketEnd));
                } catch (NumberFormatException e) {
                    throw new DataSourceException("Index within brackets must be a valid integer less than the step.\n", e, DataSourceException.INVALID_INDEX);
                }


                key = key.substring(0,propBracket);
            }

            // ixKey is whichever of the dot and the bracket comes first, so curKey is the bare
            // name used by the map lookups below.
            int ixKey = (propDot == -1)? propBracket : (propBracket == -1)? propDot : ((propDot < propBracket)? propDot : propBracket);
            String curKey = (ixKey == -1)? key : key.substring(0, ixKey);

            // Lookup order is this instance's set variables, then the maps of the nodes'
            // providers, then stored queries, then enclosing forEach documents; the first match
            // wins.
            if (variables.containsKey(curKey)) {
                    // Only a stored document can be drilled into; any other stored value is
                    // returned as is, and a property path after it is ignored.
                    if(variables.get(curKey) instanceof BasicDBObject)
                     {

                         if (props == null || props.length == 0)
                           return new VarResults(1, variables.get(curKey));
                         try{
                             Object curNode = drillDown((BasicDBObject)variables.get(curKey), props);
                             return new VarResults(1, curNode);
                         } catch (ClassCastException e) {
                             throw new DataSourceException("Property following the dot must be valid.\n", e, DataSourceException.ILLEGAL_VAR);
                         } catch (NullPointerException e) {
                             throw new DataSourceException("Cannot specify a null key.\n", e, DataSourceException.ILLEGAL_VAR);
                         }
                     }

                    return new VarResults(1, variables.get(curKey));
            }

                // Checks the variable map of each node's data source in array order; for MongoDB
                // nodes this is this same instance's map.
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i].getDataSourceProvider().getMap().containsKey(curKey)) {

                        return new VarResults(1, nodes[i].getDataSourceProvider().getMap().get(curKey));
                    }
                }


            if (queries.containsKey(curKey)) {
                // A stored query is run again now with the current nodes, so its value follows the
                // enclosing loops; the property path is then applied to the result.
                Object curNode = ((QueryWithTag)queries.get(curKey)).query.run(nodes);
                curNode = drillDown(curNode, props);

                //using as a property within the node
                return new VarResults(1, curNode);
            }

            // Walks from the innermost node outward. nodes[i] is the document produced by the loop
            // held in nodes[i - 1], so in this loop nodes[0] is only consulted as a loop owner.
            for (int i = nodes.length - 1; i > 0; i--) {
                ForEachTag tag;
                MongoDBIterator info = (MongoDBIterator)nodes[i - 1].getIterator();
                if (info == null)
                    continue;
                tag = info.getTag();
                // With varStatus="s", the names ${s.index}, ${s.count}, ${s.first} and ${s.last}
                // read the loop's counters before any var matching.
                if (tag.getAttribute("varStatus").length() > 0) {
                    if (baseKey.equals(tag.getAttribute("varStatus") + ".index"))
                        return new VarResults(1, new Integer(info.getIndex()));
                    if (baseKey.equals(tag.getAttribute("varStatus") + ".count"))
                        return new VarResults(1, new Integer(info.getCount()));
                    if (baseKey.equals(tag.getAttribute("varStatus") + ".first"))
                        return new VarResults(1, new Boolean(info.isFirst()));
                    if (baseKey.equals(tag.getAttribute("varStatus") + ".last"))
                        return new VarResults(1, new Boolean(info.isLast()));
                }

                // A loop with var only answers to that name. A loop without var only answers for
                // the innermost node, so an outer unnamed loop is skipped.
                if (tag.containsAttribute("var") && (!tag.getAttribute("var").equals(key) ))
                    continue;
                if (!tag.containsAttribute("var") && (i != (nodes.length - 1)))
                    continue;

                //might be property of the current node
                Object curNode = null;
                // A bare name gives the whole current document.
                if (propDot == -1 && propBracket == -1)
                      curNode = nodes[i].getCursor();

                if (propDot != -1 && propBracket == -1) {
                    // A missing property yields kind 4 with no value rather than an error.
                    curNode =  drillDown(nodes[i].getCursor(), props);
                    if (curNode == null)
                        return new VarResults(4, null);
                }

                //using index rather than the current node
                if (propDot == -1 && propBracket != -1) {
                    // An index picks a document from the loop's current step group: with step 3,
                    // ${row[2]} is the third document fetched by the last next(). The iterator
                    // asserts 0 <= index < step.
                    curNode = nodes[i-1].getIterator().getNode(ix);
                }

                if (propBracket != -1 && propDot != -1) {
                    DataSourceNode testNode = nodes[i-1].getIterator().getNode(ix);
                    if (testNode == null) {
                        // A missing document at that index yields kind 3.
                        return new VarResults(3, null);
                    } else {
                        curNode = drillDown(testNode, props);
                }
                }

                if (curNode == null) {
                    //if using brackets, index may be wrong (property case checked earlier)
                    if (ix > 0) {
                        return new VarResults(3, null);
                    }
                    return new VarResults(4, null);
                }
                return new VarResults(1, curNode);
            }

            // No source knew the name, so the whole query is reported as UNKNOWN_VAR.
            throw new DataSourceException("unknown variable ${" + key + '}', query, DataSourceException.UNKNOWN_VAR);
        }

        /**
         * Walks the path one name at a time through documents and nodes. A value that is not a
         * document stops the walk where it is, so for {"a": {"b": 2}} both a.b and a.b.c yield 2.
         * Any exception yields null.
         */
        private Object drillDown(Object curNode, String[] props) {
             if (props == null || props.length == 0)
                 return curNode;

              try {

                 for(int i = 0; i < props.length; i++)
                 {
                     if(curNode instanceof BasicDBObject) {
                         curNode = ((BasicDBObject)curNode).get(props[i]);
                     } else if (curNode instanceof MongoDBNode) {
                         curNode = ((MongoDBNode)curNode).current.get(props[i]);
                     } else if (curNode instanceof BSONObject) {
                         curNode = ((BSONObject)curNode).get(props[i]);
                     }
                 }
                 return curNode;

            } catch (Exception e) {
                //could not find the node
                return null;
            }

        }

        /**
         * return true if node is in the correct format for this data source.
         * if false it is taken to be a simple string.
         *
         * @param node      tag or tag attribute to parse
         * @param isTagNode true to have <node></node>, false for tag="node" attributes
         * @return true if node is in the correct format for this data source.
         */
        @Override
        public boolean isSelect(String node, boolean isTagNode) {
            // Delegates to StringUtil; isTagNode plays no part.
            return StringUtil.isSelectStatement(node);
        }

        /**
         * do/test the Query tag.
         *
         * @param tag tag to add
         * @param nodes the list of all the nodes we are currently working in
         * @return true if the query returns a result or is empty
         * @throws DataSourceException
         *          if anything is wrong
         */
        public boolean addBaseQuery(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            // Every tag that runs a query sets outputType first, because the converters and
            // VarResults read it while the query runs.
            outputType = tag.getAttribute("type").equals("BITMAP") ? "BITMAP" : "";
            // The old query for this var is dropped before anything else. An empty node therefore
            // leaves the name undefined and returns true, and so does a parse or run that throws.
            if (queries.containsKey(tag.getAttribute("var")))
                queries.remove(tag.getAttribute("var"));
            if (tag.getNode().length() == 0)
                return true;

            int queryMode = getQueryMode(tag.getNode(), tag);
            ParsedQuery parsedQ = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), nodes, queryMode);
            // The query runs once now to decide the result. The parsed form is stored even when
            // that result is null, so each later ${var} runs it again.
            Object results = parsedQ.run(nodes);
            queries.put(tag.getAttribute("var"), new QueryWithTag(parsedQ, tag));
            if(results != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        /**
         * do/test the Query tag.
         *
         * @param query tag to add
         * @param nodes the list of all the nodes we are currently working in
         * @return true if the query returns a result or is empty
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public boolean addQuery(QueryTag query, DataSourceNode[] nodes) throws DataSourceException {
            return addBaseQuery(query, nodes);
        }

        @Override
        public void addSet(SetTag set, DataSourceNode[] nodes, Locale locale, IMacroState macroState) throws DataSourceException {

            outputType = set.getAttribute("type").equals("BITMAP") ? "BITMAP" : "";
            try {
                int queryMode = getQueryMode(set.getNode(), set);
                String node = BaseTag.cleanQuery(set.getNode(), queryMode);

                // Any ${...} forces query mode 0, so a constant or macro that names a variable is
                // run as a query.
                if (node.contains("${"))
                    queryMode = 0;

                // A new variable may not refer to itself; once it exists, ${var} in its own set
                // resolves to the old value.
                if (!variables.containsKey(set.getAttribute("var"))) {
                    String key = "${" + set.getAttribute("var") + "}";
                    if (node.indexOf(key) != -1)
                        throw new DataSourceException("You cannot use " + key + " when creating the variable " + key, DataSourceException.ILLEGAL_VAR);
                }

                Object results;
                if(node.length() > 0)
                {
                    switch(queryMode)
                    {
                    case 0: //Query
                        // parseQuery either returns a ParsedQuery or throws, so the stored value
                        // is whatever run returns; a node that is a single ${...} keeps the
                        // value's type.
                        results = parseQuery(node, nodes, queryMode);
                        if(results != null)
                            results = ((ParsedQuery)results).run(nodes);
                        break;
                    case 1: //constant
                        // The constant text passes through VarResults.getValue, which returns a
                        // String unchanged.
                        results = new VarResults(queryMode, node).getValue();
                        break;
                    case 2: //evaluate
                        results = MacroEvaluator.evaluate(macroState, "="+node, null, this, nodes, Locale.getDefault());
                        // The macro result is stored as an Integer when its text parses as one,
                        // else as a Double, else unchanged: "3" gives 3, "2.5" gives 2.5, and
                        // "abc" stays "abc".
                        try {
                            results = new Integer(Integer.parseInt(results.toString()));
                          } catch (NumberFormatException e) {
                              try {
                                  results = new Double(Double.parseDouble(results.toString()));
                              } catch (NumberFormatException ie) {
                                  //ignore
                              }
                          }
                        break;
                    default:
                        results = parseQuery(node, nodes, queryMode);
                        if(results != null)
                            results = ((ParsedQuery)results).run(nodes);
                        break;
                    }
                    if (variables.containsKey(set.getAttribute("var")))
                        variables.remove(set.getAttribute("var"));
                    variables.put(set.getAttribute("var"), results);
                } else {
                   // An empty node unsets the variable.
                   variables.remove(set.getAttribute("var"));
                }
                return;
            } catch (DataSourceException dse) {
                // Only DataSourceExceptions get tag and variable context before being rethrown.
                reportError(dse, set, nodes);
                throw dse;
            }
        }
        /**
         * get an InputStream that has a bitmap for the output tag. if null then no image provided.
         *
         * @param tag must not be null
         * @param nodes        all the nodes we are currently working in.
         * @return the bitmap stream, null if no data.
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public InputStream getBitmap(OutTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {

            // The tag's type decides outputType; only type BITMAP lets list values become bytes.
            outputType = tag.getAttribute("type").equals("BITMAP") ? "BITMAP" : "";
            int queryMode = getQueryMode(tag.getNode(), tag);
            ParsedQuery parsedQ = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), nodes, queryMode);
            Object results = parsedQ.run(nodes);
            if (results == null)
            {
               return null;
            }

            // No data gives null and no image; any other non-null result that is not bytes, such
            // as a document, is an error.
            if (!(results instanceof byte[]))
                throw new DataSourceException("Image not formatted correctly." + '\n', DataSourceException.UNKNOWN);

            ByteArrayInputStream bis = new ByteArrayInputStream((byte[])results);

            return bis;

        }

        /**
         * return the "value". returns null if no matching data.
         *
         * @param tag the import tag.
         * @param nodes        all the nodes we are currently working in.
         * @return the value for the tag, null if none.
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return evaluateToString(tag, nodes);
        }

        /**
         * The locale and script state play no part in the import: same text as getImport(tag, nodes).
         */
        @Override
        public String getImport(ImportTag tag, DataSourceNode[] nodes, Locale locale, IMacroState macroState) throws DataSourceException {
            return getImport(tag, nodes);
        }

        /**
         * return the "value". returns null if no matching data.
         *
         * @param tag the link tag.
         * @param nodes        all the nodes we are currently working in.
         * @return the value for the tag, null if none.
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public String getLink(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return evaluateToString(tag, nodes);
        }

        /**
         * Shared by import and link tags. The text is parsed and run in the tag's own query mode,
         * and failures get tag context. A null result gives null, and anything else gives its
         * toString().
         */
        private String evaluateToString(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            outputType = tag.getAttribute("type").equals("BITMAP") ? "BITMAP" : "";
            int queryMode = getQueryMode(tag.getNode(), tag);
            String node = BaseTag.cleanQuery(tag.getNode(), queryMode);
            Object results;
            try {
                results = parseQuery(node, nodes, queryMode).run(nodes);
            } catch (DataSourceException dse) {
                reportError(dse, tag, nodes);
                throw dse;
            }

            return ((results == null) || (results == "")) ? null : results.toString();
        }
        /**
         * return the "value" for an "out".. returns null if no matching data.
         *
         * @param tag must not be null
         * @param nodes   all the nodes we are currently working in.
         * @return the value for the tag, null if none.
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public Object getOut(OutTag tag, DataSourceNode[] nodes, Locale locale, IMacroState macroState) throws DataSourceException {
        	outputType = tag.getAttribute("type").equals("BITMAP") ? "BITMAP" : "";

            int queryMode = getQueryMode(tag.getNode(), tag);
            String node = BaseTag.cleanQuery(tag.getNode(), queryMode);
            // An empty node gives null before any query is parsed.
            if (node.equals("")) {
                    return null;
            }

            //to avoid passing along the Query mode with the node, must convert node string to int here.
            if (tag.getAttribute("type").equals("NUMBER")) {
                try {
                    return new Integer(Integer.parseInt(node.toString()));
                  } catch (NumberFormatException e) {
                      try {
                          return new Double(Double.parseDouble(node.toString()));
                      } catch (NumberFormatException ie) {
                          //ignore
                      }
                  }
              }

            // Parsed even in mode 2, so ${...} references and the text's shape are checked before
            // the macro runs.
            ParsedQuery parsedQ = parseQuery(node, nodes, queryMode);

            // Macro results go back as the evaluator returns them, with no NUMBER conversion.
            if (queryMode == 2)
              return MacroEvaluator.evaluate(macroState, "="+node, null, this, nodes, locale);

            Object results = parsedQ.run(nodes);

            if (results == null)
              return null;

        	// A NUMBER result is parsed from its string form; a document's string form will not
        	// parse, so it falls through to convertToEngineObject.
        	if (tag.getAttribute("type").equals("NUMBER")) {
                try {
                    return new Integer(Integer.parseInt(results.toString()));
                  } catch (NumberFormatException e) {
                      try {
                          return new Double(Double.parseDouble(results.toString()));
                      } catch (NumberFormatException ie) {
                          //ignore
                      }
                  }
              }

            return MongoDBDataSource.this.convertToEngineObject(results);
        }
        /**
         * return the "value" for an "out" as a stream.
         *
         * @param tag must not be null
         * @param nodes   all the nodes we are currently working in.
         * @return the value for the tag as utf-8 data.
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            // outputType is not set here, so any VarResults or list conversion during the run
            // follows the type of the tag handled before.
            int queryMode = getQueryMode(tag.getNode(), tag);
            String node = BaseTag.cleanQuery(tag.getNode(), queryMode);
            ParsedQuery parsedQ = parseQuery(node, nodes, queryMode);
            Object results;
            // A macro result of null becomes null here and then an empty stream below.
            if (queryMode == 2)
                results = java.util.Objects.toString(MacroEvaluator.evaluate("="+node, null, macroState), null);
            else
                results = parsedQ.run(nodes);
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // expected to run.
                return new InputDataContainer(new ByteArrayInputStream(((results == null) ? "" : results.toString()).getBytes("utf-8")), "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new DataSourceException("tag: " + tag.safeToText(), e, DataSourceException.UNKNOWN);
            }
        }
        /**
         * return true if this node exists and has data for this tag, else false
         *
         * @param tag   if a BaseTag get the node for this tag
         * @param nodes all the nodes we are currently working in.
         * @return true if this node exists and has data for this tag, else false
         * @throws DataSourceException
         *          if anything is wrong
         */
        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            int queryMode = getQueryMode(tag.getNode(), tag);
            // Parse errors propagate; only errors from running the query count as a missing node.
            ParsedQuery parsedQ = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), nodes, queryMode);
            try {
                return (parsedQ.run(nodes) != null);
            } catch (DataSourceException ignored) {
                return false;
            }
        }

        @Override
        public boolean evaluate(String query, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            try {
                // No tag is available, so classification and error reporting run with null.
                int queryMode = getQueryMode(query, null);
                String node = BaseTag.cleanQuery(query, queryMode);
                Checks.check(queryMode == 2);
                if (queryMode == 2) {
                        return MacroEvaluator.evaluateBoolean("="+node, null, this, nodes, Locale.getDefault(), macroState);
                } else {
                    // Outside mode 2 the result's string form goes to SimpleEvaluator; no result
                    // is false.
                    Object results = parseQuery(node, nodes, queryMode).run(nodes);
                    if (results == null)
                        return false;
                    return SimpleEvaluator.evaluateBoolean(results.toString(), null);
                }
            } catch (DataSourceException dse) {
                reportError(dse, null, nodes);
                throw dse;
            }
        }
        @Override
        public boolean isIf(IfTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
                return isBaseIf(tag, nodes, macroState);
        }

        /**
         * evaluate the If or Case tag.
         *
         * @param  tag must not be null
         * @param  nodes        all the nodes we are currently working in.
         * @param  macroState the macro state
         * @return the boolean value of "query"
         * @throws DataSourceException
         *          if anything is wrong
         */
        public boolean isBaseIf(BaseTag tag,
                            DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            // Errors from the inner block, including the wrapped IllegalArgumentException, all
            // pass through reportError before leaving.
            try {
                try {
                    Object results;
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    //only '' queries can be performed with this so change any query mode 1 to a query mode 0
                    if (queryMode == 1)
                        queryMode = 0;
                    String node = BaseTag.cleanQuery(tag.getNode(), queryMode);

                    if (queryMode == 2) {
                        return MacroEvaluator.evaluateBoolean("="+node, null, this, nodes, Locale.getDefault(), macroState);
                    } else if (queryMode == 1) {
                        return MacroEvaluator.evaluateBoolean("'"+node, null, this, nodes, Locale.getDefault(), macroState);
                    } else {
                        ParsedQuery parsedQ = parseQuery(node, nodes, queryMode);
                        results = parsedQ.run(nodes);
                        // No result is false, and a Boolean result is its own answer.
                        if (results == null)
                            return false;
                        else if (results instanceof Boolean)
                            return ((Boolean)results).booleanValue();
                        // Without notEmpty="true", any non-null result is true unless the first
                        // unconsumed VarResults marks a bad loop index (kind 3). With
                        // notEmpty="true", the result must also have a non-empty string form.
                        if (!tag.getAttribute("notEmpty").equals("true")) {
                            // parse and run take the var results as they use them, so the list may be empty
                            List vrs = parsedQ.getVarResults();
                            if (!vrs.isEmpty() && ((VarResults)vrs.get(0)).getKind() == 3)
                                return false;
                            return true;
                        }
                    }

                    return (results != null) && (results.toString().length() != 0);
                } catch (IllegalArgumentException iae) {
                    // The error text is the tag's markup when toText succeeds, else its toString.
                    String str;
                    try {
                        str = tag.toText();
                    } catch (TagException e) {
                        str = tag.toString();
                    }
                    throw new DataSourceException("Error on tag: " + str, str, iae, DataSourceException.INVALID_SELECT);
                }
            } catch (DataSourceException dse) {
                reportError(dse, tag, nodes);
                throw dse;
            }
        }
                
            @Override
            public boolean addSwitch(SwitchTag tag, DataSourceNode[] nodes) throws DataSourceException {
                String var = tag.getAttribute("var");
                String node = tag.getNode();
                // Pushed even when nothing is run, so every endSwitch finds its own entry.
                switchVars.add((var == null) ? "" : var);
    
                // A switch without both var and node text stores no query and counts as true.
                if ((var == null) || (var.length() <= 0) || (node == null) || (node.length() <= 0))
                    return true;
                return addBaseQuery(tag, nodes);
            }

            @Override
            public boolean isCase(CaseTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
                return isBaseIf(tag, nodes, macroState);
            }

            @Override
            public void endSwitch(EndSwitchTag tag, DataSourceNode[] nodes) throws DataSourceException {
                // Pops the innermost open switch; an endSwitch with no open switch makes
                // remove(-1) throw IndexOutOfBoundsException.
                String var = (String)switchVars.remove(switchVars.size() - 1);

                if ((var == null) || (var.length() == 0))
                    return;
                // Drops the switch's stored query, so its name no longer resolves.
                queries.remove(var);
            }

            /**
             * return an iterator for a forEach loop over the results of the tag's query.
             *
             * @param tag must not be null
             * @param nodes       all the nodes we are currently working in.
             * @return an iterator.
             * @throws DataSourceException
             *          if anything is wrong
             */
            @Override
            public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {
                // The loop's cursor is built but not run. Its filter stays readable through this
                // node, so queries inside the loop are narrowed by it.
                int queryMode = getQueryMode(tag.getNode(), tag);
                ParsedQuery parsedQ = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), nodes, queryMode);
                DBCursor cr = parsedQ.buildCursor(nodes);

                this.current = cr.curr();
                // Replaces any earlier iterator of this node; getIterator, close and buildCursor
                // use only the newest.
                iterator = new MongoDBIterator(tag, cr);
                return iterator;
            }

            /**
             * return the current iterator. returns null if no iterator was created.
             *
             * @return an iterator.
             * @throws DataSourceException
             *          if anything is wrong
             */
            @Override
            public DataSourceIterator getIterator() throws DataSourceException {
                return iterator;
            }

            /**
             * done with this node, closes its iterator.
             *
             * @throws DataSourceException
             *          if anything is wrong
             */
            @Override
            public void close() throws DataSourceException {
                // Only this node's own loop cursor is closed.
                if (iterator != null)
                    iterator.close();
            }

            /**
             * return the chart data for the tag.
             * @return the dataset for the tag.
             *
             * @param tag for the chart tag
             * @param nodes       all the nodes we are currently working in.
             * @param locale Locale object containing the user's locale
             * @throws DataSourceException
             *          if anything is wrong
             */
            @Override
            public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
                // ChartDataImpl receives this node and builds the dataset itself.
                ChartDataImpl cd = new ChartDataImpl(this, tag, nodes, locale);
                return cd.getData();
            }

        /**
         * return the current document of this node.
         *
         * @return the current document.
         * @throws DataSourceException
         *          if anything is wrong
         */
         @Override
         public Object getCursor() throws DataSourceException {
            // Despite the name, this is the node's current document, not a DBCursor; the root
            // gives null.
            return this.current;
         }

		/**
		 * return the "value" for a variable.
		 *
		 * @param expr    all the query - node tag or tag attribute to parse - must not be null
		 * @param nodes   all the nodes we are currently working in.
		 * @param locale Locale object containing the user's locale
		 * @return the value for the expression.
		 * @throws DataSourceException if anything is wrong
		 */
		 @Override
		 public Object[] getVariableValue(String expr, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
	         //if the node does not evaluate to a simple query return the parsed query
	         try {
	             // getEquationData either returns one string or throws; a query with no result
	             // throws NullPointerException inside it, which lands in the catch below.
	             Object[] equationArray = getEquationData(expr, nodes, locale);
	             if (((equationArray.length == 1) && equationArray[0] == null) || equationArray.length == 0)
	             	return new Object[] {parseQuery(expr, nodes, 1)};
	             return equationArray;
	         } catch (Exception e) {
	        	 // Any failure of the equation path parses the text again in mode 1 and returns
	        	 // the raw run result, so no data gives [null]. Mode 1 writes values inline,
	        	 // except a whole-text reference.
	        	 return new Object[] {parseQuery(expr, nodes, 1).run(nodes)};
	         }
		 }
		 /**
		  * return the "value" for an equation.
		  *
		  * @param node    all the query - node tag or tag attribute to parse - must not be null
		  * @param nodes   all the nodes we are currently working in.
		  * @param locale Locale object containing the user's locale
		  * @return the value for the equation.
		  * @throws DataSourceException
		  *          if anything is wrong
		  */
		 @Override
		 public Object[] getEquationData(String node, DataSourceNode[] nodes, Locale locale)
		     throws DataSourceException {
            // Always parsed in mode 0. The run result is converted for the engine and then turned
            // into a string, so a result document {"total": 10} gives "10".
            ParsedQuery parsedQ = parseQuery(node, nodes, 0);
            return new Object[] {convertToEngineObject(parsedQ.run(nodes)).toString()};
         }
         /**
          * find the query mode and return it

          * @param query the query
          * @param tag the tag, can be null
          * @throws DataSourceException
          *          if anything is wrong
          */
         @Override
         public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
         	 return StringUtil.classifyQuery(4, query, tag);
         }
         @Override
         public DebugDatasourceState getDatasourceState(DataSourceNode[] nodes) {
         	// No debug state is offered for this data source.
         	return null;
         }
         @Override
         public DataSourceProvider getDataSourceProvider() {
             // resolveVariable reaches the shared variables map through this.
             return MongoDBDataSource.this;
         }

         /**
          * Walks one DBCursor in groups of step documents. next() fills nodes with up to step new
          * MongoDBNodes and returns the first; getNode reads the rest of the group. index, count,
          * isFirst and isLast describe the group last fetched.
          */
         private class MongoDBIterator implements DataSourceIterator{
             
             private ForEachTag tag;
             private int step;
             private DBCursor cursor;
             /**
              * Reused by every next(), so a node from an earlier group is overwritten; slots past
              * the cursor's end hold null.
              */
             private MongoDBNode[] nodes;
             /**
              * Collection position of the first document in the current group; it starts at begin
              * - step so that the first next() makes it begin.
              */
             private int index;
             /**
              * Inclusive upper bound on index, Integer.MAX_VALUE when the tag has no end.
              */
             private int end;
             /**
              * Number of groups fetched so far; 1 after the first next().
              */
             private int count;

            /**
             * iterates over the cursor, step documents at a time, starting at begin and stopping at end.
             */
            public MongoDBIterator(ForEachTag tag, DBCursor cursor) {
                    // A non-numeric begin, step or end attribute makes Integer.parseInt throw
                    // NumberFormatException here.
                    int begin = (tag.containsAttribute("begin")) ? Integer.parseInt(tag.getAttribute("begin")) : 0;
                    int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                    //end is optional in a ForEach
                    int end = (tag.containsAttribute("end")) ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;

                    this.tag = tag;
                    this.step = step;
                    // The cursor skips begin documents, so its first document is at position
                    // begin.
                    this.cursor = cursor.skip(begin);
                    this.count = 0;
                    this.index = begin - step;
                    this.end = end;

                    nodes = new MongoDBNode[step];
               }

              @Override
              public boolean hasNext() {
               // Both the cursor and end must allow another group. Example: begin 0, step 2, end 3
               // gives groups starting at 0 and 2, then 4 > 3 stops.
               if (cursor.hasNext() == false)
               {
                  return false;
               }

               return index + step <= end;

              }

               @Override
               public Object next() {
                    // index could be outside of end if end is not a multiple of begin + n*step.
                    index += step;
                    ++count;
                    // Fills each slot from the cursor, with null once it runs dry. next() itself
                    // does not check end, so callers must ask hasNext first.
                    for (int i = 0; i < step; ++i) {
                        if (cursor.hasNext())
                            nodes[i] = new MongoDBNode(cursor.next());
                        else
                            nodes[i] = null;
                    }

                    //return list each increase by step, real data we want is in nodes[]
                    return nodes[0];
               }

            @Override
            public DataSourceNode getNode(int offset) throws NoSuchElementException {
                    // Only offsets inside one group are allowed, 0 to step - 1.
                    AssertException._assert((0 <= offset) && (offset < step));

                    return nodes[offset];
                }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            @Override
            public ForEachTag getTag() {
                    return this.tag;
                }

            @Override
            public int getIndex() {
                    return this.index;
                }

            @Override
            public int getCount() {
                    return this.count;
                }

            @Override
            public boolean isFirst() {
                // True only between the first and second next().
                return (this.count == 1);
            }

            @Override
            public boolean isLast() {
                // Looks ahead: true when the cursor is exhausted or the next group would start
                // past end.
                return !hasNext();
            }

            @Override
            public void close() {
                if(this.cursor != null) {
                    this.cursor.close();
                }
            }

            @Override
            public Object getResultSet() {
                // The live group array, changed by every next().
                return this.nodes;
            }

         }
    }
    /**
     * Holds one query text after ${...} substitution together with its queued placeholder values.
     * The constructor breaks the text into a collection, command, filter, projection, sort, skip
     * and limit. run builds a cursor from these and returns one value, and the parts are kept so a
     * stored query can be run again.
     */
    private class ParsedQuery {
        private String text;
        /**
         * Placeholder values in queue order. splitQuery and parse remove them from the front as
         * they fill placeholders, except a whole-text placeholder, which stays for execute.
         */
        private ArrayList varResults;
        private BasicDBObject filter = null;
        private String collectionName = "";
        /**
         * Field names kept after fetching; the projection is applied in memory to the returned
         * document, not sent to the server.
         */
        private String[] fields = null;
        /**
         * 0 is passed to limit() as is, which the driver treats as no limit.
         */
        private int limit = 0;
        private int skip = 0;
        private BasicDBObject sort = null;
        /**
         * Set from the third token, or to mapReduce directly by splitQuery. execute checks it only
         * for mapReduce; any other command runs as a find.
         */
        private String command = "";
        private String mapFunction = "";
        private String reduceFunction = "";

        private ParsedQuery(String text, ArrayList results) throws DataSourceException {
            this.text = text;
            this.varResults = results;
            // Parsing happens at construction, so malformed text is reported where parseQuery is
            // called.
            parse();
        }
        public ArrayList getVarResults() {
            return this.varResults;
        }

        //need to pay attention to what object is returned from this
        //operations like max would return a Long number type
        //the other java drivers just return the underlying object
        //convertToEngineObject has logic to convert it for you
        private Object execute(DBCursor cursor) throws DataSourceException {
            // A text that was only one placeholder returns that value with its own type.
            if (text.equals("~^|"))
              return ((VarResults)varResults.get(0)).getValue();

            if (command.equals("mapReduce")) {
                // Map-reduce runs inline on the collection with no query filter and does not use
                // the cursor, sort, skip or limit.
                MapReduceCommand mr = new MapReduceCommand(db.getCollection(collectionName), mapFunction, reduceFunction, null, MapReduceCommand.OutputType.INLINE, null);
                MapReduceOutput out = db.getCollection(collectionName).mapReduce(mr);

                return MongoDBDataSource.this.convertToDataClass(out);
            }

            // Every matching document is loaded, though only the first is returned.
            List list = cursor.toArray();
            if (list.size() < 1){
                return null;
            }

            List fieldList = null;
            // A blank projection counts as none; quotes around a field name are stripped, so
            // "name" matches name.
            if (fields != null && (fields.length != 0 && !(fields.length == 1 && fields[0].trim().equals("")))) {
                fieldList = new ArrayList();
                for (int i = 0; i < fields.length; i++)
                    {
                    String f = fields[i];
                    if (f.startsWith("\"") && f.endsWith("\""))
                       f = f.substring(1, f.length() - 1);
                    fieldList.add(f);
                }
            }

            // The loop body returns on its first pass, so the result is always the first document.
            for (int i = 0; i < list.size(); i++) {
                BSONObject ord = (BSONObject)list.get(i);

                if (fieldList == null)
                   return ord;

                Object[] fields = ord.keySet().toArray();
                for (int j = 0; j < fields.length; j++)
                {
                    // Fields not named are removed from the fetched document, _id included unless
                    // listed: {_id: 1, name: "a", age: 3} with fields [name] gives {name: "a"}.
                    if (fieldList.contains((String)fields[j]) == false)
                        ord.removeField((String)fields[j]);
                }

                return ord;
          }
          //should not be here
          throw new DataSourceException("No results matched the query." + '\n', DataSourceException.UNKNOWN);
        }

        private Object run(DataSourceNode[] nodes) throws DataSourceException {
            // Runs against the current nodes, so enclosing loops narrow the filter each time.
            DBCursor cursor = buildCursor(nodes);
            return execute(cursor);
        }

        /**
         * Replaces only the first ~^| in the text: "{age: ~^|}" with "33" gives "{age: 33}".
         */
        private String replacePlaceholder(String text, String withVal) {
            int pos;
            String run;
            pos = text.indexOf("~^|");
            if (pos == -1)
                return text;

            if (text.length() > pos + 3)
              run = text.substring(0,pos) + withVal +
                text.substring( pos + 3);
            else
              run = text.substring(0, pos) + withVal;
            return run;

        }


        private void parse() throws DataSourceException {
            // Tokens come back as db name, collection, command, filter text and projection text;
            // splitQuery has already applied sort, skip and limit.
            String[] split = splitQuery(this.text);

            //if contains placeholder
            for (int j = 0; j < split.length; j++) {
                // Each token with placeholders takes values from the front of the queue. A Date
                // instead sets the filter to one field named by the token's letters and digits,
                // and the JSON filter token is then not parsed. Example: "{created: ~^|}" with a
                // Date gives {created: date}.
                if (split[j].contains("~^|")) {
                    for (int i = this.varResults.size(); i > 0; i--)
                        if (split[j].contains("~^|")) {
                            VarResults vr = (VarResults)this.varResults.remove(0);
                            Object o = vr.getValue();
                            if(o instanceof Date) {
                                this.filter = new BasicDBObject(split[j].replaceAll("[^A-Za-z0-9]",""), o);
                            } else {
                                split[j] = this.replacePlaceholder(split[j], o.toString());
                            }
                        }
                }
            }

            // Missing tokens keep the defaults: empty collection, empty command and, below, an
            // empty filter.
            if(split.length >= 2)
              this.collectionName = split[1];

            if(split.length >= 3)
              this.command = split[2];

            if(split.length >= 4) {
                if (filter == null) {
                        try {
                          // The filter token must be a JSON document; a parse error is reported as
                          // a DataSourceException.
                          this.filter = (BasicDBObject) JSON.parse(split[3]);
                      } catch (JSONParseException e) {
                           throw new DataSourceException("Query must contain valid JSON!" + '\n', e, DataSourceException.UNKNOWN);
                      }
                }
            } else
              this.filter = new BasicDBObject();

            String tokens = "";
            // Tokens after the filter, at most the projection, are joined and read as field flags.
            for( int x = 4; x < split.length; x++ )
                tokens += split[x];

            this.parseFields(tokens);
        }

        /**
         * Split a query into tokens. For example splitQuery("db.users.find({age: 33})")
         * will create the tokens db, users, find, and {age: 33}.
         *
         * @param query the query text
         * @return An array of strings containing the tokens.
         */
        private String[] splitQuery(String query) throws DataSourceException {
            // Characters are boxed into a list and taken from the front, so the scan consumes the
            // query as it goes.
            ArrayList<Character> letters = new ArrayList<Character>();
            Character[] boxedQuery = ArrayUtils.toObject(query.toCharArray());
            for(int x = 0; x < query.length(); x++)
                letters.add(boxedQuery[x]);

            ArrayList<String> tokens = new ArrayList<String>();

            boolean breakFlag = false, filterSeen = false, skip = false,
                    commaSeen = false, functionSeen = false;
            // dotCounter counts the separators between db, collection and command. objCounter is
            // the brace depth inside the parentheses, so a comma nested in the filter does not
            // split it.
            int dotCounter = 0, objCounter = 0;
            StringBuilder tempString = new StringBuilder();
            while(!letters.isEmpty()) {
                skip = false;

                //the first two dots separate the db, the collection and the command
                if( dotCounter < 2 ) {
                    if( letters.get(0).equals(new Character('.')) ) {
                        tokens.add(tempString.toString());
                        tempString = new StringBuilder();
                        dotCounter++;
                        skip = true;
                    }
                } else {
                    //mapReduce
                    if(tempString.toString().equals("mapReduce")) {
                            functionSeen = true;
                            command = "mapReduce";
                            break;
                    }
                    if( letters.get(0).equals(new Character('(')) ) {
                        tokens.add(tempString.toString());
                        tempString = new StringBuilder();
                        filterSeen = true;
                        skip = true;
                    }

                    if(filterSeen && letters.get(0).equals(new Character('{')))
                           objCounter++;
                    if(filterSeen && letters.get(0).equals(new Character('}')))
                       objCounter--;


                    // Only the first top-level comma splits the filter from the projection; later
                    // ones stay in the projection text.
                    if(filterSeen && objCounter == 0 && letters.get(0).equals(new Character(',')) &&  !commaSeen) {
                        tokens.add(tempString.toString());
                        tempString = new StringBuilder();
                        commaSeen = true;
                        skip = true;
                    }

                    // The closing parenthesis ends the first call; it is left in the list, and the
                    // loop for chained calls below skips it. Example: db.users.find({age: 33},
                    // {name: 1}).limit(5) gives tokens db, users, find, {age: 33} and " {name: 1}"
                    // with limit 5.
                    if(filterSeen && letters.get(0).equals(new Character(')')) ) {
                        skip = true;
                        breakFlag = true;
                        filterSeen = false;

                        tokens.add(tempString.toString());
                        tempString = new StringBuilder();
                    }
                }
                if(breakFlag) {
                    break;
                }

                Character token = letters.remove(0);

                if(!skip)
                    tempString.append(token);

            }

            // For mapReduce the remaining text holds both functions as strings, and nothing after
            // them is parsed.
            if( functionSeen ) {
                //the rest of the text holds the map and reduce functions
                StringBuilder buildRest = new StringBuilder(letters.size());
                for(int x = 0; x < letters.size(); x++) {
                    buildRest.append(letters.get(x));
                }
                String rest = buildRest.toString();

                int posFunc = rest.lastIndexOf(")");
                // The reduce function starts at the first "function" found from offset 10 onward,
                // so the map function's keyword must begin before offset 10.
                posFunc = rest.indexOf("function", 10);
                String mapFunction = rest.substring(0, posFunc).trim();
                String reduceFunction = rest.substring(posFunc).trim();

                //begin cleaning functions
                boolean moreLeadingChars = true;
                // Quotes, spaces, parentheses and separators are trimmed from the ends.
                // ("function(){emit(this.k,1);}", "function(k,v){return Array.sum(v);}") gives
                // function(){emit(this.k,1);} and function(k,v){return Array.sum(v);}.
                while (moreLeadingChars) {
                    if (mapFunction.startsWith("(") || mapFunction.startsWith("\"") || mapFunction.startsWith(" "))
                        mapFunction = mapFunction.substring(1);
                    else
                        moreLeadingChars = false;
                }
                moreLeadingChars = true;
                while (moreLeadingChars) {
                       if (mapFunction.endsWith("\"") || mapFunction.endsWith(";") || mapFunction.endsWith(",") || mapFunction.endsWith(" "))
                        mapFunction = mapFunction.substring(0, mapFunction.length() - 1);
                       else
                               moreLeadingChars = false;
                }

                moreLeadingChars = true;
                while (moreLeadingChars) {
                    if (reduceFunction.startsWith(",") || reduceFunction.startsWith("\"") || reduceFunction.startsWith(" "))
                        reduceFunction = reduceFunction.substring(1);
                    else
                        moreLeadingChars = false;
                }
                moreLeadingChars = true;
                while (moreLeadingChars) {
                    if (reduceFunction.endsWith(")") || reduceFunction.endsWith("\"") || reduceFunction.endsWith(";") || reduceFunction.endsWith(" "))
                        reduceFunction = reduceFunction.substring(0, reduceFunction.length() - 1);
                    else
                            moreLeadingChars = false;
                }

                //end cleaning functions
                this.mapFunction = mapFunction;
                this.reduceFunction = reduceFunction;
                return tokens.toArray(new String[tokens.size()]);
            }


            // Each remaining .name(value) pair is read, and characters before a dot are skipped. A
            // chain cut off before its ( or ) makes remove(0) throw IndexOutOfBoundsException.
            while (!letters.isEmpty()) {
                if ( !letters.remove(0).equals(new Character('.')) ) {
                    continue;
                }
                Character tempChar = letters.remove(0);

                StringBuilder nameBuilder = new StringBuilder();
                //while we are not at a '('
                while (!tempChar.equals(new Character('(')))
                {
                    nameBuilder.append(tempChar);
                    tempChar = letters.remove(0);
                }

                StringBuilder valueBuilder = new StringBuilder();
                tempChar = letters.remove(0);
                //while we are not at the closing parenthesis
                while (!tempChar.equals(new Character(')'))) {
                    valueBuilder.append(tempChar);
                    tempChar = letters.remove(0);
                }

                String name = nameBuilder.toString();
                String value = valueBuilder.toString();

                // Placeholders in a chained call's name and value take queued values the same way
                // as tokens in parse, Dates included.
                if (name.contains("~^|"))
                {
                    for (int i = 0; i < this.varResults.size(); i++)
                    {
                        if (name.contains("~^|"))
                        {
                            VarResults vr = (VarResults)this.varResults.remove(0);
                            Object o = vr.getValue();
                            if(o instanceof Date) {
                                this.filter = new BasicDBObject(name.replaceAll("[^A-Za-z0-9]",""), o);
                            } else {
                                name = this.replacePlaceholder(name, o.toString());
                            }
			            }
		            }

                }

                if (value.contains("~^|"))
                {
                    for (int i = 0; i < this.varResults.size(); i++)
                    {
                        if (value.contains("~^|"))
                        {
                            VarResults vr = (VarResults)this.varResults.remove(0);
                            Object o = vr.getValue();
                            if(o instanceof Date) {
                                this.filter = new BasicDBObject(value.replaceAll("[^A-Za-z0-9]",""), o);
                            } else {
                                value = this.replacePlaceholder(value, o.toString());
                            }
			            }
		            }

                }

                try
                {
                    // Only sort, limit and skip are understood; other chained names are read and
                    // ignored.
                    if(name.equals("sort")) {
                        this.sort = (BasicDBObject) JSON.parse(value);
                    }

                    if(name.equals("limit")) {
                      this.limit = Integer.parseInt(value);
                    }


                    if(name.equals("skip")) {
                      this.skip = Integer.parseInt(value);
                    }


                } catch (NumberFormatException nfe) {
                    throw new DataSourceException("Input to limit or skip must be an integer." + '\n', nfe, DataSourceException.INVALID_NUMBER);
                } catch (JSONParseException jpe) {
                    throw new DataSourceException("Input to sort must be a valid JSON document." + '\n', jpe, DataSourceException.UNKNOWN);
                }
            }
            return tokens.toArray(new String[tokens.size()]);
        }
        /**
         * Reads projection text such as {name: 1, age: 0}. Each comma-separated entry is split on
         * colons and braces, and a field is kept unless its flag is 0 or false. Example: " {name:
         * 1}" splits into " ", name and " 1", which keeps name.
         */
        private void parseFields(String query) {
            if( query.isEmpty() ) {
                this.fields = null;
            } else {

                ArrayList<String> tempFields = new ArrayList<String>();

                String[] splitFields = query.split(",");
                for(int x = 0; x < splitFields.length; x++) {
                    String[] bySection = splitFields[x].split("[:\\{\\}]");
                    String field = null;
                    String bool = null;
                    if( bySection[0].trim().isEmpty() ) {
                        field = bySection[1].trim();
                        bool = bySection[2].trim();
                    } else {
                        field = bySection[0].trim();
                        bool = bySection[1].trim();
                    }

                    // A flag that is not an integer leaves b at 1, and one that is neither true
                    // nor false leaves s true, so 1, true and any other text keep the field.
                    Integer b = new Integer(1);
                    try{
                        b = new Integer(Integer.parseInt(bool));
                    } catch (NumberFormatException nfe) {

                    }

                    Boolean s = new Boolean(true);
                    try {
                        s = new Boolean(BooleanUtils.toBoolean(bool, "true", "false"));
                    } catch( IllegalArgumentException iae) {

                    }
                    //keep the fields that are not excluded with 0 or false
                    if( !(b.equals(new Integer(0)) ) && (s.equals(new Boolean(true))) ) {
                        tempFields.add(field);
                    }
                }

                this.fields = new String[tempFields.size()];

                for(int x = 0; x < tempFields.size(); x++) {
                    this.fields[x] = (String)tempFields.toArray()[x];
                }


            }
        }
        /**
         * The query's own filter is merged with the filter of every enclosing loop's cursor. A
         * query with filter {age: 33} inside a forEach over {status: "A"} runs as {age: 33,
         * status: "A"}.
         */
        private DBCursor buildCursor(DataSourceNode[] nodes) {
            if(this.filter == null){
                  filter = new BasicDBObject();
            }

            for (int i = 0; i < nodes.length; i++)
            {
                DataSourceNode node = nodes[i];

                if (node == null)
                    continue;

                // Nodes without a loop add nothing; every non-null node must be a MongoDBNode or
                // the cast throws.
                if(((MongoDBNode)node).currentCursor() == null) {
                    continue;
                }

                DBObject query = ((MongoDBNode)node).iterator.cursor.getQuery();

                Object[] keys = query.keySet().toArray();
                for (int j = 0; j < keys.length; j++){
                    String key = (String)keys[j];
                    Object val = query.get((String)keys[j]);

                    // append puts into this.filter itself, so merged keys stay for later runs, and
                    // a loop key with the same name as one in the query replaces it.
                    this.filter.append(key, val);
                }
            }

              // The cursor is lazy: the server is queried only when execute or the iterator reads
              // it.
              return db.getCollection(this.collectionName).find(this.filter)
                              .sort(this.sort)
                              .skip(this.skip)
                              .limit(this.limit);

        }
    }
    /**
     * One resolved ${...} value with a kind from resolveVariable: 1 when found, 3 for an index
     * with no document, 4 for any other missing value.
     */
    protected class VarResults {
        private int kind;
        private Object value;

        public VarResults(int kind, Object result) {
            this.kind = kind;
            // A kind 3 result never carries a value.
            if (kind == 3)
                value = null;
            else
                value = result;
        }

        public int getKind() {
            return kind;
        }

        //will need to convert to recorder object or java object
        public Object getValue() {

        	// Conversion happens on each call and reads outputType at that moment, not when the
        	// value was stored.
        	if( this.value == null) {
        		return null;
        	}

        	if(this.value instanceof Number)
        	{
                  return this.value;
            }

            if( this.value instanceof BasicDBObject) {
                return this.value;
            }


            if (this.value instanceof Boolean)
            {
                return this.value;
            }

            if( this.value instanceof ParsedQuery ) {
                return this.value;
            }

            // An empty list gives null, and under BITMAP a list becomes bytes as in
            // convertToEngineObject. Otherwise it falls through and the BSONObject check below
            // returns it whole.
            if( this.value instanceof BasicDBList ) {
            	BasicDBList mylist = (BasicDBList)this.value;
            	if(mylist.size() == 0 )
            	{
            		return null;
            	}
            	if (outputType.equals("BITMAP")) {
            		byte[] bytesarray = new byte[((BasicDBList)value).size()];

                	if(mylist.get(0) instanceof Double)
                	{
                        for (int i = 0; i < mylist.size(); i++) {
    				         bytesarray[i] = ((Double)(mylist.get(i))).byteValue();
    			        }
                	}
                    return bytesarray;


                }

            }

            if (this.value instanceof String)
            {
                return this.value;
            }

            if(this.value instanceof int[])
            {
                    return this.value;
            }

            if(this.value instanceof byte[])
            {
            	return this.value;
            }

            if( this.value instanceof Date) {
                return this.value;
            }

            if( this.value instanceof DBCursor) {
            	// A cursor yields its first document; an empty one makes get(0) throw
            	// IndexOutOfBoundsException.
            	return ((DBCursor)this.value).toArray().get(0);
            }

            if (this.value instanceof BSONObject) {
                return this.value;
            }

            // Anything else is given as its string form.
            return this.value.toString();
        }
    }
    /**
     * Pairs a stored query with the tag that made it: resolveVariable runs the query again, and
     * toQueryTags reports the tag when an error occurs.
     */
    protected class QueryWithTag {
        private ParsedQuery query;
        private BaseTag tag;

        /**
         * initialize to the query and tag.
         *
         * @param query the parsed query
         * @param tag the tag of the query
         */
        protected QueryWithTag(ParsedQuery query, BaseTag tag) {
            this.query = query;
            this.tag = tag;
        }
    }
}
