package net.evsavo.datasource;

import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;

/**
 * Gives access to a data source's root node, its tag attribute sets and tag validation.
 */
public interface DataSourceProvider {
    /**
     * Read and written through setParamMode; no range is fixed here.
     */
    public abstract int getParamMode();

    public abstract void setParamMode(int i);

    /**
 * Set up optional parameters.
 * @param map The optional parameters.
 */
    public abstract void setMap(Map map);

    /**
 * @return The extra mapped values
 */
    public abstract Map getMap();

    /**
 * Set the dataset(s) that will be used if the template file does not contain the link (url, query, etc).
 * @param objects An array of objects that may be tried for datasets (in the order given).
 */
    public abstract void setDatasets(Object[] objects);

    /**
     * Node calls start from this node.
     */
    public abstract DataSourceNode getRootNode() throws DataSourceException;

    /**
 * Close the file. This allows reclaiming of resources.
 * @throws DataSourceException
 */
    public void close() throws DataSourceException;

    public abstract TagAttributes[] getTagAttributes();

    /**
 * Verify this tag can be saved---that is all attributes are valid.
 * @param tag The tag to check.
 * @throws TagException If attribute doesn't match.
 * @throws DataSourceException If the tag is valid, but does not match up to the data.
 */
    public void validateTag(BaseTag tag)
            throws TagException, DataSourceException;

    /**
     * Pass the tag's select through the approval hook, if one is installed; the hook may deny it
     * or replace the tag's select.
     *
     * @param tag the tag whose select is checked.
     * @throws DataSourceException if the select is denied or the hook fails.
     */
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException;

    /**
     * Same role as DataSourceNode.getQueryMode, with a datasource string in place of a select.
     */
    public abstract int getQueryMode(String datasource,
            BaseTag tag) throws DataSourceException;
}
