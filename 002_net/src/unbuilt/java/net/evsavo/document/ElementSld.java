/*
 * Abstract base for a slide-like part that keeps its XML pieces (common slide data, colour map
 * override, background, timing, transition, header/footer) as property trees. It also holds a
 * lazily created shape tree, image indexes keyed by relationship id, and a relationship map.
 * superInit must run before the image-index methods, because it creates the map and list they use.
 * setRelsMap turns the relationship map into a Relationships property tree once, at the time it is
 * called.
 */
package net.evsavo.document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class ElementSld extends Element implements Marker {
    private static final long serialVersionUID = 1L;

    public PptxAttrProperty rootNode;
    protected int myID;
    protected String filename;

    public PptxAttrProperty cSld;
    public PptxAttrProperty clrMapOvr;
    public PptxAttrProperty bg;
    public PptxAttrProperty timing;
    public PptxAttrProperty transition;
    public PptxAttrProperty hf;

    protected ElementShapeTree myShapeTree;

    /**
     * Image index per relationship id; rIds keeps the ids in the order added, so a repeated id
     * appears twice there while the map keeps only its latest index.
     */
    Map imageIndexs;
    LinkedList rIds;

    protected Map relationshipMap;
    protected PptxAttrProperty relsFile;

    public void superInit() {
        imageIndexs = new HashMap();
        rIds = new LinkedList();
    }

    public void addImageIndex(String rId, int index) {
        rIds.add(rId);
        imageIndexs.put(rId, new Integer(index));
    }

    public LinkedList getAllRIds() {
        return rIds;
    }

    public int getImageIndex(String rId) {
        // The rId must have been added through addImageIndex; otherwise the map yields null and
        // unboxing it throws NullPointerException.
        return (Integer) imageIndexs.get(rId);
    }

    public void setRelsMap(Map relMap) {
        relationshipMap = relMap;
        // The tree is built from the map's contents at this moment; later changes to the map are
        // not reflected in relsFile.
        relsFile = add(relMap);
    }

    public PptxAttrProperty getRelsFile() {
        return relsFile;
    }

    private PptxAttrProperty add(Map map)
    {
        Attribute2 xmlns = new Attribute2("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
        AttributeList attList = new AttributeList();
        attList.addAttribute(xmlns);
        PptxAttrProperty relationships = new PptxAttrProperty("Relationships", attList);
        // Relationship elements follow the map's key iteration order, and each value must be a
        // Relationships.Relationship or the cast fails.
        for (Iterator i = map.keySet().iterator(); i.hasNext();)
        {
            String rId = (String) i.next();
            net.evsavo.format.Relationships.Relationship value = (net.evsavo.format.Relationships.Relationship) map.get(rId);
            addAttribute(rId, value, relationships);
        }
        return relationships;
    }

    private void addAttribute (String rId, net.evsavo.format.Relationships.Relationship relation, PptxAttrProperty relationships)
    {
        String type = relation.getType();
        String target = relation.getTarget();
        addRelationship(relationships, rId, type, target);
    }

    private void addRelationship(PptxAttrProperty parent, String rId, String type, String target) {
        Attribute2 rIdAtt= new Attribute2("Id", rId);
        Attribute2 typeAtt = new Attribute2("Type", type);
        Attribute2 targetAtt = new Attribute2("Target", target);
        PropertyItem relationship = new PropertyItem("Relationship", false, null);
        relationship.addAttribute(rIdAtt);
        relationship.addAttribute(typeAtt);
        relationship.addAttribute(targetAtt);
        parent.add(relationship);
    }

    public Map getRelsMap() {
        return relationshipMap;
    }

    public void setBg(PptxAttrProperty bg)
    {
        this.bg = bg;
    }

    public PptxAttrProperty getBg() {
        return bg;
    }

    public void setCSld(PptxAttrProperty csld) {
        cSld = csld;
    }

    public PptxAttrProperty getCsld() {
        return cSld;
    }

    public void setClrMapOvr(PptxAttrProperty clrMapOvr) {
        this.clrMapOvr = clrMapOvr;
    }

    public PptxAttrProperty getClrMapOvr() {
        return clrMapOvr;
    }

    public ElementShapeTree getShapeTreeInstance() {
        // The tree takes myID as it is at the first call and later calls return the same tree, so
        // a later setId does not change the tree's id.
        if (myShapeTree == null) {
            myShapeTree = new ElementShapeTree(myID, this);
        }
        return myShapeTree;
    }

    public String toString() {
        return null;
    }

    public void setFilename(String fname) {
        filename = fname;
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
}
