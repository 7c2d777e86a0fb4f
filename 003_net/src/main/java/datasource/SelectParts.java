/*
 * Splits a SELECT statement into seven text pieces: the select keyword, the column list, and the
 * FROM, WHERE, GROUP BY and ORDER BY clauses, plus a seventh slot that is always empty. The
 * constructor finds each keyword with a case-insensitive regex and cuts the string between them.
 * When parsed, joinParts(k) + getPart(k) + joinPartsAfter(k) gives back the text from the select
 * keyword's match to the end.
 */
package datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.DebugTrace;

/**
 * Gets individual parts of a select statement.
 */

public class SelectParts {
    /**
     * Set only after every clause is cut; after an early return in the constructor, some entries
     * of parts stay null.
     */
    private boolean parsed;
    private String[] parts;
    /**
     * Group 1 takes the whitespace before the keyword, so parts[0] starts with that whitespace.
     */
    private static final Pattern selectPattern = Pattern.compile("(\\s+|^)(select\\s+distinctrow\\s+|select\\s+distinct\\s+|select\\s+all\\s+|select\\s+)"
            , Pattern.CASE_INSENSITIVE);

    // note: this punts if we do not find the stuff we need.
    private static final Pattern fromPattern = Pattern.compile("\\s+(from)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern wherePattern = Pattern.compile("\\s+(where)(\\(|\\s+)"
            , Pattern.CASE_INSENSITIVE);
    private static final Pattern groupByPattern = Pattern.compile("(\\)|\\s+)(group)\\s+by(\\(|\\s+)"
            , Pattern.CASE_INSENSITIVE);
    private static final Pattern orderByPattern = Pattern.compile("(\\)|\\s+)(order)\\s+by\\s+"
            , Pattern.CASE_INSENSITIVE);

    public SelectParts(String sql) {
        this.parsed = false;
        this.parts = new String[7];

        Matcher selM = selectPattern.matcher(sql);
        if (!selM.find())
            return;
        Matcher fromM = fromPattern.matcher(sql);
        if (!fromM.find())
            return;
        Matcher whereM = wherePattern.matcher(sql);
        boolean hasWhere = whereM.find();
        Matcher groupByM = groupByPattern.matcher(sql);
        boolean hasGroupBy = groupByM.find();
        Matcher obM = orderByPattern.matcher(sql);
        boolean hasOrderby = obM.find();
        DebugTrace.traceIf(hasGroupBy);
        DebugTrace.traceIf(!hasOrderby);
        parts[0] = sql.substring(selM.start(), selM.end());
        parts[1] = sql.substring(selM.end(), fromM.start(1));
        // Each clause ends where the next keyword that is present begins. For "SELECT a, b FROM t
        // WHERE x=1 ORDER BY a" the parts are "SELECT ", "a, b ", "FROM t ", "WHERE x=1 ", "",
        // "ORDER BY a", "".
        int end = hasWhere ? whereM.start(1) : hasGroupBy ? groupByM.start(2) : hasOrderby ? obM.start(2) : sql.length();
        // Each matcher keeps only its first match, so a keyword found before FROM leaves the
        // statement unparsed.
        if (end < fromM.start())
            return;
        parts[2] = sql.substring(fromM.start(1), end);
        if (hasWhere) {
            end = hasGroupBy ? groupByM.start(2) : hasOrderby ? obM.start(2) : sql.length();
            if (end < whereM.start())
                return;
            parts[3] = sql.substring(whereM.start(1), end);
        } else
            parts[3] = "";
        if (hasGroupBy) {
            end = hasOrderby ? obM.start(2) : sql.length();
            if (end < groupByM.start())
                return;
            parts[4] = sql.substring(groupByM.start(2), end);
        } else
            parts[4] = "";
        parts[5] = hasOrderby ? sql.substring(obM.start(2)) : "";
        parts[6] = "";
        this.parsed = true;
    }

    public final boolean isParsed() {
        return parsed;
    }

    /**
     * Concatenates parts 0 to last-1; a last of 0 gives an empty string.
     */
    public final String joinParts(int last) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < last; i++)
            sb.append(parts[i]);
        return sb.toString();
    }

    public final String getPart(int part) {
        return parts[part];
    }

    public final String joinPartsAfter(int first) {
        StringBuilder sb = new StringBuilder();
        // Concatenates the parts after first, through slot 6; a first of 6 gives an empty string.
        for (int i = first + 1; i <= 6; i++)
            sb.append(parts[i]);
        return sb.toString();
    }

    public final String[] getSelectColumns() {
        // This reads part 2, the FROM clause: "FROM t1, t2 " trims to "FROM t1, t2", loses its
        // four keyword letters and splits into {"t1", "t2"}. It needs a parsed statement.
        String[] columns = getPart(2).trim().substring(4).split(",");
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < columns.length; i++)
            list.add(columns[i].trim());
        return list.toArray(new String[list.size()]);
    }
}
