package datasource;

import net.evsavo.datasource.DatasetBase;

/**
 * A simple DataSet that adds nothing to DatasetBase.
 */
public class SimpleDataset extends DatasetBase {

}
