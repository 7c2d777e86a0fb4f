/*
 * Runs MDX text on a shared OlapConnection and wraps the resulting CellSet in an OLAPResultSet. It
 * also joins query snippets with the values placed between them. The remaining interface methods
 * return fixed null or false results for OLAP.
 */
package net.evsavo.datasource.abstract_datasource.OLAP;

import java.util.List;

import net.evsavo.datasource.abstract_datasource.DataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.DataSourceResultSet;
import net.evsavo.env.DataSourceException;

import org.olap4j.CellSet;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.OlapStatement;

/**
 * Query helper for OLAP data sources.
 */
public class OLAPQueryHelper implements DataSourceQueryHelper
{
    private OlapConnection olapConnection=null;

    /*
    * Returns a resultset, or null if the query fails.
    */
    public DataSourceResultSet getQueryResults(final String queryText)
            throws DataSourceException
    {


        OlapStatement stmt = null;
        CellSet result=null;
        try{
            // Only OlapException is caught, so a null connection from a failed connect throws
            // NullPointerException here instead of returning null.
            stmt=olapConnection.createStatement();
            result=stmt.executeOlapQuery(queryText);
        }catch(OlapException e){
            return null;
        }

        return new OLAPResultSet(result);
    }

    /*
    * Joins the query snippets with the replacement values between them.
    */
    public String substituteVariables(final String[] querySnippets, final Object[] replacementValues, final String sqlScriptFileName)
    {
        String ret = "";
        // Example: snippets {"SELECT ", " FROM ", ""} and values {"a", "b"} give "SELECT a FROM
        // b". Values beyond the snippet count are dropped, a null value is appended as "null", and
        // nothing is quoted or escaped; sqlScriptFileName is not read.
        for (int i = 0; i < querySnippets.length; i++)
        {
            ret += querySnippets[i];
            if (i < replacementValues.length)
                ret += replacementValues[i];
        }


        return ret;
    }

    /**
     * Not supported for OLAP; returns null.
     */
    public String valueToString(final Object value)
            throws DataSourceException
    {
        return null;
    }

    public List selectNodes(DataSourceResultSet submitNode)
    {
        return null;
    }

    public boolean isValidSet(Object selected)
    {
        return false;
    }

    public String getValueFromKey(Object key)
    {
        return null;
    }

    /**
     * Returns false for every query text.
     */
    public boolean isValidQuery(String queryText)
    {
        return false;
    }

    public String fixQuery(String query, DataSourceResultRow row)
    {
        return null;
    }

    public Object resultSetToString(String querySnippet)
    {
        return null;
    }

    /**
     * Keeps the connection given, which may be null; queries use it later.
     */
    public OLAPQueryHelper(OlapConnection olapConnection)
    {
        this.olapConnection = olapConnection;
    }
}
