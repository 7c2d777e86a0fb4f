/*
 * Loads imported content and merges imported documents into the report. loadStream picks the
 * access provider for a URL relative to a base directory and reads the import through it.
 * importDocument creates a DocumentImporter on the report context, hands it the iterator position
 * and all import options, and returns the iterator the importer gives back.
 */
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
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.stylemerge.StyleMerger;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;

/**
 * Class to handle imports.
 */
class ImportProcessor implements ImportService {
    @Override
    public LoadStream loadStream(String url, String basedir) throws Exception {
        // The same url and basedir go both to picking the provider and to the read.
        final BaseAccessProvider accessProvider = ReportUtils.accessProvider(url, basedir);
        return accessProvider.readImport(url, basedir);
    }

    @Override
    public DocIterator importDocument(ReportContext context, StyleMerger templateImportUtils, DocIterator si, String filename, InputStream data, ImportTag.StripMode stripMode, String sectionWhere,
                                      String encoding, boolean useChildStyles, boolean useParentFormat, boolean fromTag, boolean inline, String maintainParentHeaders)
            throws TagException, DataSourceException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // The context must also be a ProcessingContext, as TemplateProcessor is, or the cast
        // throws ClassCastException.
        final DocumentImporter documentImporter = new DocumentImporter((ProcessingContext) context);
        // The importer takes these arguments in a different order (data before encoding, filename
        // late, the style merger near the end), so keep the mapping when either signature changes.
        return documentImporter.importDocument(si, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag,
                                               inline, templateImportUtils, maintainParentHeaders, true);
    }
}
