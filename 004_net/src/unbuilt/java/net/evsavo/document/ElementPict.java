package net.evsavo.document;

import net.evsavo.format.htm.HtmlImage;

public class ElementPict extends ElementBlock
	{
	private static final long serialVersionUID = 1; // so we can serialize

	/**
	 * -1 means no entry in the picture cache has been assigned yet.
	 */
	private int image = -1;		// # in the picture cache
	private int num = 0;		// what Word says the "ID" of the imported shape is
	private String name = null;	// Name of pict
	private int bitmapType = 0; // bitmap type (0 if unknown)
	private int xExt = 0;		// extents of imported shape in pixels
	private int yExt = 0;
	/**
	 * Set only through setLegit() and never cleared here.
	 */
	private boolean legit = false;
	private BoolProperty behindDoc = new BoolProperty(false);
	private ElementShapeTree spTree;

	public ElementPict()
		{
		spTree = null;
		legit = false;
		name = null;
		bitmapType = 0;
		image = -1;		// # in the picture cache
		num = 0;
		xExt = 0;		// extents of imported shape in pixels
		yExt = 0;
		}

	public ElementPict(ElementPict copyFrom)
		{
		// The field initializer has already given this copy its own BoolProperty, so assign()
		// copies only its value into it.
		super(copyFrom);
		assign(copyFrom);
		}

	/**
	 * Returns true if this should be treated as the same thing as o.
	 * This is like across-document elements
	 */
	public boolean equals(Object o)
		{
		if (!(o instanceof ElementPict))
			return false;

		if (!super.equals(o))
			return false;

		if (((ElementPict) o).image != image)
			return false;

		if (((ElementPict) o).num != num)
			return false;

		if (((ElementPict) o).bitmapType != bitmapType)
			return false;

		if (((ElementPict) o).xExt != xExt)
			return false;

		if (((ElementPict) o).yExt != yExt)
			return false;

		if (((ElementPict) o).behindDoc.getValue() != behindDoc.getValue())
			return false;

		// Two null names count as equal, and a null name never equals a set one.
		if (((ElementPict) o).name == null)
			{
			if (name != null)
				return false;
			}
		else

			if (!((ElementPict) o).name.equals(name))
				return false;

		return true;
		}

	public void setSpTree(ElementShapeTree spTree)
		{
		this.spTree = spTree;
		}


	public ElementShapeTree getSpTree()
		{
		return spTree;
		}


	public int hashCode()
		{
		// Hashes only fields that equals() also compares, so equal picts always hash alike.
		return image ^ num ^ bitmapType ^ xExt ^ yExt ^ ((name == null) ? 0 : name.hashCode()) ^ super.hashCode();
		}


	public Element copy(boolean depth)
		{
		// depth is ignored, and the copy shares the same spTree object as this one.
		return new ElementPict(this);
		}

	public void assign(ElementPict eln)
		{
		super.assign(eln);

		image = ((ElementPict) eln).image;
		num = ((ElementPict) eln).num;
		name = ((ElementPict) eln).name;
		bitmapType = ((ElementPict) eln).bitmapType;
		xExt = ((ElementPict) eln).xExt;
		yExt = ((ElementPict) eln).yExt;
		legit = ((ElementPict) eln).legit;
		behindDoc.assign(eln.behindDoc);
		// The reference is shared, not duplicated.
		spTree = ((ElementPict) eln).spTree;
		}

	public int getTypeCode()
		{
		return 7;
		}

	/**
	 * Set the ID from Word.
	 */
	public void setNum(int num)
		{
		this.num = num;
		}

	/**
	 * Returns the ID from Word.
	 */
	public int getNum()
		{
		return num;
		}

	/**
	 * Set the kind of bitmap we have (PICT or gif)
	 */
	public void setBitmapType(int bitmapType)
		{
		this.bitmapType = bitmapType;
		}

	/**
	 * Return the bitmap type
	 */
	public int getBitmapType()
		{
		return bitmapType;
		}

	/**
	 * Set the width in pixels
	 */
	public void setPixelWidth(int xExt)
		{
		this.xExt = xExt;
		}

	/**
	 * Returns the width of the picture in pixels
	 */
	public int getPixelWidth()
		{
		return xExt;
		}

	/**
	 * Set the height in pixels
	 */
	public void setPixelHeight(int yExt)
		{
		this.yExt = yExt;
		}

	/**
	 * Returns the height of the picture in pixels
	 */
	public int getPixelHeight()
		{
		return yExt;
		}

	/**
	 * Definitely really an image
	 */
	public void setLegit()
		{
		legit = true;
		}

	/**
	 * Returns true if this is definitely really an image (not just a shape,
	 * etc that we might be able to convert to an image)
	 */
	public boolean isLegit()
		{
		return legit;
		}

	/**Get the index to the actual picture image data in the images collection in Document
	 */
	public int getImageIndex()
		{
		return image;
		}

	/**
	 * Stores an index to the actual picture image data in the images collection in Document
	 */
	public void setImageIndex(int index)
		{
		image = index;
		}

	/**
	 * Returns the object for the behind document property
	 */
	public BoolProperty getBehindDoc()
		{
		return behindDoc;
		}

	/**
	 * Sets the Name for the graphic (not the cache name)
	 */
	public void setName(String newName)
		{
		name = newName;
		}

	/**
	 * Returns the Name for the graphic with any extension removed (not the cache name)
	 */
	public String getName()
		{
		// A name that was set is returned unchanged, with no extension removed; only the generated
		// name is cut.
		if (name != null)
			return name;

		String temp = getFullName();
		// Cuts at the first dot, so "WR12.x.y" gives "WR12".
		int pos = temp.indexOf('.');

		if (pos == -1)
			return temp;

		return temp.substring(0, pos);
		}

	/**
	 * Returns the Name for the graphic (including extension) (not the cache name)
	 */
	public String getFullName()
		{
		// With no name the pict is called "WR" plus its num, e.g. num 12 gives "WR12", and -3
		// gives "WR-3".
		String temp = (name != null) ? name : "WR" + Integer.toString(num);

		// An extension is added only for a known bitmap type and a name with no dot, so "logo"
		// gains one but "logo.png" stays as it is.
		if ((bitmapType != 0) && (temp.indexOf('.') == -1))
			return temp + "." + net.evsavo.format.htm.HtmlImage.typeToStr(bitmapType);
		else
			return temp;
		}

	/** Returns all the info for this for debugging.*/
	public String toString()
		{
		return "pict{" +
			(((bitmapType == 0) ? "UNK_EXT" : net.evsavo.format.htm.HtmlImage.typeToStr(bitmapType).toUpperCase()) +
				",Name:" + getName() +
				",Cache:" + image + ",Pixels:" +
				xExt + "," + yExt + ", " + super.toString() + '}');
		}
	}
