package net.evsavo.format.pptx;

import java.util.ListIterator;

import net.evsavo.document.E_2;

/**
 * Base class for slide layout and masters.
 */
public abstract class SlideWithPH extends SlideBase {

    /**
     * Static table of all content specific to this master. Remain separate from
     * sp elements that will be inserted direct onto the slide to show
     * accurate layout in the editor window.
     */
    private E_2 staticContentBody;

    /**
     * Constructor for SlideLayout and SlideMaster classes.
     * Creates staticContentBody object for all <a:p> elements which all slides inherit.
     */
    protected SlideWithPH() {
        staticContentBody = new E_2();
    }

    public E_2 getStaticContentBody() {
        return staticContentBody;
    }

    /**
     * Returns first PH that matches the given type and/or index.
     * If either are null, they are ignored. If both are null, method returns null.
     */
    public ShapeNonTable getPlaceholder(String type, String idx) {
        // A null type or idx becomes "" so the equals calls below never throw on it.
        if (type == null && idx == null)
            return null;
        if (type == null)
            type = "";
        else
            if (idx == null)
                idx = "";

        ShapeNonTable rc = null;
        ListIterator iterl = getRootShapeTree().getShapes().listIterator();
        for (; iterl.hasNext(); ) {
            Object obj = iterl.next();
            // Nested shape trees and graphic frames are skipped. Every other entry is cast to
            // ShapeNonTable.
            if (obj instanceof ShapeTree || obj instanceof GraphicFrame)
                continue;

            ShapeNonTable ph = (ShapeNonTable) obj;
            // A shape matching both type and idx is returned at once. Otherwise the last shape
            // matching either one wins, e.g. shapes [type match, idx match] return the second.
            if (idx.equals(ph.getPHidx()) || type.equals(ph.getPHtype())) {
                if (idx.equals(ph.getPHidx()) && type.equals(ph.getPHtype()))
                    return ph;
                rc = ph;
            }
        }

        return rc;
    }

}
