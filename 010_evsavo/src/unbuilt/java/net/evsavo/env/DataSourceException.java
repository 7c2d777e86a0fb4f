package net.evsavo.env;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.util.TextUtils;

/**
 * Exception thrown when there are problems getting data. It can carry additional information about the
 * state when it was created.
 */
public class DataSourceException extends EvsavoException {
    /**
     * Each value is an index into SUBTYPE_NAMES. 7 and 13 to 19 have empty names there, and a new
     * constant needs its name at the same index.
     */
    public static final int INVALID_UNKNOWN = 0;
    public static final int INVALID_SELECT = 1;
    public static final int INVALID_INDEX = 2;
    public static final int INVALID_NUMBER = 3;
    public static final int INVALID_DATE = 4;
    public static final int ILLEGAL_VAR = 5;
    public static final int IO_ERROR = 6;
    public static final int UNKNOWN_VAR = 8;
    public static final int EQUATION_ERROR = 9;
    public static final int SELECT_ON_A_VAR = 10;
    public static final int FILTER_ON_STORED_PROCEDURE = 11;
    public static final int UNSUPPORTED_TAG_PROPERTY = 12;
    public static final int CHART_INVALID_SCHEMA = 20;
    public static final int CHART_TAG_ERROR = 21;
    public static final int CHART_DATASET_ERROR = 22;
    public static final int CHART_MISMATCHED_GRAPHS = 23;
    public static final int CHART_NULL_DATA_ITEM = 24;
    public static final int NOT_SUPPORT = 25;
    public static final int MISMATCHED_VARIABLE = 26;
    public static final int INVALID_FILENAME = 27;
    /**
     * Position equals subtype value; an empty entry means no subtype suffix is added to the
     * message.
     */
    private static String[] SUBTYPE_NAMES = {"UNKNOWN", "INVALID_SELECT", "INVALID_INDEX",
            "INVALID_NUMBER", "INVALID_DATE", "ILLEGAL_VAR", "IO_ERROR", "", "UNKNOWN_VAR",
            "EQUATION_ERROR", "SELECT_ON_A_VAR", "FILTER_ON_STORED_PROCEDURE",
            "UNSUPPORTED_TAG_PROPERTY",
            "", "", "", "", "", "", "",
            "CHART_INVALID_SCHEMA", "CHART_TAG_ERROR", "CHART_DATASET_ERROR",
            "CHART_MISMATCHED_GRAPHS", "CHART_NULL_DATA_ITEM", "NOT_SUPPORT", "MISMATCHED_VARIABLE",
            "INVALID_FILENAME"};


    /**
     * The tag that caused the error.
     */
    private BaseTag tag;
    /**
     * The final select string sent to the database driver.
     */
    private String finalSelect;
    /**
     * Why it failed - one of the subtype constants above.
     */
    private int subType = 0;

    /**
     * Parameters in scope when exception was thrown.
     */
    private Map parameters;
    /**
     * The foreaches we are in (nested).
     */
    private List<ForEachTagSpec> forEachTags;
    /**
     * The queries we are in (nested).
     */
    private List<QueryTagSpec> queryTags;


    /**
     * The subtype name is appended to the message when the exception is built; subType is also
     * kept for getSubType.
     */
    public DataSourceException(String message, String finalSelect, Throwable cause, int subType) {
        super(withSubType(message, subType), cause);
        this.finalSelect = finalSelect;
        this.subType = subType;
    }


    public DataSourceException(String message, Throwable cause, int subType) {
        super(withSubType(message, subType), cause);
        this.subType = subType;
    }


    public DataSourceException(String message, String finalSelect, int subType) {
        super(withSubType(message, subType));
        this.finalSelect = finalSelect;
        this.subType = subType;
    }


    public DataSourceException(String message, int subType) {
        super(withSubType(message, subType));
        this.subType = subType;
    }

    /**
     * Sets each value that is not null and not already set.
     *
     * @param tag        The tag that caused the error.
     * @param parameters Parameters in scope when exception was thrown.
     * @param foreaches  The foreaches we are in (nested).
     * @param queries    The queries we are in (nested).
     */
    public void setProperties(BaseTag tag, Map parameters, ForEachTagSpec[] foreaches, QueryTagSpec[] queries) {
        // The first non-null value wins, so later calls cannot overwrite context already recorded.
        // Arrays are copied into new lists; their elements are shared.
        if (tag != null && this.tag == null)
            this.tag = tag;
        if (parameters != null && this.parameters == null)
            this.parameters = parameters;
        if (foreaches != null && forEachTags == null)
            forEachTags = new ArrayList<ForEachTagSpec>(Arrays.asList(foreaches));
        if (queries != null && queryTags == null)
            queryTags = new ArrayList<QueryTagSpec>(Arrays.asList(queries));

    }


    /**
     * @param tag        The tag that caused the error.
     */
    public void setProperties(BaseTag tag) {
        if (tag != null && this.tag == null)
            this.tag = tag;
    }

    /**
     * @return The tag that caused the error. Will be null if not set in properties.
     */
    public BaseTag getTag() {
        return tag;
    }

    /**
     * One of the subtype constants above.
     *
     * @return the subtype.
     */
    public int getSubType() {
        return subType;
    }

    /**
     * Takes a guess at whether it makes sense to return the 'final select' for this
     * exception.
     *
     * @return true if select makes sense.
     */
    public boolean isSelectType() {
        // The subtypes listed with default all return false; they are spelled out only for
        // clarity.
        switch (subType) {
            case INVALID_SELECT:
            case INVALID_INDEX:
            case UNKNOWN_VAR:
            case EQUATION_ERROR:
            case SELECT_ON_A_VAR:
                return true;

            case INVALID_NUMBER:
            case INVALID_DATE:
            case ILLEGAL_VAR:
            case INVALID_FILENAME:
            case IO_ERROR:
            default:
                return false;

        }
    }

    /**
     * @return The final select string sent to the database driver.
     */
    public String getFinalSelect() {
        return finalSelect;
    }


    /**
     * @return Parameters in scope when exception was thrown.
     */
    public Map getParameters() {
        return parameters;
    }


    /**
     * @return The foreaches we are in (nested).
     */
    public List<ForEachTagSpec> getForEachTags() {
        return forEachTags;
    }


    /**
     * @return The queries we are in (nested).
     */
    public List<QueryTagSpec> getQueryTags() {
        return queryTags;
    }

    @Override
    public String getMessage() {
        // Starts from the base message, which already carries the subtype suffix added in the
        // constructor.
        StringBuilder buf = new StringBuilder(super.getMessage());
        if (!TextUtils.isNullOrEmpty(finalSelect))
            buf.append("; select=" + finalSelect);
        return buf.toString();
    }


    @Override
    public String toString() {
        // Uses the base message rather than the overridden getMessage and adds subType, tag and
        // finalSelect itself.
        StringBuffer buf = new StringBuffer("DataSourceException{" + super.getMessage() + "; subType=" + subType
                + ", tag=" + tag + ", finalSelect='" + finalSelect + '\'' + "};");
        if (parameters != null && parameters.size() > 0) {
            buf.append("\n\tparams[");
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry ent = (Map.Entry) it.next();
                buf.append(ent.getKey().toString() + "=" + ent.getValue() + ";");
            }
            buf.append("];\n");
        }

        if (queryTags != null && queryTags.size() > 0) {
            buf.append("queries[");
            // Null entries in the lists are skipped.
            for (int index = 0; index < queryTags.size(); index++)
                if (queryTags.get(index) != null)
                    buf.append(queryTags.get(index).getQueryTag().safeToText() + ";");
            buf.append("];\n");
        }

        if (forEachTags != null && forEachTags.size() > 0) {
            buf.append("foreaches[");
            for (int index = 0; index < forEachTags.size(); index++)
                if (forEachTags.get(index) != null)
                    buf.append(forEachTags.get(index).getForEachTag().safeToText() + ";");
            buf.append("];\n");
        }

        return buf.toString();
    }

    private static String withSubType(String message, int subType) {
        // A negative, out-of-range or unnamed subtype leaves the message unchanged.
        // withSubType("Bad", 3) gives "Bad; subtype=INVALID_NUMBER", while subtype 7 gives "Bad".
        if (subType >= 0 && subType < SUBTYPE_NAMES.length && SUBTYPE_NAMES[subType].length() > 0)
            return message + "; subtype=" + SUBTYPE_NAMES[subType];
        return message;
    }

    /**
     * Used to store the tag and fields named for that tag (tags are nested, so there will be many of these -
     * one for each tag).
     */
    public static class ForEachTagSpec {
        private ForEachTag tag;
        private Map fields;

        /**
         * @param tag  The tag we are wrapping.
         * @param tagFields The fields for this tag (names are names specified in tag).
         */
        public ForEachTagSpec(ForEachTag tag, Map tagFields) {
            // Fields are copied into a new map, so later changes to tagFields do not show here.
            // Null keys are dropped and values are shared.
            this.tag = tag;
            // copy the fields
            fields = new HashMap();
            copyEntries(tagFields, fields);
        }


        public ForEachTag getForEachTag() {
            return tag;
        }


        public Map getFields() {
            return fields;
        }
    }

    /**
     * Used to copy the entries with a non-null key from one Map to another.
     *
     * @param src  The src to copy. May be null.
     * @param dest The target to we copy from src to.
     */
    private static void copyEntries(final Map src, final Map dest) {
        // A null src leaves dest untouched. Entries with a null key are skipped; null values are
        // kept.
        if (src != null) {

            Iterator it = src.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                if (item.getKey() == null)
                    continue;
                dest.put(item.getKey(), item.getValue());
            }
        }
    }

    /**
     * Used to store the tag and fields named for that tag (tags are nested, so there will be many of these -
     * one for each tag).
     */
    public static class QueryTagSpec {
        private QueryTag tag;
        private Map fields;

        /**
         * @param tag  The tag we are wrapping.
         * @param tagFields The fields for this tag (names are names specified in tag).
         */
        public QueryTagSpec(QueryTag tag, Map tagFields) {
            // Fields are copied into a new map with null keys dropped, so later changes to
            // tagFields do not show here.
            this.tag = tag;
            // copy the fields
            fields = new HashMap();
            copyEntries(tagFields, fields);
        }


        public QueryTag getQueryTag() {
            return tag;
        }


        public Map getFields() {
            return fields;
        }
    }

}
