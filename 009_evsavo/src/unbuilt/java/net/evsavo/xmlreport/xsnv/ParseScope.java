package net.evsavo.xmlreport.xsnv;

import java.util.ArrayList;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.xmlreport.ReportProcessor;

/**
 * Tracks the state of a parsing context with respect to processing a template.
 */
public class ParseScope {
	private ElementPara paragraph;
	private ElementChar charElement;

	private StringBuilder text;
	private StringBuilder altText;

	private ReportProcessor.LinkState linkMode;

	private ArrayList<TagFrame> frames;

	public ParseScope() {

		paragraph = null;
		charElement = null;
		text = new StringBuilder();
		altText = new StringBuilder();
		linkMode = ReportProcessor.LinkState.LINK_NONE;
		frames = new ArrayList<TagFrame>();
	}

	/**
	 * Add a new frame to this scope.
	 */
	public void addFrame(TagFrame frame) {
		frames.add(frame);
	}

	/**
	 * Remove the most recently added frame from this scope.
	 */
	public void removeFrame() {
		frames.remove(frames.size() - 1);
	}

	/**
	 * Return the most recently added frame for this scope.
	 */
	public TagFrame topFrame() {
		return frames.get(frames.size() - 1);
	}

	/**
	 * Determine if this scope contains any frames.
	 */
	public boolean hasFrames() {
		return frames.size() > 0;
	}

	public ElementPara getParagraph() {
		return paragraph;
	}

	public void setParagraph(ElementPara paragraph) {
		this.paragraph = paragraph;
	}

	public ElementChar getCharElement() {
		return charElement;
	}

	public void setCharElement(ElementChar charElement) {
		this.charElement = charElement;
	}

	public String getText() {
		return text.toString();
	}

	public void appendText(String text) {
		this.text.append(text);
	}

	/**
	 * Empties the buffer but keeps the same builder.
	 */
	public void clearText() {
		this.text.delete(0, text.length());
	}

	/**
	 * Returns the live builder, so a caller's changes show up in this scope.
	 */
	public StringBuilder getAltText() {
		return altText;
	}

	public void appendAltText(String text) {
		this.altText.append(text);
	}

	public void clearAltText() {
		this.altText.delete(0, altText.length());
	}

	public ReportProcessor.LinkState getLinkMode() {
		return linkMode;
	}

	public void setLinkMode(ReportProcessor.LinkState linkMode) {
		this.linkMode = linkMode;
	}

	/**
	 * Return the number of frames in this scope.
	 */
	public int frameCount() {
		return frames.size();
	}

}
