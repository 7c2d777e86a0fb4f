/*
 * Differs from DocumentBuilder only by answering true to acceptsElements(); subclasses such as
 * HeaderBuilder supply where the elements go.
 */
package net.evsavo.format.rtf;

/**
 * A handler whose group holds content of its own apart from the body of the document (a page
 * header or footer). Page and column breaks read inside it are ignored.
 */
public abstract class ScopeHandler extends DocumentBuilder {
    protected ScopeHandler(RtfReader reader) {
        super(reader);
    }

    @Override
    public boolean acceptsElements() {
        return true;
    }
}
