package net.evsavo.format.htm;

import java.util.ArrayList;

/** This class takes a list of HTML nodes from the tokenizer and makes a tree out of them. The tree
represents the hierarchy of the HTML itself and does not account for blocks or paragraphs created by the
document. Each tag gets a size that is its nesting level in the tree.
<p>
The client should call getRoot() to get the generated root tag.
 */
class HtmlTreeBuilder {

	private HtmlRootContainer root;
	
	public HtmlTreeBuilder(HtmlTokenizer htmlTokenizer) throws HtmlParseException {
		build(htmlTokenizer);
	}
		
	public ContainerTag getRoot() {
		return root;
	}
	
	private void build(HtmlTokenizer htmlTokenizer) throws HtmlParseException {
	    // HtmlTag.parse("root") must yield an HtmlRootContainer, or this cast fails.
	    this.root = (HtmlRootContainer) HtmlTag.parse("root");
		ContainerTag activeContainer = root;
		root.setSize(-1); // children of the root get level 0
		ArrayList nodes = htmlTokenizer.getNodes();
	    ElementHolder currentNode;

		for (int i = 0; i < nodes.size(); i++) {
			currentNode = (ElementHolder) nodes.get(i);			
			if (currentNode instanceof HtmlTag) { // an HtmlTag is to be parsed.
				// Inside an HtmlUnknownTag an opening tag never becomes the active container, so
				// content stays under the unknown tag until its own closing tag.
				if (currentNode instanceof ContainerTag && !(activeContainer instanceof HtmlUnknownTag)) { //	Found an open tag				    
	                activeContainer.addChild((ElementHolder) currentNode);
	                // a child sits one level below its container
	                ((HtmlTag)currentNode).setSize(activeContainer.getSize() + 1);				    
	                activeContainer = (ContainerTag) (currentNode);
				}
				else if (currentNode instanceof LeafTag) { // Found a closed tag				    
				    LeafTag leafTag = (LeafTag) currentNode;
					// A closing tag at root level changes nothing. Any other closing tag leaves
					// the current container even when the names differ, so mismatched tags still
					// unwind one level.
					if (activeContainer != root) {
	                    boolean checkPar = leafTag.getName().equalsIgnoreCase(activeContainer.getName());
					    
						// link the closing tag and the container it closes
						if (checkPar) {
	                        leafTag.setParent(activeContainer);
						    activeContainer.setLeafTag(leafTag);
						}
						// an unknown tag is only left when its own closing tag is found
						if (activeContainer instanceof HtmlUnknownTag) {
						    if (checkPar)
								activeContainer = activeContainer.getElement();
						}
						else
	                        activeContainer = activeContainer.getElement();
					}
		            // The closing tag is added to the container it moved back to, as a sibling of
		            // the tag it closed.
		            activeContainer.addChild((ElementHolder) currentNode);
					((HtmlTag)currentNode).setSize(activeContainer.getSize() + 1);
				}
				else if (currentNode instanceof AttributedTag) {
		            activeContainer.addChild((ElementHolder) currentNode);
		            // a child sits one level below its container
		            ((HtmlTag)currentNode).setSize(activeContainer.getSize() + 1);
				}
			}
			else if (currentNode == null) {
				// Null nodes from the tokenizer are skipped.
				continue;
			}
			else if (currentNode instanceof TextNode) { // Plain text
				String plainText = ((TextNode)currentNode).getText();				
				// Whitespace-only text is dropped.
				if (plainText == null || plainText.trim().equals("")) {
					// throw away the value, it has no significance 
				}
				else {
		            activeContainer.addChild((ElementHolder) currentNode);					
				}
			}
			else { // anything else is not a valid node
				throw new HtmlParseException("An invalid object was encountered while constructing an HTML fragment.");
			}
		}
		// If the document root holds block content, remove the plain text in the root.
		if (hasBlockContent()) {
		    for (int i = 0; i < root.childCount(); i++) {
		        ElementHolder child = root.getChild(i);
		        if (child instanceof TextNode)
		            root.removeChild(i);
		    }
		}
	}
	
	/**
	 * True when any direct child of the root is an HtmlElement or BodyTextElement; deeper children
	 * are not checked.
	 */
	private boolean hasBlockContent() {
	    for (int ii = 0; ii < root.childCount(); ii++) {
	        ElementHolder child = root.getChild(ii);
	        if (child instanceof HtmlElement || child instanceof BodyTextElement)
	            return true;
	    }
	    return false;
	}
}
