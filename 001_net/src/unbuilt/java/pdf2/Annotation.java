/*
 * Models a PDF annotation's bounds, color, flags, text and border, and turns them into entries of
 * its annotation dictionary. Bounds are kept both as a Rectangle and as left, right, top and
 * bottom edges in page units. configure maps the edges to device space and adjusts them for page
 * rotation. It then converts them to points with the y axis flipped and fills Rect, C, M, F, BS
 * and the text keys, and restores the page-space shape at the end. Subclasses supply set, and
 * markWritten records that the annotation has been output.
 */
package pdf2;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class Annotation implements Cloneable, PdfElement
{
    /**
     * Lists the standard annotation dictionary keys, each mapped to PdfNull.NULL.
     */
    static HashMap DEFAULTS = new HashMap();

    int flags;
    boolean written;
	Rectangle shape;
	 int borderStyle;
	double borderWidth;
    Color color;
    /**
     * Edges in page units; setRect copies them from the rectangle, and rotate overwrites them on
     * rotated pages.
     */
    double left, right, top, bottom;
    int[] dashPattern;
	boolean visible, fresh;
	String subject, contents, name, title;
    PdfDictionary dict;
    HashMap extras;
	/**
	 * Annotation flags written as F; they change only by XOR, so toggling the same bit twice
	 * clears it again.
	 */
	int flagBits;

    static
    {
        DEFAULTS.put("Type", PdfNull.NULL);
		DEFAULTS.put("Subtype", PdfNull.NULL);
		DEFAULTS.put("Contents", PdfNull.NULL);
		DEFAULTS.put("Rect", PdfNull.NULL);
		DEFAULTS.put("NM", PdfNull.NULL);
		DEFAULTS.put("M", PdfNull.NULL);		 
		DEFAULTS.put("F", PdfNull.NULL);
		DEFAULTS.put("BS", PdfNull.NULL);
		DEFAULTS.put("C", PdfNull.NULL);
        DEFAULTS.put("T", PdfNull.NULL);
		DEFAULTS.put("Subj", PdfNull.NULL);
		DEFAULTS.put("Parent", PdfNull.NULL);		
    }

    /**
     * Builds a PDF color array from the color's components, dropping the last one (alpha) and
     * clamping the rest to 0..1. For an sRGB color this gives three values; null gives an empty
     * array.
     */
    static PdfArray colorArray(Color c)
    {
        if(c==null) return new PdfArray(new int[0]);
        float[] components=c.getComponents(null); // 4th component is a float describing the opacity 
        float [] true_components=new float[components.length-1];
        
        for (int i=0; i < components.length-1; i++)
        {
            components[i]=Math.min(1, components[i]);
            components[i]=Math.max(0, components[i]);
            true_components[i]=components[i];
        }
        return new PdfArray(true_components);
    }

	@Override
	protected Object clone()
	{
		try
		{
			Object anno=super.clone();
			Annotation clone=(Annotation)anno;
			// Shape, color and dictionary get their own instances through clone or a constructor;
			// the new Color takes only red, green and blue, so it is fully opaque.
			clone.shape=(Rectangle)this.shape.clone();
			clone.color=new Color(color.getRed(), color.getGreen(),color.getBlue());
			clone.dict=(PdfDictionary)dict.clone();
			return anno;
		}
		catch(CloneNotSupportedException e) {return null;}
	}

    @Override
    public int hashCode()
    {
        return dict.hashCode();
    }

    /**
     * Leaves shape unset; setRect must be called before rotate or configure, because both read it.
     */
    Annotation()
    {
        borderStyle = 0;
        color=Color.BLACK;
        dict=new PdfDictionary(new HashMap());
		fresh=true;
    }

    /**Create a new annotation with the given bounds and color.*/
    Annotation(Rectangle bounds, Color color)
    {
        setRect(bounds);
		borderStyle = 0;
		this.color=color;
		dict=new PdfDictionary(new HashMap());
		fresh=true;
    }

	/**
	 * Remaps the edges for a page rotated by 90, 180 or 270 degrees, using the stored shape and
	 * the page size converted from points to page units; any other rotation leaves the edges
	 * alone. Flag bit 0x10 is toggled only when clear, so it always ends up set. Example at 90
	 * degrees on a page 11 units high: a shape at x 1, y 2, width 3, height 4 gives left 2, right
	 * 6, top 7 and bottom 10.
	 */
	synchronized void rotate(PdfPage p)
	{
		if((getFlagBits()&0x10)==0) toggleFlags(0x10);

		double theight=UnitConverter.fromPoints(p.units, p.height);
		double twidth=UnitConverter.fromPoints(p.units, p.width);

	    switch(p.rotation)
	    {
		    case 0:
		    	break;
		    case 90:
				setLeft(shape.y);
				setRight(shape.y+shape.height);
				setTop(theight-shape.x-shape.width);
				setBottom(theight-shape.x);
				break;
			case 180:
				setLeft(twidth-shape.x-shape.width);
				setRight(twidth-shape.x);
				setTop(theight-shape.y-shape.height);
				setBottom(theight-shape.y);
				break;
			case 270:
				setLeft(twidth-shape.y-shape.width);
				setRight(twidth-shape.y);
				setTop(shape.x);
				setBottom(shape.x+shape.width);
				break;
		}
	}

	public synchronized String getSubject()
	{return subject;}

	public synchronized String getName()
	{return name;}

	public synchronized String getTitle()
	{return title;}

	public final synchronized int getFlagBits()
	{return flagBits;}

	public final synchronized void toggleFlags(int val)
	{flagBits^=val;}

    public synchronized String getContents()
	{return contents;}

	synchronized void setBottom(double value)
	{bottom=value;}

	synchronized void setLeft(double value)
	{left=value;}

	synchronized void setRight(double bit)
	{right=bit;}

	synchronized void setTop(double mon)
	{top=mon;}

    /**Returns the bottom margin of an annotation.*/
	public synchronized double bottom()
	{return bottom;}

    /**Returns the left margin of an annotation.*/
	public synchronized double left()
	{return left;}

	/**Returns the right margin of an annotation.*/
	public synchronized double right()
	{return right;}

    /**Returns the top margin of an annotation.*/
	public synchronized double top()
	{return top;}

	/** Returns the int value of the border style.*/
	public synchronized int getBorderStyle()
	{return borderStyle;}

	public synchronized void setRect(Rectangle box)
	{
		shape=box;
		left=box.left();
      right=box.right();
      top=box.top();
      bottom=box.bottom();
    }

	Annotation configure(PdfPage page)
	{
		// Saved so the page-space rectangle can be put back at the end, since setRect below
		// replaces it with the device rectangle.
		Rectangle skin=shape;
		setRect(page.toDeviceRect(shape));
		if((page.rotation%360)!=0)
			rotate(page);
        Map entries=(Map)dict.getEntries();
        entries.put(new PdfName("Type"), new PdfName("Annot"));
        double theight=page.height;
        double left=UnitConverter.toPoints(page.units, left());
        // Converts to points and flips y against the page height, because the PDF Rect origin is
        // at the bottom left; on a 792-point page, a top edge at 72 points becomes 720.
        double top=theight-UnitConverter.toPoints(page.units, top());
        double right=UnitConverter.toPoints(page.units, right());
        double bottom=theight-UnitConverter.toPoints(page.units, bottom());
        ArrayList array=new ArrayList();
        // PDF Rect order is lower-left x, lower-left y, upper-right x, upper-right y.
        array.add(new PdfReal((float)left));
		array.add(new PdfReal((float)bottom));
		array.add(new PdfReal((float)right));
		array.add(new PdfReal((float)top));
		entries.put(new PdfName("Rect"), new PdfArray(array));
        if(color!=null)
        {
            array=new ArrayList();
            // Channels scale from 0..255 to 0..1; red 255 becomes 1.0 and 51 becomes 0.2.
            array.add(new PdfReal((float)color.getRed()/255f));
            array.add(new PdfReal((float)color.getGreen()/255f));
            array.add(new PdfReal((float)color.getBlue()/255f));
            entries.put(new PdfName("C"), new PdfArray(array));
        }
//		 Modification date
        entries.put(new PdfName("M"), new PdfString2(PdfDates.currentPdfDate(), true));
        entries.put(new PdfName("F"), new PdfNumber(getFlagBits()));
        if(contents!=null) entries.put(new PdfName("Contents"), new PdfTextString(getContents()));
		if(name!=null) entries.put(new PdfName("NM"), new PdfTextString(getName()));
		if(title!=null) entries.put(new PdfName("T"), new PdfTextString(getTitle()));
		if(subject!=null) entries.put(new PdfName("Subj"), new PdfTextString(getSubject()));

        Map border=null;
		// Styles 0 to 4 become BS style names S (solid), D (dashed), B (beveled), I (inset) and U
		// (underline). Style 0 falls back to width 1 when the width is zero or less; any other
		// style value writes a zero-width solid border.
		switch(borderStyle)
        {
			case 0:
                border=new HashMap();
				border.put(new PdfName("Type"), new PdfName("Border"));
				border.put(new PdfName("W"), new PdfReal((float)(borderWidth<=0? 1d : borderWidth)));
				border.put(new PdfName("S"), new PdfName("S"));
				entries.put(new PdfName("BS"), new PdfDictionary(border));
                break;
			case 1:
                border=new HashMap();
                border.put(new PdfName("Type"), new PdfName("Border"));
                border.put(new PdfName("W"), new PdfReal((float)borderWidth));
                border.put(new PdfName("S"), new PdfName("D"));
                if(dashPattern!=null)
                	border.put(new PdfName("D"), new PdfArray(dashPattern));
                entries.put(new PdfName("BS"), new PdfDictionary(border));
                break;
            case 2:
                border=new HashMap();
				border.put(new PdfName("Type"), new PdfName("Border"));
				border.put(new PdfName("W"), new PdfReal((float)borderWidth));
				border.put(new PdfName("S"), new PdfName("B"));
				entries.put(new PdfName("BS"), new PdfDictionary(border));
                break;
			case 3:
                border=new HashMap();
                border.put(new PdfName("Type"), new PdfName("Border"));
                border.put(new PdfName("W"), new PdfReal((float)borderWidth));
                border.put(new PdfName("S"), new PdfName("I"));
                entries.put(new PdfName("BS"), new PdfDictionary(border));
                break;
			case 4:
                border=new HashMap();
                border.put(new PdfName("Type"), new PdfName("Border"));
                border.put(new PdfName("W"), new PdfReal((float)borderWidth));
                border.put(new PdfName("S"), new PdfName("U"));
                entries.put(new PdfName("BS"), new PdfDictionary(border));
                break;

            default:
                border=new HashMap();
                border.put(new PdfName("Type"), new PdfName("Border"));
                border.put(new PdfName("W"), new PdfNumber(0));
                border.put(new PdfName("S"), new PdfName("S"));
				entries.put(new PdfName("BS"), new PdfDictionary(border));
        }
        shape=skin;
        return this;
    }
    abstract void set(PdfDocument owner, PdfDocument doc) throws IOException;
	void markWritten(PdfDocument doc) throws IOException{written=true;}
}
