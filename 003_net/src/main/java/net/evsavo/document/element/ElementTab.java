package net.evsavo.document.element;

import net.evsavo.document.TabAttributes;

/**
 * A tab charater.
 */
public class ElementTab extends Element {
    /**
     * Values stored in relativeTo.
     */
    public final static char RELATIVE_TO_INDENT = 'i';
    public final static char RELATIVE_TO_MARGIN = 'm';

    /** Tab position. */
    private int         position;
    /** Tab width. */
    private int         width;
    /** "l", "r", or "c". */
    private char        align;
    /** " ",".","-","_". */
    private char        leader;
    /** Absolute position. */
    private boolean     absolute;
    /** Where tab is relative to; "i":indent, "m":margin. */
    private char        relativeTo;

    /**
     * In both this and the TabAttributes constructor, absolute starts false and relativeTo starts
     * at the margin.
     */
    public ElementTab() {
        // the default for docx files
        position = 0;
        width = 720;
        align = 'l';
        leader = ' ';
        relativeTo = RELATIVE_TO_MARGIN;
    }

    public ElementTab(TabAttributes at) {
        position = at.getPosition();
        width = at.getPosition();
        align = at.getTabStop();
        leader = at.getLeader();
        relativeTo = RELATIVE_TO_MARGIN;
    }

    public ElementTab(ElementTab duplicate) {
        super(duplicate);

        position = duplicate.position;
        width = duplicate.width;
        align = duplicate.align;
        leader = duplicate.leader;
        absolute = duplicate.absolute;
        relativeTo = duplicate.relativeTo;
    }

    /**
     * Create a copy of this element.
     *
     * @return The copy.
     */
    public ElementTab duplicate(int startPos, int endPos) {
        // The tab is copied whole; startPos and endPos are ignored.
        return new ElementTab(this);
    }

    /**
     * Tests object context equality. Two tabs are equal if their position, width, alignment,
     * absolute setting, relative-to setting and leader are equal.
     *
     * @param object Object we are checking against.
     * @return true if they are contectually equal, else false.
     */
    public boolean equals(Object object) {
        // Every field is compared. A null or non-tab argument returns false.
        if (!(object instanceof ElementTab))
            return false;

        if (((ElementTab) object).position != position)
            return false;
        if (((ElementTab) object).width != width)
            return false;
        if (((ElementTab) object).align != align)
            return false;
        if (((ElementTab) object).absolute != absolute)
            return false;
        if (((ElementTab) object).relativeTo != relativeTo)
            return false;

        return ((ElementTab) object).leader == leader;
    }

    /**
     * returns a hash code value for the object, based on the position, width, alignment, leader and relative-to setting.
     *
     * @return int containing this object's hashcode.
     */
    public int hashCode() {
        // The char fields widen to their int codes before the XOR. absolute is left out, which
        // still keeps equal tabs hashing equal.
        return position ^ width ^ align ^ leader ^ relativeTo;
    }


    public int getType() {
        return TYPE_TAB;
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setAlignment(char alignment) {
        this.align = alignment;
    }

    public char getAlignment() {
        return align;
    }

    public char getLeader() {
        return leader;
    }

    public void setLeader(char leader) {
        this.leader = leader;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    public char getRelativeTo() {
        return relativeTo;
    }

    public void setRelativeTo(char relativeTo) {
        this.relativeTo = relativeTo;
    }

    /**
     * Informational message describing us. Used for debugging.
     *
     * @return A debug message.
     */
    public java.lang.String toString() {
        // Leader, absolute and relativeTo are not shown.
        return "tab:" + position + "," + width + "," + align;
    }
}
