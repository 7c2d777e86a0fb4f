package net.evsavo.document;

import java.util.LinkedList;

/**
 * Processes PAGE fields (page number). Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldPage extends ElementFieldNumber {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	public ElementFieldPage(String cmd, LinkedList body) {
		super(cmd, body);
	}

	/**
	 * Create a copy of this field from its instruction; the body is not copied.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		// The copy re-parses cmd, so it gets the same \* format. Its body is null.
		return new ElementFieldPage(cmd, null);
	}

	/**
	 * The Field has been typed and formatted; set the result into the body.
	 *
   * @param data Data available to us that we might want to use.
   * @param rcStyle The RunStyle we will replace.
	 */
	public void setResult(FieldData data, ElementChar rcStyle) {
		// Shows the restart-adjusted page number from FieldData, formatted by this field's \*
		// switch.
		setResultText(formatNumber(data.getPageRestart()));
	}

	public String toString() {
		return "field-page" + "{" + super.toString() + "}";
	}
}
