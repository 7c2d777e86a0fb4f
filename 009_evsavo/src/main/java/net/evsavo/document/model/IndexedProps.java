/*
 * Element properties with an index and separate bold and italic flags.
 */
package net.evsavo.document.model;

public class IndexedProps extends BaseElementProps {
    public Integer index;
    public Boolean bold;
    public Boolean italic;
}
