/*
 * Implements the URLENCODE macro function. It evaluates one text argument, parses it as a URL and
 * re-emits it through the multi-argument URI constructor, which quotes characters that are not
 * legal in each component. Parse failures print a stack trace and leave the result as the empty
 * string.
 */
package net.evsavo.util.macro.functions;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * <p>
 * Implements URLENCODE function. Encodes the URL according to RFC2396
 * </p>
 *
 */
public class UrlEncodeFunction extends MacroFunction {

    public UrlEncodeFunction() {
        super(1);
        name = "URLENCODE";
        syntax = name + "(url)";
        description = "Encodes the URL according to RFC2396. Returns the encoded URL.";
        paramNames = new String[]{"url"};
        paramDescriptions = new String[]{"the URL to be encoded."};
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
        // A wrong number of evaluated values gives #N/A.
        if (vals.size() != paramCount2)
            return new Object[]{"#N/A"};

        String urlStr = (String) vals.get(0);
        String result = "";

        try {
            URL url = new URL(urlStr);
            result = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toASCIIString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return new Object[]{result};
    }

}
