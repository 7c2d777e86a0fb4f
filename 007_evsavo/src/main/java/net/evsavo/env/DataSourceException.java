/*
 * Exception that carries an integer subtype code along with optional context: the select text as
 * written and as run, a parameter map, and the for-each and query tags active at the time. Every
 * constructor builds its message through appendSubType, which adds the subtype's name from
 * subTypeNames when the table has one. Context not given to a constructor can be added later
 * through setProperties. That call never overwrites stored values with null. isSelectType lets
 * callers tell select-related failures from all the others.
 */
package net.evsavo.env;

import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;

/**
 * Error raised related to accessing or using a data source.
 *
 */
public class DataSourceException extends EvsavoException {
    /**
     * Each code is also the index of its name in subTypeNames. Codes 7 and 13 to 19 are
     * unassigned, which is why the table holds empty strings at those positions.
     */
    public static final int UNKNOWN = 0;
    public static final int INVALID_SELECT = 1;
    public static final int INVALID_INDEX = 2;
    public static final int INVALID_NUMBER = 3;
    public static final int INVALID_DATE = 4;
    public static final int ILLEGAL_VAR = 5;
    public static final int IO_ERROR = 6;
    public static final int UNKNOWN_VAR = 8;
    public static final int EQUATION_ERROR = 9;
    public static final int SELECT_ON_A_VAR = 10;
    public static final int FILTER_ON_STORED_PROCEDURE = 11;
    public static final int UNSUPPORTED_TAG_PROPERTY = 12;
    public static final int CHART_INVALID_SCHEMA = 20;
    public static final int CHART_TAG_ERROR = 21;
    public static final int CHART_DATASET_ERROR = 22;
    public static final int CHART_MISMATCHED_GRAPHS = 23;
    public static final int CHART_NULL_DATA_ITEM = 24;
    public static final int NOT_SUPPORT = 25;
    public static final int MISMATCHED_VARIABLE = 26;

    /**
     * The table has 27 entries, indexed 0 to 26 by subtype code. An empty entry means
     * appendSubType adds nothing to the message. A new code needs a matching entry at its own
     * index, or its name never appears.
     */
    private static String[] subTypeNames = {
        "UNKNOWN", "INVALID_SELECT", "INVALID_INDEX", "INVALID_NUMBER", "INVALID_DATE", "ILLEGAL_VAR", "IO_ERROR",
        "", "UNKNOWN_VAR", "EQUATION_ERROR", "SELECT_ON_A_VAR", "FILTER_ON_STORED_PROCEDURE", "UNSUPPORTED_TAG_PROPERTY",
        "", "", "", "", "", "", "", "CHART_INVALID_SCHEMA", "CHART_TAG_ERROR", "CHART_DATASET_ERROR",
        "CHART_MISMATCHED_GRAPHS", "CHART_NULL_DATA_ITEM", "NOT_SUPPORT", "MISMATCHED_VARIABLE"};

    private int subType = UNKNOWN;
    private BaseTag tag;
    private String originalSelect;
    private String finalSelect;
    /**
     * This map is filled by the run-phase constructors (one names the argument prepStmt) or by
     * setProperties. getParameters returns this same reference.
     */
    private Map parameters;
    private ForEachTag[] forEachTags;
    private QueryTag[] queryTags;

    /**
     * Every constructor stores subType itself, so the UNKNOWN initializer is always replaced. Any
     * context field that a constructor does not take stays null until setProperties supplies it.
     */
    public DataSourceException(String message, String finalSelect, Throwable cause, int subType) {
        super(appendSubType(message, subType), cause);
        this.finalSelect = finalSelect;
        this.subType = subType;
    }

    public DataSourceException(String message, Throwable cause, int subType) {
        super(appendSubType(message, subType), cause);
        this.subType = subType;
    }

    public DataSourceException(String message, String finalSelect, int subType) {
        super(appendSubType(message, subType));
        this.finalSelect = finalSelect;
        this.subType = subType;
    }

    public DataSourceException(String message, int subType) {
        super(appendSubType(message, subType));
        this.subType = subType;
    }

    /**
     * report error during run phase, with the select as written and as run, and the state of the
     * report at that point.
     */
    public DataSourceException(String message, String originalSelect, String finalSelect, Map parameters,
                               ForEachTag[] forEachTags, QueryTag[] queryTags, Throwable cause, int subType) {
        super(appendSubType(message, subType), cause);
        this.originalSelect = originalSelect;
        this.finalSelect = finalSelect;
        this.parameters = parameters;
        this.forEachTags = forEachTags;
        this.queryTags = queryTags;
        this.subType = subType;
    }

    public DataSourceException(String message, String originalSelect, String finalSelect, Map prepStmt,
                               ForEachTag[] forEachTags, QueryTag[] queryTags, int subType) {
        super(appendSubType(message, subType));
        this.originalSelect = originalSelect;
        this.finalSelect = finalSelect;
        this.parameters = prepStmt;
        this.forEachTags = forEachTags;
        this.queryTags = queryTags;
        this.subType = subType;
    }

    /**
     * Only non-null arguments replace what is stored. A handler further up can therefore add the
     * tag or other context without erasing values set where the exception was thrown. Nothing here
     * can reset a field back to null.
     */
    public void setProperties(BaseTag tag, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags) {
        if (tag != null)
            this.tag = tag;
        if (parameters != null)
            this.parameters = parameters;
        if (forEachTags != null)
            this.forEachTags = forEachTags;
        if (queryTags != null)
            this.queryTags = queryTags;
    }

    public void setProperties(BaseTag tag) {
        if (tag != null)
            this.tag = tag;
    }

    public BaseTag getTag() {
        return tag;
    }

    public int getSubType() {
        return subType;
    }

    /**
     * Groups the subtypes that concern the select text or its variables. UNKNOWN, the number, date
     * and IO codes, and all chart codes give false.
     */
    public boolean isSelectType() {
        switch (subType) {
            case INVALID_SELECT:
            case INVALID_INDEX:
            case UNKNOWN_VAR:
            case EQUATION_ERROR:
            case SELECT_ON_A_VAR:
                return true;
            default:
                return false;
        }
    }

    public String getOriginalSelect() {
        return originalSelect;
    }

    public String getFinalSelect() {
        return finalSelect;
    }

    public Map getParameters() {
        return parameters;
    }

    public ForEachTag[] getForEachTags() {
        return forEachTags;
    }

    public QueryTag[] getQueryTags() {
        return queryTags;
    }


    /**
     * For example, ("bad column", 1) becomes "bad column; subtype=INVALID_SELECT". Code 7 has an
     * empty name, -1 is negative and 30 is past index 26, so each of these returns the message
     * unchanged. Out-of-range codes therefore never throw here.
     */
    private static String appendSubType(String message, int subType) {
        if (subType >= 0  &&  subType < subTypeNames.length  &&  subTypeNames[subType].length() > 0)
            return message  + "; subtype=" + subTypeNames[subType];
        return message;
    }
}
