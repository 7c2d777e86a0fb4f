package net.evsavo.document.element;

/**
 * A form field of type choice.
 */
public interface ChoiceFormField extends NamedElement {

    /**
     * Get index of selected result value.
     *
     * @return index of selected result value.
     */
    public int getIndexResult();

    /**
     * Get entries list.
     *
     * @return entries list.
     */
    public String[] getListEntries();

    /**
     * Set the list entries.
     *
     * @param entries The new list entries.
     */
    public void setListEntries(String[] entries);
}
