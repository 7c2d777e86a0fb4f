/*
 * Visitor contract for walking document elements. visit receives each element with the current
 * DocIterator and nesting level, and returns the iterator the walk continues from. finish runs
 * once, after the last element.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

public interface ElementVisitor {
    public DocIterator visit(Element el, DocIterator it, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException;

    public void finish() throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException;
}
