package net.evsavo.document;

/**
 * This class holds the shape information needed for a Pptx connection shape.
 */
public class ElementCxnShape extends ShapeTreeElement

{
	private static final long serialVersionUID = 1L;

	private Property txBody;// 0..1
	private Property extras;
	private String idx;
	private String type;

	/**
	 * This constructs a new ElementCxnShape object.
	 */
	public ElementCxnShape(ElementShapeTree myParent, String type, String idx)
	//------------------------------------------
	{
		// idx and type are the p:ph index and type for the text body.
		this.myParent = myParent;
		this.idx = idx;
		this.type = type;

		nvSpPr = new Property("p:nvCxnSpPr", null);
		spPr = new Property("p:spPr", null);
		extras = new Property("extras", null);
		style = new Property("p:style", null);
		styleSet = false;
	}

	/**
	 * This constructs a new ElementCxnShape object.
	 */
	public ElementCxnShape(ElementShapeTree myParent)
	//------------------------------------------
	{
		// idx and type stay null until setTypeIdx is called.
		nvSpPr = new Property("p:nvCxnSpPr", null);
		spPr = new Property("p:spPr", null);
		extras = new Property("extras", null);
		style = new Property("p:style", null);
		this.myParent = myParent;
		styleSet = false;
	}

	public ElementNode getXfrm()
	//--------------------
	{
		return findByTag("a:xfrm");
	}

	/**
	 * Finds a xml tag within this element.
	 * 
	 * @param label
	 *            Tag of xml node.
	 * @return The found xml node.
	 */
	public ElementNode findByTag(String label)
	//----------------------------------------
	{
		// A fresh root is built on every call, so edits made since the last call are found. txBody
		// is added even when newTxBody was never called.
		Property nd = new Property("root", null);
		nd.add(spPr);
		nd.add(nvSpPr);
		nd.add(txBody);
		ElementTagIndex ti = new ElementTagIndex(nd);
		return ti.findFirstByTag(label);
	}

	/** Tests if the given element exists within this element. */
	public boolean doesPrExist(String label)
	//--------------------------------------
	{
		Property nd = new Property("root", null);
		nd.add(spPr);
		nd.add(nvSpPr);
		nd.add(txBody);
		ElementTagIndex ti = new ElementTagIndex(nd);
		return ti.hasTag(label);
	}

	public Property newTxBody()
	//--------------------
	{
		// Replaces any existing text body with an empty one.
		txBody = new Property("p:txBody", null);
		return txBody;
	}

	/** The parent slide shape tree. */
	public ElementShapeTree getParent()
	//---------------------------------
	{
		return myParent;
	}

	public void addExtras(ElementNode n)
	//-------------------------------------------------------
	{
		if (extras == null)
			extras = new Property("extras", null);
		extras.add(n);
	}

	/**
	 * This sets both the idx and type.
	 */
	public void setTypeIdx(String type, String idx)
	//---------------------------
	{
		this.idx = idx;
		this.type = type;
	}

	/** This gets the idx of the p:ph for the txBody. */
	public String getPHidx()
	//----------------------
	{
		return idx;
	}

	/** This gets the type of the p:ph for the txBody. */
	public String getPHtype()
	//-----------------------
	{
		return type;
	}

	public ElementNode getcNvPr()
	//--------------------
	{
		return findByTag("p:cNvPr");
	}

	public Property getTextBody()
	//------------------------------------------
	{
		return txBody;
	}

	public String toString()
	//----------------------
	{
		// Only nvSpPr, spPr and txBody are written. extras and style do not appear in this output.
		String s = "<p:cxnSp>\n";
		String x = "";
		x = nvSpPr.toString();
		s += x;
		x = spPr.toString();
		s += x;
		if (txBody != null) {
			x = txBody.toString();
			s += x;
		}
		s += "</p:cxnSp>\n";
		return s;
	}

	/** Not supported for connection shapes, always returns null. */
	public Element copy(boolean copyPos)
	//----------------------------------
	{
		// Callers must handle the null result. Connection shapes cannot be copied this way.
		return null;
	}

	public int getTypeCode()
	//----------------------
	{
		return 0;
	}

}
