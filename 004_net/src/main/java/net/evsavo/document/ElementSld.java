/*
 * Base for slide-like parts: it keeps image relationship ids with their image indexes, the part's
 * relationship map and a Relationships XML property built from it, slide property nodes, and a
 * lazily created shape tree. superInit must run before addImageIndex or getAllRIds, since it
 * creates the collections they use.
 */
package net.evsavo.document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.format.PackageReader;

abstract public class ElementSld extends Element implements ElementMarker {
    private static final long serialVersionUID = 1L;

    public void superInit() {
        imageIndexs = new HashMap();
        rIds = new LinkedList();
    }

    /**
     * rIds keeps insertion order and may hold a repeated id, while the map keeps only the last
     * index given for that id.
     */
    public void addImageIndex(String rId, int index) {
        rIds.add(rId);
        imageIndexs.put(rId, new Integer(index));
    }

    public LinkedList getAllRIds() {
        return rIds;
    }

    /**
     * An id never passed to addImageIndex has no map entry, so unboxing the null lookup throws
     * NullPointerException.
     */
    public int getImageIndex(String rId) {
        return ((Integer) imageIndexs.get(rId)).intValue();
    }

    /**
     * The raw map is kept for getRelsMap, and a Relationships property is rebuilt from it on each
     * call, replacing the previous relsFile.
     */
    public void setRelsMap(Map rels) {
        relationshipMap = rels;
        relsFile = add(rels);
    }

    public Property getRelsFile() {
        return relsFile;
    }

    /**
     * Builds the Relationships root with the package relationships namespace and one child per map
     * key; the children follow the key iteration order of the given map.
     */
    private Property add(Map rels) {
        XmlAttribute x = new XmlAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
        AttributeList a = new AttributeList();
        a.addAttribute(x);
        Property p = new Property("Relationships", a);

        Iterator it = rels.keySet().iterator();
        String key;
        while (it.hasNext()) {
            key = (String) it.next();
            addRelationship(key, (PackageReader.Relationship) rels.get(key), p);
        }

        return p;
    }

    private void addRelationship(String key, PackageReader.Relationship r, Property rels) {
        addRelationshipItem(rels, key,r.getType(),r.getTarget());
    }

    /**
     * Each Relationship item carries Id, Type and Target attributes, added in that order.
     */
    private void addRelationshipItem(Property rels, String id, String type, String target) {
        XmlAttribute xId = new XmlAttribute("Id", id);
        XmlAttribute xType = new XmlAttribute("Type", type);
        XmlAttribute xTarget = new XmlAttribute("Target", target);
        PropertyItem i = new PropertyItem("Relationship", false, null);
        i.addAttribute(xId);
        i.addAttribute(xType);
        i.addAttribute(xTarget);
        rels.add(i);
    }

    public Map getRelsMap() {
        return relationshipMap;
    }

    public void setBg(Property bg) {
        this.bg = bg;
    }

    public Property getBg() {
        return bg;
    }

    public void setCSld(Property csld) {
        cSld = csld;
    }

    public Property getCsld() {
        return cSld;
    }

    public void setClrMapOvr(Property clrMap) {
        clrMapOvr = clrMap;
    }

    public Property getClrMapOvr() {
        return clrMapOvr;
    }

    /**
     * The tree is created on the first call with the current myID and then reused, so setId must
     * come before the first call for the tree to carry the right id.
     */
    public ElementShapeTree getShapeTreeInstance() {
        if (myShapeTree == null)
            myShapeTree = new ElementShapeTree(myID, this);
        return myShapeTree;
    }

    public String toString() {
        return null;
    }

    public void setFilename(String fn) {
        filename = fn;
    }

    public String getFilename() {
        return filename;
    }

    public int getId() {
        return myID;
    }

    public void setId(int id) {
        myID = id;
    }

    public Property cSld;
    public Property clrMapOvr;
    public Property bg;
    public Property timing;
    public Property transition;
    public Property rootNode;
    protected Property relsFile;
    public Property hf;

    Map imageIndexs;
    LinkedList rIds;
    protected Map relationshipMap;
    protected int myID;
    protected String filename;
    protected ElementShapeTree myShapeTree;
}
