package net.evsavo.env;

/**
 * A limitation of the output format was exceeded.
 */
public class OutputLimitationException extends EvsavoException {

    /**
     * The length of the text in a cell was more than 32,767 characters.
     */
    public static final int LIMIT_1 = 1;

    /**
     * An illegal formula.
     */
    public static final int LIMIT_2 = 2;

    /**
     * Codes from LIMIT_3 on have no dedicated text and get the generic "Error code: n" message.
     */
    public static final int LIMIT_3 = 3;

    public static final int LIMIT_4 = 4;

    public static final int LIMIT_5 = 5;

    public static final int LIMIT_6 = 6;

    public static final int LIMIT_7 = 7;

    private int code;

    /**
     * An output limitation was exceeded.
     *
     * @param code code for the particular exception.
     */
    public OutputLimitationException(int code) {
        // No details are given, so the message has no details part.
        super(buildMessage(code, ""));
        this.code = code;
    }

    /**
     * An output limitation was exceeded.
     *
     * @param code    code for the particular exception.
     * @param details More details of the particular exception.
     * @param clause  the cause (Exception) that wraps message.
     */
    public OutputLimitationException(int code, String details, Throwable clause) {
        super(buildMessage(code, details), clause);
        this.code = code;
    }

    /**
     * An output limitation was exceeded.
     *
     * @param code    code for the particular exception.
     * @param details More details of the particular exception.
     */
    public OutputLimitationException(int code, String details) {
        super(buildMessage(code, details));
        this.code = code;
    }

    /**
     * Get the full message given the code + details.
     *
     * @param code    code.
     * @param details details, or null for none.
     * @return merged message.
     */
    private static String buildMessage(int code, String details) {
        // Null details are treated as empty.
        if (details == null)
            details = "";
        switch (code) {
            case LIMIT_1:
                // For example, details "A1" gives "Error: cell text exceeded 32,767 characters,
                // details: A1".
                return "Error: cell text exceeded 32,767 characters" + (details.length() > 0 ? ", details: " + details : "");

            case LIMIT_2:
                // The details are always appended, so empty details give "Error: illegal formula:
                // ".
                return "Error: illegal formula: " + details;
        }
        // For example, code 5 with no details gives "Error code: 5".
        return "Error code: " + code + (details.length() > 0 ? ", details: " + details : "");
    }
}
