package net.evsavo.datasource.dom4j;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import approval.ApproveSelectHook;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.TextUtils;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;
import org.dom4j.datatype.DatatypeDocumentFactory;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultNamespace;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;
import org.xml.sax.SAXException;

/**
 * Data source driver for reading an XML document.
 * In the comments below, <view> is the XML document that is the "input" file.
 */

public class Dom4jDataSource implements DataSourceProvider 
{
	/**
	 * Shared by every instance; used for warnings about parser features and invalid XPath.
	 */
	private static Logger log = Logger.getLogger(Dom4jDataSource.class);
	/** The <view> document. */
	private Node document;
	/** Map containing the query tags. */
	private Map queries = new HashMap();
	/** Map containing the java variable values. Set by calling setMap(). */
	private Map variables = new HashMap();
	/** Map containing the datasets. Set by calling setDatasets(). */
	private Map datasets = new HashMap();

	/** Root node of the <view> document. */
	private Dom4jNode rootNode = null;

	/** Used by expand to determine if we should send in parameters or substituted values (0 = substitution, 1 = parameters, 2 = parameters always). */
	private int paramMode = 1;

	/** true if we should try and smart fill */
	private boolean smartQuote = true;

	/** XPath default namespace prefix */
	private String defaultPrefix = "def";
	/**
	 * Maps prefixes to namespace URIs for every XPath built here. initialize fills it from the
	 * document, and SetNamespaces replaces it entirely.
	 */
	private SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext();

	/** Kinds of VarResults. */
	private static final int TYPE_VAR_VALUE = 1;		// is the variable itself
	private static final int TYPE_VAR_SELECT = 2;		// is the select string, need to process it again
	private static final int TYPE_MATCHNONE = 3;		// is a matchnone variable, return empty string
	private static final int TYPE_MATCHERROR = 4;			// is a match error

	/** Return all tags in tagAttributes[] that we process. */
	public TagAttributes[] getTagAttributes() { return DataSourceTags.tagAttrs; }


	/** Returns an array of all the <query> tags are during processing, so error messages can describe their associated <query>. */
	private QueryTag[] getQueryTags()
	{
		List tags = new ArrayList();
		for (Iterator it = queries.values().iterator(); it.hasNext(); )
		{
			Dom4jQuery query = (Dom4jQuery)it.next();
			if (query.tag != null)
				tags.add(query.tag);
		}
		// Returns null rather than an empty array when no stored query has a tag.
		if (tags.size() == 0)
			return null;
		return (QueryTag[])tags.toArray(new QueryTag[tags.size()]);
	}

	/** Returns an array of all the <foreach> tags are during processing, so error messages can describe their associated <query>. */
	private ForEachTag[] getForEachTags(DataSourceNode[] nodes) throws DataSourceException
	{
		// A null node list gives an empty array, but a list holding no foreach tags gives null.
		if (nodes == null)
			return new ForEachTag[0];
		List tags = new ArrayList();
		for (int i = 0; i < nodes.length; i++)
		{
			// Recorder wrappers are unwrapped to the node beneath, which is then cast to
			// Dom4jNode.
			Dom4jNode dn = (Dom4jNode)((nodes[i] instanceof RecorderDataSource.RecorderNode) ? ((RecorderDataSource.RecorderNode)nodes[i]).getDataSourceNode() : nodes[i]);
			// (if this bkmk is in a foreach, we output the foreach to the log for debugging)
			DataSourceIterator it = dn.currentIterator;
			if ((it == null) || (it.getTag() == null))
				continue;
			tags.add(it.getTag());
		}
		if (tags.size() == 0)
			return null;
		return (ForEachTag[])tags.toArray(new ForEachTag[tags.size()]);
	}

    /**
     * Pass the tag's select through the approval hook, if one is installed, and
     * replace the select with the hook's result.
     *
     * @param tag tag to check.
     * @throws DataSourceException thrown in case of a critical error.
     */
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        // With no hook installed the select is left unchanged.
        if (ApproveSelectHook.approveSelectMethod == null)
            return;

        tag.setNode((String) ApproveSelectHook.approveSelect(tag.getNode(), this, tag));
    }

	/** Validate that the tag is legal. Throw TagException if not. */
	public void validateTag(BaseTag tag) throws TagException
	{
		TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        
        if (OutTag.class.isInstance(tag))
        {
            OutTag otag = (OutTag)tag;
            // The wrap attribute is accepted only together with type="BITMAP".
            if (otag.containsAttribute("wrap") && !otag.getAttribute("type").equals("BITMAP"))
                throw new TagException(TagException.WRONG_ATTRIBUTES, "Wrap can only be used with type='BITMAP'", tag);
        }
		if (ChartTag.class.isInstance(tag))
			ProcessReport.getChartProvider().validateTag((ChartTag)tag);
    }

	/** Preprocess the rdl before it is handed to initialize(). */
	public void initForRdl(InputStream indoc, String rdlName) throws TinyException
	{	// pull out the default values
		XmlDocument doc = XmlDocument.parse(indoc);
		// Only report parameters that carry a default value are copied into variables.
		for (Iterator it = doc.selectNodesWithNamespaces("def", "http://schemas.microsoft.com/sqlserver/reporting/2003/10/reportdefinition", "/def:Report/def:ReportParameters/def:ReportParameter").iterator();it.hasNext(); )
		{
			XmlElement nd = (XmlElement)it.next();
			String name = nd.getAttributeValue("Name");
			String type = nd.selectNodeWithNamespaces("def", "http://schemas.microsoft.com/sqlserver/reporting/2003/10/reportdefinition", "def:DataType").getText();
            XmlNode nde = nd.selectNodeWithNamespaces("def", "http://schemas.microsoft.com/sqlserver/reporting/2003/10/reportdefinition", "def:DefaultValue/def:Values/def:Value");
            String val = ((nde == null) || !nde.hasContent()) ? null : nde.getText();
			if (val == null)
			{
				TraceException.trace();
				continue;  // no default value
			}

			// Every branch fills a name only if it is absent, so values put in by setMap before
			// this call win. Integer becomes Long, Float becomes Double, and DateTime becomes a
			// Date parsed with the default locale's short date format.
			try 
			{
				if (type.equals("String")) 
				{
					if (!variables.containsKey(name))
						variables.put(name, val);
				}
				else if (type.equals("Integer")) 
				{
					if (!variables.containsKey(name))
						variables.put(name, Long.valueOf(val));
				}
				else if (type.equals("Float")) 
				{
					if (!variables.containsKey(name))
						variables.put(name, Double.valueOf(val));
				}
				else if (type.equals("DateTime")) 
				{
					if (!variables.containsKey(name))
						variables.put(name, DateFormat.getDateInstance(DateFormat.SHORT).parse(val));
				}
				else if (type.equals("Boolean")) 
				{
					if (!variables.containsKey(name))
						variables.put(name, Boolean.valueOf(val));
				}
				else 
				{
					if (!variables.containsKey(name))
						variables.put(name, val);
				}
			}
			catch (ParseException e) 
			{
				// A DateTime default that cannot be parsed is kept as its raw text.
				TraceException.trace();
				if (!variables.containsKey(name))
					variables.put(name, val);
			}
			catch (NumberFormatException e) 
			{
				// An Integer or Float default that is not a number is kept as its raw text.
				TraceException.trace();
				if (!variables.containsKey(name))
					variables.put(name, val);
			}
		}
	}

	/** Returns a SAXReader that does not resolve external entities. */
	public static SAXReader createReader()
	{
		// External general and parameter entities and external DTD loading are turned off for
		// every document and schema read here.
		SAXReader sr = new SAXReader();
		try
		{
			sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			// If the parser rejects a feature, the reader is still returned, with that feature
			// left at the parser's default.
			log.warn("could not disable external entities", e);
		}
		return sr;
	}

	/** Loads the main document from this input stream, using the schema for the data types. */
	public Dom4jDataSource(InputStream xml, InputStream schema) throws DataSourceException
	{
		try
		{
			SAXReader sr = createReader();
			// The schema goes into the shared DatatypeDocumentFactory before the data is read.
			// getData() on elements and attributes then returns schema-typed values, which toValue
			// normalizes.
			Document schemaDoc = sr.read(schema);
	
			DatatypeDocumentFactory f = (DatatypeDocumentFactory)DatatypeDocumentFactory.getInstance();
			f.loadSchema(schemaDoc);
			sr.setDocumentFactory(DatatypeDocumentFactory.getInstance());
			document = sr.read(new BufferedInputStream(xml));
		}
		catch (DocumentException e)
		{
			log.warn("Dom4jDataSource ctor", e);
			throw new DataSourceException("Dom4jDataSource ctor", e, DataSourceException.IO_ERROR);
		}
		
		// Runs last because it selects namespaces from the document just read.
		initialize();
	}

	/** Loads the main document from this input stream. */
	public Dom4jDataSource(InputStream xml) throws DataSourceException
	{
		try
		{
			SAXReader sr = createReader();
			document = sr.read(new BufferedInputStream(xml));
		}
		catch (DocumentException e)
		{
			log.warn("Dom4jDataSource ctor", e);
			throw new DataSourceException("Dom4jDataSource ctor", e, DataSourceException.IO_ERROR);
		}
		
		initialize();
	}

	/** Loads the main document from this xml string. */
	public Dom4jDataSource(String xml) throws DataSourceException
	{
		try
		{
			SAXReader sr = createReader();
			document = sr.read(new StringReader(xml));
		}
		catch (DocumentException e)
		{
			log.warn("Dom4jDataSource ctor", e);
			throw new DataSourceException("Dom4jDataSource ctor", e, DataSourceException.IO_ERROR);
		}
		
		initialize();
	}

	/** Sets the main document to a copy of this element. */
	public Dom4jDataSource(Element doc)
	{
		// The element is copied into a new document, so later changes to doc do not reach this
		// data source.
		document = DocumentHelper.createDocument((Element)doc.createCopy());

		initialize();
	}

	public Dom4jDataSource(org.w3c.dom.Document doc)
	{
		DOMReader r = new DOMReader();
		document = r.read(doc);

		initialize();
	}

	/** Called by all the constructors to complete setup. At this point, document is set, so now we 
	 *  read the settings and register the namespaces used in the document.  */
	private void initialize()
	{
		// The prefix is read before namespaces are registered because unprefixed namespaces are
		// filed under defaultPrefix. Calling setDefaultNamespacePrefix later does not re-register
		// them.
		String str = EvsavoWrapper.getProperty("xpath.default.prefix");
		if ((str != null) && (str.length() > 0))
			defaultPrefix = str;
		str = ReportLocale.getProperty("sql.parameters");
		if ((str != null) && (str.length() > 0))
		{
			// Any other value leaves paramMode at its default of 1.
			if (str.equals("substitution"))
				paramMode = 0;
			else if (str.equals("parameters"))
				paramMode = 1;
			else if (str.equals("parameters.always"))
				paramMode = 2;
		}
		str = ReportLocale.getProperty("sql.smart-quote");
		if ((str != null) && (str.equals("false")))
			smartQuote = false;

		// Selects namespace nodes other than xml whose value the parent element does not also
		// carry, so each declaration is found where it is introduced rather than on every
		// descendant.
		List nss = document.selectNodes("//namespace::*[name() != 'xml'][not(../../namespace::*=.)]");
		for (int i = 0; i < nss.size(); i++)
		{
			if (!(nss.get(i) instanceof org.dom4j.tree.DefaultNamespace))
				continue;
			DefaultNamespace ns = (DefaultNamespace)nss.get(i);
			// A default namespace such as xmlns="urn:x" is registered under defaultPrefix, so
			// XPath must address its elements as def:name.
			String prefix = ((ns.getPrefix() != null) && (ns.getPrefix().length() > 0)) ? ns.getPrefix() : defaultPrefix;
			namespaceContext.addNamespace(prefix, ns.getURI());
		}
	}


	public void SetNamespaces(XPathNamespace[] namespace)
	{
		// Discards all namespaces registered from the document; only the given ones remain.
		namespaceContext = new SimpleNamespaceContext();
		for (int i = 0; i < namespace.length; i++)
			namespaceContext.addNamespace(namespace[i].getPrefix(), namespace[i].getUrl());
	}

	/** paramMode - Does expand send in parameters or substituted values? */
	public int getParamMode()
	{
		return paramMode; 
	}
	/** paramMode - Does expand send in parameters or substituted values? */
	public void setParamMode(int paramMode)
	{
		this.paramMode = paramMode;
	}

	/** Set the variables (java objects which can be used in XPath statements). */
	public void setMap(Map vars)
	{
		// Merges into the existing map: entries with the same name are overwritten and nothing is
		// cleared.
		variables.putAll(vars);
	}

	/** get the variables (java objects which can be used in XPath statements). */
	public Map getMap()
	{
		return variables;
	}

	/** Set the datasets (collections of java objects which can be used in XPath statements). */
	public void setDatasets(Object [] datasets)
	{
		// Any previously set datasets are dropped, even when datasets is null.
		if (this.datasets == null)
			this.datasets = new HashMap();
		else
			this.datasets.clear();

		if (datasets == null)
			return;
		// Each element must be a Dom4jDataset. A later dataset with the same name replaces an
		// earlier one.
		for (int i = 0; i < datasets.length; i++)
			this.datasets.put(((Dom4jDataset)datasets[i]).getName(), datasets[i]);
	}

	/** Set the prefix used for the default namespace in the XPath expressions. */
	public void setDefaultNamespacePrefix(String prefix)
	{
		defaultPrefix = prefix;
	}

	/** Return the prefix used for the default namespace in the XPath expressions. */
	public String getDefaultNamespacePrefix()
	{
		return defaultPrefix;
	}

	/** Return the root node of this document. */
	public DataSourceNode getRootNode()
	{
		// Created once on first call and reused afterwards.
		if (rootNode == null)
			rootNode = new Dom4jNode(document);
		return rootNode;
	}

	public void close()
	{
	}

	/** Expands the ${...} variables in expr. Returns null if a variable has no match. */
	private Object expand(String expr, DataSourceNode [] nodes, int varType) throws DataSourceException
	{
		// Only the trimmed text is expanded. Every occurrence of a variable is replaced in one
		// pass, and the scan then resumes after the replacement point.
		String orgExpr = expr.trim();
		StringBuffer expr2 = new StringBuffer(orgExpr);
		boolean expressionCheck = false;

		int i = 0;
		while (true)
		{
			i = expr2.indexOf("${", i);
			if (i == -1)
				break;
			int b = expr2.indexOf("}", i+1);
			if (b == -1)
				break;

			// True when '}' is the last character, which also keeps the charAt(b + 1) below within
			// bounds.
			boolean simpleVar = (b == expr2.length() - 1);
			String varName = expr2.substring(i, b+1);
			// a variable followed by a / is a select continued by the rest of the expression
			boolean subselect = ((varType != 0) && !simpleVar && (expr2.charAt(b + 1) == '/'));
			VarResults vr = resolveVariable(nodes, subselect ? 0 : varType, varName);
			expressionCheck = subselect && (vr.getType() != TYPE_VAR_VALUE);
			String variableValue;

			if ((vr == null) || (TYPE_MATCHERROR == vr.getType()))
				return null;

			// matchnone means it selected a null value
			if (TYPE_MATCHNONE == vr.getType())
				return "";

			// if all the expr string is a single variable, we want to return the object
			if ((expr2.length() == varName.length()) && (i == 0)) //this is only true, when exprsn is a single variable.
			{
				if (varType == 0)
					return vr.getValueString();
				else
					return vr.getValue((Node)rootNode.getCursor());
			}

			boolean doQuote = true;

			// process select strings
			if (vr.getType() == TYPE_VAR_SELECT)
			{
				AssertException._assert(subselect || (varType == 0));
				variableValue = vr.getValueString();
			}			
			else	//No need to process select strings.
			{
				Object value = vr.getValue((Node)rootNode.getCursor());
				if (value == null)
					return null;

				// if it is String, we'd like to add quotes around it
				if ((value instanceof Boolean))
				{
					// Booleans and numbers are written as XPath literals and never quoted: true
					// becomes "true()", 42 becomes "42".
					doQuote = false;
					variableValue =   ((Boolean)value).booleanValue() ? "true()" : "false()";
				}
				else if ((value instanceof Number))
				{
					doQuote = false;
					variableValue = value.toString();
				}
				else if ((value instanceof Date))
				{
					TraceException.traceIf(varType == 1);
					// Dates use yyyy-MM-dd when varType is 1 and yyyy-MM-dd'T'HH:mm:ss'Z'
					// otherwise.
					variableValue = (varType == 1) ? dateFormat.format(value) : dateTimeFormat.format(value);
				}
				else
				{
					variableValue = value.toString();
				}
	
				// Quoting is skipped for varType 1 and, unless paramMode is 2, for variables whose
				// name begins with an underscore.
				if (doQuote && (varType != 1) && (paramMode == 2 || !varName.startsWith("${_")))
				{
					variableValue = quote(variableValue, (paramMode != 0));
					if (smartQuote && (paramMode != 0))
					{	// if the variable is enclosed in single or double quotes, we remove them
						replaceAllOccurrences(expr2, "'" + varName + "'", varName);
						replaceAllOccurrences(expr2, "\"" + varName + "\"", varName);
					}
				}
			}
			
			replaceAllOccurrences(expr2, varName, variableValue);
			if (variableValue.length() > 0)
				i++;
		}
		
		String retval = expr2.toString();
		int st = retval.indexOf("${");
		// Any ${...} still present after the loop names a variable that could not be resolved.
		if ((st >= 0) && (retval.indexOf('}', st) > 0)) 
			throw new DataSourceException("unknown " + retval.substring(retval.indexOf("${"), retval.indexOf('}', st)) + " variable in select " + retval, 
				orgExpr, null, variables, getForEachTags(nodes), getQueryTags(), 8);

		// Only a subselect (a variable followed by /) causes the expanded text to be evaluated
		// here.
		if (!expressionCheck)
			return retval;

		// if it looks like an expression, process it as a query
		Object value = getNodeValue(selectSingleNode(document, retval));

		// if it is a string, then it is a query replaced (already cool) so return it
		// otherwise (or in a expression.sql var) must have been a node or a value
		if (!(value instanceof String))
		{
			TraceException.traceIf(value != null);
			return value;
		}

		// if this is a expression.sql, then we can't wrap it 
		if (varType == 1)
			return value;

		TraceException.trace();
		// A string result is quoted as a literal for the caller's expression, except when varType
		// is 1.
		return quote((String)value, (paramMode != 0));
	}

	/**
	 * Escapes embedded double quotes and, if doQuotes, wraps the value in double quotes.
	 * Decimal values are returned unchanged.
	 */
	private String quote(String value, boolean doQuotes)
	{		
    	// An empty value becomes "" when quoting is requested and stays empty otherwise.
    	if (value.length() == 0)
    		return doQuotes ? "\"\"" : value;

		// Decimal text is returned as is, so numbers are never wrapped in quotes.
		if (net.evsavo.util.TextUtil.isNumber(value))
			return value;

		TraceException.traceIf(value.charAt(0) == '"');
		TraceException.traceIf(value.charAt(value.length() - 1) == '"');
	
		StringBuffer sb = new StringBuffer();
		boolean innerQuote = false;
		for(int i = 0; i < value.length(); i++) 
		{
			// Only quotes strictly inside the value are escaped; a leading or trailing quote is
			// kept and counts as the wrapper. Example: a"b becomes concat("a", '"', "b").
			if ((0 < i) && (i < value.length()-1) && (value.charAt(i) == '"')) 
			{
				sb.append(doQuotes ? "\", '\"', \"" : "\\\"");
				innerQuote = true;
			} 
			else 
			{
				sb.append(value.charAt(i));
			}
		}

		if (doQuotes)
		{
			if (sb.charAt(0) != '"')
				sb.insert(0, '"');
			if (sb.charAt(sb.length()-1) != '"')
				sb.append('"');
			if (innerQuote)
			{
				sb.insert(0, "concat(");
				sb.append(')');
			}
		}
	
		return sb.toString();
	}

	/** 
	 * Substitute variable with its actual value.
	 * @param nodes The nodes of the enclosing tags (going up the tree is how we know our context).
	 * @param varType 0 to return select strings where possible, otherwise the value is returned.
	 * @param expr3 The variable, as ${...}.
	 * @return A value (either the actual value, or a select statement to use to get this).
	 * @throws DataSourceException
	 */
	private VarResults resolveVariable(DataSourceNode [] nodes, int varType, String expr3) throws DataSourceException
	{
		// Example: "${item[1].name}" gives expr2 "item[1].name", posBrac 4, posDot 7, pos 4,
		// varName "item" and exprRest "1].name".
		String expr2 = expr3.substring(2, expr3.length() - 1);
		int posDot = expr2.indexOf('.');
		int posBrac = expr2.indexOf('[');
		int pos = (posDot == -1) ? posBrac : ((posBrac == -1) ? posDot : ((posDot < posBrac) ? posDot : posBrac));
		TraceException.traceIf(((posBrac != -1)	//brac not -1
			&& (posDot != -1)					//dot is not -1
			&& (posDot < posBrac)));	//Dot is before brac
			
		String varName = (pos == -1) ? expr2 : expr2.substring(0, pos);
		String exprRest = expr2.substring(pos+1);

		// do we have this variable in our map
		if (variables.containsKey(varName))
		{
			if (pos != -1)
				throw new DataSourceException("the map var ${" + expr2 + "} may not use a [ or .", null, null, variables, getForEachTags(nodes), getQueryTags(), 8);
			return new VarResults(TYPE_VAR_VALUE, variables.get(varName));
		}

		// do we have it in our query set?
		boolean retval = queries.containsKey(varName);
		String varValue = null;
		if (retval)
			varValue = ((Dom4jQuery)queries.get(varName)).select;

		// do we have it in our datasets set?
		if (!retval)
		{
			retval = datasets.containsKey(varName);
			if (retval)
			{
				Dom4jDataset ds = (Dom4jDataset)datasets.get(varName);
				varValue = ds.getSelect();
			}
		}

		// if it is in the set but no value, return "match error" answer
		if (retval && (varValue == null))
			return new VarResults(TYPE_MATCHERROR, null);

		// if it has a value, then we can use it - assuming that substitution has been set
		if (varValue != null)
		{
			// varType 0 returns the select text for the caller to splice in; any other varType
			// evaluates it here against the document.
			if (varType == 0)
			{
				return (pos == -1) 
					? new VarResults(TYPE_VAR_SELECT, varValue)
					: new VarResults(TYPE_VAR_SELECT, varValue + "/" +exprRest);
			}
			else
			{
				Node selectedNode = selectSingleNode(document, varValue);
				if ((pos != -1) && (selectedNode != null))
					selectedNode = selectSingleNode(selectedNode, (exprRest));
                if (selectedNode == null)
                    return new VarResults(TYPE_MATCHERROR, null);	// fail when not found
				return new VarResults(TYPE_VAR_VALUE, getNodeValue(selectedNode));
			}
		}
	
		// walk up the ancestor list (which comes in reversed) to find a match
		for(int i = nodes.length - 1; i > 0; i--)
		{
			DataSourceIterator it = nodes[i-1].getIterator();
			if (it == null)
				continue;
			ForEachTag fet = it.getTag();
			if (fet == null)
				continue;

            // A foreach with a varStatus exposes name.index, name.count, name.first and name.last,
            // taken from its iterator.
            if (fet.getAttribute("varStatus").length() > 0)
            {
            	if (expr2.equals(fet.getAttribute("varStatus") + ".index"))
            		return new VarResults(TYPE_VAR_VALUE, new Integer(it.getIndex()));
            	if (expr2.equals(fet.getAttribute("varStatus") + ".count"))
            		return new VarResults(TYPE_VAR_VALUE, new Integer(it.getCount()));
            	if (expr2.equals(fet.getAttribute("varStatus") + ".first"))
            		return new VarResults(TYPE_VAR_VALUE, it.isFirst() ? Boolean.TRUE : Boolean.FALSE);
            	if (expr2.equals(fet.getAttribute("varStatus") + ".last"))
            		return new VarResults(TYPE_VAR_VALUE, it.isLast() ? Boolean.TRUE : Boolean.FALSE);
            }

			// if there is a var, it must match the first part, so if our varName does not match it, then go backwards
			TraceException.traceIf(!fet.containsAttribute("var"));
			// A foreach that declares var only matches a variable of that name; otherwise the
			// search moves to the next enclosing foreach.
			if (fet.containsAttribute("var") && !fet.getAttribute("var").equals(varName))
				continue;

			// if there is no var, and not the leaf, then we have no way to point at it, so continue
			if (!fet.containsAttribute("var") && (i != nodes.length - 1))
			{
				TraceException.trace();
				continue;
			}

			// there are 4 possibilities: b.c , b[1] , b , b[1].c
			Node cursorOrResultNode = null;
			boolean continueEvaluation = false;
			if( pos == -1 ) //b
			{
				cursorOrResultNode = (Node) nodes[i].getCursor();
				exprRest = "";
				continueEvaluation = true;
			}
			else if ((posBrac == -1) && (posDot != -1) ) //b.c
			{
				cursorOrResultNode = (Node) nodes[i].getCursor();
				continueEvaluation = true;
			}
			else if ((posBrac != -1)	&& (posDot == -1)) //b[1]
			{
				exprRest = "";
				DataSourceNode nd = getIndexedNode(nodes, expr2, it, fet);
				cursorOrResultNode = (nd == null) ? null : (Node)nd.getCursor();	//if null, leave, else process node 
				continueEvaluation = true;
			}
			else if ((posBrac != -1)
				&& (posDot != -1)) //b[1].c
			{
				// Example: "1].name" becomes "name".
				exprRest = exprRest.substring(exprRest.indexOf('.') + 1); //remove the [1]
				DataSourceNode nd = getIndexedNode(nodes, expr2, it, fet);
				cursorOrResultNode = (nd == null) ? null : (Node)nd.getCursor();	//if null, leave, else process node 
				continueEvaluation = true;
			}
			if (continueEvaluation)
			{
				if (cursorOrResultNode == null)
				{
					// A missing node at a nonzero index yields an empty string, e.g. ${row[2]}
					// when the last step group holds only two nodes. A missing node at index 0 is
					// a match error.
					if ((posBrac != -1) && (parseIndex(nodes, expr2) != 0))
						return new VarResults(TYPE_MATCHNONE, "");
					return new VarResults(TYPE_MATCHERROR, null);
				}
				
				if ((exprRest.length() == 0) && (varType == 0))
					return new VarResults(TYPE_VAR_SELECT, cursorOrResultNode.getUniquePath());

				Object nodeValue;
				if (exprRest.length() > 0)
				{
					if (varType != 0)
					{
						nodeValue = evaluateXPath(cursorOrResultNode, exprRest);
					}
					else
					{	// select the rest of the xpath 
						Node selectedNode = selectSingleNode(cursorOrResultNode, exprRest);
						if (selectedNode == null)
							return new VarResults(TYPE_MATCHERROR, null);
						// The selected node's path relative to the cursor is appended to the
						// cursor's unique path, giving one absolute select.
						return new VarResults(TYPE_VAR_SELECT, cursorOrResultNode.getUniquePath() + '/' + selectedNode.getPath((Element)cursorOrResultNode));
					}
				}
				else
					nodeValue = getNodeValue(cursorOrResultNode);
				return new VarResults(TYPE_VAR_VALUE, nodeValue);

			}
			if (nodes[i] == null)
				return null;
		}

		// Reached when no map entry, query, dataset or enclosing foreach matches the name.
		throw new DataSourceException("unknown variable ${" + expr2 + "}", null, null, variables, getForEachTags(nodes), getQueryTags(), DataSourceException.UNKNOWN_VAR);
	}

	/**
	 * Returns the node at offset index within the current step group of the foreach.
	 */
	private DataSourceNode getIndexedNode(DataSourceNode [] nodes, String expr2, DataSourceIterator it, ForEachTag fet)
		throws DataSourceException
	{
		int index = parseIndex(nodes, expr2);

		int step = (fet.containsAttribute("step")) ? Integer.parseInt(fet.getAttribute("step")) : 1;
		// The index must lie in [0, step). Example: with step="3", only ${row[0]} through
		// ${row[2]} are allowed.
		if ((index < 0) || !(step > index))
		{
			throw new DataSourceException("tag select has an illegal index of ${" + expr2 + '[' + index + "]}", null, null, variables, getForEachTags(nodes), getQueryTags(), 
				5);
		}
		
		return it.getNode(index);
	}

	private int parseIndex(DataSourceNode [] nodes, String expr2) throws DataSourceException
	{
		int i;
		int b = expr2.indexOf("]");
		if (b == -1)
		{
			throw new DataSourceException("unknown ${...} variable in select, may need ending ] " + expr2, null, null, variables, 
				getForEachTags(nodes), getQueryTags(), 8);
		}
		
		i = expr2.indexOf("[");

		// Takes the text between the first '[' and the first ']' as a decimal integer.
		int index = Integer.parseInt(expr2.substring(i+1, b));
			
		return index;
	}

	/** Return a simple String from the xPath (eg only one value will be returned). */
	private Object selectValue(Node node, String select)
	{
		XPath xPath = new DefaultXPath(select);
		xPath.setNamespaceContext(namespaceContext);
		return xPath.valueOf(node);
	}

 	private Object evaluateXPath(Node dataContext, String select) throws DataSourceException
    {
        try
        {
            XPath xPath = new DefaultXPath(select);
			xPath.setNamespaceContext(namespaceContext);
            Object ret = xPath.evaluate(dataContext);

            // A Double that is a whole number comes back as a Long: 3.0 gives 3L, while 3.5 and
            // 1.0E10 stay Double because their text has a fraction or exponent.
            if ((ret instanceof Double)) // whole numbers are returned as a Long
            {
            	String retStr = ret.toString();
            	if( (retStr.indexOf('.') != -1) && (!retStr.endsWith(".0")) )
            		return ret;
                return new Long(((Number)ret).longValue());
            }

            if ((ret instanceof List))
            {
                List list = (List)ret;
                // An empty node set yields null. For more than one match, only the first is kept.
                if (list.size() == 0)
                    ret = null;
                else	// even if more than one is returned, just return one
                	ret = (list.iterator()).next();
            }

            // Elements and attributes give their typed data; other nodes give their text.
            if (Element.class.isInstance(ret))
                ret = ((Element)ret).getData();

            if ((ret instanceof Attribute))
                ret = ((Attribute)ret).getData();

            if (Node.class.isInstance(ret))
            {
TraceException.trace();
                ret = ((Node)ret).getText();
            }

            return ret;
        }
        catch (XPathException e)
        {
            throw new DataSourceException("Select: " + select, e, DataSourceException.INVALID_SELECT);
        }
    }   

	/** Return a node from the xPath. */
	private Node selectSingleNode(Node node, String select) throws DataSourceException
	{
        try
        {
			XPath xPath = new DefaultXPath(select);
			xPath.setNamespaceContext(namespaceContext);
			return xPath.selectSingleNode(node);
        }
        catch (XPathException e)
        {
        	throw new DataSourceException("Select: " + select, e, DataSourceException.INVALID_SELECT);
        }
    }   

	/** Return a nodelist from the xPath. */
	private List selectNodeList(Node node, String select) throws DataSourceException
	{
        try
        {
			XPath xPath = new DefaultXPath(select);
			xPath.setNamespaceContext(namespaceContext);
			return xPath.selectNodes(node);
        }
        catch (XPathException e)
        {
        	throw new DataSourceException("Select: " + select, e, DataSourceException.INVALID_SELECT);
        }
	}

	/** Return a nodelist from the xPath, sorted by the sortby expressions. */
	private List selectSorted(Node node, String select, String [] sortby) throws DataSourceException
	{
        try
        {
			// Without sort keys this is a plain select.
			if ((sortby == null) || (sortby.length == 0))
				return selectNodeList(node, select);

			ArrayList srt = new ArrayList();
			for (int i = 0; i < sortby.length; i++)
			{
				// Null and blank keys are dropped before sorting.
				if (sortby[i] == null)
					continue;
				String s = sortby[i].trim();
				if (s.length() == 0)
					continue;
				srt.add(s);
			}

			String [] sortby2 = (String [])srt.toArray(new String[srt.size()]);

			XPath xPath = new DefaultXPath(select);
			xPath.setNamespaceContext(namespaceContext);

			List nodes = xPath.selectNodes(node);
			// Stable sorts run from the last key to the first, so the first key is the primary
			// order. A key ending in " descending" is sorted between two reversals.
			for (int i = sortby2.length - 1; i >= 0; i--)
			{
				String str = sortby2[i];
				boolean descending = str.endsWith(" descending");
				if (descending)
					str = str.substring(0, str.length() - 11).trim();
				XPath sortPath = new DefaultXPath(str);
				sortPath.setNamespaceContext(namespaceContext);
				if (descending)
					Collections.reverse(nodes);
				sortPath.sort(nodes);
				if (descending)
					Collections.reverse(nodes);
			}

			return nodes;
		}
        catch (XPathException e)
        {
        	throw new DataSourceException("Select: " + select, e, DataSourceException.INVALID_SELECT);
        }
	}

	/** Get the value of this node. */
	private Object getNodeValue(Node node)
	{
		// Null passes straight through, e.g. when a select matched nothing.
		if (node == null)	// this happens on a process query if there is no match
			return node;

		if (Element.class.isInstance(node))
			return toValue(((Element)node).getData());
    	if (Attribute.class.isInstance(node))
			return toValue(((Attribute)node).getData());

TraceException.trace();
		return node.getText();
    }

	private Object toValue(Object node)
	{
		if (node == null)
			return null;
		else if ((node instanceof Number))
			return node;
		else if ((node instanceof String))
			return node;
		else if ((node instanceof Date))
			return node;
		else if ((node instanceof Boolean))
			return node;
		else if ((node instanceof GregorianCalendar))
			return ((GregorianCalendar)node).getTime();
		else
			return node.toString();
	}

	/** UtilityFunction to replace all occurances of target in source with dest in-place. */
	private static void replaceAllOccurrences(StringBuffer source, String target, String dest)
	{
		for (int place = 0; ;)
		{
			place = source.indexOf(target, place);
			if (place == -1)
				break;
			source.replace(place, place + target.length(), dest);
			// The search resumes at the last inserted character (dest.length() - 1 after the match
			// start), so the text just inserted is not rescanned from its beginning.
			place += (dest.length() - 1);
		}
	}

    /** Determines if this is an expression, a select, or a value. This is usally called to classify the query. */
    public int getQueryMode(String expr, BaseTag tag) throws DataSourceException
    {
		return classifyQuery(expr, tag);
    }
	/** Static (generic) version of getQueryMode. */
	private static int classifyQuery(String expr, BaseTag tag)
	{
        // The result is the query mode used throughout: 0 is XPath, 1 is a plain value and 2 is an
        // expression handed to MacroEvaluator.
        return TextUtils.classifyQuery(1, expr, tag);
	}

/**
 * A date formatter for the yyyy-MM-dd'T'HH:mm:ss'Z' date format.
 */
private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
static
{
	dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
}
/**
 * A date formatter for the yyyy-MM-dd date format.
 */
private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

private class VarResults
{
	private int type;
	private Object value;

	private VarResults(int type, Object value)
	{
		this.type = type;
		// A match-none result always carries "", whatever value is passed.
		if (type == Dom4jDataSource.TYPE_MATCHNONE)
			this.value = "";
		else
			this.value = value;
	}
	
	public int getType() { return type; }

	public String getValueString() { return value.toString(); }
	
	public Object getValue(Node parent) throws DataSourceException 
	{  	
		if (!isSelectType()) 
		{
			return value;
		} 
		// A select-type result is evaluated relative to the given node each time it is read.
		return getNodeValue(selectSingleNode(parent, value.toString()));
	}
		
	public boolean isSelectType() { return type == TYPE_VAR_SELECT; };
}

/** A single node of the input xml document. */

protected class Dom4jNode implements DataSourceNode
{
	/** Our location in the xml input doc. */
	private Node node;

	/** The following are used to do evaluation of data. */
	private Dom4jIterator currentIterator = null;
	/**
	 * Used as a stack: addSwitch pushes and endSwitch pops, so every switch must be matched by
	 * exactly one end.
	 */
	List switchVars = new ArrayList();		//The var name for this switch. if "" , this is not a switch tag with var.

	/** The data source this node belongs to. */
	public DataSourceProvider getDataSourceProvider()
	{
		return Dom4jDataSource.this;
	}

	/** No debug state is kept for XML data. */
	public net.evsavo.debug.DebugDatasourceState getDatasourceState(DataSourceNode[] nodes)
	{
		return null;
	}
	
	/** Pass in the current position in the xml input doc. */
	private Dom4jNode(Node node)
	{
		this.node = node;
	}

    public InputStream getBitmap(OutTag tag, DataSourceNode [] nodes, IMacroState macroState) throws DataSourceException
    { 
		int mode = getQueryMode(tag.getNode(), tag);
		String expr = BaseTag.cleanQuery(tag.getNode(), mode);
		if (mode == 2)
		{
            // A macro expression must evaluate to an InputStream, which is returned unread.
            Object value = MacroEvaluator.evaluate(null, "=" + expr, null, nodes[0], nodes, ReportLocale.getLocale());
			if (!InputStream.class.isInstance(value))
                throw new DataSourceException("Out tag with query " + expr + " must return an InputStream.", 1);
			return (InputStream)value;
		}
		// In value mode, only an expression that is exactly one ${var} is accepted.
		if ((mode == 1) && ((!expr.startsWith("${")) || (!expr.endsWith("}"))))
            throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
        Object valueobj = expand(expr, nodes, mode);
        if (valueobj == null)
        	return null;

        String value;
    	if (mode == 1)
    	{
    		// A byte[] variable is streamed directly. Any other value is taken as Base64 text.
    		if ((valueobj instanceof byte[]))
    		{
TraceException.trace();
    			return new ByteArrayInputStream((byte[])valueobj);
    		}
        	value = valueobj.toString();
    	}
    	else
        	value = node.valueOf(valueobj.toString());
    	if ((value == null) || (value.length() == 0))
    		return null;
		return new ByteArrayInputStream(Base64.decodeBase64(value.getBytes()));
    }

    /**
     * Return the evaluated text of the escape tag.
     * @param tag The escape tag, with name and select
     */
    public String getEscape(EscapeTag tag, DataSourceNode [] nodes) throws DataSourceException
    { 
    	return evaluateText(tag, nodes);
    }

	public Object [] getFunction(FunctionTag tag, DataSourceNode [] nodes) throws DataSourceException
	{
		int mode = 0;  //We are doing XPath, not SQL for this tag
		String expr = BaseTag.cleanQuery(tag.getNode(), mode);
		Object value2 = expand(expr, nodes, mode);
		if ((value2 == null) || (value2.toString().length() == 0))
		{
			if (tag.getAttribute("var").length() > 0)
			{
TraceException.trace();
				variables.remove(tag.getAttribute("var"));
			}
			return new String[0];
		}

		String typ = tag.getAttribute("type");
		// The type defaults to NUMBER, except for COUNT with an empty type, which keeps "".
		if ((typ == null) || ((typ.length() == 0) && !tag.getAttribute("function").equals("COUNT")))
			typ = "NUMBER";

        Iterator it = selectNodeList(node, value2.toString()).iterator();
		ArrayList nodes3 = new ArrayList();
        while (it.hasNext())
        {
        	Object obj = (Object)it.next();
            if (!org.dom4j.Node.class.isInstance(obj))
            {
                // Matches that are not nodes (e.g. numbers or booleans from the XPath) give null
                // entries so positions still line up.
                nodes3.add(null);
                continue;
            }
            Node nd = (Node)obj;
            nodes3.add(StringTagFormatter.dataToRaw(nd.getText(), typ, tag.getAttribute("input"), Locale.getDefault()));
        }
        Object [] ret =  nodes3.toArray();

		if (tag.getAttribute("var").length() > 0)
			variables.put(tag.getAttribute("var"), tag.formatText(ret, Locale.getDefault(), false));
        
		return ret;
	}
    /**
     * Return the text for the import tag.
     * @param tag The import tag, with name and select
     */
    public String getImport(ImportTag tag, DataSourceNode [] nodes) throws DataSourceException
    {
		int mode = getQueryMode(tag.getNode(), tag);
		// An XPath import yields the selected text; other modes yield the expanded text itself.
		if (mode == 0)
    	{
    		return evaluateText(tag, nodes);
    	}
        String expr = BaseTag.cleanQuery(tag.getNode(), mode);
    	Object expr2 = expand(expr, nodes, mode);
    	if (expr2 == null)
    		return "";
    	return expr2.toString();
    }

    /**
     * The locale and script state play no part in an XML import: same text as getImport(tag, nodes).
     */
    public String getImport(ImportTag tag, DataSourceNode [] nodes, Locale locale, IMacroState macroState) throws DataSourceException
    {
    	return getImport(tag, nodes);
    }
    
    public String getLink(BaseTag hlt, DataSourceNode [] nodes) throws DataSourceException
    {
    	return evaluateText(hlt, nodes);
    }

    public Object getOut(OutTag tag, DataSourceNode [] nodes, Locale locale, IMacroState macroState) throws DataSourceException
    {
        Object value;

		int mode = getQueryMode(tag.getNode(), tag);
        String expr = BaseTag.cleanQuery(tag.getNode(), mode);
		if (mode == 2)
		{
   			value = MacroEvaluator.evaluate(null, "=" + expr, null, this, nodes, locale);
		}
		else
		{
			value = expand(expr, nodes, mode);
		}
		if ((value != null) && (value.toString().length() != 0))
		{
			// Non-XPath modes return the expanded or macro value directly, converted by the tag's
			// type and input attributes when it is a string.
			if (mode != 0)
			{
				if (value instanceof String)
					value = StringTagFormatter.dataToRaw((String)value, tag.getAttribute("type"), tag.getAttribute("input"), locale);
				if (tag.getAttribute("var").length() > 0)
					variables.put(tag.getAttribute("var"), value);
				return value;
			}

			Object ret;
	        try
	        {
	            ret = toValue(evaluateXPath(node, value.toString()));
	        }
	        catch (InvalidXPathException e)
	        {
	        	log.warn("Invalid XPath: " + expr, e);
				throw new DataSourceException("Invalid XPath", expr, value.toString(), variables, getForEachTags(nodes), getQueryTags(), e, DataSourceException.INVALID_SELECT);
	        }
            // An empty XPath result falls back to the tag's default attribute.
            if ((ret == null) || (ret.toString().length() == 0))
           	  	ret = tag.getAttribute("default");
			// An empty result is still returned when the select matches an existing node, so an
			// empty element differs from a missing one. When neither applies, the var is removed
			// and null is returned.
			if (((ret != null) && (ret.toString().length() != 0))
				|| isExistingNode(tag, nodes))
			{
				if (ret instanceof String)
					ret = StringTagFormatter.dataToRaw((String)ret, tag.getAttribute("type"), tag.getAttribute("input"), locale);
				if (tag.getAttribute("var").length() > 0)
           			variables.put(tag.getAttribute("var"), ret);
	            return ret;
			}
			if (tag.getAttribute("var").length() > 0)
       			variables.remove(tag.getAttribute("var"));
       		return null;
		}
		else if (tag.getAttribute("var").length() > 0)
		{
TraceException.trace();
			variables.remove(tag.getAttribute("var"));
		}										 
		return value;
    }

    public InputDataContainer getOutStream(OutTag tag, DataSourceNode [] nodes, IMacroState macroState) throws DataSourceException
    {
        String value = null;

		int mode = getQueryMode(tag.getNode(), tag);
        String expr = BaseTag.cleanQuery(tag.getNode(), mode);
        TraceException.traceIf(mode == 2);
		if (mode == 2)
   			value = java.util.Objects.toString(MacroEvaluator.evaluate("=" + expr, null, null), null);
		else
		{
			Object expr2 = expand(expr, nodes, mode);
			value = (expr2 == null) ? null : expr2.toString();
		}

		if (value == null)
            return new InputDataContainer(null, null);

		// Non-XPath values are returned as bytes in the platform default encoding.
		if (mode != 0)
			return new InputDataContainer(new ByteArrayInputStream(value.toString().getBytes()), System.getProperty("file.encoding"));

        try
        {
            Object o1 = selectValue(node, value);
            value = (o1 == null) ? null : o1.toString();
        }
        catch (InvalidXPathException e)
        {
			log.warn("getOutStream xpath=" + value, e);
			throw new DataSourceException("Invalid XPath", expr, null, variables, getForEachTags(nodes), getQueryTags(), e, DataSourceException.INVALID_SELECT);
        }
        if (((value == null) || (value.length() == 0))
        	&& !isExistingNode(tag, nodes))
        	return new InputDataContainer(null, null);
		try
		{
			String encoding = null;
			// Example: for text starting <?xml version="1.0" encoding="UTF-8"?>, spaces around '='
			// are skipped, the next character is the quote, and UTF-8 is read up to the matching
			// quote.
			int pos = value.indexOf("encoding");
			if (pos != -1)
			{
				for (pos = pos + 8; (pos < value.length()) && (value.charAt(pos) == ' '); pos++);
				if (value.charAt(pos) == '=')
				{
					for (pos = pos + 1; (pos < value.length()) && (value.charAt(pos) == ' '); pos++);
					char lastc = value.charAt(pos);
					pos++;
					int pos2 = pos;
					for(; (pos2 < value.length()) && (value.charAt(pos2) != lastc); pos2++);
					encoding = value.substring(pos, pos2);
				}
			}
			// Falls back to the document's declared encoding, then to utf-8.
			if ((encoding == null) || (encoding.length() == 0))
			{
				encoding = document.getDocument().getXMLEncoding();
				if ((encoding == null) || (encoding.length() == 0))
					encoding = "utf-8";
			}
			return new InputDataContainer(new ByteArrayInputStream(value.getBytes(encoding)), encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// An encoding Java does not know falls back to the platform default.
			return new InputDataContainer(new ByteArrayInputStream(value.getBytes()), System.getProperty("file.encoding"));
		}
	}
	
	public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException
	{
	    return (new ChartDataImpl(this, tag, nodes, locale)).getData();
	}

	public Object getCursor() throws DataSourceException 
	{
		return node;
	}
		
	/**
	 * Checks to see if the tag's select matches a node (or a boolean) at the current node level.
	 * @param tag the tag whose select is checked
	 * @param nodes the nodes of the enclosing tags
	 * @return Whether the node exists or not.
	 */
	public boolean isExistingNode(BaseTag tag,  DataSourceNode [] nodes) throws DataSourceException
	{
        String query = null;
        try
        {
			int mode = getQueryMode(tag.getNode(), tag);
            Object expr2a = expand(BaseTag.cleanQuery(tag.getNode(), mode), nodes, mode);
			if (expr2a == null)
				return false;

			query = expr2a.toString();
	        Iterator it = selectNodeList(node, query).iterator();
        	while (it.hasNext())
        	{
	        	Object obj = (Object)it.next();
	        	// Only the first result is examined, and any Boolean counts as existing whatever
	        	// its value.
	        	return ((org.dom4j.Node.class.isInstance(obj)) || (obj instanceof Boolean));
        	}
            return false;
        }
        catch (InvalidXPathException e)
        {
        	log.warn("isExistingNode xpath=" + query, e);
			throw new DataSourceException("Illegal tag", tag.getNode(), null, variables, getForEachTags(nodes), getQueryTags(), e, 1);
        }
	}

    /** Boolean test to see if this value is true/false. Evaluates value as an expression. */
    public boolean evaluate(String value, DataSourceNode [] nodeList, IMacroState macroState) throws DataSourceException
    {
		int mode = getQueryMode(value, null);
		String expr2 = BaseTag.cleanQuery(value, mode);
		TraceException.traceIf(mode == 2);
		if (mode == 2)
            return MacroEvaluator.evaluateBoolean("=" + expr2, null, this, nodeList, Locale.getDefault(), null);

        Object exp1 = expand(expr2, nodeList, mode);
        if (exp1 == null)
			return false;
    	return SimpleEvaluator.evaluateBoolean(exp1.toString(), null);
    }
	
	/** true - an IfTag's test condition activated
	 * false - otherwise false
	 */
	public boolean isIf(IfTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException
	{
		return evaluateCondition(tag, nodes);
	}

	private boolean evaluateCondition(BaseTag tag, DataSourceNode [] nodes) throws DataSourceException
	{
		try
		{
			int mode = getQueryMode(tag.getNode(), tag);
			// Value mode is treated as XPath here.
			if (mode == 1)
				mode = 0;
			String expr = BaseTag.cleanQuery(tag.getNode(), mode);

	        if (mode == 2)
              return MacroEvaluator.evaluateBoolean("=" + expr, null, this, nodes, Locale.getDefault(), null);

	        if (mode == 1)
          		return MacroEvaluator.evaluateBoolean("'" +expr, null, this, nodes, Locale.getDefault(), null);

	        Object expr2 = expand(expr, nodes, mode);
	        if ((expr2 == null) || (expr2.toString().length() == 0))
				return false;

	        Iterator it = selectNodeList(node, expr2.toString()).iterator();
        	while (it.hasNext())
        	{
	        	Object obj = (Object)it.next();
				// A Boolean result decides the condition directly, and any other non-node result
				// is false.
				if ((obj instanceof Boolean))
					return (Boolean)obj;
				if (!org.dom4j.Node.class.isInstance(obj))
					return false;
				// A matched node is enough unless notEmpty="true", in which case its string value
				// must also be non-empty.
				if (!tag.getAttribute("notEmpty").equals("true"))
					return true;
				Object val = selectValue(this.node, expr2.toString());
				return (val == null) ? false : (val.toString().length() != 0);
			}

			return false;
		}
		catch (IllegalArgumentException e)
		{
			String toText;
			try
			{
				toText = ((BaseTag)tag).toText();
			}
			catch (TagException ex)
			{
				toText = tag.toString();
			}
	        throw new DataSourceException("Error on tag: " + toText, tag.getNode(), null, variables, getForEachTags(nodes), getQueryTags(), e, 1);
		}
	}
		
	/**  When executing a switch statement, the queries variable of DataSourceNode must be populated
	 *  with the value of the var for this switch
	 * @param tag  Starts a switch statement with a value
	 * @param nodes  The nodes available to the switch
	 * @return true if the switch should be processed
	 */
	public boolean addSwitch(SwitchTag tag, DataSourceNode [] nodes) throws DataSourceException
	{   
TraceException.trace();
		String varName = tag.getAttribute("var");
		String exprVar = tag.getNode();
		TraceException.traceIf(varName == null);
		TraceException.traceIf((varName != null) && (varName.length() == 0));
		TraceException.traceIf((varName != null) && (varName.length() > 0));

		// The name is pushed even when the switch is not processed, keeping endSwitch's pop
		// paired; "" marks a switch without var.
		switchVars.add((varName == null) ? "" : varName);
		if ((varName != null) && (varName.length() > 0) && (exprVar != null) && (exprVar.length() > 0))
    	{
TraceException.trace();
			// A switch with both var and select registers its select as a query under that var,
			// which endSwitch removes.
			return processQuery(tag, nodes);
    	}
TraceException.trace();
		return true ;	// when no select, or no var, always process
    }
	
	/**  Evaluates the condition of a case statement.
	 * @param tag  Starts a case statement with a value
	 * @param nodes  The nodes available to the case
	 * @return true if the case condition is met
	 */
	public boolean isCase(CaseTag tag, DataSourceNode [] nodes, IMacroState macroState) throws DataSourceException
	{ 
TraceException.trace();
		return evaluateCondition(tag, nodes);
    }	

	/** Ends a switch statement and removes the switch var.*/
	public void endSwitch(EndSwitchTag tag, DataSourceNode [] nodes) throws DataSourceException
	{ 
		String varName = (String)switchVars.remove(switchVars.size() - 1);	
		TraceException.traceIf(varName == null);
		TraceException.traceIf((varName != null) && (varName.length() == 0));
		TraceException.traceIf((varName != null) && (varName.length() > 0));

		// Only switches that registered a query under their var have one to remove.
		if ((varName == null) || (varName.length() == 0))
			return;	// when no select, or no var, nothing to remove
		queries.remove(varName) ;
    }
		
	/** Returns an iterator that will cycle through all the nodes specified.
	 *  This does the foreach calculation.
	 */
	public DataSourceIterator iterator(ForEachTag tag, DataSourceNode [] nodes) throws DataSourceException
	{ 
		// Replaces this node's current iterator; getForEachTags and variable lookup read it from
		// here.
		return currentIterator = new Dom4jIterator(tag, nodes);
    }

	public DataSourceIterator getIterator() { return currentIterator; }

	public boolean addQuery(QueryTag tag, DataSourceNode [] nodes) throws DataSourceException
	{
		return processQuery(tag, nodes);
	}
	
	/**
	 * do the work when a query is found.
	 * @param tag
	 * @param nodes
	 * @return True if this query has a match to an available node
	 */
	private boolean processQuery(BaseTag tag, DataSourceNode [] nodes) throws DataSourceException
	{
		if (queries.containsKey(tag.getAttribute("var")))
			queries.remove(tag.getAttribute("var"));
		int mode = 0; // only can be XPath
        String exprVar = BaseTag.cleanQuery(tag.getNode(), mode);
		// An empty select succeeds without storing a query, and any earlier query with this var
		// stays removed.
		if (tag.getNode().length() == 0)		// we can actually have an empty select
            return true;
			
		// if it looks like an expression, process it as a query
		boolean retval = true;
		String select = "";
		Object xpath = null;
		if (tag.getNode().length() > 0)
		{
			try
			{
				xpath = expand(exprVar, nodes, mode);
		        Node n = (xpath == null) ? null : selectSingleNode(this.node, xpath.toString());
        	    select = (n == null) ? null : n.getUniquePath();
                // No match stores a null select, which later makes ${var} resolve as a match
                // error.
                retval = (select != null) && (select.length() > 0);
				TraceException.traceIf(retval);
				TraceException.traceIf(!retval);
			}
			catch (Exception e)
    	    {
        		log.warn("addQuery xpath=" + xpath, e);
				throw new DataSourceException("Invalid XPath", exprVar, null, variables, getForEachTags(nodes), getQueryTags(), e, DataSourceException.INVALID_SELECT);
        	}
		}
        queries.put(tag.getAttribute("var"), new Dom4jQuery(tag, select));
		return retval;
	}

	/**
	 * Sets the variable named by the tag's var to the value of its select.
	 * @param tag
	 * @param nodes
	 */
	public void addSet(SetTag tag, DataSourceNode[] nodes, Locale locale, IMacroState macroState) throws DataSourceException
	{
		int mode = getQueryMode(tag.getNode(), tag);
		String exprVar = BaseTag.cleanQuery(tag.getNode(), mode);
		if (!variables.containsKey(tag.getAttribute("var")))
		{
			String varName = "${" + tag.getAttribute("var") + "}";
			// A variable that does not exist yet may not refer to itself. Example: var="total"
			// with "${total}+1" is rejected unless total was already set.
			if (exprVar.indexOf(varName) != -1)
			{
				throw new DataSourceException("You cannot use " + varName + " when creating the variable " + varName, DataSourceException.ILLEGAL_VAR);
			}
		}
		if (exprVar.length() > 0)
		{
	        Object val;
			switch (mode)
			{
				case 0:
					val = expand(exprVar, nodes, mode);
					if (val != null)
						val = toValue(evaluateXPath(node, val.toString()));
					break;
				case 2: val = MacroEvaluator.evaluate(null, "=" + exprVar, null, this, nodes, Locale.getDefault()).toString(); break;
				default:
                val = expand(exprVar, nodes, mode);
				break;
			}

	        if (variables.containsKey(tag.getAttribute("var")))
				variables.remove(tag.getAttribute("var"));
			// The value is always stored as text (e.g. Long 5 becomes "5"), or null when nothing
			// matched.
			variables.put(tag.getAttribute("var"), (val == null) ? null : val.toString());
		}
		else
			variables.remove(tag.getAttribute("var"));
	}
    		
            	         
	/**
     * Returns the evaluated text of the tag's select.
     * @param tag The tag, with name and select
     * @return the text, or null if there is no match.
     */
    private String evaluateText(BaseTag tag, DataSourceNode [] nodes) throws DataSourceException
    { 
		int mode = getQueryMode(tag.getNode(), tag);
        String expr = BaseTag.cleanQuery(tag.getNode(), mode);
		Object expr2 = expand(expr, nodes, mode);
        if (expr2 == null)
        	return null;

		String xpath = expr2.toString();
        if (xpath.length() == 0)
        	return "";

		// not an XPath so already evaluated
		if (mode != 0)
			return xpath;

		Object val = selectValue(this.node, xpath);
        xpath = (val == null) ? null : val.toString();
        if (((xpath == null) || (xpath.length() == 0))
    		&& !isExistingNode(tag, nodes))
    		return null;
	    return xpath;
    }

	/**
	 * Release any resources used by this node.
	 */
	public void close()
	{
	}

    public Object [] getVariableValue(String expr, DataSourceNode [] nodeList, Locale locale) throws DataSourceException
    {
    	try
    	{
			Object [] nodes = getEquationData(expr, nodeList, locale); // if the value is 'Something', we would get an error
			if (((nodes.length == 1) && (nodes[0] == null)) || (nodes.length == 0))	// if no match, then return string itself
				return new Object[]{expand(expr, nodeList, 1)};
			return nodes;
    	}
    	catch (Exception tX)
    	{	//Return the unprocessed string.
    		return new Object [] {expand(expr, nodeList, 1)};
    	}
    }

    /**
     * Returns an array of values returned by the select path.  The text of the value-returning nodes are returned in the array.
     * @param expr
     * @return the values, null for each match that is not a node.
     * @throws DataSourceException
     */
    public Object [] getEquationData(String expr, DataSourceNode [] nodeList, Locale locale) throws DataSourceException
    {
		int savedParm = paramMode;
		// Forces substitution for this expand so values are spliced in as literals; the previous
		// mode is put back right after.
		paramMode = 0;
		Object dataContext;
		try
		{
			dataContext = expand(expr, nodeList, 0);
		}
		finally
		{
			paramMode = savedParm;
		}
		if ((dataContext == null) || (dataContext.toString().length() == 0))
			return new String[0];

	    java.util.ArrayList vals = new java.util.ArrayList();
	    Iterator it = selectNodeList((Node)this.node, dataContext.toString()).iterator();
		while (it.hasNext())
		{
	    	Object node = (Object)it.next();

	        if (!org.dom4j.Node.class.isInstance(node))
	        {
	            vals.add(null);
	            continue;
	        }
	        Node nd = (Node)node;
			vals.add(StringTagFormatter.dataToRaw(nd.getText(), "", "", locale));
		}
		return vals.toArray();
    }

    /**
     * Checks whether the 'value' is an expression or a property
     * @param value
     * @return
     */
    public boolean isSelect(String value, boolean sql)
	{
		return TextUtils.isExpression(value, sql);
	}

    public int getQueryMode(String expr, BaseTag tag) throws DataSourceException
    {
		return classifyQuery(expr, tag);
    }

/**
 * Iterates over the nodes selected by a forEach tag.
 */

protected class Dom4jIterator implements DataSourceIterator
{
	private ForEachTag tag;
	private int count;
	private int index;
	private int lastIndex;
	/** nodes[] array of the current node's we have (more than one if step > 1) */
	private Dom4jNode [] currentNodes;
	private Iterator nodeIterator;

	/** Creates an new Iterator for <tag> over list of nodes.
	 * Does an expand/select since what is being iterated over is an XPath.
	 */
	public Dom4jIterator(ForEachTag tag, DataSourceNode [] nodes) throws DataSourceException
	{
		// begin defaults to 0, step to 1 and end to Integer.MAX_VALUE; end is an inclusive index.
		int b = tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0;
		int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
		int e = tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;
		
		String subpart = tag.getNode();
		String orderBy = null;
		int p = subpart.indexOf(" order by ");
		if (p != -1)
		{
			// Example: "item order by @name ascending, @date" selects "item" sorted by "@name"
			// then "@date". The ascending suffix is removed, and a descending suffix is passed on
			// to selectSorted.
			orderBy = subpart.substring(p + 10).trim();
			subpart = subpart.substring(0, p).trim();
		}
		this.tag = tag;
		// Starts one step before begin, so the first next() lands on begin.
		this.index = -step + b;
		this.count = 0;
		Object expr2 = expand(subpart, nodes, 0);
        String xpath = (expr2 == null) ? null : expr2.toString();

        if ((xpath == null) || (xpath.length() == 0))
        	nodeIterator = null;
        else
        {
        	List list;
        	if (orderBy != null)
        	{
        		String [] sortby = orderBy.split(",");
        		for (int i = 0; i < sortby.length; i++)
        		{
        			if (sortby[i].endsWith(" ascending"))
        			{
TraceException.trace();
        				sortby[i] = sortby[i].substring(0, sortby[i].length() - 10).trim();
        			}
        			else if (sortby[i].endsWith(" descending"))
        				sortby[i] = sortby[i].substring(0, sortby[i].length() - 11).trim() + " descending";
        		}
        		list = selectSorted(Dom4jNode.this.node, xpath, sortby);
        	}
        	else
        	{
        	    list = selectNodeList(Dom4jNode.this.node, xpath);
        	}

        	// Example: 10 nodes with begin 2 and step 3 give groups at index 2, 5 and 8; the last
        	// group holds nodes 8, 9 and a null.
        	lastIndex = Math.min(list.size() - 1, e);
        	// The list iterator starts at begin, capped at the list size, so a begin past the end
        	// yields no nodes.
        	nodeIterator = list.listIterator(Math.min(b, list.size()));
        	currentNodes = new Dom4jNode[step];
        }
    }

	public ForEachTag getTag() { return tag; }
	public boolean hasNext()
	{
		if (nodeIterator == null)
			return false;
		int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
		// True only while a whole next group start fits at or before lastIndex.
		return ((index + step) <= lastIndex);
	}

	public Object next()
	{
		int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
		index += step;
		count++;
		for (int i = 0; i < step; i++)
			currentNodes[i] = (!nodeIterator.hasNext()) ? null : new Dom4jNode(((Node)nodeIterator.next()));
		return currentNodes[0];
	}

	public DataSourceNode getNode(int i)
	{
		int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
		// i must lie in [0, step).
		AssertException._assert((0 <= i) && (i < step));
		return currentNodes[i];
	}

	/** Not supported. */
	public void remove() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException("DataSourceIterator does not support remove");
	}

	public int getIndex() { return index; }
	public int getCount() { return count; }

	/** true if current element is first element in this iterator */
	public boolean isFirst()
	{
		// count rises by one per next(), so the first group has count 1.
		return count == 1;
	}

	/** true if current element is last element in this iterator */
	public boolean isLast()
	{
		return !hasNext();
	}

	public void close()
	{}

	/** returns nodes[] array of the current node's we have (more than one if step > 1) */
	public Object getResultSet() throws DataSourceException 
	{
		TraceException.trace();
		return currentNodes;
	}
}
}

private static class Dom4jQuery
{
    public java.lang.String select;
    public BaseTag tag;
    
    public Dom4jQuery(BaseTag tag, String select)
    {
        this.tag = tag;
        this.select = select;
    }
}

}
