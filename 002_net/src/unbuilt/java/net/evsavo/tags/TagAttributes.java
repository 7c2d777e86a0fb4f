package net.evsavo.tags;

import java.util.Iterator;
import java.util.Map;

import net.evsavo.util.TextUtils;

/**
 * Description of a set of attributes for a tag.
 */
public class TagAttributes
{
	/** This class defines one of the tag's attributes or the select's.  */
	public static class TagItem
	{
		/** This attribute is an integer. */
		public static final int TYPE_INT = 0;

		/** This attribute is a string. */
		public static final int TYPE_STRING = 1;

		/** This attribute is a variable name. */
		public static final int TYPE_VARIABLE = 2;

		/** This attribute is one of the allowed values. */
		public static final int TYPE_ENUM = 3;

		/** This attribute is any tag that we have - probably the tag doing templating we are inside of (for things like &lt;wr:forEach select="${...}"&gt;). */
		public static final int TYPE_SELECT = 4;

		/** This attribute is boolean - true or false. */
		public static final int TYPE_BOOLEAN = 5;

		/** This attribute is one of the allowed values or a variable. */
		public static final int TYPE_ENUM_PLUS = 6;

		/** This attribute is one of the allowed values - but don't check it. this is used places like in charts where people put formulas. */
		public static final int TYPE_ENUM_NOCHECK = 7;

		/** This attribute is a string that must match the Java Format Pattern rules. */
		public static final int TYPE_FORMATTING = 8;

		/** This attribute is a conditional string that must match the rules for a forEach select with conditions. */
		public static final int TYPE_CONDITIONAL_FORMATTING = 9;

		/** This attribute is a string that must match the rules for a sort select value (i.e. fieldName+ or asFieldName- where the + and - mean sort ascending or descending respectively). */
		public static final int TYPE_SORTING = 10;

		/** This attribute is a string of the format: type:name:value where type is one of the strings "string", "number", "datetime", or "date",
		 * name is the name of the variable to set, and value is a valid value of that type. */
		public static final int TYPE_VARIABLES = 11;


		/** Do not display on test templates and reference guide. */
		public static final int DISPLAY_TAG = 0;

		/** This is one of the common attributes - display on test templates but not reference guide. */
		public static final int DISPLAY_COMMON = 1;

		/** Do not display on test templates and reference guide. */
		public static final int DISPLAY_HIDE = 2;

		/** Display always (not typically used). */
		public static final int DISPLAY_ALWAYS = 3;


		/** The name of the attribute (or null if it is the select expression attribute). */
		private String name;
		/** A typical description of what the attribute is used for. */
		private String description;
		/** One of the TYPE_* values (so the data type of the attribute). */
		private int type;
		/** True if it is a required attribute, otherwise false.  */
		private boolean required;
		/** If one of the TYPE_ENUM* or TYPE_BOOLEAN values, this is the list of allowed values (lowercase). */
		private String[] allowed;
		/** Optional. If one of the TYPE_SELECT values, one of BaseTag.TAGTYPE_*; defines what types of tags are allowed to be referenced. If null, then all tag types are allowed. */
		private int[] selectType;
		/** Default value for this attribute (or null if none). */
		private String defaultValue;
		/** One of the DISPLAY_* values, how this tag should be displayed on testing templates. */
		private int display = DISPLAY_TAG;
		/** If not null, then group the attributes by this section name. If null, they are not grouped. */
		private String section = null;
		/** Property that enables/displays this attribute (must be boolean if not null). If null, display will be based on (if common attribute, based on if BaseTag has common attributes). */
		private String propEnabled;

		/**
		 * Create an item for a select= of this tag (for attribute type TYPE_SELECT).
		 *
		 * @param allowed    List of tag types (the XML_TYPE values) that this select= can contain or null if any type of tag is allowed.
		 * @param selectType A selectType value for this attribute (for required attribute types - array of BaseTag.TAGTYPE_* that are allowed or null if all types are allowed).
		 * @param type       TYPE_SELECT or a required select type.
		 */
		public TagItem(String[] allowed, int[] selectType, int type)
		{
			// A select item has no name of its own. validateTag looks up each entry of allowed as
			// an attribute name in the tag and reads allowed.length, so an item used as a select
			// needs a non-null allowed array.
			this.name = null;
			this.description = null;
			this.type = type;
			this.required = true;
			this.allowed = allowed;
			this.selectType = selectType;
			this.defaultValue = null;
			this.propEnabled = null;
		}

		/**
		 * Create an item for a select= of this tag (for optional attribute type TYPE_ENUM_PLUS).
		 *
		 * @param allowed    List of tag types (the XML_TYPE values) that this select= can contain or null if any type of tag is allowed.
		 * @param selectType A selectType value for this attribute (for required attribute types - array of BaseTag.TAGTYPE_* that are allowed or null if all types are allowed).
		 * @param type       TYPE_SELECT or a required select type.
		 * @param required   Generally true, but can be set to false for images.
		 */
		public TagItem(String[] allowed, int[] selectType, int type, boolean required)
		{
			// Same as the constructor above, except that required comes from the caller. With
			// required false, an absent select only fails through the required-attribute loop, and
			// that loop never sees this item.
			this.name = null;
			this.description = null;
			this.type = type;
			this.required = required;
			this.allowed = allowed;
			this.selectType = selectType;
			this.defaultValue = null;
			this.propEnabled = null;
		}

		/**
		 * Create an item for an enumerated attribute.
		 *
		 * @param name        Name of the attribute.
		 * @param description Description of what the attribute does.
		 * @param type        TYPE_SELECT or a required select type.
		 * @param required    True if required (allowed means optional) attribute.
		 * @param allowed     List of allowed values (for type &lt; 0).
		 */
		public TagItem(String name, String description, int type, boolean required, String[] allowed)
		{
			// selectType is not set here and stays null. Display stays DISPLAY_TAG and section
			// stays null from the field initializers.
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = allowed;
			this.defaultValue = null;
			this.propEnabled = null;
		}

		/**
		 * Create an item for an enumerated attribute.
		 *
		 * @param name         Name of the attribute.
		 * @param description  Description of what the attribute does.
		 * @param type         TYPE_SELECT or a required select type.
		 * @param defaultValue Default value for this attribute (or null if none).
		 * @param allowed      List of allowed values (for type &lt; 0).
		 */
		public TagItem(String name, String description, int type, String defaultValue, String[] allowed)
		{
			// Items with a default value are always optional. A caller cannot mark them required.
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = false;
			this.allowed = allowed;
			this.defaultValue = defaultValue;
			this.propEnabled = null;
		}

		/**
		 * Create an item for an enumerated attribute.
		 *
		 * @param name         Name of the attribute.
		 * @param description  Description of what the attribute does.
		 * @param type         TYPE_SELECT or a required select type.
		 * @param defaultValue Default value for this attribute (or null if none).
		 * @param allowed      List of allowed values (for type &lt; 0).
		 * @param section      If not null, then group the attributes by this section name. If null, they are not grouped.
		 */
		public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section)
		{
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = false;
			this.allowed = allowed;
			this.defaultValue = defaultValue;
			this.section = section;
			this.propEnabled = null;
		}

		/**
		 * Create an item for an enumerated attribute.
		 *
		 * @param name         Name of the attribute.
		 * @param description  Description of what the attribute does.
		 * @param type         TYPE_SELECT or a required select type.
		 * @param defaultValue Default value for this attribute (or null if none).
		 * @param allowed      List of allowed values (for type &lt; 0).
		 * @param section      If not null, then group the attributes by this section name. If null, they are not grouped.
		 * @param propEnabled  Property that enables/displays this attribute (must be boolean). If null, display will be based on (if common attribute, based on if BaseTag has common attributes).
		 */
		public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section, String propEnabled)
		{
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = false;
			this.allowed = allowed;
			this.defaultValue = defaultValue;
			this.section = section;
			this.propEnabled = propEnabled;
		}

		/**
		 * Create an item for an enumerated attribute.
		 *
		 * @param display      DISPLAY_COMMON or DISPLAY_HIDE - see description.
		 * @param name         Name of the attribute.
		 * @param description  Description of what the attribute does.
		 * @param type         TYPE_SELECT or a required select type.
		 * @param defaultValue Default value for this attribute (or null if none).
		 * @param allowed      List of allowed values (for type &lt; 0).
		 */
		public TagItem(int display, String name, String description, int type, String defaultValue, String[] allowed)
		{
			// Only this constructor and the non-enumerated one with a display argument change
			// display from DISPLAY_TAG.
			this.display = display;
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = false;
			this.allowed = allowed;
			this.defaultValue = defaultValue;
			this.propEnabled = null;
		}

		/**
		 * Create an item for a non-enumerated attribute.
		 *
		 * @param name        Name of the attribute.
		 * @param description Description of what the attribute does.
		 * @param type        TYPE_SELECT or a required select type.
		 * @param required    True if required (allowed means optional) attribute.
		 */
		public TagItem(String name, String description, int type, boolean required)
		{
			// allowed is null here, so an item built this way must not be given TYPE_ENUM.
			// validateTag reads allowed.length for that type.
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = null;
			this.defaultValue = null;
			this.propEnabled = null;
		}

		/**
		 * Create an item for a non-enumerated attribute.
		 *
		 * @param name        Name of the attribute.
		 * @param description Description of what the attribute does.
		 * @param type        TYPE_SELECT or a required select type.
		 * @param required    True if required (allowed means optional) attribute.
		 * @param section     If not null, then group the attributes by this section name. If null, they are not grouped.
		 */
		public TagItem(String name, String description, int type, boolean required, String section)
		{
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = null;
			this.defaultValue = null;
			this.section = section;
			this.propEnabled = null;
		}

		/**
		 * Create an item for a non-enumerated attribute.
		 *
		 * @param name        Name of the attribute.
		 * @param description Description of what the attribute does.
		 * @param type        TYPE_SELECT or a required select type.
		 * @param required    True if required (allowed means optional) attribute.
		 * @param section     If not null, then group the attributes by this section name. If null, they are not grouped.
		 * @param propEnabled Property that enables/displays this attribute (must be boolean). If null, display will be based on (if common attribute, based on if BaseTag has common attributes).
		 */
		public TagItem(String name, String description, int type, boolean required, String section, String propEnabled)
		{
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = null;
			this.defaultValue = null;
			this.section = section;
			this.propEnabled = propEnabled;
		}

		/**
		 * Create an item for a non-enumerated attribute.
		 *
		 * @param display     DISPLAY_COMMON or DISPLAY_HIDE - see description.
		 * @param name        Name of the attribute.
		 * @param description Description of what the attribute does.
		 * @param type        TYPE_SELECT or a required select type.
		 * @param required    True if required (allowed means optional) attribute.
		 */
		public TagItem(int display, String name, String description, int type, boolean required)
		{
			this.display = display;
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.allowed = null;
			this.defaultValue = null;
			this.propEnabled = null;
		}

		//  functions

		public String getName()
		{
			return name;
		}

		public String getDescription()
		{
			return description;
		}

		public int getType()
		{
			return type;
		}

		public boolean isRequired()
		{
			return required;
		}

		public String[] getAllowed()
		{
			return allowed;
		}

		public int[] getSelectType()
		{
			return selectType;
		}

		public String getDefault()
		{
			return defaultValue;
		}

		public int getDisplay()
		{
			return display;
		}

		public String getSection()
		{
			return section;
		}

		public String getPropEnabled()
		{
			return propEnabled;
		}
	}

	//  members

	/** The type of the tag (one of the BaseTag.XML_TYPE_* values). */
	private int tagType;
	/** This is the expression that selects the specific data to display (used by some tags - if null, then look for an enumerated expression (like var)). If the tag does not have a select attribute or if the select attribute is optional, this will be null. */
	private TagItem select;
	/** This is the rest of the attributes (doesn't include select, bean, or datasource). */
	private TagItem[] attributes;
	/** True if this tag can be have a datasource attribute, otherwise false. */
	private boolean useDatasource = false;
	/** True if this tag can be have a bean attribute, otherwise false. */
	private boolean beanAllowed = false;

	/**
	 * @param tagType        The type of the tag (one of the BaseTag.XML_TYPE_* values).
	 * @param select         The expression that selects the specific data to display. If null, then look for an enumerated expression (like var).
	 * @param attributes     This is the rest of the attributes (doesn't include select, bean, or datasource).
	 * @param useDatasource  True if this tag can be have a datasource attribute, otherwise false.
	 * @param acceptsBeanAll True if this tag can be have a bean attribute, otherwise false.
	 */
	public TagAttributes(int tagType, TagItem select, TagItem[] attributes, boolean useDatasource, boolean acceptsBeanAll)
	{
		this.tagType = tagType;
		this.select = select;
		this.attributes = attributes;
		this.useDatasource = useDatasource;
		this.beanAllowed = acceptsBeanAll;
	}


	//  functions

	/**
	 * Get the type of the tag (one of the BaseTag.XML_TYPE_* values).
	 *
	 * @return The type of the tag (one of the BaseTag.XML_TYPE_* values).
	 */
	public int getTagType()
	{
		return tagType;
	}

	/**
	 * This is the expression that selects the specific data to display (used by some tags - if null, then look for an enumerated expression (like var)).
	 * If the tag does not have a select attribute or if the select attribute is optional, this will be null.
	 *
	 * @return The expression that selects the specific data to display or null if it should look for an enumerated expression.
	 */
	public TagItem getSelect()
	{
		return select;
	}

	/**
	 * This is the rest of the attributes (doesn't include select, bean, or datasource).
	 *
	 * @return The attributes should have or null if does not accept any others.
	 */
	public TagItem[] getAttributes()
	{
		return attributes;
	}

	/**
	 * True if this tag can be have a datasource attribute, otherwise false.
	 *
	 * @return True if this item can be have a datasource attribute, otherwise false.
	 */
	public boolean isUseDatasource()
	{
		return useDatasource;
	}

	/**
	 * True if this tag can be have a bean attribute, otherwise false.
	 *
	 * @return True if this item can be have a bean attribute, otherwise false.
	 */
	public boolean isBeanAllowed()
	{
		return beanAllowed;
	}

	/**
	 * Validate that the attributes are correct for this tag.
	 *
	 * @param tag        The tag information.
	 * @param attributes A set of descriptions of what the attributes should look like.
	 * @param strict     If true, do complete checking, else only do limited checks (checking minimums).
	 * @throws net.evsavo.tags.TagException If there is a problem with this tag.
	 */
	public static void validateTag(BaseTag tag, TagAttributes[] attributes, boolean strict)
			throws TagException
	{
		// The first entry whose tag type matches the tag's XML type is used, and later duplicates
		// are ignored. If no entry matches, the method returns without checking anything.
		for (int ii = 0; ii < attributes.length; ii++)
			if (attributes[ii].getTagType() == tag.getXmlType())
			{
				validateTag(tag, attributes[ii], strict);
				break;
			}
	}

	/**
	 * Validate that the attributes are correct for this tag.
	 *
	 * @param tag        The tag information.
	 * @param attributes A description of what the attributes should look like.
	 * @param strict     If true, do complete checking, else only do limited checks (checking minimums).
	 * @throws net.evsavo.tags.TagException If there is a problem with this tag.
	 */
	public static void validateTag(BaseTag tag, TagAttributes attributes, boolean strict)
			throws TagException
	{
		// Keys are attribute names. Values are cast to String when they are type-checked below.
		Map attrList = tag.getAttributes();
		// A bean attribute relaxes two checks: a required select may be absent, and unrecognised
		// attributes are allowed even in strict mode.
		boolean bean = (attrList.get("bean") != null);

		//  check select
		if (attributes.getSelect() != null)
		{
			// The select's allowed entries are alternative attribute names, and at most one of
			// them may be present. For example, with {"select", "var"}, a tag carrying both throws
			// "Cannot have both select and var".
			String sel = null;
			for (int jj = 0; jj < attributes.getSelect().getAllowed().length; jj++)
				if (attrList.get(attributes.getSelect().getAllowed()[jj]) != null)
				{
					if (sel != null)
						throw new TagException(TagException.WRONG_ATTRIBUTES,
								"Cannot have both " + sel + " and " + attributes.getSelect().getAllowed()[jj], tag.toText());
					sel = attributes.getSelect().getAllowed()[jj];
				}
			// A required select also counts as missing when the tag's node text is null or empty,
			// even if a select attribute is present. This check runs whatever the value of strict.
			if (((sel == null) || (tag.getNode() == null) || (tag.getNode().length() == 0)) && (attributes.getSelect().isRequired()) && !bean)
			{
				if (tag instanceof net.evsavo.tags.ChartTag)
				{
					// A chart can satisfy the requirement with the select attribute of its first
					// graph (index 0) instead of a plain select attribute.
					if (!attrList.containsKey(net.evsavo.tags.ChartTag.indexProperty("graph{0}-select", 0)))
						throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", tag.toText());
				}
				else
					throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", tag.toText());
			}
		}

		//  for each required attribute
		for (int ii = 0; (attributes.getAttributes() != null) && (ii < attributes.getAttributes().length); ii++)
			if ((attributes.getAttributes()[ii].isRequired()))
			{
				TagItem item = attributes.getAttributes()[ii];
				if (attrList.get(item.getName()) == null)
					throw new TagException(TagException.WRONG_ATTRIBUTES, "Missing attribute " + item.getName(), tag.toText());
			}

		//  bean
		if ((bean) && (strict) && (!attributes.isBeanAllowed()))
			throw new TagException(TagException.WRONG_ATTRIBUTES, "Bean is not a legal attribute for this tag", tag.toText());

		//  datasource
		if ((strict) && (attrList.get("datasource") != null) && (!attributes.isUseDatasource()))
			throw new TagException(TagException.WRONG_ATTRIBUTES, "Datasource is not a legal attribute for this tag", tag.toText());

		//  for each attribute
		for (Iterator it = attrList.entrySet().iterator(); it.hasNext();)
		{
			// Every attribute the tag carries is checked once, in the map's iteration order. The
			// first failure throws, so only one problem is reported per call.
			Map.Entry ee = (Map.Entry) it.next();
			//  verify not bean or datasource
			if ((ee.getKey().equals("bean")) || (ee.getKey().equals("datasource")))
				continue;

			//  verify not select
			if (attributes.getSelect() != null)
			{
				// Select alternatives were already checked above, so they are neither type-checked
				// nor reported as unrecognised.
				boolean other = false;
				for (int jj = 0; jj < attributes.getSelect().getAllowed().length; jj++)
					if (ee.getKey().equals(attributes.getSelect().getAllowed()[jj]))
					{
						other = true;
						break;
					}
				if (other)
					continue;
			}

			boolean found = false;

			//  verify this attribute is one of the legal ones
			for (int jj = 0; (attributes.getAttributes() != null) && (jj < attributes.getAttributes().length); jj++)
			{
				TagItem item = attributes.getAttributes()[jj];
				// Every entry in the attributes array needs a non-null name. Unnamed select-style
				// items belong in the select field.
				if (!item.getName().equals(ee.getKey()))
					continue;
				found = true;
				// Only TYPE_INT, TYPE_VARIABLE and TYPE_ENUM values are checked, and these checks
				// run in non-strict mode too. Every other type, including TYPE_BOOLEAN and
				// TYPE_ENUM_PLUS, is accepted as written.
				switch (item.getType())
				{
					case TagItem.TYPE_INT:
						try
						{
							// "12" and "-3" pass. "1.5", "", and values outside the int range
							// fail. A null value also throws here, but not as a TagException.
							Integer.parseInt((String) ee.getValue());
						}
						catch (NumberFormatException ex)
						{
							throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + ee.getKey() + " requires an integer for it's value", tag.toText());
						}
						break;
					case TagItem.TYPE_VARIABLE:
						// The error text describes the identifier rule, so keep it in step with
						// TextUtils.isIdentifier.
						if (!TextUtils.isIdentifier((String) ee.getValue()))
							throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + ee.getKey() + " name is limited to a-z, 0-9, & -_", tag.toText());
						break;
					case TagItem.TYPE_ENUM:
						boolean ok = false;
						// The match is exact and case-sensitive. Against an allowed value of
						// "left", "Left" is rejected.
						for (int kk = 0; kk < item.getAllowed().length; kk++)
							if (item.getAllowed()[kk].equals(ee.getValue()))
							{
								ok = true;
								break;
							}
						if (!ok)
							throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + ee.getKey() + " has an illegal value", tag.toText());
						break;
				}
				// Only the first item with a matching name is used. A later item with the same
				// name is never consulted.
				break;
			}
			//  for formatting attributes, we accept anything
			if ((tag instanceof ChartTag) && (((String) ee.getKey()).startsWith("graph") || (((String) ee.getKey()).startsWith("format-"))))
				continue;

			// Unknown attributes are an error only in strict mode and only without a bean.
			if ((strict) && (!found) && (!bean))
				throw new TagException(TagException.WRONG_ATTRIBUTES, "The attribute " + ee.getKey() + " is not recognized", tag.toText());
		}
	}

}
