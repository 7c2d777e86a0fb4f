/*
 * Models a picture in a slide's shape tree, keeping its non-visual properties, shape properties
 * and optional image fill as XML elements. Descendant lookups build a throwaway root over spPr,
 * nvPicPr and blipFill, so one search covers all three. toString writes the p:pic markup and makes
 * up a minimal image fill from the relationship id when no blipFill was assigned.
 */
package net.evsavo.document.element.ppt;

import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlElement;

/**
 * A picture (p:pic) in a shape tree. Its non-visual properties use p:nvPicPr, and toString wraps
 * the output in p:pic.
 */
public class pptElementPic extends ShapeTreeElementNonTable {
	/**
	 * the relationship id of the picture's image part.
	 */
	private String rId;
	private String descr;
	private String phIdx;
	private String phType;

	public pptElementPic(ElementShapeTree pTree)
	{
		// nvSpPr is the same element as nvPicPr, so code that reads the shared nvSpPr field gets
		// the picture's properties. blipFill stays null until it is assigned.
		nvPicPr = new XmlElement("p:nvPicPr");
		nvSpPr = nvPicPr;
		spPr = new XmlElement("p:spPr");
		style = new XmlElement("p:style");
		blipFill = null;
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
		// spPr is searched first, so the picture's own a:xfrm is found before any in nvPicPr or
		// blipFill.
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

	@Override
	public XmlElement getFirstDescendent(String name)
	{
		// A temporary root lets one search cover spPr, nvPicPr and blipFill in that order.
		XmlElement ret = new XmlElement("root");
		ret.addChild(spPr);
		ret.addChild(nvPicPr);
		if (blipFill != null)
			ret.addChild(blipFill);
		return ret.getFirstDescendent(name);
	}

	@Override
	public boolean doesPrExist(String name)
	{
		XmlElement ret = new XmlElement("root");
		ret.addChild(spPr);
		ret.addChild(nvPicPr);
		if (blipFill != null)
			ret.addChild(blipFill);
		// Uses the same combined tree as getFirstDescendent, so a property counts as present
		// wherever it lies among the three.
		return ret.containsDescendent(name);
	}

	@Override
	public void setRid(String r)
	{
		rId = r;
	}

	@Override
	public String getRid()
	{
		return rId;
	}

	@Override
	public void setDescr(String r)
	{
		descr = r;
	}

	@Override
	public String getDescr()
	{
		return descr;
	}

	@Override
	public void setPHTypeIdx(String pht, String idx)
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
	public String toString()
	{
		// The output holds nvPicPr, blipFill and spPr, in that order.
		String result = "<p:pic>\n";
		result += nvPicPr.toString();
		// An assigned blipFill is written as is; otherwise an rId alone yields a blipFill that
		// embeds that image and stretches it to fill the shape, and with neither no blipFill is
		// written.
		if (blipFill != null)
			result += blipFill.toString();
		else if (rId != null)
			result += "<p:blipFill><a:blip r:embed=\"" + rId + "\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill>\n";
		result += spPr.toString();
		result += "</p:pic>\n";
		return result;
	}
}
