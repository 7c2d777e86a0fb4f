package net.evsavo.document.element;

/**
 * A form field of type text.
 */
public interface TextFormField extends NamedElement {

    /**
     * Get any default text (generally specified using the DEFAULT denoting field.
     *
     * @return any default text, or null.
     */
    public String getDefaultText();

    /**
     * Set the default text (generally specified using the DEFAULT denoting field.
     *
     * @param text new default text, or null.
     */
    public void setDefaultText(String text);

    /**
     * Get any max length (generally specified using the MAXLENGTH denoting field.
     *
     * @return any max length.
     */
    public int getMaxLength();
}
