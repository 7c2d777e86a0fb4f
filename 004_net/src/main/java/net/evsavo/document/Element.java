package net.evsavo.document;

import java.io.IOException;
import java.io.Serializable;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ElementProcessor;
import net.evsavo.xmlreport.ElementVisitor;

/**
 * Abstract element. Anything embedded in the document is saved as an ElementXXX.
 */
public abstract class Element implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Subclasses decide what deep means; ElementBreak ignores it.
     */
    public abstract Element copy(boolean deep);

    /**
     * This does nothing by default.
     */
    public void resetFormatting()
    {
    }

    /**
     * Returns the type code of this element.
     *
     * @return        The type code.
     */
    public abstract int getTypeCode();

     /**
      * By default the processor renders this element, and charOffset is passed through unchanged.
      */
     public DocIterator render(ElementProcessor proc, DocIterator iter, int charOffset)
        throws TagException, DataSourceException, IOException, BeanProviderException
    {
        return proc.process2(this, iter, charOffset);
    }

    /**
     * By default every element goes to visitor.visit with the iterator and parent code unchanged,
     * and the iterator the visitor returns is passed back.
     */
    public DocIterator accept(ElementVisitor visitor, DocIterator iterator, int parentIterCode) throws TagException, DataSourceException, IOException, BeanProviderException {
        return visitor.visit(this, iterator, parentIterCode);
    }
}
