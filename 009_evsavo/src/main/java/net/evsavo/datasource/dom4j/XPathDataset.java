package net.evsavo.datasource.dom4j;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * Represent a XPath dataset.
 */

public class XPathDataset extends DatasetBase {

    public XPathDataset(String name, String fieldName, String fieldValue, List rows) {
        super(name, fieldName, fieldValue, rows);
    }

    /**
     * Returns a field from this dataset.
     *
     * @param name String - the name of the field to get.
     * @return XPathDatasetField - the field requested.
     */
    public XPathDatasetField getDom4jField(String name) {
        // Throws ClassCastException if the stored field is not an XPathDatasetField.
        return (XPathDatasetField) getField(name);
    }
}
