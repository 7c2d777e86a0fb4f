/*
 * Holds a picture node of a shape tree and writes it out as p:pic markup. The nvPicPr, spPr and
 * blipFill fields feed both the tag lookups and toString. The lookups wrap these fields under a
 * throwaway root so one tree search covers them.
 */
package net.evsavo.document;

public class pptElementPic extends ShapeTreeElement
{ 	/* A picture element (p:pic) in a shape tree.
     */

	private static final long serialVersionUID = 1L;
	String rId;	//Relationship ID to the external pic file.
	String descr;
	private String idx,type;

	public pptElementPic (ElementShapeTree x)
	{
		nvPicPr = new PptxAttrProperty("p:nvPicPr",null);
		// nvSpPr points at the same node, so doesPrExist, which searches nvSpPr, sees what
		// findByTag sees.
		nvSpPr = nvPicPr;
		spPr = new PptxAttrProperty("p:spPr", null);
		// With no blipFill, toString builds one from rId when that is set.
		blipFill = null;
		myParent = x;
	}

	public XmlNode getXfrm()
	{	return findByTag("a:xfrm"); }

	public XmlNode findByTag (String tag)
	{
		PptxAttrProperty root = new PptxAttrProperty("root", null);
		root.add(spPr);
		root.add(nvPicPr);
		root.add(blipFill);
		ElementTree oi = new ElementTree(root);

		return oi.getFirstElementByTagName(tag);
	}

	public boolean doesPrExist(String name)
	{
		PptxAttrProperty root = new PptxAttrProperty("root", null);
		root.add(spPr);
		root.add(nvSpPr);
		root.add(blipFill);
		ElementTree oi = new ElementTree(root);
		return oi.hasElementByTagName(name);
	}

	public String toString ()
	{
		// The output holds nvPicPr, blipFill and spPr, in that order.
		String sh = "<p:pic>\n";
		String sb = "";

		sb += nvPicPr.toString();
		sh += sb;
		// When both blipFill and rId are null, no blipFill element is written at all.
		if (blipFill != null)
			sh += blipFill.toString();
		else if (rId != null)
			sh += "<p:blipFill><a:blip r:embed=\"" + rId + "\"/><a:stretch><a:fillRect/></a:stretch></p:blipFill>\n";
		sb = spPr.toString();
		sh += sb;
		sh += "</p:pic>\n";
		return sh;
	}

	public Element copy (boolean deep)
	{
		return null;
	}

	public int getTypeCode ()
	{
		return 0;
	}

	public void setRid(String r)
	{
		rId=r;
	}

	public String getRid()
	{
		return rId;
	}

	public void setDescr(String r)
	{
		descr=r;
	}

	public String getDescr()
	{
		return descr;
	}

	/**
	 * Note the argument order: type first, then idx.
	 */
	public void setTypeIdx(String type,String idx)
	{
		this.idx=idx;
		this.type=type;
	}

	public String getPHidx()
	{
		return idx;
	}
	
	public String getPHtype()
	{
		return type;
	}
	
}
