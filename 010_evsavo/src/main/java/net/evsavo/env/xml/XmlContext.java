package net.evsavo.env.xml;

/**
 * The XML side of a report format's context (see net.evsavo.format.FormatContext, which extends
 * it). Its users call no members of it.
 */
public interface XmlContext {
}
