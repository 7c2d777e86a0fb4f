/*
 * Shared state for the rules: subclasses set name and kind in their constructors, and RuleFactory
 * supplies value through setValue after creating the rule.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;

public abstract class RuleBase {
	protected String value = "";
	protected String name = "";
	protected String kind = "";

	public RuleBase(String value){
	}
	
	// public methods
	public String getName() { return this.name; }
	
	public String getKind() { return this.kind; }

	public String getValue() { return this.value; }

	public void setValue(String value) {
		this.value = value;
	}

	public abstract void apply(EvalContext context) throws DataSourceException;
}
