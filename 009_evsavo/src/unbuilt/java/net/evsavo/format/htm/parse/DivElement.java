/*
 * Container for div that carries two independent layout flags, inline and block. Both start false,
 * and nothing here keeps them exclusive: setting one never clears the other. A div can therefore
 * be marked as neither, either or both, and callers decide what each combination means. Apart from
 * these flags it behaves like any ContainerElement, keeping text and element children alike.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;div&gt; element.
 */
class DivElement extends ContainerElement {

	/**
	 * A value indicating whether the element is inline.
	 */
	private boolean inline = false;

	/**
	 * A value indicating whether the element is a block.
	 */
	private boolean block = false;

	/**
	 * Initializes a new instance of the {@code DivElement} class.
	 * @param owner a {@code String} that specifies the owner.
	 */
	public DivElement(String owner) {
		super("div", owner);
	}

	/**
	 * Gets a value indicating whether the div command is an inline element.
	 * @return a {@code boolean} indicating whether the div is inline. A value 
	 *  of {@code true} indicates that it is; a value of {@code false} 
	 *  indicates that it is not.
	 */
	public boolean isInline() {
		return this.inline;
	}

	/**
	 * Sets a value indicating whether the div command is inline.
	 */
	public void setInline(boolean inline) {
		this.inline = inline;
	}

	/**
	 * Gets a value indicating whether the div command is a block element.
	 * @return a {@code boolean} indicating whether the div is a block. A value 
	 *  of {@code true} indicates that it is; a value of {@code false} 
	 *  indicates that it is not.
	 */
	public boolean isBlock() {
		return this.block;
	}

	/**
	 * Sets a value indicating whether the div command is a block.
	 */
	public void setBlock(boolean block) {
		this.block = block;
	}
}
