package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader2;
import net.evsavo.format.wordml.WordMLException;

/**
 * Base class for the tag handlers used while parsing PPTX XML.
 * Each callback does nothing unless a subclass overrides it.
 */
public class OfficeMLHandler {

    /**
     * Called when a start tag is read.
     *
     * @param wm        PptxImporter with state information.
     * @param name      tag name.
     * @param atts      tag attributes.
     */
    void onStartTag(PptxImporter wm, String name, OfficeMLReader2.OfficeMLAttributes atts) throws WordMLException {
    }

    /**
     * Called when text is defined.
     *
     * @param wm        PptxImporter with state information.
     * @param name      tag name.
     * @param txt       text.
     */
    void onText(PptxImporter wm, String name, String txt) throws WordMLException {
    }

    /**
     * Called when an end tag is read.
     *
     * @param wm        PptxImporter with state information.
     * @param name      tag name.
     */
    void onEndTag(PptxImporter wm, String name) throws TinyException, WordMLException {
    }
}
