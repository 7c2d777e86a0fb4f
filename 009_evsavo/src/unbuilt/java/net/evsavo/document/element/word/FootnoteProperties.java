package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.document.model.FootnoteProps;
import net.evsavo.env.Diagnostics;

/**
 * A class that holds properties for footnodes and endnotes, section and document property default based.
 * <p/>
 */
public class FootnoteProperties extends Property {

    public static final int RESTART_CONTINUOUS = 0; // numRestartContinuous
    public static final int RESTART_EACH_PAGE = 1; // numRestartEachPage
    public static final int RESTART_EACH_SECT = 2; // numRestartEachSect
    public static final int POSITION_BENEATH_TEXT = 0; // posBeneathText
    public static final int POSITION_DOC_END = 1; // posDocEnd
    public static final int POSITION_PAGE_BOTTOM = 2; // posPageBottom
    public static final int POSITION_SECT_END = 3; // posSectEnd

    /**
     * Note ids that findFootnoteSection resolves through DocHeader.findFootnoteById.
     */
    private List<Integer> ids;
    private final static NumberingFormat DEFAULT_STYLE = new NumberingFormat(2);
    public NumberingFormat style;
    
    private IntProperty restart;
    private IntProperty startAt;
    private IntProperty position;

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    /**
     * Create properties with default settings.
     */
    public FootnoteProperties() {
        this.ids = new ArrayList<Integer>();
        this.restart = new IntProperty(RESTART_CONTINUOUS);
        // Numbering starts at 1 by default.
        this.startAt = new IntProperty(1);
        this.position = new IntProperty(POSITION_BENEATH_TEXT);
    }

    /*==============================================================*/
    /*  Copy constructor                                            */
    /*==============================================================*/

    /**
     * Create footnote properties with settings from another settings object.
     *
     * @param original The source properties to copy.
     */
    public FootnoteProperties(FootnoteProperties original) {
        // The id list is copied, so later addId calls on either object do not affect the other.
        // style is shared.
        this.ids = new ArrayList<Integer>();
        this.ids.addAll(original.ids);
        this.style = original.style;
        this.restart = new IntProperty(original.restart);
        this.startAt = new IntProperty(original.startAt);
        this.position = new IntProperty(original.position);
    }
    
    /*==============================================================*/
    /*  Finder                                                      */
    /*==============================================================*/

    /**
     * Find the first id, in this object and then in the document defaults, whose note has type 4.
     *
     * @param doc The document to search for the note in
     * @return the id found; else the first id of the document defaults.
     */
    public int findFootnoteSection(DocHeader doc) {
        // Throws IndexOutOfBoundsException when no id matches and the document defaults have an
        // empty id list.
        for (Integer i : ids) {
            if (doc.findFootnoteById(i.intValue()).getNoteType().intValue() == 4)
                return i;
        }
        FootnoteProperties docProp = doc.getFootnoteProperties();
        for (Integer i : docProp.ids) {
            if (doc.findFootnoteById(i.intValue()).getNoteType().intValue() == 4)
                return i;
        }
        return docProp.ids.get(0).intValue();
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    public NumberingFormat getStyle() {
        return style == null ? DEFAULT_STYLE : style;
    }

    public IntProperty getRestart() {
        return restart;
    }

    public String getRestartValue() {
        switch (restart.getValue()) {
            case RESTART_CONTINUOUS: return "continuous";
            case RESTART_EACH_PAGE: return "eachPage";
            case RESTART_EACH_SECT: return "eachSect";
        }
        // Unknown restart codes fall through to here.
        Diagnostics.trap();
        return "continuous";
    }

    public void setRestart(String name) {
        // Unknown names leave restart unchanged. Matching is case-sensitive, and a null name
        // throws NullPointerException.
        if (name.equals("continuous")) restart.setValue(RESTART_CONTINUOUS);
        else if (name.equals("eachPage")) restart.setValue(RESTART_EACH_PAGE);
        else if (name.equals("eachSect")) restart.setValue(RESTART_EACH_SECT);
    }

    public IntProperty getStartAt() {
        return startAt;
    }

    public IntProperty getPosition() {
        return position;
    }

    public String getPositionName() {
        switch (position.getValue()) {
            case POSITION_BENEATH_TEXT: return "beneathText";
            case POSITION_DOC_END: return "docEnd";
            case POSITION_PAGE_BOTTOM: return "pageBottom";
            case POSITION_SECT_END: return "sectEnd";
        }
        Diagnostics.trap();
        return "continuous";
    }

    public void setPosition(String name) {
        // Unknown names leave position unchanged. Matching is case-sensitive, and a null name
        // throws NullPointerException.
        if (name.equals("beneathText")) position.setValue(POSITION_BENEATH_TEXT);
        else if (name.equals("docEnd")) position.setValue(POSITION_DOC_END);
        else if (name.equals("pageBottom")) position.setValue(POSITION_PAGE_BOTTOM);
        else if (name.equals("sectEnd")) position.setValue(POSITION_SECT_END);
    }

    public void addId(int id) {
        // Duplicates are kept, and the order of insertion is the search order in
        // findFootnoteSection.
        ids.add(id);
    }

    public Iterator getIds() {
        return ids.iterator();
    }

    /*==============================================================*/
    /*  Setter                                                      */
    /*==============================================================*/

    /**
     * Copy settings from another object.
     *
     * @param src  The object to copy from.
     * @param mode The assign mode flags; with 0x400 set the id list is left unchanged.
     */
    public void assignFrom(FootnoteProperties src, int mode) {
        // The id list is replaced only when calcAssignMode allows it and bit 0x400 is clear.
        boolean assign = calcAssignMode(isSet(), src.isSet(), mode);
        if (assign) {
            if ((mode & 0x400) == 0) {
                ids.clear();
                ids.addAll(src.ids);
            }
        }

        // style is overwritten whatever the mode, even with null.
        this.style = src.style;

        // Each int property applies the mode flags itself.
        restart.assign(src.restart, mode);
        startAt.assign(src.startAt, mode);
        position.assign(src.position, mode);
    }

    /*==============================================================*/
    /*  Assign                                                      */
    /*==============================================================*/

    /**
     * Determine if any properties are set.
     *
     * @return true if any of the attributes in this object are set.
     */
    public boolean isSet() {
        // An empty id list and a null style both count as unset.
        return this.ids.size() > 0 || style != null
                || restart.isSet() || startAt.isSet() || position.isSet();
    }

    /*==============================================================*/
    /*  Attributes                                                  */
    /*==============================================================*/

    /**
     * Reset to initial values.
     */
    public void reset() {
        ids.clear();
        style = null;
        restart.reset();
        startAt.reset();
        position.reset();
    }

    /*==============================================================*/
    /*  Compare                                                     */
    /*==============================================================*/

    /**
     * Determine if two objects are the same; the id list is not compared.
     *
     * @return true if the two items are the same.
     */
    public boolean equals(Object cmp) {
        if (this == cmp) return true;
        if (cmp == null || getClass() != cmp.getClass()) return false;

        FootnoteProperties export = (FootnoteProperties) cmp;

        if (!Objects.equals(style, export.style)) return false;
        if (!restart.equals(export.restart)) return false;
        if (!startAt.equals(export.startAt)) return false;
        if (!position.equals(export.position)) return false;

        return true;
    }

    /**
     * Kept consistent with equals, so the ids do not affect the hash.
     */
    public int hashCode() {
        int result = Objects.hashCode(style);
        result = 31 * result + restart.hashCode();
        result = 31 * result + startAt.hashCode();
        result = 31 * result + position.hashCode();
        return result;
    }

    /**
     * Fields absent from the props stay null rather than taking the defaults of the no-arg
     * constructor. The id list is stored as given, not copied.
     */
    public FootnoteProperties(FootnoteProps props) {
        super(props);
        if (props.ids != null) this.ids = props.ids;
        if (props.style != null) this.style = props.style;
        if (props.restart != null) this.restart = props.restart;
        if (props.startAt != null) this.startAt = props.startAt;
        if (props.position != null) this.position = props.position;
    }
}
