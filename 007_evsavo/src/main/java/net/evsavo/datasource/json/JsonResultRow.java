package net.evsavo.datasource.json;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minidev.json.JSONArray;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.util.DateConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * JsonResultRow extends DataSourceResultRow to provide JSon related implementation of getting fieldnames
 * from an object or JSONObject and getting a field value by name, index or query.
 **/
public class JsonResultRow extends DataSourceResultRow {

  /**
   * Saves Json objects if multiple fields map to that one.
   **/
  LinkedHashMap fieldMap;
  /**
   * The field names in their string form.
   **/
  String[] fieldNames;
  /**
   * Holds the pointer to the query used to obtain the particular JsonResultRow.
   **/
  String query;
  /**
   * The query of the result set that gave the row (null for a field's row): getQuery gives it.
   **/
  String resultSetQuery;
  private Logger log = Logger.getLogger(JsonResultRow.class);

  /**
   * Creates a JsonResultRow object which is build off an Object than a JSONObject. This constructor
   * differentiates between single element arrays and multiple element ones. Hence the way we keep track
   * and get values from the fieldMap.
   *
   * @param object the Object to create the JsonResultRow with
   * @param query  the query for the JsonResultRow
   **/
  public JsonResultRow(Object object, String query, String tagType) {
    this.query = query;

    //3 distinct cases here for drilling:
    //1 single object => gets drilled with dots as usual
    //2 contious array -> get drilled using the field names provided
    //3 discontious array -> get first element and continue on as if it is a single object

    //This covers case 3 ( discontinous array )
    if (object instanceof JSONArray && ((JSONArray) object).size() == 1 && !"BITMAP".equals(tagType)) {
      object = ((JSONArray) object).get(0);
      this.query += "[0]";
    }

    //This covers 2 ( continous array -> create the big dictionary with Prop#'s and use for drilling field names )
    else if (object instanceof JSONArray && !tagType.equals("BITMAP")) {
      // Keys are "[0]", "[1]", ..., so each element is a field named by its index. getFieldEx
      // looks these up directly because their '[' is at position 0.
      LinkedHashMap dataMap = new LinkedHashMap();

      for (int i = 0; i < ((JSONArray) object).size(); i++) {
        dataMap.put("[" + String.valueOf(i) + "]", ((JSONArray) object).get(i));
      }

      object = dataMap;
    }

    // A LinkedHashMap becomes the field map itself, so its keys give the field names in insertion
    // order.
    if (object instanceof LinkedHashMap)
      this.fieldMap = (LinkedHashMap) object;
    else {
      fieldMap = new LinkedHashMap();
      // Any other value becomes a one-entry map keyed by its string form. A null value gets the
      // key null and the field name "".
      fieldMap.put((object == null ? null : object.toString()), object);
    }
    fieldNames = new String[fieldMap.size()];
    int i = 0;

    for (Object key : fieldMap.keySet()) {
      fieldNames[i] = (key == null ? "" : key.toString());
      i++;
    }
  }

  /**
   * See DataSourceResultRow for details. Returns all of the field names in an array.
   **/
  @Override
  public String[] getFieldNames() {
    return fieldNames;
  }

  /**
   * See DataSourceResultRow for details. Returns the desired field given by the name, by searching the
   * fieldMap. Note that this implementation supports fields that are embedded with dot notation.
   **/
  @Override
  public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {

    Object toRet;

    int bracketStart = fieldName.indexOf('[');

    // Drilling applies to dotted names that are not literal keys, and to names with '[' after the
    // first character, such as "items[2]". Names starting with '[' are plain key lookups.
    if ((fieldName.contains(".") && !fieldMap.containsKey(fieldName)) || bracketStart > 0) {
      // do this just in case we are asked for a field by dots.
      // Under array in array case we drill down by default.
      String[] dotProps = fieldName.split("\\.");
      toRet = drillDown(fieldMap, dotProps);
    } else
      toRet = fieldMap.get(fieldName);

    // On a single-field row, "value" in any letter case returns that field's value when no such
    // key exists.
    if (toRet == null && fieldName.toLowerCase().equals("value") && fieldMap.size() == 1) {
      Checks.traceBranch(mode != 1);
      return new FieldResult(fieldMap.values().toArray()[0], 1);
    } else if (toRet instanceof LinkedHashMap) {
      Checks.trace();
      // A nested object becomes a row whose query is the parent query plus the field name.
      return new FieldResult(new JsonResultRow(toRet, (query + ".") + fieldName, tagType), 0);
    } else if ((toRet instanceof JSONArray) && !tagType.equals("BITMAP")) {
      List pathList = new ArrayList();
      String pathQuery = query + "." + fieldName;
      // Every element of an array field gets the same path, the array's own path.
      for (int i = 0; i < ((JSONArray) toRet).size(); i++) {
        pathList.add(pathQuery);
      }
      return new FieldResult(createJsonResultSet((JSONArray) toRet, pathList, pathQuery, tagType), 0);
    }

    try {
      return new FieldResult(convertToDataClass(tagType, toRet), 1);
    } catch (UnsupportedEncodingException e) {
      throw new DataSourceException("Failed to convert to a data class.", e, DataSourceException.IO_ERROR);
    }
  }


  // This handles these cases: 1) JSONArray of JSONObjects where we need to call getValue on an element using its property field
  //						     Or where there is a discrepancy when trying to get the property from the elements of an array (more than one possibility)
  //							 2) A single linkedhashMap object was returned from jsonPath query.

  /**
   * See DataSourceResultRow for details. Returns the value associated with the first field of this
   * particular object. Works by obtaining the value from the fieldMap.
   **/
  @Override
  public Object getValue(int mode, String tagType) throws DataSourceException {
    // The row's value is that of its first field.
    if (fieldNames.length == 0)
      return null;
    String fieldName = fieldNames[0];
    int bracketStart = fieldName.indexOf('[');

    if ((fieldName.contains(".") && !fieldMap.containsKey(fieldName)) || bracketStart > 0) {
      // do this just in case we are asked for a field (attribute) by dots.
      // Under array in array case we drill down by default.
      Checks.trace();
      return getFieldEx(fieldName, mode, tagType).getValue();
    }

    Object toRet = fieldMap.get(fieldName);

    if (toRet == null && (fieldName.toLowerCase().equals("value") && fieldMap.size() == 1)) {
      Checks.trace();
      return fieldMap.values().toArray()[0];
    } else if (toRet instanceof LinkedHashMap) {
      Checks.trace();
      return new JsonResultRow(toRet, (query + ".") + fieldName, tagType);
    } else if ((toRet instanceof JSONArray) && !tagType.equals("BITMAP")) {
      Checks.trace();
      List pathList = new ArrayList();
      String pathQuery = query + "." + fieldName;
      for (int i = 0; i < ((JSONArray) toRet).size(); i++) {
        pathList.add(pathQuery);
      }
      return createJsonResultSet((JSONArray) toRet, pathList, pathQuery, tagType);
    }

    try {
      return convertToDataClass(tagType, toRet);
    } catch (UnsupportedEncodingException e) {
      throw new DataSourceException("Failed to convert to a data class.", e, DataSourceException.IO_ERROR);
    }
  }

  /**
   * drills down given map by the fields obtained from splitting a query into array via Dots.
   *
   * @param objectToExpand map to drillDown
   * @param dotProperties  an array of Json Object property names
   * @return the value obtained from the chain of indexes in the JSONArray and property names.
   **/
  private Object drillDown(LinkedHashMap objectToExpand, String[] dotProperties) throws DataSourceException {
    int bracketStart = -1, bracketEnd = -1;
    int arrayInd = -1;

    Object currentObject = objectToExpand;

    for (int i = 0; i < dotProperties.length; i++) {
      bracketStart = dotProperties[i].indexOf('[');
      bracketEnd = dotProperties[i].indexOf(']');
      String currentProp = dotProperties[i];
      if (bracketStart != -1) // if these indicators are not negative, it means we have to expect an index
      {
        // A segment like "items[2]" splits into key "items" and index 2.
        arrayInd = Integer.parseInt(dotProperties[i].substring(bracketStart + 1, bracketEnd));
        currentProp = dotProperties[i].substring(0, bracketStart);
      }

      // A missing intermediate value yields "" rather than null.
      if (currentObject == null)
        return "";

      if (!((LinkedHashMap) currentObject).containsKey(currentProp)) {
        // An unknown key on a map with more than one entry falls back to the key "Value".
        if (((LinkedHashMap) currentObject).size() != 1) {
          currentProp = "Value";
        } else {

          boolean foundIt = false;

          // On a single-entry map whose value is a collection, the first element map holding the
          // key is searched instead.
          Object first = (((LinkedHashMap) currentObject).values().iterator()).next();
          if (first instanceof Collection) {

            Iterator iter = ((Collection) first).iterator();
            while (iter.hasNext()) {
              Object elemOn = iter.next();
              if (elemOn instanceof LinkedHashMap && ((LinkedHashMap) elemOn).containsKey(currentProp)) {
                currentObject = (LinkedHashMap) elemOn;
                foundIt = true;
                break;
              }
            }

            if (!foundIt)
              currentProp = "Value";
          }
        }
      }

      currentObject = ((LinkedHashMap) currentObject).get(currentProp);

      // An index on a non-array value is an error, and an index past the end yields "".
      if (!(currentObject instanceof JSONArray) && arrayInd != -1)
        throw new DataSourceException("Property: " + dotProperties[i] + " does not refer to an array!", DataSourceException.INVALID_SELECT);

      if (arrayInd != -1 && arrayInd >= ((JSONArray) currentObject).size())
        return "";

      // we do the following to prevent the need for two separate property fields
      if (arrayInd != -1)
        currentObject = ((JSONArray) currentObject).get(arrayInd);
      else if (currentObject instanceof JSONArray && (i < (dotProperties.length - 1))) {
        // An array in the middle of the path without an index is replaced by its first element,
        // with a warning. An empty one yields null.
        if (((JSONArray) currentObject).size() == 0)
          return null;
        currentObject = ((JSONArray) currentObject).get(0);
        log.warn("Trying to get property" + dotProperties[i + 1] + "from an array with multiple possibilities. Selecting first index of array...");
      }
      // Reset so an index applies only to its own segment.
      arrayInd = -1;
      bracketStart = -1;
      bracketEnd = -1;
    }
    return currentObject;
  }

  /**
   * We have this method here because we need a way to convert the Object input to something readable
   * by the ValueHelpers other than JSONArray
   *
   * @param entity the entity to attempt to convert to a Data Class
   * @return the Data Class version if the entity was convertible
   * @throws java.io.UnsupportedEncodingException
   *
   */

  public Object convertToDataClass(String tagType, Object entity) throws UnsupportedEncodingException {

    Object toRet = entity;
    JSONArray dblist;

    // null stays null. For BITMAP tags a string is taken as Base64 image data and decoded to a
    // stream.
    if (entity == null)
      return null;

    // this is the case for bitmaps given directly as a base64 string
    if (tagType.equals("BITMAP") && entity instanceof String)
      return new ByteArrayInputStream(Base64.decodeBase64(((String) entity).getBytes("UTF-8")));

    if (toRet instanceof JSONArray) {
      dblist = (JSONArray) toRet;

      if (!tagType.equals("BITMAP")) {
        // Outside BITMAP tags, an empty array gives null, ForEach keeps the whole array, and any
        // other tag converts the first element.
        if (dblist.size() <= 0)
          return null;
        if (tagType.equals("ForEach"))
          return dblist;
        else
          return convertToDataClass(tagType, dblist.get(0));
      } else {
        if (((JSONArray) toRet).size() == 0)
          return null;

        // now we have bitmap still as an array
        Object toComp = dblist.get(0);

        // For BITMAP tags the array holds the image. Numbers become bytes, a nested array's
        // numbers become bytes, and a string first element is decoded as Base64. Other element
        // types fall through to the list conversion below.
        if (toComp instanceof Number)
          return numberArrayToByteArray(dblist);
        if (toComp instanceof JSONArray)
          return numberArrayToByteArray((JSONArray) toComp);
        if (toComp instanceof String)
          return new ByteArrayInputStream(Base64.decodeBase64(((String) toComp).getBytes("UTF-8")));
      }
    }

    if (entity instanceof Number)
      return toRet;
    if (toRet instanceof Boolean)
      return toRet;

    if (toRet instanceof String) {
      // Strings that parse as dates become a Date; others are returned unchanged.
      Date toDate = DateConverter.parseDate((String) toRet);
      if (toDate != null) {
        return toDate;
      } else
        return toRet;
    }

    if (toRet instanceof LinkedHashMap) {
      // i.e. if I have object made of objects, where the first one is an array of just 1 value reduce until one object
      // then add that object to the list after reducing further
      while (((toRet instanceof JSONArray) && "ForEach".equals(tagType)) || toRet instanceof LinkedHashMap) {
        Checks.trace();
        if (toRet instanceof JSONArray) {
          toRet = ((JSONArray) toRet).get(0);
        } else if (!((LinkedHashMap) toRet).isEmpty()) {
          Iterator it = ((LinkedHashMap) toRet).values().iterator();
          while (it.hasNext()) {
            toRet = it.next();
            if ((!(toRet instanceof JSONArray) || ((JSONArray) toRet).size() != 0) && toRet != null) {
              break;
            }
          }
        } else {
          return null;
        }
      }
      return toRet; // could all turn out to be NULL.
    }

    if (toRet instanceof int[])
      return toRet;

    if (toRet instanceof byte[])
      return toRet;

    // Remaining lists are converted element by element.
    if (toRet instanceof List) {
      Checks.trace();
      List retList = new ArrayList();
      for (Object item : (List) toRet) {
        retList.add(convertToDataClass(tagType, item));
      }
      return retList;
    }

    // Anything else is returned as its string form.
    return toRet.toString();
  }

  /**
   * Converts a JSON array of numbers into a byte array
   */
  private byte[] numberArrayToByteArray(JSONArray numbers) {
    byte[] bytes = new byte[numbers.size()];
    for (int i = 0; i < numbers.size(); i++) {
      // byteValue keeps only the low 8 bits, so 255 becomes -1 and 300 becomes 44. Every element
      // must be a Number.
      byte elem = ((Number) numbers.get(i)).byteValue();
      bytes[i] = elem;
    }
    return bytes;
  }

  /**
   * See DataSourceResultRow for details. Returns the desired field given by the index, by searching
   * the fieldMap.
   **/
  @Override
  public FieldResult getFieldEx(int i, int mode, String tagType) throws DataSourceException {
    // The index follows the order of getFieldNames().
    return getFieldEx(fieldNames[i], mode, tagType);
  }

  /**
   * See DataSourceResultRow for details. Returns the query used to obtain the JsonResultRow.
   **/
  @Override
  public String getQuery() {
    return (resultSetQuery != null) ? resultSetQuery : query;
  }

  /**
   * See DataSourceResultRow for details. Returns this.query.
   **/
  @Override
  public String getUniquePath() {
    return query;
  }

  /**
   * See DataSourceResultRow for details. Returns the name of the field by accessing the field name
   * array.
   **/
  @Override
  public String getFieldName(int index) {
    // An index past the last field gives null.
    if (index < fieldNames.length)
      return fieldNames[index];
    else
      return null;
  }

  protected JsonResultSet createJsonResultSet(List resultList, List pathList, String query, String tagType) {
    return new JsonResultSet(resultList, pathList, query, tagType);
  }
}
