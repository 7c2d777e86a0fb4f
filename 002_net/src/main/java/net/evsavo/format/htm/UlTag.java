/*
 * Parsed ul element, given its attribute string, whose addChild passes only non-TextNode children
 * to ContainerTag.
 */
package net.evsavo.format.htm;

class UlTag extends ContainerTag {

    public UlTag(String attrs) throws HtmlParseException {
        super("ul", attrs);
    }

    // text children are ignored.
    public void addChild(ElementHolder eh) {
        // An early return means ContainerTag never sees or stores a TextNode child.
        if (eh instanceof TextNode)
            return;
        super.addChild(eh);
    }



}
