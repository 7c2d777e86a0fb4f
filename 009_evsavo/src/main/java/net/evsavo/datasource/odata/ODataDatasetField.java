package net.evsavo.datasource.odata;

import net.evsavo.datasource.DatasetField;

/**
 * Information on a field (column) defined in an OData database.
 */
public class ODataDatasetField extends DatasetField
{
	/**
	 * Build for a brand new field (no info from prior run).
	 *
	 * @param fieldName   Field name.
	 * @param fieldType   The Java name of the type of this field.
	 * @param description A valid short description.
	 * @param size        Maximum length of field (bytes).
	 */
	public ODataDatasetField(final String fieldName, final String fieldType, final String description,
	                         final int size)
	{
		// Here fieldType holds the Java type name, not a formatting string as in the JDBC and JSON
		// fields.
		super(fieldName, fieldType, description, size);
	}
}
