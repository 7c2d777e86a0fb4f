/*
 * Row start tag whose addChild drops TextNode children, so text placed directly inside a row is
 * discarded while all other children go to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlTrTag extends ContainerTag
{
	public HtmlTrTag(final String parameters) throws HtmlParseException
	{
		super("tr", parameters);
	}

	public void addChild(final ElementHolder child)
	{
		if (child instanceof TextNode)
			return;
		super.addChild(child);
	}
}
