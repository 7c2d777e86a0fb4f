package net.evsavo.env;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.jfreechart.JFreeChartProvider;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.jdbc.JdbcDataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;

/**
 * Manages project-specific code.
 */
public class EvsavoWrapper {

    /**
     * Fixed server names and accounts used by the test datasource factories below. The doubled
     * backslash in the literal is a single backslash separating the host from the SQL Server
     * instance name.
     */
    public static final String TEST_SQLSERVER2000_SERVER = "dbserver.example\\SQL2000";
    public static final String TEST_SQLSERVER2000_USER = "test";
    public static final String TEST_SQLSERVER2000_PASSWORD = "test";
    public static final String TEST_SQLSERVER2005_SERVER = "dbserver.example\\SQL2005";
    public static final String TEST_SQLSERVER2005_USER = "test";
    public static final String TEST_SQLSERVER2005_PASSWORD = "test";
    public static final String TEST_MYSQL_SERVER = "dbserver.example";
    public static final String TEST_MYSQL_USER = "test";
    public static final String TEST_MYSQL_PASSWORD = "test";

    private static String sqlServerDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    private static String sqlServerUrlPrefix = "jdbc:sqlserver://";

    /**
     * Replaced as a whole by setProperties, not merged. It starts empty, so getProperty returns
     * null for every name until then. Passing null to setProperties makes later getProperty calls
     * throw.
     */
    private static Properties properties = new Properties();


    /**
     * Set (cmd line) properties.
     * @param props properties.
     */
    public static void setProperties(Properties props) {
        properties = props;
    }

    /**
     * Get a test property.
     * @param name property name.
     * @return value.
     */
    public static String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Create a chart provider.
     * @return chart provider.
     */
    public static ChartProvider createDefaultChartProvider() {
        return new JFreeChartProvider();
    }

    /**
     * Gets the path to a test file by prefixing it with 'src/'.
     *
     * @param fileName Path (relative to project directory) (ex: net/evsavo/xmlreport/myfile.txt).
     * @return Path to file used by tests (ex: src/net/evsavo/xmlreport/myfile.txt)
     */
    public static String makeTestPath(String fileName) {
        return "src/" + fileName;
    }

    //
    // Data Sources
    //

    /**
     * Create a SQL Server 2000 datasource.
     *
     * @param dbName Name of the database as it exists on the SQL Server.
     * @return Data source object.
     */
    public static DataSourceProvider createSqlServerDatasource(String dbName) throws DataSourceException {
        String url = sqlServerUrlPrefix + TEST_SQLSERVER2000_SERVER + ";DatabaseName=" + dbName + "";
        return new JdbcDataSource(sqlServerDriver, url, TEST_SQLSERVER2000_USER, TEST_SQLSERVER2000_PASSWORD);
    }

    /**
     * Create a MySQL datasource.
     *
     * @param dbName Name of the database as it exists on the MySQL server.
     * @return Data source object.
     */
    public static DataSourceProvider createMySqlServerDatasource(String dbName) throws DataSourceException {
        String url = "jdbc:mysql://" + TEST_MYSQL_SERVER + "/" + dbName;
        return new JdbcDataSource("com.mysql.jdbc.Driver", url, TEST_MYSQL_USER, TEST_MYSQL_PASSWORD);
    }

    /**
     * Makes a DB2 datasource.
     * @param dbName Name of the database.
     * @return data source.
     * @throws DataSourceException exception.
     */
    public static DataSourceProvider createDB2Datasource(String dbName) throws DataSourceException {
        // Host and port 50000 are fixed; only the database name varies.
        String url = "jdbc:db2://dbserver.example:50000/" + dbName;
        return new JdbcDataSource("com.ibm.db2.jcc.DB2Driver", url, "DB2_USER", "DB2_PASSWORD");
    }

    /**
     * Create a Oracle datasource.
     *
     * @param dbName Host of the Oracle Server.
     * @return Data source object.
     */
    public static DataSourceProvider createOracleServerDatasource(String dbName) throws DataSourceException {
        // The argument is used as the host name; port 1521 and service XE are fixed. Driver and
        // account come from TestConnections.OracleConnectionTest.
        String url = "jdbc:oracle:thin:@//" + dbName + ":1521/XE";
        return new JdbcDataSource(TestConnections.OracleConnectionTest.driverClass, url, TestConnections.OracleConnectionTest.user, TestConnections.OracleConnectionTest.password);
    }

    /**
     * Create an Excel datasource. Not implemented.
     *
     * @param rdlFile ignored.
     * @return null.
     */
    public static DataSourceProvider createExcelDatasource(String rdlFile) throws DataSourceException {
        // TODO: figure out a good implementation of this - so you can enter a filename or pick from a list of files to test
        return null;
    }

    /**
     * Create an Access datasource. Not implemented.
     *
     * @param rdlFile ignored.
     * @return null.
     */
    public static DataSourceProvider createAccessDatasource(String rdlFile) throws DataSourceException {
        // TODO: figure out a good implementation of this - so you can enter a filename or pick from a list of files to test
        return null;
    }

    /**
     * Create an XML datasource.
     *
     * @param template Template file.
     * @param datasource Data file.
     * @return Data source object.
     */
    public static DataSourceProvider createXmlDatasource(InputStream template, InputStream datasource) throws DataSourceException {
        return new Dom4jDataSource(template, datasource);
    }

    /**
     * Create an XML datasource.
     *
     * @param datasource Data file.
     * @return Data source object.
     */
    public static DataSourceProvider createXmlDatasource(InputStream datasource) throws DataSourceException {
        return new Dom4jDataSource(datasource);
    }

    /** Create an XML datasource. */
    public static DataSourceProvider createXmlDatasource(String document) throws DataSourceException {
        return new Dom4jDataSource(document);
    }

    public static Dom4jDataSource castXmlDatasource(DataSourceProvider provider) throws DataSourceException {
        // Throws ClassCastException if the provider is not a Dom4jDataSource.
        return (Dom4jDataSource) provider;
    }

    public static String encodeUTF8(byte[] bytes) throws Exception {
        // Decodes the bytes as UTF-8, a charset every JVM must support.
        return new String(bytes, "utf-8");
    }

    public static String adjustEncoding(String encoding){
        // Only "utf-8" in any letter case is mapped to "UTF8"; every other name, including "UTF8",
        // is returned unchanged. A null encoding throws NullPointerException.
        if(encoding.equalsIgnoreCase("utf-8") == true)
            return "UTF8";
        else
            return encoding;
    }

    /**
     * Same cast rule as castXmlDatasource: any other provider type throws ClassCastException.
     */
    public static void initRdl(DataSourceProvider datasource, InputStream stream, String fileName) throws Exception {
        ((Dom4jDataSource) datasource).initForRdl(stream, fileName);
    }

    /**
	 * Create an XML DataSourceProvider bases on a single xml node.
	 * Used in tests that test complex xml structures.
	 * @param xpath	The xpath string that will return a single xml node when performed against the DataSourceProvider
	 * @param xml	The xml doc containing our complex xml data structure. This is used to create the DataSourceProvider
	 * @return a DataSourceProvider
	 * */
	public static DataSourceProvider nodeReader(String xpath, String xml) throws Exception {
		SAXReader reader = new SAXReader();
		Document tmp = reader.read(new StringReader(xml));
		// selectSingleNode returns the first match or null. A match that is not an Element (an
		// attribute or text node) makes the cast throw, and no match passes null on.
		Node node = tmp.selectSingleNode(xpath);
		return new Dom4jDataSource((Element)node);
	}
	
	public static DataSourceProvider xmlDocument(String xml) throws Exception {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(new StringReader(xml));
		
		DOMWriter writer = new DOMWriter();
		// Converted to a W3C DOM document so that the org.w3c.dom constructor of Dom4jDataSource
		// is used instead of the dom4j one.
		org.w3c.dom.Document w3cdoc = writer.write(doc);
		return new Dom4jDataSource(w3cdoc);
	}
    
    /**
     * Get the path to where the setup files are for HtmlHelp.
     * @return path.
     */
    public static String getSetupFilesPath() {
        // Yields "src//../../setup_files/htmlhelp/samples", a relative path resolved against the
        // working directory.
        return makeTestPath("/../../setup_files/htmlhelp/samples");
    }

    /**
     * Replace strings (JDK compatibility).
     * @param template String with multiple pieces.
     * @param find The string to be found and replaced.
     * @param replace string to replace it with.
     * @return new string.
     */
    public static String replace(String template, String find, String replace) {
        // replace with CharSequence arguments replaces every literal occurrence without regular
        // expressions, so ("a.b.c", ".", "-") gives "a-b-c".
        return template.replace(find, replace);
    }
}
