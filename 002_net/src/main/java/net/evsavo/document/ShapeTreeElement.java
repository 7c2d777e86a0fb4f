/*
 * Base for shape-tree elements that holds the non-visual, visual, style and blip fill properties,
 * an index and a numeric id. Flags record whether style and blip fill were given through their
 * setters. The methods that only some subclasses support throw UnsupportedOperationException here,
 * so a caller must use them only on subclasses that override them.
 */
package net.evsavo.document;

public abstract class ShapeTreeElement extends Element {
	
	// Serializable id for proper serialization
	private static final long serialVersionUID = 1;

	
	protected PptxAttrProperty			nvSpPr;
	public	PptxAttrProperty			spPr;
	protected PptxAttrProperty			style;
	protected ElementShapeTree 			myParent;
	protected PptxAttrProperty          nvPicPr = nvSpPr;
	
	/**
	 * Raised only by setStyle; assigning the style field directly does not raise it.
	 */
	protected boolean					styleSet;				// style is set

	/**
	 * Raised by setBlipFillProp; setBlipFill is a separate method and throws here.
	 */
	protected boolean					blipFillSet;
	protected PptxAttrProperty			blipFill;

	
	protected int						ind;
	protected boolean					indSet;// indicator to show whether #ind was set or not
	private int id;
	
	public void setInd(int iN) {
		ind = iN;
	}
	
	public int getInd() {
		return ind;
	}
	
	/**
	 * Raises indSet without changing ind, and setInd leaves the flag alone, so a caller that needs
	 * both must call both.
	 */
	public void setIndLegit() {
		indSet = true;
	}
	
	public boolean isStyleSet() {
		return styleSet;
	}
	
	public PptxAttrProperty getStyle() {
		return(style);
	}
	
	public void setStyle(PptxAttrProperty newStyle) {
		style = newStyle;
		styleSet = true;
	}
	
	public boolean isBlipFillSet() {
		return (blipFillSet);
	}
	
	public PptxAttrProperty getBlipFillProp() {
		return (blipFill);
	}
	
	public void setBlipFillProp(PptxAttrProperty xmlfill) {
		blipFill = xmlfill;
		blipFillSet = true;
	}
	
	public ElementShapeTree getParent() {
		return myParent;
	}
	
	public PptxAttrProperty	getNonVisPr() {
		return nvSpPr;
	}
	
	public void setNonVisPr(PptxAttrProperty xmlNvSpPr) {
		nvSpPr = xmlNvSpPr;
	}
	
	public	PptxAttrProperty getVisPr() {
		return spPr;
	}
	
	/**
	 * The string goes through Integer.parseInt, so a non-numeric or out-of-int-range id throws
	 * NumberFormatException and leaves id unchanged.
	 */
	public void setID(String inID) {
		id = Integer.parseInt(inID);
	}
	
	public int getID() {
		return id;
	}
	
	/**
	 * Each method from here on throws unless a subclass overrides it.
	 */
	public XmlNode getcNvPr() {
		throw new UnsupportedOperationException();
	}
	
	public PptxAttrProperty  newTxBody() {
		throw new UnsupportedOperationException();
	}
	
	public String getPHidx() {
		throw new UnsupportedOperationException();
	}
	
	public String getPHtype() {
		throw new UnsupportedOperationException();
	}
	
	public XmlNode getXfrm() {
		throw new UnsupportedOperationException();
	}

	public PptxAttrProperty getTextBody() {
		throw new UnsupportedOperationException();
	}
	
	public void setDescr(String value) {
		throw new UnsupportedOperationException();
	}
	
	public String getDescr() {
		throw new UnsupportedOperationException();
	}
	
	public PptxAttrProperty getBlipFill() {
		throw new UnsupportedOperationException();
	}
	
	public void setBlipFill(PptxAttrProperty setThisPr) {
		throw new UnsupportedOperationException();
	}
	
	public XmlNode findByTag(String s) {
		throw new UnsupportedOperationException();
	}
	
	public boolean doesPrExist(String tag) {
		throw new UnsupportedOperationException();
	}
	
	public void setTypeIdx(String idx,String type) {
		throw new UnsupportedOperationException();
	}
	
	public void addExtras(XmlNode node) {
		throw new UnsupportedOperationException();
	}
	
	public void setRid(String value) {
		throw new UnsupportedOperationException();
	}
	
	public String getRid() {
		throw new UnsupportedOperationException();
	}

}
