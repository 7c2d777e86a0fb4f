package net.evsavo.datasource;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;

/**
 * <p>Base iterator interface to go through a collection of Nodes.
 * <p>
 * <p>WARNING: unlike the usual iterator implementations, Evsavo client code MUST call the close() method or resources may be leaked.
 * The client code should use the following structure to ensure the "it" iterator variable is closed:
 * DataSourceIterator it = node.iterator();
 * try {
 * ...
 * } finally {
 * it.close();
 * }
 */
public interface DataSourceIterator extends Iterator {

    /**
     * Is there another node available?.
     *
     * @return true if there is at least one more node to be read via next().
     */
    public boolean hasNext();

    /**
     * Get the next node.
     *
     * @return the next node. It will be of the same data-source type as the current node.
     */
    public Object next();

    /**
     * Get the node at that position (relative to the "hasNext" position). So next() gets 0, and if it returns OK then
     * the client can call back with 0 to get what as been returned and peek() with 1 to get the next value. As many as
     * is wanted on the forward path can be peeked. Do not peek beyond the file since unkonwn results.
     *
     * @param peek the position relative the the current position.
     * @return the value at that position, or throws.NoSuchElementException if not available.
     * @throws java.util.NoSuchElementException if that position is before the current visible position or after the end of the iteration.
     *                                          And Evsavo tag processing will throw an error if a select parm tried to look too far in this iterator.
     */
    public DataSourceNode getNode(int peek) throws NoSuchElementException;

    /**
     * Removing nodes is not supported.
     *
     * @throws java.lang.UnsupportedOperationException method is not supported.
     */
    public void remove() throws UnsupportedOperationException;

    /**
     * Returns, if it implements the StandardIterator interface, gets and returns various parameters of this iterator.
     *
     * @return the current iterator statistics if supported, else null.
     * @throws DataSourceException wraps any JDBC related exceptions.
     */
    public ForEachTag getTag() throws DataSourceException;

    /**
     * Returns, if it implements the StandardIterator interface, then returns the current index starting at 0 and incrementing for each iteration.
     *
     * @return if it implements the StandardIterator interface, then the current index starting at 0 and incrementing for each iteration, else 0.
     * @throws DataSourceException wraps any JDBC related exceptions.
     */
    public int getIndex() throws DataSourceException;

    /**
     * Returns, if it implements the StandardIterator interface and getTotal() returns valid data, if can be fetched the total number of rows in the DB/XML.
     *
     * @return if called from StandardIterator and getTotal() returns valid data, the total number of rows in the DB/XML.
     * @throws DataSourceException wraps any JDBC related exceptions.
     */
    public int getCount() throws DataSourceException;

    /**
     * Returns, if it implements the StandardIterator interface, then is the current row the first one in the iterator.
     *
     * @return if it implements the StandardIterator interface, then is the current row the first one in the iterator.
     * @throws DataSourceException wraps any JDBC related exceptions.
     */
    public boolean isFirst() throws DataSourceException;

    /**
     * Returns, if it implements the StandardIterator interface, then is the current row the last one in the iterator.
     *
     * @return if it implements the StandardIterator interface, then is the current row the last one in the iterator
     * @throws DataSourceException wraps any JDBC related exceptions.
     */
    public boolean isLast() throws DataSourceException;

    /**
     * Releases whatever the iteration holds. The warning at the top of this interface requires
     * callers to call it, normally in a finally block, or resources may leak.
     * ChartDataImpl.getData closes each graph iterator after setVisible has already closed it
     * through closeIterator, so an implementation used there sees close called twice.
     * closeIterator discards any DataSourceException thrown here. The nested row iterator in
     * ChartIterator.next closes in a finally block, so an exception thrown there propagates to the
     * caller and is rethrown as NoSuchElementException.
     */
    public void close() throws DataSourceException;

    /**
     * Returns the underlying representation of this iterator (eg the DB result-set for an RDBIterator).
     *
     * @return For RDB, returns the result set which can be accessed via methods on java.sql.ResultSet (cast the response object).
     *         Certain drivers might have problems with the ResultSetMetaData if you iterate first. If so, then while the ResultSet is
     *         available before iteration, the ResultSetMetaData is not - it is not release by the connection until after at least one row
     *         has been iterated.
     *         For an Excel file a ResultSet equivalent is returned with all standard java.sql methods available (though only a few can return
     *         valid data since Excel doesn't have strong data typing). Additional getter methods are available with a sheet name
     *         param - see jXLS.
     *         For other data sources it returns an object derived from the java.util.List interface where each row of data is returned
     *         as a java.util.Map.
     * @throws DataSourceException if anything goes wrong.
     */
    public Object getResultSet() throws DataSourceException;

}
