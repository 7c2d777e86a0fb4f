package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Processing of a PowerPoint (pptx) template.
 * PowerPoint specific methods in here, generic ones are in the base class.
 */
public class ProcessPptx extends OpenXmlReport implements ProcessPptxAPI {

	/**
	 * Create a ProcessPptx engine.
	 * 
	 * @param template
	 *            stream to read the template from
	 * @throws LicenseException
	 */
    public ProcessPptx(InputStream template) throws LicenseException, SetupException {
        // All PowerPoint behaviour comes from OpenXmlReport; this class only adds duplication and
        // the report type.
        super(template);
    }

    /**
	 * Create a ProcessPptx engine.
	 * 
	 * @param template
	 *            stream to read the template from
	 * @param outputStream
	 *            stream to send output to
	 * @throws LicenseException
	 */
    public ProcessPptx(InputStream template, OutputStream outputStream) throws LicenseException, SetupException {
        super(template, outputStream);
    }

	/**
	 * Create a ProcessPptx engine.
	 * 
	 * @param template
	 *            stream to read the template from
	 * @param datasourceStream
	 *            stream to read the datasource from
	 * @param outputStream
	 *            stream to send output to
	 * @throws LicenseException
	 */
    public ProcessPptx(InputStream template, InputStream datasourceStream, OutputStream outputStream) throws DataConnectionException, LicenseException, SetupException {
        super(template, datasourceStream, outputStream);
    }
    /**
	 * Duplicate a ProcessPptx engine. This allows you to process multiple
	 * outputs with the same template without loosing setting or paying the
	 * penalty of parsing the pptx file more than once.
	 * 
	 * @param orig
	 *            engine to duplicate
	 * @param outputStream
	 *            output stream
	 * @throws LicenseException
	 */
    private ProcessPptx(ProcessPptx orig, OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // Reuses orig's parsed template through the base copy. Per the base contract, this fails
        // once orig has been processed.
        super(orig, outputStream);
    }


	/* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessReportAPIBase#duplicate(java.io.OutputStream)
	 */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
		// Each duplicate needs its own output stream.
		return new ProcessPptx(this, outputStream);
	}

	/* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessReportAPI#getReportType()
	 */
	@Override
	public int getReportType() {
		return TYP_PPTX;
	}

}
