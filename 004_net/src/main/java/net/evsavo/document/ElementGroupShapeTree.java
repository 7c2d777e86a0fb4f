package net.evsavo.document;

/**
 * A tree inside a group shape (comprised of child shapes).
 */
public class ElementGroupShapeTree extends ElementShapeTree {
	private static final long serialVersionUID = 1L;
  private ElementShapeTree parentTree;

	/**
	 * Create a group tree inside the given shape tree.
	 */
	public ElementGroupShapeTree(int id, ElementShapeTree parentTree) {
		// The group shares the outer tree's parent element. The outer tree itself is kept in
		// parentTree.
		super(id, parentTree.getParent());
    this.parentTree = parentTree;
	}

  /**
   * Get the shape tree this group is in.
   */
	public ElementShapeTree getParentShapeTree() {
		return parentTree;
	}
}
