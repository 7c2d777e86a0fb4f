/*
 * Field type that Dom4jDataset.getDom4jField casts its fields to; it adds nothing, and its
 * constructor passes all four values straight to DatasetField.
 */
package net.evsavo.datasource.dom4j;

import net.evsavo.datasource.DatasetField;

/**
 * A field of a dom4j dataset.
 */

public class Dom4jDatasetField extends DatasetField {

    public Dom4jDatasetField(String tableName, String fieldName, String fieldValue, int subscript) {
        super(tableName, fieldName, fieldValue, subscript);
    }

}
