package net.evsavo.datasource.mongodb;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * A single dataset.
 * 
 */
public class MongoDBDataset extends DatasetBase {

	/**
	 * The public constructor.
	 */
	public MongoDBDataset(String datasourceName, String datasetName, String datasetCommand, List fields) {
		super(datasourceName, datasetName, datasetCommand, fields);
	}

	/**
	 * Get the MongoDB version of a given field.
	 *
	 * @param field the name of the field we want from this table.
	 * @return The matching DatasetField or null if none match.
	 */
	public MongoDBDatasetField getMongoDBField(String field) {
		// A null result (no match) passes through the cast unchanged; a field of any other type
		// throws ClassCastException.
		return (MongoDBDatasetField)getField(field);
	}

}
