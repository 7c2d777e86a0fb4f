package net.evsavo.format.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.evsavo.document.Document;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.graphics2D.Graphics2DOutputBuilder;
import net.evsavo.xmlreport.ProcessImage;

/**
 * Output builder that renders the pages to images in one of the formats listed in FORMAT_NAMES.
 */
public class ImageOutputBuilder extends Graphics2DOutputBuilder {
    private List<byte[]> images;

    /**
     * The string name of the format that the graphics2D will be rendered in.
     */
    private String formatName;

    /**
     * If rendering to an image, the resolution to render to.
     */
    private int dpi;

    /**
     * The format of the output.
     */
    private int format;

    /**
     * Indexed by format code. Null slots are codes this builder rejects. Codes 10 (svg) and 12
     * (eps) are drawn as vector output by ImageRenderer, and every other listed name goes to the
     * bitmap writer as the format name.
     */
    public static final List<String> FORMAT_NAMES = Collections.unmodifiableList(Arrays.asList(
            null,
            "png",  // PNG
            "jpg",  // JPG
            "tif",  // TIF
            "bmp",  // BMP
            "gif",  // GIF
            null,
            null,
            null,
            null,
            "svg",  // SVG
            null,
            "eps"// EPS
    ));

    /**
     * Create an ImageOutput for Image outputs. Note that multiple pages will go to multiple images.
     *
     * @param wrDoc   the Document the outputs will go to.
     * @param process the gateway between this process and the report engine.
     * @param format  the output format, an index into FORMAT_NAMES.
     * @param dpiArg  the DPI for the image (if created); if not positive, the default.drawing.dpi property is used.
     * @throws java.io.IOException                                   an I/O error occurred.
     * @throws net.evsavo.env.OutputLimitationException            the limitations of the license or output engine
     *                                                             were exceeded.
     * @throws net.evsavo.env.xml.TinyException     a problem parsing the report document.
     * @throws net.evsavo.format.TemplateParseException an error in the template.
     */
    public ImageOutputBuilder(final Document wrDoc, final ProcessImage process, final int format, final int dpiArg)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(wrDoc, process, new ImageRenderer(wrDoc, process));
        // The superclass constructor and its ImageRenderer have already run when this check
        // rejects a negative, out-of-range or null-slot code.
        if (format < 0 || FORMAT_NAMES.size() <= format || FORMAT_NAMES.get(format) == null)
            throw new IllegalArgumentException("ImageOutput does not support format " + format);
        if (SystemWrapper.isAndroid())
            throw new UnsupportedOperationException("Printer output is not supported on Android (no java.awt.* support)");
        this.format = format;
        formatName = FORMAT_NAMES.get(format);
        images = new ArrayList<byte[]>();

        // Must be set before startOutput below, which reads format and dpi through getFormat and
        // getDpi. A dpiArg of 0 or less uses the property instead.
        dpi = (dpiArg > 0) ? dpiArg : process.getProperties().getInt("default.drawing.dpi");
        renderer.startOutput(); // set up the graphics for the first page
        super.createRenderer();
        if (!wrDoc.getSettings().isDeferredOutput())
            super.finishDocument();
    }

    public int getFormat() {
        return format;
    }

    public String getFormatName() {
        return formatName;
    }

    public int getDpi() {
        return dpi;
    }

    /**
     * Returns the live list; ImageRenderer appends one byte array each time it converts a page.
     */
    public List<byte[]> getImages() {
        return images;
    }
}
