package net.evsavo.datasource;

import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;

/**
 * A data source. Provides the root node of the data source node tree.
 */
public interface DataSourceProvider {
    /**
     * Returns a string associated with the data source. This can be any string.
     *
     * @return The string associated with the data source.
     */
    String getDatasourceName();

    /**
     * Sets the parameter mode. See: DataSpecType.
     *
     * @param paramMode The parameter mode.
     */
    void setParamMode(int paramMode);

    /**
     * Gets the parameter mode. See: DataSpecType.
     *
     * @return The parameter mode.
     */
    int getParamMode();

    /**
     * This is a raw Map with no key or value types fixed, so entries read from it come back as
     * Object and must be cast.
     */
    Map getMap();

    /**
     * This is the counterpart of getMap. The interface does not say whether the passed map is kept
     * as given or copied.
     */
    void setMap(Map attr);

    /**
     * Sets the datasets for this datasource.
     *
     * @param datasets The datasets for this datasource.
     */
    void setDatasets(Object[] datasets);

    /**
     * Get the root of the node tree.
     *
     * @return The root data source for this 'connection".
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    DataSourceNode getRootNode() throws DataSourceException;

    /**
     * Closes the data source connection, freeing up any resources used.
     *
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    void close() throws DataSourceException;

    /**
     * Gets the TagAttributes based on the loaded data source definition.
     *
     * @return the loaded definition, or null if there isn't one.
     */
    TagAttributes[] getTagAttributes();

    /**
     * Check to make sure this tag and variable are valid. If not valid, throws an exception.
     *
     * @param tag The current tag to evaluate.
     * @throws TagException        On a formatting error (such as unknown query parameter).
     * @throws DataSourceException On an error with the data source.
     */
    void validateTag(BaseTag tag) throws TagException, DataSourceException;

    /**
     * This validates that the passed select tag is valid.
     *
     * @param tag The select tag.
     * @throws DataSourceException If it appeared invalid.
     */
    void approveDenyModifySelect(BaseTag tag) throws DataSourceException;


    /**
     * Gets the query mode for the passed query.
     *
     * @param query The query information.
     * @param tag   The current tag.
     * @return The query mode.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    int getQueryMode(String query, BaseTag tag) throws DataSourceException;

}
