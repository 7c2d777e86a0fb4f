/*
 * A shape tree nested inside another tree, sharing that tree's slide and keeping a link back to
 * it.
 */
package net.evsavo.document.element.ppt;

public class ElementGroupShapeTree extends ElementShapeTree {

	public ElementGroupShapeTree(int type, ElementShapeTree parent) 
	{
		// Takes the slide from the enclosing tree, so the nested tree belongs to the same slide.
		super(parent.getSldParent());
		parentTree = parent;
	}
	
	public ElementShapeTree getParentShapeTree()
	{
		return parentTree;
	}
	
	private ElementShapeTree parentTree;
}
