package net.evsavo.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * Relationships are used to refer to parts in a package. For example, a word document (document part
 * /word/document.xml) contains a picture. In order for the part with the picture to be included when the
 * package is opened in word, the document part is related to an image part with a
 * <code>Relationship</code> where
 * <p>
 * source = /word/document.xml
 * <br> target = image;
 * <p>
 * Relationships may also point to external resources.
 * <p>
 * A
 * <code>Relationships</code> instance maintains a collection of
 * <code>Relationship</code> instances.
 */
@XmlRootElement(name = "Relationships")
public class Relationships extends BaseXmlProperty implements Serializable, Iterable<Relationship> {
    /**
     * Filled by JAXB on unmarshalling and by add, and read by findByType, findByTarget, equals and
     * hashCode.
     */
    @XmlElement(name = "Relationship")
    private List<Relationship> relationships;
    /**
     * The map that size, isEmpty, iteration, countByType and toXml read. It keeps one entry per
     * id, so a later relationship with the same id replaces the earlier one. Its order is HashMap
     * order, not insertion order.
     */
    private Map<String, Relationship> byId;

    /**
     * Every child element is read as a relationship; for a repeated id the last one wins.
     */
    public static Relationships fromXml(Element2 element) {
        Relationships relationships = new Relationships();
        for (Element2 rel : element.getChildren())
            relationships.add(Relationship.fromXml(rel));
        return relationships;
    }

    public Relationships() {
        relationships = new ArrayList<>();
        byId = new HashMap<>();
    }

    /**
     * The new instance holds the same Relationship objects as the source, not copies.
     */
    public Relationships(Relationships relationships) {
        this();
        addAll(relationships);
    }

    /**
     * Number of relationships.
     *
     * @return Number of relationships.
     */
    public int size() {
        return byId.size();
    }

    /**
     * Has a zero size.
     *
     * @return Empty.
     */
    public boolean isEmpty() {
        return byId.size() == 0;
    }

    /**
     * Number of relationships that have this type.
     *
     * @param type Given type.
     */
    public int countByType(String type) {
        int count = 0;
        for (Relationship relationship : this)
            if (relationship.getType().equals(type))
                ++count;
        return count;
    }

    /**
     * Creates and adds a relationship to the collection. Creates an id.
     *
     * @param type   Relationship type.
     * @param target Either relative (with respect to the location of this part) or absolute URI.
     */
    public Relationship createRelationship(String type, String target) {
        return addRelationship(null, type, target, Relationship.MODE_NONE);
    }

    /**
     * Creates and adds a relationship to the collection. Creates an id.
     *
     * @param type       Relationship type.
     * @param target     Either relative (with respect to the location of this part) or absolute URI.
     * @param targetMode Target mode.
     */
    public Relationship createRelationship(String type, String target, int targetMode) {
        return addRelationship(null, type, target, targetMode);
    }

    /**
     * Creates and adds a relationship to the collection.
     *
     * @param id         Relationship id. If null an id is created.
     * @param type       Relationship type.
     * @param target     Either relative (with respect to the location of this part) or absolute URI.
     * @param targetMode Target mode.
     */
    public Relationship addRelationship(String id, String type, String target, int targetMode) {
        // Generated ids count from the current size: with three relationships the new id is
        // "rId4". If that id is taken, the number is raised until the id is free.
        if (id == null) {
            int num = size() + 1;
            while (containsId("rId" + num))
                num++;
            id = "rId" + num;
        }
        Relationship relationship = new Relationship(id, type, target, targetMode);
        add(relationship);
        return relationship;
    }

    /**
     * Adds a relationship to this instance, replacing any relationship with the same id.
     */
    public void add(Relationship relationship) {
        relationships.remove(byId.put(relationship.getId(), relationship));
        relationships.add(relationship);
    }

    /**
     * Adds the relationships to this instance.
     */
    public void addAll(Relationships relationships) {
        for (Relationship relationship : relationships)
            add(relationship);
    }

    /**
     * True if this instance contains a relationship with this id.
     *
     * @param id Relationship id.
     */
    public boolean containsId(String id) {
        return byId.containsKey(id);
    }

    /**
     * Returns the relationship with this id.
     *
     * @param id Relationship id.
     * @return Relationship, or null if no relationship with this id.
     */
    public Relationship getById(String id) {
        return byId.get(id);
    }

    /**
     * Finds the first relationship with this type.
     *
     * @param type Type.
     * @return First relationship, or null if none.
     */
    public Relationship findByType(String type) {
        for (Relationship relationship : relationships)
            if (relationship.getType().equals(type))
                return relationship;
        return null;
    }

    /**
     * Finds the first relationship with this target.
     *
     * @param target Target.
     * @return First relationship, or null if none.
     */
    public Relationship findByTarget(String target) {
        for (Relationship relationship : relationships)
            if (relationship.getTarget().equals(target))
                return relationship;
        return null;
    }

    /**
     * Removes all relationships.
     */
    public void clear() {
        byId.clear();
        relationships.clear();
    }

    @Override
    public Iterator<Relationship> iterator() {
        return new RelationshipIterator();
    }

    private class RelationshipIterator implements Iterator {

        Iterator<Relationship> values;

        RelationshipIterator() {
            this.values = byId.values().iterator();
        }

        @Override
        public boolean hasNext() {
            return values.hasNext();
        }

        public Relationship nextRelationship() {
            return values.next();
        }

        @Override
        public void remove() {
            // Removal goes straight to byId.
            values.remove();
        }

        @Override
        public Object next() {
            return nextRelationship();
        }
    }

    public Element2 toXml() {
        Element2 element = new Element2("Relationships");

        element.addAttribute(new Attribute2("xmlns", Relationship.TYPE_RELATIONSHIPS_NS));

        // Children follow byId iteration order, which can differ from the order the relationships
        // were added.
        for (Relationship relationship : this)
            element.addChild(relationship.toXml());

        return element;
    }

    @Override
    public void afterUnmarshal(Unmarshaller unmarshaller, Object o) {
        for (Relationship relationship : relationships)
            byId.put(relationship.getId(), relationship);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that == null || getClass() != that.getClass())
            return false;

        Relationships otherRels = (Relationships) that;

        if (!relationships.equals(otherRels.relationships))
            return false;
        if (!byId.equals(otherRels.byId))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = relationships.hashCode();
        result = 31 * result + byId.hashCode();
        return result;
    }
}
