package net.evsavo.document.element.content_control;

import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.TextFormField;
import net.evsavo.env.DebugTrace;

/**
 * A plain text content control.
 */
public class ElementContentControlPlainText extends ElementContentControlForm implements TextFormField {
    private String text;

    public ElementContentControlPlainText(int id, String sdtPr, String document, ElementList pBody) {
        super(id, sdtPr, document, pBody);
        text = "";
        // An ElementLine becomes a newline, and other non-text elements are skipped. For example,
        // text "a", a line, then text "b" gives "a\nb".
        for (Element el : (Iterable<Element>) pBody) {
            if (el instanceof ElementText)
                text += ((ElementText)el).getText();
            else if (el instanceof ElementLine)
                text += '\n';
        }
    }

    /**
     * Create a duplication of this.
     */
    public ElementContentControlPlainText(ElementContentControlPlainText rel, int sectionBreak) {
        super(rel, sectionBreak);
        // Copies the cached text, which may differ from the duplicated body in mode 0 (empty
        // body).
        text = rel.text;
    }

    @Override
    public ElementContentControlPlainText duplicate(int mode, int sectionBreak) {
        return new ElementContentControlPlainText(this, sectionBreak);
    }


    /**
     * Get the format. Null if no special format.
     */
    public String getFormat() {
        return null;
    }

    /**
     * Get the default text.
     *
     * @return Default text for field.
     */
    @Override
    public String getDefaultText() {
        return text;
    }

    /**
     * Set a new text value. This will also put it in the body.
     */
    @Override
    public void setDefaultText(String value) {
        // The cached text is updated before the body, so getDefaultText returns the new value even
        // if the body update fails.
        text = value;
        try {
            // set the body to the selected text string
            boolean done = false;
            ListIterator it = body.listIterator();
            while (it.hasNext()) {
                Element el = (Element) it.next();
                if (!(el instanceof ElementText))
                    continue;
                ((ElementText) el).setText(value);
                // remove the trailing elements.
                int start = it.nextIndex();
                DebugTrace.traceIf(body.size() > start);
                while (body.size() > start)
                    body.remove(start);
                done = true;
                break;
            }
            // When the body has no ElementText, the value is appended as a new element.
            if (!done) {
                DebugTrace.trace();
                ElementText et = new ElementText(value);
                body.addLinked(et);
            }
        }
        catch (Exception e) {
            DebugTrace.trace();
        }
    }

    /**
     * Get maximum length permitted.
     */
    @Override
    public int getMaxLength() {
        return 0;
    }



    /**
     * Get the type of field this is.
     */
    public String getFieldType() {
        return null;
    }

    /**
     * Get the text format (what formatting is done to the text when displayed only, does not modify the text itself).
     */
    public int getTextFormat() {
        return 0;
    }


}
