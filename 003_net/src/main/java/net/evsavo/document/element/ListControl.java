package net.evsavo.document.element;

/**
 * Content controls that provide a list box (drop down lists and combo box) of a list of choices.
 */
public interface ListControl extends NamedElement {


    /**
     * Get the index in list of the chosen result (result of user choice or default). returns -1 if there is none (empty item).
     */
    public int getIndexResult();

    /**
     * Get the list entries.
     */
    public String[] getListEntries();

    /**
     * Set the list entries.
     */
    public void setListEntries(String[] s);

}
