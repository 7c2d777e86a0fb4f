package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Test;

import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.env.EvsavoRuntimeException;
import standin.print.StandInPrintServiceLookup.StandInPrintService;

/** The report laid out page by page and drawn: as SVG, as page images, and to a printer. */
class PageReportTest {

    static InputStream resource(String name) {
        return PageReportTest.class.getResourceAsStream("/behind/" + name);
    }

    static byte[] run(ProcessReport p, String template) throws Exception {
        return BehindTheCheck.report(p, resource(template), new SaxonDataSource(resource("order.xml")));
    }

    @Test
    void svgReportHoldsTheFilledTextOnOnePage() throws Exception {
        String svg = new String(run(BehindTheCheck.driver(ProcessSvg.class), "order.rtf"), StandardCharsets.UTF_8);
        List<String> texts = new ArrayList<>();
        for (Matcher m = Pattern.compile("<text [^>]*><!\\[CDATA\\[(.*?)]]></text>").matcher(svg); m.find(); )
            texts.add(m.group(1));
        assertEquals(TxtReportTest.ORDER, texts);
        assertEquals(1, svg.split("<svg ").length - 1);
    }

    /** An image driver as its constructor leaves it (format and dpi are set there only). */
    static ProcessImage image(int format, int dpi) throws Exception {
        ProcessImage p = BehindTheCheck.driver(ProcessImage.class);
        p.pages = new ArrayList<>();   // a package-private initialiser, which the helper does not read
        Field f = ProcessImage.class.getDeclaredField("imageFormat");
        f.setAccessible(true);
        f.setInt(p, format);
        f = ProcessImage.class.getDeclaredField("dpi");
        f.setAccessible(true);
        f.setInt(p, dpi);
        return p;
    }

    @Test
    void imageReportGivesOneImageAPageInEachFormat() throws Exception {
        ProcessImage png = image(1, 96);
        run(png, "order.docx");
        assertEquals(1, png.getPages().size());
        BufferedImage page = ImageIO.read(new ByteArrayInputStream(png.getPages().get(0)));
        assertEquals(816, page.getWidth());
        assertEquals(0xFFFFFFFF, page.getRGB(0, 0));   // the background filled opaque white
        for (int format : new int[]{2, 3}) {   // jpg, tif
            ProcessImage p = image(format, 96);
            run(p, "order.docx");
            assertEquals(25.4 / 96, pixelSize(p.getPages().get(0)), 0.001);
        }
        ProcessImage svg = image(10, 0);
        run(svg, "order.docx");
        String text = new String(svg.getPages().get(0), StandardCharsets.UTF_8);
        assertTrue(text.contains(">Customer: Ada Lovelace<") && text.contains(">Total items: 3<"), text);
        ProcessImage eps = image(12, 0);
        run(eps, "order.docx");
        assertTrue(new String(eps.getPages().get(0), StandardCharsets.US_ASCII).startsWith("%!PS-Adobe-3.0 EPSF"));
        assertTrue(new String(eps.getPages().get(0), StandardCharsets.US_ASCII).trim().endsWith("%%EOF"));   // the page finished, trailer written

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(image(6, 96), "order.docx"));
        assertEquals("ImageOutput does not support format 6", e.getMessage());
    }

    /** A table with cell borders drawn as a page image: the border paths (a lineTo, then moveTo's) draw the borders. */
    @Test
    void imageReportDrawsTableBorders() throws Exception {
        ProcessImage png = image(1, 72);
        TableRowLoopTest.report(png, TableRowLoopTest.rewritten("order.docx", "word/document.xml", "<w:body>", "<w:body><w:tbl><w:tr><w:tc><w:tcPr>"
                + "<w:tcW w:w=\"3000\" w:type=\"dxa\"/><w:tcBorders><w:top w:val=\"single\" w:sz=\"8\"/></w:tcBorders></w:tcPr><w:p/></w:tc></w:tr></w:tbl>"));
        BufferedImage page = ImageIO.read(new ByteArrayInputStream(png.getPages().get(0)));
        int longest = 0;   // the longest run of dark pixels in a row: the 150 pt top border, which no text gives
        for (int y = 0, run = 0; y < page.getHeight(); y++, run = 0)
            for (int x = 0; x < page.getWidth(); x++)
                longest = Math.max(longest, run = (page.getRGB(x, y) & 0xFF) < 128 ? run + 1 : 0);
        assertTrue(longest > 100, "longest dark run: " + longest);
    }

    /** An HTML template's table width given as a bare number counts as pixels, as "100px" does: 1500 twips. */
    @Test
    void htmlTableWidthWithoutUnitCountsAsPixels() throws Exception {
        String template = "<html><body><table width=\"100\"><tr><td>a</td></tr></table><p>x</p>"
                + "<table style=\"width:100\"><tr><td>b</td></tr></table></body></html>";
        byte[] docx = BehindTheCheck.report(BehindTheCheck.driver(ProcessDocx.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(resource("order.xml")));
        List<String> widths = new ArrayList<>();
        for (Matcher m = Pattern.compile("<w:tblW w:w=\"(\\d+)\"").matcher(ChartReportTest.part(docx, "word/document.xml")); m.find(); )
            widths.add(m.group(1));
        assertEquals(List.of("1500", "1500"), widths);
    }

    /** The size of an image's pixel in millimetres, as its metadata gives it. */
    static double pixelSize(byte[] image) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image));
        ImageReader reader = ImageIO.getImageReaders(in).next();
        reader.setInput(in);
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
        return Double.parseDouble(((IIOMetadataNode) tree.getElementsByTagName("HorizontalPixelSize").item(0)).getAttribute("value"));
    }

    /** A printer driver as its constructor leaves it, printing to the named printer. */
    static ProcessPrinter printer(String name) throws Exception {
        ProcessPrinter p = BehindTheCheck.driver(ProcessPrinter.class);
        Method configure = ProcessPrinter.class.getDeclaredMethod("configure", String.class, int.class);
        configure.setAccessible(true);
        configure.invoke(p, name, 1);
        return p;
    }

    @Test
    void printerJobHandsItsPagesToThePrintService() throws Exception {
        StandInPrintService service = null;
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null))
            if (s instanceof StandInPrintService)
                service = (StandInPrintService) s;
        int before = service.getPages().size();
        run(printer(service.getName()), "order.rtf");
        assertEquals(before + 1, service.getPages().size());

        EvsavoRuntimeException e = assertThrows(EvsavoRuntimeException.class, () -> run(printer("no-such-printer"), "order.rtf"));
        assertTrue(e.getCause().getMessage().startsWith("Cannot find printer no-such-printer."), e.getCause().getMessage());
    }
}
