/*
 * Turns templated SOQL into runnable queries and runs them through a Salesforce partner
 * connection. substituteVariables splices each variable between literal query pieces. It picks
 * quoting from the value's type and, for date strings, from a describeSObject lookup that tells
 * whether the filtered field is date or datetime. getQueryResults runs a query, follows query
 * locators with queryMore until the last batch, and loads every record into a SalesForceResultSet.
 * That set also gets the select-list names from getFields and the FROM aliases from
 * getTableAliases. Child subqueries in a select list become entries naming the child table and
 * holding the subquery text, which buildResultSetForSubquery turns into sets from nested records.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SessionHeader_element;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import net.evsavo.datasource.abstract_datasource.DataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.DataSourceResultSet;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/*
In order to properly format date values for salesforce queries we need to check first if the filter field is of type date or datetime
 */

public class SalesForceQueryHelper implements DataSourceQueryHelper {
    /**
     * Joins the child table name to the subquery text in names built by getFields, as in
     * Contacts-SUBQUERY-SELECT Id FROM Contacts.
     */
    public static final String SUBQUERY_DELIMINATOR = "-SUBQUERY-";
    private PartnerConnection connection;
    private static Logger log = Logger.getLogger(SalesForceQueryHelper.class);
	/**
	 * Session id captured at construction; getQueryResults compares the connection's current id
	 * against it in debug logging. It keeps the placeholder text when the connection had no
	 * session header.
	 */
	String sessionId = "value not set connection header was null";

    /**
     * Rejects a null connection up front, since every query, queryMore and describe call goes
     * through it.
     */
    public SalesForceQueryHelper(PartnerConnection connection)  throws DataConnectionException {
        if (connection == null)
            throw new DataConnectionException("Cannot create QueryHelper with null connection. Check your credentails");
        this.connection = connection;
		SessionHeader_element sessionElem = connection.getSessionHeader();
        if (sessionElem != null)
			sessionId = sessionElem.getSessionId();
    }

    /**
     * filterExpression is the literal piece just before a variable, so it ends with an unfinished
     * comparison; the word before that operator is the field looked up on the object named after
     * FROM in query. query must contain from before where, because the object name is cut from
     * between them. Returns FieldType.string when no described field matches, and throws when the
     * piece holds no =, < or >.
     */
    private FieldType getFilterFieldType(String filterExpression, String query) throws DataSourceException {
        if (filterExpression.contains("=") || filterExpression.contains("<") || filterExpression.contains(">")) {
            //this will end up with the filter expression with nothing but the filterfield,, there is no way to be sure that they used an = instead of NOT =
            String[] filterParts = Pattern.compile("\\w[\\w\\d]*\\s*[<>=]\\s*\\w[\\w\\d]*").split(filterExpression);
            // The last piece holds the trailing comparison; in the example, " AND CreatedDate >=
            // ".
            String filterField = filterParts[filterParts.length - 1];

            // When the WHERE keyword is still in the text, everything up to and including it is
            // cut (6 characters for where(, 5 for where), leaving only the condition.
            int whereIndex = -1;
            if (filterField.toLowerCase().contains("where("))
                whereIndex = filterField.toLowerCase().indexOf("where(") + 6;
            else if (filterField.toLowerCase().contains("where"))
                whereIndex = filterField.toLowerCase().indexOf("where") + 5;
            if (whereIndex >= 0)
                filterField = filterField.substring(whereIndex);

            // The field is the last word before the trailing operator: "Name = 'x' AND
            // CreatedDate >= " gives "CreatedDate".
            filterField = filterField.replaceAll("[\\s<>!=]+$", "");
            String[] filterWords = filterField.trim().split("\\s+");
            filterField = filterWords[filterWords.length - 1];
            int startParen = filterField.toLowerCase().indexOf('(');
            if (startParen != -1)    //in case we are looking at a subquery in our filter expression
                filterField = filterField.substring(startParen + 1);
            // The object is the second space-separated token from the first from up to the first
            // where, so "FROM Account WHERE ..." yields Account.
            int fromIndex = query.toLowerCase().indexOf("from");
            int whereIndex2 = query.toLowerCase().indexOf("where");
            String subQuery = query.substring(fromIndex, whereIndex2);
            String objName = subQuery.split(" ")[1].trim();
            DescribeSObjectResult describeSObjectResult;
            try {
                describeSObjectResult = connection.describeSObject(objName);             //this just returns columns of the object , not the actual data
            } catch (Exception e) {
                throw new DataSourceException("could not determine if filter field is date or datetime", query, e, DataSourceException.INVALID_SELECT);
            }
            Field[] dateFields = describeSObjectResult.getFields();
            for (Field field : dateFields) {
                // The match ignores case, as SOQL field names do.
                if (field.getName().equalsIgnoreCase(filterField))
                    return field.getType();
            }


        } else
            throw new DataSourceException("cannot find filter field", DataSourceException.INVALID_SELECT);
        // Reached when no field of the object has the filter field's name; substituteVariables
        // then rejects the date and the value ends up quoted as a string.
        return FieldType.string;

    }

    /**
     * queryPieces needs one more entry than vars: piece i comes before var i and the last piece
     * follows the final var. A null var becomes an empty string. Each value's formatting depends
     * on the text built so far and the piece that follows it, and query is only used to find the
     * filtered object for date values.
     */
    public String substituteVariables(String[] queryPieces, Object[] vars, String query) {
        String answer = "";
        for (int i = 0; i < vars.length; i++) {
            answer += queryPieces[i]; //always want to add our literal
            Object varObj = (vars[i] == null) ? "" : vars[i];
            // dates are kept as Date objects, everything else becomes a String
            Object strObj;
            if (varObj instanceof Date)
                strObj = (Date) varObj;
            else
                strObj = varObj.toString();
            // Any where in the built text counts, so every variable after a WHERE goes through
            // typed formatting while earlier ones are appended as they are.
            int whereIndex = answer.toLowerCase().indexOf("where");
            // True when the template already puts single quotes around the variable, as with
            // pieces "... Name = '" and "' AND ..."; the value is then only escaped, not quoted
            // again.
            boolean surroundedByQuotes = (answer.length() > 0 && answer.charAt(answer.length() - 1) == '\'') && (queryPieces[i + 1].length() > 0 && queryPieces[i + 1].charAt(0) == '\'');
            if (whereIndex != -1 && !surroundedByQuotes) {     // inside a where clause without quotes around the variable: booleans, numbers and dates go in unquoted, anything else gets quoted
                if (strObj.equals("true") || strObj.equals("false"))   // if it is a boolean just paste it without the quotes
                    answer += strObj;
                else                                                   // if it isnt a boolean
                {
                    //test if its a number
                    try {
                        // Integer then Double parsing picks out numbers, which SOQL takes
                        // unquoted: 42 and 3.5 are appended as they are. A Date fails the String
                        // cast here, which also moves it on to the date handling below.
                        Integer.parseInt((String) strObj);
                        answer += strObj;
                    } catch (Exception e) {
                        try {
                            Double.parseDouble((String) strObj);
                            answer += strObj;
                        } catch (Exception e2) {

                            //Date parsing is a little bit hard because we want to do something different based on our filter field
                            //filterField is either date or datetime
                            //if date we want yyyy-MM-dd
                            //if datetime we want yyyy-MM-ddTHH:mm:ssZ
                            String dateFormats[] = {
                                    "M/d/yyyy H:mm:ss",
                                    "M/d/yyyy H:mm",
                                    "MM/dd/yyyy hh:mm:ss",
                                    "M/d/yyyy h:mm:ss",
                                    "M/d/yyyy hh:mm",
                                    "M/d/yyyy hh",
                                    "M/d/yyyy h:mm",
                                    "M/d/yyyy h:mm",
                                    "MM/dd/yyyy hh:mm",
                                    "M/dd/yyyy hh:mm",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                                    "yyyy-MM-dd'T'HH:mm:ss",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "M/d/yyyy",
                                    "MM/d/yyyy",
                                    "MM/dd/yyyy",
                                    "yyyy-MM-dd",
                                    "yyyy-MM-d",
                                    "yyyy-MM-dd"};
                            Date date = null;
                            // Any failure in this block, whether no pattern matches, the describe
                            // call fails or the field is neither date nor datetime, reaches the
                            // catch below and the value is quoted as text.
                            try {
                                if (strObj instanceof Date)
                                    date = (Date) strObj;
                                else
                                    date = tryParseDate((String) strObj, dateFormats);

                                if (date != null) {
                                    SimpleDateFormat sdf = null;
                                    // queryPieces[i] is the literal just before this variable, so
                                    // its trailing comparison names the field being filtered.
                                    FieldType filterFieldType = getFilterFieldType(queryPieces[i], query);  //filter field is either date or datetime
                                    if (filterFieldType == FieldType.date) {
                                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    } else if (filterFieldType == FieldType.datetime) {
                                        // The Z is a literal character; the time fields come from
                                        // the formatter's default time zone.
                                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    } else
                                        throw new DataSourceException("Filter field is not a date or datetime", query, DataSourceException.INVALID_SELECT);
                                    strObj = sdf.format(date);
                                    answer += strObj;
                                }
                            } catch (Exception e3) {
                                // Text that is not a boolean, number or date is wrapped in single
                                // quotes after escaping, so it's becomes 'it\'s'.
                                strObj = "'" + escapeSoqlLiteral(String.valueOf(strObj)) + "'";
                                answer += strObj;
                            }
                        }
                    }
                }
            } else if (surroundedByQuotes && strObj instanceof String) {
                // The template already supplies the quotes, so only escaping is needed.
                answer += escapeSoqlLiteral((String) strObj);
            } else {
                // Reached before any WHERE, or for a Date inside template quotes, which is
                // appended in its toString form.
                answer += strObj;
            }
        }
        answer += queryPieces[queryPieces.length - 1]; //always add the last piece remaining

        return answer;
    }

    public String valueToString(Object obj) throws DataSourceException {
        return obj.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * before each quote would be doubled as well.
     */
    private static String escapeSoqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public List selectNodes(DataSourceResultSet results) {
        return results.getRows();
    }

    /**
     * Accepts every object without checks.
     */
    public boolean isValidSet(Object obj) {
        return true;
    }

    public String getValueFromKey(Object obj) {
        return obj.toString();
    }

    /**
     * Accepts every query without checks.
     */
    public boolean isValidQuery(String query) {
        return true;
    }

    /**
     * Returns the query unchanged; doc is not used.
     */
    public String fixQuery(String query, DataSourceResultRow doc) {
        return query;
    }

    /**
     * Builds a new SimpleDateFormat per pattern and returns the first successful parse. When every
     * pattern fails it throws DataSourceException, which substituteVariables treats as "not a
     * date".
     */
    private Date tryParseDate(String dateString, String[] formatStrings) throws DataSourceException {
        for (String formatString : formatStrings) {
            DateFormat fmt = new SimpleDateFormat(formatString);
            try {
                return fmt.parse(dateString);
            } catch (ParseException e) {
                //ignore
            }
        }
        throw new DataSourceException("Could not parse: " + dateString, DataSourceException.UNKNOWN);
    }

    /**
     * Returns the SalesForceResultSet itself, not text, or null after printing the stack trace
     * when the query fails.
     */
    public Object resultSetToString(String query) {
        try {
            return getQueryResults(query);
        } catch (DataSourceException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches every batch before building the set, so the whole result is held in memory; a
     * ConnectionException from any call becomes a DataSourceException.
     */
    public SalesForceResultSet getQueryResults(String query) throws DataSourceException {
        QueryResult queryResults;

        SObject[] records;
        try {
            if (log.isDebugEnabled()) {
				SessionHeader_element sfHeader = connection.getSessionHeader();
				String curSessionId = "value not set connection header was null";
				if( sfHeader != null )
					curSessionId = sfHeader.getSessionId();                                                 
                log.debug("Salesforce session-id in get query results matches expected session-id: " + Objects.equals(curSessionId, sessionId));
            }

            // The first call returns the first batch and, when more rows exist, a query locator
            // for the next one.
            queryResults = connection.query(query);

            boolean done = false;
            // With no matching rows an empty set is returned right away, skipping record handling.
            if (queryResults.getSize() == 0)
                return new SalesForceResultSet(connection, getFields(query), getTableAliases(query), query, 0, this);
            else {
                records = queryResults.getRecords();
                // keep fetching until all records have been read
                while (!done) {
                    // Each pass either stops because the latest batch reports done, or fetches the
                    // next batch by its locator and appends its records to the ones gathered so
                    // far.
                    if (queryResults.isDone())
                        done = true;
                    else {
                        queryResults = connection.queryMore(queryResults.getQueryLocator());
                        records = (SObject[]) ArrayUtils.addAll(records, queryResults.getRecords());
                    }
                }

            }

        }
        catch (ConnectionException e) {
            throw new DataSourceException("Could not evaluate the query: " + query, DataSourceException.INVALID_SELECT);
        }
        String[] fieldNames = getFields(query);
        HashMap<String, String> aliases = getTableAliases(query);

        // The size reported by the query result is the total row count for the query, not just the
        // last batch.
        SalesForceResultSet set = new SalesForceResultSet(connection, fieldNames, aliases, query, queryResults.getSize(), this);
        for (int i = 0; i < records.length; i++) {
            set.addRecord(records[i]);
        }
        return set;
    }

    /**
     * Builds a set from a parent record's nested child-query result without running a new query;
     * query is the subquery text, used only for field names and aliases. Only children named
     * records are added, the size passed is 1, and describes goes through to the set.
     */
    public SalesForceResultSet buildResultSetForSubquery(PartnerConnection _pc, XmlObject doc, String query, HashMap<String, DescribeSObjectResult> describes) throws DataSourceException {
        String[] fieldNames = getFields(query);
        HashMap<String, String> aliases = getTableAliases(query);
        SalesForceResultSet set = new SalesForceResultSet(_pc, fieldNames, aliases, query, 1, this, describes);

        //the xmlObject is a nested structure, pull out the xmlObjects representing the records tag
        Iterator it = doc.getChildren();
        while (it.hasNext()) {
            XmlObject current = (XmlObject) it.next();
            if (current.getName().getLocalPart().equals("records"))
                set.addRecord(current);
        }
        return set;
    }

    /**
     * Reads the FROM list up to the first keyword found, checked in this order: WHERE, GROUP BY,
     * HAVING, ORDER BY, LIMIT, OFFSET, UPDATE VIEWSTAT. It then maps each alias to its table, so "
     * FROM Contact c, c.Account a WHERE " gives c to Contact and a to c.Account. Entries without a
     * space have no alias and are skipped.
     */
    private HashMap<String, String> getTableAliases(String query) {
        HashMap<String, String> aliases = new HashMap<String, String>();
        int startSub = query.toLowerCase().indexOf(" from ");
        int endWhere = query.toLowerCase().indexOf(" where ");
        if (endWhere == -1)
            endWhere = query.toLowerCase().indexOf(" where(");   //check if it is a "where(", which is a function
        int endGroup = query.toLowerCase().indexOf(" group by ");
        int endHaving = query.toLowerCase().indexOf(" having ");
        int endOrder = query.toLowerCase().indexOf(" order by ");
        int endLimit = query.toLowerCase().indexOf(" limit ");
        int endOffset = query.toLowerCase().indexOf(" offset ");
        int endViewStats = query.toLowerCase().indexOf(" update viewstat");
        int end = -1;
        if (endWhere != -1)
            end = endWhere;
        else if (endGroup != -1)
            end = endGroup;
        else if (endHaving != -1)
            end = endHaving;
        else if (endOrder != -1)
            end = endOrder;
        else if (endLimit != -1)
            end = endLimit;
        else if (endOffset != -1)
            end = endOffset;
        else if (endViewStats != -1)
            end = endViewStats;
        String subquery;
        if (end == -1)
            subquery = query.substring(startSub + 5);
        else
            subquery = query.substring(startSub + 5, end);
        subquery = subquery.trim();

        String[] splits = subquery.split(",");
        for (int i = 0; i < splits.length; i++) {
            String curSplit = splits[i].trim();
            String[] tableAndAlias;
            if (curSplit.contains(" ")) {
                tableAndAlias = curSplit.split("\\s");
                Diagnostics.throwIfDebugWhen(tableAndAlias.length != 2);
                // Keyed by alias, so a repeated alias keeps the last table.
                aliases.put(tableAndAlias[1], tableAndAlias[0]);
            }
        }
        return aliases;
    }

    /**
     * Scans with a parenthesis depth counter and returns the first from at depth zero, so the FROM
     * in "(SELECT Id FROM Contacts)" is passed over. At least one character must follow the match;
     * -1 is returned when none is found.
     */
    private int getTopLevelFROM(String query) //returns the index of the top level "from" (outside of any parentheses)
    {
        char[] arr = query.toLowerCase().toCharArray();
        int parenCount = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == '(')
                parenCount++;
            else if (arr[i] == ')')
                parenCount--;
            else if (parenCount == 0 && arr[i] == 'f' && arr.length > i + 4) {
                if (arr[i + 1] == 'r' && arr[i + 2] == 'o' && arr[i + 3] == 'm')
                    return i;
            }
        }
        Diagnostics.throwIfDebug();
        return -1;

    }


    /**
     * Returns one entry per parenthesized child subquery (table, SUBQUERY_DELIMINATOR, inner text)
     * first, then the plain top-level fields in order. Each subquery is cut out of query before
     * the top-level FROM is found again, so its commas and FROM don't disturb the final comma
     * split.
     */
    private String[] getFields(String query) {
        int topFROM = getTopLevelFROM(query);
        // Starting at index 5 skips the leading select, so the first hit is a nested one.
        int selectStart = query.toLowerCase().trim().indexOf("select", 5);
        ArrayList<String> fields = new ArrayList<String>();
        while (selectStart != -1 && selectStart < topFROM) {
            int selectEnd = -1;
            // Backs up to the parenthesis that opens the nested select, then forward to the first
            // closing one.
            selectStart = query.toLowerCase().lastIndexOf('(', selectStart);
            selectEnd = query.toLowerCase().indexOf(')', selectStart);

            if (selectStart == -1 || selectEnd == -1)
                break;
            String parentheticalExpression = query.substring(selectStart + 1, selectEnd); //pull out the parenthetical subquery excluding parentheses
            if (parentheticalExpression != null) {
                int startFrom = parentheticalExpression.toLowerCase().indexOf("from");
                // The child relationship name is the first word after the subquery's from:
                // Contacts in "SELECT Id FROM Contacts".
                String tableName = parentheticalExpression.substring(startFrom + 4).trim().split("\\s+")[0];
                fields.add(tableName + SUBQUERY_DELIMINATOR + parentheticalExpression);
                // Positions shift after the cut, so the top-level FROM is found again and the next
                // select is searched from the cut point.
                query = query.substring(0, selectStart) + query.substring(selectEnd + 1);    //remove the query from the rest of the query
                topFROM = getTopLevelFROM(query);
                selectStart = query.toLowerCase().indexOf("select", selectStart);
            }
        }

        topFROM = getTopLevelFROM(query);   //update offset due to chopping off child query
        int selectPos = query.toLowerCase().indexOf("select");
        // The 6 skips the word select itself.
        String fieldsString = query.substring(selectPos + 6, topFROM).trim(); //return everything between top level "select" and top level "from"

        String[] furtherSplit = fieldsString.split(","); //split by commas
        for (int i = 0; i < furtherSplit.length; i++) {
            String curFurtherSplit = furtherSplit[i];
            int delim = curFurtherSplit.indexOf(',');
            if (delim != -1)
                curFurtherSplit = curFurtherSplit.substring(0, delim);

            String rawFieldName = curFurtherSplit.trim();
            if (rawFieldName.contains(" ")) //if the user has aliased the field name in their query, ex: Account New_Sfdc__r
                rawFieldName = rawFieldName.split(" ")[1];
            // Drops empty entries, such as the one left by a leading comma once a subquery listed
            // first has been cut out.
            if (!rawFieldName.equals(""))
                fields.add(rawFieldName);
        }

        String[] fieldsStrArr = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            fieldsStrArr[i] = fields.get(i);
        }
        return fieldsStrArr;
    }
}
