package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementTab;
import net.evsavo.document.FontInfo;
import net.evsavo.document.RgbColor;
import net.evsavo.env.DebugTrap;
import net.evsavo.format.TemplateLoader;

//used to read a rtf file into a document context.
public class RtfDocumentReader implements TemplateLoader {

	/***
	 * define the resolution to use for measurement. Defaults to 96.
	 */
	public int dpi = 96;

	ArrayList entries = new ArrayList();

	private ElementChar storedChar;
	private int savedValue = -1;

	/**
	 * Implementations hold no fields, so one instance can serve every occurrence of its control
	 * word. The reader and the token are passed in on each call.
	 */
	private interface RtfControl {
		void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException;
	}

	private static class RtfShapeBxPgControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Shape position from page is 1, from margin is 0, and from column is 2. These assume
			// shapeHandler already has a current block.
			nk.shapeHandler.getCurrentBlock().setPosFromX(1);
		}
	}

	private static class RtfShapeBxMarControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			nk.shapeHandler.getCurrentBlock().setPosFromX(0);
		}
	}

	private static class RtfShapeBxColControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			nk.shapeHandler.getCurrentBlock().setPosFromX(2);
		}
	}

	private static class RtfShapeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A new handler is pushed for each shape control.
			ShapeHandler handle = new ShapeHandler(nk);
			nk.pushHandler(handle);
		}
	}

	private static class RtfIgnoreControl implements RtfControl {
		/**
		 * Accepts the control word and does nothing with it.
		 */
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
		}
	}

	private static class RtfSkipGroupControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Drops the rest of the current group through the tokenizer.
			nk.tokenizer.skipGroup();
		}
	}

	private static class RtfTabControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			ElementTab tab = new ElementTab(nk.paragraph);
			nk.addElement(tab);
		}
	}

	private static class RtfPlainControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// finish is called before the reset, so anything it completes still sees the
			// formatting that was in effect before the reset.
			nk.finish(true);
			if (!nk.currentChar.equals(nk.defaultChar)) {
				nk.currentChar.assign(nk.defaultChar);
				// Each change to currentChar is also made on the shadow character when one exists,
				// so the two stay in step.
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.assign(nk.defaultChar);
			}
		}
	}

	private static class RtfSmallCapsControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A token of type 4 always turns the effect on; any other token turns it on only for a
			// nonzero parameter, so a parameter of 0 turns it off. The other on/off controls below
			// follow the same rule.
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getSmallCaps().getValue() != val) {
				nk.currentChar.getSmallCaps().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSmallCaps().setValue(val);
			}
		}
	}

	private static class RtfCharShadowControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getShadow().getValue() != val) {
				nk.currentChar.getShadow().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getShadow().setValue(val);
			}
		}
	}

	private static class RtfEmbossControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getEmboss().getValue() != val) {
				nk.currentChar.getEmboss().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getEmboss().setValue(val);
			}
		}
	}

	private static class RtfEngraveControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getEngrave().getValue() != val) {
				nk.currentChar.getEngrave().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getEngrave().setValue(val);
			}
		}
	}

	private static class RtfOutlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getOutline().getValue() != val) {
				nk.currentChar.getOutline().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getOutline().setValue(val);
			}
		}
	}

	private static class RtfStrikethroughControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Single strikethrough (1) and double strikethrough (2) share one property, so the
			// later control wins. Turning either one off sets it to 0, which also clears the other
			// kind.
			int val = ctrl.type == 4 || ctrl.param != 0 ? 1 : 0;
			if (nk.currentChar.getStrikeThrough().getValue() != val) {
				nk.currentChar.getStrikeThrough().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getStrikeThrough().setValue(val);
			}
		}
	}

	private static class RtfDoubleStrikethroughControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			int val = ctrl.type == 4 || ctrl.param != 0 ? 2 : 0;
			if (nk.currentChar.getStrikeThrough().getValue() != val) {
				nk.currentChar.getStrikeThrough().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getStrikeThrough().setValue(val);
			}
		}
	}

	private static class RtfSubscriptControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Sets subscript without touching superscript, so both can be on at once.
			if (!nk.currentChar.getSubscript().getValue()) {
				nk.currentChar.getSubscript().setValue(true);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSubscript().setValue(true);
			}
		}
	}

	private static class RtfSuperscriptControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (!nk.currentChar.getSuperscript().getValue()) {
				nk.currentChar.getSuperscript().setValue(true);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSuperscript().setValue(true);
			}
		}
	}

	private static class RtfSuperSubOffControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getSuperscript().getValue() || nk.currentChar.getSubscript().getValue()) {
				nk.currentChar.getSuperscript().setValue(false);
				nk.currentChar.getSubscript().setValue(false);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSubscript().setValue(false);
			}
		}
	}

	private static class RtfUnderlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Plain, double (2), word (3) and thick (4) underline share one property, and the last
			// control wins. Unlike the other controls, this one writes even when the value is
			// unchanged.
			int val = (ctrl.type == 4 || ctrl.param != 0) ? 1 : 0;
			nk.currentChar.getUnderline().setValue(val);
			ElementChar shadow = nk.getShadowChar();
			if (shadow != null)
				shadow.getUnderline().setValue(val);

		}
	}

	private static class RtfUnderlineNoneControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			nk.currentChar.getUnderline().setValue(0);
			ElementChar shadow = nk.getShadowChar();
			if (shadow != null)
				shadow.getUnderline().setValue(0);
		}
	}

	private static class RtfDoubleUnderlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getUnderline().getValue() != 2) {
				nk.currentChar.getUnderline().setValue(2);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderline().setValue(2);
			}
		}
	}

	private static class RtfThickUnderlineControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getUnderline().getValue() != 4) {
				nk.currentChar.getUnderline().setValue(4);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderline().setValue(4);
			}
		}
	}

	private static class RtfUnderlineWordControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getUnderline().getValue() != 3) {
				nk.currentChar.getUnderline().setValue(3);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderline().setValue(3);
			}
		}
	}

	private static class RtfUnderlineColorControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// There is no special case for 0 here; every parameter goes to the color table.
			RgbColor col = nk.getDocumentContext().getColor(ctrl.param, true);
			if (!nk.currentChar.getUnderColor().getValue().equals(col)) {
				nk.currentChar.getUnderColor().setValue(col);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getUnderColor().setValue(col);
			}
		}
	}

	private static class RtfSuperscriptPosControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The parameter is stored unchanged, in half points.
			if (nk.currentChar.getSuperHalfPoints().getValue() != ctrl.param) {
				nk.currentChar.getSuperHalfPoints().setValue(ctrl.param);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSuperHalfPoints().setValue(ctrl.param);
			}
		}
	}

	private static class RtfSubscriptPosControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getSubHalfPoints().getValue() != ctrl.param) {
				nk.currentChar.getSubHalfPoints().setValue(ctrl.param);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getSubHalfPoints().setValue(ctrl.param);
			}
		}
	}

	private static class RtfCharScaleControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The parameter is stored unchanged as the scale.
			if (nk.currentChar.getScale().getValue() != ctrl.param) {
				nk.currentChar.getScale().setValue(ctrl.param);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getScale().setValue(ctrl.param);
			}
		}
	}

	private static class RtfCharForeColorControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A parameter of 0 means black and is not looked up in the color table.
			RgbColor c = ctrl.param == 0 ? RgbColor.BLACK : nk.getDocumentContext().getColor(ctrl.param, true);
			if (!nk.currentChar.getForeColor().getValue().equals(c)) {
				nk.currentChar.getForeColor().setValue(c);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getForeColor().setValue(c);
			}
		}
	}

	private static class RtfCharBackColorControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// A parameter of 0 means white. Unlike the foreground, the lookup passes false as its
			// second argument.
			RgbColor c = ctrl.param == 0 ? RgbColor.WHITE : nk.getDocumentContext().getColor(ctrl.param, false);
			if (!nk.currentChar.getBackColor().getValue().equals(c)) {
				nk.currentChar.getBackColor().setValue(c);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getBackColor().setValue(c);
			}
		}
	}

	private static class RtfAllCapsControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			boolean val = ctrl.type == 4 || ctrl.param != 0;
			if (nk.currentChar.getAllCaps().getValue() != val) {
				nk.currentChar.getAllCaps().setValue(val);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getAllCaps().setValue(val);
			}
		}
	}

	private static class RtfBidiItalicControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			DebugTrap.checkIf(nk.currentChar.getLtr().getValue());
			if (nk.currentChar.getLtr().getValue())
				setItalicValue(ctrl, nk, 1);
		}
	}

	private static class RtfItalicControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			DebugTrap.checkIf(!nk.currentChar.getLtr().getValue());
			if (nk.currentChar.getLtr().getValue()) {
				setItalicValue(ctrl, nk, 0);
				setItalicValue(ctrl, nk, 2);
			} else
				setItalicValue(ctrl, nk, 1);
		}
	}

	private static class RtfBidiFontSizeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The same rule as the bidi font and language controls: rtfFont set, or else
			// left-to-right text only.
			if (nk.rtfFont != null)
				setFontSizeValue(ctrl, nk, 1);
			else if (nk.currentChar.getLtr().getValue())
				setFontSizeValue(ctrl, nk, 1);
		}
	}

	private static class RtfFontSizeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Left-to-right text sets slots 0 and 2, while right-to-left text sets only slot 1.
			// Italic uses the same split.
			if (nk.currentChar.getLtr().getValue()) {
				setFontSizeValue(ctrl, nk, 0);
				setFontSizeValue(ctrl, nk, 2);
			} else
				setFontSizeValue(ctrl, nk, 1);
		}
	}

	private static class RtfFontAltControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Without a current font this returns before reading the next token, so that token is
			// handled as ordinary input.
			if (nk.currentFont == null)
				return;
			// the alternate font name is the next token's text
			nk.currentFont.setAltName(nk.tokenizer.next().text);
		}
	}

	private static class RtfLtrCharControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (!nk.currentChar.getLtr().getValue()) {
				nk.currentChar.getLtr().setValue(true);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getLtr().setValue(true);
			}
		}
	}

	private static class RtfRtlCharControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			if (nk.currentChar.getLtr().getValue()) {
				nk.currentChar.getLtr().setValue(false);
				ElementChar shadow = nk.getShadowChar();
				if (shadow != null)
					shadow.getLtr().setValue(false);
			}
		}
	}

	private static class RtfFontControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			FontInfo font = nk.body.getHeader().getFont(ctrl.param);
			if (font != null) {
				// The charset is changed only when the font is found and its charset is listed
				// below. Any other charset leaves the current value as it was, so an earlier
				// setting carries over.
				int charSet = font.getCharset();
				switch (charSet) {
					// Hebrew and Arabic charsets
					case 177:
					case 178:
					case 179:
					case 180:
					case 181:
						nk.currentChar.getCharset().setValue(1);
						break;
					// Japanese, Korean and Chinese charsets
					case 128:
					case 129:
					case 134:
					case 136:
						nk.currentChar.getCharset().setValue(2);
						break;
				}
			}
			// Left-to-right text writes the font into slots 3, 4, 0 and 2, while right-to-left
			// text writes only slot 1. The bidi font control also writes slot 1.
			if (nk.currentChar.getLtr().getValue()) {
				nk.setFontValue(ctrl, 3);
				nk.setFontValue(ctrl, 4);
				nk.setFontValue(ctrl, 0);
				nk.setFontValue(ctrl, 2);
			} else
				nk.setFontValue(ctrl, 1);
		}
	}

	private static class RtfBidiFontControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// This is ignored while a font entry is being read (currentFont is set). Otherwise
			// slot 1 is written when rtfFont is set, or else only for left-to-right text.
			if (nk.currentFont != null)
				return;
			else if (nk.rtfFont != null)
				nk.setFontValue(ctrl, 1);
			else if (nk.currentChar.getLtr().getValue())
				nk.setFontValue(ctrl, 1);
		}
	}

	private static class RtfBidiLangControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Slot 1 is written when rtfFont is set, or else only for left-to-right text.
			// Right-to-left text without rtfFont is left unchanged.
			if (nk.rtfFont != null)
				nk.setLangValue(ctrl, 1);
			else if (nk.currentChar.getLtr().getValue()) {
				nk.setLangValue(ctrl, 1);
			}
		}
	}

	private static class RtfLangControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// The language always lands in one slot chosen by text direction. The reader's
			// language is set from the same parameter either way.
			if (nk.currentChar.getLtr().getValue()) {
				nk.setLangValue(ctrl, 0);
			} else {
				nk.setLangValue(ctrl, 1);
			}
			nk.setLanguage(net.evsavo.util.LocaleUtils.getLanguage(ctrl.param));
		}
	}

	private static class RtfLangfeControl implements RtfControl {
		public void apply(RtfDocumentReader nk, RtfToken ctrl) throws IOException, RtfException {
			// Always slot 2, whatever the text direction.
			nk.setLangValue(ctrl, 2);
		}
	}

}
