package net.evsavo.engine;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

/**
 * Processor for the CaseTag.
 */
class CaseProcessor extends TagProcessor {
    CaseProcessor(CaseTag tag, DataSourceRegistry registry, ProcessContext context) {
        super(tag, registry, context);
    }

    Object evaluate() throws DataSourceException, TagException {
        return run();
    }

    @Override
    protected Object execute() throws DataSourceException, TagException {
        // This cast always holds because the constructor accepts only a CaseTag; the context
        // locale is passed through.
        Object value = dataNode.getCase((CaseTag)tag, dataNodes, context.getLocale(), eventHandler);
        return value;
    }
}
