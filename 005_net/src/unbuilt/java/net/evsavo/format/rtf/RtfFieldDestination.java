/*
 * Collects the contents of an RTF field group and, when the group ends, turns them into field
 * elements added to the parser. Text from onText goes either into the instruction buffer, escaped
 * back into RTF form, or into an element list that starts with a copy of the current character
 * format. setFieldMode picks between the two and can only raise the mode. Elements the parser
 * pushes through addElement join the same list, and onGroupEnd tidies that list and the
 * instruction text before passing both to ElementField.safeFactory.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementField;

public class RtfFieldDestination extends RtfDestination {
    private ElementChar charFormat;
    private ElementList elementGroup;
    private int fieldMode;
    private StringBuffer fieldText;

    public RtfFieldDestination(RtfParser sink, ElementChar charFormat) {
        super(sink);
        this.charFormat = new ElementChar(charFormat);
        this.elementGroup = new ElementList();
        this.elementGroup.addLinked(new ElementChar(this.charFormat));
        this.fieldText = new StringBuffer();
        this.fieldMode = 0;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onGroupEnd() throws RtfException {
        // Drops the leading format element when it still equals the field's own format.
        if (this.charFormat.equals(this.elementGroup.getHead())) {
            this.elementGroup.removeHead();
        }
        ElementChar elementForBreaker = null;
        if (this.elementGroup.size() > 0) {
            // A trailing format element is taken off and added to the sink after the field
            // elements, unless it directly follows a paragraph element: [Text, Char] loses the
            // Char, while [Para, Char] keeps it.
            if ((this.elementGroup.getTail() instanceof ElementChar) && (this.elementGroup.size() == 1 || !(this.elementGroup.get(this.elementGroup.size() - 2) instanceof ElementPara))) {
                elementForBreaker = (ElementChar) this.elementGroup.removeTail();
            }
        }
        StringBuffer fixedString = new StringBuffer(this.fieldText.toString());
        // Undoes the backslash doubling from escapeRtf, because each pair of backslashes loses
        // one: "a\\b" becomes "a\b" and four backslashes become two.
        for (int i = 0; i < fixedString.length() - 1; i++) {
            if (fixedString.charAt(i) == '\\' && fixedString.charAt(i + 1) == '\\') {
                fixedString.deleteCharAt(i);
            }
        }
        // safeFactory receives the header, the field's format, the instruction text and the
        // collected elements; each element it returns goes to the sink in order.
        Element[] elements = ElementField.safeFactory(this.sink.getHeader(), this.charFormat, false, null, fixedString.toString(), this.elementGroup);
        for (int i = 0; i < elements.length; i++) {
            this.sink.addElement(elements[i]);
        }
        if (elementForBreaker != null) {
            this.sink.addElement(elementForBreaker);
        }
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public boolean acceptsText() {
        return true;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onText(RtfToken s) throws RtfException {
        // In mode 1 the text belongs to the instruction; in any other mode it becomes an
        // ElementText in the element list.
        if (this.fieldMode == 1) {
            this.fieldText.append(escapeRtf(s.text));
        } else {
            this.elementGroup.addLinked(new ElementText(s.text));
        }
    }

    private String escapeRtf(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 128) {
                buf.append(ch);
                if (ch == '\\') {
                    buf.append('\\');
                }
            } else if (ch < 256) {
                buf.append("\\'").append(Integer.toHexString(ch));
            } else {
                buf.append("\\u").append(Integer.toString((short) ch)).append(' ');
            }
        }
        return buf.toString();
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public boolean isField() {
        return true;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public ElementList getElementGroup() {
        return this.elementGroup;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void addElement(Element newElement) {
        this.elementGroup.addLinked(newElement);
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public Element getLastElement() {
        return this.elementGroup.getTail();
    }

    public void setFieldMode(int fieldMode) {
        // Keeps the larger of the old and new mode, so once raised the mode never falls back: 1
        // followed by 0 stays 1.
        this.fieldMode = Math.max(fieldMode, this.fieldMode);
    }
}
