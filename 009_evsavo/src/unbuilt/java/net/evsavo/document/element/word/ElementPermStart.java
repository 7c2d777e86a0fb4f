/*
 * Start marker of a permission range. It adds a first and last column, held as int properties, and
 * an edit group and edit user, held as string properties, to the edit type and editors kept by
 * ElementPerm. New, copied and props-built instances differ only in where these four values come
 * from.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.model.SlotProps;
import net.evsavo.document.element.Element;

/**
 * Marks the start of a perm range.
 */
public class ElementPermStart extends ElementPerm {

    private IntProperty colFirst;
    private IntProperty colLast;
    private StringProperty editGroup;
    private StringProperty editUser;

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    /**
     * Create a new start element with the given edit type.
     */
    public ElementPermStart(int editType) {
        super(editType);
        // All four start as fresh, empty property objects, so the accessors return non-null values
        // for a new element.
        this.colFirst = new IntProperty();
        this.colLast = new IntProperty();
        this.editGroup = new StringProperty();
        this.editUser = new StringProperty();
    }

    /*==============================================================*/
    /*  Copy constructor                                            */
    /*==============================================================*/

    /**
     * Copy an existing element.
     */
    public ElementPermStart(ElementPermStart src) {
        super(src);
        // Each property is rebuilt from the source's, so changing the copy's values through its
        // getters does not alter the source's objects.
        this.colFirst = new IntProperty(src.colFirst);
        this.colLast = new IntProperty(src.colLast);
        this.editGroup = new StringProperty(src.editGroup);
        this.editUser = new StringProperty(src.editUser);
    }

    /** Duplicate this element. */
    public ElementPermStart copy(int startIndex, int endIndex) {
        // The indices are not used; the result is a plain copy.
        return new ElementPermStart(this);
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    @Override
    public int getType() {
        return 53;
    }

    /**
     * Returns the live property object, so setting its value changes this element.
     */
    public IntProperty getColFirst() {
        return colFirst;
    }

    public IntProperty getColLast() {
        return colLast;
    }

    public StringProperty getEditGroup() {
        return editGroup;
    }

    public StringProperty getEditUser() {
        return editUser;
    }

    /**
     * Maps leftIndent to colFirst, rightIndent to colLast, slotText to editGroup and slotLabel to
     * editUser, assigning each one only when present.
     */
    public ElementPermStart(SlotProps props) {
        super(props);
        if (props.leftIndent != null) colFirst = props.leftIndent;
        if (props.rightIndent != null) colLast = props.rightIndent;
        if (props.slotText != null) editGroup = props.slotText;
        if (props.slotLabel != null) editUser = props.slotLabel;
    }

    @Override
    public Element duplicate(int start, int end) {
        // Delegates to copy, which ignores both indices.
        return copy(start, end);
    }
}
