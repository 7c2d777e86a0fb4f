/*
 * Describes one tab stop as an immutable value: its position in twips, an alignment code and a
 * leader fill code, each code being one of the char constants below. parseAlignment and
 * parseLeader turn names into codes, and getAlignmentName and getLeaderName turn codes back into
 * names. Unknown input to any of the four is reported and falls back to left alignment or no
 * leader. withValues derives a changed copy, and ordering through compareTo uses the position
 * difference alone.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.fields.TabAttributesFields;
import net.evsavo.env.Diagnostics;

/**
 * Contains info such as alignment and position of a tab position.
 *
 */
public final class TabAttributes implements Serializable, Comparable {

	private final int position;
	private final char alignment;
	private final char leader;

	public static final char LEFT = 'l';
	public static final char CENTER = 'c';
	public static final char RIGHT = 'r';
	public static final char CLEAR = 'x';
	public static final char BAR = '|';
	public static final char DECIMAL = '#';
	public static final char NUM = 'n';
	public static final char LEADER_NONE = ' ';
	public static final char LEADER_DOT = '.';
	public static final char LEADER_MIDDLE_DOT = '\'';
	public static final char LEADER_HYPHEN = '-';


	public static final char LEADER_UNDERSCORE = '_';


	/**
	 * At 1440 twips per inch, 720 places the default stop half an inch in.
	 */
	public TabAttributes() {
		this.position = 720;
		this.alignment = LEFT;
		this.leader = LEADER_NONE;
	}

	public TabAttributes(TabAttributes src) {
		this.position = src.position;
		this.alignment = src.alignment;
		this.leader = src.leader;
	}

	public TabAttributes(int twips) {

		this.position = twips;
		this.alignment = LEFT;
		this.leader = LEADER_NONE;
	}


	public TabAttributes(int position, char tabStop, char leader) {

		this.position = position;
		this.alignment = tabStop;
		this.leader = leader;
	}


	/**
	 * Creates a new TabAttributes from this one, with any non-null values replacing the existing values
	 *
	 * @param position position, approx 1440/inch (twips)
	 * @param tabStop justification, char defined above
	 * @param leader tab filler, char defined above
	 */
	public TabAttributes withValues(Integer position, Character tabStop, Character leader) {
		// Boxed parameters let a caller override only some values. For example, withValues(null,
		// RIGHT, null) keeps the position and leader and changes only the alignment.
		return new TabAttributes(
				position != null ? position : this.position,
				tabStop != null ? tabStop : this.alignment,
				leader != null ? leader : this.leader
		);
	}



	/**
	 * Returns the position of this tab, approx 1440/inch.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Returns LEFT, CENTER, RIGHT, etc.
	 */
	public char getAlignment() {
		return alignment;
	}

	public boolean isClear() {
		return alignment == CLEAR;
	}

	/**
	 * An alignment code outside the constants is reported and named "left".
	 */
	public String getAlignmentName() {
		switch (alignment) {
			case LEFT:
				return "left";
			case RIGHT:
				return "right";
			case CENTER:
				return "center";
			case CLEAR:
				return "clear";
			case BAR:
				return "bar";
			case NUM:
				return "num";
			case DECIMAL:
				return "decimal";
			default:
				Diagnostics.reportUnexpected();
				return "left";
		}
	}

	public static char parseAlignment(String stop) {
		if (stop == null || stop.isEmpty()) {
			return LEFT;
		} else if (stop.equals("left")) {
			return LEFT;
		} else if (stop.equals("center")) {
			return CENTER;
		} else if (stop.equals("right")) {
			return RIGHT;
		} else if (stop.equals("bar")) {
			return BAR;
		} else if (stop.equals("clear")) {
			return CLEAR;
		} else if (stop.equals("decimal")) {
			return TabAttributes.DECIMAL;
		} else if (stop.equals("num")) {
			return TabAttributes.NUM;
		} else if (stop.equals("list")) {
			return TabAttributes.LEFT;
		} else {
			Diagnostics.reportUnexpected();
			return LEFT;
		}
	}

	public String getLeaderName() {
		switch (leader) {
			case LEADER_NONE:
				return "none";
			case LEADER_DOT:
				return "dot";
			case LEADER_HYPHEN:
				return "hyphen";
			case LEADER_UNDERSCORE:
				return "underscore";
			case LEADER_MIDDLE_DOT:
				return "middleDot";
			default:
				Diagnostics.reportUnexpected();
				return "none";
		}
	}

	public static char parseLeader(String leader) {
		if (leader == null || leader.isEmpty()) {
			return LEADER_NONE;
		} else if (leader.equals("none")) {
			return LEADER_NONE;
		} else if (leader.equals("dot")) {
			return LEADER_DOT;
		} else if (leader.equals("hyphen")) {
			return LEADER_HYPHEN;
		} else if (leader.equals("middleDot")) {
			return LEADER_MIDDLE_DOT;
		} else if (leader.equals("underscore")) {
			return LEADER_UNDERSCORE;
		} else if (leader.equals("heavy")) {
			return LEADER_UNDERSCORE;
		} else {
			Diagnostics.reportUnexpected();
			return LEADER_NONE;
		}
	}

	public boolean hasLeader() {
		// A clear tab never counts as having a leader, whatever its leader code.
		return leader != LEADER_NONE && !isClear();
	}

	public char getLeader() {
		return leader;
	}

	public int distanceTo(TabAttributes tabAttrib) {
		// The result is positive when this tab lies to the right of the given one. For example,
		// 1440 against 720 gives 720.
		return this.position - tabAttrib.position;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TabAttributes))
			return false;
		TabAttributes tab = (TabAttributes) obj;
		if (tab.position != position)
			return false;
		if (tab.alignment != alignment)
			return false;
		if (tab.leader != leader)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the three values together with XOR. Tabs that are equal have equal fields and
		// therefore equal hashes.
		return position ^ alignment ^ leader;
	}

	@Override
	public String toString() {
		return "tabAttr{" +
				"pos:" + position +
				"align:" + alignment +
				'}';
	}

	/**
	 * A null position becomes 0 here, not the 720 the no-argument constructor uses. A null
	 * alignment becomes LEFT and a null leader becomes LEADER_NONE.
	 */
	public TabAttributes(final TabAttributesFields fields) {

		if (fields.position != null) this.position = fields.position;
		else this.position = 0;

		if (fields.alignment != null) this.alignment = fields.alignment;
		else this.alignment = net.evsavo.document.TabAttributes.LEFT;

		if (fields.leader != null) this.leader = fields.leader;
		else this.leader = net.evsavo.document.TabAttributes.LEADER_NONE;


	}

	@Override
	public int compareTo(Object o) {
		// Ordering looks only at position, so two tabs at the same position compare as 0 whatever
		// their alignment or leader. An argument that is not a TabAttributes throws
		// ClassCastException.
		return distanceTo((TabAttributes) o);
	}


}
