package datasource;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * A simple DataSet that adds nothing to DatasetBase.
 */
public class SimpleDataset extends DatasetBase {

    public SimpleDataset(String name, String select, String description, List fields) {
        super(name, select, description, fields);
    }
}
