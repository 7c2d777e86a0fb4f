package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

/**
 * Style for a chart shape.
 */
public class ChartShape extends ModifiedColorProperty
{
	public ChartShape() {}

	/**
	 * All state lives in ModifiedColorProperty; this class adds none.
	 */
	public ChartShape(ChartShape source)
	{
		super(source);
	}
}
