/*
 * Keeps OpenXML relationships in a map keyed by id, built either empty, as a copy of another part,
 * or from the child elements of a relationships XML element. New entries either carry their own id
 * or get the first free "rId" number counting up from size plus one. generateOpenXML writes every
 * entry back out as children of one Relationships element. Both writing and iteration follow the
 * HashMap's value order, not the order entries were added.
 */
package net.evsavo.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * Retains the relationships defined in OpenXML documents. Includes methods to support reading,
 * modification of and writing out the OpenXML.
 */
public class RelationshipsPart implements Iterable, Serializable {
    /**
     * Each id maps to one Relationship, so adding a second entry with the same id replaces the
     * first.
     */
    private Map relationships;	// Relationship keyed by ID

    public static RelationshipsPart fromOpenXML(Element2 xml) {
        RelationshipsPart relationships = new RelationshipsPart();
        // Every child is cast to Element2 and turned into a Relationship; children with the same
        // id leave only the last one read.
        ArrayList elements = xml.getChildren();
        for (Iterator i = elements.iterator(); i.hasNext();) {
            Element2 element = (Element2) i.next();
            relationships.addRelationship( Relationship.fromXml(element) );
        }
        return relationships;
    }

    public RelationshipsPart() {
        relationships = new HashMap();
    }

    public RelationshipsPart( RelationshipsPart relationshipsIn ) {
        // Adds the same Relationship objects as the source, so the two parts share them.
        relationships = new HashMap();
        addAllRelationships( relationshipsIn );
    }

    public int size() {
        return relationships.size();
    }

    public boolean isEmpty() {
        return (relationships.size() == 0);
    }

    /**
     * Walks every entry and counts only exact string matches on the type.
     */
    public int getCountOfType(String type) {
        int count = 0;
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            Relationship relationship = (Relationship) iterator.next();
            if (relationship.getType().equals(type))
                count++;
        }
        return count;
    }

    public Relationship addRelationship(String type, String target) {
        return addRelationship(null, type, target, Relationship.MODE_NONE);
    }

    public Relationship addRelationship(String type, String target, int mode) {
        return addRelationship(null, type, target, mode);
    }

    public Relationship addRelationship(String id, String type, String target, int mode) {
        // Generated ids follow the current count: with three entries the new id is "rId4",
        // or the next higher number when that id is already taken.
        if (id == null) {
            // The count only seeds the search: with ids rId1 and rId3, size 2 gives n = 3, which
            // is taken, so the new id is rId4.
            int n = size() + 1;
            while (containsRelationship("rId" + n))
                n++;
            id = "rId" + n;
        }
        Relationship relationship = new Relationship(id, type, target, mode);
        addRelationship(relationship);
        return relationship;
    }

    public void addRelationship(Relationship relationship) {
        // Replacing an entry with an existing id leaves size unchanged.
        relationships.put(relationship.getId(), relationship);
    }

    public void addAllRelationships( RelationshipsPart relationshipsIn ) {
        for (Iterator iterator = relationshipsIn.iterator(); iterator.hasNext();) {
            Relationship relationship = (Relationship) iterator.next();
            // Entries whose ids already exist here are overwritten by the incoming ones.
            addRelationship( relationship );
        }
    }

    public boolean containsRelationship(String id) {
        return relationships.containsKey(id);
    }

    /**
     * Returns null when no entry has this id.
     */
    public Relationship getRelationship(String id) {
        return (Relationship) relationships.get(id);
    }

    public void clear() {
        relationships.clear();
    }

    public Iterator iterator() {
        return new RelationshipIterator();
    }

    public Element2 generateOpenXML() {
        Element2 relsent = new Element2("Relationships");
        // Declares the package relationships namespace on the root element.
        relsent.addAttribute(new Attribute2("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships"));
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            Relationship relationship = (Relationship) iterator.next();
            relsent.addChild(relationship.toXml());
        }
        return relsent;
    }

    /**
     * Wraps the map's values iterator, so remove deletes the relationship from this part.
     */
    private class RelationshipIterator implements Iterator {
        Iterator valuesIterator;

        RelationshipIterator() {
            valuesIterator = relationships.values().iterator();
        }

        public boolean hasNext() {
            return valuesIterator.hasNext();
        }

        public Relationship next() {
            return (Relationship) valuesIterator.next();
        }

        public void remove() {
            valuesIterator.remove();
        }
    }
}
