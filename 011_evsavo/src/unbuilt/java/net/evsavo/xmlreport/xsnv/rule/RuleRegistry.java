/*
 * Maps rule names to constructors of format rule classes, so that text such as name!!code becomes
 * a configured FormatRule. A static block fills the maps once, registering each border rule class
 * once per side. parseRule splits the text, and instantiateRule looks up the name and builds the
 * rule with its stored argument. parseRule then sets the code on that rule.
 */
package net.evsavo.xmlreport.xsnv.rule;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import net.evsavo.xmlreport.xsnv.format.FormatRuleException;

import org.apache.log4j.Logger;

public class RuleRegistry {

    private static Logger log = Logger.getLogger(RuleRegistry.class);

    /**
     * Keyed by the name that each rule instance reports; a later registration under the same name
     * replaces the earlier one.
     */
    private static HashMap<String, Constructor> constructorsByName =
            new HashMap<String, Constructor>();

    /**
     * Runs parallel to the constructor map and holds the constructor argument: empty for plain
     * rules and the side for border rules.
     */
    private static HashMap<String, String> typeArgsByName = new HashMap<String, String>();

    static {
        registerRule(BoldRule.class);
        registerRule(ItalicRule.class);
        registerRule(UnderlineRule.class);
        registerRule(StrikethroughRule.class);
        registerRule(FontColorRule.class);
        registerRule(HighlightRule.class);
        registerRule(BackgroundColorRule.class);
        registerRule(FontSizeRule.class);
        registerRule(IndentRule.class);
        registerRule(NumberFormatRule.class);
        registerRule(DateFormatRule.class);
        registerRule(TextFormatRule.class);
        //border rules
        registerBorderRules(BorderStyleRule.class);
        registerBorderRules(BorderColorRule.class);
    }

    public FormatRule parseRule(String rule) throws FormatRuleException {
        if (!rule.contains("!!")) {
            throw new FormatRuleException(rule + " does not contain a value");
        }

        // Only the first two parts are used, so "a!!b!!c" gives name a and code b.
        String[] splitRule = rule.split("!!");
        String ruleName = splitRule[0];
        String formatCode = splitRule[1];

        FormatRule formatRule = instantiateRule(ruleName);

        formatRule.setFormatCode(formatCode);

        return formatRule;
    }

    private FormatRule instantiateRule(String ruleName) throws FormatRuleException {
        Constructor constructor = constructorsByName.get(ruleName.toLowerCase());

        if (constructor == null) {
            throw new FormatRuleException(ruleName);
        }

        try {
            // Passing the stored argument rebuilds the same variant that was registered, such as a
            // border rule for one side.
            return (FormatRule) constructor.newInstance(typeArgsByName.get(ruleName.toLowerCase()));
        } catch (Exception e) {
            throw new FormatRuleException(ruleName);
        }
    }

    private static void registerBorderRules(Class borderRuleClass) {
        for (String side : BorderSides.SIDES) {
            registerRuleType(borderRuleClass, side);
        }
    }

    private static void registerRule(Class ruleClass) {
        registerRuleType(ruleClass, "");
    }

    private static void registerRuleType(Class ruleClass, String typeArg) {
        try {
            Constructor constructor = ruleClass.getDeclaredConstructor(String.class);

            // A probe instance is built only to read its name; a class without a one-String
            // constructor, or one whose constructor throws, is logged and left out.
            FormatRule testRule = (FormatRule) constructor.newInstance(typeArg);
            constructorsByName.put(testRule.getName(), constructor);
            typeArgsByName.put(testRule.getName(), typeArg);
        } catch (Exception e) {
                log.fatal("Conditional format rules failed to initialize " +
                        "Rule Name: " + ruleClass.getName() +
                        "Message: " + e.getMessage());
        }
    }


}
