/*
 * Computes the value of an out tag either from a macro equation or from the tag's data source
 * node, with the locale resolved from the report and the context locale.
 */
package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleResolver;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.stylemerge.DataSourceSet;

/**
 * Generates output for &lt;out&gt; tags.
 */
class OutTagHandler extends TagNodeHandler {
    OutTagHandler( OutTag tag, DataSourceSet ns, ReportContext ctx ) {
        super( tag, ns, ctx );
    }

    /**
     * Evaluates the out tag.
     * @return the output value
     */
    Object createState( ) throws DataSourceException, TagException {
        return execute( );
    }

    @Override
    protected Object evaluate( ) throws DataSourceException {
        Object val;
        String eq = tag.getAttribute( "equation" );
        Locale loc = LocaleResolver.resolve( context.getReport(), context.getLocale( ) );
        // A non-empty equation attribute takes priority: it is evaluated as a macro against this
        // node and the set's nodes, and the node's own out lookup is skipped.
        if ( !StringUtils.isNullOrEmpty( eq ) ) {
            ReportProperties props = context.getReport( ).getProperties( );
            val = MacroEvaluator.evaluate( state, eq, null, node, nodes, loc, props );
        } else {
            // Only the node path scrubs character codes from the tag, and it does so before the
            // lookup.
            tag.scrubUnneededCharacterCodes( );
            val = node.getOut( ( OutTag ) tag, nodes, loc, state );
        }
        return val;
    }
}
