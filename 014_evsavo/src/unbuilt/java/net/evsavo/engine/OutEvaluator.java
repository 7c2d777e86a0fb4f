/*
 * Produces the value of an out tag, which createEventHandler returns as a plain object.
 */
package net.evsavo.engine;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtils;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class OutEvaluator extends TagProcessor {
    OutEvaluator(OutTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    Object createEventHandler() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        Object val;
        String eq = tag.getAttribute("equation");
        Locale loc = context.getReport().getLocale();
        // A non-empty equation attribute takes precedence. It is evaluated as a macro against
        // dataNode and dataNodes with the report's locale and properties, and the tag's own out
        // lookup is not made.
        if (!StringUtils.isNullOrEmpty(eq)) {
            ReportProperties props = context.getReport().getProperties();
            val = MacroEvaluator.evaluate(eventHandler, eq, null, dataNode, dataNodes, loc, props);
        } else {
            // Character codes are scrubbed from the tag before getOut reads it.
            tag.scrubUnneededCharacterCodes();
            val = dataNode.getOut((OutTag) tag, dataNodes, loc, eventHandler);
        }
        return val;
    }
}
