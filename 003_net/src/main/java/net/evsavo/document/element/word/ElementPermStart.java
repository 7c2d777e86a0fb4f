/*
 * Marks the start of a permission range. It adds four properties to ElementPerm: first and last
 * column as IntProperty, and ed and edGrp as StringProperty. Callers read and change them through
 * getters that return the property objects themselves.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementPermStart extends ElementPerm {
    private IntProperty colFirst;
    private IntProperty colLast;
    private StringProperty ed;
    private StringProperty edGrp;


    public ElementPermStart(int id) {
        super(id);
        colFirst = new IntProperty();
        colLast = new IntProperty();
        ed = new StringProperty();
        edGrp = new StringProperty();
    }

    public ElementPermStart(ElementPermStart orig) {
        super(orig);
        // Each property is rebuilt through its own copy constructor, so the duplicate holds
        // separate property objects.
        colFirst = new IntProperty(orig.colFirst);
        colLast = new IntProperty(orig.colLast);
        ed = new StringProperty(orig.ed);
        edGrp = new StringProperty(orig.edGrp);
    }

    @Override
    public ElementPermStart duplicate(int blockId, int iid) {
        return new ElementPermStart(this);
    }

    @Override
    public int getType() {
        return TYPE_PERM_START;
    }

    public IntProperty getColFirst() {
        return colFirst;
    }

    public IntProperty getColLast() {
        return colLast;
    }

    public StringProperty getEd() {
        return ed;
    }

    public StringProperty getEdGrp() {
        return edGrp;
    }
}
