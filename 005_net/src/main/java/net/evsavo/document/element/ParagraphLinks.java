package net.evsavo.document.element;

/**
 * Interface for objects that need to be told if objects in other paragraphs reference then.
 */
public interface ParagraphLinks {

    /**
     * Set whether another object in a preceeding paragraph references this one.
     *
     * @param inPrev If another object in a preceeding paragraph references this one.
     */
    public void setInPrevPara(boolean inPrev);

    /**
     * Set whether another object in a following paragraph references this one.
     *
     * @param inNext If another object in a following paragraph references this one.
     */
    public void setInNextPara(boolean inNext);

}
