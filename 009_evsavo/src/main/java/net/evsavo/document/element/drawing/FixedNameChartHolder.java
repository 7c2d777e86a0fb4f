/*
 * Final holder pairing a name, set only in the constructor, with one settable chart property;
 * unlike NamedChartHolder it offers no copy constructor.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.chart.ModifiedColorProperty;

public final class FixedNameChartHolder implements ChartSource {
	private ModifiedColorProperty chart;

	private String name;

	public FixedNameChartHolder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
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
