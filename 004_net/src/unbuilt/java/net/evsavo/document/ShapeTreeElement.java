/*
 * Serves as the base for elements of a slide shape tree. It holds the non-visual, visual, style
 * and picture-fill property nodes, a parent tree, a numeric id and an index. The style and
 * picture-fill setters also raise a set flag, so callers can tell an explicit assignment from the
 * initial null. Many placeholder and XML access methods throw UnsupportedOperationException here.
 */
package net.evsavo.document;

public abstract class ShapeTreeElement extends Element
	{
	private static final long serialVersionUID = 1;

	protected Property nvSpPr;                      // <p:nvSpPr> <p:nvPr> <p:nvGrpSpPr>
	public Property spPr;                           // <p:spPr>
	protected Property style;                       // <p:style>
	protected ElementShapeTree myParent;            // our shape tree that is the parent
	/**
	 * Initialized while the object is built, when nvSpPr is still null, so it starts as null and
	 * setNonVisPr does not change it.
	 */
	protected Property nvPicPr = nvSpPr;				// <p:nvPicPr> <p:cNvPr> <p:nvPr> the body of the shape
	protected boolean styleSet;							// has the style been set
	protected boolean blipFillSet;							// has the blip fill been set
	protected Property blipFill;
	protected int ind;
	/**
	 * Raised only by setIndLegit; setInd changes the value without raising it.
	 */
	protected boolean indSet;

	public void setInd(int ind)
		{
		this.ind = ind;
		}

	public int getInd()
		{
		return ind;
		}

	public void setIndLegit()
		{
		this.indSet = true;
		}

	/** Has the shape style been set */
	public boolean isStyleSet()
		{
		return styleSet;
		}

	/** The shape style */
	public Property getStyle()
		{
		return style;
		}

	/** Set the shape style */
	public void setStyle(Property style)
		{
		this.style = style;
		// The flag is raised even for a null style, so isStyleSet reports an assignment, not a
		// non-null value.
		this.styleSet = true;
		}

	/** Has new blipFill been set */
	public boolean isBlipFillSet()
		{
		return blipFillSet;
		}
	
	public ElementShapeTree getParent()
		{
		return myParent;
		}    
    
	public Property getNonVisPr()
		{
		return nvSpPr;
		}

	public void setNonVisPr(Property nv)
		{
		nvSpPr = nv;
		}

public Property newTxBody()
{
	throw new UnsupportedOperationException();
}

	public Property getVisPr()
		{
		return spPr;
		}

	// ==================================================================================
	// non-visual properties
	// ==================================================================================

	private int id;

	public void setID(String sid)
		{
		// Throws NumberFormatException for a null or non-numeric string, leaving the id unchanged.
		id = Integer.parseInt(sid);
		}

	public int getID()
		{
		return id;
		}

	public void setTypeIdx(String type, String idx)
	{
		throw new UnsupportedOperationException();
	}

	public String getPHidx()
	{
		// This method throws in this class. SlideLookup.findShape calls it on each shape it
		// checks, so a shape reaching that loop without an overriding method makes the search
		// throw.
		throw new UnsupportedOperationException();
	}

	public String getPHtype()
	{
		throw new UnsupportedOperationException();
	}
	
	public ElementNode getcNvPr()
	{
		throw new UnsupportedOperationException();
	}

	 
	public Property getTextBody()
	{
		throw new UnsupportedOperationException();
	}
	
	// ================================
	// xml access functions
	// ================================

	public ElementNode getXfrm()
	{
		throw new UnsupportedOperationException();
	}

	public void setRid(String sRID)
		{
		throw new UnsupportedOperationException();
		}

	public String getRid()
		{
       throw new UnsupportedOperationException();
		}

	public void setDescr(String descr)
		{
		throw new UnsupportedOperationException();
		}

	public String getDescr()
		{
		throw new UnsupportedOperationException();
		}

	

	public ElementNode findByTag(String tag)
		{
		throw new UnsupportedOperationException();
		}

	public boolean doesPrExist (String prtag)
		{
		throw new UnsupportedOperationException();
		}

	public Property getBlipFill()
	{
		// getBlipFill and setBlipFill throw here, while getBlipFillProp and setBlipFillProp store
		// the node directly and raise blipFillSet.
		throw new UnsupportedOperationException();
	}

	public void setBlipFill(Property b)
	{
		throw new UnsupportedOperationException();
	}

	public Property getBlipFillProp()
		{
		return blipFill;
		}

	public void setBlipFillProp(Property b)
		{
		blipFill = b;
		blipFillSet = true;
		}
	}
