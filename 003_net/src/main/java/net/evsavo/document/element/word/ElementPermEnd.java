/*
 * Marks the end of a permission range; it adds nothing to ElementPerm except its own type code.
 */
package net.evsavo.document.element.word;

/**
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementPermEnd extends ElementPerm {
    public ElementPermEnd(int id) {
        super(id);
    }

    public ElementPermEnd(ElementPermEnd orig) {
        super(orig);
    }

    @Override
    public ElementPermEnd duplicate(int blockId, int iid) {
        return new ElementPermEnd(this);
    }

    @Override
    public int getType() {
        return TYPE_PERM_END;
    }
}
