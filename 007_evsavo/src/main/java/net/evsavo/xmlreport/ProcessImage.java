package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.format.image.ImageOutputBuilder;
import net.evsavo.util.LicenseException;

/**
 * Image report. Each page is kept as a byte array in pages rather than written to a stream, which
 * is why duplicate(OutputStream) is not supported.
 */
public class ProcessImage extends ProcessGraphics2D
	{
	List<byte[]> pages = new ArrayList<byte[]>();
	private int imageFormat;
	private int dpi;

	/**
	 * Loads a Java Images object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessImage(InputStream template, int imageFormat, int dpi)
		throws LicenseException, SetupException
		{
		super(template);

		// The format must be a key of ImageOutputBuilder.FORMAT_NAMES. The dpi value is stored
		// without a check.
		if (ImageOutputBuilder.FORMAT_NAMES.get(imageFormat) == null)
			{
			throw new IllegalArgumentException("Must set an image format of bmp, gif, jpg, png, or tif");
			}

		this.imageFormat = imageFormat;
		this.dpi = dpi;
		}

	/**
	 * Loads a Java Images object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessImage(InputStream template, int imageFormat)
		throws LicenseException, SetupException
		{
		super(template);

		// Only the two formats named in the message are accepted here, and dpi stays 0.
		if ((imageFormat != 12) && (imageFormat != 10))
			throw new IllegalArgumentException("Must set an image format of eps or svg");

		this.imageFormat = imageFormat;
		}

	/**
	 * Not supported for images as the report is written to a list of pages.
	 */
	public ProcessReportAPIBase duplicate(java.io.OutputStream out)
		throws AlreadyProcessedException, LicenseException, net.evsavo.xmlreport.SetupException
		{
		throw new UnsupportedOperationException("Unsupported for images as this writes an array of page objects, not a single output stream.");
		}

	/**
	 * Returns the output image format.
	 */
	public int getImageFormat()
		{
		return imageFormat;
		}

	/**
	 * Returns the DPI used.
	 */
	public int getDpi()
		{
		return dpi;
		}

	/**
	 * Return the pages.
	 */
	public List<byte[]> getPages()
		{
		// This is the live list, not a copy.
		return pages;
		}

	public int getReportType()
		{
		return 13;
		}

	public String getReportTypeString()
		{
		return "image";
		}

	/**
	 * Image output is always split by page.
	 */
	public boolean isPageBasedReport()
		{
		return true;
		}

	// Set the embedded data mode.
	public void setEmbededDataMode(int mode)
		{
		if ((mode & 0x10) != 0)
			throw new IllegalArgumentException("the IMAGE format does not support embedded data");
		}
	}
