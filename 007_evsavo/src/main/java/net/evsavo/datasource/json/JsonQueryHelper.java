package net.evsavo.datasource.json;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.util.IoUtils;
import net.evsavo.util.Pair;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * The JsonQueryHelper implements IDataSourceQueryHelper to provide the capabilities needed to execute
 * queries, sort and limit them, convert them to strings, and replace anchors by values in the
 * query.
 **/

public class JsonQueryHelper implements IDataSourceQueryHelper {
  /**
   * Holds a pointer to the data source provider.
   **/
  private JsonDataSource dsp;
  /**
   * Holds the jsonDOM.
   **/
  private Object jsonDOM;
  /**
   * What to do with sql parameters.
   **/
  private int paramMode = 1;

  /**
   * Constructs the JsonQueryHelper object, building the json DOM in the process.
   **/
  public JsonQueryHelper(InputStream stream, String encoding, JsonDataSource dsp) throws DataConnectionException {
    // build JSON tree from stream
    try {
      // A missing encoding defaults to UTF-8.
      if (StringUtil.isNullOrEmpty(encoding)) {
        encoding = "utf-8";
      }
      // Only UTF-8 input is wrapped in a buffered stream before parsing.
      if (encoding.equalsIgnoreCase("utf-8"))
        stream = IoUtils.skipBom(stream);
      jsonDOM = Configuration.defaultConfiguration().jsonProvider().parse(stream, encoding);
    } catch (IOException e) {
      throw new DataConnectionException("Error reading JSON");
    }

    this.dsp = dsp;

    // "substitution" sets 0, "parameters" 1 and "parameters.always" 2. An unset or unrecognized
    // value keeps the default 1.
    String param = EvsavoReports.getProperty("sql.parameters");
    if (param != null && param.length() > 0) {
      if (param.equals("substitution"))
        paramMode = 0;
      else if (param.equals("parameters"))
        paramMode = 1;
      else if (param.equals("parameters.always"))
        paramMode = 2;
    }
  }

  /**
   * See IDataSourceQueryHelper definition for details. Executes the query given by the tagger (the
   * query passed has already been evaluated for anchors and parameters inserted). Returns the result
   * of executing the query. The return value for a query look like:<br/>
   * where: <br/>
   * <li>tag - tag from report file</li>
   * <li>query - anchor to data source path</li>
   * <li>results - the records returned on executing the jsonpath</li> some given ones could be null
   * <li>(like a Value null instead of [] results).</li>
   **/
  @Override
  public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
    // Both positions are -1 when the clause is absent.
    int limitInt = Integer.MAX_VALUE, limitIndex = query.indexOf(".limit"), orderbyIndex = query.indexOf(".orderby(");
    String orderby = null;

    if (query.contains(".limit(")) {
      int endLimit = query.indexOf(")", limitIndex);
      String limitStr = query.substring(limitIndex, endLimit);
      // The limit clause is cut out of the query, keeping whatever follows its closing
      // parenthesis.
      query = query.substring(0, limitIndex) + query.substring(endLimit + 1);
      // ".limit(" is 7 characters, so ".limit( 5" yields 5 after trimming. A non-numeric limit
      // throws NumberFormatException.
      limitInt = Integer.parseInt(limitStr.substring(7).trim());
    }
    if (query.contains(".orderby(")) {
      int endOrderby = query.indexOf(")", orderbyIndex);
      // ".orderby(" is 9 characters. The text up to the next ')' is the "field,order" argument.
      orderby = query.substring(query.indexOf(".orderby") + 9, endOrderby);
      // Everything from ".orderby" onward is dropped, so it must follow all other path steps.
      query = query.substring(0, query.indexOf(".orderby"));
    }

    InvalidPathException queryError = null;
    // first we execute query and get back object
    List resultList = new ArrayList();
    List pathResults = new ArrayList();

    try {
      // The query runs twice: once for the values, and once with AS_PATH_LIST for the path of each
      // match. The two lists are paired by position below.
      ExecuteJsonPathQuery(tagType, resultList, query, JsonDataSource.QueryMode.RESULTS);
      ExecuteJsonPathQuery(tagType, pathResults, query, JsonDataSource.QueryMode.PATH_LIST);
    } catch (Exception e) {
      if(e instanceof DataSourceException)
        throw (DataSourceException)e;
      else
        throw new DataSourceException("Failed to evaluate jpath expression", query, (Throwable) queryError, DataSourceException.INVALID_SELECT);
    }

    List<Pair<Object, String>> records = new ArrayList<Pair<Object, String>>();

    for (int i = 0; i < resultList.size(); i++) {
      Object result = resultList.get(i);
      // When there are fewer paths than values, the last path is reused for the remaining values.
      String path = pathResults.size() > i ? pathResults.get(i).toString() : pathResults.get(pathResults.size() - 1).toString();
      records.add(new Pair<Object, String>(result, path));
    }

    records = ApplyEvsavoJPathExtensions(limitInt, limitIndex, orderbyIndex, orderby, records);
    return createJsonResultSet(records, query, tagType);
  }

  /**
   * This processes the desired query along with the tagType of the tag that
   * will use the query and adds the result to the results List
   * <p/>
   * This differentiates JSON array cases and BITMAP tag type
   **/
  private void ExecuteJsonPathQuery(String tagType, List results, String query, JsonDataSource.QueryMode mode) throws DataSourceException {
    try {
      Object rawResult = read(query, mode);
      // Check for null results
      if (rawResult instanceof JSONArray && !tagType.equals("BITMAP")) {
        for (int i = 0; i < ((List) rawResult).size(); i++) {
          results.add(((List) rawResult).get(i));
        }
      } else if (rawResult != null)
        results.add(rawResult);
    } catch (ClassCastException cce) {
      // The query is read again and the raw result is added as a single entry, without flattening.
      // Any failure here is reported as an invalid file.
      Object outObj = null;
      try {
        Checks.trace();
        JsonPath path = JsonPath.compile(query);
        outObj = path.read(jsonDOM);
      } catch (Exception e) {
        throw new DataSourceException("Invalid file!\n", e, DataSourceException.UNKNOWN);
      }
      results.add(outObj);
    }
  }

  /**
   * Executes Json query and returns what is desired: a list of data or a list of path data. The jsonpath
   * expression is embedded in the JsonPath query object.
   *
   * @param query  the query to execute
   * @param action the action mode
   * @return the result in its object form
   */
  private Object read(String query, JsonDataSource.QueryMode action) {
    if (action == JsonDataSource.QueryMode.PATH_LIST) {
      try {
        JsonPath path = JsonPath.compile(query);
        // AS_PATH_LIST returns the path of each match instead of its value. A path that matches
        // nothing yields an empty array here rather than an exception.
        return path.read(jsonDOM, Configuration.builder().options(Option.AS_PATH_LIST).build());
      } catch (PathNotFoundException e) {
        return new JSONArray[0];
      }
    } else {
      try {
        JsonPath path = JsonPath.compile(query);
        return path.read(jsonDOM);
      } catch (Exception e) {
        // Any failure becomes null, which ExecuteJsonPathQuery drops, so an invalid or unmatched
        // path gives no rows rather than an error.
        return null;
      }
    }
  }

  /**
   * This function applies the .limit() and .orderby() operations if included in the query
   *
   * @param limitInt     the upper-bound of the records to take
   * @param limitIndex   the position of .limit in the query, or -1 if absent
   * @param orderbyIndex the position of .orderby in the query, or -1 if absent
   * @param orderby      the field and order to sort by
   * @param toRet        the records to operate on
   * @return toRet
   * @throws DataSourceException
   */
  private List<Pair<Object, String>> ApplyEvsavoJPathExtensions(int limitInt, int limitIndex, int orderbyIndex, String orderby, List toRet) throws DataSourceException {

    // if both options exist this means we have to apply the first one
    // we see and then the second one.
    if (limitIndex > -1 && orderbyIndex > -1) {
      // Order changes the result. With values 3, 1, 2, a ".limit(2)" before ".orderby" sorts only
      // the first two, giving 1, 3. After it, the full list is sorted first, giving 1, 2. Both
      // positions come from the original query, so only their relative order counts.
      if (limitIndex < orderbyIndex) {
        toRet = applyLimit(toRet, limitInt);
        return applyOrderby(toRet, orderby);
      } else {
        toRet = applyOrderby(toRet, orderby);
        return applyLimit(toRet, limitInt);
      }
    }
    // otherwise we apply whichever operation exists.
    else if (limitIndex > -1) {
      return applyLimit(toRet, limitInt);
    } else if (orderbyIndex > -1) {
      return applyOrderby(toRet, orderby);
    }
    return toRet;
  }


  /**
   * This function applies the .limit() operation to the query.
   *
   * @param records The current list of records over which we would like to apply the .limit()
   *                operation
   * @param limit   The upper-bound of the records we are taking.
   * @return The modified list of records.
   */
  private List<Pair<Object, String>> applyLimit(List<Pair<Object, String>> records, int limit) {
    int size = records.size();
    // Keeps the first limit records by repeatedly removing the element at that index. A negative
    // limit makes remove throw.
    if (limit < size) {
      for (int i = 0; i < (size - limit); i++) {
        records.remove(limit);
      }

      // Only reached for limit(0), which leaves one null record instead of an empty list.
      if (records.isEmpty())
        records.add(null);
    }
    return records;
  }


  /**
   * This function applies the .orderby() operation to the records. This sorts the records as
   * desired.
   *
   * @param records The current list of records over which we would like to apply the .orderby()
   *                operation
   * @param orderby The field to sort by, along with the order (ascending or descending), which is
   *                an integer (1 for ascending and -1 for descending).
   * @return The modified list of records.
   * @throws DataSourceException
   */
  private List<Pair<Object, String>> applyOrderby(List<Pair<Object, String>> records, String orderby) throws DataSourceException {
    // The result list contains all of the objects that have desired field
    ListIterator<Pair<Object, String>> it;
    List<Pair<Object, String>> result = new ArrayList<Pair<Object, String>>(), missingDesiredField = new ArrayList<Pair<Object, String>>();
    JsonDataSource.SortingComparer comparer = new JsonDataSource.SortingComparer();

    // orderby must have the form "field,order", e.g. "['price'],-1", and the part after the comma
    // must parse as an int. A bracket-quoted field name is unwrapped to its bare key.
    int comma = orderby.indexOf(",");
    int order = Integer.parseInt(orderby.substring(comma + 1).trim());
    String field = orderby.substring(0, comma);

    if (field.startsWith("['") && field.endsWith("']"))
      field = field.substring(2, field.length() - 2);

    // First filter out all of the nodes that didn't have the desired field
    it = records.listIterator();
    // Records whose value is not a map are compared by the value itself. Anything resolving to
    // null is set aside and appended after the sorted records, in its original order.
    while (it.hasNext()) {
      Pair<Object, String> pairOn = it.next();
      Object itemOn = pairOn.getFirst();
      if (itemOn instanceof Map) {
        itemOn = ((Map) itemOn).get(field);
      }
      if (itemOn == null) {
        missingDesiredField.add(pairOn);
        it.remove();
      }
    }

    // Each pass scans the remaining records for the one that must come first and moves it to
    // result. This is quadratic and leaves the caller's list empty. Ties keep the earlier record,
    // so equal keys stay in their original order.
    while (!records.isEmpty()) {
      it = records.listIterator();
      Pair<Object, String> toBeAdded = it.next();
      Object toBeAddedItem = toBeAdded.getFirst();
      if (toBeAddedItem instanceof Map) {
        toBeAddedItem = ((Map) toBeAddedItem).get(field);
      }
      while (it.hasNext()) {
        Pair<Object, String> inspecting = it.next();
        Object inspectingItem = inspecting.getFirst();
        if (inspectingItem instanceof Map) {
          inspectingItem = ((Map) inspectingItem).get(field);
        }
        int comparison;
        try {
          comparison = comparer.compare(toBeAddedItem, inspectingItem);
        } catch (ClassCastException e) {
          throw new DataSourceException("Error occured while sorting the list!", e, DataSourceException.UNKNOWN);
        }
        // A positive product means the inspected record ranks before the current pick. For order 1
        // a smaller value replaces a larger one, and for -1 the reverse. An order of 0 never
        // replaces, so records keep their input order.
        if (order * comparison > 0) {
          toBeAdded = inspecting;
          toBeAddedItem = toBeAdded.getFirst();
          if (toBeAddedItem instanceof Map) {
            toBeAddedItem = ((Map) toBeAddedItem).get(field);
          }
        }
      }
      result.add(toBeAdded);
      records.remove(toBeAdded);
    }

    result.addAll(missingDesiredField);
    return result;
  }


  /**
   * See IDataSourceQueryHelper definition for details. Replaces each parameter marker in the query
   * with the value to insert, quoting it where needed.
   **/
  @Override
  public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters)
      throws DataSourceException {
    for (int paramOn = 0; paramOn < toInsert.length; paramOn++) {
      // Each pass fills the first marker still left, so toInsert must be in marker order.
      int offsetParamMarker = query.indexOf("~^|");

      boolean needsQuotes;
      // With a parameter descriptor, mode 0 inserts every value unquoted, mode 1 only
      // literal-substitution values, and mode 2 none. Those not inserted unquoted here are decided
      // by the marker's position.
      if (paramOn < parameters.size() && paramMode != 2 && (paramMode != 1 || parameters.get(paramOn).isLiteralSubstitution()))
        needsQuotes = false;
      else
        needsQuotes = offsetParamMarker > 0 && query.charAt(offsetParamMarker - 1) != '.' && query.charAt(offsetParamMarker - 1) != '[';
      Object objInsert = toInsert[paramOn];
      if (objInsert instanceof JsonResultRow) {
        // A row is inserted as its unique path, so the query points at the row's location.
        objInsert = ((JsonResultRow) objInsert).getUniquePath();
        needsQuotes = false;
      }
      if (objInsert instanceof JsonResultSet) {
        // A result set is inserted as its query text, quoted only when the parameter's value is a
        // String and the set does not begin the query (${big}.n goes on from the set's path).
        needsQuotes = parameters.get(paramOn).getResultValue() instanceof String && offsetParamMarker > 0;
        objInsert = ((JsonResultSet) objInsert).query;
      }
      if (objInsert instanceof Number)
        needsQuotes = false;
      query = replaceParam(query, objInsert, needsQuotes);
    }
    return query;
  }

  private String replaceParam(String text, Object param, boolean needsQuotes) throws DataSourceException {
    // The marker "~^|" is three characters long. With none left, the text is returned unchanged.
    int ind = text.indexOf("~^|");
    if (ind == -1)
      return text;
    if (param instanceof IDataSourceResultSet) {
      param = ((IDataSourceResultSet) param).getResultSetQuery();
      needsQuotes = false;
    }
    if (param instanceof DataSourceResultRow)
      param = ((IDataSourceResultRow) param).getValue(1, "");
    if (!(param instanceof String) && !(param instanceof Number) && param != null)
      param = param.toString();
    if (needsQuotes && param instanceof String) {
      // do we need to add quotes? (we do not need quotes if it is a numeric value being compared <= or > etc)
      String stringParam = (String) param;
      // Numeric strings become numbers and stay unquoted, e.g. "42" becomes 42 and "3.5" becomes
      // 3.5. If parsing fails, the string is quoted as usual.
      if (StringUtil.isNumeric(stringParam))
        try {
          if (stringParam.contains("."))
            param = Double.parseDouble(stringParam);
          else
            param = Long.parseLong(stringParam);
          needsQuotes = false;
        } catch (Exception e) {
          // never mind, just quote it below
        }
    }
    // Text already starting with a single quote is not quoted again.
    if (param instanceof String && !((String) param).startsWith("'") && needsQuotes)
      param = "'" + ((String) param).replace("'", "\\'") + "'";
    String toRet;
    if (text.length() > ind + 3)
      toRet = text.substring(0, ind) + param + text.substring(ind + 3);
    else
      toRet = text.substring(0, ind) + param;
    return toRet;
  }

  @Override
  public Object resultSetToString(String query) {
    return query;
  }

  /**
   * Takes in a object and returns its String. What we are getting with this can basically be a
   * String, Number, a row or result set, or just another object.
   **/
  @Override
  public String valueToString(Object object) throws DataSourceException {
    if (object == null)
      return null;
    if (object instanceof String) {
      return (String) object;
    }
    if (object instanceof JsonResultRow) {
      Checks.trace();
      // A row converts to the value of its first field.
      object = ((JsonResultRow) object).getValue(1, "");
    }
    if (object instanceof JsonResultSet) {
      Checks.trace();
      // A result set converts to the first value of its first row.
      JsonResultRow resultRow = (JsonResultRow) ((JsonResultSet) object).getFirst();
      object = resultRow.getValue(1, "");
    }
    return object.toString();
  }


  @Override
  public Iterator selectNodes(IDataSourceResultSet resultSet) {
    // A null result set gives an empty iterator.
    if (resultSet != null)
      return resultSet.getRowIterator();
    else
      return Collections.emptyList().iterator();
  }

  @Override
  public boolean isValidSet(Object value) {
    if (value instanceof JsonResultSet)
      return true;
    return false;
  }

  @Override
  public String getValueFromKey(Object o) {
    return o.toString();
  }

  @Override
  public boolean isValidQuery(String query) {
    return StringUtil.isJsonPath(query);
  }

  @Override
  public String fixQuery(String query, IDataSourceResultRow resultRow) {
    return query;
  }

  public JsonResultSet createJsonResultSet(List resultList, List pathList, String query, String tagType) {
    return new JsonResultSet(resultList, pathList, query, tagType);
  }

  public JsonResultSet createJsonResultSet(List<Pair<Object, String>> records, String query, String tagType) {
    return new JsonResultSet(records, query, tagType);
  }
}
