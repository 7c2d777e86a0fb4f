/*
 * Times, to the second, how long dom4j takes to parse one XML file and then evaluate one XPath
 * against it, printing JVM memory use before and after. Both arguments are required, and the XPath
 * result is printed as text at the end.
 */
package net.evsavo.tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;

import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Measures the time and memory used to read an XML file in to dom4j and evaluate an XPath on it.
 */
public class XmlPerf
{
    public static void main(String args[]) throws Exception
    {
        if (args.length != 2)
        {
            System.out.println("usage: XmlPerf xml_file xpath");
            return;
        }

        Runtime rt = Runtime.getRuntime();
        // Dividing by 1000 gives thousands of bytes, not 1024-byte units; no garbage collection is
        // requested, so used memory also counts objects not yet reclaimed.
        System.out.println("used memory = " + ((rt.totalMemory() - rt.freeMemory()) / 1000) + "k");
        System.out.println("total memory = " + ((rt.totalMemory()) / 1000) + "K");

        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        System.out.println("Reading file " + args[0] + " in to dom4j");
        System.out.println("time: " + tf.format(new Date()));
        SAXReader reader = new SAXReader();
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Node doc = reader.read(new BufferedInputStream(new FileInputStream(args[0])));
        System.out.println("calling valueOf( " + args[1] + " )");
        System.out.println("file read - time: " + tf.format(new Date()));
        // valueOf returns the XPath result as a string, so node sets and numbers are reduced to
        // their text form.
        Object val = doc.valueOf(args[1]);
        System.out.println("value retrieved - time: " + tf.format(new Date()));

        rt = Runtime.getRuntime();
        System.out.println("used memory = " + ((rt.totalMemory() - rt.freeMemory()) / 1000) + "k");
        System.out.println("total memory = " + ((rt.totalMemory()) / 1000) + "K");
        System.out.println("value = " + val);
        System.out.println("all done");
    }
}
