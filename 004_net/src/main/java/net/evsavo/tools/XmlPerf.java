/*
 * Times and measures memory for loading an XML file into a dom4j document and evaluating one XPath
 * expression against it. It prints wall-clock times between steps and the used and total heap
 * before and after, with memory given as bytes divided by 1000.
 */
package net.evsavo.tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;

public class XmlPerf
{
	static public void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.out.println("usage: XmlPerf xml_file xpath");
			return;
		}

		Runtime rt = Runtime.getRuntime();
		System.out.println("used memory = "+ ((rt.totalMemory() - rt.freeMemory()) / 1000) +"k");
		System.out.println("total memory = "+ (rt.totalMemory() / 1000) +"K");
		DateFormat time_format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		System.out.println("Reading file "+ args[0] +" in to dom4j");
		System.out.println("time: "+ time_format.format(new java.util.Date()));
		org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Parameter entities are turned off too, before reading, so neither kind is fetched during
		// the parse.
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		org.dom4j.Document doc = reader.read(new BufferedInputStream(new FileInputStream(args[0])));
		System.out.println("calling valueOf( "+ args[1] +" )");
		System.out.println("file read - time: "+ time_format.format(new java.util.Date()));

		// valueOf evaluates the XPath and returns its string value; this is the step timed between
		// the two printed times.
		String val = doc.valueOf(args[1]);
		System.out.println("value retrieved - time: "+ time_format.format(new java.util.Date()));
		rt = Runtime.getRuntime();
		System.out.println("used memory = "+ ((rt.totalMemory() - rt.freeMemory()) / 1000) +"k");
		System.out.println("total memory = "+ (rt.totalMemory() / 1000) +"K");
		System.out.println("value = "+ val);
		System.out.println("all done");
	}
}
