/*
 * Base for builders that write an Open XML package: it gathers a document's charts and pictures,
 * writes chart parts, chart relations and media into the package, and writes the content-types
 * list that describes them. The constructor seeds imageTypes from the header's pictures.
 * prepareCharts then adds each chart's pictures to pictures and imageTypes, and the write methods
 * read those maps along with charts and contentTypes. writeContentTypes reads imageTypes and
 * contentTypes at the moment it runs, so prepareCharts and addChartContentTypes must be called
 * before it, or their entries are missing from the output. When bit 0x10 of the report's data mode
 * is set, a data part and its override are also written.
 */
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
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.TextUtils;
import net.evsavo.util.UrlUtil;
import net.evsavo.util.xml.DataElement;
import net.evsavo.xmlreport.AlreadyProcessedException;
import net.evsavo.xmlreport.ProcessReport;

public abstract class OpenXmlOutputBuilder extends OutputBuilder {
    /**
     * prepareCharts only checks whether a reference is given: a non-null one makes it assign each
     * chart a relationship id, and getRefId itself is not called here.
     */
    public interface IReferenceId {
        String getRefId();
    }

    /**
     * Receives every part. The paths passed to it here use backslashes as separators, while
     * content-type part names use forward slashes with a leading slash.
     */
    protected net.evsavo.env.PackageWriter output;

    protected DocHeader docHeader;
    private String rootFolder;
    private String rootChartsFolder;

    /**
     * Pictures to embed, keyed by filename, so a picture used by several charts is stored once;
     * writeMedia reads this map.
     */
    protected Map<String, DocHeader.PictData> pictures = new HashMap<String, DocHeader.PictData>();
    // key is the image type (jpeg, gif, etc)
    protected Map<String, String> imageTypes;
    protected ArrayList<ElementChartBase> charts;
    protected final ContentTypeList contentTypes;
    protected List<String> chartNames = new ArrayList<String>();
    protected List<String> chartIds = new ArrayList<String>();
    /**
     * Running chart number handed to the chart builder. It starts at 1 and is never reset, so a
     * second prepareCharts call continues the numbering.
     */
    protected int chartIndex = 1;

    protected OpenXmlOutputBuilder(ProcessReport proc, Document doc, String rootFolder, String rootChartsFolder) {
        super(proc, doc);

        this.rootFolder = rootFolder;
        this.rootChartsFolder = rootChartsFolder;

        charts = new ArrayList<ElementChartBase>();
        contentTypes = new ContentTypeList();
    
        imageTypes = new HashMap<String, String>();
        // The value stored here is the picture's filename, but writeContentTypes reads only the
        // keys, so each key simply becomes an image extension to declare.
        for (int ind = 0; ind < doc.getDocHeader().getPictureCount(); ind++) {
            DocHeader.PictData pict = doc.getDocHeader().getPicture(ind);
            imageTypes.put(HtmlImage.typeToStr(pict.getType()), pict.getFilename());
        }
    }

    /**
     * Filenames already written by writeMedia. Because this map is a field of the builder, a later
     * call to writeMedia skips pictures written by an earlier one.
     */
    protected Map<String, String> writtenPictures = new HashMap<String, String>();

    /**
     * For each chart: prepares it, assigns a relationship id of "rId" plus the chart id when refId
     * is non-null (chart id 3 gives "rId3"), attaches the header and registers the chart's
     * pictures.
     */
    protected void prepareCharts(IReferenceId refId) throws TinyException {
        for (ElementChartBase chartOn : charts) {
            chartBuilder.prepareChart(chartOn, chartIndex, chartIds, chartNames);
            if (refId != null) {
                chartOn.setRelationshipId(String.format("rId%s", chartOn.getChartId()));
            }

            chartOn.setDocHeader(docHeader);

            // The map values are indexes into the header's picture list. Each picture's lowercased
            // extension is added as a key with a null value, so writeContentTypes emits a Default
            // for it.
            for (Map.Entry<String, Integer> picEntry : chartOn.getPictures().entrySet()) {
                DocHeader.PictData pd = docHeader.getPicture(picEntry.getValue());
                pictures.put(pd.getFilename(), pd);
                String ext = UrlUtil.getExtension(pd.getFilename()).toLowerCase();
                imageTypes.put(ext, null);
            }

            chartIndex++;
        }
    }

    /**
     * Chart XML goes to rootFolder\charts\ under the chart's filename; a rels part is written
     * under charts\_rels only when the chart's rels XML is non-empty.
     */
    protected void writeChartParts() throws IOException {
        for (ElementChartBase chart : charts) {
            byte[] data = TextUtils.toBytes(chart.getChartXml());
            output.writeEntry(rootFolder + "\\charts\\" + chart.getChartFilename(), data);

            String chartRelsPartXml = chart.getRelsXml();
            if (!TextUtils.isNullOrEmpty(chartRelsPartXml)) {
                String filename = rootFolder + "\\charts\\_rels\\" + chart.getRelsFilename();
                output.writeEntry(filename, TextUtils.toBytes(chartRelsPartXml));
            }
        }
    }

    protected void writeChartImages() throws IOException {
        for (ElementChartBase chart : charts) {
            if (chart.hasImage())
                chartBuilder.writeChartImage(chart);
        }
    }

    /**
     * Package parts come first. Relation parts can be shared between charts, so each full path is
     * written only on its first occurrence, and relations with null data are skipped.
     */
    protected void writeChartRefs() throws IOException {
        for (ElementChartBase chart : charts) {
            if (chart.hasPackagePart()) {
                output.writeBinaryEntry(chart.getPackagePartName(), chart.getPackagePartData());
            }
        }

        ArrayList<String> writtenChartRefs = new ArrayList<String>();
        for (ElementChartBase chart : charts) {
            if (chart.getRelations() == null) continue;
            for (ChartRelation entry : chart.getRelations()) {
                if (entry.getData() == null) continue;
                String refFullPath = entry.getFullPath();
                if (writtenChartRefs.contains(refFullPath)) continue;
                output.writeEntry(refFullPath, entry.getData());
                writtenChartRefs.add(refFullPath);
            }
        }
    }

    /**
     * Adds one override per chart part and one per distinct relation path that has a content type.
     * Relations with an empty content type get no entry.
     */
    protected void addChartContentTypes() {
        List<String> chartEntries = new ArrayList<String>();
        for (ElementChartBase chart : charts) {
            contentTypes.add(new ContentTypeOverride("/" + rootFolder + "/charts/" + chart.getChartFilename(),
                                                   "application/vnd.openxmlformats-officedocument.drawingml.chart+xml"));
            if (chart.getRelations() == null) continue;
            for (ChartRelation entry : chart.getRelations()) {
                if (TextUtils.isNullOrEmpty(entry.getContentType())) continue;
                if (chartEntries.contains(entry.getFullPath())) continue;
                contentTypes.add(new ContentTypeOverride("/" + entry.getFullPath(), entry.getContentType()));
                chartEntries.add(entry.getFullPath());
            }
        }
    }

    /**
     * Sets MIME strings as values, which writeContentTypes ignores, but any new key makes
     * writeContentTypes emit a Default for that extension even if no picture uses it.
     */
    protected void addDefaultImageTypes() {
        imageTypes.put("svg",  "image/svg+xml");
        imageTypes.put("emf",  "image/x-emf");
        imageTypes.put("gif",  "image/gif");
        imageTypes.put("jpeg", "image/jpeg");
        imageTypes.put("jpg",  "image/jpeg");
        imageTypes.put("png",  "image/png");
        imageTypes.put("tiff", "image/tiff");
        imageTypes.put("tif",  "image/tiff");
        imageTypes.put("wmf",  "image/x-wmf");
        imageTypes.put("bmp",  "image/bmp");
    }

    /**
     * Writes a Default for each distinct image extension, then fixed Defaults for package, XML and
     * Office extensions, the two docProps overrides, every collected content-type element and the
     * optional data override.
     */
    protected void writeContentTypes(DataElement root) throws TinyException{
        Map<String, String> extsWritten = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> it = imageTypes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String ext = entry.getKey();
            // The content type is built from the extension: emf and wmf gain an x- prefix, so
            // 'emf' gives image/x-emf, while other extensions are used as they are, so 'png' gives
            // image/png.
            String type = ext;
            if (type.equals("emf") || type.equals("wmf"))
                type = "x-" + type;
            // normalizeImageName stores .jpg media as .jpeg, so a jpg key also yields one jpeg
            // Default. The extsWritten check keeps that Default from being written twice when a
            // jpeg key also appears.
            if (type.equals("jpg") && !extsWritten.containsKey("jpeg")) {
                // a jpg image also registers the jpeg extension
                extsWritten.put("jpeg", "");
                root.addElement("Default").setAttribute("Extension", "jpeg").setAttribute("ContentType", "image/jpeg");
            }
            // Skips extensions already emitted, including a jpeg added by the jpg branch above.
            if (extsWritten.containsKey(ext))
                continue;
            extsWritten.put(ext, "");
            root.addElement("Default").setAttribute("Extension", ext).setAttribute("ContentType", "image/" + type);
        }
        root.addElement("Default").setAttribute("Extension", "rels").setAttribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
        root.addElement("Default").setAttribute("Extension", "xml").setAttribute("ContentType", "application/xml");
        root.addElement("Default").setAttribute("Extension", "docm").setAttribute("ContentType", "application/vnd.ms-word.document.macroEnabled.12");
        root.addElement("Default").setAttribute("Extension", "docx").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        root.addElement("Default").setAttribute("Extension", "pptx").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        root.addElement("Default").setAttribute("Extension", "sldm").setAttribute("ContentType", "application/vnd.ms-powerpoint.slide.macroEnabled.12");
        root.addElement("Default").setAttribute("Extension", "sldx").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        root.addElement("Default").setAttribute("Extension", "xlsm").setAttribute("ContentType", "application/vnd.ms-excel.sheet.macroEnabled.12");
        root.addElement("Default").setAttribute("Extension", "xlsx").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        root.addElement("Default").setAttribute("Extension", "vml").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.vmlDrawing");

        root.addElement("Override").setAttribute("PartName", "/docProps/app.xml").setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
        root.addElement("Override").setAttribute("PartName", "/docProps/core.xml").setAttribute("ContentType", "application/vnd.openxmlformats-package.core-properties+xml");

        // Chart overrides and any other entries collected in contentTypes; each element supplies
        // its own element name, attribute name and value.
        for (ContentTypeElement ct : contentTypes) {
            root.addElement(ct.getElementName()).setAttribute(ct.getAttributeName(), ct.getAttributeValue()).setAttribute("ContentType", ct.getContentType());
        }

        // This is the same bit test that writeMedia uses before writing evsavo\\data.xml, so the
        // override and the part are written together.
        if ((report.getDataMode() & 0x10) != 0)
            root.addElement("Override").setAttribute("PartName", "/evsavo/data.xml").setAttribute("ContentType", "evsavo/data");
    }

    /**
     * Linked pictures are skipped, as are filenames already recorded in writtenPictures.
     */
    protected void writeMedia() throws IOException {
        Iterator<Map.Entry<String, DocHeader.PictData>> it = pictures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DocHeader.PictData> entry = it.next();
            DocHeader.PictData pict = entry.getValue();
            if (pict.isLinked())
                continue;
            if (writtenPictures.containsKey(pict.getFilename()))
                continue;
            writtenPictures.put(pict.getFilename(), "");
            // Pictures of these two types are decompressed first, and the last character of the
            // name is replaced by 'f', so 'pic.abz' would be stored as 'pic.abf'. These names do
            // not pass through normalizeImageName.
            if (pict.getType() == 9 || pict.getType() == 7) {
                byte[] data = ImageHandler.decompressWmf(pict.getData());
                String filename = rootFolder + "\\media\\" + pict.getFilename();
                filename = filename.substring(0, filename.length()-1) + 'f';
                output.writeBinaryEntry(filename, data);
            } else {
                output.writeBinaryEntry(rootFolder + "\\media\\" + normalizeImageName(pict.getFilename()), pict.getData());
            }
        }

        if ((report.getDataMode() & 0x10) != 0) {
            try {
                // The report's data stream is cast to ByteArrayOutputStream. An
                // AlreadyProcessedException is rethrown as an IOException that carries only its
                // message, so callers handle a single exception type.
                output.writeStream("evsavo\\data.xml", (ByteArrayOutputStream)report.getDataStream());
            } catch (AlreadyProcessedException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Maps jpg to jpeg and tif to tiff, comparing the extension case-insensitively but keeping the
     * base name as given: 'Photo.JPG' becomes 'Photo.jpeg', 'scan.tif' becomes 'scan.tiff', and
     * 'a.png' is returned unchanged. With no period, the whole name is compared as the extension.
     */
    public static String normalizeImageName(String filename){
        int periodIndex = filename.lastIndexOf('.');
        String extension = filename.substring(periodIndex+1).toLowerCase();
        if ("jpg".equals(extension))
            return filename.substring(0, periodIndex) + ".jpeg";
        else if ("tif".equals(extension))
            return filename.substring(0, periodIndex) + ".tiff";
        return filename;
    }
}
