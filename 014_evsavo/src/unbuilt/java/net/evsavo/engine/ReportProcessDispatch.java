/*
 * Chooses between two report processors using the report property data.processor, and names the
 * one chosen. Both methods apply the same case-sensitive substring test. For the same properties,
 * the name from getProcessorName therefore matches the processor that process calls.
 */
package net.evsavo.engine;

import java.io.IOException;
import java.util.Map;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.Document;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;

public abstract class ReportProcessDispatch {
    public static Document process(ExpandContext caller, Map<String, DataSourceProvider> dataProviders,
            Document src, ProcessReport report, DataSourceIterator batchIterator,
            Map<String, String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats,
            ErrorHandler errorHandler) throws OutputLimitationException, TemplateParseException,
            DataSourceException, TagException, IOException, InvalidImportException {
        String className = report.getProperties().getString("data.processor");
        // Example: a value containing "DataNodeVisitor" goes to ReportExpander. Any other value,
        // including one that differs only in case, goes to XsnvProcessor. Every argument is passed
        // on unchanged.
        if (className.contains("DataNodeVisitor")) {
            return ReportExpander.process(caller, dataProviders, src, report, batchIterator,
                    batchParameters, phoneHomeStats, errorHandler);
        } else {
            return net.evsavo.xmlreport.XsnvProcessor.process(caller, dataProviders, src, report, batchIterator,
                    batchParameters, phoneHomeStats, errorHandler);
        }
    }

    public static String getProcessorName(ProcessReport report) {
        String className = report.getProperties().getString("data.processor");
        // This is the same test as in process: "XSNV-2" pairs with ReportExpander and "XSNV" with
        // XsnvProcessor.
        if (className.contains("DataNodeVisitor")) {
            return "XSNV-2";
        } else {
            return "XSNV";
        }
    }
}
