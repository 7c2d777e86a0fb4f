package net.evsavo.format.htm;

/**
 * <code>ImgSrcAttribute</code> represents an image 'src' attribute.
 */
class ImgSrcAttribute  extends Attribute2 {

	/**
	 * The attribute name is fixed to "src"; the value and owning tag go to Attribute2.
	 */
	public ImgSrcAttribute( final String value, final HtmlTag htmlTag ) throws HtmlParseException {
		super("src", value, htmlTag );
	}
}
