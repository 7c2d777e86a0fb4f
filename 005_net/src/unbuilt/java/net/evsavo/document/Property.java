package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.util.AssertException;

/**
 * A paragraph, character, or table property.
 */
public abstract class Property implements Serializable {

    /**
     * Only copy if the dest property is set
     */
    public static final int COPY_DEST_SET = 1;
    /**
     * Only copy if the dest property is unset
     */
    public static final int COPY_DEST_UNSET = 2;
    /**
     * Copy whether the dest property is set or not
     */
    public static final int COPY_DEST_ALL = COPY_DEST_SET + COPY_DEST_UNSET;
    /**
     * Only copy if the src property is set
     */
    public static final int COPY_SRC_SET = 4;
    /**
     * Only copy if the src property is unset
     */
    public static final int COPY_SRC_UNSET = 8;
    /**
     * Copy whether the src property is set or not
     */
    public static final int COPY_SRC_ALL = COPY_SRC_SET + COPY_SRC_UNSET;
    /**
     * Copy regardless of the dest and src states
     */
    public static final int COPY_ALL = COPY_DEST_SET + COPY_DEST_UNSET + COPY_SRC_SET + COPY_SRC_UNSET;

    /**
     * if dest is set, it is left as is
     */
    public static final int SET_UNCHANGED = 0x10;
    /**
     * set it the same as the src (copy state as well)
     */
    public static final int SET_COPIED = 0x20;
    /**
     * set to true if first, else left as is
     */
    public static final int SET_TRUE = 0x40;
    /**
     * set to false if first, else left as is
     */
    public static final int SET_FALSE = 0x80;
    /**
     * if dest !=src, sets it - set value to true
     */
    public static final int SET_DIFFERENT = 0x100;
    /**
     * if dest ==src, sets it - set value to true
     */
    public static final int SET_SAME = 0x200;

    /**
     * always copy, regardless of the dest and src states
     */
    public static final int COPY_NONE = 0x400;
    /**
     * treat the src as set
     */
    public static final int SRC_IS_SET = 0x800;

    /**
     * Assign mode that always copies from src to dest and copies the set state as well.
     */
    public static final int MODE_ASSIGN = COPY_DEST_SET + COPY_DEST_UNSET + COPY_SRC_SET + COPY_SRC_UNSET + SET_COPIED;

    /**
     * Init mode, that always copies and sets the state to false if first.
     */
    public static final int MODE_INIT = COPY_DEST_SET + COPY_DEST_UNSET + COPY_SRC_SET + COPY_SRC_UNSET + SET_FALSE;

    /**
     * Init mode, that copies only if dest is unset and leaves the set state unchanged.
     */
    public static final int MODE_INIT_DEST_UNSET = COPY_DEST_UNSET + COPY_SRC_SET + COPY_SRC_UNSET + SET_UNCHANGED;

    /**
     * Init mode, that copies only if source is set and leaves the set state unchanged.
     */
    public static final int MODE_INIT_SRC_SET = COPY_DEST_SET + COPY_DEST_UNSET + COPY_SRC_SET + SET_UNCHANGED;

    /**
     * Init mode, that copies only if dest is unset and src is set, leaving the set state unchanged.
     */
    public static final int MODE_INIT_DEST_UNSET_SRC_SET = COPY_DEST_UNSET + COPY_SRC_SET + SET_UNCHANGED;

    /**
     * Assign mode, that copies only if dest is unset and src is set, and sets it if first.
     */
    public static final int MODE_ASSIGN_DEST_UNSET_SRC_SET = COPY_DEST_UNSET + COPY_SRC_SET + SET_TRUE;

    /**
     * Assign mode, that copies if and only if src is set, copying the set state as well.
     */
    public static final int MODE_ASSIGN_SRC_SET = COPY_DEST_SET + COPY_DEST_UNSET + COPY_SRC_SET + SET_COPIED;

    /**
     * Mode, that copies if and only if src is set, and sets it if first.
     */
    public static final int MODE_SET_SRC_SET = COPY_DEST_SET + COPY_DEST_UNSET + COPY_SRC_SET + SET_TRUE;

    /**
     * Returns true if we should copy this or not.
     *
     * @param setDest true if the dest is currently set (or not)
     * @param setSrc  true if the src is currently set
     * @param mode    MODE_ASSIGN or MODE_INIT (other modes are BIT flag combinations) or other bit
     *                flags.
     * @return true if we should copy this.
     */
    public static boolean calcAssignMode(boolean setDest, boolean setSrc, int mode) {
        // simple case - always copy
        if ((mode & COPY_NONE) != 0)
            return true;
            // treat the src as set
        else if ((mode & SRC_IS_SET) != 0)
            setSrc = true;

        // see if we should be copying something
        if ((mode & ((setDest) ? COPY_DEST_SET : COPY_DEST_UNSET)) == 0)
            return false;
        else if ((mode & ((setSrc) ? COPY_SRC_SET : COPY_SRC_UNSET)) == 0)
            return false;
        // Reached only when the mode holds both the bit for the dest's current state and the bit
        // for the src's. E.g. MODE_INIT_DEST_UNSET_SRC_SET is 0x16: dest unset with src set
        // copies, while a set dest or an unset src does not. COPY_NONE returns before this test,
        // and SRC_IS_SET makes an unset src count as set.
        return true;
    }

    /**
     * Returns true if we should use equal mode, false if not.
     *
     * @param mode the mode
     * @return true if we should use equal mode (the other side is not in use) else false.
     */
    protected boolean useEqual(int mode) {
        // SET_DIFFERENT and SET_SAME are the only rules that read the equal argument of calcSet,
        // so callers need to compare values only when this is true.
        return ((mode & (SET_DIFFERENT | SET_SAME)) != 0);
    }

    /**
     * Calculate the new setState when we copy the property.
     *
     * @param equal   true if dest and source are equal
     * @param setDest true if dest property currently set
     * @param setSrc  true if source property currently set
     * @param first   true if the new state is first
     * @param mode    MODE_ASSIGN or MODE_INIT (other modes are BIT flag combinations) or other bit
     *                flags. Note that if bit flags, at most one class (SET_UNCHANGED, etc) may be
     *                selected.
     * @return the state of this set
     */
    protected boolean calcSet(boolean equal, boolean setDest, boolean setSrc, boolean first, int mode) {
        // The mask keeps only the set-state bits. At most one may be present, and none at all
        // behaves like SET_UNCHANGED.
        switch (mode & (SET_UNCHANGED | SET_COPIED | SET_FALSE | SET_TRUE | SET_DIFFERENT | SET_SAME)) {
        case 0:
        case SET_UNCHANGED:
            return setDest;
        // MODE_ASSIGN and MODE_ASSIGN_SRC_SET land here and take the src's state.
        case SET_COPIED:
            return setSrc;
        case SET_FALSE:
            // first matters only for SET_FALSE and SET_TRUE; otherwise the dest keeps its state.
            return (first) ? false : setDest;
        case SET_TRUE:
            return (first) ? true : setDest;
        // These two ignore both current states and depend only on whether the values matched.
        case SET_DIFFERENT:
            return !equal;
        case SET_SAME:
            return equal;
        }

        // Programmer error (illegal mode)
        AssertException._assert(false);
        return false;
    }

    /**
     * Returns true if the property is set.
     *
     * @return (possibly) the state of this set
     */
    public abstract boolean isSet();

    /**
     * Reset the property to unset.
     */
    public abstract void reset();

}
