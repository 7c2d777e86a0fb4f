package net.evsavo.datasource.dom4j;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * Represent a dom4j dataset.
 */

public class Dom4jDataset extends DatasetBase {

    public Dom4jDataset(String name, String fieldName, String fieldValue, List rows) {
        super(name, fieldName, fieldValue, rows);
    }

    /**
     * Returns a field from this dataset.
     *
     * @param name String - the name of the field to get.
     * @return Dom4jDatasetField - the field requested.
     */
    public Dom4jDatasetField getDom4jField(String name) {
        // Throws ClassCastException if the stored field is not a Dom4jDatasetField.
        return (Dom4jDatasetField) getField(name);
    }
}
