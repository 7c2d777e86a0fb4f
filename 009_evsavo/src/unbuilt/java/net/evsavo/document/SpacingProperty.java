/*
 * Holds spacing values as four nullable Integers in an immutable object: space before, a line
 * value with its rule, and space after. override and scale return new instances instead of
 * changing this one. maxBefore and maxAfter work out the gap between neighbouring items by taking
 * the larger of this item's value and the neighbour's opposing value. Each calls the other with a
 * null neighbour, so the mutual calls stop after one step. Under LINE_RULE_AUTO, line is read as a
 * multiple of 240, and any height it adds past the base line counts toward the space after.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.QuadIntHolderB;
import net.evsavo.document.element.Element;

public final class SpacingProperty implements Serializable {
    public static final int LINE_RULE_AUTO = 0, LINE_RULE_EXACT = 1, LINE_RULE_AT_LEAST = -1;
    public static SpacingProperty DEFAULT = new SpacingProperty(0, 240, 0, 0);
    private final Integer before;
    private final Integer line;
    private final Integer lineRule;
    private final Integer after;

    public SpacingProperty(Integer before, Integer line, Integer lineRule, Integer after) {
        this.before = before;
        this.line = line;
        this.lineRule = lineRule;
        this.after = after;
    }

    public SpacingProperty(SpacingProperty part) {
        this.before = part.before;
        this.line = part.line;
        this.lineRule = part.lineRule;
        this.after = part.after;
    }

    /**
     * A null argument keeps this object's value, so callers pass only the fields they change.
     */
    public SpacingProperty override(Integer before, Integer line, Integer lineRule, Integer after) {
        return new SpacingProperty(before != null ? before : this.before,
                line != null ? line : this.line,
                lineRule != null ? lineRule : this.lineRule,
                after != null ? after : this.after);
    }


    public Integer getBefore() {
        return before;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getLineRule() {
        return lineRule;
    }

    public Integer getAfter() {
        return after;
    }

    /**
     * Return the space to be added at the front: the larger of this spacing's before and the
     * previous spacing's after.
     *
     * @param prevSpacing spacing of the previous item, may be null.
     */
    public int maxBefore(SpacingProperty prevSpacing) {
        // maxLine 0 and no next spacing make prevSpacing.maxAfter return the larger of 0 and its
        // after. before is unboxed, so it must be non-null. Example: prev after 120 and before 200
        // give 200. With no prev, a before of -10 gives 0.
        int ret = prevSpacing == null ? 0 : prevSpacing.maxAfter(0, null);
        ret = Math.max(ret, before);
        return ret;
    }

    /**
     * Return the space to be added at the end: the larger of the next spacing's before and this spacing's after.
     * With LINE_RULE_AUTO the extra line height beyond maxLine also counts as space after.
     *
     * @param maxLine the line height the line spacing is applied to.
     * @param nextSpacing spacing of the next item, may be null.
     */
    public int maxAfter(int maxLine, SpacingProperty nextSpacing) {
        int ret = nextSpacing == null ? 0 : nextSpacing.maxBefore(null);
        int tmpA = after;
        // lineRule is unboxed for this comparison, and line is unboxed on the AUTO path, so both
        // must be non-null there. after must always be non-null.
        if (lineRule == LINE_RULE_AUTO) {
            tmpA = Math.max(tmpA, (maxLine * Math.abs(line) / 240) - maxLine);
        }
        ret = Math.max(ret, tmpA);
        return ret;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpacingProperty ssi = (SpacingProperty) o;

        if (before != null ? !before.equals(ssi.before) : ssi.before != null) return false;
        if (line != null ? !line.equals(ssi.line) : ssi.line != null) return false;
        if (lineRule != null ? !lineRule.equals(ssi.lineRule) : ssi.lineRule != null) return false;
        if (after != null ? !after.equals(ssi.after) : ssi.after != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = before != null ? before.hashCode() : 0;
        result = 31 * result + (line != null ? line.hashCode() : 0);
        result = 31 * result + (lineRule != null ? lineRule.hashCode() : 0);
        result = 31 * result + (after != null ? after.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SpacingProperty{" +
                "before=" + before +
                ", line=" + line +
                ", lineRule=" + lineRule +
                ", after=" + after +
                '}';
    }

    /**
     * Only the before and after gaps are scaled. Under LINE_RULE_AUTO, line is a ratio to 240 in
     * maxAfter.
     */
    public SpacingProperty scale(double scale) {
        return new SpacingProperty(
                Element.scaleWidth(this.before, scale), this.line, this.lineRule, Element.scaleWidth(this.after, scale));
    }

    public SpacingProperty(QuadIntHolderB wrapper) {
        // Each branch copies the wrapper field as is, null included, so absent values stay null
        // and do not take DEFAULT's values.
        if (wrapper.before != null) {
            this.before = wrapper.before;
        } else {
            this.before = null;
        }
        if (wrapper.line != null) {
            this.line = wrapper.line;
        } else {
            this.line = null;
        }
        if (wrapper.lineRule != null) {
            this.lineRule = wrapper.lineRule;
        } else {
            this.lineRule = null;
        }
        if (wrapper.after != null) {
            this.after = wrapper.after;
        } else {
            this.after = null;
        }
    }

}
