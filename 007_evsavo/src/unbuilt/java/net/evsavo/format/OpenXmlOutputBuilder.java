package net.evsavo.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.env.PackageWriter;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FileNames;
import net.evsavo.util.StringUtil;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Base for the Open XML output builders. Writes out the package parts as xml.
 */

public abstract class OpenXmlOutputBuilder extends OutputBuilder {

    protected PackageWriter packageWriter;
    protected DocHeader docHeader;
    protected Map<String, DocHeader.PictData> pictures = new HashMap<String, DocHeader.PictData>();
    /**
     * Keys are lower-case image extensions and only the keys are read, by writeContentTypes.
     * Values vary by source: a picture name, null, or a MIME type.
     */
    protected Map<String, String> imageExtensions;
    // entries for the charts.
    protected ArrayList<ElementChartBase> charts;

    /** Used to record the content types found in the document. */
    protected final PartList contentTypes;

    /** Lists the names of all chart parts. */
    protected List<String> chartNames = new ArrayList<String>();

    protected List<String> chartRefs = new ArrayList<String>();

    /** Number of the next chart to prepare. */
    protected int chartIndex = 1;

    private String rootFolder;
    private String rootChartsFolder;

    protected OpenXmlOutputBuilder(ProcessReport proc, Document doc, String rootFolder, String rootChartsFolder) {
        super(proc, doc);
        this.rootFolder = rootFolder;
        this.rootChartsFolder = rootChartsFolder;       
        charts = new ArrayList<ElementChartBase>();
        contentTypes = new PartList();
        imageExtensions = new HashMap<String, String>();
        // Seeds the extension set from every picture in the header, so each image type gets a
        // content type even if no chart uses it.
        for (int ind = 0; ind < doc.getHeader().getPictureCount(); ind++) {
            DocHeader.PictData pict = doc.getHeader().getPicture(ind);
            imageExtensions.put(HtmlImage.typeToStr(pict.getType()), pict.getName4());
        }
    }

    /**
     * Generate the XML data for the charts used in the documents.
     */
    protected void prepareCharts() throws TinyException {
        // chartIndex is not reset here, so a later call continues numbering from where the last
        // one stopped; the first chart gets 1.
        for (ElementChartBase chartOn : charts) {
            chartWriter.buildChartXml(chartOn, chartIndex, chartRefs, chartNames);
            chartOn.updateImageTargets(docHeader);
            for (Map.Entry<String, Integer> picEntry : chartOn.getPictureIndexes().entrySet()) {
                DocHeader.PictData pd = docHeader.getPicture(picEntry.getValue().intValue());
                pictures.put(pd.getName4(), pd);
                // Lower-cased so that "PNG" and "png" produce a single Default entry.
                String ext = FileNames.getExtension(pd.getName4()).toLowerCase();
                imageExtensions.put(ext, null);
            }
            chartIndex++;
        }
    }

    /**
     * Write the different parts (xml) for each chart used in the document(s).
     */
    protected void writeChartParts() throws IOException {
        for (ElementChartBase chart : charts) {

            byte[] data = StringUtil.toUtf8Bytes(chart.getPartXml());
            // The package path uses backslashes, while addChartContentTypes builds "/" +
            // rootFolder + "/charts/" + the same file name. Both must stay derived from the same
            // values, or the part would have no matching override.
            packageWriter.writeXmlPart(rootFolder + "\\charts\\" + chart.getPartFileName(), data);

            String chartRelsPartXml = chart.getRelsPartXml();
            // A chart with no relationships gets no rels part at all.
            if (!StringUtil.isNullOrEmpty(chartRelsPartXml)) {
                String filename = rootFolder + "\\charts\\_rels\\" + chart.getRelsFileName();
                packageWriter.writeXmlPart(filename, StringUtil.toUtf8Bytes(chartRelsPartXml));
            }
        }
    }

    /**
     * For each chart instance that has chart data, writes that data.
     */
    protected void writeChartData() throws IOException {
        for (ElementChartBase chart : charts) {
            if (chart.hasChartData())
                chartWriter.writeData(chart);
        }
    }

    /**
     * Write the embedded Excel files and the related parts of the charts.
     */
    protected void writeChartRelations() throws IOException {
        for (ElementChartBase chart : charts) {
            if (chart.isExcelFileInZip())
                packageWriter.writeBinaryPart(chart.getFileName(), chart.getExcelFile());
        }

        // write any related chart parts
        ArrayList<String> writtenChartRefs = new ArrayList<String>();

        // Several charts may share a related part, so each full path is written only once.
        for (ElementChartBase chart : charts) {
            if (chart.getRelatedParts() != null) {
                for (ChartPart entry : chart.getRelatedParts()) {
                    String refFullPath = entry.getFullPath();
                    if (writtenChartRefs.contains(refFullPath))
                        continue;
                    packageWriter.writeXmlPart(refFullPath, entry.getData());
                    writtenChartRefs.add(refFullPath);
                }
            }
        }
    }

    /**
     * Have the content types updated with the chart parts.
     */
    protected void addChartContentTypes() {
        // Deduplicates by full path exactly as writeChartRelations does, so each related part
        // written gets one override.
        List<String> chartEntries = new ArrayList<String>();
        for (ElementChartBase chart : charts) {
            contentTypes.add(new PartOverride("/" + rootFolder + "/charts/" + 
                    chart.getPartFileName(), "application/vnd.openxmlformats-officedocument.drawingml.chart+xml"));

            // include details of any referenced chart parts
            if (chart.getRelatedParts() != null) {
                for (ChartPart entry : chart.getRelatedParts()) {
                    if (chartEntries.contains(entry.getFullPath()))
                        continue;
                    contentTypes.add(new PartOverride("/" + entry.getFullPath(), entry.getContentType()));
                    chartEntries.add(entry.getFullPath());
                }
            }
        }
    }

    protected void registerImageTypes() {
        imageExtensions.put("emf", "image/x-emf");
        imageExtensions.put("gif", "image/gif");
        imageExtensions.put("jpeg", "image/jpeg");
        imageExtensions.put("png", "image/png");
        imageExtensions.put("tiff", "image/tiff");
        imageExtensions.put("wmf", "image/x-wmf");
        imageExtensions.put("bmp", "image/bmp");
    }

    /**
     * The jpg extension is written as "jpeg" to match normaliseMediaName, which renames jpg media
     * to .jpeg. emf and wmf get an "x-" prefix; for example "emf" becomes "image/x-emf" and "png"
     * becomes "image/png". Default entries follow HashMap order.
     */
    protected void writeContentTypes(XmlWriter root) throws TinyException {
        root.declareNamespace("", "http://schemas.openxmlformats.org/package/2006/content-types");
        Map<String, String> extsWritten = new HashMap<String, String>();
        for (Iterator<Map.Entry<String, String>> it = imageExtensions.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            String ext = entry.getKey();
            String type = ext;
            if (type.equals("emf")  ||  type.equals("wmf"))
                type = "x-" + type;
            else if (type.equals("jpg")) {
                ext = "jpeg";
                type = "jpeg";
            }
            // Stops a duplicate Default entry when both jpg and jpeg are present.
            if (extsWritten.containsKey(ext))
                continue;
            extsWritten.put(ext, "");

            root.startTag("Default").elementWithText("Extension", ext).
                    elementWithText("ContentType", "image/" + type);
        }
        root.startTag("Default").elementWithText("Extension", "rels").
                elementWithText("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
        root.startTag("Default").elementWithText("Extension", "xml").
                elementWithText("ContentType", "application/xml");
        root.startTag("Default").elementWithText("Extension", "docx").
                elementWithText("ContentType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        root.startTag("Default").elementWithText("Extension", "xlsx").
                elementWithText("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        root.startTag("Override").elementWithText("PartName", "/docProps/app.xml").
                elementWithText("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
        root.startTag("Override").elementWithText("PartName", "/docProps/core.xml").
                elementWithText("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");
        for (ContentTypeEntry ct : contentTypes) {
            root.startTag(ct.getTagName()).elementWithText(ct.getKeyName(), ct.getKeyValue()).
                    elementWithText("ContentType", ct.getContentType());
        }

        // The same flag test gates the data stream that writeMedia writes.
        if ((processReport.getDataMode() & 0x10) != 0)
            root.startTag("Override").elementWithText("PartName", "/evsavo/order.xml").
                elementWithText("ContentType", "evsavo/data");
    }

    protected void writeMedia() throws IOException {
        for (Iterator<Map.Entry<String, DocHeader.PictData>> it = pictures.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DocHeader.PictData> entry = it.next();
            DocHeader.PictData pict = entry.getValue();
            // Linked pictures are referenced, not stored, so they get no media part.
            if (pict.isLink())
                continue;
            else if (pict.getType() == 9  ||  pict.getType() == 7) {
                // compressed metafile: decompress it and end the extension in 'f'
                byte[] data = ImageHandler.decompressWmf(pict.getData());
                String filename = rootFolder + "\\media\\" + pict.getName4();
                // Only the final character is replaced, so the name must end in the extension to
                // be changed.
                filename = filename.substring(0, filename.length() - 1) + 'f';
                packageWriter.writeBinaryPart(filename, data);
            }
            else
                packageWriter.writeBinaryPart(rootFolder + "\\media\\" + normaliseMediaName(pict.getName4()), pict.getData());
        }

		if ((processReport.getDataMode() & 0x10) != 0) {
			try {
				// Throws ClassCastException if the data stream is not a ByteArrayOutputStream.
				packageWriter.writeStream("evsavo\\data.xml", (ByteArrayOutputStream) processReport.getDataStream());
			} catch (AlreadyProcessedException e) {
				// Rethrown so callers only deal with IOException; only the message is kept, not
				// the cause.
				throw new IOException(e.getMessage());
			}
		}
    }

    /**
     * Returns a normalised version of the supplied image name.
     *
     * @param filename the name of an image file.
     * @return the filename, with a jpg extension replaced by ".jpeg".
     */
    protected static String normaliseMediaName(String filename) {
        // With no period, lastIndexOf gives -1 and the whole name is treated as the extension.
        int periodIndex = filename.lastIndexOf('.');
        String extension = filename.substring(periodIndex + 1).toLowerCase();
        String toReturn;

        // The comparison ignores case, so "pic.JPG" becomes "pic.jpeg" and "chart.png" is returned
        // unchanged.
        if (extension.equals("jpg")) {
            toReturn = filename.substring(0, periodIndex) + ".jpeg";
        } else {
            toReturn = filename;
        }

        return toReturn;
    }
}
