package net.evsavo.chart.jfreechart;

import org.jfree.chart.renderer.category.BarRenderer3D;

/**
 * 3D bar renderer used for cylinder bar charts.
 *
 */
public class CylinderBarRenderer extends BarRenderer3D {

}
