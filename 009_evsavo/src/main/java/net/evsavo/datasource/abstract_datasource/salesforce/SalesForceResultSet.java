package net.evsavo.datasource.abstract_datasource.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.evsavo.datasource.abstract_datasource.DataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;

/**
 * Holds the rows of one SOQL query as SalesForceRow maps keyed by field name. Values are converted
 * using describeSObject metadata, which is fetched once per object type and kept in metadataHash.
 */
public class SalesForceResultSet implements DataSourceResultSet {

	private List<SalesForceRow> records;
	private String[] fields;
	private String query;
	private HashMap<String, String> tableAliases;
	private PartnerConnection connection;
	//Helper class containing special queries
	private SalesForceQueryHelper queryHelper;
	//This is the sf metadata (this is information about the salesforce data in the database)
	//This maps the type to its metadata typically
	// (e.g. Customer__c -> fields: [{name: customerId}, {name: orderID}))
	private HashMap<String, DescribeSObjectResult> metadataHash;
	
	/**
	 * Construcor
	 * @param conn
	 * @param fields fields in result set
	 * @param tableAlias map of table aliaas
	 * @param query query string
	 * @param recordCount number of records
	 * @param queryHelper helper for special query types
	 */
	public SalesForceResultSet(PartnerConnection conn,
			String[] fields,HashMap<String, String> tableAlias, 
			String query, int recordCount, SalesForceQueryHelper queryHelper) {
		this.fields = fields;
		this.query = query;
		// recordCount only sizes the list; addRecord fills it. The one exception is a count()
		// query, which gets its single row here.
		records = new ArrayList<SalesForceRow>(recordCount);
		this.tableAliases = tableAlias;
		this.metadataHash = new HashMap<String, DescribeSObjectResult>();
		this.queryHelper=queryHelper;
		//A count() query has a single row holding the record count
		if(fields.length == 1 && fields[0].toLowerCase().equals("count()")) {
			HashMap<String, Object> countMap = new HashMap<String, Object>();
			// The count is stored under the field name as written, so "COUNT()" stays the key even
			// though the match ignores case.
			countMap.put(fields[0], new Integer(recordCount));
			records.add(new SalesForceRow(countMap));
		}
		this.connection = conn;
	}
	
	
	/**
	 * Construcor
	 * @param conn
	 * @param fields fields in result set
	 * @param tableAlias map of table aliaas
	 * @param query query string
	 * @param recordCount number of records
	 * @param queryHelper helper for special query types
	 * @param metadataHash metadata for table specified in the from statement of the query
	 */
	public SalesForceResultSet(PartnerConnection conn,
			String[] fields,HashMap<String, String> tableAlias, 
			String query, int recordCount, SalesForceQueryHelper queryHelper, HashMap<String, DescribeSObjectResult> metadataHash) {
		this.fields = fields;
		this.query = query;
		records = new ArrayList<SalesForceRow>(recordCount);
		this.tableAliases = tableAlias;
		this.queryHelper=queryHelper;
		// The caller's map is used as is, so metadata fetched later by getMetadata is added to
		// that same map.
		this.metadataHash = metadataHash;
		//A count() query has a single row holding the record count
		if(fields.length == 1 && fields[0].toLowerCase().equals("count()")) {
			HashMap<String, Object> countMap = new HashMap<String, Object>();
			countMap.put(fields[0], new Integer(recordCount));
			records.add(new SalesForceRow(countMap));
		}
		this.connection = conn;
	}
	
	
	/**
	 * Allows you to add a record to the result set. Will parse the XMLObject for its fields.
	 * @param object
	 * @throws DataSourceException
	 */
	public void addRecord(XmlObject object) throws DataSourceException {
		// Every record must carry a "type" field, or this line throws a NullPointerException. The
		// comparison is exact and case-sensitive.
		if(object.getField("type").equals("AggregateResult")) {
			//Case we have a result for a query such as:
			//SELECT DAY_ONLY(CreatedDate), Count(Id) from Lead group by DAY_ONLY(CreatedDate)
			addAggregateResultRecord(object);
			return;
		}
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		for(int i = 0; i < fields.length; i++) {
			String currField = fields[i];
			String queryID = null;
			//Subquery check
			if(currField.contains("-SUBQUERY-")) {
				//Each query executed in the subquery section has a unique identifier(queryID) that we recorded in the 
				//select statement of the query, we use this to find the proper payload
				queryID = currField.split("-SUBQUERY-")[1];
				currField = currField.split("-SUBQUERY-")[0];
			}
			Object returnedField = null;
			//Cases we need to drill down! (or need the attributes of a subquery)
			if(currField.contains(".")) {
				returnedField = drillDown(object, currField);
			} else {
				returnedField = getField(object, currField);
			}
			if(returnedField instanceof XmlObject) {
				//Case we are in a subquery!
				if(queryID == null) {
					// A nested result is only readable through its queryID, so a nested object
					// without one cannot be matched to its payload.
					throw new DataSourceException("Subquery was null, could not parse the query results!", DataSourceException.INVALID_SELECT);
				}
				XmlObject subObject = (XmlObject)returnedField;
				returnedField = queryHelper.buildResultSetForSubquery(connection, subObject, queryID, metadataHash);
			}
			// The key has no -SUBQUERY- suffix, so two entries that differ only by queryID
			// overwrite each other.
			fieldMap.put(currField, returnedField);
		}
		SalesForceRow row = new SalesForceRow(fieldMap);
		records.add(row);
	}
	
	/**
	 * For a query such as:
	 * 					SELECT DAY_ONLY(CreatedDate), Count(Id) from Lead group by DAY_ONLY(CreatedDate)
	 * the results are returned in a Aggregate Result query object. Note that there are no field names returned
	 * like the regular type, for example:
	 * 	<records xsi:type="QueryResult">
	 * 	<records xsi:type="sf:AggregateResult"> <--outter most tag
     *  	<sf:expr0 xsi:type="xs:dateTime">2014-12-02T07:00:00.000Z</sf:expr0> <-- order returned corresponds with the order in the query
     *  	<sf:expr1 xsi:type="xs:double">2.0</sf:expr1>
	 * 	</records>
	 * 	<records xsi:type="sf:AggregateResult">
     *  	<sf:expr0 xsi:type="xs:dateTime">2014-12-02T07:00:00.000Z</sf:expr0>
     *  	<sf:expr1 xsi:type="xs:double">13.0</sf:expr1>
	 * 	</records>
	 * 	<records xsi:type="sf:AggregateResult">
     *  	<sf:expr0 xsi:type="xs:dateTime">2015-03-12T07:00:00.000Z</sf:expr0>
     *  	<sf:expr1 xsi:type="xs:double">1.0</sf:expr1>
	 * 	</records>
	 * @param object
	 * @throws DataSourceException
	 */
	private void addAggregateResultRecord(XmlObject object) throws DataSourceException {
		Object returnedField = null;
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		// This matches any field containing "(", such as "count(id)" or "day_only(createddate)".
		// These are renamed expr0, expr1 and so on, in select order, to match the tags of the
		// result. exprCount only advances on matched fields, so plain grouped fields do not shift
		// the numbering.
		Pattern p = Pattern.compile(".*\\s*\\(.*");
		//Have to set a unique name for each of the fields, ex. expr0, expr1, expr2
		int exprCount = 0;
		for(int i = 0; i < fields.length; i++) {
			String currField = fields[i];
			String lowerCaseField = currField.toLowerCase();
			returnedField = null;
			//set name
			if(p.matcher(lowerCaseField).matches()) {
				currField = "expr"+exprCount;
				exprCount ++;
			}
			if(currField.contains(".")) {
				returnedField = drillDown(object, currField);
			} else {
				returnedField = getField(object, currField);
			}
			//The returned field for a query such as:
			//SELECT DAY_ONLY(CreatedDate), Count(Id) from Lead group by DAY_ONLY(CreatedDate)
			//returns the dates in a big long dateTime form. We want to return the date in the version
			//returned by SOQL, ex. "2015-12-14"
			if(returnedField instanceof Date) {
				//If this is the date_only call 
				if(lowerCaseField.contains("day_only")) {
					 // castField reads a datetime in UTC. Formatting in UTC therefore returns the
					 // date digits as sent, e.g. "2014-12-02T07:00:00.000Z" becomes "2014-12-02".
					 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					 sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					 returnedField = sdf.format(returnedField);
				}
			}
			// The value is stored under the field as selected, not under exprN. Passing fields to
			// the row keeps getFieldNames in select order.
			fieldMap.put(fields[i], returnedField);
		}
		SalesForceRow row = new SalesForceRow(fieldMap, fields);
		records.add(row);
	}

	/**
	 * Function to remove any table aliases from the field string (for use when drilling down into relationship queries ex. SELECT Account.Name FROM Contact).
	 * Note: The parameter for this would have to be... Contact.Account.Name or (Contact).Account.Name in that order.
	 * @param fieldString
	 */
	private String removeAliases(String fieldString){
		// With aliases {c -> Contact}, "c.Account.Name" becomes "Contact.Account.Name". Only the
		// first token is looked up. The recursion resolves the first token again if an alias value
		// itself contains dots.
		String[] tokens = fieldString.split("\\.");
		if(tokens.length == 1) return tokens[0];
		if(tableAliases.containsKey(tokens[0])) {
			//get the name this was aliased as
			tokens[0] = tableAliases.get(tokens[0]);
		}
		//Build unriddled String
		String currField = removeAliases(tokens[0]);
		for(int i = 1; i < tokens.length; i++) {
			currField = currField+ "." + tokens[i] ;
		}
		return currField;
	}
	
	/**
	 * Gets the metadata for a specific type. Parameter type is the name
	 * of the salesforce object. EX. Customer__c for a Customer table.
	 * @param type
	 * @return
	 * @throws DataSourceException 
	 */
	private DescribeSObjectResult getMetadata(String type) throws DataSourceException {
		// Each type is described at most once per map. On a ConnectionException nothing is cached.
		if(metadataHash.containsKey(type)) {
			return metadataHash.get(type);
		}
		DescribeSObjectResult sf_meta;
		try {
			sf_meta = connection.describeSObject(type);
		} catch (ConnectionException e) {
			throw new DataSourceException("An error occured connecting to salesforce.", e, DataSourceException.UNKNOWN);
		}
		//Put metadata in hash to reuse too often used metadata
		metadataHash.put(type, sf_meta);
		return sf_meta;
	}
	
	/**
	 * Function to drill down as far as necessary into "object" to get a field object, only works now with
	 * relationship queries such as SELECT Account.Name FROM Customer (note this only works for PARENT relationships).
	 * Note: The parameter for this would have to be... Contact.Account.Name or (Contact).Account.Name in that order.
	 * @param object
	 * @param fieldString
	 * @throws DataSourceException 
	 */
	private Object drillDown(XmlObject object, String fieldString) throws DataSourceException {
		if(!fieldString.contains(".")) return getField(object, fieldString);
		//unriddle the string
		fieldString = removeAliases(fieldString);
		// The first path segment is compared case-sensitively with this record's own type.
		String type = (String)object.getField("type");
		//Note: counterintuitively, sometimes you will start with the parent! EX:
		//	<sf:records xsi:type="sf:ContentDocumentLink">
		//		<sf:ContentDocument xsi:type="sf:ContentDocument">
		//			<sf:LatestPublishedVersionId xsi:type="xsd:string">068L0000000n04MIAQ</sf:LatestPublishedVersionId>
		//		</sf:ContentDocument>
		//	</sf:records>
		// <select><ContentDocument.LatestPublishedVersionId from ContentDocumentLink
		String[] args = fieldString.split("\\.");
		String currType = args[0];
		//Case where we start with the parent!
		if(currType.equals(type)) {
			//currType is the parent
			String parsedFieldString = args[1];
			for(int i = 2; i < args.length; i++) {
				parsedFieldString = parsedFieldString + "." + args[i];
			}
			return drillDown(object, parsedFieldString);
		}
		//get field equal to currType (Case where parent is not the first)
		XmlObject currTypeObject = (XmlObject)getField(object,currType);
		String parsedFieldString = args[1];
		for(int i = 2; i < args.length; i++) {
			parsedFieldString = parsedFieldString + "." + args[i];
		}
		//Handle cases when currTypeObject is null!
		if(currTypeObject == null) {
			return null;
		}
		//recurse
		return drillDown(currTypeObject, parsedFieldString);
	}

	/**
	 * Gets a specific field from a Soap document Object. It first checks to see if the field exists.
	 * If the field exists it will attempt to cast it to its datatype. 
	 * @param object
	 * @param fieldName
	 * @return an object, should be a String, int, etc. (can cast as needed)
	 * @throws DataSourceException
	 *            
	 */
	private Object getField(XmlObject object, String fieldName) throws DataSourceException {
		//Metadata for a custom salesforce table (specified in from statement of query)
		DescribeSObjectResult sf_meta = getMetadata((String)object.getField("type"));
		Object retField = object.getField(fieldName); //this is a SoapElement (object)
	
		Field fieldMetadata = null;
		//loop over fields and find the one with name=parameter fieldName
		Field[] fields2 = sf_meta.getFields();
		//Handle cases where field does not exist for some reason!
		for (int i = 0; i < fields2.length; i++) {
			Field f_meta = fields2[i];
			if(f_meta.getName().equals(fieldName)) {
				fieldMetadata = f_meta;
				break;
			} else if(i == fields2.length-1) {
				return retField;
			}
		}
		if(retField == null) return null;
		// The FieldType constant name, e.g. "_int", "_double" or "string", is what castField
		// switches on.
		String datatype = getFieldTypeFromMetadata(fieldMetadata).toString();
		try {
			retField = castField(datatype, retField.toString());
		} catch (Exception e) {
			// Any conversion failure, such as a NumberFormatException or ParseException, becomes
			// error code 5.
			throw new DataSourceException("Unable to parse object: "+retField.toString() + ", to type: "+datatype, DataSourceException.ILLEGAL_VAR);
		}
		return retField;
	}

	
	//get the field type from the metadata, string if there is no metadata
	private FieldType getFieldTypeFromMetadata(Field fieldMetadata) {
		FieldType fieldMetaType;
		if(fieldMetadata == null) {
			//The case where we have that weird id for the id map
			//The cases we take this path also can incude a null field (example below fields[0]):
			//	15:21:22,540 DEBUG XPathDataResults.parseCall (963) - UniqueName=dataroot.result[0]
			//	15:21:22,541 DEBUG XPathDataResults.parseCall (963) - Name=records
			//	15:21:22,541 DEBUG XPathDataResults.parseCall (963) - Field value=null
			//	15:21:22,546 DEBUG XPathDataResults.parseCall (963) - Unable to parse: null to type: null
			Diagnostics.throwIfDebug();
			// Without metadata the value passes through as text.
			fieldMetaType = FieldType.string;
		} else {
			fieldMetaType = fieldMetadata.getType();
		}
		return fieldMetaType;
	}


	/**
	 * Casts the String "field" to its proper Soap type (using the exact strings in the xsd schema where soap types are defined).
	 * The complete list of types can be found in the salesforce.xsd document.
	 * @param type
	 * @param field
	 * @return
	 * @throws NumberFormatException
	 * @throws ParseException 
	 */
	private Object castField(String type, String field) throws ParseException {
		// Keys are FieldType constant names. Currency and percent become Double, time is read as
		// a UTC clock time, and "date" is read as yyyy-MM-dd in the default time zone.
		if(type.equals("string")) {
			return field;
		} 
		if(type.equals("_int")) {
			return Integer.valueOf(field);
		} 
		if(type.equals("_double")) {//for some reason, for a float would it write _double as the type...
			return Double.valueOf(field);
		} 
		if(type.equals("base64")){
			return DatatypeConverter.parseBase64Binary(field);
		}
		if(type.equals("_boolean")) {
			return Boolean.valueOf(field);
		} 
		if(type.equals("byte")) {
			return Byte.valueOf(field);
		} 
		if(type.equals("date")){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			return formatter.parse(field);
		}
		if(type.equals("datetime")) {
			//Note: the extra pattern "'Z'" is necessary 
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// The time is read in UTC. A value without exactly three fraction digits fails to parse.
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formatter.parse(field);
		}
		if(type.equals("currency")) {
			return Double.valueOf(field);
		}
		if(type.equals("time")) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formatter.parse(field);
		}
		if(type.equals("percent")) {
			return Double.valueOf(field);
		} 
		if(type.equals("address")){
			return field;
		}
		if(type.equals("anyType")) {
			return field;
		}
		if(type.equals("calculated")) {
			return field;
		}
		if(type.equals("combobox")) {
			return field;
		}
		if(type.equals("datacategorygroupreference")) {
			return field;
		}
		if(type.equals("email")) {
			return field;
		}
		if(type.equals("encryptedstring")) {
			return field;
		}
		if(type.equals("id")) {
			return field;
		}
		if(type.equals("location")) {
			return field;
		}
		if(type.equals("masterrecord")) {
			return field;
		}
		if(type.equals("multipicklist")) {
			return field;
		}
		if(type.equals("phone")) {
			return field;
		}
		if(type.equals("picklist")) {
			return field;
		}
		if(type.equals("reference")) {
			return field;
		}
		if(type.equals("textarea")) {
			return field;
		}
		if(type.equals("url")) {
			return field;
		}
		//if we got here we have an issue because we didnt match any type
		Diagnostics.throwIfDebug();
		// An unmatched type leaves null in the row, so the value is lost.
		return null;
	}

	public String[] getFields() {
		return this.fields;
	}

	/**
	 * @return the complete map of table aliases
	 */
	public HashMap<String, String> getTableAliases() {
		return tableAliases;
	}
	
	@Override
	public SalesForceRow getRow(int num) {
		// An index past the end returns null, but a negative index throws
		// IndexOutOfBoundsException.
		if(records.size() > num) {
			return records.get(num);
		}
		return null;
	}

	@Override
	public int getSize() {
		return records.size();
	}
	
	@Override
	public List getRows() {
		// This is the live list; changes made by the caller affect this result set.
		return records;
	}

	@Override
	public String getQuery() {
		return query;
	}
	
	public HashMap<String, DescribeSObjectResult> getMetadataHash() {
		return metadataHash;
	}
}
