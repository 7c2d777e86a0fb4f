package net.evsavo.report.data;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.DocIterator;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.stylemerge.StyleMerger;

/**
 * Abstracts resolution of sub-templates to the current report hierarchy.
 */
interface DocumentImporter {

    /**
     * Load a sub-document.
     * @param rid resource identifier
     * @param uri path to the resource
     * @throws Exception
     */
    LoadStream loadStream(String rid, String uri) throws Exception;

    /**
     * Parameters are positional with several adjacent booleans, so callers must pass cellImport,
     * isEPFromElementTableImport, keepAnchorImages and deepClone in exactly this order.
     */
    DocIterator importDocument(ReportContext context, StyleMerger sm, DocIterator wordProcessor, String location, InputStream stream, ImportTag.StripMode stripDefaultCell, String formatType, String key, boolean cellImport, boolean isEPFromElementTableImport, boolean keepAnchorImages, boolean deepClone, String tagName) throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException;
}
