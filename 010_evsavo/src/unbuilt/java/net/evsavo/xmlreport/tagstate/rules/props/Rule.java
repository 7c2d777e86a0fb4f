package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.tagstate.EvalContext;

/**
 * A class representing a tag's property and value.
 */
public abstract class Rule {

    /**
     * All three start empty rather than null, so the getters return null only if setValue was
     * given null. Subclass constructors assign name and type. The value changes only through
     * setValue.
     */
    protected String value = "";
    protected String name = "";
    protected String type = "";

    /**
     * Takes a string specifying a property and value.
     *
     * @param rule string representing the rule name and a value.
     */
    public Rule(String rule) {

    }

    /**
     * Provide access to the subclass-specific property for the rule.
     *
     * @return the subclass-specific property for the rule.
     */
    public String getName() {
        // The name is the tag property this rule handles, such as "bold".
        return name;
    }

    /**
     * Provide access to the type of state. Currently we only use 'Text'.
     *
     * @return the type of state this rule applies to.
     */
    public String getType() {
        return type;
    }

    /**
     * Provide access to the rule's value.
     *
     * @return the rule's value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Allow the rule's value to be modified.
     *
     * @param setCode string value to assign to the rule.
     */
    public void setValue(String setCode) {
        value = setCode;
    }

    /**
     * Apply the rule to the current context. Update any properties
     * that need changed.
     *
     * @param state current context of the tag evaluation operation.
     */
    public abstract void apply(EvalContext state) throws DataSourceException;
}
