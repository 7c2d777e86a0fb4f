/*
 * Base for entries in a shape tree. It holds property elements, a style and a blip fill with flags
 * recording whether each was set, an indent value, a list index and the owning tree. The accessors
 * for placeholder, text and relationship data throw UnsupportedOperationException here and work
 * only in subclasses that override them. isPlaceholder calls getFirstDescendent, so it also throws
 * unless that method is overridden.
 */
package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.xml.XmlElement;

public abstract class ShapeTreeElement extends Element{
	protected XmlElement nvSpPr;
	public XmlElement spPr;
	protected XmlElement style;
	protected ElementShapeTree myParent;
	/**
	 * Field initialisers run in order and nvSpPr is still null here, so nvPicPr starts null and
	 * does not follow later setNonVisPr calls.
	 */
	protected XmlElement nvPicPr = nvSpPr;
	protected boolean isStyleSet;
	protected boolean blipFillSet;
	protected XmlElement blipFill;
	protected int ind;
	protected boolean indSet;
	/**
	 * A value of -1 means the shape has no list, which is what hasList checks.
	 */
	private int listIndex = -1;

	public void setInd(int x){
		this.ind = x;
	}
	public int getInd(){
		return ind;
	}

	/**
	 * Only sets the flag; the value itself comes from setInd.
	 */
	public void setIndLegit(){
		indSet = true;
	}


	public boolean isStyleSet(){
		return isStyleSet;
	}

	public XmlElement getStyle(){
		return style;
	}

	/**
	 * Any call, even with null, marks the style as set.
	 */
	public void setStyle(XmlElement stl){
		style = stl;
		isStyleSet = true;
	}

	public boolean isBlipFillSet(){
		return blipFillSet;
	}

	public XmlElement getBlipFillProp(){
		return blipFill;
	}
	public void setBlipFillProp(XmlElement b){
		blipFill = b;
		blipFillSet = true;
	}

	public ElementShapeTree getShapeTree(){
		return myParent;
	}
	public XmlElement getNonVisPr(){
		return nvSpPr;
	}

	public void setNonVisPr(XmlElement nonVisPr) {
		this.nvSpPr = nonVisPr;
	}

	public XmlElement getVisPr(){
		return spPr;
	}

	/**
	 * Sets the list index of this shape; -1 means it has no list.
	 */
	public void setListIndex(int index) {
		listIndex = index;
	}

	public int getListIndex() {
		return listIndex;
	}

	public boolean hasList() {
		return listIndex != -1;
	}

	public XmlElement newTxBody(){
		throw new UnsupportedOperationException();
	}
	public void setPHTypeIdx(String type, String idx){
		throw new UnsupportedOperationException();
	}

	public String getPHidx(){
		throw new UnsupportedOperationException();
	}

	public String getPHtype(){
		throw new UnsupportedOperationException();
	}

	public XmlElement getcNvPr() {
		throw new UnsupportedOperationException();
	}
	public XmlElement getTextBody(){
		throw new UnsupportedOperationException();
	}

	public XmlElement getXfrm(){
		throw new UnsupportedOperationException();
	}

	public void setRid(String s) {throw new UnsupportedOperationException();}
	public String getRid() { throw new UnsupportedOperationException();}
	public void setDescr(String s){ throw new UnsupportedOperationException();}
	public String getDescr() {throw new UnsupportedOperationException();}

	public XmlElement getFirstDescendent(String s){
		throw new UnsupportedOperationException();
	}

	public boolean isPlaceholder() {
		// True when the entry has a p:ph descendant.
		return null != getFirstDescendent("p:ph");
	}

	public boolean doesPrExist(String propertyName) {
		throw new UnsupportedOperationException();
	}

	public XmlElement getBlipFill(){
		throw new UnsupportedOperationException();
	}

	public void setBlipFill(XmlElement fill){
		throw new UnsupportedOperationException();
	}
}
