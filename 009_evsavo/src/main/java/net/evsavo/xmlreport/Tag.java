package net.evsavo.xmlreport;

/**
 * A template tag as the error reports see it (net.evsavo.tags.BaseTag implements it).
 */
public interface Tag {

    /**
     * @return the name of the data source the tag reads from
     */
    String getDataSourceName();

    /**
     * @return the tag's complete text, as written in the template
     */
    String getFullTag();
}
