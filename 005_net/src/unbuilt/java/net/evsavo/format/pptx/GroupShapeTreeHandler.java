package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.ElementGroupShapeTree;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class GroupShapeTreeHandler extends OfficeMLHandler
{

	/**
	 * Begin group shape tree handling
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// New shapes go into the nested group tree until the matching end tag.
		p.currentShapeTree = p.currentShapeTree.newGroupShapeTree();
		p.setState(PptxImporter.GROUP_SHAPE_TREE);

		return;
	}

	/**
	 * End handling of a group shape tree. Returns to the parent shape tree.
	 */
	@Override
	void onEndTag(PptxImporter p, String tag)
	{
		// The cast holds only when start and end tags are balanced, so that currentShapeTree is
		// the group created on the start tag.
		p.currentShapeTree = ((ElementGroupShapeTree)p.currentShapeTree).getParentShapeTree();
	}
}
