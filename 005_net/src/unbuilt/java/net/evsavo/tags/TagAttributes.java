/*
 * Checks a tag's attribute map against a specification for its tag type and throws a TagException
 * of type WRONG_ATTRIBUTES at the first rule that is broken. Each TagAttributes pairs a tag type
 * code with an optional select spec and an array of TagItem specs for named attributes; the select
 * spec's allowed names are mutually exclusive alternatives. The array form of validateTag picks
 * the spec whose type equals the tag's getXmlType and passes it to the single form. That form
 * first checks that needed attributes are present, then walks every attribute in the tag to check
 * its value and that it is known. TagItem only holds data, and its templateType decides whether a
 * missing or wrongly valued attribute fails at once or is left to another item of the same name.
 */
package net.evsavo.tags;

import java.util.Iterator;
import java.util.Map;

import net.evsavo.util.StringUtil;

/**
 * Has no setters, so its values stay as constructed; the arrays passed in are kept and returned as
 * they are, so callers share them.
 */
public class TagAttributes
{
    /**
     * Compared with BaseTag.getXmlType() to pick the spec for a tag, e.g. 12 for the out tag or 21
     * for the switch tag.
     */
    private int tagType;
    /**
     * May be null, in which case no select check is made and no attribute is accepted as a select
     * alternative; when set, its getAllowed() must be non-null because both passes read its
     * length.
     */
    private TagItem select;
    /**
     * Each entry names one attribute, and several entries may share a name, which the enum check
     * uses to try each in turn.
     */
    private TagItem[] items;
    /**
     * When false and validation runs with checkDatas set, a datasource attribute is rejected.
     */
    private boolean useDatasource;

    public TagAttributes(int tagType, TagItem select, TagItem[] items, boolean datasource)
    {
        this.tagType = tagType;
        this.select = select;
        this.items = items;
        this.useDatasource = datasource;
    }

    public int getTagType()
    {
        return tagType;
    }

    public TagItem getSelect()
    {
        return select;
    }

    public TagItem[] getAttributes()
    {
        return items;
    }

    public boolean isUseDatasource()
    {
        return useDatasource;
    }

    /**
     * Only the first spec with a matching type is used; if none matches, or the array is empty,
     * the tag passes with no check at all.
     */
    public static void validateTag(BaseTag tag, TagAttributes[] array, boolean checkDatas) throws TagException
    {
        for (int i = 0; i < array.length; i++)
            if (array[i].getTagType() == tag.getXmlType())
            {
                validateTag(tag, array[i], checkDatas);
                break;
            }
    }


    /**
     * Stops at the first problem, so a tag with several faults reports only one; success is simply
     * returning without an exception.
     */
    public static void validateTag(BaseTag tag, TagAttributes array, boolean checkDatas) throws TagException
    {
        Map atts = tag.getAttributes();

        // A bean attribute excuses a missing select and, in the second pass, attributes that no
        // item recognizes.
        boolean bean = atts.get("bean") != null;

        // first pass is to make sure we have everything we need - and nothing we don't.
        if (array.getSelect() != null)
        {
            // Holds the one alternative found; finding a second fails with "Cannot have both A and
            // B", naming them in the order of the allowed array.
            String selectItem = null;
            for (int i = 0; i < array.getSelect().getAllowed().length; i++)
                if (atts.get(array.getSelect().getAllowed()[i]) != null)
                {
                    if (selectItem != null)
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Cannot have both " + selectItem + " and " + array.getSelect().getAllowed()[i], tag);
                    selectItem = array.getSelect().getAllowed()[i];
                }

            // The select fails when no alternative is present, or when the tag's node text is null
            // or empty even if one is; this applies only to a required select on a tag with no
            // bean attribute.
            if ((selectItem == null || tag.getNode() == null || tag.getNode().length() == 0) && array.getSelect().isRequired() && !bean)
            {
                if (tag instanceof ChartTag)
                {
                    // A chart tag may carry the indexed graph select property built by
                    // ChartTag.indexProperty instead.
                    if (!atts.containsKey(ChartTag.indexProperty("graph{0}-select", 0)))
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", tag);
                } else if (tag instanceof CaseTag)
                {
                    // A case tag may skip the select when defaultCase is "true" in any letter case
                    // and with surrounding spaces allowed, e.g. " TRUE " passes while "yes" fails.
                    String o = (String) atts.get("defaultCase");
                    if (o == null || !o.toLowerCase().trim().equals("true"))
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", tag);
                } else
                    throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", tag);
            }
        }


        for (int i = 0; i < array.getAttributes().length; i++)
        {
            TagItem attrib = array.getAttributes()[i];
            // Presence is enforced only for items with templateType 0, so an item limited to some
            // templates may be absent; a key mapped to null counts as missing.
            if (attrib.isRequired() && attrib.getTemplateType() == 0)
                if (atts.get(attrib.getName()) == null)
                    throw new TagException(TagException.WRONG_ATTRIBUTES, "Missing attribute " + attrib.getName(), tag);
        }

        // Datasource is rejected only when checkDatas is set; with it clear, datasource is always
        // accepted because the second pass skips it.
        if (checkDatas && atts.get("datasource") != null && !array.isUseDatasource())
            throw new TagException(TagException.WRONG_ATTRIBUTES, "Datasource is not a legal attribute for this tag", tag);

        // second pass is to make sure we don't have anything extra.
        for (Iterator it = atts.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            // bean and datasource were handled above, so they are never checked as ordinary
            // attributes.
            if (e.getKey().equals("bean"))
                continue;
            if (e.getKey().equals("datasource"))
                continue;

            // Any select alternative is accepted here with no check on its value.
            if (array.getSelect() != null)
            {
                boolean found = false;
                for (int i = 0; i < array.getSelect().getAllowed().length; i++)
                    if (e.getKey().equals(array.getSelect().getAllowed()[i]))
                    {
                        found = true;
                        break;
                    }
                if (found)
                    continue;
            }


            // found marks a matching item whose value passed; illegal records that an item of this
            // name limited to some templates rejected the value, so a later item of the same name
            // can still accept it.
            boolean found = false;
            boolean illegal = false;
            for (int i = 0; i < array.getAttributes().length; i++)
            {
                TagItem ti = array.getAttributes()[i];
                if (ti.getName().equals(e.getKey()))
                {
                    found = true;
                    switch (ti.getType())
                    {
                        case TagItem.TYPE_INT:
                            try
                            {
                                // Integer.parseInt does not trim, so "12" and "-3" pass while "
                                // 12", "12.0" or an empty value fail; a null value also throws
                                // NumberFormatException and fails the same way.
                                Integer.parseInt((String)e.getValue());
                            }
                            catch (NumberFormatException ex)
                            {
                                throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + e.getKey() + " requires an integer for it's value", tag);
                            }
                            break;

                        case TagItem.TYPE_VARIABLE:
                            if (!StringUtil.isLegalVariableName((String)e.getValue()))
                                throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + e.getKey() + " name is limited to a-z, 0-9, & -_", tag);
                            break;

                        // Matching uses equals, so it is exact and case-sensitive, e.g. allowed
                        // {"BITMAP","TXT"} rejects "txt"; items of other types, such as string or
                        // boolean, get no value check.
                        case TagItem.TYPE_ENUM:
                            boolean foundit = false;
                            for (int j = 0; j < ti.getAllowed().length; j++)
                            {
                                if (ti.getAllowed()[j].equals(e.getValue()))
                                {
                                    foundit = true;
                                    break;
                                }
                            }
                            if (!foundit)
                            {
                                // An item valid in all templates (templateType 0) fails at once;
                                // otherwise the mismatch is noted and the loop goes on to any
                                // other item with the same name.
                                if (ti.getTemplateType() == 0)
                                    throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + e.getKey() + " has an illegal value", tag);
                                illegal = true;
                                found = false;
                            }
                            break;
                    }
                    // Stops at the first accepting item; after a rejection found is false again,
                    // so the search continues.
                    if (found)
                        break;
                }
            }


            // Fails only when some item rejected the value and no later item accepted it; e.g. two
            // enum items named "type" with templateType 1 and 2, where only the second allows the
            // value, pass: the first sets illegal, the second sets found.
            if (illegal && !found)
                throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + e.getKey() + " has an illegal value", tag);
            // For chart tags, keys starting with "graph" or "format-" are accepted even if no item
            // names them, though they still face the enum failure above.
            if (tag instanceof ChartTag && (((String)e.getKey()).startsWith("graph") || ((String)e.getKey()).startsWith("format-")))
                continue;

            // Unknown keys fail only when checkDatas is set and there is no bean attribute;
            // otherwise they pass without notice.
            if (checkDatas && !found && !bean)
                throw new TagException(TagException.WRONG_ATTRIBUTES, "The attribute " + e.getKey() + " is not recognized", tag);
        }

        return;
    }

    /**
     * Describes one named attribute or, with a null name, the set of select alternatives held in
     * allowed.
     */
    public static class TagItem
    {
         /**
          * Only TYPE_INT, TYPE_VARIABLE and TYPE_ENUM values are checked by validateTag; the other
          * type codes accept any value there.
          */
         public static final int TYPE_INT = 0;
         public static final int TYPE_STRING = 1;
         public static final int TYPE_VARIABLE = 2;
         public static final int TYPE_ENUM = 3;
         public static final int TYPE_SELECT = 4;
         public static final int TYPE_BOOLEAN = 5;

         public static final int TYPE_ENUM_PLUS= 6;
         public static final int TYPE_ENUM_NOCHECK= 7;
         public static final int TYPE_FORMATTING= 8;
         public static final int TYPE_CONDITIONAL_FORMATTING= 9;

         public static final int TYPE_VARIABLES = 11;
         public static final int TYPE_MULTIPLE_ENUM = 12;

        /**
         * Stored only by the constructors that take a display value; all others leave DISPLAY_TAG.
         */
        public static final int DISPLAY_TAG = 0;
        public static final int DISPLAY_COMMON = 1;
        public static final int DISPLAY_HIDE = 2;
        public static final int DISPLAY_ALWAYS = 3;

        private String name;
        private String description;
        private int type;
        private boolean required;
        private String allowed[];
        private int[] selectType;
        private String defaultValue;
        private int display = DISPLAY_TAG;
        private String section = null;
        private String propEnabled;
        /**
         * Left at 0 by every constructor that does not take it, which makes the item apply to
         * every template in validateTag's presence and enum checks.
         */
        private int templateType;

        public TagItem(String allowed[], int[] selectType, int type)
        {
            // Select spec: name stays null and required is true, so a missing select fails unless
            // the bean, chart or case exemptions apply.
            name = null;
            description = null;
            this.type = type;
            this.required = true;
            this.allowed = allowed;
            this.selectType = selectType;
            this.defaultValue = null;
            this.propEnabled = null;
        }

        public TagItem(String allowed[], int[] selectType, int type, boolean required)
        {
            // Same as the constructor above but lets the caller make the select optional.
            name = null;
            description = null;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.selectType = selectType;
            this.defaultValue = null;
            this.propEnabled = null;
        }

        /** TagItem with allowed values, all templates */
        public TagItem(String name, String description, int type, boolean required, String allowed[])
        {
            // Leaves selectType null, as do all named-attribute constructors; only the two select
            // constructors set it.
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.defaultValue = null;
            this.propEnabled = null;
        }

        /** Optional TagItem with default value. */
        public TagItem(String name, String description, int type, String defaultValue, String allowed[])
        {
            this.name = name;
            this.description = description;
            this.type = type;
            // Every constructor that takes a defaultValue makes the item optional.
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }

        /** Optional TagItem with default value. */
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

        /** Optional TagItem with default value. */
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

        /** Optional TagItem with default value. */
        public TagItem(int display, String name, String description, int type, String defaultValue, String[] allowed)
        {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }

        /** TagItem with no default value. */
        public TagItem(String name, String description, int type, boolean required)
        {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.propEnabled = null;
        }

        /** TagItem with no default value. */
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

        /** TagItem with no default value. */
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

        /** TagItem with no default value. */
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

        // only some templates.
        /** Optional TagItem with default value. */
        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed,
                       String section)
        {
            this.name = name;
            // A nonzero templateType means absence is never an error and an enum mismatch may be
            // overruled by another item of the same name.
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
        }

        // only some templates.
        /** Optional TagItem with default value. */
        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed,
                       String section, String propEnabled)
        {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = propEnabled;
        }

        // only some templates.
        /** TagItem with no default value. */
        public TagItem(String name, int templateType, String description, int type, boolean required, String section,
                       String propEnabled)
        {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            // required is kept, but validateTag enforces it only when templateType is 0.
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
        }

        /** Tag name, e.g. "bean". */
        public String getName()
        {
            return name;
        }

        /** Which template types this is allowed in. */
        public int getTemplateType()
        {
            return templateType;
        }

        /** Description for the user in the tag editor. */
        public String getDescription()
        {
            return description;
        }

        /** One of the TYPE_* values, used by the parser & tag editor. */
        public int getType()
        {
            return type;
        }

        /** True only if this <b>must</b> be specified. */
        public boolean isRequired()
        {
            return required;
        }

        /** List of allowed values, or null if none. */
        public String[] getAllowed()
        {
            // Returned as stored, not copied; validateTag reads its length for the select spec and
            // for TYPE_ENUM items, so those need a non-null array.
            return allowed;
        }

        /** Which component tags this is allowed in. */
        public int[] getSelectType()
        {
            return selectType;
        }

        /** Default value if not filled in, or null if none. */
        public String getDefault()
        {
            return defaultValue;
        }

        /** What kind of display (DISPLAY_*) in the tag editor. */
        public int getDisplay()
        {
            return display;
        }

        /** The section that it shows up in the tag editor under. */
        public String getSection()
        {
            return section;
        }

        /** Identifies what property enables or disables the TagItem. */
        public String getPropEnabled()
        {
            return propEnabled;
        }
    }
}
