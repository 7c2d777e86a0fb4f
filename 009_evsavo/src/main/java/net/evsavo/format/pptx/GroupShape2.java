/*
 * Shape tree that takes its slide part from the wrapped group tree and writes its own children
 * under p:grpSp.
 */
package net.evsavo.format.pptx;

public class GroupShape2 extends ShapeTree {
    private ShapeTree group;

    public GroupShape2(ShapeTree group) {
        super(group.getPart());
        this.group = group;
    }

    public ShapeTree getGroup() {
        return group;
    }

    protected String getElementName() {
        return "p:grpSp";
    }
}
