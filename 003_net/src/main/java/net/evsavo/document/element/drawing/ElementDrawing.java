package net.evsavo.document.element.drawing;

import app.diagram.DiagramRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.Element;
import net.evsavo.env.xml.TinyException;

/**
 * Represents a drawing object (either a drawing or a shape).
 */
public class ElementDrawing extends Element
{
    private String xmlDrawing;
    private List drawingFiles; // files in the drawing
    private List media; // images in the drawing
    private int left;
    private int top;
    private String themeXml;

    /**
     * Default constructor.
     */
    public ElementDrawing()
    {
        this.xmlDrawing = "";
        this.themeXml = "";
        this.drawingFiles = new ArrayList();
        this.media = new ArrayList();
        this.top = this.left = 0;
    }

    /**
     * Construct from another element like this.
     *
     * @param old    the one to make this from.
     */
    public ElementDrawing(ElementDrawing old)
    {
        super(old);

        // The string fields and the media entries are shared with the source. Only the list
        // objects themselves are new.
        this.xmlDrawing = old.xmlDrawing;
        this.themeXml = old.themeXml;
        this.drawingFiles = new ArrayList(old.drawingFiles);
        this.media = new ArrayList(old.media);
        this.left=old.left;
        this.top=old.top;
    }

    /**
     * Clones the element.
     *
     * @return a clone of this element.
     */
    @Override
    public Element duplicate(int indexInParent, int numberInParentsSubLevels)
    {
        ElementDrawing newEl = new ElementDrawing(this);
        // The copy constructor's shallow file list is replaced here by fresh DrawingFile objects.
        add(this, newEl);
        return newEl;
    }

    /**
     * Set position (from top of page or floating, from left of page or floating).
     */
    public void setLeft(int left)
    {
        this.left = left;
    }
    /**
     * Get position (from top of page or floating, from left of page or floating).
     */
    public int getLeft()
    {
        return this.left;
    }

    /**
     * Set position (from top of page or floating, from left of page or floating).
     */
    public void setTop(int top)
    {
        this.top = top;
    }
    /**
     * Get position (from top of page or floating, from left of page or floating).
     */
    public int getTop()
    {
        return this.top;
    }
    public boolean isPositionAbsolute()
    {
        // This is a plain substring match, so "position: absolute" with a space is not detected.
        // Null or empty XML counts as not absolute.
        return (xmlDrawing==null || xmlDrawing.length()==0)?false:(xmlDrawing.indexOf("position:absolute")!=-1);
    }

    /**
     * Get the z-index.
     */
    public int getZLevel()
    {
        // <v:shape id="AutoShape 22" o:spid="_x0000_s1028" type="#_x0000_t201" style='position:absolute;margin-left:-57.6pt;margin-top:3.2pt;width:144.7pt;height:37.5pt;z-index:251658240;
        int zLevel = -1;
        // Returns -1 when the XML is null or empty, has no "z-index:" or has no ';' after it.
        if (xmlDrawing==null || xmlDrawing.length()==0)
            return zLevel;
        int ndx = xmlDrawing.indexOf("z-index:");
        if (ndx == -1)
            return zLevel;
        int ndx1 = xmlDrawing.indexOf(";", ndx);
        if (ndx1 == -1)
            return zLevel;
        // The number starts 8 characters after the index, past "z-index:". For example,
        // "z-index:251658240;" gives 251658240. A non-numeric value throws NumberFormatException.
        return zLevel = Integer.parseInt(xmlDrawing.substring(ndx+8,ndx1));
    }

    /**
     * Copy the drawing files of oldEl into newEl.
     */
    private static void add(ElementDrawing oldEl, ElementDrawing newEl)
    {

        // each copy gets an empty id
        newEl.drawingFiles.clear();
        for (Iterator iter=oldEl.drawingFiles.iterator(); iter.hasNext();)
        {
            DrawingFile dwg = (DrawingFile) iter.next();
            String id = "";
            String filename = dwg.getFilename();
            DrawingFile dwnew = new DrawingFile(id, dwg.getType(), dwg.getContentType(), filename, dwg.getFileContents());
            newEl.drawingFiles.add(dwnew);
        }
    }


    /**
     * @return the type of this element
     */
    @Override
    public int getType()
    {
        return TYPE_DRAWING;
    }

    /**
     * Gets the XML describing the drawing object.
     *
     * @return the XML describing the drawing object.
     */
    public String getXmlDrawing()
    {
        return xmlDrawing;
    }

    /**
     * Set the XML describing the drawing object.
     */

    public void setXmlDrawing(String xmlDrawing)
    {
        this.xmlDrawing = xmlDrawing;
    }

    /**
     * Get any images associated with this drawing.
     */
    public List getMedia()
    {
        return media;
    }

    /**
     * Add an image associated with this drawing.
     */
    public void addMedia(DrawingImage img)
    {
        this.media.add(img);
    }

    /**
     * Add all the images associated with this drawing.
     *
     */
    public void addAllMedia(List lst)
    {
        this.media.addAll(lst);
    }

    /**
     * Set shape theme.
     */
    public void setThemeXml(String theme)
    {
        this.themeXml = theme;
    }

    public String getThemeXml()
    {
        return themeXml;
    }

    /**
     * get all the files in the drawing.
     */
    public List getDrawingFiles()
    {
        return drawingFiles;
    }

    public void addDrawingFile(String id, String type, String contentType, String filename, byte[] fileContents)
    {
        drawingFiles.add(new DrawingFile(id, type, contentType, filename, fileContents));
    }

    /**
     * Generate an image of this drawing.
     *
     * @return an image of this drawing. Null if can't be converted.
     */
    public InputStream toPNG(DocHeader hdr)
          throws IOException
    {
        byte b[];
        try
        {
            // Returns null both when rendering throws TinyException and when it returns no bytes.
            // IOException is passed on to the caller.
            b = DiagramRenderer.render(this, hdr);
        }
        catch (TinyException e)
        {
            return null;
        }
        if (b == null)
            return null;
        return new ByteArrayInputStream(b);
    }

    /**
     * A file contained in this drawing.
     */
    public static class DrawingFile implements Serializable
    {
        private String id;
        private String type;        // relationship type
        private String contentType;    // content type
        private String filename;    // file path in the package
        private byte[] fileContents;

        /**
         * Private, so DrawingFile objects are made only through addDrawingFile and the copy step
         * in duplicate.
         */
        private DrawingFile(String id, String type, String contentType, String filename, byte[] fileContents)
        {
            this.id = id;
            this.type = type;
            this.contentType = contentType;
            this.filename = filename;
            this.fileContents = fileContents;
        }

        public String getId()
        {
            return id;
        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getType()
        {
            return type;
        }

        public String getContentType()
        {
            return contentType;
        }

        public String getFilename()
        {
            return filename;
        }

        public void setFilename(String filename)
        {
            this.filename = filename;
        }

        public byte[] getFileContents()
        {
            return fileContents;
        }
    }

    /**
     * An image contained in this drawing.
     */
    public static class DrawingImage implements Serializable
    {
        private String rId;
        private int imageIndex;

        public DrawingImage(String rId, int imageIndex)
        {
            this.rId = rId;
            this.imageIndex = imageIndex;
        }

        public String get_rId()
        {
            return rId;
        }

        public int getImageIndex()
        {
            return imageIndex;
        }
    }

}
