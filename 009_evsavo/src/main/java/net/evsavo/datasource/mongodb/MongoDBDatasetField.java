package net.evsavo.datasource.mongodb;

import net.evsavo.datasource.DatasetField;

/**
 * A Mongo DB dataset field.
 */
public class MongoDBDatasetField extends DatasetField {

	/**
	 * The public constructor.
	 */
	public MongoDBDatasetField(String fieldName, String databaseName, String databaseType, int fieldSize) {
		// Adds no state of its own; all four values go straight to DatasetField.
		super(fieldName, databaseName, databaseType, fieldSize);
	}

}
