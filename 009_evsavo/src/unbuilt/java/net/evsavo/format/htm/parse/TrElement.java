package net.evsavo.format.htm.parse;

/**
 * Corresponds to an html &lt;tr&gt; open/close tag pair.
 */
class TrElement extends ContainerElement {

    public TrElement(String value) {
        super("tr", value);
    }

    /**
     * Handles the addition of a child to the tr.  Text children are ignored.
     *
     * @param child The child element to add
     */
    @Override
    public void addChild(Node2 child) {
        // Text nodes directly under a row are dropped; every other child is added as usual.
        if (child instanceof TextNode)
            return;
        super.addChild(child);
    }
}
