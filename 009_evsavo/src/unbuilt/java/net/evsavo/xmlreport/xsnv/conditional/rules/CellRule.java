/*
 * Base for rules that change a table cell; the final apply skips the rule when the context has no
 * cell, so every subclass gets this check.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.EvalContext;

public abstract class CellRule extends RuleBase {
	public CellRule(String value){
		super(value);
		this.kind = "Text";
	}

	@Override
	public final void apply(EvalContext context) throws DataSourceException {
		if (context.cell == null) return;
		this.applyEffect(context);
	}

	protected abstract void applyEffect(EvalContext context) throws DataSourceException;

}
