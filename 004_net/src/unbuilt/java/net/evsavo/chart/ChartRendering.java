package net.evsavo.chart;

/**
 * An arbitrary object used by a specific chart rendering engine.
 *
 */
public interface ChartRendering
{
}
