/*
 * Holds the rows of one query result and turns each raw API record into a ResultRow keyed by the
 * columns SalesForceQueryHelper parsed. addRecord chooses the plain or the aggregate path. Dotted
 * paths are followed through drillDown after resolveFieldPath maps aliases. Scalar values are
 * converted by getFieldValue and parseValue using described field types. Child-relationship values
 * go back to SalesForceQueryHelper.parseResults, so nested result sets are built recursively.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import data.source.QueryResults;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;

/**
 * ResultSet for a query against a SalesForce data provider.
 */
public class SalesForceResultSet implements QueryResults {

	/**
	 * The list of rows associated with this ResultSet.
	 */
	private List rows;
	
	/**
	 * The names of the columns included in this result set.
	 */
	private String[] columns;
	
	/**
	 * The query that was used to create this result set.
	 */
	private String query;
	
	/**
	 * The alias map from the query.
	 */
	private HashMap aliases;
	
	/**
	 * The connection with the salesforce API.
	 */
	private PartnerConnection connection;

	/**
	 * Cached descriptions results for sobjects that we have already accessed.
	 * KEY: A string particular to the object
	 * VALUE: A DescribeSobjectResult
	 */
	private static HashMap describeCache = new HashMap();
	
	/**
	 * size only sets the list's starting capacity, except when count() is the only column. In that
	 * case one row holding size is added, for example {count()=0} for an empty result.
	 */
	public SalesForceResultSet(PartnerConnection connection, String[] columns, HashMap aliases, String query, int size) {
		this.columns = columns;
		this.query = query;
		this.rows = new ArrayList(size);
		this.aliases = aliases;
		
		// Deal with the case of count, since that causes problems
		if (columns.length == 1 && columns[0].toLowerCase().equals("count()")) {
			// This method of evaluation of count will not work
			HashMap values = new HashMap();
			values.put(columns[0], new Integer(size));
			ResultRow row = new ResultRow(values);
			rows.add(row);
		}
		this.connection = connection;
	}

	/*
	 * Adds a row built from the given record.
	 */
	public void addRecord(XmlObject rec) throws DataSourceException {
		// The record's type field selects the path. AggregateResult records are read through exprN
		// names; all other records are read by column name.
		if (((String) rec.getField("type")).equals("AggregateResult")) {
			addAggregateRecord(rec);
			return;
		}
		
		HashMap values = new HashMap();
		for (int i = 0; i < columns.length; i++) {
			String col = columns[i];
			String subQuery = null;
			// The relationship name before the marker is the lookup and row key, and the text
			// after it is the subquery used to parse the nested records.
			if (col.contains("-SUBQUERY-")) {
				subQuery = col.split("-SUBQUERY-")[1];
				col = col.split("-SUBQUERY-")[0];
			}
			Object field = null;
			if (col.contains(".")) {
				field = drillDown(rec, col);
			} else {
				field = getFieldValue(rec, col);
			}

			// An XmlObject here is a nested result, which is accepted only for subquery columns.
			// It is replaced by its own result set.
			if (field instanceof XmlObject) {
				if (subQuery == null) {
					throw new DataSourceException("Subquery was null, could not parse the query results!", 1);
				}
				field = SalesForceQueryHelper.parseResults(connection, (XmlObject)field, subQuery);
			}
			values.put(col, field);
		}
		ResultRow row = new ResultRow(values);
		rows.add(row);
	}

	/*
	 * Adds a row built from an aggregate record; aggregate columns are read
	 * from the exprN fields in the order they appear.
	 */
	private void addAggregateRecord(XmlObject rec) throws DataSourceException {
	    HashMap values = new HashMap();
	    int exprCount = 0;
	    for (int i = 0; i < columns.length; i++) {
		    String col = columns[i];
		    Matcher[] patterns = null;
		    // Unaliased aggregate calls are read as expr0, expr1 and so on in select-list order,
		    // and only those columns advance exprCount. Example: COUNT(Id), MAX(Amount) read expr0
		    // and expr1, while COUNT(Id) cnt was already reduced to cnt.
		    String name = col.toLowerCase();
		    patterns = new Matcher[] { Pattern.compile("count\\s*\\(.*").matcher(name),
		        Pattern.compile("max\\s*\\(.*").matcher(name), Pattern.compile("min\\s*\\(.*").matcher(name),
		        Pattern.compile("count_distinct\\s*\\(.*").matcher(name),
		        Pattern.compile("sum\\s*\\(.*").matcher(name), Pattern.compile("avg\\s*\\(.*").matcher(name) };
		
		    if (patterns[0].matches() || patterns[1].matches() || patterns[2].matches()
		        || patterns[3].matches() || patterns[4].matches() || patterns[5].matches()) { // it was an aggregate
		      col = "expr" + exprCount;
		      exprCount++;
		    }
		
		    Object field = null;
			if (col.contains(".")) {
	            field = drillDown(rec, col);
	        } else {
	            field = getFieldValue(rec, col);
	        }
	        // The row keeps the column text from the query, not the exprN name it was read from.
	        values.put(columns[i], field);
	    }

	    ResultRow row = new ResultRow(values);
	    rows.add(row);
    }

	/**
	 * Since some queries use aliases for objects we need to define the actual
	 * object this represents.
	 * @return A new field path string if one was needed.
	 */
	private String resolveFieldPath(String fieldPath) {
		// Only the first segment is checked against the alias map. Example: a.Owner.Name with
		// {a=Account} becomes Account.Owner.Name.
		String[] parts = fieldPath.split("\\.");
		if (parts.length == 1) {
			return parts[0];
		} else {
			if (aliases.containsKey(parts[0])) {
				parts[0] = (String) aliases.get(parts[0]);
			}

			String rhs = resolveFieldPath(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				rhs += "." + parts[i];
			}
			 
			return rhs;
		}
	}

	private DescribeSObjectResult describeObject(String type) {
		// The cache is static, so each type is described once and shared by every result set.
		if (describeCache.containsKey(type)) {
			return (DescribeSObjectResult) describeCache.get(type);
		} else {
			DescribeSObjectResult descResult = null;
			try {
				descResult = connection.describeSObject(type);
			} catch (ConnectionException e) {
				Checks.unexpected();
			}
			describeCache.put(type, descResult);
			return descResult;
		}
	}

	private Object drillDown(XmlObject rec, String col) throws DataSourceException {
		if (!col.contains(".")) {
			return getFieldValue(rec, col);
	
		} else {
			// A leading segment that equals the record's own type is dropped. Otherwise it names a
			// relationship whose nested object holds the rest of the path. Example:
			// Account.Owner.Name on an Account record becomes Owner.Name, and then Name is read
			// from the Owner object.
			col = resolveFieldPath(col);
			String type = (String) rec.getField("type");
			String[] fieldPath = col.split("\\.");
			if (fieldPath[0].equals(type)) {
				// If this is the type then we don't need to do this part.
				col = fieldPath[1];
				for (int j = 2; j < fieldPath.length; j++) {
					col = col + "." + fieldPath[j];
				}
				return drillDown(rec, col);
			} else {
				XmlObject subobject = (XmlObject) getFieldValue(rec, fieldPath[0]);
	
				col = fieldPath[1];
				for (int j = 2; j < fieldPath.length; j++) {
					col = col + "." + fieldPath[j];
				}
				// A missing related object ends the path with null instead of recursing.
				if (subobject == null) {
					return null;
				}
				return drillDown(subobject, col);
			}
		}
	}

	private Object getFieldValue(XmlObject rec, String col) throws DataSourceException {
		Object field;
		DescribeSObjectResult descResult = describeObject((String) rec.getField("type"));
		field = rec.getField(col);

		Field col_description = null;
		// A name that is not found among the described fields returns the raw value unconverted.
		// Relationship objects and subquery results reach the caller this way.
		Field[] fields = descResult.getFields();
		for (int j = 0; j < fields.length; j++) {
			if (fields[j].getName().equals(col)) {
				col_description = fields[j];
				break;
			} else if (j == fields.length - 1) {
				// in this case it isn't a field we know, so just return the
				// field.
				return field;
			}
		}

		if (field == null) {
			return null;
		}

		if (col_description == null) {
		    Checks.unexpected();
        }
		Object type = col_description.getType();
		if (type == null) {
			type = "string";
		}
		try {
			// The FieldType's text selects a branch in parseValue. Any parse failure is reported
			// as error code 5 with the value and the type.
			field = parseValue(type.toString(), field.toString());
		} catch (Exception e1) {
			throw new DataSourceException("Unable to parse object: " + field.toString() + 
					", to type: " + type.toString(), 5);
		}
		return field;
	}

	/**
	 * Numbers, booleans, bytes and base64 become Java values, and the two date types become Dates;
	 * text-like types keep the string. Example: _int with 42 gives Integer 42, and currency or
	 * percent give a Double.
	 */
	private Object parseValue(String type, String val) throws ParseException {
		if (type.equals("string")) {
			return val;
		} else if (type.equals("_int")) {
			return Integer.valueOf(val);
		} else if (type.equals("_double")) {
			return Double.valueOf(val);
		} else if (type.equals("base64")) {
			byte[] data = DatatypeConverter.parseBase64Binary(val);
			return data;
		} else if (type.equals("_boolean")) {
			return Boolean.valueOf(val);
		} else if (type.equals("byte")) {
			return Byte.valueOf(val);
		} else if (type.equals("date")) {
			// Date-only values are parsed in the default time zone. The datetime branch reads UTC
			// with a literal Z.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			return format.parse(val);
		} else if (type.equals("datetime")) {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(val);
		} else if (type.equals("currency")) {
			return Double.valueOf(val);
		} else if (type.equals("time")) {
			return val;
		} else if (type.equals("percent")) {
			return Double.valueOf(val);
		} else if (type.equals("address")) {
			return val;
		} else if (type.equals("anyType")) {
			return val;
		} else if (type.equals("calculated")) {
			return val;
		} else if (type.equals("combobox")) {
			return val;
		} else if (type.equals("datacategorygroupreference")) {
			return val;
		} else if (type.equals("email")) {
			return val;
		} else if (type.equals("encryptedstring")) {
			return val;
		} else if (type.equals("id")) {
			return val;
		} else if (type.equals("location")) {
			return val;
		} else if (type.equals("masterrecord")) {
			return val;
		} else if (type.equals("multipicklist")) {
			return val;
		} else if (type.equals("phone")) {
			return val;
		} else if (type.equals("picklist")) {
			return val;
		} else if (type.equals("reference")) {
			return val;
		} else if (type.equals("textarea")) {
			return val;
		} else if (type.equals("url")) {
			return val;
		}
		Checks.unexpected();
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see data.source.QueryResults#getSize()
	 */
	@Override
	public int getSize() {
		return this.rows.size();
	}

	/*
	 * (non-Javadoc)
	 * @see data.source.QueryResults#getRow(int)
	 */
	@Override
	public ResultRow getRow(int index) {
		// List.get throws IndexOutOfBoundsException for any index outside 0 to getSize()-1.
		return (ResultRow)rows.get(index);
	}
}
