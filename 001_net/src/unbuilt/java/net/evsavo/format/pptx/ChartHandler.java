/*
 * Builds a native chart element from a chart reference. It resolves the r:id relationship to the
 * chart part, stores the chart XML, axis titles and raw part, then reads the chart's .rels part.
 * If that part names an .xlsx target, the embedded workbook is parsed with a WorkbookXmlParser and
 * attached. Checked exceptions are rethrown as RuntimeException.
 */
package net.evsavo.format.pptx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.document.element.ElementChartNative;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.format.OoxmlPackageLoader;
import net.evsavo.format.xlsx.WorkbookXmlParser;
import net.evsavo.util.PathUtil;
import net.evsavo.util.QueryModes;

/**
 * Element handler for chart element under a shape within a slide.
 */
class ChartHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // The chart that was current goes to the new element's constructor and is then replaced,
        // so the new chart stays current even if no chart part is found below.
        ElementChartNative ecn = new ElementChartNative(context.currentChart, context.document);
        context.currentChart = ecn;
        String id = atts.getAttribute("r:id");
        String target = context.packageLoader.getRelationship(id).getTarget();
        // The relationship target is relative, so it is resolved against ppt/slide to get the
        // package path of the chart part.
        String path = PathUtil.resolvePath("ppt/slide", target);
        byte[] chartBytes = context.packageLoader.getPartBytes(path);

        // get the contents of the chart XML and parse into the elementChart object.
        try {
            // A missing or empty chart part ends handling early, leaving a chart element with no
            // XML, rels or workbook.
            if ((chartBytes == null) || (chartBytes.length <= 0))
                return;

            ecn.setChartXmlString(new String(chartBytes, "UTF8"));
            // get the axis titles if they are there.
            ecn.setAxisTitles();

            // get the chart file/stream
            ecn.setPptxChartPart(path, chartBytes);

            // get the rels file for this chart.
            String relPath = PathUtil.normalizePath(path);
            // The rels path puts \_rels before the last path segment and appends .rels. For
            // ppt\charts\chart1.xml this gives ppt\charts\_rels\chart1.xml.rels.
            int slashInd = relPath.lastIndexOf('\\');
            relPath = relPath.substring(0, slashInd) + "\\_rels" + relPath.substring(slashInd) + ".rels";
            byte[] relBytes = context.packageLoader.getPartBytes(relPath);
            if (relBytes == null)
                return;

            // The rels bytes are registered both on the document header and on the chart element.
            context.document.getHeader().addChartRelFile(relPath, relBytes);
            ecn.setPptxChartRels(relPath, relBytes);

            DomDocument relDoc;
            try {
                relDoc = DomDocument.parse(new ByteArrayInputStream(relBytes));
            } catch (TinyException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            // Only the first relationship whose target ends in .xlsx is used. The loop stops after
            // loading it, or when its part is absent.
            Iterator it = relDoc.selectNodeListNs("ns",
                    "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship").iterator();
            while (it.hasNext()) {
                DomElement testEle = (DomElement) it.next();
                target = testEle.getAttributeValueOf("Target");
                if (!QueryModes.hasSuffix(target, ".xlsx"))
                    continue;

                // found the xlsx document. Get it.
                path = PathUtil.resolvePath("ppt/charts/", target);
                byte[] excelBytes = context.packageLoader.getPartBytes(path);
                if (excelBytes == null)
                    break;
                // The raw workbook bytes are stored first. The overload below then adds the parsed
                // workbook document under the same path.
                ecn.setExcelFile(path, excelBytes, true);
                OoxmlPackageLoader excelLoader = new OoxmlPackageLoader(9,
                        new ByteArrayInputStream(excelBytes));
                WorkbookXmlParser workbookParser = new WorkbookXmlParser(excelLoader, 0);
                excelLoader.loadInto(workbookParser);
                // set the parsed workbook document.
                ecn.setExcelFile(path, workbookParser.getDocument());
                break;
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
