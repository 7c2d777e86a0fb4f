package net.evsavo.datasource.json;

import net.evsavo.datasource.DatasetField;

/**
 * Information on a field (column) in a table.
 */
public class JsonDatasetField extends DatasetField
{
	/**
	 * Build for a brand new field (no info from prior run).
	 *
	 * @param fieldName   Field name. Case sensitive.
	 * @param fieldType   The formatting string for this field (i.e. "0.00" to force 2 digits, or "$0.00").
	 * @param description A valid short description.
	 * @param size        Maximum length of field (bytes).
	 */
	public JsonDatasetField(final String fieldName, final String fieldType,
	                        final String description, final int size)
	{
		// Keeps nothing beyond the base fields. fieldType is the formatting string.
		super(fieldName, fieldType, description, size);
	}
}
