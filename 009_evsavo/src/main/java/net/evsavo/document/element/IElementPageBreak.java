package net.evsavo.document.element;

/**
 * Elements that are linked to a previous and a next page break element.
 * 
 */
public interface IElementPageBreak {


    /**
     * return the previous page break this block is associated with or null if does not belong to a block.
     * @return the previous page break this block is associated with or null.
     */
     Element getPreviousPageBreak();

    
    
    /**
     * Set the previous page break this block is associated with or null if does not belong to a block.
     * @param previousBreak the previous page break this block is associated with or null.
     */
     void setPreviousPageBreak(Element previousBreak);

    
    /**
     * return the next page break this block is associated with or null if does not belong to a block.
     * @return the next page break this block is associated with or null
     */
     Element getNextPageBreak();

    /**
     * Set the next page break this block is associated with or null if does not belong to a block.
     * @param nextBreak the next page break this block is associated with or null
     */
     void setNextPageBreak(Element nextBreak);

}
