package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.util.LengthUnits;

/**
 * Handler for a line border.
 */
class LineBorderHandler extends ElementHandler {

	/**
	 * Builds lineBorder from w and cmpd at start; the color is read by child elements and applied
	 * at end.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// cache the current line
		output2.lineElement = output2.elementStack.getLast();

		// add the current line to the current shape properties
		output2.shapePropsElement.addChild(output2.lineElement);

		// mark that a line is being read
		output2.inLine = true;

		// get the line width presented in the shape properties
		String width = attr.get("w");

		// check if the width exists
		int emuWidth;
		if (width != null) {
			// w is in EMU; a non-numeric value throws NumberFormatException.
			emuWidth = Integer.parseInt(width);
		}
		else {
			// if the width does not exist, use the default width
			emuWidth = LengthUnits.twipsToEmu(1);
		}

		// get the compound line type presented in the shape properties
		String lineCap = attr.get("cmpd");
		// A missing cmpd value, or one not listed below, keeps style 0.
		int style = 0;
		if (lineCap != null) {
			if (lineCap.equals("dbl")) {
				style = 3;
			}
			else if (lineCap.equals("sng")) {
				style = 1;
			}
			else if (lineCap.equals("thickThin")) {
				// thickThin and thinThick map to the same style as dbl.
				style = 3;
			}
			else if (lineCap.equals("thinThick")) {
				style = 3;
			}
			else if (lineCap.equals("tri")) {
				style = 8;
			}
		}

		// create the border from the style and width; the color is applied when the line ends
		output2.lineBorder = Border.create(style, emuWidth, ColorProperty.PRESET_SECOND);

		// set the current state to convert a shape property
		output2.setState(PptxOutputBuilder2.STATE_LINE);
	}

	@Override
	void endElement(PptxOutputBuilder2 output2, String ns) {
		// Keeps the style and width and adds lineColor; needs the lineBorder built in
		// startElement.
		output2.lineBorder = output2.lineBorder.copyWith(null, null, output2.lineColor);
		output2.inLine = false;
	}

}
