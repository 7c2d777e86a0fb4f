package net.evsavo.datasource.odata;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtil;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataDeltaFeed;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;

/**
 * Runs OData queries over the shared connection, parses the JSON feed against the metadata, and
 * formats values for insertion into query text.
 */
public class ODataQueryHelper implements IDataSourceQueryHelper {

    private BaseAccessProvider.Connection connection;
    private Edm metadata;

    public ODataQueryHelper(BaseAccessProvider.Connection connection, Edm metadata) {
        this.connection = connection;
        this.metadata = metadata;
    }

    @Override
    public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        try {
            // Results are requested as JSON, matching the APPLICATION_JSON format passed to
            // readFeed below.
            String params = "http.header.Accept=application/json;";
            BaseAccessProvider.Response response = connection.open(
                    UriParser.encodeURLforOData(query), params);
            // parse the resource part of the query
            UriParser parser = new UriParser(query);
            String resource = parser.resources();
            // check if query is of type function, and parse out the resource portion.
            if (resource.toLowerCase().startsWith("get")) {
                int byIndex = resource.toLowerCase().indexOf("by");
                resource = resource.substring(resource.toLowerCase().indexOf("get") + 3, byIndex >= 0 ? byIndex : resource.length());
            }
            // strip off first resource and treat subsequent resources as nav props.
            if (resource.toLowerCase().contains("/")) {
                int ind = resource.toLowerCase().indexOf("/");
                resource = resource.substring(ind + 1);
            }
            InputStream content = response.getStream();
            // readFeed needs the entity set from the default container to map the feed's
            // properties; an unknown name fails there and is wrapped below.
            EdmEntityContainer container = metadata.getDefaultEntityContainer();

            EntityProviderReadProperties.init().build();
            ODataFeed feed = EntityProvider.readFeed(ODataDataSource.APPLICATION_JSON,
                    container.getEntitySet(resource), content, EntityProviderReadProperties.init().build());
            List<ODataEntry> entryList = feed.getEntries();
            entryList = createFlatResults(entryList);
            // The response is closed only after the feed has been fully read from its stream.
            response.close();
            return new ODataResultSet(entryList, query, this);
        }
        // convert this to a universal exception
        catch (Exception e) {
            // Every failure, parsing included, is rethrown with the query attached.
            throw new DataSourceException("Connection failed", query, e, DataSourceException.UNKNOWN);
        }
    }


    /**
     * For entries with expanded links, each inline ODataDeltaFeed property is replaced by its list
     * of entries, so rows see child entries as a plain list. Entries are changed in place and the
     * same list is returned.
     */
    private List<ODataEntry> createFlatResults(List<ODataEntry> entries) {
        for (int i = 0; i < entries.size(); i++) {
            ODataEntry entry = entries.get(i);
            if (entry.getExpandSelectTree().getLinks().size() != 0) {
                Iterator it = entry.getProperties().entrySet().iterator();
                while (it.hasNext()) {
                    List<ODataEntry> refs = new ArrayList<>();
                    Map.Entry property  = (Map.Entry)it.next();
                    if (property.getValue() instanceof ODataDeltaFeed) {
                        List <ODataEntry> childEntries = ((ODataDeltaFeed) property.getValue()).getEntries();
                        String key = (String) property.getKey();
                        joinProperties(entry, childEntries, key);
                    }
                }
            }
        }
        return entries;
    }

    // stores the child entries in the parent's properties under the passed key
    private List<ODataEntry> joinProperties(ODataEntry parentEntry, List<ODataEntry> childEntries, String key) {
        List<ODataEntry> toAdd = new ArrayList<>();
        Map<String, Object> props = parentEntry.getProperties();
        props.put(key, childEntries);
        return toAdd;
    }



    /**
     * Inserts the referenced entries into the query to finish its execution thread.
     * @param queryParts parts of the query are contained here
     * @param toInsert entries to insert between parts of the query
     * @param query the query
     * @param parameters the query parameters
     * @return the completed query
     */
    @Override
    public String substituteVariables(String []queryParts, Object [] toInsert, String query, List<VarResults> parameters)
            throws DataSourceException{
        // Values go between consecutive parts, so toInsert needs at least queryParts.length - 1
        // entries. E.g. parts ["Orders?$filter=Name eq ", ""] with "Smith" give
        // "Orders?$filter=Name eq 'Smith'".
        StringBuilder queryBuilder = new StringBuilder();
        for (int i = 0; i < queryParts.length; i++) {
            queryBuilder.append(queryParts[i]);

            if (i < queryParts.length - 1) {
                Object toInsertObj = toInsert[i];
                if (toInsertObj instanceof List)
                    toInsertObj = ((List)toInsertObj).get(0);
                try {
                    toInsertObj = coerceValue(toInsertObj);
                } catch (UnsupportedEncodingException e) {
                    throw new DataSourceException("Failed to convert to a data class.", e, DataSourceException.IO_ERROR);
                }
                if (toInsertObj instanceof DateTimeValue) {
                    // Date values become the OData datetime literal: the "datetime" prefix
                    // followed by the quoted ISO text.
                    queryBuilder.append("datetime");
                    toInsertObj = ((DateTimeValue) toInsertObj).toOffsetDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
                }

                // edge condition--if string follow query wording, don't add single quotes or else doubled and won't work.
                if (toInsertObj instanceof String && queryBuilder.charAt(queryBuilder.length() - 1) != '=') {
                    queryBuilder.append("'" );
                    queryBuilder.append(((String) toInsertObj).replace("'", "''"));
                    queryBuilder.append("'" );
                }
                else
                    queryBuilder.append(toInsertObj);
            }
        }
        return queryBuilder.toString();
    }

    /**
     * Numeric strings become Integer (no '.') or Double (with '.'), but any value whose text
     * starts with '0' stays as is, so "007" and "0.5" remain strings. Integer text beyond int
     * range, e.g. "3000000000", also stays a string. Null maps to null.
     */
    Object coerceValue(Object entity) throws UnsupportedEncodingException {
        boolean doubleWorks = false;
        boolean intWorks = false;
        boolean zeroStart  = false;
        if (entity instanceof String) {
            String str = (String)entity;
            if (NumberUtil.isNumeric(str)) {
                if (str.contains(".")) {
                    try {
                        Double.valueOf(str);
                        doubleWorks = true;
                    } catch (Exception e) {
                        doubleWorks = false;
                    }

                }
                else {
                    try {
                        Integer.valueOf(str);
                        intWorks = true;
                    } catch (Exception e) {
                        intWorks = false;
                    }
                }
            }
        }
        if (entity == null)
            return null;
        if (entity.toString().startsWith("0"))
            zeroStart = true;
        if (doubleWorks && !intWorks && !zeroStart) {
            return new Double((String) entity);
        }

        if (intWorks && !zeroStart) {
            return new Integer((String) entity);
        }

        if (entity instanceof String) {
            return entity;
        }

        if (entity instanceof Boolean) {
            return (Boolean) entity;
        }

        if (entity instanceof DateTimeValue) {
            return (DateTimeValue) entity;
        }

        // Tried before the byte[], BigDecimal, Integer and Double checks, so those apply only when
        // coerce does not return a DateTimeValue.
        Object maybeDate = DateTimeValue.coerce(entity);
        if (maybeDate instanceof DateTimeValue) {
            return (DateTimeValue) maybeDate;
        }

        if (entity instanceof byte[])
            return new String((byte[]) entity, "UTF-8");

        if (entity instanceof BigDecimal) {
            return ((BigDecimal) entity).doubleValue();
        }

        if (entity instanceof Integer) {
            return new Integer(String.valueOf(entity));
        }

        if (entity instanceof Double) {
            return entity;
        }

        // Anything else falls back to its string form.
        return entity.toString();
    }

    /**
     * Gets the string value of the passed object and returns it.
     *
     * @param object An object.
     * @return Corresponding string value.
     */
    @Override
    public String valueToString(Object object) throws DataSourceException {
        try {
            return coerceValue(object).toString();
        } catch (UnsupportedEncodingException e) {
            throw new DataSourceException("Failed to convert to a data class.", e, DataSourceException.IO_ERROR);
        }
    }

    @Override
    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        return resultSet.getRowIterator();
    }

    /**
     * Sets are not recognized by this helper.
     * @param value - an object we don't know much about.
     * @return always false.
     */
    @Override
    public boolean isValidSet (Object value) {
        return false;
    }

    /**
     * Get value from a key.
     *
     * @param o a key
     * @return the string form of the key.
     */
    @Override
    public String getValueFromKey(Object o) {
        return o.toString();
    }

    /**
     * returns True if the query contains the name of an entity set of the metadata.
     * @param query - the query
     * @return true if an entity set name is found in the query, false otherwise or on error.
     */
    @Override
    public boolean isValidQuery(String query) {
        try {
            // Same substring match as ODataNode.isSelect; metadata errors count as invalid.
            List<org.apache.olingo.odata2.api.edm.EdmEntitySet> sets = metadata.getEntitySets();
            for (EdmEntitySet set : sets) {
                if (query.contains(set.getName()))
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Peform some fixes maybe to modify the query before executing it.  This helper returns the query unchanged.
     *
     * @param query     - the query without variables replaced, in its original form.
     * @param resultRow - the result row we're processing.
     * @return the passed query.
     */
    @Override
    public String fixQuery(String query, IDataSourceResultRow resultRow) {
        return query;
    }

    @Override
    public Object resultSetToString(String query) {
        // The query string itself stands in for the result set's text form.
        return query;
    }
}
