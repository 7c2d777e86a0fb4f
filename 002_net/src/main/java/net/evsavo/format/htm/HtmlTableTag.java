/*
 * Table start tag whose addChild drops TextNode children, so text placed directly inside a table
 * is discarded while all other children go to ContainerTag.
 */
package net.evsavo.format.htm;

class HtmlTableTag extends ContainerTag
{
	public HtmlTableTag(final String parameters) throws HtmlParseException
	{
		super("table", parameters);
	}

	public void addChild(final ElementHolder child)
	{
		if (child instanceof TextNode)
			return;
		super.addChild(child);
	}
}
