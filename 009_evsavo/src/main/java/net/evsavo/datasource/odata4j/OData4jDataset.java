package net.evsavo.datasource.odata4j;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * A single dataset.
 * 
 */
public class OData4jDataset extends DatasetBase {

	/**
	 * The public constructor.
	 */
	public OData4jDataset(String datasourceName, String datasetName, String datasetCommand, List fields) {
		super(datasourceName, datasetName, datasetCommand, fields);
	}

	/**
	 * Get the OData4j version of a given field.
	 *
	 * @param field the name of the field we want from this table.
	 * @return The matching DatasetField or null if none match.
	 */
	public OData4jDatasetField getOData4jField(String field) {
		// A null result (no match) passes through the cast unchanged; a field of any other type
		// throws ClassCastException.
		return (OData4jDatasetField)getField(field);
	}

}
