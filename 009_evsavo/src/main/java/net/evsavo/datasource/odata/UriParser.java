package net.evsavo.datasource.odata;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Simple class which breaks url path into pieces: resources or service operation, and the query string.
 * It does not do validation beyond obvious.
 */
public class UriParser
{
	private String resourcePath;
	private String serviceOp;
	private String query;


	/**
	 * Splits the path into either a resource path or a service operation, plus any '$' query string.
	 *
	 * @param path the url path.
	 */
	public UriParser(String path)
	{
		if (hasQueries(path))
		{
			// "Employees?$filter=x&$top=2" splits into "Employees?", "filter=x&" and "top=2". The
			// query is rebuilt as "$filter=x&$top=2" and the path becomes "Employees".
			String[] temp = path.split("\\$");
			String newPath = temp[0];
			query = "";
			int i = 1;

			for (; i < temp.length; i++)
				this.query += "$" + temp[i];

			if (hasServiceOp(newPath))
			{
				this.serviceOp = temp[0];
				this.resourcePath = null;
			} else
			{
				this.resourcePath = temp[0];
				this.serviceOp = null;
				// indexOf finds the first '?', so the '?' is removed only when it is also the last
				// character.
				if (resourcePath.length() > 0 && resourcePath.indexOf('?') == resourcePath.length() - 1)
				{
					resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
				}
			}
		} else
		{
			if (hasServiceOp(path))
			{
				this.serviceOp = path;
				this.resourcePath = null;
			} else
			{
				this.resourcePath = path;
				this.serviceOp = null;
				if (resourcePath.indexOf('?') == resourcePath.length() - 1)
				{
					resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
				}
			}
			// query stays null when there is no '$' with text after it. queryList() and queries()
			// rely on that.
			this.query = null;
		}
	}

	/**
	 * Return true if this request has a service operation - function call.
	 * This assumes the service op is the last param and ends up as resourcePath if no operation.
	 *
	 * @param path the url path.
	 * @return true if has service operation.
	 */
	public boolean hasServiceOp(String path)
	{
		// The tests below run in order and the first that applies decides. A trailing '?' always
		// means a plain resource.
		int quePos = path.indexOf('?');
		int dollarPos = path.indexOf('$');
		int andPos = path.indexOf('&');

		// at the end of the string e.g. "Employees?"
		if (quePos == path.length() - 1)
			return false;
		// contains '(...)' with no '?', '$' or '&' e.g. GrossUpAllProductsPrices(PriceIncrease=1.00m)
		else if (quePos == -1 && dollarPos == -1 && andPos == -1 && path.matches(".*\\(.+\\).*"))
			return false;
		// '?&$'
		else if (quePos + 1 == andPos && andPos + 1 == dollarPos)
			return true;
		// '?$' e.g. Employees?$filter
        else if (quePos == dollarPos - 1)
            return false;
		else if (quePos != -1 && quePos < path.length() - 1)
			return true;

		return false;
	}

	/**
	 * Returns value of that specific query string field i.e. Entity Uri Field
	 *
	 * @param field the query string field name.
	 * @return the value of query string parameter or empty string
	 */
	public String getQueryValue(String field)
	{
		// Names are matched without their '$'. With query "$filter=x&$top=2", getQueryValue("filter")
		// returns "x". The first match wins, and "" means absent.
		ListIterator<String> queries = this.queryList().listIterator();
		String cur;

		while (queries.hasNext())
		{
			cur = queries.next();
			String[] temp = cur.split("=", 2);

			if (temp[0].equals(field))
				return temp.length > 1 ? temp[1] : "";
		}
		return "";
	}

	/**
	 * Check only if this request has a query string(s).
	 *
	 * @param path the url path.
	 * @return true if has query.
	 */
	private boolean hasQueries(String path)
	{
		int pos = path.indexOf('$');
		// A '$' as the last character does not count as a query.
		if (pos >= 0 && pos < path.length() - 1)
			return true;

		return false;
	}


	public List queryList()
	{
		LinkedList<String> queryList;

		if (this.query == null)
			return new LinkedList<String>();

		String[] temp = query.split("\\$");
		queryList = new LinkedList<String>(Arrays.asList(temp));
		// The query starts with '$', so the split leaves an empty first entry.
		if (queryList.get(0).equals(""))
			queryList.remove(0);

		ListIterator<String> iter = queryList.listIterator();
		String cur;

		while (iter.hasNext())
		{
			cur = iter.next();

			// Removes the '&' that joined one '$' option to the next.
			if (!cur.equals("$value") && cur.endsWith("&"))
				iter.set(cur.substring(0, cur.length() - 1));
		}
		return queryList;
	}


	public List resourcesList()
	{
		// Call only when hasResources() is true. resourcePath is null for a service operation.
		return Arrays.asList(this.resourcePath.split("/"));
	}


	public List serviceOpParamsList()
	{
		LinkedList<String> list = new LinkedList<String>();

		if (this.serviceOp == null || this.serviceOp.length() == 0)
			return list;

		// "Op?a=1&b=2" gives "a=1" and "b=2". Text after a second '?' is ignored.
		String[] temp = this.serviceOp.split("\\?");

		if (temp.length == 1 || temp[1].length() == 0)
			return list;

		String[] opList = temp[1].split("\\&");

		for (int i = 0; i < opList.length; i++)
			list.add(opList[i]);

		return list;
	}


	public String resources()
	{
		if (resourcePath == null && serviceOp != null)
			return serviceOp;
		else
		{
			if (resourcePath == null)
				return null;
			return resourcePath;
		}
	}


	public Boolean hasResources()
	{
		if (resourcePath == null)
			return false;
		return true;
	}


	public String queries()
	{
		if (query == null)
			return null;
		return query;
	}


	public String serviceOp()
	{
		if (serviceOp == null)
			return null;
		return this.serviceOp;
	}


	public String serviceOpName()
	{
		if (this.serviceOp == null)
			return null;

		return this.serviceOp.split("\\?")[0];
	}


	public static String encodeURLforOData(String escapeString)
	{
		// Only spaces are escaped. Every other character passes through as is.
		return escapeString.replace(" ", "%20");
	}
}
