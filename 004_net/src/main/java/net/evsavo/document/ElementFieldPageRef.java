package net.evsavo.document;

import java.util.LinkedList;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/**
 * Processes PAGEREF fields. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldPageRef extends ElementField {
	private String name;
	private boolean hyperlink = false;
  private int paraRef;  // paragraph where the bookmark is
	private static final long serialVersionUID = 1L;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	public ElementFieldPageRef(String cmd, LinkedList body) {
		super(cmd, body);

		String[] opts = parseOptions(cmd);
		// Index 0 is the field name and is skipped. \p is accepted but has no effect. Any other
		// option is the bookmark name, and the asserts require exactly one.
		for (int i = 1; i < opts.length; i++) {
			if (opts[i].equals("\\p")) {
        DebugTrap.check();
      }
			else if (opts[i].equals("\\h"))
				hyperlink = true;
			else {
				AssertException._assert(name == null);
				name = opts[i];
			}
		}
		AssertException._assert(name != null);
	}

	/**
	 * Create a copy of this field from its instruction and paragraph reference; the body is not copied.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		// paraRef is set by hand because the constructor only rebuilds name and hyperlink from
		// cmd.
		ElementFieldPageRef e = new ElementFieldPageRef(cmd, null);
    e.paraRef = paraRef;
		return e;
	} // copy


	public String getName() {
		return name;
	}

	public boolean isHyperlink() {
		return hyperlink;
	}

	/**
	 * Set the page number shown by the field.
	 *
	 * @param pageNum The page number.
	 */
	public void setPageNum(int pageNum) {
		// Always plain Arabic digits. No \* format is applied to a page reference.
		setResultText(Integer.toString(pageNum));
	}

  public int getParaRef () {
    return paraRef;
  }
  
  public void setParaRef (int paraId) {
    paraRef = paraId;
  }

	public boolean isDynamic() {
		return true;
	}

	public String toString() {
		return "field-pageref" + "{" + super.toString() + ",name:" + name + "}";
	}
}
