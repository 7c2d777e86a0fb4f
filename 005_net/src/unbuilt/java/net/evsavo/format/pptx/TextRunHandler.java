/*
 * Opens a text run. Any pending layout is merged in first; the run element is then attached to
 * runParent with a fresh a:t element, which the end tag adds to the run.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Starts a text run, first finishing a pending layout, and adds its a:t element at the end tag.
 */
class TextRunHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        if (pptxImporter.pendingLayout) {
            String refId = pptxImporter.getLayoutFilename();
            pptxImporter.currentSection.getLayoutFilename().setValue(refId);

            pptxImporter.closeLayout();
            // The importer's state is saved before the layout is loaded and its shapes are read
            // and merged, then restored with the returned id. This lets parsing resume in the
            // run's context.
            int id = pptxImporter.saveState();
            pptxImporter.loadLayout();
            pptxImporter.loadLayoutShapes();
            pptxImporter.mergeLayout();
            pptxImporter.restoreState(id);
            pptxImporter.getCurrentWrapper().empty = false;
        }

        pptxImporter.textRun = (XmlElement) pptxImporter.xmlStack.getLast();
        pptxImporter.setState(PptxImporter.STATE_TEXT_RUN);
        pptxImporter.runParent.addChild(pptxImporter.textRun);
        pptxImporter.runText = new XmlElement("a:t");
    }

    @Override
    void onEndTag(PptxImporter pptxImporter, String drawn) {
        pptxImporter.setState(PptxImporter.STATE_TEXT_RUN_END);
        pptxImporter.textRun.addChild(pptxImporter.runText);
        pptxImporter.textRun = null;
    }
}
