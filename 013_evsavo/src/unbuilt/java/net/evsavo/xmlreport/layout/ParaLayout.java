/*
 * Repositions a paragraph's already placed elements line by line, mirroring them against the right
 * edge of the paragraph rectangle. layoutParagraph shifts the rectangle by the indent width and,
 * for the first part of a right-to-left paragraph, moves the bullet to the right side using the
 * bullet width from BulletCalculator. It collects display, tab and block elements until each
 * end-of-line element, then hands that line to layoutLine. layoutLine places display elements from
 * the right edge leftward, keeping their original gaps, and moves tabs to match.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementTab;
import net.evsavo.env.OutputLimitationException;

class ParaLayout {

	private final BulletCalculator bulletCalc;

	ParaLayout(BulletCalculator bulletCalc) {
		this.bulletCalc = bulletCalc;
	}

	/**
	 * Right indent less the smaller of first and left indent; e.g. right 500, first 200, left 300
	 * gives 500 - 200 = 300.
	 */
	static int availableWidth(int rightIndent, int firstIndent, int leftIndent) {
		int availableWidth = rightIndent;
		return availableWidth - Math.min(firstIndent, leftIndent);
	}

	/**
	 * Later lines lose only a hanging amount; e.g. rectRight 10000, left 720, first 0 gives 10000
	 * - 720 = 9280.
	 */
	static int lineRightEdge(int rectRight, boolean firstLine, int firstLineOffset, int leftIndent, int firstIndent) {
		if (firstLine)
			return rectRight - firstLineOffset;
		if (leftIndent > firstIndent)
			return rectRight - (leftIndent - firstIndent);
		return rectRight;
	}

	/**
	 * 'c' and 'x' pull the edge left by half the free space, 'l' by all of it; e.g. width 8000,
	 * text 6000, 'l' gives rightEdge - 2000.
	 */
	static int alignedRight(int rightEdge, int alignment, int rectWidth, int textWidth) {
		switch (alignment) {
		case 'c':
		case 'x':
			return rightEdge - (rectWidth - textWidth) / 2;
		case 'l':
			return rightEdge - (rectWidth - textWidth);
		default:
			return rightEdge;
		}
	}

	/**
	 * New x so the element ends at rightEdge, less the gap that preceded it in the old
	 * left-to-right order.
	 */
	static int shiftForWidth(int rightEdge, int width, int oldXPos, int prevEnd) {
		return rightEdge - width - (oldXPos - prevEnd);
	}

	void layoutParagraph(LayoutState stateOn, ElementPara para) throws IOException, OutputLimitationException {
		IndentProperty indProp = para.getProperties().getIndent();
		RectangleInt rect = para.getRect();

		int origRectLeft = rect.x;
		// Taken before rect.x moves, so the right-to-left bullet keeps the same distance from the
		// new right edge.
		int bulletOffset = para.getBulletX() - rect.x;
		int indentShift = availableWidth(indProp.getRightIndent(), indProp.getFirstIndent(),
				indProp.getLeftIndent());
		rect.x += indentShift;

		if (para.getProperties().isRightToLeft() && para.isFirstPart()) {
			// For RTL paragraphs, move bullet to right margin
			int bulletX = rect.getRight() - bulletOffset;
			bulletX -= bulletCalc.bulletWidthTwips(para);
			para.setBulletX(bulletX);
		}

		// Only the first line of a first part counts as a first line; it is cleared after the
		// first end-of-line.
		boolean leftLimitReset = para.isFirstPart();
		List<Element> line = new LinkedList<Element>();

		// Sentinels that the first element's min and max replace; an empty line keeps them.
		int xRight = Integer.MIN_VALUE;
		int xPrevEnd = Integer.MAX_VALUE;
		DocIterator diPara = new DocIterator(para.getElements());

		while (diPara.hasNext()) {
			Element element = diPara.nextElement();
			if (element instanceof ElementDisplay) {
				ElementDisplay text = (ElementDisplay) element;
				xRight = Math.max(xRight, text.getXPos() + text.getWidth());
				xPrevEnd = Math.min(xPrevEnd, text.getXPos());
				line.add(element);
			} else if (element instanceof ElementTab) {
				line.add(element);
			} else if (element instanceof ElementBlock) {
				ElementBlock block = (ElementBlock) element;
				// keep rightmost block edge on line
				RectangleInt rectBlock = block.getBounds();
				xRight = Math.max(xRight, rectBlock.getRight());
				line.add(element);
			} else if (element instanceof ElementEoln) {
				layoutLine(stateOn, para, indProp, rect, leftLimitReset, line,
						xRight, xPrevEnd, xPrevEnd - origRectLeft);
				line.clear();
				xPrevEnd = Integer.MAX_VALUE;
				xRight = Integer.MIN_VALUE;
				leftLimitReset = false;
			} else
				continue;
		}

		// May have missed last line if there wasn't an eoln.
		layoutLine(stateOn, para, indProp, rect, leftLimitReset, line, xRight,
				xPrevEnd, xPrevEnd - origRectLeft);
	}

	private void layoutLine(LayoutState stateOn, ElementPara para, IndentProperty indProp, RectangleInt rect, boolean firstLine, List<Element> lineElements, int xRight, int xPrevEnd, int firstLineOffset)
			throws IOException, OutputLimitationException {
		// Width comes from the original extent, before xRight is reused for the placement edge.
		int textWidth = xRight - xPrevEnd;
		xRight = lineRightEdge(rect.getRight(), firstLine, firstLineOffset, indProp.getLeftIndent(), indProp.getFirstIndent());
		xRight = alignedRight(xRight, para.getProperties().getJustify().getCode(), rect.width, textWidth);

		for (Element elemOn : lineElements) {
			if (elemOn instanceof ElementDisplay) {
				ElementDisplay text = (ElementDisplay) elemOn;
				int textEnd = text.getXPos() + text.getWidth();
				text.setXPos(shiftForWidth(xRight, text.getWidth(), text
						.getXPos(), xPrevEnd));
				// The next element must end where this one now starts.
				xRight = text.getXPos();
				xPrevEnd = textEnd;
			} else if (elemOn instanceof ElementTab) {
				ElementTab tab = (ElementTab) elemOn;
				// The tab keeps its old distance from the previous text's end, but measured
				// leftward from that text's new start.
				int distance = tab.getPos() - xPrevEnd;
				tab.setPos(xRight - distance);
			} else if (elemOn instanceof ElementBlock) {
				ElementBlock block = (ElementBlock) elemOn;
			}
		}
	}

}
