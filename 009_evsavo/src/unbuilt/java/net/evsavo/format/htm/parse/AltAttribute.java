package net.evsavo.format.htm.parse;

/**
 * An HTML attribute representing "alt" (alternate text to be displayed for object
 *  like applet or img. that cannot be shown.).
 *
 */
class AltAttribute extends HtmlAttribute
{
    public AltAttribute(String quantity, HtmlElement2 parent)
    {
        // The attribute name is fixed; quantity is the alternate text itself.
        super("alt", quantity, parent);
    }
   
}
