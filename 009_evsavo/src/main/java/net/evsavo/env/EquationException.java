package net.evsavo.env;

import java.util.Map;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;

/**
 * An error occurred evaluating an equation.
 */
public class EquationException extends EvsavoException {

    /**
     * These are subtype codes. Constructors store whatever int is passed and do not check it.
     */
    public static final int EQUATION_0 = 0;

    public static final int EQUATION_1 = 1;

    public static final int EQUATION_2 = 2;

    public static final int EQUATION_3 = 3;

    public static final int EQUATION_4 = 4;

    public static final int EQUATION_5 = 5;

    /**
     * Set only by the constructor that copies another EquationException.
     */
    private String details;

    /**
     * Stays EQUATION_0 unless a constructor assigns it.
     */
    private int subType = EQUATION_0;

    /**
     * An Equation problem occurred.
     *
     * @param message Message to give user as to what happened.
     * @param cause   the cause (Exception) that wraps message.
     * @param subType the subType code.
     */
    public EquationException(String message, Throwable cause, int subType) {
        // The message is kept as given. Only the constructor without a cause adds the
        // "EquationException: " prefix.
        super(message, cause);
        this.subType = subType;
    }

    /**
     * An error occurred.
     *
     * @param original Exception that was thrown.
     * @param details  additional details.
     */
    public EquationException(EquationException original, String details) {
        // Takes the original's message as-is, so no second prefix is added. The subtype is carried
        // over and the details are added.
        super(original.getMessage(), SystemWrapper.getExceptionCause(original));
        this.details = details;
        this.subType = original.subType;
    }

    /**
     * An Equation problem occurred. The arguments are not used.
     *
     * @param message     Message to give user as to what happened.
     * @param tag         template tag that this occurred around.
     * @param finalSelect final select (SQL) sent to the database (that got the error).
     * @param parameters  current Parameters set.
     * @param forEachs    For Eachs causing this problem.
     * @param queries     Queries causing this problem.
     * @param cause       the cause (Exception) that wraps message.
     * @param subType     the subType code.
     */
    public EquationException(String message, String tag, String finalSelect, Map parameters, ForEachTag[] forEachs, QueryTag[] queries, Throwable cause, int subType) {

    }

    /**
     * An Equation problem occurred.
     *
     * @param message Message to give user as to what happened.
     * @param subType the subType code.
     */
    public EquationException(String message, int subType) {
        super("EquationException: " + message);
        this.subType = subType;
    }

    /**
     * An Equation problem occurred. The arguments are not used.
     *
     * @param message     Message to give user as to what happened.
     * @param tag         template tag that this occurred around.
     * @param finalSelect final select (SQL) sent to the database (that got the error).
     * @param parameters  current Parameters set.
     * @param forEachs    For Eachs causing this problem.
     * @param queries     Queries causing this problem.
     * @param subType     the subType code.
     */
    public EquationException(String message, String tag, String finalSelect, Map parameters, ForEachTag[] forEachs, QueryTag[] queries, int subType) {

    }
}
