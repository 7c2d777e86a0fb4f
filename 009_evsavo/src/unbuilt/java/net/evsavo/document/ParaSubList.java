package net.evsavo.document;

import java.io.Serializable;
import java.util.List;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.document.model.ParaFlowProps;

/**
 * The properties for one level of a bulleted or numbered list.
 */
public class ParaSubList implements Serializable, IPropParent
{
/**
 * No list kind.
 */
    public static final int LIST_KIND_NONE = 0;
/**
 * The list is a bullet list.
 */
    public static final int LIST_KIND_BULLET = LIST_KIND_NONE + 1;
/**
 * The list is a numbered list.
 */
    public static final int LIST_KIND_NUMBERED = LIST_KIND_BULLET + 1;

    /**
     * Stays -1 until setListId is called or the stored values carry an id; equals does not compare
     * it.
     */
    private int listId = -1;
/**
 * Number format for this level.
 */
    public NumberingFormat number = new NumberingFormat(6);
/**
 * Positions in the bullet text where a level number is inserted.
 * Never null; an empty array means no positions.
 */
    private int[] positions = new int[0];
/**
 * Start value for this list.
 */
    private IntProperty startValue = new IntProperty(0);
/**
 * How much the level counter is incremented by.
 */
    private IntProperty increment = new IntProperty();
/**
 * Bullet or number format text for this level. Characters in the 0xF000
 * range are mapped down by getBulletText(true).
 */
    private String bulletText;
/**
 * If this is true, the current item is part of the item above.
 */
    private BoolProperty continued = new BoolProperty(false);
/**
 * This is the flag that says to restart the numbering on this item.
 */
    private boolean restart = false;
/**
 * The level this one is at.
 */
    private int level;
/**
 * Paragraph properties for this level.
 * This is where the level tabs are set.
 */
    private ElementParaProps paraProps;
/**
 * Justification for list.
 */
    public HorzAlignProperty alignment;
/**
 * Line spacing for this level.
 */
    private IntProperty lineSpacing = new IntProperty(0);
/**
 * The character settings applied to the bullet or number text.
 */
    private ElementChar bulletChar;
/**
 * Name of this style.
 */
    private String styleName;
/**
 * If this is true, the bullet text is appended after each inserted number.
 * Set for pptx documents.
 */
    private boolean repeatBullet = false;

    /**
     * The owning list. getHeader, getNumberFor and the pptx check in the level constructor all
     * read through it, so it must not be null there.
     */
    private ParaList paraList;
    
    /**
* Create a new SubList for a specified level.
*/
    public ParaSubList(ParaList paraList, int level)
    {
        this.paraList = paraList;
        bulletChar = new ElementChar(this);
        this.level = level;
        this.styleName = null;
        alignment = new HorzAlignProperty('l');

        // pptx levels repeat the whole bullet text after every inserted number; see formatText.
        if (paraList.getDocHeader().isPptx())
            repeatBullet = true;
        bulletText = "o";

        // paraProps must exist before addTabStop, which writes into it.
        paraProps = new ElementParaProps(this);
        // 720 twips is half an inch (1440 twips per inch). This is the default left-aligned tab
        // stop, with no leader.
        addTabStop(720, 'l', ' ');
    }

    /**
* Create a new SubList from an existing version.
*/
    public ParaSubList(ParaList paraList, ParaSubList source)
    {
        this.paraList = paraList;
        listId = source.listId;
        number = new NumberingFormat(source.number);
	    // The positions array is duplicated, so later writes to the source's array do not reach
	    // this copy.
	    positions = new int[source.positions.length];
	    System.arraycopy(source.positions, 0, positions, 0, positions.length);
        continued = new BoolProperty(source.continued);
	    startValue = new IntProperty(source.startValue);
	    increment = new IntProperty(source.increment);
        lineSpacing = new IntProperty(source.lineSpacing);
        bulletText = source.bulletText;
        restart = source.restart;
        level = source.level;
        // alignment is shared with the source, not duplicated.
        alignment = source.alignment;

        // The children are rebuilt with this level as their parent rather than the source.
        paraProps = new ElementParaProps(this, source.paraProps);
        bulletChar = new ElementChar(this, source.bulletChar);
        styleName = source.styleName;
        repeatBullet = source.repeatBullet;
    }

    /**
* Set the list identifier.
*/
	public void setListId(int listId)
	{
		this.listId = listId;
	}

	/**
* Get the list identifier.
*/
	public int getListId()
	{
		return listId;
	}

	/**
* Get the level.
*/
	public int getLevel()
	{
		return level;
	}

	/**
* Find the number format for the list at this level.
*/
	public NumberingFormat getNumber()
	{
		return number;
	}

	/**
* The line spacing for this level.
*/
    public IntProperty getLineSpacing()
    {
        return lineSpacing;
    }

	/**
* Get the alignment for this list.
 */
	public HorzAlignProperty getAlignment()
	{
		return alignment;
	}

	/**
* If this is true, the current item is part of the item above.
*/
	public BoolProperty getContinued()
	{
		return continued;
	}

	/**
* Start value for this list.
*/
	public IntProperty getStartValue()
	{
		return startValue;
	}

	/**
* How much the level counter is incremented by.
*/
	public IntProperty getIncrement()
	{
		return increment;
	}

	/**
* Get the indents for this level (from 'paraProps').
*/
	public IndentProperty getIndent()
	{
		return paraProps.getIndent();
	}

	/**
* Set this level's indentation.
*/
	public void setIndents(Integer left, Integer right, Integer firstLine, Integer hanging)
	{
		paraProps.setIndents(left, right, firstLine, hanging);
	}

	/**
* Get the tabs for this level (from 'paraProps').
*/
	public TabsProperty getTabs()
	{
		return paraProps.getTabs();
	}

	/**
* True if list has tabs.
*/
	public boolean hasTabs()
	{
		// getTabs may be null, so a null tab list and an empty one both count as no tabs.
		return paraProps.getTabs() != null && paraProps.getTabs().getCount() > 0;
	}

	/**
* Character properties for the bullet or number text.
*/
	public ElementChar getBulletChar()
	{
		return bulletChar;
	}

	/**
* Paragraph properties for this level.
* This is where the level tabs are set.
*/
	public ElementParaProps getParaProps()
	{
		return paraProps;
	}

	/**
* Get the name of the style.
*/
	@Override
	public String getName2()
	{
		return styleName;
	}

    /**
* Always false for a list level.
*/
	@Override
	public boolean isInline()
	{
		return false;
	}

    /**
* Always null for a list level.
*/
	@Override
	public ParaSubList getParaSubList()
	{
		return null;
	}

	/**
* Set the name of the style.
*/
	public void setStyleName(String value)
	{
		styleName = value;
	}

    /**
 * True if there are any positions.
 */
    public boolean hasPositions()
    {
        return positions != null && positions.length > 0;
    }

    /**
 * Set the bullet or format text for this list.
 *
 * @param bulletText the bullet or format text for the level.
 */
    public void setBulletText(String bulletText)
    {
        this.bulletText = bulletText;
    }

    /**
 * Set the positions. If null, same as positions = new int[] {}.
 */
    public void setPositions(int[] value)
    {
        if (value == null)
        {
            positions = new int[0];
            return;
        }

	    // The array is copied so the caller can reuse its own; getPositions, by contrast, returns
	    // this internal array.
	    this.positions = new int[value.length];
	    System.arraycopy(value, 0, positions, 0, value.length);
    }

	/**
* Get the value last passed to 'setPositions'.
*/
	public int[] getPositions()
	{
		// Returns the internal array; writing to it changes this level.
		return positions;
	}

	/**
* Get the bullet text for this list.
 * If decoded {@code true} any character in the 0xF000 range is mapped down to its low 12 bits.
 */
	public String getBulletText(boolean decoded)
	{
	    // The raw text is returned as stored. It is null for a level built from stored values that
	    // carry no bullet text.
	    if (!decoded)
	        return bulletText;

	    StringBuffer ret = new StringBuffer();
	    // Requires a non-null bulletText.
	    for (int cx = 0; cx < bulletText.length(); cx++)
        {
            // 61440 is 0xF000. A character whose top four bits are all set keeps only its low 12
            // bits, e.g. U+F0B7 becomes U+00B7; any other character is copied unchanged.
            if ((bulletText.charAt(cx) & 0xf000) == 61440)
                ret.append((char)(bulletText.charAt(cx) & 0xfff));
            else
                ret.append(bulletText.charAt(cx));
        }
		return ret.toString();
	}

	/**
* Given an array with the raw number of each level, build the formatted
* text: at each position in 'positions' the level number is formatted,
* every other character of the bullet text is copied.
 */
    public String formatText(int[] lines, boolean decoded, boolean parent)
    {
        String bt = getBulletText(decoded);
		int[] repl = positions;

	    StringBuilder ret = new StringBuilder();

        int formatTextIndex;
        for (int annotationIndex = 0; annotationIndex < bt.length(); annotationIndex++)
        {
            formatTextIndex = -1;
            int num = -1;
            for (int cx = 0; cx < repl.length; cx++)
            {
                if (annotationIndex != repl[cx])
                    continue;
                // Positions map to levels right-aligned: the last position is this level, and
                // earlier ones are parent levels. E.g. at level 2, positions {0,2,4} give levels
                // 0, 1 and 2, while positions {3} give level 2.
                formatTextIndex = cx + level + 1 - repl.length;
                // A null 'lines', a negative index (more positions than levels) or an index past
                // the end of 'lines' formats the number 0.
                if (lines != null && formatTextIndex >= 0 && formatTextIndex < lines.length)
                    num = lines[formatTextIndex];
                else
                    num = 0;
                // With duplicate positions the first match wins.
                break;
            }
    
            if (num != -1)
            {
                // Each number uses the format of the level it belongs to, so parent numbers keep
                // their own format.
                ret.append(getNumberFor(formatTextIndex, lines).format(num));
                // The whole bullet text is appended after the number, not just the character at
                // that position.
                if (repeatBullet)
                    ret.append(bt);
            }
            else
                ret.append(bt.charAt(annotationIndex));
        }

		return ret.toString();
	}

	/**
	 * 'level' is the index of the wanted level, not this object's level. The owner's 'number' list
	 * holds the levels by index, and its elements are cast to ParaSubList. A negative or too large
	 * index falls back to this level's own format.
	 */
	private NumberingFormat getNumberFor(int level, int[] num)
	{
		ParaList root = getList();
		List list = root.number;
		if (level >= 0 && level < list.size())
			return ((ParaSubList) list.get(level)).number;

		return number;
	}

    /**
* Add a tab stop.
 *
 * @param position is the position of the tab, in twips.
 * @param align is the alignment of the tab.
 * @param leader is the leader character of the tab.
*/
	public void addTabStop(int position, char align, char leader)
	{
		paraProps.addTab(new TabAttributes(position, align, leader));
	}

    /**
* Add a tab to our list.
    *
* @param attributes position align leader
*/
	public void addTab(TabAttributes attributes)
	{
		paraProps.addTab(attributes);
	}

    /**
 * If this is true, restart at the value in 'startValue'.
 */
    public void setRestart(boolean value)
    {
        restart = value;
    }

    /**
 * If this is true, restart at the value in 'startValue'.
 */
    public boolean isRestart()
    {
        return restart;
    }

    /**
* Get the parent ParaList object.
*/
	public ParaList getList()
	{
        return paraList;
	}

    /**
* Get the current doc header.
*/
	@Override
	public DocHeader getHeader()
	{
		return paraList.getDocHeader();
	}

    /**
* Always null for a list level.
*/
	@Override
	public ElementPara getPara()
	{
		return null;
	}

    /**
* Always null for a list level.
*/
	@Override
	public ElementTable getTable()
	{
		return null;
	}

    /**
* Always null for a list level.
*/
	@Override
	public ElementRow getRow()
	{
		return null;
	}

    /**
* Always null for a list level.
*/
	@Override
	public ElementCell getCell()
	{
		return null;
	}

	@Override
	public String toString()
	{
	    // Requires a non-null bulletText. Each bullet character is also listed in hex, e.g. a
	    // bullet o gives (x6f).
	    StringBuffer ret = new StringBuffer("subList{id:" + listId + ",bul:" + bulletText + "(");
	    for (int cx = 0; cx < bulletText.length(); cx++)
	        ret.append("x").append(Integer.toHexString(bulletText.charAt(cx)));
	    ret.append("),num:").append(number).append(",algn:").append(alignment.getValue()).append(",start:").append(
                startValue.getValue()).append(",").append(bulletChar).append(",Ind:").append(getIndent()).append(",tab:").append(getTabs());

	
	    if (positions != null)
	    {
	        ret.append(",pos[");
	        for (int cx = 0; cx < positions.length; cx++)
	        {
	            if (cx == positions.length - 1)
	                ret.append("").append(positions[cx]);
	            else
	                ret.append("").append(positions[cx]).append(",");
	        }
	        ret.append("]");
	    }
	
	    ret.append("}");
	
	
	    return ret.toString();
	}

	@Override
	public boolean equals(Object o)
	{
	    // listId, positions, restart, repeatBullet and lineSpacing are not compared.
	    if (o == null || !(o instanceof ParaSubList))
	        return false;
	    ParaSubList sub = (ParaSubList)o;
	    
	    if (!number.equals(sub.number))
	        return false;
	    if (level != sub.level)
	        return false;
	    if (!alignment.equals(sub.alignment))
	        return false;
	    if (!continued.equals(sub.continued))
	        return false;
	    
	    if (!startValue.equals(sub.startValue))
	        return false;
	    if (!increment.equals(sub.increment))
	        return false;
	    if (!paraProps.equals(sub.paraProps))
	        return false;
	    
	    if (!equalsNullable(bulletText, sub.bulletText))
	        return false;
	    if (!equalsNullable(styleName, sub.styleName))
	        return false;
	    if (!bulletChar.equals(sub.bulletChar))
	        return false;
	    
	    return true;
	}
	
    /**
     * Two nulls are equal; exactly one null is not.
     */
    private static boolean equalsNullable(String one, String two)
    {
        if (one == null && two == null)
            return true;
        
        if (one == null || two == null)
            return false;
        
        return one.equals(two);
    }
    
    /**
* Create a new SubList from a set of stored values.
*/
    public ParaSubList(ParaFlowProps node)
    {
        // Only values present in the stored node replace the field defaults. A null leaves the
        // default, and bulletText stays null if none was stored.
        if (node.listId != null)
            this.listId = node.listId;
        if (node.number != null)
            this.number = node.number;
        // The stored arrays and property objects are assigned directly, so they stay shared with
        // the node.
        if (node.positions != null)
            this.positions = node.positions;
        if (node.startValue != null)
            this.startValue = node.startValue;
        if (node.increment != null)
            this.increment = node.increment;
        if (node.bulletText != null)
            this.bulletText = node.bulletText;
        if (node.continued != null)
            this.continued = node.continued;
        if (node.restart != null)
            this.restart = node.restart;
        if (node.level != null)
            this.level = node.level;
        if (node.alignment != null)
            this.alignment = node.alignment;
        if (node.lineSpacing != null)
            this.lineSpacing = node.lineSpacing;
        if (node.styleName != null)
            this.styleName = node.styleName;
        if (node.repeatBullet != null)
            this.repeatBullet = node.repeatBullet;

        // getHeader and getNumberFor need this to be non-null.
        this.paraList = node.paraList;
        // The children are always rebuilt with this level as parent: from the stored values when
        // present, otherwise with defaults.
        this.paraProps = node.paraProps != null ? new ElementParaProps(this, node.paraProps) : new ElementParaProps(this);
        this.bulletChar = node.bulletChar != null ? new ElementChar(this, node.bulletChar) : new ElementChar(this);
    }

}
