package net.evsavo.format.htm.parse;

import java.io.Serializable;
import java.util.ArrayList;

import net.evsavo.env.CurrencyFormats;

//
// HtmlTagAttributeCollection class
//
/**
 * Class used to contain a collection of HTML tag attributes.
 * This class parses zero or more attributes from an attribute string which is in the form:
 * attr1=value1 attr2=value2 attr3="value3" ...
 * and creates instances of the appropriate HtmlTagAttribute classes for each parsed attribute.
 */

class HtmlTagAttributeCollection implements Serializable {
    /** The attribute string. */
    private final String attrString;

    /** The index of the current position in the attribute string. */
    private int index;

    /** A collection of HtmlTagAttribute objects corresponding to the parsed attribute string. */
    private ArrayList attributes = new ArrayList();


    /**
     * Creates an HtmlTagAttributeCollection object from an attribute string.
     * The constructor parses the tag attributes from an attribute string which is in the form:
     * attr1=value1 attr2=value2 attr3="value3" ...
     * The parse builds a list of HtmlTagAttribute objects which correspond to the parsed attributes.
     * Invalid attributes are skipped.
     * @param attrString
     *      The attribute string as present in an XML/SGML tag.
     */
    public HtmlTagAttributeCollection(String attrString, HtmlTag parent) {
        // Save the attribute string.
        if ((attrString == null) || (attrString.trim().equals(""))) {
            // A null or blank string leaves attrString null and the list empty, so both
            // getAttribute methods then return null.
            this.attrString = null;
            return;
        } else
            this.attrString = attrString.trim();

        // Parse the attribute string.
        index = 0;
        // Each pass reads one NAME=VALUE pair. An invalid pair is dropped and parsing goes on with
        // the rest of the string.
        while (index < this.attrString.length()) {
            try {
                String name = parseName();
                // CreateAttribute receives the normalized value, not the raw parsed text.
                String value = CurrencyFormats.normalize(parseValue());
                HtmlTagAttribute attr = HtmlTagAttribute.CreateAttribute(name, value, parent);
                // CreateAttribute may return null for a name it does not handle; such attributes
                // are not kept.
                if (attr != null)
                    attributes.add(attr);
            } catch (HtmlParseException e) {
                // The current attribute was invalid.
                // Simply ignore it and keep going.
            }
            // Steps past the character that ended the pair, usually the separating space. For 'a=1
            // b="x"', index stops on the space at 3 and resumes at 4. After the last pair
            // parseValue sets index to the length, so this ends the loop. After an exception,
            // parsing resumes one character past where it stopped.
            index++;
        }
    }

    /**
     * Gets the HtmlTagAttribute object at the specified position within the collection.
     * @param position
     *      The position of the desired HtmlTagAttribute object.
     *      The first HtmlTagAttribute object is at position 0.
     * @return
     *      The HtmlTagAttribute object at position specified.
     *      Null if no such attribute exists.
     */
    public HtmlTagAttribute getAttribute(int position) {
        // Only the upper bound is checked. A negative position reaches ArrayList.get.
        if (position > attributes.size() - 1)
            return null;
        return (HtmlTagAttribute) (attributes.get(position));
    }

    /**
     * Gets the HtmlTagAttribute object with the specified attribute name.
     * @param name
     *      The name of the desired HtmlTagAttribute object.
     * @return
     *      The HtmlTagAttribute object with the specified attribute name.
     *      Null is returned if no such attribute exists.
     */
    public HtmlTagAttribute getAttribute(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            HtmlTagAttribute attr = (HtmlTagAttribute) (attributes.get(i));
            // Names match case-insensitively, and the first match in parse order wins when a name
            // repeats.
            if (attr.getName().equalsIgnoreCase(name))
                return attr;
        }
        return null;
    }

    /**
     * Appends the attribute as is, with no parsing and no check for an existing attribute of the
     * same name.
     */
    public void cheatAddAttribute(HtmlTagAttribute attr) {
        attributes.add(attr);
    }

    /**
     * Retrieves the name of an attribute.
     * @return
     *      The name of an attribute.
     * @throws HtmlParseException
     *      If an invalid attribute name is encountered.
     */
    private String parseName() throws HtmlParseException {
        // The name is everything up to the first '=', trimmed. A name followed by a space and
        // another name, as in "a b=1", throws so that only "a" is dropped. The method throws if no
        // '=' follows.
        StringBuffer name = new StringBuffer();
        char ch = attrString.charAt(index);
        while (ch != '=') {
            if (ch == ' ' && name.toString().trim().length() > 0) {
                int next = index;
                while (next < attrString.length() && attrString.charAt(next) == ' ')
                    next++;
                if (next < attrString.length() && attrString.charAt(next) != '=')
                    throw new HtmlParseException("An invalid attribute was encountered. " +
                            "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");
            }
            name.append(ch);
            index++;
            if (index >= attrString.length())
                throw new HtmlParseException("An invalid attribute was encountered. " +
                        "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            ch = attrString.charAt(index);
        }

        index++;
        // An '=' as the last character leaves no value, so the attribute is rejected.
        if (index >= attrString.length())
            throw new HtmlParseException("An invalid attribute was encountered. " +
                    "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

        String attrName = name.toString().trim();
        if (attrName.length() == 0)
            throw new HtmlParseException("An invalid attribute name was encountered. " +
                    "The name was empty.");

        return attrName;
    }

    /**
     * Retrieves the value of an attribute.
     * @return
     *      The value of an attribute.
     * @throws HtmlParseException
     *      If an invalid attribute value is encountered.
     */
    private String parseValue() throws HtmlParseException {
        int quoteChar;
        StringBuffer value = new StringBuffer();
        char ch = attrString.charAt(index);
        int len = attrString.length();
        // Only the space character is skipped after '='; a tab or newline becomes part of an
        // unquoted value.
        while (ch == ' ') {
            index++;
            if (index >= len)
                throw new HtmlParseException("An invalid attribute was encountered. " +
                        "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            ch = attrString.charAt(index);
        }

        if (ch == '\'')
            quoteChar = '\'';
        else if (ch == '"')
            quoteChar = '"';
        else
            quoteChar = ' ';

        // The opening quote is consumed. The value runs to the same quote character, so the other
        // kind of quote may appear inside it.
        if ((quoteChar == '\'') || (quoteChar == '"')) {
            index++;
            if (index >= len)
                throw new HtmlParseException("An invalid attribute was encountered. " +
                        "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            ch = attrString.charAt(index);
        }

        // An unquoted value ends at the next space. A quoted value that is never closed throws
        // when the string runs out.
        while (ch != quoteChar) {
            value.append(ch);
            // The last character of an unquoted value at the end of the string is kept, and the
            // loop stops without throwing.
            if ((quoteChar == ' ') && (index == len - 1))
                break;
            index++;
            if (index >= len)
                throw new HtmlParseException("An invalid attribute was encountered. " +
                        "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

            ch = attrString.charAt(index);
        }

        // Moves past the closing quote when more text follows. At the end of the string, index is
        // set to the length so the constructor's loop stops.
        if (index < len - 1) {
            if ((quoteChar == '\'') || (quoteChar == '"')) {
                index++;
                if (index >= len)
                    throw new HtmlParseException("An invalid attribute was encountered. " +
                            "Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

                ch = attrString.charAt(index);
            }
        } else
            index = len;

        // Spaces inside quotes at either end are dropped as well: "' x '" gives "x".
        return value.toString().trim();
    }
}
