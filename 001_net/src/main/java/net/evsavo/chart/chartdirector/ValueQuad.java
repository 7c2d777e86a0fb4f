/*
 * Immutable holder for four untyped values, set once in the constructor and read back through one
 * getter per slot.
 */
package net.evsavo.chart.chartdirector;

public class ValueQuad {

	private Object first;
	private Object second;
	private Object third;
	private Object fourth;
	
	public ValueQuad(Object first, Object second, Object third, Object fourth) {
	    this.first = first;
	    this.second = second;
	    this.third = third;
	    this.fourth = fourth;
	}
	
	public Object getFirst() { return first; }
	
	public Object getSecond() { return second; }
	
	public Object getThird() { return third; }	

	public Object getFourth() { return fourth; }	
	
}
