package net.evsavo.format;

/**
 * Base class of parts.
 */
public abstract class PartBase extends OpenXmlFormat {

    /**
     * Set the index number of this part.
     * @param index Index number.
     */
    public abstract void setIndex(int index);

    /**
     * Every concrete part must implement both setIndex and reset.
     */
    public abstract void reset();
}
