/*
 * Declares two types with no fields or methods: an outer class and a static nested class.
 */
package net.evsavo.chart;

public class ChartStyles {

	public static class StyleThumbnailSet {
	}

}
