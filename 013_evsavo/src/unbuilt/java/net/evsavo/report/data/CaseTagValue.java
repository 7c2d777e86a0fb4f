package net.evsavo.report.data;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.CompareUtils;
import net.evsavo.xmlreport.stylemerge.NodeSet;

/**
 * Value on a case tag.
 */
class CaseTagValue extends TagValue {

    /**
     * Constructor - set the object details.
     *
     * @param tag
     *            The tag this is for.
     * @param nodes
     *            The nodes it appears in.
     * @param context
     *            The context it is running in.
     */
    CaseTagValue(CaseTag tag, NodeSet nodes, ReportContext context) {
        super(tag, nodes, context);
    }

    /**
     * Get the value of this tag.
     *
     * @return The value object.
     */
    Object createState() throws DataSourceException, TagException {
        // The result is returned uncast, of whatever type evaluate produced.
        return execute();
    }

    /**
     * Get the actual results of this path.
     *
     * @return The results of this path.
     * @throws DataSourceException
     * @throws TagException
     */
    @Override
    protected Object evaluate() throws DataSourceException, TagException {
        // The comparer is rebuilt on every evaluation from the context's current culture and
        // compare options, so the culture and options in effect at that call decide the
        // comparison.
        return node.getCase((CaseTag) tag, nodes, CompareUtils.createComparer(
                context.getCulture(), context.getCompareOptions()), state);
    }

}
