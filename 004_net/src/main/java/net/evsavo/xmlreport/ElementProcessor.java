/*
 * Declares a single callback that takes a document element, a DocIterator and a repeat count, and
 * returns a DocIterator.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.TagException;

public interface ElementProcessor {
  /**
   * Implementations may fail with tag, data source, I/O or bean provider errors, and these pass
   * straight to the caller.
   */
  public DocIterator process2(Element element, DocIterator parser, int numRepeats) throws TagException, DataSourceException, IOException, BeanProviderException;
}
