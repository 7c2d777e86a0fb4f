/*
 * Base for tags that hand their attribute text unchanged to HtmlTag.
 */
package net.evsavo.format.htm;

abstract class AttributedTag extends HtmlTag {
    protected AttributedTag(String name, String attributeText) throws HtmlParseException {
        super(name, attributeText);
    }
}
