package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.AssertException;

/**
 * Walks a result set from begin towards end, taking step rows per next(). Subclasses implement
 * next() and keep index and count up to date.
 */
public abstract class AbstractDataSourceIterator implements DataSourceIterator {
	protected AbstractDataSource abstractDataSource;
	private int index;
	private int count;

	private int step;
	private int end;
	private ForEachTag tag;

	private AbstractDataSourceNode nodes[];
	private Iterator itNodes;

	private IDataSourceResultSet fullResults;
	protected Iterator<IDataSourceResultRow> fullResultsIterator;

	public AbstractDataSourceIterator(AbstractDataSource abstractDataSource, ForEachTag tag,
	                                  DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
		this.abstractDataSource = abstractDataSource;
		int begin = (tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0);
		step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
		end = (tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE);
		this.tag = tag;
		count = 0;
		// Starting one step before begin makes the first bump land on begin. With begin 4 and step
		// 2, index starts at 2 and the first next() reports 4.
		index = begin - step;           // will be bumped each interation
		fullResults = resultSet;

		if (fullResults != null) {
			// The loop runs begin times, from -step up to begin-step, so begin rows are skipped.
			// With begin 4, four rows are discarded. A result set shorter than begin is used up, so
			// the loop makes no pass.
			fullResultsIterator = fullResults.getRowIterator();
			// if "begin" attribute is something else then 0, skip to that point
			for (int i = -step; i < index && fullResultsIterator.hasNext(); i++)
				fullResultsIterator.next();
		} else
			fullResultsIterator = null;

		// One slot per row of a step group. getNode and getResultSet read from it.
		nodes = new AbstractDataSourceNode[getStep()];
		// Runs even when there is no result set, passing null to the query helper.
		itNodes = abstractDataSource.getQueryHelper().selectNodes(getFullResults());
	}

	/**
	 * Return true if the iterator has more elements.
	 *
	 * @return Should really act like: Next() != nullptr
	 */
	@Override
	public boolean hasNext() {
		// Stops once the next index, one step on, would pass end (no limit by default). Otherwise
		// it needs only one more row, not a full step group.
		if (index + step > end)
			return false;
		if (fullResultsIterator != null)
			return fullResultsIterator.hasNext();
		return false;
	}

	/**
	 * Return the next element in the iteration (that still has "step" elements left in it).
	 *
	 * @return The next element.
	 * @throws java.util.NoSuchElementException if the iteration has no more elements
	 */
	@Override
	public abstract Object next();

	/**
	 * Get a node from the last next(). Which of the step array nodes is retrieved.
	 *
	 * @param index The index within the last entries returned by next() (0 for step 1).
	 * @return The specified node.
	 * @throws NoSuchElementException - if the iteration has no more elements.
	 */
	@Override
	public DataSourceNode getNode(int index) throws NoSuchElementException {
		// Step is read again from the tag attribute rather than from the field.
		int step = (getTag().containsAttribute("step") ? Integer.parseInt(getTag().getAttribute("step")) : 1);
		AssertException._assert(0 <= index && index < step);
		return getNodes()[index];
	}

	/**
	 * Remove the index'd element returned by the most recent call to next() or previous() (optional operation).
	 * This call
	 * can
	 * be made only
	 * once per call to next or previous. + If the underlying datasource doesn't support it (ie ResultSets), then throw
	 * UnsupportedOperation exception.
	 */
	@Override
	public void remove() throws NoSuchElementException {
		UnsupportedOperationException ex = new UnsupportedOperationException(
		  "DataSourceIterator does not support remove");
		throw ex;
	}

	public AbstractDataSource getParent() {
		return abstractDataSource;
	}

	/**
	 * Returns true if this is the first item in the interation.
	 */
	@Override
	public boolean isFirst() {
		// Depends on subclasses setting count to 1 after the first next().
		return getCount() == 1;
	}

	/**
	 * Returns true if this is the last item in the interation.
	 */
	@Override
	public boolean isLast() {
		// Follows hasNext, so it is true both at end and when rows run out.
		return !hasNext();
	}

	/**
	 * If the data source needs to be closed, this closes it.
	 */
	@Override
	public void close() {
		if (getFullResults() != null)
			getFullResults().close();
	}

	/**
	 * Returns an object of type DataSourceIterator.getResultSetType() - see that method for details.
	 *
	 * @throws DataSourceException on error.
	 */
	@Override
	public Object getResultSet() throws DataSourceException {
		// Returns the node array of the last step group, not the underlying result set.
		return getNodes();
	}

	/**
	 * Returns the index into the full iteration (ie if iterating from 0 to 100, step 5, then the third call to next()
	 * will return 10). Note that this is not the reading on the returned node.
	 *
	 * @return The index of the entries returned by next().
	 */
	@Override
	public int getIndex() {
		return index;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getCount() {
		return count;
	}

	protected void setCount(int count) {
		this.count = count;
	}

	protected int getStep() {
		return step;
	}

	protected int getEnd() {
		return end;
	}

	@Override
	public ForEachTag getTag() {
		return tag;
	}

	protected IDataSourceResultSet getFullResults() {
		return fullResults;
	}

	protected AbstractDataSourceNode[] getNodes() {
		return nodes;
	}

	protected Iterator getItNodes() {
		return itNodes;
	}
}
