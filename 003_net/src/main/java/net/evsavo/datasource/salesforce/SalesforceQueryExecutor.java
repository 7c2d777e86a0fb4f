package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.HashMap;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility class for executing Salesforce.com queries.
 *
 */
public class SalesforceQueryExecutor {
    /**
     * Executes a Salesforce.com query.
     *
     * @param connection Salesforce.com partner connection.
     * @param query a Salesforce.com SOQL query.
     *
     * @return result set with results from the Salesforce.com query.
     *
     * @throws DataSourceException if a Salesforce.com query cannot be evaluated.
     */
    public static SalesforceResultSet executeQuery(PartnerConnection connection, String query) throws DataSourceException {
        QueryResult salesforceQueryResult;
        SObject[] records;

        // First we grab all of the records.
        try {
            boolean finished = false;
            salesforceQueryResult = connection.query(query);

            // Shortcut for an empty result: no records are read, and a count() query still gets
            // its single row holding 0.
            if(salesforceQueryResult.getSize() == 0) {
                return new SalesforceResultSet(connection, getColumnNames(query), parseAliases(query), query, 0);
            }

            records = salesforceQueryResult.getRecords();

            // Fetches further pages with queryMore until isDone, appending each batch to the
            // records read so far.
            while (!finished) {
                if (salesforceQueryResult.isDone()) {
                    finished = true;
                } else {
                    salesforceQueryResult = connection.queryMore(salesforceQueryResult.getQueryLocator());
                    // addAll returns an Object[] built with the first array's component type, so
                    // the cast to SObject[] holds.
                    records = (SObject[])ArrayUtils.addAll(records, salesforceQueryResult.getRecords());
                }
            }
        } catch (ConnectionException ex) {
            // A ConnectionException from the first query or from any later page becomes a
            // DataSourceException with code 1.
            throw new DataSourceException("Could not evaluate the query: " + query, 1);
        }

        // Then we build the result set from the records.
        String[] columns = getColumnNames(query);
        HashMap aliases = parseAliases(query);
        // getSize is the total row count of the query, used here as the initial capacity and as
        // the count() value.
        SalesforceResultSet resultSet = new SalesforceResultSet(connection, columns, aliases, query, salesforceQueryResult.getSize());

        for (int i = 0; i < records.length; ++i) {
            resultSet.addRecord(records[i]);
        }

        return resultSet;
    }

    /**
     * Uses a short-cut to determine the aliases used in the FROM clause of a Salesforce.com query.
     * <p>
     * An alias is separated from the name it stands for by whitespace. The FROM clause ends at the first WHERE,
     * GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET or UPDATE VIEWSTAT clause found.
     *
     * @param query Salesforce.com SOQL query.
     *
     * @return mapping of aliases to the names they stand for.  
     */
    private static HashMap parseAliases(String query) {
        // For example, "SELECT c.Name FROM Contact c WHERE ..." gives {c=Contact}. The text " from
        // " must appear with surrounding spaces.
        HashMap aliases = new HashMap();

        int from = query.toLowerCase().indexOf(" from ");

        // The ending indices of the various clauses.
        int where = query.toLowerCase().indexOf(" where ");
        where = (where == -1) ? query.toLowerCase().indexOf(" where(") : where;
        int groupBy = query.toLowerCase().indexOf(" group by ");
        int having = query.toLowerCase().indexOf(" having ");
        int orderBy = query.toLowerCase().indexOf(" order by ");
        int limit = query.toLowerCase().indexOf(" limit ");
        int offset = query.toLowerCase().indexOf(" offset ");
        int updateViewState = query.toLowerCase().indexOf(" update viewstat");

        int indexEnd = -1;

        // Note the order of the clauses below is important as it defines the precedence used when processing.
        if (where != -1) {
            // An existing WHERE wins even if another keyword appears earlier in the text.
            indexEnd = where;
        } else if(groupBy != -1) {
            indexEnd = groupBy;
        } else if(having != -1) {
            indexEnd = having;
        } else if(orderBy != -1) {
            indexEnd = orderBy;
        } else if(limit != -1) {
            indexEnd = limit;
        } else if(offset != -1) {
            indexEnd = offset;
        } else if(updateViewState != -1) {
            indexEnd = updateViewState;
        }

        String substring;

        if (indexEnd == -1) {
            // from + 5 skips " from". The space left in front is removed by trim.
            substring = query.substring(from + 5).trim();
        } else {
            substring = query.substring(from + 5, indexEnd).trim();
        }

        String[] columns = substring.split(",");

        for (int i = 0; i < columns.length; ++i) {
            String column = columns[i].trim();

            if (column.contains(" ")) {
                // Splits on single whitespace characters. Entries with more than two words are
                // traced, but the second word is still taken as the alias.
                String[] columnParts = column.split("\\s");

                if (columnParts.length != 2) {
                    DebugTrace.trace();
                }
                
                // alias -> name
                aliases.put(columnParts[1], columnParts[0]);
            }
        }

        return aliases;
    }

    /**
     * Retrieves Salesforce.com field or drill down names from a SOQL query's SELECT clause.
     * <p>
     * The names are determined from the query text alone, without executing the query.
     *
     * @param query a Salesforce.com SOQL query.
     *
     * @return an array of column names for the column of data in the result set.
     */
    private static String[] getColumnNames(String query) {
        // Takes the text between the first "select" and the first whole-word "from" outside any
        // parentheses, case-insensitively.
        int selectEnd = query.toLowerCase().indexOf("select") + 6;
        String substring = query.substring(selectEnd, indexOfTopLevelFrom(query.toLowerCase(), selectEnd)).trim();
        String[] columns = substring.split(",");
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < columns.length; ++i) {
            String columnName = columns[i];
            int commaIndex = columnName.indexOf(',');

            if (commaIndex != -1) {
                columnName = columnName.substring(0, commaIndex);
            }

            String column = columnName.trim();

            if (column.contains(" ")) {
                // With two words, the second one names the column, so "MAX(Amount) top" becomes
                // "top".
                column = column.split(" ")[1];
            }

            list.add(column);
        }

        String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); ++i) {
            array[i] = list.get(i);
        }

        return array;
    }

    private static int indexOfTopLevelFrom(String lower, int start) {
        int depth = 0;
        for (int i = start; i < lower.length(); ++i) {
            char c = lower.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && lower.startsWith("from", i)) {
                boolean before = i == 0 || !(Character.isLetterOrDigit(lower.charAt(i - 1)) || lower.charAt(i - 1) == '_' || lower.charAt(i - 1) == '.');
                boolean after = i + 4 == lower.length() || Character.isWhitespace(lower.charAt(i + 4));
                if (before && after) {
                    return i;
                }
            }
        }
        return -1;
    }
}
