package net.evsavo.tags;

import java.util.Iterator;
import java.util.Map;

import net.evsavo.util.StringUtil;

/**
 * Holds the types and default values of tag attributes.
 *
 */
public class TagAttributes
    {
    /**
     * For defining attributes for a tag.
     *
     */
    public static class TagItem
        {
        /** The attribute is an integer.  */
        public static final int     TYPE_INT   = 0;
        /** The attribute is a string.  */
        public static final int     TYPE_STRING   = 1;
        /** The attribute is a variable name.  */
        public static final int     TYPE_VARIABLE   = 2;
        /** The attribute must be one of the allowed values.  */
        public static final int		TYPE_ENUM   = 3;
        /**
         * validateTag has no case for TYPE_SELECT or TYPE_BOOLEAN, so their values are not
         * checked.
         */
        public static final int     TYPE_SELECT   = 4;
        public static final int     TYPE_BOOLEAN   = 5;
        /**
         * DISPLAY_ values are stored in display; every constructor without displ leaves
         * DISPLAY_TAG.
         */
        public static final int     DISPLAY_TAG = 0;
        public static final int     DISPLAY_COMMON = 1;
        public static final int     DISPLAY_HIDE = 2;

        private String          name;
        private String          description;
        private int             type;
        private boolean         required;
        private String[]        allowed;
        private String          defaultValue;
        private int             display = DISPLAY_TAG;         // 0-tag only, 1-common, 2-hidden
        /**
         * Set only by the constructors that take sect; all others leave it null.
         */
        private String        section = null;         // optional section name (used to break up the displayed content into groups

        /**
         * Maps a required TagItem.
         *
         * @param al       Allowed values for an enum, null for non-enum.
         *@param t        Type value (see the TYPE_xxx values).
         */
        public TagItem(String[] al, int t)
            {
            // This constructor always makes the item required and gives it no name. validateTag
            // calls getName on every listed attribute, so this form suits the select item, whose
            // allowed list is what gets read.
            name = null;
            description = null;
            type = t;
            required = true;
            allowed = al;
            defaultValue = null;
            }

        /**
         * Maps a TagItem.
         *
         * @param al       Allowed values for an enum, null for non-enum.
         * @param t        Type value (see the TYPE_xxx values).
         * @param r       True if required, false if optional.
         */
        public TagItem(String[] al, int t, boolean r)
            {
            name = null;
            description = null;
            type = t;
            required = r;
            allowed = al;
            defaultValue = null;
            }

        /**
         * Maps a TagItem.
         *
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param r       True if required, false if optional.
         * @param al      Allowed values for an enum, null for non-enum.
         */
        public TagItem(String n, String desc, int t, boolean r, String[] al)
            {
            name = n;
            description = desc;
            type = t;
            required = r;
            allowed = al;
            defaultValue = null;
            }

        /**
         * Maps an optional TagItem.
         *
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param def	  The default value if it is not present or null.
         * @param al      Allowed values for an enum, null for non-enum.
         */
        public TagItem(String n, String desc, int t, String def, String[] al)
            {
            // An item with a default is always optional. A required item never carries a default.
            name = n;
            description = desc;
            type = t;
            required = false;
            allowed = al;
            defaultValue = def;
            }

        /**
         * Maps an optional TagItem.
         *
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param def	  The default value if it is not present or null.
         * @param al      Allowed values for an enum, null for non-enum.
         * @param sect    The name of the group.
         */
        public TagItem(String n, String desc, int t, String def, String[] al, String sect)
            {
            name = n;
            description = desc;
            type = t;
            required = false;
            allowed = al;
            defaultValue = def;
            section = sect;
            }

        /**
         * Maps an optional TagItem.
         *
          * @param displ Whether to display the attribute in certain dialogs - see the DISPLAY_xxx values.
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param def	  The default value if it is not present or null.
         * @param al      Allowed values for an enum, null for non-enum.
         */
        public TagItem(int displ, String n, String desc, int t, String def, String[] al)
            {
            // Only this constructor and the one taking displ with r set display; all others keep
            // DISPLAY_TAG.
            display = displ;
            name = n;
            description = desc;
            type = t;
            required = false;
            allowed = al;
            defaultValue = def;
            }

        /**
         * Maps a TagItem.
         *
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param r       True if required, false if optional.
         */
        public TagItem(String n, String desc, int t, boolean r)
            {
            name = n;
            description = desc;
            type = t;
            required = r;
            allowed = null;
            defaultValue = null;
            }

        /**
         * Maps a TagItem.
         *
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param r       True if required, false if optional.
         * @param sect    The name of the group.
         */
        public TagItem(String n, String desc, int t, boolean r, String sect)
            {
            name = n;
            description = desc;
            type = t;
            required = r;
            allowed = null;
            defaultValue = null;
            section = sect;
            }

        /**
         * Maps a TagItem.
         *
         * @param displ Whether to display the attribute in certain dialogs - see the DISPLAY_xxx values.
         * @param n       The name of the attribute.
         * @param desc    Description of the attribute.
         * @param t       Type value (TYPE_BOOLEAN, etc.).
         * @param r       True if required, false if optional.
         */
        public TagItem(int displ, String n, String desc, int t, boolean r)
            {
            display = displ;
            name = n;
            description = desc;
            type = t;
            required = r;
            allowed = null;
            defaultValue = null;
            }

        /** Return the name of the attribute. */
        public String getName()
            {
            return name;
            }

        /** Return the description of the attribute. */
        public String getDescription()
            {
            return description;
            }

        /** Return the type value. */
        public int getType()
            {
            return type;
            }

        /** Return the required flag. */
        public boolean isRequired()
            {
            return required;
            }

        /** Return the allowed values - an array for enum and null for a non-enum.. */
        public String[] getAllowed()
            {
            // Returns the array itself, so changing it changes this item.
            return allowed;
            }

        /** Return the default value for this attribute or null if there is not default. */
        public String getDefault()
            {
            return defaultValue;
            }

        /** Whether to display the attribute in certain dialogs - see the DISPLAY_xxx values. */
        public int getDisplay()
            {
            return display;
            }

        /** Return the section this value is mapped to or null if none. */
        public String getSection()
            {
            return section;
            }
        }  // TagItem

    /**
     * Maps a TagAttributes.
     *
     * @param tt  the tag type.
     * @param sel  select property - null for no select property.
     * @param alist list of attributes allowed.  DO NOT LIST SELECT - handled separately.
     * @param ds  true if can use a datasource
     * @param bn  true if can use a bean
     */
    public TagAttributes(int tt, TagItem sel, TagItem[] alist, boolean ds, boolean bn)
        {
        // The arrays are kept as passed, so later changes by the caller show up in validation.
        tagType = tt;
        select = sel;
        attributes = alist;
        useDatasource = ds;
        beanAllowed = bn;
        }

    /** Return the tag type. */
    public int getTagType()
        {
        return tagType;
        }

    /** Return the select property or null for no select. */
    public TagItem getSelect()
        {
        return select;
        }

    /** Return the list of allowed attributes.  Does not include select (handled separately). */
    public TagItem[] getAttributes()
        {
        return attributes;
        }

    /** Return true if the tag may have a datasource attribute. */
    public boolean isUseDatasource()
        {
        return useDatasource;
        }

    /**
     * Return whether the tag may have a bean attribute.
     * @return  true if this tag may have a bean attribute.
     */
    public boolean isBeanAllowed()
        {
        return beanAllowed;
        }

    /**
     * During validation, verify the attributes of the Java object make sense.
     *
     * @param tag     the tag to validate.
     * @param attribs    the attributes lists; the one for the tag's type is used.
     * @param strict    if true - unrecognized attributes and a disallowed bean or datasource are errors.
     * @throws TagException if incorrect.
     */
    static public void  validateTag(BaseTag tag, TagAttributes[] attribs, boolean strict)
        throws TagException
        {
        // The first entry whose type matches is used. If none matches, the method returns without
        // any check or exception.
        for (int ii = 0; ii < attribs.length; ii++)
            {
            if (attribs[ii].getTagType() == tag.getXmlType())
                {
                validateTag(tag, attribs[ii], strict);
                break;
                }
            }

        }

    /**
     * During validation, verify the attributes of the Java object make sense.
     *
     * @param tag     the tag to validate.
     * @param attributes    the attributes list to use.
     * @param strict    if true - unrecognized attributes and a disallowed bean or datasource are errors.
     * @throws TagException if incorrect.
     */
    static public void  validateTag(BaseTag tag, TagAttributes attributes, boolean strict)
        throws TagException
        {
        Map values = tag.getAttributes();
        if (attributes.getSelect() != null)
            {
            String selectAttrib = null;
            // The select item's allowed list holds alternative attribute names for select. At most
            // one may be present, and a key mapped to null counts as absent.
            for (int ii = 0; ii < attributes.getSelect().getAllowed().length; ii++)
                {
                if (values.get(attributes.getSelect().getAllowed()[ii]) != null)
                    {
                    // A second non-null alternative is an error that names both.
                    if (selectAttrib != null)
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " cannot have both " + selectAttrib + " and " + attributes.getSelect().getAllowed()[ii]);
                    selectAttrib = attributes.getSelect().getAllowed()[ii];
                    }
                }
            // A required select fails when there is no select attribute, or when the tag's node is
            // null or empty, even if a select attribute is present.
            if ((selectAttrib == null || tag.getNode() == null || tag.getNode().length() == 0) && attributes.getSelect().isRequired())	            // test if we have a node value next the tag
                {
                if (tag instanceof ChartTag)				        // a chart may instead have its select on the first graph
					{
					// A chart may omit select if the first graph's select key, from indexProperty
					// with 0, is present.
					if (!values.containsKey(ChartTag.indexProperty("graph{0}-select", 0)))
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " must have a select attribute");
                    }
				else
					throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " must have a select attribute");
                }
            }

        for (int ii = 0; ii < attributes.getAttributes().length; ii++)
            {
            TagItem item = attributes.getAttributes()[ii];
            // A listed required attribute whose key maps to null counts as missing. This check
            // runs in strict and non-strict mode.
            if (item.isRequired() && values.get(item.getName()) == null)
                throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " missing attribute " + item.getName());
            }

        // Besides the check below, hasBean also stops unrecognized attributes from being errors
        // further down.
        boolean hasBean = (values.get("bean") != null);
        if (hasBean && strict && !attributes.isBeanAllowed())
            throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " bean is not a legal attribute for this tag");
        if (strict && values.get("datasource") != null && !attributes.isUseDatasource())
            throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " datasource is not a legal attribute for this tag");

        Iterator entries = values.entrySet().iterator();
        while (entries.hasNext())
            {
            Map.Entry entry = (Map.Entry) entries.next();
            // bean and datasource were already handled above, so they skip the name and type
            // checks.
            if (entry.getKey().equals("bean") || entry.getKey().equals("datasource"))
                continue;
            boolean found = false;
            if (attributes.getSelect() != null)
                {
                // Select alternatives are accepted without any type check.
                for (int ii = 0; ii < attributes.getSelect().getAllowed().length; ii++)
                    {
                    if (entry.getKey().equals(attributes.getSelect().getAllowed()[ii]))
                        {
                        found = true;
                        break;
                        }
                    }
                if (found)
                    continue;
                }
            found = false;
            // Only the first item with a matching name is checked, because of the break at the
            // end.
            for (int ii = 0; ii < attributes.getAttributes().length; ii++)
                {
                TagItem item = attributes.getAttributes()[ii];
                if (item.getName().equals(entry.getKey()))
                    {
                    found = true;
                    switch (item.getType())
                        {
                        case TagItem.TYPE_INT:
                            try
                                {
                                // Example: "12" passes; "1.5", "" and "99999999999" (too large for
                                // an int) are rejected. The value must be a String.
                                Integer.parseInt((String)entry.getValue());
                                }
                            catch (NumberFormatException ex)
                                {
                                throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " attribute " + entry.getKey() + " requires an integer for it's value");
                                }
                            break;
                        case TagItem.TYPE_VARIABLE:
                            // StringUtil.isIdentifier decides what counts as a legal name.
                            if (!StringUtil.isIdentifier((String)entry.getValue()))
                                throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " attribute " + entry.getKey() + " name is limited to a-z, 0-9, & -_");
                            break;
                        case TagItem.TYPE_ENUM:
                            boolean found2 = false;
                            for (int kk = 0; kk < item.getAllowed().length; kk++)
                                {
                                // The match is exact and case-sensitive, so "yes" does not match
                                // "YES".
                                if (item.getAllowed()[kk].equals(entry.getValue()))
                                    {
                                    found2 = true;
                                    break;
                                    }
                                }
                            if (!found2)
                                throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " attribute " + entry.getKey() + " has an illegal value");
                            break;
                            default:
                            break;
                        }
                    break;
                    }
                }
			// Chart keys starting with "graph" or "format-" are never unrecognized. If they match
			// a listed item, the type check above has already run on them.
			if (tag instanceof ChartTag && (((String)entry.getKey()).startsWith("graph") || ((String)entry.getKey()).startsWith("format-")))
				continue;
            // Type errors above are raised in either mode. An unknown attribute is an error only
            // in strict mode with no bean.
            if (!strict || found || hasBean)
                continue;
            {
            // Reached only in strict mode, with no bean, for a name that is neither listed nor a
            // select alternative.
            throw new TagException(TagException.WRONG_ATTRIBUTES, "Tag: " + tag.toText() + " the attribute " + entry.getKey() + " is not recognized");
            }
            }
        }

        private int         tagType;
    private TagItem     select;
        private TagItem[]   attributes;
        private boolean     useDatasource;
        private boolean     beanAllowed;
    }
