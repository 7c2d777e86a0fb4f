/*
 * Binds shape visual properties from XML, such as the outline and effect list, and keeps an array
 * of extra ShapeProps overrides that add() grows one parsed element at a time.
 */
package net.evsavo.format.drawingml.shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.color.Effect;

/**
 * This class defines the visual shape properties that can be applied to a shape.
 *
 */
@XmlRootElement(name = "spPr")
public class ShapeProps extends FillableProperty {
    private ShapeProps[] pieChartOverride;

    @XmlElement(name = "ln") private OutlineProps outlineProps;

    // Effects add to the colour fill. Alpha, for example.
    @XmlElement(name = "effectLst")
    public List<Effect> effects;

    public boolean isFillSet() {
        return getFill() == null;
    }

    public OutlineProps getOutlineProps() {
        return outlineProps;
    }

    public void setPieChartOverride(ShapeProps[] overrides) {
        pieChartOverride = overrides;
    }

    public ShapeProps[] getPieChartOverride() {
        return pieChartOverride;
    }

    /**
     * Each call copies the current array into a list, appends the newly parsed entry and stores a
     * new array, so entries keep call order and an array fetched earlier from getPieChartOverride
     * does not gain the new entry.
     */
    public void add(XmlElement2 xmlElement) {
        List<ShapeProps> list;
        if(pieChartOverride != null)
            list = new ArrayList<ShapeProps>(Arrays.asList(pieChartOverride));
        else
            list = new ArrayList<ShapeProps>();

        ShapeProps shp = createFromXml(xmlElement.toXml(), ShapeProps.class);
        list.add(shp);

        setPieChartOverride(list.toArray(new ShapeProps[list.size()]));
    }
}
