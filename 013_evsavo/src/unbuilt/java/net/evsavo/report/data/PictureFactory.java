/*
 * Supplies image bytes and picture elements for out and import tags, mostly by delegating to
 * ReportUtils and ElementPict.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;

/**
 * Fetches images and creates picture elements.
 */
class PictureFactory implements ImageLoader {

    @Override
    public byte[] fetchImage(int dpi, String format, String value, int widthTwips, int heightTwips) throws Exception {
        return ReportUtils.fetchImage(dpi, format, value, widthTwips, heightTwips);
    }


    @Override
    public ElementPict createPictFromOut(OutTag tag, final ReportContext context, InputStream data) throws IOException, DataSourceException {
        // When the out tag's data is already a picture, the new picture is built from it using the
        // tag's type attribute. Otherwise it is built from the tag itself, and the type attribute
        // is not read.
        if (tag.getData() instanceof ElementPict)
            return new ElementPict(context.getHeader(), data, (ElementPict) tag.getData(), tag.getAttribute("type"));
        else
            return new ElementPict(context.getHeader(), data, tag, HtmlImage.stringToTypeNoError(""));
    }

    @Override
    public ElementPict createPictFromImport(ImportTag tag, DocHeader header, InputStream stream, String ext) throws IOException,
            DataSourceException {
        // The extension goes to ElementPict.create unchanged.
        return ElementPict.create(tag, header, stream, ext);
    }
}
