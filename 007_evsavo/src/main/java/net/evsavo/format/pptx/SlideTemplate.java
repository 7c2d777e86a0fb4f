package net.evsavo.format.pptx;

import java.util.ListIterator;

import net.evsavo.document.ListBody;

/**
 * The SlideTemplate class represents an abstract class for all types of slide layouts
 * @see SlideMaster
 * @see SlideLayout
 */
public abstract class SlideTemplate extends SlideNode {
	private ListBody shapes = new ListBody();

	protected SlideTemplate() { }

	public ListBody getShapes() {
		return shapes;
	}

	/**
	 * Returns a child that matches both type and index if there is one; otherwise the last child
	 * that matches either. If both are null the result is null. A null argument becomes "", so it
	 * matches only "" values. Group and graphic-frame shapes are skipped, and every other child is
	 * cast to Placeholder.
	 */
	public Placeholder findPlaceholder(String phType, String phIdx) {
		if (phType == null && phIdx == null) return null;
		if (phType == null) phType = "";
		else if (phIdx == null) phIdx = "";
		Placeholder ph2 = null, ph = null;
		for (ListIterator i = getShapeTree().getShapes().listIterator(); i.hasNext();) {
			Object obj = i.next();
			if (obj instanceof GroupShape) continue;
			if (obj instanceof GraphicFrameShape) continue;
			ph = (Placeholder)obj;
			if (phIdx.equals(ph.getPhIdx()) || phType.equals(ph.getPhType())) {
				if (phIdx.equals(ph.getPhIdx()) && phType.equals(ph.getPhType())) {
					// both type and idx match
					return ph;
				}
				// Later partial matches replace this one.
				ph2 = ph;
			}
		}
		// did not find it, return partial match if we found it
		return ph2;
	}

}
