package net.evsavo.xmlreport;

import java.io.OutputStream;
import java.util.ArrayList;

import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.LicenseException;

/**
 * The user-callable point of running a report to HTML.<br>
 * <p>
 * There are HTML_2, HTML_4_1 (default), NN4, NN6_1, IE5, IE5_5, IE6, OP5, DHTML and XHTML report formats.
 * <p>
 * <ul>
 * <li>If you know the report is for IE5 or NN4, call process.setSpec(ProcessHtml.IE5),
 *      ProcessHtml.NN4, etc.
 * <li>If you know the report is for XHTML, call process.setSpec(ProcessHtml.XHTML).
 * <li>If you know the report is for a browser supporting DHTML - use the DHTML
 *      spec setting.
 * </ul>
 * <p>
 * <h2>CSS styles</h2>
 * The report engine can generate styles or use an existing style sheet.
 */
public interface ProcessHtmlAPI extends ProcessReportAPI {
  /** {@value #HTML_2 HTML_2}. Run on HTML 2 or higher. */
    public static final int  HTML_2      = 1;
  /** {@value #HTML_4_1 HTML_4_1}. Run on HTML 4.1 or higher. (This is the DEFAULT) */
    public static final int  HTML_4_1    = 2;
  /** {@value #NN4 NN4}. Run on Netscape 4.*. */
    public static final int  NN4         = 3;
  /** {@value #NN6_1 NN6_1}. Run on Netscape 6.1 or higher. */
    public static final int  NN6_1       = 4;
  /** {@value #IE5 IE5}. Run on Internet Explorer 5. */
    public static final int  IE5         = 5;
  /** {@value #IE5_5 IE5_5}. Run on Internet Explorer 5.5. */
    public static final int  IE5_5       = 6;
  /** {@value #IE6 IE6}. Run on Internet Explorer 6 or higher. */
    public static final int  IE6         = 7;
  /** {@value #OP5 OP5}. Run on Opera 5 or higher. */
    public static final int  OP5         = 8;
  /** {@value #DHTML DHTML}. Run on any HTML that supports absolute positioning of DIVs. */
    public static final int  DHTML       = 9;
  /** {@value #XHTML XHTML}. Run on XHTML. Requires that you use a style sheet. */
    public static final int  XHTML       = 10;

    /** {@value #CSS_NO CSS_NO}. Do not generate or use a css file. */
    public static final int CSS_NO = 1;
    /** {@value #CSS_INCLUDE CSS_INCLUDE}. Include css information in the resulting file.
     * This is the DEFAULT. Neither a stream nor a filename may be passed. */
    public static final int  CSS_INCLUDE = 2;
    /** {@value #CSS_SEPARATE CSS_SEPARATE}. Generate a separate css file. Both the string and stream are REQUIRED. */
    public static final int  CSS_SEPARATE = 3;
    /** {@value #CSS_EXISTS CSS_EXISTS}. Use an existing css file. The css filename is REQUIRED. No stream may be passed. */
    public static final int CSS_EXISTS = 4;

    /**
     * Creates a copy of this report that writes to new output streams, ready for new data.
     * @param output the destination of the resulting report file
     * @param cssOut output for css - used if you ask for a separate css file. May be null.
     * @return the new report.
     */
    public ProcessHtmlAPI duplicate(OutputStream output, OutputStream cssOut) throws AlreadyProcessedException, LicenseException, SetupException;

    /**
     * Used for (all formats) determining what type of report we using.
     * @return TYP_HTML.
     */
    public int getReportType();

    /**
     * Invoked by the system to add the name of each auto shape found in
     * the template/control file.
     * Used for html images.
     * @param img data on the image.
     */
    public void addImageName(HtmlImage img);

    /**
     * Invoked by the system to add the name of each auto shape found in
     * the template/control file.
     * Used for html images.
     * @param names array of HtmlImage objects, corresponding the the image names found.
     */
    public void addImageNames(ArrayList names);

    /**
     * This sets the path to the images on disk and the prefix for those images and the related files.
     * Trailing slashes are removed from the paths.
     * WARNING: must be called before addImageName(s) is called.<br>
     * For a page hosted at 'http://server.example/test/xyz.htm' which lives at 'C:\temp\mytest\xyz.htm',
     * the path would be <br>
     * process.setImagePath("C:\\temp\\mytest", "/test", "xyz");<br>
     * @param filePath    The full path to where you will store the images on disk.
     * @param htmlPath    Server path to where you will store the images on the HTML server.
     * @param filePrefix  The prefix for the images (ex, "mypage"). null is stored as "".
     */
    public void setImagePath(String filePath, String htmlPath, String filePrefix);

    /** @return the path to the images on disk. */
    public String getFilePath();

    /** @return the server path to the images. */
    public String getHtmlPath();

    /** @return the prefix for the images. */
    public String getFilePrefix();

    /** @return the image names added. */
    public ArrayList getImageNames();

    /**
     * setFullFile(false) means output is being inserted into an existing HTML page. The default is true.
     */
    public void setFullFile(boolean fullFile);

    /** @return true if a full HTML file is generated. */
    public boolean isFullFile();

    /**
     * This stores information about css. See the CSS_* constants for the expected parameters for
     * different cssTypes.
     */
    public void setCss(int cssType, OutputStream cssOut, String cssFilename) throws IllegalArgumentException;

    /**
     * Returns the css type. See setCss.
     * @return the css type.
     */
    public int getCssType();

    /** @return the css filename - "" if none was set. */
    public String getCssFilename();

    /**
     * Return the css output stream - null unless the css type is CSS_SEPARATE.
     * @return the css output stream. May be null.
     */
    public OutputStream getCssStream();

    /** Sets the html spec, one of HTML_2 through XHTML. */
    public void setSpec(int spec) throws IllegalArgumentException;

    /** @return the html spec. */
    public int getSpec();

}
