package net.evsavo.document;

import net.evsavo.env.DebugTrace;

/**
 * Single tab attributes.
 */

public class TabAttributes extends Property {


    /**
     * The default of 720 twips matches what reset restores.
     */
    private int position = 720;                    // always in twips
    private char tabStop = TabAttributes.TAB_STOP_LEFT;
    private char leader = LEADER_NONE;
    /**
     * true if any values have been set
     */
    private boolean set;


    // Tab stops
    /** The Constant TAB_STOP_LEFT. */
    public static final char TAB_STOP_LEFT = 'l';

    /** The Constant TAB_STOP_CENTER. */
    public static final char TAB_STOP_CENTER = 'c';

    /** The Constant TAB_STOP_RIGHT. */
    public static final char TAB_STOP_RIGHT = 'r';

    /** The Constant TAB_STOP_CLEAR. */
    public static final char TAB_STOP_CLEAR = 'x';

    /** The Constant TAB_STOP_BAR. */
    public static final char TAB_STOP_BAR = '|';

    /** The Constant TAB_STOP_DECIMAL. */
    public static final char TAB_STOP_DECIMAL = '#';

    /** The Constant TAB_STOP_NUM. */
    public static final char TAB_STOP_NUM = 'n';

        // Leaders
    /** The Constant LEADER_NONE. */
    public static final char LEADER_NONE = ' ';
    /** The Constant LEADER_DOT. */
    public static final char LEADER_DOT = '.';
    /** The Constant LEADER_MIDDLE_DOT. */
    public static final char LEADER_MIDDLE_DOT = '\'';
    /** The Constant LEADER_HYPHEN. */
    public static final char LEADER_HYPHEN = '-';
    /** The Constant LEADER_UNDERSCORE. */
    public static final char LEADER_UNDERSCORE = '_';



    /**
     * Instantiates a new tab attributes.
     *
     * @param from TabAttributes
     */
    public TabAttributes(TabAttributes from) {
        super();
        position = from.position;
        tabStop = from.tabStop;
        leader = from.leader;
        // The set flag is copied along with the values.
        set = from.set;
    }

    /**
     * Creates a new object.
     */
    public TabAttributes() {
        super();
    }

    /**
     * Creates a new object.
     *
     * @param position int in twips
     */
    public TabAttributes(int position) {
        this();
        // Constructors never mark the tab as set. Only the setters, the docx setters and assign
        // change that flag.
        this.position = position;
    }

    /**
     * Creates a new object.
     *
     * @param position int in twips
     * @param tabStop  char
     * @param leader   char
     */
    public TabAttributes(int position, char tabStop, char leader) {
        this();
        this.position = position;
        this.tabStop = tabStop;
        this.leader = leader;
    }

    /**
     * Sets the position.
     *
     * @param position int in twips
     */
    public void setPosition(int position) {
        this.position = position;
        set = true;
    }

    /**
     * Assign original from change.
     *
     * @param change   TabAttributes to overlay
     * @param setProps assign mode flags
     */
    public void assign(TabAttributes change, int setProps) {
        // Equality is taken before any overwrite so that calcSet sees the prior state.
        boolean isequal = equals(change);
        boolean isChange = false;

        // Values are copied only when calcAssignMode allows it and bit COPY_NONE is clear. With COPY_NONE
        // the values stay, but the set flag is still recomputed.
        if (calcAssignMode(set, change.set, setProps) && (setProps & COPY_NONE) == 0) {
            this.position = change.position;
            this.tabStop = change.tabStop;
            this.leader = change.leader;
            isChange = true;
        }

        set = calcSet(isequal, set, change.set, isChange, setProps);
    }

    /**
     * Gets the position.
     *
     * @return int in twips.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the tab stop.
     *
     * @param tabStop char (left, center, right, clear, bar, decimal, num)
     */
    public void setTabStop(char tabStop) {
        this.tabStop = tabStop;
        set = true;
    }

    /**
     * Gets the tab stop.
     *
     * @return char (left, center, right, clear, bar, decimal, num)
     */
    public char getTabStop() {
        return tabStop;
    }

    /**
     * Converts the tab stop to its DOCX name.
     *
     * @return String
     */
    public String getDocxTabStop() {
        // Any unknown stop character falls back to "left" after a trace.
        switch (tabStop) {
            case TAB_STOP_BAR:
                return "bar";

            case TAB_STOP_CENTER:
                return "center";

            case TAB_STOP_RIGHT:
                return "right";

            case TAB_STOP_LEFT:
                return "left";

            case TAB_STOP_CLEAR:
                return "clear";

            case TAB_STOP_DECIMAL:
                return "decimal";

            case TAB_STOP_NUM:
                return "num";

            default:
                DebugTrace.trace();
                return "left";
        }
    }

    /**
     * Sets the docx tab stop.
     *
     * @param data String
     */
    public void setDocxTabStop(String data) {
        // A null argument throws. "list" and any unrecognized name become a left stop.
        set = true;
        if (data.equals("left"))
            this.setTabStop(TAB_STOP_LEFT);

        else if (data.equals("center"))
            this.setTabStop(TabAttributes.TAB_STOP_CENTER);

        else if (data.equals("right"))
            this.setTabStop(TabAttributes.TAB_STOP_RIGHT);

        else if (data.equals("bar"))
            this.setTabStop(TabAttributes.TAB_STOP_BAR);

        else if (data.equals("clear"))
            this.setTabStop(TabAttributes.TAB_STOP_CLEAR);

        else if (data.equals("decimal"))
            this.setTabStop(TabAttributes.TAB_STOP_DECIMAL);

        else if (data.equals("num"))
            this.setTabStop(TabAttributes.TAB_STOP_NUM);

        else if (data.equals("list"))
            this.setTabStop(TabAttributes.TAB_STOP_LEFT);

        else {
            DebugTrace.trace();
            this.setTabStop(TabAttributes.TAB_STOP_LEFT);
        }
    }

    /**
     * Gets the docx leader.
     *
     * @return String
     */
    public String getDocxLeader() {
        // Unknown leader characters are written as "none".
        switch (leader) {
            case LEADER_DOT:
                return "dot";

            case LEADER_HYPHEN:
                return "hyphen";

            case LEADER_MIDDLE_DOT:
                return "middleDot";


            case LEADER_UNDERSCORE:
                return "underscore";

            case LEADER_NONE:
                return "none";

            default:
                DebugTrace.trace();
                return "none";
        }
    }

    /**
     * Sets the docx leader.
     *
     * @param data String
     */
    public void setDocxLeader(String data) {
        // A null argument throws. "heavy" is stored as underscore, so it is written back as
        // "underscore". Unrecognized names become none.
        set = true;
        if (data.equals("none"))
            this.setLeader(LEADER_NONE);

        else if (data.equals("dot"))
            this.setLeader(LEADER_DOT);

        else if (data.equals("hyphen"))
            this.setLeader(LEADER_HYPHEN);

        else if (data.equals("middleDot"))
            this.setLeader(LEADER_MIDDLE_DOT);

        else if (data.equals("underscore"))
            this.setLeader(LEADER_UNDERSCORE);

        else if (data.equals("heavy"))
            this.setLeader(LEADER_UNDERSCORE);

        else {
            DebugTrace.trace();
            this.setLeader(LEADER_NONE);
        }
    }

    /**
     * Gets the leader.
     *
     * @return char (dot, middle dot, hyphen, underscore, none)
     */
    public char getLeader() {
        return leader;
    }

    /**
     * Sets the leader.
     *
     * @param leader char (dot, middle dot, hyphen, underscore, none)
     */
    public void setLeader(char leader) {
        this.leader = leader;
        set = true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Only position, stop and leader are compared, and the set flag is ignored. instanceof
        // lets subclasses compare equal.
        if (!(o instanceof TabAttributes))
            return false;

        TabAttributes that = (TabAttributes) o;
        if (that.position != position)
            return false;
        if (that.tabStop != tabStop)
            return false;
        if (that.leader != leader)
            return false;

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The chars widen to int. For example, 720 ^ 'l' ^ ' ' = 668. This uses the same three
        // fields as equals.
        return (position ^ tabStop ^ leader);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The leader is not included in the text.
        StringBuffer buf = new StringBuffer();
        buf.append(position);
        buf.append(":");
        buf.append(tabStop);
        return buf.toString();
    }

    /* (non-Javadoc)
     * @see net.evsavo.document.Property#reset()
     */
    @Override
    public void reset() {
        // This restores the same values as the field initializers and clears set.
        position = 720;
        tabStop = TAB_STOP_LEFT;
        leader = LEADER_NONE;
        set = false;
    }

    /* (non-Javadoc)
     * @see net.evsavo.document.Property#isSet()
     */
    @Override
    public boolean isSet() {
        return set;
    }

    /**
     * Marks this as not set.
     */
    public void setNotDirty() {
        // Clears the flag only, and the values are kept. TabsProperty.assign relies on this before
        // it overlays a copy.
        set = false;
    }
}
