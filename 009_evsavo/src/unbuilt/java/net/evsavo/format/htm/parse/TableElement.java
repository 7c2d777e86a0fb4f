package net.evsavo.format.htm.parse;

/**
 * Corresponds to a &lt;table&gt; html element.
 */
class TableElement extends ContainerElement {
    public TableElement(String value) {
        super("table", value);
    }

    /**
     * Handles the addition of a child to the table.  Text children are ignored.
     *
     * @param child The child element to add
     */
    @Override
    public void addChild(Node2 child) {
        // Text nodes directly under a table are dropped; every other child is added as usual.
        if (child instanceof TextNode)
            return;
        super.addChild(child);
    }


}
