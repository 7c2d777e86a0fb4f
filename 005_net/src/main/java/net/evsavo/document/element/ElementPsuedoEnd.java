package net.evsavo.document.element;

/**
 * An ElementPsuedoEnd represents the end html tag (&lt;/P&gt;, &lt;/TD&gt;, &lt;/TABLE&gt;) without any the data content
 * (such as ElementText or TABLE).
 */
public abstract class ElementPsuedoEnd extends Element {
    /**
     * Constructs an empty ElementPsuedo. type not known until later.
     */
    protected ElementPsuedoEnd() {
        super();
    }

    /**
     * Constructs a copy of the element given.
     *
     * @param elem the element to copy.
     */
    protected ElementPsuedoEnd(final Element elem) {
        // Accepts any Element as the source, not only another ElementPsuedoEnd.
        super(elem);
    }


    /**
     * The Element that we are the end of.
     *
     * @return the element start with the beginning of the PsuedoEnd.
     */
    public abstract Element getStartElement();


}
