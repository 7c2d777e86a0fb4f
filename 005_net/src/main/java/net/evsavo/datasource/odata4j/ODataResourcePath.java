package net.evsavo.datasource.odata4j;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/*
 * Parses a resource path and stores its parts: the plain path, the query
 * (a path with query options after '?') and the part from the first '$' on.
 */
public class ODataResourcePath {
    
    private String path;
    private String dollarPart;
    private String query;
    
    /**
     * Sets exactly one of path or query. dollarPart is set only when a '$' is followed by more
     * text. For example, "People?$top=2&$skip=1" gives path "People" and dollarPart
     * "$top=2&$skip=1".
     */
    public ODataResourcePath( String resource ) {
        if( hasDollar(resource) ) {
            // split drops trailing empty pieces, so a final '$' does not reach dollarPart.
            String splitOnDollarParts[] = resource.split("\\$");
            String firstDollarPart = splitOnDollarParts[0];
            dollarPart = "";
            for (int i = 1; i < splitOnDollarParts.length; i++) {
                dollarPart = dollarPart + "$" + splitOnDollarParts[i];
            }
            if (isQueryPath(firstDollarPart)) {
                query = splitOnDollarParts[0];
                path = null;
            }
            else {
                path = splitOnDollarParts[0];
                query = null;

                // a trailing question mark is dropped.
                if (path.length() > 0 && path.indexOf('?') == path.length() - 1) {
                    path = path.substring(0, path.length() - 1);
                }
            }
        }
        else {
            if( isQueryPath(resource) ) {
                query = resource;
                path = null;
            }
            else {
                path = resource;
                query = null;
                // a trailing question mark is dropped.
                if (path.indexOf('?') == path.length() - 1) {
                    path = path.substring(0, path.length() - 1);
                }
            }
            dollarPart = null;
        }
    }
    
    /*
     * @returns true if path contains a query (aka query options)
     */
    public boolean isQueryPath(String path) {
        // Determine if query has any query parameters
        int qIndex = path.indexOf('?');
        int sIndex = path.indexOf('$');
        int rIndex = path.indexOf('&');
        // The checks run in order and the first hit decides: a '?' as the last character means no
        // query, "?&$" in sequence counts as a query, and '?' directly followed by '$' does not.
        if( qIndex == path.length()-1 )
            return false;
        else if( qIndex == -1 && sIndex == -1 && rIndex == -1 && path.matches(".*\\(.+\\).*") )
            return false; // parentheses but no '?', '$' or '&'
        else if( qIndex+1 == rIndex && rIndex+1 == sIndex )
            return true; 
        else if( qIndex == sIndex-1 )
            return false; // the question mark is directly followed by a dollar sign
        else if( qIndex != -1 && qIndex < path.length()-1 )
            return true; // there is a question mark and it's not followed by a dollar sign
        else
            return false;
    }
    
    /*
     * @returns the value for a requested query parameter, and "" if param is not found.
     */
    public String getOption( String key ) {
        // Segments come from getDollarSegments with their '$' removed, so keys are given without
        // it. For dollarPart "$top=2&$skip=1", getOption("skip") returns "1". The first matching
        // segment wins.
        ListIterator<String> iter = getDollarSegments().listIterator();
        
        while( iter.hasNext() ) {
            String pair = iter.next();
            String tokens[] = pair.split("=", 2);
            if( tokens[0].equals( key ) )
                return tokens.length > 1 ? tokens[1] : "";
        }
        
        return ""; // requested key is not found
    }
    
    /**
     * A '$' that appears only as the last character does not count, so "abc$" has no dollar part.
     */
    private boolean hasDollar(String segment) {
        int index = segment.indexOf('$');
        if ((index < 0) || (index >= segment.length()-1)) {
            return false;
        }
        return true;
    }
    
    /*
     * @returns the segments of the dollar part split on '$', each with a trailing '&' removed.
     */
    public List getDollarSegments() {
        if( dollarPart == null )
            return new LinkedList();
        
        // Splitting removes each '$', so entries look like "top=2&" until the trim below.
        LinkedList<String> params = new LinkedList( Arrays.asList(dollarPart.split("\\$")));
        
        // If string begins with "$", the first piece will be an empty string
        // Therefore we must remove it
        if (params.get(0).equals("")) {
            params.remove(0);
        }
        
        ListIterator<String> iter = params.listIterator();
        while( iter.hasNext() ) {
            String param = iter.next();
            if( param.equals("$value") )
                continue;
            // Drops the '&' that separated this option from the next '$'.
            if( param.endsWith("&") ) {
                iter.set( param.substring(0, param.length()-1) );
            }
        }
        
        return params;
    }
    
    /*
     * @returns the '&' separated parameters after the '?' of the query, or an empty list if there are none.
     */
    public List getQueryParams() {
        LinkedList<String> params = new LinkedList();
        
        if( query == null || query.length() == 0 )
            return params;
        
        // Only the text between the first '?' and any second '?' is used. For example,
        // "People?a=1&b=2" gives ["a=1", "b=2"].
        String pieces[] = query.split("\\?");
        
        // If there are no characters after the question mark, then
        // there are no query parameters.
        if( pieces.length == 1 || pieces[1].length() == 0 )
            return params;
        
        String queries[] = pieces[1].split("\\&");
        for( int i = 0; i < queries.length; ++i )
            params.add(queries[i]);
        
        return params;
    }
    
    /*
     * @returns the path portion of the resource.
     */
    public String getPath() {
        if( path == null )
            return null;
        
        return new String(path);
    }
    
    /*
     * @returns the dollar part of resource path.  There can be more than one dollar part
     */
    public String getDollarPart() {
        if( dollarPart == null )
            return null;
        
        return new String(dollarPart);
    }
    
    /*
     * @returns the base path of the query that precedes the query parameters, or the path when
     * the resource was stored there.
     */
    public String getBasePath() {
        if( query == null )
            return getPath();
        
        // The text before the first '?', or the whole query when it has no '?'.
        String pieces[] = query.split("\\?");
        return pieces[0];
    }
}
