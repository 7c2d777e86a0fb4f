package net.evsavo.document;

/**
 * Used as a base class for a line of content and its metrics.
 *
 * @no.doc.part Elements
 */
public abstract class ElementLine extends Element {
	private static final long serialVersionUID = 1L;

  private int ascent = 0;
  private int descent = 0;
  private int leading = 0;
  /** Width of the text in the line. */
  private int textWidth = 0;
  /** Width of a space in the line. */
  private int spaceWidth = 0;

  /**
   * Reset all the line metrics to 0.
   */
  public void resetContentMetrics () {
		// Clears all five metrics. resetFormatting clears only the two widths.
		ascent = 0;
		descent = 0;
		leading = 0;
		textWidth = 0;
    spaceWidth = 0;    
  }

  /**
   * Copies all five metrics, so equals against el holds afterwards.
   */
  public void assign (ElementLine el) {
		ascent = el.ascent;
		descent = el.descent;
		leading = el.leading;
		textWidth = el.textWidth;
		spaceWidth = el.spaceWidth;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   *
   * @param obj the reference object with which to compare.
   * @return true if this object is the same as the obj argument; false otherwise.
   */
  public boolean equals(Object obj) {
    // Compares only the five metrics. Two instances of different subclasses with the same values
    // are equal.
    if (!(obj instanceof ElementLine))
      return false;

    ElementLine el = (ElementLine) obj;

    if (el.ascent != ascent)
      return false;
    if (el.descent != descent)
      return false;
    if (el.leading != leading)
      return false;
    if (el.textWidth != textWidth)
      return false;
    if (el.spaceWidth != spaceWidth)
      return false;

    return true;
  } // equals

  /**
   * Get a hashCode for this object.
   *
   * @return a hashCode for this object.
   */
  public int hashCode () {
    // XOR of the same five fields that equals compares, so equal lines hash alike. Equal values
    // cancel, so ascent 5 and descent 5 with the rest 0 gives 0.
    return ascent ^ descent ^ leading ^ textWidth ^ spaceWidth;
  }

	public void resetFormatting() {
		// ascent, descent and leading survive this reset.
		super.resetFormatting();
		textWidth = 0;
		spaceWidth = 0;
	}

  /** Set the ascent of the line. */
  public void setAscent(int ascent) {
    this.ascent = ascent;
  }

  /** Get the ascent of the line. */
  public int getAscent() {
    return ascent;
  }

  /** Set the descent of the line. */
  public void setDescent(int descent) {
    this.descent = descent;
  }

  /** Get the descent of the line. */
  public int getDescent() {
    return descent;
  }

  /** Set the leading of the line. */
  public void setLeading(int leading) {
    this.leading = leading;
  }

  /** Get the leading of the line. */
  public int getLeading() {
    return leading;
  }

  /**
   * Set the width of the text in this line.
   *
   * @param w the width
   */
  public void setTextWidth(int w) {
    textWidth = w;
  }

  /**
   * Width of the text in this line.
   *
   * @return the width
   */
  public int getTextWidth() {
    return textWidth;
  } // getTextWidth

  public int getSpaceWidth () {
    return spaceWidth;
  }

  public void setSpaceWidth (int spaceWidth) {
    this.spaceWidth = spaceWidth;
  }

  /**
   * Get the height of the text in the line.
   *
   * @return ascent + descent + leading.
   */
  public int getTextHeight () {
    // For example, ascent 12, descent 4 and leading 2 give 18.
    return ascent + descent + leading;
  } // getTextHeight

  public String toString() {
    // spaceWidth is not included in this text.
    return "as:" + ascent + ",de:" + descent + ",ld:" + leading + ",wid:" + textWidth;
  }
}
