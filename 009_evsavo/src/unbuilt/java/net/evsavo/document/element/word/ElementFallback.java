/*
 * Models the fallback branch of alternate content: a list body of child elements, a name, and a
 * map of relationships keyed by id that holds ElementChoice.Relationship records. Like
 * ElementChoice, it copies its body at an offset and copies its relationship map. Each fallback
 * pairs with a new ElementFallbackEnd marker.
 */
package net.evsavo.document.element.word;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.model.BodyTextProps;

public class ElementFallback extends Element implements IElementBody {
    private ListBody body;
    private String name;
    private Map<String, ElementChoice.Relationship> relationships;

    public ElementFallback() {
        this.body = new ListBody(this);
        this.name = "";
        this.relationships = new HashMap<String, ElementChoice.Relationship>();
    }

    public ElementFallback(ElementFallback element, int offset) {
        super(element);
        this.body = copyBody(this, element.body, offset);
        this.name = element.name;
        // Relationship values are shared with the source; only the map is new, and a null map
        // stays null.
        this.relationships = element.relationships == null ? null
                : new HashMap<String, ElementChoice.Relationship>(element.relationships);
    }

    public ElementFallback copyAt(int size, int offset) {
        return new ElementFallback(this, offset);
    }

    @Override
    public Element getPairedElement() {
        return new ElementFallbackEnd(this);
    }

    @Override
    public int getType() {
        return 43;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ListBody getListBody() {
        return this.body;
    }

    @Override
    public boolean hasContent() {
        return false;
    }

    public void addRelationship(String id, ElementChoice.Relationship relationship) {
        // A repeated id replaces the previous entry.
        this.relationships.put(id, relationship);
    }

    public Map<String, ElementChoice.Relationship> getRelationships() {
        return this.relationships;
    }

    @Override
    public String queryableName() {
        return "fallback";
    }

    public ElementFallback(BodyTextProps props) {
        super(props);
        // Only the name is taken from props; relationships stays null in this constructor, unlike
        // the no-argument one, and name stays null when props.text is null.
        if (props.text != null) {
            this.name = props.text;
        }
        this.body = new ListBody(this);
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
