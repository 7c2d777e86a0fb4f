package net.evsavo.xmlreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.env.Checks;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * HTML report engine. Settings start from field defaults, are then replaced by properties in the
 * public constructors, and can be changed afterwards by the setters. Images are described either
 * by a list of HtmlImage or by a file path, never both.
 */
public class ProcessHtml  extends ProcessReport implements ProcessHtmlAPI {
	/**
	 * Range 1 to 10, enforced by setSpec. process() rejects spec 1 unless cssType is 1, and
	 * rejects spec 6 when cssType is 1.
	 */
	private int spec = 2;
	/**
	 * Range 1 to 4, enforced by setCss. Only type 3 carries cssStream, and types 3 and 4 require a
	 * non-empty cssFilename.
	 */
	private int cssType = 2;
	/**
	 * Never null. setCss stores "" when it is given no filename.
	 */
	private String cssFilename = "";
	private OutputStream cssStream = null;

	private boolean fullFile = true; // full document (else fragment)
    private String filePath = null; // location of the html files
    private String htmlPath = null; // html include location of images
    private String filePrefix = null; // prefix to be used for all files/images
    private boolean headers = false; // pay attention to headers/footers?
    private boolean useTemplatePageWidth = true; // use the template width?
    private boolean embedImages = true; // include image inline (default to true)
    private boolean splitPages = false; // store each page as a separate stream in pages

    /**
     * Must stay empty once setImagePath has been called, and setImagePath refuses to run once this
     * list is non-empty.
     */
    private ArrayList imageNames = new ArrayList(); // list of the images (of class HtmlImage)
    /**
     * Entries are cast to ByteArrayOutputStream in getPagesByteArrays, so anything else in the
     * list fails there with a ClassCastException.
     */
    private ArrayList pages; // if splitPages is enabled, each page is stored here via ByteArrayOutputStream (in order of pages), else null.

    /**
     * Initialize the process.
     *
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @throws LicenseException
     */
    public ProcessHtml(InputStream template) throws LicenseException, SetupException {
        super(template);
        
        // Runs after super() so property values replace the field defaults. It must also run
        // before the isSplitPages() test, because the split setting comes from html.split_pages.
        loadProperties();
        // The page list is created only if split pages is on at this point. Enabling it later
        // through setSplitPages leaves pages null.
        if (isSplitPages())
        	pages = new ArrayList();
    }

    /**
     * Initialize the process.
     *
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @param outputStream
     *                stream to send output to. This should be opened and closed
     *                after the run. set to null if using the splitPages mode.
     * @throws LicenseException
     */
    public ProcessHtml(InputStream template, OutputStream outputStream) throws LicenseException, SetupException {
        super(template, outputStream);

        loadProperties();
        // Checked after loadProperties because the split setting is only known then. Split output
        // goes to pages, so a stream here is refused.
        if (isSplitPages() && outputStream != null)
        	throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");
        
        if (isSplitPages())
        	pages = new ArrayList();
    }


    /**
     * CONSTRUCTOR:
     * Initialize the process.
     *
     * @param template  stream to read the template file from. This can be a FileInputStream, a URLStream, or whatever you have. It is
     * not closed at the end.
     * @param pages array of ByteArrays, one for each page. setOutputStream()
     * will NOT work after calling this constructor.
     * @see getPagesByteArrays
     */
    public ProcessHtml(InputStream template, ArrayList pages) throws LicenseException, SetupException {
        super(template);

        loadProperties();
        // The caller's list is used as is, whatever the split setting. getPages still returns null
        // while isSplitPages() is false.
        this.pages = pages;
    }

    /**
     * Initialize the process.
     *
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @param datasourceStream
     *                stream to read the datasource file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end, null if no separate data source
     *                file.
     * @param outputStream
     *                stream to send output to. This should be opened and closed
     *                after the run. null if using splitPages mode.
     * @throws IllegalArgumentException
     *                 if an output stream is passed in while splitPages is enabled.
     * @throws DataConnectionException
     * @throws LicenseException
     */
    public ProcessHtml(InputStream template, InputStream datasourceStream, OutputStream outputStream) throws IllegalArgumentException, DataConnectionException, LicenseException, SetupException {
        super(template, datasourceStream, outputStream);

        loadProperties();
        if (isSplitPages() && outputStream != null)
        	throw new IllegalArgumentException("cannot pass in an OutputStream when html.split_pages is enabled");

        if (isSplitPages())
        	pages = new ArrayList();
    }

    
    /**
     * CONSTRUCTOR: Initialize the process.
     *
     * @param template
     *                stream to read the template file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end.
     * @param datasourceStream
     *                stream to read the datasource file from. This can be a
     *                FileInputStream, a URLStream, or whatever you have. It is
     *                not closed at the end, null if no separate data source
     *                file.
     * @param pages array of ByteArrays, one for each page. setOutputStream()
     * will NOT work after calling this constructor.
     * @see getPagesByteArrays
     */
    public ProcessHtml(InputStream template, InputStream datasourceStream,
            ArrayList pages) throws DataConnectionException, LicenseException, SetupException {
        // No output stream is given; output is meant to go to the caller's pages list.
        super(template, datasourceStream, null);

        loadProperties();
        this.pages = pages;
    }
    
    
    /**
     * create a duplicate of this fully initialized engine. It can now have a new
     * inputstream set and processed with the same template/datasource. Used to
     * efficiently process repeat processing on the same template and
     * datasource.
     *
     * @param outputStream new output stream. It should be unique to this instance. Set to null if you want to set it later.
     * @param cssOutputStream stream for the css output, may be null.
     * @throws AlreadyProcessedException
     * if this method is called after the process() method is called i.e.
     *         this is only valid before process is called.
     * @throws LicenseException
     * Cannot init with this jar
     */
    private ProcessHtml(ProcessHtml orig, OutputStream outputStream, OutputStream cssOutputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // This is not used by the public constructors, so loadProperties is not run again. The
        // values are taken from orig instead.
        super(orig, outputStream);

        this.spec = orig.spec;
        this.cssType = orig.cssType;
        this.cssFilename = orig.cssFilename;
        this.cssStream = cssOutputStream;
        this.fullFile = orig.fullFile;
        this.filePath = orig.filePath;
        this.htmlPath = orig.htmlPath;
        this.filePrefix = orig.filePrefix;
        // Duplicating requires that orig already has at least one image name.
        Checks.assertTrue(orig.imageNames.size() > 0);
        this.headers = orig.headers;
        this.useTemplatePageWidth = orig.useTemplatePageWidth;
        this.embedImages = orig.embedImages;
        this.splitPages = orig.splitPages;
        // A new list, so images added to one engine do not show up in the other. The HtmlImage
        // objects themselves are shared.
        this.imageNames = new ArrayList(orig.imageNames);
        // A shallow copy: both engines hold the same ByteArrayOutputStream objects.
        if (orig.pages != null)
        	this.pages = new ArrayList(orig.pages);
    }

    /**
     * create a duplicate of this fully initialized engine. It can now have a new
     * inputstream set and processed with the same template/datasource. Used to
     * efficiently process repeat processing on the same template and
     * datasource.
     *
     * @param outputStream new output stream. It should be unique to this instance. Set to null if you want to set it later.
     * @return new report set up the same.
     * @throws AlreadyProcessedException
     * if this method is called after the process() method is called i.e.
     *         this is only valid before process is called.
     * @throws LicenseException
     * Cannot init with this jar
     */
    @Override
    public ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException {
        // The duplicate gets no css stream. Use the two-argument form when css type 3 needs one.
        return new ProcessHtml(this, outputStream, null);
    }
    /**
     * create a duplicate of this fully initialized engine. It can now have a new
     * inputstream set and processed with the same template/datasource. Used to
     * efficiently process repeat processing on the same template and
     * datasource.
     *
     * @param outputStream new output stream. It should be unique to this instance. Set to null if you want to set it later.
     * @param cssOutputStream stream for the css output, may be null.
     * @return new report set up the same.
     * @throws AlreadyProcessedException
     * if this method is called after the process() method is called i.e.
     *         this is only valid before process is called.
     * @throws LicenseException
     * Cannot init with this jar
     */
    @Override
    public ProcessHtmlAPI duplicate(OutputStream outputStream, OutputStream cssOutputStream) throws AlreadyProcessedException, LicenseException, SetupException {
    	return new ProcessHtml(this, outputStream, cssOutputStream);
    }

	/**
	 * read from properties files those that should be pulled from there.
	 * Note that these may be over-ridden later by code. 
	 */
	private void loadProperties() {
		// Each default is the current field value, so a missing key keeps it. A non-numeric
		// html_type throws NumberFormatException, and a number outside 1 to 10 throws from
		// setSpec.
		setSpec(Integer.parseInt(EvsavoReports.getProperty("html.html_type", Integer.toString(spec))));
		// Boolean.valueOf gives true only for "true" in any case. Any other text, such as "yes",
		// gives false.
		setFullFile(Boolean.valueOf(EvsavoReports.getProperty("html.full_file", new Boolean(fullFile).toString())).booleanValue());
		setEmbedImages(Boolean.valueOf(EvsavoReports.getProperty("html.embed_images", new Boolean(embedImages).toString())).booleanValue());
		// Read last. The constructors test isSplitPages() right after this call.
		setSplitPages(Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", new Boolean(splitPages).toString())).booleanValue());
	}

    /**
     * Start data processing.
     *
     * @throws LicenseException
     *                 no valid license
     * @throws IOException
     *                 low level file system problems
     * @throws TemplateParseException
     *                 there is a problem in the template that must be fixed in
     *                 the template.
     * @throws IllegalArgumentException
     *                 the html spec and css settings do not fit together.
     * @throws TagException
     *                 data driver cannot access the data you are requesting
     * @throws AlreadyProcessedException
     *                 method can only be called once
     */
    @Override
    public void process() throws LicenseException, IOException,
            TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException {

		// The spec/css pairing is checked here, not in the setters, so the two can be set in
		// either order. For example, setSpec(1) followed by setCss(1, null, null) passes.
		if (spec == 1 && cssType != 1)
			throw new IllegalArgumentException("HTML_2 does not support css");
		if (spec == 6 && cssType == 1)
			throw new IllegalArgumentException("XHTML requires css");

		// Only reached when the pairing is valid. Nothing from the engine's own state is validated
		// after this point.
		super.process();
	}

    /**
     * Embedded data is not supported by the HTML format.
     */
    public void setEmbededDataMode(int dataMode) {
		// Only the DATA_MODE_EMBED bit is checked, and the mode is not stored. A value of 17
		// (DATA_MODE_DATA | DATA_MODE_EMBED) throws; a value of 1 is accepted and ignored.
		if ((dataMode & DATA_MODE_EMBED) != 0)
			throw new IllegalArgumentException("the HTML format does not support embedded data");
	}

    /**
     * Returns true if a specification for IE is being used.
     * 
     */
    public boolean isIE() {
    	// True only for spec values 3, 4 and 5.
    	return ((spec == 3) || (spec == 4)  || (spec == 5));
    }

    /**
     * Try putting headers in document.
     *
     * @return true if try
     */
    public boolean isHeaders() {
        return headers;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessReportAPI#getReportType()
	 */
    @Override
    public int getReportType() {
        return TYP_HTML;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#addImageName(net.evsavo.format.htm.HtmlImage)
	 */
    @Override
    public void addImageName(HtmlImage image) {
        // Image names and setImagePath exclude each other. After setImagePath, filePath is
        // non-null unless it was passed as null.
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        
        imageNames.add(image);
    }
    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#addImageNames(java.util.ArrayList)
	 */
    @Override
    public void addImageNames(ArrayList images) {
        if (filePath != null)
            throw new IllegalArgumentException("setImagePath already called");
        
        imageNames.addAll(images);
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setImagePath(java.lang.String, java.lang.String, java.lang.String)
	 */
    @Override
    public void setImagePath(String filePath, String htmlPath, String unique) {
		// Mirrors the rule in addImageName(s): once names have been added, a path can no longer be
		// set.
		if (imageNames.size() > 0)
			throw new IllegalArgumentException(
					"addImageName(s) already called");

		// A null path stays null. Otherwise trailing slashes and backslashes are removed.
		this.filePath = (filePath == null) ? null
				: trimTrailingSeparators(filePath);
		this.htmlPath = (htmlPath == null) ? null
				: trimTrailingSeparators(htmlPath);
		// A null unique prefix becomes "". Before this call, filePrefix is still null.
		this.filePrefix = (unique == null) ? "" : unique;
	}

	/**
	 * Removes trailing '/' and '\\' but always keeps the first character. For example, "img//"
	 * becomes "img", "C:\\out\\" becomes "C:\\out", and "/" stays "/". An empty string has
	 * endpoint -1 and is returned unchanged.
	 */
	private String trimTrailingSeparators(String path) {
		int endpoint = path.length() - 1;
		while (endpoint > 0
				&& (path.charAt(endpoint) == '/' || path.charAt(endpoint) == '\\'))
			endpoint--;
		return path.substring(0, endpoint + 1);
	}

    /**
     * Return the path where we are writing images (if fullFile).
     * @return the imagePath without trailing separators.  May be null (see setImagePath).
     */
    @Override
    public String getFilePath() {
        return filePath;
    }

    /**
     * Return the path that should be put in the html to reference the images.
     * @return the html image path url. May be null (see setImagePath).
     */
    @Override
    public String getHtmlPath() {
        return htmlPath;
    }

    /**
     * Return the unique prefix that should be prepended to all file or image names.
     * @return the unique prefix to be used on all generated file names. May be null (see setImagePath).
     */
    @Override
    public String getFilePrefix() {
        return filePrefix;
    }

    /**
     * Return a list of images referenced in this document.
     * @return list of HtmlImage's.
     */
    @Override
    public ArrayList getImageNames() {
        return imageNames;
    }
    
    /**
     * Return the generated output as an array of pages, if the property
     * html.split_pages was set to true. If false, getPages returns null. Doing
     * this eliminates having to create (and the server having to download) a
     * zip file just to pull the individual pages. The ArrayList is a list of
     * ByteArrayStream, one for each page, starting with page 1.
     * 
     * If isSplitPages() is false, this property returns null. You must explicitly call setSplitPages() 
     * to enable (default is false).
     * 
     * IMPORTANT NOTE: Use getPagesByteArrays() to get an array of byte arrays, one for each page.
     *
     * @return ArrayList, one for each page (if null, ignore).
     */
    public ArrayList getPages() {
    	// Gated on the current split setting, so a list supplied to a constructor is hidden while
    	// split pages is off.
    	if (isSplitPages())
    		return pages;
    	return null;
    }
    
    /**
     * Return the generated output as an array of pages, if the property
     * html.split_pages was set to true. If false, getPages returns null. Doing
     * this eliminates having to create (and the server having to download) a
     * zip file just to pull the individual pages. The ArrayList is a list of
     * ByteArrayStream, one for each page, starting with page 1.
     * 
     * If isSplitPages() is false, this property returns null. You must explicitly call setSplitPages() 
     * to enable (default is false).
     * 
     * IMPORTANT NOTE: this method will ONLY return an array of pages if isSplitPages() returns true,
     * else it returns null.
     *
     * @return byte[][] one for each page. null if there are no pages or isSplitPages() returns false.
     */
    public byte[][] getPagesByteArrays() {
    	// Checked before size(), since pages is null unless split pages was on at construction or
    	// a list was supplied.
    	if (pages == null)
    		return null;
    	
    	byte[][] pp = new byte[pages.size()][];
    	
    	// The result array is allocated first, but null is still returned when split pages is off.
    	if (isSplitPages() == true)
    	    for (int i = 0; i < pages.size(); i++) {
				// Flushing and closing a ByteArrayOutputStream has no effect on its buffer, so
				// toByteArray below still returns the full page. A failure is only printed, and
				// the page is still converted.
				try {
					((ByteArrayOutputStream)pages.get(i)).flush();
					((ByteArrayOutputStream)pages.get(i)).close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	    		// toByteArray returns a new array, so every call builds fresh copies of all pages.
	    		pp[i] = ((ByteArrayOutputStream)pages.get(i)).toByteArray();
    	    }
    	else
    		return null;
    	
    	return pp;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setFullFile(boolean)
	 */
    @Override
    public void setFullFile(boolean full) {
        this.fullFile = full;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#isFullFile()
	 */
    @Override
    public boolean isFullFile() {
        return fullFile;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setCss(int, java.io.OutputStream, java.lang.String)
	 */
    @Override
    public void setCss(int css, OutputStream stream, String cssFilename) throws IllegalArgumentException {
        // Valid types are 1 to 4.
        if (css < 1 || css > 4)
            throw new IllegalArgumentException("Unknown css type: " + css);
        
        // only type 3 writes the css to a separate stream
        if (css != 3 && stream != null)
            throw new IllegalArgumentException("Stream passed in for css");
        // Type 3 is the only type with a css stream, and it requires one.
        if (css == 3 && stream == null)
            throw new IllegalArgumentException("No stream passed in for css");
            
        // types 3 and 4 need a css filename
        if ((css == 3 || css == 4) &&
        		(cssFilename == null || cssFilename.length() == 0))
            throw new IllegalArgumentException("No css filename passed in");
            
        // Types 1 and 2 require a null filename; even "" is refused. That is why a stored ""
        // stands for "no filename".
        if ((css != 3 && css != 4) &&
        		cssFilename != null)
            throw new IllegalArgumentException("css filename passed in - but not used");
            
        cssType = css;
        cssStream = stream;
        // Stored as "" so getCssFilename never returns null.
        if (cssFilename == null)
        	this.cssFilename = "";
        else
        	this.cssFilename = cssFilename;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#getCssType()
	 */
    @Override
    public int getCssType() {
        return cssType;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#getCssFilename()
	 */
    @Override
    public String getCssFilename() {
        return cssFilename;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#getCssStream()
	 */
    @Override
    public OutputStream getCssStream() {
        return cssStream;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setSpec(int)
	 */
    @Override
    public void setSpec(int spec) throws IllegalArgumentException {
        // Also called from loadProperties, so a bad html.html_type value makes construction throw.
        if (spec < 1 || spec > 10)
            throw new IllegalArgumentException("Unknown html spec: " + spec);
        this.spec = spec;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#getSpec()
	 */
    @Override
    public int getSpec() {
        return spec;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setHeadersFooters(boolean)
	 */
    @Override
    public void setHeadersFooters(boolean headers) {
        this.headers = headers;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#getHeadersFooters()
	 */
    @Override
    public boolean getHeadersFooters() {
        return headers;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setUseTemplatePageWidth(boolean)
	 */
    @Override
    public void setUseTemplatePageWidth(boolean useTemplatePageWidth) {
        this.useTemplatePageWidth = useTemplatePageWidth;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#getUseTemplatePageWidth()
	 */
    @Override
    public boolean getUseTemplatePageWidth() {
        return useTemplatePageWidth;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#isEmbedImages()
	 */
    @Override
    public boolean isEmbedImages() {
        return embedImages;
    }

    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setEmbedImages(boolean)
	 */
    @Override
    public void setEmbedImages(boolean embedImages) {
        this.embedImages = embedImages;
    }
    
    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#isSplitPages()
	 */
    @Override
    public boolean isSplitPages() {
    	return splitPages;
    }
    
    /**
     * The properties file value default for splitting pages.
     * @return true or false
     */
    public static boolean isSplitPagesFromProperties() {
    	// Reads the property directly with a default of "false". It ignores any instance setting
    	// and never consults the instance defaults.
    	return Boolean.valueOf(EvsavoReports.getProperty("html.split_pages", "false")).booleanValue();
    }
            
    /* (non-Javadoc)
	 * @see net.evsavo.xmlreport.ProcessHtmlAPI#setSplitPages(boolean)
	 */
    @Override
    public void setSplitPages(boolean splitPages) {
    	this.splitPages = splitPages;
    }
}
