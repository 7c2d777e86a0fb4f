/*
 * Marks the end of a choice element and returns that choice as its paired element.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.ChoiceHolder;

public class ElementChoiceEnd
        extends ElementPsuedoEnd {
    private ElementChoice start;

    public ElementChoiceEnd(ElementChoice element) {
        this.start = element;
    }

    public ElementChoiceEnd(ElementChoiceEnd element) {
        super(element);
        this.start = element.start;
    }

    public ElementChoiceEnd copyAt(int size, int offset) {
        // Both arguments are ignored; the copy shares the same start choice.
        return new ElementChoiceEnd(this);
    }

    @Override
    public Element getPairedElement() {
        return this.start;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two choice end markers compare equal, regardless of which choice they close.
        return obj instanceof ElementChoiceEnd;
    }

    @Override
    public int getType() {
        return 42;
    }

    @Override
    public String toString() {
        return "choiceEnd";
    }

    public ElementChoiceEnd(ChoiceHolder props) {
        super(props);
        // Without a choice in the holder, start stays null.
        if (props.choice != null) {
            this.start = props.choice;
        }
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
