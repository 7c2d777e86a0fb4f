/*
 * Comment tag that passes its text as the name and null as the parameters.
 */
package net.evsavo.format.htm;

class HtmlCommentTag extends HtmlTag
{

	public HtmlCommentTag(final String text, final String parameters) throws HtmlParseException
	{
		super(text, null);
	}
}
