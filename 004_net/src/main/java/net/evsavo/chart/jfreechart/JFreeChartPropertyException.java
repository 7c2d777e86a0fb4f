/*
 * Checked exception that carries a text message; get_Message simply returns getMessage.
 */
package net.evsavo.chart.jfreechart;

public class JFreeChartPropertyException extends Exception {
    public JFreeChartPropertyException(String s) {
        super(s);
    }

    public String get_Message() {
        return getMessage();
    }
}
