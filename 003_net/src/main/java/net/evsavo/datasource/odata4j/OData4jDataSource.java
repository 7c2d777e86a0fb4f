package net.evsavo.datasource.odata4j;

import approval.ApproveSelectHook;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.NativeVariableResolver;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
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
import net.evsavo.util.TextUtil;
import net.evsavo.util.AssertException;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.core4j.Enumerable;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.odata4j.consumer.ODataClientRequest;
import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.ODataConsumers;
import org.odata4j.consumer.behaviors.OClientBehavior;
import org.odata4j.consumer.behaviors.OClientBehaviors;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityGetRequest;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.core.OQueryRequest;
import org.odata4j.core.ORelatedEntitiesLink;
import org.odata4j.core.ORelatedEntityLink;
import org.odata4j.exceptions.ODataProducerException;

/**
 * This class is the entry point for OData data.
 *
 */
public class OData4jDataSource extends NativeVariableResolver implements DataSourceProvider {

	private final ODataConsumer consumer;

	private OData4jNode rootNode;

	/**
	 * paramMode 1 treats only variables starting with an underscore, like ${_0}, as parameters,
	 * while 0 treats every variable as one. See parseQuery.
	 */
	private int paramMode = 1;

	/** tag.getAttribute("var") -> tag. */
	private Map<String, OData4jQuery> queries = new HashMap<String, OData4jQuery>();

	/** name -> object. */
	private Map mapVariables = new HashMap();

	/** name -> OData4jDataset. */
	private Map datasets = new HashMap();

	/** number format used to write numbers as plain strings. */
	private static DecimalFormat numberFormat;

	private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private WindowsAuth windowsAuth;
	static {
		// The pattern allows 324 fraction digits, which reaches the smallest positive double
		// (about 4.9E-324), so no value is rounded off or written with an exponent. For example,
		// 1.5E-7 is written as 0.00000015.
		StringBuffer pattern = new StringBuffer("0.");
		for (int i = 0; i < 324; i++)
			pattern.append('#');
		// Locale.US fixes the decimal separator to '.' whatever the default locale is, so
		// formatted numbers can be placed in OData query text.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		if (nf instanceof DecimalFormat) {
			numberFormat = (DecimalFormat) nf;
			numberFormat.applyPattern(pattern.toString());
		} else {
			// The locale factory returned some other NumberFormat. A plain DecimalFormat with the
			// same pattern is used, and its symbols come from the default locale.
			DebugTrace.trace();
			numberFormat = new DecimalFormat(pattern.toString());
		}
	}

	/** trace object. */
	private static Logger log = Logger.getLogger(OData4jDataSource.class);

	/**
	 * Create a datasource connecting to an OData service.
	 * 
	 * @param endpointUri the URI for the root of the OData service.
	 */
	public OData4jDataSource(String endpointUri) {
		if (log.isDebugEnabled())
			log.debug("OData4jDataSource(String endpointUri)");

		consumer=ODataConsumers.create(endpointUri);
	}

	/**
	 * Creates a datasource to connect to an OData service using a username/password.
	 * <p/>
	 * The authentication provided will either be "BASIC", or "WINDOWS" for both cases
	 * a username/password is required.
	 * 
	 * @param endpointUri the URI for the root of the OData service.
	 * @param authType The authentication type used with the OData service, "BASIC" or "WINDOWS".
	 * @param username Username to be used with service.
	 * @param password     Password to be associated with the username.
	 * @throws net.evsavo.env.DataSourceException if the authentication type is unknown.
	 */
	public OData4jDataSource(String endpointUri, String authType, String username,
									String password) throws net.evsavo.env.DataSourceException {
		if (log.isDebugEnabled())
			log.debug("OData4jDataSource(String endpointUri, String username, String password)");

		if(authType.equals("BASIC"))
		consumer = ODataConsumers.newBuilder(endpointUri)
			    .setClientBehaviors(new OClientBehavior[] { OClientBehaviors.basicAuth(username,password) })
			    .build();
		else if(authType.equals("WINDOWS")){
			this.windowsAuth = new WindowsAuth(username,password,endpointUri);
			consumer = ODataConsumers.newBuilder(endpointUri)
				    .setClientBehaviors(new OClientBehavior[] { windowsAuth }).build();
		}
		else
			throw new DataSourceException("Unknown authentication type!\n", 0);
	}

	/** override to add native objects to var resolution (currently do nothing). */
	@Override
	protected Object getNativeVariable(DataSourceNode[] dataStack, String name) {
		return null;
	}

	/**
	 * Resolves one ${...} reference. It tries, in order, the <set> map of this datasource, the
	 * maps of the providers on the stack, the stored queries and datasets, and then the enclosing
	 * forEach loops of this provider. Result type 1 holds a value, 2 holds a path or link to
	 * evaluate later, 3 means an index past the rows, and 4 means no value.
	 */
	private VarResults resolveVariable(DataSourceNode[] dataStack, int nodeMode, int kindOfVarRequest, String varMatches) throws DataSourceException {

		// Strips the ${ and }, so "${row.Name}" becomes "row.Name".
		String varName = varMatches.substring("${".length(), varMatches.length() - 1);

		// find the various variable types
		int dot = varName.indexOf('.');
		String[] pieces=varName.split("\\.");
		int square = varName.indexOf('[');
		// varLen is the position of the first '.' or '[', or -1 if there is neither. For example,
		// in "items[1].Name" the '[' at 5 comes before the '.' at 8, so var is "items".
		int varLen = (dot == -1? square: (square == -1? dot : (dot < square? dot: square)));

		String var = (varLen == -1? varName: varName.substring(0, varLen));
		// var2 is the second dot-separated piece. In "row.Name.First" it is "Name", and every
		// piece after it is passed on as a path.
		String var2 = (pieces.length>1? pieces[1]: "");

		// map variable
		if (mapVariables.containsKey(var))
		{
			// Map variables hold one whole value, so they cannot be indexed or given a property.
			if (varLen != -1)
				throw new DataSourceException("the map var ${" + varName + "} may not use a [ or .", 8);
			return new VarResults(1, mapVariables.get(var));
		}
		// map variables of the datasources on the stack
		for (int i = 0; i < dataStack.length; i++) {
			if (dataStack[i].getDataSourceProvider().getMap().containsKey(var)) {
				if (varLen != -1)
					throw new DataSourceException("the map var ${" + varName + "} may not use a [ or .", 8);
				return new VarResults(1, dataStack[i].getDataSourceProvider().getMap().get(var));
			}
		}

		// query/dataset variables
		String queryNode = null;
		boolean foundQuery = false;

		if (queries.containsKey(var)) {
			queryNode = queries.get(var).tag.getNode();
			foundQuery = true;
		}
		else if (datasets.containsKey(var)) {
			queryNode = ((OData4jDataset) datasets.get(var)).getSelect();
			foundQuery = true;
		}

		// A query or dataset found with no select is an empty result, not an unknown variable.
		if (foundQuery && queryNode == null)
			// an empty dataset could be passed in, so this is not an error
			return new VarResults(4, null);

		if (queryNode != null) {
			// Node mode 0 returns query text to be evaluated later. Any other mode evaluates it
			// right away and returns the value.
			if (nodeMode == 0) {
				if (varLen == -1) {
					if (pieces.length > 2)
						return new VarResults(2, queryNode, Arrays.asList(pieces).subList(2,pieces.length));
					return new VarResults(2, queryNode);
				}

				String query = null;
				// The existing $select option is replaced by var2 and the other options are kept.
				// For example, "Products?$select=Name,Price&$top=5" with var2 "Price" becomes
				// "Products?$select=Price&$top=5".
				if( queryNode.contains("$select")){
					ODataResourcePath qParts=new ODataResourcePath(queryNode);

					Iterator<String> iter=qParts.getDollarSegments().iterator();
					StringBuffer updated= new StringBuffer(qParts.getBasePath() + "?");
					while(iter.hasNext()){
						String next=iter.next();
						if(next.startsWith("select"))
							updated.append("$select=" + var2 + "&");
						else
							updated.append("$"+next + "&");
					}
					
					// get rid of "&"
					updated.deleteCharAt(updated.length()-1);
					query = updated.toString();
					
				}else
					query = queryNode + "$select=" + var2;

				if (pieces.length > 2)
					return new VarResults(2, query, Arrays.asList(pieces).subList(2,pieces.length));
				return new VarResults(2, query);
			}
			// dataset reference in query string
			String query = null;
			if( queryNode.contains("$select")){
				ODataResourcePath qParts=new ODataResourcePath(queryNode);

				Iterator<String> iter=qParts.getDollarSegments().iterator();
				StringBuffer updated= new StringBuffer(qParts.getBasePath() + "?");
				while(iter.hasNext()){
					String next=iter.next();
					if(next.startsWith("select"))
						updated.append("$select=" + var2 + "&");
					else
						updated.append("$"+next + "&");
				}
				
				// get rid of "&"
				updated.deleteCharAt(updated.length()-1);
				query = updated.toString();
			}else
				query = queryNode + "$select=" + var2;
			Object results = parseQuery(query, dataStack, 0, 1).getResult2();
			return new VarResults(1, results);
		}
		// next check the variables of the enclosing forEach loops
		for (int ndx = dataStack.length - 1; ndx > 0; ndx--) {
			if (dataStack[ndx - 1].getDataSourceProvider() != this)
				continue;

			// is this the correct loop
			DataSourceIterator lastLoop = null;
			for (int ndx2 = ndx - 1; ndx2 >= 0; ndx2--)
				if (dataStack[ndx2].getDataSourceProvider() == this) {
					lastLoop = dataStack[ndx2].getIterator();
					break;
				}
			if (lastLoop == null)
				continue;
			ForEachTag tag = lastLoop.getTag();
			if (tag == null)
				continue;
			// the node of this loop
			DataSourceNode parent = null;
			for (int ndx2 = ndx; ndx2 < dataStack.length; ndx2++)
				if (dataStack[ndx2].getDataSourceProvider() == this) {
					parent = dataStack[ndx2];
					break;
				}

			// varStatus names give the loop's index, count, first and last flags instead of row
			// data.
			if (tag.getAttribute("varStatus").length() > 0) {
				if (varName.equals(tag.getAttribute("varStatus") + ".index"))
					return new VarResults(1, new Long(lastLoop.getIndex())); // loop status var
				if (varName.equals(tag.getAttribute("varStatus") + ".count"))
					return new VarResults(1, new Long(lastLoop.getCount())); // loop status var
				if (varName.equals(tag.getAttribute("varStatus") + ".first"))
					return new VarResults(1, lastLoop.isFirst() ? Boolean.TRUE : Boolean.FALSE); // loop status var
				if (varName.equals(tag.getAttribute("varStatus") + ".last"))
					return new VarResults(1, lastLoop.isLast() ? Boolean.TRUE : Boolean.FALSE); // loop status var
			}

			DebugTrace.traceIf(!tag.containsAttribute("var"));
			if (tag.containsAttribute("var") && !tag.getAttribute("var").equals(var))
				continue; // skip if not looking for us
			// A loop without a var only answers for the innermost stack entry.
			if (!tag.containsAttribute("var") && ndx != dataStack.length - 1) {
				DebugTrace.trace();
				continue; // if no var, only applies from first var found from last loop
			}

			Enumerable nodes = null;
			boolean found = false;
			// A bare loop variable means all rows of the current node, so any property piece is
			// dropped.
			if (varLen == -1) {
				// field all by itself -> what we want
				var2=""; // we already said we want all of the rows
				nodes = (Enumerable) parent.getCursor();
				found = true;
			}
			else if (square == -1 && dot != -1) {
				// no indexes, so act based on the current node.
				nodes = (Enumerable) parent.getCursor();
				found = true;
			}
			else if (square != -1 && dot == -1) {
				// user had an index into the table, that is what we return
				var2="";
	
				// get current node for index -- null is a valid node
				DataSourceNode parent2 = selectNode(dataStack, varName, lastLoop, tag);
				nodes = parent2 == null? null : (Enumerable) parent2.getCursor();

				found = true;

			}
			else if (square != -1 && dot != -1) {
			
				// With an index, var2 is the text after the first '.' of the second piece.
				var2 = var2.substring(var2.indexOf('.') + 1);
				
				// user had an index into a row in table
				DataSourceNode parent2 = selectNode(dataStack, varName, lastLoop, tag);
				nodes = parent2 == null? null : (Enumerable) parent2.getCursor();

				found = true;
			}
			if (found) {
				// compute the actual value
				if (nodes == null)
				{
					// A missing node at a non-zero index is past the rows (type 3). At index 0 it
					// is just an empty value (type 4).
					if (square != -1 && parseIndex(varName) != 0)
						return new VarResults(3, null);
					else
						return new VarResults(4, null);
				}
				// Builds a single-entity query from the loop's own query and the entity's key. For
				// example, loop node "Orders?$top=3", key 7 and var2 "Customer" give
				// "Orders(7)?$top=3&$select=Customer".
				if (nodeMode == 0) {
					if (var2.length() == 0)
						return new VarResults(1, nodes);

					OEntity entity = null;
					if(nodes==null)
						entity=(OEntity) ((OData4jNode) lastLoop.getNode(lastLoop.getIndex())).cursor.first();
					else
						entity = (OEntity)nodes.first();
					ODataResourcePath qParts = new ODataResourcePath((lastLoop.getTag()).getNode());
					
					OEntityKey keys=entity.getEntityKey();
					String basePath=qParts.getBasePath() + "(" + keys.toKeyStringWithoutParentheses() +")";
					if(!basePath.endsWith("?"))
						basePath=basePath+"?";
					
					// If the loop query already has a $select, the requested property must appear
					// in it.
					if(qParts.getDollarPart() != null && qParts.getDollarPart().contains("$select")){
						if(!qParts.getOption("select").contains(var2))
						throw new DataSourceException("Variable does not hold the specified property.", 8);
					}
					
					Iterator<String> iter=qParts.getDollarSegments().iterator();
					String qString=basePath;
					boolean selectFound=false;
					while(iter.hasNext()){
						String parsed=iter.next();
						if(parsed.contains("select")){
							qString = qString + "$select=" + var2 + "&";
							selectFound=true;
						}
						else
							qString = qString + "$" + parsed + "&";
					}
					if(!selectFound)
						qString = qString + "$select=" + var2 + "&";
					
					qString=qString.substring(0,qString.length()-1); //GET RID OF '&' AT END OF STR.
					
					if(entity==null || qString==null)
						return new VarResults(4,null);
					
					// Request kind 0 returns the navigation link of the entity itself rather than
					// the query text.
					if(kindOfVarRequest == 0){
						OLink link=entity.getLink(var2, OLink.class);

						if (pieces.length > 2)
							return new VarResults(2, link, Arrays.asList(pieces).subList(2,pieces.length));
						return new VarResults(2, link);
					}
					if (pieces.length > 2)
						return new VarResults(2, qString, Arrays.asList(pieces).subList(2,pieces.length));
					return new VarResults(2, qString);
				}
				// A value request returns the typed property of the first entity, or the whole
				// current entity when no property is named.
				Object result=null;
				if(var2.length()>0) // field selected
					result=toTypedValue(((OEntity)nodes.first()).getProperty(var2).getValue());
				else
					result= ((OData4jNode) lastLoop.getNode(lastLoop.getIndex())).cursor.first();
				return new VarResults(1, result);
			}
			// not a variable of this loop
			if (parent == null)
				return null;
		}

		throw new DataSourceException("unknown variable ${" + varName + '}', 8);
	}
	

	/**
	 * The index must lie in [0, step), because the iterator only buffers the entities of the
	 * current step.
	 */
	private DataSourceNode selectNode(DataSourceNode[] dataStack, String varName, DataSourceIterator lastLoop, ForEachTag tag) throws DataSourceException {
		// get index -- current row, or iff square then the row given
		int index = parseIndex(varName);

		int step = (tag.containsAttribute("step")? Integer.parseInt(tag.getAttribute("step")): 1);		// is it within range?
		if (index < 0 || step <= index)
			throw new DataSourceException("tag select has an illegal index of ${" + varName + '[' + index + "]}", 5);
		return lastLoop.getNode(index);
	}

	/**
	 * Returns the number between the brackets; "items[2].Name" gives 2. Callers only use this when
	 * the name holds a '['.
	 */
	private int parseIndex(String varName) throws DataSourceException {
		int end = varName.indexOf("]");
		int start = varName.indexOf("[");
		if ((start != -1 && end == -1) || (start == -1 && end != -1))
			throw new DataSourceException("tag select is missing an open or closing square bracket", 5);
		return Integer.parseInt(varName.substring(start + 1, end));
	}

	/**
	 * Parse a string containing ${...} query variables to actual value.
	 * @param query string to parse (and evaluate).
	 * @param dataStack our current datasource selection stack
	 * @param queryMode the query mode of the tag.
	 * @param kindOfVarRequest what kind of result the variables are resolved to.
	 */
	private ParsedQuery parseQuery(String query, DataSourceNode[] dataStack, int queryMode, int kindOfVarRequest) throws DataSourceException {
		query = query.trim();
		boolean useToken = false;

		// is query a node (based on visible node setting)
		boolean singleNodeQuery = dataStack[0].isSelect(query, false);

		// get list of vars and replace with token
		StringBuffer newQuery = new StringBuffer(query);
		List vars = new LinkedList();
		// Each found variable is cut out of the buffer and replaced before the next search. ndx
		// then moves one past the start of the replacement, so the search goes on in the text that
		// follows.
		for (int ndx = 0; newQuery.indexOf("${", ndx) != -1; ndx++) {
			useToken = true;
			ndx = newQuery.indexOf("${", ndx);
			int end = newQuery.indexOf("}", ndx + 1);
			// An opening ${ with no closing } ends the scan; the rest of the text is left as is.
			if (end == -1)
				break; // no inner }, only outer }, so ignore
			String varMatches = newQuery.substring(ndx, end + 1);
			Object val = null;

			// match with var
			VarResults results = null;
			// Request kind 0 is kept only when the variable is the whole query. A variable inside
			// larger text is always resolved as a value (kind 1).
			if(kindOfVarRequest == 0 && query.equals(varMatches))
				results = resolveVariable(dataStack, queryMode, kindOfVarRequest, varMatches);
			else if(kindOfVarRequest == 0 && !query.equals(varMatches))
				results = resolveVariable(dataStack, queryMode, 1, varMatches);
			else 
				results = resolveVariable(dataStack, queryMode, kindOfVarRequest, varMatches);

			// decide if the var is written into the query as text or kept as a token
			boolean isParameter = (queryMode != 0 || paramMode == 0
								   || (paramMode == 1 && varMatches.startsWith("${_")));
			if (isParameter) {
				// Only a parameter that fills the whole query keeps a token, so getResult2 can
				// hand back the resolved object itself. A parameter inside larger text is written
				// into it as the text of its resolved value.
				if(ndx == 0 && end == newQuery.length()-1){
					// ${param}
					newQuery.delete(ndx, end + 1); // remove full var from string
					newQuery.insert(ndx, "~^|"); // insert our token
					vars.add(results);
				}
				else{
					newQuery.delete(ndx, end + 1); // remove full var from string
					newQuery.insert(ndx, results.getResult3().toString()); // insert our string
				}
			}
			else {
				// Non-parameter variables always become tokens. getResult2 fills them in the order
				// they were added to vars, so vars must keep the same order as the tokens in the
				// text.
				newQuery.delete(ndx, end + 1); // remove full var from string
				newQuery.insert(ndx, "~^|"); // insert our token
				vars.add(results);
			}
		}

		int resultType;
		// A node query with no variables gets result type 4 in mode -1, 1 in mode 1, and 2 (a path
		// evaluated against the service) in mode 0 and any other mode. Text that is not a node is
		// always a plain value.
		if (singleNodeQuery) {
			switch (queryMode) {
			case -1:
				resultType = 4;
				break;
			case 0:
				resultType = 2;
				break;
			case 1:
				resultType = 1;
				break;
			default:
				resultType = 2;
				break;
			}
		}
		else
			// not a node
			resultType = 1;
		query = newQuery.toString();
		// With no variables, the whole query becomes a single token. The text is split on '.', and
		// the dots inside an http host and before a known file extension are joined back so they
		// are not read as property steps.
		if (!useToken) {
			// no replacements, so even if 2 words,  then should be a select
			String nodes[] = query.split("\\.");

			// don't count HTTP as a slash
			// start from one pos to right to not validate as HTTP path
			List paths=new ArrayList();
			int i=0;
			int pos=i;
			
			if(nodes[i].startsWith("http://")){
				for(; i < nodes.length; i++){
					if(i==0)
						paths.add(0, nodes[0]);
					else if(nodes[i].contains("/"))
					{
						paths.set(paths.size()-1, paths.get(paths.size()-1)+"."+nodes[i]);
						pos=i;
						break;
					}else
						paths.set(paths.size()-1, paths.get(paths.size()-1)+"."+nodes[i]);
				}
			}
			
			i=pos;
			pos=0;
			for(; i<nodes.length ; i++,pos++){
				if( i==0)
					paths.add(0, nodes[0]);
				else if(isMediaExtension(nodes[i])){
					paths.set(paths.size()-1, paths.get(paths.size()-1) + "." + nodes[i]);
				}
			}
			
			// More than one joined segment means the first segment is the query and the rest are
			// property names walked in VarResults.getResult3.
			if (paths.size() > 1)
				vars.add(new VarResults(resultType, nodes[0], paths.subList(1, nodes.length)));
			else
				vars.add(new VarResults(resultType, query));
			query = "~^|";
		}
		// In any mode other than node mode, an ${ still left in the text was never resolved.
		if (queryMode != 0 && query.indexOf("${") != -1)
			throw new DataSourceException("unknown ${...} variable in select", query, 5);

		return new ParsedQuery(query, vars, kindOfVarRequest);
	}

	private boolean isMediaExtension(String nextSeg) {
		
		if(nextSeg.length() > 4)
			return false;
		
		if(nextSeg.equals("docx") || nextSeg.equals("doc") || nextSeg.equals("xlsx") || nextSeg.equals("jpg") || nextSeg.equals("bmp") 
			|| nextSeg.equals("txt") || nextSeg.equals("rtf") || nextSeg.equals("pdf") || nextSeg.equals("jpeg"))
			return true;
		return false;
	}

	/** tell the datasource how it should use ${_0} for what kind of parameters. */
	@Override
	public int getParamMode() {
		return paramMode;
	}

	/** supply the datasource how it should use ${_0} for what kind of parameters. */
	@Override
	public void setParamMode(int paramMode) {
		this.paramMode = paramMode;
	}

	/** Push the current map of variables into the variable mapping table. These names refer to the
	 &lt;set&gt; tag variables. */
	@Override
	public void setMap(java.util.Map map) {
		if (log.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("setMap( ");
			java.util.Set entries = map.entrySet();
			Iterator iter = entries.iterator();
			while (iter.hasNext()) {
				java.util.Map.Entry keyVal = (java.util.Map.Entry)iter.next();
				msg.append(keyVal.getKey()).append("=").append(keyVal.getValue()).append(", ");
			}
			if (msg.toString().endsWith(", "))
				msg.delete(msg.length() - 2, msg.length());
			msg.append(" )");
			log.debug(msg.toString());
		}
		// The whole map is replaced, not merged.
		mapVariables.clear();
		mapVariables.putAll(map);
	}

	/** return the current map of variables into the variable mapping table. These names refer to the
	 &lt;set&gt; tag variables. */
	@Override
	public java.util.Map getMap() {
		return mapVariables;
	}

	/** supply the names of the datasets already loaded and ready for use.
	 * @param datasets datasets currently loaded.
	 */
	@Override
	public void setDatasets(Object[] datasets) {
		if (this.datasets == null)
			this.datasets = new HashMap();
		else
			this.datasets.clear();
		if (datasets == null)
			return;

		// Datasets are keyed by name; a later dataset with the same name replaces an earlier one.
		for (int ndx = 0; ndx < datasets.length; ndx++) {
			this.datasets.put(((OData4jDataset) datasets[ndx]).getName(), datasets[ndx]);
		}
	}

	/** get the root node for this datasource (never null). */
	@Override
	public DataSourceNode getRootNode() throws DataSourceException {
		// The root node is made on first use and has no cursor.
		if (rootNode == null) {
			rootNode = new OData4jNode();
		}
		return rootNode;
	}

	/** close this datasource. Disconnects the windows authentication if used. */
	@Override
	public void close() throws DataSourceException {
		if(this.windowsAuth!=null)
			this.windowsAuth.disconnect();
	}

	/** return the information on the custom tags for this datasource. */
	@Override
	public TagAttributes[] getTagAttributes() {
		return DataSourceTags.tagAttrs;
	}

	/** throw exception is tag is invalid. */
	@Override
	public void validateTag(BaseTag t) throws TagException {
		TagAttributes.validateTag(t, DataSourceTags.tagAttrs, false);

		if (t instanceof OutTag) {
			OutTag tag = (OutTag)t;
			if (tag.containsAttribute("wrap") && !tag.getAttribute("type").equals("BITMAP"))
				throw new TagException(10,
									   "Wrap can only be used with type='BITMAP'",
									   tag);
		}
		if (t instanceof ChartTag) {
			ChartTag chartTag = (ChartTag) t;
			ChartProvider cp = ProcessReport.getChartProvider();
			if (cp == null)
				throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", t);
			cp.validateTag(chartTag);
		}
	}

	/** call to allow the datasource to deny or modify a select. */
	@Override
	public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
		// Without a hook the select is left unchanged.
		if (ApproveSelectHook.approveSelectMethod == null)
			return;

		tag.setNode((String)ApproveSelectHook.approveSelect(tag.getNode(), this, tag));
	}

	/** analyze the select and return the kind of query we should use.
	 * @throws DataSourceException will be thrown if tag is null and query could be more than one query type.
	 */
	@Override
	public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
		return TextUtil.classifyValue(3, query, tag);
	}

	/** create an array of the current queries so we can attach it to an error message. */
	private net.evsavo.tags.QueryTag[] getQueryTags() {
		List qs = new ArrayList();
		for (OData4jQuery oq : queries.values())
			if (oq.tag != null)
				qs.add(oq.tag);

		if (qs.size() == 0)
			return null;
		return (QueryTag[]) qs.toArray(new QueryTag[qs.size()]);
	}

	/** create an array of the forEach tags that for DataSources in this stack, used for error messages. */
	private ForEachTag[] collectTags(DataSourceNode[] dataStack) {
		if (dataStack == null)
			return new ForEachTag[0];
		List tags = new ArrayList();
		for (int ndx = 0; ndx < dataStack.length; ndx++) {
			// Recorder nodes are unwrapped to reach the OData4jNode they hold.
			OData4jNode n2 = (OData4jNode) (dataStack[ndx] instanceof RecorderDataSource.RecorderNode ? ((RecorderDataSource.RecorderNode) dataStack[ndx]).getDataSourceNode() : dataStack[ndx]);
			OData4jNode.OData4jIterator iter = n2.iterator;
			if (iter != null && iter.getTag() != null)
				tags.add(iter.getTag());
		}
		if (tags.size() == 0)
			return null;
		return (ForEachTag[]) tags.toArray(new ForEachTag[tags.size()]);
	}

	/** attach as much context to the exception as we can. */
	private void attachContext(DataSourceException e, BaseTag tag, DataSourceNode[] dataStack) {
		e.setProperties(tag, mapVariables, (dataStack == null? null: collectTags(dataStack)), getQueryTags());
	}

	/** the tag of a query, stored under its var name. */
	private static class OData4jQuery {
		public final BaseTag tag;

		public OData4jQuery(BaseTag tag) {
			this.tag = tag;
		}
	}

	/** Evaluate a oData query create and return the related dataset.
	 *
	 * @param query the query to run (oData syntax with a fullquery only, all parsing and cleaning before this). 
	 * @return the created dataset.
	 */
	private Enumerable evaluateQuery(String query) throws DataSourceException {
		// Two query forms are handled. "Set(key)" or "Set(key)/Nav" reads one entity or its
		// related entities, and anything else is an entity set query with options.
		Enumerable r = null;

		if (log.isDebugEnabled())
			log.debug("evaluateQuery( " + query + " )");
		ODataResourcePath qParts=new ODataResourcePath(query);
		
		String basePath=qParts.getBasePath();
		List<OEntity> links=null;
		// For example, "Orders(7)/Items" gives set "Orders", key "(7)" and navigation "/Items".
		// The leading empty piece after the split is skipped, so the expand and link name is
		// "Items".
		if( basePath!=null && (basePath.contains("(") || basePath.contains(")"))){
			int start=basePath.indexOf("(");
			int end=basePath.indexOf(")");
			
			if((start==-1 && end!=-1) || (start!=-1 && end==-1))
				throw new DataSourceException("Query: "+ query + " is missing a parentheses.", 1);
			String entityKey=basePath.substring(start, end+1);
			String eSetName=basePath.substring(0,start);
			
			String navProp=basePath.substring(end+1, basePath.length());
		
			OEntityGetRequest get = consumer.getEntity(eSetName,
                    OEntityKey.parse(entityKey));
			if(!navProp.equals("")){
				String navProps[]=navProp.split("/");
				StringBuffer propStrBuff = new StringBuffer();
				if(navProps.length>1){
					for(int i=0; i<navProps.length; i++){
						if(!navProps[i].equals("")){
							propStrBuff.append(navProps[i]);
							if(i<navProps.length-1)
								propStrBuff.append(",");
						}
					}
				}
				
				get.expand(propStrBuff.toString());
				OEntity entity = (OEntity)get.execute();
				
				OLink arrayLink=entity.getLink(propStrBuff.toString(), OLink.class);
				links=arrayLink.getRelatedEntities();
			}

			// A single entity takes only its $select option; other options are not applied.
			if(links==null){
				// a single entity, only $select is applied
				for(String opt : (List<String>) qParts.getDollarSegments())
					if(opt.startsWith("select"))
						get.select(parseOption(opt));
				Object entity;
				try{
					entity = get.execute();
				}
				catch(ODataProducerException e){
					throw new DataSourceException("Query: "+ query + " could not be evaluated with the service.", 1);
				}
				return Enumerable.create(new OEntity[] {(OEntity) entity});
			}

			// the related entities become the Enumerable.
			Iterator<String> optIter=qParts.getDollarSegments().iterator();
			Iterator<OEntity> linksIter=links.iterator();
			
			List<OEntity> enumerables=new ArrayList<OEntity>();
		
			// For related entities, only the first select option is applied, and the loop stops
			// after it.
			while(optIter.hasNext()){
				String opt=optIter.next();
				if(opt.startsWith("select"))
				{
					List<OProperty<?>> properties = null;
					List<String> selectList=Arrays.asList(this.parseOption(opt).split(","));
					while(linksIter.hasNext()){
						Iterator<String> selectIter=selectList.iterator();
						properties=new ArrayList<OProperty<?>>();
						OEntity related= linksIter.next();
						while(selectIter.hasNext()){
							String field=selectIter.next();
							properties.add(related.getProperty(field));
						}
						
						enumerables.add(OEntities.create(related.getEntitySet(),related.getEntityKey(),properties,related.getLinks()));
					}
						
					break;
				}
					
			}
			return Enumerable.create(enumerables);
		}
		
		OQueryRequest<OEntity> req=null;
		
		// With no base path, the path from ODataResourcePath is queried.
		if(qParts.getBasePath() == null)
			req= consumer.getEntities(qParts.getPath());
		else
			req = consumer.getEntities(qParts.getBasePath());
		
		List customs = qParts.getQueryParams();
		List<String> options= new LinkedList<String>(qParts.getDollarSegments());
		
		// Custom options are "name=value" pairs passed through unchanged.
		for (Iterator iter=customs.iterator(); iter.hasNext();){
			String customOpt= (String)iter.next();
			String [] token=customOpt.split("=");
			req.custom(token[0],token[1]);
		}
		
		FilterCountBools filterCountBools = new FilterCountBools();
		req = applyQueryOptions(req, options, filterCountBools);
	
		try{
			return req.execute();
		}
		catch(ODataProducerException e){
			throw new DataSourceException("Query: "+ query + " could not be evaluated with the service.", 1);
		}
	}
	
	private class FilterCountBools {
		public boolean filterSeen=false;
		public boolean inlineCountSeen=false;

		public FilterCountBools() {
		}
	}
	
	
	/**
	 * Consumes the head of options on each call, so the list passed in is emptied. Option names
	 * are matched case-insensitively by prefix. $filter must come before $inlinecount, $format is
	 * skipped, and $inlinecount is only noted. Any other option is an error.
	 */
	private OQueryRequest applyQueryOptions( OQueryRequest<OEntity> req, List options,
											 FilterCountBools bools) throws DataSourceException{
		if(options.isEmpty())
			return req;
		
		String opt = (String) options.get(0);
		String option=parseOption(opt);
		options.remove(0);
		
		if(opt.toLowerCase().startsWith("select")){
			req = req.select(option);
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("orderby")){
			req = req.orderBy(option);
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("top")){
			req = req.top(Integer.parseInt(option));
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("skip")){
			req = req.skip(Integer.parseInt(option));
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("filter")){
			bools.filterSeen=true;
			if(bools.inlineCountSeen)
				throw new DataSourceException("$filter must be applied before $inlinecount ", 1);
			req = req.filter(option);
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("expand")){
			req = req.expand(option);
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("format")){
			// ignored
			return applyQueryOptions(req, options, bools);
		}else if(opt.toLowerCase().startsWith("inlinecount")){
			bools.inlineCountSeen=true;
			return applyQueryOptions(req, options, bools);
		}else
			throw new DataSourceException("Unknown query: "+ opt, 1);
		
	}

	
	/**
	 * Returns the text after the first '=', with one pair of surrounding single quotes removed.
	 * For example, "top=5" gives "5" and "filter='x'" gives "x". An empty option gives "", and a
	 * non-numeric top or skip gives null.
	 */
	private String parseOption(String opt) {
		if(opt==null||opt.equals(""))
			return "";
		
		String key = opt.split("=")[0];
		String val = opt.indexOf('=') < 0 ? "" : opt.substring(opt.indexOf('=') + 1);
			
		if(val.startsWith("'") && val.endsWith("'"))
			val = val.substring(1, val.length()-1);
			
		if(key.equals("skip") || key.equals("top")){
			try{
				Integer.parseInt(val);
			}catch(NumberFormatException e){
				return null;
			}
		}
			
		return val;
		
	}

	
	/** convert the first property of an entity to a java value. */
	private Object toJavaValue(OEntity r) {
		if (r == null)
			return null;
		
		// Get the first property of the OEntity
		Iterator iter= r.getProperties().iterator();
		Object value=null;
		
		Object propVal=((OProperty)iter.next()).getValue();
		if(iter.hasNext())
			log.warn("Converting OEntity to dataclass where properties are being ignored!");
		
		
		Object objValue=null;
		
		if(propVal== null)
			return null;
		
		else if(propVal instanceof Number)
			objValue=(Number) propVal;
		else if (propVal instanceof String)
			objValue=(String) propVal;
		else if (propVal instanceof LocalDateTime)
			objValue=((LocalDateTime) propVal).toDateTime().toDate();
		else if (propVal instanceof DateTime)
			objValue=((DateTime)propVal).toDate(); 
		else if (propVal instanceof Boolean)
			objValue=(Boolean) propVal;
		else if (propVal instanceof GregorianCalendar)
			objValue=((GregorianCalendar)propVal).getTime();
		else if (propVal instanceof byte[])
			objValue=(byte[])propVal;
		else
			objValue=propVal.toString();
		
		value=objValue;
		
		
		return value;
	}
	
	/** Get typed value associated with the datatype. */
	private Object toTypedValue(Object propVal) {
		Object value=null;
		boolean isDouble;
		boolean isInt;
		try{
			Double.valueOf(((String)propVal));
			isDouble=true;
		} catch(Exception e){
			isDouble=false;
		}
		try{
			Integer.valueOf(((String)propVal));
			isInt=true;
		}catch(Exception e){
			isInt=false;
		}
		
		if(propVal== null)
			return null;
		else if(isDouble && !isInt)
			// Numbers sent in as strings are translated to Doubles
			value = new Double((String) propVal);
		else if(isInt)
			value = new Integer((String) propVal);
		// Non-numbers
		else if (propVal instanceof String)
			value = (String) propVal;
		else if (propVal instanceof LocalDateTime)
			value=((LocalDateTime) propVal).toDateTime().toDate();
		else if (propVal instanceof DateTime)
			value=((DateTime)propVal).toDate();
		else if (propVal instanceof Boolean)
			value=(Boolean) propVal;
		else if (propVal instanceof GregorianCalendar)
			value=((GregorianCalendar)propVal).getTime();
		else if (propVal instanceof byte[])
			value= new String((byte[])propVal);
		else if(propVal instanceof BigDecimal){
			value= new Double(((BigDecimal) propVal).doubleValue());
		}else if(propVal instanceof Integer)
			value= new Integer(String.valueOf(propVal));
		else
			value=propVal.toString();
		
		return value;
	}

  
	/** record the results from matching a ${...} var in parseQuery. */ 
	private class VarResults {

		
		private final int resultType;
		private Object value;
		private List path;

		private VarResults(int resultType, Object val) {
			this.resultType = resultType;
			if (resultType == 3)
				value = "";
			else
				value = val;
			this.path = null;	
		}

		private VarResults(int resultType, Object val, List path) {
			this.resultType = resultType;
			if (resultType == 3)
				value = "";
			else
				value = val;
			this.path = path;	
		}
		
		/** returns what kind of result the var evaluation returned. */
		public int getResultType() {
			return resultType;
		}

		/** returns the string version of the value, numbers are written without exponent. */
		public String getValueString() {
			if (value instanceof Number)
				return numberFormat.format(value);
			return value.toString();
		}

		
		/** get the value (for odata) itself. Path results are evaluated against the service.
		 * 	Returns null for an out of bounds result. */
		public Object getResult3() throws DataSourceException {
			if (resultType == 3)
				return null;
			else if( !isPathType() )
				return value;
			else{
				if(value instanceof OEntity)
					return Enumerable.create(new OEntity[] {(OEntity)value});
				else if(value instanceof OLink){
					if (((OLink)value).isInline() ){
					}
					if(((OLink)value).isCollection())
						return consumer.getEntities((ORelatedEntitiesLink)value).execute();
					else
						return Enumerable.create(Arrays.asList(new OEntity[]{consumer.getEntity((ORelatedEntityLink)value).execute()}));
				}
				else{
					Enumerable enm=evaluateQuery(value.toString());
					if(this.hasPath()){
						OEntity entity = (OEntity)enm.first();	
						Iterator iter=path.iterator();
						Object nextTerm=enm;
						
						String lastParsedNode = "";
						while(iter.hasNext()){
							String node = (String) iter.next();
							OProperty prop;
							try{
								prop = (OProperty)entity.getProperty(node);
							}catch(Exception e){
								prop= (OProperty)entity.getProperties().get(0);
							}//WARNING:  a brute force kind of way do not rely on.
							nextTerm= prop.getValue();
							
							lastParsedNode=node;
							// Search for more info in a OEntity if it still exists.
							if(nextTerm instanceof OEntity)
								entity=(OEntity)nextTerm;
							else
								continue;
						}

						// A complex property comes back as a list of OProperty, and its member is
						// looked up by the last path name.
						if(nextTerm instanceof ArrayList){
							boolean foundField=false;
						
							Iterator iter2= ((ArrayList<OProperty>) nextTerm).iterator();
							while(iter2.hasNext()){
								OProperty prop = (OProperty)iter2.next();
								if(prop.getName().equals(lastParsedNode)){
									nextTerm= prop.getValue();
									foundField=true;
									break;
								}
							}
							if(foundField)
								return nextTerm;
							else
								// there is a path but it could not be resolved
								throw new DataSourceException("Could not find element "+ lastParsedNode, 5);
						}else
							return nextTerm;
					}
					else
						return enm;
				}
			}
		}
		
		
		
		/** true iff this is a path result. */
		public boolean isPathType() {
			return resultType == 2;
		}
		
		public boolean hasPath(){
			if(path==null || path.isEmpty())
				return false;
			return true;
		}
		
		public List getPath(){
			return path;
		}
	}

	/** the results of parsing the query string to remove the variables and replace with a token. */
	protected class ParsedQuery {

		private List results;
		private String text;
		private int queryMode;
		

		/**
		 * The third argument is the kindOfVarRequest given to parseQuery; 0 keeps an Enumerable
		 * result as it is.
		 */
		public ParsedQuery(String text, List vars, int queryMode) {
			this.text = text;
			this.results = vars;
			this.queryMode = queryMode;
		}

		/** get the text of the query */
		public String getText() {
			return new String(text);
		}

		/** the results from each of the vars. */
		public List getResults() {
			return results;
		}
		
		/** Evaluate the query, replacing the tokens with the results of the vars. */
		public Object getResult2() throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("getResult()");

			StringBuffer query = new StringBuffer(text);

			Iterator resultsIter= results.iterator();
        
			// is it our special case where we have a single variable in the query so we should return a single object.  
			if(query.toString().equals("~^|")){
				
				Object nextResult=((VarResults)results.get(0)).getResult3();
				
				if(nextResult instanceof Enumerable && queryMode != 0){
					OEntity enm=(OEntity)((Enumerable)nextResult).firstOrNull();
					return toJavaValue(enm);
				}else if (nextResult instanceof Enumerable){
					if(queryMode == 0)
						return nextResult;
					else
						return toTypedValue(nextResult);
				}
				else
					return nextResult;
			} 
			else{
				// we have to iterate in order
				int i = query.indexOf("~^|");
				// Tokens are filled from results in order, each with the text of its value.
				while (i != -1) {
					query = query.delete(i, i + "~^|".length() + 1); // remove the token
					
					Object nextResult=((VarResults)resultsIter.next()).getResult3();
						
					if( nextResult instanceof Enumerable){
						// This will be a value for something like select=Field1.. Therefore return a string with properties of enum.
						OEntity enm=(OEntity)((Enumerable)nextResult).first();
						Object jVal= toJavaValue(enm);
						query.insert(i,jVal.toString());
					}else{
						Object jVal=toTypedValue(nextResult);
						query.insert(i,jVal.toString());
					}

					i = query.indexOf("~^|");
				}

				// Text that the service cannot evaluate is returned as plain text.
				try{
					return evaluateQuery(query.toString());
				}
				catch(Exception e){
					// Must not have been the oData format.
					return query.toString();
				}
			}
		}
	}

	/**
	 * Client behaviour for the "WINDOWS" type; MyAuthenticator returns the stored username and
	 * password when asked.
	 */
	private class WindowsAuth implements OClientBehavior{
		private MyAuthenticator authenticator;
		private boolean authenticated;
		private String endpointUri;
		private HttpURLConnection connection;
		
		public WindowsAuth(String uName, String password, String endpointUri) {
			this.authenticator=new MyAuthenticator(uName, password);
			this.authenticated=false;
			this.endpointUri=endpointUri;
		}
	
		public void disconnect(){
			if (connection != null)
				connection.disconnect();
		}

		@Override
		public ODataClientRequest transform(ODataClientRequest request) {
			// The consumer's connections ask the default Authenticator for the Windows credentials.
			if (!authenticated) {
				Authenticator.setDefault(authenticator);
				authenticated = true;
			}
			return request;
		}

		private class MyAuthenticator extends Authenticator{

			private String username;
			private String password;

			public MyAuthenticator(String uName, String password2) {
				this.username=uName;
				this.password=password2;
				
			}
			
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
                 return (new PasswordAuthentication(username, password.toCharArray()));
            }
		}
	}
	
	protected class OData4jNode implements DataSourceNode {

		/** The resultset for this node or null iff a leaf node. */
		private Enumerable cursor = null;
		/** iterator for cursor, null iff leaf. */
		OData4jIterator iterator;
		/** variable name (name="...") attribute for &lt;switch&gt; tag (empty string if no var). */
		private List switchVars = new ArrayList(); // Strings

		/** construct node for the rootnode and other iterated nodes. */
		public OData4jNode(Enumerable r) {
			this.cursor = r;
		}

		public OData4jNode() {
			this.cursor = null;
		}
		
		public OData4jNode(OEntity entity) {
			ArrayList list=new ArrayList();
			list.add(entity);
			// Wraps a single entity as a one-row cursor.
			this.cursor=Enumerable.create(list);
		}

		/** return whether to use this node, given current visibleNode settings and context.
		 * @param nodePath the node we are using. 
		 * @param root true if this node is the root node.
		 * @return true iff we will select this node.
		 *  */
		@Override
		public boolean isSelect(String nodePath, boolean root) {
			// A path counts as a select if the service root plus the path forms an http URL.
			return TextUtil.isHttpUrl(consumer.getServiceRootUri()+ nodePath.trim());
		}

		/** add a &lt;query&gt; to the current node. This defines a ResultSet that can be referenced later by another tag and is part of this node.
		 * <p/>
		 * The ResultSet is referenced with the name specified by the tag property tag.getAttribute("var").
		 * @param tag the QueryTag to add.
		 * @param dataStack our current datasource selection stack (node 0 is the root node)
		 * @return true iff a row was returned
		 */
		@Override
		public boolean addQuery(net.evsavo.tags.QueryTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("addQuery( " + tag.safeToText() + ")");

			return defineQuery(tag, dataStack);
		}

		/**
		 * The old entry is removed first, so a failing query leaves no stale entry. An empty node
		 * stores nothing and returns true. The return value tells whether the query returned a
		 * first row.
		 */
		private boolean defineQuery(net.evsavo.tags.BaseTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (queries.containsKey(tag.getAttribute("var")))
				// clear out the old cache info
				queries.remove(tag.getAttribute("var"));
			if (tag.getNode().length() == 0)
				return true;

			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
			ParsedQuery pQuery = parseQuery(query, dataStack, queryMode, 0);
			Enumerable rs = (Enumerable)pQuery.getResult2();

			// save this query under the query name
			OData4jQuery oq = new OData4jQuery(tag);
			queries.put(tag.getAttribute("var"), oq);

			return (rs.firstOrNull() != null);
		}

		/**
		 * Add a &lt;set&gt; to the map; given a tag, create the var and add the value to our map table.
		 * @throws DataSourceException on any error found.
		 */
		@Override
		public void addSet(SetTag tag, DataSourceNode[] dataStack, Locale locale, IMacroState scopes) throws DataSourceException {
			try {
				if (log.isDebugEnabled())
					log.debug("addSet( " + tag.safeToText() + ")");

				int queryMode = this.getQueryMode(tag.getNode(), tag);
				String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

				// check for variable assigned to itself, which would be infinite recursion
				if (!mapVariables.containsKey(tag.getAttribute("var"))) {
					String varName = '$' + "{" + tag.getAttribute("var") + '}';
					if (query.indexOf(varName) != -1)
						throw new DataSourceException("You cannot use " + varName + " when creating the variable " + varName, 5);
				}

				Object value;
				if (query.length() > 0) {
					// Mode 0 evaluates the query, mode 2 evaluates an equation, and any other mode
					// parses and evaluates the query. An empty query removes the variable.
					switch (queryMode) {
					case 0:
						value = parseQuery(query, dataStack, queryMode, 1);
						if (value != null)
							value = ((ParsedQuery)value).getResult2();
						break;
					case 2:
						value = MacroEvaluator.evaluate(scopes, "=" + query, null, this, dataStack, Locale.getDefault());
						break;
					default:
						value = parseQuery(query, dataStack, queryMode, 1).getResult2();
						break;
					}
					// store it (since we have it)
					if (mapVariables.containsKey(tag.getAttribute("var")))
						mapVariables.remove(tag.getAttribute("var"));
					mapVariables.put(tag.getAttribute("var"), value == null ? null : value); // used for previous results
				}
				else
					mapVariables.remove(tag.getAttribute("var"));
			}
			catch (DataSourceException de) {
				attachContext(de, tag, dataStack);
				throw de;
			}
		}

		/** get the bitmap for the &lt;out&gt; tag. This convert a binary field into its bit stream.
		 * @param tag the &lt;out&gt; tag from the template.
		 * @param dataStack our current datasource selection stack
		 * @param scopes map of scopes (includes globals and session).
		 * @return binary information in an InputStream.
		 * @throws DataSourceException throw on error accessing binary field (null if not binary).
		 */
		@Override
		public InputStream getBitmap(OutTag tag, DataSourceNode[] dataStack, IMacroState scopes) throws DataSourceException {
			try {
				if (log.isDebugEnabled())
					log.debug("getBitmap( " + tag.safeToText() + ")");

				int queryMode = this.getQueryMode(tag.getNode(), tag);
				String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
				// Equation mode must produce an InputStream directly.
				if (queryMode == 2) {
					DataSourceNode dataNode = dataStack[0]; // current node, but it does not need to be used
					Object str = MacroEvaluator.evaluate(scopes, "=" + query, null, dataNode, dataStack, EvsavoReports.getDefaultLocale());
					if (!(str instanceof InputStream))
						throw new DataSourceException("Out tag with query " + query + " must return an InputStream.", 1);
					return (InputStream)str;
				}

				// In value mode a bitmap can only come from a single ${var}.
				if (queryMode == 1
					&& (!query.startsWith("${") || !query.endsWith("}")))
					throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);

				ParsedQuery pQuery = parseQuery(query, dataStack, queryMode, 1);
				Object str = pQuery.getResult2();
				// Bytes are used as is. Any other result is decoded as Base64 text, and a
				// non-String result fails the same way as bad Base64.
				if (str instanceof byte[])
					return new ByteArrayInputStream((byte[])str);
				// otherwise assume a base64 encoded string
				try {
					return new ByteArrayInputStream(Base64.decodeBase64(((String)str).getBytes()));
				}
				catch (Exception e) {
					throw new DataSourceException("Base64 decode error on tag " + tag.safeToText(), pQuery.toString(), e,
						10);
				}
			}
			catch (DataSourceException de) {
				attachContext(de, tag, dataStack);
				throw de;
			}
		}

		/** get the file name for the &lt;import&gt; tag. This file is imported an placed in the output stream directly.
		 * @param tag the &lt;import&gt; tag from the template.
		 * @param dataStack our current datasource selection stack
		 * @return the file name.
		 * @throws DataSourceException throw on any error (only returns non-null on success).
		 */
		@Override
		/**
		 * The locale and macro state play no part in the import: same text as getImport(tag, dataStack).
		 */
		public String getImport(ImportTag tag, DataSourceNode[] dataStack, Locale locale, IMacroState state) throws DataSourceException {
		    return getImport(tag, dataStack);
		}

		public String getImport(ImportTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("getImport( " + tag.safeToText() + ")");

			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

			// first check if it is a path
			if (query.startsWith( consumer.getServiceRootUri())){
				String remainder=query.substring(consumer.getServiceRootUri().length());
				String value = parseQuery(remainder, dataStack, queryMode, 1).getResult2().toString();
				return consumer.getServiceRootUri() + value;
			}
			
			// A full http or https URL, a drive path such as c:\dir\file, or a UNC path starting with \\ is
			// resolved as a link. Anything else is read as a field whose value is relative to the
			// service root.
			boolean hasSlash = query.startsWith("http://") || query.startsWith("https://") || query.toLowerCase().matches("^[a-z]:\\\\.+$") || query.startsWith("\\\\");
			if (!hasSlash) {
				// if no slash, then it might be a link datafield
				Object obj= parseQuery(query, dataStack, queryMode, 1).getResult2();
				String value="";
				if (obj != null)
					if (obj instanceof byte[])
						value = new String((byte[])obj);
					else
						value = obj.toString();
				// A leading '/' is dropped so the value joins the service root without a doubled
				// slash.
				if(value.startsWith("/"))
					value=value.substring(1);
			
				return consumer.getServiceRootUri() + value;
			}
			
			return resolveLink(tag, dataStack);
		}

		/** resolve the link and return the URL.
		 * @param tag the BaseTag containing the value we are resolving.
		 * @param dataStack our current datasource selection stack
		 * @return the URL as a string or null if no resource.
		 * @throws DataSourceException throw on any error (only returns non-null on success).
		 */
		@Override
		public String getLink(BaseTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("getLink( " + tag.safeToText() + ")");

			return resolveLink(tag, dataStack);
		}


		/** resolve the link and return the URL.
		 * @param tag the BaseTag containing the value we are resolving.
		 * @param dataStack our current datasource selection stack
		 * @return the URL as a string or null if no resource.
		 * @throws DataSourceException throw on any error (only returns non-null on success).
		 */
		private String resolveLink(BaseTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

			Object obj;
			try {
				obj = parseQuery(query, dataStack, queryMode, 1).getResult2();
			}
			catch (DataSourceException de) {
				attachContext(de, tag, dataStack);
				throw de;
			}

			if (obj == null || obj == "")
				return null;

			return obj.toString();
		}

		/**
		 * Get the output value for the &lt;out&gt; tag. This could be a string, number, boolean, or something
		 * this method will cast to a string.
		 * @param tag the &lt;out&gt; tag from the template.
		 * @param dataStack the stack of DataSourceIterators which contain the current nodes for that given loop.
		 * @return Object (String, Number, or Boolean) the out value (binary and format not allowed).
		 * @throws DataSourceException throw on any error.
		 */
		@Override
		public Object getOut(OutTag tag, DataSourceNode[] dataStack, java.util.Locale loc, IMacroState scopes) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("getOut( " + tag.safeToText() + ")");

			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

			ParsedQuery pQuery = parseQuery(query, dataStack, queryMode, 1);
			if (queryMode == 2)
				return MacroEvaluator.evaluate(scopes, "=" + query, null, this, dataStack, loc);
			Object str = pQuery.getResult2();

			Object objVal;
			//Check if return object from getResult2 is an Enumeration- need to convert if that's the case
			if(str instanceof Enumerable){
				Enumerable row= (Enumerable)str;
				Object o= (OEntity)row.first();
				objVal=toJavaValue((OEntity) o);
			}else
				objVal=str;
			return objVal;
		}

		/**
		 * Get the output value for the &lt;out&gt; tag. This could be a string, number, boolean, or something
		 * this method will cast to a string.
		 * @param tag the &lt;out&gt; tag from the template.
		 * @param dataStack the stack of DataSourceIterators which contain the current nodes for that given loop.
		 * @param scopes map of scopes (includes globals and session).
		 * @return InputDataContainer the out value (binary and format not allowed).
		 * @throws DataSourceException throw on any error.
		 */
		@Override
		public net.evsavo.datasource.InputDataContainer getOutStream(OutTag tag, DataSourceNode[] dataStack, IMacroState scopes) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("getOutStream( " + tag.safeToText() + ")");

			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

			ParsedQuery pQuery = parseQuery(query, dataStack, queryMode, 1);
			Object str = "";

			if (queryMode == 2)
				str = java.util.Objects.toString(MacroEvaluator.evaluate("=" + query, null, scopes), "");
			else
				str = pQuery.getResult2();

			try {
				InputDataContainer inputDataContainer;
				if (str instanceof byte[])
					inputDataContainer = new InputDataContainer(new ByteArrayInputStream((byte[])str), "utf-8");
				else
					inputDataContainer = new InputDataContainer(new ByteArrayInputStream(str.toString().getBytes("utf-8")), "utf-8");

				return inputDataContainer;
			}
			catch (UnsupportedEncodingException e) {
				throw new DataSourceException("tag: " + tag.safeToText(), e, 0);
			}
		}

		/** true if the query exists
		 * @param tag a &lt;code&gt; tag to determine if node exists.
		 * @param dataStack our current datasource selection stack
		 * @returns true iff node (from query attribute) exists.
		 */
		@Override
		public boolean isExistingNode(BaseTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("isExistingNode( " + tag.safeToText() + ")");

			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

			ParsedQuery pQuery = parseQuery(query, dataStack, queryMode, 1);

			// A node exists if it evaluates without a DataSourceException.
			try {
				Object result = pQuery.getResult2();
				return true;
			}
			catch (DataSourceException de) {
				return false;
			}
		}

		/**
		 * evaluate the datasource query and determine if it is true or false.
		 * @param query a query or formula to evaluate.
		 * @param dataStack our current datasource selection stack
		 * @return true for formula true and false for odd, nulls or any error.
		 */
		@Override
		public boolean evaluate(String query, DataSourceNode[] dataStack, IMacroState scopes) throws DataSourceException {
			try {
				if (log.isDebugEnabled())
					log.debug("evaluate( " + query + ")");

				int queryMode = this.getQueryMode(query, null);
				String cleanQuery = BaseTag.cleanQuery(query, queryMode);

				DebugTrace.traceIf(queryMode == 2);
				if (queryMode == 2)
					return MacroEvaluator.evaluateBoolean("=" + cleanQuery, null, this, dataStack, Locale.getDefault(), scopes);

				ParsedQuery pQuery = parseQuery(cleanQuery, dataStack, queryMode, 1);
				Object str = pQuery.getResult2();
				// A null result is false. Any other result is evaluated as text.
				if (str == null)
					return false;
				return SimpleEvaluator.evaluateBoolean(str.toString(), null);
			}
			catch (DataSourceException de) {
				attachContext(de, null, dataStack);
				throw de;
			}
		}

		/**
		 * Evaluate an if query and return true if the tag contents should be output.<br>
		 * This looks at the notEmpty attribute and does the right logic to determine the result.
		 * @param tag if tag we are evaluating the query for.
		 * @param dataStack our current datasource selection stack
		 * @return Boolean true if the query's result is non-nul, has text and is not Number(0) or Boolean(false); false otherwise.
		 * @throws DataSourceException on query error.
		 */
		@Override
		public boolean isIf(IfTag tag, DataSourceNode[] dataStack, IMacroState scopes) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("isIf( " + tag.safeToText() + ")");

			return evaluateIf(tag, dataStack, scopes);
		}

		private boolean evaluateIf(BaseTag tag, DataSourceNode[] dataStack, IMacroState scopes) throws DataSourceException {
			try {
				try {
					int queryMode = this.getQueryMode(tag.getNode(), tag);
					// just in case
					if (queryMode == 1)
						queryMode = 0;
					String cleanQuery = BaseTag.cleanQuery(tag.getNode(), queryMode);

					if (queryMode == 2)
						return MacroEvaluator.evaluateBoolean("=" + cleanQuery, null, this, dataStack, Locale.getDefault(), scopes);
					else if (queryMode == 1)
						return MacroEvaluator.evaluateBoolean("'" + cleanQuery, null, this, dataStack, Locale.getDefault(), scopes);

					ParsedQuery pQuery = parseQuery(cleanQuery, dataStack, queryMode, 1);
					Object str = pQuery.getResult2();
					// check normal block, null test
					if (str == null)
						// no value, so false
						return false;
					else if (str instanceof Boolean)
						// simple True or False
						return ((Boolean)str).booleanValue();
					else if (!tag.getAttribute("notEmpty").equals("true"))
						// test for existence of node
						return (((VarResults)pQuery.getResults().get(0)).getResultType() != 3);
					else
						// test for null or empty string
						return (str != null && str.toString().length() != 0);
				}
				catch (IllegalArgumentException iae) {
					String str;
					try {
						str = tag.toText();
					}
					catch (TagException te) {
						str = tag.toString();
					}
					throw new DataSourceException("Error on tag: " + str, str, iae, 1);
				}
			}
			catch (DataSourceException de) {
				attachContext(de, tag, dataStack);
				throw de;
			}
		}

		/**
		 * Add a &lt;switch&gt; tag for the node. The query is broken out into this node and the various case nodes within.
		 * <p/>
		 * If there is an error the DataSourceException is thrown, such as if the query fails because of bad syntax.
		 *
		 * @param tag a &lt;switch&gt; tag for a new node in the template.
		 * @param dataStack the stack of DataSources which contain the current node for that given loop (position 0 is the base Document).
		 * @return true iff this row is selected (a case returned a row).
		 * @throws net.evsavo.env.DataSourceException on any error.
		 */
		@Override
		public boolean addSwitch(SwitchTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("addSwitch( " + tag.safeToText() + ")");

			String v = tag.getAttribute("var");
			String node = tag.getNode();
			// An empty entry is pushed even when there is no var, so that endSwitch always removes
			// the entry of its own switch.
			switchVars.add((v == null ? "" : v));
			if (v != null && v.length() > 0 && node != null && node.length() > 0)
				return defineQuery(tag, dataStack);
			return true;
		}

		/**
		 * Add a &lt;case&gt; tag for the current Switch to the current node test of the Switch.
		 *
		 * @param tag a &lt;case&gt; tag for a new node in the template.
		 * @param dataStack the stack of DataSources which contain the current row for that row/table.
		 * @return true iff this case is selected.
		 * @throws net.evsavo.env.DataSourceException on any error.
		 */
		@Override
		public boolean isCase(CaseTag tag, DataSourceNode[] dataStack, IMacroState scopes) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("isCase( " + tag.safeToText() + ")");

			return evaluateIf(tag, dataStack, scopes);
		}

		/**
		 * Add a &lt;endswitch&gt; for the node. Removes the query of the matching switch.
		 *
		 * @param tag a &lt;switch&gt; tag for a new node in the template.
		 * @param dataStack the stack of DataSources which contain the current node for that given loop (position 0 is the base Document).
		 * @throws net.evsavo.env.DataSourceException on any error.
		 */
		@Override
		public void endSwitch(EndSwitchTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("endSwitch( " + tag.safeToText() + ")");

			// pull the query name and variable
			String v = (String)switchVars.remove(switchVars.size() - 1);
			if (v == null || v.length() == 0)
				return; // no variable name
			queries.remove(v);
		}

		/**
		 * Get a list of nodes for the loop.
		 *
		 * @param tag a forEach tag with a select node in it.
		 * @param dataStack the stack of DataSources which contain the current node for that given loop.
		 * @return DataSourceIterator an iterator which is set up for the fetching of the next node.
		 * @throws DataSourceException
		 */
		@Override
		public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] dataStack) throws DataSourceException {
			int queryMode = this.getQueryMode(tag.getNode(), tag);
			String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

			// The root node evaluates its select directly as an OData query. Other nodes parse it
			// for variables and only replace cursor and iterator when the result is an Enumerable.
			if(this.equals(rootNode)){
				cursor = evaluateQuery(query);
				// last is the index of the last entity; an empty result gives -1, so hasNext is
				// false at once.
				iterator = new OData4jIterator(tag, dataStack, cursor.iterator(), cursor.count() - 1);
			}
			else{	
				Object resultNode = parseQuery(query, dataStack, queryMode, 0).getResult2();

				if(resultNode instanceof Enumerable){
					cursor = (Enumerable)resultNode;
					iterator = new OData4jIterator(tag, dataStack, cursor.iterator(), cursor.count() - 1);
				}
			}
			return iterator;
		}

		/** get the last created iterator for this OData4jNode. */
		@Override
		public DataSourceIterator getIterator() throws DataSourceException {
			return iterator;
		}

		/**
		 * Close this result set reader (not the whole provider, just the data read from the last iterator).
		 *
		 * @throws DataSourceException on error on closing result set.
		 */
		@Override
		public void close() throws DataSourceException {
			return;
			// do nothing, there is no close method for the rows returned from an OData feed
			// only for the OData connection.
		}

		/**
		 * create data set for the &lt;chart&gt; tag.
		 * @param tag the chart tag to create the dataset for.
		 * @param dataStack our current datasource selection stack
		 * @param loc locale for data set conversion.
		 */
		@Override
		public ChartDataSet getData(ChartTag tag, DataSourceNode[] dataStack, java.util.Locale loc) throws DataSourceException {
			if (log.isDebugEnabled())
				log.debug("getData( " + tag.safeToText() + ")");
			return new ChartDataImpl(this, tag, dataStack, loc).getData();
		}

		/** return the cursor for this node, or null if leaf node (ie. no data). */
		@Override
		public Object getCursor() throws DataSourceException {
			return cursor;
		}

		/** return the variable values from getEquationData, or the parsed query if there is no value.
		 * @throws net.evsavo.env.DataSourceException on any error such as bad var name.
		 */
		@Override
		public Object[] getVariableValue(String varName, DataSourceNode[] dataStack, java.util.Locale loc) throws DataSourceException {
			try {
				if (log.isDebugEnabled())
					log.debug("getVariableValue( " + varName + ")");

				Object[] data = getEquationData(varName, dataStack, loc);
				// With no equation data, or a single NaN, the parsed query is returned instead.
				if ((data.length == 1 && data[0] == null) || data.length == 0)
					return new Object[] { parseQuery(varName, dataStack, 1, 1) };
				if (data.length == 1 && data[0] instanceof Double && ((Double)data[0]).isNaN())
					return new Object[] { parseQuery(varName, dataStack, 1, 1) };

				return data;
			}
			catch (Exception e) {
				// return what we parse, an error will be caught and signalled in parseQuery
				return new Object[] { parseQuery(varName, dataStack, 1, 1) };
			}
		}

		/** return the values for a given query as an array.
		 * @param query the query to get the data for.
		 * @param dataStack our current datasource selection stack
		 * @param loc the current applicable locale which is used for number and date conversion.
		 * @return the values in an array.
		 * @throws net.evsavo.env.DataSourceException on any error.
		 */
		@Override
		public Object[] getEquationData(String query, DataSourceNode[] dataStack, Locale loc) throws DataSourceException {
			try {
				if (log.isDebugEnabled())
					log.debug("geEquationtData( " + query + ")");

				ParsedQuery pQuery = parseQuery(query, dataStack, 0, 1);

				if(pQuery==null || pQuery.toString().length()==0)
                    return new String[0];
				if(pQuery.getResults().isEmpty())
					return new Object[] { pQuery.getResult2() };
				int resultType = ((VarResults)pQuery.results.get(0)).getResultType();
				// A plain value (type 1) is returned without being treated as a path.
				if(!pQuery.getResults().isEmpty() && resultType == 1)
					return new Object[] { pQuery.getResult2() };

				String objey=((VarResults)pQuery.results.get(0)).getValueString();
				ODataResourcePath qParts=new ODataResourcePath(objey);
				
				Iterator optIter=qParts.getDollarSegments().listIterator();
				String nextSelect="";
				while(optIter.hasNext()){
					String opt=(String)optIter.next();
					if(opt.startsWith("select="))
						parseOption(opt);
				}
				
				List path=((VarResults)pQuery.results.get(0)).getPath();
				
				Object odataResponse;
				try{
					odataResponse=pQuery.getResult2();
				}
				catch(Exception e){
					throw new DataSourceException("Could not evaluate the query: "+ pQuery.getText(), 1);
				}
				
				List<Object> data = new ArrayList<Object>();
				
				if(odataResponse==null)
					throw new DataSourceException("Could not evaluate the query: "+ pQuery.getText(), 1);
				// A complex value is a list of OProperty and needs a path. Each path name in turn
				// selects the matching member.
				if(odataResponse instanceof ArrayList){
					if(path==null || path.isEmpty())
						throw new DataSourceException("Query: "+ query + " does not refer to a complex type.", 1);
					Iterator i= path.iterator();
					while(i.hasNext()){
						String nextNode=(String)i.next();
						for(int j=0; j<((ArrayList)odataResponse).size();j++){
							OProperty nextProp=((OProperty) ((ArrayList)odataResponse).get(j));
							if(nextProp.getName().equals(nextNode)){
								odataResponse =nextProp.getValue();
								break;
							}
						}
					}
				}
				data.add(toTypedValue(odataResponse));
				return data.toArray();
			}
			catch (DataSourceException de) {
				attachContext(de, null, dataStack);
				throw de;
			}
		}

		/** analyze the query and return the kind of query we should use.
		 * @throws DataSourceException will be thrown if tag is null and query could be more than one query type.
		 */
		@Override
		public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
			return TextUtil.classifyValue(3, query, tag);
		}

		/**
		 * return a debug interface to the state of the provider.
		 * @param dataStack the current stack of DataSourceNodes.
		 * @return always null, not supported by this datasource.
		 */
		@Override
		public DebugDatasourceState getDatasourceState(DataSourceNode[] dataStack) {
			return null;
		}

		/** return the datasource which created this node. */
		@Override
		public net.evsavo.datasource.DataSourceProvider getDataSourceProvider() {
			return OData4jDataSource.this;
		}

		/** iterator over the entities of a query. */
		protected class OData4jIterator implements DataSourceIterator {
			/* tag that builds this iterator. */
			private final ForEachTag tag;
			/* the buffer */
			private OData4jNode[] nodeBuffer;
			/* the entities we will walk through. */
			private final Iterator entities;
			/* the last row we contain. */
			private final int last;
			/* the current row we are in. */
			private int index;
			/* the number of rows returned so far. */
			private int count;

			/**
			 * iterate each row found in the query.
			 * @param tag tag we do the search based on.
			 * @param dataStack rows for nested iterators.
			 */
			public OData4jIterator(ForEachTag tag, DataSourceNode[] dataStack, Iterator entities, int last) {
				int begin = (tag.containsAttribute("begin")? Integer.parseInt(tag.getAttribute("begin")) : 0);
				int step = (tag.containsAttribute("step")? Integer.parseInt(tag.getAttribute("step")) : 1);
				int end = (tag.containsAttribute("end")? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE);

				this.tag = tag;
				this.entities = entities;
				count = 0;
				// index starts one step before begin, so the first next() lands on begin. For
				// example, with 5 entities (last 4) and step 2, index goes -2, 0, 2, 4, and
				// hasNext stops there because 4 + 2 > 4.
				index = -step + begin;
				for (int ndx = 0; entities != null && ndx < begin && entities.hasNext(); ndx++)
					entities.next();
				this.last = Math.min(last, end);
				this.nodeBuffer = new OData4jNode[step];
			}

			/** return true iff we have another row. */
			@Override
			public boolean hasNext() {
				if (entities == null)
					return false;
				if (last < 0)
					// special case, we know we have no rows, and no one can add any
					return false;

				int step = (tag.containsAttribute("step")? Integer.parseInt(tag.getAttribute("step")) : 1);
				return index + step <= last;
			}

			/** return the next node, the buffer is filled with the next step entities. */
			@Override
			public Object next() {
				// find the next row
				int step = (tag.containsAttribute("step")? Integer.parseInt(tag.getAttribute("step")) : 1);
				index += step;
				++count;

				// populate the buffer for the next batch of nodes
				for (int ndx = 0; ndx < step; ndx++) {
					// A short final step is padded with null nodes; in the example above, the
					// third step holds one entity and one null.
					if (!entities.hasNext())
						nodeBuffer[ndx] = null;
					else
						nodeBuffer[ndx] = new OData4jNode((OEntity)entities.next());
				}

				// return the first so dataStack["node"] works
				return nodeBuffer[0];
			}

			/**
			 * Get the i'th node of the current step.
			 *
			 * @param i an index of 0 to step-1 (must be a value less than step).
			 * @return the 'i'th node of the current step.
			 */
			@Override
			public DataSourceNode getNode(int i) throws NoSuchElementException {
				int step = (tag.containsAttribute("step")? Integer.parseInt(tag.getAttribute("step")) : 1);
				// getNode only reaches the entities of the current step.
				AssertException._assert(0 <= i && i < step);
				return nodeBuffer[i];
			}

			@Override
			public void remove() throws UnsupportedOperationException {
				throw new UnsupportedOperationException("DataSourceIterator does not support remove");
			}

			/** return the tag this Iterator was created from. */
			@Override
			public ForEachTag getTag() {
				return tag;
			}

			/**
			 * Return the pos number for this row, where 0 is the first row.
			 *
			 * @return the pos number for the current row.
			 * @throws net.evsavo.env.DataSourceException not thrown (here as interface conformation).
			 */
			@Override
			public int getIndex() throws DataSourceException {
				return index;
			}

			/**
			 * Return the count number for this row, where 1 is the first row.
			 *
			 * @return the count number for the current row.
			 * @throws net.evsavo.env.DataSourceException not thrown (here as interface conformation).
			 */
			@Override
			public int getCount() throws DataSourceException {
				return count;
			}

			/**
			 * Return true if this is the first row, false otherwise.
			 *
			 * @return true if this is the first row.
			 * @throws net.evsavo.env.DataSourceException not thrown (here as interface conformation).
			 */
			@Override
			public boolean isFirst() throws DataSourceException {
				return count == 1;
			}

			/**
			 * Return true if this is the last row, false otherwise..
			 *
			 * @return true if this is the last row and no more rows greater than pos.
			 * @throws net.evsavo.env.DataSourceException not thrown (here as interface conformation).
			 */
			@Override
			public boolean isLast() throws DataSourceException {
				return !hasNext();
			}

			/** Close the iterator; there is nothing to close. */
			@Override
			public void close() throws DataSourceException {
				return;
			}

			/** return the nodes of the current step. */
			@Override
			public Object getResultSet() throws DataSourceException {
				return nodeBuffer;
			}
		}
	}
}
