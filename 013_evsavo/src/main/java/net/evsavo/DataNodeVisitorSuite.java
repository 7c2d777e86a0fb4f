/*
 * Runs the JUnit Jupiter tests under package net.evsavo, except those tagged xsnv, with the
 * data.processor property naming the DataNodeVisitor class.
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
@ExcludeTags({"xsnv"})
public class DataNodeVisitorSuite {
    // BeforeSuite runs this once before any selected test, so every test sees the property.
    @BeforeSuite
    public static void configureDataProcessor() {
        System.setProperty("data.processor", "net.evsavo.report.data.DataNodeVisitor");
    }
}
