/*
 * Supplies product-specific factories and settings: a shared Properties store, the default chart
 * provider, a test path prefix, and data sources built from fixed test SQL Server settings or from
 * streamed or inline XML. Every member is static, and the only state is the replaceable properties
 * object.
 */
package net.evsavo.env;

import java.io.InputStream;
import java.util.Properties;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.jfreechart.JFreeChartProvider;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.jdbc.JdbcDataSource;

/**
 * This class contains functions unique to the product.
 */
public class EvsavoWrapper  {

    /**
     * Starts empty, so getProperty returns null for any key before setProperties is called.
     */
    private static Properties properties = new Properties();

    /**
     * Set properties.
     * @param props the properties to use
     */
    public static void setProperties(Properties props){
        // Keeps the caller's object itself, so later changes to it show through getProperty.
        properties = props;
    }             // setProperties

    /**
     * Get specific property.
     *
     * @param key key to get
     * @return requested property is exists (else null)
     */
    public static String getProperty(String key) {
        return properties.getProperty(key) ;
    }

    /**
     * Creates the default chart provider.
     * @param version Version number (not used)
     * @return a JFreeChartProvider.
    */
    public static ChartProvider createDefaultChartProvider(String version)	{
        // Creates a new provider on every call and ignores version.
        return new JFreeChartProvider();
    }

    /**
     * Prefixes a path with "src/".
     *
     * @param pathSoFar  the path prefix we are using
     * @return the updated path.
     */
    public static String makeTestPath(String pathSoFar) {
    	// E.g. "reports/a.xml" becomes "src/reports/a.xml".
    	return "src/" + pathSoFar;
    }

    /**
     * Create a test SQL Server database connection.
     *
     * @param dbName Name of database in SQL Server.
     * @return the SQL Server DataSource.
     * @throws DataSourceException
     */
    public static DataSourceProvider createSqlServerDatasource(String dbName) throws DataSourceException {
       String sqlServer = TEST_SQLSERVER2000_SERVER;            // set to use SQLServer 2000.
       String driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
       String urlPrefix = "jdbc:sqlserver://";

       String dburl = urlPrefix + sqlServer + ";DatabaseName=" + dbName + "" ;
       // User and password come from the same fixed test constants as the server.
       JdbcDataSource jdbcDataSource = new JdbcDataSource(driverClass, dburl, TEST_SQLSERVER2000_USER, TEST_SQLSERVER2000_PASSWORD);

       return jdbcDataSource;
    }
     /**
      * Create an XML data source.
      *
      * @param inputStreams XML streamsfrom one .wrx file
      * @return the XmlDataSource.
     * @throws DataSourceException to connect
     */
    public static DataSourceProvider createXmlDatasource(InputStream inputStreams) throws DataSourceException {
      // The stream goes straight to Dom4jDataSource, which decides how it is read.
      return new Dom4jDataSource(inputStreams);
    }

     /**
      * Create an XML data source.
      *
     * @param xml  xml inline string data from one .wrx file
      * @return the XmlDataSource.
      * @throws DataSourceException
     */
    public static DataSourceProvider createXmlDatasource(String xml) throws DataSourceException {
      return new Dom4jDataSource(xml);
    }

    // Test databases
    public static final String TEST_SQLSERVER2000_SERVER = "dbserver.example\\SQL2000";
    public static final String TEST_SQLSERVER2000_USER = "test";
    public static final String TEST_SQLSERVER2000_PASSWORD = "<password>";
    public static final String TEST_SQLSERVER2005_SERVER = "dbserver.example\\SQL2005";
    public static final String TEST_SQLSERVER2005_USER = "test";
    public static final String TEST_SQLSERVER2005_PASSWORD = "<password>";
    public static final String TEST_MYSQL_SERVER = "dbserver.example";
    public static final String TEST_MYSQL_USER = "test";
    public static final String TEST_MYSQL_PASSWORD = "<password>";
}
