/*
 * Models an alternate-content element whose list body is expected to hold a choice element at
 * index 0 and a fallback element at index 1. addChoice and addFallback append in call order, so
 * the choice must be added first for the getters' casts to hold. getChoice and getFallback repair
 * a short body by reporting through Diagnostics and appending the missing parts. Each element
 * pairs with a new ElementAlternateContentEnd marker.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.model.ListBodyProps;
import net.evsavo.env.Diagnostics;

public class ElementAlternateContent extends Element implements IElementBody {
    private ListBody body;

    public ElementAlternateContent() {
        this.body = new ListBody(this);
    }

    public ElementAlternateContent(ElementAlternateContent element, int offset) {
        super(element);
        // The body is rebuilt through copyBody at the given offset and belongs to the new element
        // rather than being shared.
        this.body = copyBody(this, element.body, offset);
    }

    public ElementAlternateContent copyAt(int end, int offset) {
        // The end argument is ignored; only offset affects the copy.
        return new ElementAlternateContent(this, offset);
    }

    @Override
    public Element getPairedElement() {
        return new ElementAlternateContentEnd(this);
    }

    @Override
    public int getType() {
        return 39;
    }

    public ElementChoice addChoice() {
        ElementChoice choice = new ElementChoice();
        this.body.addLinked(choice);
        return choice;
    }

    public ElementFallback addFallback() {
        ElementFallback fallback = new ElementFallback();
        this.body.addLinked(fallback);
        return fallback;
    }

    public ElementChoice getChoice() {
        // An empty body is reported and given a new choice, which is then returned.
        if (this.body.size() == 0) {
            Diagnostics.reportUnexpected();
            ElementChoice choice = this.addChoice();
            return choice;
        }
        ElementChoice choice = (ElementChoice)this.body.first();
        return choice;
    }

    public ElementFallback getFallback() {
        // Example: with an empty body a choice is added first, leaving size 1, so the next check
        // also reports and then adds and returns a new fallback.
        if (this.body.size() == 0) {
            Diagnostics.reportUnexpected();
            this.addChoice();
        }
        if (this.body.size() == 1) {
            Diagnostics.reportUnexpected();
            ElementFallback fallback = this.addFallback();
            return fallback;
        }
        // Assumes the element at index 1 is a fallback; any other element there makes the cast
        // throw.
        ElementFallback fallback = (ElementFallback)this.body.get(1);
        return fallback;
    }

    @Override
    public ListBody getListBody() {
        return this.body;
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public String queryableName() {
        return "altcontents";
    }

    public ElementAlternateContent(ListBodyProps props) {
        super(props);
        this.body = new ListBody(this);
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
