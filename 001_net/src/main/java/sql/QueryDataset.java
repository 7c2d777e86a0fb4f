/*
 * Passes the name, connection description, database type and query list unchanged to DatasetBase.
 */
package sql;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

public class QueryDataset extends DatasetBase
{
    public QueryDataset(String dsName, String connDesc, String dbType, List query)
    {
        super(dsName, connDesc, dbType, query);
    }
}
