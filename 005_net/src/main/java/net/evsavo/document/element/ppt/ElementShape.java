/*
 * Models an ordinary shape in a slide's shape tree and writes it back out as a p:sp element. Its
 * non-visual properties, shape properties and optional text body are held as XML elements. Lookups
 * such as getXfrm and getcNvPr search one temporary root that holds spPr, nvSpPr and txBody. The
 * text body exists only after newTxBody is called, and toString leaves it out while it is null.
 * extras and style are kept on the object, but toString never writes them.
 */
package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlElement;

public class ElementShape extends ShapeTreeElementNonTable {
	private XmlElement txBody;
	private XmlElement extras;
	private String phIdx;
	private String phType;

    @Override
    public XmlElement newTxBody() 
    {
    	// Replaces any earlier text body, so children added to a previous one no longer reach the
    	// output.
    	this.txBody = new XmlElement("p:txBody");
    	return txBody;
    }
	
	public ElementShape(ElementShapeTree pTree) 
	{
		// This is the plain-shape form of the non-visual properties tag, and toString writes
		// whatever element is set here.
		nvSpPr = new XmlElement("p:nvSpPr");
		spPr = new XmlElement("p:spPr");
		extras = new XmlElement("extras");
		style = new XmlElement("p:style");
		myParent = pTree;
		indSet = false;
		isStyleSet = false;
	}
	
	@Override
	public ElementShapeTree getShapeTree() 
	{
		return myParent;
	}

	@Override
	public XmlElement getXfrm() 
	{
		return getFirstDescendent("a:xfrm");
	}
	
	@Override
	public int getType() 
	{
		return 0;
	}
	
	@Override
	public Element duplicate(int off, int leng) 
	{
		AssertException._assert(false);//not used in current scheme
		return this;
	}	
	
	public Element dup(boolean keepID) 
	{
		return null;
	}
	
	public void addExtras(XmlElement ex)
	{
		// Recreates the container if it was cleared, so the child is appended instead of lost.
		if (extras==null)extras = new XmlElement("extras");
		extras.addChild(ex);
	}
	
	@Override
	public XmlElement getFirstDescendent(String name)
	{
		// A new root is built on each call so that one search covers spPr, nvSpPr and txBody
		// together.
		XmlElement ret = new XmlElement("root");
		ret.addChild(spPr);
		ret.addChild(nvSpPr);
		ret.addChild(txBody);
		return ret.getFirstDescendent(name);
	}
	
	@Override
	public boolean doesPrExist(String name)
	{
		XmlElement ret = new XmlElement("root");
		ret.addChild(spPr);
		ret.addChild(nvSpPr);
		ret.addChild(txBody);
		return ret.containsDescendent(name);
	}

	@Override
	public void setPHTypeIdx(String pht,String idx)
	{
		phIdx = idx;
		phType = pht;
	}
	
	@Override
	public String getPHidx()
	{
		return phIdx;
	}

	@Override
	public String getPHtype()
	{
		return phType;
	}
	
	@Override
	public XmlElement getcNvPr()
	{
		return getFirstDescendent("p:cNvPr");
	}
	
	@Override
	public XmlElement getTextBody()
	{
		return txBody;	
	}

	@Override
	public String toString() 
	{
		// Children are written in the order nvSpPr, spPr, then txBody.
		String result = "<p:sp>\n";
		String temp = "";
		temp = nvSpPr.toString();
		result+=temp;
		temp = spPr.toString();
		result+=temp;
		if (txBody!=null)
		{
			temp = txBody.toString();
			result+=temp;
		}

		result+="</p:sp>\n";
	
		return result;
	}
}
