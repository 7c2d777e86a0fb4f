package net.evsavo.report.data;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;

/**
 * Abstracts the resolution of image resources to the report.
 */
interface ImageLoader {
    /**
     * Fetches the bytes of an image.
     *
     * @param rid  resource identifier
     * @param uri  path to the resource
     * @return the image bytes
     */
    byte[] fetchImage(int tag, String rid, String uri, int iLevel, int mode) throws Exception;

    /**
     * Creates an image from the output of an {@link net.evsavo.tags.OutTag}.
     *
     * @param tag the tag for which the pict is being generated
     * @return the image element
     * @throws IOException thrown if error reading in data
     */
    ElementPict createPictFromOut(OutTag tag, ReportContext context, InputStream input ) throws IOException, DataSourceException;

    /**
     * Builds an image from an import tag's stream. The extension is passed separately from the
     * stream, and the header may place the image in a header or footer.
     */
    ElementPict createPictFromImport(ImportTag importTag, DocHeader header, InputStream resourceStream, String extension ) throws IOException, DataSourceException;
}
