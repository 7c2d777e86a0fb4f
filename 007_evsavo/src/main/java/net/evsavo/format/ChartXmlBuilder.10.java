package net.evsavo.format;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.env.Diagnostics;

public class ChartXmlBuilder {

	public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";

	public static void main(String[] args) throws Exception {
		Diagnostics.setEnabled(true);

		if (args.length != 2) {
			System.out.println ("usage: xml_in xml_out");
			return;
			}

		BufferedReader xmlIn = new BufferedReader(new FileReader(args[0]));
		// read it all in to one string
		StringBuffer buf = new StringBuffer();
		// readLine strips each line terminator and the platform separator is appended instead, so
		// the output uses this platform's line endings.
		String line, ls = System.getProperty("line.separator");
		while ((line = xmlIn.readLine()) != null) {
			buf.append(new String(line.getBytes(),"UTF-8"));
			buf.append(ls);
		}
		String xmlString = buf.toString();
		ChartDataSet chartData = new SampleChartDataSet("column:clustered");
		String xmlOut = buildChartXml(xmlString, null, chartData, 14);

		// "UTF8" is Java's alias for UTF-8, so the output encoding does not depend on the platform
		// default.
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1]), "UTF8"));
		out.write(xmlOut);
		out.close();
	}

}
