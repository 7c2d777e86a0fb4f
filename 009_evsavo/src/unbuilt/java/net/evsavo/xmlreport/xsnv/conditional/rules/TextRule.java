/*
 * Base for rules that change the current element; the final apply returns early when the context
 * has no element and otherwise runs applyEffect.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.xmlreport.xsnv.EvalContext;

public abstract class TextRule extends RuleBase {
	public TextRule(String value){
		super(value);
		this.kind = "Text";
	}

	@Override
	public final void apply(EvalContext context){
		if (context.element == null) return;
		this.applyEffect(context);
	}

	protected abstract void applyEffect(EvalContext context);
	
}
