package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.TagException;

/**
 * <code>ElementVisitor</code> visits each element in the Element tree.
 */
public interface ElementVisitor {

    /**
     * Visits an <code>Element</code>.
     *
     * @param elem  The Element being visited.
     * @param di    The iterator positioned at elem.
     * @param index Passed through by the caller.
     * @return The iterator to continue with.
     * @throws IOException if cannot access a sub-document
     */
    public DocIterator visit(Element elem, DocIterator di, int index) throws TagException, DataSourceException, IOException, BeanProviderException;

}
