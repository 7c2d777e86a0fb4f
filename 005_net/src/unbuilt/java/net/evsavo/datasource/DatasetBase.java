/*
 * Holds one named data set, with its select text and description, and indexes its fields by name
 * for lookup through getField.
 */
package net.evsavo.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UTIL class - a single data set
 */
public class DatasetBase {

    private String name;
    private String select;
    private String description;
    private Map fields;

    public DatasetBase(String name, String select, String description, List fieldList) {
        this.name = name;
        this.select = select;
        this.description = description;
        this.fields = new HashMap();
        // Fields are keyed by getFieldName(), so a later field with the same name replaces an
        // earlier one; every list element must be a DatasetField or the cast throws
        // ClassCastException.
        for (Iterator it = fieldList.iterator(); it.hasNext(); ) {
            DatasetField field = (DatasetField) it.next();
            this.fields.put(field.getFieldName(), field);
        }
    }

    public String getName() {
        return name;
    }

    public String getSelect() {
        return select;
    }

    public String getDescription() {
        return description;
    }

    public DatasetField getField(String fieldname) {
        // Returns null when no field has that name.
        return (DatasetField) fields.get(fieldname);
    }

}
