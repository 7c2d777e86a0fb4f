/*
 * Engine that reports whether it handles a process report, then builds it from a template stream
 * into a destination stream.
 */
package net.evsavo.format;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.EvsavoException;
import net.evsavo.xmlreport.ProcessReport;

public interface IOutputBuilderEngine {
    boolean canBuild(ProcessReport processReport);

    void buildReport(ProcessReport processReport, InputStream template, OutputStream destination) throws EvsavoException;
}
