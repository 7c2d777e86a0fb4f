/*
 * Start tag for ignored elements. It passes empty parameters, refuses every child, reports zero
 * children, a null child at any index and no attributes, so its whole content is dropped.
 */
package net.evsavo.format.htm;

class HtmlUnknownTag extends ContainerTag
{
	public HtmlUnknownTag(final String name) throws HtmlParseException
	{
		super(name, "");
	}

	public void addChild(final ElementHolder child)
	{
		// do nothing
	}

	public void removeChild(final int position)
	{
		// do nothing
	}

	public int childCount()
	{
		return 0;
	}

	public ElementHolder getChild(final int index)
	{
		return null;
	}

	public boolean hasAttribute(final String name)
	{
		return false;
	}
}
