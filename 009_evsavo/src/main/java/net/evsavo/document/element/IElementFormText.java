package net.evsavo.document.element;

/**
 * Text form field share these methods.
 * 
 */
public interface IElementFormText extends IElementForm {


  /** Used by getKind() to indicate this is one line and text should be text without \n. */
  static final int MODE_SINGLE = 0;

  /** Used by getKind() to indicate this is multi line and text should be treated as text with \n. */
  static final int MODE_MULTI = 1;

  /**
   * Returns the text value for this element as a string.
   *
   * @return the text value for this element as a string.
   */
   String getText2();

  /**
   * Replaces the text value for this element with text.
   *
   * @param text the text value for this element as a string.
   */
   void setText2(String text);

  /**
   * For form text fields (e.g. multi line text) this is the placeholder text.
   *
   * @return placeholder text; null if none.
   */
   String getPlaceholder();

  /**
   * Returns the maximum number of characters for forms text fields.
   * @return the maximum number of characters for forms text fields.
   */
   int getMaxLength();

  /**
   * Returns the default text of the field (the value to set the current text to if we should clear it).
   *
   * @return the default text of the field; null if none.
   */
   String getDefaultText();

  /**
   * Returns MODE_SINGLE for single line edit fields, MODE_MULTI for multi-lines.
   * @return MODE_SINGLE for single line edit fields, MODE_MULTI for multi-lines.
   */
   int getKind();
}
