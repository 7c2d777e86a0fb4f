package net.evsavo.xmlreport;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.FileUtil;
import net.evsavo.util.ImageInfo;

/**
 * This takes tags (picture, date, etc) in the template and replaces them with the
 * appropriate data. It is passed each element, and for those that have tags, it exectutes
 * them and update the element - either to simply replace the tag with the resulting string
 * or to use it to construct part of a list, etc.
 */
public class ReportTagProcessor implements ElementHandler
	{
    /** The document the pictures are added to. */
    private DocHeader docHeader;

    /** Default DPI of output document (used when the image does not give one). */
    private int applyChartML = 96;

    private LinkedList createElementEnd;

    // known values that image files of these types start with
    private static String[] deleteCells;

    /**
     * This takes an image that is in the template and creates an element from it.
     * @param imageStream image to process.
     * @param tag the tag that caused us to process this image. This may be a tag on the existing image.
     * @param picType type of picture - always set even if based on a tag.
     */
    private ElementPict createElementEnd(InputStream imageStream, BaseTag tag, int picType, InputStream imageStreamHR, int picTypeHR) throws DataSourceException, IOException
        {
        byte[] imageData = FileUtil.readAllBytes(imageStream);
        // Trimming runs only when the static flag is set. Otherwise the bytes go to the header
        // reader unchanged.
        if (addSet)
            {
            // If the file does not start with a signature, we may have extra chars at the beginning
            // that need to be stripped so let's try to find them (but not if this is an Exif file).
            String tmp = new String(imageData, 0, Math.min(180, imageData.length));
            // Data with "Exif" in its first 180 characters is never trimmed.
            if (tmp.indexOf("Exif") == -1)
                {
                boolean found = false;
                for (int i = 0; i < deleteCells.length; i++)
                    {
                    if (tmp.startsWith(deleteCells[i]))
                        {
                        found = true;
                        break;
                        }
                    }
                if (!found)
                    // we have an image that DOES have a signature start, but there is some junk before it (hopefully, if we are wrong, it will error out).
                    for (int i = 0; i < deleteCells.length; i++)
                        {
                        int pos = tmp.indexOf(deleteCells[i]);
                        // A match at 0 was already ruled out by the first loop, and -1 means
                        // absent, so only a later offset counts as leading junk.
                        if (pos > 0)
                            {
                            if (deleteCells[i].equals("BM"))
                                {
                                // make sure we have a real bitmap here - "BM" is only 2 chars so could be anywhere!
                                // bytes 2-5 are the bitmap size
                                int size = (imageData[pos + 2] & 0xFF) + ((imageData[pos + 3] & 0xFF) << 8) + ((imageData[pos + 4] & 0xFF) << 16) + ((imageData[pos + 5] & 0xFF) << 24);
                                // The size field must match the bytes from "BM" to the end within
                                // 128 bytes. For example, BM at 10, size 1000 and length 1012
                                // gives |1000+10-1012| = 2, which is accepted. Otherwise the next
                                // signature is tried.
                                if (Math.abs(size + pos - imageData.length) > 128)
                                    // this is very unlikely to be a bmp file
                                    continue;
                                }
                            // Drops the first pos bytes, so the image data starts at the
                            // signature.
                            byte[] tmp2 = new byte[imageData.length - pos];
                            System.arraycopy(imageData, pos, tmp2, 0, tmp2.length);
                            imageData = tmp2;
                            // Only the first accepted signature, in array order, is used to trim.
                            break;
                            }
                        }
                }
            }

        ImageInfo image;
        try {
            image = ImageHandler.readBitmapHeader(imageData, picType, applyChartML, applyChartML);
            }
        catch (Exception e)
            {
            throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e, 6);
            }


		// Get the size, positioning, and borders from the tag (if present).
		Map mapAttr = null;
		// Without a tag there are no attributes, so every attribute-driven step below is skipped
		// and the image keeps its natural size.
		if (tag != null)
			mapAttr = tag.getAttributes();

        ElementPict elem;
        boolean isPicture, needsSize;
        if ((tag != null) && (tag.getData() instanceof ElementPict))
            {
            // For picture tags applied to images in the document, the settings are already made in the tag.
            isPicture = true;
            // Starts from a copy of the template picture, so its size, wrap and position are kept.
            // The copy does not carry the template's rId.
            elem = new ElementPict(((ElementPict)tag.getData()));
            elem.set_rId(null);
            elem.setTag(tag);
            elem.setPopulated(true);
            needsSize = false; // will start with the size of the original
            }
        else
            {
            isPicture = false;
            // For placeholders, we have to set the parameter based on the attributes.
            elem = new ElementPict();
            needsSize = true; // start with size of image
            if (tag != null)
                {
                elem.setTag(tag);
                elem.setPopulated(true);
                }
            }
        elem.setCreatedFromTag(true);

		// The picture is added to the document before sizing, and its returned index is stored on
		// the element.
		elem.setImageIndex(docHeader.addPicture(null, image.getFormat(), imageData));
        if (imageStreamHR != null)
            {DebugTrace.trace();
            byte[] imageDataHR = FileUtil.readAllBytes(imageStreamHR);
            ImageInfo imageHR;
            try {
                imageHR = ImageHandler.readBitmapHeader(imageDataHR, picType, picTypeHR, picTypeHR);
                }
            catch (Exception e)
                {
                throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e, 6);
                }
            elem.setHighResImage(docHeader.addPicture(null, imageHR.getFormat(), imageDataHR));
            }

		elem.setPixelWidth(image.getSizeX());
		elem.setPixelHeight(image.getSizeY());
        // A DPI of -1 means the image gave none, so the default field value is used.
        int dpiX = image.getDpiX() == -1 ? applyChartML : image.getDpiX();
        int dpiY = image.getDpiY() == -1 ? applyChartML : image.getDpiY();

		// Every created element takes the next picture number from the document header.
		elem.setNum(docHeader.nextPictNum());
        elem.setLegit(true);

        // If this is a general picture placeholder (ie, not a picture image in the document already), we have to set the
        // settings based on the attributes; there are none to start with.
        if (needsSize)
            {
            // Set the size from the attributes, at least 1 twip.
            if ((mapAttr != null) && mapAttr.containsKey("width"))
                elem.getWidth().setValue(Math.max(Integer.parseInt((String)mapAttr.get("width")), 1));
            else
                elem.getWidth().setValue(Math.max((elem.getPixelWidth() * 1440) / dpiX, 1));
            // An explicit value is taken as twips and clamped to at least 1. A non-numeric value
            // throws NumberFormatException. Without one, 300 pixels at 96 DPI gives 300*1440/96 =
            // 4500 twips.
            if ((mapAttr != null) && mapAttr.containsKey("height"))
                elem.getHeight().setValue(Math.max(Integer.parseInt((String)mapAttr.get("height")), 1));
            else
                elem.getHeight().setValue(Math.max((elem.getPixelHeight() * 1440) / dpiY, 1));
            }

        if (mapAttr != null)
            {
			// scale the picture, preserving DPI (pixels in, twips out)
			String imageSize = (String)mapAttr.get("image-size");
            // Absent or "specified" keeps the current size. "fill-width" also leaves it unchanged.
            // Any other unrecognised value resets both sides to the natural size, overriding width
            // and height attributes.
            if ((imageSize == null) || (imageSize.equals("specified")))
                ;
            else if (imageSize.equals("specified-width"))
                {
                // Keeps the aspect ratio from the pixel size. For example, 200x100 pixels at a
                // width of 3000 twips gives a height of 1500.
                int height = elem.getPixelHeight()*elem.getWidth().getValue()/elem.getPixelWidth();
                elem.getHeight().setValue(Math.max(height, 1));
                }
            else if (imageSize.equals("specified-height"))
                {
                // The same ratio rule with height fixed: 200x100 pixels at a height of 1500 twips
                // gives a width of 3000.
                int width = elem.getPixelWidth()*elem.getHeight().getValue()/elem.getPixelHeight();
                elem.getWidth().setValue(Math.max(width, 1));
                }
            else if (imageSize.equals("fill-width"))
                ;
            else
                {
                elem.getWidth().setValue(Math.max((elem.getPixelWidth() * 1440) / dpiX, 1));
                elem.getHeight().setValue(Math.max((elem.getPixelHeight() * 1440) / dpiY, 1));
                }

            // For picture tags, the wrapping & positioning is already set so we don't change it.
            if (!isPicture)
                {
                // Set wrapping attributes.
                if (mapAttr.containsKey("wrap"))
                    {
                    // Matching is case-sensitive, and unrecognised values leave the wrap
                    // unchanged. FRONT and BEHIND share one wrap value and differ only in z-index.
                    if (mapAttr.get("wrap").equals("FRONT"))
                        {
                        elem.getzIndex().setValue(1);
                        elem.getWrap().setValue((byte) 110);
                        }
                    else if (mapAttr.get("wrap").equals("BEHIND"))
                        {
                        elem.getzIndex().setValue(-1);
                        elem.getWrap().setValue((byte) 110);
                        }
                    else if (mapAttr.get("wrap").equals("SQUARE"))
                        elem.getWrap().setValue((byte) 115);
                    }

                // Set horizontal position (left, right, etc).
                if (mapAttr.containsKey("horz-align"))
                    {
                    String strPos = (String)mapAttr.get("horz-align");
                    // Unrecognised alignment or position strings leave the element's current
                    // setting as is.
                    if (strPos.equals("left"))
                        elem.getPositionHorizontal().setValue('l');
                    else if (strPos.equals("center"))
                        elem.getPositionHorizontal().setValue('c');
                    else if (strPos.equals("right"))
                        elem.getPositionHorizontal().setValue('r');
                    }
                if (mapAttr.containsKey("vert-align"))
                    {
                    String strPos = (String)mapAttr.get("vert-align");
                    if (strPos.equals("top"))
                        elem.getPositionVertical().setValue('t');
                    else if (strPos.equals("center"))
                        elem.getPositionVertical().setValue('c');
                    else if (strPos.equals("bottom"))
                        elem.getPositionVertical().setValue('b');
                    }

                // Set horizontal relative position (column, page, etc).
                if (mapAttr.containsKey("horz-position"))
                    {
                    String strPos = (String)mapAttr.get("horz-position");
                    if (strPos.equals("column"))
                        elem.getPositionHorizontalRelative().setValue((byte) 10);
                    else if (strPos.equals("inline"))
                        elem.getPositionHorizontalRelative().setValue((byte) 0);
                    else if (strPos.equals("margin"))
                        elem.getPositionHorizontalRelative().setValue((byte) 1);
                    else if (strPos.equals("page"))
                        elem.getPositionHorizontalRelative().setValue((byte) 2);
                    }

                // Set vertical relative position (line, page, etc).
                if (mapAttr.containsKey("vert-position"))
                    {
                    String strPos = (String)mapAttr.get("vert-position");
                    if (strPos.equals("inline"))
                        elem.getPositionVerticalRelative().setValue((byte) 0);
                    else if (strPos.equals("line"))
                        elem.getPositionVerticalRelative().setValue((byte) 21);
                    else if (strPos.equals("margin"))
                        elem.getPositionVerticalRelative().setValue((byte) 1);
                    else if (strPos.equals("page"))
                        elem.getPositionVerticalRelative().setValue((byte) 2);
                    else if (strPos.equals("para"))
                        elem.getPositionVerticalRelative().setValue((byte) 20);
                    }
                }
            }


        return(elem);
        }

	/**
	 * Controls whether leading bytes before a known signature are stripped from template images.
	 */
	private static boolean addSet;
	}
