package net.evsavo.document.element.word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.env.W_2;

/**
 * Footnote Properties: Specifies the default properties for the set of footnotes within the current section.
 */
public class FootnoteProperty extends Property
{
    /**
     * Restart and position codes stored in numRestart and pos. The DOCX names for them are mapped
     * below.
     */
    public static final int	NUM_RESTART_CONTINUOUS = 0, NUM_RESTART_EACH_PAGE = 1, NUM_RESTART_EACH_SECT = 2, POS_BENEATH_TEXT = 0, POS_DOC_END = 1,
            POS_PAGE_BOTTOM = 2, POS_SECT_END = 3;

    /** IDs of footnotes used in section. */
    private List footnotes;

    /** Number Format: Specifies the default numbering format which shall be used for the footnotes in this section. */
	private NumberFormatProperty	numFmt;

    /**
	 * Number Restart Location: Specifies at which location footnote reference marks used to be restarted based on the value of its parent.
	 * 
	 * 0 - continuous: Footnote numbers shall be continuous across the entire document
     * 1 - eachPage: Footnote numbering shall restart for each page within using the value in the numRestart element as the starting value for the first footnote using
	 * this numbering on each page.
     * 2 - eachSect: Footnote numbering shall restart for each section within using the value in the numRestart element as the starting value for the first footnote using
	 * this numbering on each section.
	 */
	private IntProperty		        numRestart;

	/**
	 * Beginning Footnote Number: Specifies the value at which footnote numbers began for each specified section within this document.
	 * <p/>
	 * The first footnote reference mark shall use this number as its number.
	 */
	private IntProperty		        numStart;

    /**
	 * Footnote Layout Location: Specifies the default position of the footnotes in the specified section.
	 * <p/>
	 * 0 - beneathText: Footnotes are to be layed out as part of the page content and shall be placed directly beneath the text
     * 1 - docEnd: Footnotes shall be collected at the end of the document
     * 2 - pageBottom: Footnotes shall be placed at the bottom of the current page
     * 3 - sectEnd: Footnotes shall be collected at the end of the current section
	 */
	private IntProperty		        pos;

	public FootnoteProperty()
	{
        // Defaults to continuous numbering starting at 1, footnotes beneath the text, and no
        // footnote IDs.
        footnotes = new ArrayList();
        
		numFmt = new NumberFormatProperty();
		numRestart = new IntProperty(NUM_RESTART_CONTINUOUS);
		numStart = new IntProperty(1);
		pos = new IntProperty(POS_BENEATH_TEXT);
	}

	/**
	 * Copy constructor.
	 */
	public FootnoteProperty(FootnoteProperty orig)
	{
        footnotes = new ArrayList();
        // The ID list is copied into a new list, so adding to one does not change the other.
        footnotes.addAll(orig.footnotes);

		numFmt = new NumberFormatProperty(orig.numFmt);
		numRestart = new IntProperty(orig.numRestart);
		numStart = new IntProperty(orig.numStart);
		pos = new IntProperty(orig.pos);
	}

	/**
	 * Find the ID of the separator footnote, first in this section, then in the global footnotes. If not found, it returns the first global footnote.
	 */
	public int getSeparatorId(DocHeader header)
	{
		// The section's own footnotes are searched before the global ones, so a section separator
		// takes precedence.
		for (Integer id : (List<Integer>) footnotes)
		{
			// type 4 is the separator footnote
			if (header.getFootnote(id.intValue()).getFootnoteType().getValue() == 4)
				return id;
		}
		for (Integer id : (List<Integer>) header.getGlobalFootnotes().footnotes)
		{
			if (header.getFootnote(id.intValue()).getFootnoteType().getValue() == 4)
				return id;
		}
		// Falls back to the first global footnote even when it is not a separator. An empty global
		// list throws IndexOutOfBoundsException.
		return (Integer) header.getGlobalFootnotes().footnotes.get(0);
	}

    /**
     * Get the Footnote's Numbering Details.
     * @return  Numbering details.
     */
	public NumberFormatProperty getNumFmt()
	{
		return numFmt;
	}

    /**
     * Controls the point from which footnote numbering restarts.
     * @return  IntProperty.
     */
    public IntProperty getNumRestart() {
        return numRestart;
    }

    public String getDocxNumRestart()
    {
        switch (numRestart.getValue())
        {
        case NUM_RESTART_CONTINUOUS:
            return "continuous";
        case NUM_RESTART_EACH_PAGE:
            return "eachPage";
        case NUM_RESTART_EACH_SECT:
            return "eachSect";
        default:
            W_2.I();
            return "continuous";
        }
    }

    public void setDocxNumRestart(String val)
    {
        // Unrecognised strings leave numRestart unchanged, with no fallback value. A null string
        // throws NullPointerException.
        if (val.equals("continuous"))
            numRestart.setValue(NUM_RESTART_CONTINUOUS);
        else if (val.equals("eachPage"))
            numRestart.setValue(NUM_RESTART_EACH_PAGE);
        else if (val.equals("eachSect"))
            numRestart.setValue(NUM_RESTART_EACH_SECT);
    }

	public IntProperty getNumStart()
	{
		return numStart;
	}

	public IntProperty getPos()
	{
		return pos;
	}

	public String getDocxPos()
	{
		switch (pos.getValue())
		{
		case POS_BENEATH_TEXT:
			return "beneathText";
		case POS_DOC_END:
			return "docEnd";
		case POS_PAGE_BOTTOM:
			return "pageBottom";
		case POS_SECT_END:
			return "sectEnd";
		default:
			W_2.I();
			return "continuous";
		}
	}

	public void setDocxPos(String val)
	{
		// As with numRestart, unrecognised strings leave pos unchanged and a null string throws.
		if (val.equals("beneathText"))
			pos.setValue(POS_BENEATH_TEXT);
		else if (val.equals("docEnd"))
			pos.setValue(POS_DOC_END);
		else if (val.equals("pageBottom"))
			pos.setValue(POS_PAGE_BOTTOM);
		else if (val.equals("sectEnd"))
			pos.setValue(POS_SECT_END);
	}

    /**
     * Add the ID of another footnote.
     * @param id    ID of the footnote.
     */
    public void addFootnote(int id) {
        // Duplicates are kept. The int is boxed to Integer, which the casts in getSeparatorId
        // depend on.
        footnotes.add(id);
    }

    /**
     * Iterator through all the footnotes for this property.
     *
     * @return  Iterator through the footnotes.
     */
    public Iterator iterator()
    {
        return footnotes.iterator();
    }

	public void assign(FootnoteProperty src, int flags)
	{
		// The ID list is replaced as a whole, not merged. It is not touched at all when bit 0x400
		// is in flags.
		if (calcAssignMode(isSet(), src.isSet(), flags))
        {
            if ((flags & 0x400) == 0)
            {
                footnotes.clear();
                footnotes.addAll(src.footnotes);
            }
        }
		numFmt.assign(src.numFmt, flags);
		numRestart.assign(src.numRestart, flags);
		numStart.assign(src.numStart, flags);
		pos.assign(src.pos, flags);
	}

    @Override
    public boolean isSet() {
        // A single footnote ID is enough to make the property set.
        return footnotes.size() > 0 || numFmt.isSet() || numRestart.isSet() || numStart.isSet() || pos.isSet();
    }

    @Override
    public void reset()
	{
        footnotes.clear();
		numFmt.reset();
		numRestart.reset();
		numStart.reset();
		pos.reset();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		FootnoteProperty that = (FootnoteProperty) o;
		// The footnote ID list is neither compared nor hashed. Only the four sub-properties count.
		if (!numFmt.equals(that.numFmt))
			return false;
		if (!numRestart.equals(that.numRestart))
			return false;
		if (!numStart.equals(that.numStart))
			return false;
		if (!pos.equals(that.pos))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = numFmt.hashCode();
		result = 31 * result + numRestart.hashCode();
		result = 31 * result + numStart.hashCode();
		result = 31 * result + pos.hashCode();
		return result;
	}
}
