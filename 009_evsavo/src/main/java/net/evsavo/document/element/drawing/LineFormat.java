package net.evsavo.document.element.drawing;

/**
 * The line (outline) format of a shape, held by ShapeFormat beside its fill format. Its callers
 * read none of its settings; ShapeFormat copies it through the copy constructor.
 */
public class LineFormat {

    public LineFormat(LineFormat source) {
    }
}
