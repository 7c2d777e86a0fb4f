package net.evsavo.format.htm;

/** Used by the reader to represent most HTML tags. This class is used internally by the parser.
 * It should not be necessary to use it in application code. */
abstract class LeafTag extends HtmlTag {

	/**
	 * Set only when the tree builder matches this closing tag to the container it closes;
	 * otherwise null.
	 */
	private ContainerTag parent;
	
    /** Leaf tags are created without a style. */
    protected LeafTag(String tagText) throws HtmlParseException {
        super(tagText, null);
    }

	public void setParent(ContainerTag parent) {
		this.parent = parent;
	}
	
	public ContainerTag getParent() {
		return parent;
	}

}
