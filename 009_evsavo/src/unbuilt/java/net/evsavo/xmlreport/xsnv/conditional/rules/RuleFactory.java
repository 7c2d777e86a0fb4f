/*
 * Turns one "key!!value" entry into a rule object. A static block maps each lower-case rule name
 * to that class's String constructor. Each plain rule is built once to read its name, and each
 * side border rule is built once per side prefix, giving "rightborder" down to "border". parse
 * splits the entry, looks up the name and builds a new rule with its value set.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormat;
import net.evsavo.xmlreport.xsnv.conditional.ConditionalFormatException;

import org.apache.log4j.Logger;

public class RuleFactory {
	private static HashMap<String, Constructor> RULES = new HashMap<>();
	private static Logger LOG= Logger.getLogger(RuleFactory.class);
	
	static {
		registerPlain(BoldRule.class);
		registerPlain(ItalicRule.class);
		registerPlain(StrikethroughRule.class);
		registerPlain(UnderlineRule.class);
		registerPlain(FontNameRule.class);
		registerPlain(FontSizeRule.class);
		registerPlain(BackgroundRule.class);
		registerPlain(ForeColorRule.class);
		registerPlain(CellColorRule.class);
		registerPlain(VertAlignmentRule.class);
		registerPlain(AlignmentRule.class);
		registerPlain(FormatTextRule.class);
		registerSides(BorderWidthRule.class);
		registerSides(BorderColorRule.class);
	}
	
	public RuleBase parse(String code) throws ConditionalFormatException {
		if (!code.contains(ConditionalFormat.VALUE_SEPARATOR)) throw new ConditionalFormatException(code + " does not contain a value");
		String[] codeParams = code.split(ConditionalFormat.VALUE_SEPARATOR);
		// split drops trailing empty strings, so "bold!!" yields one part and is rejected here;
		// only the first two parts are used, so "bold!!yes!!x" gets "yes".
		if (codeParams.length < 2) throw new ConditionalFormatException(code + " does not contain a value");
		String name = codeParams[0];
		String value = codeParams[1];
		RuleBase rule = create(name);
		rule.setValue(value);
		return rule;
	}

	private RuleBase create(String name) throws ConditionalFormatException {
		// Lookup ignores case; the constructor gets the name lower-cased, as it was registered.
		Constructor constructor = RULES.get(name.toLowerCase());
		if (constructor == null) throw new ConditionalFormatException(name);
		try {
			// Side rules take their side from this argument, e.g. "TopBorder" becomes "topborder"
			// and then side "top"; plain rules ignore it.
			return (RuleBase) constructor.newInstance(name.toLowerCase());
		} catch (Exception e) {
			throw new ConditionalFormatException(name);
		}
	}

	private static void registerSides(Class rule) {
		String[] sides = SideBorderRule.SIDES;
		for (String side : sides) {
			register(rule, side);
		}
	}
	
	private static void registerPlain(Class rule) {
		register(rule, "");
	}
	
	private static void register(Class rule, String value) {
		try {
			Constructor ctor = rule.getDeclaredConstructor(String.class);
			RuleBase isntance = (RuleBase) ctor.newInstance(value);
			RULES.put(isntance.getName(), ctor);
		} catch (Exception e) {
			LOG.fatal("Conditional format rules failed to initialize " +
					"Rule Name: " + rule.getName() +
					"Message: " + e.getMessage());
		}
	}
}
