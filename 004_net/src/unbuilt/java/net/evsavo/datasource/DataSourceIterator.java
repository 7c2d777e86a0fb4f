package net.evsavo.datasource;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.evsavo.tags.ForEachTag;

/**
 * This interface allows us to access the results of any <for-each> query.
 */
public interface DataSourceIterator extends Iterator {
    /**
     * Returns {@code true} if the iteration has more elements. (In other
     * words, returns {@code true} if {@link #next} would return an element
     * rather than throwing an exception.)
     *
     * @return {@code true} if the iterator has more elements.
     */
    public boolean hasNext();

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @throws java.util.NoSuchElementException
     *          iteration has no more elements.
     */
    public Object next();

    /**
     * Get the datasource node for a specified database configuration. An iterator may be returned for the entire database, a group of tables,
     * a nested database (in the case of a compound document), or anything else appropriate.
     *
     * @param index      If 0, the normal datasource node this object was called upon. if &gt; 0, datsource node that cursors down
     *                   that many levels (1 = direct parent, etc).
     * @return the datasource node for the requested database.
     */

    public DataSourceNode getNode(int index) throws NoSuchElementException;

    /**
     * The optional remove () method is not supported here.
     *
     * @throws UnsupportedOperationException (always).
     */
    public void remove() throws UnsupportedOperationException;

    /**
     * Get the tag this iterator is processing. This is here so we can get to the "limit" and "skip" attributes.
     *
     * @return the tag this iterator is processing. This is here so we can get to the "limit" and "skip" attributes.
     * @throws DataSourceException The tag for this datasource could not be obtained.
     */
    public ForEachTag getTag() throws DataSourceException;

    /**
     * Get the index into the iterator. This includes the applying the skip and limit parameters.
     *
     * @return the index into the iterator. This includes the applying the skip and limit parameters.
	 * @throws DataSourceException if there is a problem getting the index. 
     */
    public int getIndex() throws DataSourceException;

    /**
     * Get the number of items this iterator returns. Note that this value does <b>not</b> count the skip and limit parameters.
     * (For example, a database connection may know that its total number of records is 1000 (that is returned by this method),
     * but the actual number of items it returns (that is indexed 0 to (larger)) will be less, since one would set size=500,
     * limit=10, skip=100, the max items returned would be 10 while the total size would be 500.) This can return -1 if it
     * is not possible to know the count.
     *
     * @return the number of items this iterator returns.  If known, this doesn't count skip/limit. This returns -1 if it
     * is not possible to know the count.
	 * @throws DataSourceException if there is a problem getting the count. 
     */
    public int getCount() throws DataSourceException;

    /**
     * Returns true if the iterator is positioned before the first entry in the result set.
     *
     * @return true if the iterator is positioned before the first entry in the result set.
	 * @throws DataSourceException if there is an error in determing the results. 
     */
    public boolean isFirst() throws DataSourceException;

    /**
     * Returns true if the iterator is positioned before the last entry in the result set.
     *
     * @return true if the iterator is positioned before the last entry in the result set.
	 * @throws DataSourceException if there is an error in determing the results. 
     */
    public boolean isLast() throws DataSourceException;

    /**
     * Closes the result set - must be done after iteration is complete (finally).
     */
    public void close() throws DataSourceException;

    /**
     * Returns the result set for this iterator. In some cases this will be null.
     *
     * @return The result set object for this iterator. In some cases this will be null.
	 * @throws DataSourceException if there is a problem getting the result set. 
     */
    public Object getResultSet() throws DataSourceException;
}
