package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p/>
 * This class represents an <i>Array</i> object in a PDF file.  The PDF Array
 * object notation is: [ element element ... ], e.g, [ 1 0 R ].
 * <p/>
 * This class uses the ArrayList internally to retain the contained (order)
 * contents.
 * <p/>

 */
public class PdfArray extends PdfObject {
    /**
     * Stays null when a primitive-array constructor gets null. Every other method then
     * dereferences it.
     */
    private ArrayList elements;

    /**
     * PdfArray
     * @param list List
     */
    public PdfArray(List list) {
        // An ArrayList argument is kept as is, so later changes through either reference show in
        // both. Any other List is copied.
        if (list instanceof ArrayList)
            this.elements = (ArrayList) list;
        else
            this.elements = new ArrayList(list);
    }

    /**
     * PdfArray
     * @param values int[]
     */
    public PdfArray(int[] values) {
        // A null array leaves elements null.
        if (values == null) return;

        this.elements = new ArrayList();
        for (int i = 0; i < values.length; i++)
            this.elements.add(new PdfNumber(values[i]));
    }

    /**
     * add
     * @param element PdfObject
     * @return boolean
     */
    public boolean add(PdfObject element) { return elements.add(element); }
    
    /**
     * set
     * @param index int
     * @param element PdfObject
     */
    public void set(int index, PdfObject element) { elements.set(index, element); }
    
    /**
     * PdfObject
     * @param index int
     * @return PdfObject
     */
    public PdfObject get(int index) { return (PdfObject) elements.get(index); }
    
    /**
     * size
     * @return int
     */
    public int size() { return elements.size(); }

    /**
     * PdfArray
     * @param values double[]
     */
    public PdfArray(double[] values) {
        if (values == null) return;

        this.elements = new ArrayList();
        for (int i = 0; i < values.length; i++)
            this.elements.add(new PdfReal((float) values[i]));
    }

    /**
     * clone
     * @return Object
     */
    @Override
    public Object clone() {
        final PdfArray clone = (PdfArray) super.clone();
        ArrayList newElements = new ArrayList();

        final Iterator it = elements.iterator();
        while (it.hasNext()) {
            final PdfObject element = (PdfObject) it.next();
            // Deep copy: every element is cloned, so the clone shares no element objects with this
            // array.
            newElements.add(element.clone());
        }

        clone.elements = newElements;
        return clone;
    }

    /**
     * equals
     * @param obj Object
     * @return boolean
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof PdfArray) == false)
            return false;
        // Equal only when both hold equal elements in the same order.
        return elements.equals(((PdfArray) obj).elements);
    }

    /**
     * PdfArray
     * @param values float[]
     */
    public PdfArray(float[] values) {
        if (values == null) return;

        this.elements = new ArrayList();
        for (int i = 0; i < values.length; i++)
            this.elements.add(new PdfReal(values[i]));
    }

    /**
     * getElements
     * @return List
     */
    public List getElements() {
    	// Returns the live list, so changes here alter this array. PdfLinkAnnotation uses this to
    	// replace element 0.
    	return elements;
    }
        
    /**
     * write
     * @param w PdfOutput
     * @return int
     * @throws IOException
     */
    @Override
    protected int write(PdfOutput w) throws IOException
    {
        int length = 0;
        final DataOutputStream output = w.getOutput();
        // Adds no separators of its own. For example, two PdfNumbers 1 and 2 give "[ 1 2]", length
        // 6, because each element writes its own leading space.
        output.write('[');
        length++;
        final Iterator it = elements.iterator();
        while (it.hasNext()) {
            final PdfObject element = (PdfObject) it.next();
            length += element.write(w);
        }
        output.write(']');
        length++;
        return length;
    }
}
