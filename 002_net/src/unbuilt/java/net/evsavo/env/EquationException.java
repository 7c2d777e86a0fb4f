package net.evsavo.env;

import java.util.Map;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;

/**
 * exception for errors evaluating an equation.
 */
public class EquationException extends EvsavoException {

    /**
     * report error during run phase.
     * @param ex        Subordinate exception, null if none.
     * @param subType   one of the sub-type constants.
     */
    public EquationException(String message, Throwable ex, int subType) {
        super(message, ex);
        this.subType = subType;
    }
    
    /**
     * report error during run phase.
     * @param subType   one of the sub-type constants.
     */
    public EquationException(String message, int subType) {
        super("EquationException: " + message);
        this.subType = subType;
    }

	/**
	 * report error during run phase.
	 */
	public EquationException(EquationException e, String detail) {
        // Keeps the message, cause and subType of e, and adds detail.
        super(e.getMessage(), SystemWrapper.getExceptionCause(e));
        this.detail = detail;
        subType = e.subType;
	}

	/**
	 * the arguments are not used.
	 */
	public EquationException(String message, String originalSelect, String finalSelect, Map prepStmt, ForEachTag[] forEachTags, QueryTag[] queryTags, Throwable cause, int subType) {
	}

	/**
	 * the arguments are not used.
	 */
	public EquationException(String message, String originalSelect, String finalSelect, Map prepStmt, ForEachTag[] forEachTags, QueryTag[] queryTags, int subType) {
	}

    /**
     * The type of exception we have reported.
     */
    private int subType = UNKNOWN;

    /**
     * No information.
     */
    public static final int UNKNOWN = 0;

    /**
     * Wrong number of parameters were specified for a function. 
     */
    public static final int WRONG_NUMBER_OF_PARAMETERS = 1;

    /**
     * A parameter's value was invalid for that function.
     */
    public static final int INVALID_PARAMETER_TYPE = 2;

    /**
     * A custom function had an error during evaluation.
     */
    public static final int ERROR_EVALUATING_CUSTOM_FUNCTION = 3;

    /**
     * A data query used in a function returned an error.
     */
    public static final int DATA_QUERY_ERROR = 4;

    /**
     * A variable could not be substituted.
     */
    public static final int VARIABLE_SUBSTITUTION_ERROR = 5;

    /**
     * Provide serializable class ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the copy constructor. The two constructors taking select and tag arguments have
     * empty bodies, so they leave the message null and subType UNKNOWN.
     */
    private String detail;
}
