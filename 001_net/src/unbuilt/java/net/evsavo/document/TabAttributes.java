package net.evsavo.document;

import net.evsavo.env.Checks;

/** All tab properties (position, type, leader, etc.). */
public class TabAttributes extends Property {
	private int				position;
	private char			tabStop;
	private char			leader;
	/** TRUE if the property has been set. */
	private boolean 		set;
	
	// tabStop values
	/** Left Tab stop. */
	public static final char TAB_STOP_LEFT = 'l';
	/** Center Tab stop. */
	public static final char TAB_STOP_CENTER = 'c';
	/** Right Tab stop. */
	public static final char TAB_STOP_RIGHT = 'r';
	/** clear an existing tab field. */
	public static final char TAB_STOP_CLEAR = 'x';
	/** Bar tab. */
	public static final char TAB_STOP_BAR = '|';
	/** Decimal tab. */
	public static final char TAB_STOP_DECIMAL = '#';
	/** Number tab. */
	public static final char TAB_STOP_NUM = 'n';
	
	// leader values
	/** No tab leader. */
	public static final char LEADER_NONE = 0x20;
	/** Dot tab leader. */
	public static final char LEADER_DOT = 0x2e;
	/** Middle Dot tab leader. */
	public static final char LEADER_MIDDLE_DOT = 0x27;
	/** Hyphen tab leader. */
	public static final char LEADER_HYPHEN = 0x2d;
	/** Underscore tab leader. */
	public static final char LEADER_UNDERSCORE = 0x5f;

	public TabAttributes() { 
		// Positions are in twips, 1440 per inch, so 720 is half an inch. reset() must use the same
		// defaults.
		position = 720;	// 1/2"
		tabStop = TAB_STOP_LEFT;
		leader = LEADER_NONE;
		set = false;
	}

	public TabAttributes(TabAttributes other) { 
		position = other.position;
		tabStop = other.tabStop;
		leader = other.leader;
		set = other.set;
	}

	public TabAttributes(int position) { 
		this.position = position;
		tabStop = TAB_STOP_LEFT;
		leader = LEADER_NONE;
		set = false;
	}

	/**
	 * Creates a tab with the settings specified. This can be a 'clear' tab as well.
	 * @param position position of the tab
	 * @param tabStop tab type
	 * @param leader tab leader
	 */
	public TabAttributes(int position, char tabStop, char leader) { 
		// The tab is not marked set even though every value is given.
		this.position = position;
		this.tabStop = tabStop;
		this.leader = leader;
		set = false;
	}
	
	/** Set the position. */
	public void setPosition(int position) {
		this.position = position;
		set = true;
	}
		
	/**
	 * Assigns the properties of another tab to the current settings..
	 * 
	 * @param parent	tabs to set.
	 * @param	flags			flags controlling the way the assignment is done
	 *							(see the F_A_* constants).
	 */
	public void assign(TabAttributes parent, int flags) {
		// TabAttributes.equals ignores the set flag, so here dirty only compares position, type
		// and leader.
		boolean dirty = this.equals(parent);
		boolean assigned = false;
		// 0x400: do not update the values
		if (calcAssignMode(set, parent.set, flags) && ((flags & 0x400) == 0)) {
			position = parent.position;
			tabStop = parent.tabStop;
			leader = parent.leader;
			assigned = true;
		}
		set = calcSet(dirty, set, parent.set, assigned, flags);		   
	}

	/**
	 * Returns the position associated with this tab (in TWIPs/1/20 point).
	 * @return the position (in TWIPs/1/20 point)
	 */
	public int getPosition() {
		return position;
	}
	
	/** Sets the tab stop. */
	public void setTabStop(char tabStop) {
		this.tabStop = tabStop;
		set = true;
	}

	/**
	 * Returns the type of tab stop (Tab stop type). This is set with the TAB_STOP_* variables.
	 * @return the tab stop type (see TAB_STOP_* variables).
	 */
	public char getTabStop() {
		return tabStop;
	}
	
	/**
	 * Returns the DOCX type of tab stop (Tab stop type).
	 * @return "clear", "left" (default), "center", "right", "num", "bar" or "decimal"
	 */
	public String getDocxTabStop() {
		switch (tabStop) {
		case TAB_STOP_CLEAR:
			return "clear";
		case TAB_STOP_RIGHT:
			return "right";
		case TAB_STOP_NUM:
			return "num";
		case TAB_STOP_BAR:
			return "bar";
		case TAB_STOP_CENTER:
			return "center";
		case TAB_STOP_DECIMAL:
			return "decimal";
		case TAB_STOP_LEFT:
			return "left";
		default:
			// A tab stop outside the TAB_STOP_* values comes out as "left".
			Checks.I();
		}
		return "left";
	}
	
	/** 
	 * Sets the tab stop from the docx definition.
	 * @param docxTabStop the new tab type (clear, left (default), center, right, num, bar or decimal).
	 */
	public void setDocxTabStop(String docxTabStop) {
		// An unknown string still marks the tab set and falls back to a left tab.
		set = true;
		if (docxTabStop.equals("left"))
			setTabStop(TAB_STOP_LEFT);
		else if (docxTabStop.equals("center"))
			setTabStop(TAB_STOP_CENTER);
		else if (docxTabStop.equals("right"))
			setTabStop(TAB_STOP_RIGHT);
		else if (docxTabStop.equals("bar"))
			setTabStop(TAB_STOP_BAR);
		else if (docxTabStop.equals("clear"))
			setTabStop(TAB_STOP_CLEAR);
		else if (docxTabStop.equals("decimal"))
			setTabStop(TAB_STOP_DECIMAL);
		else if (docxTabStop.equals("num"))
			setTabStop(TAB_STOP_NUM);
		else if (docxTabStop.equals("list")) { // list is treated as left
			setTabStop(TAB_STOP_LEFT);
		} else {
			Checks.I();
			setTabStop(TAB_STOP_LEFT);
		}
	}
	
	/**
	 * Returns the DOCX leader.
	 * @return one of "none" (default), "dot", "hyphen", "middleDot" or "underscore"
	 */
	public String getDocxLeader() {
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
			// A leader outside the LEADER_* values comes out as "none".
			Checks.I();
		}
		return "none";
	}
	
	/** 
	 * Sets the leader.
	 * @param docxLeader one of "none" (default), "dot", "hyphen", "middleDot", "underscore" or "heavy"
	 */ 
	public void setDocxLeader(String docxLeader) {
		set = true;
		if (docxLeader.equals("none"))
			setLeader(LEADER_NONE);
		else if (docxLeader.equals("dot"))
			setLeader(LEADER_DOT);
		else if (docxLeader.equals("hyphen"))
			setLeader(LEADER_HYPHEN);
		else if (docxLeader.equals("middleDot"))
			setLeader(LEADER_MIDDLE_DOT);
		else if (docxLeader.equals("underscore"))
			setLeader(LEADER_UNDERSCORE);
		else if (docxLeader.equals("heavy")) // heavy is treated as underscore
			setLeader(LEADER_UNDERSCORE);
		else {
			Checks.I();
			setLeader(LEADER_NONE);
		}
	}

	/**
	 * Returns the leader character
	 * @return the leader character
	 */
	public char getLeader() {
		return leader;
	}
	
	public void setLeader(char leader) {
		this.leader = leader;
		set = true;
	}
	
	/**
	 * Returns TRUE if object is the same value as this one.
	 * 
	 * @param	obj							object to check against.
	 * @return	TRUE if the object is a tab and is the same value as this tab.
	 */
	@Override
	public boolean equals(Object obj) {
		// The set flag is not compared. instanceof also rejects null and accepts subclasses.
		if (!(obj instanceof TabAttributes))
			return false;

		TabAttributes ta = (TabAttributes)obj;
		if (ta.position != position)
			return false;
		if (ta.tabStop != tabStop)
			return false;
		if (ta.leader != leader)
			return false;
		return true;
	}
	
	/**
	 * Returns a hash code for this tab.
	 * 
	 * @return	hash code for this tab.
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals. For 720, 'l' (0x6C) and LEADER_NONE (0x20): 720 ^
		// 108 ^ 32 = 668.
		return position ^ tabStop ^ leader;
	}
	
	/**
	 * For debugging. Returns a string describing the value.
	 */
	@Override
	public String toString() {
		// The leader is not shown.
		return position + ":" + tabStop;
	}
	
	/** 
	 * Causes this property to be no longer set. It will now be the same as just created.
	 */
	@Override
	public void reset() {
		position = 720;	// 1/2"
		tabStop = TAB_STOP_LEFT;
		leader = LEADER_NONE;
		set = false;
	}

	/**
	 * Returns if the property is set (dirty).
	 * @return true if set, else false.
	 */
	@Override
	public boolean isSet() {
		return set;
	}
	
	/** Sets the dirty flag to false. */
	public void setNotDirty() {
		// Lets assign() start from unset, so only values set in the source end up set here.
		set = false;
	}

}
