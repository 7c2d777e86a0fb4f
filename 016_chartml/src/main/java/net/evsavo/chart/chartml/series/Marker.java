/*
 * Reads the c:marker settings of a chart series or of one c:dPt data point, and for a series also
 * gathers a per-point Marker for each c:dPt child. The same constructor serves both levels: a dPt
 * parent records its c:idx, while any other parent recurses into its dPt children, so nesting
 * stops after one level. getDataPoint and hasMarker consult that per-point list, and getSymbolCode
 * maps the symbol name to a numeric code.
 */
package net.evsavo.chart.chartml.series;

import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.chart.chartml.DrawingNamespaces;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.drawingml.shape.ShapeProps;

/**
 * markers used for a chart entity, such as linechart
 */
public class Marker {
    /**
     * Null when there is no c:marker or no c:symbol.
     */
    private String symbol;
    private String pictureId;
    /**
     * 5 when c:marker lacks c:size, and 0 when there is no c:marker at all.
     */
    private int size;
    private ShapeProps shapeProps;
    /**
     * 0 unless read from a dPt's c:idx, so a dPt without idx matches index 0.
     */
    private int index;
    /**
     * Null for dPt markers and for a series with no c:dPt children.
     */
    private ArrayList<Marker> dataPoints;

    public Marker(XmlNode ndParent){
        XmlElement ndMarker = (XmlElement) ndParent.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
        if (ndMarker != null) {
            XmlElement ndSymbol = (XmlElement) ndMarker.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
            if (ndSymbol != null) {
                symbol = ndSymbol.getAttribute("val");
                // A picture id is read only for the "picture" symbol, from r:embed on
                // c:spPr/a:blipFill/a:blip.
                if ("picture".equals(symbol)) {
                    XmlElement ndRId = (XmlElement) ndMarker.selectNodeWithContext(DrawingNamespaces.NAMESPACES, "c:spPr/a:blipFill/a:blip");
                    if ((ndRId != null) && ndRId.hasNamespacedAttribute("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"))
                        pictureId = ndRId.getNamespacedAttribute("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                }
            }
            XmlElement ndSize = (XmlElement) ndMarker.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:size");
            if (ndSize != null) {
                // parseInt throws NumberFormatException on a non-numeric val.
                size = Integer.parseInt(ndSize.getAttribute("val"));
            } else
                size = 5;
            XmlElement ndSpPr = (XmlElement) ndMarker.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (ndSpPr != null)
                shapeProps = ShapeProps.createFromXml(ndSpPr.getXml(), ShapeProps.class);
        }

        if("dPt".equals(ndParent.getName())){
            XmlElement ndIdx = (XmlElement) ndParent.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
            if(ndIdx!=null&&ndIdx.hasAttribute("val"))
                index=Integer.valueOf(ndIdx.getAttribute("val"));
        }
        else
        {
            XmlNodeList list = ndParent.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt");
            if(list!=null&&list.size() != 0)
            {
                dataPoints=new ArrayList<Marker>();
                Iterator<XmlNode> it = list.iterator();
                while(it.hasNext()) {
                    XmlNode ndDPt = it.next();
                    Marker props = new Marker(ndDPt);
                    // A later dPt with the same idx replaces the earlier entry in place; idx 3, 5,
                    // 3 leaves two entries, with the second idx-3 marker at position 0.
                    int pos = indexOfDataPoint(props.index);
                    if(pos>=0)
                        dataPoints.set(pos, props);
                    else
                        dataPoints.add(props);
                }
            }
        }
    }

    public boolean hasMarker(){
        // && binds tighter than ||, so per-point markers alone make this true even when the series
        // symbol is "none" or absent.
        return symbol!=null&&!"none".equals(symbol) || dataPoints!=null&&dataPoints.size()>0;
    }

    public String getSymbol(){
        return symbol;
    }

    public String getPictureId(){
        return pictureId;
    }

    public int getSize(){
        return size;
    }

    public ShapeProps getShapeProps(){
        return shapeProps;
    }

    public int getIndex(){
        return index;
    }

    public Marker getDataPoint(int index)
    {
        // Returns null when no dPt has that index or the series has no dPt list.
        int pos = indexOfDataPoint(index);
        if(pos>=0)
            return dataPoints.get(pos);
        return null;
    }

    /**
     * Linear search by idx; returns -1 when dataPoints is null.
     */
    private int indexOfDataPoint(int index)
    {
        if(dataPoints!=null)
            for(int i=0;i<dataPoints.size();i++)
                if(dataPoints.get(i).index==index)
                    return i;
        return -1;
    }

    public int getSymbolCode(){
        // symbol must be non-null, since a switch on a null String throws NullPointerException.
        // Several names share a code ("x" and "star" give 9, "circle" and "dot" give 7), "auto"
        // gives 1 and any unlisted name gives -1.
        switch(symbol){
            case "diamond":return 2;
            case "square":return 1;
            case "triangle":return 3;
            case "x":return 9;
            case "star":return 9;
            case "dash":return 6;
            case "circle":return 7;
            case "dot":return 7;
            case "plus":return 8;
            case "auto":Checks.trap();return 1;
        }
        Checks.trap();
        return -1;
    }
}
