package net.evsavo.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Description of one data set for a datasource.
 */
public class DatasetBase {
    private String name;
    private String select;
    private String description;
    private Map fields;

    /**
     * Constructor
     *
     * @param name        The name of this dataset.
     * @param select      The select to use to retrieve this dataset.
     * @param description A description of this dataset. (Can be null.)
     * @param fields      The description of the fields in the dataset.
     */
    public DatasetBase(String name, String select, String description, List fields) {
        // Copies the list into a map keyed by field name. A null list throws NullPointerException,
        // and an element that is not a DatasetField throws ClassCastException. If two fields share
        // a name, the later one replaces the earlier, so getField returns the last.
        this.name = name;
        this.select = select;
        this.description = description;
        // The map is built fresh here, so adding to or removing from the list afterwards does not
        // change what getField finds.
        this.fields = new HashMap();
        for (Iterator it = fields.iterator(); it.hasNext();) {
            DatasetField field = (net.evsavo.datasource.DatasetField) it.next();
            this.fields.put(field.getFieldName(), field);
        }
    }

    /**
     * The name of this dataset.
     *
     * @return  The name of this dataset.
     */
    public String getName() {
        return name;
    }

    /**
     * The select used to retrieve this dataset.
     *
     * @return The select used to retrieve this dataset.
     */
    public String getSelect() {
        return select;
    }

    /**
     * The description of this dataset. Can be null.
     * @return  The description of this dataset.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Lookup a field description by the field id.
     *
     * @param name The field id.
     * @return The corresponding field description. Will be null if not found.
     */
    public DatasetField getField(String name) {
        return (DatasetField)fields.get(name);
    }

}
