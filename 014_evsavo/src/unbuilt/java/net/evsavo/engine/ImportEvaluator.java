/*
 * Resolves an import tag to a string. execute passes the report's locale, dataNodes and the event
 * handler to dataNode.getImport. createEventHandler casts whatever run returns to String.
 */
package net.evsavo.engine;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

class ImportEvaluator extends TagProcessor {
    ImportEvaluator(ImportTag tag, DataSourceRegistry registry, ProcessContext ctx) {
        super(tag, registry, ctx);
    }

    String createEventHandler() throws DataSourceException, TagException {
        return (String)run();
    }

    @Override
    protected Object execute() throws DataSourceException {
        Locale loc = context.getReport().getLocale();
        return dataNode.getImport((ImportTag)tag, dataNodes, loc, eventHandler);
    }
}
