package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * HTML report. The html.* properties are read when the object is built, and setters can change
 * them before process() is called. Output goes to one stream or, with split pages, to one
 * ByteArrayOutputStream per page.
 */
public class ProcessHtml extends ProcessReport implements ProcessHtmlAPI
	{
	/**
	 * setSpec keeps this in 1..10. process() rejects spec 1 with css and spec 6 without it, and
	 * isIE() treats 3, 4 and 5 alike.
	 */
	private int spec = 2;

	/**
	 * Range 1..4 is enforced by setCss. Going by process(), 1 is the no-css type. Type 3 needs a
	 * stream and a filename, and type 4 needs only a filename.
	 */
	private int cssType = 2;
	private String cssFilename = "";
	private OutputStream cssStream = null;

	// if true, will make a full file (<html>...</html)
	// if false, will just output the body contents (this allows multiple rpt processing per file)
	private boolean fullFile = true;

	// path for the image files (null if setImagePath was not called).
	private String filePath = null;

	/**
	 * Set by setImagePath with trailing separators removed. It stays null if setImagePath was not
	 * called or was given a null html path.
	 */
	private String htmlPath = null;

	// prefix to be added in front of the image names. Set to the empty string if setImagePath gets a null prefix.
	private String filePrefix = null;

	// if true will include headers/footers
	private boolean headersFooters = false;

	// if true will use the page size from the template
	private boolean useTemplatePageWidth = true;

	// if true will embed the images in the htm
	private boolean embedImages = true;

	// if true will write each page to its own stream
	private boolean splitPages = false;

	// list of images we need for output.
	private ArrayList imageNames = new ArrayList();

	/**
	 * Null unless split pages was on at construction or the caller supplied the list.
	 */
	private ArrayList<ByteArrayOutputStream> pages;

	private static Logger logger = Logger.getLogger(ProcessHtml.class);

	/**
	 * Loads a Html object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessHtml(InputStream template)
		throws LicenseException, SetupException
		{
		super(template);

		// This must run before the isSplitPages() test below, because splitPages only becomes true
		// from html.split_pages inside this call.
		canUseExternalBuilder();

		if (isSplitPages())
			pages = new ArrayList<ByteArrayOutputStream>();
		}

	/**
	 * Builds a Html object ready to process.
	 *
	 * @param template The file name or URL containing the template (rpt) file.
	 * @param report   the output stream - the Html is written here.
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessHtml(InputStream template, OutputStream report)
		throws LicenseException, SetupException
		{
		super(template, report);

		canUseExternalBuilder();

		if (isSplitPages())
			{
			// Split output goes to per-page streams, so a single report stream cannot also be
			// taken.
			if (report != null)
				throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
			pages = new ArrayList<ByteArrayOutputStream>();
			}
		}

	/**
	 * Creates a Html object using an ArrayList for the output. Use for pagination.
	 *
	 * @param template    template document (RPT).
	 * @param reportPages array of ByteArrayOutputStream, one per page (appends any missing).
	 * @throws net.evsavo.util.LicenseException
	 *                     if the current user is not authorized to generate reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                     if cannot setup environment to run a report.
	 */
	public ProcessHtml(InputStream template, ArrayList<ByteArrayOutputStream> reportPages)
		throws LicenseException, SetupException
		{
		super(template);
		canUseExternalBuilder();
		// The caller's list is kept as given, even when split pages is off. In that case
		// getPages() and getPagesByteArrays() still return null.
		pages = reportPages;
		}

	/**
	 * Builds a Html object an xml input document. The xml document (xmlData) is used in place of a datasource (and must
	 * be in the correct format to bind to the template (rpt)).
	 *
	 * @param xmlData  the file name or URL containing the data (xml to bind with the template).
	 * @param template the file name or URL containing the template (rpt).
	 * @param report   the output stream - the Html is written here.
	 * @throws IllegalArgumentException if the ioXml=true and any of the following: the db.* properties are set,
	 *                                  inputData is not null, the datamode is set to separate or embeded.
	 * @throws DataConnectionException  if error opening file.
	 * @throws net.evsavo.util.LicenseException
	 *                                  if the current user is not authorized to generate
	 *                                  reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                                  if cannot setup environment to run a report.
	 */
	public ProcessHtml(InputStream xmlData, InputStream template, OutputStream report)
		throws IllegalArgumentException, DataConnectionException, LicenseException, SetupException
		{
		super(xmlData, template, report);

		canUseExternalBuilder();

		if (isSplitPages())
			{
			if (report != null)
				throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
			pages = new ArrayList<ByteArrayOutputStream>();
			}
		}

	/**
	 * Builds an Html object an xml input document. The xml document (xmlData) is used in place of a datasource (and must
	 * be in the correct format to bind to the template (rpt)). Use for pagination.
	 *
	 * @param xmlData    the file name or URL containing the data (xml to bind with the template).
	 * @param template   the file name or URL containing the template (rpt).
	 * @param reportPages array of ByteArrayOutputStream, one per page (appends any missing).
	 * @throws IllegalArgumentException if the ioXml=true and any of the following: the db.* properties are set,
	 *                                  inputData is not null, the datamode is set to separate or embeded.
	 * @throws DataConnectionException  if error opening file.
	 * @throws net.evsavo.util.LicenseException
	 *                                  if the current user is not authorized to generate
	 *                                  reports.
	 * @throws net.evsavo.xmlreport.SetupException
	 *                                  if cannot setup environment to run a report.
	 */
	public ProcessHtml(InputStream xmlData, InputStream template, ArrayList<ByteArrayOutputStream> reportPages)
		throws DataConnectionException, LicenseException, SetupException
		{
		// No report stream is passed up. Output is meant for the page list held here.
		super(xmlData, template, null);

		canUseExternalBuilder();
		pages = reportPages;
		}

	/**
	 * Initializes the instance - to duplicate an existing and already processed report.
	 *
	 * @param src the report to duplicate.
	 */
	private ProcessHtml(ProcessHtml src, OutputStream out, OutputStream cssStream)
		throws AlreadyProcessedException, LicenseException, SetupException
		{
		super(src, out);
		spec = src.spec;

		cssType = src.cssType;
		cssFilename = src.cssFilename;
		this.cssStream = cssStream;

		fullFile = src.fullFile;
		filePath = src.filePath;
		htmlPath = src.htmlPath;
		filePrefix = src.filePrefix;
		headersFooters = src.headersFooters;
		useTemplatePageWidth = src.useTemplatePageWidth;
		embedImages = src.embedImages;
		splitPages = src.splitPages;
		Checks.assertTrue(src.imageNames.size() > 0);    //"addImageName(s) needs to be called for duplicate"
		// A new list holding the same image objects, so adding images to the duplicate leaves the
		// source list unchanged.
		imageNames = new ArrayList(src.imageNames);

		if (src.pages != null)
			pages = new ArrayList<ByteArrayOutputStream>(src.pages);
		}

	/**
	 * Makes a duplicate report (see the {@link net.evsavo.xmlreport.ProcessReportAPIBase#duplicate()})
	 * flavor without parameters for more details.
	 */
	public ProcessReportAPIBase duplicate(OutputStream out)
		throws AlreadyProcessedException, LicenseException, net.evsavo.xmlreport.SetupException
		{
		// The duplicate gets no css stream. The css type and filename are still copied from this
		// report.
		return new ProcessHtml(this, out, null);
		}

	/**
	 * Makes a duplicate report (see the {@link net.evsavo.xmlreport.ProcessReportAPIBase#duplicate()})
	 * flavor without parameters for more details.
	 */
	public ProcessHtmlAPI duplicate(OutputStream out, OutputStream cssStream)
		throws AlreadyProcessedException, LicenseException, net.evsavo.xmlreport.SetupException
		{
		return new ProcessHtml(this, out, cssStream);
		}

	/**
	 * Each property defaults to the current field value, so an absent property leaves the field as
	 * it is. A non-numeric html.html_type throws NumberFormatException, and one outside 1..10 is
	 * rejected by setSpec. For the boolean properties, anything other than "true" (any case) gives
	 * false.
	 */
	private void canUseExternalBuilder()
		{
		String str = EvsavoReports.getProperty("html.html_type", Integer.toString(spec));
		setSpec(Integer.parseInt(str));

		str = EvsavoReports.getProperty("html.full_file", Boolean.toString(fullFile));
		setFullFile(Boolean.valueOf(str).booleanValue());

		str = EvsavoReports.getProperty("html.embed_images", Boolean.toString(embedImages));
		setEmbedImages(Boolean.valueOf(str).booleanValue());

		str = EvsavoReports.getProperty("html.split_pages", Boolean.toString(splitPages));
		setSplitPages(Boolean.valueOf(str).booleanValue());
		}

	/**
	 * Runs a report template against the Datasource, creating a report in the OutputStream.
	 *
	 * @throws AlreadyProcessedException
	 *                               if this report has already been run.
	 * @throws DataSourceException   if the specified report tag cannot find the equivalent column in the datasource.
	 * @throws IOException           if there is an error with any of the input or output streams. Does NOT include if a
	 *                               tag has a stream reference and an exception happens reading that stream.
	 * @throws IllegalArgumentException
	 *                               if one of the parameters is invalid.
	 * @throws TemplateParseException
	 *                               if there is an error in the template (rpt file).
	 * @throws TagException          if a tag cannot execute with the context (incorrect/missing rptTag.putObject, ...)
	 *                               or an execution exception is propagated from the tag.
	 * @throws OutputLimitationException
	 *                               if this resource (format/feature) is not supported by the output builder.
	 */
	public void process()
		throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException,
		AlreadyProcessedException, DataSourceException, OutputLimitationException
		{
		// Checked here, not in the setters, so spec and css may be set in either order.
		if ((spec == 1) && (cssType != 1))
			throw new IllegalArgumentException("HTML_2 does not support css");
		if ((spec == 6) && (cssType == 1))
			throw new IllegalArgumentException("XHTML requires css");
		super.process();
		}

	// Set the embedded data mode.
	public void setEmbededDataMode(int mode)
		{
		// Only bit 0x10 is checked. Other modes are accepted and nothing is stored.
		if ((mode & 0x10) != 0)
			throw new IllegalArgumentException("the HTML format does not support embedded data");
		}

	public boolean isIE()
		{
		return ((spec == 3) || (spec == 4) ||
			(spec == 5));
		}

	public boolean isHeaders()
		{
		return headersFooters;
		}

	public boolean isPageBasedReport()
		{
		// Only split-pages output counts as page based.
		return splitPages;
		}

	public int getReportType()
		{
		return 3;
		}

	public String getReportTypeString()
		{
		return "html";
		}

	public void addImageName(HtmlImage img)
		{
		// backwards compatibility - use filename/path
		if (filePath != null)
			throw new IllegalArgumentException("setImagePath already called");

		imageNames.add(img);
		}

	public void addImageNames(ArrayList imgs)
		{
		if (filePath != null)
			throw new IllegalArgumentException("setImagePath already called");

		imageNames.addAll(imgs);
		}

	public void setImagePath(String file, String html, String prefix)
		{
		// Mirrors the check in addImageName(s).
		if (imageNames.size() > 0)
			throw new IllegalArgumentException("addImageName(s) already called");

		// A null file leaves filePath null, so addImageName(s) can still be called afterwards.
		filePath = (file == null) ? null : stripTrailingSeparators(file);
		htmlPath = (html == null) ? null : stripTrailingSeparators(html);
		// A null prefix becomes "", so callers can prepend it without a null check.
		filePrefix = (prefix == null) ? "" : prefix;
		}

	/**
	 * Removes trailing '/' and '\' but never index 0. For example, "img//" becomes "img", "/"
	 * stays "/", and "" stays "".
	 */
	private String stripTrailingSeparators(String path)
		{
		int ind = path.length() - 1;
		while ((ind > 0) && ((path.charAt(ind) == '/') || (path.charAt(ind) == '\\')))
			ind--;

		return path.substring(0, ind + 1);
		}

	public String getFilePath()
		{
		return filePath;
		}

	public String getHtmlPath()
		{
		return htmlPath;
		}

	public String getFilePrefix()
		{
		return filePrefix;
		}

	/**
	 * Gets list of names of images used in the report. Call before processing to get list of images to fill.
	 *
	 * @return a list of HtmlImage objects, representing each image to be filled in.
	 */
	public ArrayList getImageNames()
		{
		// This is the live list, so changes made by the caller affect this report.
		return imageNames;
		}

	/**
	 * Gets pages (for reports where text is broken into pages). Only set when split pages is enabled. Must be called
	 * after processing as updated at end.
	 *
	 * @return array of ByteArrayOutputStream objects, one per page (null if not paginating).
	 */
	public ArrayList<ByteArrayOutputStream> getPages()
		{
		// Null whenever split pages is off, even if a page list was supplied.
		if (!isSplitPages())
			return null;
		return pages;
		}

	/**
	 * Gets pages (for reports where text is broken into pages). Only set when split pages is enabled. Must be called
	 * after processing as updated at end.
	 *
	 * @return array byte[][] - array of 'array of bytes' for each page (one for each page). Null for non-split
	 *         reports, will by 'n' for split reports (where 'n' is number of pages in report - should match
	 *         getPages().size()).
	 */
	public byte[][] getPagesByteArrays()
		{
		if (pages == null)
			return null;

		byte[][] byteArrays = new byte[pages.size()][];
		if (isSplitPages())
			{
			for (int i = 0; i < pages.size(); i++)
				{
				try
					{
					// A failure on one page is logged and that page's bytes are still collected.
					// Closing a ByteArrayOutputStream has no effect on toByteArray().
					pages.get(i).flush();
					pages.get(i).close();
					}
				catch (Exception e)
					{
					logger.warn("getPagesByteArrays()", e);
					}
				byteArrays[i] = pages.get(i).toByteArray();
				}
			return byteArrays;
			}
		else
			{
			return null;
			}
		}

	/**
	 * Set whether to generate a full file, or just the body. Default is to generate a full file, including the
	 * &lt;HTML&gt; and &lt;/HTML&gt; tags. If false is passed in, only the code between these tags is generated - that
	 * should be &lt;BODY&gt;...&lt;/BODY&gt;.
	 *
	 * @param fullDoc true if a full file (default), or false if just the body of the file is generated.
	 */
	public void setFullFile(boolean fullDoc)
		{
		fullFile = fullDoc;
		}

	public boolean isFullFile()
		{
		return fullFile;
		}

	public void setCss(int cssMethod, OutputStream cssStream, String cssFileName)
		throws IllegalArgumentException
		{
		// Stream and filename must match the method. Type 3 needs both, type 4 needs the filename
		// only, and types 1 and 2 must get neither.
		if ((cssMethod < 1) || (4 < cssMethod))
			throw new IllegalArgumentException("Unknown css type: " + cssMethod);
		if ((cssMethod != 3) && (cssStream != null))
			throw new IllegalArgumentException("Stream passed in for css");
		if ((cssMethod == 3) && (cssStream == null))
			throw new IllegalArgumentException("No stream passed in for css");
		if (((cssMethod == 3) || (cssMethod == 4))
			&& ((cssFileName == null) || (cssFileName.length() == 0)))
			throw new IllegalArgumentException("No css filename passed in");
		if (((cssMethod != 3)
			&& (cssMethod != 4)) && (cssFileName != null))
			throw new IllegalArgumentException("css filename passed in - but not used");

		cssType = cssMethod;
		this.cssStream = cssStream;
		// Stored as "" so getCssFilename() never returns null.
		if (cssFileName == null)
			cssFilename = "";
		else
			cssFilename = cssFileName;
		}

	public int getCssType()
		{
		return cssType;
		}

	public String getCssFilename()
		{
		return cssFilename;
		}

	public OutputStream getCssStream()
		{
		return cssStream;
		}

	public void setSpec(int spec) throws IllegalArgumentException
		{
		// Enforces the 1..10 range that process() and isIE() rely on.
		if ((spec < 1) || (spec > 10))
			throw new IllegalArgumentException("Unknown html spec: " + spec);
		this.spec = spec;
		}

	public int getSpec()
		{
		return spec;
		}

	/**
	 * If true (default is false), the output will include any headers/footers in the design.
	 */
	public void setHeadersFooters(boolean headerOn)
		{
		headersFooters = headerOn;
		}

	public boolean getHeadersFooters()
		{
		return headersFooters;
		}

	/**
	 * Sets whether to use the page width from the template (rpt file). if true (the default), the page width will be
	 * set. If false, the page width will not be explicitly set.
	 */
	public void setUseTemplatePageWidth(boolean setUsePageWidth)
		{
		useTemplatePageWidth = setUsePageWidth;
		}

	public boolean getUseTemplatePageWidth()
		{
		return useTemplatePageWidth;
		}

	public boolean isEmbedImages()
		{
		return embedImages;
		}

	/**
	 * Sets whether to embed the images into the HTML. if true (the default), the image is embeded, else it is written
	 * as a separate file.
	 */
	public void setEmbedImages(boolean setEmbedImages)
		{
		this.embedImages = setEmbedImages;
		}

	public boolean isSplitPages()
		{
		return splitPages;
		}

	/**
	 * Returns true if html.split_pages is set to true in the properties. False otherwise.
	 */
	public static boolean isSplitPagesFromProperties()
		{
		// Reads the property directly, so it can be checked before any instance exists. It
		// defaults to false.
		return Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", "false")).booleanValue();
		}

	/**
	 * Sets whether to return pages as multiple output streams (for breaking up report by page). if true, the pages are
	 * sent back as an array of OutputStream objects. Otherwise, the complete report is written to the stream, just like
	 * all the other reports. Default is false. Can only be set true if no stream passed in to the constructor.
	 */
	public void setSplitPages(boolean setSplitPages)
		{
		// The page list is created only in the constructors. Turning this on afterwards leaves
		// getPages() returning null unless a list was passed in.
		this.splitPages = setSplitPages;
		}
	}
