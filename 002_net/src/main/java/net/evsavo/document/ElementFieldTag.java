package net.evsavo.document;

import java.util.LinkedList;

import net.evsavo.util.TextUtils;

/** 
 * Holds a tag field in the document body.
 * Not intended for developer use.
 */

public class ElementFieldTag extends ElementField {
    private static final long serialVersionUID = 1L;
    private StringBuffer tag;

    /** Creates a TAG field in this document.
    * @param cmd is the full field instruction, EXCEPT does not have the { } delimiters.
    * @param body is the Word document body for this element.
    * \t  specifies the bookmark tag information.
    */
    public ElementFieldTag(String cmd, LinkedList body) {
        super(cmd, body);
        // The tag runs from just after "\t" up to and including the last '>'. If either is
        // missing, tag stays null and getTag returns null.
        int index = cmd.indexOf("\\t");
        int index2 = cmd.lastIndexOf('>');
        if ((index == -1) || (index2 == -1)) {
            tag = null;
            return;
        }

        // Example: \t "<a x=\"1\">" trims to "<a x=\"1\">", loses its leading quote, and the loop
        // below turns it into <a x="1">.
        tag = new StringBuffer(cmd.substring(index + 2, index2 + 1).trim());
        if ((tag.length() > 0) && (tag.charAt(0) == '"'))
            tag.deleteCharAt(0);

        // If the text within \t "..." has a " character in it, Word uses \" so we need to remove those.
        int slash = -1;
        while ((slash = tag.toString().indexOf("\\\"")) >= 0)
            tag.deleteCharAt(slash);

        // Also need to remove double \ characters.
        String t = TextUtils.replaceAll(TextUtils.replaceAll(tag.toString(), "\\\\", "\\"), "\\\"", "\"");
        tag.delete(0, tag.length());
        tag.append(t);
    }

    /** Creates a copy of this element. */
    public Element copy(boolean childrenOnly) {
        // The copy is parsed again from cmd; the body is not copied.
        return new ElementFieldTag(cmd, null);
    }

    public String getTag() {
        if (tag == null)
            return null;
        return tag.toString();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementFieldTag))
            return false;
        if (!super.equals(obj))
            return false;
        String otherTag = ((ElementFieldTag) obj).getTag();
        if ((otherTag == null) ? (getTag() != null) : !otherTag.equals(getTag()))
            return false;
        return true;
    }

    /* To accommodate the change to equals.
     */
    public int hashCode() {
        return super.hashCode() ^ ((tag == null) ? 0 : tag.toString().hashCode());
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("field-tag{");

        buf.append("{");
        buf.append(getTag());
        buf.append("}");

        buf.append(super.toString());

        buf.append("}");
        return buf.toString();
    }
}
