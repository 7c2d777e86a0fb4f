/*
 * Implements URLENCODE. The single text argument is parsed as a java.net.URL to split it into
 * protocol, user info, host, port, path, query and fragment. A java.net.URI built from those parts
 * quotes the characters that are illegal in each part, and toASCIIString also percent-encodes
 * non-ASCII characters as UTF-8. Unparseable input is logged as a warning and returns the "#NUM!"
 * error string.
 */
package net.evsavo.util.macro.function;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

import org.apache.log4j.Logger;

/**
 * Provides the functionality for the URLENCODE() macro function
 *
 */
public class UrlEncodeFunction extends BaseFunction {
    /**
     * The logger is shared by all instances and used only for warnings about rejected input.
     */
    static private Logger logger = Logger.getLogger(UrlEncodeFunction.class);

    public UrlEncodeFunction() {
        super(1);
        name = "URLENCODE";
        syntax = name + "(url)";
        description = "Encodes the URL according to RFC2396. Returns the encoded URL.";
        paramNames = new String[] {"url"};
        paramDescriptions = new String[] {"the URL to be encoded."};
        paramTypes = new String[] {"text"};
        paramCount = paramNames.length;
        category = "Text";
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        checkParamCount();

        List<Object> params = evaluateParams(topNode, nodeStack, locale);

        if (params.size() != paramCount) {
            return new Object[] { "#N/A" };
        }

        // As in URLDECODE, the cast assumes a String argument; other types raise an uncaught
        // ClassCastException.
        String param = (String) params.get(0);
        String res = "";

        // URL splits the raw text into its parts; URI then rebuilds it with the parts encoded.
        URL url;
        URI uri;
        try {
            url = new URL( param );
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component; for example, a space in the path becomes %20.
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            // toASCIIString encodes non-ASCII characters that the URI's toString would leave as
            // they are.
            res = uri.toASCIIString();
        } catch (URISyntaxException e) {
            logger.warn("url = " + param + ")", e);
            // Both kinds of parse failure return the same error string instead of throwing.
            return new Object[] { "#NUM!" };
        } catch (MalformedURLException e) {
            logger.warn("url = " + param + ")", e);
            return new Object[] { "#NUM!" };
        }

        return new Object[] { res };
    }
}
