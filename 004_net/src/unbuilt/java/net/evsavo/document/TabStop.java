/*
 * Holds one tab stop as a position, an alignment character and a leader character, and compares
 * stops by value across all three fields.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * A tab stop: its position, alignment and leader.
 */
public class TabStop implements Serializable {
    private static final long serialVersionUID = 1L;

    private int position;
    private char align;
    private char leader;

    public TabStop()
    {
        // The default stop sits at position 720, left-aligned ('l'), with a space leader.
        position = 720;
        align = 'l';
        leader = ' ';
    }

    public TabStop(TabStop from)
    {
        position = from.position;
        align = from.align;
        leader = from.leader;
    }

    public TabStop(int position)
    {
        this.position = position;
        align = 'l';
        leader = ' ';
    }

    public TabStop(int position, char align, char leader)
    {
        this.position = position;
        this.align = align;
        this.leader = leader;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof TabStop))
            return false;

        TabStop other = (TabStop) obj;
        if (other.position != position)
            return false;
        if (other.align != align)
            return false;
        if (other.leader != leader)
            return false;
        return true;
    }

    public int hashCode()
    {
        // XOR of the three fields, so stops that are equal under equals always hash the same,
        // though different stops can collide.
        return position ^ align ^ leader;
    }

    public int getPosition()
    {
        return position;
    }

    public char getAlign()
    {
        return align;
    }

    public char getLeader()
    {
        return leader;
    }

    public String toString()
    {
        // The leader is left out, so two stops that differ only in leader print the same.
        return "" + position + ":" + align;
    }
}
