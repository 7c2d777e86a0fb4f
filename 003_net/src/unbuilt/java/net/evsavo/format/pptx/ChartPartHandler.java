/*
 * Loads the chart part named by the r:id relationship and attaches its XML and raw bytes to a new
 * ElementChartNative that becomes pictElem. The part's .rels entry is then read; if present, it is
 * registered with the document header and scanned for the first Relationship whose Target contains
 * .xlsx. That embedded workbook is stored as read, then converted through OoxmlPackage and
 * XlsxReader and stored again as the converted bytes. Checked exceptions are rethrown as
 * RuntimeException.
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
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.util.FileUtil;
import net.evsavo.util.TextUtil;

class ChartPartHandler extends ElementHandler
{
    /**
     * r:id
     */
    @Override
    public void startElement(PptxParser p,
                      String name, OfficeMLAttributes atts)
    {
        // The previous pictElem is passed to the chart element's constructor before pictElem is
        // replaced.
        ElementChartNative eChart = new ElementChartNative(p.pictElem, p.document);
        p.pictElem = eChart;

        String relID = atts.getAttribute("r:id");
        // The relationship's target is resolved against ppt/slide to form the package entry path.
        String chartPartPath = FileUtil.joinPath("ppt/slide", p.packageReader.findRelationship(relID).getTarget());

        byte[] bytes = p.packageReader.readEntry(chartPartPath);

        try {
            // A missing or empty part leaves the chart element without chart XML and raises no
            // error.
            if (bytes != null && bytes.length > 0) {
				String chartXmlString = new String(bytes, "UTF8");
				eChart.setChartXmlString(chartXmlString);
				eChart.setAxisTitles();
				eChart.setPptxChartPart(chartPartPath, bytes);
	
				//// read rels XML file
				String chartRelsFile = FileUtil.toWindowsSeparators(chartPartPath);
				int ind = chartRelsFile.lastIndexOf('\\');
				// For example, ppt\charts\chart1.xml becomes ppt\charts\_rels\chart1.xml.rels; a
				// path with no backslash makes lastIndexOf return -1 and substring throw.
				chartRelsFile = chartRelsFile.substring(0, ind) + "\\_rels" + chartRelsFile.substring(ind) + ".rels";
				byte[] bytes2 = p.packageReader.readEntry(chartRelsFile);
	
				if (bytes2 != null) {
					p.document.getHeader().addChartRelFile(chartRelsFile, bytes2);
					eChart.setPptxChartRels(chartRelsFile, bytes2);
	
					XmlDocument relsDoc;
					try {
						relsDoc = XmlDocument.parse(new ByteArrayInputStream(bytes2));
					} catch (TinyException e)  {
						throw new RuntimeException(e.getMessage(), e);
					}
	
					for (Iterator iter = relsDoc.selectNodesNs("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship").iterator(); iter.hasNext();) {
						XmlElement2 el = (XmlElement2) iter.next();
						String val = el.readAttribute("Target");
						if (TextUtil.containsSubstring(val, ".xlsx")) {
							// read xlsx file
							String chartXlsxFilePath = FileUtil.joinPath("ppt/charts/", val);
							byte[] bytesXlsx = p.packageReader.readEntry(chartXlsxFilePath);
							if (bytesXlsx == null) {
								// If the workbook entry is absent, the scan stops and the chart
								// gets no Excel data.
								break;
							}
							eChart.setExcelFile(chartXlsxFilePath, bytesXlsx, true);
							OoxmlPackage xlsxPackage = new OoxmlPackage(9, new ByteArrayInputStream(bytesXlsx));
							XlsxReader xlsxReader = new XlsxReader(xlsxPackage, 0);
							xlsxPackage.convertDocument(xlsxReader);
							eChart.setExcelFile(chartXlsxFilePath, xlsxReader.toBytes());
							// Only the first .xlsx relationship is used.
							break;
						}
					}
				}
			}
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
		}
    }

}
