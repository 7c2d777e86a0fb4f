package sql;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.Checks;

/**
 * Utility class to provide an interface to parts of a Select statement
 */
public class SelectStatement
{
    private boolean parsed = false;
    private String parts[] = new String[7];

    /**
     * Longer keyword forms are listed first so the modifier stays in part 0. The match includes
     * any leading whitespace.
     */
    private final static Pattern SELECT_PATTERN = Pattern.compile("(\\s+|^)(select\\s+distinctrow\\s+|select\\s+distinct\\s+|select\\s+all\\s+|select\\s+)", Pattern.CASE_INSENSITIVE);
    private final static Pattern FROM_PATTERN = Pattern.compile("\\s+(from)\\s+", Pattern.CASE_INSENSITIVE);
    private final static Pattern WHERE_PATTERN = Pattern.compile("\\s+(where)(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    private final static Pattern GROUP_BY_PATTERN = Pattern.compile("(\\)|\\s+)(group)\\s+by(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    private final static Pattern ORDER_BY_PATTERN = Pattern.compile("(\\)|\\s+)(order)\\s+by\\s+", Pattern.CASE_INSENSITIVE);


    /**
     * Splits the statement into seven parts that concatenate back to the text from the select
     * match on. For "select a, b from t where x=1 group by a" the parts are "select ", "a, b ",
     * "from t ", "where x=1 ", "group by a", "", "". Each clause is found by its first match in
     * the string. Every early return leaves parsed false.
     */
    public SelectStatement(String selectStatement)
    {
        Matcher selectMatcher = SELECT_PATTERN.matcher(selectStatement);
        if (!selectMatcher.find())
            return;

        Matcher fromMatcher = FROM_PATTERN.matcher(selectStatement);
        if (!fromMatcher.find())
            return;

        Matcher whereMatcher = WHERE_PATTERN.matcher(selectStatement);
        boolean whereFound = whereMatcher.find();

        Matcher groupByMatcher = GROUP_BY_PATTERN.matcher(selectStatement);
        boolean groupByFound = groupByMatcher.find();

        Matcher orderByMatcher = ORDER_BY_PATTERN.matcher(selectStatement);
        boolean orderByFound = orderByMatcher.find();

        Checks.assertTrue(groupByFound);
        Checks.assertTrue(!orderByFound);

        parts[0] = selectStatement.substring(selectMatcher.start(), selectMatcher.end());
        // Runs up to the from keyword, so the whitespace before it stays in this part.
        parts[1] = selectStatement.substring(selectMatcher.end(), fromMatcher.start(1));

        int whereEnd = 0;
        int groupByStart = 0;
        int orderByStart = 0;

        // The from part ends at where, else at group by, else at order by, else at the end of the
        // string.
        int end = selectStatement.length();
        if (whereFound)
        {
            whereEnd = whereMatcher.start(1);
            end = whereEnd;
        }
        if (groupByFound)
        {
            groupByStart = groupByMatcher.start(2);
            if (!whereFound)
                end = groupByStart;
        }
        if (orderByFound)
        {
            orderByStart = orderByMatcher.start(2);
            if (!groupByFound && !whereFound)
                end = orderByStart;
        }

        // clauses out of order: leave the statement unparsed
        if (end < fromMatcher.start())
            return ;
        parts[2] = selectStatement.substring(fromMatcher.start(1), end);

        if (whereFound)
        {
            // The where part runs to the next clause that exists, or to the end.
            int end2 = groupByFound ? groupByStart : orderByFound ? orderByStart : selectStatement.length();

            // clauses out of order: leave the statement unparsed
            if (end2 < whereMatcher.start())
                return ;
            parts[3] = selectStatement.substring(whereMatcher.start(1), end2);
        }
        else
            parts[3] = "";

        if (groupByFound)
        {
            int end2 = orderByFound ? orderByStart : selectStatement.length();

            // clauses out of order: leave the statement unparsed
            if (end2 < groupByMatcher.start())
                return ;
            parts[4] = selectStatement.substring(groupByMatcher.start(2), end2);
        }
        else
            parts[4] = "";

        if (orderByFound)
        {
            parts[5] = selectStatement.substring(orderByMatcher.start(2));
        }
        else
            parts[5] = "";

        // Part 6 is always empty, so a suffix never runs past the end of the statement.
        parts[6] = "";

        parsed = true;
    }


    public final boolean isParsed()
    {
        return parsed;
    }

    /**
     * Returns the existing sql statement up to but not including the given partIndex
     * A part is...
     *      * 0  Select keyword, all or distinct
     *      * 1  select columns
     *      * 2  select from...
     *      * 3  where
     *      * 4  group by
     *      * 5  order by
     *      * 6  always empty
     * @param partIndex the specified part
     * @return
     */
    public final String getPrefix(int partIndex)
    {
        // Parts are null until parsing succeeds.
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < partIndex; i++)
        {
            result.append(parts[i]);
        }
        return result.toString();
    }

    public final String getPart(int partIndex)
    {
        return parts[partIndex];
    }

    /**
     *Returns the existing sql statement after the given partIndex to the end of the statement
     * A part is...
     *      * 0  Select keyword, all or distinct
     *      * 1  select columns
     *      * 2  select from...
     *      * 3  where
     *      * 4  group by
     *      * 5  order by
     *      * 6  always empty
     * @param partIndex the specified part
     * @return
     */
    public final String getSuffix(int partIndex)
    {
        StringBuilder result = new StringBuilder();
        // Takes the parts after partIndex, through part 6.
        for(int i = partIndex+1; i <=6; i++)
        {
            result.append(parts[i]);
        }
        return result.toString();
    }

    /**
     * Returns the trimmed, comma separated entries that follow the from keyword
     * @return
     */
    public final String[] getSelectColumns()
    {
        // Part 2 begins with the four-letter from keyword, which is dropped here. "from a, b "
        // gives ["a", "b"]. Requires a parsed statement.
        String[] tempColumns = getPart(2).trim().substring(4).split(",");
        List columns = new ArrayList();

        for(int i = 0; i < tempColumns.length; i++)
        {
            columns.add(tempColumns[i].trim());
        }
        return (String[]) columns.toArray(new String[columns.size()]);
    }
}
