/*
 * Static text helpers: HTML entity unescaping through commons-lang, URL encoding and decoding with
 * UTF-8, and a currency symbol lookup for a locale. The methods share no state, and each call
 * stands alone.
 */
package net.evsavo.env;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Miscellaneous functions.
 */
public class LocaleText {

    /**
     * Convert a string which contains named entities to a string where all of these have been converted to
     * their corresponding unicode characters.
     * @param text String that might contain html entities (eg "&lt;" or "&#027;" or your high byte equivalent)
     * @return string with all of the Html equivalents converted to non-Html characters.
     */
    public static String unescapeHtml(String text) {
        return StringEscapeUtils.unescapeHtml(text);
    }

    /**
     * @param url Converts spaces and other illegal characters in url.
     * @return url with illegal charaters escaped.
     */
    public static String encodeUrl(String url) {
        // Any IndexOutOfBoundsException means an unparsable URL, and the input is returned
        // unchanged. A URL with no "?", or with nothing after it, makes equal[1] fail, and a first
        // query piece without "=" makes params[i-1] fail at i = 0.
        try {
            StringBuilder builder = new StringBuilder();
            String[] equal = url.split("\\?");
            String[] params = equal[1].split("\\&");
            
            //Split querystring into a list of key/value pairs, in their order, to iterate the querystring params.
            List<Map.Entry<String, String>> querystring = new ArrayList<Map.Entry<String, String>>();
            for(int i=0; i<params.length; i++) {
                // A piece without "=" is joined to the previous value, so "a=1&b" becomes the
                // single entry a → "1&b", whose "&" is later encoded as %26.
                if(params[i].contains("=")) {
                    String[] keyVal = params[i].split("=", 2);
                    querystring.add(new AbstractMap.SimpleEntry<String, String>(keyVal[0], keyVal[1]));
                }
                else {
                    params[i-1] = params[i-1]+"&"+params[i];
                    String[] keyVal = params[i-1].split("=", 2);
                    querystring.set(querystring.size()-1, new AbstractMap.SimpleEntry<String, String>(keyVal[0], keyVal[1]));
                }
            }
            
            
            //Iterator used to walk the list.
            Iterator<Map.Entry<String, String>> it = querystring.iterator();
        
            
            //Iterate through the url and encode forward slashes and non-URL chars.
            String[] urlSplit = equal[0].split("/");
            for(String i : urlSplit){    
                // Splitting on "/" turns the scheme's "//" into empty pieces, so the scheme is
                // written back with its slashes and empty pieces are dropped; this also collapses
                // a doubled slash in the path.
                if(i.compareTo("http:")==0 || i.compareTo("https:")==0) {
                    builder.append(i+"//");
                }
                else if (i.compareTo("")!=0) {
                    builder.append(URLEncoder.encode(i, "UTF-8").replace("+", "%20").replace("%3A", ":")+"/");
                }
            }
            builder.deleteCharAt(builder.length()-1);
            builder.append("?");
            
            //Build querystring
            while(it.hasNext()){
                Map.Entry<String, String> entry = it.next();
                // Keys are copied as they are; only values go through URLEncoder, so spaces in
                // values become "+" rather than %20.
                builder.append(entry.getKey()+"=");
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8")+"&");
                
            it.remove();
            }
            if(builder.charAt(builder.length()-1)=='&'){
                builder.deleteCharAt(builder.length()-1);
            }
            
            //Return encoded URL
            return builder.toString();
        
        } catch (IndexOutOfBoundsException e) {
            // Return the unparsable url.
            return url;
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Decode the URL paramater name. If this fails then the name will be encoded.
     * @param urlDecode The URL-name to verify
     * @return URL-name verified.
     */
    public static String decodeUrl(String urlDecode) {
        try {
            return URLDecoder.decode(urlDecode, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(urlDecode);
        }
        catch (IllegalArgumentException e) {
            // URLDecoder rejects a malformed escape such as "100%", and the input is then encoded
            // instead, giving "100%25"; this fallback uses the platform default charset.
            return URLEncoder.encode(urlDecode);
        }
    }

    /**
     * @param locale to return currency symbol for
     * @return the locale currency symbol (eg EUR or USD), null if unknown.
     */
    public static String getCurrencySymbol(Locale locale) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a
            // supported country, such as a language-only locale, and that case yields null; the
            // symbol text depends on the JVM default locale.
            return Currency.getInstance(locale).getSymbol();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
