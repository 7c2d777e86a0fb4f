/*
 * Describes, per tag type, which select attribute names and which other attributes a tag may
 * carry, and checks a tag's attribute map against that description. A TagAttributes entry pairs a
 * tag type code with an optional select TagItem and an array of attribute TagItems, plus a flag
 * saying whether a datasource attribute is legal. validateTag first picks the entry whose type
 * matches the tag, then checks in order: at most one select name, a missing select, missing
 * required attributes, an illegal datasource, and finally each attribute's name and value. Each
 * failed check throws TagException with code 10 and a message naming the problem.
 */
package net.evsavo.tags;

import java.util.Map;
import java.util.Set;

import net.evsavo.util.TextUtil;

/**
 * Contains the valid fields for attributes/elements for a tag.
 */
public class TagAttributes {
    /**
     * Compared with BaseTag.getXmlType to choose the control entry for a tag.
     */
    private int tagType;
    /**
     * Null when the tag type takes no select; then both the select checks and the select-name
     * exemption in the attribute loop are skipped.
     */
    private TagItem select;
    private TagItem[] attributes;
    private boolean useDatasource;

    /**
     * The array is stored as passed, not copied, so later changes to it change what validation
     * accepts.
     */
    public TagAttributes(int tagType, TagItem select, TagItem[] attributes, boolean useDatasource) {
        this.tagType = tagType;
        this.select = select;
        this.attributes = attributes;
        this.useDatasource = useDatasource;
    }

    public int getTagType() {
        return tagType;
    }
    public TagItem getSelect() {
        return select;
    }
    public TagItem[] getAttributes() {
        return attributes;
    }
    public boolean isUseDatasource() {
        return useDatasource;
    }

    /**
     * Verify none of this tag's values/attributes are illegal.
     * @param control Specifies which values/attributes are legal and illegal.
     * @param checkDatasource set to true to check for a datasource attribute and for unrecognized attributes.
     * @throws TagException if this tag has any illegal values/attributes.
     */
    public static void validateTag(BaseTag tag, TagAttributes[] control, boolean checkDatasource) throws TagException {
        // The first entry with a matching type is used; if none matches, the method returns
        // without checking anything.
        for (int i = 0; i < control.length; i++)
            if (control[i].getTagType() == tag.getXmlType()) {
                validateTag(tag, control[i], checkDatasource);
                break;
            }
    }

    /**
     * Verify none of this tag's values/attributes are illegal.
     * @param control Specifies which values/attributes are legal and illegal.
     * @param checkDatasource set to true to check for a datasource attribute and for unrecognized attributes.
     * @throws TagException if this tag has any illegal values/attributes.
     */
    public static void validateTag(BaseTag tag, TagAttributes control, boolean checkDatasource) throws TagException {
        Map param = tag.getAttributes();
        // Only the presence of a "bean" key counts; it waives the missing-select check and the
        // unrecognized-attribute check.
        boolean useBean = (param.get("bean") != null);

        if (control.getSelect() != null) {
            String hasSelect = null;
            // Records which select name appears; with allowed names {"select","x"} and both
            // present, the second one found throws "Cannot have both select and x".
            for (int j = 0; j < control.getSelect().getAllowed().length; j++)
                if (param.get(control.getSelect().getAllowed()[j]) != null) {
                    if (hasSelect != null)
                        throw new TagException(10, "Cannot have both " + hasSelect + " and " + control.getSelect().getAllowed()[j], tag);
                    hasSelect = control.getSelect().getAllowed()[j];
                }

            // A select that is present but whose node is null or empty counts as missing. A bean
            // waives the requirement; otherwise only a CaseTag with defaultCase "true" (case and
            // surrounding spaces ignored) or a ChartTag with its first graph's select gets past this block.
            if ((hasSelect == null || tag.getNode() == null || tag.getNode().length() == 0)
                    && control.getSelect().isRequired() && !useBean) {
                if (tag instanceof ChartTag && !param.containsKey(ChartTag.indexProperty("graph{0}-select", 0)))
                    throw new TagException(10, "Must have a select attribute", tag);
                if (!(tag instanceof CaseTag) && !(tag instanceof ChartTag))
                    throw new TagException(10, "Must have a select attribute", tag);
                String def = (String)param.get("defaultCase");
                if ((tag instanceof CaseTag) && (def == null || !def.toLowerCase().trim().equals("true")))
                    throw new TagException(10, "Must have a select attribute", tag);
            }
        }

        for (int j = 0; j < control.getAttributes().length; j++) {
            TagItem item = (TagItem) control.getAttributes()[j];
            // Only items whose templateType is DISPLAY_TAG are enforced; since templateType
            // defaults to 0, which equals DISPLAY_TAG, this includes every item built by a
            // constructor that does not set it.
            if (item.isRequired() && item.getTemplateType() == TagAttributes.TagItem.DISPLAY_TAG && param.get(item.getName()) == null) 
                throw new TagException(10, "Missing attribute " + item.getName(), tag);
        }

        // A datasource attribute is rejected only when checkDatasource is true and this tag type
        // does not allow one.
        if (checkDatasource && param.get("datasource") != null && !control.isUseDatasource())
            throw new TagException(10, "Datasource is not a legal attribute for this tag", tag);

        // Every attribute is checked except bean and datasource, which were handled above.
        for (Map.Entry entry : (Set<Map.Entry>) param.entrySet()) {
            // we have already validated that the select is only one of these values
            if (entry.getKey().equals("bean") || entry.getKey().equals("datasource"))
                continue;
            // Any of the allowed select names is accepted as an attribute without further checks.
            if (control.getSelect() != null) {
                boolean found = false;
                for (int j = 0; j < control.getSelect().getAllowed().length; j++)
                    if (entry.getKey().equals(control.getSelect().getAllowed()[j])) {
                        found = true;
            break;
        }
                if (found)
                    continue;
            }

            // found means an item with this name accepted the value; possible means an item with
            // this name exists but rejected an enum value.
            boolean found = false;
            boolean possible = false;
            for (int j = 0; j < control.getAttributes().length; j++) {
                TagItem item = control.getAttributes()[j];
                if (!item.getName().equals(entry.getKey()))
                    continue;

                found = true;
                // Only integer, enum and variable items check values here; all other types accept
                // any value once the name matches.
                switch (item.getType()) {
                case TagAttributes.TagItem.TYPE_INT:
                    try {
                        // "12" passes, while "1.5", " 12" or a missing value throw
                        // NumberFormatException and become a TagException.
                        Integer.parseInt((String)entry.getValue());
                    } catch (NumberFormatException nfEx) {
                        throw new TagException(10, "Attribute " + entry.getKey() + " requires an integer for it's value", tag);
                    }
                    break;

                case TagAttributes.TagItem.TYPE_ENUM:
                    boolean good = false;
                    // The match is exact and case-sensitive, so with allowed {"left","right"} the
                    // value "Left" is rejected.
                    for (int e = 0; e < item.getAllowed().length; e++)
                        if (item.getAllowed()[e].equals(entry.getValue())) {
                            good = true;
                            break;
                        }
                    if (!good) {
                        if (item.getTemplateType() == TagAttributes.TagItem.DISPLAY_TAG)
                        throw new TagException(10, "Attribute " + entry.getKey() + " has an illegal value", tag);
                        // A rejected value on a non-DISPLAY_TAG item is not fatal yet: the search
                        // goes on, and a later item with the same name may still accept it.
                        possible = true;
                        found = false;
                    }
                    break;

                case TagAttributes.TagItem.TYPE_VARIABLE:
                    if (!TextUtil.isSimpleName((String)entry.getValue()))
                        throw new TagException(10, "Attribute " + entry.getKey() + " name is limited to a-z, 0-9, & -_", tag);
                }
                // The first item that accepts the value ends the search; a rejected enum leaves
                // found false, so the search continues.
                if (found)
                    break;
            }

            // An attribute name that occurs only on enum items, none of which accepted the value,
            // is an illegal value rather than an unknown name.
            if (possible && !found)
                throw new TagException(10, "Attribute " + entry.getKey() + " has an illegal value", tag);

            // unrecognized attributes are ok in charts
            if (tag instanceof ChartTag)
                if (((String)entry.getKey()).startsWith("graph") || ((String)entry.getKey()).startsWith("format-")) 
                    continue;

            // Unknown attribute names fail only when checkDatasource is true and no bean is
            // present; a chart's graph and format- keys are let through just above.
            if (!found && checkDatasource && !useBean)
                throw new TagException(10, "The attribute " + entry.getKey() + " is not recognized", tag);
        }
    }

    /**
     * Describes one select or attribute slot: its name, value type, whether it is required, the
     * allowed values, and display and section data. validateTag reads only name, type, required,
     * allowed and templateType.
     */
    public static class TagItem {
        public static final int TYPE_INT = 0;
        public static final int TYPE_STRING = 1;
        public static final int TYPE_VARIABLE = 2;
        public static final int TYPE_ENUM = 3;
        public static final int TYPE_SELECT = 4;
        public static final int TYPE_BOOLEAN = 5;
        public static final int TYPE_ENUM_PLUS = 6;
        public static final int TYPE_ENUM_NOCHECK = 7;
        public static final int TYPE_FORMATTING = 8;
        public static final int TYPE_CONDITIONAL_FORMATTING = 9;
	public static final int TYPE_VARIABLES = 11; // value is a list of variables
        public static final int TYPE_MULTIPLE_ENUM = 12;

        // display of the attribute
        public static final int DISPLAY_TAG = 0; // normal attributes on the tag
        public static final int DISPLAY_COMMON = 1; // separate common attributes
        public static final int DISPLAY_HIDE = 2; // hide this
        public static final int DISPLAY_ALWAYS = 3; // always show this

        private String name;
        private String description;
        private int type;
        private boolean required;
        private String[] allowed; // list of values / tag names
        private int[] selectType; // we need to differentiate values and tags
        private String defaultValue;
        /**
         * Defaults to DISPLAY_TAG and is changed only by the two constructors that take a display
         * argument; validateTag does not read it.
         */
        private int display = DISPLAY_TAG;
        private String section = null;
        private String propEnabled;
        /**
         * Left at 0 (the DISPLAY_TAG value) unless one of the three constructors taking
         * templateType sets it; validateTag compares it with the DISPLAY_ constants.
         */
        private int templateType;

        /**
         * The two select-style constructors leave name null and are the only ones that set
         * selectType; this one makes the select required.
         */
        public TagItem(String[] sselect, int[] selectType, int type) {
            this.name = null;
            this.description = null;
            this.type = type;
            this.required = true;
            this.allowed = sselect;
            this.selectType = selectType;
            this.defaultValue = null;
            this.propEnabled = null;
        }
        public TagItem(String[] sselect, int[] selectType, int type, boolean required) {
            this.name = null;
            this.description = null;
            this.type = type;
            this.required = required;
            this.allowed = sselect;
            this.selectType = selectType;
            this.defaultValue = null;
            this.propEnabled = null;
        }
        /**
         * In this and the remaining constructors, selectType stays null and the item is identified
         * by name.
         */
        public TagItem(String name, String description, int type, boolean required, String[] allowed) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = allowed;
            this.defaultValue = null;
            this.propEnabled = null;
        }
        /**
         * Constructors that take a default value always make the item optional.
         */
        public TagItem(String name, String description, int type, String defaultValue, String[] allowed) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }
        public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
        }
        public TagItem(String name, String description, int type, String defaultValue, String[] allowed, String section, String enabledProp) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = enabledProp;
        }
        /**
         * Sets display in place of the DISPLAY_TAG default; required is forced false.
         */
        public TagItem(int display, String name, String description, int type, String defaultValue, String[] allowed) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }
        public TagItem(String name, String description, int type, boolean required) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.propEnabled = null;
        }
        public TagItem(String name, String description, int type, boolean required, String section) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = null;
        }
        public TagItem(String name, String description, int type, boolean required, String section, String enabledProp) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = enabledProp;
        }
        public TagItem(int display, String name, String description, int type, boolean required) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.propEnabled = null;
        }
        /**
         * Sets templateType explicitly; items given a value other than DISPLAY_TAG are skipped by
         * the required-attribute check and do not throw at once when an enum value is rejected.
         */
        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed, String section) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
        }
        public TagItem(String name, int templateType, String description, int type, String defaultValue, String[] allowed, String section, String enabledProp) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = allowed;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = enabledProp;
        }
        public TagItem(String name, int templateType, String description, int type, boolean required, String section, String enabledProp) {
            this.name = name;
            this.templateType = templateType;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = enabledProp;
        }

        public String getName() {
            return name;
        }
        public int getTemplateType() {
            return templateType;
        }
        public String getDescription() {
            return description;
        }
        public int getType() {
            return type;
        }
        public boolean isRequired() {
            return required;
        }
        /**
         * Returns the stored array itself; for the select item it holds attribute names, for enum
         * items the accepted values.
         */
        public String[] getAllowed() {
            return allowed;
        }
        public int[] getSelectType() {
            return selectType;
        }
        public String getDefault() {
            return defaultValue;
        }
        public int getDisplay() {
            return display;
        }
        public String getSection() {
            return section;
        }
        public String getPropEnabled() {
            return propEnabled;
        }
    }
}
