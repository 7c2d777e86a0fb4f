package net.evsavo.datasource;

import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;

/**
 * Class to handle documents.
 */
public interface DataSourceProvider {

    /**
     * The param mode is stored as a plain int, with no range check in this interface.
     */
    int getParamMode();

    void setParamMode(int paramMode);

    /**
     * The map is stored as given and returned as is by getMap.
     */
    void setMap(Map map);

    Map getMap();

    /**
     * Create a new document for this connection.
     *
     * @param documents - array of data sources.
     */
    void setDatasets(Object[] documents);

    /**
     * Get the root node.
     *
     * @return the root node.
     */
    DataSourceNode getRootNode() throws DataSourceException;

    /**
     * Close and release all resources.
     */
    void close() throws DataSourceException;

    /**
     * Get the attributes we will process to check for properties.
     *
     * @return the attributes.
     */
    TagAttributes[] getTagAttributes();

    /**
     * Validate this tag. If there is an error, throw a TagException. Note that "baseTag" may be of any of the
     * accepted attributes tags passed into getTagAttributes.
     */
    void validateTag(BaseTag baseTag) throws TagException, DataSourceException;

    /**
     * Any tag may be passed here; rejection is signalled only through DataSourceException.
     */
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException;

    /** Query mode is defined at the original in the case of C2H translation. Now we need to know this query has not
     * been modified and check the xml file to calculate the real query mode.
     */
    int getQueryMode(String strHQLQuery, BaseTag xmlQueryTag) throws DataSourceException;
}
