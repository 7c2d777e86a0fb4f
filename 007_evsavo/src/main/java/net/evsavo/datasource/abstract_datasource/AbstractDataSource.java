package net.evsavo.datasource.abstract_datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.DatasetBase;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import approval.ApproveSelectHook;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Base for data sources that run text queries. It holds the parameter mode, the report parameters
 * and the queries keyed by name, whose tags are reported when an error is populated.
 */
public abstract class AbstractDataSource extends DataSourceBase implements DataSourceProvider {

	private int paramMode = 1;  // 0=substitution, 1=parameters, 2=parameters.always
	private Map<String, Object> parameters = new HashMap<String, Object>();

	//stores variables from the rdl supplied data sets
	private Map rdlDatasets = new HashMap();
	protected Map<String, QueryPair> queries = new HashMap<String, QueryPair>();

	/**
	 * All data supplied by this data source is bound to a Datasource.Node. This method
	 * returns the tree root node, Datasource.Node.Root
	 */
	public AbstractDataSourceNode rootNode;

	private static Logger log = Logger.getLogger(AbstractDataSource.class);

	public abstract IDataSourceQueryHelper getQueryHelper();

	/**
	 * Implement to close connection to datasource.
	 *
	 * @throws net.evsavo.env.DataSourceException
	 */
	@Override
	public abstract void close() throws net.evsavo.env.DataSourceException;

	/**
	 * @return the name of this kind of data source, such as "literal", "json" or "sql".
	 */
	public abstract String getDatasourceName();

	/**
	 * Return the query combined for a data set.
	 */
	public abstract String combineQueryForDataSet(String schemaName,
	                                              String queryName, String queryText);

	/**
	 * Get return type for query. 0=entire result set, 1=first row.
	 *
	 * @param query The query to be executed.
	 * @return 1 if the query always returns exactly one row, else 0.
	 */
	@Override
	public abstract int getQueryMode(String query, BaseTag tag);

	/**
	 * Constructor.
	 */
	public AbstractDataSource() {
		// A missing, empty or unrecognised sql.parameters value keeps the default mode 1.
		String param = EvsavoReports.getProperty("sql.parameters");
		if (param != null && param.length() > 0) {
			if (param.equals("substitution"))
				paramMode = 0;
			else if (param.equals("parameters"))
				paramMode = 1;
			else if (param.equals("parameters.always"))
				paramMode = 2;
		}
	}

	/**
	 * All data supplied by this data source is bound to a Datasource.Node. This method
	 * returns the tree root node, Datasource.Node.Root
	 *
	 * @return The root node.
	 */
	@Override
	public DataSourceNode getRootNode() {
		return rootNode;
	}

	/**
	 * Return the mode for how parameters are used within queries.
	 *
	 * @return 0=substitution, 1=parameters (default), 2=parameters.always
	 */
	@Override
	public int getParamMode() {
		return paramMode;
	}

	/**
	 * Set the mode for how parameters are used within queries.
	 *
	 * @param paramMode 0=substitution, 1=parameters (default), 2=parameters.always
	 */
	@Override
	public void setParamMode(int paramMode) {
		this.paramMode = paramMode;
	}

	/**
	 * Get a list of parameters.
	 *
	 * @return The variables map.
	 */
	@Override
	public Map<String, Object> getMap() {
		return parameters;
	}

	/**
	 * Set a list of parameters.
	 *
	 * @param params The map of parameters.
	 */
	@Override
	public void setMap(Map params) {
		parameters = params;
	}

	/**
	 * add the rdl dataset objects, keyed by name, to the list for possible later use.
	 *
	 * @param datasets the datasets
	 */
	@Override
	public void setDatasets(Object[] datasets) {
		// Each call replaces all datasets. A null array leaves none.
		if (rdlDatasets == null)
			rdlDatasets = new HashMap();
		else
			rdlDatasets.clear();
		if (datasets == null)
			return;

		// Every element must be a DatasetBase. Datasets with the same name overwrite each other,
		// and the last one wins.
		for (int z = 0; z < datasets.length; z++)
			rdlDatasets.put(((DatasetBase) datasets[z]).getName(), datasets[z]);
	}

	/**
	 * Validate this xml tag (make sure it is all there).
	 *
	 * @param xmlTag The tag to be validated
	 * @throws TagException on a bad tag. The tag has its erron top and error set (the error is cleared before being
	 *                      set, but not populated - so the tagset can add relevent info to the tag error).
	 */
	@Override
	public void validateTag(BaseTag xmlTag) throws TagException {
		TagAttributes.validateTag(xmlTag, DataSourceTags.tagAttrs, false);
	}

	@Override
	public void approveDenyModifySelect(BaseTag xmlTag) throws DataSourceException {
		// The callback may replace the tag's node text, and its result must be a String or the
		// cast fails.
		xmlTag.setNode((String) ApproveSelectHook.approveSelect(xmlTag.getNode(), this, xmlTag));
	}

	/**
	 * Return the attributes of the tags allowed by the dataset we are processing, in "class"."tag" format (ie
	 * "datasource"."query"). This is used for error checking so common errors can be caught early (before the template
	 * has been partially processed). Note that "datasource" tag attributes are split between the individual datasource
	 * subclass (ie JDBCDataSource) and this generic class.
	 */
	@Override
	public TagAttributes[] getTagAttributes() {
		return DataSourceTags.tagAttrs;
	}

	/**
	 * Does the same as populateDatasourceException.
	 */
	public void SetDseProps(DataSourceException dse, BaseTag tag, DataSourceNode[] stack) {
		dse.setProperties(tag, parameters, stack == null ? null : getForEachStack(stack), getQueryStack());
	}

	/**
	 * Populates a DatasSourceException with the current for loop/query
	 * information at the time of the error.
	 *
	 * @param exception - the exception to populate
	 * @param tag       - the query tag that caused the editStack. Optional.
	 * @param stack     - the if, for, query (and maybe others) stack. Optional.
	 */
	public void populateDatasourceException(DataSourceException exception, BaseTag tag, DataSourceNode[] stack) {
		// The for-each stack is built only when a stack is given. Either stack may end up null
		// when nothing matches.
		exception.setProperties(tag, parameters, stack == null ? null : getForEachStack(stack), getQueryStack());
	}

	/**
	 * Collects the tag of every query that has one, in HashMap iteration order rather than the
	 * order the queries were added. Each stored tag must be a QueryTag. Returns null, not an empty
	 * array, when there are none.
	 */
	private QueryTag[] getQueryStack() {
		List<QueryTag> rtn = new ArrayList<QueryTag>();
		QueryPair pair;
		Iterator<QueryPair> it = queries.values().iterator();
		while (it.hasNext()) {
			pair = it.next();
			if (pair.tag != null)
				rtn.add((QueryTag) pair.tag);
		}
		if (rtn.size() == 0)
			return null;

		return rtn.toArray(new QueryTag[rtn.size()]);
	}

	/**
	 * Keeps only AbstractDataSourceNode entries whose iterator has a tag. Each such tag must be a
	 * ForEachTag. A node that throws is logged and skipped. Returns an empty array for a null
	 * stack but null when no tag is found.
	 */
	private ForEachTag[] getForEachStack(DataSourceNode[] stack) {
		AbstractDataSourceNode node;
		ForEachTag tag;
		DataSourceIterator it;

		if (stack == null)
			return new ForEachTag[0];
		List<ForEachTag> rtn = new ArrayList<ForEachTag>();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i] instanceof AbstractDataSourceNode) {
				try {
					node = ((AbstractDataSourceNode) stack[i]);
					it = node.it;
					if (it != null && it.getTag() != null) {
						tag = it.getTag();
						rtn.add(tag);
					}
				} catch (DataSourceException ex) {
					Checks.trace();
					log.warn("Could not add forEach tag to displayed list", ex);
				}
			}
		}
		if (rtn.size() == 0)
			return null;

		return rtn.toArray(new ForEachTag[rtn.size()]);
	}

	/**
	 * The index picks one row from the current step group and must lie in 0..step-1. With step 3,
	 * indexes 0, 1 and 2 are legal and 3 raises error code 2. A non-numeric step attribute throws
	 * NumberFormatException.
	 */
	public DataSourceNode dataSourceNodeWithIndex(int index, DataSourceIterator it, ForEachTag tag)
			throws DataSourceException {
		int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
		if (index < 0 || step <= index) {
			DataSourceException ex = new DataSourceException("tag select has an illegal index of [" + index + "]",
					DataSourceException.INVALID_INDEX);
			ex.setProperties(tag);
			throw ex;
		}
		return it.getNode(index);
	}

	/**
	 * Reads the first named field as a single value (flag 1). A row with no fields gives null. Any
	 * failure is wrapped with error code 0.
	 */
	private Object returnFirstField(IDataSourceResultRow resultRow, String tagType) throws DataSourceException {
		String[] fieldNames = resultRow.getFieldNames();
		if (fieldNames.length == 0)
			return null;
		try {
			return resultRow.getFieldEx(fieldNames[0], 1, tagType).getValue();
		} catch (Exception e) {
			throw new DataSourceException("Could not return first attribute", e, DataSourceException.UNKNOWN);
		}
	}

	/**
	 * Falls back to the first field only when the row yields no value of its own.
	 */
	public Object returnValue(IDataSourceResultRow resultRow, String tagType) throws DataSourceException {
		Object val = resultRow.getValue(1, tagType);
		if (val != null)
			return val;
		return returnFirstField(resultRow, tagType);
	}
}
