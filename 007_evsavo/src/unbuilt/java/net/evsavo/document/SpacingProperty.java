package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.fields.SpacingPropertyFields;
import net.evsavo.document.element.Element;

/**
 * Line spacing in a paragraph
 *
 */
public final class SpacingProperty implements Serializable {

	/**
	 * The spacing is a multiple of the line height, in 240ths
	 */
	public static final int LINE_RULE_AUTO = 0;
	public static final int LINE_RULE_EXACT = 1;
	public static final int LINE_RULE_AT_LEAST = -1;

	/**
	 * Default spacing: single line, no space before or after
	 */
	public static SpacingProperty DEFAULT = new SpacingProperty(0, 240, LINE_RULE_AUTO, 0);

	// TODO: document units for each field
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

	public SpacingProperty(final SpacingProperty src) {
		this.before = src.before;
		this.line = src.line;
		this.lineRule = src.lineRule;
		this.after = src.after;
	}

	/**
	 * Creates a new SpacingProperty from this one, with any non-null values replacing the existing values
	 */
	public SpacingProperty withValues(Integer before, Integer line, Integer lineRule, Integer after) {
		// A null argument keeps the current value, so this method cannot clear a field to null.
		return new SpacingProperty(
				before != null ? before : this.before,
				line != null ? line : this.line,
				lineRule != null ? lineRule : this.lineRule,
				after != null ? after : this.after
		);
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
	 * The gap between two elements is the larger of the previous element's after and this
	 * element's before; the two are not added. Passing null and 0 keeps collapseBefore and
	 * collapseAfter from calling each other forever. A null before throws when unboxed.
	 */
	public int collapseBefore(SpacingProperty prevElement) {
		int yBefore = prevElement == null ? 0 : prevElement.collapseAfter(0, null);
		int yMe = before;
		return Math.max(yBefore, yMe);
	}

	/**
	 * Computes the appropriate spacing to insert after the current element.
	 *
	 * @param myLastLineHt height of the last line rendered for this element.
	 * @param nextElement	SpacingProperty for the next element
	 */
	public int collapseAfter(int myLastLineHt, SpacingProperty nextElement) {
		int yAfter = nextElement == null ? 0 : nextElement.collapseBefore(null);
		int yMe = after;

		// Comparing the Integer with an int unboxes it, so a null lineRule throws. With auto
		// spacing, the extra leading beyond one line also counts. For example, line 360 with a
		// last line height of 20 gives 20*360/240-20 = 10.
		if (lineRule == LINE_RULE_AUTO) {
			yMe = Math.max(yMe, myLastLineHt * Math.abs(line) / 240 - myLastLineHt);
		}

		return Math.max(yAfter, yMe);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SpacingProperty that = (SpacingProperty) o;

		if (before != null ? !before.equals(that.before) : that.before != null) return false;
		if (line != null ? !line.equals(that.line) : that.line != null) return false;
		if (lineRule != null ? !lineRule.equals(that.lineRule) : that.lineRule != null) return false;
		if (after != null ? !after.equals(that.after) : that.after != null) return false;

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
	 * Returns a copy of this SpacingProperty with before and after scaled by pct.
	 *
	 * @param pct percent to scale by
	 */
	public SpacingProperty scale(double pct) {
		// Only before and after are scaled. line and lineRule carry over unchanged.
		return new SpacingProperty(
				Element.scaleWidth(before, pct),
				line,
				lineRule,
				Element.scaleWidth(after, pct)
		);
	}

	/**
	 * Unlike the other constructors, absent fields stay null here. The getters may then return
	 * null, and collapseBefore and collapseAfter would throw on unboxing.
	 */
	public SpacingProperty(final SpacingPropertyFields fields) {

		if (fields.before != null) this.before = fields.before;
		else this.before = null;

		if (fields.line != null) this.line = fields.line;
		else this.line = null;

		if (fields.lineRule != null) this.lineRule = fields.lineRule;
		else this.lineRule = null;

		if (fields.after != null) this.after = fields.after;
		else this.after = null;


	}

}
