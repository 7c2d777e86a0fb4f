package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * A visitor that is handed each element of a document in turn, with the iterator that walks it.
 */
public interface ElementHandler {

    /**
     * Called for each element read.
     *
     * @param ele  The element read.
     * @param iter The iterator over the elements.
     * @param type The nest level the element is visited at (0 at the top).
     * @return The iterator to go on with, or null to keep the existing iterator position.
     */
    DocumentElementIterator visit(Element ele, DocumentElementIterator iter, int type)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException;

    /**
     * Called when all elements are visited.
     */
    void finish() throws TagException, DataSourceException;
}
