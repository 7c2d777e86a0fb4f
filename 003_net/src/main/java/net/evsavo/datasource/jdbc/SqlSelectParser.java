package net.evsavo.datasource.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.DebugTrace;

/**
 * Splits a SELECT statement into seven text parts: SELECT keyword, select list, FROM, WHERE, GROUP
 * BY, ORDER BY and a final empty part. When valid, joining all seven reproduces the query from the
 * SELECT match onward, because each part ends exactly where the next begins.
 */
public class SqlSelectParser {
    private boolean valid = false;
    /**
     * Absent clauses hold "", and index 6 is always "" once valid. After a failed parse, later
     * entries stay null.
     */
    private String[] parts = new String[7];

    // Whitespace or start of text followed by the SELECT keyword and optional DISTINCTROW/DISTINCT/ALL.
    private static final Pattern selectPattern = Pattern.compile("(\\s+|^)(select\\s+distinctrow\\s+|select\\s+distinct\\s+|select\\s+all\\s+|select\\s+)", Pattern.CASE_INSENSITIVE);

    // Whitespace followed by the FROM keyword and whitespace. The keyword is in capture group 1.
    private static final Pattern fromPattern   = Pattern.compile("\\s+(from)\\s+", Pattern.CASE_INSENSITIVE);

    // Whitespace followed by the WHERE keyword and a parenthesis or whitespace. The keyword is in capture group 1.
    private static final Pattern wherePattern  = Pattern.compile("\\s+(where)(\\(|\\s+)", Pattern.CASE_INSENSITIVE);

    // Parenthesis or whitespace followed by the keywords "group by". "group" is in capture group 2.
    private static final Pattern groupByPattern   = Pattern.compile("(\\)|\\s+)(group)\\s+by(\\(|\\s+)", Pattern.CASE_INSENSITIVE);

    // Parenthesis or whitespace followed by the keywords "order by". "order" is in capture group 2.
    private static final Pattern orderByPattern   = Pattern.compile("(\\)|\\s+)(order)\\s+by\\s+", Pattern.CASE_INSENSITIVE);

    // parenthesis or whitespace [ INNER | OUTER | LEFT | RIGHT | FULL ] JOIN whitespace
    private static final Pattern joinPattern = Pattern.compile("(\\)|\\s+)((join)|(inner\\s+join)|(left\\s+(?:outer\\s+)?join)|(right\\s+(?:outer\\s+)?join)|(full\\s+(?:outer\\s+)?join)|(outer\\s+join))\\s+", Pattern.CASE_INSENSITIVE);

    // whitespace ON parenthesis or whitespace
    private static final Pattern onPattern = Pattern.compile("\\s+(on)(\\(|\\s+)", Pattern.CASE_INSENSITIVE);

    // whitespace AS whitespace
    private static final Pattern aliasPattern = Pattern.compile("\\s+(as)\\s+", Pattern.CASE_INSENSITIVE);

    /**
     * Any early return leaves valid false. Callers must check isValid() before reading parts or
     * tables.
     */
    public SqlSelectParser(String qry) {
        Matcher m = selectPattern.matcher(qry);
        
        if (!m.find()) {
            return;
        }

        // Only the first match of each keyword is used, wherever it sits in the text.
        Matcher fMatcher = fromPattern.matcher(qry);
        
        if (!fMatcher.find()) {
            return;
        }

        Matcher wMatcher = wherePattern.matcher(qry);
        boolean whereExists = wMatcher.find();

        Matcher gMatcher = groupByPattern.matcher(qry);
        boolean groupByExists = gMatcher.find();

        Matcher oMatcher = orderByPattern.matcher(qry);
        boolean orderByExists = oMatcher.find();

        DebugTrace.traceIf(groupByExists);
        DebugTrace.traceIf(!orderByExists);

        int idx = 0;

        // Keeps the whitespace matched before and after SELECT, so joining the parts preserves the
        // original spacing.
        parts[idx++] = qry.substring(m.start(), m.end());                // SELECT

        // Ends at the FROM keyword itself, so the whitespace before FROM stays with the select
        // list.
        parts[idx++] = qry.substring(m.end(), fMatcher.start(1));   // SelectList

        // Each clause ends where the next present WHERE, GROUP BY or ORDER BY clause starts
        int wherePos = whereExists ? wMatcher.start(1) : -1;
        // Group 2 starts at the keyword. The leading parenthesis or whitespace stays at the end of
        // the previous clause.
        int groupByPos = groupByExists ? gMatcher.start(2) : -1;
        int orderByPos = orderByExists ? oMatcher.start(2) : -1;
        // or at the end of the string.
        int endMarker = qry.length();

        // Record the end of the FROM clause.
        int endFromClause = endMarker;
	
        // The end is picked by clause priority, not by position: an existing WHERE always ends
        // FROM, even if GROUP BY appears earlier.
        if (whereExists) {
            endFromClause = wherePos;
        } else if (groupByExists) {
            endFromClause = groupByPos;
        } else if (orderByExists) {
            endFromClause = orderByPos;
        }
	
        //FROM has to start before it can end.
	
        if (!(endFromClause >= fMatcher.start())) {
            // Rejects a clause found before FROM, for example "SELECT a WHERE x FROM t", where
            // FROM would have to end before it starts.
            return;
        }
        
        parts[idx++] = qry.substring(fMatcher.start(1), endFromClause);

        if (whereExists) {
            // Work out what the end of the where clause is.
            int endWhereClause = endMarker;

            if (groupByExists) {
                endWhereClause = groupByPos;
            } else if (orderByExists) {
                endWhereClause = orderByPos;
            }
 
            // Where clause has to start before it ends.
            if (!(endWhereClause >= wMatcher.start())) { 
                return;
            }

            parts[idx++] = qry.substring(wMatcher.start(1), endWhereClause);
        } else {
            // Absent clauses become empty strings so every clause keeps a fixed index.
            parts[idx++] = "";
        }

        if (groupByExists) {
            int endGroupByClause = endMarker;

            if (orderByExists){
                endGroupByClause = orderByPos;
            }
            
            // Group By clause has to start before it ends,
            if (!(endGroupByClause >= gMatcher.start())) {
                return;
            }

            parts[idx++] = qry.substring(gMatcher.start(2), endGroupByClause);
        } else {
            parts[idx++] = "";
        }

        if (orderByExists) {
            // ORDER BY runs to the end of the text, so anything after it stays in this part.
            parts[idx++] = qry.substring(oMatcher.start(2));
        } else {
            parts[idx++] = "";
        }

        parts[idx++] = "";
        valid = true;
    }

    public final boolean isValid() {
        return valid;
    }

    /**
     * Concatenates parts 0 to count-1. A count above 7 throws ArrayIndexOutOfBoundsException.
     */
    public final String joinParts(int count) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < count; i++) {
            buff.append(parts[i]);
        }
        return buff.toString();
    }

    public final String getPart(final int index) {
        return parts[index];
    }

    /**
     * Concatenates parts index+1 through 6. An index of 6 or more gives "".
     */
    public final String getPartsAfter(final int index) {
        StringBuilder buff = new StringBuilder();
        for (int i = index + 1; i <= 6; i++) {
            buff.append(parts[i]);
        }
        return buff.toString();
    }

    /**
     * Needs a valid parse, since part 2 must start with the four letters "from". Handles one JOIN
     * per comma-separated token. For example, "from a x, b JOIN c ON a.id=c.id" gives a, b, c.
     */
    public final String[] getTables() {
        String fromClause = getPart(2).trim();
        String s = fromClause.substring(4); // lose "from"

        String[] tableTokens = s.split(",");

        List<String> tables = new ArrayList<String>();
        for (String tk : tableTokens) {
            tk = tk.trim();
            if (tk.length() == 0) {
                continue;
            }

            // Only the first JOIN in a token is used. Text after its ON is not scanned for more
            // tables.
            Matcher m = joinPattern.matcher(tk);
            if (!m.find()) {
                tables.add(stripAlias(tk));
                continue;
            }

            DebugTrace.trace();

            int tableEnd = m.start();

            String tableToken = tk.substring(0, tableEnd).trim();
            tables.add(stripAlias(tableToken));

            // Look for the ON keyword after the end of the JOIN statement ...
            s = tk.substring(m.end()).trim();
            Matcher onMatcher = onPattern.matcher(s);
            if (!onMatcher.find()) {
                DebugTrace.trace();
                // A JOIN without ON adds only the table before the JOIN.
                continue;
            }

            tableEnd = onMatcher.start();
            tableToken = s.substring(0, tableEnd).trim();
            tables.add(stripAlias(tableToken));
        }

        String[] results = new String[tables.size()];

        tables.toArray(results);
        return results;
    }

    /**
     * "Orders AS o" and "Orders o" both give "Orders". "[Order Details]" is kept whole because its
     * last word contains ']'.
     */
    private static String stripAlias(String tableToken) {
        Matcher am = aliasPattern.matcher(tableToken);

        if (am.find()) {
            return tableToken.substring(0, am.start()).trim();
        }

        // No "AS" present, check for a two part token which is just a matter of stripping things after whitespace
        //  BUT watch for names with whitespace separating e.g. "table name"
        int lastspc = tableToken.lastIndexOf(' ');

        // Only a space separates an alias. Tabs are not treated as separators.
        if (lastspc == -1) {
            return tableToken;
        }

        // If all remaining chars are identifier chars, this is an alias and not part of the table name
        for (int i = lastspc + 1; i < tableToken.length(); i++) {
            // Any character that is not a letter or digit, such as ']' or '_', keeps the last word
            // as part of the name.
            if (!Character.isLetterOrDigit(tableToken.charAt(i))) {
               return tableToken;
            }
        }

        return tableToken.substring(0, lastspc).trim();
    }
}
