package net.evsavo.datasource.abstract_datasource.salesforce;

import java.util.HashMap;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;

/**
 * One result row: values keyed by field name, as built by SalesForceResultSet.
 */
public class SalesForceRow extends DataSourceResultRow{

	private HashMap<String, Object> fields;
	//Array with names of fields
	private String[] fieldStrs = null;
	
	/**
	 * Abstract representation of a salesforce result row
	 * @param fields fields in result set (map of string[fieldName] -> Object[Date/int/string/double/, etc]
	 */
	public SalesForceRow(HashMap<String, Object> fields) {
		this.fields = fields;
	}
	
	/**
	 * Abstract representation of a salesforce result row
	 * @param fields fields in result set (map of string[fieldName] -> Object[Date/int/string/double/, etc]
	 * @param fieldStrs the names of the fields in the result set
	 */
	public SalesForceRow(HashMap<String, Object> fields, String[] fieldStrs) {
		this.fields = fields;
		this.fieldStrs = fieldStrs;
	}

	@Override
	public FieldResult getFieldEx(String s, int index, String tagType) throws DataSourceException {
		// The mode is only handed on. A key with a null value returns null, but an absent key throws.
		if(!fields.containsKey(s)) {
			throw new DataSourceException("Field: "+s+" does not exist in the result set!", DataSourceException.ILLEGAL_VAR);
		}
	return new FieldResult(fields.get(s), index);
	}

	@Override
	public FieldResult getFieldEx(int field, int index, String tagType) throws DataSourceException {
		return getFieldEx(getFieldName(field), index, tagType);
	}

	@Override
	public Object getValue(int index, String tagType) {
		//Not implemented/Shouldn't ever need to be used
		return null;
	}

	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public String getUniquePath() {
		return "";
	}

	@Override
	public String[] getFieldNames() {
		//If we have the fieldStr then them
		if(fieldStrs != null) {
			return fieldStrs;
		}
		Object[] fields_objarr = fields.keySet().toArray();
		String[] fields_arr = new String[fields_objarr.length];
		//Go to String array;
		for(int i = 0; i < fields_objarr.length; i++) {
			fields_arr[i] = ((String)fields_objarr[i]);
		}
		return fields_arr;
	}

}
