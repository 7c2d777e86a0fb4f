package net.evsavo.datasource;

import java.util.Map;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;

/**
 * DataSourceProvider -- access to databases, RESTful, SOAP, etc.
 */
public interface DataSourceProvider {

    /**
     * @return the name of this kind of data source.
     */
    String getDatasourceName();

    /**
     * Set the query mode.
     * @param queryMode the mode to use.
     */
    void setParamMode(int queryMode);

    /**
     * This is the counterpart of setParamMode.
     */
    int getParamMode();

    /**
     * Parameters come from "parameters" in template (names without "$").
     * @param parameters to set.
     */
    void setParameters(Map<String, Object> parameters);

    /**
     * Keys are the template parameter names without the leading "$".
     */
    Map<String, Object> getParameters();

    /**
     * @return the root node of this data source.
     */
    DataSourceNode getRootNode() throws DataSourceException;

    /**
     * Free up the data source resources.
     */
    void close() throws DataSourceException;

    TagAttributes[] getTagAttributes();

    /**
     * Make sure all the attributes needed (like select, datasource, nested) are provided and have reasonable values.
     *
     * @param tag to check
     */
    void validateTag(BaseTag tag) throws TagException, DataSourceException;

    /**
     * Fill in the exception with details of where it occurred.
     * @param ex The datasource exception to be filled in.
     * @param position The position in the original XML template document.
     * @param stack The current stack of data source nodes.
     */
    void populateDatasourceException(DataSourceException ex, BaseTag position, DataSourceNode[] stack);

    /**
     * Approve/Deny/Modify the select WHERE statements.<br>
     *
     * @param tag -- the tag we are about to evaluate (One End, Once Node, or Fragment).
     *            If we do approve, it may modify the Select.
     */
    void approveDenyModifySelect(BaseTag tag) throws DataSourceException;

    /**
     * Returns the query mode for this query.
     *
     * @param query from tag (at cached) or select attribute
     * @param tag   the tag containing this query
     * @return query mode
     */
    int getQueryMode(String query, BaseTag tag);


    /**
     * These are lower-case names, one for each kind of data source. As interface fields they are
     * implicitly public, static and final.
     */
    public static final String NAME_SQL = "sql";
    public static final String NAME_JSON = "json";
    public static final String NAME_LITERAL = "literal";
    public static final String NAME_ODATA = "odata";
    public static final String NAME_SFDC = "sfdc";
    public static final String NAME_XML = "xml";
    public static final String NAME_XML_1_0 = "xml_1_0";
    public static final String NAME_DATASET = "dataset";
}
