/*
 * Reports that report output hit a limit of the target format. It carries an integer code, taken
 * from the constants below, and a message built from that code. Every constructor passes its text
 * through buildMessage, so callers supply only the details and the standard prefix is added
 * exactly once.
 */
package net.evsavo.env;

/**
 * This exception is raised if an output limitation is exceeded, such as the length of the text in an Excel cell.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class OutputLimitationException extends EvsavoException {

    /** Microsoft limitation exceeded. It allows no more than 32,767 characters of text in a single cell of Excel.*/
    public static final int EXCEL_CELL_LIMIT = 1;
    /** An illegal Excel formula. */
	public static final int EXCEL_ILLEGAL_FORMULA = 2;
	
    /** The requested output report type is not supported. */
    public static final int UNKNOWN_REPORT_TYPE = 3;
    /** An unknown font. */
	public static final int UNKNOWN_FONT = 4;
	
    /** A nested textbox in Word output. */
	public static final int WORD_NESTED_TEXTBOX = 5;

	// The code given at construction, stored as it is even when it matches none of the constants.
	private int code;


	/**Create an OutputLimitationException. */
	public OutputLimitationException(int code) {
		super(buildMessage(code, ""));
		this.code = code;
	}

	/**Create an OutputLimitationException.
	 * @param message details of the error
	 */
	public OutputLimitationException(int code, String message, Throwable cause) {
		super(buildMessage(code, message), cause);
		this.code = code;
	}

	/**Create an OutputLimitationException.
	 * @param message details of the error
	 */
	public OutputLimitationException(int code, String message) {
		super(buildMessage(code, message));
		this.code = code;
	}

	// A null message is treated as empty. The cell-limit case and the default case add ", details:
	// ..." only for non-empty text; for example, code 3 with "pdf" gives "Error code: 3, details:
	// pdf". The formula case always appends the message, so an empty message leaves the text
	// ending in ": ".
	private static String buildMessage(int code, String message) {
		if (message == null)
			message = "";

		switch (code) {
        case EXCEL_CELL_LIMIT: return "Error: cell text exceeded 32,767 characters" +
				(message.length() > 0 ? ", details: " + message : "");

		case EXCEL_ILLEGAL_FORMULA: return "Error: illegal formula: " + message;
		default:
            return "Error code: " + code + (message.length() > 0 ? ", details: " + message : "");
		}
	}

}
