package net.evsavo.format.pptx;

import java.util.ListIterator;

import net.evsavo.document.ElementList;

/**
 * Represents a slide with a placeholder. It might be in a slide, a layout, or a master.
 */
public abstract class SlideWithPH extends SlideBase {

    /**
     * The document body that is tied to all of the shapes that are static content.
     */
    private ElementList staticContentBody = new ElementList();

    protected SlideWithPH()
    {
    }

    /**
     * The document body that is tied to all of the shapes that are static content.
     */
    public ElementList getStaticContentBody()
    {
        return staticContentBody;
    }

    /**
     * Return the corresponding master shape.  It was either the one with the same idx and type, or the matching
     * type.
     *
     * @param phType if NULL look for the idx only, otherwise either this type or the idx.
     * @param phIdx  if NULL look for type only, otherwise this idx or type.
     */
    public ShapeNonTable getPlaceholder(String phType, String phIdx)
    {
        // With both arguments null there is nothing to match on.
        if ((phType == null) && (phIdx == null))
            return null;

        // Only the missing argument is replaced with an empty string, so the equals calls below
        // need no null checks.
        if (phType == null)
            phType = "";
        else if (phIdx == null)
            phIdx = "";

        ShapeNonTable matchType = null; // last shape matching by idx or type
        // Nested shape trees and graphic frames are skipped. A shape matching both idx and type is
        // returned at once; otherwise the last shape matching either one is returned, or null.
        for (ListIterator li = getShapeTreeInstance().getShapes().listIterator(); li.hasNext();) {
            Object o = li.next();
            if ((o instanceof ShapeTree) || (o instanceof GraphicFrame))
                continue;
            ShapeNonTable shape = (ShapeNonTable) o;
            if (!phIdx.equals(shape.getPHidx()) && !phType.equals(shape.getPHtype()))
                continue; // nope, not us
            if (phIdx.equals(shape.getPHidx()) && phType.equals(shape.getPHtype()))
                return shape; // yes!!!
            matchType = shape;
        }

        return matchType;
    }
}
