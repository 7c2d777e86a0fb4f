package net.evsavo.format.htm;

/**
 * A class which has an embedded element.
 */
abstract class ElementHolder
{
    /**
     * Stays null until setElement is called.
     */
    private ContainerTag element;

    public ElementHolder()
    {

    }

    /**
     * Gets the embedded element.
     */
    public ContainerTag getElement()
    {
        return element;
    }

    /**
     * Sets the embedded element
     */
    public void setElement(ContainerTag item)
    {
        element = item;
    }
}
