package net.evsavo.env;

import java.util.Map;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;

/**
 * This class is thrown to handle errors in evaluating an equation object.
 */

public class EquationException extends EvsavoException
{
    /** Unknown type. */
    public static final int UNKNOWN = 0;

    /** Wrong number of parameters. */
    public static final int WRONG_NUMBER_OF_PARAMETERS = 1;

    /** Invalid parameter type. */
    public static final int INVALID_PARAMETER_TYPE = 2;

    /** Error thrown by custom function. */
    public static final int ERROR_EVALUATING_CUSTOM_FUNCTION = 3;

    /** Error occur while query data */
    public static final int DATA_QUERY_ERROR = 4;

    /** Error occur while substituting variables */
    public static final int VARIABLE_SUBSTITUTION_ERROR = 5;

    /** Additional text description of the error */
    private String details;

    /** Type of error that occurred. */
    private int errorCode = UNKNOWN;

    /**
     * Create a new exception with the given message.
     *
     * @param msg Text description of error.
     * @param cause The cause of the exception.
     * @param code The type of error exception this is - one of WRONG_NUMBER_OF_PARAMETERS,
     * INVALID_PARAMETER_TYPE, ERROR_EVALUATING_CUSTOM_FUNCTION.
     */
    public EquationException(String msg, Throwable cause, int code)
    {
        // Unlike the message-only constructor, this one adds no "EquationException: " prefix.
        super(msg, cause);
        // The code is not checked, so any int, including values above the constants, is kept as
        // given.
        this.errorCode = code;
    }

    /**
     * Create a new exception from an old one with additional text.
     *
     * @param src The exception we are adding data to.
     * @param msg Additional text description of error.
     */
    public EquationException(EquationException src, String msg)
    {
        // The new exception copies the source's message text and cause rather than taking the
        // source as its cause. This keeps the stack of causes one level shallower.
        super(src.getMessage(), SystemWrapper.getExceptionCause(src));
        // The extra text goes into details and is not added to the message. The message stays the
        // same as the source's.
        this.details = msg;
        // The error code is copied so callers that switch on it see the same type as the source.
        this.errorCode = src.errorCode;
    }

    /**
     * Creates a new exception. The given values are not stored.
     *
     * @param errCode Type of error that occurred.
     * @param text Text description of error.
     * @param path XPath the equation is living at.
     * @param parameters Map of parameters at error level.
     * @param forEachTags Array of all the FOREACH tag objects being executed when the error occurred.
     * @param queryTags Array of the QUERY tag objects being executed when the error occurred.
     * @param cause The cause of the exception.
     * @param row the current row being processed.
     */
    public EquationException(String errCode, String text, String path, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags, Throwable cause, int row)
    {
    }

    /**
     * Create a new exception with the given message.
     *
     * @param msg Text description of error.
     * @param errorCode The type of error exception this is - one of WRONG_NUMBER_OF_PARAMETERS,
     * INVALID_PARAMETER_TYPE, ERROR_EVALUATING_CUSTOM_FUNCTION.
     */
    public EquationException(String msg, int errorCode)
    {
        // The prefix is added here because there is no cause to identify where the error came
        // from.
        super("EquationException: " + msg);
        this.errorCode = errorCode;
    }

    /**
     * Creates a new exception. The given values are not stored.
     *
     * @param errCode Type of error that occurred.
     * @param text Text description of error.
     * @param path XPath the equation is living at.
     * @param parameters Map of parameters at error level.
     * @param forEachTags Array of all the FOREACH tag objects being executed when the error occurred.
     * @param queryTags Array of the QUERY tag objects being executed when the error occurred.
     * @param row the current row being processed.
     */
    public EquationException(String errCode, String text, String path, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags, int row)
    {
    }
}
