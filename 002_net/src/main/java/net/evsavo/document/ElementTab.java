package net.evsavo.document;

/**A tab character in the document.
 */
public class ElementTab extends Element {
	private static final long serialVersionUID = 1L;

	/**Position of the tab.
	 */
	private int position;

	/**Width of the tab.
	 */
	private int width;

	/**Alignment: l=left (Default). */
	private char align;

	/**Leader character; space (default) means no leader. */
	private char leader;

	/**
	 * These defaults give a left-aligned tab at position 0, with no leader.
	 */
	public ElementTab() {
		position = 0;
		// The default width is 12*60 = 720.
		width = 12*60;
		align = 'l';
		leader = ' ';
	}

	public ElementTab(final TabStop ts) {
		// The width is taken from ts.getPosition(), so a tab built from a stop starts with width
		// equal to its position.
		position = ts.getPosition();
		width = ts.getPosition();
		align = ts.getAlign();
		leader = ts.getLeader();
	}

	/**Compare this object to another for equality.
	 * @return	true if they are the same
	 */
	public boolean equals(final Object o) {
		// All four fields must match for two tabs to be equal. Subclasses pass this test too.
		if (!(o instanceof ElementTab))
			return false;

		if (((ElementTab)o).position != position)
			return false;
		if (((ElementTab)o).width != width)
			return false;
		if (((ElementTab)o).align != align)
			return false;
		if (((ElementTab)o).leader != leader)
			return false;

		return true;
	}

	/**Compute a hash value for this object.
	 * @return  a hash value for this object.
	 */
	public int hashCode() {
		// This hash uses the same four fields as equals, so equal tabs hash alike. For example,
		// position 720, width 720, 'l', ' ' gives 720^720^108^32 = 76.
		return position ^ width ^ align ^ leader;
	}

	/**Duplicate this element.
	 * @param deep	if true, this is a full duplicate (all subelements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @see Element#copy(boolean)
	 */
	public Element copy(final boolean deep) {
		// Every field is a primitive, so deep and shallow copies are the same here.
		ElementTab tab = new ElementTab();
		tab.position = position;
		tab.width = width;
		tab.align = align;
		tab.leader = leader;

		return tab;
	}

	/** Return the element type of a tab.
	 * @return the element type of a tab
	 */
	public int getTypeCode() {
		return 8;
	}

	/**Set the position of the tab.
	 * @param position	the position of the tab
	 */
	public void setPosition(final int position) {
		this.position = position;
	}

	/**Get the position of the tab.
	 * @return the position of the tab
	 */
	public int getPosition() {
		return position;
	}

	/**Set the width of the tab.
	 * @param width the width of the tab.
	 */
	public void setWidth(final int width) {
		this.width = width;
	}

	/**Get the width of the tab.
	 * @return	the width of the tab.
	 */
	public int getWidth() {
		return width;
	}

	/**Set the alignment for the text that follows up to the next tab.
	 * @param align	the type of alignment.
	 */
	public void setAlignment(final char align) {
		this.align = align;
	}

	/**Get the alignment for the text that follows up to the next tab.
	 * @return	the alignment.
	 */
	public char getAlignment() {
		return align;
	}

	/** Get the character used if we have leader characters. If space, it means we have no leader characters.
	 * @return	the leader character - space means we have none
	 */
	public char getLeader() {
		return leader;
	}

	/** Set the character used if we have leader characters. If space, it means we have no leader characters.
	 * @param leader	the leader character to set
	 */
	public void setLeader(final char leader) {
		this.leader = leader;
	}

	/**Return the Element as a readable string.
	 * @return the Element as a readable string.
	 */
	public String toString() {
		return "tab:" + position + "," + width + "," + align;
	}
}
