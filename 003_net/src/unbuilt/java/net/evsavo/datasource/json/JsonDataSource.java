package net.evsavo.datasource.json;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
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
import net.evsavo.env.DataConnectionException;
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
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Get report data out of a Json document.
 */
public class JsonDataSource extends NativeVariableResolver implements DataSourceProvider
    {
	private File file;
	private String json;
	
    /**
     * Root node.
     */
    private JsonDataNode rootNode=null;
    /**
     * The state of Local, and Global variables
     */
    private Map variables = new HashMap();
    
    /**
     * Queries variables
     */
    private Map queries= new HashMap();

    /**
     * Contains datasets to be used for charting.
     */
    private Map datasets = new HashMap();

    /**
     * the mode for finding params. Set in setParamMode.
     */
    private int paramMode = 1;
    
    /**
     * The type of the output tag ("BITMAP" or empty)
     */
    private String outputType ="";
    
    /**
     * Get a data source for parsing Json. 
     */
    public JsonDataSource(File file) throws DataConnectionException
        {
    	this.file = file;
    	try{json = FileUtils.readFileToString(file);} catch (IOException e) {throw new DataConnectionException("Invalid file!\n",e );};
                
        // The root node has no cursor and an empty query.
        rootNode=new JsonDataNode(null,"");
        }
    
    /**
     * Gets the json from a InputStream.
     */
    public JsonDataSource(InputStream inStream) throws DataConnectionException
    {
    	try{
    	      	// The stream is read to its end with the platform default charset and is left open
    	      	// for the caller to close.
    	      	json = IOUtils.toString(inStream);
    	        rootNode=new JsonDataNode(null,"");    		
    	}
	catch (IOException e) {throw new DataConnectionException("Unable to parse the Json input!", e);}
    }
    
    /**
     * Gets the Json from a url or file location, or uses the string itself as the Json.
     */
    public JsonDataSource(String location, boolean isLocation) throws DataConnectionException
    {
    	file=null;
    	// With isLocation false, the string is the JSON text itself. Only http and https prefixes
    	// are fetched; any other location is read as a file path.
    	if(isLocation){
    		if(location.startsWith("http://") || location.startsWith("https://"))
    			try{                         
                    json=IOUtils.toString(new URL(location).openStream());                  
    			}catch(Exception e){throw new DataConnectionException("Could not get the file at the location: "+location,e);}                                   
    			else
    			{
    				try{file = new File(location);
    				json = FileUtils.readFileToString(file);
    				}catch (IOException e) {throw new DataConnectionException("Invalid file!\n",e );};
    			}
    	}else
    			json=location;
    	
        rootNode=new JsonDataNode(null,"");
    }
    
    /**
     * Pulls the url using the credentials for Basic Auth
     */
    public JsonDataSource(String urlString, String user, String password) throws DataConnectionException{
    	try{
    	URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();
        // Basic Auth sends base64 of "user:password"; for example, "u:p" gives "Basic dTpw". The
        // bytes use the platform default charset.
        String authorizationString = user+":"+password;
        String encoding = new String(new Base64().encode(authorizationString.getBytes()));
         
        urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
        urlConnection.connect();
        json = IOUtils.toString(urlConnection.getInputStream());    	
    	}
    	catch (Exception e) {throw new DataConnectionException("Could not connect to the server!", e);}
    	       
        rootNode=new JsonDataNode(null,"");
    }

    /**
     * Internal class to resolve native variables.  We don't have any, so we
     * always return null.
     */
    @Override
    protected Object getNativeVariable(DataSourceNode[] path, String name)
        {
        return null;
        }
    
    /**
     * Trim the JSON list to the given size by removing additional items.
     */
    private List trimList(List list, int end) {
    	int size=list.size();
    	if(end < size){
    		for(int i=0; i < size-end; i++)
    			list.remove(end);
    		if(list.isEmpty())
    			list.add(null);
    	}
    	return list;
    }
    
    /**
     * Sorts the JSON list by the given path
     */
    private List sortList(List oldList, String query) throws DataSourceException {
		List list = new ArrayList();
		List nullValues = new ArrayList();
		
		int commaIndex=query.indexOf(",");
		SortingComparer comparer = new SortingComparer();
		int ascOrDesc=Integer.parseInt(query.substring(commaIndex+1).trim());//1 for ascending, -1 for descending				
		String path=query.substring(0,commaIndex);

		//Move the null values out of the list
		ListIterator oldListIterator= oldList.listIterator();
		while(oldListIterator.hasNext()){
			JSONObject object = (JSONObject) oldListIterator.next();
			if(object.get(path)==null){
				nullValues.add(object);
				oldListIterator.remove();
			}
		}
		
		while(!oldList.isEmpty()){
			oldListIterator= oldList.listIterator();
			JSONObject nextElement=(JSONObject) oldListIterator.next();
			while(oldListIterator.hasNext()){
				JSONObject nextObject=(JSONObject) oldListIterator.next();
				int compareResult=0;
				// Keys of different types, including an Integer against a Double, cannot be
				// compared and stop the sort with an error. Null keys were already moved out, so
				// compare never sees them here.
				try{compareResult = comparer.compare(nextElement.get(path), nextObject.get(path));}
				catch (ClassCastException e){
					throw new DataSourceException("Error occured while sorting the list!",e, 0);
				}
				// Only a strictly better item replaces the current pick, so items with equal keys
				// keep their original order.
				if(ascOrDesc*compareResult > 0)
					nextElement=nextObject;
			}
			list.add(nextElement);
			oldList.remove(nextElement);
		}
		list.addAll(nullValues);
		return list;
	}


    /**
     * Get the mode for finding params.
     */
    @Override
    public int getParamMode()
        {
        return paramMode;
        }
    

    /**
     * Set the mode for finding params.
     */
    @Override
    public void setParamMode(int paramMode)
        {
        this.paramMode = paramMode;
        }


    /**
     * Set the mappings that this data source is to use. Replaces all current variables.
     * @param map
     */
    @Override
    public void setMap(Map map)
        {
        // Copies into the existing map. getMap returns that same live map, so a caller's changes
        // to it show up here.
        variables.clear();
        variables.putAll(map);
        }


    /**
     * Get the mappings (variables) that this data source uses.
     */
    @Override
    public Map getMap()
        {
        return variables;
        }


    /**
     * Set the datasets used for charting, keyed by their name.
     */
    @Override
    public void setDatasets(Object[] sets)
        {
        // Sets are keyed by name, so a later set with the same name replaces an earlier one. A
        // null array leaves the map empty.
        if (datasets == null)
            datasets = new HashMap();
        else
            datasets.clear();
        if (sets == null)
        	return;
        for (int ind = 0; ind < sets.length; ind++)
        	datasets.put(((JsonDataset)sets[ind]).getName(), sets[ind]);
        }

    
    /**
     * Returns the root node of this data source.
     */
    @Override
    public DataSourceNode getRootNode() throws DataSourceException {
        return rootNode;
	}

    /**
     * Closes the root node.
     * @throws DataSourceException 
     */
    @Override
    public void close() throws DataSourceException
        {
        rootNode.close();
        }

    /**
     * Get attributes for any new tags.
     */
    @Override
    public TagAttributes[] getTagAttributes()
        {
        return DataSourceTags.tagAttrs;
        }


    /**
     * Validates the tag against the data source tag attributes, and validates out and chart tags.
     */
    @Override
    public void validateTag(BaseTag tag) throws TagException
        {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        if (tag instanceof OutTag)
        	{
        	OutTag out = (OutTag) tag;
        	// wrap is allowed only on BITMAP outputs.
        	if ((out.containsAttribute("wrap")) && (!out.getAttribute("type").equals("BITMAP")))
        		throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
        	}
        	if (tag instanceof ChartTag)
        	{
            ChartProvider chartProvider = ProcessReport.getChartProvider();
            if (chartProvider == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
        	chartProvider.validateChart((ChartTag)tag);
        	}
        }


    /**
     * Called to approve or deny a select or modify operation. We have nothing to approve/deny.
     */
    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException
        {
        }
    
    /**
     * Defines the modes that we select against.
     * @param queryName The name of the data to use.
     * @param tag The tag (or null).
     * @return The query mode.
     */
    @Override
    public int getQueryMode(String queryName, BaseTag tag) throws DataSourceException
        {
            return TextUtil.classifyValue(5, queryName, tag);
        }
    

    /**
     * Adds the tag, the variables, the loop tags and the stored query tags to the exception. The
     * caller still rethrows it.
     */
    private void reportError(DataSourceException exc, BaseTag tag, DataSourceNode[] path) throws DataSourceException
        {
        ForEachTag[] fets = (path == null ? null : getForEachTags(path));
        QueryTag[] qts = getQueryTags();
        exc.setProperties(tag, variables, fets, qts);
        }

	/**
	 * Every node on the path must be a JsonDataNode once a recorder node is unwrapped. Returns
	 * null when no loop tags are found, but an empty array for a null path.
	 */
	private ForEachTag[] getForEachTags(DataSourceNode[] path) throws DataSourceException
		{
		if (path == null)
			return new ForEachTag[0];
		List list = new ArrayList();
		for (int ind = 0; ind < path.length; ind++)
			{
			DataSourceNode node = path[ind];
			if (node instanceof RecorderDataSource.RecorderNode)
				node = ((RecorderDataSource.RecorderNode) node).getDataSourceNode();
			
			JsonDataNode jsonDataNode = (JsonDataNode) node;
			JsonDataNode.JsonDataIterator jde = (JsonDataNode.JsonDataIterator) jsonDataNode.getIterator();
			if ((jde != null) && (jde.getTag() != null))
				list.add(jde.getTag());
			}
		return (list.size() == 0 ? null : (ForEachTag[]) list.toArray(new ForEachTag[list.size()]));
		}


	private QueryTag[] getQueryTags()
		{
		List list = new ArrayList();
		Iterator iter = queries.values().iterator();
		while (iter.hasNext())
			{
			QueryWithTag query = (QueryWithTag) iter.next();
			if (query.tag != null)
				list.add(query.tag);
			}
		return (list.size() == 0 ? null : (QueryTag[]) list.toArray(new QueryTag[list.size()]));
		}
	
	/**
	 *	Converts raw data to the proper java data type for the report
	 */
	public Object convertToDataClass(Object outJSONVal)
		{
	    Object dlmJSONVal=outJSONVal;
		//For BITMAP output, a JSON array of numbers is converted to bytes
		if(outputType.equals("BITMAP")){
			if(dlmJSONVal instanceof JSONArray){
				JSONArray jsArray=(JSONArray) dlmJSONVal;
				byte[] byteArray= new byte[jsArray.size()];
				if(jsArray.get(0) instanceof Number){//if the array contains numbers, get the nth value
					for(int i=0;i< jsArray.size(); i++)
						byteArray[i]=((Number)jsArray.get(i)).byteValue();
				}		
				return byteArray;			
			}
			//if the output is a BITMAP, but wasn't an array, then base64	
			else if(dlmJSONVal instanceof String){
				return new ByteArrayInputStream( Base64.decodeBase64(((String) dlmJSONVal).getBytes()) );
			}	
		}
		//Handle the 1-dimensional case
		if(dlmJSONVal==null){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof Boolean){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof String){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof Date){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof Number){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof int[]){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof byte[]){
			return dlmJSONVal;
		}else if(dlmJSONVal instanceof JSONObject){
			//Keep drilling down into the json	
			while(dlmJSONVal instanceof JSONArray || dlmJSONVal instanceof JSONObject){
				if(dlmJSONVal instanceof JSONArray)
					dlmJSONVal=((JSONArray)dlmJSONVal).get(0);
				else{
					JSONObject jsonObject=(JSONObject)dlmJSONVal;
					if(jsonObject.isEmpty())
						return null;
					dlmJSONVal=jsonObject.values().iterator().next();
				}
			}
			return dlmJSONVal;
		}else{
			// Anything else, including a JSONArray outside BITMAP output, is returned as its text.
			return dlmJSONVal.toString();
		}		
	}	
	
	
    /**
     * A node in the data source.  This represents a related group of data - a table,
     * field, etc.
     */
    private class JsonDataNode implements DataSourceNode
        {
        private JSONObject cursor;
        private String query="";    
        private JsonDataIterator iterator=null;
        private ArrayList switchVars=new ArrayList();

        /**
         * The cursor is where we are in the data set (may be an element in an iteration).
         * query is the query that was used to create this node.
         */
        private JsonDataNode(JSONObject cursor, String query)
            {
            this.query=query;
            this.cursor=cursor;
            }

        protected String getQuery(){return query;}
        
        /**
         * Replaces each ${...} variable in the query with the placeholder "~^|" and resolves
         * the variables, returning the query with the resolved variables.
         */
        private ParsedQuery parseQuery(String queryString, DataSourceNode[] path, int queryMode) throws DataSourceException
        {
        	int startIndex=0;
        	int endIndex=0;
        	ArrayList vars = new ArrayList();
        	StringBuilder queryTxt= new StringBuilder(queryString.trim());
        	this.query=queryString;
        	//While there are more variables
        	while((startIndex=queryTxt.toString().indexOf("${",startIndex))!=-1){
            	endIndex=queryTxt.toString().indexOf("}",startIndex);
            	if(endIndex==-1) break;
            	String varText=queryTxt.toString().substring(startIndex,endIndex+1);
            	vars.add(resolveVariable(path, queryMode, queryString.trim(),varText));
            	//Replace the variable with "~^|"
            	queryTxt.delete(startIndex,endIndex+1);
            	queryTxt.insert(startIndex,"~^|");    
            	// Searching again from one past the inserted placeholder skips the variable just
            	// replaced. A "${" with no closing "}" ends the loop and stays in the text.
            	startIndex+=1;
        	}
        	        	
       		// In any mode other than 0, a "${" still left in the text is an error. Mode 0 keeps it
       		// as literal text.
       		if ((queryMode != 0) && (queryTxt.toString().indexOf("${") != -1))
       			throw new DataSourceException("unknown ${...} variable in select", queryTxt.toString(),
                   5);
			        	
        	return (new ParsedQuery(queryTxt.toString(), vars));
        }
        
        
        /**
         * Finds a variable, preferring a iteration change to a global variable
         * @param path The loop the variable is inside of
         * @param queryMode The query mode
         * @param str The full query, used in the error message
         * @param varName The String of the variable name to be found
         * @return A VarResults of the value found, and if it was found at all
         * @throws DataSourceException
         */
        private VarResults resolveVariable(DataSourceNode[] path, int queryMode, String str, String varName) throws DataSourceException{        	
        	String name=varName.substring(2, varName.length()-1);
        	String fullName=name;
        	int dotIndex= name.indexOf(".");
        	String[] jsonPath=null;
        	int start=-1, end=-1, index=-1;
        	
        	//If there is a json path after the first parameter
        	if(dotIndex!=-1){
        		// For "${a[2].b.c}" this gives jsonPath ["b","c"], and the bracket step below
        		// gives name "a" and index 2.
        		jsonPath =name.substring(dotIndex+1).split("\\.");
        		name= name.substring(0,dotIndex);
        	}
        	
        	//If there is an array requested from the path
         	start = name.indexOf("[");
        	end=name.indexOf("]");
        	if(start!=-1){
        		try{
        			index= Integer.parseInt(name.substring(start+1,end));
        		}catch(NumberFormatException e){
        			throw new DataSourceException("Index within brackets must be a valid integer less than the step.\n",e, 2);
        		}
        		name=name.substring(0,start);
        	}
         		
         	
        	// name has already been cut at both the dot and the bracket, so key always equals
        	// name. For example, "${a[2].b}" and "${a.b}" both give the key "a".
        	int firstIndex=dotIndex==-1?start:start==-1?dotIndex:dotIndex<start?dotIndex:start;
        	String key=firstIndex==-1?name:name.substring(0,firstIndex);
        	
        	
        	if(variables.containsKey(key)){//$G $L
        		if (variables.get(key) instanceof JSONObject){
         			if(jsonPath==null)
        				return new VarResults(1,variables.get(key));
					try{        			
						Object result=drillDown((JSONObject) variables.get(key),jsonPath);
						return new VarResults(1,result);
					}catch(ClassCastException e){
						throw new DataSourceException("Property following the dot must be valid.\n",e, 5);
					}catch(NullPointerException e){
						throw new DataSourceException("Cannot specify a null key.\n",e, 5);
					}	
        		}else
        			return new VarResults(1, variables.get(key));
        		
        	}else
        		for(int i=0;i< path.length; i++){ //$A
        			if(path[i].getDataSourceProvider().getMap().containsKey(key))
        				return new VarResults(1,path[i].getDataSourceProvider().getMap().get(key));
        		}
        	
        	//Check the queries map for a match
        	if(queries.containsKey(key)){
        		// A stored query can be drilled into. If X is stored as "$.store", then
        		// "${X.book.title}" reads "$.store.book.title". The new ParsedQuery shares the
        		// stored vars list.
        		ParsedQuery parsedQuery=((QueryWithTag) queries.get(key)).query;
        		        		
        		String queryString;
        		if(dotIndex!=-1){
            		queryString=parsedQuery.text;
            		for(int i=0; i < jsonPath.length; i++)
            			queryString+="."+jsonPath[i];
                	parsedQuery=new ParsedQuery(queryString, parsedQuery.vars);
            	}else{
            		queryString=parsedQuery.text;
                	parsedQuery=new ParsedQuery(queryString, parsedQuery.vars);
            	}
        		        		
        		parsedQuery=(ParsedQuery) new VarResults(1,parsedQuery).getValue();
        		return new VarResults(1, parsedQuery.getResult(path));       		
        	}
        	
        	
        	// Walks the path from the innermost level outward. path[i-1] owns the loop's iterator,
        	// and the first node of this source at or after i holds the current item.
        	for(int i= path.length-1; i > 0; i--){
        		DataSourceNode node=path[i-1];
        		if(node.getDataSourceProvider()==this.getDataSourceProvider()){
        			JsonDataIterator iter = null;
        			for(int j=i-1; j >= 0; j--){
        				if(path[j].getDataSourceProvider()==this.getDataSourceProvider()){
        					iter = (JsonDataIterator) path[j].getIterator();
        					break;
        				}
        			}
        			if(iter!=null){
        				//Try to resolve the iteration variables first, then if-definitions
        				ForEachTag tag=iter.getTag();  				
        				DataSourceNode returnNode=null;
        				
        				for(int k=i; k < path.length; k++){//Find actual node context
        					if(path[k].getDataSourceProvider()==this.getDataSourceProvider()){
        						returnNode=path[k];
        						break;
        					}
        				}

        				// The status variable answers index, count, first and last. For example,
        				// with varStatus "s", "${s.count}" is the number of next() calls so far.
        				if(tag.getAttribute("varStatus").length() > 0){//$A
        					if(fullName.equals(tag.getAttribute("varStatus")+".index"))
        						return new VarResults(1, new Integer(iter.getIndex()));
        					if(fullName.equals(tag.getAttribute("varStatus")+".count"))
        						return new VarResults(1, new Integer(iter.getCount()));
        					if(fullName.equals(tag.getAttribute("varStatus")+".first"))
        						return new VarResults(1, new Boolean(iter.isFirst()));
        					if(fullName.equals(tag.getAttribute("varStatus")+".last"))
        						return new VarResults(1, new Boolean(iter.isLast()));
        				}
        				
        				// A loop with a var attribute answers only to that name. A loop without
        				// one answers only at the innermost level of the path, so outer unnamed
        				// loops are skipped.
        				if((tag.containsAttribute("var") && !tag.getAttribute("var").equals(name)) || (!tag.containsAttribute("var") && i!= path.length-1) )
    						continue;
        				
        				Object value=null;
        				//$A
        				if(jsonPath==null && index==-1){
        					value=returnNode.getCursor();
        				}
        				//$A.$B
        				if( jsonPath!=null && index==-1){
	        				value=drillDown((JSONObject) returnNode.getCursor(), jsonPath);
	        				if(value==null)
	        					return new VarResults(4, null);
	        				// A value such as "title=abc" is reduced to "abc" when the last path
	        				// key is "title".
	        				if(value.toString().startsWith(jsonPath[jsonPath.length-1]+"="))
	        					value=value.toString().substring(jsonPath[jsonPath.length-1].length()+1);
	        				
        				}
        				
        				//$A[index]
        				if(jsonPath==null && index!=-1){
    						// The index picks one node of the current step, so it must be below
    						// the forEach step; getNode asserts this.
    						DataSourceNode tempNode=path[i-1].getIterator().getNode(index);
    						if(tempNode!=null)
    							value=((JsonDataNode)tempNode).cursor;
        				}
        				
        				//$A[index].$B
        				if(index!=-1 && jsonPath!=null){
    						DataSourceNode tempNode=path[i-1].getIterator().getNode(index);
    						if(tempNode==null) return new VarResults(3, null);
    						else{
    							value=drillDown(((JsonDataNode)tempNode).cursor, jsonPath);
    							if(value!=null && value.toString().startsWith(jsonPath[jsonPath.length-1]+"="))
    	        					value=value.toString().substring(jsonPath[jsonPath.length-1].length()+1);
    						}					    						
        				}
        				
        				// A null value gives status 3 for a positive index and 4 otherwise, so
        				// index 0 behaves like no index.
        				if(value==null)
        					return new VarResults(index>0?3:4, null);
        				
        	        	return new VarResults(1, value);
        			}
        		}
        	}
        	        	
    		throw new DataSourceException("unknown variable ${" + name + '}', str, 8);
    		
        }
        
        
 
        /**
         * Drill down into a JSONObject and return the specific value
         * @param parent The parent JSONObject of the data we are retrieving
         * @param path The string key words to parse the file with
         * @return The Object found at the path
         * @throws DataSourceException
         */
        private Object drillDown(JSONObject parent, String[] path) throws DataSourceException{        	
        	int start=-1, end=-1, index=-1;
        	Object node=parent;
        	for(int i=0; i < path.length; i++){
        		if(node==null)
        			return null;
         		start = path[i].indexOf('['); 
         		end=path[i].indexOf(']');
         		String key=path[i];
         		//If the table is a subarray
        		if(start!=-1){
        			index =Integer.parseInt(path[i].substring(start+1, end));
        			key=path[i].substring(0, start);
        		}
        		
        		node=((JSONObject) node).get(key);	
        		
        		//An array index was incorrectly requested
        		if(!(node instanceof JSONArray) && index!=-1)
        			throw new DataSourceException("Property: "+ path[i] +" does not refer to an array!", 1);
        			
        		if(index!=-1)
        			node=((JSONArray) node).get(index);
        		// Resets the index so it does not carry over from one segment to the next.
        		start=-1;end=-1;index=-1;
        	}
        	return node;
        }
        
        
        @Override
        public boolean isSelect(String test, boolean notEmptyTest){
        	return (TextUtil.startsWithDollarPath(test));            
        }
        
        
        public boolean addBaseQuery(BaseTag tag, DataSourceNode[] path) throws DataSourceException{        	
        	// outputType is shared by the whole source and read later by convertToDataClass and
        	// VarResults.getValue. Each tag method must set it before resolving its query, and the
        	// most recent tag's type is the one in effect.
        	if(tag.getAttribute("type").equals("BITMAP"))
        		outputType="BITMAP";
        	else
        		outputType="";
        	
        	// The old query under this name is dropped first, so an empty node leaves the name
        	// undefined. The new query is stored even when its result is null; false then means no
        	// records.
        	if(queries.containsKey((tag.getAttribute("var"))))
        		queries.remove((tag.getAttribute("var")));
            	            	
        	if (tag.getNode().length()==0)
        		return true;

        	int queryMode  = this.getQueryMode(tag.getNode(), tag);
        	String queryStr=BaseTag.cleanQuery(tag.getNode(), queryMode);
        	
        	ParsedQuery resultQuery = parseQuery(queryStr, path, queryMode);
        	
        	Object result=resultQuery.getResult(path);
        	
            queries.put(tag.getAttribute("var"), new QueryWithTag(resultQuery, tag));
            
            if(result!=null)
            	return true;
            //The query returned no records
            else
            	return false;
        }
        
        
        @Override
        public boolean addQuery(QueryTag tag, DataSourceNode[] path) throws DataSourceException{
         return addBaseQuery(tag, path);
        }
        
        @Override
        public void addSet(SetTag tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException{  
        	 
        	if(tag.getAttribute("type").equals("BITMAP"))
        		outputType="BITMAP";
        	else
        		
        		outputType="";        	
        	try{        	
        		int queryMode = getQueryMode(tag.getNode(), tag);
        		String queryTxt=BaseTag.cleanQuery(tag.getNode(), queryMode);
        		
        		// Forces mode 0 when the text holds a "}" and either has no "${" or has its first
        		// "${" before that "}". "a}" and "${x}" both qualify; "abc" does not.
        		if(queryTxt.indexOf("${")<queryTxt.indexOf("}"))
        			queryMode=0;
        		
        		//make sure a circular reference isn't being defined
                if (!variables.containsKey(tag.getAttribute("var")))
                    {
                    String findVar = "${" + tag.getAttribute("var") + '}';
                    if (queryTxt.indexOf(findVar) != -1)
                        throw new DataSourceException("You cannot use " + findVar + " when creating the variable " + findVar,
                                5);
                    }
        	
        		if (queryTxt.length() > 0){
        			ParsedQuery setQuery;
        			Object outValue=null; 
        			switch(queryMode){
        				case 0:
        					setQuery = parseQuery(queryTxt, path, queryMode);
        					outValue = setQuery == null ? null : setQuery.getResult(path);
        					break;
        				case 1:
        					// Mode 1 keeps the text itself as the value, except that a text
        					// matching the date pattern in VarResults becomes a Date.
        					VarResults jsonVarResults = new VarResults(queryMode,queryTxt);       				
        					outValue = jsonVarResults.getValue();        					
        					break;
            			case 2:
            				// A macro result becomes an Integer if it parses as one, otherwise a
            				// Double, otherwise it stays as returned. For example, "3" gives 3 and
            				// "2.5" gives 2.5.
            				outValue = MacroEvaluator.evaluate(macroState, "=" + queryTxt, null, this, path, Locale.getDefault());
            				try{
            					outValue=new Integer(Integer.parseInt(outValue.toString()));
            				}catch(NumberFormatException e){
            					try{
            						outValue=new Double(Double.parseDouble(outValue.toString()));            						
            					}catch(NumberFormatException e2){
            						//Leave it as a string
            					}
            				}
            				break;
            			default:
            				setQuery = parseQuery(queryTxt, path, queryMode);
        					outValue = setQuery == null ? null : setQuery.getResult(path);
                            break;        				
        			}
        			Map vars  = variables;
        			if (vars.containsKey(tag.getAttribute("var")))
        				vars.remove(tag.getAttribute("var"));
        			vars.put(tag.getAttribute("var"), outValue);
        		}else{
        			Map vars = variables;
                    vars.remove(tag.getAttribute("var"));
                    }
        	}catch(DataSourceException exc)
            {  // enhance the exception with all sorts of info, then rethrow
        		reportError(exc, tag, path);
            throw exc;
        	}
        }
        
        /**
         * Get the value for an $OUT; tag.  If the type is NUMBER, an Integer or Double is returned
         * where the value can be parsed; if the type is DATE, the value is converted as a date.
         * @param tag The $OUT; tag.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @param locale The report default locale.
         */
        @Override
        public Object getOut(OutTag tag, DataSourceNode[] path, Locale locale, IMacroState macroState) throws DataSourceException{
        	
        	if(tag.getAttribute("type").equals("BITMAP"))
        		outputType="BITMAP";
        	else
        		outputType="";

        	int queryMode  = getQueryMode(tag.getNode(), tag);
        	String queryStr=BaseTag.cleanQuery(tag.getNode(), queryMode);
        	
            // A NUMBER out whose query text is itself a number returns that number without
            // evaluating the query.
            if (tag.getAttribute("type").equals("NUMBER"))
                try { return (new Integer(Integer.parseInt(queryStr.toString()))); }
                catch (NumberFormatException ex)
                    {
                    try { return (new Double(Double.parseDouble(queryStr.toString()))); }
                    catch (NumberFormatException ex2)
                        { ; }
                    }

       		ParsedQuery setQuery = parseQuery(queryStr, path, queryMode);
           	

       		if(queryMode==2)
                    return MacroEvaluator.evaluate(macroState, "=" + queryStr, null, this, path, locale);
            	  
     		Object out=setQuery.getResult(path);
            if(out==null)
            	return null;
    		// The result is parsed again for NUMBER. A value that is neither an integer nor a
    		// double falls through to convertToDataClass, and so does a DATE result that is not text.
    		if (tag.getAttribute("type").equals("NUMBER"))
    			try { return (new Integer(Integer.parseInt(out.toString()))); }
    			catch (NumberFormatException ex)
    			{
    				try { return (new Double(Double.parseDouble(out.toString()))); }
    				catch (NumberFormatException ex2){}
    			}
			else if (tag.getAttribute("type").equals("DATE") && out instanceof String)
				return StringTagFormatter.dataToRaw((String) out, "DATE", tag.getAttribute("input"), locale);
            
            return convertToDataClass(out);            
        }
        

        /**
         * Get the value as a text stream.
         * @param tag The $OUT; tag for whom we are getting a text stream.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @return The value encoded as utf-8.
         */
        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException
        {
        	int queryMode  = getQueryMode(tag.getNode(), tag);
        	String queryStr=BaseTag.cleanQuery(tag.getNode(), queryMode);
        	Object outValue;
                	
       		ParsedQuery getVar = parseQuery(queryStr, path, queryMode);
       		if(queryMode==2)
       			outValue=java.util.Objects.toString(MacroEvaluator.evaluate("="+queryStr, null, macroState), null);
       		else
       			outValue=getVar.getResult(path);
       		if(outValue==null)
       			return new InputDataContainer(null, null);
       		
        	try
            {
            // UTF-8 is a charset every Java platform must support, so this catch does not fire for
            // it.
            return (new InputDataContainer(new ByteArrayInputStream(outValue.toString().getBytes("utf-8")), "utf-8"));
            }
        	catch (UnsupportedEncodingException e)
            { throw new DataSourceException("tag: " + tag.safeToText(), e, 0); }
        }
        
        /**
         * Used with link tags.
         */
        @Override
        public String getLink(BaseTag tag, DataSourceNode[] path) throws DataSourceException{
            return readValueAsString(tag,path);
            }

        /**
         * Used with <import>.
         */
        @Override
        public String getImport(ImportTag tag, DataSourceNode[] path) throws DataSourceException{
        	return readValueAsString(tag, path);
        	}
        
        private String readValueAsString(BaseTag tag, DataSourceNode[] path) throws DataSourceException
        {
        	if(tag.getAttribute("type").equals("BITMAP"))
        		outputType="BITMAP";
        	else
        		outputType="";
        	Object out;
        	int queryMode  = getQueryMode(tag.getNode(), tag);
        	String query=BaseTag.cleanQuery(tag.getNode(), queryMode);
    		try
            {
            	ParsedQuery pq = parseQuery(query, path, queryMode);
            	out=pq.getResult(path);
            }
            
    		catch (DataSourceException exc)
            { // enhance the exception with all sorts of info, then rethrow
            reportError(exc, (BaseTag) tag, path);
            throw exc;
            }
    		//No value found
    		if(out==null || out=="")
    			return ( null);
    		
    		return out.toString();
        	}

        /**
         * Get an image (base64 string or byte array) as an InputStream.
         * @param tag The $OUT; tag we are working on.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @return An InputStream, or null if there is no value.
         */
        @Override
        public InputStream getBitmap(OutTag tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException{
           	ParsedQuery getVar;
        	if(tag.getAttribute("type").equals("BITMAP"))
        		outputType="BITMAP";
        	else
        		outputType="";
            
        	int queryMode  = getQueryMode(tag.getNode(), tag);
        	String queryStr=BaseTag.cleanQuery(tag.getNode(), queryMode);
        	getVar = parseQuery(queryStr, path, queryMode);
        	
            Object result = getVar.getResult(path);
            
            if (result == null)
                return null;
            // A string result is decoded as base64, and a byte array is used as is; any other type
            // is an error.
            if (result instanceof String)
                return (new ByteArrayInputStream(Base64.decodeBase64(((String)result).getBytes())));
            if (result instanceof byte[])
                return new ByteArrayInputStream((byte[])result);
            
            throw new DataSourceException("Image not formatted correctly.\n", 0);
        }

        /**
         * Returns true if the query of the tag returns a value.
         */
        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] path) throws DataSourceException
            {
        	// Errors while parsing the variables propagate. Only an error while reading the result
        	// counts as the node not existing.
        	int queryMode  = getQueryMode(tag.getNode(), tag);
        	ParsedQuery existQuery = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), path, queryMode);
        	try{
        		Object result = existQuery.getResult(path);
        		if(result != null)
        			return true;
        		return false;
        	}catch(DataSourceException exc){
        		return false;
        	}
            }


        /**
         * Evaluate the expression and return true/false. Macro mode expressions are evaluated by the
         * macro evaluator, all others are resolved and evaluated as a boolean.
         * @param tag The text of the expression.
		 * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
		 * be null if there is no path.
         * @param macroState The current state of the current macro session.
		 */
        @Override
        public boolean evaluate(String tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException
            {
            try {
        	int queryMode  = getQueryMode(tag, null);
        	String queryStr=BaseTag.cleanQuery(tag, queryMode);
        	DebugTrace.traceIf(queryMode==2);
            if(queryMode==2)
                return MacroEvaluator.evaluateBoolean("=" + queryStr, null, this, path, Locale.getDefault(), macroState);
        
            ParsedQuery setQuery = parseQuery(queryStr, path, queryMode);
            Object returnValue = setQuery.getResult(path);
            
            if(returnValue ==null)
                return false;
            
            return (SimpleEvaluator.evaluateBoolean(returnValue.toString(), null));
            }catch(DataSourceException exc){reportError(exc,null,path);
            	throw exc;}
            }
            

        /**
         * Evaluate an $IF; tag.
         * @param tag The $IF; tag.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @param macroState The current state of the current macro session.
         */
        @Override
        public boolean isIf(IfTag tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException
            {
            return isBaseIf(tag, path, macroState);
            }
        
        public boolean isBaseIf(BaseTag tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException{
            try {
        	try {
        	int queryMode  = getQueryMode(tag.getNode(), tag);
        
        	// Mode 1 is treated as mode 0, so such a condition is resolved as a query.
        	if(queryMode==1)
        		queryMode=0;
        	String queryStr=BaseTag.cleanQuery(tag.getNode(), queryMode);
        	
            if(queryMode==2)
            	return MacroEvaluator.evaluateBoolean("=" + queryStr, null, this, path, Locale.getDefault(), macroState);
            
            if(queryMode==1)
            	return MacroEvaluator.evaluateBoolean("'" + queryStr, null, this, path, Locale.getDefault(), macroState);
            
            
            ParsedQuery setQuery = parseQuery(queryStr, path, queryMode);           
            Object returnValue = setQuery.getResult(path);
            
            // A null result is false, and a Boolean is used as is. Without notEmpty="true", any
            // other value is true unless the first variable had status 3. With notEmpty="true", an
            // empty text is false.
            if(returnValue ==null)
                return false;
			else if (returnValue instanceof Boolean)
				return (boolean) (Boolean)returnValue;             
			else if (!tag.getAttribute("notEmpty").equals("true"))
				{
				if(!setQuery.getVarResults().isEmpty() && ((VarResults)setQuery.getVarResults().get(0)).getStatus()==3)
					return false;
				return true;
				} else            
				return ((returnValue != null) && (returnValue.toString().length() != 0));

            } catch(IllegalArgumentException exc) {
               	// The tag text goes into the error. toString is the fallback when the tag cannot
               	// be rendered.
               	String msg;
            	try { 
            		msg = tag.toText();
            	} catch(TagException e){
            		msg = tag.toString();
            	}

            	DataSourceException error = new DataSourceException("Error on tag: " + msg, msg, exc, 1);
                    throw error;
            } } catch(DataSourceException exc){
            reportError(exc, tag, path);
            throw exc;
        }
        }
        
        
        /**
         * Called to start a switch.
         * @param tag The $SWITCH; tag.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @return True means to continue the switch, false means it matches nothing.
         * @throws DataSourceException If failed for other reasons.
         */
        @Override
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] path) throws DataSourceException
            {
        	//Stores the name of the switch variable, or empty string
            String var = tag.getAttribute("var"), qry = tag.getNode();
            // A name is pushed for every switch, even an empty one, so that endSwitch pops the
            // entry of the matching switch when switches nest.
            switchVars.add((var == null ? "" : var));
            
            if ((var != null) && (var.length() > 0) && (qry != null) && (qry.length() > 0))
                return (addBaseQuery(tag, path));

            return true;
            }
        
        /**
         * Called for the $CASE; tag.
         * @param tag The $CASE; tag.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @param macroState The current state of the current macro session.
         * @throws DataSourceException If failed for other reasons.
         */
        @Override
        public boolean isCase(CaseTag tag, DataSourceNode[] path, IMacroState macroState) throws DataSourceException
            {
            return isBaseIf(tag, path, macroState);
            }
        
        /**
         * Called at the close of a $SWITCH; tag.
         * @param tag The end switch tag.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @throws DataSourceException If failed for other reasons.
         */
        @Override
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] path) throws DataSourceException
            {
            Object var = switchVars.remove(switchVars.size() - 1);
            // Only a switch that stored its value under a name leaves a query to drop.
            if ((var != null) && (!var.equals("")))//If this was stored as a variable, remove it on end switch
                queries.remove(var);
            }


        /**
         * Starts a forEach over the results of the tag's query. Values that are not JSONObjects are
         * wrapped in a JSONObject under the key "Value".
         */
        @Override
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] path) throws DataSourceException
            {
        	int queryMode  = getQueryMode(tag.getNode(), tag);
        	List items = parseQuery(BaseTag.cleanQuery(tag.getNode(), queryMode), path, queryMode).resolveQuery(path);
        	for(int i=0; i < items.size(); i++){
        		// Items that are not objects are wrapped as {"Value": item} so that every loop
        		// node has a JSONObject cursor. For example, ["a","b"] loops over {"Value":"a"}
        		// and {"Value":"b"}. Null items stay null.
        		if(!(items.get(i) instanceof JSONObject) && items.get(i)!=null){
        			HashMap valueMap = new HashMap();
        			valueMap.put("Value", items.get(i));
        			items.set(i, new JSONObject(valueMap));
        		}
        	}
        	// The cursor points at the first item even before the first next().
        	cursor=items.isEmpty() ? null : (JSONObject) items.get(0);
        	iterator=new JsonDataIterator(tag, items);
        	return iterator;
            }

        @Override
        public DataSourceIterator getIterator() throws DataSourceException
            {
            return iterator;
            }

        @Override
        public void close() throws DataSourceException
            {
            if(iterator!=null)
            	iterator.close();
            }


        /**
         * Get the chart data for a chart tag.
         * @param tag The chart tag.
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @return The data set for the chart.
         */
        @Override
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] path, Locale locale) throws DataSourceException
            {
        	return (new ChartDataImpl(this, tag, path, locale).getData());
            }

        /**
         * Every node has a cursor. It points to the current element of an iteration, or is null.
         */
        @Override
        public Object getCursor() throws DataSourceException
            {
            return (cursor);
            }

        /**
         * Get the value of a variable.  Uses the equation data if found, otherwise returns the parsed query.
         * @param equation The equation to solve for the value (i.e. variable name).
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @param locale The report default locale.
         * @throws DataSourceException If the query could not be parsed.
         */
        @Override
        public Object[] getVariableValue(String equation, DataSourceNode[] path, Locale locale) throws DataSourceException
            {
            	try{
            		Object[] args=getEquationData(equation, path, locale);
            		// When the equation yields no value, or anything fails, the unevaluated
            		// ParsedQuery in mode 1 is returned instead.
            		if (args.length == 1 && args[0]==null || args.length==0)
                		return new Object[]{parseQuery(equation, path, 1)} ;
            		return args;            		
            	}catch(Exception e){
            		return new Object[]{parseQuery(equation, path, 1)};
            	}
            }
        
        /**
         * Extract the data for an equation.
         * @param equation The equation to solve for the value (i.e. variable name).
         * @param path List starting at the root node (always a DataSourceNode) and including every named node until the last.  This may
         * be null if there is no path.
         * @param locale The report default locale.
         * @return The value as a String, or null in a one element array.
         * @throws DataSourceException If the query failed.
         */
		@Override
		public Object[] getEquationData(String equation, DataSourceNode[] path,
				Locale locale) throws DataSourceException
			{
		    	ParsedQuery getVar;
		    	Object dlmJSONVal;
		       	// Equations are always parsed in mode 0 and returned as text; for example, the
		       	// number 5 comes back as "5".
		       	getVar = parseQuery(equation, path, 0);
		       	dlmJSONVal = convertToDataClass(getVar.getResult(path));
		       	if(dlmJSONVal==null)
		       		return new Object[]{null};
		        return new Object[]{dlmJSONVal.toString()};
			
			}


        @Override
        public int getQueryMode(String queryName, BaseTag tag) throws DataSourceException
            {
                return TextUtil.classifyValue(5, queryName, tag);
            }


           /**
            * {@inheritDoc}
            */
           @Override
           public DebugDatasourceState getDatasourceState(DataSourceNode[] path)
           {
               return null;
           }

        /**
         * Returns the data source provider of this node.
         */
        @Override
        public DataSourceProvider getDataSourceProvider()
            {
            return (JsonDataSource.this);
            }


        /**
         * Iterates over the items of a forEach, step items at a time.
         */
        private class JsonDataIterator implements DataSourceIterator
            {
            private ForEachTag tag;
            private int step;
            private JsonDataNode[] nodes;
            private List items;
            private Iterator iter;
            private int index;
            private int end;
            private int count;
            
            public JsonDataIterator(ForEachTag tag, List items) throws DataSourceException{
            	int intBegin, intStep, intEnd;
            	
            	intBegin = (tag.containsAttribute("begin")) ? Integer.parseInt(tag.getAttribute("begin")) : 0;
                intStep = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                intEnd = (tag.containsAttribute("end")) ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;
                this.tag=tag;
                step=intStep;
                
                this.items=items;
                                
                //Essentialy removing intBegin number of items beginning at zero
                if(this.items.size()<intBegin){
                	this.items.clear();
                	this.items.add(null);
                }else{
	                for(int i=0; i < intBegin; i++)
	                	this.items.remove(0);
                }
                this.iter= this.items.iterator();
                
                count=0;
                // index starts one step before begin so that the first next() lands on begin. For
                // example, begin 2 and step 3 give 2, 5, 8.
                index=intBegin-intStep;
                end=intEnd;
               
                
                nodes=new JsonDataNode[step];
            }

            @Override
            public boolean hasNext()
                {
            	if(!iter.hasNext()) return false;
            	if(items.size()==1 && items.get(0)==null) return false;
            	// end is exclusive: with step 3 and end 6, rows start at 0 and 3 only.
            	if( index+step < end) return true;
            	return false;	
                }


            @Override
            public Object next(){ //Return the first next node
            	index+=step;//Keep an integer representation of the iteration number
            	count++;
            	// Each next() takes step items, and slots past the end of the list are null.
            	// getNode reads these slots.
            	for(int i=0; i < step; i++)
            		if(iter.hasNext())
            			nodes[i]= new JsonDataNode((JSONObject) iter.next(),query);
            		else
            			nodes[i]=null;
            	
            	return nodes[0];                
            }

            @Override
            public DataSourceNode getNode(int node) throws NoSuchElementException{
            	AssertException._assert(0 <= node && node < step);
                return nodes[node];
            }

            @Override
            public void remove() throws UnsupportedOperationException
                {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
                }

            /**
             * Return the ForEachTag that defines this iterator.
             */
            @Override
            public ForEachTag getTag() { return (tag); }

			@Override
			public int getIndex()
				{
				return(index);
				}

			@Override
			public int getCount()
				{
				return count;
				}

			@Override
			public boolean isFirst()
				{
				return (count == 1);
				}

			@Override
			public boolean isLast()
				{
				// isLast asks whether another step would run, so it depends on both the remaining
				// items and end.
				return !hasNext();
				}
			
            @Override
            public void close()
                {
                }
            
            /**
             * Returns the nodes of the current step.
             */
          	@Override
          	public Object getResultSet(){return nodes;}
            }
        }
    
	//Compares Integers, Dates, Doubles and Strings
	public static class SortingComparer implements Comparator {
		
		public int compareIntegers(Integer i1, Integer i2){
			return i1.compareTo(i2);
		}
		
		public int compareDates(Date d1, Date d2){
			return d1.compareTo(d2);
		}
		
		public int compareDoubles(Double d1, Double d2){
			return d1.compareTo(d2);
		}
		
		public int compareStrings(String s1, String s2){
			return s1.compareTo(s2);
		}
			
		@Override
		public int compare(Object o1, Object o2) throws ClassCastException{
			// Only same-class pairs of Integer, Date, Double or String compare. Anything else
			// throws ClassCastException, which sortList turns into a DataSourceException.
			if(o1 instanceof Integer && o2 instanceof Integer){
				return compareIntegers((Integer)o1, (Integer)o2);
			}else if(o1 instanceof Date && o2 instanceof Date){
				return compareDates((Date)o1, (Date)o2);
			}else if(o1 instanceof Double && o2 instanceof Double){
				return compareDoubles((Double)o1, (Double)o2);
			}else if(o1 instanceof String && o2 instanceof String){
				return compareStrings((String)o1, (String)o2);
			}else{
				DebugTrace.trace();
				throw new ClassCastException("Could not sort the elements: "+ o1.toString()+ " and: " + o2.toString());
			}
		}		
	}


    /**
     * A query text with each ${...} replaced by "~^|", plus the values of those variables. The
     * values are resolved when the query is parsed, so a stored query keeps the variable values it
     * was parsed with.
     */
    private class ParsedQuery{
    	private String text;
    	private ArrayList vars;
    	
    	private ParsedQuery(String str, ArrayList vars) throws DataSourceException{
    		text=str;
    		this.vars=vars;
    		if(text == null)
    			text="";
    	}
    	
    	public ArrayList getVarResults(){
    		return vars;
    	}
    	
    	private Object resolveValue(List values) throws DataSourceException{
    		
    		//Return a single result
    		if(text.equals("~^|"))
    			return ((VarResults) vars.get(0)).getValue();
    		//Specifed no dot value
    		else{
    			if(values==null)
    				return null;
	    		else if(values.size()< 1)
	    			return null;		    		
    		}
    		return values.get(0);
    	}
    	
		private Object getResult(DataSourceNode[] path) throws DataSourceException
			{return(resolveValue(resolveQuery(path)));}
		
        private String replacePlaceholder(String base, String resolved){
        	// Replaces only the first placeholder, which is three characters long. For example,
        	// "$.a[~^|]" with "2" gives "$.a[2]".
        	int index=base.indexOf("~^|");
        	
        	if(index!=-1){
        		if(base.length()>index+3)
        			base=base.substring(0,index)+resolved+ base.substring(index+3);
        		else
        			base=base.substring(0,index)+resolved;
        	}
        	return base;
        }
        
        /**
         * Fills the "~^|" placeholders, strips the .limit(...) and .orderby(...) parts, reads the
         * path, and then sorts and limits in the order the two were written. For example,
         * "$.book.orderby(price,-1).limit(3)" sorts by price descending and then keeps three
         * items. A text that is not a select comes back as a one-item list holding the text
         * itself.
         */
        private List resolveQuery(DataSourceNode[] path) throws DataSourceException{
   		/*The "~^|" placeholders in the text are replaced, in order, by the values of the vars
    	 * array of VarResults objects, then the query is read from the json*/   	           		
    	
       	String query=text;
    	List values=new ArrayList();
       	
    	// path[0] decides whether the text is a select, so path must hold at least one node here.
    	if(path[0].isSelect(query, false)){
    		
    		//Replace the placeholders with the resolved vars
    		if(query.contains("~^|")){                		
        		int size=vars.size();
        		for(int i=0; i < size; i++){
        			// Placeholders are filled left to right from the front of vars, which is the
        			// order parseQuery resolved them in. Each value goes in as its toString text.
        			if(query.contains("~^|"))
        				query=replacePlaceholder(query, ((VarResults) vars.get(i)).getValue().toString());
        		}
        	}
    		
    		int limitStart=query.indexOf(".limit");
    		int limitEnd=Integer.MAX_VALUE;
    		int orderByStart=query.indexOf(".orderby(");
    		String orderByQuery=null;
    		
    		//Set the .limit and .orderby values
    		if(query.contains(".limit(")){
    			int end=query.indexOf(")", limitStart);
    			String limit = query.substring(limitStart,end);
    			query= query.substring(0,limitStart)+query.substring(end+1);
    			// ".limit(" is seven characters long, so for ".limit(5)" the text after it is "5".
    			// The limit text is cut out of the query before the path is read.
    			limitEnd=Integer.parseInt(limit.substring(7).trim());
    		}
    		
    		if(query.contains(".orderby(")){
    			int end=query.indexOf(")", orderByStart);
    			// Everything from .orderby on is dropped from the path, so the path must not need
    			// anything after it. The text between ".orderby(" and ")" is "key,direction", as
    			// sortList reads it.
    			orderByQuery=query.substring(query.indexOf(".orderby")+9, end);
    			query= query.substring(0,query.indexOf(".orderby"));
    		}
    		
    			// Every select path is read against the whole json text, not against a node's
    			// cursor. If the path yields one value rather than a list, the assignment to a
    			// List throws, so the path is read again and the single value is wrapped. A path
    			// that does not match gives a list holding one null.
    			try {values=JsonPath.read(json,query);
				}catch(ClassCastException e){//Is not of type list
					Object value=null;
					try{value = JsonPath.read(json,query);}catch(Exception e2){throw new DataSourceException("Invalid file!\n",e2, 0);}
					values.add(value);
				}
				catch(InvalidPathException e){//Not found, just add a null result
					values.add(null);
					}
				
        	
				//Sort and limit the results in the order they were given
			if(limitStart!=-1){
				if(orderByStart!=-1){
					if(limitStart<orderByStart){
						List temp=JsonDataSource.this.trimList(values, limitEnd);
						values=sortList(temp, orderByQuery);
					}else{
						List temp=sortList(values, orderByQuery);
						values=JsonDataSource.this.trimList(temp, limitEnd);
					}
				}else
				values= JsonDataSource.this.trimList(values, limitEnd);
			}
        		
        	else if(orderByStart!=-1){
        		values = sortList(values, orderByQuery);
    				}

    		}
    	else{//Is a non-selecting query
    		values.add(query);
    	}            	
    	return values;
    	}
    }
    
    
    protected class VarResults{
    	private int status;
    	private Object value;
    	
    	public VarResults(int status, Object value){
    		this.status=status;
    		// Status 3 never carries a value.
    		if(status==3) this.value=null;
    		else this.value=value;
    	}
    	
    	public int getStatus(){
			return status;
    	}
    	
    	public Object getValue(){
			if(value instanceof JSONArray){
				JSONArray jsArray=(JSONArray) value;
				
				if(outputType.equals("BITMAP")){
					byte[] byteArray= new byte[jsArray.size()];        	    			
					if(jsArray.get(0) instanceof Number){//if the array contains numbers, convert each to a byte
						for(int i=0;i< jsArray.size(); i++)
							byteArray[i]=((Number)jsArray.get(i)).byteValue();
					}		
	    			return byteArray;
	    		}
			}
			
			try{
				// Strings matching this pattern become Dates, parsed with the default locale.
				// Values that are not strings fail the cast and fall through.
				Date date= new SimpleDateFormat("E MM dd kk:mm:ss z yyyy").parse((String)value);
				return date;
			}catch(Exception e){
				//not a date
			};
			
			if(value==null)
				return null;
			if(value instanceof Number)
				return value;
			if(value instanceof Boolean)
				return value;
			if(value instanceof ParsedQuery)
				return value;
			if(value instanceof JSONObject)
				return value;
			if(value instanceof String)
				return value;        			
			if(value instanceof int[])
				return value;
			if(value instanceof byte[])
				return value;
			if(value instanceof Date)
				return value;
			return value.toString();        			
    	}
    }
    
    /**
     * Used to store a ParsedQuery with the tag that created it.
     */
    protected class QueryWithTag{
    	private ParsedQuery query;
    	private BaseTag tag;
    	
    	protected QueryWithTag(ParsedQuery query, BaseTag tag){
    		this.query=query;
    		this.tag=tag;
    	}
    }
    }
