/*
 * Field type that XPathDataset.getDom4jField casts its fields to; it adds nothing, and its
 * constructor passes all four values straight to DatasetField.
 */
package net.evsavo.datasource.dom4j;

import net.evsavo.datasource.DatasetField;

/**
 * A field of an XPath dataset.
 */

public class XPathDatasetField extends DatasetField {

    public XPathDatasetField(String tableName, String fieldName, String fieldValue, int subscript) {
        super(tableName, fieldName, fieldValue, subscript);
    }

}
