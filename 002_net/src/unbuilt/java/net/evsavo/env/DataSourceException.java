package net.evsavo.env;

import java.util.Iterator;
import java.util.Map;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;

/**
 * exception for errors in a data source, with the select, parameters and tags involved.
 */
public class DataSourceException extends EvsavoException {

    /**
     * Rewraps e with a new original select. e's final select, or else its original select, becomes
     * the final select. e.getMessage() is the overridden form, so the new message already contains
     * e's select and tag details.
     */
    public DataSourceException(DataSourceException e, String originalSelect) {
        super(e.getMessage(), SystemWrapper.getExceptionCause(e));
        finalSelect = (e.finalSelect != null) ? e.finalSelect : e.originalSelect;
        this.originalSelect = originalSelect;
        parameters = e.parameters;
        forEachTags = e.forEachTags;
        queryTags = e.queryTags;
        subType = e.subType;
    }

    /**
     * report error during run phase.
     * @param ex        Subordinate exception, null if none.
     * @param subType   one of the sub-type constants.
     */
    public DataSourceException(String message, Throwable ex, int subType) {
        super(message, ex);
        this.subType = subType;
    }
    
    /**
     * report error during run phase.
     * @param subType   one of the sub-type constants.
     */
    public DataSourceException(String message, int subType) {
        // Only the message-only constructors add the "DataSourceException: " prefix.
        super("DataSourceException: " + message);
        this.subType = subType;
    }

    /**
     * report error during run phase.
     */
    public DataSourceException(String message, String originalSelect, String finalSelect, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags, Throwable cause, int subType) {
        super(message, cause);
        this.originalSelect = originalSelect;
        this.finalSelect = finalSelect;
        this.parameters = parameters;
        this.forEachTags = forEachTags;
        this.queryTags = queryTags;
        this.subType = subType;
    }

    /**
     * Report the type of exception. May be one of the following.
     * @return the sub-type.
     */
    public int getSubType() {
        return subType;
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
     * A "select" statement was invalid.
     */
    public static final int INVALID_SELECT = 1;

    /**
     * A column name or index was out-of-range.
     */
    public static final int INVALID_INDEX = 2;

    /**
     * A value that should have been a number wasn't.
     */
    public static final int INVALID_NUMBER = 3;

    /**
     * A date or time value wasn't a date or time.
     */
    public static final int INVALID_DATE = 4;

    /**
     * Something couldn't be parsed into a variable name.
     */
    public static final int ILLEGAL_VAR = 5;

    /**
     * An I/O error.
     */
    public static final int IO_ERROR = 6;

    /**
     * A bean had a problem.
     */
    public static final int BEAN_ERROR = 7;

    /**
     * A field/variable reference had an unknown/missing field/variable.
     */
    public static final int UNKNOWN_VAR = 8;

    /**
     * Error in an Equation tag.
     */
    public static final int EQUATION_ERROR = 9;

    /**
     * Error in a Chart graph data source schema.
     */
    public static final int CHART_INVALID_SCHEMA = 20;

    /**
     * Error in a Chart tag.
     */
    public static final int CHART_TAG_ERROR = 21;

    /**
     * Error in a Chart dataset.
     */
    public static final int CHART_DATASET_ERROR = 22;

    /**
     * Mismatched graphs in a Chart.
     */
    public static final int CHART_MISMATCHED_GRAPHS = 23;
    
    /**
     * A null data item in a Chart.
     */
    public static final int CHART_NULL_DATA_ITEM = 24;
    /**
     * Provide serializable class ID.
     */
    private static final long serialVersionUID = 1L;


	/**
	 * prepStmt is stored as the parameters shown in getMessage.
	 */
	public DataSourceException(String message, String originalSelect, String finalSelect, Map prepStmt, ForEachTag[] forEachTags, QueryTag[] queryTags, int subType) {
        super("DataSourceException: " + message);
        this.originalSelect = originalSelect;
        this.finalSelect = finalSelect;
        this.parameters = prepStmt;
        this.forEachTags = forEachTags;
        this.queryTags = queryTags;
        this.subType = subType;
	}

	public String getOriginalSelect() {
		return originalSelect;
	}

	public String getFinalSelect() {
		return finalSelect;
	}

	public Map getParameters() {
		return parameters;
	}

    public ForEachTag[] getForEachTags() {
        return forEachTags;
    }

    public QueryTag[] getQueryTags() {
        return queryTags;
    }

    /**
	 * @return the message without the select, parameter and tag details.
	 */
	public String getShortMessage() {
		// The base message, without the details that getMessage appends.
		return super.getMessage();
	}

	/**
	 * Appends, in order, the original select, final select, parameters, ForEach tags and Query
	 * tags, each ending with "; ". The first is joined to the base message with no separator, and
	 * trim drops the trailing space.
	 */
	public String getMessage() {
        StringBuffer text = new StringBuffer(super.getMessage());
	    	    
	    if (originalSelect != null) text.append("Original select: ").append(originalSelect).append("; ");
	    if (finalSelect != null) text.append("Final select: ").append(finalSelect).append("; ");
	    // A null or empty map adds no Parameters section.
	    if (parameters != null && parameters.size() > 0) {
	        text.append("Parameters: ");
	        for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
	            Map.Entry e = (Map.Entry) i.next();
	            text.append(e.getKey()).append('=').append(e.getValue());
	            if (i.hasNext())
	                text.append(", ");
	        }
	        text.append("; ");
	    }
        if (forEachTags != null) {
            text.append("ForEach: ");
            for (int i = 0; i < forEachTags.length; i++) {
                // If toText fails, toString is used instead, so building the message never throws
                // TagException.
                try { text.append(forEachTags[i].toText()); } catch (TagException e) { text.append(forEachTags[i].toString()); }
                if (i < forEachTags.length-1) 
                        text.append(", ");
                }
            text.append("; ");
            
            // Query tags are listed only when ForEach tags are non-null.
            if (queryTags != null) {
                text.append("Query: ");
                for (int i = 0; i < queryTags.length; i++) {
                    try { text.append(queryTags[i].toText()); } catch (TagException e) { text.append(queryTags[i].toString()); }
                    if (i < queryTags.length-1) 
                            text.append(", ");
                    }
                text.append("; ");
            }
        }
	    

	    return text.toString().trim(); 
    }

	private String originalSelect;
	private String finalSelect;
	private Map parameters;
    private ForEachTag[] forEachTags;
    private QueryTag[] queryTags;


}
