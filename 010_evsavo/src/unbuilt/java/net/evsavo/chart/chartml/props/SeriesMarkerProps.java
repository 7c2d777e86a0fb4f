/*
 * Parses a c:marker from a series (c:ser) or a data point (c:dPt) into symbol, size, picture
 * relationship id and shape properties. A series instance also builds one instance per c:dPt
 * child, so the tree is two levels deep: data-point instances never look for further c:dPt
 * children. LineChartProps uses getDataPoint and isVisible when it picks the marker for a given
 * point.
 */
package net.evsavo.chart.chartml.props;

import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.chart.chartml.Namespaces;
import net.evsavo.env.Assertions;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TextBody;
import net.evsavo.format.drawingml.shape.ShapeProps;

/**
 * Describes series-specific properties for exposing the marker of a data point in a line chart.
 * Can also apply to data points belonging to a series
 */
public class SeriesMarkerProps {

    private String symbol; //with "picture" the marker is a picture from a blip

    private String pictureRelId;

    private int size;

    private ShapeProps shapeProps;

    //for data points only
    private int index;

    private ArrayList<SeriesMarkerProps> dataPointProps;

    /**
     * Constructor for Series Marker
     *
     * @param ndParent
     */
    public SeriesMarkerProps(TextBody ndParent) {
        // Only a c:marker that is a direct child of the parent is used.
        TextBody ndMarker = (TextBody)ndParent.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
        if (ndMarker != null) {
            TextBody ndSymbol = (TextBody)ndMarker.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:symbol");
            if (ndSymbol != null) {
                // The symbol stays null when c:marker has no c:symbol. A "picture" symbol also
                // reads the r:embed id of the blip under the marker's c:spPr, which stays null if
                // the blip or the attribute is missing.
                symbol = ndSymbol.getAttribute("val");
                if ("picture".equals(symbol)) {
                    TextBody ndRId = (TextBody)ndMarker.evaluate(Namespaces.DRAWING_ML,"c:spPr/a:blipFill/a:blip");
                    if (ndRId != null && ndRId.hasAttribute("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
                        pictureRelId = ndRId.getAttribute("r:embed","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                    }
                }
            }
            TextBody ndSize  = (TextBody)ndMarker.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:size");
            if (ndSize != null) {
                // A present c:size is parsed with Integer.parseInt; a missing one gives 5, which
                // differs from the size 6 used when there is no c:marker at all.
                size = Integer.parseInt(ndSize.getAttribute("val"));
            } else {
                size = 5;
            }
            TextBody ndSpPr = (TextBody)ndMarker.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:spPr");
            if (ndSpPr != null) {
                shapeProps = ShapeProps.createFromXml(ndSpPr.getXml(), ShapeProps.class);
            }
        } else { //default symbol and size
            symbol = "diamond";
            size   = 6;
        }

        // Data-point instances record their c:idx (0 if it is absent, the int default) so
        // getDataPoint can match them; series instances collect their c:dPt children instead and
        // leave index at 0.
        if ("dPt".equals(ndParent.getLocalName())) { //this is a data point spec
            TextBody ndIdx = (TextBody)ndParent.selectSingleNode("c","http://schemas.openxmlformats.org/drawingml/2006/chart","c:idx");
            if (ndIdx != null && ndIdx.hasAttribute("val")) {
                index = Integer.valueOf(ndIdx.getAttribute("val"));
            }
        }
        else { //not a data point spec, maybe there are overrides
            NodeList list = ndParent.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt");
            if (list == null || list.getLength() == 0) {
                return;
            }
            dataPointProps = new ArrayList<>();
            Iterator<TextBody> it = list.iterator();
            while (it.hasNext()) {
                TextBody ndDPt = it.next();
                SeriesMarkerProps props = new SeriesMarkerProps(ndDPt);
                dataPointProps.add(props);
            }
        }
    }

    public boolean isVisible() {
        // A series whose symbol is "none" still counts as visible when it has data-point
        // overrides, so LineChartProps returns it as the fallback for points without an override.
        return ((symbol != null && !"none".equals(symbol)) || (dataPointProps != null && dataPointProps.size()>0));
    }

    public String getSymbol() {
        return symbol;
    }

    public String getPictureRelId() {
        return pictureRelId;
    }

    public int getSize() {
        return size;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Searches from the end, so when several c:dPt share an idx the last one in document order
     * wins; returns null when there are no overrides or none matches.
     */
    public SeriesMarkerProps getDataPoint(int index) {
        if (dataPointProps != null) {
            for (int i = dataPointProps.size() - 1; i >= 0; i--) {
                SeriesMarkerProps props = dataPointProps.get(i);
                if (props != null && props.index == index) {
                    return props;
                }
            }
        }
        return null;
    }

    /**
     * Maps the symbol name to an integer code by exact string match. "circle" and "dot" share one
     * code, "star" and "x" share another, and "auto" and "square" share a third; unlisted names
     * fall to the default and return -1.
     */
    public int getSymbolType() {
        switch(symbol) {
            case ("auto"): {
                Assertions.trap();
                return 1;
            }
            case ("circle"): {
                return 7;
            }
            case ("dash"): {
                return 6;
            }
            case ("diamond"): {
                return 2;
            }
            case ("dot"): {
                return 7;
            }
            case ("plus"): {
                return 8;
            }
            case ("square"): {
                return 1;
            }
            case ("star"): {
                return 9;
            }
            case ("triangle"): {
                return 3;
            }
            case ("x"): {
                return 9;
            }
            default: {
                Assertions.trap();
                return -1;
            }
        }
    }
}
