package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * Force an entry in the index.
 */
public class ElementFieldIndexEntry extends ElementField {
    /** The text we are indexing. */
    private String text = null;

    /** If the entry is bolded (\b). */
    private boolean bold = false;

    /** If the entry is italic (\i). */
    private boolean italic = false;

    /** Reference text, if a "See also "(\t). */
    private String refText = null;

    /** Page number this entry is on. */
    private int pageNum = 1;

    /** Unique id for this entry, so can locate it later after we move it around. */
    private int refId = 0;
    /**
     * Shared id source. It starts at 1000 and grows by one for each entry built by the parsing
     * constructor.
     */
    private static int refCounter = 1000;

    /**
     * Create a field.
     * @param nested The first element of this field.
     * @param instrStart The start of the instruction (the "field definition").
     * @param body The other elements in this field.
     */
    public ElementFieldIndexEntry(boolean nested, String instrStart, ElementList body) {
        super(nested, null, instrStart, body);
        // The id is taken before parsing, so every parsed entry gets one even if an assert later
        // fails.
        assignRefId(this);

        String[] options = parseOptions(instrStart);
        // The first token that is not a known switch is the entry text; a second such token, or
        // none at all, fails the asserts. \f, \r and \y carry an argument that is skipped. \t
        // takes the next token as reference text.
        for (int i = 1; i < options.length; i++) {
            if (options[i].equals("\\f") || options[i].equals("\\r") || options[i].equals("\\y")) {
                // option with an argument, skipped
                DebugTrace.traceIf(options[i].equals("\\f"));
                i += 1;
            }
            else if (options[i].equals("\\b"))
                bold = true;
            else if (options[i].equals("\\i"))
                italic = true;
            else if (options[i].equals("\\t"))
                refText = options[++i];
            else {
                AssertException._assert(text == null);
                text = options[i];
            }
        }
        AssertException._assert(text != null);
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    public ElementFieldIndexEntry(ElementFieldIndexEntry toDup, int offset) {
        super(toDup, offset);
        text = toDup.text;
        bold = toDup.bold;
        italic = toDup.italic;
        refText = toDup.refText;
        pageNum = toDup.pageNum;
        refId = toDup.refId;
    }

    /**
     * Duplicate this element.
     * @param offset  Duplicate references with this offset.
     * @param numTimes So we can cache the un-updated copies of this and use them over and over for performance.
     * @return A copy of this element.
     */
    @Override
    public Element duplicate(int offset, int numTimes) {
        return new ElementFieldIndexEntry(this, numTimes);
    }

    /**
     * Synchronized on the class, so concurrent constructors never receive the same id.
     */
    private static synchronized void assignRefId(ElementFieldIndexEntry entry) {
        entry.refId = refCounter++;
    }

    public int getRefId() {
        return refId;
    }

    /**
     * Returns the text of this element.
     * @return Always "".
     */
    public String getText() {
        return "";
    }

    public String getWord() {
        // Text before the first ':' is the word. For example, "Fruit:Apple" gives "Fruit". Without
        // ':' it is the whole text.
        int point = text.indexOf(':');
        if (point == -1)
            return text;
        return text.substring(0, point);
    }

    public String getFullWord() {
        return text;
    }

    public boolean isSubEntry() {
        return text.indexOf(':') != -1;
    }

    public String getSubEntry() {
        // Text after the first ':', trimmed. For example, "Fruit: Apple" gives "Apple" and "a:b:c"
        // gives "b:c". Meaningful only when isSubEntry is true.
        return text.substring(text.indexOf(':') + 1).trim();
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public String getReferenceText() {
        return refText;
    }

    public int getPageNum() {
        return pageNum;
    }

    /**
     * Dynamic fields need to forced to recalculate their results.
     * @return True if this is a dynamic field.
     */
    @Override
    public boolean isDynamic() {
        return false;
    }

    /**
     * Most field update code can also set the result. In this case, get the page number.
     * @param data Data needed for the update (header ...).
     * @param fieldEnd The element that ends this field. Used to set the appropriate char format for the field result.
     */
    @Override
    public void setResult(FieldData data, ElementChar fieldEnd) {
        // Same source ElementFieldPage displays, stored here as a plain int for the index to
        // format.
        pageNum = data.getPageRestart();
    }

    /**
     * Return a pretty printout of this element.
     * @return The string.
     */
    @Override
    public String toString() {
        return "field-indexentry{" + super.toString() + ",name:" + text + "}";
    }
}
