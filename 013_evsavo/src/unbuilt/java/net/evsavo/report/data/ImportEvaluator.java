/*
 * Resolves an import tag to a string, using a locale built from the report context's language and
 * country.
 */
package net.evsavo.report.data;

import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LocaleUtils;
import net.evsavo.xmlreport.stylemerge.NamespaceContext;

class ImportEvaluator extends TagNodeHandler {

    ImportEvaluator(ImportTag tag, NamespaceContext ns, ReportContext ctx) {
        super(tag, ns, ctx);
    }

    String createState() throws DataSourceException, TagException {
		return (String) execute();
	}

	@Override
	protected Object evaluate() throws DataSourceException {
		// The locale is rebuilt on each evaluation, so it follows the context's current language
		// and country.
		Locale loc = LocaleUtils.getLocale(context.getLanguage(), context.getCountry());
		return node.getImport((ImportTag) tag, nodes, loc, state);
	}

};
