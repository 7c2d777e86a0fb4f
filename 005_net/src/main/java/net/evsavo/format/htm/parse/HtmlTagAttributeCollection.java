package net.evsavo.format.htm.parse;

import java.io.Serializable;
import java.util.ArrayList;

import net.evsavo.env.TextFilter;

/**
 * Parses an HTML tag and extracts the attributes (assumes all are of form &lt;tagName attribName="attribVal" attrib="val" &gt;)
 */
class HtmlTagAttributeCollection implements Serializable {
    /**
     * Trimmed attribute text, or null when the input is blank; both readers index into it.
     */
    private final String attrString;
    /**
     * Cursor shared by the constructor loop and both readers.
     */
    private int index;
    /**
     * HtmlTagAttribute objects in source order; the getters cast them on the way out.
     */
    private ArrayList attributes = new ArrayList();

    /**
     * extracts the attributes in the tag (assumes all are of form &lt;tagName attribName="attribVal" attrib="val" &gt;)
     * A failed parse just causes the attribute not to be added.
     *
     * @param attrString - the attribute text of the tag
     * @param tag - the tag that owns these attributes
     */
    public HtmlTagAttributeCollection(String attrString, HtmlTag tag) {
        // A null or blank string leaves attrString null and the list empty, so every lookup
        // returns null.
        if (attrString == null || attrString.trim().equals("")) {
            this.attrString = null;
            return;
        }

        this.attrString = attrString.trim();

        // Each pass reads one NAME=VALUE pair. After a quoted value, index sits one past the
        // closing quote and the increment skips that separator. After a value that ends the text,
        // index equals the length, so the loop stops.
        for (index = 0; index < this.attrString.length(); index++) {
            try {
                // The name must be read before the value because both advance the shared index.
                // The value goes through TextFilter.filter before CreateAttribute, and a null
                // result is not stored. A thrown HtmlParseException drops only this pair, and the
                // loop resumes from wherever index stopped.
                HtmlTagAttribute tagAttribute = HtmlTagAttribute.CreateAttribute(readAttributeName(), TextFilter.filter(readAttributeValue()), tag);
				if (tagAttribute != null)
                    attributes.add(tagAttribute);
            } catch (HtmlParseException ex) {
                // swallow the exception.
            }
        }
    }

    public HtmlTagAttribute getAttribute(int i) {
        // Returns null for an index past the end of the list.
        if (i > attributes.size() - 1)
            return null;

        return (HtmlTagAttribute) attributes.get(i);
    }

    public HtmlTagAttribute getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            HtmlTagAttribute attrib = (HtmlTagAttribute) attributes.get(i);

            // The comparison ignores case, and when names repeat the first match wins.
            if (attrib.getName().equalsIgnoreCase(name))
                return attrib;
        }

        return null;
    }

    // adds an already built attribute without parsing
    public void cheatAddAttribute(HtmlTagAttribute t) {
         // No duplicate check is made, so an attribute already present under the same name is
         // still the one getAttribute(String) returns.
         attributes.add(t);
    }

    private String readAttributeName() throws HtmlParseException {
        StringBuffer buf = new StringBuffer();

        char c = attrString.charAt(index);
        while (c != '=') {
            // A space after a non-empty name is allowed only if nothing but spaces leads up to
            // '='. In "checked x=1" the space after checked is followed by x, so this throws and
            // the next pass starts at x.
            if (c == ' ' && buf.toString().trim().length() > 0) {
                int next = index;
                while (next < attrString.length() && attrString.charAt(next) == ' ')
                    next++;
                if (next < attrString.length() && attrString.charAt(next) != '=')
                    throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");
            }
            buf.append(c);
            index++;
            // Reaching the end of the text without finding '=' rejects the pair.
            if (index >= attrString.length())
                throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            c = attrString.charAt(index);
        }

        // An '=' as the last character leaves no value, so the pair is rejected.
        index++; // move past '='
        if (index >= attrString.length())
            throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

        String attribName = buf.toString().trim();
        // A pair such as "=5" gets here with an empty name and is rejected.
        if (attribName.length() == 0)
            throw new HtmlParseException("An invalid attribute name was encountered. The name was empty.");

        return attribName;
    }

    /**
     * Starts just past '=' and skips spaces. It then reads a quoted value up to its matching
     * quote, or an unquoted value up to the next space or the end of the text.
     */
    private String readAttributeValue() throws HtmlParseException {
        char c = attrString.charAt(index);
        int len = attrString.length();

        while (c == ' ') {
            index++;
            if (index >= len)
                throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            c = attrString.charAt(index);
        }

        // A space stands for "unquoted", so the value loop below ends at the first space.
        char quote = ' ';
        if (c == '\'')
            quote = '\'';
        else if (c == '\"')
            quote = '\"';

        if (quote == '\'' || quote == '\"') {
            index++;
            if (index >= len)
                throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            c = attrString.charAt(index);
        }

        StringBuffer value = new StringBuffer();
        // A quoted value may hold spaces and the other kind of quote. A missing closing quote runs
        // off the end and throws.
        while (c != quote) {
            value.append(c);

            // An unquoted value at the end of the text stops here instead of stepping past the
            // end. In a="1" b=2 the 2 sits at len-1, so the loop breaks with the value "2".
            if (quote == ' ' && index == len - 1)
                break;

            index++;
            if (index >= len)
                throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            c = attrString.charAt(index);
        }

        // After a closing quote, index moves to the next character; when the value ended on the
        // last character, index becomes len. For a="1" b=2 (length 9), the first value leaves
        // index at 5, the space.
        if (index < len - 1) {
            if (quote == '\'' || quote == '\"') {
                index++;
                if (index >= len)
                    throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");
            }
        } else
            index = len;

        return value.toString().trim();
    }
}
