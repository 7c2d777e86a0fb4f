package net.evsavo.document.element.drawing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.model.ListProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.xml.TinyException;

/** A drawing element made up of files and images.
 */
public class ElementDrawing extends Element {
    private String style;
    private String name;
    private List files;
    private List images;
    private int left;
    private int top;


    public ElementDrawing() {
        style = "";
        name = "";
        files = new ArrayList();
        images = new ArrayList();
        top = 0;
        left = 0;
    }

    /** Creates a drawing from the values that are set in props.
     * @param props
     */
    public ElementDrawing(ListProps props) {
        // Each field is set only when its prop is non-null; otherwise strings and lists stay null
        // and positions stay 0. The prop lists are used directly, not copied.
        super(props);
        if (props.key != null)
            style = props.key;
        if (props.items != null)
            files = props.items;
        if (props.children != null)
            images = props.children;
        if (props.startIndex != null)
            left = props.startIndex;
        if (props.count != null)
            top = props.count;
        if (props.format != null)
            name = props.format;
    }
    
    public ElementDrawing(ElementDrawing old) {
        super(old);
		style = old.style;
		name = old.name;
        // New lists, but the DrawingFile and DrawingImage entries are the same objects as in old.
        files = new ArrayList(old.files);
        images = new ArrayList(old.images);
		left = old.left;
		top = old.top;
    }


    /**
     * Makes a copy of this drawing and returns it. The files are copied with an empty path.
     */
    @Override
    public Element duplicate(int newFileIndex, int originalFileIndex) {
        // The index arguments are unused. copyFiles then replaces the shared file entries with new
        // ones that have an empty path; image entries stay shared.
        ElementDrawing ret = new ElementDrawing(this);
        copyFiles(this, ret);
         return ret;
    }
 
    /**
     * Set the left position.
     * @param l The left position to set.
     */
    public void setLeft(int l) {
        this.left = l;
    }

    /** For absolute positioning, the left position of the drawing.
     */
    public int getLeft() {
        return this.left;
    }


    /**
     * Set the top.
     * @param t The top to set.
     */
    public void setTop(int t) {
        this.top = t;
    }

    /** For absolute positioning, the top position of the drawing.
     */
    public int getTop() {
        return this.top;
    }
    
    /**
     * Returns true if absolute positioning.
     * @return True if absolute positioning.
     */
    public boolean isAbsolute()  {
        if (style == null || style.length() == 0)
            return false;
        // Plain substring match, so "position: absolute" with a space does not count.
        return style.indexOf("position:absolute") != -1;
    }

    /**
     * Returns the z-index of this element from its style (or -1 if no z-index value).
     */  
	public int getZIndex() {
        // For "z-index:3;" this gives 3. The value must end with ';' and be a bare integer, else
        // Integer.valueOf throws NumberFormatException, e.g. on " 3".
        String zup = findStyleValue(style, "z-index");
		return zup != null ? Integer.valueOf(zup).intValue() : -1;
    }

    /**
     * Returns the wrap style for this element.
     */
    public TextWrapping getWrapStyle() {
        String wrap = findStyleValue(style, "mso-wrap-style");
        if (wrap != null)
            return new TextWrapping(wrap);
        // Used when the style has no wrap value ending with ';'.
        return new TextWrapping((byte) 110);
    }

    // returns the value of "key:" up to the next ';' in the style string, or null if not found
    private String findStyleValue(String styleString, String key) {
        if (styleString == null || styleString.length() == 0)
            return null;
        key += ":";

        // Takes the first plain substring hit without trimming, so a shorter key can match inside
        // a longer one, e.g. "index" inside "z-index:".
        int pos = styleString.indexOf(key);
        if (pos != -1) {
            int trailer = styleString.indexOf(";", pos);
            if (trailer != -1)
                return styleString.substring(pos + key.length(), trailer);
        }

        return null;
    }

    private static void copyFiles(ElementDrawing oldOrder, ElementDrawing newOrder) {
        // Clears first because the copy constructor left the same file objects here. Content type,
        // extension, name and data carry over; the byte array is shared.
        newOrder.files.clear();
        for (  Iterator iter = oldOrder.files.iterator(); iter.hasNext(); ) {
        	DrawingFile file = (DrawingFile) iter.next();
        	String path = "";
            String extension = file.getFileName();
        	DrawingFile drawingFile = new DrawingFile(path, file.getContentType(), file.getExtension(), extension, file.getData());
			newOrder.files.add(drawingFile);
		}
    }
    
    @Override
    public int getType() {
        return 46;
    }

    public String getStyle() {
        return style;
    }

	public void setStyle(String style) {
	    this.style = style;  
	}

    public List getImages()   {
        return images;
    }

    public void addImage(DrawingImage image)  {
        images.add(image);
    }

    public void addImages(List images)  {
        this.images.addAll(images);
    }

    public void setName(String _name) {
		name = _name;
	}
	
    public String getName()  {
       return name;
    }

	/**
	 * Returns the live list; changes made by callers alter this drawing.
	 */
	public List getFiles() {
		return files;
	}

	/** Adds one of the files that make up the drawing.
	 * 
	 * @param name  name of the file.
	 * @param contentType  content type of the file.
	 * @param extension  extension of the file.
	 * @param fileName  file name.
	 * @param data  contents of the file.
	 */
	public void addFile(String name, String contentType, String extension, String fileName, byte[] data) {
		files.add(new DrawingFile(name, contentType, extension, fileName, data));
	}

	/**
	 * Returns null both when rendering yields nothing and when it throws TinyException; only
	 * TinyException is caught.
	 */
	public InputStream toInputStream(DocHeader header) throws IOException {
		try {
			byte[] ret = net.evsavo.format.drawingml.DrawingMLGraphics.render(this, header);

			// if the drawing could not be rendered, then return null
			if (ret == null)
				return null;

			return new ByteArrayInputStream(ret);
		} catch (TinyException e) {
			// if the drawing could not be rendered, then return null
			return null;
		}
	}
	
    @Override
    public void scale(ElementSection section, double ratio) {
        // Superclass state is scaled first; left and top are then scaled on the x and y axes
        // separately.
        super.scale(section, ratio);
        this.left = scaleX(section, left, ratio);
        this.top = scaleY(section, top, ratio);
    }
 
	//
	//  Inner classes.
	//

	public static class DrawingFile implements Serializable {
		private String path;
		private String contentType;
		private String extension;
		private String fileName;
   		private byte[] data;

		/**
		 * Private, so only code inside ElementDrawing can create a file entry; data is stored
		 * without copying.
		 */
		private DrawingFile(String path, String contentType, String extension, String fileName, byte[] data) {
			this.path = path;
			this.contentType = contentType;
			this.extension = extension;
			this.fileName = fileName;
			this.data = data;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getContentType() {
			return contentType;
		}

		public String getExtension() {
			return extension;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}


   		public byte[] getData() {
			return data;
		}

	}


    public static class DrawingImage implements Serializable {
        private String imageName;
        private int index;

        public DrawingImage(String name, int index) {
            this.imageName = name;
            this.index = index;
        }

        public String getImageName() {
            return imageName;
        }

        public int getIndex() {
            return index;
        }

    }
}
