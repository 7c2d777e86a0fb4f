/*
 * Declares the callback a tag receives when it is ready to process: visit gets the element, the
 * current cursor and flags, and returns the cursor from which the walk continues.
 */
package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.document.ElementCursor;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/** we pass one of these to a tag when its ready to process, and it returns the new cursor. */
public interface TagVisitor {
    ElementCursor visit(Element elemBase, ElementCursor tc, int flags) throws TagException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException;
}
