package pdf2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p/>
 * This abstract class is an implementation of the <i>Page Tree Node</i> objects in a PDF file.
 * <p/>
 *
 * Specifically, there are two types of concrete objects which derive from this
 * abstract class; {@link PdfPage PdfPage} and {@link PdfPages
 * PdfPages}.
 *
 */

abstract class PdfPageNode {
    protected static final PdfName TYPE_KEY = new PdfName("Type");

    protected static final PdfName PARENT_KEY = new PdfName("Parent");

    /**
     * Each node owns its dictionary; PdfPages rewrites Kids, Count and Parent in it on every
     * write.
     */
    protected PdfDictionary dictionary = new PdfDictionary(new HashMap());

    /**
     * Null until the first addChild. PdfPages creates the list in its constructor.
     */
    protected List children = null;

    /**
     * Null only for the root. It is set by addChild and insertChild.
     */
    protected PdfPageNode parent = null;

    public PdfDocument context;

    /**
     * A hidden node is left out of its parent's Kids array.
     */
    protected boolean hidden;

    /**
     * PdfPageNode
     */
    public PdfPageNode() {
    }

    /**
     * getDictionary
     * @return PdfDictionary
     */
    protected synchronized PdfDictionary getDictionary() {
        return dictionary;
    }

    protected synchronized PdfPageNode getParent() {
        return parent;
    }

    protected synchronized List getChildren() {
        return children;
    }

    protected synchronized PdfPageNode getChild(int index) {
        // Returns null when there is no list. An index out of range still throws.
        if (children == null) {
            return null;
        }
        return (PdfPageNode) children.get(index);
    }

    /**
     * <p/>
     * Writes this node to the given document.
     * <p/>
     * See the concrete extensions for more implementation details.
     *
     * @param context        Where to write the contents
     * @throws IOException Thrown for typical low-level IO operations.
     */
    protected abstract void write(PdfDocument context) throws IOException;

    /**
     * <p/>
     * Add a child node.
     * <p/>
     * The child is added to the internal list of children and this node becomes its parent.
     *
     * @param element The node to add to the list as a child
     */
    protected synchronized void addChild(PdfPageNode element) {
        if (children == null) {
            children = new ArrayList();
        }
        children.add(element);
        // Only the parent field is set; the element stays in any other node's list.
        element.parent = this;
    }

    protected synchronized void insertChild(int pos, PdfPageNode element) {
        // Requires an existing list and 0 <= pos <= size.
        children.add(pos, element);
        element.parent = this;
    }

    /**
     * <p/>
     * Remove a child node.
     * <p/>
     * The child is removed from the internal list of children.
     *
     * @param pos The node at the index to be removed.
     */
    protected synchronized void removeChild(int pos) {
        // The removed child keeps its parent field.
        children.remove(pos);
    }

}
