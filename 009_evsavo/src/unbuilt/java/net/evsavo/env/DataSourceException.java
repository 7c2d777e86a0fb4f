package net.evsavo.env;

import java.util.Iterator;
import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagException;

/**
 * An error occurred in a data source.
 */
public class DataSourceException extends EvsavoException {

    /**
     * Codes 7 and 13 through 19 have no constant. The constructors store any int as passed and do
     * not check it against these values.
     */
    public static final int SUBTYPE_0 = 0;

    public static final int SUBTYPE_1 = 1;

    public static final int SUBTYPE_2 = 2;

    public static final int SUBTYPE_3 = 3;

    public static final int SUBTYPE_4 = 4;

    public static final int SUBTYPE_5 = 5;

    public static final int SUBTYPE_6 = 6;

    public static final int SUBTYPE_8 = 8;

    public static final int SUBTYPE_9 = 9;

    public static final int SUBTYPE_10 = 10;

    public static final int SUBTYPE_11 = 11;

    public static final int SUBTYPE_12 = 12;

    public static final int SUBTYPE_20 = 20;

    public static final int SUBTYPE_21 = 21;

    public static final int SUBTYPE_22 = 22;

    public static final int SUBTYPE_23 = 23;

    public static final int SUBTYPE_24 = 24;

    public static final int SUBTYPE_25 = 25;

    /**
     * Every constructor overwrites this value.
     */
    private int subType = SUBTYPE_0;
    private BaseTag tag;
    private String finalSelect;
    private Map parameters;
    private ForEachTag[] forEachTags;
    private QueryTag[] queryTags;

    /**
     * A DataSource error occurred.
     *
     * @param message Message to give user as to what happened.
     * @param clause  the cause (Exception) that wraps message.
     * @param subType the subType code.
     */
    public DataSourceException(String message, Throwable clause, int subType) {
        // The message is kept as given. Only the constructors without a cause prefix it with
        // "DataSourceException: ".
        super(message, clause);
        this.subType = subType;
    }

    /**
     * A DataSource error occurred.
     *
     * @param message     Message to give user as to what happened.
     * @param finalSelect final select (SQL) sent to the database (that got the error).
     * @param clause      the cause (Exception) that wraps message.
     * @param subType     the subType code.
     */
    public DataSourceException(String message, String finalSelect, Throwable clause, int subType) {
        super(message, clause);
        this.finalSelect = finalSelect;
        this.subType = subType;
    }

    /**
     * A DataSource error occurred.
     *
     * @param message Message to give user as to what happened.
     * @param subType the subType code.
     */
    public DataSourceException(String message, int subType) {
        super("DataSourceException: " + message);
        this.subType = subType;
    }

    /**
     * A DataSource error occurred.
     *
     * @param message     Message to give user as to what happened.
     * @param finalSelect final select (SQL) sent to the database (that got the error).
     * @param subType     the subType code.
     */
    public DataSourceException(String message, String finalSelect, int subType) {
        super("DataSourceException: " + message);
        this.finalSelect = finalSelect;
        this.subType = subType;
    }

    /**
     * Set the properties of this error.
     *
     * @param tag         template tag that this occurred around.
     * @param parameters  current Parameters set.
     * @param forEachTags Current ForEach tags that were used/active.
     * @param queryTags   Current Query tags that were used/active.
     */
    public void setProperties(BaseTag tag, Map parameters, ForEachTag[] forEachTags, QueryTag[] queryTags) {
        // The map and arrays are stored by reference, so later changes by the caller show up in
        // getMessage.
        this.tag = tag;
        this.parameters = parameters;
        this.forEachTags = forEachTags;
        this.queryTags = queryTags;
    }

    /**
     * Set the properties of this error.
     *
     * @param tag template tag that this occurred around.
     */
    public void setProperties(BaseTag tag) {
        // Sets only the tag and leaves the parameters and tag arrays unchanged.
        this.tag = tag;
    }

    public BaseTag getTag() {
        return tag;
    }

    public int getSubType() {
        return subType;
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
     * Get the details message with context.
     */
    @Override
    public String getMessage() {
        // Sections are appended in a fixed order, each starting with "; ". Example: "bad column;
        // Final select: SELECT x; Parameters: id=5, name=a; ForEach: ...".
        StringBuilder msg = new StringBuilder(super.getMessage());
        if (finalSelect != null)
            msg.append("; Final select: ").append(finalSelect);
        // An empty parameter map adds no section.
        if (parameters != null && parameters.size() > 0) {
            msg.append("; Parameters: ");
            Iterator<Map.Entry> it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pEntry = it.next();
                msg.append(pEntry.getKey()).append('=').append(pEntry.getValue());
                if (it.hasNext())
                    msg.append(", ");
            }
        }

        if (forEachTags != null) {
            msg.append("; ForEach: ");
            for (int i = 0; i < forEachTags.length; i++) {
                try {
                    // If toText throws TagException, toString is used instead, so building the
                    // message does not fail on a bad tag.
                    msg.append(forEachTags[i].toText());
                } catch (TagException e) {
                    msg.append(forEachTags[i].toString());
                }
                if (i < forEachTags.length - 1)
                    msg.append(", ");
            }

            if (queryTags != null) {
                msg.append("; Query: ");
                for (int i = 0; i < queryTags.length; i++) {
                    try {
                        msg.append(queryTags[i].toText());
                    } catch (TagException e) {
                        msg.append(queryTags[i].toString());
                    }
                    if (i < queryTags.length - 1)
                        msg.append(", ");
                }
            }
        }

        // Removes leading and trailing whitespace from the combined text.
        return msg.toString().trim();
    }

}
