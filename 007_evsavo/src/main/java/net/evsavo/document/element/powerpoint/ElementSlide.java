package net.evsavo.document.element.powerpoint;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementSection;
import net.evsavo.format.pptx.Slide;

/**
 * The section that one PowerPoint slide becomes. Page size, break and source file are the
 * section's own; the slide adds the slide it was read from and a flag marking it as read from a
 * pptx part.
 */
public class ElementSlide extends ElementSection {

    private Slide slide;

    private BoolProperty fromPptx = new BoolProperty();

    public ElementSlide(DocHeader docHdr) {
        super(docHdr);
    }

    public void setSlide(Slide slide) {
        this.slide = slide;
    }

    public BoolProperty getFromPptx() {
        return fromPptx;
    }
}
