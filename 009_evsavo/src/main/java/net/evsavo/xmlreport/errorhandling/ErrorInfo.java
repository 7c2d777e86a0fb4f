package net.evsavo.xmlreport.errorhandling;

import java.util.List;

/**
 * The issues a report run collected (ErrorHandler implements it).
 */
public interface ErrorInfo {

    /**
     * @return true if any issue was recorded
     */
    boolean hasErrors();

    /**
     * @return the recorded issues, errors and warnings, in the order they occurred
     */
    List<Issue> getErrors();
}
