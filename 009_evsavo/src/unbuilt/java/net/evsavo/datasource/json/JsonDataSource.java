package net.evsavo.datasource.json;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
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
import net.evsavo.env.EvsavoWrapper;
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
import net.evsavo.util.access.AccessProvider;
import net.evsavo.util.IoUtils;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.StringUtils2;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Describes a JSON data source used for reporting.
 */
public class JsonDataSource extends DataSourceBase implements DataSourceProvider {

   /**
    * File name passed in as connection string.
    */
   public static final int MODE_CONNECTION_STRING = 1;

   /**
    * String passed is raw JSON data.
    */
   public static final int MODE_RAW_TEXT = 2;

   /**
    * This is the object that serves as the entry point to JPath queries.
    */
   private Object jsonDOM;

   /**
    * Root node (no doc, empty select).
    */
   protected JsonDataNode rootNode = null;

   /**
    * Map of current variables to their values.
    */
   private Map variablesMap = new HashMap();
   /**
    * List of query tags.
    */
   private Map queryTags = new HashMap();

   /**
    * Data sets retrieved from RDL, by name.
    */
   private Map rdlDataSets = new HashMap();

   /**
    * The way to interpret SQL parameters.
    */
   private int paramMode = MODE_CONNECTION_STRING;

   /**
    * "BITMAP" for a bitmap query, otherwise empty.
    */
   private String tagType = "";

   /**
    * Placeholder put into a query in place of each parameter.
    */
   private static final String PARAM_MARKER = "~^|";

   /**
    * If true, any JsonPath query that has an exception thrown when evaluating
    * should default to empty string as the result IF there is backwards
    * compatibility with the old method of writing paths.
    */
   private boolean ignoreEvaluateExceptions = true;

   /**
    * Logger for this class.
    */
   private static Logger log = Logger.getLogger(JsonDataSource.class);

   /**
    * Basic constructor, reading a UTF-8 file.
    *
    * @param file
    *           file to read.
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(File file) throws DataConnectionException {
      ctor();
      try {
         ctorJson(new FileInputStream(file), "utf-8");
      } catch (IOException ex) {
         throw new DataConnectionException("Invalid file!\n", ex);
      }
      rootNode = new JsonDataNode(null, "");
   }

   /**
    * Connects to the json data using the given input stream item and encoding.
    *
    * @param str
    *           The input stream representing the json file
    * @param encoding
    *           the encoding of the stream object
    * @throws DataConnectionException
    *            if the data can't be read
    */
   private void ctorJson(InputStream str, String encoding)
      throws DataConnectionException {
      try {
         // Default to UTF-8 when the encoding is unspecified.
         if (StringUtils2.isNullOrEmpty(encoding))
            encoding = "utf-8";
         // Only UTF-8 input, matched ignoring case, has a byte order mark removed.
         if (encoding.equalsIgnoreCase("utf-8"))
            str = IoUtils.skipBom(str);
         // The whole document is parsed into memory, and every query runs against jsonDOM.
         jsonDOM = Configuration.defaultConfiguration().jsonProvider()
            .parse(str, encoding);
      } catch (IOException e) {
         throw new DataConnectionException("Error reading JSON");
      }
   }

   /**
    * Basic constructor, specifying mode.
    *
    * @param connStr
    *           connection string/file/data.
    * @param mode
    *           MODE_*
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(String connStr, int mode)
      throws DataConnectionException {
      ctor();
      if (log.isDebugEnabled())
         log.debug("JsonDataSource(" + connStr + "," + mode + ")");

      // A bare file name or URL is wrapped as a connection string, so "data.json" becomes
      // "Url=data.json;".
      if ((!connStr.contains("Url=")) && (mode != MODE_RAW_TEXT))
         connStr = "Url=" + connStr + ';';

      if (mode == MODE_RAW_TEXT) {
         ctorJson(IOUtils.toInputStream(connStr), "utf-8");
         rootNode = new JsonDataNode(null, "");
         return;
      }
      // Only MODE_CONNECTION_STRING and MODE_RAW_TEXT are accepted.
      if (mode != MODE_CONNECTION_STRING)
         throw new DataConnectionException("Does not recognize mode " + mode);

      if (!connStr.contains("="))
         connStr = "Url=" + connStr + ';';

      AccessProvider access = null;
      InputStream str = null;
      try {
         access = AccessProviderFactory.getAccessProvider(connStr);
         AccessProvider.AccessStream stream = access.readImport2(connStr, null);
         str = stream.getStream();
         // The Encoding key of the connection string, as in "Url=data.json;Encoding=utf-16;",
         // selects the charset. It defaults to UTF-8.
         String encoding = StringUtils2.getStyleValue(connStr, "Encoding");
         if (encoding == null)
            encoding = "utf-8";

         ctorJson(str, encoding);
         rootNode = new JsonDataNode(null, "");
         stream.close();
         return;
      } catch (Exception e) {
         // Any failure is logged and rethrown with the connection string.
         log.warn("JsonDataSource(" + connStr + ")", e);
         throw new DataConnectionException("Error reading " + connStr, e);
      }
   }

   /**
    * Basic constructor, reading a file.
    *
    * @param file
    *           file to read.
    * @param encoding
    *           encoding of the file.
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(File file, String encoding)
      throws DataConnectionException {
      ctor();
      try {
         Diagnostics.checkpoint();
         ctorJson(new FileInputStream(file), encoding);
      } catch (IOException ex) {
         throw new DataConnectionException("Invalid file!\n", ex);
      }
      rootNode = new JsonDataNode(null, "");
   }

   /**
    * OPTIONAL - basic constructor working off a stream, not a file.
    *
    * @param str
    *           JSON to read
    * @param encoding
    *           encoding of the stream.
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(InputStream str, String encoding)
      throws DataConnectionException {
      ctor();
      ctorJson(str, encoding);
      rootNode = new JsonDataNode(null, "");
   }

   /**
    * Basic constructor, assumes raw JSON unless fromFile is true, in which case
    * data is a file name or url.
    *
    * @param data
    *           file/url/raw json.
    * @param fromFile
    *           if true, data is a file name or url. Otherwise it is raw JSON.
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(String data, boolean fromFile)
      throws DataConnectionException {
      ctor();
      InputStream str;
      if (fromFile) {
         if (data.startsWith("http://") || data.startsWith("https://")) {
            try {
               Diagnostics.checkpoint();
               str = (new URL(data)).openStream();
               ctorJson(str, "utf-8");
            } catch (Exception e) {
               throw new DataConnectionException(
                  "Could not get the file at the location: " + data, e);
            }
         } else {
            try {
               Diagnostics.checkpoint();
               ctorJson(new FileInputStream(data), "utf-8");
            } catch (IOException ex) {
               throw new DataConnectionException("Invalid file!\n", ex);
            }
         }
      } else {
         Diagnostics.checkpoint();
         ctorJson(IOUtils.toInputStream(data), "utf-8");
      }
      rootNode = new JsonDataNode(null, "");
   }

   /**
    * Basic constructor, assumes raw JSON unless fromFile is true (file name).
    *
    * @param data
    *           connection string/file/data.
    * @param fromFile
    *           if true, data is a file name. Otherwise it is raw JSON.
    * @param encoding
    *           encoding of the data.
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(String data, boolean fromFile, String encoding)
      throws DataConnectionException {
      ctor();
      InputStream str;
      if (fromFile) {
         if (data.startsWith("http://") || data.startsWith("https://")) {
            try {
               Diagnostics.checkpoint();
               str = (new URL(data)).openStream();
               ctorJson(str, encoding);
            } catch (Exception e) {
               throw new DataConnectionException(
                  "Could not get the file at the location: " + data, e);
            }
         } else {
            try {
               Diagnostics.checkpoint();
               ctorJson(new FileInputStream(data), encoding);
            } catch (IOException ex) {
               throw new DataConnectionException("Invalid file!\n", ex);
            }
         }
      } else {
         Diagnostics.checkpoint();
         ctorJson(IOUtils.toInputStream(data), encoding);
      }
      rootNode = new JsonDataNode(null, "");
   }

   /**
    * Basic constructor, assumes url and authentication.
    *
    * @param url
    *           url of JSON to read
    * @param encoding
    *           JSON's encoding
    * @param user
    *           user's username
    * @param password
    *           user's password
    * @throws net.evsavo.env.DataConnectionException
    *            if the connection fails.
    */
   public JsonDataSource(String url, String encoding, String user,
      String password) throws DataConnectionException {
      ctor();
      URLConnection connection;
      try {
         URL ul = new URL(url);
         connection = ul.openConnection();
         // Basic authentication: user "a" with password "b" sends "Basic YTpi". The bytes use the
         // platform default charset.
         String userpass = user + ":" + password;
         connection.setRequestProperty("Authorization", "Basic " + new String(
            new Base64().encode(userpass.getBytes())));
         try {
            connection.connect();
         } catch (Exception e) {
            // System.setProperty changes the setting for the whole process, and it is not
            // restored. If the retry fails, the first exception is rethrown.
            try {
               // Disable SNI and try again.
               System.setProperty("jsse.enableSNIExtension", "false");
               connection.connect();
            } catch (Exception ex) {
               // If trying again with SNI disabled didn't work,
               // throw the original exception.
               throw e;
            }
         }

         InputStream str = connection.getInputStream();
         Diagnostics.checkpoint();
         ctorJson(str, encoding);
      } catch (Exception e) {
         throw new DataConnectionException("Could not connect to the server!", e);
      }
      rootNode = new JsonDataNode(null, "");
   }

   /**
    * Basic constructor - calls ctor().
    */
   protected JsonDataSource() {
      // This constructor leaves jsonDOM and rootNode null.
      ctor();
   }

   /**
    * Called by all constructors.
    */
   private void ctor() {
      // "substitution" sets mode 0, "parameters" sets 1 and "parameters.always" sets 2. Other
      // values keep 1. The mode decides how getJsonResults quotes parameters.
      String prop = EvsavoReports.getProperty("sql.parameters");
      if ((prop != null) && (prop.length() > 0)) {
         if (prop.equals("substitution"))
            paramMode = 0;
         else if (prop.equals("parameters"))
            paramMode = MODE_CONNECTION_STRING;
         else if (prop.equals("parameters.always"))
            paramMode = MODE_RAW_TEXT;
      }
   }

   /**
    * Get the datasource name as a string.
    *
    * @return A string representing the datasource.
    */
   @Override
   public String getDatasourceName() {
      return "json";
   }

   /**
    * Returns the value for the given variable.
    *
    * @param vars
    *           the stack of current nodes
    * @return always null.
    */
   @Override
   protected Object getNativeVariable(DataSourceNode[] vars, String name) {
      return null;
   }

   /**
    * If true, any JsonPath query that has an exception thrown when evaluating
    * should default to empty string as the result IF there is backwards
    * compatibility with the old method of writing paths.
    *
    * @return whether or not to ignore the exceptions
    */
   public boolean isIgnoreEvaluateExceptions() {
      return ignoreEvaluateExceptions;
   }

   /**
    * If true, any JsonPath query that has an exception thrown when evaluating
    * should default to empty string as the result IF there is backwards
    * compatibility with the old method of writing paths.
    *
    * @param ignoreExceptions
    *           whether or not JPath backwards compatibility exceptions should be
    *           ignored and default to empty string
    */
   public void setIgnoreEvaluateExceptions(boolean ignoreExceptions) {
      ignoreEvaluateExceptions = ignoreExceptions;
   }

   /**
    * Applies the .limit and .orderby extensions of a JPath query, in the order
    * they appeared in the query.
    *
    * @param limit
    *           The amount to limit the final result.
    * @param limitPos
    *           The position of the limit expression in the query string.
    * @param orderPos
    *           The position of the orderby expression in the query string.
    * @param orderby
    *           The property to order by and the direction to order by.
    * @param list
    *           The list to apply the extensions to.
    * @return The list with the extensions applied.
    * @throws DataSourceException
    */
   private List ApplyEvsavoJPathExtensions(int limit, int limitPos,
      int orderPos, String orderby, List list) throws DataSourceException {

      // If there was a limit and an orderby, we need to know which comes first.
      if (limitPos != -1) {
         // The extensions apply in the order written. "$.a.limit(3).orderby(x,1)" sorts the first
         // three. "$.a.orderby(x,1).limit(3)" keeps the first three after sorting.
         if (orderPos != -1) {
            if (limitPos < orderPos)
               list = applyOrderby(applyLimit(list, limit), orderby);
            else
               list = applyLimit(applyOrderby(list, orderby), limit);
         } else
            list = applyLimit(list, limit);
      } else if (orderPos != -1)
         list = applyOrderby(list, orderby);

      return list;
   }

   private List applyLimit(List list, int limit) {
      // Trims the list in place to its first limit elements, so size 5 and limit 2 removes index 2
      // three times. A limit of 0 leaves a single null, which callers read as no result.
      int listSize = list.size();
      if (limit < listSize) {
         // Remove the excess elements.
         for (int i = 0; i < listSize - limit; i++)
            list.remove(limit);
         // If after removing all of the remaining elements, we are still empty.
         if (list.isEmpty())
            list.add(null);
      }

      return list;
   }

   private List applyOrderby(List list, String orderby)
      throws DataSourceException {
      List ordered = list;
      List sortedQuery = new ArrayList();
      List nullObjects = new ArrayList();
      int order;
      // Determine the comparator.
      int comma = orderby.indexOf(",");

      SortingComparer comparer = new SortingComparer();

      // Get the order and the parameter.
      order = Integer.parseInt(orderby.substring(comma + 1).trim());
      // orderby must be "name,direction". "price, -1" gives the parameter "price" and order -1.
      String parameter = orderby.substring(0, comma);

      // If the only result is an array, order the elements of that array.
      if (ordered.size() == 1 && ordered.get(0) instanceof JSONArray)
         ordered = new ArrayList((JSONArray)ordered.get(0));

      // Filter out the null items we will not be ordering
      ListIterator iter = ordered.listIterator();
      // Elements lacking the property, or holding null, are taken out and appended after the
      // sorted ones in their original order. They are removed from ordered, which is either the
      // caller's list or a copy of the single array it held.
      while (iter.hasNext()) {
         Object items = iter.next();
         Object evsavoCurrent;
         if (items instanceof LinkedHashMap)
            evsavoCurrent = ((LinkedHashMap)items).get(parameter);
         else
            evsavoCurrent = ((LinkedHashMap)items).get(parameter);

         if (evsavoCurrent == null) {
            nullObjects.add(items);
            iter.remove();
         }
      }

      // Selection sort: each pass takes the extreme remaining element. Order 1 keeps the smaller
      // value, giving ascending order, and -1 keeps the larger, giving descending. Equal values
      // keep their original order.
      while (!ordered.isEmpty()) {
         iter = ordered.listIterator();
         // Pick the first element in the list as the smallest.
         LinkedHashMap smallest = (LinkedHashMap)iter.next();
         while (iter.hasNext()) {
            // Grab the next element and compare with the smallest.
            LinkedHashMap next = (LinkedHashMap)iter.next();
            int compareResult = 0;
            try {
               compareResult = comparer.compare(smallest.get(parameter),
                  next.get(parameter));
            } catch (ClassCastException e) {
               // Values of different or unsupported types cannot be compared and stop the sort.
               throw new DataSourceException("Error occured while sorting the list!", e, 0);
            }
            if ((order * compareResult) > 0) {
               smallest = next;
            }
         }
         // Add the smallest object to the sorted query.
         sortedQuery.add(smallest);
         // Remove the smallest object from the list still to be sorted.
         ordered.remove(smallest);
      }

      // add the elements without the property back at the very end.
      sortedQuery.addAll(nullObjects);

      return sortedQuery;
   }

   //
   // required methods from DataSourceProvider.
   //

   @Override
   public int getParamMode() {
      return paramMode;
   }

   @Override
   public void setParamMode(int mode) {
      paramMode = mode;
   }

   @Override
   public void setMap(Map m) {
      variablesMap.clear();
      // Copies the entries, so later changes to m do not reach variablesMap.
      variablesMap.putAll(m);
   }

   @Override
   public Map getMap() {
      return variablesMap;
   }

   @Override
   public void setDatasets(Object[] ds) {
      if (rdlDataSets == null)
         rdlDataSets = new HashMap();
      else
         rdlDataSets.clear();
      if (ds == null)
         return;
      // Every element must be a JsonDataset. A later data set with the same name replaces an
      // earlier one.
      for (int inx = 0; inx < ds.length; inx++)
         rdlDataSets.put(((JsonDataset)ds[inx]).getName(), ds[inx]);
   }

   @Override
   public DataSourceNode getRootNode() throws DataSourceException {
      return rootNode;
   }

   /**
    * Shut down all connections.
    *
    * @throws net.evsavo.env.DataSourceException
    */
   @Override
   public void close() throws DataSourceException {
      rootNode.close();
   }

   /**
    * Return supported tag attributes.
    *
    * @return Hash of tag attributes.
    */
   @Override
   public TagAttributes[] getTagAttributes() {
      return DataSourceTags.tagAttrs;
   }

   /**
    * Validate the attributes on a tag are all ones we understand. Throws a
    * TagException if there is a problem. Note it does not validate the value.
    *
    * @param tag
    *           Tag to be validated.
    * @throws net.evsavo.tags.TagException
    *            if error found.
    */
   @Override
   public void validateTag(BaseTag tag) throws TagException {
      TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

      if (tag instanceof OutTag) {
         OutTag outTag = (OutTag)tag;
         // wrap is allowed only on BITMAP outputs.
         if (outTag.containsAttribute("wrap") && !(outTag.getAttribute("type").equals("BITMAP")))
            throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
      }
      if (tag instanceof ChartTag) {
         ChartRenderer cp = ProcessReport.getChartProvider();
         // Chart tags need a loaded chart provider, which also receives the tag.
         if (cp == null)
            throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
         cp.applyTag((ChartTag)tag);
      }
   }

   // ***** methods for JsonDataSource *****

   /**
    * OPTIONAL - approve or deny if a select is allowed. Allows everything.
    *
    * @param baseTag
    *           the FROM, SELECT, DELETE, or UPDATE tag.
    * @throws net.evsavo.env.DataSourceException
    *            if you want this query disabled.
    */
   @Override
   public void approveDenyModifySelect(BaseTag baseTag)
      throws DataSourceException {
   }

   /**
    * Returns the query mode of the contents of the cell.
    *
    * @param select
    *           cell contents/tag to check
    * @param tag
    *           tag being checked - may be null
    * @throws net.evsavo.env.DataSourceException
    *            if the string appears to be a query but can't be used.
    */
   @Override
   public int getQueryMode(String select, BaseTag tag)
      throws DataSourceException {
      return StringUtils2.classifyValue(5, select, tag);
   }

   /**
    * Sets the correct tag, parameters, and variables for the given
    * DataSourceException.
    *
    * @param dse
    *           the exception to set the properties for.
    * @param tag
    *           the current tag being processed
    * @param cells
    *           an array of all of the surrounding nodes
    * @throws DataSourceException
    */
   private void SetDseProps(DataSourceException dse, BaseTag tag,
      DataSourceNode[] cells) throws DataSourceException {
      dse.setProperties(tag, variablesMap, (cells == null) ? null : getForEachStack(cells),
         getQueryStack());
   }

   private ForEachTag[] getForEachStack(DataSourceNode[] cells)
      throws DataSourceException {
      if (cells == null)
         return new ForEachTag[0];
      List feTags = new ArrayList();
      for (int i = 0; i < cells.length; i++) {
         // Every node on the stack is cast to JsonDataNode.
         JsonDataNode.JsonDataIterator jdi = (JsonDataNode.JsonDataIterator)((JsonDataNode)cells[i])
            .getIterator();
         if (jdi != null && jdi.getTag() != null)
            feTags.add(jdi.getTag());
      }
      // No loops gives null, while a null stack gives an empty array.
      if (feTags.size() == 0)
         return (null);
      return (ForEachTag[])feTags.toArray(new ForEachTag[feTags.size()]);
   }

   private QueryTag[] getQueryStack() {
      List sqTags = new ArrayList();
      // HashMap order, so the result need not follow the nesting of the query tags.
      Iterator iter = queryTags.values().iterator();
      while (iter.hasNext()) {
         QueryWithTag qwt = (QueryWithTag)iter.next();
         if (qwt.tag_ != null)
            sqTags.add(qwt.tag_);
      }
      if (sqTags.size() == 0)
         return (null);
      return (QueryTag[])sqTags.toArray(new QueryTag[sqTags.size()]);
   }

   /**
    * This is used to convert a result to the type of class that will be
    * processed by the desired tag.
    *
    * @param desiredType
    *           "BITMAP", "ForEach" or empty.
    * @param result
    *           the result to convert.
    * @param mode
    *           the query mode.
    */
   public Object convertToDataClass(String desiredType, Object result, int mode) {
      // Reduces a query result to what a tag can use. Mode 0 keeps arrays and maps whole, and
      // other modes reduce them to a single value.
      if (result == null)
         return null;

      // a bitmap given as a string is base 64 encoded
      if (desiredType.equals("BITMAP") && result instanceof String)
         return new ByteArrayInputStream(Base64.decodeBase64(((String)result).getBytes()));

      // Outside BITMAP, an empty array is null, mode 0 keeps the array, and other modes convert
      // its first element. For BITMAP, an array of numbers, or a first element that is an array of
      // numbers, becomes bytes. A first element that is text is decoded as base 64. Other first
      // elements fall through to the checks below.
      if (result instanceof JSONArray) {
         // In mode 0 an array is returned whole, otherwise its first element
         // is converted.
         if (((JSONArray)result).size() > 0 && !desiredType.equals("BITMAP"))
            if (mode == 0)
               return result;
            else
               return this.convertToDataClass(desiredType, ((JSONArray)result).get(0), mode);
         else if (((JSONArray)result).size() == 0 && !desiredType.equals("BITMAP"))
            return null;
         // Bitmaps can also be sent in as arrays
         else if (desiredType.equals("BITMAP") && ((JSONArray)result).size() != 0) {
            Object currentObj = ((JSONArray)result).get(0);
            if (currentObj instanceof Number)
               return numberArrayToByteArray((JSONArray)result);
            else if (currentObj instanceof JSONArray)
               return numberArrayToByteArray((JSONArray)currentObj);
            else if (currentObj instanceof String)
               return new ByteArrayInputStream(Base64.decodeBase64(
                  ((String)currentObj).getBytes()));
         } else if (((JSONArray)result).size() == 0 && desiredType.equals("BITMAP"))
            return null;
      }

      if (result instanceof Date)
         return result;

      else if (result instanceof Number)
         return result;

      else if (result instanceof Boolean)
         return result;

      else if (result instanceof String)
         return result;

      else if (result instanceof LinkedHashMap && mode == 0)
         return result;

      // multiple results and we just need one
      else if (result instanceof LinkedHashMap) {
         Object currentObj = result;
         // Walks to a single value. From a map it takes the first value that is neither null nor
         // an empty array. It steps into an array, taking its first element, only when desiredType
         // is "ForEach". {"a": null, "b": {"c": 5}} gives 5, and an empty map gives null.
         while ((currentObj instanceof JSONArray && "ForEach".equals(desiredType))
            || currentObj instanceof LinkedHashMap) {
            if (currentObj instanceof JSONArray)
               currentObj = ((JSONArray)currentObj).get(0);
            else if (((LinkedHashMap)currentObj).isEmpty())
               return null;
            else {
               // Take the first value that is neither null nor an empty array.
               Iterator itr = ((LinkedHashMap)currentObj).values().iterator();
               while (itr.hasNext()) {
                  currentObj = itr.next();
                  if ((!(currentObj instanceof JSONArray)
                     || ((JSONArray)currentObj).size() != 0) && currentObj != null) {
                     break;
                  }
               }
            }
         }
         return currentObj;

      } else if (result instanceof int[])
         return result;

      else if (result instanceof byte[])
         return result;

      else if (result instanceof ParsedQuery)
         return result;

      else if (result instanceof List) {
         // Each list element is converted on its own and keeps its position.
         Object currentObj;
         List tempList = new ArrayList();
         List currentList = (List)result;
         Iterator currentIter = currentList.iterator();
         while (currentIter.hasNext()) {
            currentObj = currentIter.next();
            tempList.add(convertToDataClass(desiredType, currentObj, mode));
         }
         return tempList;
      } else
         return result.toString();
   }

   private byte[] numberArrayToByteArray(JSONArray ja) {
      // Every element must be a Number. byteValue keeps the low eight bits, so 255 becomes -1 and
      // 256 becomes 0.
      byte[] bytes = new byte[ja.size()];
      for (int i = 0; i < ja.size(); i++)
         bytes[i] = ((Number)ja.get(i)).byteValue();
      return bytes;
   }

   /**
    * This is used to convert a result to the type of class that will be
    * processed by the desired tag.
    *
    * @param result
    *           the result to convert.
    * @param mode
    *           the query mode.
    */
   public Object convertToDataClass(Object result, int mode) {
      return convertToDataClass("", result, mode);
   }

   /**
    * Describes a node in an JSON data hierarchy.
    */
   protected class JsonDataNode implements DataSourceNode {
      /**
       * doc_ is the JSON map of this row. The root node has none.
       */
      protected final String nodeQuery_;
      private final LinkedHashMap doc_;
      private JsonDataIterator iter_ = null;
      private ArrayList switchNames_ = new ArrayList();

      /**
       * Default Constructor.
       *
       * @param doc
       *           doc to work on.
       * @param nodeQuery
       *           select to traverse to this Doc.
       */
      public JsonDataNode(LinkedHashMap doc, String nodeQuery) {
         nodeQuery_ = nodeQuery;
         doc_ = doc;
      }

      /**
       * Copy Constructor.
       *
       * @param doc
       *           node to copy.
       */
      public JsonDataNode(JsonDataNode doc) {
         // The copy starts without an iterator or switch names.
         doc_ = doc.doc_;
         nodeQuery_ = doc.nodeQuery_;
      }

      /**
       * The query for this node.
       */
      protected String getQuery() {
         return nodeQuery_;
      }

      /**
       * Parse the query to get the real statement and list of parameters.
       *
       * @param sql
       *           query to parse.
       * @param vars
       *           the stack of current nodes
       * @param mode
       *           the query mode.
       * @throws net.evsavo.env.DataSourceException
       *            if the query is invalid.
       */
      public ParsedQuery parse(String sql, DataSourceNode[] vars, int mode)
         throws DataSourceException {
         ArrayList parms = new ArrayList();
         StringBuilder trimmed = new StringBuilder(sql.trim());
         // Replaces each ${...} with PARAM_MARKER and records its value, in order. "$.a[?(@.id ==
         // ${x})]" becomes "$.a[?(@.id == ~^|)]" with one parameter. Values are looked up here, so
         // an unknown variable fails at parse time.
         for (int offset = 0;; offset++) {
            // find the next ${...} pair
            offset = trimmed.toString().indexOf("${", offset);
            if (offset == -1)
               break;
            int offset2 = trimmed.toString().indexOf("}", offset);
            // An unclosed "${" stops the scan. Outside mode 0 the check below then rejects the
            // text.
            if (offset2 == -1)
               break;
            String parm = trimmed.toString().substring(offset, offset2 + 1);

            // evaluate the value of the parameter
            VarResults vr = getVariable(vars, mode, sql.trim(), parm);
            parms.add(vr);

            // remove the parameter and replace it with the standard parameter
            // marker
            trimmed.delete(offset, offset2 + 1);
            trimmed.insert(offset, PARAM_MARKER);
         }
         sql = trimmed.toString();
         if ((mode != 0) && (sql.indexOf("${") != -1))
            throw new DataSourceException("unknown ${...} variable in select", sql, 5);
         return new ParsedQuery(sql, parms);
      }

      /**
       * Given a segment and mode, and an array of cells, evaluates the properties
       * of the given query.
       *
       * @param cells
       *           an array of all the surrounding nodes of the given tag
       * @param mode
       *           the query mode.
       * @param select
       *           the original query
       * @param segment
       *           the ${...} variable to be evaluated
       * @return the result of the given query
       * @throws DataSourceException
       */
      protected VarResults getVariable(DataSourceNode[] cells, int mode,
         String select, String segment) throws DataSourceException {
         // Strips "${" and "}". For "${row[2].price.amount}", fullName is "row[2].price.amount",
         // properties are "price" and "amount", and segment becomes "row[2]". Only the part before
         // the first dot is searched for a bracket. Brackets in later properties are handled by
         // drillDown.
         String fullName = segment.substring(2, segment.length() - 1);
         segment = fullName;
         int dotPos = segment.indexOf(".");
         String properties[] = null;
         int openBracket, closeBracket, nameEnd;
         if (dotPos != -1) {
            properties = segment.substring(dotPos + 1).split("\\.");
            segment = segment.substring(0, dotPos);
         }

         // Gathers the information before and after the first occurrence of the
         // brackets.
         openBracket = segment.indexOf("[");
         closeBracket = segment.indexOf("]");

         String currentVarName;
         Object evsavoCurrent;
         int arrayIndex = -1;
         if (openBracket != -1) {
            // The index within the brackets may have several digits.
            try {
               // The index is the text between the first '[' and the first ']' of the name part,
               // so "row[12]" gives 12.
               arrayIndex = Integer.parseInt(segment.substring(openBracket + 1, closeBracket));
            } catch (NumberFormatException nfe) {
               throw new DataSourceException("Index within brackets must be a valid integer less than the step.\n", nfe, 2);
            }
            segment = segment.substring(0, openBracket);
         }
         // nameEnd is the smaller of the dot and bracket positions that exist. For "row[2].price"
         // it is 3, and the name is "row".
         nameEnd = ((dotPos == -1) ? openBracket : ((openBracket == -1) ? dotPos : (dotPos < openBracket) ? dotPos : openBracket));

         // Essentially accounts for appropriate substring beforeFirstDot and
         // beforeOpenBracket.
         currentVarName = (nameEnd == -1) ? segment : segment.substring(0, nameEnd);

         // If the current variable is one we know, then I want to find it
         // quickly.
         if (variablesMap.containsKey(currentVarName)) {
            // Lookup order is this source's variables, then the variable maps of the providers on
            // the node stack from the root up, then QUERY variables, then the enclosing FOREACH
            // loops.
            if (variablesMap.get(currentVarName) instanceof LinkedHashMap) {
               // If there are no properties to drill into for the current
               // var, return the var in RESULTS_VALUE mode.
               if (properties == null)
                  return new VarResults(VarResults.RESULTS_VALUE,
                     variablesMap.get(currentVarName), fullName);

               // Drill down to each subsequent property that we have.
               try {
                  evsavoCurrent = drillDown(
                     (LinkedHashMap)variablesMap.get(currentVarName), properties);
               } catch (ClassCastException e) {
                  throw new DataSourceException("Property following the dot must be valid.\n", e, 5);
               } catch (NullPointerException e) {
                  throw new DataSourceException("Cannot specify a null key.\n", e, 5);
               }

               return new VarResults(VarResults.RESULTS_VALUE, evsavoCurrent,
                  fullName);
            } else {
               evsavoCurrent = variablesMap.get(currentVarName);
               // For a variable that is not a map, only the bracket index is applied. An index on
               // a value that is not an array is ignored.
               if (evsavoCurrent instanceof JSONArray && arrayIndex != -1)
                  evsavoCurrent = ((JSONArray)evsavoCurrent).get(arrayIndex);
               if (evsavoCurrent instanceof LinkedHashMap && properties != null) {
                  return new VarResults(VarResults.RESULTS_VALUE,
                     drillDown((LinkedHashMap)evsavoCurrent, properties),
                     fullName);
               } else
                  return new VarResults(VarResults.RESULTS_VALUE,
                     evsavoCurrent, fullName);
            }
         }
         for (int i = 0; i < cells.length; i++) {
            if (cells[i].getDataSourceProvider().getMap().containsKey(currentVarName)) {
               return new VarResults(VarResults.RESULTS_VALUE,
                  cells[i].getDataSourceProvider().getMap().get(currentVarName), fullName);
            }
         }

         // If we have a nested query tag, grab the json path query to use as a
         // baseline for the combined query.
         if (queryTags.containsKey(currentVarName)) {

            // A QUERY variable is evaluated again with the properties appended to its stored path.
            // If q holds "$.orders[*]", "${q.total}" runs "$.orders[*].total". The stored
            // parameters are reused.
            ParsedQuery nestedQuery = ((QueryWithTag)queryTags.get(currentVarName)).query_;
            String finalSelect;

            if (dotPos != -1) {
               finalSelect = nestedQuery.text_;
               for (int i = 0; i < properties.length; i++)
                  finalSelect += "." + properties[i];
            } else
               finalSelect = nestedQuery.text_;

            nestedQuery = new ParsedQuery(finalSelect, nestedQuery.parameters_);

            VarResults res = new VarResults(VarResults.RESULTS_VALUE,
               nestedQuery, fullName);
            nestedQuery = (ParsedQuery)res.getVarResult();
            Object jsonResultsFromNested = nestedQuery.getResult(
               cells, mode);
            return new VarResults(VarResults.RESULTS_VALUE,
               jsonResultsFromNested, fullName);
         }
         // Since the current variable we are looking at is not in the map,
         // I want to find it in the data nodes. So first I must figure
         // out where in the cells array the matching "for each" tag
         // is located.
         else {
            // Go through the cells, starting from the end.
            for (int i = cells.length - 1; i > 0; i--) {
               // If the previous cell matches the current data source
               // (assuming they have the same type of data source)
               if (cells[i - 1].getDataSourceProvider() == this.getDataSourceProvider()) {

                  // Look backwards to find the first parent data node.
                  JsonDataNode.JsonDataIterator jdi = null;
                  // cells[i - 1] already belongs to this source, so jdi is the iterator it holds.
                  for (int x = i - 1; x >= 0; x--) {
                     DataSourceNode parent = cells[x];
                     if (parent.getDataSourceProvider() == this.getDataSourceProvider()) {
                        jdi = (JsonDataNode.JsonDataIterator)parent.getIterator();
                        break;
                     }
                  }

                  // If the iterator used exist
                  if (jdi != null) {
                     ForEachTag feTag = jdi.getTag();
                     DataSourceNode found = null;
                     // Starting at the current index, look for the current
                     // data node.
                     for (int j = i; j < cells.length; j++) {
                        // found is the first node of this source from position i on. Its cursor is
                        // the loop's current row.
                        if (cells[j].getDataSourceProvider() == this.getDataSourceProvider()) {
                           found = cells[j];
                           break;
                        }
                     }

                     // If a varStatus was provided check if the current variable
                     // matches one of the said specifications.
                     if (feTag.getAttribute("varStatus").length() > 0) {
                        // With varStatus="s", ${s.index}, ${s.count}, ${s.first} and ${s.last}
                        // read the loop's state instead of data.
                        if (fullName.equals(feTag.getAttribute("varStatus") + ".index")) {
                           return new VarResults(VarResults.RESULTS_VALUE,
                              new Integer(jdi.getIndex()), fullName);
                        } else if (fullName.equals(feTag.getAttribute("varStatus") + ".count")) {
                           return new VarResults(VarResults.RESULTS_VALUE,
                              new Integer(jdi.getCount()), fullName);
                        } else if (fullName.equals(feTag.getAttribute("varStatus") + ".first")) {
                           return new VarResults(VarResults.RESULTS_VALUE,
                              jdi.isFirst(), fullName);
                        } else if (fullName.equals(feTag.getAttribute("varStatus") + ".last")) {
                           return new VarResults(VarResults.RESULTS_VALUE,
                              jdi.isLast(), fullName);
                        }
                     }
                     // Skip this loop if its var has another name, or if it has
                     // no var and is not the innermost loop.
                     if ((feTag.containsAttribute("var") && !feTag.getAttribute("var").equals(segment))
                        || (!feTag.containsAttribute("var") && i != cells.length - 1)) {
                        continue;
                     }

                     evsavoCurrent = null;

                     // Default, the current node.
                     if (dotPos == -1 && arrayIndex == -1)
                        evsavoCurrent = found.getCursor();

                     // Drill down and get property (if one exists).
                     if (dotPos != -1 && arrayIndex == -1) {
                        // A string value of the form "name=..." for the last property is cut to
                        // what follows the '='. With property "city", "city=Oslo" becomes "Oslo".
                        evsavoCurrent = drillDown(
                           (LinkedHashMap)found.getCursor(), properties);
                        if (evsavoCurrent == null)
                           return new VarResults(VarResults.RESULTS_NODE_NOT_EXISTS,
                              null, fullName);
                        else if (evsavoCurrent.toString().startsWith(
                           properties[properties.length - 1] + "="))
                           evsavoCurrent = evsavoCurrent.toString().substring(
                              properties[properties.length - 1].length() + 1);
                     }

                     // Get the node at the given index of the parent's current
                     // step.
                     if (dotPos == -1 && arrayIndex != -1) {
                        // ${item[1]} picks the second node of the parent loop's current group. The
                        // index must be below that loop's step, and a slot past the end of the
                        // data is null.
                        evsavoCurrent = cells[i - 1].getIterator().getNode(
                           arrayIndex);
                        if (evsavoCurrent != null)
                           evsavoCurrent = ((JsonDataNode)evsavoCurrent).doc_;
                     }

                     // Grab the property of the node at the given index.
                     if (arrayIndex != -1 && dotPos != -1) {
                        DataSourceNode partialQueryRes = cells[i - 1].getIterator().getNode(
                           arrayIndex);
                        if (partialQueryRes == null)
                           return new VarResults(VarResults.RESULTS_INDEX_PAST_END,
                              null, fullName);

                        evsavoCurrent = drillDown(
                           ((JsonDataNode)partialQueryRes).doc_,
                           properties);
                        if (evsavoCurrent != null && evsavoCurrent.toString().startsWith(
                           properties[properties.length - 1] + "="))
                           evsavoCurrent = evsavoCurrent.toString().substring(
                              properties[properties.length - 1].length() + 1);
                     }

                     // The value is null and we want to let the user know.
                     if (evsavoCurrent == null) {
                        // A null at index 0, or without an index, means the node does not exist. A
                        // null at a higher index means the index ran past the end.
                        if (arrayIndex > 0)
                           return new VarResults(VarResults.RESULTS_INDEX_PAST_END,
                              null, fullName);
                        else
                           return new VarResults(VarResults.RESULTS_NODE_NOT_EXISTS,
                              null, fullName);
                     }

                     return new VarResults(VarResults.RESULTS_VALUE,
                        evsavoCurrent, fullName);
                  }
               }
            }
            // Reached when no loop on the stack supplies this name.
            throw new DataSourceException("unknown variable ${" + segment + '}',
               select, 8);
         }
      }

      /**
       * Given a Map and a list of its properties, traverse them orderly so we
       * know what object to return back to a map in our map of variables.
       *
       * @param map
       *           Current LinkedHashMap to query for the properties.
       * @param properties
       *           Array of properties to traverse.
       * @return Current map that we will place into our main map of variables.
       * @throws DataSourceException
       */
      private Object drillDown(LinkedHashMap map, String[] properties)
         throws DataSourceException {
         // Walks the properties from map, each optionally indexed, such as "lines[3]". A null met
         // before a property returns "". A missing final value returns null. An index past the end
         // of an array returns "".
         Object current = null;
         String currentProperty;
         int x = -1;
         int pos, pos2;
         pos = pos2 = -1;
         current = map;
         boolean containsProperty;

         for (int i = 0; i < properties.length; i++) {
            pos = properties[i].indexOf('[');
            pos2 = properties[i].indexOf(']');
            currentProperty = properties[i];

            // "lines[3]" gives x = 3 and the property "lines".
            if (pos != -1) {
               x = Integer.parseInt(properties[i].substring(pos + 1, pos2));
               currentProperty = properties[i].substring(0, pos);
            }

            // The value we are trying to drill into is null.
            if (current == null) {
               return "";
            }

            // If the current node does not contain the property, try and be
            // helpful.
            if (!((LinkedHashMap)current).containsKey(currentProperty)) {
               // If the map has a single collection, look for a child map that
               // has the property; with several entries use "Value".
               if (((LinkedHashMap)current).size() == 1) {
                  containsProperty = false;

                  // Only a collection in the single entry is searched, and its first map holding
                  // the property becomes current. If none holds it, "Value" is read instead, the
                  // key iterator() uses to wrap arrays of non-maps.
                  Iterator iter = ((LinkedHashMap)current).values().iterator();
                  while (iter.hasNext()) {
                     Object element = iter.next();
                     if (element instanceof Collection) {
                        Collection col = (Collection)element;
                        for (Object object : col) {
                           if (object instanceof LinkedHashMap) {
                              if (((LinkedHashMap)object).containsKey(currentProperty)) {
                                 // containsProperty is set to true if any
                                 // elements of this nested map contains the
                                 // expected property.
                                 containsProperty = true;
                                 current = (LinkedHashMap)object;
                                 break;
                              }
                           }
                        }
                        // If none of the elements of the nested map contain
                        // the expected property, the property variable
                        // needs to be set to value.
                        if (!containsProperty)
                           currentProperty = "Value";
                     }
                  }
               } else
                  currentProperty = "Value";
            }
            current = ((LinkedHashMap)current).get(currentProperty);

            // An index is valid only on an array.
            if (!(current instanceof JSONArray) && x != -1)
               throw new DataSourceException("Property: " + properties[i] + " does not refer to an array!", 1);

            if (x != -1) {
               if ((current instanceof JSONArray) && x < ((JSONArray)current).size())
                  current = ((JSONArray)current).get(x);
               else
                  return "";
            } else if ((current instanceof JSONArray) && i < properties.length - 1) {
               // An unindexed array in the middle of the path is replaced by its first element. An
               // empty array ends the walk with null.
               if (((JSONArray)current).size() == 0)
                  return null;
               else {
                  current = ((JSONArray)current).get(0);
                  log.warn("Trying to get property" + properties[i + 1]
                     + "from an array with multiple possibilities. Selecting first index of array...");
               }
            }
            // Reset the array index for the next property.
            x = pos = pos2 = -1;
         }
         return current;
      }

      /**
       * Returns true if the contents of the cell are a JSONPath query.
       *
       * @param value
       *           cell contents/tag to check
       * @param allowJstlV1
       *           if true, allow JSP Expression Language version 1.
       */
      @Override
      public boolean isSelect(String value, boolean allowJstlV1) {
         return StringUtils2.isJsonPath(value);
      }

      /**
       * Handle the ADD_QUERY event.
       *
       * @param tag
       *           query tag
       * @param nodes
       *           the stack of currently processing nodes within JsonDataSources.
       *           Lowest index (0) is the root, highest (length-1) is the one just
       *           added. Missing node (DNA) will be null.
       * @param mode
       *           the mode used to evaluate the query.
       * @return false if the query does not find any matching results (thus this
       *         is a null node).
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the select.
       */
      public boolean addBaseQuery(BaseTag tag, DataSourceNode[] nodes,
         int mode) throws DataSourceException {
         // Saves the type of the tag if possible
         if (tag.getAttribute("type").equals("BITMAP"))
            tagType = "BITMAP";
         else
            tagType = "";
         
         //When reexecuting a query tag, want to overwrite the current query tag, not add to historical tags
         if(queryTags.containsKey(tag.getAttribute("var")))
            queryTags.remove(tag.getAttribute("var"));

         // Returns true if the node is empty, do nothing
         if (tag.getNode().length() == 0)
            return true;
         // The query is parsed in its own mode but evaluated in the mode passed in. An empty node
         // has already returned true, with the old entry for the var removed.
         int queryMode = this.getQueryMode(tag.getNode(), tag);
  
         String value = BaseTag.cleanQuery(tag.getNode(), queryMode);
         ParsedQuery pq = this.parse(value, nodes, queryMode);

         // Evaluate the query to find out whether it points to anything.
         Object currentNode = pq.getResult(nodes, mode);

         QueryWithTag pair = new QueryWithTag(pq, tag);

         // The query is stored even when it matched nothing, so ${var...} still resolves through
         // it. The return value only reports whether it matched.
         queryTags.put(tag.getAttribute("var"), pair);
         if (currentNode != null)
            return true;
         else
            return false;
      }

      @Override
      public boolean addQuery(QueryTag query, DataSourceNode[] nodes)
         throws DataSourceException {
         return addBaseQuery(query, nodes, this.getQueryMode(query.getNode(),
            query));
      }

      /**
       * Handle <seti name=value> or <set select=value> event.
       *
       * @param set
       *           set tag
       * @param nodes
       *           the stack of currently processing nodes within JsonDataSources.
       *           Lowest index (0) is the root, highest (length-1) is the one just
       *           added. Missing node (DNA) will be null.
       * @param locale
       *           the current locale.
       * @param state
       *           the state of the macro evaluator.
       * @throws DataSourceException
       *            if error occurred.
       */
      @Override
      public void addSet(SetTag set, DataSourceNode[] nodes, Locale locale,
         IMacroState state) throws DataSourceException {
         Object value = null;
         
         // Saves the type of the tag if possible
         if (set.getAttribute("type").equals("BITMAP"))
            tagType = "BITMAP";
         else
            tagType = "";
         
         try {

            int mode = getQueryMode(set.getNode(), set);
            String select = BaseTag.cleanQuery(set.getNode(), mode);
            
            // A new variable cannot refer to itself.
            if(!variablesMap.containsKey(set.getAttribute("var"))){
               // Only a new variable is checked. An existing one may refer to its previous value.
               String varTag = "${" + set.getAttribute("var") + "}";
               if (select.indexOf(varTag) != -1)
                  throw new DataSourceException("You cannot use " + varTag + " when creating the variable " + varTag, 5);
            }
            // Assume no value when given an empty string or empty expression.
            if (select.length() > 0) {
               // Mode 0 and unknown modes store the first result of the path. Mode 1 stores the
               // text itself, and mode 2 stores the macro result.
               switch (mode) {
                  case 0:
                     value = this.parse(select, nodes, mode);
                     if (value != null)
                        value = ((ParsedQuery)value).getResult(nodes, mode);
                     break;
                  case 1:
                     value = new VarResults(mode, select, set.getAttribute("var")).getVarResult();
                     break;
                  case 2:
                     value = MacroEvaluator.evaluate(state, "=" + select, null, this, nodes, locale);
                     // If the result is numeric text, store it as a number.
                     if (!(value instanceof Number) && StringUtils2.isNumeric(value.toString())) {
                        try {
                           // Numeric text becomes a Double when it contains '.', else an Integer,
                           // so "3.0" gives 3.0 and "42" gives 42. Text beyond the int range stays
                           // as evaluated.
                           if (value.toString().contains("."))
                              value = Double.parseDouble(value.toString());
                           else
                              value = Integer.parseInt(value.toString());
                        } catch (NumberFormatException e) {
                           // Not a number; keep the evaluated value.
                        }
                     }
                     break;
                  default:
                     value = this.parse(select, nodes, mode);
                     if (value != null)
                        value = ((ParsedQuery)value).getResult(nodes, mode);
                     break;
               }

               if (variablesMap.containsKey(set.getAttribute("var")))
                  variablesMap.remove(set.getAttribute("var"));

               variablesMap.put(set.getAttribute("var"), value);

            } else
               variablesMap.remove(set.getAttribute("var"));
         } catch (DataSourceException e) {
            // Adds the tag, the variables and the loop and query stacks to the error before
            // rethrowing it.
            JsonDataSource.this.SetDseProps(e, set, nodes);
            throw e;
         }
      }

      /**
       * Handle OUT TYPE=BITMAP event.
       *
       * @param out
       *           out statement - name= and/or select=.
       * @param cells
       *           the stack of currently processing nodes within
       *           JsonDataSources.
       * @param state
       *           the state of the macro evaluator.
       * @return if out does not refer to an existing bitmap, null.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the out.
       */
      @Override
      public InputStream getBitmap(OutTag out, DataSourceNode[] cells, IMacroState state)
         throws DataSourceException {
         // Get the query mode in order to know exactly what to parse.
         int mode = this.getQueryMode(out.getNode(), out);
         String query = BaseTag.cleanQuery(out.getNode(), mode);

         // A trailing [*] is dropped so the array is read as one value. "$.logo[*]" reads
         // "$.logo".
         if (query.endsWith("[*]"))
            query = query.substring(0, query.length() - 3);

         // We parse the query for any variables that might exist within it.
         ParsedQuery pq = this.parse(query, cells, mode);
         
         // Saves the type of the tag if possible
         String tagType = "";
         // This local tagType leaves the field set by the other tag handlers unchanged.
         if (out.getAttribute("type").equals("BITMAP"))
            tagType = "BITMAP";
         
         // We get the result objects from evaluating the query.
         Object result = pq.getResult(cells, tagType, mode);

         // We don't want to report an error and inform the user if the result is
         // not present.
         if (result == null)
            return null;

         // Streams, byte arrays and text pass through unchanged. Anything else is first converted
         // using the tag's type.
         if (!(result instanceof InputStream || result instanceof byte[]
            || result instanceof String))
            result = convertToDataClass(tagType, result, mode);

         return convertToInputStream(result);
      }

      /**
       * Handle the IMPORT tag.
       *
       * @param imp
       *           import tag.
       * @param cells
       *           the stack of currently processing nodes within
       *           JsonDataSources.
       * @return the value the tag's select evaluates to, or null if there is none.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the import.
       */
      @Override
      public String getImport(ImportTag imp, DataSourceNode[] cells)
         throws DataSourceException {
         return getValue(imp, cells);
      }

      /**
       * Handle the IMPORT tag.
       *
       * @param imp
       *           import tag.
       * @param nodes
       *           the stack of currently processing nodes within JsonDataSources.
       * @param locale
       *           the current Locale.
       * @param state
       *           the state of the macro evaluator.
       * @return the value the tag's select evaluates to, or null if there is none.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the import.
       */
      @Override
      public String getImport(ImportTag imp, DataSourceNode[] nodes,
         Locale locale, IMacroState state) throws DataSourceException {
         return getImport(imp, nodes);
      }

      /**
       * The link tag (TYPE=LINK). This should be a fully qualified URL, or a
       * partially qualified relative URL.
       *
       * @param out
       *           out tag for this
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @return text to be used in the link. If does not refer to an existing
       *         link, null.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the out.
       */
      @Override
      public String getLink(BaseTag out, DataSourceNode[] cells)
         throws DataSourceException {
         return getValue(out, cells);
      }
      
      private String getValue(BaseTag node, DataSourceNode[] cells) throws DataSourceException {
         Object result = null;
         
         // Saves the type of the tag if possible
         if (node.getAttribute("type").equals("BITMAP"))
            tagType = "BITMAP";
         else
            tagType = "";
         
         int mode = this.getQueryMode(node.getNode(), node);
         String query = BaseTag.cleanQuery(node.getNode(), mode);
         
         try {
            // We parse the query for any variables that might exist within it.
            ParsedQuery pq = this.parse(query, cells, mode);
            
            result = pq.getResult(cells, mode);
         } catch (DataSourceException e) {
            JsonDataSource.this.SetDseProps(e, node, cells);
            throw e;
         }
         if (result == null || result == "")
            return null;
         else
            return result.toString();
      }
      
      /**
       * Handle OUT TYPE="TEXT" and TYPE="ENCODED" events.
       *
       * @param out
       *           out statement <out [name]="" [select]="" [var]="" [node]="">
       * @param cells
       *           the stack of currently processing nodes within
       *           JsonDataSources.
       * @param locale
       *           the current Locale.
       * @param state
       *           the state of the macro evaluator.
       * @return New Object from value of the selected node, or null if the select
       *         returns nothing.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the out.
       */
      @Override
      public Object getOut(OutTag out, DataSourceNode[] cells, Locale locale,
         IMacroState state) throws DataSourceException {
         try {
            // Saves the type of the tag if possible
            if (out.getAttribute("type").equals("BITMAP"))
               tagType = "BITMAP";
            else
               tagType = "";
            
            // Get the query mode in order to know exactly what to parse.
            int mode = this.getQueryMode(out.getNode(), out);
            String query = BaseTag.cleanQuery(out.getNode(), mode);
            Object currentResult;

            // We parse the query for any variables that might exist within it.
            ParsedQuery pq = this.parse(query, cells, mode);

            // The query is parsed even for a macro, so an unknown ${...} raises an error before
            // the macro runs.
            if (mode == 2)
               return EvsavoWrapper.box(MacroEvaluator.evaluate(state,
                  "=" + query, null, this, cells, locale));

            // We get the result objects from evaluating the query.
            Object result = pq.getResult(cells, tagType, mode);

            // Only the first row is output.
            if (result instanceof List && ((List)result).size() > 0)
               result = ((List)result).get(0);

            // Maps and arrays are reduced, in mode 1, to their first simple value.
            if (result == null)
               return null;
            else if (result instanceof LinkedHashMap || result instanceof JSONArray)
               result = convertToDataClass(result, 1);

            currentResult = null;
            
            if (out.getAttribute("type").equals("NUMBER")) {
               // If it already is a number, set it as such.
               if (result instanceof Number)
                  currentResult = result;
               else {
                  // Text becomes a Double when it contains '.', else an Integer. Text that is not
                  // a number leaves currentResult null, and convertToDataClass below supplies the
                  // value.
                  try {
                     // A number is stored as either Integer or Double.
                     // If there is a decimal, we will save it as a double.
                     if (result.toString().contains("."))
                        currentResult = Double.parseDouble(result.toString());
                     else
                        currentResult = Integer.parseInt(result.toString());
                  } catch (NumberFormatException nfe) {
                     // We want to ignore any JPath results that are supposed to
                     // be numbers and not report.
                  }
               }
               // Try to carefully parse the incoming string in a way that will
               // make the date appear correct.
            } else if (out.getAttribute("type").equals("DATE") && result instanceof String) {
               // DATE parses a text result. Other values are kept as they are.
               currentResult = StringTagFormatter.dataToRaw((String)result, "DATE",
                  out.getAttribute("input"), locale);
            }

            // For any other result, save the actual query results.
            if (currentResult == null)
               currentResult = this.convertToDataClass(result, mode);

            // With a var attribute, the output value is also stored as a variable.
            if (out.getAttribute("var").length() > 0) {
               variablesMap.put(out.getAttribute("var"), currentResult);
            }
            return EvsavoWrapper.box(currentResult);
         } catch (DataSourceException e) {
            e.setProperties(out);
            throw e;
         }
      }

      /**
       * Handle OUT TYPE="IFRAME" event.
       *
       * @param out
       *           out statement <out [name]="" [select]="" [var]="" [node]="">
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @param state
       *           the state of the macro evaluator.
       * @return the result as UTF-8 text (empty if there is no result).
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the out.
       */
      @Override
      public InputDataContainer getOutStream(OutTag out, DataSourceNode[] cells,
         IMacroState state) throws DataSourceException {
         // Get the query mode in order to know exactly what to parse.
         int mode = this.getQueryMode(out.getNode(), out);
         String query = BaseTag.cleanQuery(out.getNode(), mode);

         // We parse the query for any variables that might exist within it.
         ParsedQuery pq = this.parse(query, cells, mode);

         // We get the result objects from evaluating the query.
         Object result;
         if (mode == 2)
            result = java.util.Objects.toString(MacroEvaluator.evaluate("=" + query, null, state), null);
         else
            result = pq.getResult(cells, mode);

         try {
            // No result or empty text gives an empty stream. Otherwise the text is encoded as
            // UTF-8 bytes.
            if (result == null || result.toString().length() == 0)
               return new InputDataContainer(new ByteArrayInputStream(
                  new byte[]{}), "utf-8");
            else
               return new InputDataContainer(new ByteArrayInputStream(result.toString().getBytes(
                  "utf-8")), "utf-8");
         } catch (UnsupportedEncodingException e) {
            throw new DataSourceException("tag: " + out.safeToText(), e, 0);
         }
      }

      /**
       * OPTIONAL - returns if tag refers to a valid node.
       *
       * @param tag
       *           FOREACH, IF, INSERT, DELETE.
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @return true if tag refers to a valid node.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag.
       */
      @Override
      public boolean isExistingNode(BaseTag tag, DataSourceNode[] cells)
         throws DataSourceException {
         int mode = this.getQueryMode(tag.getNode(), tag);
         ParsedQuery pq = this.parse(BaseTag.cleanQuery(tag.getNode(), mode), cells, mode);
         Object result;
         // Errors while evaluating count as a missing node. Errors from parsing the query, above,
         // still propagate.
         try {
            result = pq.getResult(cells, mode);
         } catch (DataSourceException e) {
            result = null;
         }
         if (result != null)
            return true;
         else
            return false;
      }

      /**
       * OPTIONAL - evaluates expression.
       *
       * @param expression
       *           the expression to be evaluated (in the syntax of the datasource)
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @param state
       *           the state of the macro evaluator.
       * @return the boolean result of evaluating the expression.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse.
       */
      @Override
      public boolean evaluate(String expression, DataSourceNode[] cells,
         IMacroState state) throws DataSourceException {
         try {
            // Get the query mode in order to know exactly what to parse.
            int mode = this.getQueryMode(expression, null);
            expression = BaseTag.cleanQuery(expression, mode);
            Object result;
            Diagnostics.noteMacroMode(mode == 2);

            if (mode == 2)
               return MacroEvaluator.evaluateBoolean("=" + expression, null, this,
                  cells, Locale.getDefault(), state);

            // We parse the query for any variables that might exist within it,
            // then evaluate.
            ParsedQuery pq = this.parse(expression, cells, mode);
            result = pq.getResult(cells, mode);

            // A non-null result is judged by SimpleEvaluator on its text, and null is false.
            if (result == null)
               return false;
            else
               return SimpleEvaluator.evaluateBoolean(result.toString(), null);
         } catch (DataSourceException e) {
            JsonDataSource.this.SetDseProps(e, null, cells);
            throw e;
         }
      }

      /**
       * Handle IF event.
       *
       * @param tag
       *           if tag.
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @param state
       *           the state of the macro evaluator.
       * @return true if the select evaluates to a known value.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag's select.
       */
      @Override
      public boolean isIf(IfTag tag, DataSourceNode[] cells, IMacroState state)
         throws DataSourceException {
         return isBaseIf(tag, cells, state);
      }

      public boolean isBaseIf(BaseTag tag, DataSourceNode[] cells,
         IMacroState state) throws DataSourceException {
         try {
            try {
               int mode;
               // We modify the query to be properly evaluated to determine if the
               // if should be executed.
               String query;
               Object result;
               // Get the query mode in order to know exactly what to parse.
               mode = this.getQueryMode(tag.getNode(), tag);
               // A plain-text select is evaluated as a path.
               if(mode == 1)
                  mode = 0;

               query = BaseTag.cleanQuery(tag.getNode(), mode);
               if (mode == 2)
                  return MacroEvaluator.evaluateBoolean("=" + query, null, this,
                     cells, Locale.getDefault(), state);
               else if (mode == 1)
                  return MacroEvaluator.evaluateBoolean("'" + query, null, this,
                     cells, Locale.getDefault(), state);

               ParsedQuery pq = this.parse(query, cells, mode);
               result = pq.getResult(cells, mode);

               // No result is false.
               if (result == null)
                  return false;

               // Checks if the if tag is attempting to check if an element is null
               // or not null.
               if (query.toLowerCase().replace(" ", "").contains("!=null"))
                  return (result != null);
               else if (query.toLowerCase().replace(" ", "").contains("==null"))
                  return (result == null);

               if (result instanceof Boolean)
                  return (Boolean)result;

               // Without notEmpty="true", any result is true unless the first parameter indexed
               // past the end of its loop.
               if (!tag.containsAttribute("notEmpty")
                  || !tag.getAttribute("notEmpty").equals("true")) {
                  if ((pq.getParameters().size() > 0)
                     && (((VarResults)pq.getParameters().get(0)).getMode() == VarResults.RESULTS_INDEX_PAST_END))
                     return false;
                  else
                     return true;
               }

               // With notEmpty="true", empty text and empty lists are false. Other values are true
               // when their text is not empty.
               if (tag.containsAttribute("notEmpty")
                  && tag.getAttribute("notEmpty").equals("true")) {
                  if (result == null)
                     return false;
                  else if (result instanceof String)
                     return !((String)result).isEmpty();
                  else if (result instanceof List)
                     return ((List)result).size() > 0;
               }

               return (result != null) && (result.toString().length() != 0);
            } catch (IllegalArgumentException e) {
               String tagText;
               try {
                  tagText = tag.toText();
               } catch (TagException e1) {
                  tagText = tag.toString();
               }
               // The error carries the tag's text, or toString when toText fails.
               throw new DataSourceException("Error on tag: " + tagText, tagText, e, 1);
            }
         } catch (DataSourceException e) {
            JsonDataSource.this.SetDseProps(e, tag, cells);
            throw e;
         }
      }

      /**
       * Handle TABLES XLSJ_TAG_SWITCH event. Same as a FOREACH tag, but doesn't
       * create a new cursor.
       *
       * @param tag
       *           switch tag.
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @return true if the node has a value. If false, the CASE and output within
       *         are skipped. A false is the equivalent of a bad SELECT (no node
       *         found).
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag's select.
       */
      @Override
      public boolean addSwitch(SwitchTag tag, DataSourceNode[] cells)
         throws DataSourceException {
         String varName = tag.getAttribute("var");
         String node = tag.getNode();
         // A switch always pushes its var name, "" when absent, so endSwitch pops in matching
         // order. Without a var or a node, the switch counts as having a value.
         boolean value = true;
         int mode = this.getQueryMode(node, tag);

         // Track the var name (empty if none) so endSwitch can drop its query.
         switchNames_.add(varName == null ? "" : varName);

         if ((varName != null) && (varName.length() > 0) && (node != null)
            && (node.length() > 0)) {
            value = addBaseQuery(tag, cells, mode);
         }
         return value;
      }

      /**
       * Handle TABLES XLSJ_TAG_CASE event <case
       * select="{EL value}">{text}</case> Same as a FOREACH tag, but doesn't
       * create a new cursor.
       *
       * @param tag
       *           case tag.
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @return true if text should be output.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag's select.
       */
      @Override
      public boolean isCase(CaseTag tag, DataSourceNode[] cells, IMacroState state)
         throws DataSourceException {
         return isBaseIf(tag, cells, state);
      }

      /**
       * Handle TABLES XLSJ_TAG_ENDSWITCH event.
       *
       * @param tag
       *           end switch tag.
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       */
      @Override
      public void endSwitch(EndSwitchTag tag, DataSourceNode[] cells)
         throws DataSourceException {
         String varName;
         // Pairs with the latest addSwitch on this node, so the list must not be empty. Removing
         // the query ends the var's scope.
         varName = ((String)(switchNames_.remove(switchNames_.size() - 1)));
         if ((varName == null) || (varName.length() == 0))
            return;
         queryTags.remove(varName);
      }

      /**
       * Handle FOREACH event, creating an iterator to walk through the result set.
       *
       * @param tag
       *           tag containing information on iterator (end, start, step).
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @return iterator to walk through the result set
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag or initiate the iterator.
       */
      @Override
      public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] cells)
         throws DataSourceException {
         // Get the  mode in order to know exactly what to parse.
         int mode = this.getQueryMode(tag.getNode(), tag);
         ParsedQuery pq = this.parse(BaseTag.cleanQuery(tag.getNode(), mode), cells, mode);
         // Rows are normalised to maps. A map is one row. An array of maps gives one row per map.
         // An array whose first element is not a map becomes one row {"Value": array}, so [1,2,3]
         // is a single row. Any other non-null value becomes {"Value": value}. Null rows are
         // dropped, and an empty array adds nothing.
         List jsonResult = pq.getJsonResults(cells, "", mode);
         List tempJsonResult = new ArrayList();

         for (Object result : jsonResult) {
            if (!(result instanceof LinkedHashMap)) {
               if (result instanceof JSONArray) {
                  for (int i = 0; i < ((JSONArray)result).size(); i++) {
                     // An array of values is wrapped as a single node; an array
                     // of maps gives one node per map.
                     if (!(((JSONArray)result).get(0) instanceof LinkedHashMap)) {
                        Map tempMap = new HashMap();
                        tempMap.put("Value", result);
                        tempJsonResult.add(new LinkedHashMap(tempMap));
                        break;
                     } else {
                        tempJsonResult.add(((JSONArray)result).get(i));
                     }
                  }
               } else if (result != null) {
                  Map tempMap = new HashMap();
                  tempMap.put("Value", result);
                  tempJsonResult.add(new LinkedHashMap(tempMap));
               }
            } else
               tempJsonResult.add(result);
         }

         // Each call replaces this node's iterator, which getIterator and getForEachStack read.
         iter_ = new JsonDataIterator(tag, tempJsonResult);

         return iter_;
      }

      /**
       * OPTIONAL - returns the data source iterator. Used to store the iterator in
       * a DataSourceNode so we can find it when we want to know how the node was
       * tested by the parent (@last, etc...).
       *
       * @return iterator to walk through the result set.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag or initiate the iterator.
       */
      @Override
      public DataSourceIterator getIterator() throws DataSourceException {
         return iter_;
      }

      /**
       * Close the iterator of this node, if any.
       *
       * @throws net.evsavo.env.DataSourceException
       *            if unable to close the node.
       */
      @Override
      public void close() throws DataSourceException {
         if (iter_ != null)
            iter_.close();
      }

      /**
       * OPTIONAL - return the chart data for the chart tag.
       *
       * @param tag
       *           tag that defines the chart information (oneOfEach, etc...).
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @param locale
       *           the current locale.
       * @return series of data cells (ready to render) for this chart tag/node.
       * @throws net.evsavo.env.DataSourceException
       *            if unable to parse the tag's information.
       */
      @Override
      public ChartDataSet getData(ChartTag tag, DataSourceNode[] cells,
         Locale locale) throws DataSourceException {
         return new ChartDataImpl(this, tag, cells, locale).getData();
      }

      /**
       * Get the current node (the JSON map of this node).
       *
       * @return the current node in the Json doc.
       * @throws net.evsavo.env.DataSourceException
       *            if there is a problem with the data source.
       */
      @Override
      public Object getCursor() throws DataSourceException {
         return doc_;
      }

      /**
       * Returns the variable property to be used in a beanshell query.
       *
       * @param expression
       *           the string to be evaluated
       * @param cells
       *           an array of variable maps
       * @param locale
       *           the current locale
       * @return an array of results
       */
      @Override
      public Object[] getVariableValue(String expression, DataSourceNode[] cells,
         Locale locale) throws DataSourceException {
         Object[] results;
         try {
            results = getEquationData(expression, cells, locale);
            // No rows give a single null.
            if (results.length != 0)
               return results;
            else
               return new Object[]{null};
         } catch (Exception e) {
            // Any failure falls back to the parsed query itself, unevaluated, in mode 1.
            return new Object[]{this.parse(expression, cells, 1)};
         }
      }

      /**
       * Takes in the string of the equation and parses it into an array of objects
       * to be evaluated as a beanshell query.
       *
       * @param equation
       *           the string to be evaluated
       * @param cells
       *           an array of variable maps
       * @param locale
       *           the current locale
       * @return an array of results
       * @throws net.evsavo.env.DataSourceException
       */
      @Override
      public Object[] getEquationData(String equation, DataSourceNode[] cells,
         Locale locale) throws DataSourceException {
         // Parsed in mode 0 but evaluated in mode 1. Rows are converted in place, so maps and
         // arrays become their first simple value.
         List result;
         // Grab query query results.
         result = this.parse(equation, cells, 0).getJsonResults(cells, 1);

         if (result == null)
            return new Object[]{null};

         if (result instanceof List) {
            for (int i = 0; i < ((List)result).size(); i++)
               ((List)result).set(i, convertToDataClass(
                  ((List)result).get(i), 1));
            return ((List)result).toArray();
         } else
            return new Object[]{result.toString()};
      }

      /**
       * Returns the query mode for the given value.
       *
       * @param result
       *           the value to be classified
       * @return the query mode
       */
      @Override
      public int getQueryMode(String result, BaseTag tag) throws DataSourceException {
         return StringUtils2.classifyValue(5, result, tag);
      }

      /**
       * Not supported.
       *
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       * @return null.
       */
      @Override
      public DebugDatasourceState getDatasourceState(DataSourceNode[] cells) {
         return null;
      }

      /**
       * Returns the data source provider for this node.
       *
       * @return the DataSourceProvider the node was created by.
       */
      @Override
      public DataSourceProvider getDataSourceProvider() {
         return JsonDataSource.this;
      }

      /**
       * Describes an Iterator of the Cells in a JSON data hierarchy.
       */
      protected class JsonDataIterator implements DataSourceIterator {
         private ForEachTag tag;
         protected int step;
         protected JsonDataNode[] nodes;
         private List queryResults;
         protected Iterator cursor;
         protected int index;
         private int finalIndex;
         protected int count;

         /**
          * Constructor.
          *
          * @param tag
          *           ForEach tag (begin, step and end attributes).
          * @param nodes
          *           the query results to iterate over.
          * @exception DataSourceException
          *               if unable to initiate iterator.
          */
         public JsonDataIterator(ForEachTag tag, List nodes)
            throws DataSourceException {
            int begin, step, end;
            // begin, step and end default to 0, 1 and Integer.MAX_VALUE, and a non-numeric
            // attribute throws NumberFormatException. step must be at least 1, since nodes has
            // step slots and next() returns slot 0.
            begin = tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin"))
               : 0;
            step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step"))
               : 1;
            end = tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end"))
               : Integer.MAX_VALUE;
            this.tag = tag;
            this.step = step;
            queryResults = nodes;
            // Rows before begin are removed from the list passed in. When begin exceeds the row
            // count, the list becomes a single null, which hasNext treats as empty.
            if (queryResults.size() < begin) {
               queryResults.clear();
               queryResults.add(null);
            } else
               for (int i = 0; i < begin; i++)
               queryResults.remove(0);
            cursor = queryResults.iterator();
            this.count = 0;
            // index starts one step before begin so that the first next() lands on begin. With
            // begin 2 and step 3 it starts at -1 and moves to 2.
            index = begin - step;
            finalIndex = end;
            this.nodes = new JsonDataNode[step];
         }

         /**
          * Copy Constructor.
          *
          * @param jsonDataIterator
          *           iterator to copy.
          */
         public JsonDataIterator(JsonDataIterator jsonDataIterator) {
            // The copy shares the list, cursor and nodes array, so advancing either one advances
            // both.
            tag = jsonDataIterator.tag;
            step = jsonDataIterator.step;
            nodes = jsonDataIterator.nodes;
            queryResults = jsonDataIterator.queryResults;
            cursor = jsonDataIterator.cursor;
            index = jsonDataIterator.index;
            finalIndex = jsonDataIterator.finalIndex;
            count = jsonDataIterator.count;
         }

         /**
          * Returns true if the iteration has more elements. (In other words, returns
          * true if <tt>next</tt> would return an element rather than throwing an
          * exception.)
          *
          * @return <tt>true</tt> if the iterator has more elements.
          */
         @Override
         public boolean hasNext() {
            if (!cursor.hasNext())
               return false;

            // A list holding only null is treated as an empty list.
            if ((queryResults.size() == 1) && (queryResults.get(0) == null))
               return false;
            // end is exclusive on index. With begin 0, step 2 and end 5, index takes the values 0,
            // 2 and 4.
            return ((index + step) < finalIndex);
         }

         /**
          * Advances by step and returns the first node of the new step.
          *
          * @return node at cursor.
          */
         @Override
         public Object next() {
            // Each call consumes step rows, and slots beyond the remaining rows are null. Every
            // row must be a LinkedHashMap.
            index += step;
            this.count++;
            for (int i = 0; i < step; i++) {
               if (cursor.hasNext())
                  nodes[i] = new JsonDataNode(
                     (LinkedHashMap)cursor.next(), nodeQuery_);
               else
                  nodes[i] = null;
            }
            return nodes[0];
         }

         /**
          * OPTIONAL - return the cell (node) of the group (within step) set at
          * the current cursor (set with last next()).
          *
          * @param i
          *           0 <= n < step.
          * @return node at the offset within step from current cursor.
          * @throws java.util.NoSuchElementException
          *            if past end (contrary to Iterator spec, next() does NOT throw
          *            an exception if i > n).
          */
         @Override
         public DataSourceNode getNode(int i) throws NoSuchElementException {
            // Valid offsets are 0 to step - 1.
            AssertException._assert((0 <= i) && (i < step));
            return nodes[i];
         }

         /**
          * Removes from the underlying collection the last element returned by the
          * iterator (optional operation). Throws UnsupportedOperationException.
          *
          * @exception UnsupportedOperationException
          *               remove is not supported by this Iterator.
          */
         @Override
         public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
               "DataSourceIterator does not support remove");
         }

         /**
          * Get the ForEach tag used to create this.
          *
          * @return the Tag.
          */
         @Override
         public ForEachTag getTag() {
            return tag;
         }

         @Override
         public int getIndex() {
            return index;
         }

         @Override
         public int getCount() {
            return count;
         }

         @Override
         public boolean isFirst() {
            // count becomes 1 on the first next().
            return (this.count == 1);
         }

         @Override
         public boolean isLast() {
            // True when no further group follows the current one.
            return !this.hasNext();
         }

         @Override
         public void close() {
            // nothing to free
         }

         @Override
         public Object getResultSet() {
            return nodes;
         }
      }
   }

   /**
    * Contains information about a QUERY tag.
    */
   protected class QueryWithTag {
      /**
       * queryTags holds one entry per QUERY or SWITCH var name, and a later tag with the same name
       * replaces it.
       */
      private ParsedQuery query_;
      private BaseTag tag_;

      protected QueryWithTag(ParsedQuery query, BaseTag tag) {
         this.query_ = query;
         this.tag_ = tag;
      }
   }

   /**
    * Contains information about a parsed query.
    */
   protected class ParsedQuery {
      private String text_;
      private ArrayList parameters_;
      private QueryMode mode = QueryMode.RESULTS;

      /**
       * Constructor.
       *
       * @param text
       *           parsed query.
       * @param parameters
       *           list of parameters (VarResults)
       * @throws DataSourceException
       */
      protected ParsedQuery(String text, ArrayList parameters)
         throws DataSourceException {
         text_ = text;
         parameters_ = parameters;
         // text_ is never null after construction.
         if (text_ == null)
            text_ = "";
      }

      /**
       * Get the parameters passed to the constructor, as a list of VarResults.
       *
       * @return parameters list.
       */
      public ArrayList getParameters() {
         return parameters_;
      }

      /**
       * Return the query text.
       *
       * @return text for query.
       */
      public String getText() {
         return text_;
      }

      /**
       * Creates a clone of the current Parsed Query and sets the query mode.
       *
       * @param queryMode
       *           the mode to use.
       * @return a copy of the current query with the mode set.
       */
      public ParsedQuery usingMode(QueryMode queryMode)
         throws DataSourceException {
         // The copy shares the parameters list with this query.
         ParsedQuery ret = new ParsedQuery(text_, parameters_);
         ret.mode = queryMode;
         return ret;
      }

      /**
       * Returns the first result, or the value of the single parameter if the
       * query is only a parameter.
       *
       * @param fullResults
       *           a list of all main nodes
       * @return the proper result object
       * @throws DataSourceException
       */
      private Object getResult(List fullResults, String evsavoType, int mode)
         throws DataSourceException {

         // A query that is only a marker returns its parameter's value and ignores fullResults.
         // The parameter stays in parameters_, and that list is shared with copies made by
         // usingMode and with QUERY variables, so a later call on the same list still sees that
         // parameter.
         if (text_.equals(PARAM_MARKER)) {
            VarResults vr = (VarResults)parameters_.get(0);
            return vr.getVarResult(evsavoType, mode);
         }

         // If the query result is empty, set the result to null
         if (fullResults == null)
            return null;

         // Otherwise use the first result.
         else if (fullResults.size() < 1)
            return null;
         else
            return fullResults.get(0);
      }

      private Object getResult(List fullResults, int jpath)
         throws DataSourceException {
         return getResult(fullResults, "", jpath);
      }

      private Object getResult(DataSourceNode[] cells, int jpath)
         throws DataSourceException {
         return getResult(getJsonResults(cells, jpath), jpath);
      }

      /**
       * Returns the proper result object.
       *
       * @param cells
       *           an array of all the surrounding nodes
       * @return the proper result object
       * @throws DataSourceException
       */
      private Object getResult(DataSourceNode[] cells, String evsavoType,
         int mode) throws DataSourceException {
         return getResult(getJsonResults(cells, evsavoType, mode),
            evsavoType, mode);
      }

      /**
       * If the given object is a family of objects that can be used to replace a
       * parameter, then replace the parameter in the parsed query. Otherwise, leave
       * it in and return the object in place of the original parsed query. If the
       * parameter is a string and quoted is true, and the string does not already
       * start with an apostrophe, it is put in single quotes.<br>
       * If what to replace with is not valid, we simply don't replace.
       *
       * @param parsedQuery
       *           query to add the parameter to.
       * @param parameter
       *           parameter to add.
       * @param quoted
       *           if parameter is a string, whether to put it in single quotes.
       * @return new, parsed query, query with paramater, or parameter (if not a
       *         string, etc...).
       */
      private Object replaceParam(String parsedQuery, Object parameter,
         boolean quoted) {
         // We currently support string, number, or boolean values.
         if (!((parameter instanceof String) || (parameter instanceof Integer)
            || (parameter instanceof Double) || (parameter instanceof Float)
            || (parameter instanceof Boolean)))
            return parameter;

         // After changes are made, I want to be able to return the replaced
         // string.
         String modifiedQuery = parsedQuery;

         // Only String, Integer, Double, Float and Boolean values get here. Any other value was
         // returned unchanged, and callers read that as a node replacing the whole query. Only the
         // first marker is replaced.
         int pos = modifiedQuery.indexOf(PARAM_MARKER);

         // A numeric string is turned into a number.
         if (parameter instanceof String) {
            // Numeric text becomes a number before quoting is considered, so "42" is inserted as
            // 42 and "3.5" as 3.5, never in quotes. Text that fails to parse, such as a value past
            // the int range, stays a string.
            if (StringUtils2.isNumeric((String)parameter))
               try {
                  if (((String)parameter).contains("."))
                     parameter = Double.parseDouble((String)parameter);
                  else
                     parameter = Integer.parseInt((String)parameter);
               } catch (Exception e) {

               }
         }

         // Put a string parameter in single quotes if asked to and it is not
         // quoted already.
         if (pos != -1) {
            if (parameter instanceof String
               && !(((String)parameter).startsWith("'")) && quoted)
               parameter = "'" + ((String)parameter).replace("'", "\\'") + "'";

            // pos + 3 is the end of the three-character marker. When the marker closes the text,
            // nothing follows it. "@.n == ~^|)" with the value 7 gives "@.n == 7)".
            if (modifiedQuery.length() > pos + 3)
               modifiedQuery = modifiedQuery.substring(0, pos) + parameter
                  + modifiedQuery.substring(pos + PARAM_MARKER.length());
            else
               modifiedQuery = modifiedQuery.substring(0, pos) + parameter;
            return modifiedQuery;
         }
         return modifiedQuery;
      }

      /**
       * Evaluate query using the JsonPath engine (all processing in memory).
       *
       * @param cells
       *           the stack of currently processing nodes within JsonDataSources.
       *           Lowest index (0) is the root, highest (length-1) is the one just
       *           added. Missing node (DNA) will be null.
       * @param jpath
       *           the query mode.
       * @return array of results, one Object per row.
       * @throws DataSourceException
       *            if a parameter is used in a conditional and does not resolve
       *            to a String, Double, Integer, Float or Boolean.
       */
      private List getJsonResults(DataSourceNode[] cells, int jpath)
         throws DataSourceException {
         return getJsonResults(cells, "", jpath);
      }

      public List getJsonResults(DataSourceNode[] cells,
         String evsavoResultsType, int mode) throws DataSourceException {
         String query;
         String originalQuery;
         int limit = Integer.MAX_VALUE;
         int limitPos = -1;
         int orderPos = -1;
         String orderbyParameter = null;
         Object current;
         List results;
         // Used for the dse if the results need to be checked for ignoring
         // exceptions
         InvalidPathException exception = null;

         if (text_ == null)
            throw new DataSourceException("Query cannot be null!", 1);

         // We also need to keep track of the original query so we can report any
         // errors.
         originalQuery = text_;
         query = text_;

         // Both positions are taken from the untouched text. ApplyEvsavoJPathExtensions uses
         // them only to tell which extension came first. orderPos is also where the search for the
         // closing parenthesis of .orderby starts.
         limitPos = query.indexOf(".limit");
         orderPos = query.indexOf(".orderby(");

         // Remove the .limit(n) extension from the query.
         if (query.contains(".limit(")) {
            // Cuts ".limit(n)" out of the path. For "$.items.limit(5).name", jpathLimit is
            // ".limit(5", substring(7) skips the seven characters of ".limit(" and yields 5, and
            // the query becomes "$.items.name".
            int limitPos2 = query.indexOf(")", limitPos);
            String jpathLimit = query.substring(limitPos, limitPos2);
            query = query.substring(0, limitPos) + query.substring(limitPos2 + 1);
            limit = Integer.parseInt(jpathLimit.substring(7).trim());
         }

         // Remove the .orderby(...) extension from the query.
         if (query.contains(".orderby(")) {
            // Everything from ".orderby" on is dropped, so this extension must end the path.
            // Skipping the nine characters of ".orderby(" turns "$.items.orderby(price,1)" into
            // the parameter "price,1" and the query "$.items".
            int tempPos = query.indexOf(")", orderPos);
            orderbyParameter = query.substring(query.indexOf(".orderby") + 9, tempPos);
            query = query.substring(0, query.indexOf(".orderby"));
         }

         current = query;

         results = new ArrayList();

         // We see if the user is trying to grab an entire nodes from the set of
         // parameters.
         Object evsavoCurrent = (parameters_.size() == 1) ? ((VarResults)parameters_.get(0)).result_
            : null;

         // When the whole query is one parameter holding an array, its elements are the rows, and
         // a Date is a single row. Any other value falls through to the substitution below.
         if (current.equals(PARAM_MARKER) && (evsavoCurrent != null)) {
            if (evsavoCurrent instanceof JSONArray) {
               Iterator evsavoListIter = ((JSONArray)evsavoCurrent).iterator();

               while (evsavoListIter.hasNext())
                  results.add(evsavoListIter.next());
               return ApplyEvsavoJPathExtensions(limit, limitPos,
                  orderPos, orderbyParameter, results);
            } else if (evsavoCurrent instanceof Date) {
               results.add(evsavoCurrent);
               return ApplyEvsavoJPathExtensions(limit, limitPos,
                  orderPos, orderbyParameter, results);
            }
         }

         // Parameters are substituted one marker at a time, left to right. replaceParam fills only
         // the first remaining marker, so parameters_ must stay in the order parse() found them.
         if (((String)current).contains(PARAM_MARKER)) {
            int count = parameters_.size();

            // Adds all of the parameters to the query.
            String tempQuery = "";
            int firstStart = 0;

            for (int i = 0; i < count; i++) {
               VarResults var = null;

               if (!(((String)current).contains(PARAM_MARKER)))
                  continue;

               var = (VarResults)parameters_.get(i);

               Object resultOfCurrent = var.getVarResult(evsavoResultsType, mode);

               // The path used on a parameter that is a node: "$" plus the
               // query from its first bracket.
               tempQuery = "$";
               // tempQuery is the path to run if a parameter turns out to be a node. It is "$"
               // plus the query from its first bracket. For "~^|[?(@.id == ~^|)]" it is "$[?(@.id
               // == ~^|)]", which leaves out the marker of the node itself.
               int bracketIndex = query.indexOf("[");
               if (bracketIndex >= 0)
                  tempQuery += query.substring(bracketIndex);

               // Quote string values that appear after a comparison operator.
               boolean addQuotes = false;

               // Quoting follows paramMode. Mode 2 quotes every string parameter that comes after
               // a comparison. Mode 1 does the same except for variables whose name starts with
               // "_". Mode 0 never quotes. The first =, < or > must come before the first marker,
               // so in "$.a[?(@.name == ~^|)]" the string Bob becomes 'Bob'.
               if (paramMode == 2 || (paramMode == 1
                  && (var.varName == null || !var.varName.startsWith("_")))) {
                  String parsedQueryCopy = (String)current;
                  int messageLocation = parsedQueryCopy.indexOf(PARAM_MARKER);
                  Pattern p = Pattern.compile("(=|<|>)");
                  Matcher m = p.matcher(parsedQueryCopy);
                  if (m.find()) {
                     addQuotes = m.start() < messageLocation;
                  }
               }

               current = replaceParam(
                  (String)current, resultOfCurrent, addQuotes);
               // A parameter that is not a simple value replaces the whole
               // query; stop substituting.
               if (!(current instanceof String)) {
                  // The parameter just placed is a node and is now current. The parameters after
                  // it belong in tempQuery.
                  firstStart = i + 1;
                  break;
               }
            }
            for (int i = firstStart; i < count; i++) {
               VarResults var = null;
               // Each later parameter fills the next marker of tempQuery and is always quoted when
               // it is a string. A parameter that is itself a node cannot be placed here and
               // raises an error.
               if (!(tempQuery.contains(PARAM_MARKER)))
                  continue;
               var = (VarResults)parameters_.get(i);
               Object result = var.getVarResult(evsavoResultsType, mode);

               Object tempResult = this.replaceParam(tempQuery, result, true);
               if (!((tempResult) instanceof String))
                  throw new DataSourceException("The variable" + var.varName
                     + "was used in your "
                     + "conditional, but does not contain a "
                     + "string value", originalQuery, 1);
               else {
                  tempQuery = (String)tempResult;
               }
            }

            // The parameter is a node, so run the path on that node.
            if ((current instanceof JSONArray) || (current instanceof LinkedHashMap)) {
               // The path runs against the parameter's own node, not against jsonDOM. A path the
               // engine rejects as invalid yields one null row rather than an error.
               try {
                  // For a BITMAP every element of an array result is a row. Otherwise the whole
                  // read result is one row.
                  Object tempResults = JsonPath.read(current, tempQuery);
                  // For a bitmap, every element of an array is a result.
                  if (tempResults instanceof JSONArray && "BITMAP".equals(evsavoResultsType)) {
                     for (int i = 0; i < ((List)tempResults).size(); i++)
                        results.add(((List)tempResults).get(i));
                  } else
                     results.add(tempResults);
               } catch (ClassCastException e) {
                  // A ClassCastException from the first read is retried once. A second failure is
                  // reported as "Invalid file!".
                  Object currentResult = null;

                  try {
                     currentResult = JsonPath.read(current, tempQuery);
                  } catch (Exception ex) {
                     throw new DataSourceException("Invalid file!\n", ex, 0);
                  }

                  results.add(currentResult);
               } catch (InvalidPathException ipe) {
                  results.add(null);
               }
               return ApplyEvsavoJPathExtensions(limit, limitPos, orderPos, orderbyParameter, results);
            }
         }

         if (current instanceof String) {
            query = (String)current;
            // Text that does not look like a JSONPath is returned as its own single row, without
            // .limit or .orderby being applied.
            if (JsonDataSource.this.rootNode.isSelect(query, false)) {
               try {
                  // Grab query query results.
                  ExecuteJsonPathQuery(evsavoResultsType, results, query);
               } catch (InvalidPathException ex) {
                  // A path that simply finds nothing is not kept as an error. Any other invalid
                  // path is kept so it can be rethrown below if the results stay empty.
                  if (!(ex instanceof PathNotFoundException))
                     exception = ex;
                  // The retry returns true when the rewritten query also failed, leaving a null
                  // row. When the retry ran, the original exception no longer applies.
                  if (!TryExecuteQueryWithBackwardsCompatibility(evsavoResultsType, results, query)) {
                     // if this worked, there is no longer an exception but
                     // empty results, so let's clear it out.
                     exception = null;
                  }
               }

               // A query that ran without error but matched nothing gets one try with the
               // rewritten syntax.
               if (results.size() == 0)
                  TryExecuteQueryWithBackwardsCompatibility(evsavoResultsType, results, query);

               // An error reaches the caller only when ignoreEvaluateExceptions is false, an
               // exception was kept, and the rows are empty or start with null.
               if (IsEmptyResults(results) && !isIgnoreEvaluateExceptions() && exception != null)
                  throw exception;

               return ApplyEvsavoJPathExtensions(limit, limitPos, orderPos, orderbyParameter, results);
            } else {
               results.add(query);
               return results;
            }

         } else {
            results.add(current);
            return results;
         }
      }

      private boolean IsEmptyResults(List jpathResults) {
         // A leading null row counts as empty, matching the null that applyLimit and the retry
         // insert.
         return (jpathResults.size() == 0 || jpathResults.get(0) == null);
      }

      /**
       * Reruns a query after quoting bare filter operands and rewriting ".Array[" steps. Any
       * failure adds one null row and returns true. Success returns false.
       */
      private boolean TryExecuteQueryWithBackwardsCompatibility(
         String evsavoResultsType, List results, String query) {
         String newQuery;
         boolean exeptionHappenedWhileUsingBackwardsCompatibility = false;
         try {
            newQuery = FixQueryWithUnQuotedFilterHack(query);
            newQuery = FixUnnamedPathReference(newQuery);
            ExecuteJsonPathQuery(evsavoResultsType, results, newQuery);
         } catch (Exception ex) {
            exeptionHappenedWhileUsingBackwardsCompatibility = true;
            results.add(null);
         }
         return exeptionHappenedWhileUsingBackwardsCompatibility;
      }

      private void ExecuteJsonPathQuery(String evsavoResultsType,
         List results, String query) throws DataSourceException {
         try {
            Object tempResults = read(query);
            // Array results are spread into one row per element, except for BITMAP. There the
            // array stays whole so convertToDataClass can turn its numbers into bytes.
            if (tempResults instanceof JSONArray && !evsavoResultsType.equals("BITMAP"))
               for (int i = 0; i < ((List)tempResults).size(); i++)
                  results.add(((List)tempResults).get(i));
            else
               results.add(tempResults);
         } catch (ClassCastException e) {
            // On ClassCastException the query is read again in value mode, whatever the mode field
            // says, and the whole result is kept as one row.
            Object currentResult = null;

            try {
               Diagnostics.checkpoint();
               currentResult = JsonPath.compile(query).read(jsonDOM);
            } catch (Exception ex) {
               throw new DataSourceException("Invalid file!\n", ex, 0);
            }

            // Grab query query results.
            results.add(currentResult);
         }
      }

      private Object read(String query) {
         // PATH_LIST asks the engine for the paths of the matches instead of their values.
         if (mode == QueryMode.PATH_LIST) {
            Diagnostics.checkpoint();
            JsonPath path = JsonPath.compile(query);
            Configuration conf = Configuration.builder().options(
               Option.AS_PATH_LIST).build();
            return path.read(jsonDOM, conf);
         }

         return JsonPath.compile(query).read(jsonDOM);
      }

      private String FixQueryWithUnQuotedFilterHack(String query) {
         String tempQuery = query;
         // Quotes a bare operand that follows =, < or > and a space and ends at a space or ')'.
         // "@.name == Bob)" becomes "@.name == 'Bob' )", and "> 5)" becomes "> '5' )".
         Pattern p = Pattern.compile("(=|<|>)" + "[ ]([^ ^\\)]*)([ \\)])");
         Matcher m = p.matcher(tempQuery);
         tempQuery = m.replaceAll("$1 '$2' $3");

         return tempQuery;
      }

      private String FixUnnamedPathReference(String query) {
         // "$.Array[0]" becomes "$.[0]".
         String tempQuery = query.replace(".Array[", ".[");

         return tempQuery;
      }
   }

   /**
    * Contains information about a single variable.
    */
   protected class VarResults {
      public static final int RESULTS_VALUE = 1;
      public static final int RESULTS_JSON_QUERY = 2;
      public static final int RESULTS_INDEX_PAST_END = 3;
      public static final int RESULTS_NODE_NOT_EXISTS = 4;
      private int mode_;
      private Object result_;
      private String varName;

      public VarResults(int mode, Object results, String name) {
         mode_ = mode;

         // A result past the end of a loop never carries a value.
         if (mode_ == RESULTS_INDEX_PAST_END)
            result_ = null;
         else
            result_ = results;
         varName = name;
      }

      public int getMode() {
         return mode_;
      }

      public Object getVarResult() {
         // Converts with no target type in mode 1, so arrays and maps become their first simple
         // value.
         return getVarResult("", 1);
      }

      public Object getVarResult(String evsavoResultsType, int mode) {
         return JsonDataSource.this.convertToDataClass(evsavoResultsType, result_, mode);
      }
   }

   /**
    * Compares two Integer, Date, Double or String values of the same type.
    */
   public static class SortingComparer implements Comparator {

      /**
       * Compares two integers.
       *
       * @param i1
       *           The first object to process
       * @param i2
       *           The second object to process
       * @return positive if i1 > i2, 0 if equal, else negative
       */
      public int compare(Integer i1, Integer i2) {
         int intResult = i1.compareTo(i2);
         return intResult;
      }

      /**
       * Compares two dates.
       *
       * @param dt1
       *           The first object to process
       * @param dt2
       *           The second object to process
       * @return positive if dt1 > dt2, 0 if equal, else negative
       */
      public int compare(Date dt1, Date dt2) {
         int dtResult = dt1.compareTo(dt2);
         return dtResult;
      }

      /**
       * Compares two doubles.
       *
       * @param d1
       *           The first object to process
       * @param d2
       *           The second object to process
       * @return positive if d1 > d2, 0 if equal, else negative
       */
      public int compare(Double d1, Double d2) {
         int dResult = d1.compareTo(d2);
         return dResult;
      }

      /**
       * Compares two strings.
       *
       * @param s1
       *           The first object to process
       * @param s2
       *           The second object to process
       * @return positive if s1 > s2, 0 if equal, else negative
       */
      public int compare(String s1, String s2) {
         int sResult = s1.compareTo(s2);
         return sResult;
      }

      /**
       * Compares two values of the same supported type.
       *
       * @param obj1
       *           The first object to process
       * @param obj2
       *           The second object to process
       * @return positive integer if obj1 > obj2, 0 = obj2, else return negative
       *         integer
       * @throws ClassCastException
       *            if the values are not of the same supported type.
       */
      @Override
      public int compare(Object obj1, Object obj2) throws ClassCastException {

         // Both values must have the same type. An Integer and a Double, such as 3 and 2.5, are
         // not compared and throw ClassCastException.
         if ((obj1 instanceof Integer) && (obj2 instanceof Integer))
            return compare((Integer)obj1, (Integer)obj2);
         else if ((obj1 instanceof Date) && (obj2 instanceof Date))
            return compare((Date)obj1, (Date)obj2);
         else if ((obj1 instanceof Double) && (obj2 instanceof Double))
            return compare((Double)obj1, (Double)obj2);
         else if ((obj1 instanceof String) && (obj2 instanceof String))
            return compare((String)obj1, (String)obj2);
         else {
            Diagnostics.checkpoint();
            throw new ClassCastException("Could not sort the elements: "
               + obj1.toString() + " and: "
               + obj2.toString());
         }
      }
   }

   /**
    * RESULTS reads matched values, and PATH_LIST reads the paths of the matches.
    */
   protected enum QueryMode {
      RESULTS, PATH_LIST
   }
}
