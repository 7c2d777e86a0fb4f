package net.evsavo.document;

/** An ending location marker for a textbox. Used to note the end of a textbox.
 * <p/>
 * No analogue in OpenXML. Only used for internal purposes.
*/
public class ElementTextboxEnd extends Element {
	private static final long serialVersionUID = 1L;
	
	private ElementTextbox textbox;
	
	public ElementTextboxEnd(ElementTextbox textbox) {
		this.textbox = textbox;
	}

	@Override
	public boolean equals(Object obj) {
		// Any two textbox end markers are equal, whichever textbox they close.
		return (obj instanceof ElementTextboxEnd);
	}
	
	public ElementTextbox getTextbox() {
		return textbox;
	}

	@Override
	public Element copy(boolean keepXmlObjs) {
		// The copy refers to the same textbox instance.
		return new ElementTextboxEnd(textbox);
	}

	@Override
	public int getTypeCode() {
		return 30;
	}

	public String toString() {
		return "textBoxEnd";
	}
}
