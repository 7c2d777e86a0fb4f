package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * An object that iterates over all the elements of the xml.
 */
public interface ElementIterator {

    /**
     * Called every time a new element is read.
     *
     * @param elementNew     The element that was just read.
     * @param iterParent     The Document iterator of the parent, if there is one, null otherwise.
     * @param startNodeIndex The index we start to put nodes in the iterator.
     * @return Null if we should keep going, otherwise the new iterator to put subsequent elements into.
     */
    public DocIterator nextIterator(Element elementNew, DocIterator iterParent, int startNodeIndex)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException;

    /**
     * Called when done.
     */
    public void finish()
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException;

}
