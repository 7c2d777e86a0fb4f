package net.evsavo.datasource;

import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;

/**
 * The DataSourceProvider is the controller of a set of data.
 */
public interface DataSourceProvider {

    /**
     * Sets the table of values all attributes can point to.
     *
     * @param map the table containing all elements values in the report that can be referenced by attributes.
     */
    public void setMap(Map map);

    /**
     * Returns the main DataSourceNode the controller controls.
     *
     * @return The main DataSourceNode the controller controls.
     * @throws DataSourceException
     */
    public DataSourceNode getRootNode() throws DataSourceException;

    /**
     * Closes access to the datasource.
     *
     * @throws DataSourceException
     */
    public void close() throws DataSourceException;

    /**
     * Logs information to the log file.
     */
    public void log();


    /**
     * Returns a dump of the data in the datasources controlled by this provider.
     *
     * @return a dump of the data in the datasources controlled by this provider.
     */
    public String dump() throws DataSourceException;

    /**
     * Returns an array of all the different tag names supported by this controller
     * and their attributes.
     *
     * @return An array of all the different tag names supported by this controller
     * and their attributes.
     * @see net.evsavo.tags.TagAttributes
     */
    public TagAttributes[] getTagAttributes();

    /**
     * Validates the tag - makes sure it complies with the datasource. If not, exception is thrown.
     *
     * @param check The tag to validate.
     * @throws TagException Thrown if the tag is invalid for this datasource or product.
     */
    public void validateTag(BaseTag check) throws TagException;
}
