package net.evsavo.document;

/**
 * Base for Chart.
 */
public class ElementChart extends ElementPict {
    private String xmlDocument;
    private String xmlChart;
    private boolean populated;

    /**
     * Copy constructor.
     * @param dup Chart to copy.
     */
    public ElementChart(ElementChart dup) {
        // The picture part is copied first, then the chart's own fields.
        super(dup);
        assign(dup);
    }

    /**
     * Creates a chart from a picture.
     * @param dup Picture to convert to a chart.
     */
    public ElementChart(ElementPict dup) {
        // When made from a picture, the chart strings start null and populated starts false.
        super(dup);
    }

    @Override
    public Element copy(boolean structuralOnly) {
        return new ElementChart(this);
    }

    /**
     * The two strings are shared with src, not duplicated.
     */
    public void assign(ElementChart src) {
        xmlDocument = src.xmlDocument;
        xmlChart = src.xmlChart;
        populated = src.populated;
    }

    @Override
    public int getTypeCode() {
        return 32;
    }

    public String getDocument() {
        return xmlDocument;
    }

    public void setDocument(String document) {
        xmlDocument = document;
    }

    public String getChart() {
        return xmlChart;
    }

    public void setChart(String chart) {
        xmlChart = chart;
    }

    public boolean isPopulated() {
        return populated;
    }

    public void setPopulated(boolean populated) {
        this.populated = populated;
    }
}
