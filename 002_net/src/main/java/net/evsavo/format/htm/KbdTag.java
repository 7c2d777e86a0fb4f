/*
 * Parsed kbd element, a ContainerTag that is given its attribute string.
 */
package net.evsavo.format.htm;

class KbdTag extends ContainerTag {

    public KbdTag(String attrs) throws HtmlParseException {
        super("kbd", attrs);
    }

}
