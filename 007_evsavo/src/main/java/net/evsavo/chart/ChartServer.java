package net.evsavo.chart;

/**
 * The chart server: its commands come from the chart provider (ChartProvider.createCommand(String)).
 */
public class ChartServer {

    /**
     * A command that the chart server runs.
     */
    public interface ChartCommand {
    }
}
