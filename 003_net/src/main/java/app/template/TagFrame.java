package app.template;

import java.util.ArrayList;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.xmlreport.ReportTagProcessor;

/**
 * The state of one scope: the tags open in it, the paragraph and character element in use and the text
 * collected for insertion and deletion.
 *
 */
public class TagFrame {

    /**
     * The paragraph we are (or want to) put text into.
     */
    private ElementPara paragraph=null;

    /**
     * The character section we are (or want to) put text into.
     */
    private ElementChar elementChar=null;

    /**
     * The text collected for deletion.
     */
    private StringBuilder deleteText=new StringBuilder();

    /**
     * The text collected for insertion.
     */
    private StringBuilder text=new StringBuilder();

    /**
     * A new scope starts with no link.
     */
    private ReportTagProcessor.LinkType linkType=ReportTagProcessor.LinkType.LINK_NONE;

    /**
     * The tags open in this scope, in the order they were added.
     */
    private ArrayList frames=new ArrayList();

	public TagFrame() {
	}

    /**
     * Add a tag at the top of this scope.
     * @param tag the tag we are going to process.
     */
    public void pushFrame(TagState tag) {
        this.frames.add(tag);
    }

    public void popFrame() {
        // The scope must not be empty; check hasFrames first, or remove(-1) throws
        // IndexOutOfBoundsException.
        this.frames.remove(frames.size() -1);
    }

    public TagState peekFrame() {
        // The top is the most recently pushed state. An empty scope throws
        // IndexOutOfBoundsException here too.
        return (TagState) this.frames.get(frames.size() -1);
    }

    public boolean hasFrames() {
        return frames.size() > 0;
    }

    public ElementPara getParagraph() {
        return paragraph;
    }

    public void setParagraph(ElementPara paragraph) {
        this.paragraph = paragraph;
    }

    public ElementChar getElementChar() {
        return elementChar;
    }

    public void setElementChar(ElementChar elementChar) {
        this.elementChar = elementChar;
    }

    public String getDeleteText() {
        // Returns a snapshot; later appends do not change the returned string.
        return deleteText.toString();
    }

    public void appendDeleteText(String text) {
        this.deleteText.append(text);
    }

    public void clearDeleteText() {
        // Empties the builder in place, so the same instance is reused.
        this.deleteText.delete(0, deleteText.length());
    }

    public StringBuilder getText() {
        // Returns the live builder rather than a copy, so changes by the caller are made to this
        // frame's text.
        return text;
    }

    public void appendText(String text) {
        this.text.append(text);
    }

    public void clearText() {
        this.text.delete(0, text.length());
    }

    public ReportTagProcessor.LinkType getLinkType()
    {
        return linkType;
    }

    public void setLinkType(ReportTagProcessor.LinkType linkType) {
        this.linkType = linkType;
    }

    /**
     * @return the number of tags open in this scope.
     */
    public int getDepth() {
        // Counts open tags in this scope only, not in the scopes below it.
        return this.frames.size();
    }

}
