/*
 * Models a choice branch of alternate content: a list body of child elements, a requires string, a
 * prefix and a map of relationships keyed by id. A Relationship records an id and a target, plus
 * either an unpositioned kind or a kind with an explicit position. isWordprocessingDrawing tests
 * the requires string for two exact values. Copies rebuild the body at an offset and copy the
 * relationship map, and each choice pairs with a new ElementChoiceEnd marker.
 */
package net.evsavo.document.element.word;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.model.ListItemProps;

public class ElementChoice extends Element implements IElementBody {
    /**
     * Fixed once built: the two-argument constructor sets kind 2 and position -1, and the
     * three-argument one sets kind 1 and the given position.
     */
    static public class Relationship {
        private String id;
        private String target;
        private int kind;
        private int position;

        public String getId() {
            return this.id;
        }

        public String getTarget() {
            return this.target;
        }

        public int getKind() {
            return this.kind;
        }

        public int getPosition() {
            return this.position;
        }

        public Relationship(String id, String target) {
            this.id = id;
            this.target = target;
            this.kind = 2;
            this.position = -1;
        }

        public Relationship(String id, String target, int position) {
            this.id = id;
            this.target = target;
            this.kind = 1;
            this.position = position;
        }
    }

    private String requires;
    private ListBody body;
    private String prefix;
    private Map<String, Relationship> relationships;

    public ElementChoice() {
        this.requires = "";
        this.body = new ListBody(this);
        this.prefix = "";
        this.relationships = new HashMap<String, Relationship>();
    }

    public ElementChoice(ElementChoice choice, int offset) {
        super(choice);
        this.body = copyBody(this, choice.body, offset);
        this.requires = choice.requires;
        this.prefix = choice.prefix;
        // The map is new, but the Relationship values are the same objects; a null map stays null.
        this.relationships = choice.relationships == null ? null
                : new HashMap<String, Relationship>(choice.relationships);
    }

    public ElementChoice copyAt(int size, int offset) {
        return new ElementChoice(this, offset);
    }

    @Override
    public Element getPairedElement() {
        return new ElementChoiceEnd(this);
    }

    public void addRelationship(String id, Relationship relationship) {
        // A repeated id replaces the earlier relationship.
        this.relationships.put(id, relationship);
    }

    public Map<String, Relationship> getRelationships() {
        return this.relationships;
    }

    public String getRequires() {
        return this.requires;
    }

    public void setRequires(String requires) {
        this.requires = requires;
    }

    public boolean isWordprocessingDrawing() {
        // Matching is exact and case-sensitive; a null requires string gives false because the
        // literal is the receiver of equals.
        return "wpg".equals(this.requires) || "wps".equals(this.requires);
    }

    @Override
    public int getType() {
        return 41;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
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
        return "choice";
    }

    /**
     * Fields whose props are null stay null here, unlike the no-argument constructor, which sets
     * empty strings and an empty map; props.attributes is used as is, not copied.
     */
    public ElementChoice(ListItemProps props) {
        super(props);
        if (props.label != null) {
            this.requires = props.label;
        }
        if (props.numberText != null) {
            this.prefix = props.numberText;
        }
        if (props.attributes != null) {
            this.relationships = props.attributes;
        }
        this.body = new ListBody(this);
    }

    @Override
    public Element duplicate(int position, int offset) {
        return this.copyAt(position, offset);
    }
}
