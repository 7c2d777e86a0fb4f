/*
 * A Salesforce dataset field that adds nothing to DatasetField beyond its constructor.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import net.evsavo.datasource.DatasetField;

public class SalesForceDatasetField extends DatasetField {

    public SalesForceDatasetField( String name, String type, String sourceColName, int size) {
		super( name, type, sourceColName, size);
    }


}
