package net.evsavo.document.element.content_control;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.FormControl;

/**
 * A text, drop down list, or check box content control (or anything where a field is really a form).
 */
public class ElementContentControlForm extends ElementContentControl implements FormControl {

    /**
     * Adds only the FormControl marker to ElementContentControl.
     */
    public ElementContentControlForm(int id, String sdtPr, String document, ElementList pBody) {
        super(id, sdtPr, document, pBody);
    }

    /**
     * Create a duplication of this.
     */
    public ElementContentControlForm(ElementContentControl rel, int sectionBreak) {
        super(rel, sectionBreak);
    }

    /**
     * Subclasses override this method, or a duplicate would lose its concrete type and come back
     * as a plain form control.
     */
    @Override
    public ElementContentControlForm duplicate(int mode, int sectionBreak) {
        return new ElementContentControlForm(this, sectionBreak);
    }

}
