package net.evsavo.document;

import java.io.IOException;
import java.io.Serializable;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ElementVisitor;

/**
 * The abstract base class for all elements.
 */
public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Makes a copy of this element.
     *
     * @return copy of this element
     */
    public abstract Element dup(boolean intact);

    /**
     * Does nothing by default. It is overridden in the elements which need it.
     */
    public void resetFormatting() {
    }

    /**
     * Returns the type of the document element.
     *
     * @return the element type
     */
    public abstract int getType();

    /**
     * By default every element goes to visitor.visit2 with the iterator and parent code unchanged,
     * and the iterator the visitor returns is passed back.
     */
    public DocIterator accept(ElementVisitor visitor, DocIterator iterator, int parentIterCode) throws TagException, DataSourceException, IOException, BeanProviderException {
        return visitor.visit2(this, iterator, parentIterCode);
    }

}
