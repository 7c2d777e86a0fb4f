package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.PropertyMarker;
import net.evsavo.util.AssertException;

/**
 * This is the abstract super class for all properties.
 */
public abstract class Property implements Serializable
{
    /** calcAssignMode() copies when the destination is set. */
    public final static int COPY_DEST_SET = 0x00000001;
    /** calcAssignMode() copies when the destination is unset. */
    public final static int COPY_DEST_UNSET = 0x00000002;
    /** calcAssignMode() copies whether or not the destination is set. */
    public final static int COPY_DEST_ALL = COPY_DEST_SET | COPY_DEST_UNSET;

    /** calcAssignMode() copies when the source is set. */
    public final static int COPY_SRC_SET = 0x00000004;
    /** calcAssignMode() copies when the source is unset. */
    public final static int COPY_SRC_UNSET = 0x00000008;
    /** calcAssignMode() copies whether or not the source is set. */
    public final static int COPY_SRC_ALL = COPY_SRC_SET | COPY_SRC_UNSET;

    /** always copy it. */
    public final static int COPY_ALL = COPY_DEST_ALL | COPY_SRC_ALL;

    /** calcSet() returns the current set flag. */
    public final static int SET_UNCHANGED = 0x00000010;
    /** calcSet() returns the set flag of the copied value. */
    public final static int SET_COPIED = 0x00000020;
    /** calcSet() returns true if 'opt' is true, else the current set flag. */
    public final static int SET_TRUE = 0x00000040;
    /** calcSet() returns false if 'opt' is true, else the current set flag. */
    public final static int SET_FALSE = 0x00000080;
    /** calcSet() returns true if the values are not equal. */
    public final static int SET_DIFFERENT = 0x00000100;
    /** calcSet() returns true if the values are equal. */
    public final static int SET_SAME = 0x00000200;
    /** calcAssignMode() always returns true. */
    public final static int COPY_NONE = 0x00000400;
    /** calcAssignMode() treats the source as set. */
    public final static int SRC_IS_SET = 0x00000800;

    /** always copy, the set flag comes from the copied value. */
    public final static int MODE_ASSIGN = COPY_ALL | SET_COPIED;
    /** always copy, the set flag is cleared when 'opt' is true. */
    public final static int MODE_INIT = SET_FALSE | COPY_ALL;
    /** copy only when the source is set, the set flag becomes true when 'opt' is true. */
    public final static int MODE_SET_SRC_SET = SET_TRUE | COPY_DEST_ALL | COPY_SRC_SET;

    /**
     * This calculates whether a value is to be copied for the given mode.
     *
     * @param destIsSet true if the destination is set.
     * @param srcIsSet true if the source is set.
     * @param mode the copy mode flags.
     * @return true if the value is to be copied.
     */
    public static boolean calcAssignMode(boolean destIsSet, boolean srcIsSet, int mode)
    {
        // COPY_NONE short-circuits, so the destination and source bits are not examined.
        if ((mode & COPY_NONE) != 0)
            return true;

        // Forces the source to count as set, e.g. MODE_SET_SRC_SET | SRC_IS_SET copies every time.
        if ((mode & SRC_IS_SET) != 0)
            srcIsSet = true;

        // Both the destination bit and the source bit matching the current states must be in mode.
        // E.g. MODE_SET_SRC_SET copies for any destination, but only from a set source.
        if ((mode & (destIsSet ? COPY_DEST_SET : COPY_DEST_UNSET)) != 0 && (mode & (srcIsSet ? COPY_SRC_SET : COPY_SRC_UNSET)) != 0)
            return true;
        return false;
    }

    /**
     * True if the mode needs the result of an equal test.
     *
     * @param mode the mode flags.
     */
    protected boolean useEqual(int mode)
    {
        // Callers can skip the equality test unless SET_SAME or SET_DIFFERENT is present.
        return (mode & (SET_SAME | SET_DIFFERENT)) != 0;
    }

    /**
     * This calculates the isSet() flag using the set flags in 'mode'.
     *
     * @param sameXfer result of the equal test
     * @param nvCur the current set flag
     * @param nv1 the set flag of the copied value
     * @param opt option used by SET_TRUE and SET_FALSE
     * @param mode the mode flags
     * @return the new set flag
     */
    protected boolean calcSet(boolean sameXfer, boolean nvCur, boolean nv1, boolean opt, int mode)
    {
        // 0x3f0 keeps only the SET_ bits (0x010 to 0x200) and drops the copy bits, COPY_NONE and
        // SRC_IS_SET. E.g. MODE_ASSIGN 0x02F masks to 0x020 (SET_COPIED), and MODE_INIT 0x08F
        // masks to 0x080 (SET_FALSE).
        switch (mode & 0x3f0)
        {
            // A mode with no SET_ bit keeps the current flag, the same as SET_UNCHANGED.
            case 0:
            case SET_UNCHANGED:
                return nvCur;
            case SET_COPIED:
                return nv1;
            case SET_TRUE:
                return opt || nvCur;
            case SET_FALSE:
                return !opt && nvCur;
            case SET_DIFFERENT:
                return !sameXfer;
            case SET_SAME:
                return sameXfer;
        }

        // Reached when more than one SET_ bit is present, since the masked value then matches no
        // case.
        AssertException._assert(false);
        return false;
    }

    public Property(PropertyMarker nlp)
    {
    }

    protected Property()
    {
    }

    /**
     * This method returns whether this property is set.
     */
    public abstract boolean isSet();

    /**
     * Reset the property.
     */
    public abstract void reset();
}
