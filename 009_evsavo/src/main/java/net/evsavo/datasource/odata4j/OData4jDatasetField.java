package net.evsavo.datasource.odata4j;

import net.evsavo.datasource.DatasetField;

/**
 * A odata4j dataset field.
 */
public class OData4jDatasetField extends DatasetField {

	/**
	 * The public constructor.
	 */
	public OData4jDatasetField(String fieldName, String databaseName, String databaseType, int fieldSize) {
		// Adds no state of its own; all four values go straight to DatasetField.
		super(fieldName, databaseName, databaseType, fieldSize);
	}

}
