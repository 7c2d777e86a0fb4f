package net.evsavo.format.htm;

import java.util.ArrayList;

/** Used by the reader to represent container HTML tags. This is used internally by the parser.
 * It should not be necessary to use it in application code. */
abstract class ContainerTag extends HtmlTag {
    private ArrayList children;
    private LeafTag leafTag;
    
    /** All subclasses must delegate a constructor up to this guy so we can instantiate the ArrayList. */
    protected ContainerTag(String name, String style) throws HtmlParseException {
        super(name, style);
        this.children = new ArrayList();
    }

    public void addChild(ElementHolder node) {
        this.children.add(node);
        // Each added child also has this container set through setElement.
        node.setElement(this);
    }

    /**
     * Later children shift down one index.
     */
    public void removeChild(int index) {
        this.children.remove(index);
    }

    public int childCount() {
        return this.children.size();
    }

    public ElementHolder getChild(int childIndex) {        
        return (ElementHolder) this.children.get(childIndex);      
    }
    
    /**
     * Records the closing tag that the tree builder matched to this container.
     */
    public void setLeafTag(LeafTag tag) {
    	this.leafTag = tag;
    }
}
