/*
 * Implements the URLDECODE macro function. It evaluates one text argument and parses it as a URL.
 * It then percent-decodes the file part (path plus query) and the anchor as UTF-8, and rebuilds a
 * URL string from the protocol, host, port and decoded file. Parse and encoding failures become an
 * EquationException with code 0.
 */
package net.evsavo.util.macro.functions;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements URLDECODE function. Decodes the URL according to RFC2396
 * </p>
 *
 */
public class UrlDecodeFunction extends MacroFunction {

    public UrlDecodeFunction() {
        super(1);
        name = "URLDECODE";
        syntax = name + "(url)";
        description = "Decodes the URL according to RFC2396. Returns the decoded URL.";
        paramNames = new String[]{"url"};
        paramDescriptions = new String[]{"the URL to be decoded."};
        paramTypes = new String[]{"text"};
        paramCount2 = paramNames.length;
        category = "Text";
    }

    /**
     * Bottleneck routine to do the work of a function call.
     *
     * @throws EquationException   if there is a problem.
     */
    @Override
    Object[] compute(DataSourceNode xmlNode, DataSourceNode[] listXmlNode, Locale locale) throws EquationException {
        checkParamCount();
        List<Object> vals;
        vals = evaluateParams(xmlNode, listXmlNode, locale);
        // If parameter evaluation yields anything other than exactly one value, the result is the
        // #N/A marker rather than an exception.
        if (vals.size() != paramCount2)
            return new Object[]{"#N/A"};

        String urlStr = (String) vals.get(0);
        String result = "";

        try {
            URL url = new URL(urlStr);
            String file = URLDecoder.decode(url.getFile(), "UTF-8");
            String anchor = url.getRef();
            if (anchor != null) {
                file = file + "#" + URLDecoder.decode(anchor, "UTF-8");
            }

            result = new URL(url.getProtocol(), url.getHost(), url.getPort(), file).toString();
        } catch (MalformedURLException e) {
            throw new EquationException(e.getMessage(), e, 0);
        } catch (UnsupportedEncodingException e) {
            throw new EquationException(e.getMessage(), e, 0);
        }

        return new Object[]{result};
    }

}
