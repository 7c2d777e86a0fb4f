/*
 * Parses conditional formatting rule text into Rule objects and writes them back out. Rules are
 * separated by ";;". Each rule holds a condition, a formatting part and a stop flag separated by
 * "::". The formatting part is a list of settings separated by "//", each a property name and
 * value split at the first "!!". The constructor fills rules in text order, and serialize joins
 * each Rule.serialize with ";;" to rebuild text in the same layout.
 */
package net.evsavo.xmlreport.tagstate.rules;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class FormatRules {
    public static final String FORMAT = "format";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String UNDERLINE = "underline";
    public static final String FORE_COLOR = "forecolor";
    public static final String BACK_COLOR = "backcolor";
    public static final String STRIKETHROUGH = "strikethrough";
    public static final String FONT_SIZE = "fontsize";
    public static final String FONT_NAME = "fontname";
    public static final String CELL_COLOR = "cellcolor";
    public static final String BORDER = "border";
    public static final String TOP_BORDER = "topborder";
    public static final String BOTTOM_BORDER = "bottomborder";
    public static final String LEFT_BORDER = "leftborder";
    public static final String RIGHT_BORDER = "rightborder";
    public static final String BORDER_COLOR = "bordercolor";
    public static final String TOP_BORDER_COLOR = "topbordercolor";
    public static final String BOTTOM_BORDER_COLOR = "bottombordercolor";
    public static final String LEFT_BORDER_COLOR = "leftbordercolor";
    public static final String RIGHT_BORDER_COLOR = "rightbordercolor";
    public static final String ALIGNMENT = "alignment";
    public static final String VERT_ALIGNMENT = "vertalignment";

    public static final String RULE_SEPARATOR = ";;";
    public static final String CONDITION_SEPARATOR = "::";
    public static final String FORMAT_SEPARATOR = "//";
    public static final String PROPERTY_SEPARATOR = "!!";

	private String source;
    /**
     * Raw list of Rule objects in text order; callers cast elements to Rule.
     */
    private ArrayList rules;

    public FormatRules(String ruleText) {
        rules = new ArrayList();
        source = ruleText;

        // A null ruleText throws NullPointerException at trim. Empty pieces are kept, so "a;;;;b"
        // yields three sets with an empty middle one.
        String[] sets = StringUtils.splitByWholeSeparatorPreserveAllTokens(source.trim(),RULE_SEPARATOR);

        // Blank text splits to an empty array and leaves rules empty.
        if (sets.length == 0) {
            return;
        }

        for(int i = 0; i<sets.length; i++) {
            String[] conditionSet = StringUtils.splitByWholeSeparatorPreserveAllTokens(sets[i].trim(),CONDITION_SEPARATOR);

            // A set that does not split into exactly three parts ends parsing: earlier rules are
            // kept, and this set and every later one are dropped. For example
            // "c1::f1::true;;bad;;c3::f3::false" keeps only the first rule.
            if (conditionSet.length != 3) {
                return;
            }

            String condition = conditionSet[0].trim();
            String formatting = conditionSet[1].trim();
            String stopIfTrue = conditionSet[2].trim();
            Boolean stopIfTrueFlag = Boolean.FALSE;

            // Only the word true, in any case, sets the flag; any other text, including empty,
            // gives FALSE.
            if (stopIfTrue.equalsIgnoreCase("true")) {
                stopIfTrueFlag = Boolean.TRUE;
            }

            rules.add(new Rule(condition, formatting, stopIfTrueFlag));
        }//for i
    }

    public ArrayList getRules() {
        return rules;
    }
    public void setRules(ArrayList rules) {
    	this.rules = rules;
    }

    /**
     * An empty rules list gives an empty string.
     */
    public String serialize() {
        String rtn = "";

        for(int i = 0; i < rules.size(); i++) {
            Rule rule = (Rule)rules.get(i);

            if (i!=0) {
                rtn += RULE_SEPARATOR;
            }

            rtn += rule.serialize();
        }

        return rtn;
    }

    /**
     * Inner non-static class, so building a Rule needs an enclosing FormatRules instance.
     */
    public class Rule {
        private String condition;
        private String formatting;
        /**
         * propertyNames and propertyValues are parallel: index i of each is one setting.
         */
        private ArrayList propertyNames;
        private ArrayList propertyValues;
        private Boolean stopIfTrue;

        public Rule(String cond, String form, Boolean flag) {
        	propertyNames = new ArrayList();
        	propertyValues = new ArrayList();

            condition = cond;
            formatting = form;


            // Example: "bold!!true//fontsize!!12" gives names [bold, fontsize] and values [true,
            // 12]; empty pieces between separators are kept as settings.
            String[] formatSettings = StringUtils.splitByWholeSeparatorPreserveAllTokens(form.trim(), FORMAT_SEPARATOR);

            for (int j = 0; j < formatSettings.length; j++ ) {
                String format = formatSettings[j].trim();

                // Splits at the first "!!" only, so "a!!b!!c" gives name a and value "b!!c"; a
                // setting without "!!" gets an empty value.
                int tokIndex = format.indexOf(PROPERTY_SEPARATOR);

                if (tokIndex == -1) {
                    propertyNames.add(format);
                    propertyValues.add("");
                }
                else {
                    String property = format.substring(0, tokIndex);
                    String value = format.substring(tokIndex + PROPERTY_SEPARATOR.length());
                    propertyNames.add(property);
                    propertyValues.add(value);
                }
            }//for j

            stopIfTrue = flag;
        }

        /**
         * Keeps the given lists themselves, so later changes to them show in this rule.
         * listSetting needs at least as many entries as listName, or the loop throws
         * IndexOutOfBoundsException. formatting is rebuilt as name!!value pairs joined by "//".
         */
        public Rule(String cond, ArrayList listName, ArrayList listSetting, Boolean flag) {
        	propertyNames = new ArrayList();
        	propertyValues = new ArrayList();

        	condition = cond;
        	propertyNames = listName;
        	propertyValues = listSetting;
        	formatting = "";

        	for(int i = 0; i < listName.size(); i++) {
        		if (i != 0)
        			formatting += FormatRules.FORMAT_SEPARATOR;
        		formatting += propertyNames.get(i) + FormatRules.PROPERTY_SEPARATOR + propertyValues.get(i);
        	}

        	stopIfTrue = flag;
        }

        public String getCondition() {
            return condition;
        }
        public String getFormatting() {
            return formatting;
        }
        /**
         * @return The properties (formatting) that need to be modified.
         **/
        public ArrayList getPropertyNames() {
            return propertyNames;
        }
        /**
         * @return The new values for said properties.
         **/
        public ArrayList getPropertyValues() {
            return propertyValues;
        }
        public Boolean getStopIfTrue() {
            return stopIfTrue;
        }

        /**
         * Produces condition::name!!value//...::flag. A setting parsed without "!!" comes back as
         * "name!!", so output can differ from the original text. A null stopIfTrue throws at
         * toString.
         */
        public String serialize() {
            String rtn = condition;

            rtn += FormatRules.CONDITION_SEPARATOR;

            for(int i = 0; i < propertyNames.size(); i++) {
                if (i != 0) {
                    rtn += FormatRules.FORMAT_SEPARATOR;
                }

                rtn += propertyNames.get(i);
                rtn += FormatRules.PROPERTY_SEPARATOR;
                rtn += propertyValues.get(i);
            }

            rtn += FormatRules.CONDITION_SEPARATOR;
            rtn += stopIfTrue.toString();

            return rtn;
        }
    }//Rule
}
