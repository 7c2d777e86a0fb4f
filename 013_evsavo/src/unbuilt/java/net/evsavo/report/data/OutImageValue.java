package net.evsavo.report.data;

import java.io.InputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.stylemerge.NodeSet;

/**
 * Value of an output (inline) image tag.
 */
class OutImageValue extends TagValue {

    /**
     * Constructor - set the object details.
     *
     * @param tag     Tag this is for.
     * @param nodes   Nodes it appears in.
     * @param context Context it is running in.
     */
    OutImageValue(OutTag tag, NodeSet nodes, ReportContext context) {
        // The tag is passed through unchanged; evaluate relies on it staying an OutTag.
        super(tag, nodes, context);
    }

    /**
     * Get the value of this tag.
     *
     * @return The image stream.
     */
    InputStream createState() throws DataSourceException, TagException {
        // Any non-stream result from evaluate fails this cast with a ClassCastException; a null
        // result passes through.
        return (InputStream) execute();
    }

    /**
     * Get the actual results of this path.
     *
     * @return The results of this path.
     * @throws DataSourceException
     */
    @Override
    protected Object evaluate() throws DataSourceException {
        // The cast holds as long as tag is the OutTag given to the constructor.
        return node.getBitmap((OutTag) tag, nodes, state);
    }
}
