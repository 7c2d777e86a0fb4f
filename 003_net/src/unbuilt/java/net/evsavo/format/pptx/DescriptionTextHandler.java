/*
 * Appends each attribute value to the document header's description, so repeated values accumulate
 * in arrival order.
 */
package net.evsavo.format.pptx;

class DescriptionTextHandler extends ElementHandler
{
    @Override
    public void handleAttribute (PptxParser p, String name, String value)
    {
        p.document.getHeader().setDescription(p.document.getHeader().getDescription() + value);
    }
}
