package net.evsavo.document.element.word;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.env.DebugTrace;

/**
 * Element for alternate content blocks.
 */
public class ElementAlternateContent extends Element implements ElementContainer {
    /**
     * Holds the choice at index 0 and an optional fallback at index 1.
     */
    private ElementList body;

    public ElementAlternateContent() {
        body = new ElementList();
    }

    public ElementAlternateContent(ElementAlternateContent element, int level) {
        super(element);

        // The body is copied per level.
        body = copyBody(element.body, level);
    }

    @Override
    public ElementAlternateContent duplicate(int paragraph, int level) {
        return new ElementAlternateContent(this, level);
    }

    @Override
    public Element createElementEnd() {
        return new ElementAlternateContentEnd(this);
    }

    @Override
    public int getType() {
        return TYPE_ALTERNATE_CONTENT;
    }

    /**
     * Appends to the body. getChoice() and getFallback() read by position, so the choice must be
     * added before the fallback.
     */
    public ElementChoice addChoice() {
        ElementChoice ret = new ElementChoice();
        body.addLinked(ret);
        return ret;
    }


    public ElementFallback addFallback() {
        ElementFallback ret = new ElementFallback();
        body.addLinked(ret);
        return ret;
    }


    /**
     * @return the first choice object in the list; one is added if none is defined.
     */
    public ElementChoice getChoice() {
        if (body.size() == 0) {
            // should have a choice
            DebugTrace.trace();
            return addChoice();
        }
        return (ElementChoice) body.getFirstElement();

    }

    /**
     * @return the fallback object in the list; one is added if none is defined.
     */
    public ElementFallback getFallback() {
        // Ensures a choice sits at index 0 first, so that a fallback added next lands at index 1.
        if (body.size() == 0) {
            // should have choice
            DebugTrace.trace();
            addChoice();
        }

        if (body.size() == 1) {
            // optional fallback
            DebugTrace.trace();
            return addFallback();
        }

        // always the second entry
        return (ElementFallback) body.get(1);
    }

    @Override
    public ElementList getElementBody() {
        return body;
    }

    public boolean isDynamic() {
        return false;
    }     
}
