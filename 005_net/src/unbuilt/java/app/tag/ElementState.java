/*
 * Holds the state of one nesting level during tag processing: the current paragraph and character
 * elements, text and markup gathered so far, the link type, and a stack of open tag frames.
 * TagStack pushes and pops frames here as tags begin and end, and reads the top frame through
 * peek.
 */
package app.tag;

import java.util.ArrayList;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.xmlreport.DataSourceApplier;

public class ElementState
{

    private ElementPara paragraph = null;
    private ElementChar character = null;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer markupBuffer = new StringBuffer();
    /**
     * A fresh level starts with no link until setLinkType changes it.
     */
    private DataSourceApplier.LinkType linkType = DataSourceApplier.LinkType.LINK_NONE;
    private ArrayList frames = new ArrayList();

    public void push(TagFrame tf)
    {
        frames.add(tf);
    }

    public void pop()
    {
        // Removing or peeking on an empty frame list throws IndexOutOfBoundsException, so callers
        // test hasFrames first, as TagStack does.
        frames.remove(frames.size() - 1);
    }
    
    public TagFrame peek()
    {
    	return (TagFrame) this.frames.get(this.frames.size() - 1);
    }
    
    public boolean hasFrames()
    {
    	return this.frames.size() > 0;
    }

    public ElementPara getParagraph()
    {
        return paragraph;
    }

    public void setParagraph(ElementPara paragraph)
    {
        this.paragraph = paragraph;
    }

    public ElementChar getCharacter()
    {
        return character;
    }

    public void setCharacter(ElementChar character)
    {
        this.character = character;
    }

    public String getText()
    {
        return textBuffer.toString();
    }

    public void appendText(String s)
    {
        textBuffer.append(s);
    }

    public void clearText()
    {
        // The buffer is emptied in place, so the same buffer keeps collecting text after a clear.
        textBuffer.delete(0, textBuffer.length());
    }

    public String getMarkup()
    {
        return markupBuffer.toString();
    }

    public void appendMarkup(String s)
    {
        markupBuffer.append(s);
    }

    public void clearMarkup()
    {
        // Emptied in place like the text buffer; text and markup are cleared separately.
        markupBuffer.delete(0, markupBuffer.length());
    }

    public DataSourceApplier.LinkType getLinkType()
    {
        return this.linkType;
    }

    public void setLinkType(DataSourceApplier.LinkType linkType)
    {
        this.linkType = linkType;
    }

    public int size()
    {
        // Counts open tag frames, not buffered characters.
        return frames.size();
    }
}
