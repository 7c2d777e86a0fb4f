/*
 * Base class for tags that hold child elements in insertion order. addChild also links each child
 * back to this tag, and findAncestor walks those parent links upward.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

abstract class ContainerTag extends HtmlTag2 {
    private ArrayList children = new ArrayList();

    protected ContainerTag(String tagName, String tagAttrs) {
        super(tagName, tagAttrs);
    }

    public void addChild(HtmlElement newChildElement) {
        this.children.add(newChildElement);
        // The child's parent becomes this tag. removeChild takes the child out of the list but
        // does not change its parent.
        newChildElement.setParent(this);
    }

    public void removeChild(int index) {
        this.children.remove(index);
    }

    public int getChildCount() {
        return this.children.size();
    }

    public HtmlElement getChild(int i) {
        return (HtmlElement) children.get(i);
    }

    /**
     * This tag is checked first, so a match returns itself. The search then recurses through the
     * parents and returns null at the root.
     */
    public ContainerTag findAncestor(ArrayList<String> tagTypes, String attr) {
        if (tagTypes.contains(getTagName()) && hasAttribute(attr))
            return this;

        final ContainerTag pTag = getParent();
        if (pTag == null)
            return null;

        return getParent().findAncestor(tagTypes, attr);
    }

}
