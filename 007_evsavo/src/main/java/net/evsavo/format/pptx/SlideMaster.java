/*
 * Represents a slide master that holds the parsed text styles, colour map and layout-id list. It
 * answers style lookups for placeholders and rebuilds the p:sldMaster element for output.
 * findStyle and findStyleAttribute search p:titleStyle for title placeholders and p:bodyStyle for
 * all others. buildMaster assembles the stored pieces into a new element on each call.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * The SlideMaster class represents a PowerPoint Slide Master
 * @see SlideLayout
 */
public class SlideMaster extends SlideTemplate {
	/**
	 * Created empty here and filled by the parser through getTxStyles; clrMap and sldLayoutIdLst
	 * stay null until their setters are called.
	 */
	private XmlElement2 txStyles = new XmlElement2("p:txStyles");
    private XmlElement2 clrMap;
    private XmlElement2 sldLayoutIdLst;

    public SlideMaster() {
        timing = new XmlElement2("p:timing");
        hf = new XmlElement2("p:hf");
        transition = new XmlElement2("p:transition");
    }

	public XmlElement2 getTxStyles() { return txStyles; }

	public void setClrMap(XmlElement2 ndClrMap) {
		clrMap = ndClrMap;
	}

	public XmlElement2 getClrMap() {
		return clrMap;
	}

	public void setSldLayoutIdLst(XmlElement2 ndSldLayoutIdLst) {
		sldLayoutIdLst = ndSldLayoutIdLst;
	}

	public XmlElement2 getSldLayoutIdLst() { return sldLayoutIdLst; }


	/**
	 * Returns the first tagName element found under the title or body style, or null at any
	 * missing step. Only "title" and "ctrTitle" select p:titleStyle; any other phType, null
	 * included, selects p:bodyStyle. With useLevel the search first goes down to the levelName
	 * element, e.g. phType "ctrTitle", levelName "a:lvl1pPr", tagName "a:defRPr" finds the run
	 * defaults of title level 1.
	 */
	public XmlElement2 findStyle(String tagName, String phType, String levelName, boolean useLevel) {
		if ("title".equals(phType)||"ctrTitle".equals(phType)) {
			XmlElement2 titleStyles = getTxStyles().findDescendant("p:titleStyle");
			if (useLevel) {
				if (titleStyles == null) return null;
				XmlElement2 ndLvlpPr = titleStyles.findDescendant(levelName);
				if (ndLvlpPr == null) return null;
				XmlElement2 ndTag = ndLvlpPr.findDescendant(tagName);
				if (ndTag == null) return null;
				return ndTag;
			}
			else { // tagnode
				if (titleStyles == null) return null;
				XmlElement2 ndTag = titleStyles.findDescendant(tagName);
				if (ndTag == null) return null;
				return ndTag;
			}
		}
		else {
			XmlElement2 bodyStyles = getTxStyles().findDescendant("p:bodyStyle");
			if (useLevel) {
				if (bodyStyles == null) return null;
				XmlElement2 ndLvlpPr = bodyStyles.findDescendant(levelName);
				if (ndLvlpPr == null) return null;
				XmlElement2 ndTag = ndLvlpPr.findDescendant(tagName);
				if (ndTag == null) return null;
				return ndTag;
			}
			else { // tagnode
				if (bodyStyles == null) return null;
				XmlElement2 ndTag = bodyStyles.findDescendant(tagName);
				if (ndTag == null) return null;
				return ndTag;
			}
		}
	}

	/**
	 * Follows the same title-or-body and level path as findStyle, then returns the named attribute
	 * of the tag found. It returns null when the style, level or tag is missing or the tag lacks
	 * that attribute, so callers cannot tell these cases apart.
	 */
	public XmlAttribute2 findStyleAttribute(String tagName, String attrName, String phType, String levelName, boolean useLevel) {
		if ("title".equals(phType)||"ctrTitle".equals(phType)) {
			XmlElement2 ndTitleStyle = getTxStyles().findDescendant("p:titleStyle");
			if (useLevel) {
				if (ndTitleStyle == null) return null;
				XmlElement2 ndLvlpPr = ndTitleStyle.findDescendant(levelName);
				if (ndLvlpPr == null) return null;
				XmlElement2 ndTag = ndLvlpPr.findDescendant(tagName);
				if ((ndTag != null) && (ndTag.hasAttribute(attrName))) {
					return ndTag.getAttribute(attrName);
				} else return null;
			}
			else { // tagnode
				if (ndTitleStyle == null) return null;
				XmlElement2 ndTag = ndTitleStyle.findDescendant(tagName);
				if ((ndTag != null) && (ndTag.hasAttribute(attrName))) {
					return ndTag.getAttribute(attrName);
				} else return null;
			}
		}
		else {
			XmlElement2 bodyStyles = getTxStyles().findDescendant("p:bodyStyle");
			if (useLevel) {
				if (bodyStyles == null) return null;
				XmlElement2 ndLvlpPr = bodyStyles.findDescendant(levelName);
				if (ndLvlpPr == null) return null;
				XmlElement2 ndTag = ndLvlpPr.findDescendant(tagName);
				if ((ndTag != null) && (ndTag.hasAttribute(attrName))) {
					return ndTag.getAttribute(attrName);
				} else return null;
			}
			else { // tagnode
				if (bodyStyles == null) return null;
				XmlElement2 ndTag = bodyStyles.findDescendant(tagName);
				if ((ndTag != null) && (ndTag.hasAttribute(attrName))) {
					return ndTag.getAttribute(attrName);
				} else return null;
			}
		}
	}
	
	/**
	 * Builds a new p:sldMaster with namespace declarations and mc:Ignorable for the p14/a14
	 * extensions. The children go in this order: cSld (optional background, then shape tree),
	 * colour map, layout-id list, then transition, timing and hf when they are non-empty, and last
	 * the text styles.
	 */
	public XmlElement2 buildMaster() {
		XmlElement2 ndSldMaster = new XmlElement2("p:sldMaster");
		ndSldMaster.addAttribute(PptxOutputBuilder.XMLNS_R);
		ndSldMaster.addAttribute(PptxOutputBuilder.XMLNS_A);
		ndSldMaster.addAttribute(PptxOutputBuilder.XMLNS_P);
		ndSldMaster.addAttribute(PptxOutputBuilder.XMLNS_MC);
		ndSldMaster.addAttribute(PptxOutputBuilder.XMLNS_P14);
		ndSldMaster.addAttribute(PptxOutputBuilder.XMLNS_A14);
		ndSldMaster.addAttribute(new XmlAttribute2("mc:Ignorable", "p14 a14"));

		XmlElement2 ndCSld = new XmlElement2("p:cSld");
		// a master without a background of its own has no p:bg
		if (getBg() != null)
			ndCSld.addChild(getBg());
		ndCSld.addChild(getShapeTree().toElement());
		ndSldMaster.addChild(ndCSld);

		ndSldMaster.addChild(getClrMap());

		ndSldMaster.addChild(sldLayoutIdLst);

		if (transition.isEmpty() == false) ndSldMaster.addChild(transition);
		if (timing.isEmpty() == false) ndSldMaster.addChild(timing);
		if (hf.isEmpty() == false) ndSldMaster.addChild(hf);
		ndSldMaster.addChild(getTxStyles());

		return ndSldMaster;
	}

	@Override
	public String toString() {
		// Writes clrMapOvr rather than the master's own clrMap, and leaves out the text styles and
		// layout list.
		String result = "<p:sldMaster>\n";
		result += "<p:cSld " + cSld.attributesString() + ">\n";
		result += getShapeTree().toString();
		result += "</p:cSld>\n";
		result += clrMapOvr.toString();
		result += "</p:sldMaster>\n";

		return result;
	}
}
