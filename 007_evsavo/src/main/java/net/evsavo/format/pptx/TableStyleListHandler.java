/*
 * On the start of a table style list, adds namespace declarations and mc:Ignorable to the element
 * just pushed. It stores that element in the master lookup as the table style list and switches to
 * the table-style handler set. Child elements then fill the same stored element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

class TableStyleListHandler
extends ElementHandler {

	@Override
	void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs)
	throws WordMLException {
		super.startElement(parser, qName, attrs);

		// super.startElement has just pushed the element, so the last stack entry is the list
		// itself.
		XmlElement2 ndTblStyleLst = parser.elementStack.getLast();
		ndTblStyleLst.addAttribute(PptxOutputBuilder.XMLNS_A);
		ndTblStyleLst.addAttribute(PptxOutputBuilder.XMLNS_R);
		ndTblStyleLst.addAttribute(PptxOutputBuilder.XMLNS_P);
		ndTblStyleLst.addAttribute(PptxOutputBuilder.XMLNS_MC);
		ndTblStyleLst.addAttribute(PptxOutputBuilder.XMLNS_P14);
		ndTblStyleLst.addAttribute(PptxOutputBuilder.XMLNS_A14);
		ndTblStyleLst.addAttribute(new XmlAttribute2("mc:Ignorable", "p14 a14"));

		// The lookup keeps a reference to the live element, so children parsed later end up inside
		// the stored list.
		parser.masterLookup.setTableStyleList(ndTblStyleLst);
		parser.setHandlers(PptxParser.tblStyleHandlers);
	}
}
