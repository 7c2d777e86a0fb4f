package net.evsavo.document;

/**
 * paragraph spacing (before, line, after).
 */

public class SpacingProperty extends Property {
    /** The Constant LINE_RULE_AUTO. */
    public static final int LINE_RULE_AUTO = 0;

    /** The Constant LINE_RULE_AT_LEAST. */
    public static final int LINE_RULE_AT_LEAST = 1;

    /** The Constant LINE_RULE_EXACT. */
    public static final int LINE_RULE_EXACT = -1;

    /** The before. */
    private IntProperty before;

    /** The line. */
    private IntProperty line;

    /** The line rule. */
    private IntProperty lineRule;

    /** The after. */
    private IntProperty after;


    /**
     * base constructor.
     */
    public SpacingProperty() {
        super();
        after = new IntProperty();
        before = new IntProperty();
        // 240 twips per line is single spacing. In getCalculatedAfter, line/240 acts as the line
        // multiplier.
        line = new IntProperty(240);        // a single space by default
        // 0 is LINE_RULE_AUTO, which is the same value reset restores.
        lineRule = new IntProperty(0);
    }

    /**
     * Gets the before.
     *
     * @return IntProperty
     */
    public IntProperty getBefore() {
        return before;
    }

    /**
     * Gets the line.
     *
     * @return IntProperty
     */
    public IntProperty getLine() {
        return line;
    }

    /**
     * Gets the line rule.
     *
     * @return IntProperty
     */
    public IntProperty getLineRule() {
        return lineRule;
    }

    /**
     * Gets the after.
     *
     * @return IntProperty
     */
    public IntProperty getAfter() {
        return after;
    }

    /**
     * Gets the calculated before. Based just on our internal settings.
     *
     * @param last SpacingProperty for previous paragraph.
     * @return the calculated before
     */
    public int getCalculatedBefore(SpacingProperty last) {
        // Spacing between paragraphs collapses to the larger value instead of adding. The previous
        // paragraph's after value is taken with font height 0 and no next paragraph. That keeps
        // the two methods from calling each other without end.
        return Math.max(last == null ? 0 : last.getCalculatedAfter(0, null), before.getValue());
    }

    /**
     * Gets the calculated after. Based just on our internal settings.
     *
     * @param fontHeight int ... font height in twips.
     * @param next       SpacingProperty
     * @return int
     */
    public int getCalculatedAfter(int fontHeight, SpacingProperty next) {
        // Passing null stops next from looking back at this paragraph.
        int after2 = next == null ? 0 : next.getCalculatedBefore(null);

        int val = after.getValue();
        if (lineRule.getValue() == LINE_RULE_AUTO) {
            // This only applies under the auto rule. The extra space over one line comes from the
            // font height. For example, font 240 and line 360 (1.5 lines) gives 240*360/240 - 240
            // = 120 twips. Integer division truncates, and a negative line value is treated by its
            // magnitude.
            val = Math.max(val, (fontHeight * Math.abs(line.getValue())) / 240 - fontHeight);
        }

        return Math.max(after2, val);
    }

    /**
     * Overrides original with change.
     *
     * @param change   SpacingProperty to overlay
     * @param setProps assign mode flags
     */
    public void assign(SpacingProperty change, int setProps) {
        // When the change carries any set value, SRC_IS_SET is added to the flags passed to all four
        // fields, so every field sees the same mode.
        if (change.isSet())
            setProps |= SRC_IS_SET;

        this.after.assign(change.after, setProps);
        this.before.assign(change.before, setProps);
        this.line.assign(change.line, setProps);
        this.lineRule.assign(change.lineRule, setProps);
    }

    /* (non-Javadoc)
     * @see net.evsavo.document.Property#reset()
     */
    @Override
    public void reset() {
        this.after.reset();
        this.before.reset();
        this.line.reset();
        // The value is restored without marking it dirty, so isSet stays false after reset while
        // the default still matches the constructor.
        this.line.setValueNoDirty(240);        // a single space by default
        this.lineRule.reset();
        this.lineRule.setValueNoDirty(LINE_RULE_AUTO);
    }

    /* (non-Javadoc)
     * @see net.evsavo.document.Property#isSet()
     */
    @Override
    public boolean isSet() {
        return (after.isSet() || before.isSet() || line.isSet() || lineRule.isSet());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final SpacingProperty that = (SpacingProperty) o;

        if (!after.equals(that.after))
            return false;
        if (!before.equals(that.before))
            return false;
        if (!line.equals(that.line))
            return false;
        if (!lineRule.equals(that.lineRule))
            return false;

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // This uses the same four fields as equals, so equal instances hash alike.
        int result;
        result = before.hashCode();
        result = 31 * result + line.hashCode();
        result = 31 * result + lineRule.hashCode();
        result = 31 * result + after.hashCode();
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("{");
        buf.append("before:").append(before.getValue());
        buf.append(",line:").append(line.getValue());
        buf.append(",after:").append(after.getValue());
        buf.append(",rule:").append(lineRule.getValue());
        buf.append('}');

        return buf.toString();
    }
}
