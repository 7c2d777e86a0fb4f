/*
 * Implements logical negation with the ! operator on a single operand, returning the opposite
 * Boolean.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class NotOperator extends BinaryOperator2 {

	public NotOperator() {
		super(5);
	}

	@Override
	public boolean isVariadic()
	{
		return true;
	}

	@Override
	Object[] computeValues(final DataSourceNode topNode, final DataSourceNode[] nodeStack,
                           final Locale locale, final ReportProperties properties)
		throws EquationException
	{
		// The operator takes exactly one operand, so a second token makes evaluation fail with
		// code 1.
		if (getToken(1)!=null) throw new EquationException("EvsavoMacroEvaluatoruator:NotToken - Can only have 1 operand for not",1);
		Object x=getToken(0).evaluate(topNode,nodeStack,locale,properties)[0];
		Object[] rtn=checkError(x);
		if (rtn!=null) return rtn;
		// A null operand counts as false, so !NULL() is TRUE.
		if (x==null) return new Object[] {Boolean.TRUE};
	    x=nullToFalse(x);
		
		// Anything other than a Boolean, such as a number, throws with code 2 rather than being
		// converted.
		if (!(x instanceof Boolean)) throw new EquationException("EvsavoMacroEvaluatoruator:NotToken - Can only perform boolean operation on boolean values",2);
		return new Object[] {((Boolean)x).booleanValue()?Boolean.FALSE:Boolean.TRUE};
	}

	@Override
	public String toString() {
		return "!";
	}
}
