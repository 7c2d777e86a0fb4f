package net.evsavo.datasource.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.Checks;

/**
 * Parses a SQL select statement into constituent pieces for reassembly later. See getPart.
 */
public class SqlSelectParser
{
    private boolean parsed  = false;
    private String[] parts  = new String[7];        /** parts[0] is the "select" keyword with leading whitespace, parts[1] is the column names, parts[2] is "from" tables, parts[3] is where clause, parts[4] is groupBy clause, parts[5] is order by clause, parts[6] is always empty */

    /**
     * Longer alternatives come first so a qualifier such as "distinct" stays in the select part
     * and not in the column list.
     */
    private static final Pattern selectPattern = Pattern.compile("(\\s+|^)(select\\s+distinctrow\\s+|select\\s+distinct\\s+|select\\s+all\\s+|select\\s+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern fromPattern = Pattern.compile("\\s+(from)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern wherePattern = Pattern.compile("\\s+(where)(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    /**
     * A closing parenthesis may come directly before "group", as in "...) group by", with no
     * whitespace.
     */
    private static final Pattern groupByPattern = Pattern.compile("(\\)|\\s+)(group)\\s+by(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern orderByPattern = Pattern.compile("(\\)|\\s+)(order)\\s+by\\s+", Pattern.CASE_INSENSITIVE);


    /**
     * Each keyword is located by its first match. Any early return leaves parsed false and the
     * parts only partly filled; only a full run sets it. Each part starts at its keyword and keeps
     * the whitespace before the next one, so parts 0 to 6 joined give the text from the select
     * match to the end.
     */
    public SqlSelectParser(String sql)
    {
        Matcher selectMatch = selectPattern.matcher(sql);
        if (!selectMatch.find())
            return;
        Matcher fromMatch = fromPattern.matcher(sql);
        if (!fromMatch.find())
            return;
        Matcher whereMatch = wherePattern.matcher(sql);
        boolean hasWhere = whereMatch.find();
        Matcher groupByMatch = groupByPattern.matcher(sql);
        boolean hasGroupBy = groupByMatch.find();
        Matcher orderByMatch = orderByPattern.matcher(sql);
        boolean hasOrderBy = orderByMatch.find();

        Checks.check(hasGroupBy);
        Checks.check(!hasOrderBy);

        // "select" keyword with any leading whitespace
        parts[0] = sql.substring(selectMatch.start(), selectMatch.end());

        // fields (between "select" and "from")
        parts[1] = sql.substring(selectMatch.end(), fromMatch.start(1));

        // from (between after "from" and before "where", group-by, or order-by, or end of string
        int end = hasWhere ? whereMatch.start(1) : (hasGroupBy ? groupByMatch.start(2) : (hasOrderBy ? orderByMatch.start(2) : sql.length()));
        // A where, group-by or order-by keyword found before "from", for instance inside the
        // column list, leaves the statement unparsed.
        if (end < fromMatch.start())
            return;
        parts[2] = sql.substring(fromMatch.start(1), end);

        // where
        if (hasWhere)
        {
            int end2 = hasGroupBy ? groupByMatch.start(2) : (hasOrderBy ? orderByMatch.start(2) : sql.length());
            if (end2 < whereMatch.start())
                return;
            parts[3] = sql.substring(whereMatch.start(1), end2);
        }
        else
        {
            parts[3] = "";
        }

        // group-by
        if (hasGroupBy)
        {
            int end2 = hasOrderBy ? orderByMatch.start(2) : sql.length();
            if (end2 < groupByMatch.start())
                return;
            parts[4] = sql.substring(groupByMatch.start(2), end2);
        }
        else
        {
            parts[4] = "";
        }

        // order-by
        if (hasOrderBy)
        {
            parts[5] = sql.substring(orderByMatch.start(2));
        }
        else
        {
            parts[5] = "";
        }

        // Kept empty so the loop in getTailAfter, which runs through index 6, always has a string
        // to append.
        parts[6] = "";
        parsed = true;
    }

    /**
     * Return true if this parsed.
     * 
     * @return true if this parsed.
     */
    public final boolean isParsed()
    {
        return parsed;
    }

    /**
     * Return the text of parts from 0 up to (not including) the specified index.
     * 
     * @param pt the number of leading parts to include; <code>2</code> stops before the tables part.
     * @return the text of parts from 0 up to (not including) the specified index.
     */
    public final String prefixUpTo(int pt)
    {
        StringBuilder sb = new StringBuilder();
        // pt ranges from 0 to 7; 0 gives an empty string.
        for (int j = 0; j < pt; j++)
            sb.append(parts[j]);
        return sb.toString();
    }

    /**
     * Return the text of part number <code>pt</code>.
     * 
     * @param pt <code>2</code> for the tables part.
     * @return the text of part number <code>pt</code>.
     */
    public final String getPart(int pt)
    {
        return parts[pt];
    }

    /**
     * Return the text of the parts after the specified part to the end of the string.
     * 
     * @param pt <code>2</code> for the tables part.
     * @return the text of the parts after the specified part to the end of the string.
     */
    public final String getTailAfter(int pt)
    {
        StringBuilder sb = new StringBuilder();
        // pt 6 gives an empty string and pt -1 the whole statement.
        for (int j = pt + 1; j <= 6; j++)
            sb.append(parts[j]);
        return sb.toString();
    }

    /**
     * Return the comma separated entries of the "from" part, without the "from" keyword.
     *
     * @return the trimmed entries of the "from" part.
     */
    public final String[] getSelectColumns()
    {
        // After the trim the part starts with "from", which substring(4) drops. For example, "
        // from a, b " gives {"a", "b"}. Requires a parsed statement.
        String[] cols = getPart(2).trim().substring(4).split(",");
        List list = new ArrayList();
        for (int ii = 0; ii < cols.length; ii++)
            list.add(cols[ii].trim());
        return (String[]) list.toArray(new String[list.size()]);
    }
}
