package net.evsavo.document.element;

/**
 * Interface for objects that need to link to next / previous page.
 */
public interface PageLinks {

    /**
     * Get previous page of this paragraph (on drawn pages).
     *
     * @return previous page of this paragraph, or null if none.
     */
    public Element getPreviousPage();

    /**
     * Set previous page of this paragraph (on drawn pages).
     *
     * @param prev previous page of this paragraph, or null.
     */
    public void setPreviousPage(Element prev);


    /**
     * Get next page of this paragraph (on drawn pages).
     *
     * @return next page of this paragraph.
     */
    public Element getNextPage();

    /**
     * Set next page of this paragraph (on drawn pages).
     *
     * @param next next page of this paragraph, or null.
     */
    public void setNextPage(Element next);

}
