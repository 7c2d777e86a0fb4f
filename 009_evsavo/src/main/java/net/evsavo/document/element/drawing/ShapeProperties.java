package net.evsavo.document.element.drawing;

/**
 * Shape properties: an optional body and an optional spacing.
 */
public class ShapeProperties implements BodyHolder {
	public static final int DEFAULT_SPACING = 10;

	private ChartHolder body;
	private Integer spacing;

	public ShapeProperties() { }

	public ShapeProperties(ShapeProperties other) {
		// The body goes into a new ChartHolder, while the spacing value is carried over as is.
		if (other.body != null)
			this.body = new ChartHolder(other.body);
		spacing = other.spacing;
	}

	public boolean hasSpacing() {
		return spacing != null;
	}

	/** The spacing.
	 *  @return the configured spacing, or 0 if none is configured.
	 */
	public int getSpacing() {
		// Returns 0 when absent, not DEFAULT_SPACING; use hasSpacing to tell them apart.
		return spacing != null ? spacing : 0;
	}

	/**
	 * Takes an int, so once the spacing is set it cannot be made absent again.
	 */
	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	@Override
	public boolean hasBody() {
		return body != null;
	}

	@Override
	public ChartHolder getBody() {
		return body;
	}

	@Override
	public void setBody(ChartHolder body) {
		this.body = body;
	}
}
