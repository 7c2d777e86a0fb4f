package net.evsavo.xmlreport.layout;

import java.awt.Font;
import java.io.IOException;

import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.OutputLimitationException;

/**
 * Encapsulates the bullet/list-number maths.
 * <p>
 * {@link #applyBulletNumber} is where the bullet text and number of an
 * {@code ElementPara} are written.
 */
class BulletCalculator {

	private final DocState docState;

	/**
	 * For lists, the delta between the current value and this list is used for the
	 * bullets.
	 */
	private int lastListBase = -1;

	BulletCalculator(DocState docState) {
		this.docState = docState;
	}

	/** Resets the list base. */
	void reset() {
		lastListBase = -1;
	}

	/** Font style flags for bold/italic. */
	static int fontStyle(boolean bold, boolean italic) {
		int fontType = 0;
		if (bold)
			fontType |= Font.BOLD;
		if (italic)
			fontType |= Font.ITALIC;
		return fontType;
	}

	/** Indent for a right ('r') or centered ('c') bullet, in twips. */
	static int bulletIndentTwips(int justify, float bulletWidthPts) {
		// 20 twips per point, truncated. Example: a 9.5 pt bullet gives 190 for 'r' and 95 for
		// 'c'; any other code gives 0.
		if (justify == 'r')
			return (int) (20 * bulletWidthPts);
		if (justify == 'c')
			return (int) (20 * (bulletWidthPts / 2));
		return 0;
	}

	/** Points to twips, truncated. */
	static int pointsToTwips(float widthPts) {
		return (int) (20 * widthPts);
	}

	/**
	 * List number handling.
	 * <p>
	 * {@code numbers} is the current list-offset array; {@code currentListStart} is
	 * the list base - {@code -1} when unknown, in which case the base
	 * becomes the current value.
	 *
	 * @return {@code { deltaFromBase, listBase }}; callers combine as
	 *         {@code delta + listBase}.
	 */
	static int[] computeListOffset(int[] numbers, int currentListStart) {
		int last = numbers.length - 1;
		if (last < 0)
			// empty array
			return new int[] { 0, currentListStart };
		// When no base is known the last number becomes the base, so the delta is 0. Example:
		// numbers {1, 3} with base -1 give {0, 3}; with base 2 they give {1, 2}.
		int base = currentListStart == -1 ? numbers[last] : currentListStart;
		return new int[] { numbers[last] - base, base };
	}

	/**
	 * Left indent of the paragraph, less the bullet width for bullets that are not
	 * left aligned.
	 */
	int calcIndent(LayoutState stateOn, ElementPara para) throws IOException, OutputLimitationException {
		int adjust = 0;
		ParaSubList bullet = para.getProperties().getListLevel();
		// Left-aligned bullets are not measured; the adjustment stays 0.
		if (bullet.getJustify().getCode() != 'l') {
			ElementChar chr = para.getProperties().getBulletChar();
			String on = para.getBulletText();
			int style = fontStyle(chr.isBold(), chr.isItalic());
			FontAttributes fa = docState.getHeader().getFontAttributes(chr.getFontRef().getIndex());
			float bulletWidth = docState.getFormatter().measureWidth(fa.getFaceName(), chr.getSize() / 2.0F,
					fa.getEffects(), style, on, true);
			adjust = bulletIndentTwips(bullet.getJustify().getCode(), bulletWidth);
		}
		// Example: leftIndent 720, list indent 360 and a 190-twip right bullet give 890.
		return stateOn.leftIndent + para.getProperties().getListIndent() - adjust;
	}

	/**
	 * The bullet/list-number width in TWIPS.
	 */
	int bulletWidthTwips(ElementPara para) throws IOException, OutputLimitationException {
		ParaSubList bullet = para.getProperties().getListLevel();
		ElementChar chr = para.getProperties().getBulletChar();
		String on = para.getBulletText();
		int style = fontStyle(chr.isBold(), chr.isItalic());
		FontAttributes fa = docState.getHeader().getFontAttributes(chr.getFontRef().getIndex());
		float bulletWidth = docState.getFormatter().measureWidth(fa.getFaceName(), chr.getSize() / 2.0F,
				fa.getEffects(), style, on, true);
		return pointsToTwips(bulletWidth);
	}

	/**
	 * Writes the bullet text and the bullet number of the paragraph: computes the
	 * bullet delta, builds the bullet with the current value, then sets the text
	 * and the last number.
	 */
	void applyBulletNumber(StoryContext storyOn, ElementPara para) {
		ParaList bullets = docState.getHeader().getParaList(para.getProperties().getListRef().getListId());

		int[] bulletNum = ((ListNumbering.Counter) storyOn.getListCounters().get(bullets.getId()))
				.getNumbers();
		int last = bulletNum.length - 1;
		// lastListBase carries over between calls until reset(), so later paragraphs are measured
		// against the base set by an earlier one.
		int[] nb = computeListOffset(bulletNum, lastListBase);
		int delta = nb[0];
		lastListBase = nb[1];
		// The paragraph's own level selects the list level; the delta does not change it.
		ParaSubList bullet = docState.getHeader().getParaSubList(para.getProperties().getListRef().getListId(),
				para.getProperties().getLevel());

		String val = bullet.formatNumber(bulletNum, true, para.getProperties().getNumberFormat());
		para.setBulletText(val);
		// An empty number array leaves the bullet number unset, since last is -1 there.
		if (bulletNum.length > 0)
			para.setBulletNumber(bulletNum[last]);
	}
}
