package net.evsavo.document.element;

import net.evsavo.document.fields.ChartExtProps;

/**
 * A chart element.
 */
public class ElementChart extends ElementChartBase {

    public ElementChart(ElementChart src){
        super(src);
        // assign copies chartFlag, which super(src) cannot set because the field is private to
        // this class.
        assign(src);
    }

    public static ElementChart fromPict(ElementPict src){
        return new ElementChart(src);
    }

    /**
     * A chart made from a picture keeps chartFlag false.
     */
    private ElementChart(ElementPict src){
        super(src);

    }


    /**
     * Both arguments are ignored; the result is always a full copy.
     */
    public ElementChart copy(int copyProps, int copyBody) {
        return new ElementChart(this);
    }



    public void assign(ElementChart src) {
        super.copyFrom(src);
        this.chartFlag = src.chartFlag;
        this.referencedDrawing = src.referencedDrawing;

    }


    @Override
    public int getType() {
        return Element.TYPE_CHART;
    }


    @Override
    public String queryableName() {
        return "charts";
    }


    private boolean chartFlag;

    /**
     * Index of the chart drawing this chart references in the header, or null for none.
     */
    private Integer referencedDrawing = null;

    /**
     * Add to index of referencedDrawing.
     */
    public void offsetReferencedDrawingInd(int offset) {
        // Null means no drawing is referenced, so the offset has nothing to shift.
        if (referencedDrawing == null)
            return;
        referencedDrawing = new Integer(referencedDrawing.intValue() + offset);
    }

    /**
     * Add a referenced index.
     */
    public void addReferencedDrawing(int chdInd) {
        referencedDrawing = new Integer(chdInd);
    }

    /**
     * IChartPart: the index of the chart drawing (c:userShapes) in the header. Unboxed, so
     * addReferencedDrawing must have been called first; ChartML asks only when the chart has user shapes.
     */
    @Override
    public int getSeriesCount() {
        return referencedDrawing;
    }

    public ElementChart(ChartExtProps fields){
        super(fields);
        this.chartFlag = fields.chartExtEnabled;
    }

    public ElementPict copyPict(int copyProps, int copyBody) {
        return copy(copyProps,copyBody);
    }

    @Override
    public ElementChart duplicate(int copyMode, int croppedHeight) {
        return copy(copyMode, croppedHeight);
    }
}
