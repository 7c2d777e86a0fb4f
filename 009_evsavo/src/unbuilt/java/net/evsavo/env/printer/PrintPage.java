package net.evsavo.env.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.printer.PageSize;

/**
 * A Report Page to be printed. It contains all the information to be printed
 * (text, pictures) as well as the layers. The page has elements, held in
 * ListWrappers. The layers are defined as a TreeMap with the key
 * being Integer of the layer number.
 * 
 * 
 */
public final class PrintPage implements Printable {
    /**
     * TreeMap iterates keys in ascending order, so drawAll paints lower layers first and higher
     * layers on top.
     */
    private TreeMap<Integer, ListWrapper> layers = new TreeMap<Integer, ListWrapper>();
    private ReportPrintJob job;
	
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    private PageFormat pageFormat;

    /**
     * Constructs a print page object from the page size.
     * 
     * @param job The job this page belongs to
     * @param pageFormat The page size, in twips
     */
    public PrintPage(ReportPrintJob job, PageSize pageFormat) {
        // Layer 0 always exists, so addElement never finds it missing.
        layers.put(0, new ListWrapper());
        this.pageFormat = new PageFormat();
        this.job = job;
        // PageSize is in twips and PageFormat in points, at 20 twips per point; for example, 12240
        // x 15840 twips becomes 612 x 792 points.
        setPaperSize(pageFormat.getWidth() / 20.0F,
                     pageFormat.getHeight() / 20.0F);
    }

    public void addElement(Drawable d) {
        layers.get(0).append(d);
    }

    public void addElementToLayer(Drawable d, int layer) {
        // Layers are created on first use. Negative numbers also work and draw below layer 0.
        if (!layers.containsKey(layer)) {
            layers.put(layer, new ListWrapper());
        }
        layers.get(layer).append(d);
    }
	
    /**
     * Get the total page height in twips
     */
    public int getPaperHeight() {
    	// Back to twips, for example 792 points gives 15840. PageFormat heights follow the
    	// orientation.
    	return (int) (pageFormat.getHeight() * 20.0);
    }

    /**
     * Get the total page width
     * 
     */
    public double getPaperWidth() {
    	// In points, unlike getPaperHeight, which returns twips.
    	return pageFormat.getWidth();
    }
	
    /**
     * @param orientation {@link PageFormat#LANDSCAPE} for landscape orientation,
     * any other value for portrait orientation.
     */
    public void setOrientation(int orientation) {
        // Any other value, including REVERSE_LANDSCAPE, gives portrait.
        if (orientation == PageFormat.LANDSCAPE) {
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
        }
        else {
            pageFormat.setOrientation(PageFormat.PORTRAIT);
        }
    }

	
    /**
     * Adds a picture to the page background.
     * 
     * @param doc The Document from which this picture is contained.
     * @param section The section holding the background picture and page size.
     * @param orientation Passed on to the positioned image.
     * @throws IOException
     */
    public void addPicture(Document doc, ElementSection section,
    			int orientation) throws IOException {

    	DocHeader.PictData pictData = doc.getHeader().getPicture(section.getBackground().getPictureIndex().intValue());
    	BufferedImage image = ImageHandler.bitmapToImage(pictData.getData(), pictData.getFormat2());

        // One pixel counts as 20 twips, that is, one point.
        int actualWidth = image.getWidth() * 20;		// to twips
        int actualHeight = image.getHeight() * 20;

        int previewImageWidth;
        int previewImageHeight;
        
        // Wider images are scaled to the page height, others to the page width, keeping the aspect
        // ratio. For example, 400x300 pixels is 8000x6000 twips; with a page height of 15840 the
        // factor is 1.98, giving 15840 x 11880.
        if (actualHeight < actualWidth) {
            float widthFactor = section.getPageHeight().getValue()
                    / ((float) image.getWidth() * 20);
            // scale factor of actual image size to available page size

            previewImageWidth = (int) (actualWidth * widthFactor);
            previewImageHeight = (int) (actualHeight * widthFactor);
        } else {
            float heightFactor = section.getPageWidth().getValue()
                    / ((float) image.getWidth() * 20);
            // scale factor of actual image size to available page size

            previewImageWidth = (int) (actualWidth * heightFactor);
            previewImageHeight = (int) (actualHeight * heightFactor);
        }


        // Centers the image, so any overflow splits evenly and x or y goes negative. Continuing
        // the example with page width 12240: x = -(15840-12240)/2 = -1800.
        int x = (int) (0 - (previewImageWidth - section.getPageWidth().getValue()) / 2f);
        int y = (int) (0 - (previewImageHeight - section.getPageHeight().getValue()) / 2f);

        PositionedImage pi = new PositionedImage(pictData.getData(), pictData.getFormat2(), x, y, previewImageHeight,
                previewImageWidth, orientation);
        
        // Appended to layer 0, so it draws after elements already in that layer and before those
        // added later.
        addElementToLayer(new ImageShape(pi), 0);
    }

	
	/* (non-Javadoc)
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	throws java.awt.print.PrinterException {
		// Only the index is checked against the job's page count; this page draws its own content
		// for any valid index.
		if (pageIndex < job.getNumberOfPages()) {
		    Graphics2D g2d = (Graphics2D) g;
		    
		    // Drawables use twips, and scaling by 1/20 maps them to points. The clip below is in
		    // twips because it is set after the scale.
		    g2d.scale(0.05, 0.05); // 1/20

		    // Set the clip area to the area defined by the page format.
		    g2d.setClip(0, 0, (int) (pageFormat.getWidth() * 20),
		    				  (int) (pageFormat.getHeight() * 20));

		    drawAll(g2d);

		    return PrintPage.PAGE_EXISTS;
        }
        
		return PrintPage.NO_SUCH_PAGE;
	}

    public void drawAll(Graphics2D g2d) {
        Iterator<Map.Entry<Integer, ListWrapper>> it = layers.entrySet().iterator();
        while (it.hasNext()) {
        	// Within a layer, elements draw in insertion order. The cast relies on each
        	// ListWrapper holding only Drawables.
        	for (Drawable o : (Iterable<Drawable>) it.next().getValue()) {
        		o.draw(g2d);
        	}
        }
    }

	public PageFormat getPageFormat() {
		return pageFormat;
	}
	
    public void setPaperSize(float width, float height) {
    	// Paper is always sized short side first, with orientation marking landscape, so
    	// PageFormat reports the long side as width again. For example, 792 x 612 gives paper 612
    	// x 792 in landscape.
    	Paper p = new Paper();
    	
        // Depending on which is longer, we either set the paper height or width
        // for landscape mode.
        if (width > height) {
            setOrientation(PageFormat.LANDSCAPE);
        	p.setSize(height, width);
        }
        else {
            setOrientation(PageFormat.PORTRAIT);
        	p.setSize(width, height);
        }

    	pageFormat.setPaper(p);
    }
}
