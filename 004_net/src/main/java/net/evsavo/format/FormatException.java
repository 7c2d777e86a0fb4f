package net.evsavo.format;

/**
 * An exception thrown by the splitter, carrying an error code along with the details.
 */

public class FormatException extends java.lang.Exception {
    /**
     * The error code. The code is the type of error, the detail is the getMessage() itself.
     */
    private int errorCode;

    /**
     * Build an exception providing the error code number and a string explaining it in more detail.
     */
    public FormatException(int errorCode, String detail) {
        super(detail);
        this.errorCode = errorCode;
    }

    /**
     * Returns the detailed message string of this throwable.
     * @return String
     */
    public String getMessage() {
        // The details part is left out when the message is empty; code 5 with "" gives "Error
        // code: 5".
        return "Error code: " + errorCode + (super.getMessage().length() > 0 ? ", details: " + super.getMessage() : "");
    }
}
