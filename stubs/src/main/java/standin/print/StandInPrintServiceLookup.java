// Stand-in for a printer (a device this machine does not have): a javax.print lookup, registered in
// META-INF/services/javax.print.PrintServiceLookup, that offers one print service named "StandInPrinter".
// The service accepts a job of pages (a Pageable, as java.awt.print.PrinterJob hands it on) and takes each page
// by painting it onto an image of the page's size at 72 dpi; it prints nothing.
package standin.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class StandInPrintServiceLookup extends PrintServiceLookup {

    /** The one service, shared by every lookup. */
    private static final StandInPrintService SERVICE = new StandInPrintService();

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        // The attribute set is ignored; a lookup of real printers also drops services that cannot
        // meet the requested attributes.
        return (flavor == null || SERVICE.isDocFlavorSupported(flavor)) ? getPrintServices() : new PrintService[0];
    }

    @Override
    public PrintService[] getPrintServices() {
        return new PrintService[]{SERVICE};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return SERVICE;
    }

    /** The print service; it keeps the pages of every job it took, in order. */
    public static class StandInPrintService implements PrintService {
        private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};

        private final List<BufferedImage> pages = new ArrayList<BufferedImage>();

        /** The pages taken so far, one image a page. */
        public List<BufferedImage> getPages() {
            return pages;
        }

        public String getName() {
            return "StandInPrinter";
        }

        public DocPrintJob createPrintJob() {
            return new StandInPrintJob(this);
        }

        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public PrintServiceAttributeSet getAttributes() {
            return new HashPrintServiceAttributeSet();
        }

        /**
         * Null for every category, even the printer name, which a real service reports as a
         * PrinterName attribute.
         */
        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return null;
        }

        public DocFlavor[] getSupportedDocFlavors() {
            return FLAVORS.clone();
        }

        public boolean isDocFlavorSupported(DocFlavor flavor) {
            for (DocFlavor f : FLAVORS)
                if (f.equals(flavor))
                    return true;
            return false;
        }

        public Class<?>[] getSupportedAttributeCategories() {
            return new Class<?>[0];
        }

        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return false;
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return null;
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
            return false;
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }

        public String toString() {
            return getName();
        }
    }

    /** One job: paints each page of the document onto an image and hands it to the service. */
    static class StandInPrintJob implements DocPrintJob {
        private final StandInPrintService service;

        StandInPrintJob(StandInPrintService service) {
            this.service = service;
        }

        public PrintService getPrintService() {
            return service;
        }

        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        /**
         * Listeners are dropped, so no job events are ever sent; a real print job reports events
         * such as completion to them.
         */
        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            if (!DocFlavor.SERVICE_FORMATTED.PAGEABLE.equals(doc.getDocFlavor()))
                throw new PrintException("The stand-in printer takes pages only, not " + doc.getDocFlavor());
            try {
                Pageable pageable = (Pageable) doc.getPrintData();
                for (int i = 0; i < pageable.getNumberOfPages(); i++)
                    if (!takePage(pageable.getPrintable(i), pageable.getPageFormat(i), i))
                        break;
            } catch (java.io.IOException | PrinterException e) {
                throw new PrintException(e);
            }
        }

        /** Paint one page onto a white image of its size (1 pixel a point); false when there is no such page. */
        private boolean takePage(Printable printable, PageFormat format, int index) throws PrinterException {
            BufferedImage image = new BufferedImage((int) Math.ceil(format.getWidth()), (int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.BLACK);
            int result = printable.print(g, format, index);
            g.dispose();
            if (result != Printable.PAGE_EXISTS)
                return false;
            service.getPages().add(image);
            return true;
        }
    }
}
