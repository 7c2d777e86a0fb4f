/*
 * Holds a name fixed at construction and one chart property, and its copy constructor keeps the
 * name and builds a new chart of the same runtime class by reflection.
 */
package net.evsavo.document.element.drawing;

import java.lang.reflect.Constructor;

import net.evsavo.chart.ModifiedColorProperty;

public class NamedChartHolder implements ChartSource {
	private ModifiedColorProperty chart;

	private String name;

	public NamedChartHolder(String name) {
		this.name = name;
	}

	NamedChartHolder(NamedChartHolder other) {
		name = other.name;
		chart = copyChart(other.chart);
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

	// copies the chart through the copy constructor of its own class
	private ModifiedColorProperty copyChart(ModifiedColorProperty prop) {
		if (prop != null) {
			try {
				// Needs a public constructor whose parameter is exactly the runtime class, as
				// ChartCopy(ChartCopy); if none exists or construction throws, an AssertionError
				// follows.
				Constructor<?> constructor = prop.getClass().getConstructor(prop.getClass());
				return (ModifiedColorProperty)(constructor.newInstance(prop));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		} else
			return null;
	}
}
