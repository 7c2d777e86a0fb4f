package net.evsavo.document;

/**
 * Common size, scale, crop, border and shading data for block elements.
 */
public abstract class ElementBlock extends ElementAbsPosition
{
    /** the width to display this at. */
    protected int xDisplay;
    /** the height to display this at. */
    protected int yDisplay;

    /** Copy of the display width. */
    protected int xDisplayCopy;
    /** Copy of the display height. */
    protected int yDisplayCopy;
    /** True if xDisplayCopy/yDisplayCopy have been set. */
    protected boolean copiesSet;

    /** Z-order level. */
    protected int zLevel;

    /** Preset geometry for this shape. */
    protected Property prstGeom;

    /** Shape tree element used to display this. */
    protected ShapeTreeElement shapeOrPic = null;

    /** Scale as a percentage (100=100%). */
    protected int xScale, yScale;
    /** Crop amount from the left side; 0 if not cropped. */
    protected int lCrop;
    /** Crop amount from the top; 0 if not cropped. */
    protected int tCrop;
    /** Crop amount from the right side; 0 if not cropped. */
    protected int rCrop;
    /** Crop amount from the bottom side; 0 if not cropped. */
    protected int bCrop;

    /** Border for this object */
    protected Border border;
    /** Shading (background) for this object */
    protected Shading background;

    public ElementBlock()
    {
        super();
        xDisplay = yDisplay = 0;
        // zLevel -1 is the default until setZlevel() is called.
        zLevel = -1;
        // Scales are percentages, so 100 means unscaled.
        xScale = yScale = 100;
        lCrop = tCrop = rCrop = bCrop = 0;

        // Each block gets its own Border and Shading, so equals() can call them without a null
        // check.
        border = new Border();
        background = new Shading();
    }


    public ElementBlock(ElementBlock line)
    {
        super(line);
        assign(line);
    }


    public void assign(ElementBlock line)
    {
        super.assign(line);
        // xDisplayCopy, yDisplayCopy and copiesSet are not copied.
        xDisplay = line.xDisplay;
        yDisplay = line.yDisplay;
        zLevel = line.zLevel;
        xScale = line.xScale;
        yScale = line.yScale;
        lCrop = line.lCrop;
        tCrop = line.tCrop;
        rCrop = line.rCrop;
        bCrop = line.bCrop;
        // prstGeom and shapeOrPic are shared by reference. border and background get new objects
        // from their copy constructors.
        prstGeom = line.prstGeom;
        shapeOrPic = line.shapeOrPic;
        border = new Border(line.border);
        background = new Shading(line.background);
    }


    public void setShapeTreeElement(ShapeTreeElement shapeOrPic)
    {
        this.shapeOrPic = shapeOrPic;
    }
    public ShapeTreeElement getShapeTreeElement()
    {
        return shapeOrPic;
    }

    public void setPrstGeom(Property prstGeom)
    {
        this.prstGeom = prstGeom;
    }

    public Property getPrstGeom()
    {
        return prstGeom;
    }


    public void setDisplayWidth(int xDisplay)
    {
        // Values below 1 become 1: 0 or -5 give 1. Until this is called, getDisplayWidth() returns
        // the constructor's 0.
        this.xDisplay = Math.max(xDisplay,1);
    }

    public int getDisplayWidth()
    {
        return xDisplay;
    }

    public void setDisplayHeight(int yDisplay)
    {
        this.yDisplay = Math.max(yDisplay,1);
    }

    public int getDisplayHeight()
    {
        return yDisplay;
    }

    public void setDisplayWidthCopy(int xx)
    {
        xDisplayCopy = Math.max(xx,1);
        // This copiesSet hides the one in ElementAbsPosition. setLeftCopy/setTopCopy set the other
        // flag, so copiesInUse() here only reflects the display-size copies.
        copiesSet = true;
    }

    public int getDisplayWidthCopy()
    {
        return xDisplayCopy;
    }

    public void setDisplayHeightCopy(int yy)
    {
        yDisplayCopy = Math.max(yy,1);
        copiesSet = true;
    }

    public int getDisplayHeightCopy()
    {
        return yDisplayCopy;
    }

    public boolean copiesInUse()
    {
        return copiesSet;
    }

    /**
     * Sets the horizontal scaling factor, as a percent (at least 1).  100 is 100%.
     *
     * @param scale the horizontal scaling factor.
     */
    public void setScaleX(int scale)
    {
        // Values below 1 become 1, so a scale of 0 is stored as 1%.
        xScale = Math.max(scale,1);
    }

    public int getScaleX()
    {
        return xScale;
    }

    /**
     * Sets the vertical scaling factor, as a percent (at least 1).  100 is 100%.
     *
     * @param scale the vertical scaling factor.
     */
    public void setScaleY(int scale)
    {
        yScale = Math.max(scale, 1);
    }

    public int getScaleY()
    {
        return yScale;
    }

    public void setCropLeft(int lCrop)
    {
        this.lCrop = lCrop;
    }

    public int getCropLeft()
    {
        return lCrop;
    }

    public void setCropTop(int tCrop)
    {
        this.tCrop = tCrop;
    }

    public int getCropTop()
    {
        return tCrop;
    }

    public void setCropRight(int rCrop)
    {
        this.rCrop = rCrop;
    }

    public int getCropRight()
    {
        return rCrop;
    }

    public void setCropBottom(int bCrop)
    {
        this.bCrop = bCrop;
    }

    public int getCropBottom()
    {
        return bCrop;
    }

    public int getZlevel()
    {
        return zLevel;
    }

    public void setZlevel(int level)
    {
        zLevel = level;
    }

    public Border getBorder()
    {
        return border;
    }

    public Shading getBackground()
    {
        return background;
    }

    /**
     * Compare two objects for equality.
     * @param   o  The object to compare with this
     * @return  true if they are equal, false if not
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals() already compares the position fields.
        if (!super.equals(o)) return false;

        final ElementBlock that = (ElementBlock)o;

        if (bCrop != that.bCrop) return false;
        if (zLevel != that.zLevel) return false;
        if (lCrop != that.lCrop) return false;
        if (rCrop != that.rCrop) return false;
        if (tCrop != that.tCrop) return false;
        if (xDisplay != that.xDisplay) return false;
        if (xScale != that.xScale) return false;
        if (yDisplay != that.yDisplay) return false;
        if (yScale != that.yScale) return false;
        // prstGeom, shapeOrPic and the display copies are not compared.
        if (!border.equals(that.border)) return false;
        if (!background.equals(that.background)) return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        // border and background are left out of the hash. That is still consistent, because
        // objects that are equal also match on every field hashed here.
        result = super.hashCode();
        result = 31 * result + xDisplay;
        result = 31 * result + yDisplay;
        result = 31 * result + xScale;
        result = 31 * result + yScale;
        result = 31 * result + lCrop;
        result = 31 * result + tCrop;
        result = 31 * result + rCrop;
        result = 31 * result + bCrop;
        result = 31 * result + zLevel;
        return result;
    }

    public String toString()
    {
        return "block{" +
            "Size:" + xDisplay + "," + yDisplay + ",Scale:" + xScale + "," + yScale +
            ",Crop:" + lCrop + "," + tCrop + "," + rCrop + "," + bCrop + ",z-level:" + zLevel +
            super.toString() +
            '}';
    }
}
