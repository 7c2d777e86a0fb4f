/*
 * Growable list of ValueQuad entries, read back by zero-based position.
 */
package net.evsavo.chart.chartdirector;

import java.util.ArrayList;

public class ValueQuadList {

	private ArrayList quads;
	
	public ValueQuadList() {
		quads = new ArrayList();
	}
	
	public ValueQuad get(int i) {
		return (ValueQuad)quads.get(i);
	}
	
	public void add(ValueQuad pair) {
		quads.add(pair);
	}
}
