/*
 * Base for slide-like parts, holding their XML pieces (cSld, colour map override, background,
 * timing, transition, header/footer), a lazily created shape tree and relationship data.
 * setRelsMap stores an id-to-Relationship map and at once builds the matching Relationships XML
 * element, which getRelsFile returns. Because that element is built at set time, later changes to
 * the map are not reflected unless setRelsMap is called again. superInit must run before
 * getImageIndex, since it creates the image index map.
 */
package net.evsavo.document.element.ppt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.Element;
import net.evsavo.format.Relationship;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Container for shape tree info.
 */
public abstract class ElementSld extends Element implements SlideContent {

	public XmlElement rootNode;
	protected int myID;
	protected ElementShapeTree myShapeTree;
	Map imageIndexs;
	ElementDeque rIds;
	protected String filename;
	public XmlElement cSld;
	public XmlElement clrMapOvr;

	public XmlElement bg;
	public XmlElement timing;
	public XmlElement transition;
	public XmlElement hf;
	protected Map relationshipMap;
	protected XmlElement relsFile;

	@Override
	public Element duplicate(int pictureIndex, int chartIndex) {
		AssertException._assert(false);
		return this;
	}

	public void superInit()
	{
		// Subclass constructors call this; until then imageIndexs and rIds are null.
		imageIndexs = new HashMap();
		rIds = new ElementDeque();
	}

	/**
	 * Unboxes the stored Integer, so a name with no entry throws NullPointerException.
	 */
	public int getImageIndex(String s){
		return (Integer) imageIndexs.get(s);
	}

	public void setRelsMap(Map m){
		relationshipMap = m;
		relsFile = _assert(m);
	}

	public XmlElement getRelsFile(){
		return relsFile;
	}

	// builds the Relationships element for the given id -> Relationship map
	private XmlElement _assert(Map m){
		XmlElement rel = new XmlElement("Relationships");
		XmlAttribute xmlns = new XmlAttribute("xmlns",
				"http://schemas.openxmlformats.org/package/2006/relationships");
		rel.addAttribute(xmlns);
		Iterator i = m.keySet().iterator();
		while(i.hasNext()){
			String wordId = (String)i.next();
			Relationship rs =(Relationship) m.get(wordId);
			addAttribute(wordId,rs,rel);
		}
		return rel;

	}
	private void addAttribute(String id, Relationship r, XmlElement rel) {
		addChild(rel, id, r.getType(), r.getTarget());
	}

	private void addChild(XmlElement rel, String id, String type, String target) {
		// Each child gets Id, Type and Target attributes, added in that order.
		XmlAttribute idA = new XmlAttribute("Id",id);
		XmlAttribute typeA = new XmlAttribute("Type", type);
		XmlAttribute targetA = new XmlAttribute("Target", target);

		XmlElement r = new XmlElement("Relationship");

		r.addAttribute(idA);
		r.addAttribute(typeA);
		r.addAttribute(targetA);

		rel.addChild(r);

	}

	public Map getRelsMap(){
		return this.relationshipMap;
	}

	public void setBg(XmlElement bg){
		this.bg = bg;
	}

	public XmlElement getBg(){
		return bg;
	}

	public void setCSld(XmlElement cSld){
		this.cSld = cSld;
	}
	public XmlElement getCsld(){
		return cSld;
	}

	public void setClrMapOvr(XmlElement clrMapOvr){
		this.clrMapOvr = clrMapOvr;
	}
	public XmlElement getClrMapOvr(){
		return clrMapOvr;
	}


	/**
	 * The tree is created on first request and then reused, so all callers share one tree. The
	 * tree copies this part's id at that moment, so setId must come first for the tree to see the
	 * right id.
	 */
	public ElementShapeTree getShapeTreeInstance(){
		if (myShapeTree == null)
			myShapeTree = new ElementShapeTree(this);
		return myShapeTree;
	}

	@Override
	public String toString(){
		return null;
	}

	public void setFilename(String s){
		filename = s;
	}
	public String getFilename(){
		return filename;
	}

	public int getId() { return myID; }
	public void setId(int id) { myID = id; }
}
