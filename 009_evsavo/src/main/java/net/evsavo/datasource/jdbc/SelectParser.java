package net.evsavo.datasource.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.Diagnostics;

/**
 * Helper that parses a select SQL statement in parts. The goal is to be simple to parse correct SQL
 * enough to work against any SQL (very likely standard), not to be able to parse any SQL (not ever possible).<br>
 * <p>The parts returned (all of the provided SQL):<br>
 * 0 start (select, includes select distinct, etc)<br>
 * 1 columns<br>
 * 2 from<br>
 * 3 where<br>
 * 4 group by<br>
 * 5 order by<br>
 * 6 end
 */
public class SelectParser {
    /**
     * First part - start.
     */
    public static final int PARTS_START = 0;
    /**
     * Second part - columns.
     */
    public static final int PARTS_COLUMNS = 1;
    /**
     * Third part - from.
     */
    public static final int PARTS_FROM = 2;
    /**
     * Fourth part - where.
     */
    public static final int PARTS_WHERE = 3;
    /**
     * Fifth part - group by.
     */
    public static final int PARTS_GROUP_BY = 4;
    /**
     * Sixth part - order by.
     */
    public static final int PARTS_ORDER_BY = 5;
    /**
     * Seventh part - anything following order by.
     */
    public static final int PARTS_END = 6;

    /**
     * Set true if we successfully parsed (understood) the SQL.
     */
    private boolean isValid = false;
    /**
     * Our parts, all of the provided SQL.
     */
    private String[] selectParts = new String[7];
    /**
     * find() takes the first "select" at the start or after whitespace. The distinct variants come
     * before plain "select", so a "select distinct " prefix goes whole into the start part.
     */
    private static final Pattern regexSelect = Pattern.compile("(\\s+|^)(select\\s+distinctrow\\s+|select\\s+distinct\\s+|select\\s+all\\s+|select\\s+)", Pattern.CASE_INSENSITIVE);
    /**
     * find() takes the first "from" with whitespace on both sides, and the column list ends there.
     * Group 1 is the bare keyword, so the whitespace before it stays with the columns.
     */
    private static final Pattern regexFrom = Pattern.compile("\\s+(from)\\s+", Pattern.CASE_INSENSITIVE);
    /**
     * "where" may be followed directly by '(' as well as by whitespace.
     */
    private static final Pattern regexWhere = Pattern.compile("\\s+(where)(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    /**
     * "group by" may follow a ')' with no space. There is no "having" pattern, so a having clause
     * stays inside the group by part.
     */
    private static final Pattern regexGroupBy = Pattern.compile("(\\)|\\s+)(group)\\s+by(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern regexOrderBy = Pattern.compile("(\\)|\\s+)(order)\\s+by\\s+", Pattern.CASE_INSENSITIVE);
    /**
     * The match includes the whitespace or ')' before the join keyword. That lets start() mark the
     * end of the left table.
     */
    private static final Pattern regexJoin = Pattern.compile("(\\)|\\s+)((join)|(inner\\s+join)|(left\\s+join)|(right\\s+join)|(full\\s+join)|(outer\\s+join))\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern regexOn = Pattern.compile("\\s+(on)(\\(|\\s+)", Pattern.CASE_INSENSITIVE);
    /**
     * Both spaces are required, so "as" inside a name such as "Cases" is not matched.
     */
    private static final Pattern regexAs = Pattern.compile("\\s+(as)\\s+", Pattern.CASE_INSENSITIVE);

    /**
     * Does a "select" part of a SQL statement - the parts of SQL defined as:<br>
     * select [distinct] expression1 [[as] alias1], [expression2 [[as] alias2]...<br>
     * [from table1 [[as] alias1], [table2 [[as] alias2]...<br>
     * [[left | right | full [outer] | inner] join table [on join_condition]...<br>
     * [where operator2]<br>
     * [[group by expression1, [, expression2]...]]<br>
     * [having operator3]<br>
     * [order by expression {desc | asc} [, expression2 {desc | asc}]...]]].
     *
     * @param sql SQL statement.
     */
    public SelectParser(final String sql) {
        final Matcher mselect = regexSelect.matcher(sql);
        if (!mselect.find()) {
            // Each early return leaves isValid false and the remaining parts null.
            return; // invalid sql (no 'select')
        }
        final Matcher mfrom = regexFrom.matcher(sql);
        if (!mfrom.find()) {
            return; // invalid sql (no 'from')
        }
        final Matcher mwhere = regexWhere.matcher(sql);
        boolean hasWhere = mwhere.find();

        final Matcher mgroup = regexGroupBy.matcher(sql);
        boolean hasGroup = mgroup.find();

        final Matcher morder = regexOrderBy.matcher(sql);
        boolean hasOrder = morder.find();

        Diagnostics.throwIfDebugWhen(hasGroup);
        Diagnostics.throwIfDebugWhen(!hasOrder);

        // dataset:
        selectParts[PARTS_START] = sql.substring(mselect.start(), mselect.end());

        // columns:
        selectParts[PARTS_COLUMNS] = sql.substring(mselect.end(), mfrom.start(1));

        // from:
        int pos = sql.length();
        // The from part ends at the first clause present, checked in SQL order: where, then group
        // by, then order by.
        if (hasWhere) {
            pos = mwhere.start(1);
        } else if (hasGroup) {
            pos = mgroup.start(2);
        } else if (hasOrder) {
            pos = morder.start(2);
        }
        // A where, group or order keyword found before "from" lies in the column list. The parse
        // is then rejected.
        if (pos < mfrom.start()) {
            return; // bad where, group or order!
        }
        selectParts[PARTS_FROM] = sql.substring(mfrom.start(1), pos);

        // where:
        if (hasWhere) {
            pos = sql.length();
            if (hasGroup) {
                pos = mgroup.start(2);
            } else if (hasOrder) {
                pos = morder.start(2);
            }
            if (pos < mwhere.start()) {
                return; // bad group or order!
            }
            // The where part ends at group by, or at order by when there is no group by.
            selectParts[PARTS_WHERE] = sql.substring(mwhere.start(1), pos);
        } else {
            selectParts[PARTS_WHERE] = "";
        }

        // group:
        if (hasGroup) {
            pos = sql.length();
            if (hasOrder) {
                pos = morder.start(2);
            }
            if (pos < mgroup.start()) {
                return; // bad order!
            }
            selectParts[PARTS_GROUP_BY] = sql.substring(mgroup.start(2), pos);
        } else {
            selectParts[PARTS_GROUP_BY] = "";
        }

        // order:
        if (hasOrder) {
            // Order by takes the rest of the SQL, so PARTS_END is always empty.
            selectParts[PARTS_ORDER_BY] = sql.substring(morder.start(2));
        } else {
            selectParts[PARTS_ORDER_BY] = "";
        }

        selectParts[PARTS_END] = "";

        isValid = true;
    }

    /**
     * Return true if this parsed SQL correctly.
     *
     * @return true if this parsed SQL correctly.
     */
    public final boolean isValid() {
        return isValid;
    }

    /**
     * Get everything before the specified part.
     *
     * @param part One of PARTS_START, PARTS_COLUMNS, PARTS_FROM, PARTS_WHERE, PARTS_GROUP_BY, PARTS_ORDER_BY.
     * @return String.
     */
    public final String getPreceeding(final int part) {
        final StringBuilder ret = new StringBuilder();
        // Call only when isValid() is true. Unset parts are null, and StringBuilder appends a null
        // String as "null".
        for (int idx = 0; idx < part; idx++) {
            ret.append(selectParts[idx]);
        }
        return ret.toString();
    }

    /**
     * Get the specified part.
     *
     * @param part One of PARTS_START, PARTS_COLUMNS, PARTS_FROM, PARTS_WHERE, PARTS_GROUP_BY, PARTS_ORDER_BY.
     * @return String.
     */
    public final String getPart(final int part) {
        return selectParts[part];
    }

    /**
     * Get everything after the specified part.
     *
     * @param part One of PARTS_START, PARTS_COLUMNS, PARTS_FROM, PARTS_WHERE, PARTS_GROUP_BY, PARTS_ORDER_BY.
     * @return String.
     */
    public final String getSuceeding(final int part) {
        final StringBuilder ret = new StringBuilder();
        // Passing PARTS_ORDER_BY or PARTS_END returns the empty PARTS_END.
        for (int idx = part + 1; idx <= PARTS_END; idx++) {
            ret.append(selectParts[idx]);
        }
        return ret.toString();
    }

    /**
     * Returns the tables in the from part. Tables are separated by commas; for an entry with a join
     * the tables on both sides of the join are returned. A trailing alias on each table is removed.
     *
     * @return Array of Strings.
     */
    public final String[] getFromTables() {
        // After trim the part starts with the 4-letter keyword "FROM", and substring(4) removes
        // it. This throws if the parse failed and the part is null.
        final String[] tables = getPart(SelectParser.PARTS_FROM).trim().substring(4).split(",");
        // we trim before we remove alias in case the user did something like " TABLE2 " for the table name.

        final List ret = new ArrayList();
        for (final String table1 : tables) {
            String table = table1.trim();
            if (table.length() == 0) {
                continue;
            }

            // For "a x left join b y on x.id=y.id" this returns "a" and "b". Only the first join
            // keyword in an entry is considered.
            final Matcher mjoin = regexJoin.matcher(table);
            if (!mjoin.find()) {
                ret.add(removeAlias(table));
            } else {
                Diagnostics.throwIfDebug();
                ret.add(removeAlias(table.substring(0, mjoin.start()).trim()));
                table = table.substring(mjoin.end()).trim();
                final Matcher mon = regexOn.matcher(table);
                if (!mon.find()) {
                    Diagnostics.throwIfDebug(); // join without 'on'
                } else {
                    // The right-hand table is everything before the first "on". A join without
                    // "on" adds no right-hand table.
                    ret.add(removeAlias(table.substring(0, mon.start()).trim()));
                }
            }
        }

        return (String[]) ret.toArray(new String[ret.size()]);
    }

    /**
     * Removes a trailing Table alias, if any (and dumps it).
     *
     * @param table A table reference (i.e. "AAPL as APPLE").
     * @return The table reference without its alias.
     */
    private static String removeAlias(final String table) {
        // An " as " anywhere cuts the reference there, so "AAPL as APPLE" gives "AAPL".
        final Matcher mas = regexAs.matcher(table);
        if (mas.find()) {
            return table.substring(0, mas.start()).trim();
        }

        // if ends with unmatched simple phrase - that is table alias
        int pos = table.lastIndexOf(' ');
        if (pos == -1) {
            return table;
        }
        for (int idx = pos + 1; idx < table.length(); idx++) {
            // A last word with any character that is not a letter or digit (such as ']' or '.') is
            // kept as part of the name, not treated as an alias.
            if (!Character.isLetterOrDigit(table.charAt(idx))) {
                return table;
            }
        }
        return table.substring(0, pos).trim();
    }
}
