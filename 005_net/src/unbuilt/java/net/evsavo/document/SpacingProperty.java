/*
 * Groups the four spacing parts of a paragraph, each an IntProperty, and forwards assign, reset,
 * equality and hashing to all four of them. The line part starts at 240 and the line rule at
 * LINE_RULE_AUTO, both on construction and after reset, while before and after keep IntProperty's
 * own defaults. The whole property counts as set as soon as any one of its parts is set.
 */
package net.evsavo.document;

/**
 * Paragraph spacing: before, line, line rule and after.
 */
public class SpacingProperty extends Property {
    public final static int LINE_RULE_AUTO = 0;
    public final static int LINE_RULE_AT_LEAST = 1;
    public final static int LINE_RULE_EXACT = -1;

    private IntProperty before;
    private IntProperty line;
    private IntProperty lineRule;
    private IntProperty after;

    public SpacingProperty() {
        after = new IntProperty();
        before = new IntProperty();
        line = new IntProperty(240);
        lineRule = new IntProperty(LINE_RULE_AUTO);
    }


    /**
     * Spacing before paragraph.
     */
    public IntProperty getBefore() {
        return before;
    }


    /**
     * Spacing between lines.
     */
    public IntProperty getLine() {
        return line;
    }


    /**
     * Spacing rule: LINE_RULE_AUTO, LINE_RULE_AT_LEAST, LINE_RULE_EXACT
     */
    public IntProperty getLineRule() {
        return lineRule;
    }


    /**
     * Spacing after paragraph.
     */
    public IntProperty getAfter() {
        return after;
    }


    /**
     * Assign the spacing property.
     */
    public void assign(SpacingProperty assignFrom, int assignMode) {
        // When the source has any part set, 0x800 is added to the mode passed to every part, so
        // each of the four parts receives the flag, including parts the source itself left unset.
        if (assignFrom.isSet())
            assignMode |= 0x800;
        after.assign(assignFrom.after, assignMode);
        before.assign(assignFrom.before, assignMode);
        line.assign(assignFrom.line, assignMode);
        lineRule.assign(assignFrom.lineRule, assignMode);
    }


    /**
     * Reset the value. Used to reset before setting any property.
     */
    public void reset() {
        after.reset();
        before.reset();
        // After their reset, line and lineRule are given the same values the constructor uses, 240
        // and LINE_RULE_AUTO, through setValueNoDirty rather than setValue.
        line.reset();
        line.setValueNoDirty(240);
        lineRule.reset();
        lineRule.setValueNoDirty(LINE_RULE_AUTO);
    }


    /**
     * Return true if any of the values has been set.
     *
     * @return true if the value has been set.
     */
    public boolean isSet() {
        return after.isSet() || before.isSet() || line.isSet() || lineRule.isSet();
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SpacingProperty spacingProperty = (SpacingProperty) o;

        if (!after.equals(spacingProperty.after)) return false;
        if (!before.equals(spacingProperty.before)) return false;
        if (!line.equals(spacingProperty.line)) return false;
        if (!lineRule.equals(spacingProperty.lineRule)) return false;

        return true;
    }


    public int hashCode() {
        // Hashes the same four parts that equals compares, folding them with 31 in the order
        // before, line, lineRule, after.
        int result = before.hashCode();
        result = 31 * result + line.hashCode();
        result = 31 * result + lineRule.hashCode();
        result = 31 * result + after.hashCode();
        return result;
    }


    public String toString() {
        return "{before:" + before.getValue() + ",line:" + line.getValue() + ",after:" + after.getValue() +
                ",rule:" + lineRule.getValue() + "}";
    }
}
