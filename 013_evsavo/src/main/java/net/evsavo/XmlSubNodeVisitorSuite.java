/*
 * Runs the JUnit Jupiter tests under package net.evsavo, except those tagged tp2, with the
 * data.processor property naming the XmlSubNodeVisitor class.
 */
package net.evsavo;

import org.junit.platform.suite.api.BeforeSuite;
import org.junit.platform.suite.api.ExcludeTags;
import org.junit.platform.suite.api.IncludeEngines;
import org.junit.platform.suite.api.SelectPackages;
import org.junit.platform.suite.api.Suite;

@Suite
@SelectPackages("net.evsavo")
@IncludeEngines({"junit-jupiter"})
@ExcludeTags({"tp2"})
public class XmlSubNodeVisitorSuite {
    // Set once before any test; this JVM-wide value replaces whatever another suite set before.
    @BeforeSuite
    public static void configureDataProcessor() {
        System.setProperty("data.processor", "net.evsavo.xmlreport.XmlSubNodeVisitor");
    }
}
