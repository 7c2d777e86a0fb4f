/*
 * Field type for salesforce datasets; the constructor passes source field name, field name, label
 * and length unchanged to DatasetField.
 */
package net.evsavo.datasource.salesforce;

import net.evsavo.datasource.DatasetField;

public class salesforceDatasetField extends DatasetField
{
    public salesforceDatasetField(String salesforceFieldName, String fieldName, String label, int length)
    {
        super(salesforceFieldName, fieldName, label, length);
    }
}
