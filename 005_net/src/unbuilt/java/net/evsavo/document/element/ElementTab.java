package net.evsavo.document.element;

import net.evsavo.document.TabAttributes;

public class ElementTab extends Element {

    /**
     * Values stored in relativeTo.
     */
    public static final char
            /**
             * Relative to indent.
             */
            RELATIVE_TO_INDENT = 'i',
    /**
     * Relative to paragraph left margin.
     */
    RELATIVE_TO_MARGIN = 'm';

    private int position;
    private int width;
    private char align;
    private char leader;
    /**
     * Defaults to false, meaning offset from the container.
     */
    private boolean absolute;
    private char relativeTo;

    /**
     * Default tab.
     */
    public ElementTab() {
        //pos 0, width .5", left justified, no leader.
        this.position = 0;
        // 720 twips is 0.5".
        this.width = 720;
        this.align = 'l';
        this.leader = ' ';
        // Every constructor starts relative to the paragraph margin; only the copy constructor
        // takes another value.
        this.relativeTo = RELATIVE_TO_MARGIN;
    }

    /**
     * Set based on the attributes.
     *
     * @param tabAttr Tab attributes.
     */
    public ElementTab(TabAttributes tabAttr) {
        this.position = tabAttr.getPosition();
        this.width = tabAttr.getPosition();
        this.align = tabAttr.getTabStop();
        this.leader = tabAttr.getLeader();
        this.relativeTo = RELATIVE_TO_MARGIN;
    }

    /**
     * Duplicate a tab.
     *
     * @param tab template.
     */
    public ElementTab(ElementTab tab) {
        super(tab);
        this.position = tab.position;
        this.width = tab.width;
        this.align = tab.align;
        this.leader = tab.leader;
        this.absolute = tab.absolute;
        this.relativeTo = tab.relativeTo;
    }

    /**
     * Duplicate an element.
     *
     * @param numFields  not used here.
     * @param dupHeaders not used here.
     * @return the new object.
     */
    @Override
    public ElementTab duplicate(int numFields, int dupHeaders) {
        return new ElementTab(this);
    }

    /**
     * Object to support isEqual comparison.
     *
     * @param o Object to compare this with.
     * @return Typical results.
     */
    @Override
    public boolean equals(Object o) {
        // Base element state is not compared, only the tab fields.
        if (!(o instanceof ElementTab))
            return false;
        if (((ElementTab) o).position != this.position)
            return false;
        if (((ElementTab) o).width != this.width)
            return false;
        if (((ElementTab) o).align != this.align)
            return false;

        if (((ElementTab) o).absolute != this.absolute)
            return false;
        if (((ElementTab) o).relativeTo != this.relativeTo)
            return false;

        return ((ElementTab) o).leader == this.leader;
    }

    @Override
    public int hashCode() {
        // absolute is left out of the hash, but tabs that are equal still hash alike because every
        // field used here is also compared in equals.
        return this.position ^ this.width ^ this.align ^ this.leader ^ this.relativeTo;
    }

    /**
     * Duplicate the current element. ALL properties must be copied.
     *
     * @return the new element.
     */
    @Override
    public Element dup(boolean deep) {
        // Built from the default constructor and then overwritten field by field. Unlike the copy
        // constructor, it does not pass through super(tab).
        ElementTab elm = new ElementTab();
        elm.position = this.position;
        elm.width = this.width;
        elm.align = this.align;
        elm.leader = this.leader;
        elm.absolute = this.absolute;
        elm.relativeTo = this.relativeTo;
        return elm;
    }

    /**
     * Get the type id of this element.
     *
     * @return type id of this element.
     */
    @Override
    public int getType() {
        return 8;
    }

    /**
     * @param position The position to set in twips.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * @return Returns the position in twips.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @param tabWidth The tabWidth to set in twips.
     */
    public void setWidth(int tabWidth) {
        this.width = tabWidth;
    }

    /**
     * @return Returns the tab width in twips.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param tabAlignment The tabAlignment to set.
     */
    public void setAlignment(char tabAlignment) {
        this.align = tabAlignment;
    }

    /**
     * @return Returns the tabAlignment.
     */
    public char getAlignment() {
        return align;
    }

    /**
     * @return Returns the leader.
     */
    public char getLeader() {
        return leader;
    }

    /**
     * @param tabLeader The tabLeader to set.
     */
    public void setLeader(char tabLeader) {
        this.leader = tabLeader;
    }


    /**
     * Get whether tab is based on offset from container (false) (the default) or absolute from edge of page (true).
     *
     * @return Returns whether tab is based on offset from container (false) (the default) or absolute from edge of page (true)..
     */
    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * Set whether tab is based on offset from container (false) (the default) or absolute from edge of page (true).
     *
     * @param absolute The absolute to set.
     */
    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }

    /**
     * If the tab relative to the indent or paragraph left margin?
     *
     * @return RELATIVE_TO_INDENT if relative to the indent or RELATIVE_TO_MARGIN if relative to paragraph left margin.
     */
    public char getRelativeTo() {
        return relativeTo;
    }

    /**
     * Set if the tab relative to the indent or paragraph left margin?
     *
     * @param relativeTo If the tab relative to the indent or paragraph left margin?
     */
    public void setRelativeTo(char relativeTo) {
        this.relativeTo = relativeTo;
    }

    /**
     * String representation.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        // Leader, absolute and relativeTo are not shown.
        return "tab:" + this.position + ',' + this.width + ',' + this.align;
    }

}
