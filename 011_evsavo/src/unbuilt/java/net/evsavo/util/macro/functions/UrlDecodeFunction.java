/*
 * URLDECODE(url) parses its one text argument as a java.net.URL and percent-decodes the path with
 * its query, and the fragment, as UTF-8. It then rebuilds the URL from the protocol, host, port
 * and decoded part. A malformed URL raises an EquationException rather than returning an error
 * value.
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
import net.evsavo.xmlreport.ReportProperties;

/**
 * Decodes the passed URL using RFC 2396 standards.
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
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
			throws EquationException {
		checkParamCount();

		// param retrieval method
		List<Object> params = collectParams(topNode, nodeStack, locale, properties);
		// If collectParams yields a different number of values than declared, the call gives #N/A
		// instead of throwing.
		if (params.size() != paramCount)
			return new Object[] {"#N/A"};

		String param = (String) params.get(0);

		String res = "";

		try {
			URL url = new URL(param);

			String enc = "UTF-8";
			String file = URLDecoder.decode(url.getFile(), enc);
			String ref = url.getRef();
			if (ref != null)
				file = file + "#" + URLDecoder.decode(ref, enc);
			res = new URL(url.getProtocol(), url.getHost(), url.getPort(), file).toString();
			
		} catch (MalformedURLException e) {
			throw new EquationException(e.getMessage(), e, 0);
		} catch (UnsupportedEncodingException e) {
			throw new EquationException(e.getMessage(), e, 0);
		}

		return new Object[] {res};
	}



}
