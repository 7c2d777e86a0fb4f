package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.env.Checks;

/**
 * The footnote properties that apply to the document/section.
 */
public class FootnoteProperty extends Property {
    /** All footnotes respects a continuous numbering schema throughout the document and its section, and continues the numbering from the previous section. */
    public static final int NUM_RESTART_CONTINUOUS = 0;

    /** Footnotes will restart numbering at the beginning of each page. */
    public static final int NUM_RESTART_EACH_PAGE = 1;

    /** Footnotes will restart numbering at the beginning of each section. */
    public static final int NUM_RESTART_EACH_SECT = 2;

    /** Place the footnote just beneath the page text. */
    public static final int POS_BENEATH_TEXT = 0;

    /** Place the footnote at the end of the document. */
    public static final int POS_DOC_END = 1;

    /** Place the footnote at the bottom of the page. */
    public static final int POS_PAGE_BOTTOM = 2;

    /** Place the footnote at the end of the section. */
    public static final int POS_SECT_END = 3;

    /** Ids of the footnotes. */
    private List footnotes = new ArrayList();

    /** Specifies what number format to use for footnotes. */
    private NumberFormatProperty numFmt;

    /** Specifies the re-start behavior of footnotes (see <code>NUM_RESTART_...</code>). */
    private IntProperty numRestart;

    /** Specifies the start value of the footnotes (so the first displays it as this number, the second as this number plus 1, ...). */
    private IntProperty numStart;

    /** Specifies the position of the footnotes (see <code>POS_...</code>). */
    private IntProperty pos;

    /**
     * Constructor.
     */
    public FootnoteProperty() {
        // Defaults are continuous numbering starting at 1 with footnotes beneath the text. The id
        // list starts empty.
        numFmt = new NumberFormatProperty();
        numRestart = new IntProperty(NUM_RESTART_CONTINUOUS);
        numStart = new IntProperty(1);
        pos = new IntProperty(POS_BENEATH_TEXT);
    }

    /**
     * Copy constructor.
     * @param prop the one to copy.
     */
    public FootnoteProperty(final FootnoteProperty prop) {
        // Ids are copied into this object's own list, so adding ids to either property later does
        // not affect the other.
        footnotes.addAll(prop.footnotes);
        this.numFmt = new NumberFormatProperty(prop.numFmt);
        this.numRestart = new IntProperty(prop.numRestart);
        this.numStart = new IntProperty(prop.numStart);
        this.pos = new IntProperty(prop.pos);
    }

    /**
     * Find the footnote to use to separate a footnote from the text and return it's id.
     * @param header the document header.
     * @return the id of the footnote to use to separate a footnote from the text.
     */
    public int getSeparatorId(final DocHeader header) {
        // use the first footnote of type 4, if any.
        for (Iterator iter=footnotes.iterator(); iter.hasNext();) {
            // Only Integer ids are ever added, and list order decides which match wins. With an
            // empty list the loop is skipped and get(0) below throws IndexOutOfBoundsException, so
            // callers need at least one id.
            int footnoteId = ((Integer)iter.next()).intValue();
            if (header.getFootnote(footnoteId).getFootnoteType().getValue() == 4)
                return footnoteId;
        }

        // else return first one.
        return ((Integer)footnotes.get(0)).intValue();
    }


    /**
     * Get the number format.
     * @return The number format.
     */
    public NumberFormatProperty getNumFmt() {
        return numFmt;
    }
    
    /**
     * Get the re-start behavior of footnotes.
     * @return The re-start behavior of footnotes.
     */
    public IntProperty getNumRestart() {
        return numRestart;
    }

    /**
     * Get the numRestart as a string (used internally).
     * @return The numRestart as a string (used internally).
     */
    public String getDocxNumRestart() {
        String str;
        // The three strings here are the ones setDocxNumRestart accepts, so codes 0 to 2
        // round-trip.
        switch(numRestart.getValue()) {
        case NUM_RESTART_CONTINUOUS:
            str = "continuous";
            break;
        case NUM_RESTART_EACH_PAGE:
            str = "eachPage";
            break;
        case NUM_RESTART_EACH_SECT:
            str = "eachSect";
            break;
        default:
            Checks.trap();
            str = "continuous";
       }
       return str;
    }

    /**
     * Set the numRestart from a string (used internally).
     * @param docxStr the docxNumRestart as a string.
     */
    public void setDocxNumRestart(final String docxStr) {
        // Matching is exact and case-sensitive. An unrecognised string leaves numRestart
        // unchanged, and a null string throws NullPointerException.
        if (docxStr.equals("continuous"))
            numRestart.setValue(NUM_RESTART_CONTINUOUS);
        else if (docxStr.equals("eachPage"))
            numRestart.setValue(NUM_RESTART_EACH_PAGE);
        else if (docxStr.equals("eachSect"))
            numRestart.setValue(NUM_RESTART_EACH_SECT);
    }

    /**
     * Get the start value of the footnotes (so the first displays it as this number, the second as this number plus 1, ...).
     * @return The start value of the footnotes.
     */
    public IntProperty getNumStart() {
        return numStart;
    }

    /**
     * Get the position.
     * @return The position.
     */
    public IntProperty getPos() {
        return pos;
    }

    /**
     * Get the pos as a string (used internally).
     * @return The pos as a string (used internally).
     */
    public String getDocxPos() {
        String str;
        // The four strings here are the ones setDocxPos accepts, so codes 0 to 3 round-trip.
        switch(pos.getValue()) {
        case POS_BENEATH_TEXT:
            str = "beneathText";
            break;
        case POS_DOC_END:
            str = "docEnd";
            break;
        case POS_PAGE_BOTTOM:
            str = "pageBottom";
            break;
        case POS_SECT_END:
            str = "sectEnd";
            break;
        default:
            Checks.trap();
            str = "continuous";
       }
       return str;
    }

    /**
     * Set the pos from a string (used internally).
     * @param docxStr the docxPos as a string.
     */
    public void setDocxPos(final String docxStr) {
        // Matching is exact and case-sensitive. An unrecognised string leaves pos unchanged, and a
        // null string throws NullPointerException.
        if (docxStr.equals("beneathText"))
            pos.setValue(POS_BENEATH_TEXT);
        else if (docxStr.equals("docEnd"))
            pos.setValue(POS_DOC_END);
        else if (docxStr.equals("pageBottom"))
            pos.setValue(POS_PAGE_BOTTOM);
        else if (docxStr.equals("sectEnd"))
            pos.setValue(POS_SECT_END);
    }

    /**
     * Add a footnote of this type.
     * @param id the id to add.
     */
    public void addFootnote(final int id) {
        // Duplicates are kept and insertion order is preserved; getSeparatorId depends on that
        // order.
        footnotes.add(Integer.valueOf(id));
    }

    /**
     * Get an iterator for the the ids  used for the footnotes of this type.
     * @return an iterator for the the ids  used for the footnotes of this type.
     */
    public Iterator iterator() {
        // Iterates the live list, so removing through the iterator changes this property.
        return footnotes.iterator();
    }

    /**
     * Copy over the values set in this Property from the given Property.
     * @param prop The Property to copy from.
     * @param assignmentMode the assignment mode.
     */
    public void assign(final FootnoteProperty prop, final int assignmentMode) {
        // The id list is replaced as a whole, and only when calcAssignMode allows it and bit 0x400
        // is clear.
        if (calcAssignMode(this.isSet(), prop.isSet(), assignmentMode)) {
            if ((assignmentMode & 0x400) == 0) {
                footnotes.clear();
                footnotes.addAll(prop.footnotes);
            }
        }

        // The four sub-properties are assigned whatever that check decided, each with the same
        // mode.
        numFmt.assign(prop.numFmt, assignmentMode);
        numRestart.assign(prop.numRestart, assignmentMode);
        numStart.assign(prop.numStart, assignmentMode);
        pos.assign(prop.pos, assignmentMode);
    }
    
    /**
     * Return if any property has been set.
     * @return If any property has been set.
     */
    @Override
    public boolean isSet() {
        // Any stored id counts as set, even when all four sub-properties are unset.
        return ((footnotes.size() > 0) || numFmt.isSet() || numRestart.isSet() || numStart.isSet() || pos.isSet());
    }

    /**
     * Reset all the footnote ids and properties.
     */
    @Override
    public void reset() {
        footnotes.clear();
        numFmt.reset();
        numRestart.reset();
        numStart.reset();
        pos.reset();
    }

    /**
     * Returns true if the object passed in is identical to this object. All individual
     * properties must be equal and the objects must be of the same type.
     * @param obj the object to be compared with.
     * @return true if this object is the same as the obj  argument; false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
          return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
          return false;
        }

        final FootnoteProperty other = (FootnoteProperty) obj;

        // The id list is not compared, so two properties that differ only in ids are equal.
        // hashCode leaves the list out too, which keeps the two consistent.
        if (!numFmt.equals(other.numFmt)) {
            return false;
        }
        if (!numRestart.equals(other.numRestart)) {
            return false;
        }
        if (!numStart.equals(other.numStart)) {
            return false;
        }
        if (!pos.equals(other.pos)) {
            return false;
        }

        return true;
    }

    /**
     * Calculates the hashcode for this object. Supports equals.
     * @return the hash code for this object.
     */
    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, multiplying by 31 at each step.
        final int PRIME = 31;
        int hash = numFmt.hashCode();
        hash = PRIME * hash + numRestart.hashCode();
        hash = PRIME * hash + numStart.hashCode();
        hash = PRIME * hash + pos.hashCode();
        return hash;
    }
}
