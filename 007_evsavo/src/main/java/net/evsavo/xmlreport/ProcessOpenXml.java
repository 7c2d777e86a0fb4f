package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Base report for the Open XML formats.
 */

public abstract class ProcessOpenXml extends ProcessReport implements ProcessOpenXmlAPI
	{
	// Action to take with metadata
	private int copyMetadata = 1;
	// Write charts as Open XML charts (as opposed to images)
	private boolean chartsAsCharts = true;
	// Causes Excel to recalculate the formulas on open
	private boolean recalculateOnOpen = false;
	// Copies the shapes from auxiliary templates
	private boolean copyShapes = true;
	// Copies the 'drawings' from the auxiliary template to the report as well as the shapes in the drawings
	private boolean copyDrawings = true;

	/**
	 * Builds a Docx object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @param report   the output stream - the DOCX is written here.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessOpenXml(InputStream template, OutputStream report)
		throws LicenseException, SetupException
		{
		super(template, report);

		// Reads the openxml.* properties, which overwrite the field defaults.
		canUseExternalBuilder();
		}

	/**
	 * Loads a Docx object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessOpenXml(InputStream template)
		throws LicenseException, SetupException
		{
		super(template);
		canUseExternalBuilder();
		}

	/**
	 * Builds a openxml report from a data source. The DataSource is used as the data source for the report (replacing
	 * any database connection parameters in the template (rpt)).
	 *
	 * @param xmlData  the file name or URL containing the data (xml to bind with the template).
	 * @param template the file name or URL containing the template (rpt).
	 * @param report   the output stream - the DOCX is written here.
	 * @throws IllegalArgumentException if the ioXml=true and any of the following: the db.* properties are set,
	 *                                  inputData is not null, the datamode is set to separate or embeded.
	 * @throws net.evsavo.env.DataConnectionException
	 *                                  if error opening file.
	 * @throws net.evsavo.util.LicenseException
	 *                                  if the current user is not authorized to generate
	 *                                  reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                                  if cannot setup environment to run a report.
	 */
	public ProcessOpenXml(InputStream xmlData, InputStream template, OutputStream report)
		throws DataConnectionException, LicenseException, SetupException
		{
		super(xmlData, template, report);
		canUseExternalBuilder();
		}

	/**
	 * Initializes the instance - to duplicate an existing and already processed report.
	 *
	 * @param src the report to duplicate.
	 */
	protected ProcessOpenXml(ProcessOpenXml src, OutputStream out)
		throws AlreadyProcessedException, LicenseException, SetupException
		{
		// Carries over the metadata, chart, recalculation, shape and drawing settings from src. The
		// properties are not read again.
		super(src, out);

		copyMetadata = src.copyMetadata;
		chartsAsCharts = src.chartsAsCharts;
		recalculateOnOpen = src.recalculateOnOpen;
		copyShapes = src.copyShapes;
		copyDrawings = src.copyDrawings;
		}

	/**
	 * Initializes the instance - to duplicate an existing and already processed report.
	 *
	 * @param src the report to duplicate.
	 */
	protected ProcessOpenXml(ProcessReport src)
		throws AlreadyProcessedException, LicenseException, SetupException
		{
		super(src, null);
		// src may be any report type. The Open XML settings are copied only from another
		// ProcessOpenXml; otherwise they keep their initial values.
		if (src instanceof ProcessOpenXml)
			{
			ProcessOpenXml procXml = ((ProcessOpenXml) src);
			copyMetadata = procXml.copyMetadata;
			chartsAsCharts = procXml.chartsAsCharts;
			recalculateOnOpen = procXml.recalculateOnOpen;
			copyShapes = procXml.copyShapes;
			copyDrawings = procXml.copyDrawings;
			}
		}

	/**
	 * This needs to be called ONLY by the constructor.
	 */
	private void canUseExternalBuilder()
		{
		// Must only run during construction, since it would overwrite values set through the
		// setters. Missing or empty properties keep the defaults. A non-numeric copy-metadata
		// throws NumberFormatException out of the constructor.
		String str = EvsavoReports.getProperty("openxml.copy-metadata");
		if ((str != null) && (str.length() > 0))
			copyMetadata = Integer.parseInt(str);

		str = EvsavoReports.getProperty("openxml.recalculate");
		if ((str != null) && (str.length() > 0))
			recalculateOnOpen = str.toLowerCase().trim().equals("true");

		str = EvsavoReports.getProperty("openxml.write-chart-as-chart");
		if ((str != null) && (str.length() > 0))
			chartsAsCharts = str.toLowerCase().trim().equals("true");

		str = EvsavoReports.getProperty("openxml.copy-shapes");
		if ((str != null) && (str.length() > 0))
			copyShapes = str.toLowerCase().trim().equals("true");

		str = EvsavoReports.getProperty("openxml.copy-drawings");
		if ((str != null) && (str.length() > 0))
			copyDrawings = str.toLowerCase().trim().equals("true");
		}

	/**
	 * Get metadata copy type.
	 */
	public int getCopyMetadata()
		{
		return copyMetadata;
		}

	/**
	 * Set metadata copy type.
	 */
	public void setCopyMetadata(int copy)
		{
		copyMetadata = copy;
		}

	/**
	 * Get constant to determine whether to keep all drawings from auxiliary template
	 */
	public boolean isCopyDrawings()
		{
		return copyDrawings;
		}

	/**
	 * Set constant to determine whether to keep all drawings from auxiliary template
	 */
	public void setCopyDrawings(boolean copyDrawings)
		{
		this.copyDrawings = copyDrawings;
		}

	/**
	 * Get constant to determine whether to keep the shape data from auxiliary templates
	 */
	public boolean isCopyShapes()
		{
		return copyShapes;
		}

	/**
	 * Set constant to determine whether to keep the shape data from auxiliary templates
	 */
	public void setCopyShapes(boolean copyShapes)
		{
		this.copyShapes = copyShapes;
		}

	/**
	 * Get constant to determine whether to write charts using Open XML charts (as opposed to images)
	 */
	public boolean isChartsAsCharts()
		{
		return chartsAsCharts;
		}

	/**
	 * Set constant to determine whether to write charts using Open XML charts (as opposed to images)
	 */
	public void setChartsAsCharts(boolean writeAsChart)
		{
		chartsAsCharts = writeAsChart;
		}

	/**
	 * If true, the Excel formulas will be marked with the result and 'recalculate on load' flag, causing the formulas
	 * to be calculated again on load in Excel. This can be useful if you have a chain of formulas as that otherwise can
	 * give the incorrect results until you force a recalc in Excel.
	 */
	public boolean isRecalculateOnOpen()
		{
		return recalculateOnOpen;
		}

	public void setRecalculateOnOpen(boolean recalc)
		{
		recalculateOnOpen = recalc;
		}

	}
