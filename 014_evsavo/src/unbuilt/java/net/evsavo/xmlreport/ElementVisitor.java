package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * A visitor pattern for elements on the document.
 */
public interface ElementVisitor {

    /**
     * Visitor pattern for elements on the document.
     *
     * @param elem The element on the document we are on.
     * @param iter Where we are in the document.
     * @return The new state of "iter" - where we should continue from.
     * @throws TagException
     * @throws DataSourceException
     * @throws java.io.IOException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws TinyException
     * @throws net.evsavo.env.InvalidImportException
     */
    public DocIterator visit(Element elem, DocIterator iter, int pdfConversionLevel) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException;


    /**
     * After all the tags are processed, call this to finish up.
     *
     * @throws TagException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws InvalidImportException
     */
    public void finish() throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, InvalidImportException;

}
