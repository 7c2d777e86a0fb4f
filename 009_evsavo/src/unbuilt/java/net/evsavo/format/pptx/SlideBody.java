package net.evsavo.format.pptx;

import java.util.ListIterator;

import net.evsavo.document.ListBody;

/**
 * a slide.
 */

public abstract class SlideBody extends CommonSlide {

    /**
     * The display list.
     */
    private ListBody listBody;

    /**
     * Initialize the object.
     */
    protected SlideBody() {
        // Each body owns one display list, created here. There is no setter to replace it.
        this.listBody = new ListBody();
    }

    /**
     * Get the display list.
     *
     * @return The display list.
     */
    public ListBody getListBody() {
        return this.listBody;
    }

    /**
     * Find the shape matching both the type and the id; failing that, the last shape matching either.
     */
    public SlideShape findEntry(String type, String id) {

        Object javaTemp;

        // With both keys null there is nothing to match. A single null key becomes "", so it only
        // matches shapes whose value is "".
        if (type == null && id == null) {
            return null;
        } else if (type == null) {
            type = "";
        } else if (id == null) {
            id = "";
        }

        SlideShape javaLast = null;

        @SuppressWarnings("unchecked")
        ListIterator iter = this.getCommonData().getChildren().listIterator();

        while (iter.hasNext()) {
            javaTemp = iter.next();
            // Nested shape trees and graphic frames are skipped. Every other child is cast to
            // SlideShape.
            if (javaTemp instanceof ShapeTree || javaTemp instanceof GraphicFrame2) {
                continue;
            }

            if ((id.equals(((SlideShape) javaTemp).getId()) || type.equals(((SlideShape) javaTemp).getType()))) {
                // A match on both keys returns at once. Otherwise the latest partial match is
                // kept. Example: with shapes (title, 2) and (title, 5), findEntry("title", "9")
                // returns the second one.
                if (id.equals(((SlideShape) javaTemp).getId()) && type.equals(((SlideShape) javaTemp).getType())) {
                    return (SlideShape) javaTemp;
                }
                javaLast = (SlideShape) javaTemp;
            }
        }

        return javaLast;
    }
}
