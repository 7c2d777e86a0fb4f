/*
 * A form that is both a stream and a drawable element. Its content comes from an ElementGroup
 * definition. set() gives it the next object number and turns the definition's content buffer into
 * stream data. It then builds a dictionary with Type XObject, Subtype Form, a BBox in points and
 * the definition's resources. render draws the definition through the supplied handlers.
 */
package pdf2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import render.SinkHandler;
import render.SourceHandler;

public class PdfForm extends PdfStream implements PdfElement {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Instance Data
    //
    //------------------------------------------------------------------

    PdfPage definition;
    Rectangle bounds;

    /**
     * Leaves bounds null, so set() writes a zero-size BBox.
     */
    PdfForm(PdfDictionary dict, ByteBuffer data) {
        super(dict, data);
        definition = new ElementGroup();
    }

    public PdfForm(Rectangle bounds, int units) {
        definition = new ElementGroup(bounds.width, bounds.height, units);
        // Copies bounds so that later changes by the caller do not move the form.
        this.bounds = (Rectangle) bounds.clone();
    }

    public PdfForm(Rectangle bounds) {
        this(bounds, 1);
    }

    void setDictionary(PdfDictionary dict) {
        dictionary = dict;
    }

    public Object clone() {
        PdfForm newObj = (PdfForm)super.clone();

        newObj.definition = (PdfPage)definition.clone();
        // bounds is null for forms built from a dictionary.
        newObj.bounds = bounds != null ? (Rectangle)bounds.clone() : null;
        return (newObj);
    }

    protected void set(PdfDocument pdf) throws IOException {

        if (definition.contents != null) {}

        if (definition.annotations != null) {
            definition.prepareAnnotations(pdf);
        }

        // Assign the next object number.

        objectNumber = pdf.nextObjectNumber++;

        // We guarantee that form bounds are specified in points

        double width = 0;
        double height = 0;

        // Without bounds, width and height stay 0; with unit code 3 (inches), a width of 2 becomes
        // 144 points.
        if (bounds != null) {
            width = UnitConverter.toPoints(definition.units, bounds.width);
            height = UnitConverter.toPoints(definition.units, bounds.height);
        }

        ByteBuffer data;

        // The limit and slice make the data's capacity equal size(), not the backing array's
        // length; PdfStream writes capacity bytes and uses it as Length.
        if (definition.contentBuffer != null) {
        	data = ByteBuffer.wrap(definition.contentBuffer.getBuffer());
            data.limit(definition.contentBuffer.size());
            data = data.slice();
        }
        else {
            data = ByteBuffer.allocate(0);
        }

        setData(data);

        // Now add extra dictionary entries that we need for a FORM object.

        HashMap entries = new HashMap();

        entries.put(new PdfName("Type"), new PdfName("XObject"));
        entries.put(new PdfName("Subtype"), new PdfName("Form"));

        PdfArray bbox = new PdfArray(new double[] {
            0, 0, width, height });

        entries.put(new PdfName("BBox"), bbox);

        HashMap resources = new HashMap();

        // fillResources fills the map, which is then wrapped as the Resources entry.
        definition.fillResources(pdf, resources);
        entries.put(new PdfName("Resources"), new PdfDictionary(resources));

        // Set up the dictionary.

        setDictionary(new PdfDictionary(entries));
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Public Methods
    //
    //------------------------------------------------------------------

    public synchronized void render(Rectangle bounds, SourceHandler handler, SinkHandler g) throws IOException{

        // Handlers are stored before drawing, and each flag tells drawRect whether that handler is
        // present; the bounds used here are the parameter, not the field.
        definition.sourceHandler = handler;
        definition.sinkHandler = g;

        definition.drawRect(
            bounds.x,
            bounds.y,
            bounds.width,
            bounds.height,
            g != null,
            handler != null);
    }
}
