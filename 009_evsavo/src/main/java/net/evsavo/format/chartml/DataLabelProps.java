/*
 * Collects data label settings from a chart XML node: four show flags, a delete flag, number
 * format, position, separator, text properties and shape properties. Each flag is a tri-state
 * Boolean where null means the element was absent; the has methods report presence and the is
 * methods treat null as false. For the show flags a nested c:dLbl child acts as a fallback,
 * consulted when the node's own value is absent or false. Text properties fall back to the chart
 * style's data label run properties when read.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

public class DataLabelProps {

	/**
	 * May be null; getTextProperties then skips the style fallback.
	 */
	private final ChartStyle chartStyle;
	private ShapeProps shapeProps;

	public String getDlblPos() {
		return dlblPos;
	}

	private String dlblPos;

	public ChartML.NumberFormat getNumFmt() {
		return numFmt;
	}

	/**
	 * Null when the node has no c:numFmt child; check hasNumFmt first.
	 */
	private ChartML.NumberFormat numFmt;

	private Boolean isShowVal;
	private Boolean isShowPercent;
	private Boolean isShowCatName;
	private Boolean isShowSerName;
	private String separator;
	private Boolean isDelete;
	private TextProperties defTxProps;

	public DataLabelProps(XmlElement2 node, ChartStyle chartStyle) {

		this.chartStyle = chartStyle;
			//CT_DLbl
		XmlElement2 dLbl = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbl");

		//if dLbl is set use its system default showVal and showPercent. child elements could override dLbl elements
		XmlElement2 dLbl_ShowVal = null;
		XmlElement2 dLbl_showPercent = null;
		XmlElement2 dLbl_showCatName = null;
		XmlElement2 dLbl_showSerName = null;
		XmlElement2 dLbl_deleteElement = null;

		// These stay null without a c:dLbl child, which disables every fallback step below.
		if (dLbl != null) {
			dLbl_ShowVal = (XmlElement2) dLbl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
			dLbl_showPercent = (XmlElement2) dLbl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
			dLbl_showCatName = (XmlElement2) dLbl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
			dLbl_showSerName = (XmlElement2) dLbl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
			dLbl_deleteElement = (XmlElement2) dLbl.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
		}

		XmlElement2 numFmtElement = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
		if (numFmtElement != null) {
			numFmt = new ChartML.NumberFormat(numFmtElement);
		}

		XmlElement2 showVal = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
		if (showVal != null) {
			String val = showVal.readAttribute("val");
			// Only 1, on and true count as true; any other val, such as 0 or false, sets the flag
			// to false rather than leaving it null.
			isShowVal = val.equals("1") || val.equals("on") || val.equals("true");
		}
		// Runs when the direct flag is null or false, so a c:dLbl value can override a direct 0:
		// showVal 0 on the node with showVal 1 in c:dLbl yields true.
		if ((isShowVal == null || isShowVal == false) && dLbl_ShowVal != null) {
			String val = dLbl_ShowVal.readAttribute("val");
			isShowVal = val.equals("1") || val.equals("on") || val.equals("true");
		}


		XmlElement2 showPercent = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
		if (showPercent != null) {
			String val = showPercent.readAttribute("val");
			isShowPercent = val.equals("1") || val.equals("on") || val.equals("true");
		}
		if ((isShowPercent == null || isShowPercent == false) && dLbl_showPercent != null) {
			String val = dLbl_showPercent.readAttribute("val");
			isShowPercent = val.equals("1") || val.equals("on") || val.equals("true");
		}

		XmlElement2 showCatName = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
		if (showCatName != null) {
			String val = showCatName.readAttribute("val");
			isShowCatName = val.equals("1") || val.equals("on") || val.equals("true");
		}
		if ((isShowCatName == null || isShowCatName == false) && dLbl_showCatName != null) {
			String val = dLbl_showCatName.readAttribute("val");
			isShowCatName = val.equals("1") || val.equals("on") || val.equals("true");
		}

		XmlElement2 showSerName = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
		if (showSerName != null) {
			String val = showSerName.readAttribute("val");
			isShowSerName = val.equals("1") || val.equals("on") || val.equals("true");
		}
		if ((isShowSerName == null || isShowSerName == false) && dLbl_showSerName != null) {
			String val = dLbl_showSerName.readAttribute("val");
			isShowSerName = val.equals("1") || val.equals("on") || val.equals("true");
		}

		XmlElement2 deletElement = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
		if (deletElement != null) {
			String val = deletElement.readAttribute("val");
			isDelete = val.equals("1") || val.equals("on") || val.equals("true");
		}
		// A c:dLbl delete covers only its own point, so it never sets deletion for the series.
		if ((isDelete == null || isDelete == false) && dLbl_deleteElement != null) {
			// The c:dLbl value can only clear the flag: a false val sets isDelete to false, while
			// a true val leaves it as it was, so with no direct c:delete it stays null and
			// hasDelete returns false.
			String val = dLbl_deleteElement.readAttribute("val");
			if (!(val.equals("1") || val.equals("on") || val.equals("true")))
				isDelete = false;
		}

		XmlElement2 txPrElement = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		if (txPrElement != null) {
			// The whole c:txPr is kept; its run properties may be missing and are filled in by
			// getTextProperties.
			defTxProps = TextProperties.createFromXml(txPrElement.toXml(), TextProperties.class);
		}

		XmlElement2 dLblPosElement = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos");
		if (dLblPosElement != null) {
			dlblPos = dLblPosElement.readAttribute("val");
		}

		XmlElement2 separatorElement = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator");
		if (separatorElement != null) {
			// The separator is the element's text content, kept as is; null when c:separator is
			// absent.
			separator = separatorElement.getText();
		}

		XmlElement2 spPrElement = (XmlElement2) node.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (spPrElement != null) {
			shapeProps = ShapeProps.createFromXml(spPrElement.toXml(), ShapeProps.class);
		}



	}

	/**
	 * True if any one of the four show flags resolves to true; absent flags count as false.
	 */
	public boolean isShowSomething() {
		return isShowCatName() || isShowPercent() || isShowSerName() || isShowVal();
	}
	public boolean hasNumFmt() {
		return numFmt != null;
	}
	public boolean hasShowVal() {
		return isShowVal != null;
	}
	public boolean isShowVal() {
		if (isShowVal == null) {
			return false;
		}
		return isShowVal;
	}

	public boolean hasShowPercent() {
		return isShowPercent != null;
	}
	public boolean isShowPercent() {
		if (isShowPercent == null) {
			return false;
		}
		return isShowPercent;
	}

	public boolean hasShowCatName() {
		return isShowCatName != null;
	}
	public boolean isShowCatName() {
		if (isShowCatName == null) {
			return false;
		}
		return isShowCatName;
	}

	public boolean hasShowSerName() {
		return isShowSerName != null;
	}
	public boolean isShowSerName() {
		if (isShowSerName == null) {
			return false;
		}
		return isShowSerName;
	}

	public boolean hasDelete() {
		return isDelete != null;
	}
	public boolean isDelete() {
		if (isDelete == null) {
			return false;
		}
		return isDelete;
	}

	/**
	 * Goes through getTextProperties, so calling it may already write the style's run properties
	 * into defTxProps.
	 */
	public boolean hasDefTxProps() {
			return getTextProperties() != null;
	}
	/**
	 * Returns the parsed txPr unchanged when it has run properties. Otherwise, when a chart style
	 * with a data label definition exists, it writes that definition's text properties into the
	 * parsed txPr, changing the stored object for later calls, and returns it; with no c:txPr at
	 * all it returns null even if the style has properties.
	 */
	public TextProperties getTextProperties() {
		//fall back to doc theme for coloring
		if(defTxProps != null && defTxProps.getRunProperties() != null) {
			return defTxProps;
		}

		if(this.chartStyle != null
				&& this.chartStyle.dataLabelStyle != null
				&& defTxProps != null) {
			ChartStyle.StyleDefinition dLabelStyle = this.chartStyle.dataLabelStyle;
			defTxProps.setRunProperties(dLabelStyle.getTextProperties());
		}

		return defTxProps;
	}
	public ShapeProps getShapeProps() {
		return shapeProps;
	}

    /**
     * True only when c:dLblPos had val bestFit; a missing position gives false.
     */
    public boolean isLayoutBestfit() {
            return "bestFit".equals(dlblPos);
    }

	public String getSeparator() {
		return separator;
	}
}
