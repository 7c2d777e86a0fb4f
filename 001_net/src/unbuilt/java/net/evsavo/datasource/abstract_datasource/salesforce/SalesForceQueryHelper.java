/*
 * Runs query text through a PartnerConnection and turns the returned records into a
 * SalesForceResultSet. The select list is parsed by parseSelectColumns and the FROM-clause aliases
 * by parseAliases, and both find the outer FROM through findFromIndex. The result set then reads
 * each record's columns and calls parseResults for nested subquery results. substituteVariables is
 * a separate step that builds query text from literal parts and values.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import datasource.DataSource;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;

import org.apache.commons.lang.ArrayUtils;

/**
 * Query helper for SalesForce datasources.
 */
public class SalesForceQueryHelper implements DataSource {
	
	private PartnerConnection connection;
	
	public SalesForceQueryHelper(PartnerConnection connection){
		this.connection = connection;
	}

	/**
	 * Parts and objects are interleaved, so parts must hold exactly one more entry than objects,
	 * because parts[i+1] and the last part are read. A value is typed only once the text so far
	 * contains " where "; before that it is appended raw. Example: parts {"SELECT Id FROM Account
	 * WHERE Name = ", ""} with the object 12 gives "...WHERE Name = 12", and with "it's" gives
	 * "...WHERE Name = 'it\'s'".
	 */
	@Override
	public String substituteVariables(String[] parts, Object[] objects) {
        String newSQL = "";

        for (int i = 0; i < objects.length; i++) {
            newSQL += parts[i];
            String obj = objects[i] == null ? "" : objects[i].toString();
            boolean whereClause = newSQL.toLowerCase().indexOf(" where ") != -1;
            // The value counts as quoted when the text ends with a single quote and the next part
            // starts with one. It then sits inside a literal the caller already wrote, so it is
            // only escaped.
            boolean quotes = (newSQL.length() > 0 && newSQL.charAt(newSQL.length()-1) == '\'' && parts[i+1].length() > 0 && parts[i+1].charAt(0) == '\'');
        	if (whereClause && !quotes) {
	    		// Check if a boolean
	    		if(obj.equals(Boolean.TRUE.toString()) || obj.equals(Boolean.FALSE.toString()))
	    			newSQL += obj;
	    		// Check if an int
	    		else try {
	    			Integer.parseInt(obj);
	    			newSQL += obj;
	    		} catch(Exception e){
	    			// Check if a double
	    			try {
	    				Double.parseDouble(obj);
	    				newSQL += obj;
	    			} catch(Exception ex){
	    				// Check if a date
	    				try {
	    					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	    					ParsePosition pos = new ParsePosition(0);
	    					// Only a full-length match of the pattern counts as a date. A partial
	    					// parse becomes a ParseException, so the value falls through to the
	    					// string case.
	    					if (format.parse(obj, pos) == null || pos.getIndex() != obj.length())
	    						throw new ParseException(obj, pos.getErrorIndex());
	    					newSQL += obj;
	    				} catch(Exception p){
	    					// IT is a string, escape it and add quotes
	    					obj = "\'" + escapeLiteral(obj) + "\'";
	    					newSQL += obj;
	    				}
	    			}
	    		}
	    	} else if (quotes)
	    		newSQL += escapeLiteral(obj);
	    	else
	    		newSQL += obj;
        }

    	newSQL += parts[parts.length - 1];
        return newSQL;
	}

	private static String escapeLiteral(String value) {
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added before each quote would be doubled as well. Example: a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SalesForceResultSet getQueryResults(final String tableName) throws DataSourceException {
		// The tableName argument holds the full query text. An empty result returns early with no
		// rows, except that a lone count() column still gets one row with the value 0 from the
		// constructor.
		boolean done = false;
		QueryResult query;
		try {
			query = connection.query(tableName);
			if (query.getSize() == 0) {
				return new SalesForceResultSet(connection, SalesForceQueryHelper.parseSelectColumns(tableName), parseAliases(tableName), tableName, 0);
			}
			com.sforce.soap.partner.sobject.SObject[] records = query.getRecords();
			// Calls queryMore with the locator until isDone reports true, and appends each batch,
			// so every record is in memory before any row is built.
			while (!done) {
				if (query.isDone()) {
	                done = true;
	            } else {
	                query = connection.queryMore(query.getQueryLocator());
	                records = (SObject[]) ArrayUtils.addAll(records, query.getRecords());
	            }
			}
			String[] parts = SalesForceQueryHelper.parseSelectColumns(tableName);
			HashMap aliases = parseAliases(tableName);
			SalesForceResultSet result = new SalesForceResultSet(connection, parts, aliases, tableName, query.getSize());
			for (int i = 0; i < records.length; i++) {
				result.addRecord(records[i]);
			}
			return result;
		} catch (ConnectionException e) {
			throw new DataSourceException("Could not evaluate the query: " + tableName, 1);
		}
	}
	
	/**
	 * Creates a new result set based on a set of XmlObject records.
	 * @param connection The connection with the salesforce API.
	 * @param record A set of records, or a single record (if this is a subquery)
	 * @param query The query that created the records associated with these objects.
	 * @throws DataSourceException
	 */
	public static SalesForceResultSet parseResults(PartnerConnection connection, XmlObject record, String query) throws DataSourceException {
		String[] parts = SalesForceQueryHelper.parseSelectColumns(query);
		HashMap aliases = parseAliases(query);
		SalesForceResultSet result = new SalesForceResultSet(connection, parts, aliases, query, 1);
		// Parse this as the query records
		Iterator iter = record.getChildren();
		while (iter.hasNext()) {
			XmlObject rec = (XmlObject) iter.next();
			if (rec.getName().getLocalPart().equals("records")) {
				result.addRecord(rec);
			}
		}
		return result;
	}

	/*
	 * Maps the aliases declared in the FROM clause to the object names they stand for.
	 */
	private static HashMap parseAliases(String query) {
		HashMap aliases = new HashMap();
		// One is subtracted so that fromIndex points at the character before from. Adding 5 then
		// skips that character plus the four letters.
		int fromIndex = findFromIndex(query) - 1;
		int whereIndex = query.toLowerCase().indexOf(" where ", fromIndex);
		int whereStartIndex = query.toLowerCase().indexOf(" where(", fromIndex);
	
		int groupBy = query.toLowerCase().indexOf(" group by ", fromIndex);
		int havingIndex = query.toLowerCase().indexOf(" having ", fromIndex);
		int orderBy = query.toLowerCase().indexOf(" order by ", fromIndex);
		int limit = query.toLowerCase().indexOf(" limit ", fromIndex);
		int offset = query.toLowerCase().indexOf(" offset ", fromIndex);
		int update = query.toLowerCase().indexOf(" update viewstat", fromIndex);
		int endIndex = -1;
		// The first keyword found in this fixed priority list ends the object list, whichever of
		// them comes first in the text.
		if (whereIndex != -1) {
			endIndex = whereIndex;
		} else if (whereStartIndex != -1) {
			endIndex = whereStartIndex;
		} else if (groupBy != -1) {
			endIndex = groupBy;
		} else if (havingIndex != -1) {
			endIndex = havingIndex;
		} else if (orderBy != -1) {
			endIndex = orderBy;
		} else if (limit != -1) {
			endIndex = limit;
		} else if (offset != -1) {
			endIndex = offset;
		} else if (update != -1) {
			endIndex = update;
		}
	
		String fieldStr = "";
		if (endIndex == -1) {
			fieldStr = query.substring(fromIndex+5).trim();
		} else {
			fieldStr = query.substring(fromIndex + 5, endIndex).trim();
		}
		// Each comma-separated entry that contains a space is read as an object followed by its
		// alias. Example: FROM Account a gives {a=Account}; entries without a space add nothing.
		String[] fields = fieldStr.split(",");
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].trim();
			if (field.contains(" ")) {
				String[] parts = field.split("\\s");
				if (parts.length != 2) {
					Checks.unexpected();
				}
				aliases.put(parts[1], parts[0]);
			}
		}
	
		return aliases;
	}

	/**
	 * Counts parentheses so that a from inside a subquery is skipped. The word must have no
	 * letter, digit, underscore or dot before it and no letter, digit or underscore after it, so
	 * fromDate or x.from do not match. A from at the very start or the very end of the text never
	 * matches.
	 */
	private static int findFromIndex(final String query) {
		char[] chars = query.toLowerCase().toCharArray();
		// Need to look for the appropriate from for the outer query.
		int numOpenBrackets = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '(') {
				numOpenBrackets++;
			} else if (chars[i] == ')') {
				numOpenBrackets--;
			} else if (numOpenBrackets == 0) {
				// check for from
				if (chars[i] == 'f' && chars.length > i + 4 && i > 0 && !Character.isLetterOrDigit(chars[i - 1]) && chars[i - 1] != '_' && chars[i - 1] != '.') {
					if (chars[i + 1] == 'r' && chars[i + 2] == 'o' && chars[i + 3] == 'm' && !Character.isLetterOrDigit(chars[i + 4]) && chars[i + 4] != '_') {
						return i;
					}
				}
			}
		}
		// Shouldn't ever get to here
		Checks.unexpected();
		return -1;
	}

	private static String[] parseSelectColumns(final String query) {
		int fromIndex = findFromIndex(query);
		String s = query;
		// Searching from index 5 skips the outer select at the start, so any hit before FROM
		// belongs to a subquery in the select list.
		int selectIndex = query.toLowerCase().trim().indexOf("select", 5);
	
		// Want to convert subqueries to single objects for parsing
		List parts = new ArrayList();
		while (selectIndex != -1 && selectIndex < fromIndex) {
			// There is a subquery
			// Need to replace it
			selectIndex = s.toLowerCase().lastIndexOf('(', selectIndex);
			int endIndex = s.toLowerCase().indexOf(')', selectIndex);
			String subQuery = null;
			if (selectIndex != -1 && endIndex != -1) {
				subQuery = s.substring(selectIndex+1, endIndex);
			} else {
				break;
			}
	
			if (subQuery != null) {
				// The first word after from becomes the column key. Example: (SELECT Name FROM
				// Contacts) is recorded as Contacts-SUBQUERY-SELECT Name FROM Contacts and then
				// cut out of s.
				String fromPart = subQuery.substring(subQuery.toLowerCase().indexOf("from") + 4).trim().split("\\s+")[0];
				parts.add(fromPart + "-SUBQUERY-" + subQuery);
				String rhs = s.substring(0, selectIndex);
				String lhs = s.substring(endIndex + 1);
				s = rhs + lhs;
				selectIndex = s.toLowerCase().indexOf("select", selectIndex);
				// Cutting the subquery shifts positions, so the outer FROM is located again before
				// the loop test compares against it.
				fromIndex = findFromIndex(s);
			}
		}
	
		fromIndex = findFromIndex(s);
		s = s.substring(s.toLowerCase().indexOf("select") + 6, fromIndex).trim();
		String[] cols = s.split(",");
		for (int i = 0; i < cols.length; i++) {
			String col = cols[i];
			int commaIndex = col.indexOf(',');
			if (commaIndex != -1) {
				col = col.substring(0, commaIndex);
			}
			col = col.trim();
			
			// A column that contains a space is read as an expression followed by an alias, and
			// the alias is kept. Example: COUNT(Id) cnt yields cnt.
			if (col.contains(" ")) {
				col = col.split(" ")[1];
			}
			// A removed subquery leaves an empty entry, as in "SELECT Id,  FROM Account", and that
			// entry is dropped here. Subquery columns therefore come before the plain ones in the
			// returned array.
			if (col.equals("")) {
				// Hack to deal with the fact that there may be no extra columns to parse
				continue;
			}
			parts.add(col);
		}
		String[] returnValue = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			returnValue[i] = (String)parts.get(i);
		}
		return returnValue;
	}
}
