/*
 * Implements URLDECODE. It parses the single text argument as a java.net.URL, percent-decodes its
 * path-and-query part and its fragment as UTF-8, and rebuilds a URL from the protocol, host, port
 * and decoded text. A malformed URL is thrown as an EquationException rather than returned as an
 * error string.
 */
package net.evsavo.util.macro.function;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Provides the functionality for the URLDECODE() macro function
 *
 */
public class UrlDecodeFunction extends BaseFunction {
    public UrlDecodeFunction() {
        super(1);
        name = "URLDECODE";
        syntax = name + "(url)";
        description = "Decodes the URL according to RFC2396. Returns the decoded URL.";
        paramNames = new String[] {"url"};
        paramDescriptions = new String[] {"the URL to be decoded."};
        paramTypes = new String[] {"text"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        checkParamCount();

        List<Object> params = evaluateParams(topNode, nodeStack, locale);

        // If the evaluated parameter list does not hold exactly paramCount (one) value, the result
        // is "#N/A".
        if (params.size() != paramCount) {
            return new Object[]{"#N/A"};
        }

        // The cast assumes the argument evaluated to a String; any other type raises
        // ClassCastException, which this method does not catch.
        String param = (String) params.get(0);
        String res = "";

        try {
            URL url = new URL(param);
            String enc = "UTF-8";
            // getFile returns the path together with any query, so both are decoded in one pass.
            // URLDecoder also turns '+' into a space.
            String file = URLDecoder.decode(url.getFile(), enc);
            String ref = url.getRef();
            // The fragment is not part of getFile, so it is decoded separately and appended after
            // '#'.
            if (ref != null) {
                file = file + '#' + URLDecoder.decode(ref, enc);
            }
            // A port of -1 means none was given, and the rebuilt URL then shows no port. User info
            // from the input is not passed to this constructor.
            res = new URL(url.getProtocol(), url.getHost(), url.getPort(), file).toString();
        } catch (MalformedURLException e) {
            throw new EquationException(e.getMessage(), e, 0);
        } catch (UnsupportedEncodingException e) {
            throw new EquationException(e.getMessage(), e, 0);
        }

        return new Object[]{res};
    }
}
