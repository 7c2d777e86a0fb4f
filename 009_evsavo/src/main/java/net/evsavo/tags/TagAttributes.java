/*
 * Describes, for each tag type, which attributes a template tag may carry, and checks a parsed
 * tag's attribute map against that description. A TagAttributes entry pairs a tag type number with
 * an optional select group, a list of TagItem attribute descriptors and a datasource flag. The
 * array form of validateTag picks the entry whose type matches the tag's getXmlType() and passes
 * it to the single-entry form. That form runs its checks in a fixed order: select exclusivity and
 * presence, required attributes, datasource permission, then one pass over every attribute for
 * recognition and value type. It throws TagException with WRONG_ATTRIBUTES at the first failure,
 * and it rejects unknown attributes only for tiny templates.
 */
package net.evsavo.tags;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.RgbColor;
import net.evsavo.util.StringUtils2;

/**
 * There are no setters, but the arrays passed in are kept and handed out by reference, so changing
 * them through getAttributes() or getSelect().getAllowed() changes what every later validation
 * accepts.
 */
public class TagAttributes {
    private int tagType;                  // compared against BaseTag.getXmlType()

    private RgbColor color;

    // The select attribute - can be null.
    private TagItem select;

    /**
     * Descriptors for the non-select attributes. validateTag matches tag attributes to these by
     * exact name, and several entries may share one name (see the enum handling in validateTag).
     */
    private TagItem[] attributes;

    // whether a datasource attribute is allowed.
    private boolean useDatasource;

    /**
     * Stores the arguments as given, with no null checks. validateTag reads getAttributes().length
     * unconditionally, so attributes must be non-null, though it may be empty, for validation to
     * run.
     */
    public TagAttributes(int tagType, RgbColor color, TagItem select, TagItem[] attributes, boolean useDatasource) {
        this.tagType = tagType;
        this.color = color;
        this.select = select;
        this.attributes = attributes;
        this.useDatasource = useDatasource;
    }


    public int getTagType() {
        return tagType;
    }


    public RgbColor getColor() {
        return color;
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
     * Uses only the first entry whose tag type equals thisTag.getXmlType(), and later entries of
     * the same type are ignored. If no entry matches, the method returns without checking
     * anything. For example, an OutTag reports type 12, so the entry built with tagType 12 is
     * used.
     */
    public static void validateTag(BaseTag thisTag, TagAttributes[] from, boolean isTinyTemplate) throws TagException {
        // make sure all attributes for this tag are allowed and values are valid.

        for (int i = 0; i < from.length; i++) {
            if (from[i].getTagType() == thisTag.getXmlType()) {
                validateTag(thisTag, from[i], isTinyTemplate);
                break;
            }
        }
    }

    /**
     * Stops at the first broken rule, so the order of checks decides which error is reported. For
     * example, a tag carrying two select names reports that conflict before any missing required
     * attribute. Map values are cast to String wherever a type check needs them.
     */
    public static void validateTag(BaseTag thisTag, TagAttributes taf, boolean isTinyTemplate) throws TagException {
        // make sure all attributes for this tag are allowed and values are valid.

        Map tagAttributes = thisTag.getAttributes();

        // a bean attribute relaxes the select and recognition checks.
        boolean subtags = (tagAttributes.get("bean") != null);

        // Select names are mutually exclusive. With allowed names {a, b} and both present, the
        // message names a first and b second, following the order of getAllowed() rather than the
        // map's order.
        if (taf.getSelect() != null) {
            // make sure we have at most one of the select attributes.
            String found = null;
            for (int j = 0; j < taf.getSelect().getAllowed().length; j++) {
                if (tagAttributes.get(taf.getSelect().getAllowed()[j]) != null) {
                    if (found != null)
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Cannot have both " + found + " and " + taf.getSelect().getAllowed()[j], thisTag);
                    found = taf.getSelect().getAllowed()[j];
                }
            }

            // if this tag requires a select, make sure it has one.
            if ((found == null || (thisTag.getNode() == null || thisTag.getNode().length() == 0)) && taf.getSelect().isRequired() && !(subtags)) {
                // This point is reached when no select name is present or the tag's node string is
                // null or empty, the select is required, and no bean attribute is set, so a
                // present select name is not enough on its own. A ChartTag passes if its first
                // graph carries a select, and a CaseTag passes if defaultCase trims and lowercases
                // to "true", so " TRUE " counts. Any other tag fails.
                if (thisTag instanceof ChartTag) {
                    // a chart may have its select on its first graph instead.
                    if (!tagAttributes.containsKey(ChartTag.indexProperty("graph{0}-select", 0)))
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", thisTag);
                } else if (!(thisTag instanceof CaseTag)) {
                    throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", thisTag);
                } else {
                    // exception: this is a CaseTag. If defaultCase is true, we can get away without a select.
                    String dflt = (String) tagAttributes.get("defaultCase");
                    // A missing defaultCase, or any other value such as "yes", still requires the
                    // select.
                    if (dflt == null || !dflt.toLowerCase().trim().equals("true"))
                        throw new TagException(TagException.WRONG_ATTRIBUTES, "Must have a select attribute", thisTag);
                }
            }
        }

        // for all attributes which are required, verify we have them
        for (int j = 0; j < taf.getAttributes().length; j++) {
            TagItem at = taf.getAttributes()[j];
            // Attributes with a nonzero templateType are never reported missing here, even when
            // marked required. Presence is tested by a null value, so an attribute that is present
            // with an empty string passes.
            if (at.isRequired() && at.getTemplateType() == 0 && tagAttributes.get(at.getName()) == null) {
            	throw new TagException(TagException.WRONG_ATTRIBUTES, "Missing attribute " + at.getName(), thisTag);
            }
        }

        // for all attributes which are not allowed, verify we don't have them.
        if (isTinyTemplate && tagAttributes.get("datasource") != null && !taf.isUseDatasource())
           throw new TagException(TagException.WRONG_ATTRIBUTES, "Datasource is not a legal attribute for this tag", thisTag);

        // Every entry is visited, including the bean, datasource and select names. bean and
        // datasource are skipped below for every tag, because datasource was already judged above,
        // and only for tiny templates.
        Set set = tagAttributes.entrySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            Map.Entry me = (Map.Entry) iter.next();

            // these are allowed for all tags
            if (me.getKey().equals("bean"))
                continue;

            if (me.getKey().equals("datasource"))
                continue;

            // now, loop through the allowed attributes and see if this is found.
            boolean found = false;
            // An entry whose key is one of the select names needs no descriptor, and its value is
            // never type-checked.
            if (taf.getSelect() != null) {

                // if this is the select attribute, skip it.
                for (int k = 0; k < taf.getSelect().getAllowed().length && !found; k++) {
                    if (me.getKey().equals(taf.getSelect().getAllowed()[k]))
                        found = true;
                }
                if (found)
                    continue;
            }
            // illegalValue records that an enum descriptor with a nonzero templateType rejected
            // the value. found is then reset so that the loop keeps scanning later descriptors of
            // the same name.
            boolean illegalValue = false;
            // Stops at the first same-named descriptor that accepts the value, so with duplicated
            // names the earlier descriptors take priority.
            for (int j = 0; j < taf.getAttributes().length && !found; j++) {
                TagItem at = taf.getAttributes()[j];

                // if not this one, continue
                if (!at.getName().equals(me.getKey()))
                    continue;

                found = true;

                // confirm type & value is allowable.
                switch (at.getType()) {
                    // Accepts whatever Integer.parseInt accepts, including a leading + or - sign.
                    // Values with spaces or outside the int range are rejected.
                    case TagItem.TYPE_INT:
                        try {
                            Integer.parseInt((String) me.getValue());
                        } catch (NumberFormatException e) {
                            throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + me.getKey() + " requires an integer for it's value", thisTag);
                        }
                        break;

                    case TagItem.TYPE_VARIABLE:
                        if (!StringUtils2.isSimpleName((String) me.getValue()))
                            throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + me.getKey() + " name is limited to a-z, 0-9, & -_", thisTag);
                        break;

                    case TagItem.TYPE_ENUM:
                        boolean okValue = false;
                        // The comparison uses String.equals on the allowed value, so it is exact
                        // and case-sensitive: "Left" does not match an allowed "left".
                        for (int k = 0; k < at.getAllowed().length && okValue == false; k++) {
                            if (at.getAllowed()[k].equals(me.getValue()))
                                okValue = true;
                        }
                        // Example: take descriptors mode (templateType 1, allowed {x}) followed by
                        // mode (templateType 0, allowed {y}). The value y fails the first, resets
                        // found, and matches the second. The value z fails the first, and then the
                        // second throws at once because its templateType is 0.
                        if (!okValue) {
                            if (at.getTemplateType() == 0)
                                throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + me.getKey() + " has an illegal value", thisTag);

                            // templateType is set: keep looking; if nothing else matches, the value is illegal.
                            found = false;
                            illegalValue = true;
                        }
                        break;

                    // All other types, such as TYPE_STRING, TYPE_BOOLEAN and TYPE_ENUM_NOCHECK,
                    // are accepted with any value.
                    default:
                        break;
                }
            }

            // This runs before the chart and tiny-template exemptions. A value rejected by every
            // templated enum descriptor is therefore reported illegal even for chart graph keys
            // and outside tiny templates.
            if (illegalValue && !found)
                throw new TagException(TagException.WRONG_ATTRIBUTES, "Attribute " + me.getKey() + " has an illegal value", thisTag);

            // exclude chart graph values.
            if ((thisTag instanceof ChartTag) && (((String) me.getKey()).startsWith("graph") || ((String) me.getKey()).startsWith("format-")))
                continue;

            // if not found while validating a tiny template, this is an unrecognized attribute.
            if (isTinyTemplate && !found && !subtags)
            	throw new TagException(TagException.WRONG_ATTRIBUTES, "The attribute " + me.getKey() + " is not recognized", thisTag);
        }
    }


    /**
     * Describes one attribute, or, through the two name-less constructors, a select group whose
     * allowed array lists the alternative attribute names. validateTag reads only name, type,
     * required, allowed and templateType; the other fields are carried for callers through
     * getters.
     */
    public static class TagItem {
        // The TYPE* is used by the validation of the attributes to check the value (for TYPE_ENUM against the allowed list).
        public static final int TYPE_INT = 0;
        /**
         * validateTag checks values only for TYPE_INT, TYPE_VARIABLE and TYPE_ENUM. No constant
         * here takes the value 10, so the numbering jumps from 9 to 11.
         */
        public static final int TYPE_STRING = 1;
        public static final int TYPE_VARIABLE = 2;
        public static final int TYPE_ENUM = 3;
        public static final int TYPE_SELECT = 4;
        public static final int TYPE_BOOLEAN = 5;
        public static final int TYPE_ENUM_PLUS = 6;
        public static final int TYPE_ENUM_NOCHECK = 7;
        public static final int TYPE_FORMATTING = 8;
        public static final int TYPE_CONDITIONAL_FORMATTING = 9;
        public static final int TYPE_VARIABLES = 11;
        public static final int TYPE_MULTIPLE_ENUM = 12;
        public static final int TYPE_CONNECTION_STRING = 13;

        /**
         * display defaults to DISPLAY_TAG. Only the constructors that take display as their first
         * argument set another value.
         */
        public static final int DISPLAY_TAG = 0;
        public static final int DISPLAY_COMMON = 1;
        public static final int DISPLAY_HIDE = 2;
        public static final int DISPLAY_ALWAYS = 3;

        /**
         * section stays null, meaning the main group, unless a constructor taking a section
         * argument is used.
         */
        public static final String SECTION_ADVANCED = "Advanced";


        private String name;
        private String description;
        // one of the TYPE* constants.
        private int type;
        private boolean required;

        // a list of the options, if enumerated, or the select attribute names.
        private String[] allowed;
        /**
         * Set only by the two name-less constructors; every other constructor leaves it null.
         */
        private int[] selectType;               // types for a select selection list.

        // the default value, if one exists.
        private String defaultValue;
        private int display = DISPLAY_TAG;        // one of the DISPLAY* constants.
        private String section = null;            // default is main group
        private String propEnabled;
        private int templateType;                // if != 0, the attribute is optional and its enum values are not enforced.

        /**
         * A name-less select descriptor that is required by default. validateTag then demands one
         * of the allowed names unless the bean, chart or default-case exemptions apply.
         */
        public TagItem(String[] allowed, int[] selectType, int type) {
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
         * Passing required false lets a tag omit every select name, while the rule of at most one
         * select name still holds.
         */
        public TagItem(String[] allowed, int[] selectType, int type, boolean required) {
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
         * Leaves templateType at 0, so a required attribute built here is reported when missing,
         * and an enum mismatch throws at once.
         */
        public TagItem(String name, String description, int type, boolean required, String[] attrs) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = attrs;
            this.defaultValue = null;
            this.propEnabled = null;
        }


        /**
         * A nonzero tinyTemplate exempts this attribute from the missing-attribute check. It also
         * turns an enum mismatch into a fall-through to later same-named descriptors instead of an
         * immediate error.
         */
        public TagItem(String name, int tinyTemplate, String description, int type, boolean required, String[] attrs) {
            this.name = name;
            this.templateType = tinyTemplate;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = attrs;
            this.defaultValue = null;
            this.propEnabled = null;
        }

        /**
         * Every constructor that takes a defaultValue makes the attribute optional by setting
         * required to false.
         */
        public TagItem(String name, String description, int type, String defaultValue, String[] attrs) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }

        public TagItem(String name, int tinyTemplate, String description, int type, String defaultValue, String[] attrs) {
            this.name = name;
            this.templateType = tinyTemplate;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }

        public TagItem(String name, String description, int type, String defaultValue, String[] attrs, String section) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
        }

        /**
         * Only constructors with a propEnabled argument set it; all others leave it null.
         */
        public TagItem(String name, String description, int type, String defaultValue, String[] attrs, String section, String propEnabled) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = propEnabled;
        }

        public TagItem(int display, String name, String description, int type, String defaultValue, String[] attrs) {
            this.display = display;
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.propEnabled = null;
        }

        /**
         * allowed stays null, so a descriptor built here carries no enum values or select names.
         */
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

        public TagItem(String name, String description, int type, boolean required, String section, String propEnabled) {
            this.name = name;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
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

        public TagItem(String name, int tinyTemplate, String description, int type, String defaultValue, String[] attrs, String section) {
            this.name = name;
            this.templateType = tinyTemplate;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = null;
        }

        public TagItem(String name, int tinyTemplate, String description, int type, String defaultValue, String[] attrs, String section, String propEnabled) {
            this.name = name;
            this.templateType = tinyTemplate;
            this.description = description;
            this.type = type;
            this.required = false;
            this.allowed = attrs;
            this.defaultValue = defaultValue;
            this.section = section;
            this.propEnabled = propEnabled;
        }

        /**
         * The only constructor that combines templateType with an explicit required flag. A
         * required attribute with a nonzero templateType is not reported missing by validateTag.
         */
        public TagItem(String name, int tinyTemplate, String description, int type, boolean required, String section, String propEnabled) {
            this.name = name;
            this.templateType = tinyTemplate;
            this.description = description;
            this.type = type;
            this.required = required;
            this.allowed = null;
            this.defaultValue = null;
            this.section = section;
            this.propEnabled = propEnabled;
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
         * Returns the stored array itself, so callers that change it change what validateTag
         * accepts.
         */
        public String[] getAllowed() {
            return allowed;
        }

        public int[] getSelectType() {
            return selectType;
        }

        /**
         * Null unless a constructor taking defaultValue supplied it. validateTag does not use it
         * to fill in absent attributes.
         */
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
