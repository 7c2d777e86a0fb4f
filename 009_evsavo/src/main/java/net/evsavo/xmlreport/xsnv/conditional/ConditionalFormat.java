/*
 * Parses and rebuilds a text encoding of conditional formatting. Rules are separated by ";;", each
 * rule is "name::code::enabled", and its code is a list of "key!!value" entries separated by "//".
 * The constructor splits the text into FormatRule objects, and each FormatRule splits its code
 * into parallel key and value lists. serialize walks those same lists back into text. For example,
 * "Big::fontsize!!14//bold!!yes::true" gives one enabled rule named Big with keys fontsize and
 * bold.
 */
package net.evsavo.xmlreport.xsnv.conditional;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ConditionalFormat  {
	// General Text Rules -------------------------------------------------------------------------------
	public static final String FORMAT_KEY		= "format";
	// Text Rules -------------------------------------------------------------------------------
	public static final String BOLD_KEY			= "bold";
	public static final String ITALIC_KEY		= "italic";
	public static final String UNDERLINE_KEY	= "underline";
	public static final String FORECOLOR_KEY	= "forecolor";
	public static final String BACKCOLOR_KEY	= "backcolor";
	public static final String STRIKETHROUGH_KEY	= "strikethrough";
	// Font Rules -------------------------------------------------------------------------------
	public static final String FONTSIZE_KEY		= "fontsize";
	public static final String FONTNAME_KEY		= "fontname";
	// Cell Rules -------------------------------------------------------------------------------
	public static final String CELLCOLOR_KEY = "cellcolor";
	public static final String BORDER_KEY		= "border";
	public static final String TOPBORDER_KEY	= "topborder";
	public static final String BOTTOMBORDER_KEY = "bottomborder";
	public static final String LEFTBORDER_KEY	= "leftborder";
	public static final String RIGHTBORDER_KEY	= "rightborder";
	public static final String BORDERCOLOR_KEY	= "bordercolor";
	public static final String TOPBORDERCOLOR_KEY	= "topbordercolor";
	public static final String BOTTOMBORDERCOLOR_KEY = "bottombordercolor";
	public static final String LEFTBORDERCOLOR_KEY	= "leftbordercolor";
	public static final String RIGHTBORDERCOLOR_KEY	= "rightbordercolor";
	public static final String ALIGNMENT_KEY	= "alignment";
	public static final String VERTALIGNMENT_KEY = "vertalignment";

	public static final String RULE_SEPARATOR = ";;"; // this separates each of the different rules in the string
	public static final String PROPERTY_SEPARATOR = "::"; // this separates a single rule's name, code and enabled flag
	public static final String ENTRY_SEPARATOR = "//"; // this separates the individual conditions of a rule
	public static final String VALUE_SEPARATOR = "!!"; // this separates the key and value of a condition

	private String text;
	/**
	 * Raw list of FormatRule objects; getRules returns this same list, so changes made through it
	 * show up in serialize.
	 */
	private ArrayList rules = new ArrayList();

	public ConditionalFormat(String text){
		this.text = text;

		// The text is trimmed first, so blank text yields no pieces; empty pieces are kept, so
		// "a::b::true;;" ends with an empty piece.
		String[] individualRules = StringUtils.splitByWholeSeparatorPreserveAllTokens(this.text.trim(), RULE_SEPARATOR);
		// empty string
		if (individualRules.length == 0) return;
		for (int rule = 0; rule < individualRules.length; rule++) {
			// the rule consists of an rule name, rule code and a boolean value that states whether the rule was active or not
			String[] ruleParams = StringUtils.splitByWholeSeparatorPreserveAllTokens(individualRules[rule].trim(), PROPERTY_SEPARATOR);
			// Parsing stops at the first piece without exactly three parts and keeps the rules
			// already added, which is how the trailing empty piece ends the loop.
			if (ruleParams.length != 3) return; // the rule does not contain name, code and boolean value
			String name = ruleParams[0].trim();
			String code = ruleParams[1].trim();
			// Only "true", in any case, enables the rule; any other text disables it.
			Boolean enabled = ruleParams[2].trim().equalsIgnoreCase("true");
			this.rules.add(new FormatRule(name, code, enabled));
			
		}
	}

	// public methods 
	public ArrayList getRules() {
		return this.rules;
	}
	
	public void setRules(ArrayList rules) {
		this.rules = rules;
	}
	
	/**
	 * Puts ";;" only between rules, so an empty list gives an empty string, which the constructor
	 * reads back as no rules.
	 */
	public String serialize() {
		String serial = "";
		for (int rule = 0; rule < this.rules.size(); rule++) {
			FormatRule fr = (FormatRule) this.rules.get(rule);
			if (rule != 0) serial += RULE_SEPARATOR; // add a new separator between each rule
			serial += fr.serialize();
		}
		return serial;
	}

	/**
	 * A non-static inner class, so code outside needs an enclosing instance to create one, e.g.
	 * format.new FormatRule(...); keys and values are parallel lists, and index i of each forms
	 * one entry.
	 */
	public class FormatRule {
		private String name;
		private String code;
		private ArrayList keys = new ArrayList();
		private ArrayList values = new ArrayList();
		private Boolean enabled;

		// Constructor
		public FormatRule(String name, String code, Boolean enabled) {
			this.name = name;
			this.code = code;

			String[] attribs = StringUtils.splitByWholeSeparatorPreserveAllTokens(code.trim(), ENTRY_SEPARATOR);
			for (int a = 0; a < attribs.length; a++) {
				String key, value;
				String attrib = attribs[a].trim();
				// Splits at the first "!!" only, so "x!!a!!b" gives key "x" and value "a!!b"; key
				// and value are not trimmed separately, so "bold !! yes" keeps its inner spaces.
				int dblExcl = attrib.indexOf(VALUE_SEPARATOR);
				// An entry without "!!" gets an empty value, and serialize later writes it back as
				// "key!!".
				if (dblExcl == -1) {
					this.keys.add(attrib);
					this.values.add("");
				}
				else {
					key = attrib.substring(0, dblExcl);
					value = attrib.substring(dblExcl + VALUE_SEPARATOR.length());
					this.keys.add(key);
					this.values.add(value);
				}
			}
			this.enabled = enabled;
		}
		
		/**
		 * Builds code from the lists with the same separators the other constructor splits on,
		 * e.g. [bold, italic] and [yes, no] give "bold!!yes//italic!!no"; values must be at least
		 * as long as keys.
		 */
		public FormatRule(String name, ArrayList keys, ArrayList values, Boolean enabled) {
			this.name = name;
			this.keys = keys;
			this.values = values;

			this.code = "";
			for (int k = 0; k < keys.size(); k++) {
				if (k != 0) this.code += ENTRY_SEPARATOR;
				this.code += keys.get(k) + VALUE_SEPARATOR + values.get(k);
			}
			this.enabled = enabled;
		}

		public String getName(){
			return this.name;
		}
		
		public String getCode() {
			return this.code;
		}
		
		public ArrayList getKeys() {
			return this.keys;
		}
		
		public ArrayList getValues() {
			return this.values;
		}

		public Boolean getEnabled(){
			return this.enabled;
		}
		// public methods
		public String serialize() {
			// Rebuilds the entries from keys and values rather than from the stored code; with no
			// entries it gives "name::::true", which splits back into three parts with an empty
			// code.
			String serial = this.name + PROPERTY_SEPARATOR;
			for (int a = 0; a < this.keys.size(); a++) {
				if (a != 0) serial += ENTRY_SEPARATOR;
				serial += this.keys.get(a) + VALUE_SEPARATOR + this.values.get(a);
			}
			serial += PROPERTY_SEPARATOR + enabled.toString();
			return serial;
		}

	}
}
