/*
 * Closing marker for an ElementChoice, made by its createElementEnd and returning that choice from
 * getStartElement.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * End of Choice.
 */
public class ElementChoiceEnd extends ElementPsuedoEnd {
    private ElementChoice choice;

    public ElementChoiceEnd(ElementChoice choice) {
        this.choice = choice;
    }

    public ElementChoiceEnd(ElementChoiceEnd element) {
        super(element);

        choice = element.choice;
    }

    @Override
    public ElementChoiceEnd duplicate(int paragraph, int level) {
        // paragraph and level are ignored, and the copy points to the same choice.
        return new ElementChoiceEnd(this);
    }

    @Override
    public Element getStartElement() {
        return choice;
    }

    @Override
    public boolean equals(Object elem) {
        // Equality depends only on the class, not on which choice is referenced.
        return elem instanceof ElementChoiceEnd;

    }

    @Override
    public int getType() {
        return TYPE_CHOICE_END;
    }

    @Override
    public String toString() {
        return "choiceEnd";
    }
}
