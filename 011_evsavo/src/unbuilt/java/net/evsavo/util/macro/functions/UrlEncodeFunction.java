/*
 * URLENCODE(url) hands its one text argument to UrlUtils.encode and returns the encoded string.
 * Unlike URLDECODE, an input that cannot be parsed does not raise an exception. The failure is
 * logged as a warning together with the input, and the call yields #NUM!.
 */
package net.evsavo.util.macro.functions;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.UrlUtils;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Encodes the passed string using RFC 2396 standards.
 */
public class UrlEncodeFunction extends BaseFunction {
	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(UrlEncodeFunction.class);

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
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties)
			throws EquationException {
		checkParamCount();

		// param retrieval method
		List<Object> params = collectParams(topNode, nodeStack, locale, properties);
		// A value count other than the declared one gives #N/A.
		if (params.size() != paramCount)
			return new Object[] {"#N/A"};

		String param = (String) params.get(0);

		String res = "";

		try {
			// Both checked exceptions map to the same #NUM! value, so the result alone does not
			// show which parse step failed.
			res = UrlUtils.encode(param);
		} catch (URISyntaxException e) {
			log.warn("url = " + param, e);
			return new Object[] {"#NUM!"};
		} catch (MalformedURLException e) {
			log.warn("url = " + param, e);
			return new Object[] {"#NUM!"};
		}

		return new Object[] {res};
	}


}
