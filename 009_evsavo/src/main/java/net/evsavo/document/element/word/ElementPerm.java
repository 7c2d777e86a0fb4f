/*
 * Shared base for permission range markers. It keeps an integer edit type, matched against the
 * NONE to USER constants, and a string property of editors. An instance can be built from an edit
 * type, by copying, or from a StringSlot.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.StringProperty;
import net.evsavo.document.model.StringSlot;
import net.evsavo.document.element.Element;

/**
 * Base class for ElementPermStart and ElementPermEnd.
 */
public abstract class ElementPerm extends Element {
    /**
     * Edit type codes stored in editType.
     */
    public final static int NONE = 0;
    public final static int ANY = 1;
    public final static int OWNER = 2;
    public final static int GROUP = 3;
    public final static int USER = 4;

    private int editType;
    private StringProperty editors;

    /**
     * Create a new element with the given edit type.
     */
    protected ElementPerm(int editType) {
        this.editType = editType;
        editors = new StringProperty();
    }

    /*==============================================================*/
    /*  Copy constructor                                            */
    /*==============================================================*/

    /**
     * Copy an existing element.
     */
    public ElementPerm(ElementPerm src) {
        super(src);
        editType = src.editType;
        // A new StringProperty is built from the source's, so the copy holds its own editors
        // object.
        editors = new StringProperty(src.editors);
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    public int getEditType() {
        return editType;
    }

    public StringProperty getEditors() {
        return editors;
    }

    /**
     * Only non-null slot fields are taken; without a slotIndex, editType stays 0, which equals
     * NONE.
     */
    public ElementPerm(StringSlot info) {
        super();
        if (info.slotIndex != null) editType = info.slotIndex;
        if (info.slotValue != null) editors = info.slotValue;
    }
}
