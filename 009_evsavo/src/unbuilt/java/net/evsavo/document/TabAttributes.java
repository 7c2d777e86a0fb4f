/*
 * Holds one tab stop as an immutable value: a position plus single-character alignment and leader
 * codes. The constructors and withValues are the only way to set the fields, and withValues
 * returns a new instance. The alignment and leader codes are mapped to and from text names in both
 * directions. Any unrecognised code or name is logged through Diagnostics and then falls back to
 * left alignment or no leader. Ordering uses only the position, but equality compares all three
 * fields.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.TabAttributesData;
import net.evsavo.env.Diagnostics;

/**
 * Holds a tab stop's position, alignment and leader style.
 */
public final class TabAttributes implements Serializable, Comparable
  {
    private final int position;
    private final char alignment;
    private final char leader;

    /**
     * Alignment codes kept in the alignment field. alignToString and parseAlignment map each one
     * to or from a lower-case name.
     */
    public static final char ALIGN_LEFT = 'l';
    public static final char ALIGN_CENTER = 'c';
    public static final char ALIGN_RIGHT = 'r';
    public static final char ALIGN_CLEAR = 'x';
    public static final char ALIGN_BAR = '|';
    public static final char ALIGN_DECIMAL = '#';
    public static final char ALIGN_NUM = 'n';

    /**
     * Leader codes kept in the leader field. leaderToString and parseLeader map each one to or
     * from a name.
     */
    public static final char LEADER_NONE = ' ';
    public static final char LEADER_DOT = '.';
    public static final char LEADER_MIDDLE_DOT = '\'';
    public static final char LEADER_HYPHEN = '-';
    public static final char LEADER_UNDERSCORE = '_';

    public TabAttributes()
      {
        position = 720;
        alignment = ALIGN_LEFT;
        leader = LEADER_NONE;
      }

    public TabAttributes(TabAttributes original)
      {
        position = original.position;
        alignment = original.alignment;
        leader = original.leader;
      }

    public TabAttributes(int position)
      {
        this.position = position;
        alignment = ALIGN_LEFT;
        leader = LEADER_NONE;
      }

    /**
     * @param position in the block at which the tab appears
     * @param alignment the code for the tab alignment
     * @param leader the code for the leader style
     */
    public TabAttributes(int position, char alignment, char leader)
      {
        this.position = position;
        this.alignment = alignment;
        this.leader = leader;
      }

    /**
     * Each null field in the data falls back separately. A missing position becomes 0, not the 720
     * the no-argument constructor uses; alignment becomes left and leader becomes none.
     */
    public TabAttributes(TabAttributesData data)
      {
        if (data.position != null)
            position = data.position;
        else
            position = 0;
        if (data.alignment != null)
            alignment = data.alignment;
        else
            alignment = ALIGN_LEFT;
        if (data.leader != null)
            leader = data.leader;
        else
            leader = LEADER_NONE;
      }

    /**
     * A null argument keeps the current value. For example, withValues(null, ALIGN_RIGHT, null) on
     * a left tab at 1440 gives a right tab at 1440 with the same leader; this instance is
     * unchanged.
     */
    public TabAttributes withValues(Integer newPosition, Character newAlignment, Character newLeader)
      {
        return new TabAttributes(
            newPosition != null ? newPosition : position,
            newAlignment != null ? newAlignment : alignment,
            newLeader != null ? newLeader : leader);
      }

    public int getPosition()
      {
        return position;
      }

    public char getAlignment()
      {
        return alignment;
      }

    public boolean isClear()
      {
        return alignment == ALIGN_CLEAR;
      }

    public String alignToString()
      {
        switch (alignment)
          {
            case ALIGN_LEFT:
                return "left";
            case ALIGN_CENTER:
                return "center";
            case ALIGN_RIGHT:
                return "right";
            case ALIGN_CLEAR:
                return "clear";
            case ALIGN_DECIMAL:
                return "decimal";
            case ALIGN_NUM:
                return "num";
            case ALIGN_BAR:
                return "bar";
          }
        // Reached only for a code that is not one of the seven alignment constants; callers still
        // get "left".
        Diagnostics.logUnexpected();
        return "left";
      }

    public static char parseAlignment(String s)
      {
        // A null or empty name counts as left without being logged; only unknown non-empty names
        // reach the diagnostic below.
        if (s == null || s.isEmpty())
            return ALIGN_LEFT;
        if (s.equals("left"))
            return ALIGN_LEFT;
        if (s.equals("center"))
            return ALIGN_CENTER;
        if (s.equals("right"))
            return ALIGN_RIGHT;
        if (s.equals("bar"))
            return ALIGN_BAR;
        if (s.equals("clear"))
            return ALIGN_CLEAR;
        if (s.equals("decimal"))
            return ALIGN_DECIMAL;
        if (s.equals("num"))
            return ALIGN_NUM;
        // The name "list" has no code of its own and is read as left alignment.
        if (s.equals("list"))
            return ALIGN_LEFT;

        Diagnostics.logUnexpected();
        return ALIGN_LEFT;
      }

    public String leaderToString()
      {
        switch (leader)
          {
            case LEADER_NONE:
                return "none";
            case LEADER_DOT:
                return "dot";
            case LEADER_HYPHEN:
                return "hyphen";
            case LEADER_MIDDLE_DOT:
                return "middleDot";
            case LEADER_UNDERSCORE:
                return "underscore";
          }
        // An unknown leader code is logged and reported as "none".
        Diagnostics.logUnexpected();
        return "none";
      }

    public static char parseLeader(String s)
      {
        // As with alignment, a null or empty name quietly means no leader.
        if (s == null || s.isEmpty())
            return LEADER_NONE;
        if (s.equals("none"))
            return LEADER_NONE;
        if (s.equals("dot"))
            return LEADER_DOT;
        if (s.equals("hyphen"))
            return LEADER_HYPHEN;
        if (s.equals("middleDot"))
            return LEADER_MIDDLE_DOT;
        if (s.equals("underscore"))
            return LEADER_UNDERSCORE;

        // "heavy" is treated as underscore
        if (s.equals("heavy"))
            return LEADER_UNDERSCORE;

        Diagnostics.logUnexpected();
        return LEADER_NONE;
      }

    /**
     * A clear tab never reports a leader, even if its leader code is set.
     */
    public boolean hasLeader()
      {
        return leader != LEADER_NONE && !isClear();
      }

    public char getLeader()
      {
        return leader;
      }

    /**
     * @param rhs tab attributes to subtract.
     * @return the difference between the tab positions.
     */
    public int subtract(TabAttributes rhs)
      {
        // Positive when this tab lies after rhs. For example, a tab at 1440 minus a tab at 720
        // gives 720.
        return position - rhs.position;
      }

    public boolean equals(Object o)
      {
        if (!(o instanceof TabAttributes))
            return false;

        TabAttributes that = (TabAttributes)o;

        if (that.position != this.position)
            return false;
        if (that.alignment != this.alignment)
            return false;
        if (that.leader != this.leader)
            return false;

        return true;
      }

    public int hashCode()
      {
        // XORs the position with the two char codes. This is consistent with equals, which
        // compares exactly these three fields.
        return position ^ alignment ^ leader;
      }

    public String toString()
      {
        // Shows the position and alignment code only; the leader is left out.
        return "tabAttr{pos:" + position + "align:" + alignment + '}';
      }


    /**
     * @param rhs tab attributes to compare ourselves to.
     * @return the difference between the tab positions.
     */
    public int compareTo(Object rhs)
      {
        // Compares by position alone, so two tabs at the same position with different alignments
        // compare as 0 but are not equal. An argument that is not a TabAttributes throws
        // ClassCastException.
        return subtract((TabAttributes)rhs);
      }
  }
