package net.evsavo.xmlreport.tagstate.rules.props;

import net.evsavo.document.Border;

/**
 * A Cell Rule for a border property of one side of the cell, or of all its sides. The rule name
 * is the side followed by the property name, e.g. "topbordercolor"; no side means all sides.
 */
abstract class BorderSideRule extends CellRule {

    /**
     * The side of the cell border to modify ("right", "left", "bottom" or "top"), or "" for all
     * sides.
     */
    protected String side;

    /**
     * Build a Border Side Rule for the provided rule string.
     *
     * @param side string naming the rule: the side followed by the property name.
     */
    public BorderSideRule(String side) {
        super(side);
        // "topborder" gives "top", "border" gives "", meaning all sides.
        this.side = side.replace(getPropertyName(), "");
    }

    @Override
    public String getName() {
        return side + getPropertyName();
    }

    /**
     * @return the name of the border property this rule sets, e.g. "border".
     */
    protected abstract String getPropertyName();

    /**
     * @return the border width the rule's value names.
     */
    protected int getWidth() {
        return Border.parseWidth(getValue());
    }

    /**
     * @return true if the rule applies to all sides of the cell.
     */
    protected boolean isAllSides() {
        return side.equals("");
    }
}
