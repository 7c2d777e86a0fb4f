/*
 * Holds one tab inside a paragraph: a position and a width in twips, an alignment character and a
 * leader character, all tied to the owning ElementPara. Two tabs are equal only when they share
 * the same paragraph instance and all four fields match. Copies keep that same paragraph
 * reference, so a copy stays equal to its source.
 */
package net.evsavo.document;

public class ElementTab extends Element {
    private static final long serialVersionUID = 1L;

    private ElementPara para;  
    private int position;	//in twips
    private int width;		//in twips

    // alignment of the tab, 'l' by default
    private char align;

    private char leader; // ' '=None; '.'==Dots; '-'=Dashes; '_'=Line; '='=Thick Line; '\u00B7'=MiddleDot



    /**
     * Defaults are position 0, width 720 twips, left alignment 'l' and no leader ' '.
     */
    public ElementTab(ElementPara para)
    {
        this.para = para;
        this.position = 0;
        this.width = 720;
        this.align = 'l';
        this.leader = ' ';
    }

    public ElementTab(ElementPara para, TabStop tab)
    {
        this.para = para;
        this.position = tab.getPosition();
        this.width = tab.getPosition();
        this.align = tab.getAlign();
        this.leader = tab.getLeader();
    }

    //------------------------------------------
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof ElementTab))
            return false;
        // Paragraphs are compared by reference, so tabs on two distinct but equal paragraphs are
        // unequal.
        if(((ElementTab)obj).para != this.para)
            return false;
        if(((ElementTab)obj).position != this.position)
            return false;
        if(((ElementTab)obj).width != this.width)
            return false;
        if(((ElementTab)obj).align != this.align)
            return false;
        if(((ElementTab)obj).leader != this.leader)
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Needs a non-null para. The chars widen to int before the XOR; for example, position 720
        // and width 720 cancel to 0, leaving ('l' ^ ' ') = 76 XORed with the paragraph hash.
        return this.position ^ this.width ^ this.align ^ this.leader ^ this.para.hashCode();
    }


    //------------------------------------------
    public Element copy(boolean keepXmlObjs)
    {
        // keepXmlObjs is not used. The copy shares the same para, so it equals the original.
        ElementTab ret = new ElementTab(this.para);
        ret.position = this.position;
        ret.width = this.width;
        ret.align = this.align;
        ret.leader = this.leader;
        return ret;
    }

    public int getTypeCode()
    {
        return 8;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setAlignment(char align) {
        this.align = align;
    }

    public char getAlignment() {
        return align;
    }

    public char getLeader(){return leader;};
    public void setLeader(char leader){this.leader = leader;};


    /**
     * The leader is left out, so tabs that differ only in leader print alike.
     */
    public String toString()
    {
        return "tab:" + position + "," + width + "," + align;
    }
}
