package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.Checks;

/**
 * The information about each tab.
 */
public class TabAttributes implements Serializable {
    /**
     * the tab position.
     */
    private int position;
    /**
     * The tab-stop.
     */
    private char tabStop;
    /**
     * The leader character.
     */
    private char leader;

    /**
     * The different values that tabStop can be.
     * left-aligned tab stop
     */
    public static final char TAB_STOP_LEFT = 'l';
    /**
     * center-aligned tab stop
     */
    public static final char TAB_STOP_CENTER = 'c';
    /**
     * right-aligned tab stop
     */
    public static final char TAB_STOP_RIGHT = 'r';
    /**
     * clears a tab stop
     */
    public static final char TAB_STOP_CLEAR = 'x';
    /**
     * bar tab stop
     */
    public static final char TAB_STOP_BAR = '|';
    /**
     * decimal-aligned tab stop
     */
    public static final char TAB_STOP_DECIMAL = '#';
    /**
     * number tab stop
     */
    public static final char TAB_STOP_NUM = 'n';

    /**
     * The different values that leader can be set to.
     * no leader
     */
    public static final char LEADER_NONE = ' ';
    /**
     * '.'
     */
    public static final char LEADER_DOT = '.';
    /**
     * middle dot leader
     */
    public static final char LEADER_MIDDLE_DOT = '\'';
    /**
     * '-'
     */
    public static final char LEADER_HYPHEN = '-';
    /**
     * '_'
     */
    public static final char LEADER_UNDERSCORE = '_';


    /**
     * Create with position == 720, tabStop == TAB_STOP_LEFT and leader = LEADER_NONE;
     */
    public TabAttributes() {
        position = 720;
        tabStop = TAB_STOP_LEFT;
        leader = LEADER_NONE;
    }


    /**
     * Create a copy of the other tab.
     */
    public TabAttributes(TabAttributes tab) {
        position = tab.position;
        tabStop = tab.tabStop;
        leader = tab.leader;
    }


    /**
     * @param position the tab position.
     */
    public TabAttributes(int position) {
        this.position = position;
        tabStop = TAB_STOP_LEFT;
        leader = LEADER_NONE;
    }


    /**
     * @param position the tab position
     * @param tabStop The tab-stop.
     * @param leader The leader character.
     */
    public TabAttributes(int position, char tabStop, char leader) {
        this.position = position;
        this.tabStop = tabStop;
        this.leader = leader;
    }


    /**
     * Set the tab position.
     *
     * @param pos the new position value.
     */
    public void setPosition(int pos) {
        position = pos;
    }


    /**
     * Return the tab position.
     *
     * @return the tab position.
     */
    public int getPosition() {
        return position;
    }


    /**
     * Set the tab stop. This is one of TAB_STOP_LEFT, TAB_STOP_CENTER, TAB_STOP_RIGHT, TAB_STOP_CLEAR,
     * TAB_STOP_BAR, TAB_STOP_DECIMAL or TAB_STOP_NUM.
     *
     * @param value the specified tabStop value.
     */
    public void setTabStop(char value) {
        // No check is made here. A character outside the TAB_STOP constants reaches the default
        // branch of getDocxTabStop.
        tabStop = value;
    }


    /**
     * Return the current tab stop. This is one of TAB_STOP_LEFT, TAB_STOP_CENTER, TAB_STOP_RIGHT, TAB_STOP_CLEAR,
     * TAB_STOP_BAR, TAB_STOP_DECIMAL or TAB_STOP_NUM.
     *
     * @return the current tabStop value.
     */
    public char getTabStop() {
        return tabStop;
    }


    /**
     * Return the current tab stop as the docx tab stop ("left", "center", etc).
     *
     * @return the current tabStop value.
     */
    public String getDocxTabStop() {
        // This is the inverse of setDocxTabStop for all seven stop characters.
        switch (tabStop) {
            case TAB_STOP_DECIMAL:
                return "decimal";
            case TAB_STOP_CENTER:
                return "center";
            case TAB_STOP_LEFT:
                return "left";
            case TAB_STOP_NUM:
                return "num";
            case TAB_STOP_RIGHT:
                return "right";
            case TAB_STOP_CLEAR:
                return "clear";
            case TAB_STOP_BAR:
                return "bar";
            // Any other character goes through Checks.check() and is then written as "left".
            default:
                Checks.check();
                return "left";
        }
    }


    /**
     * Set the tab stop based on the docx value ("left", "center", etc).
     *
     * @param val the specified tabStop value.
     */
    public void setDocxTabStop(String val) {
        // Matching is exact and case-sensitive, and a null val throws NullPointerException.
        if (val.equals("left"))
            setTabStop(TAB_STOP_LEFT);
        else if (val.equals("center"))
            setTabStop(TAB_STOP_CENTER);
        else if (val.equals("right"))
            setTabStop(TAB_STOP_RIGHT);
        else if (val.equals("bar"))
            setTabStop(TAB_STOP_BAR);
        else if (val.equals("clear"))
            setTabStop(TAB_STOP_CLEAR);
        else if (val.equals("decimal"))
            setTabStop(TAB_STOP_DECIMAL);
        else if (val.equals("num"))
            setTabStop(TAB_STOP_NUM);
        else if (val.equals("list")) {
            // "list" is accepted without Checks.check() but stored as a left stop, so it is
            // written back as "left".
            setTabStop(TAB_STOP_LEFT);
        }
        else {
            // Unrecognized strings fall back to a left stop after Checks.check().
            Checks.check();
            setTabStop(TAB_STOP_LEFT);
        }
    }


    /**
     * Return the leader as the docx letter-based leader("dot", "none", etc).
     *
     * @return the current leader as a docx value.
     */
    public String getDocxLeader() {
        switch (leader) {
            case LEADER_NONE:
                return "none";
            case LEADER_DOT:
                return "dot";
            case LEADER_HYPHEN:
                return "hyphen";
            // The middle dot leader is held as the apostrophe character, not as a dot.
            case LEADER_MIDDLE_DOT:
                return "middleDot";
            case LEADER_UNDERSCORE:
                return "underscore";
            default:
                Checks.check();
                return "none";
        }
    }


    /**
     * Set the leader from the docx letter-based leader("dot", "none", etc). This sets one of LEADER_NONE,
     * LEADER_DOT, LEADER_HYPHEN, LEADER_MIDDLE_DOT or LEADER_UNDERSCORE.
     *
     * @param val the new leader as a docx value.
     */
    public void setDocxLeader(String val) {
        // "heavy" is stored as LEADER_UNDERSCORE, so it is written back as "underscore".
        // Unrecognized strings become LEADER_NONE after Checks.check().
        if (val.equals("none"))
            setLeader(LEADER_NONE);
        else if (val.equals("dot"))
            setLeader(LEADER_DOT);
        else if (val.equals("hyphen"))
            setLeader(LEADER_HYPHEN);
        else if (val.equals("middleDot"))
            setLeader(LEADER_MIDDLE_DOT);
        else if (val.equals("underscore"))
            setLeader(LEADER_UNDERSCORE);
        else if (val.equals("heavy"))
            setLeader(LEADER_UNDERSCORE);
        else {
            Checks.check();
            setLeader(LEADER_NONE);
        }
    }


    /**
     * Return the leader. This will be one of LEADER_NONE, LEADER_DOT, LEADER_HYPHEN, LEADER_MIDDLE_DOT or
     * LEADER_UNDERSCORE.
     *
     * @return the current leader (LEADER_DOT, LEADER_HYPHEN, etc)...).
     */
    public char getLeader() {
        return leader;
    }


    /**
     * Set the leader. This is one of LEADER_NONE, LEADER_DOT, LEADER_HYPHEN, LEADER_MIDDLE_DOT or LEADER_UNDERSCORE.
     *
     * @param leader the new leader (LEADER_DOT, LEADER_HYPHEN, etc)...).
     */
    public void setLeader(char leader) {
        // No check is made here. A character outside the LEADER constants reaches the default
        // branch of getDocxLeader.
        this.leader = leader;
    }


    /**
     * Return if two objects are equals. To be equal, both objects have to be TabAttributes and
     * have the same position, tabStop and leader.
     */
    public boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false.
        if (!(obj instanceof TabAttributes))
            return false;
        TabAttributes to = (TabAttributes) obj;
        if (to.position != position)
            return false;
        if (to.tabStop != tabStop)
            return false;
        if (to.leader != leader)
            return false;
        return true;
    }


    /**
     * Return a hashcode representing this object.
     */
    public int hashCode() {
        // The XOR uses the same three fields as equals, so equal tabs always hash alike.
        return position ^ tabStop ^ leader;
    }


    /**
     * Return the tabStop position, and the stop-character.
     */
    public String toString() {
        // The leader is left out, so tabs that differ only in leader print the same text, such as
        // "720:l".
        return position + ":" + tabStop;
    }

}
