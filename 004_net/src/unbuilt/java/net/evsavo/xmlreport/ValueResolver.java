package net.evsavo.xmlreport;

import java.io.IOException;

// Callback used by elements to compute values while building a report.
public interface ValueResolver {
    /**
     * All three callbacks are implemented by the caller; only lookup is declared without
     * IOException.
     */
    TextMetrics createValue(String text, String fontFamily, float containerWidth, int style) throws IOException;

    float computeFloat(String text, float runningPageNumber, int pageNum, String defaultDatasource) throws IOException;

    ReportRenderer lookup(String strXSLID);
}
