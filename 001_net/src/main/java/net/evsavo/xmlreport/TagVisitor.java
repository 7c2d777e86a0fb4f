package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.BodyIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * Visitor to process tags. Apply process to the body using the visitor pattern.<br>
 *
 */
public interface TagVisitor
{
    /**
     * Called for each element of the body.
     *
     * @param nxt          the next element in the document tree.
     * @param nextIterator BodyIterator of original document.
     * @param depth        the current depth.
     * @return the iterator to continue with.
     * @throws TagException             if there is an error in the data.
     * @throws DataSourceException      if there is a database error.
     * @throws IOException              if there is an I/O (file read) error.
     * @throws TemplateParseException   if there was an error in the template.
     * @throws OutputLimitationException if hit limitation imposed to the output.
     */

    public BodyIterator visit(Element nxt, BodyIterator nextIterator, int depth) throws TagException,
            DataSourceException, IOException, TemplateParseException, OutputLimitationException;

    /**
     * Called after all calls to visit are completed.
     *
     * @throws TagException             if there is an error in the data.
     * @throws DataSourceException      if there is a database error.
     * @throws IOException              if there is an I/O (file read) error.
     * @throws TemplateParseException   if there was an error in the template.
     * @throws OutputLimitationException if hit limitation imposed to the output.
     */
    public void close() throws TagException,
            DataSourceException, IOException, TemplateParseException, OutputLimitationException;

}
