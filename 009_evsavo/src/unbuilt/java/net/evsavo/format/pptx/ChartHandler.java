/*
 * Replaces builder.currentPict with a native chart built on the previous picture, then loads the
 * chart part named by the r:id relationship. The bytes of the chart's own relationships part are
 * stored as a header chart part and as style XML. The first linked .xlsx workbook that can be read
 * is parsed into the chart's data source. Checked exceptions from decoding or parsing are rethrown
 * unchecked.
 */
package net.evsavo.format.pptx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.document.element.ElementChartNative;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.util.IoUtils;
import net.evsavo.util.StringUtils2;

/**
 * This gets the chart drawing, style and linked workbook if available.
 *
 */
class ChartHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap) {
        ElementChartNative result = new ElementChartNative(builder.currentPict, builder.document);
        builder.currentPict = result;

        String chartRef = attributeMap.get("r:id");
        // The relationship target is joined onto "ppt/slide" to form the part path.
        String chartFileName = IoUtils.joinPath("ppt/slide", builder.wordReader.findRelationship(chartRef).getTarget());
        byte[] chartBytes = builder.wordReader.getPartBytes(chartFileName);
        try {
            // A missing or empty chart part leaves only the new, empty chart in place.
            if (chartBytes != null && chartBytes.length > 0) {
                String xml = new String(chartBytes, "UTF8");
                result.setChartXml(xml);
                result.loadAxisTitles();
                result.setDrawingXml(chartFileName, chartBytes);

                // find chart related file
                String slash = IoUtils.toBackslashes(chartFileName);
                int index = slash.lastIndexOf('\\');
                // For a converted name "ppt\charts\chart1.xml", the last backslash splits it into
                // "ppt\charts" and "\chart1.xml", giving "ppt\charts\_rels\chart1.xml.rels"; a
                // name without any backslash makes substring throw.
                String path = slash.substring(0, index) + "\\_rels" + slash.substring(index) + ".rels";
                byte[] binary = builder.wordReader.getPartBytes(path);
                if (binary != null) {
                    builder.document.getHeader().addChartPart(path, binary);
                    result.setStyleXml(path, binary);
                    XmlDocument xmlDocument;
                    try {
                        xmlDocument = XmlDocument.parse(new ByteArrayInputStream(binary));
                    } catch (TinyException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    // Walks Relationship elements in the package relationships namespace in
                    // document order.
                    for (Iterator<XmlElement2> j = xmlDocument.selectNodesWithNamespace("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship").iterator(); j.hasNext(); ) {
                        XmlElement2 relationship = (XmlElement2) j.next();
                        String target = relationship.readAttributeValue("Target");
                        // Substring test: any target containing ".xlsx" qualifies.
                        if (StringUtils2.containsSubstring(target, ".xlsx")) {
                            String chartLinkLocation = IoUtils.joinPath("ppt/charts/", target);
                            byte[] worksheetBinary = builder.wordReader.getPartBytes(chartLinkLocation);
                            // An unreadable workbook ends the search; later relationships are not
                            // tried.
                            if (worksheetBinary == null)
                                break;
                            result.setSourceWithBytes(chartLinkLocation, worksheetBinary, true);
                            // The workbook is parsed from memory: readPackage drives the
                            // XlsxParser, whose document becomes the chart's source alongside the
                            // raw bytes stored above.
                            OfficePackage pkg = new OfficePackage(9, new ByteArrayInputStream(worksheetBinary));
                            XlsxParser worksheetParser = new XlsxParser(pkg, 0);
                            pkg.readPackage(worksheetParser);
                            result.setSource(chartLinkLocation, worksheetParser.getDocument());
                            // only the first linked workbook is read
                            break;
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // The UTF-8 charset is always present in Java, so in practice this branch is not
            // reached.
            throw new RuntimeException(e.getMessage(), e);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
