/*
 * Opening ol tag that discards text nodes added into it, so whitespace between items is dropped.
 * It carries a list index that stays -1 until setListIndex is called.
 */
package net.evsavo.format.htm.parse;

class OrderedListTag extends ContainerTag {
    private int listIndex = -1;

    public OrderedListTag(String tagAttrs) {
        super("ol", tagAttrs);
    }

    @Override
    public void addChild(HtmlElement newChildElement) {
        // Ignore white space between list elements.
        if (newChildElement instanceof TextNode)
            return;

        super.addChild(newChildElement);
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public int getListIndex() {
        return listIndex;
    }

}
