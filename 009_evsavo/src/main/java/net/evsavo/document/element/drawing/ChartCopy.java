/*
 * Adds to ModifiedColorProperty only an empty constructor and a copy constructor.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

public class ChartCopy extends ModifiedColorProperty {
	public ChartCopy() {
	}

	public ChartCopy(ChartCopy other) {
		super(other);
	}
}
