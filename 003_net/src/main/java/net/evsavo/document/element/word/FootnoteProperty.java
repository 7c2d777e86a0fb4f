/*
 * Holds footnote settings for a document or section: a list of footnote ids plus number format,
 * restart rule, start number and position. The restart and position ints convert to and from DOCX
 * strings. getSeparatorId resolves ids through a DocHeader to find the separator footnote. assign
 * merges another instance under a mode, and isSet is true once any part holds data.
 */
package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;

/**
 * Footnote properties.
 * <p/>
 * Hierarchy:
 * Property.
 */
public class FootnoteProperty extends Property {
    /** Constant meaning beneathText. */
    public final static int POS_BENEATH_TEXT = 0;
    /** Constant meaning docEnd. */
    public final static int POS_DOC_END = 1;
    /** Constant meaning pageBottom. */
    public final static int POS_PAGE_BOTTOM = 2;
    /** Constant meaning sectEnd. */
    public final static int POS_SECT_END = 3;
    /** Constant meaning continuous. */
    public final static int NUM_RESTART_CONTINUOUS = 0;
    /** Constant meaning eachPage. */
    public final static int NUM_RESTART_EACH_PAGE = 1;
    /** Constant meaning eachSect. */
    public final static int NUM_RESTART_EACH_SECT = 2;

    /**
     * Raw list of Integer footnote ids in the order addFootnote appended them; duplicates are
     * kept.
     */
    private List footnotes;
    private NumberFormatProperty numFmt;
    private IntProperty numRestart;
    private IntProperty numStart;
    private IntProperty pos;

    public FootnoteProperty() {
        footnotes = new ArrayList();
        numFmt = new NumberFormatProperty();
        // Defaults are continuous numbering starting at 1, placed beneath the text.
        numRestart = new IntProperty(NUM_RESTART_CONTINUOUS);
        numStart = new IntProperty(1);
        pos = new IntProperty(FootnoteProperty.POS_BENEATH_TEXT);
    }

    public FootnoteProperty(FootnoteProperty orig) {
        footnotes = new ArrayList();
        // The id list is copied into a new ArrayList, so adding ids to the copy leaves the
        // original's list alone.
        footnotes.addAll(orig.footnotes);
        numFmt = new NumberFormatProperty(orig.numFmt);
        numRestart = new IntProperty(orig.numRestart);
        numStart = new IntProperty(orig.numStart);
        pos = new IntProperty(orig.pos);
    }

    /**
     * Searches this list first, then the global list from docHeader, for the first footnote of
     * TYPE_SEPARATOR. Example: own ids [3, 5] with neither a separator, and global [0, 1] with 1 a
     * separator, returns 1.
     */
    public int getSeparatorId(DocHeader docHeader) {
        for (Integer i : (List<Integer>) footnotes) {
            ElementFootnote element = docHeader.getFootnote(i);
            if (element.getFootnoteType().getValue() == ElementFootnote.TYPE_SEPARATOR)
                return i;
        }


        for (Integer i : (List<Integer>) docHeader.getGlobalFootnotes().footnotes) {
            ElementFootnote element = docHeader.getFootnote(i);
            if (element.getFootnoteType().getValue() == ElementFootnote.TYPE_SEPARATOR)
                return i;
        }
        // With no separator in either list the first global id is returned; an empty global list
        // makes get(0) throw IndexOutOfBoundsException.
        return (Integer) docHeader.getGlobalFootnotes().footnotes.get(0);
    }

    public NumberFormatProperty getNumFmt() {
        return numFmt;
    }

    public IntProperty getNumRestart() {
        return numRestart;
    }

    public String getDocxNumRestart() {
        String str;
        // Unknown values log a trace and map to "continuous".
        switch (numRestart.getValue()) {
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
                DebugTrace.trace();
                str = "continuous";
                break;
        }
        return str;
    }

    public void setDocxNumRestart(String value) {
        // value must not be null, since equals is called on it; unrecognized strings leave
        // numRestart unchanged.
        if (value.equals("continuous"))
            numRestart.setValue(NUM_RESTART_CONTINUOUS);
        else if (value.equals("eachPage"))
            numRestart.setValue(NUM_RESTART_EACH_PAGE);
        else if (value.equals("eachSect"))
            numRestart.setValue(NUM_RESTART_EACH_SECT);
    }

    public IntProperty getNumStart() {
        return numStart;
    }

    public IntProperty getPos() {
        return pos;
    }

    public String getDocxPos() {
        String str;
        // Values outside 0..3 log a trace before falling back to the default string.
        switch (pos.getValue()) {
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
                DebugTrace.trace();
                str = "continuous";
                break;
        }
        return str;
    }

    public void setDocxPos(String value) {
        // value must not be null; unrecognized strings leave pos unchanged.
        if (value.equals("beneathText"))
            pos.setValue(POS_BENEATH_TEXT);
        else if (value.equals("docEnd"))
            pos.setValue(POS_DOC_END);
        else if (value.equals("pageBottom"))
            pos.setValue(POS_PAGE_BOTTOM);
        else if (value.equals("sectEnd"))
            pos.setValue(POS_SECT_END);
    }

    public void addFootnote(int footId) {
        // footId is autoboxed to Integer, which matches the Integer casts in getSeparatorId.
        footnotes.add(footId);
    }

    public Iterator iterator() {
        // The iterator runs over the live list, so removing through it changes this property.
        return footnotes.iterator();
    }

    public void assign(FootnoteProperty prop, int mode) {
        // the footnote list is replaced only when mode flag COPY_NONE is clear
        if (calcAssignMode(isSet(), prop.isSet(), mode) && (mode & COPY_NONE) == 0) {
            footnotes.clear();
            footnotes.addAll(prop.footnotes);
        }
        // The four sub-properties merge on their own with the same mode, whether or not the list
        // was replaced.
        numFmt.assign(prop.numFmt, mode);
        numRestart.assign(prop.numRestart, mode);
        numStart.assign(prop.numStart, mode);
        pos.assign(prop.pos, mode);
    }

    @Override
    public boolean isSet() {
        // A non-empty id list alone makes the property set, even when every sub-property is unset.
        return ((footnotes.size() > 0) || numFmt.isSet() || numRestart.isSet() || numStart.isSet() || pos.isSet());
    }

    @Override
    public void reset() {
        footnotes.clear();
        numFmt.reset();
        numRestart.reset();
        numStart.reset();
        pos.reset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FootnoteProperty that = (FootnoteProperty) o;

        // The footnote id list takes no part in equality, so two properties that differ only in
        // their ids compare equal.
        if (!numFmt.equals(that.numFmt)) return false;
        if (!numRestart.equals(that.numRestart)) return false;
        if (!numStart.equals(that.numStart)) return false;
        if (!pos.equals(that.pos)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines the same four sub-properties that equals compares, which keeps the two
        // consistent.
        int result = numFmt.hashCode();
        result = 31 * result + numRestart.hashCode();
        result = 31 * result + numStart.hashCode();
        result = 31 * result + pos.hashCode();
        return result;
    }
}
