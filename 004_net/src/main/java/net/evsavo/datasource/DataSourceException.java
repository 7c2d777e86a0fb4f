package net.evsavo.datasource;

/**
 * DataSourceException is thrown if there is an error talking to the datasource.
 */
public class DataSourceException extends Exception {

    /**
     * Codes 0 to 8 cover general datasource errors and 20 to 24 chart errors; getSubType returns
     * whichever code the constructor received.
     */
    public static final int UNKNOWN = 0;
    public static final int INVALID_SELECT = 1;
    public static final int INVALID_INDEX = 2;
    public static final int INVALID_NUMBER = 3;
    public static final int INVALID_DATE = 4;
    public static final int ILLEGAL_VAR = 5;
    public static final int IO_ERROR = 6;
    public static final int BEAN_ERROR = 7;
    public static final int UNKNOWN_VAR = 8;
    public static final int CHART_INVALID_SCHEMA = 20;
    public static final int CHART_TAG_ERROR = 21;
    public static final int CHART_DATASET_ERROR = 22;
    public static final int CHART_MISMATCHED_GRAPHS = 23;
    public static final int CHART_NULL_DATA_ITEM = 24;

	private static final long serialVersionUID = 1L;
    /**
     * Both constructors overwrite this default.
     */
    private int subType = UNKNOWN;

    /**
     * Create a new exception.
     *
     * @param message The message to display.
     * @param cause   The exception that caused this.
     */
    public DataSourceException(String message, Throwable cause, int subType) {
        // The message is kept as given, unlike the message-only constructor, which adds a prefix.
        super(message, cause);
        this.subType = subType;
    }

    /**
     * Create a new exception.
     *
     * @param message The message to display.
     */
    public DataSourceException(String message, int subType) {
        // The class name is prefixed, so getMessage returns "DataSourceException: " followed by
        // the text.
        super("DataSourceException: " + message);
        this.subType = subType;
    }

    /**
     * Return a custom error code (one of the error defs).
     *
     * @return A custom error code (one of the error defs).
     */
    public int getSubType() {
        return subType;
    }


    /**
     * Returns the message of this exception.
     *
     * @return the message of this exception.
     */
    public String get_Message() {
        // Returns the same text as getMessage, including any prefix added by the constructor.
        return getMessage();
    }
}
