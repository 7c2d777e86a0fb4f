/*
 * A p:grpSp group shape that shares its parent's owner and keeps a link back to the parent group.
 */
package net.evsavo.format.pptx;

public class ShapeGroupWrapper extends GroupShape {
    private GroupShape parent;

    public ShapeGroupWrapper(GroupShape _parent) {
        super(_parent.getOwner());
        parent = _parent;
    }

    public GroupShape getParent() {
        return parent;
    }

    @Override
    protected String tagName() {
        return "p:grpSp";
    }
}
