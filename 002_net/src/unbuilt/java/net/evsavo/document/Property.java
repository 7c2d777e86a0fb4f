package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.util.AssertException;

//----------------------------------------------------------------------------
// Property
//
// This is the base class for all document settings that need to be reset to
// default values.
//----------------------------------------------------------------------------
public class Property implements Serializable {

	//--------------------------------------------------------------------------
	// information for how to 'move' properties from one to the other
	//--------------------------------------------------------------------------
	public static final int COPY_DEST_SET = 1; // copy the property if dest is 'set'
	/**
	 * The COPY flags use bits 1, 2, 4 and 8 and the SET flags use 0x10 to 0x80, so one copy
	 * condition and one set rule can be packed into a single int without overlap.
	 */
	public static final int COPY_DEST_UNSET = 2;// copy the property if dest is 'unset'
	public static final int COPY_DEST_ALL = COPY_DEST_SET | COPY_DEST_UNSET;
	public static final int COPY_SRC_SET = 4; // copy the property if src is 'set'
	public static final int COPY_SRC_UNSET = 8;// copy the property if src is 'unset'
	public static final int COPY_SRC_ALL = COPY_SRC_SET | COPY_SRC_UNSET;
	public static final int COPY_ALL = COPY_DEST_ALL | COPY_SRC_ALL;

	//--------------------------------------------------------------------------
	// information for how calculate the new isSet:
	//--------------------------------------------------------------------------
	public static final int SET_UNCHANGED = 0x10; // dest unchanged
	public static final int SET_COPIED = 0x20;  // dest 'set' from src
	public static final int SET_TRUE = 0x40;  // dest 'set' becomes true
	public static final int SET_FALSE = 0x80;  // dest 'set' becomes false

	//--------------------------------------------------------------------------
	// modes for copy (dest is always calling class)
	//--------------------------------------------------------------------------
	public static final int MODE_ASSIGN = COPY_ALL | SET_COPIED;
	/**
	 * Copies in every dest/src state and then clears dest's 'set' flag.
	 */
	public static final int MODE_INIT = COPY_ALL | SET_FALSE;
	public static final int MODE_INIT_DEST_UNSET = COPY_DEST_UNSET | COPY_SRC_ALL | SET_UNCHANGED;
	public static final int MODE_INIT_SRC_SET = COPY_DEST_ALL | COPY_SRC_SET | SET_UNCHANGED;
	public static final int MODE_INIT_DEST_UNSET_SRC_SET = COPY_DEST_UNSET | COPY_SRC_SET | SET_UNCHANGED;
	/**
	 * Copies only when dest is unset and src is set, and then marks dest as set.
	 */
	public static final int MODE_ASSIGN_DEST_UNSET_SRC_SET = COPY_DEST_UNSET | COPY_SRC_SET | SET_TRUE;
	public static final int MODE_ASSIGN_SRC_SET = COPY_DEST_ALL | COPY_SRC_SET | SET_TRUE;

	//--------------------------------------------------------------------------
	// public static boolean calcAssignMode(boolean isSetDest, boolean isSetSrc, int mode)
	//
	// Given the 'isSet' condition of the dest and src, and the copy mode,
	// return true if the values can be copied.
	//--------------------------------------------------------------------------
	public static boolean calcAssignMode(boolean isSetDest, boolean isSetSrc, int mode) {
		// Validate we have packed mode correctly. Currently we need one of the DEST
		// conditions and one of the SRC conditions.
		AssertException._assert((mode & COPY_DEST_ALL) != 0);
		// A mode with no DEST bit or no SRC bit could never copy, so it is rejected here.
		AssertException._assert((mode & COPY_SRC_ALL) != 0);

		// Determine if a copy should occur
		if (((mode & (isSetDest ? COPY_DEST_SET : COPY_DEST_UNSET)) == 0)
				|| ((mode & (isSetSrc ? COPY_SRC_SET : COPY_SRC_UNSET)) == 0))
			return false;

		// Both the dest state and the src state matched a bit in mode. Example: with
		// MODE_INIT_SRC_SET, a set src is copied but an unset src returns false above.
		return true;
	}

	//--------------------------------------------------------------------------
	// protected boolean calcSet(boolean isSetDest, boolean isSetSrc, int mode)
	//
	// Given the 'isSet' condition of the dest and src, and the assign mode,
	// return the new isSet property value.
	//--------------------------------------------------------------------------
	protected boolean calcSet(boolean isSetDest, boolean isSetSrc, int mode) {
		// Only the SET bits decide the result. A mode with no SET bit acts like SET_UNCHANGED, and
		// a mode with more than one SET bit falls to the assert.
		switch (mode & (SET_UNCHANGED | SET_COPIED | SET_TRUE | SET_FALSE)) {
		case SET_UNCHANGED:
		case 0:
			return isSetDest;
		case SET_COPIED:
			return isSetSrc;
		case SET_TRUE:
			return true;
		case SET_FALSE:
			return false;
		default:
			AssertException._assert(false);
		}
		// Reached only from the default case.
		return false;
	}
}
