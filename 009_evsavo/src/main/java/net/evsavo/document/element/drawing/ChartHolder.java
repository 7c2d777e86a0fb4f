/*
 * Holds at most one chart property for ChartSource, and hasChart reports whether it is set.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

public class ChartHolder implements ChartSource {
	private ModifiedColorProperty chart;

	public ChartHolder() {
	}

	public ChartHolder(ChartHolder other) {
		// Shares the same chart object with other instead of building a new one.
		chart = other.chart;
	}

	@Override
	public boolean hasChart() {
		return chart != null;
	}

	@Override
	public ModifiedColorProperty getChart() {
		return chart;
	}

	@Override
	public void setChart(ModifiedColorProperty chart) {
		this.chart = chart;
	}
}
