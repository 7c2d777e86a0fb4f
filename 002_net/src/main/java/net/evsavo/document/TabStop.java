/*
 * Holds one tab stop: a position in twips, an alignment character and a leader character,
 * defaulting to 720, 'l' and a blank. Equality compares all three fields, and the hash combines
 * them with XOR.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * A tab stop with its position, alignment and leader character.
 */
public class TabStop implements Serializable {
    private static final long serialVersionUID = 1L;

    private int position;
    private char align;
    private char leader;

    public TabStop() {
        // Default tabs are 0.5" apart (720 twips), with left align, blank leader
        position = 720;
        align = 'l';
        leader = ' ';
    }

    public TabStop(TabStop tab) {
        position = tab.position;
        align = tab.align;
        leader = tab.leader;
    }

    public TabStop(int posit) {
        position = posit;
        align = 'l';
        leader = ' ';
    }

    public TabStop(int posit, char alignment, char lead) {
        position = posit;
        align = alignment;
        leader = lead;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TabStop))
            return false;
        TabStop otherTab = (TabStop) obj;
        if (otherTab.position != position)
            return false;
        if (otherTab.align != align)
            return false;
        if (otherTab.leader != leader)
            return false;
        return true;
    }

    public int hashCode() {
        // XOR of the three values, so equal stops give equal hashes, though different stops can
        // collide, for example when the align and leader values are swapped.
        return position ^ align ^ leader;
    }

    public int getPosition() {
        return position;
    }

    public char getAlign() {
        return align;
    }

    public char getLeader() {
        return leader;
    }

    /**
     * Only position and alignment appear, so two stops that differ only in leader print the same.
     */
    public String toString() {
        return "" + position + ":" + align;
    }

}
