package net.evsavo.env;

import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;

/**
 * This class is thrown when an error occurs accessing or evaluating data.
 */

public class DataSourceException extends EvsavoException {

    /** Unknown type. */
    public static final int UNKNOWN = 0;

    /** Invalid select of field name. */
    public static final int INVALID_SELECT = 1;

    /** Invalid index into a list. */
    public static final int INVALID_INDEX = 2;

    /** Value was not a valid number. */
    public static final int INVALID_NUMBER = 3;

    /** Value was not a valid date. */
    public static final int INVALID_DATE = 4;

    /** This type of variable is illegal here. */
    public static final int ILLEGAL_VAR = 5;

    /** An IO error reading the data. */
    public static final int IO_ERROR = 6;

    /** Unknown variable. */
    public static final int UNKNOWN_VAR = 8;

    /** An error occurred in evaluating an equation. */
    public static final int EQUATION_ERROR = 9;

    /** Select called on an undefined variable. */
    public static final int SELECT_ON_A_VAR = 10;

    /** Filter was used in Stored Procedure. */
    public static final int FILTER_ON_STORED_PROCEDURE = 11;

    /** This data source does not support the chart service. */
    public static final int CHART_INVALID_SCHEMA = 20;

    /** An error occurred in evaluating a chart. */
    public static final int CHART_TAG_ERROR = 21;

    /** An error occurred in retrieving data for a chart. */
    public static final int CHART_DATASET_ERROR = 22;

    /** The generated graph does not match the tag. */
    public static final int CHART_MISMATCHED_GRAPHS = 23;

    /** A queried value was null */
    public static final int CHART_NULL_DATA_ITEM = 24;

    /** This feature is not supported by this data adapter. */
    public static final int NOT_SUPPORT = 25;

    /** Additional information on the type of exception that occurred. */
    private int subType = 0;
    /** The TAG being executed when the exception occurred. */
    private BaseTag tag;

    /** The SQL SELECT statement that was pending when the exception occurred. */
    private String finalSelect;

    /** The template parameters that were being used when the exception was thrown. */
    private Map parameters;

    /** The FOREACH TAG objects that were being used when the exception was thrown. */
    private ForEachTag[] forEachTags;

    /** The QUERY TAG objects that were being used when the exception was thrown. */
    private QueryTag[] queryTags;

    /**
     * Creates a new exception with the given message.
     * @param msg The text description of this exception.
     * @param select The SQL SELECT statement used when this exception occurred.
     * @param cause The cause of the exception.
     * @param subType The type of data source exception this is.
     */
    public DataSourceException(String msg, String select, Throwable cause, int subType) {
        // Unlike the constructors without a cause, this one does not put "DataSourceException: "
        // in front of the message. finalSelect is kept as passed and may be null.
        super(msg, cause);
        this.finalSelect = select;
        // The subtype is stored without checking it against the constants above. 7 is not one of
        // them, and 20 to 25 are chart and adapter codes.
        this.subType = subType;
    }

    /**
     * Creates a new exception with the given message.
     * @param msg The text description of this exception.
     * @param cause The cause of the exception.
     * @param subType The type of data source exception this is.
     */
    public DataSourceException(String msg, Throwable cause, int subType) {
        // No SELECT is recorded here, so getFinalSelect returns null for exceptions built this
        // way.
        super(msg, cause);
        this.subType = subType;
    }

    /**
     * Creates a new exception with the given message.
     * @param msg The text description of this exception.
     * @param select The SQL SELECT statement used when this exception occurred.
     * @param subType The type of data source exception this is.
     */
    public DataSourceException(String msg, String select, int subType) {
        // No cause is passed, so the cause comes only from what the superclass does with a message
        // alone.
        super("DataSourceException: " + msg);
        this.finalSelect = select;
        this.subType = subType;
    }

    /**
     * Creates a new exception with the given message.
     * @param msg The text description of this exception.
     * @param subType The type of data source exception this is.
     */
    public DataSourceException(String msg, int subType) {
        super("DataSourceException: " + msg);
        this.subType = subType;
    }

    /**
     * Set the properties associated with the exception.
     * @param tag The TAG being executed when the exception was thrown.
     * @param parameters Map of template parameters to their user values.
     * @param forEachTags Array of all the FOREACH tag objects being executed when the exception was thrown.
     * @param queryTags Array of the QUERY tag objects being executed when the exception was thrown.
     */
    public void setProperties(BaseTag tag, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags) {
        // The map and arrays are stored by reference, so later changes by the caller show through
        // the getters.
        this.tag = tag;
        this.parameters = parameters;
        this.forEachTags = forEachTags;
        this.queryTags = queryTags;
    }

    /**
     * Set the properties associated with the exception.
     * @param tag The TAG being executed when the exception was thrown.
     */
    public void setProperties(BaseTag tag) {
        // This only replaces the tag. Parameters, FOREACH tags and QUERY tags keep whatever an
        // earlier call set, which is null if none.
        this.tag = tag;
    }

    /**
     * Get the TAG being executed when the exception was thrown.
     *
     * @return The TAG being executed when the exception was thrown.
     */
    public BaseTag getTag() {
        return tag;
    }

    /**
     * Get type of data source exception this is.
     * @return the type of data source exception this is - one of INVALID_SELECT,
     * INVALID_INDEX, INVALID_NUMBER, INVALID_DATE, ILLEGAL_VAR, IO_ERROR, UNKNOWN_VAR.
     */
    public int getSubType() {
        return subType;
    }

    /**
     * Get the SQL SELECT statement that was pending when the exception occurred.
     * @return The SQL SELECT statement that was pending when the exception occurred; null if none.
     */
    public String getFinalSelect() {
        return finalSelect;
    }

    /**
     * Get the template parameters that were being used when the exception was thrown.
     * @return The template parameters that were being used when the exception was thrown; null if none.
     */
    public Map getParameters() {
        return parameters;
    }

    /**
     * Get the FOREACH TAG objects that were being used when the exception was thrown.
     * @return The FOREACH TAG objects that were being used when the exception was thrown; null if none.
     */
    public ForEachTag[] getForEachTags() {
        return forEachTags;
    }

    /**
     * Get the Query TAG objects that were being used when the exception was thrown.
     * @return The Query TAG objects that were being used when the exception was thrown; null if none.
     */
    public QueryTag[] getQueryTags() {
        return queryTags;
    }

    /**
     * Get the text message for this exception with a hint to call the getters added on.
     * @return the text message for this exception.
     */
    @Override
    public String getMessage() {
        // Each call builds a new string, so the hint is added once per call and never piles up in
        // the stored message.
        StringBuffer rc = new StringBuffer();
        // If the superclass message is null, StringBuffer appends the text "null" before the hint.
        rc.append(super.getMessage());

        rc.append("; call exception getters for additional information");

        return (rc.toString());
    }

}
