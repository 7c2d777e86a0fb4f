/*
 * Base for border rules named by a side prefix plus the property name. The side is whatever
 * remains once the property name is removed, e.g. "leftbordercolor" minus "bordercolor" gives
 * "left", and an empty side means all sides.
 */
package net.evsavo.xmlreport.xsnv.conditional.rules;

import net.evsavo.document.Border;

abstract class SideBorderRule extends CellRule {
	// side prefixes; the empty one stands for all sides
	public static String[] SIDES = new String[] {
		"right",
		"left",
		"bottom",
		"top",
		""
	};
	protected String side;
	
	public SideBorderRule(String value) {
		super(value);
		this.side = value.replace(getPropertyName(), "");
	}
	
	@Override
	public String getName() {
		return side + getPropertyName();
	}
	
	protected abstract String getPropertyName();
	protected int getWidth() {
		return (Border.parseWidth(getValue()));
	}
	
	protected boolean isAllSides() {
		return side.equals("");
	}
}
