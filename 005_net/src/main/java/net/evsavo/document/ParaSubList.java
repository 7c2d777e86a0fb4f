package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.word.NumberFormatProperty;

/**
 * Sub list for rich text documents List header information
 */
public class ParaSubList implements Serializable {

    /**
     * What follows the number or bullet - a tab, a space, or nothing.
     */
    public static final int SUFFIX_TAB = 0, SUFFIX_SPACE = 1, SUFFIX_NOTHING = 2;

    /**
     * The ID (from the TAIB if 1.x). In DOC this is typically, but not necessarily, the same as
     * the level. In a DocxFileHandler, this is inferred.
     */
    private int templateId = -1;

    /**
     * Number format for this level..
     */
    private NumberFormatProperty numFmt;

    /**
     * Positions of numbers in the bullet (if any).
     */
    private int[] numPos;

    /**
     * Legal numbering. As we do not know if this comes from the sublist or the base list, we just
     * assume it is in the sublist.
     */
    private BoolProperty isLegal;

    /**
     * Starting number.
     */
    private IntProperty startAt;

    /**
     * The level after which this list's numbering restarts, starting at the startAt number.
     */
    private IntProperty lvlRestart;

    /**
     * The bullet (if any).
     */
    private String bullet;

    /**
     * True if used in a paragraph somewhere in this document  (Note this gets set even if the list
     * is not in use (because it is hidden by a style).
     */
    private boolean used = false;

    /**
     * The level of this sublist.
     */
    private int level;

    /**
     * Justification.
     */
    private HorzAlignProperty align;

    /**
     * In a DocxFileHandler, this is inferred. In a DocFileHandler, this is just parsed.
     */
    private IntProperty follow;

    /**
     * The indents for this level.
     */
    private IndentProperty indent;

    /**
     * The tabs for this level (note: if numbered these are disregarded in Word).
     */
    private TabsProperty tab;
    
    /**
     * Where to put the suffix - tab, space, nothing. This is in word.numSuff
     */
    private IntProperty suffix = new IntProperty(SUFFIX_TAB);

    /**
     * The character info for the number or bullet. In a DocxFileHandler, this is inferred.
     */
    private ElementChar chr;

    /**
     * The (optional) style for this sublist, or null if none.
     */
    private String style;
    
    /**
     * If true, this is a PowerPoint list, and the bullet text is appended after each number.
     */
    private boolean powerPointList = false;

    /**
     * Sub list for rich text documents List header information.
     *
     * @param dh    the DocHeader.
     * @param level the list level (the first is 0)
     */
    public ParaSubList(DocHeader dh, int level) {
        chr = new ElementChar(dh);
        this.level = level;
        style = null;
        align = new HorzAlignProperty('l');
        // A PowerPoint template makes every new level a PowerPoint list, which changes how
        // getBullet lays out numbers.
        if (dh.isPowerPointTemplate())
            powerPointList = true;
        // Defaults for a new level: bullet "o", one left tab at 720, start at 1, no legal
        // numbering, no number positions.
        bullet = "o";
        follow = new IntProperty();
        indent = new IndentProperty();
        tab = new TabsProperty(dh.getParaProps().getProps());
        tab.addTab(720, 'l', ' ');
        numFmt = new NumberFormatProperty(6);
        numPos = new int[0];
        isLegal = new BoolProperty(false);
        startAt = new IntProperty(1);
        lvlRestart = new IntProperty();
    }

    /**
     * Duplicate a sub list for rich text documents List header information.
     *
     * @param list the ParaSubList.
     */
    public ParaSubList(ParaSubList list) {
        templateId = list.templateId;
        numFmt = new NumberFormatProperty(list.numFmt);
        numPos = new int[list.numPos.length];
        // The positions array gets its own copy, so setNumbers on either list leaves the other
        // alone.
        System.arraycopy(list.numPos, 0, numPos, 0, numPos.length);
        isLegal = new BoolProperty(list.isLegal);
        startAt = new IntProperty(list.startAt);
        lvlRestart = new IntProperty(list.lvlRestart);
        bullet = list.bullet;
        used = list.used;
        level = list.level;
        align = new HorzAlignProperty(list.align);
        follow = new IntProperty(list.follow);
        indent = new IndentProperty(list.indent);
        tab = new TabsProperty(list.tab);
        chr = new ElementChar(list.chr);
        style = list.style;
        powerPointList = list.powerPointList;
        suffix = new IntProperty(list.suffix);
    }

    /**
     * Set the internal list ID (from the TAIB). In DOC this is typically the same as the level.
     *
     * @param id the list ID.
     */
    public void setTemplateId(int id) {
        templateId = id;
    }

    /**
     * Get the internal list ID (from the TAIB). In DOC this is typically the same as the level.
     *
     * @return (inferred) the list ID.
     */
    public int getTemplateId() {
        return templateId;
    }

    /**
     * Get the level.
     *
     * @return the level (the first is 0)
     */
    public int getLevel() {
        return level;
    }

    /**
     * Get number format for this level..
     *
     * @return the number format.
     */
    public NumberFormatProperty getNumFmt() {
        return numFmt;
    }

    /**
     * Returns where to put the suffix - tab, space, nothing.
     *
     * @return the suffix
     */
    public IntProperty getSuffix() {
        return suffix;
    }

    /**
     * Get justification.
     *
     * @return (possibly) the justification
     */
    public HorzAlignProperty getJustify() {
        return align;
    }

    /**
     * Get legal numbering.
     *
     * @return (possibly) the legal numbering.
     */
    public BoolProperty isLegal() {
        return isLegal;
    }

    /**
     * Get the starting number.
     *
     * @return (possibly) the starting number.
     */
    public IntProperty getStartAt() {
        return startAt;
    }

    /**
     * Get the level after which this list's numbering restarts.
     *
     * @return (possibly) the restart level.
     */
    public IntProperty getLvlRestart() {
        return lvlRestart;
    }

    /**
     * Get the indents for this level.
     *
     * @return the indents.
     */
    public IndentProperty getIndent() {
        return indent;
    }

    /**
     * Get the tabs for this level (note: if numbered these are disregarded in Word).
     *
     * @return the tabs.
     */
    public TabsProperty getTab() {
        return tab;
    }

    /**
     * Get the character info for the number or bullet.
     *
     * @return the char info.
     */
    public ElementChar getChar() {
        return chr;
    }
    
    /**
     * Get the (optional) style for this sublist, or null if none.
     *
     * @return the style.
     */
    public String getStyle() {
        return style;
    }
    
    /**
     * Set the (optional) style for this sublist, or null if none.
     *
     * @param style the style.
     */
    public void setStyle(String style) {
        this.style = style;
    }
    
    /**
     * Get the character info for the number or bullet.
     *
     * @param ecParent the char info for the entire file.
     * @return the char info.
     */
    public ElementChar getChar(ElementChar ecParent) {
        // Starts from a copy of the file-wide properties when given, otherwise of this list's own,
        // then lays on only the properties this list has set.
        ElementChar ec = (ecParent != null) ? new ElementChar(ecParent) : new ElementChar(chr);
        ec.assign(chr, Property.MODE_ASSIGN_SRC_SET);
        return ec;
    }

    /**
     * Returns true if this list has number positions.
     *
     * @return true if numbered, false if it is just a bullet.
     */
    public boolean isNumbers() {
        // An empty position array marks a plain bullet list.
        return (numPos != null) && (0 < numPos.length);
    }

    
    /**
     * Set the bullet for this list.
     *
     * @param b the bullet.
     */
    public void setBullet(String b) {
        bullet = b;
    }
    
    
    /**
     * Set all the positions of numbers in this list.
     *
     * @param pos the positions (if null, it is just a bullet). Note that the positions must be
     *            properly ordered.
     */
    public void setNumbers(int[] pos) {
        // null is stored as an empty array so getNumbers never returns null. The input is copied,
        // so later changes to the caller's array do not reach this list.
        if (pos == null)
            numPos = new int[0];
        else {
            numPos = new int[pos.length];
            System.arraycopy(pos, 0, numPos, 0, pos.length);
        }
    }

    /**
     * Get all the positions of numbers in this list.
     *
     * @return the positions (never null - possibly 0 length if a bullet list or just reusing styles
     *         from one that was).
     */
    public int[] getNumbers() {
        return numPos;
    }

    /**
     * Get the bullet.
     *
     * @param convert true if we should try to convert from Microsoft symbols
     * @return the bullet.
     */
    public String getBullet(boolean convert) {
        if (!convert)
            return bullet;

        // convert from Microsoft symbols
        StringBuffer ans = new StringBuffer();
        for (int i = 0; i < bullet.length(); i++) {
            // A character whose top four bits are all set keeps only its low twelve bits, e.g.
            // U+F0B7 becomes U+00B7. Other characters pass through unchanged.
            if ((bullet.charAt(i) & 0xf000) == 0xf000)
                ans.append((char) (bullet.charAt(i) & 0xfff));
            else
                ans.append(bullet.charAt(i));
        }
        return ans.toString();
    }

    /**
     * Get the bullet but with the numbers inserted.
     *
     * @param counters for how many numbers have been seen each level
     * @param convert true if we should try to convert from Microsoft symbols
     * @param main     not used
     * @return the bullet with the numbers inserted.
     */
    public String getBullet(int[] counters, boolean convert, boolean main) {
        // how the bullet is laid out in the string
        String b = getBullet(convert);
        // where to put the next number
        int[] p = numPos;

        StringBuilder ans = new StringBuilder();
        // Each number position replaces exactly one character of the bullet with the formatted
        // number. Positions at or past the bullet's length are never reached.
        for (int i = 0; i < b.length(); i++) {
            // see if this is a number
            int jj = -1;
            for (int j = 0; j < p.length; j++) {
                // The first matching position wins, so the positions should be distinct, and their
                // order decides which level each one reads.
                if (i == p[j]) {
                    // yup, we found it - set the iterator
                    jj = j + level + 1 - p.length;
                    // A null counter array, or an index outside it, prints 0 instead of failing.
                    if ((counters == null) || (jj < 0) || (jj >= counters.length))
                        jj = 0;
                    else
                        jj = counters[jj];
                    break;
                }
            }
            
            // now fill in the answer
            if (jj != -1) {
                // is a number
                ans.append(NumberFormatProperty.formatNumber(numFmt.getValue(), jj));
                // this is a PowerPoint situation - add the bullet character!
                if (powerPointList) {
                    // For a PowerPoint list the whole bullet string follows each number, not just
                    // the character at this position.
                    ans.append(b);
                }
            } else
                // not a number - just copy the bullet
                ans.append(b.charAt(i));
        }

        return ans.toString();
    }

    /**
     * Set if used in a paragraph somewhere in this document  (Note this gets set even if the list
     * is not in use (because it is hidden by a style).
     *
     * @param u the used flag.
     */
    public void setUsed(boolean u) {
        used = u;
    }

    /**
     * Get the used flag (get is used somewhere in the document).
     *
     * @return true if used in a paragraph somewhere in this document  (Note this gets set even if
     *         the list is not in use (because it is hidden by a style).
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * Returns the string of this object.
     *
     * @return the string
     */
    public String toString() {
        StringBuffer ans = new StringBuffer("subList{id:" + templateId + ",bul:" + bullet + "(");
        // Each bullet character is also written as hex, e.g. "o" as x6f.
        for (int i = 0; i < bullet.length(); i++)
            ans.append("x").append(Integer.toHexString(bullet.charAt(i)));
        ans.append("),num:").append(numFmt).append(",algn:").append(align.getValue());
        ans.append(",follow:").append(follow).append(",start:").append(startAt.getValue());
        ans.append(",").append(chr).append(",Ind:").append(indent).append(",tab:").append(tab);
        if (numPos != null) {
            ans.append(",pos[");
            for (int i = 0; i < numPos.length; i++) {
                // No comma follows the last position, e.g. {0,2} prints "pos[0,2]".
                if (i == numPos.length - 1)
                    ans.append("").append(numPos[i]);
                else
                    ans.append("").append(numPos[i]).append(",");
            }
            ans.append("]");
        }
        ans.append("}");
        return ans.toString();
    }

    /**
     * Returns true if this and another are equal. Note: Does not look at the number positions.
     *
     * @param o the other to compare to.
     * @return true if equal.
     */
    public boolean equals(Object o) {
        // o must be a non-null ParaSubList. Besides the number positions, templateId, used, suffix
        // and powerPointList also take no part.
        ParaSubList sl = (ParaSubList) o;

        // start with the mundane so we exit on the fastest compares
        if (!numFmt.equals(sl.numFmt))
            return false;
        if (level != sl.level)
            return false;
        if (follow.getValue() != sl.follow.getValue())
            return false;
        if (!align.equals(sl.align))
            return false;
        if (!isLegal.equals(sl.isLegal))
            return false;
        if (!startAt.equals(sl.startAt))
            return false;
        if (!lvlRestart.equals(sl.lvlRestart))
            return false;

        // now the complicated compares
        if (!indent.equals(sl.indent))
            return false;
        if (!tab.equals(sl.tab))
            return false;
        // The bullet and the optional style are compared null-safely.
        if (!addTab(bullet, sl.bullet))
            return false;
        if (!addTab(style, sl.style))
            return false;
        if (!chr.equals(sl.chr))
            return false;

        // at this point (finally!), must be equal
        return true;
    }

    /**
     * Both null counts as equal, exactly one null as not equal.
     */
    private static boolean addTab(String s1, String s2) {
        if ((s1 == null) && (s2 == null))
            return true;
        if ((s1 == null) || (s2 == null))
            return false;
        return s1.equals(s2);
    }

}
