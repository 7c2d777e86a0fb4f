/*
 * Captures the XML of the element this handler starts on, then hands the root of that capture to
 * the presentation as its p:presPr element.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.FormatUtil;
import net.evsavo.format.TemplateParseException;

/**
 * Read presentation props as a sub-file.
 */
class PresPropsParser extends ElementHandler {
    @Override
    void startElement(PptxParser sfp, final String name, final FormatUtil.Attributes attributes) throws TemplateParseException {
        super.startElement(sfp, name, attributes);
        // The capture opened here is read back by finishCapture in endElement.
        startCapture(sfp);
        sfp.setState(PptxParser.STATE_PRES_PROPS);
    }

    @Override
    void endElement(PptxParser sfp, final String name) throws TinyException, TemplateParseException {
        XmlDocument frag = finishCapture(sfp);
        // The fragment's root element becomes the presentation's presPr, which buildPresPrDoc
        // later copies into a standalone document.
        XmlElement ndPresProps = frag.getRootElement();
        sfp.presentation.setPresPr(ndPresProps);
    }
}
