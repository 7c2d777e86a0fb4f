package net.evsavo.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.EmbeddedResource;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.ZipWriter;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.chart.ChartDataWriter;
import net.evsavo.util.FullImage;
import net.evsavo.util.StringUtil;
import net.evsavo.util.UrlUtil;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Base for the Open XML output builders. Writes out the package parts as xml.
 */

public abstract class OpenXmlOutputBuilder extends OutputBuilder {

    /** Formats a picture is converted to: png, jpeg, emf, wmf. */
    private static final int[] IMAGE_TYPES = {HtmlImage.BITMAP_PNG, HtmlImage.BITMAP_JPG, HtmlImage.BITMAP_EMF, HtmlImage.BITMAP_WMF};

    protected ZipWriter packageWriter;
    protected ProcessReport processReport;
    protected ChartDataWriter chartWriter = new ChartDataWriter();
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
    protected final ContentTypeList contentTypes;

    /** Lists the names of all chart parts. */
    protected List<String> chartNames = new ArrayList<String>();

    protected List<String> chartRefs = new ArrayList<String>();

    /** Number of the next chart to prepare. */
    protected int chartIndex = 1;

    private String rootFolder;
    private String rootChartsFolder;

    protected OpenXmlOutputBuilder(ProcessReport proc, Document doc, String rootFolder, String rootChartsFolder) {
        processReport = proc;
        this.rootFolder = rootFolder;
        this.rootChartsFolder = rootChartsFolder;       
        charts = new ArrayList<ElementChartBase>();
        contentTypes = new ContentTypeList();
        imageExtensions = new HashMap<String, String>();
        // Seeds the extension set from every picture in the header, so each image type gets a
        // content type even if no chart uses it.
        for (int ind = 0; ind < doc.getHeader().getNumPictures(); ind++) {
            DocHeader.PictData pict = doc.getHeader().getPicture(ind);
            imageExtensions.put(HtmlImage.typeToStr(pict.getBitmapType()), pict.getFilename());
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
            for (Map.Entry<String, Integer> picEntry : chartOn.getChartRelIndexes().entrySet()) {
                DocHeader.PictData pd = docHeader.getPicture(picEntry.getValue().intValue());
                pictures.put(pd.getFilename(), pd);
                // Lower-cased so that "PNG" and "png" produce a single Default entry.
                String ext = UrlUtil.getExtension(pd.getFilename()).toLowerCase();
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
            // addChartContentTypes builds "/" + rootFolder + "/charts/" + the same file name. Both
            // must stay derived from the same values, or the part would have no matching override.
            packageWriter.writeEntry(rootFolder + "/charts/" + chart.getPartFileName(), data);

            String chartRelsPartXml = chart.getRelsXml();
            // A chart with no relationships gets no rels part at all.
            if (!StringUtil.isNullOrEmpty(chartRelsPartXml)) {
                String filename = rootFolder + "/charts/_rels/" + chart.getRelsFileName();
                packageWriter.writeEntry(filename, StringUtil.toUtf8Bytes(chartRelsPartXml));
            }
        }
    }

    /**
     * For each chart instance that has chart data, writes that data.
     */
    protected void writeChartData() throws IOException, TinyException {
        for (ElementChartBase chart : charts) {
            if (chart.hasChartData())
                chartWriter.populateChart((ElementChart) chart);
        }
    }

    /**
     * Write the embedded Excel files and the related parts of the charts.
     */
    protected void writeChartRelations() throws IOException {
        // Several charts (the copies of one) may share a workbook or a related part, so each full
        // path is written only once.
        ArrayList<String> writtenChartRefs = new ArrayList<String>();
        for (ElementChartBase chart : charts) {
            if (chart.isExcelFileInZip() && !writtenChartRefs.contains(reportPart(chart.getFileName()))) {
                packageWriter.writeEntry(reportPart(chart.getFileName()), chart.getExcelFile());
                writtenChartRefs.add(reportPart(chart.getFileName()));
            }
        }

        // write any related chart parts
        for (ElementChartBase chart : charts) {
            if (chart.getReferencedFiles() != null) {
                for (EmbeddedResource entry : chart.getReferencedFiles()) {
                    String refFullPath = reportPart(entry.getName());
                    if (writtenChartRefs.contains(refFullPath))
                        continue;
                    packageWriter.writeEntry(refFullPath, entry.getData());
                    writtenChartRefs.add(refFullPath);
                }
            }
        }
    }

    /**
     * A chart's related part (named under its template's folder: word/, ppt/ or xl/) in this
     * package: its path below the root folder, where the chart's rels (charts/) resolve it.
     */
    private String reportPart(String name) {
        name = name.replace('\\', '/');
        return rootFolder + name.substring(name.indexOf('/'));
    }

    /**
     * Have the content types updated with the chart parts.
     */
    protected void addChartContentTypes() {
        // Deduplicates by full path exactly as writeChartRelations does, so each related part
        // written gets one override.
        List<String> chartEntries = new ArrayList<String>();
        for (ElementChartBase chart : charts) {
            contentTypes.add(new OverrideContentType("/" + rootFolder + "/charts/" + 
                    chart.getPartFileName(), "application/vnd.openxmlformats-officedocument.drawingml.chart+xml"));

            // include details of any referenced chart parts
            if (chart.getReferencedFiles() != null) {
                for (EmbeddedResource entry : chart.getReferencedFiles()) {
                    String refFullPath = reportPart(entry.getName());
                    if (chartEntries.contains(refFullPath))
                        continue;
                    contentTypes.add(new OverrideContentType("/" + refFullPath, entry.getContentType()));
                    chartEntries.add(refFullPath);
                }
            }
        }
    }

    /**
     * The picture's image in a format that the packages hold (png, jpeg, emf or wmf) at the
     * picture's size, or null when it has no image.
     */
    protected FullImage convertPicture(ElementPict pict) throws IOException {
        DocHeader.PictData pd = docHeader.getPicture(pict.getImageIndex());
        if (pd == null || pd.getData() == null)
            return null;
        return ImageHandler.bitmapToBitmap(pd.getData(), pd.getBitmapType(), IMAGE_TYPES, 96, 96, pict.getWidth().getValue(), pict.getHeight().getValue());
    }

    /**
     * @return the file extension of an image that convertPicture gave.
     */
    protected static String mediaExtension(FullImage image) {
        switch (image.getFormat()) {
            case HtmlImage.BITMAP_JPG: return "jpeg";
            case HtmlImage.BITMAP_WMF: return "wmf";
            case HtmlImage.BITMAP_EMF: return "emf";
            default: return "png";
        }
    }

    /**
     * Adds the image as a media part of the given name (its folder is dropped): writeMedia writes
     * it, writeContentTypes gives its extension a content type.
     */
    protected void addMedia(String name, FullImage image) {
        pictures.put(name, new DocHeader.PictData(name, image.getFormat(), image.getData()));
        imageExtensions.put(mediaExtension(image), null);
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
    protected void writeContentTypes(XmlElementWriter root) throws TinyException {
        root.addNamedChild("", "http://schemas.openxmlformats.org/package/2006/content-types");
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

            root.addChild("Default").setAttribute("Extension", ext).setAttribute("ContentType", "image/" + type);
        }
        root.addChild("Default").setAttribute("Extension", "rels").setAttribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
        root.addChild("Default").setAttribute("Extension", "xml").setAttribute("ContentType", "application/xml");
        root.addChild("Default").setAttribute("Extension", "docx").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        root.addChild("Default").setAttribute("Extension", "xlsx").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        root.addChild("Override").setAttribute("PartName", "/docProps/app.xml").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
        root.addChild("Override").setAttribute("PartName", "/docProps/core.xml").setAttribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");
        for (ContentType ct : contentTypes) {
            root.addChild(ct.getTagName()).setAttribute(ct.getKeyAttribute(), ct.getName()).setAttribute("ContentType", ct.getValue());
        }

        // The same flag test gates the data stream that writeMedia writes.
        if ((processReport.getDataMode() & 0x10) != 0)
            root.addChild("Override").setAttribute("PartName", "/evsavo/data.xml").setAttribute("ContentType", "evsavo/data");
    }

    /**
     * Writes [Content_Types].xml, the chart parts' entries added to the others.
     */
    protected void writeContentTypesPart() throws IOException, TinyException {
        addChartContentTypes();
        packageWriter.startEntry("[Content_Types].xml");
        XmlDocumentWriter doc = XmlWriterFactory.createWriter(packageWriter, false);
        writeContentTypes(doc.addChild("Types"));
        doc.close();
        packageWriter.endEntry();
    }

    /**
     * Writes the package's relationships (_rels/.rels) to the main part and to the app and core
     * properties that writeContentTypes declares, and those two parts, empty.
     */
    protected void writePackageRels(String mainPart) throws IOException {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n";
        String rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
        packageWriter.writeEntry("_rels/.rels", (head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"" + rel + "officeDocument\" Target=\"" + mainPart + "\"/>"
                + "<Relationship Id=\"rId2\" Type=\"" + rel + "extended-properties\" Target=\"docProps/app.xml\"/>"
                + "<Relationship Id=\"rId3\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\" Target=\"docProps/core.xml\"/>"
                + "</Relationships>").getBytes("UTF-8"));
        packageWriter.writeEntry("docProps/app.xml", (head
                + "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\"/>").getBytes("UTF-8"));
        packageWriter.writeEntry("docProps/core.xml", (head
                + "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\"/>").getBytes("UTF-8"));
    }

    protected void writeMedia() throws IOException {
        for (Iterator<Map.Entry<String, DocHeader.PictData>> it = pictures.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, DocHeader.PictData> entry = it.next();
            DocHeader.PictData pict = entry.getValue();
            if (pict.getBitmapType() == HtmlImage.BITMAP_EMZ  ||  pict.getBitmapType() == HtmlImage.BITMAP_WMZ) {
                // compressed metafile: decompress it and end the extension in 'f'
                byte[] data = ImageHandler.decompressWmf(pict.getData());
                String filename = rootFolder + "/media/" + pict.getFilename();
                // Only the final character is replaced, so the name must end in the extension to
                // be changed.
                filename = filename.substring(0, filename.length() - 1) + 'f';
                packageWriter.writeEntry(filename, data);
            }
            else
                packageWriter.writeEntry(rootFolder + "/media/" + normaliseMediaName(pict.getFilename()), pict.getData());
        }

		if ((processReport.getDataMode() & 0x10) != 0) {
			try {
				// Throws ClassCastException if the data stream is not a ByteArrayOutputStream.
				packageWriter.writeEntry("evsavo/data.xml", ((ByteArrayOutputStream) processReport.getDataStream()).toByteArray());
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
