package net.evsavo.engine;

import java.io.InputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

/**
 * Processor that reads a bitmap for an OutTag.
 */
class BitmapProcessor extends TagProcessor {
    BitmapProcessor(OutTag tag, DataSourceRegistry registry, ProcessContext context) {
        super(tag, registry, context);
    }

    /**
     * The cast throws ClassCastException unless getBitmap returns an InputStream or null.
     */
    InputStream evaluate() throws DataSourceException, TagException {
        return (InputStream)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        // This cast always holds because the constructor accepts only an OutTag.
        return dataNode.getBitmap((OutTag)tag, dataNodes, eventHandler);
    }
}
