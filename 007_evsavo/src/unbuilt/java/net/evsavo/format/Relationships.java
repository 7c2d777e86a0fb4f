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
import net.evsavo.env.Trap;
import net.evsavo.util.xml.XmlAttr;
import net.evsavo.util.xml.XmlNode;

/**
 * A set of package relationships, keyed by relationship ID.
 */
@XmlRootElement(name = "Relationships")
public class Relationships extends BaseXmlProperty implements Serializable, Iterable<Relationship> {

    /**
     * relationshipList is filled by JAXB and read by findByType, findByTarget and findByTargetEnd.
     * relationshipsById backs size, ID lookup, iteration and toNode, and register() adds to both
     * the list and the map.
     */
    @XmlElement(name = "Relationship")
    private List<Relationship> relationshipList = new ArrayList<Relationship>();
    private Map<String, Relationship> relationshipsById = new HashMap<String, Relationship>();

    /**
     * Every child node is parsed as a Relationship. A repeated Id replaces the earlier entry, so
     * size() counts distinct IDs.
     */
    public static Relationships parseRelationships(XmlNode ndRelationshipsRoot) {
        Relationships relationships = new Relationships();
        for (XmlNode ndRelationship : ndRelationshipsRoot.getChildren()) {
            relationships.register(Relationship.parseRelationship(ndRelationship));
        }
        return relationships;
    }

    /**
     * Default constructor
     */
    public Relationships() {
    }

    /**
     * Copy constructor
     */
    public Relationships(Relationships src) {
        // Registers the same Relationship instances, not copies, so setTargetPath on one is seen
        // through both sets. Both the list and the ID map of the new set are filled.
        registerAll(src);
    }

    /**
     * @return number of Relationshipes in this list
     */
    public int size() {
        return relationshipsById.size();
    }


    /**
     * @return true if list is empty (size() == 0)
     */
    public boolean isEmpty() {
        return relationshipsById.size() == 0;
    }

    /**
     * Returns count of relationships by type
     *
     * @param type URI for relationship type
     * @return count
     */
    public int countByType(String type) {
        // Counts over the ID map, so a relationship replaced by a later one with the same ID is
        // not counted.
        int count = 0;
        for (Iterator<Relationship> iter = iterator(); iter.hasNext(); ) {
            Relationship rel = iter.next();
            if (rel.getRelationshipType().equals(type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds relationship with unspecified mode using an automatic Relationship ID.
     */
    public Relationship addRelationship(String type, String target) {
        return addRelationshipWithId(null, type, target, Relationship.MODE_UNSPECIFIED);
    }

    /**
     * Adds relationship using an automatic Relationship ID. Mode is set to Relationship.MODE_INTERNAL or
     * Relationship.MODE_EXTERNAL.
     */
    public Relationship addRelationshipWithMode(String type, String target, int targetMode) {
        return addRelationshipWithId(null, type, target, targetMode);
    }

    /**
     * Adds a relationship.
     *
     * @param id   ID to assign to relationship (e.g. "rId1"), if null then "rId" followed by the first
     *             free number from (size() + 1) is used.
     * @param type Relationship type URI
     * @param target Target URI
     * @param targetMode Target mode (Relationship.MODE_XXX)
     * @return newly created Relationship
     */
    public Relationship addRelationshipWithId(String id, String type, String target, int targetMode) {
        if (id == null) {
            // With three relationships registered, the new ID is "rId4". If that ID is already
            // present, the number is raised until the ID is free.
            int num = size() + 1;
            id = "rId" + num;
            while (containsId(id)) {
                num++;
                id = "rId" + num;
            }
        }
        Relationship rel = new Relationship(id, type, target, targetMode);
        register(rel);
        return rel;
    }

    /**
     * Registers a relationship, and replaces any by the same ID.
     *
     * @param rel Relationship to register
     */
    public void register(Relationship rel) {
        Relationship old = relationshipsById.put(rel.getRelationshipId(), rel);
        if (old != null) {
            relationshipList.remove(old);
        }
        relationshipList.add(rel);
    }

    public void registerAll(Relationships src) {
        for (Iterator<Relationship> iter = src.iterator(); iter.hasNext(); ) {
            Relationship rel = iter.next();
            register(rel);
        }
    }

    /**
     * @return true if list includes specified Relationship ID
     */
    public boolean containsId(String id) {
        return (relationshipsById.containsKey(id));
    }

    /**
     * @return Relationship with specified Relationship ID or null if not in list
     */
    public Relationship getById(String id) {
        return relationshipsById.get(id);
    }

    /**
     * @return first Relationship with specified relationship type URI or null if none in list
     */
    public Relationship findByType(String type) {
        for (Relationship relOn : relationshipList) {
            if (relOn.getRelationshipType().equals(type))
                return relOn;
        }
        return null;
    }

    /**
     * @return first Relationship with specified target or null if none in list
     */
    public Relationship findByTarget(String target) {
        for (Relationship relOn : relationshipList) {
            if (relOn.getTargetPath().equals(target))
                return relOn;
        }
        return null;
    }

    /**
     * @return first Relationship whose target path ends with target, where the preceding character (if any
     * beyond the first) is "/", or null if none in list.
     */
    public Relationship findByTargetEnd(String target) {
        // Separators are turned into "/" and whitespace trimmed on both sides before comparing.
        // For target "image1.png" against "/word/media/image1.png", pos = 22 - 10 - 1 = 11, which
        // is '/', so it matches. pos is -1 for an exact match and 0 when one character comes
        // before the target; both are accepted without looking at that character. A match not
        // preceded by '/' is passed over and the search goes on.
        target = target.replace("\\", "/").trim();
        for (Relationship relOn : relationshipList) {
            String relTarget = relOn.getTargetPath().replace("\\", "/").trim();
            if (relTarget.endsWith(target)) {
                int pos = relTarget.length() - target.length() - 1;
                if ((pos <= 0) || (relTarget.charAt(pos) == '/'))
                    return relOn;
                else
                    Trap.trap();
            }
        }
        return null;
    }

    /**
     * Clears list of all Relationshipes.
     */
    public void clear() {
        relationshipsById.clear();
        relationshipList.clear();
    }

    private class RelationshipIterator implements Iterator {

        /**
         * Iterates the HashMap values, so the order follows hashing, not insertion. remove()
         * deletes the entry from the map.
         */
        Iterator<Relationship> valueIterator = relationshipsById.values().iterator();

        public boolean hasNext() {
            return valueIterator.hasNext();
        }

        public Relationship next() {
            return valueIterator.next();
        }

        public void remove() {
            valueIterator.remove();
        }
    };

    /**
     * @return iterator over the registered Relationship objects
     */
    public Iterator<Relationship> iterator() {
        return new RelationshipIterator();
    }

    /**
     * Returns xml node for this Relationships
     */
    public XmlNode toNode() {
        XmlNode ndRelationshipsRoot = new XmlNode("Relationships");
        ndRelationshipsRoot.addAttribute(new XmlAttr("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships"));
        // Children are written in the map's iteration order, so "rId1" need not come first.
        for (Iterator<Relationship> iter = iterator(); iter.hasNext(); ) {
            Relationship rel = iter.next();
            ndRelationshipsRoot.addChild(rel.toNode());
        }
        return ndRelationshipsRoot;
    }

    /**
     * Register all unmarshalled relationships.
     */
    @Override
    public void afterUnmarshal(Unmarshaller u1, Object parent) {
        // JAXB fills only relationshipList; this copies each entry into the ID map so getById,
        // size and iteration see them. For duplicate IDs the last one in the list wins.
        for (Relationship relationshipOn : relationshipList) {
            relationshipsById.put(relationshipOn.getRelationshipId(), relationshipOn);
        }
    }

    /**
     * Both the list and the map take part. hashCode uses the same two fields, which keeps it
     * consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Relationships that = (Relationships) o;

        if (!relationshipList.equals(that.relationshipList)) return false;
        if (!relationshipsById.equals(that.relationshipsById)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = relationshipList.hashCode();
        result = 31 * result + relationshipsById.hashCode();
        return result;
    }
}
