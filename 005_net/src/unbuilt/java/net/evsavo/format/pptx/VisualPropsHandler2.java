/*
 * Copies visual-property attributes into the current shape's visual properties and then enters the
 * visual props state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class VisualPropsHandler2 extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        PptxImporter.readVisualProps(attributes, importer.currentShape.getVisPr());
        importer.setState(PptxImporter.VISUAL_PROPS);
    }

}
