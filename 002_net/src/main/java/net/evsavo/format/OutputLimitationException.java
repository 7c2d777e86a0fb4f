/*
 * Signals that the chosen output type cannot represent something in the report, carrying an
 * integer code that getMessage turns into a fixed prefix plus any detail text.
 */
package net.evsavo.format;

import net.evsavo.env.EvsavoException;

/**
 * Thrown if the output (for the current output type) can not handle this
 * report file.
 */
public class OutputLimitationException extends EvsavoException {

    public final static int EXCEL_CELL_LIMIT = 1;
    public final static int EXCEL_ILLEGAL_FORMULA = 2;

    private int code;

    public OutputLimitationException(int code) {
        super();
        this.code = code;
    }

    public OutputLimitationException(int code, String message, Throwable ex) {
        super(message, ex);
        this.code = code;
    }

    public OutputLimitationException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Code 1 with message "" gives only the cell-limit text; code 2 with a null message gives
     * "Error: illegal formula: null"; any other code, e.g. 0 with "x", gives "Error code: 0,
     * details: x".
     */
    public String getMessage() {
        switch (code) {
            case EXCEL_CELL_LIMIT:
                return "Error: cell text exceeded 32,767 characters" + (super.getMessage() != null && super.getMessage().length() > 0 ? (", details: " + super.getMessage()) : "");
            case EXCEL_ILLEGAL_FORMULA:
                return "Error: illegal formula: " + super.getMessage();
            default:
                return "Error code: " + code + (super.getMessage() != null && super.getMessage().length() > 0 ? (", details: " + super.getMessage()) : "");
        }
    }
}
